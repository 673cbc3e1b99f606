/*
 * Shows the incoming VoIP call screen over the lock screen, but only while AirVoipCallManager
 * reports a ringing call; otherwise it closes at once. It fills in the peer's name and photo: the
 * full-size file or a download, then the cached profile image, then a default drawable. Accept and
 * deny come from the buttons or from broadcasts, and both are sent to AirVoipCallManager. The
 * lifecycle methods report visibility and UI state to the call manager and pause or resume the
 * ring sound. Volume keys pause or resume the ring when the ringer mode moves into or out of
 * silent.
 */
package net.daum.android.air.activity.call_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FullSizePhotoReadyBroadcastReceiver;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.voip20.AirVoipAudioManager;
import net.daum.android.air.voip20.AirVoipCallManager;

public class VoipReceiveCallActivity extends BaseActivity {

    private static final String TAG = VoipReceiveCallActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "TEST";

    private FullSizePhotoReadyBroadcastReceiver mPhotoReadyBroadcastReceiver;
    private BroadcastReceiver mBroadcastReceiver = null;

    private LinearLayout mAcceptBtn;
    private LinearLayout mDenyBtn;
    private Display mDisplay = null;
    private int oldRingerMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setOrientationLock();

        super.onCreate(savedInstanceState);

        int callState = AirVoipCallManager.getCurrentCallState();

        // only an incoming call can be shown here
        if (callState != AirVoipCallManager.CALL_STATE_RING) {
            // Any other call state means there is nothing to answer, so the screen closes without
            // building its layout.
            activityCloseAndRecoveryPreviousActivity();
        } else {
            try {
                // If the intent has no extras, getExtras() returns null and the call throws. The
                // empty catch then leaves the UI state as it was.
                boolean stateSet = this.getIntent().getExtras().getBoolean("ui_state_set");
                if (stateSet) {
                    AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_RECEIVE);
                }
            } catch (Exception ex) {

            }

            Window win = getWindow();
            // These three flags let the ringing screen appear over the keyguard and keep the
            // display on while the call waits.
            win.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            win.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
            win.addFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

            setContentView(R.layout.call_receive_popup);

            mDisplay = getWindowManager().getDefaultDisplay();

            // The photo receiver must exist before setAdditionalInfo below. It is built with
            // mDisplay, so the display has to be read first.
            useFullsizePhotoReceiver(true);

            String peerName = AirVoipCallManager.getTargetName();

            TextView peerNameTextView = (TextView)findViewById(R.id.voice_call_name_edit);
            peerNameTextView.setText(peerName);

            RoundedImageView peerPhotoImageView = (RoundedImageView)findViewById(R.id.voice_call_photo);
            peerPhotoImageView.applyRoundClipping(true);

            String peerPkkey = AirVoipCallManager.getTargetPkKey();

            AirUserManager amanager = AirUserManager.getInstance();
            AirUser peerUser = amanager.getMyPeople(peerPkkey);

