/*
 * Shows a web page inside the app in a WebView whose behaviour is chosen by an integer page type
 * carried in the launching Intent. The static invoke helpers pack title, URL, cookie, cookie
 * domain, type and message sequence into extras. onCreate reads them, installs cookies for a
 * domain picked by type and appends locale and country query parameters, and onResume loads the
 * URL on the first resume. CustomWebViewClient intercepts navigation: sentinel close URLs end the
 * activity with a result code, login pages end it for session-bound types, and other links go to
 * other activities, the browser or intent handlers. CustomWebChromeClient drives the progress UI,
 * downloads run in DownloadTask with a status-bar notification, and onDestroy clears session
 * cookies when the clear-top flag was set.
 */
package net.daum.android.air.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.MediaManager;
import net.daum.android.air.activity.setting.theme.CustomThemeListActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

public class WebViewActivity extends BaseActivity {
	private static final String TAG = WebViewActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";

	/**
	 * Always this activity; inner listeners use it for beginBusy/endBusy and for starting
	 * activities.
	 */
	private WebViewActivity mContext;
	private View mTitleView;

	/**
	 * Bottom button panel, hidden in initViews and shown only through setBottomCommand (Cloud and
	 * FileViewer types).
	 */
	private View mBottomCommandView;

	private String mWebViewTitle = "";
	private String mWebViewUrl = "";
	private String mWebViewCookie = "";

	/**
	 * One of the Type constants; selects cookie domain, zoom settings, navigation rules and which
	 * buttons appear.
	 */
	private int mWebViewType = Type.Normal;
	private WebView mRegisterWebView;

	/**
	 * True once a progress indicator has been shown for the current load; onPageStarted resets it
	 * so the next load shows one again.
	 */
	private boolean mProgressStarted = false;
	/**
	 * True between onResume and onPause; progress callbacks touch the UI only while this holds.
	 */
	private boolean mResumed = false;
	/**
	 * Makes onResume load the URL only once, so coming back from another activity does not reload
	 * the page.
	 */
	private boolean mFirstLoad = true;

	/**
	 * 
	 * Use Double Back for Closing WebView Activity.
	 * 
	 */
	private long mPrevBackPressedTime = 0L;

	/**
	 * Records that the gift token cookie is installed, so navigation does not fetch a token again.
	 */
	private boolean mGiftTokenSet = false;
	private long mMsgSeq;

	/**
	 * Read from the "flag" extra (default true); decides whether onDestroy clears session cookies.
	 */
	private boolean mIsClearTop;
	/**
	 * Set for session-bound types; navigating to a login-host prefix then ends the activity
	 * instead of showing login.
	 */
	private boolean mIsLoginUrlCheck;
	/**
	 * Most recent download; lets a repeated download request for a URL still in progress be
	 * ignored.
	 */
	private DownloadTask mDownloadTask = null;

	/**
	 * Resolves the title resource to text and always asks for clear-top.
	 */
	public static void invokeActivity(Context context, int titleId, String url, String cookie, int type, long msgSeq) {
		invokeActivity(context, context.getResources().getString(titleId), url, cookie, type, msgSeq, true);
	}

	public static void invokeActivity(Context context, String title, String url, String cookie, int type, long msgSeq, boolean isClearTop) {
		invokeActivity(context, title, url, cookie, null, type, msgSeq, isClearTop);
	}

	/**
	 * The "flag" extra mirrors isClearTop so onDestroy knows whether to clear cookies; the cookie
	 * domain is only used by the AirSessionCookie type.
	 */
	public static void invokeActivity(Context context, String title, String url, String cookie, String cookieDomain, int type, long msgSeq, boolean isClearTop) {
		Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
		if (isClearTop) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		intent.putExtra("flag", isClearTop);
		intent.putExtra("webview_title", title);
		intent.putExtra("webview_url", url);
		intent.putExtra("webview_cookie", cookie);
		intent.putExtra("webview_type", type);
		intent.putExtra("MESSAGE_SEQUENCE", msgSeq);
		intent.putExtra("webview_domain", cookieDomain);

		context.startActivity(intent);
	}

	public static void invokeActivityForResult(Activity activity, String title, String url, String cookie, int type, long msgSeq, AirMessage message, int requestCode,
			boolean isClearTop) {
		invokeActivityForResult(activity, title, url, cookie, null, type, msgSeq, message, requestCode, isClearTop);
	}

	/**
	 * Starts for a result; this activity reports RESULT_CANCELED by default, RESULT_OK for
	 * close-with-OK URLs, 1 when a login page is reached and 14 for a file viewer 404 page.
	 */
	public static void invokeActivityForResult(Activity activity, String title, String url, String cookie, String cookieDomain, int type, long msgSeq, AirMessage message, int requestCode,
			boolean isClearTop) {
		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		if (isClearTop) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		intent.putExtra("flag", isClearTop);
		intent.putExtra("webview_title", title);
		intent.putExtra("webview_url", url);
		intent.putExtra("webview_cookie", cookie);
		intent.putExtra("webview_type", type);
		intent.putExtra("MESSAGE_SEQUENCE", msgSeq);
		intent.putExtra("MESSAGE", message);
		intent.putExtra("webview_domain", cookieDomain);

		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Asks the locale manager for the page URL of the given redirect type, passing defaultUrl
	 * along; if it returns empty, nothing is opened.
	 */
	private static void invokeActivityForGlobalRedirect(Context context, int titleId, String urlType, String queryParam, String cookie, int type, long msgSeq, String defaultUrl) {
		String url = AirLocaleManager.getInstance().getConnectionAssistUrl(urlType, queryParam, defaultUrl, null);
		if (!ValidationUtils.isEmpty(url)) {
			invokeActivity(context, titleId, url, cookie, type, msgSeq);
		}
	}

	public static void invokeActivityForFAQ(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.FAQ, null, null, Type.Normal, 0, Url.MobileCustomerServiceHelp);
	}
	
