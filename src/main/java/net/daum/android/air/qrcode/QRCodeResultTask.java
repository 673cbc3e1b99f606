/*
 * Sends a key read from a scanned QR code to the server and, when the reply names a profile, opens
 * RequestFriendByIdActivity for that person. The busy dialog and back-key cancellation use the
 * same lock pattern as QRCodeGenerateTask: doInBackground closes the cancel window once the reply
 * arrives, and it discards the reply if the user already cancelled. Errors are shown from
 * doInBackground and null is returned, so onPostExecute acts only on a successful reply that was
 * not cancelled.
 */
package net.daum.android.air.qrcode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.friends.RequestFriendByIdActivity;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

import org.json.JSONObject;

public class QRCodeResultTask extends AsyncTask<Void, Void, String> {
	private static final boolean TR_LOG = false;  
	/**
	 * Must also be an Activity, because onPostExecute casts it to build the Intent and to start
	 * the friend screen for a result.
	 */
	private IBaseActivity mActivity = null;
	private ProgressDialog mProgressDialog;
	private String mData = null;
	private boolean enableCancel = true;
	private boolean isCancel = false;
	
	public QRCodeResultTask(IBaseActivity activity, String data) {
		mData = data;
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = mActivity.beginBusy(R.string.qrcode_loading_message, new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean returnValue = false;
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					returnValue = true;
					if(event.getAction() == KeyEvent.ACTION_UP) {
						synchronized (mProgressDialog) {
							if(enableCancel) {
								try {
									mProgressDialog.cancel();
								} catch (Exception e) {}
								isCancel = true;
							}
						}
					}
				}
				return returnValue;
			}
		});
	}

	@Override
	protected String doInBackground(Void... arg0) {
		try {
			AirLaunchManager.getInstance().setServerErrorNotiShowed(false);
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CHECK_QR_CDOE, "POST");
			String cookie = AirPreferenceManager.getInstance().getCookie();
			httpClient.setCookie(cookie);
			httpClient.setParameter("k", mData);
			String result = httpClient.request(true);
			// After this point back can no longer cancel the task; a cancel that came first turns
			// the reply into null.
			synchronized (mProgressDialog) {
				enableCancel = false;
				if(isCancel) {
					result = null;
				}
				return result;
			}
		} catch (AirHttpException ahe) {
			// A "900" code gets the generic network message; any other HTTP error shows the popup
			// title and message carried by the exception.
			if("900".equals(ahe.getErrorCode())) {
				mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
			}
			else {
				mActivity.showMessage(ahe.getErrorPopupTitle(), ahe.getErrorPopupMessage());
			}
		} catch (Exception e) {
			// A failure after the user has cancelled stays silent.
			if(isCancel == false) 
				mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);	
		} 	
		return null;
	}
	
	@Override 
	protected void onPostExecute(String result) {
		// A cancelled task does nothing here: its dialog is already closed and its result is not
		// used.
		if(isCancel == false) {
			mActivity.endBusy();
			
			if (result != null)
			{
				// Only the first element of the "profile" array is read; a reply with no pkKey
				// there is treated as an unreadable code.
				JSONObject profileJsons = JsonUtil.optJSONArray(result, "profile").optJSONObject(0);
				String pkKey = JsonUtil.optString(profileJsons, "pkKey", null);
				
				if(pkKey != null){
					String inviteKey = JsonUtil.optString(profileJsons, "inviteKey", null);
					String name = JsonUtil.optString(profileJsons, "name", null);
					String photoUri = JsonUtil.optString(profileJsons, "photo", null);
					String status = JsonUtil.optString(profileJsons, "userStatus", null);
					
					Intent intent = new Intent((Activity)mActivity, RequestFriendByIdActivity.class);
					intent.putExtra("pkKey", pkKey);
					intent.putExtra("name", name);
					intent.putExtra("inviteKey", inviteKey);
					intent.putExtra("photo", photoUri);
					intent.putExtra("status", status);
					// The request code REQUEST_QRCODE_ADD_BUDDY lets QRCodeFriendActivity close
					// itself when the friend screen returns.
					intent.putExtra("title", R.string.search_result_title);
					
					// 1300: buddy request
					((Activity)mActivity).startActivityForResult(intent, C.ActivityRequest.REQUEST_QRCODE_ADD_BUDDY);
				}else{
					mActivity.showMessage(R.string.error_title_noti, R.string.error_qrcode_decode_noti);
				}
			}	
		}

	}

}