            if (peerUser != null) {
                String path = FileUtils.getProfileFullSizePhotoFilePath(peerUser.getPkKey());
                String url = peerUser.getPhotoUri();

                // The receiver gets the same path, URL and view, so it can fill in the photo when
                // a download it is waiting for completes.
                mPhotoReadyBroadcastReceiver.setAdditionalInfo(path, url, peerPhotoImageView, null);

                // A false result means the full-size photo was not set here. The code then shows
                // the cached profile image, or the default image if there is none.
                if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(this, mDisplay, path, url, peerPhotoImageView, null)) {
                    Bitmap prevBitmap = AirProfileImageLoader.getInstance().loadPhoto(peerUser, 1);
                    if (null != prevBitmap) {
                        peerPhotoImageView.setImageBitmap(prevBitmap);
                    } else {
                        peerPhotoImageView.setImageResource(R.drawable.friend_img_profile_default_you);
                    }
                }
            } else {
                // A caller not found by getMyPeople gets the default image.
                peerPhotoImageView.setImageResource(R.drawable.friend_img_profile_default_you);
            }

            mAcceptBtn = (LinearLayout)findViewById(R.id.voice_call_accept_btn);
            mDenyBtn = (LinearLayout)findViewById(R.id.voice_call_deny_btn);

            mAcceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doAcceptBtn();
                }
            });

            mDenyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doDenyBtn();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume(1);

        // Marks the screen as visible; onPause sets the flow back to NONE.
        AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_VISIBLE);

        int broadcast = AirVoipCallManager.getCurrentUIBroadcastQueue();

        // a hangup was queued while this screen was not in front
        if (broadcast != AirVoipCallManager.CALL_UI_BROADCAST_NONE) {
            onBroadcastHangup();
        }

        // The queue is cleared after it is checked, so a hangup that was already handled does not
        // fire again on the next resume.
        AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);

        // If the ring cannot be resumed, the receivers are dropped and the screen finishes. The
        // ringer mode is still recorded below.
        boolean result = AirVoipAudioManager.requestResumeRingSound();

        if (!result) {
            useReceivers(false);
            finish();
        }

        AudioManager audioManager = (AudioManager)VoipReceiveCallActivity.this.getSystemService(AUDIO_SERVICE);
        // Baseline for dispatchKeyEvent, which compares each later ringer mode against this value.
        oldRingerMode = audioManager.getRingerMode();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While paused, the screen no longer counts as visible and its broadcast queue is emptied.
        AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);
        AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_NONE);

        AirVoipAudioManager.requestPauseRingSound();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so broadcasts are handled only while the
        // screen is started.
        useReceivers(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        useReceivers(false);

        // The screen never outlives being stopped. The UI state is reset only if it still reads
        // RECEIVE, so a state that another screen set is left alone.
        finish();

        int state = AirVoipCallManager.getCurrentUIState();
        if (state == AirVoipCallManager.CALL_UI_STATE_RECEIVE) {
            AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_NONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The photo receiver lives from onCreate to onDestroy, unlike the call receivers, which
        // follow start and stop.
        useFullsizePhotoReceiver(false);

        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Acts only on key release, after the volume change has taken effect. For example, if the
        // old mode is SILENT and volume up makes it NORMAL, the ring resumes. The event always
        // goes on to super, so normal volume handling still happens.
        int action = event.getAction();
        int key = event.getKeyCode();

        switch (key) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (action == KeyEvent.ACTION_UP) {
                    AudioManager audioManager = (AudioManager)VoipReceiveCallActivity.this.getSystemService(AUDIO_SERVICE);
                    int nowRingerMode = audioManager.getRingerMode();

                    if ((oldRingerMode == AudioManager.RINGER_MODE_SILENT) && (nowRingerMode != AudioManager.RINGER_MODE_SILENT)) {
                        AirVoipAudioManager.requestResumeRingSound();
                    }

                    oldRingerMode = nowRingerMode;
                }
            } break;

            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (action == KeyEvent.ACTION_UP) {
                    AudioManager audioManager = (AudioManager)VoipReceiveCallActivity.this.getSystemService(AUDIO_SERVICE);
                    int nowRingerMode = audioManager.getRingerMode();

                    if ((oldRingerMode != AudioManager.RINGER_MODE_SILENT) && (nowRingerMode == AudioManager.RINGER_MODE_SILENT)) {
                        AirVoipAudioManager.requestPauseRingSound();
                    }

                    oldRingerMode = nowRingerMode;
                }
            } break;

            default: break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming Back keeps the caller screen from being dismissed without accepting or
            // denying.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /********************************************************
     *  private method
     ********************************************************/
    private void doAcceptBtn() {
        // Accept does not finish the screen; it ends when onStop calls finish.
        AirVoipCallManager.requestAnswerCall();
        useReceivers(false);
    }

    private void doDenyBtn() {
        AirVoipCallManager.requestDenyCall();
        useReceivers(false);

        // In exit-isolate mode the whole task is sent to the back before finishing.
        if (AirLaunchManager.getInstance().isExitIsolateMode()) {
            this.moveTaskToBack(true);
        }

        finish();
    }

    /**
     * Follows the deny exit path without sending a deny request, since the call has already ended.
     */
    private void onBroadcastHangup() {
        useReceivers(false);

        if (AirLaunchManager.getInstance().isExitIsolateMode()) {
            this.moveTaskToBack(true);
        }

        finish();
    }

    /**
     * Accept or deny can arrive by broadcast and is handled exactly as if the matching button were
     * pressed.
     */
    private void onBroadcastReceiveAccept(boolean accept) {

        if (accept) {
            doAcceptBtn();
        } else {
            doDenyBtn();
        }
    }

    /**
     * true builds a fresh receiver and registers it; false unregisters it if present and drops the
     * reference.
     */
    private void useFullsizePhotoReceiver(boolean receive) {
        if (receive) {
            IntentFilter filter = new IntentFilter("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY");
            mPhotoReadyBroadcastReceiver = new FullSizePhotoReadyBroadcastReceiver(this, mDisplay);
            registerReceiver(mPhotoReadyBroadcastReceiver, filter);
        } else {
            if (null != mPhotoReadyBroadcastReceiver) {
                unregisterReceiver(mPhotoReadyBroadcastReceiver);
            }

            mPhotoReadyBroadcastReceiver = null;
        }
    }

    /**
     * Each enable builds a new receiver. Disable checks for null and then clears the field, so
     * several disables in a row (for example deny followed by onStop) unregister only once.
     */
    private void useReceivers(boolean enable) {
        if (enable) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_HANGUP")) {
                        onBroadcastHangup();
                    } else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_RECEIVE_ACCEPT")) {
                       onBroadcastReceiveAccept(intent.getBooleanExtra("receive_accept", false));
                    }
                }
            };

            IntentFilter filter = new IntentFilter("net.daum.air.BROADCAST__UI_HANDLE_HANGUP");
            filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_RECEIVE_ACCEPT");

            registerReceiver(mBroadcastReceiver, filter);
        } else {
            if (null != mBroadcastReceiver) {
                unregisterReceiver(mBroadcastReceiver);
            }

            mBroadcastReceiver = null;
        }
    }

    private void activityCloseAndRecoveryPreviousActivity() {
        // When this activity is the task root, finishing it alone would leave no screen, so
        // MainActivity is started first.
        if (isTaskRoot()) {
            Intent intent = new Intent(AirApplication.getInstance().getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }
}
