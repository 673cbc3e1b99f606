/*
 * Sits between a tapped link and the screen that opens it. The static invokeActivity overloads
 * check for a network, then either open WebViewActivity directly or restart this activity with the
 * link in intent extras. onCreate reads those extras and tries three routes in order:
 * custom-scheme handling, handing the link to an outside viewer, and finally WebViewActivity with
 * a session or cookie, fetched first by a background task when needed. Results from
 * WebViewActivity, popups and menus come back through onActivityResult, which may retry the launch
 * once and otherwise finishes. The inner tasks read and update the outer fields mUrl, mIsClearTop
 * and isFirst.
 */
package net.daum.android.air.activity.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.register.DaumIdPasswordLoginPopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasGetGroupIdTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class LinkifyWrappingActivity extends BaseActivity {
	private static final String FILTER = "mypeople";
	private static final String TAG = LinkifyWrappingActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private String mTitle;
	private String mUrl;
	/**
	 * Link type from the "webview_type" extra: 0 never reaches here, 1 picks the connecting
	 * message, 3 and 11 take the session path, and processNativeBrowserUrl may reset it to 7.
	 */
	private int mWebViewType;
	/**
	 * From the "flag" extra, default true; passed on to every WebViewActivity launch, including
	 * those made by the inner tasks.
	 */
	private boolean mIsClearTop;
	/**
	 * One of the three NATIVE_BROWSER_CHECK_MODE constants; a custom-scheme browse link forces
	 * ALL.
	 */
	private int nativeBrowserCheckMode;
	public static final int NATIVE_BROWSER_CHECK_MODE_NONE = 0;
	public static final int NATIVE_BROWSER_CHECK_MODE_ALL = 1;
	public static final int NATIVE_BROWSER_CHECK_MODE_COOKIE = 2;
	/**
	 * String resource shown in the busy dialog of LaunchWebViewWithCookieTask.
	 */
	private int messagePopupRes;
	/**
	 * Tab index for MainActivity once the web view closes; 0 means no tab change.
	 */
	private int moveTab;
	/**
	 * Lets a result code 1 from the web view trigger exactly one re-authentication and relaunch;
	 * the second such result just finishes.
	 */
	private boolean isFirst;
	private String mDomain;
	/**
	 * Request code given at launch, default -1; onActivityResult checks it after its own request
	 * handling, and 24579 opens a group chat.
	 */
	private int mRequestCode;

	/**
	 * Defaults: type 7, no tab, no outside-viewer check, clear-top on, no request code.
	 */
	public static void invokeActivity(Context context, String title, String url) {
		invokeActivity(context, title, url, null, 7, 0, NATIVE_BROWSER_CHECK_MODE_NONE, true, -1);
	}

	public static void invokeActivity(Context context, String title, String url, int webView_type) {
		invokeActivity(context, title, url, null, webView_type, 0, NATIVE_BROWSER_CHECK_MODE_NONE, true, -1);
	}

	/**
	 * The FromWebview variants pass isClearTop false, so no FLAG_ACTIVITY_CLEAR_TOP is set and the
	 * web view is opened without clearing either.
	 */
	public static void invokeActivityFromWebview(Context context, String title, String url, int webView_type) {
		invokeActivity(context, title, url, null, webView_type, 0, NATIVE_BROWSER_CHECK_MODE_NONE, false, -1);
	}

	public static void invokeActivityWithNativeBrowserCheck(Context context, String title, String url, int webView_type, int nativeBrowserCheckMode) {
		invokeActivity(context, title, url, null, webView_type, 0, nativeBrowserCheckMode, true, -1);
	}

	public static void invokeActivityWithNativeBrowserCheckFromWebview(Context context, String title, String url, int webView_type, int nativeBrowserCheckMode) {
		invokeActivity(context, title, url, null, webView_type, 0, nativeBrowserCheckMode, false, -1);
	}

	public static void invokeActivity(Context context, String title, String url, int webView_type, int moveTab) {
		invokeActivity(context, title, url, null, webView_type, moveTab, NATIVE_BROWSER_CHECK_MODE_NONE, true, -1);
	}

	public static void invokeActivityWithNativeBrowserCheck(Context context, String title, String url, String domain, int webView_type, int nativeBrowserCheckMode) {
		invokeActivity(context, title, url, domain, webView_type, 0, nativeBrowserCheckMode, true, -1);
	}

	public static void invokeActivityWithNativeBrowserCheck(Context context, String title, String url, String domain, int webView_type, int nativeBrowserCheckMode, int requestCode) {
		invokeActivity(context, title, url, domain, webView_type, 0, nativeBrowserCheckMode, true, requestCode);
	}

	/**
	 * Every public overload ends here. Without an active network it only shows a toast and starts
	 * nothing. Type 0 skips this activity and opens WebViewActivity directly. All other types
	 * restart this activity, with each argument packed into an extra that onCreate reads back.
	 */
	private static void invokeActivity(Context context, String title, String url, String domain, int webView_type, int moveTab, int nativeBrowserCheckMode, boolean isClearTop, int requestCode) {
		NetworkInfo active_ni = AirApplication.getInstance().getActiveConnectedNetworkInfo();
		if (active_ni == null) {
			AirToastManager.showThreadToastMessageCustom(R.string.error_message_network_short, 0);
		} else {
			if (webView_type == 0) {
				WebViewActivity.invokeActivity(context, title, url, null, webView_type, 0L, isClearTop);
			} else {
				Intent intent = new Intent(context, LinkifyWrappingActivity.class);
				if (isClearTop) {
					// With CLEAR_TOP, an instance already in the task has the activities above it
					// closed instead of a new instance being stacked on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				// The clear-top choice is also stored as an extra, so onCreate can pass it on to
				// WebViewActivity.
				intent.putExtra("flag", isClearTop);
				intent.putExtra("webview_title", title);
				intent.putExtra("webview_url", url);
				intent.putExtra("webview_type", webView_type);
				if (moveTab != 0) {
					// Left out when 0; onCreate reads 0 as the default, so the result is the same.
					intent.putExtra("MOVE_TAB", moveTab);
				}
				intent.putExtra("CHECKED", nativeBrowserCheckMode);
				intent.putExtra("webview_domain", domain);
				intent.putExtra("code", requestCode);
				context.startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These defaults match the public overloads: clear-top true, type 7, tab 0, request code
		// -1.
		mIsClearTop = getIntent().getBooleanExtra("flag", true);
		mTitle = getIntent().getStringExtra("webview_title");
		mUrl = getIntent().getStringExtra("webview_url");
		mWebViewType = getIntent().getIntExtra("webview_type", 7);
		moveTab = getIntent().getIntExtra("MOVE_TAB", 0);
		mDomain = getIntent().getStringExtra("webview_domain");
		mRequestCode = getIntent().getIntExtra("code", -1);
		isFirst = true;
		nativeBrowserCheckMode = getIntent().getIntExtra("CHECKED", NATIVE_BROWSER_CHECK_MODE_NONE);
		if (mWebViewType == 1) {
			messagePopupRes = R.string.talk_connecting_to_cloud;
		} else {
			messagePopupRes = R.string.message_popup_loading;
		}

		// custom scheme links are skipped when launched again from history
		if (!((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) && processCustomSchemeLinkify()) {
			return;
		}

		// Uses mUrl as it may have been rewritten above. True means a short-link task or an
		// outside viewer has taken over.
		if (processNativeBrowserUrl(mUrl, nativeBrowserCheckMode)) {
			return;
		}

		// real webview
		LaunchWebViewWithCookieTask task;
		// Type 11 opens the web view at once with the stored cookie and domain, with no login
		// check; its result arrives as request 24576.
		if (mWebViewType == 11) {
			WebViewActivity.invokeActivityForResult(LinkifyWrappingActivity.this, mTitle, mUrl, AirPreferenceManager.getInstance().getCookie(), mDomain, mWebViewType, 0L, null,
					24576, mIsClearTop);
		} else if (mWebViewType == 3 || AirAccountManager.getInstance().showLoginPageIfNeeded(this) == false) {
			if (mWebViewType == 3) {
				WebViewActivity.invokeActivityForResult(LinkifyWrappingActivity.this, mTitle, mUrl, AirPreferenceManager.getInstance().getCookie(), mDomain, mWebViewType, 0L, null,
						24576, mIsClearTop);
			} else {
				// Every other type first gets a web cookie in the background, then opens the web
				// view from onPostExecute.
				task = new LaunchWebViewWithCookieTask(this, mTitle, mUrl, mWebViewType, null, messagePopupRes);
				task.execute();
			}
		} else {
			finish();
		}
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * Native Browser
	 */
	private boolean processNativeBrowserUrl(String url, int nativeBrowserCheckMode) {
		boolean isNativeBrowserProcessed = false;
		boolean needNativeBrowserProcess = false;
		if (nativeBrowserCheckMode != NATIVE_BROWSER_CHECK_MODE_NONE) {
			if (nativeBrowserCheckMode == NATIVE_BROWSER_CHECK_MODE_ALL
					&& (ValidationUtils.isContains(url, "durl.kr/") || ValidationUtils.isContains(url, "durl.me/"))) {
				DurlProcessTask durlProcessTask = new DurlProcessTask(LinkifyWrappingActivity.this, url);
				durlProcessTask.execute();
				isNativeBrowserProcessed = true;
			} else {
				if (ValidationUtils.isContains(url, "mpurl.daum.net") || ValidationUtils.isContains(url, "mypeople.daum.net/mpurl")) {
					// Type 7 makes onCreate take the cookie-task path instead of the session path
					// for 3 or 11.
					mWebViewType = 7;
				} else if (mWebViewType == 3) {
					if (!ValidationUtils.isContains(url, "mypeople.daum.net/channel") && !ValidationUtils.isContains(url, "view=in")
							&& !ValidationUtils.isContains(url, "m.stock.daum.net/")) {
						needNativeBrowserProcess = true;
					}
				} else if (mWebViewType != 11) {
					needNativeBrowserProcess = true;
				}
				if (needNativeBrowserProcess) {
					Intent intent = null;
					try {
						int scheme_idx = url.indexOf("://");
						String protocol = "";
						String new_url = url;
						if (scheme_idx != -1) {
							protocol = url.substring(0, scheme_idx);
							String lower_protocol = protocol.toLowerCase();
							new_url = url.replace(protocol, lower_protocol);
						} else {
							new_url = "http://" + new_url;
						}
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new_url));
						startActivity(intent);
						isNativeBrowserProcessed = true;
						finish();
					} catch (Exception e) {
						intent = null;
					}
				}
			}
		}
		return isNativeBrowserProcessed;
	}

	/*
	 * Custom scheme links
	 */
	private boolean processCustomSchemeLinkify() {
		boolean isConsumed = false;
		Pair<Integer, Integer> type_pair = AirCustomSchemeManager.getType(getIntent());
		int type = type_pair.first;
		int action_type = type_pair.second;
		switch (type) {
			case 4:
				switch (action_type) {
					case 20:
						String custom_scheme_url = getIntent().getDataString();
						int url_start_idx = custom_scheme_url.indexOf("browse");
						int substring_idx = url_start_idx + "browse".length() + 1;
						mUrl = custom_scheme_url.substring(substring_idx);
						mTitle = null;
						// ALL mode lets processNativeBrowserUrl resolve short links and send other
						// links to an outside viewer.
						nativeBrowserCheckMode = LinkifyWrappingActivity.NATIVE_BROWSER_CHECK_MODE_ALL;
						break;
					case 21: {
						custom_scheme_url = getIntent().getDataString();
						url_start_idx = custom_scheme_url.indexOf("phone");
						substring_idx = url_start_idx + "phone".length() + 1;
						mUrl = custom_scheme_url.substring(substring_idx);

						Intent intent = new Intent();
						intent.setClass(this, CustomContextMenu.class);

						intent.putExtra("context_menu_title", mUrl);
						ArrayList<Integer> dialogListIds = new ArrayList<Integer>();
						// Ids 6 and 7 both index the menu string array and come back as
						// "context_menu_selected_id" in request 100: 6 leads to a call
						// confirmation, 7 to adding a contact.
						dialogListIds.add(Integer.valueOf(6));
						dialogListIds.add(Integer.valueOf(7));
						String[] menuList = getResources().getStringArray(R.array.dialog_actions_on_normal_message);
						String[] dialogList = new String[dialogListIds.size()];
						int[] dialogIds = new int[dialogListIds.size()];
						for (int listIndex = 0; listIndex < dialogListIds.size(); listIndex++) {
							dialogIds[listIndex] = dialogListIds.get(listIndex).intValue();
							dialogList[listIndex] = menuList[dialogIds[listIndex]];
						}
						intent.putExtra("context_menu_item_id", dialogIds);
						intent.putExtra("context_menu_item_title", dialogList);
						// The activity stays open; onActivityResult handles the choice and then
						// finishes.
						LinkifyWrappingActivity.this.startActivityForResult(intent, 100);
						isConsumed = true;
						break;
					}
					case 22: {
						custom_scheme_url = getIntent().getDataString();
						url_start_idx = custom_scheme_url.indexOf("email");
						substring_idx = url_start_idx + "email".length() + 1;
						mUrl = custom_scheme_url.substring(substring_idx);
						Intent intent = null;
						try {
							// Without a scheme the text is taken as an address, for example "a@b"
							// becomes "mailto:a@b".
							int scheme_idx = mUrl.indexOf("://");
							String protocol = "";
							if (scheme_idx != -1) {
								protocol = mUrl.substring(0, scheme_idx);
								String lower_protocol = protocol.toLowerCase();
								mUrl = mUrl.replace(protocol, lower_protocol);
							} else {
								mUrl = "mailto:" + mUrl;
							}
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
							startActivity(intent);
						} catch (Exception e) {
							intent = null;
						}
						// Finishes whether or not a mail app could be started.
						finish();
						isConsumed = true;
						break;
					}
					case 23:
						finish();
						isConsumed = true;
						break;
				}
				break;
		}
		return isConsumed;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 57:
				if (resultCode == RESULT_OK) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						// mUrl still holds the number taken from the phone custom-scheme link.
						intent.setData(Uri.parse("tel:" + mUrl));
						startActivity(intent);
					} catch (Exception e) {
					}
				}
				break;
			case 100:
				if (data != null) {
					int selectedId = data.getIntExtra("context_menu_selected_id", 0);
					switch (selectedId) {
						case 6:
							if (resultCode == RESULT_OK) {
								Intent intent = new Intent(this, MessagePopup.class);
								intent.putExtra("message_popup_title", this.getResources().getString(R.string.phone_call));
								intent.putExtra("message_popup_message", this.getResources().getString(R.string.phone_call_confirm_text));
								intent.putExtra("message_popup_buttontype", 2);
								// Returning here keeps the activity open, so the confirmation
								// result comes back as request 57 and places the call.
								LinkifyWrappingActivity.this.startActivityForResult(intent, 57);
								return;
							}
							break;
						case 7:
							if (resultCode == RESULT_OK) {
								try {
									Intent intent = new Intent(Intent.ACTION_INSERT);
									intent.setData(ContactsContract.Contacts.CONTENT_URI);
									intent.putExtra("phone", mUrl);
									this.startActivity(intent);
									// Registers a one-time contact-change observer after the
									// insert screen is opened.
									ContactManager.getInstance().registerOneTimeContactChangeObserver();
								} catch (Exception e) {
									AirToastManager.showToastMessageCustom(R.string.error_cannot_add_to_contact, 1);
								}
							}
							break;
					}
				}
				break;
			case 24576:
				// On the first result code 1 from the web view, authentication is redone. Types 3
				// and 11 log in again. Other types clear the stored cookie, so the cookie task
				// sees it empty and fetches a new one. After that, isFirst is false and a repeat
				// falls through to finish.
				if (isFirst && resultCode == 1) {
					isFirst = false;
					if (mWebViewType == 3 || mWebViewType == 11) {
						LaunchWebViewWithAir21SessionTask task = new LaunchWebViewWithAir21SessionTask(this, mTitle, mUrl, mDomain, mWebViewType);
						task.execute();
					} else {
						AirPreferenceManager.getInstance().setDaumCookie("");
						LaunchWebViewWithCookieTask task = new LaunchWebViewWithCookieTask(this, mTitle, mUrl, mWebViewType, null, messagePopupRes);
						task.execute();
					}
					return;
				} else {
					// A normal close of the web view switches MainActivity to the requested tab,
					// if MainActivity exists.
					if (moveTab != 0) {
						MainActivity activity = AirApplication.getInstance().getMainActivity();
						if (activity != null) {
							activity.moveTab(moveTab);
						}
					}
				}
				break;
			case 24577:
				if (resultCode == RESULT_OK) {
					// The password entered in the login popup is passed to a new cookie task,
					// which stores it only when the fetch succeeds.
					String password = data.getStringExtra("PASSWORD");
					LaunchWebViewWithCookieTask task = new LaunchWebViewWithCookieTask(this, mTitle, mUrl, mWebViewType, password, messagePopupRes);
					task.execute();
					return;
				}
				break;
		}

		// Runs for every request that reaches this point, keyed by the request code given at
		// launch rather than the returning one.
		switch (mRequestCode) {
			case 24579:
				if (resultCode == RESULT_OK) {
					// Builds a member list from "G", the user's own key and the returned keys, for
					// example own key "k1" and returned "k2,k3" give "Gk1,k2,k3". An existing chat
					// with that list is opened; otherwise a group id is requested.
					String pkKeyList = "G" + AirPreferenceManager.getInstance().getPkKey() + "," + data.getStringExtra("pkKeyList");
					AirTopic topic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(pkKeyList);
					if (topic == null) {
						WasGetGroupIdTask wasGetGroupIdTask = new WasGetGroupIdTask(this, pkKeyList, 2, true, true);
						wasGetGroupIdTask.execute();
					} else {
						TalkActivity.invokeActivityWithSoftInput(this, topic.getGid(), pkKeyList);
					}
				}
				break;
		}
		finish();
	}

	/**
	 * Logs in again through the auth manager, then reopens the web view with the stored cookie.
	 * Result 0 means success, 1 a failed or failing login, and 6 that forced re-registration has
	 * started.
	 */
	private class LaunchWebViewWithAir21SessionTask extends AsyncTask<Void, Void, Integer> {
		private BaseActivity mActivity;
		private String mTitle;
		private String mUrl;
		private int mWebViewType;
		private ProgressDialog mProgressDialog;
		private AirPreferenceManager mPreferenceManager;
		private AirAuthManager mAuthManager;
		private boolean isCancel = false;
		private String mDomain;

		public LaunchWebViewWithAir21SessionTask(BaseActivity activity, String title, String url, String domain, int webViewType) {
			mActivity = activity;
			mTitle = title;
			mUrl = url;
			mDomain = domain;
			mWebViewType = webViewType;
			mPreferenceManager = AirPreferenceManager.getInstance();
			mAuthManager = AirApplication.getInstance().getAuthManager();
		}

		@Override
		protected void onPreExecute() {
			// Only type 9 gets a dialog that the back key can cancel; other types show a plain
			// busy indicator.
			if (mWebViewType != 9) {
				mActivity.beginBusy(R.string.message_popup_loading);
			} else {
				mProgressDialog = mActivity.beginBusy(R.string.message_popup_loading, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean consumed = false;
						// Back is consumed on both key-down and key-up, so the dialog's own back
						// handling never runs; cancelling happens once, on key-up.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								try {
									mProgressDialog.cancel();
								} catch (Exception e) {
								}
								isCancel = true;
							}
							consumed = true;
						}
						return consumed;
					}
				});
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays 1 when login returns false or throws any exception other than the two
			// recognized auth errors.
			int resultCode = 1;
			try {
				boolean isLoginSuccess = mAuthManager.login();
				if (isLoginSuccess) {
					resultCode = 0;
				}
			} catch (AirHttpException e) {
				// After the user has cancelled, the forced-registration steps are skipped.
				if (isCancel) {
					return resultCode;
				}
				boolean isForceRegistrationError = false;
				// An error code containing "401" with "Invalid PIN" records error type 1; one
				// containing "403" with "Auth Error" records type 2. Either one removes the
				// contact account, clears push tokens, stops the service and forces
				// re-registration.
				if (ValidationUtils.isContains(e.getErrorCode(), "401") && ValidationUtils.isContains(e.getErrorMessage(), "Invalid PIN")) {
					isForceRegistrationError = true;
					mPreferenceManager.setForceRegistrationErrorType(1);
				} else if (ValidationUtils.isContains(e.getErrorCode(), "403") && ValidationUtils.isContains(e.getErrorMessage(), "Auth Error")) {
					isForceRegistrationError = true;
					mPreferenceManager.setForceRegistrationErrorType(2);
				}

				if (isForceRegistrationError) {
					try {
						AirContactAccountManager.getInstance().removeAccount(false, 100L);
					} catch (ContactSyncException e2) {

					}
					AirPushManager.clearAllPushTokens(false, false, " LinkfyWrapping");
					AirApplication.getInstance().stopDaumOnService();
					AirApplication.getInstance().forceRegistration();
					resultCode = 6;
				}
			} catch (Exception e) {
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// When cancelled, the activity just finishes. Result 1 shows a network error and
			// finishes. Result 0 reopens the web view as request 24576, where isFirst is already
			// false. Result 6 finishes.
			if (!isCancel) {
				mActivity.endBusy();
				if (result == 1) {
					mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
					mActivity.finish();
				} else if (result == 0) {
					WebViewActivity.invokeActivityForResult(mActivity, mTitle, mUrl, mPreferenceManager.getCookie(), mDomain, mWebViewType, 0L, null,
							24576, mIsClearTop);
				} else {
					mActivity.finish();
				}
			} else {
				mActivity.finish();
			}
		}
	}

	/**
	 * Fetches a web cookie when none is stored, then opens the web view with it. Result 0 opens
	 * the page, 6 leaves the login popup in charge, and anything else finishes.
	 */
	private class LaunchWebViewWithCookieTask extends AsyncTask<Void, Void, Integer> {
		private BaseActivity mActivity;
		private String mTitle;
		private String mUrl;
		private int mWebViewType;
		private ProgressDialog mProgressDialog;
		private AirPreferenceManager mPreferenceManager;
		private String mPassword;
		private boolean isCancel = false;
		private String daumCookie;
		private int messagePopupRes;
		private boolean enableCancel = true;

		public LaunchWebViewWithCookieTask(BaseActivity activity, String title, String url, int webViewType, String password, int R) {
			mActivity = activity;
			mTitle = title;
			mUrl = url;
			mWebViewType = webViewType;
			mPreferenceManager = AirPreferenceManager.getInstance();
			mPassword = password;
			messagePopupRes = R;
		}

		@Override
		protected void onPreExecute() {
			// The cookie is read on the UI thread. When it is already stored, no dialog is shown
			// and doInBackground returns 0 at once.
			daumCookie = mPreferenceManager.getDaumCookie();
			if (ValidationUtils.isEmpty(daumCookie)) {
				mProgressDialog = mActivity.beginBusy(messagePopupRes, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean consumed = false;
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								// Synchronizing with doInBackground on the dialog means back can
								// cancel only until the network call has returned; after that the
								// result is always processed.
								synchronized (mProgressDialog) {
									if (enableCancel) {
										try {
											mProgressDialog.cancel();
										} catch (Exception e) {
										}
										isCancel = true;
									}
								}
							}
							consumed = true;
						}
						return consumed;
					}
				});
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int resultCode = 1;
			try {
				if (ValidationUtils.isEmpty(daumCookie)) {
					// The country code is put in front of the number when present, for example "1"
					// and "5550100" give "15550100".
					String pn = mPreferenceManager.getPn();
					String countryCode = mPreferenceManager.getCountryCode();
					if (!ValidationUtils.isEmpty(countryCode)) {
						pn = countryCode + pn;
					}
					String daumpw = "";
					// A password just typed in the login popup takes precedence over the stored
					// one.
					if (!ValidationUtils.isEmpty(mPassword))
						daumpw = mPassword;
					else
						daumpw = mPreferenceManager.getDaumpw();

					// This stored-password sentinel shows a network error and ends with result 1.
					if (daumpw != null && daumpw.equals("DecryptionFailed")) {
						mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
						return resultCode;
					}

					daumCookie = AuthDao.getDaumCookie(mPreferenceManager.getCookie(), daumpw, pn);

					synchronized (mProgressDialog) {
						enableCancel = false;
						if (isCancel) {
							return resultCode;
						}
					}
					// Sentinel replies: empty shows a backup error, NETWORK_ERROR and BLOCK_LOGIN
					// show messages, and SERVER_ERROR_MESSAGE_HANDLED shows nothing; all of these
					// keep result 1 and finish. RETRY_LOGIN opens the login popup as request 24577
					// and returns 6.
					if (ValidationUtils.isEmpty(daumCookie)) {
						mActivity.showMessage(R.string.error_title_network, R.string.error_message_cloud_backup);
					} else if (ValidationUtils.isSame(daumCookie, "NETWORK_ERROR")) {
						mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
					} else if (ValidationUtils.isSame(daumCookie, "RETRY_LOGIN")) {
						Intent intent = new Intent(mActivity.getApplicationContext(), DaumIdPasswordLoginPopup.class);
						mActivity.startActivityForResult(intent, 24577);
						AirToastManager.showThreadToastMessageCustom(R.string.setting_cloud_backup_auth_fail_message, 0);
						resultCode = 6;
					} else if (ValidationUtils.isSame(daumCookie, "BLOCK_LOGIN")) {
						mActivity.showMessage(R.string.error_title_auth, R.string.error_message_daum_login_block);
					} else if (ValidationUtils.isSame(daumCookie, "SERVER_ERROR_MESSAGE_HANDLED")) {
						// the server error message has already been shown
					} else {
						// IGNORE_DAUM_COOKIE still succeeds, but with a null cookie that is
						// neither stored nor sent to the web view.
						if (ValidationUtils.isSame(daumCookie, "IGNORE_DAUM_COOKIE")) {
							daumCookie = null;
						}
						// The typed password is saved only after the server has accepted it.
						if (!ValidationUtils.isEmpty(mPassword)) {
							mPreferenceManager.setDaumpw(mPassword);
						}
						if (!ValidationUtils.isEmpty(daumCookie)) {
							mPreferenceManager.setDaumCookie(daumCookie);
						}
						resultCode = 0;
					}
				} else {
					resultCode = 0;
				}
			} catch (Exception e) {
				// A server-handled error returns 11, which onPostExecute treats like any other
				// failure and finishes.
				if (e instanceof AirHttpException) {
					AirHttpException httpException = (AirHttpException) e;
					if (httpException.isServerHandledWasErrorCode()) {
						return 11;
					}
				}
				resultCode = 1;
			}
			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isCancel) {
				mActivity.endBusy();
				// The activity stays open so the login popup's result can reach request 24577.
				if (result == 6) {
					// the login popup takes over
				} else if (result == 0) {
					WebViewActivity.invokeActivityForResult(mActivity, mTitle, mUrl, daumCookie, mWebViewType, 0L, null, 24576, mIsClearTop);
				} else {
					mActivity.finish();
				}
			} else {
				mActivity.finish();
			}
		}
	}

	/**
	 * Resolves a short link with a single GET that does not follow redirects. A 302 with a
	 * Location header yields the target, a 200 yields the original URL, and anything else yields
	 * null.
	 */
	private class DurlProcessTask extends AsyncTask<Void, Void, String> {
		private BaseActivity mActivity;
		private ProgressDialog mProgressDialog;
		private String mUrl;
		private boolean isCancel = false;

		public DurlProcessTask(BaseActivity activity, String url) {
			mActivity = activity;
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = mActivity.beginBusy(R.string.message_popup_loading, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							try {
								mProgressDialog.cancel();
							} catch (Exception e) {
							}
							isCancel = true;
						}
						consumed = true;
					}
					return consumed;
				}
			});
		}

		@Override
		protected String doInBackground(Void... params) {
			String resultLocationUrl = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Refusing redirects makes the client return the 302 itself, so its Location header
			// can be read.
			httpClient.setRedirectHandler(new CustomRedirectHandler());
			String requestUrl = mUrl;
			// A link with no scheme is requested as http.
			if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
				requestUrl = "http://" + mUrl;
			}
			HttpGet getRequest = new HttpGet(requestUrl);
			HttpResponse response = null;
			try {
				response = httpClient.execute(getRequest);

				if (response != null && response.getEntity() != null && response.getStatusLine() != null) {
					if (response.getStatusLine().getStatusCode() == 302) {
						Header locationHeader = response.getFirstHeader("location");
						if (locationHeader != null) {
							String headerString = locationHeader.getValue();
							if (!ValidationUtils.isEmpty(headerString)) {
								resultLocationUrl = headerString;
							}
						}
					} else if (response.getStatusLine().getStatusCode() == 200) {
						resultLocationUrl = mUrl;
					}
				}
			} catch (Exception ie) {
				// Aborting releases the connection on failure; the result stays null and a network
				// error is shown.
				getRequest.abort();
			} finally {
				// The entity is consumed and the client shut down on every path, including
				// failures.
				if (response != null && response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
					}
					response = null;
				}
				httpClient.getConnectionManager().shutdown();
			}
			return resultLocationUrl;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancel) {
				mActivity.endBusy();
				if (result == null) {
					mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
				} else {
					// A 200 reply relaunches with COOKIE mode, so the link is not resolved again
					// and goes on to the host checks. A redirect target relaunches with ALL mode,
					// so a target that is itself a short link is resolved again.
					if (ValidationUtils.isSame(result, mUrl)) {
						LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mActivity, result, result, 7,
								NATIVE_BROWSER_CHECK_MODE_COOKIE);
					} else {
						LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mActivity, result, result, 7,
								NATIVE_BROWSER_CHECK_MODE_ALL);
					}
				}
			}
			// Finishes on every path, including cancel and error; any relaunch above has already
			// started a new instance.
			mActivity.finish();
		}

		/**
		 * isRedirectRequested always returns false, so the client never follows a redirect and
		 * getLocationURI is not needed for the request.
		 */
		public class CustomRedirectHandler implements RedirectHandler {
			@Override
			public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
				return false;
			}

			@Override
			public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
				return null;
			}
		}
	}
}
