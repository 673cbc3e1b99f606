/*
 * Shows road view for a point in a WebView. invokeActivity packs the title and two coordinates
 * into extras, initialize reads them and sets up the WebView with JavaScript enabled, and onResume
 * loads the page once. The close button in the header finishes the screen.
 */
package net.daum.android.air.activity.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;

/**
 * 로드뷰 보기.
 *
 */

public final class RoadviewActivity extends BaseActivity {
	private View mCloseButton;

	private WebView mWebView;

	/**
	 * %.0f rounds away the fraction, so an x of 123456.7 becomes 123457 in the URL.
	 */
	private static final String URL_SHOW_ROADVIEW_FORM = "https://m.roadview-service.example/app/roadview/getRoadviewForAndroid.do?wx=%.0f&wy=%.0f";
	
	private double mXInWcongnamul;
	private double mYInWcongnamul;
	private boolean mIsFirstLoad;
	
	public static void invokeActivity(Activity activity, String title, double xInWcongnamul, double yInWcongnamul) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), RoadviewActivity.class);
		intent.putExtra("ROADVIEW_X", xInWcongnamul);
		intent.putExtra("ROADVIEW_Y", yInWcongnamul);
		intent.putExtra("ROADVIEW_ADDRESS", title);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.roadview_main);
		initialize();
		wireUpControls();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mIsFirstLoad limits loading to the first resume, so coming back to this screen keeps the
		// current page instead of reloading it.
		if(mIsFirstLoad) {
			String url = String.format(URL_SHOW_ROADVIEW_FORM, mXInWcongnamul, mYInWcongnamul);
			mWebView.loadUrl(url);
			mIsFirstLoad = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (mWebView != null) {
		    // Stops any page load still in progress once the screen is no longer visible.
		    mWebView.stopLoading();
	    }
	}
	
	private void initialize() {
		setHeaderTitle(getIntent().getStringExtra("ROADVIEW_ADDRESS"), 
				16);
		setHeaderButtonText(16, R.string.button_close);

		// Missing coordinate extras default to 0.
		mXInWcongnamul = getIntent().getDoubleExtra("ROADVIEW_X", 0);
		mYInWcongnamul = getIntent().getDoubleExtra("ROADVIEW_Y", 0);
		mCloseButton = (View) findViewById(R.id.right_button);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// clearCache(true) also removes cached files from disk, so each visit fetches the page
		// anew.
		mWebView.clearCache(true);
		mIsFirstLoad = true;
	}
	
	private void wireUpControls() {
		 mCloseButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
		 		RoadviewActivity.this.finish(); 
		 	}
		 });
	}
}
