/*
 * Runs a cloud backup of one message's media as a background task behind a busy dialog that the
 * user can cancel. The background step gets an account cookie from the phone number and password.
 * It then posts that cookie and the message sequence to the backup URL and reduces every outcome
 * to an integer code. The main-thread step maps the code to a popup, a login screen or nothing.
 * The back-key listener and the background step share enableCancel and isCancel under a lock on
 * the dialog, so a cancel can take effect only until the cookie request returns.
 */
package net.daum.android.air.activity.history;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.register.DaumIdPasswordLoginPopup;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.AuthDao;

public final class SaveMediaToCloudTask extends AsyncTask<Void, Void, Integer> {
	private static final boolean TR_LOG = false;
	private static final String TAG = SaveMediaToCloudTask.class.getSimpleName();
	private static final String FILTER = "mypeople";

	/**
	 * Sequence of the message whose media is backed up; it is sent as the "seq" request parameter.
	 */
	private long mMessageSequence;
	private BaseActivity mActivity;
	private String mPassword;
	private String daumCookie;
	private boolean mUseVerticalLayout;
	private boolean mCloseActivity;
	/**
	 * Both flags are read and written under the dialog's lock. Once the background step clears
	 * enableCancel, the back key no longer cancels and isCancel stays false.
	 */
	private boolean enableCancel = true;
	private boolean isCancel = false;
	private AirPreferenceManager mPreferenceManager;

	private ProgressDialog mProgressDialog;

	public SaveMediaToCloudTask(BaseActivity activity, long msgSeq, String password, boolean useVerticalLayout) {
		this(activity, msgSeq, password, useVerticalLayout, false);
	}

	/**
	 * When closeActivity is true, onPostExecute finishes the activity whatever the result,
	 * including after a cancel.
	 */
	public SaveMediaToCloudTask(BaseActivity activity, long msgSeq, String password, boolean useVerticalLayout, boolean closeActivity) {
		mActivity = activity;
		mMessageSequence = msgSeq;
		mCloseActivity = closeActivity;
		mUseVerticalLayout = useVerticalLayout;
		mPreferenceManager = AirPreferenceManager.getInstance();
		mPassword = password;
	}

	@Override
	protected void onPreExecute() {
		// The listener consumes every back-key event, down and up, so the default back handling
		// never closes the dialog. Only the up event cancels, and only while enableCancel is still
		// true.
		DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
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
		};

