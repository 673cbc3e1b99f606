/*
 * Defines the contract for activities that offer popup messages and busy dialogs, together with a
 * shared implementation class those activities forward to and the bit flags for header styles.
 * BaseActivityImpl holds per-activity state: the current progress dialog with its polling thread
 * and handler, a list of dialogs shown through it, an orientation-lock flag and the recorded
 * content view. A busy state lasts from commonBeginBusy until endBusy marks the thread done; the
 * thread then messages the handler, which dismisses the dialog. onDestroy stops the thread,
 * dismisses every tracked dialog and strips drawables from the content tree.
 */
package net.daum.android.air.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.VerticalTextView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;

public interface IBaseActivity {

    public void showMessage(int title, int message);
    
    public void showMessage(String title, String message);

    public void showMessage(int title, int message, Context context);

    public void showMessage(String title, String message, Context context);
    
    public void showMessage(int titleId, int messageId, boolean isClearTop);

    public void showMessagePortrait(int title, int message);
    
    public void showMessagePortrait(String title, String message);
    
    public ProgressDialog beginBusy(int message);
    
    public ProgressDialog beginBusy(int message, DialogInterface.OnKeyListener keyListener);
    
    public ProgressDialog beginBusyVertical(int message);

    public ProgressDialog beginBusyVertical(int message, DialogInterface.OnKeyListener keyListener);

    public void endBusy();

    public Activity getActivityContext();

    public void refreshView();

    /**
     * One instance per activity, created with that activity and never rebound to another.
     */
    public static class BaseActivityImpl {
        
        private static final String TAG = BaseActivityImpl.class.getSimpleName();
        private static final boolean TR_LOG = false;
        private static final String FILTER = "mypeople";
        
        private final Activity mActivity;
        protected int mLayoutOrientation = Configuration.ORIENTATION_UNDEFINED;
        private ProgressDialog mProgressDialog = null;
        private ProgressThread mProgressThread = null;
        /**
         * Handler of the current busy state; handleMessage compares against it by identity, so
         * messages belonging to an earlier busy state are ignored.
         */
        private Handler handler;
        private String busyMessage;
        
        /**
         * Set by setOrientationLock; while true, onCreate leaves the requested orientation alone.
         */
        private boolean bOrientationLock = false;
        /**
         * Created lazily by the first showDialog call, so it stays null until then.
         */
        private ArrayList<Dialog> mDialogList;
        /**
         * Content root recorded in setContentView and released in onDestroy.
         */
        private View mMainView = null;
        
        public BaseActivityImpl(Activity activity) {
            mActivity = activity;
        }
        
