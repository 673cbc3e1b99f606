/*
 * Fetches the user's own QR code image from the server, stores it in the QR photo file and decodes
 * it into a bitmap for MyQRCodeViewActivity. onPreExecute shows a busy dialog whose back key can
 * cancel the task. doInBackground downloads the image and then closes the cancel window under the
 * dialog's lock. onPostExecute maps the integer result to the activity's callbacks.
 */
package net.daum.android.air.qrcode;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.domain.Media;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class QRCodeGenerateTask extends AsyncTask<Void, Void, Integer> {
	private static final boolean TR_LOG = false;  
	
	public interface OnTaskCompleted {
        void onTaskCompleted(Bitmap _bitmap);
    }
	private MyQRCodeViewActivity mActivity = null;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Sent as the "refresh" parameter, "Y" or "N". It also decides whether a failure shows a
	 * network error or reports a null bitmap to the activity.
	 */
	private boolean mRefresh = false;

	/**
	 * Both flags change only under the dialog's lock. Back cancels only while enableCancel is
	 * true, and the background thread clears it after the download, so a cancel either lands
	 * before the result is used or not at all.
	 */
	private boolean enableCancel = true;
	private boolean isCancel = false;
	
	private Bitmap mBitmap;
	
	public QRCodeGenerateTask(MyQRCodeViewActivity activity, boolean refresh) {
		mActivity = activity;
		mRefresh = refresh;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = mActivity.beginBusy(R.string.my_qrcode_title, new DialogInterface.OnKeyListener() {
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

	// result codes: 0 success, 1 unknown error, 4 cancelled, 6 no data
	@Override
	protected Integer doInBackground(Void... arg0) {
		// Starts at 1, so any exception, including a length header that isn't a number, reports an
		// unknown error.
		int returnValue = 1;
		try {
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_QR_CDOE, "POST");
			httpClient.setParameter("refresh", mRefresh ? "Y" : "N");
			String cookie = AirPreferenceManager.getInstance().getCookie();
			httpClient.setCookie(cookie);
			Media media = httpClient.download(true);
			
			synchronized (mProgressDialog) {
				enableCancel = false;
				if(isCancel) 
					return 4;
			}
			if (media == null)
				return 6;

			byte[] imgData = FileUtils.readBytes(media.getData(), Integer.parseInt(media.getLength()));
			String filePath = FileUtils.getMyQRCodePhotoFilePath();
			FileUtils.writeBytesToFile(filePath, imgData);
			mBitmap = BitmapFactory.decodeFile(filePath);
			returnValue = 0;
		} 
		catch (Exception e) {}
		return returnValue;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// A cancelled dialog is already closed, so endBusy is skipped; result 4 then closes the
		// activity.
		if(isCancel == false) 
			mActivity.endBusy();
		switch(result) {
			case 0:
				mActivity.onTaskCompleted(mBitmap);
				break;
				
			case 1:
			case 6:
				if(mRefresh) {
					mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
				}
				else {
					mActivity.onTaskCompleted(null);
				}
				break;
				
			case 4:
				mActivity.finish();
				break;		
		}
		super.onPostExecute(result);
	}
}
