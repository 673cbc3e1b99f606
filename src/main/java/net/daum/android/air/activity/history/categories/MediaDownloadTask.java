/*
 * Downloads a message's media attachment on a background thread while showing a cancellable
 * progress dialog, then stores the resulting file path on the message. The constructor builds and
 * shows the dialog at once and wires its Cancel button and Back key to a shared
 * TransmitCancelChecker that is passed to the download. doInBackground downloads, saves and
 * returns an integer result code. onPostExecute closes the dialog and shows a toast for
 * cancellation or conversion failure, and subclasses can build on either phase.
 */
package net.daum.android.air.activity.history.categories;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MediaDownloadInProcess;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public class MediaDownloadTask extends AsyncTask<Void, Void, Integer> {
	private static final boolean TR_LOG = false; 
	private BaseActivity mActivity;
	private ProgressDialog mProgressDialog;
	private AirMessage mMessage;
	private ProgressBar mProgressBar;
	protected TransmitCancelChecker mTransmitCancelChecker;
	
	public static void invokeDownloadTask(BaseActivity baseActivity, AirMessage message) {
		if( !ValidationUtils.canUseSdcard()) {
			baseActivity.showMessage( R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		} else {
			new MediaDownloadTask( baseActivity, message).execute();
		}
	}
	
	public MediaDownloadTask(BaseActivity activity, AirMessage message) {
		mActivity = activity;
		mMessage = message;
		mTransmitCancelChecker = new TransmitCancelChecker();
		
		// The dialog is shown as soon as the task is constructed, before execute. Its content view
		// is set only after showDialog, and the progress bar found here is handed to
		// MediaDao.download.
		mProgressDialog = new ProgressDialog( mActivity);
		mProgressDialog.setCanceledOnTouchOutside( false);
		mActivity.showDialog( mProgressDialog);
		mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);
			
		mProgressBar = (ProgressBar)mProgressDialog.findViewById(R.id.photoUpdateProgress);
		TextView updateTitle = (TextView)mProgressDialog.findViewById(R.id.photoUpdateTitle); 
		TextView updatePercent = (TextView)mProgressDialog.findViewById(R.id.photoUpdatePercent); 
		TextView updateCount = (TextView)mProgressDialog.findViewById(R.id.photoUpdateCount);
		Button updateCancel = (Button)mProgressDialog.findViewById(R.id.photoUpdateCancel); 
		
		updateTitle.setText( R.string.downloading);
		updatePercent.setVisibility( View.GONE);
		updateCount.setVisibility( View.GONE);
		
		// Cancel and Back do the same thing: they hide the dialog, drop the reference so
		// onPostExecute does not hide it again, and set the cancel flag the running download was
		// given.
		updateCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mProgressDialog != null ) {
					try { mActivity.hideDialog( mProgressDialog); } catch (Exception e) {}
				}
				mProgressDialog = null;
				mTransmitCancelChecker.setCancelled( true);
			}
		});
		
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if( mProgressDialog != null ) {
						try { mActivity.hideDialog( mProgressDialog); } catch (Exception e) {}
					}
					mProgressDialog = null;
					mTransmitCancelChecker.setCancelled( true);
					return true;
				}
				return false;
			}
		});
	}
	

	@Override
	protected Integer doInBackground(Void... params) {
		// Result codes: 8 when there is no message; 0 when a local URI is already set or the
		// download succeeds; 10 when the file name comes back as CONVERTING_FAILED; 11 for
		// server-handled errors, including error code 205, whose message is toasted; 4 when
		// cancelled; 1 for other failures.
		int ret = 0;
		if (mMessage == null) {
			ret = 8;
		} else if (!ValidationUtils.isEmpty( mMessage.getAttachLocalUri())) {
			ret = 0;
		} else {
			String fname = null;
			
			// Wait and Notify bracket the download on the same media key. Because the catch takes
			// every Exception, Notify runs after a success and after a thrown exception alike.
			MediaDownloadInProcess.Wait( mMessage.getMediaKey());
			try { 
		    	fname = MediaDao.download( mActivity.getApplicationContext(), 
		    			AirPreferenceManager.getInstance().getCookie(), 
		    			mMessage.getMediaKey(), 
		    			mMessage.getAttachTypeByString(), 
		    			mProgressBar, 
		    			ValidationUtils.isMediaProtectionNeeded( mMessage.getGid()),
		    			mTransmitCancelChecker);
		    	ret = 0;
		    	
		    	if("CONVERTING_FAILED".equals(fname)){
		    		fname = null;
		    		ret = 10; 
		    	}

			} catch (Exception e) {
				fname = null;
				if (e instanceof AirHttpException) {
					if(((AirHttpException)e).getErrorCode().equals("205")) {
						AirToastManager.showThreadToastMessageCustom(((AirHttpException)e).getErrorMessage(), Toast.LENGTH_SHORT);
		    			ret = 11; 
				    } else if(((AirHttpException)e).isServerHandledWasErrorCode()) {
				    	ret = 11; 
				    } else {
				    	ret = 1; 
				    }
				} else if( mTransmitCancelChecker.getCancelled()) {
					ret = 4; 
				} else {
					ret = 1; 
				}
				
			}
	    	MediaDownloadInProcess.Notify( mMessage.getMediaKey());
	    	
	    	if( !ValidationUtils.isEmpty( fname) ) {
	    		mMessage.setAttachLocalUri( fname);
	    		AirMessageDao airMessageDao = AirMessageDao.getInstance();
	    		airMessageDao.updateBySeq( mMessage );
	    	}
		}
    	
	    return ret;
	}

	@Override
	protected void onPostExecute(Integer ret) {
		// The dialog is closed before the activity checks. Codes other than 4 and 10 show nothing
		// here and are left to subclasses.
		if( mProgressDialog != null ) {
			try { mActivity.hideDialog( mProgressDialog); } catch (Exception e) {}
		}
		mProgressDialog = null;
		
		if( mActivity == null ) return;
		if( mActivity.isFinishing() ) return;
		
		switch (ret) {
		case 4 :
			AirToastManager.showToastMessageCustom(R.string.media_cancel_downloading, Toast.LENGTH_SHORT);
			break;
					
		case 10 :
			AirToastManager.showToastMessageCustom(R.string.error_toast_video_converting_fail, Toast.LENGTH_SHORT);
			break;
					
		default:
			break;
		}
	}

}