		if (mUseVerticalLayout == true) {
			mProgressDialog = mActivity.beginBusyVertical(R.string.save_to_cloud_progress_popup_message, onKeyListener);
		} else {
			mProgressDialog = mActivity.beginBusy(R.string.save_to_cloud_progress_popup_message, onKeyListener);
		}
	}

	// Result codes: 0 success, 1 network error, 6 backup failed, 7 no Daum cookie,
	// 11 already handled, 21 Daum login retry, 22 Daum login blocked
	@Override
	protected Integer doInBackground(Void... params) {
		// Starts at 1 so that any exception other than AirHttpException ends as a network error.
		Integer result = 1;
		try {
			String pn = mPreferenceManager.getPn();

			String countryCode = mPreferenceManager.getCountryCode();
			if (ValidationUtils.isEmpty(countryCode) == false) {
				// The country code is prefixed to the number, e.g. code "82" and number
				// "1012345678" give "821012345678"; an empty code leaves the number unchanged.
				pn = countryCode + pn;
			}
			String pw = null;
			// A password passed in takes priority over the stored one. The stored value
			// "DecryptionFailed" is reported as a network error instead of being sent.
			if (ValidationUtils.isEmpty(mPassword) == false) {
				pw = mPassword;
			} else {
				pw = mPreferenceManager.getDaumpw();
			}
			if (pw != null && pw.equals("DecryptionFailed")) {
				return 1;
			}

			daumCookie = AuthDao.getDaumCookie(mPreferenceManager.getCookie(), pw, pn);

			// Closing the cancel window and checking for a cancel happen under one lock. A back
			// press either lands before this point and yields 11, or it is ignored afterwards.
			synchronized (mProgressDialog) {
				enableCancel = false;
				if (isCancel == true) {
					return 11;
				}
			}

			// The cookie call returns either a cookie or one of these marker strings, and each
			// marker maps to a result code. The ignore marker lets the backup go ahead with a null
			// cookie parameter.
			if (ValidationUtils.isEmpty(daumCookie) == true) {
				return 7;
			} else if (ValidationUtils.isSame(daumCookie, "NETWORK_ERROR") == true) {
				return 1;
			} else if (ValidationUtils.isSame(daumCookie, "RETRY_LOGIN") == true) {
				return 21;
			} else if (ValidationUtils.isSame(daumCookie, "BLOCK_LOGIN") == true) {
				return 22;
			} else if (ValidationUtils.isSame(daumCookie, "SERVER_ERROR_MESSAGE_HANDLED") == true) {
				return 11;
			} else if (ValidationUtils.isSame(daumCookie, "IGNORE_DAUM_COOKIE") == true) {
				daumCookie = null;
			}

			// The password passed in is saved only after the cookie step has passed all marker
			// checks.
			if (ValidationUtils.isEmpty(mPassword) == false) {
				mPreferenceManager.setDaumpw(mPassword);
			}

			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.BACKUP_MESSAGE_CLOUD, "POST");
			httpClient.setCookie(mPreferenceManager.getCookie());
			httpClient.setParameter("cookie", daumCookie);
			httpClient.setParameter("seq", mMessageSequence);
			String resultStr = httpClient.request();
			String retResult = JsonUtil.getString(resultStr, "result");
			// A "no cloud user" reply opens a web page at the URL in the reply, passing the
			// cookie, and returns 11 so that no popup follows. Any reply other than "success"
			// counts as a failed backup.
			if (ValidationUtils.isSame(retResult, "no cloud user")) {
				String url = JsonUtil.getString(resultStr, "url");
				WebViewActivity.invokeActivityForResult(mActivity, mActivity.getResources().getString(R.string.setting_cloud), url, daumCookie, 0, 0L, null, C.RequestCodes.BACKUP_MEDIA_TO_CLOUD, true);
				return 11;
			} else if (ValidationUtils.isSame(retResult, "success")) {
				return 0;
			} else {
				return 6;
			}
		} catch (Exception e) {
			// An AirHttpException whose error the server already handled yields 11; other HTTP
			// failures yield 6.
			if (e instanceof AirHttpException) {
				AirHttpException httpException = (AirHttpException) e;
				if (httpException.isServerHandledWasErrorCode() == true) {
					result = 11;
				} else {
					result = 6;
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// After a cancel the dialog is already gone, so neither endBusy nor a popup runs.
		if (isCancel == false) {
			mActivity.endBusy();
			// Both values stay -1 for 21, 11 and any unlisted code, which suppresses the popup
			// below. Code 21 instead opens the login popup so the password can be re-entered, and
			// shows a toast.
			int title = -1;
			int message = -1;
			switch (result) {
			case 21:
				Intent intent = new Intent(mActivity.getApplicationContext(), DaumIdPasswordLoginPopup.class);
				mActivity.startActivityForResult(intent, C.RequestCodes.BACKUP_MEDIA_TO_CLOUD_PASSWORD_CHECKED);
				AirToastManager.showThreadToastMessageCustom(R.string.setting_cloud_backup_auth_fail_message, 0);
			break;
			case 0:
				title = R.string.message_popup_title_confirm;
				message = R.string.save_to_cloud_ok_popup_message;
			break;
			case 1:
				title = R.string.error_title_network;
				message = R.string.error_message_network;
			break;
			case 22:
				title = R.string.error_title_auth;
				message = R.string.error_message_daum_login_block;
			break;
			case 6:
				title = R.string.message_popup_title_guide;
				message = R.string.save_to_cloud_fail_popup_message;
			break;
			case 7:
				title = R.string.error_title_network;
				message = R.string.error_message_cloud_backup;
			break;
			default:
				break;
			}

			if ((title != -1) && (message != -1)) {
				if (mUseVerticalLayout == true) {
					mActivity.showMessagePortrait(title, message);
				} else {
					mActivity.showMessage(title, message);
				}
			}
		}

		// This runs even when the task was cancelled.
		if (mCloseActivity == true) {
			mActivity.finish();
		}
	}
}