        /**
         * Passes the host window's fullscreen state along in the intent, so the popup can match
         * it.
         */
        public void commonShowMessage(String title, String message, Context context, boolean bPortrait, boolean isClearTop) {
             Intent popupIntent = new Intent(context, MessagePopup.class);
             popupIntent.putExtra("message_popup_title", title);
             popupIntent.putExtra("message_popup_message", message);
             popupIntent.putExtra("message_popup_buttontype", 0);
             if (isClearTop) popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

             if (bPortrait) popupIntent.putExtra("message_popup_portrait", true);
             
             if((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            	 popupIntent.putExtra("message_popup_fullscreen", true);
             }
             mActivity.startActivity(popupIntent);  
        }


        /**
         * Builds the same intent as commonShowMessage but starts it for a result with callback as
         * the request code, and offers no clear-top option.
         */
        public void showMessageForResult(String title, String message, int callback, Context context, boolean bPortrait) {
            Intent popupIntent = new Intent(context, MessagePopup.class);
            popupIntent.putExtra("message_popup_title", title);
            popupIntent.putExtra("message_popup_message", message);
            popupIntent.putExtra("message_popup_buttontype", 0);
   
            if (bPortrait) popupIntent.putExtra("message_popup_portrait", true);
            if((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            	popupIntent.putExtra("message_popup_fullscreen", true);
            }
            mActivity.startActivityForResult(popupIntent, callback);  
        }


        public ProgressDialog commonBeginBusy(String message, boolean bPortrait, DialogInterface.OnKeyListener keyListener) {
            
            // Returns null when the activity is finishing, so callers must allow for a null
            // dialog.
            if (mActivity.isFinishing()) {
                return null;
            }
            
            
            // Stops any previous thread, then dismisses the previous dialog and drops its
            // references, so at most one busy dialog exists at a time.
            endBusy();
            
            hideProgressDialog();
            busyMessage = message;
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    // A message from the old thread still reaches its own handler after a new busy
                    // state began; since the field now points to the new handler, this check keeps
                    // it from dismissing the new dialog.
                    if (handler == this) {
                        hideProgressDialog();
                    }
                } 
            };     
            
            mProgressDialog = new ProgressDialog(mActivity);       
            mProgressDialog.setCanceledOnTouchOutside(false);
                
            // The thread polls until endBusy, then posts to the handler, which runs on the thread
            // that created it.
            mProgressThread = new ProgressThread(handler);  
            mProgressThread.start();
            
            // Content is replaced after show(), because the dialog installs its own default layout
            // when it is first shown.
            mProgressDialog.show();
            
            if (bPortrait) {
                mProgressDialog.setContentView(R.layout.popup_busy_vertical);
                VerticalTextView pm = (VerticalTextView)mProgressDialog.findViewById(R.id.progressPopup_message);
                pm.setText(busyMessage);
            } else {
                mProgressDialog.setContentView(R.layout.popup_busy);
                TextView pm = (TextView)mProgressDialog.findViewById(R.id.progressPopup_message);
                pm.setText(busyMessage);
            }
        
            // With a caller's listener, cancelling the dialog also ends the busy state, so the
            // thread and handler finish cleanly.
            if (keyListener != null) {
                mProgressDialog.setOnKeyListener(keyListener);
                mProgressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface arg0) {
                                endBusy();
                            }
                });
            } else {
                // Without a listener, back is consumed, so the user cannot dismiss the busy
                // dialog.
                mProgressDialog.setOnKeyListener(
                        new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
                                return keyCode == KeyEvent.KEYCODE_BACK;
                            }
                        }
                 );                
            }    
            return mProgressDialog;
        }
        
        
        /**
         * Asynchronous: the dialog closes within about one 100 ms polling interval, when the
         * handler runs; does nothing without a running busy state.
         */
        public void endBusy() {
            if (mProgressThread != null) {
                mProgressThread.setState(ProgressThread.STATE_DONE);                
            }
        }
        
        
        /**
         * Dismiss failures, such as a window that is already gone, are swallowed; the references
         * are cleared anyway, so a second call does nothing.
         */
        private void hideProgressDialog() {
            if (mProgressDialog != null) {
            	try {
            		mProgressDialog.dismiss();
            	}catch(Exception e) {}

            	mProgressDialog = null;
                mProgressThread = null;
            }
        }
        
        /**
         * Relaunches the package's launch activity with clear-top and the ignorelaunch extra,
         * handing the intent to the application's finishAllActivity.
         */
        public void restartApplication(){
            Intent mStartActivity = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName());
        	mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	mStartActivity.putExtra( "ignorelaunch", true);
        	AirApplication.getInstance().finishAllActivity( mStartActivity );
        }   
        
        /**
         * Maps the stored preference: 1 is portrait, 2 is landscape, and 0 or any other value is
         * unspecified.
         */
        public void onCreate(Bundle savedInstanceState){
            if ( !bOrientationLock ) {
                final int orientation = AirPreferenceManager.getInstance().getLockedOrientation();
                switch (orientation) {
                    case 0:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        break;
                    case 1:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case 2:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    default:
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        break;
                }
            } 
        }

        /**
         * Dismisses the progress dialog directly as well as ending the thread, since endBusy alone
         * only closes it later through the handler.
         */
        public void onDestroy() {
            endBusy();
            hideProgressDialog();
            hideAllDialog();
            nullViewDrawablesRecursive(mMainView);
            mMainView = null;
        }
        
        // Dialog
        
        public void showDialog(Dialog dialog) {
            if ( mDialogList == null ) {
                mDialogList = new ArrayList<Dialog>();
            }
            mDialogList.add(dialog);
            dialog.show();
        }

        /**
         * Does nothing when no dialog is tracked, even if the given dialog is showing.
         */
        public void hideDialog(Dialog dialog) {
            if ( mDialogList != null && mDialogList.size() > 0) {
            	try {
            		dialog.dismiss();
            	}catch(Exception e) {}
                mDialogList.remove(dialog);
            }
        }

        /**
         * A dismiss that throws stops the loop early, but the list is cleared regardless.
         */
        public void hideAllDialog() {
            if ( mDialogList != null && mDialogList.size() > 0) {
            	try {
	                for(Dialog dialog : mDialogList) {
	                	dialog.dismiss();
	                }
            	}catch(Exception e) {}
                mDialogList.clear();
            }            
        }  
        
        /**
         * Depth first: children are cleared and removed before the parent's own drawables. A leaf
         * view fails the ViewGroup cast, the exception is caught, and the leaf goes straight to
         * nullViewDrawable.
         */
        private void nullViewDrawablesRecursive(View view) {
            if ( view != null ) {
            	try{
	                ViewGroup viewGroup = ((ViewGroup)view);
	                int childrenCount = viewGroup.getChildCount();
	                for (int index=0; index<childrenCount; index++) {
	                    View child = viewGroup.getChildAt(index);
	                    nullViewDrawablesRecursive(child);
	                }
	                viewGroup.removeAllViews();
            	}catch(Exception e) {}

            	nullViewDrawable(view);
            }
        }

        private void nullViewDrawable(View view) {
        	try{
        		view.setBackgroundDrawable(null);
        	}catch(Exception e) {}
            if ( view instanceof ImageView ) {
            	try{
            		((ImageView) view).setImageDrawable(null);
            	}catch(Exception e) {}
            }
        }

        
        public void setOrientationLock() {
            bOrientationLock = true;
        }

        public void onResume() {
        	// Stops the ball service through the application every time the activity resumes.
        	AirApplication.getInstance().stopMyBallService();
        }
        
        public void setContentView(int layoutResID) {
            // Looks up the content frame rather than the inflated root, so the whole content
            // subtree is cleared later.
            this.mMainView = mActivity.findViewById(android.R.id.content);
        }
                
        /**
         * Polls a volatile flag written from another thread every 100 ms; interrupts are ignored
         * and the loop keeps waiting until the state becomes STATE_DONE.
         */
        private class ProgressThread extends Thread {
            Handler mHandler;
            final static int STATE_DONE = 0;
            final static int STATE_RUNNING = 1;
            volatile int state = STATE_RUNNING;


            ProgressThread(Handler h) {
                mHandler = h;
            }


            public void run() {
                
                while (state == STATE_RUNNING) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                // 이까지 왔다면 끝난것이다.
                mHandler.sendEmptyMessage(state);
            }


            public void setState(int state) {
                this.state = state;
            }
        }
    }

    /**
     * Each value is a distinct bit, so styles combine with |; setHeaderTitle reads only bits 0 to
     * 4.
     */
    interface TITLESTYLE {
        int NONE = 0; 
        int BACK_BUTTON = 1 << 0;
        int SETTING_BUTTON = 1 << 1;
        int ALL_BUTTON = 1 << 2;
        int LEFT_BUTTON = 1 << 3;
        int RIGHT_BUTTON = 1 << 4;
        
        int RANDOM_CHAT_LIKE_BUTTON = 1 << 5;
        int RANDOM_CHAT_DISLIKE_BUTTON = 1 << 6;
        
        int RANDOM_CHAT_STYLE = 1 << 28; 
    }

}
