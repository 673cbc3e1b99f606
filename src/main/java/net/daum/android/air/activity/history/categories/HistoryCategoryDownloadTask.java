/*
 * Extends MediaDownloadTask so that a finished download is both announced and acted on. After the
 * base download in doInBackground, it broadcasts the outcome from the worker thread. Back on the
 * UI thread, it reports a network error for result 1. For result 0 with a saved local URI, it
 * hands the message back to the owning category's click action.
 */
package net.daum.android.air.activity.history.categories;

import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

public class HistoryCategoryDownloadTask extends MediaDownloadTask {
	private BaseActivity mActivity;
	private AirMessage mMessage;
	private HistoryCategory mCategory;
	
	public static void invokeDownloadTask(BaseActivity baseActivity, HistoryCategory category, AirMessage message) {
		if( !ValidationUtils.canUseSdcard()) {
			baseActivity.showMessage( R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		} else {
			new HistoryCategoryDownloadTask( baseActivity, category, message).execute();
		}
	}
	
	public HistoryCategoryDownloadTask(BaseActivity activity, HistoryCategory category, AirMessage message) {
		super( activity, message);
		mActivity = activity;
		mMessage = message;
		mCategory = category;
	}


	@Override
	protected Integer doInBackground(Void... params) {
		// The broadcast is sent for every result code, so receivers get failures too, with the
		// local URI possibly empty.
		int ret = super.doInBackground(params);
		
		Intent intent = new Intent();
		intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
		intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaDownloadKey());
		intent.putExtra("FILE_PATH_URI", mMessage.getAttachLocalUri());
		intent.putExtra("RESULT_CODE", ret);
		mActivity.sendBroadcast(intent);

		return ret; 
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if( mActivity == null ) return;
		if( mActivity.isFinishing() ) return;	
		
		if( result == 1) { // error
			mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
		} else if (result == 0) {
			if( mCategory != null && mMessage != null ) {
				if( !ValidationUtils.isEmpty( mMessage.getAttachLocalUri())) {
					// For the audio category this re-enters its click action with a local URI that
					// is now non-empty, rather than starting another download.
					mCategory.performItemClickAction( mActivity, mMessage, -1);
				}
			}
		}
	}

}
