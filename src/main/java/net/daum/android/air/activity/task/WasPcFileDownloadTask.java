/*
 * Downloads a message's attached file in the background behind a modal progress dialog built in
 * the constructor. The dialog's cancel button and back key hide it, null it and set the shared
 * cancel checker that the download call receives. doInBackground waits for any other download of
 * the same media key, runs the download with a listener that updates the dialog on the UI thread,
 * maps the outcome to a result code and saves the local URI. onPostExecute hides the dialog if it
 * is still open, then toasts for cancel or conversion failure while the activity is alive.
 */
package net.daum.android.air.activity.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.common.MediaDownloadInProcess;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public class WasPcFileDownloadTask extends AsyncTask<Void, Void, Integer> {
	private AirMessage mMessage;
	private Activity mActivity;
	private IFileDownloadProgressListener mProgressListener;
	protected TransmitCancelChecker mTransmitCancelChecker;
	private ProgressDialog mProgressDialog;
	/**
	 * Both callbacks are called off the UI thread with byte counts. setFileSize must come first so
	 * the total shown with each increment is known.
	 */
	public interface IFileDownloadProgressListener {
		void setFileSize(int fileSize);
		void increaseProgress(int progress);
	}
	
	public interface IWasPcFileDownloadTaskCompleteListener {
		void downloadComplete(AirMessage message);
	}

    private static final boolean TR_LOG = false;

	/**
	 * If the SD card can't be used, an error is shown and no task starts; the overload exists
	 * because each activity type has its own showMessage.
	 */
	public static void invokeDownloadTask(BaseActivity activity, AirMessage message) {
		if(ValidationUtils.canUseSdcard() == false){
			activity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		} else {
			new WasPcFileDownloadTask(activity, message).execute();
		}
	}
	
	public static void invokeDownloadTask(BaseFragmentActivity activity, AirMessage message) {
		if(ValidationUtils.canUseSdcard() == false){
			activity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		} else {
			new WasPcFileDownloadTask(activity, message).execute();
		}
	}
	
	/**
	 * Written in the setFileSize UI runnable and read by the increaseProgress one, so both touch
	 * it on the UI thread.
	 */
	private int mFileSize;
	/**
	 * Creates and shows a dialog, so this belongs on the UI thread.
	 */
	public WasPcFileDownloadTask(Activity activity, AirMessage message) {
		mActivity = activity;
		mMessage = message;
		mTransmitCancelChecker = new TransmitCancelChecker();
		
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		if (mActivity instanceof BaseActivity) {
			BaseActivity mParentActivity = (BaseActivity)mActivity;
			mParentActivity.showDialog(mProgressDialog);
		} else if (mActivity instanceof BaseFragmentActivity) {
			BaseFragmentActivity mParentActivity = (BaseFragmentActivity)mActivity;
			mParentActivity.showDialog(mProgressDialog);
		}
		
		// The content view is set after the dialog is shown, and each view below is looked up from
		// it.
		mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);
		
		final ProgressBar progressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);
		final TextView progressStatusText = (TextView) mProgressDialog.findViewById(R.id.photoUpdateCount);
		final TextView progressPercentText = (TextView) mProgressDialog.findViewById(R.id.photoUpdatePercent);
		final TextView progressTitle = (TextView) mProgressDialog.findViewById(R.id.photoUpdateTitle);
		Button progressCancel = (Button) mProgressDialog.findViewById(R.id.photoUpdateCancel);
		
		// Only a KB count is shown, not a percent.
		progressPercentText.setVisibility(View.GONE);
		mProgressListener = new IFileDownloadProgressListener() {
			public void setFileSize(final int fileSize) {
				// 콜백이 bg에서 수행되므로 UI 스레드에서 갱신한다.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
				        progressBar.setMax(fileSize);
				        mFileSize = fileSize;
				        // For fileSize 2,048,000 this shows "0 / 2,000 KB".
				        progressStatusText.setText(Html.fromHtml("<font color=#42abe1>0</font>" + String.format(" / %,d KB", fileSize / 1024)));
					}
				});
			}
			
			public void increaseProgress(final int progress) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						progressBar.incrementProgressBy(progress);
						// Integer division rounds down, so 1,536 bytes shows as "1 KB".
						progressStatusText.setText(Html.fromHtml("<font color=#42abe1>" + String.format("%,d KB", progressBar.getProgress() / 1024) + "</font>" + String.format(" / %,d KB", mFileSize / 1024)));
					}
				});
			}
		};
		
		progressTitle.setText(R.string.downloading);
		
		// Nulling the dialog makes onPostExecute skip hiding it again. The flag lets the running
		// download notice the cancel, which doInBackground turns into result 4.
		progressCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mProgressDialog != null) {
					try {
						if (mActivity instanceof BaseActivity) {
							BaseActivity mParentActivity = (BaseActivity)mActivity;
							mParentActivity.hideDialog(mProgressDialog);
						} else if (mActivity instanceof BaseFragmentActivity) {
							BaseFragmentActivity mParentActivity = (BaseFragmentActivity)mActivity;
							mParentActivity.hideDialog(mProgressDialog);
						}
					} catch (Exception e) {
					}
				}
				mProgressDialog = null;
				
				mTransmitCancelChecker.setCancelled(true);
			}
		});
		
		// Back acts like the cancel button and returns true to consume the key; other keys return
		// false so the dialog handles them.
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (mProgressDialog != null) {
						try {
							if (mActivity instanceof BaseActivity) {
								BaseActivity mParentActivity = (BaseActivity)mActivity;
								mParentActivity.hideDialog(mProgressDialog);
							} else if (mActivity instanceof BaseFragmentActivity) {
								BaseFragmentActivity mParentActivity = (BaseFragmentActivity)mActivity;
								mParentActivity.hideDialog(mProgressDialog);
							}
						} catch (Exception e) {
						}
					}
					mProgressDialog = null;
					
					mTransmitCancelChecker.setCancelled(true);
					return true;
				} else {
					return false;
				}
			}
		});
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		// Returns before Wait, so no Notify is owed.
		if (mMessage == null) {
			// 8: 파라미터 없음
			return 8;
		}
		
		// Pairs with Notify below; the catch takes every Exception, so Notify is reached after any
		// failure of the download.
		MediaDownloadInProcess.Wait(mMessage.getMediaKey());
		
		// 0: 성공, 1: 실패, 4: 취소, 10: 동영상 변환 실패, 11: 서버 처리 에러
		int result = 0;
		String fileState = null;
		try {
            // Despite its name, this holds an extension: the stored PC file extension, or the
            // filename after its last dot ("report.pdf" gives "pdf"). A name with no dot yields
            // the whole name, since lastIndexOf returns -1.
            String playTime = mMessage.getPcFileExtension();
            if(playTime == null) playTime = mMessage.getFilename().substring(mMessage.getFilename().lastIndexOf(".") + 1);

			fileState = MediaDao.downloadPcFile(mActivity.getApplicationContext(),
						                       AirPreferenceManager.getInstance().getCookie(),
											   mMessage.getMediaKey(),
											   mMessage.getAttachTypeByString(),
											   mProgressListener,
											   playTime,
											   mTransmitCancelChecker);
			// An empty state is a failure (1). "CONVERTING_FAILED" gives 10 and is cleared so it
			// isn't saved as a URI; any other value is stored as the local URI below.
			if (ValidationUtils.isEmpty(fileState)) {
				result = 1;
			} else if("CONVERTING_FAILED".equals(fileState)) {
                fileState = null;
                result = 10;
            }
		} catch (Exception e) {
			fileState = null;
			// Code "205" toasts the server's own message and gives 11, as do other server-handled
			// codes. Cancellation is checked only for non-HTTP exceptions.
			if (e instanceof AirHttpException) {
				AirHttpException ae = (AirHttpException) e;
                if(ae.getErrorCode().equals("205")) {
                    // 서버가 보낸 에러 메시지를 그대로 보여준다.
                    AirToastManager.showThreadToastMessageCustom(ae.getErrorMessage(), Toast.LENGTH_SHORT);
                    result = 11;
                } else if (ae.isServerHandledWasErrorCode()) {
					result = 11;
				} else {
					result = 1;
				}
			} else if (mTransmitCancelChecker.getCancelled()){
				result = 4;
			} else {
				result = 1;
			}
		}
		
		MediaDownloadInProcess.Notify(mMessage.getMediaKey());
		
		// Saved by seq, so the message row must already have its seq.
		if (!ValidationUtils.isEmpty(fileState)) {
			mMessage.setAttachLocalUri(fileState);
			AirMessageDao.getInstance().updateBySeq(mMessage);
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The dialog may already be gone after a cancel. It is hidden before the finishing check
		// so it is closed even when no toast follows; codes 1, 8 and 11 show nothing here.
		if (mProgressDialog != null) {
			try {
				if (mActivity instanceof BaseActivity) {
					BaseActivity mParentActivity = (BaseActivity)mActivity;
					mParentActivity.hideDialog(mProgressDialog);
				} else if (mActivity instanceof BaseFragmentActivity) {
					BaseFragmentActivity mParentActivity = (BaseFragmentActivity)mActivity;
					mParentActivity.hideDialog(mProgressDialog);
				}
			} catch (Exception e) {
			}
		}
		mProgressDialog = null;

		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		
		switch (result) {
			case 4 :
                AirToastManager.showToastMessageCustom(R.string.media_cancel_downloading, Toast.LENGTH_SHORT);
                break;
			case 10 :
				AirToastManager.showToastMessageCustom(R.string.error_toast_video_converting_fail, Toast.LENGTH_SHORT);
				break;
			default :
				break;
		}
	}
}
