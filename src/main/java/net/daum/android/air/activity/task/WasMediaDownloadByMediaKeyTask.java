/*
 * Downloads one media item by key or by URL into a target directory and reports the result by
 * broadcast and by toast. Keys starting with "http" are fetched directly with
 * MediaDao.downloadFileFromUrl; other keys go through MediaDao.download with the session cookie
 * and the inherited progress bar. doInBackground turns every outcome into a result code: 0
 * success, 1 connection error, 10 conversion failed, 11 server-handled error. It broadcasts that
 * code with the key and file path. onPostExecute then shows a toast for codes 10 and 1, and skips
 * the connection-error toast when mIgnoreError is set.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;

public class WasMediaDownloadByMediaKeyTask extends WasMediaTask {
	private static final boolean TR_LOG = false;

	private String mMediaKey;
	private String mTargetPath;
	private boolean mIgnoreError;

	public WasMediaDownloadByMediaKeyTask(Context context, String mediaKey, String targetPath, boolean isIgnoreError) {
		super(context);
		mMediaKey = mediaKey;
		mTargetPath = targetPath;
		mIgnoreError = isIgnoreError;
	}

	/**
	 * Adjusts only mProgressBar; this task has no slim progress bar of its own.
	 */
	public void setProgressUpperBound(int max) {
		mProgressBar.setMax(max);
	}

	public void incrementProgressBy(int diff) {
		mProgressBar.incrementProgressBy(diff);
	}

	@Override
	protected Integer doInBackground(AirMessage... message) {
		int resultCode = 0;

		String filePath;
		try {
			// A URL key is saved under mTargetPath with a file name derived from the URL. Any
			// non-zero result from downloadFileFromUrl becomes code 1 and the path is cleared.
			if(mMediaKey.startsWith("http")){
				filePath = mTargetPath + FileUtils.getFullSizePhotoFileName(mMediaKey);
				resultCode = MediaDao.downloadFileFromUrl(mMediaKey, filePath);
				if(resultCode != 0){
					filePath = null;
					resultCode = 1;//connection error
				}
			}else{
				filePath = MediaDao.download(mContext, 
						AirPreferenceManager.getInstance().getCookie(), 
						mMediaKey, 
						"img", mProgressBar,
						mTargetPath,
						mIgnoreError);
				
				// MediaDao.download signals a failed conversion with this string instead of a
				// path; it becomes code 10 with no path.
				if("CONVERTING_FAILED".equals(filePath)){
					filePath = null;
					resultCode = 10;//CONVERTING_FAILED_CODE
				}
			}
		} catch (Exception e) {
			filePath = null;
			if (e instanceof AirHttpException) {
				AirHttpException ae = (AirHttpException)e;
				// Server error code 205 shows the server's message from the worker thread and maps
				// to 11, like other server-handled codes. Any other failure, HTTP or not, is
				// counted as a connection error.
				if (ae.getErrorCode().equals("205")) {
					AirToastManager.showThreadToastMessageCustom(ae.getErrorMessage(), Toast.LENGTH_SHORT);
					resultCode = 11;
				} else if (ae.isServerHandledWasErrorCode()) {
					resultCode = 11;
				} else {
					resultCode = 1;//connection error
				}
			} else {
				resultCode = 1;//connection error
			}
		}

		// send BroadCast
		Intent intent = new Intent();
		// The broadcast goes out for success and failure alike; FILE_PATH_URI is null whenever the
		// code is not 0.
		intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
		intent.putExtra("MEDIA_TRANSFER_KEY", mMediaKey);
		intent.putExtra("FILE_PATH_URI", filePath);
		intent.putExtra("RESULT_CODE", resultCode);
		mContext.sendBroadcast(intent);
		return resultCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Code 11 gets no toast here, since the 205 case has already shown one.
		if(result == 10){
			AirToastManager.showToastMessageCustom(R.string.error_toast_video_converting_fail, Toast.LENGTH_SHORT);
		}else if(result == 1&&!mIgnoreError){
			AirToastManager.showToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
		}
	}
}