	/**
	 * The default URL is the announcement list address, which ends in "?", with queryParam
	 * appended; the Announcement type enables its link rules.
	 */
	public static void invokeActivityForNOTICE(Context context, int titleId, String queryParam) {
		String url = Url.Announcement;
		if (!ValidationUtils.isEmpty(queryParam)) {
			url += queryParam;
		}
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.NOTICE, queryParam, null, Type.Announcement, 0, url);
	}

	public static void invokeActivityForPROVISION(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.PROVISION, null, null, Type.Normal, 0, Url.Clause);
	}
	
	public static void invokeActivityForPROVISION_MYPEOPLE(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.PROVISION_MYPEOPLE, null, null, Type.Normal, 0, Url.Clause);
	}

	public static void invokeActivityForMPPROVISION(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.MPPROVISION, null, null, Type.Normal, 0, Url.MypeoplePersonalClause);
	}

	public static void invokeActivityForPCGUIDE(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.PCGUIDE, null, null, Type.Normal, 0, Url.Guide_PcContent);
	}
	
	public static void invokeActivityForCS(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.CS, null, null, Type.Normal, 0, Url.MobileCustomerServiceAsk);
	}

	public static void invokeActivityForPROTECT(Context context, int titleId) {
		invokeActivityForGlobalRedirect(context, titleId, GlobalRedirectPageType.PROTECT, null, null, Type.Normal, 0, Url.PersonalClause);
	}

	/**
	 * Opens a fixed URL directly, without the locale redirect lookup.
	 */
	public static void invokeActivityForRegist01xUser(Context context, int titleId) {
		invokeActivity(context, titleId, Url.Regist01xUserMoreInfo, null, Type.Normal, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;

		Intent intent = getIntent();
		// Set before anything else so every exit that does not set a result reports a cancel with
		// the original intent.
		setResult(Activity.RESULT_CANCELED, intent);

		Bundle extras = intent.getExtras();

		mIsClearTop = extras.getBoolean("flag", true);
		mWebViewTitle = extras.getString("webview_title");
		mWebViewUrl = extras.getString("webview_url");
		mWebViewCookie = extras.getString("webview_cookie");
		mWebViewType = extras.getInt("webview_type", Type.Normal);
		mMsgSeq = extras.getLong("MESSAGE_SEQUENCE", 0);

		// Types whose page needs a signed-in session; for them a redirect to the login host ends
		// the activity.
		switch (mWebViewType) {
		case Type.Cloud:
		case Type.Channel:
		case Type.DaumCookie:
		case Type.MypeopleSSO:
		case Type.AirSessionCookie:
			mIsLoginUrlCheck = true;
			break;
		default:
			mIsLoginUrlCheck = false;
		}

		// Gift pages lock orientation before super.onCreate runs.
		if (mWebViewType == Type.SendGift || mWebViewType == Type.GiftBox || mWebViewType == Type.SendGiftComplete) {
			setOrientationLock();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_webview);
		// Must precede setCookie, which calls CookieSyncManager.getInstance and would throw if no
		// instance had been created.
		CookieSyncManager.createInstance(this);
		mGiftTokenSet = false;
		if (!ValidationUtils.isEmpty(mWebViewCookie)) {
			// A SendGiftComplete launch that already brings a cookie counts as token set, so the
			// user token is not fetched again.
			if (mWebViewType == Type.SendGiftComplete) {
				mGiftTokenSet = true;
			}
			String cookieDomain = extras.getString("webview_domain");
			setCookie(mWebViewCookie, cookieDomain);
		}

		initViews();

		mFirstLoad = true;
		if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
			showMessage(R.string.error_title_network, R.string.error_message_network);
			finish();
		}

		try {
			// A URL without "?" gets "?" and one with a query gets "&", then the view parameter
			// and, when known, the country code with "+" removed ("+82" becomes "82"). If
			// makeParam throws, mWebViewUrl is assigned nothing and stays as passed.
			StringBuffer sb = new StringBuffer(mWebViewUrl);
			if (mWebViewUrl.contains("?")) {
				sb.append("&");
			} else {
				sb.append("?");
			}
			sb.append(AirLocaleManager.makeParam("view", AirLocaleManager.getInstance().getCurrentLocaleForWas()));
			String countryCode = AirLocaleManager.getInstance().getCountryCode();
			if (!ValidationUtils.isEmpty(countryCode)) {
				sb.append("&").append(AirLocaleManager.makeParam("countryCode", countryCode.replace("+", "")));
			}
			mWebViewUrl = sb.toString();
		} catch (UnsupportedEncodingException e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Only clear-top launches drop session cookies, so cookies set here do not outlive the
		// page.
		if (mIsClearTop) {
			clearCookie();
		}
		if (mRegisterWebView != null) {
			// The WebView is detached from its parent before destroy, then released.
			ViewGroup parent = (ViewGroup) mRegisterWebView.getParent();
			if (parent != null) {
				parent.removeView(mRegisterWebView);
			}
			mRegisterWebView.destroy();
			mRegisterWebView = null;
		}

		if (mContext != null) {
			// Dismisses any busy dialog opened by the progress callbacks.
			mContext.endBusy();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;

		// Loading is deferred to the first resume so mResumed is already true when progress
		// callbacks arrive and the progress UI appears.
		if (mFirstLoad) {
			mFirstLoad = false;
			mRegisterWebView.loadUrl(mWebViewUrl);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (mRegisterWebView != null) {
			// Stops network loading while the activity is not visible.
			mRegisterWebView.stopLoading();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	public void finish() {
		super.finish();
		// For the SSO type, leaving this page asks the application to finish all its activities.
		if (mWebViewType == Type.MypeopleSSO) {
			AirApplication.getInstance().finishAllActivity(null);
		}
	}

	private void initViews() {

		mTitleView = findViewById(R.id.titleLayout);
		AirCustomThemeManager.ThemeSetRule testRule = null;
		ArrayList<AirCustomThemeManager.ThemeSetRule> themesetList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		// The close button is styled through two theme rules before its text is set.
		testRule = new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color);
		themesetList.add(testRule);
		testRule = new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg);
		themesetList.add(testRule);

		TextView closebutton = (TextView)findViewByIdWithRules(mTitleView, R.id.close_btn, themesetList);
		closebutton.setText(R.string.button_close);

		mBottomCommandView = findViewById(R.id.buttonCommandPannel);
		mBottomCommandView.setVisibility(View.GONE);

		mRegisterWebView = (WebView) findViewById(R.id.register_webview);
		mRegisterWebView.setWebViewClient(new CustomWebViewClient());
		mRegisterWebView.setWebChromeClient(new CustomWebChromeClient());
		mRegisterWebView.setDownloadListener(new CustomDownloadListener());
		mRegisterWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Gift pages get a fixed, non-zoomable layout; all other types allow pinch and built-in
		// zoom.
		if (mWebViewType == Type.SendGift || mWebViewType == Type.GiftBox || mWebViewType == Type.SendGiftComplete) {
			mRegisterWebView.getSettings().setUseWideViewPort(false);
			mRegisterWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			mRegisterWebView.getSettings().setSupportZoom(false);
			mRegisterWebView.getSettings().setBuiltInZoomControls(false);
		} else {
			mRegisterWebView.getSettings().setUseWideViewPort(true);
			mRegisterWebView.getSettings().setSupportZoom(true);
			mRegisterWebView.getSettings().setBuiltInZoomControls(true);
			// setDisplayZoomControls exists from API 11, so it is called by reflection; any
			// failure is ignored and the zoom buttons stay visible.
			if (AirDeviceManager.getInstance().getSDKVersion() >= 11) {
				// hide the on-screen zoom buttons where the API exists
				try {
					Method zoom = WebSettings.class.getMethod("setDisplayZoomControls", boolean.class);
					zoom.invoke(mRegisterWebView.getSettings(), false);
				} catch (Exception e) {
				}
			}
		}
		mRegisterWebView.getSettings().setJavaScriptEnabled(true);
		mRegisterWebView.getSettings().setDomStorageEnabled(true);

		// Scale 0 tells the WebView to use its default scale; onPageStarted may switch it to 50
		// for policy pages.
		mRegisterWebView.setInitialScale(0);

		// Cloud pages get the HTMLOUT bridge that onPageFinished feeds with page HTML; the title
		// bar is hidden and the bottom buttons run the page's selectFile() or close.
		if (mWebViewType == Type.Cloud) {
			mRegisterWebView.addJavascriptInterface(new CloudJavaScriptInterface(), "HTMLOUT");
			mTitleView.setVisibility(View.GONE);
			setBottomCommand(getString(R.string.select_file), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mRegisterWebView.loadUrl("javascript:selectFile()");
				}
			}, getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if (mWebViewType == Type.FileViewer) {
			if (!ValidationUtils.isEmpty(mWebViewTitle)) {
				setHeaderTitle(mWebViewTitle);
			} else {
				mTitleView.setVisibility(View.GONE);
			}
			if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
				setBottomCommand(getString(R.string.save_to_cloud), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving goes ahead only if no login page had to be shown; otherwise the
						// user must tap again after signing in.
						boolean showLoginPage = AirAccountManager.getInstance().showLoginPageIfNeeded(WebViewActivity.this);
						if (!showLoginPage) {
							MediaManager.saveToCloud(WebViewActivity.this, mMsgSeq, null, false);
						}
					}
				}, null, null);
			}
		} else if (mWebViewType == Type.CustomTheme) {

			ViewCompat.setLayerType(mRegisterWebView, View.LAYER_TYPE_SOFTWARE, null);

			setHeaderTitle(mWebViewTitle, 2);
			findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The header's setting button opens the custom theme list.
					mContext.startActivity(new Intent(mContext, CustomThemeListActivity.class));
				}
			});
		} else {
			if (!ValidationUtils.isEmpty(mWebViewTitle)) {
				setHeaderTitle(mWebViewTitle);
			} else {
				mTitleView.setVisibility(View.GONE);
			}
		}

		// While progress is below 100 the button stops loading; at 100 it reloads, loading the
		// original URL first if the WebView has no current URL.
		if (mWebViewType != Type.CustomTheme) {
			View reloadBtn = findViewById(R.id.reloadStop_btn);
			reloadBtn.setVisibility(View.VISIBLE);
			reloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRegisterWebView.getProgress() < 100) {
						mRegisterWebView.stopLoading();
					} else {
						if (ValidationUtils.isEmpty(mRegisterWebView.getUrl())) {
							mRegisterWebView.loadUrl(mWebViewUrl);
						}
						mRegisterWebView.reload();
					}

				}

			});
		}

		// The SSO type hides the close button, leaving back key and page navigation as the ways
		// out.
		if (mWebViewType != Type.MypeopleSSO) {
			View closeBtn = findViewById(R.id.close_btn);
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			findViewById(R.id.close_btn).setVisibility(View.GONE);
		}

	}

	/**
	 * Each button is shown only when its text is non-empty; passing null text and listener hides
	 * that button.
	 */
	private void setBottomCommand(final String okText, final View.OnClickListener okListener, final String cancelText, final View.OnClickListener cancelListener) {
		mBottomCommandView.setVisibility(View.VISIBLE);
		TextView okBtn = findViewByIdWithTextColorState(mBottomCommandView, R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
		TextView cancelBtn = findViewByIdWithTextColorState(mBottomCommandView, R.id.cancelButton, R.drawable.theme_common_gray_button_font_color,
				R.drawable.theme_common_gray_button_bg);

		if (!ValidationUtils.isEmpty(okText)) {
			okBtn.setVisibility(View.VISIBLE);
			okBtn.setText(okText);
			okBtn.setOnClickListener(okListener);
		} else {
			okBtn.setVisibility(View.GONE);
		}

		if (!ValidationUtils.isEmpty(cancelText)) {
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setText(cancelText);
			cancelBtn.setOnClickListener(cancelListener);
		} else {
			cancelBtn.setVisibility(View.GONE);
		}

	}

	private void showErrorPage(WebView view) {
		// The error page is inline HTML whose image path resolves against the asset error folder
		// through the base URL below.
		String data = "<body bgcolor=#EEEEEE><center><div style=\"margin-top: 53px;\"/><img src=\"error/ico_error.png\" width=\"120px\" height=\"104px\"/>"
				+

				"<p><div style=\"color:#888888;font-size:20px;\">" + getResources().getString(R.string.error_web_page_message) + "</p></div></center></body>";
		// These settings stay on the WebView, so later pages keep the non-zoom layout.
		WebSettings setting = view.getSettings();
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(false);
		setting.setSupportZoom(false);
		setting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		view.stopLoading();
		// The reload button is hidden so the error page cannot be reloaded in place.
		View reloadBtn = findViewById(R.id.reloadStop_btn);
		if (reloadBtn != null) {
			reloadBtn.setVisibility(View.GONE);
		}
		view.loadDataWithBaseURL("file:///android_asset/error", data, "text/html", "utf-8", null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both of the first two codes save the message to cloud on RESULT_OK; the second also
		// passes the PASSWORD extra it returns.
		switch (requestCode) {
		case 24576:
			if (resultCode == Activity.RESULT_OK) {
				MediaManager.saveToCloud(WebViewActivity.this, mMsgSeq, null, false);
			}

			break;
		case 24577:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String password = data.getStringExtra("PASSWORD");
				MediaManager.saveToCloud(WebViewActivity.this, mMsgSeq, password, false);
			}
			break;
		// 92 is the request code used by the channelLogin handler; result 2 reloads mWebViewUrl,
		// which that handler may have replaced with the redirect target.
		case 92:
			// account changed after login: reload the page
			if (resultCode == 2) {
				mRegisterWebView.loadUrl(mWebViewUrl);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The item id reuses the KEYCODE_MENU value, which onMenuItemSelected matches to close.
		menu.add(0, KeyEvent.KEYCODE_MENU, 0, getString(R.string.button_close)).setIcon(R.drawable.menu_close);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case KeyEvent.KEYCODE_MENU:
			this.finish();
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back Key Pressing
			// Without a network the back key closes at once, since going back in history would
			// only fail.
			if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) { // No network
				finish();
				return true;
			}

			// Two presses less than 300 ms apart fall through to default back handling; presses at
			// 1000 and 1250 ms differ by 250 and count as double. mPrevBackPressedTime starts at
			// 0, so the first press counts as single.
			final long DOUBLE_BACK_PRESSED_THRESHOLD_TIME = 300L;
			long currentBackPressedTime = Calendar.getInstance().getTimeInMillis();

			if (currentBackPressedTime - mPrevBackPressedTime < DOUBLE_BACK_PRESSED_THRESHOLD_TIME) {
				// Double Pressing
				return super.onKeyDown(keyCode, event);
			} else {
				mPrevBackPressedTime = currentBackPressedTime;
			}
			// A single press closes Cloud pages, goes back in page history when possible, and
			// otherwise falls through to default handling.
			if (mWebViewType == Type.Cloud) {
				finish();
				return true;
			} else {
				if (mRegisterWebView.canGoBack()) {
					mRegisterWebView.goBack();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Marks the token set first so the gift navigation check does not ask for a token again, then
	 * installs the cookie and loads the retry URL.
	 */
	public void retryGiftPageLoad(String retryUrl, String retryCookie) {
		mGiftTokenSet = true;

		setCookie(retryCookie, null);
		mRegisterWebView.loadUrl(retryUrl);
	}

	private void setCookie(String cookie, String cookieDomain) {
		CookieSyncManager.getInstance().sync();
		CookieManager cookieManager = CookieManager.getInstance();

		String targetDomain;
		// Gift, Channel and MypeopleGame types have fixed domains; AirSessionCookie uses the
		// caller's domain minus a leading dot and sets nothing when it is empty; every other type
		// uses the default domain.
		if (mWebViewType == Type.SendGift || mWebViewType == Type.GiftBox || mWebViewType == Type.SendGiftComplete) {
			targetDomain = "mypopcon.com";
		} else if (mWebViewType == Type.Channel) {
			targetDomain = "mypeople.daum.net";
		} else if (mWebViewType == Type.MypeopleGame) {
			targetDomain = "sgame.daum.net";
		} else if (mWebViewType == Type.AirSessionCookie) {
			if (ValidationUtils.isEmpty(cookieDomain)) {
				return;
			}
			if (cookieDomain.startsWith(".")) {
				targetDomain = cookieDomain.substring(1);
			} else {
				targetDomain = cookieDomain;
			}
		} else {
			targetDomain = "daum.net";
		}

		if (!ValidationUtils.isEmpty(cookie)) {
			// every "name=value" part is stored with the target domain attached
			String[] cookieParts = cookie.split(";");
			for (String cookiePart : cookieParts) {
				String cookieValue = cookiePart.trim();
				if (!ValidationUtils.isEmpty(cookieValue) && !cookieValue.startsWith("Domain")) {
					cookieValue += "; Domain=." + targetDomain;
					cookieManager.setCookie(targetDomain, cookieValue);
				}
			}
		}
	}

	private void clearCookie() {
		CookieSyncManager.getInstance().sync();
		CookieManager cookieManager = CookieManager.getInstance();
		// Only session and expired cookies are removed; persistent cookies stay.
		cookieManager.removeSessionCookie();
		cookieManager.removeExpiredCookie();
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (null != url) {
				if (url.startsWith("http://") || url.startsWith("https://")) {

					// Login-host check runs first: a Cloud logout URL closes with RESULT_OK, a
					// Channel login not requested by the app (no encoded "fromApp=Y") loads, and
					// any other case closes with result 1.
					if (mIsLoginUrlCheck && (url.startsWith(Url.InvalidCookiePref) || url.startsWith(Url.InvalidCookiePrefForSSL))) {
						if (mWebViewType == Type.Cloud && ValidationUtils.isContains(url, Url.InvalidCookieExceptionLogout)) {
							mRegisterWebView.stopLoading();
							setResult(Activity.RESULT_OK, getIntent());
							finish();
							return true;
						} else if (mWebViewType == Type.Channel && !ValidationUtils.isContains(url, "fromApp%3DY")) {
							// login page not requested by the app: let it load
						} else {
							mRegisterWebView.stopLoading();
							setResult(1, getIntent());
							finish();
							return true;
						}
					} else if (url.equals(Url.CloseWindowURL)) {
						mRegisterWebView.stopLoading();
						finish();
						return true;
					} else if (url.equals(Url.CloseWindowWithResultOkURL)) {
						mRegisterWebView.stopLoading();
						setResult(Activity.RESULT_OK, getIntent());
						finish();
						return true;
					} else if (url.startsWith(Url.CloseWindowWithResultGroupMemberURL)) {
						Intent intent = getIntent();
						try {
							int pos = url.lastIndexOf("?pkKeyList=");
							if (pos != -1) {
								String pkKeyList = url.substring(pos + 11);
								intent.putExtra("pkKeyList", pkKeyList);
								setResult(Activity.RESULT_OK, intent);
							}
						} catch (Exception e) {
						}
						finish();
						return true;
					} else if (mWebViewType == Type.Channel) {
						// Channel, "view=in" and stock links stay in this WebView; any other link
						// goes through processUrlCheck with the external browser allowed.
						if (ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_CHANNEL) || ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_PARAM)
								|| ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_STOCK)) {
							// do nothing
						} else {
							if (processUrlCheck(url, true)) {
								return true;
							}
						}
					} else if (mWebViewType == Type.Announcement) {
						if (ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_ANNOUNCEMENT_NEW) || ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_ANNOUNCEMENT) || ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_PARAM)) {
							// do nothing
						} else {
							if (processUrlCheck(url, true)) {
								return true;
							}
						}
					} else if (mWebViewType == Type.SendGift) {
						// On the first visit to the product or coupon page a friends token is
						// fetched; an empty token blocks this navigation, and once set later loads
						// pass unchecked.
						if (!mGiftTokenSet && (ValidationUtils.isContains(url, "daum.mypopcon.com/ProductInfo/IsFirstVisit") || ValidationUtils.isContains(url, "daum.mypopcon.com/CouponBox"))) {
							String friendsToken = AirGiftManager.getInstance().getOrRetryFriendsToken(WebViewActivity.this, url);
							if (!ValidationUtils.isEmpty(friendsToken)) {
								setCookie(friendsToken, null);
								mGiftTokenSet = true;
							} else {
								return true;
							}
						}
					} else if (mWebViewType == Type.SendGiftComplete) {
						if (!mGiftTokenSet && ValidationUtils.isContains(url, "daum.mypopcon.com/CouponBox")) {
							String userToken = AirGiftManager.getInstance().getOrRetryUserToken(WebViewActivity.this, url);
							if (!ValidationUtils.isEmpty(userToken)) {
								setCookie(userToken, null);
								mGiftTokenSet = true;
							} else {
								return true;
							}
						}
					} else if (mWebViewType == Type.GiftBox) {

					} else if (mWebViewType == Type.FileViewer) {
						// A 404 page ends the file viewer with result 14.
						if (url.endsWith("error404.html")) {
							mRegisterWebView.stopLoading();
							setResult(14, getIntent());
							finish();
							return true;
						}

						if (processUrlCheck(url, false)) {
							return true;
						}
					} else if (mWebViewType == Type.Cloud) {
						if (processUrlCheck(url, false)) {
							return true;
						}
					} else if (mWebViewType == Type.Normal) {
						if (processUrlCheck(url, false)) {
							return true;
						}
					} else if (mWebViewType == Type.AirSessionCookie) {
						if (processUrlCheck(url, false)) {
							return true;
						}
					} else if (mWebViewType == Type.MypeopleSSO) {

					} else if (mWebViewType == Type.MypeopleGame) {

					} else if (mWebViewType == Type.DaumCookie) {
						if (processUrlCheck(url, false)) {
							return true;
						}
					}
				} else if (url.startsWith("myp://channelLogin")) {
					mRegisterWebView.stopLoading();
					try {
						int pos = url.indexOf("redirectUrl");
						if (pos != -1) {
							mWebViewUrl = Uri.decode(url.substring(pos + "redirectUrl".length() + 1));
						}
					} catch (Exception e) {
					}
					AirAccountManager.getInstance().showLoginPageIfNeeded(mContext, 92);
					return true;
				} else if (url.startsWith("myp://goto/custom_theme")) {
					AirCustomSchemeManager.processGotoCustomScheme(mContext, Uri.parse(url));
					return true;
				} else {
					// Any other scheme is parsed as an intent: URI; component and selector are
					// cleared so the system resolves the target from its action, data and package.
					Intent intent;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						return false;
					}
					intent.setComponent(null);
					if (AirDeviceManager.getInstance().getSDKVersion() >= 15) {
						// Intent.setSelector exists from API 15.
						intent.setSelector(null);
					}

					if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
						if (mWebViewType == Type.MypeopleSSO) {
							AirApplication.getInstance().finishAllActivity(intent);
						} else {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						return true;
					} else {
						String packagename = intent.getPackage();
						// When nothing can handle the intent but it names a package, a market
						// search for that package opens; otherwise false lets the WebView try the
						// URL.
						if (packagename != null) {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
							marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(marketIntent);
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Returns true when the URL was handed to another activity, in which case the WebView does
		 * not load it.
		 */
		private boolean processUrlCheck(String url, boolean canInAppWebViewOtherUrl) {
			// 다른 페이지에서 메시지앱으로 연결되는 리스트 Url이 있으면
			if (mWebViewType != Type.Channel && ValidationUtils.isContains(url, Url.IN_APP_BROWSER_MATCH_URL_CHANNEL)) {
				// Channel links from other types reopen in a Channel-type wrapper; short links
				// reopen as DaumCookie, a branch skipped for DaumCookie itself so it does not
				// reopen its own type.
				LinkifyWrappingActivity.invokeActivityFromWebview(mContext, mWebViewTitle, url, Type.Channel);
			}
			// short URL
			else if (mWebViewType != Type.DaumCookie && (ValidationUtils.isContains(url, "mpurl.daum.net") || ValidationUtils.isContains(url, "mypeople.daum.net/mpurl"))) {
				LinkifyWrappingActivity.invokeActivityFromWebview(mContext, mWebViewTitle, url, Type.DaumCookie);
			} else {
				// 다른 메시지앱 내부 페이지 혹은 브라우저 열어야되는
				// 페이지로 판단되면 brower로 띄운다.
				if (canInAppWebViewOtherUrl) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
						startActivity(intent);
						return true;
					}
				}
				return false;
			}
			return true;
		}

		/**
		 * Close URLs are checked again here because loadUrl and some redirects reach the page
		 * without passing shouldOverrideUrlLoading.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			if (null != url) {
				if (url.equals(Url.CloseWindowURL)) {
					mRegisterWebView.stopLoading();
					finish();
					return;
				} else if (url.equals(Url.CloseWindowWithResultOkURL)) {
					mRegisterWebView.stopLoading();
					setResult(Activity.RESULT_OK, getIntent());
					finish();
					return;
				}

				if (mWebViewType == Type.Channel) {
					if (url.matches(".*channelHome.*")) {
						setHeaderTitle(getString(R.string.channel_title_home));
					} else if (url.matches(".*channelList.*")) {
						setHeaderTitle(getString(R.string.channel_title_list));
					}
				}

				// Policy pages start at 50% scale; every other page goes back to the default
				// scale.
				if (ValidationUtils.isContains(url, Url.Clause) || ValidationUtils.isContains(url, Url.PersonalClause)) {
					mRegisterWebView.setInitialScale(50);
				} else {
					mRegisterWebView.setInitialScale(0);
				}
			}

			mProgressStarted = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Repeats the login-host rules for pages that arrived without
			// shouldOverrideUrlLoading, and returns so no HTML is sent for them.
			if (mIsLoginUrlCheck && (url.startsWith(Url.InvalidCookiePref) || url.startsWith(Url.InvalidCookiePrefForSSL))) {
				if (mWebViewType == Type.Cloud && ValidationUtils.isContains(url, Url.InvalidCookieExceptionLogout)) {
					mRegisterWebView.stopLoading();
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				} else if (mWebViewType == Type.Channel && !ValidationUtils.isContains(url, "fromApp%3DY")) {
					// login page not requested by the app: leave it open
				} else {
					mRegisterWebView.stopLoading();
					setResult(1, getIntent());
					finish();
				}
				return;
			} else if (mWebViewType == Type.Cloud) {
				// Passes the loaded page's HTML to CloudJavaScriptInterface.showHTML through the
				// HTMLOUT bridge.
				mRegisterWebView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}

			super.onPageFinished(view, url);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error replaces the page with the inline error page.
			showErrorPage(view);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			if (handler != null) {
				// Cancelling aborts the load on an SSL error; the page is never shown.
				handler.cancel();
			}

		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}

	class CloudJavaScriptInterface {

		/**
		 * Called from page JavaScript off the main thread, so both branches post their view
		 * changes to the main handler. The marker div means the file picker page, which shows the
		 * bottom buttons; any other page shows the applied title, hides the buttons and ends the
		 * busy dialog.
		 */
		public void showHTML(final String html) {
			if (ValidationUtils.isContains(html, Url.CloudJavaScript)) {   
                AirApplication.getInstance().getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (mBottomCommandView != null) {
                            mTitleView.setVisibility(View.GONE);
                            mBottomCommandView.setVisibility(View.VISIBLE);
                        }
                        
                    }});
            }
			else
			{
			    
			    AirApplication.getInstance().getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (mBottomCommandView != null) {
                            setHeaderTitle(getString(R.string.common_web_view_cloud_applied));
                            mTitleView.setVisibility(View.VISIBLE);
                            mBottomCommandView.setVisibility(View.GONE);
                            mContext.endBusy();
                        }
                        
                    }});		         
			}
		}
	}

	private class CustomDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// A request is ignored only while the current task is still unfinished for the same
			// URL; the constructor rejects an empty URL or unknown length, and then nothing is
			// downloaded.
			if (mDownloadTask == null || !mDownloadTask.isSameUrlDownloading(url)) {
				try {
					mDownloadTask = new DownloadTask(url, userAgent, contentDisposition, mimetype, contentLength);
					mDownloadTask.execute(new Void[0]);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}

	private class CustomWebChromeClient extends WebChromeClient {
		/**
		 * At 100 the progress UI is hidden and the refresh icon restored; below 100 it is shown
		 * once per load, in the title bar when visible, otherwise as a busy dialog. UI changes
		 * happen only while resumed.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);

			if (newProgress == 100) {
				if (mResumed) {
					setProgressVisible((false));
					findViewByIdWithBackground(mTitleView, R.id.reloadStop_btn, R.drawable.theme_common_title_refresh_button_bg);
					mContext.endBusy();
				}
				return;
			} else {
				if (!mProgressStarted) {
					if (mResumed) {
						if (mTitleView.getVisibility() == View.VISIBLE) {
							setProgressVisible(true);
							findViewByIdWithBackground(mTitleView, R.id.reloadStop_btn, R.drawable.theme_common_title_cancel_button_bg);
						} else {
							mContext.beginBusy(R.string.message_loading, new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										// Back in the busy dialog is re-dispatched to the
										// activity, so the double-back rule still applies.
										dispatchKeyEvent(event);

										return true;
									} else {
										return false;
									}
								}
							});
						}
						mProgressStarted = true;
					}
				}
			}

		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			// A page calling window.close() ends the activity.
			finish();
		}
	} 

	/**
	 * Uses fixed id 1 so one notification is updated in place; createNotification must run before
	 * progressUpdate or completed, which use the fields it sets.
	 */
	private class CustomDownloadNotificationHelper {

		private NotificationManager mNotificationManager;
		private Notification mNotification;
		private CharSequence mContentTitle;
		private PendingIntent mContentIntent;

		private int NOTIFICATION_ID = 1;

		private Context mContext;

		public CustomDownloadNotificationHelper(Context context) {
			this.mContext = context;
		}

		@SuppressWarnings("deprecation")
		public void createNotification(String fileName) {
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

			int icon = android.R.drawable.stat_sys_download;
			CharSequence tickerText = "Download : " + fileName;
			long when = System.currentTimeMillis();

			mNotification = new Notification(icon, tickerText, when);

			mContentTitle = fileName;
			CharSequence contentText = "0% complete";
			Intent notificationIntent = new Intent();
			mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

			mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
			// Ongoing flag keeps the notification from being swiped away until completed() cancels
			// it.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}

		@SuppressWarnings("deprecation")
		public void progressUpdate(int percentageComplete) {
			CharSequence contentText = percentageComplete + "% complete";
			mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}

		public void completed() {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Runs one file download off the main thread, reporting progress through the notification
	 * helper.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		private String mUrl;
		private long mContentLength;
		private String mMimetype;
		private String mFileName;
		private int mPrevProgress = 0;
		CustomDownloadNotificationHelper mDownloadNotificationHelper;

		/**
		 * Throws for an empty URL or a content length of zero or less, because progress is a share
		 * of that length. The file name is everything after the last "/", so ".../a/b.apk" gives
		 * "b.apk".
		 */
		public DownloadTask(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) throws IllegalArgumentException {
			if (ValidationUtils.isEmpty(url) || contentLength <= 0) {
				throw new IllegalArgumentException("Illegal Argument");
			}

			this.mUrl = url;
			this.mMimetype = mimetype;
			this.mContentLength = contentLength;
			mFileName = url.substring(url.lastIndexOf("/") + 1);
			mDownloadNotificationHelper = new CustomDownloadNotificationHelper(AirApplication.getInstance());
		}

		/**
		 * True while the task is pending or running for the same URL.
		 */
		public boolean isSameUrlDownloading(String url) {
			AsyncTask.Status status = getStatus();
			if (status != AsyncTask.Status.FINISHED && mUrl.equals(url)) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			mDownloadNotificationHelper.createNotification(mFileName);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			URL url;
			try {
				url = new URL(mUrl);
			} catch (MalformedURLException e) {
				return false;
			}
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				String mPath = "sdcard/" + mFileName;
				File targetFile = new File(mPath);
				// An existing file is deleted so createNewFile can succeed; if it still returns
				// false the download fails.
				if (targetFile.exists()) {
					targetFile.delete();
				}
				if (targetFile.createNewFile()) {
					fos = new FileOutputStream(mPath);
					int b;
					int savedTotalLength = 0;
					while ((b = is.read()) != -1) {
						fos.write(b);
						savedTotalLength++;
						// Progress is an integer percent, computed in long to avoid overflow; it
						// is published only at multiples of 10 above the last one. With length
						// 2000, byte 200 gives 10 and is published, byte 201 still gives 10 and is
						// not.
						int progress = (int) (savedTotalLength * 100L / mContentLength);
						if (progress % 10 == 0 && progress > mPrevProgress) {
							publishProgress(progress); // report progress
							mPrevProgress = progress;
						}
					}
					fos.close();
				} else {
					return false;
				}
			} catch (IOException e) {
				return false;
			} finally {
				// Streams and connection are closed here on every path; the stream was already
				// closed after a full copy.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mDownloadNotificationHelper.progressUpdate(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The notification is removed whatever the outcome; only a successful APK download
			// then opens a view intent for the saved file.
			mDownloadNotificationHelper.completed();
			if (result) {
				if (("application/vnd.android.package-archive").equals(mMimetype)) {
					File apkFile = new File(Environment.getExternalStorageDirectory() + "/" + mFileName);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apkFile), mMimetype);
					if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * Page type codes passed in the "webview_type" extra; they drive cookie domain, login checks,
	 * zoom and link rules.
	 */
	public interface Type {
		public static final int Normal = 0;
		public static final int Cloud = 1;
		public static final int FileViewer = 2;
		public static final int Channel = 3;
		public static final int SendGift = 4;
		public static final int SendGiftComplete = 5;
		public static final int GiftBox = 6;
		public static final int DaumCookie = 7;
		public static final int Announcement = 8;
		public static final int MypeopleSSO = 9;
		public static final int AirSessionCookie = 11;
		public static final int MypeopleGame = 10;
		public static final int CustomTheme = 12;
	}
	
	/**
	 * Keys handed to the locale manager to look up a page URL.
	 */
	public interface GlobalRedirectPageType {
		String FAQ = "FAQ";
		String NOTICE = "NOTICE";
		String PROVISION = "PROVISION";
		String PROVISION_MYPEOPLE = "PROVISION_MYPEOPLE";
		String MPPROVISION = "MPPROVISION";
		String PCGUIDE = "PCGUIDE";
		String PROTECT = "PROTECT";
		String CS = "CS";
		String PROMOTION = "PROMOTION";
	}
	
	/**
	 * Prefixes, patterns and sentinel addresses matched by the navigation handlers, plus default
	 * page URLs used by the invoke helpers.
	 */
	public interface Url {
		
		String CloudJavaScript = "<div class=\"cloud_exporter_tree_8202\" style=\"display:none\" ></div>";
		String InvalidCookiePref = "http://login.daum.net/";
		String InvalidCookiePrefForSSL = "https://logins.daum.net/";
		String InvalidCookieExceptionLogout = "accounts/logout.do?";
		String CloseWindowURL = "http://m.daum.net/close.daum";
		String CloseWindowWithResultOkURL = "http://m.daum.net/closeRusultOK.daum";
		String CloseWindowWithResultGroupMemberURL = "http://m.daum.net/closeResultGroupMember.daum"; // pkKeyList 결과 반환

		
		String GiftBox = "https://daum.mypopcon.com";
		String GiftBox_Test = "http://tdaum.mypopcon.com";
		String SendGift = "https://daum.mypopcon.com";
		String SendGift_Test = "http://tdaum.mypopcon.com";
		String Mypoint = "https://mypeople.daum.net/mypeople/levelup/myPoint.do";

		String OtherApp = "http://m.daum.net/androidapp.daum";
		String MobileDaum = "http://m.daum.net";
		String MobileDaumSearch = "http://m.search.daum.net/search?q=";

		String Clause = "http://m.daum.net/docs/policy.daum";
		String MobileCustomerServiceHelp = "http://cs.daum.net/m/faq/site/264";
		String MobileCustomerServiceAsk = "http://cs.daum.net/m/ask";
		String PersonalClause = "http://www.daum.net/doc/info_protection.html";
		String MypeoplePersonalClause = "http://air21.daum.net/html/article.html";
		String Guide_PcContent = "http://mypeople.daum.net/mypeople/mweb/pc_download.do";

		String FindPassword = "https://user.daum.net/finduser/mb/findpw.do?rtnURL=http://m.daum.net/close.daum";
		
		String Regist01xUserMoreInfo = "http://blog.daum.net/my.people/201";

		String IN_APP_BROWSER_MATCH_URL_CHANNEL = "mypeople.daum.net/channel";
		String IN_APP_BROWSER_MATCH_URL_ANNOUNCEMENT = "bbs.air21.daum.net/";
		String IN_APP_BROWSER_MATCH_URL_ANNOUNCEMENT_NEW = "mypeople.daum.net/mypeople/";
		String IN_APP_BROWSER_MATCH_URL_PARAM = "view=in";
		String IN_APP_BROWSER_MATCH_URL_STOCK = "m.stock.daum.net/";
		
		String Announcement = "http://bbs.air21.daum.net/gaia/do/service/mypeople/list?";

	}

}
