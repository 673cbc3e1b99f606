package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.daum.android.air.business.AirActivityManager;

/**
 * WebView showing a banner page. A link tapped in the page opens outside (browser or the app's own
 * scheme handler) and is reported to the OnPageClickListener.
 */
public class BannerWebView extends WebView {

	public interface OnPageClickListener {
		void onPageClick();
	}

	private OnPageClickListener mOnPageClickListener;
	// redirects before the banner has loaded are no clicks
	private boolean mPageLoaded;

	public BannerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mPageLoaded = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!mPageLoaded) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
					getContext().startActivity(intent);
				}
				if (mOnPageClickListener != null) {
					mOnPageClickListener.onPageClick();
				}
				return true;
			}
		});
	}

	@Override
	public void loadUrl(String url) {
		mPageLoaded = false;
		super.loadUrl(url);
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		mOnPageClickListener = listener;
	}
}
