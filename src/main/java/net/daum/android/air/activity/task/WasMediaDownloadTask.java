/*
 * Downloads the media attached to a message, stores the local file URI on that message, and tells
 * listeners and the chat screen. Only message[0] is used. MediaDownloadInProcess.Wait and Notify
 * around the download keep requests for the same media key from downloading at the same time. The
 * result code follows the by-key task, adding 4 for a cancelled transfer. On success the URI is
 * saved with updateBySeq before the broadcast and the refreshScreen call, so receivers read the
 * updated message. onPostExecute shows a toast for codes 10, 4 and 1.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MediaDownloadInProcess;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;

public class WasMediaDownloadTask extends WasMediaTask {
	private static final boolean TR_LOG = false;

	private boolean mIgnoreError = false;
	
	public WasMediaDownloadTask(Context context, boolean isIgnoreError) {
		super(context);
		mIgnoreError = isIgnoreError;
	}
	
	public WasMediaDownloadTask(Context context) {
		this(context, false);
	}

	/**
	 * Both bars get the same bound and the same steps, so they always show the same progress.
	 */
	public void setProgressUpperBound(int max) {
		mProgressBar.setMax(max);
		mSlimProgressBar.setMax(max);
	}

	public void incrementProgressBy(int diff) {
		mProgressBar.incrementProgressBy(diff);
		mSlimProgressBar.incrementProgressBy(diff);
	}

	@Override
	protected Integer doInBackground(AirMessage... message) {
		int resultCode = 0;
		String fileUri;
		// Notify below runs after both the success and the exception path, so a later Wait for
		// this key is released whatever the outcome.
		MediaDownloadInProcess.Wait(message[0].getMediaKey());
		try {
			fileUri = MediaDao.download(mContext,
					AirPreferenceManager.getInstance().getCookie(), 
					message[0].getMediaKey(), 
					message[0].getAttachTypeByString(), 
					mProgressBar,
					ValidationUtils.isMediaProtectionNeeded(message[0].getGid()),
					mTransmitCancelChecker,
					mIgnoreError,
					mSlimProgressBar);
					
			if("CONVERTING_FAILED".equals(fileUri)){
				fileUri = null;
				resultCode = 10;//CONVERTING_FAILED_CODE
			}
		} catch (Exception e) {
			fileUri = null;

			if (e instanceof AirHttpException) {
				AirHttpException ae = (AirHttpException)e;
				if (ae.getErrorCode().equals("205")) {
					AirToastManager.showThreadToastMessageCustom(ae.getErrorMessage(), Toast.LENGTH_SHORT);
					resultCode = 11;
				} else if (ae.isServerHandledWasErrorCode()) {
					resultCode = 11;
				} else {
					resultCode = 1;//connection error
				}
			} else if (mTransmitCancelChecker.getCancelled()) {
				resultCode = 4;
			} else {
				resultCode = 1;//connection error
			}
		}
		
		MediaDownloadInProcess.Notify(message[0].getMediaKey());

		// update media file uri
		if (!ValidationUtils.isEmpty(fileUri)) {
			message[0].setAttachLocalUri(fileUri);
			mMessageDao.updateBySeq(message[0]);
		}

		// send BroadCast
		Intent intent = new Intent();
		intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
		// Listeners are keyed by getMediaDownloadKey here, while the download itself used
		// getMediaKey.
		intent.putExtra("MEDIA_TRANSFER_KEY", message[0].getMediaDownloadKey());
		intent.putExtra("FILE_PATH_URI", fileUri);
		intent.putExtra("RESULT_CODE", resultCode);
		mContext.sendBroadcast(intent);
		
		// refresh chatting screen
		refreshScreen(message[0]);
		
		return resultCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if(result == 10){
			AirToastManager.showToastMessageCustom(R.string.error_toast_video_converting_fail, Toast.LENGTH_SHORT);
		}else if (result == 4){
			AirToastManager.showToastMessageCustom(R.string.media_cancel_downloading, Toast.LENGTH_SHORT);
		}else if(result == 1){
			AirToastManager.showToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
		}
	}
}
