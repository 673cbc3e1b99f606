/*
 * Runs the screen for a voice call in progress. It shows the peer's name and photos, a status or
 * elapsed-time line, network quality indicators, and end, hide, speaker, hold and video controls.
 * Call state is read from static AirVoipCallManager getters, both when views are built and on
 * every update. Live updates arrive as broadcasts, handled only between onStart and onStop.
 * onResume replays the single pending UI event the call manager holds, then clears it. Proximity
 * messages blank the screen with a dim cover, but only while the activity is resumed. Every hangup
 * path ends in onHangup, which stops audio control and finishes after a delay.
 */
package net.daum.android.air.activity.call_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FullSizePhotoReadyBroadcastReceiver;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirSensorManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.voip20.AirVoipAudioManager;
import net.daum.android.air.voip20.AirVoipBluetoothManager;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipFlowManager;
import net.daum.android.air.voip20.audio.AirAudioModeManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

public class VoipVoiceCallActivity extends BaseActivity {
	private final static String TAG = VoipVoiceCallActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final boolean DBG_LOG = false;

	/**
	 * Milliseconds onHangup waits before finishing, so the disconnected text stays on screen for a
	 * second. EXIT_CALL_IMMEDIATELY posts the finish with no wait.
	 */
	private static final int EXIT_CALL_DELAY = 1000;
	private static final int EXIT_CALL_IMMEDIATELY = 0;
	
	private static final String FILTER = "TEST";

	private static int networkCount = 0;
	
	// sensor
	private AirSensorManager mSensorManager=null;

	// Control
	private TextView mHideBtn;
	private LinearLayout mEndBtn;
	private LinearLayout mSpeakerMode;
	private TextView mSpeakerText;
	private LinearLayout mVideoMode;
	private LinearLayout mHoldMode;
	
	private TextView mStatusTextView;
	/**
	 * Reused by onUpdateTimer and emptied at the start of each tick, so no new buffer is made per
	 * timer broadcast.
	 */
	private StringBuffer strTimer;
	private ImageView mConnectAnimation;

	// Network
	private TextView mPeerNetworkWarning;
	private TextView mMyNetowkrWarning;
	private LinearLayout mPeerNetworkType;
	private LinearLayout mMyNetworkType;
	private TextView mPeerNetworkStatus;
	private TextView mMyNetworkStatus;
	
	/**
	 * Handed to the full-size photo receiver and to WasMediaManager when the peer photo is loaded.
	 */
	private Display mDisplay = null;
	private FullSizePhotoReadyBroadcastReceiver mPhotoReadyBroadcastReceiver;
	private Context mContext;

	private BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * Set only by onStop when the UI state has switched to video and this screen finishes itself;
	 * onDestroy then leaves the UI state untouched.
	 */
	private boolean bFinishVideoCall = false;
	/**
	 * Set in onStart and cleared on the first window focus after it, so the connecting animation
	 * starts once per start, after the window has focus.
	 */
	private boolean isNeedStartAnimation = false;
	/**
	 * Holds the isEnabled last passed to updateSpeakerModeStatus, even when the button itself
	 * ended up disabled. Headset plug events refresh the button only while this is true.
	 */
	private boolean mSpeakerEnable;
	/**
	 * True only from onResume until onPause or a hangup broadcast. While it is false, setDimCover
	 * changes nothing.
	 */
	private boolean isEnalbeDimCover = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);

        // Lets the call screen appear above the lock screen and lets the device lock while the
        // screen is kept on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.call_voice_main);

		mContext = this;
		mDisplay = getWindowManager().getDefaultDisplay();

		mSpeakerEnable = false;

		strTimer = new StringBuffer();

		// With no call in progress the screen closes at once, and no views, receivers or sensor
		// are set up. If this activity is the task root, the main screen is opened first.
		if (!AirVoipCallManager.getIsCallProcessing()) {
			activityCloseAndRecoveryPreviousActivity();
			return;
		} else {
			try {
				// getExtras() is null when the intent carries no extras; the exception is
				// swallowed, so a missing or false flag leaves the UI state unchanged.
				Bundle extras = getIntent().getExtras();
				if (extras.getBoolean("ui_state_set")) {
					AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_VOICE);
				}
			} catch (Exception e) { }

			// Must come before initView, which calls setAdditionalInfo on this receiver.
			useFullsizePhotoReceiver(true);
			initView();
			wireupControl();
		}
		
		// Hardware volume keys adjust the voice-call stream instead of the ringer or media stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume(1);
		// Enabled before setDimCover is called, because setDimCover ignores requests while the
		// flag is false. The cover then matches the current proximity state.
		isEnalbeDimCover = true;
		setDimCover(mSensorManager.getCurentProximityState()==AirSensorManager.PROXIMITY_ON);
		AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_VISIBLE);

		// The call manager exposes one pending UI event. Hangup, call or dial is replayed through
		// the same handler the broadcast receiver would have used.
		if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_HANGUP) {
			onBroadcastHangup(AirVoipCallManager.getCurrentUIBroadcastQueueCode());
		} else if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_CALL) {
			onBroadcastCall();
		} else if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_DIAL) {
			onBroadcastDial();
		}

		// Cleared after replay, so a later resume does not run the same event twice.
		AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isEnalbeDimCover = false;
		// Clearing the queue and setting the flow to NONE tells the call manager that no call
		// screen is in front.
		AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);
		AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_NONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered anew on every start; broadcasts sent while stopped never reach this instance.
		useReceivers(true);

		// The animation is not started here but on window focus, in onWindowFocusChanged.
		isNeedStartAnimation = true;

	}

	@Override
	protected void onStop() {
		super.onStop();

		useReceivers(false);

		useCallConnectingAnimation(false);

		// If the UI moved to video while this screen was hidden, the voice screen finishes, and
		// bFinishVideoCall stops onDestroy from resetting the state.
		if (AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_VIDEO) {
			bFinishVideoCall = true;
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flag makes focus changes after the first one, such as closing a dialog, leave the
		// animation alone.
		if (hasFocus && isNeedStartAnimation) {
			isNeedStartAnimation = false;
			useCallConnectingAnimation(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Null when onCreate returned early, because initView never ran.
		if(mSensorManager != null) {
			mSensorManager.destroyProximitySensor();
		}

		// Resets the UI state to NONE only if it still reads VOICE, so a state set by another
		// screen is kept.
		if (!bFinishVideoCall) {
			if (AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_VOICE)
				AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_NONE);
		}
		
		// Safe to call when the receiver was never registered: useFullsizePhotoReceiver checks for
		// null.
		useFullsizePhotoReceiver(false);

		super.onDestroy();
	}

	//
	// Broadcast Receiver
	//
	private void onBroadcastHangup(int hangupCode) {
		// The cover is hidden and then disabled, so proximity changes cannot blank the screen
		// while the call ends.
		setDimCover(false);
		isEnalbeDimCover = false;

		// When the flow manager returns true for this code, this screen starts no hangup of its
		// own. Otherwise onHangup finishes after EXIT_CALL_DELAY.
		if(!AirVoipFlowManager.showMessagePopupWithHangupCode(this, hangupCode)) {
			onHangup(EXIT_CALL_DELAY);
		}
	}

	private void onBroadcastPreHangup(int hangupCode) {
		// The controls are disabled ahead of the real hangup, but the activity stays open. The
		// status line changes only when the flow manager supplies non-empty text for the code.
		updateSpeakerModeStatus(false, false);
		updateHoldModeStatus(false, false);
		updateVideoModeStatus(false, false);

		String msg = AirVoipFlowManager.getStatusTextValueWithHangupCode(hangupCode);
		if (!ValidationUtils.isEmpty(msg)) {
			mStatusTextView.setText(msg);
		}
	}

	private void onBroadcastDial() {
		// Dialing enables the speaker button with the call manager's current speaker mode.
		mStatusTextView.setText(getResources().getString(R.string.voip20_msg_call_try_connecting));
		updateSpeakerModeStatus(true, AirVoipCallManager.getSpeakerMode());
	}

	private void onBroadcastCall() {
		// On connect the hide button appears and hold and video become usable, with hold off. The
		// connecting animation stops. An outgoing call typed as video asks to switch at once.
		updateHideBtnStatus(true);
		updateSpeakerModeStatus(true, AirVoipCallManager.getSpeakerMode());
		updateHoldModeStatus(true, false);
		updateVideoModeStatus(true, false);

		useCallConnectingAnimation(false);

		if(AirVoipCallManager.getCurrentCallType() == AirVoipCallManager.CALL_TYPE_SEND_VIDEO) {
			requestVideoCall();
		}
	}

	private void onBroadcastDoHangup() {
		doEndBtn();
	}

	private void onBroadcastCallTimer(int time) {
		// Each timer tick refreshes the elapsed time and both network indicators, so the
		// indicators first appear on the first tick.
		onUpdateTimer(time);
		onUpdateNetworkStatus();
	}

	private void onBroadcastHeadsetPlug(boolean plugged) {
		// Re-checks speaker availability against the new headset state, and resets the selection
		// to off.
		if(mSpeakerEnable)
			updateSpeakerModeStatus(true, false);
	}

	private void useFullsizePhotoReceiver(boolean use) {
		if (use) {
			// The receiver gets its view and paths later, in initView via setAdditionalInfo.
			IntentFilter filter = new IntentFilter("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY");
			mPhotoReadyBroadcastReceiver = new FullSizePhotoReadyBroadcastReceiver(this, mDisplay);
			registerReceiver(mPhotoReadyBroadcastReceiver, filter);
		} else {
			if (mPhotoReadyBroadcastReceiver != null) {
				unregisterReceiver(mPhotoReadyBroadcastReceiver);
			}
			mPhotoReadyBroadcastReceiver = null;
		}
	}

	private void useReceivers(boolean use) {
		if (use) {
			// A fresh receiver is made on each registration. Missing extras default to 0 for codes
			// and the timer, and false for the headset flag.
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_TIMER")) {
						onBroadcastCallTimer(intent.getIntExtra("timer_count", 0));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_CALL")) {
						onBroadcastCall();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_DIAL")) {
						onBroadcastDial();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_HANGUP")) {
						onBroadcastHangup(intent.getIntExtra("hangup_code", 0));
					} else if (ValidationUtils.isSame(intent.getAction(),"net.daum.air.BROADCAST__UI_HANDLE_PRE_HANGUP")) {
						onBroadcastPreHangup(intent.getIntExtra("hangup_code", 0));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_HEADSET_PLUG")) {
						onBroadcastHeadsetPlug(intent.getBooleanExtra("headset_plug", false));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_DO_HANGUP")) {
						onBroadcastDoHangup();
					}
				}
			};

			// The filter must list every action that onReceive dispatches on, or that branch never
			// runs.
			IntentFilter filter = new IntentFilter("net.daum.air.BROADCAST__UI_HANDLE_HANGUP");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_PRE_HANGUP");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_CALL");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_DIAL");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_TIMER");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_HEADSET_PLUG");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_DO_HANGUP");

			registerReceiver(mBroadcastReceiver, filter);
		} else {
			// The null check and reset make repeated calls harmless, as when onHangup unregisters
			// and onStop unregisters again.
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
			mBroadcastReceiver = null;
		}
	}
	
	//
	// HANGUP
	//
	private void onHangup(int delay) {
		// Receivers go first, so timer or state broadcasts during the exit delay cannot overwrite
		// the disconnected text or re-enable controls.
		useReceivers(false);

		updateSpeakerModeStatus(false, false);
		updateHoldModeStatus(false, false);
		updateVideoModeStatus(false, false);

		useCallConnectingAnimation(false);

		mStatusTextView.setText(getResources().getString(R.string.voip20_msg_call_disconnected));

		// Audio mode control and audio control are stopped at once; only the finish waits for the
		// delay.
		AirVoipAudioManager.requestStopAudioModeControl();
		AirVoipAudioManager.requestStopAudioControl();

		// Posted on the application's main handler. If the launch manager reports exit isolate
		// mode, the task is moved to the back before finishing.
		AirApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AirLaunchManager.getInstance().isExitIsolateMode())
					moveTaskToBack(true);
				finish();
			}
		}, delay);
	}

	//
	// Initialize Views
	//
	private void initView() {
		String targetName = AirVoipCallManager.getTargetName();
		TextView mUsernameTextView = (TextView) findViewById(R.id.voice_call_name_edit);
		mUsernameTextView.setText(targetName);

		// Peer Photo
		ImageView mPhotoPeerImageView = null;
		mPhotoPeerImageView = (ImageView) findViewById(R.id.voice_call_peer_photo);

		// Looked up by the call's target key; an unknown peer gets the default profile drawable.
		AirUser targetUser = AirUserManager.getInstance().getMyPeople(AirVoipCallManager.getTargetPkKey());
		if(targetUser != null) {
			final String photoLocalPath = FileUtils.getProfileFullSizePhotoFilePath(targetUser.getPkKey());
			final String photoUri = targetUser.getPhotoUri();

			// Gives the receiver the paths and the view, so a later photo-ready broadcast can fill
			// this ImageView.
			mPhotoReadyBroadcastReceiver.setAdditionalInfo(photoLocalPath, photoUri, mPhotoPeerImageView, null);

			// A false result falls back to AirProfileImageLoader's bitmap, then to the default
			// drawable if that is null.
			if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(mContext, mDisplay, photoLocalPath, photoUri, mPhotoPeerImageView, null)) {
				Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(targetUser, 1);
				if(photo != null)
					mPhotoPeerImageView.setImageBitmap(photo);
				else
					mPhotoPeerImageView.setImageResource(R.drawable.friend_img_profile_default_you);
			}
		} else {
			mPhotoPeerImageView.setImageResource(R.drawable.friend_img_profile_default_you);
		}

		// My Photo
		RoundedImageView mPhotoMyImageView = null;
		mPhotoMyImageView = (RoundedImageView) findViewById(R.id.voice_call_my_photo);
		mPhotoMyImageView.applyRoundClipping(true);

		String filePath = AirPreferenceManager.getInstance().getProfilePhotoFilePath();
		// Without a stored path or usable SD card, the layout's own image for my photo stays.
		if (!ValidationUtils.isEmpty(filePath) && ValidationUtils.canUseSdcard()) {
			// The base size of 150 is scaled for screen density, and the photo is resized to that
			// square.
			int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);

			Bitmap photo = PhotoUtils.resizePhoto(mContext, filePath, size, size);
			if (photo != null) {
				mPhotoMyImageView.setImageBitmap(photo);
			}
		}

		// status
		mStatusTextView = (TextView) findViewById(R.id.voice_call_time_edit);
		// Depends on call states being ordered. Below DIAL shows preparing, CALL leaves the text
		// to the timer broadcast, and any other state, DIAL included, shows trying to connect.
		if (AirVoipCallManager.getCurrentCallState() < AirVoipCallManager.CALL_STATE_DIAL) 
		{
			mStatusTextView.setText(getResources().getString(R.string.voip20_msg_call_prepare_connecting));
		}
		else if (AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_CALL) 
		{
			// the timer broadcast fills in the status text
		}
		else 
		{
			mStatusTextView.setText(getResources().getString(R.string.voip20_msg_call_try_connecting));
		}

		// Peer Network Quality
		mPeerNetworkWarning = (TextView) findViewById(R.id.voice_call_peer_network_warning);
		// The network widgets start hidden; onUpdateNetworkStatus shows them on the first timer
		// tick.
		mPeerNetworkWarning.setVisibility(View.GONE);
		mPeerNetworkType = (LinearLayout) findViewById(R.id.voice_call_peer_network_type);
		mPeerNetworkType.setVisibility(View.GONE);
		mPeerNetworkStatus = (TextView) findViewById(R.id.voice_call_peer_network_packet_status);
		mPeerNetworkStatus.setVisibility(View.GONE);

		// My Network Quality
		mMyNetowkrWarning = (TextView) findViewById(R.id.voice_call_my_network_warning);
		mMyNetowkrWarning.setVisibility(View.GONE);
		mMyNetworkType = (LinearLayout) findViewById(R.id.voice_call_my_network_type);
		// My network icon is chosen once here: mobile gets the 3G icon, and any other type gets
		// the Wi-Fi icon.
		if (AirVoipCallManager.getCurrentNetworkType() == ConnectivityManager.TYPE_MOBILE) {
			mMyNetworkType.setBackgroundResource(R.drawable.voip_ico_status_3g);
		} else {
			mMyNetworkType.setBackgroundResource(R.drawable.voip_ico_status_wifi);
		}
		mMyNetworkType.setVisibility(View.GONE);
		mMyNetworkStatus = (TextView) findViewById(R.id.voice_call_my_network_packet_status);
		mMyNetworkStatus.setVisibility(View.GONE);
		
		// Proximity messages go to mProximityHandler; onDestroy releases the sensor.
		mSensorManager = AirSensorManager.getInstance();
		mSensorManager.createProximity();
		mSensorManager.setCallback(mProximityHandler);

		//Animation
		mConnectAnimation = (ImageView) findViewById(R.id.voice_call_connecting_animation);
		// Set as the background because useCallConnectingAnimation reads it back with
		// getBackground() and casts it to AnimationDrawable.
		mConnectAnimation.setBackgroundResource(R.anim.voip_animation_voice_call_connecting);
	}

	private void doEndBtn() {
		// The end request depends on call state. CALL and HOLD end normally, and HANGUP only calls
		// requestStopCallMent. Any earlier state uses cancel when getCurrentCallMode() is true and
		// reject otherwise.
		switch (AirVoipCallManager.getCurrentCallState()) {
		case AirVoipCallManager.CALL_STATE_CALL:
		case AirVoipCallManager.CALL_STATE_HOLD:
			AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL);
			break;
		case AirVoipCallManager.CALL_STATE_HANGUP:
			AirVoipAudioManager.requestStopCallMent();
			break;
		default:
			if (AirVoipCallManager.getCurrentCallMode())
				AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_CANCEL);
			else
				AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_REJECT);
			break;
		}

		// Runs in every branch, so the screen always closes after EXIT_CALL_DELAY.
		onHangup(EXIT_CALL_DELAY);
	}

	//
	// Wire up Controls
	//
	private void wireupControl() {
		// endButton
		mEndBtn = (LinearLayout) findViewById(R.id.voice_call_end_btn);
		mEndBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEndBtn();
			}
		});

		// hide Button
		mHideBtn = (TextView) findViewById(R.id.voice_call_hide_btn);
		mHideBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only this screen closes; the call itself is not ended.
				activityCloseAndRecoveryPreviousActivity();
			}
		});

		if (AirVoipCallManager.getIsCallTalking())
			updateHideBtnStatus(true);
		else
			updateHideBtnStatus(false);
		
		// speaker mode
		mSpeakerText = (TextView) findViewById(R.id.voice_call_speaker_btn_text);
		mSpeakerMode = (LinearLayout) findViewById(R.id.voice_call_speaker_layout);
		mSpeakerMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's selection flips only when requestSpeakerOn succeeds, so a refused
				// request leaves it unchanged.
				boolean bSpeakerOn = AirVoipCallManager.getSpeakerMode();
				if(AirVoipCallManager.requestSpeakerOn(!bSpeakerOn)) {
					updateSpeakerModeStatus(true, !bSpeakerOn);
				}
			}
		});

		// The speaker control's starting state uses getIsCallActive, while hide, video and hold
		// use getIsCallTalking.
		if (AirVoipCallManager.getIsCallActive())
			updateSpeakerModeStatus(true, AirVoipCallManager.getSpeakerMode());
		else
			updateSpeakerModeStatus(false, false);
		
		// video mode
		mVideoMode = (LinearLayout) findViewById(R.id.voice_call_video_layout);
		mVideoMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestVideoCall();
			}
		});
		
		if (AirVoipCallManager.getIsCallTalking()) {
			updateVideoModeStatus(true, false);
		} else {
			updateVideoModeStatus(false, false);
		}

		// hold mode
		mHoldMode = (LinearLayout) findViewById(R.id.voice_call_stand_layout);
		mHoldMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean bHoldOn = AirVoipCallManager.getHoldMode();
				// Hold toggles only while talking; the request is skipped otherwise, and a failed
				// request leaves the button as it was.
				if(AirVoipCallManager.getIsCallTalking() && 
						AirVoipCallManager.requestHoldOn(!bHoldOn)) {
					updateHoldModeStatus(true, !bHoldOn);
				}
			}
		});

		if (AirVoipCallManager.getIsCallTalking()) {
			updateHoldModeStatus(true, AirVoipCallManager.getHoldMode());
		} else {
			updateHoldModeStatus(false, false);
		}
	}

	/**
	 * Only while talking. The video button is disabled and the mode-change popup shown before the
	 * pre-request. On a false result both are restored. On success the popup stays up.
	 */
	private void requestVideoCall() {
		if (AirVoipCallManager.getIsCallTalking()) {
			View popupView;

			popupView = (View) findViewById(R.id.voice_call_mode_chg_popup);

			updateVideoModeStatus(false, false);

			popupView.setVisibility(View.VISIBLE);

			if(!AirVoipCallManager.preRequestVideoCall(this)) {
				updateVideoModeStatus(true, false);
				popupView.setVisibility(View.GONE);				
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A non-OK result for code 57 undoes requestVideoCall's setup: the video button is
		// re-enabled and the popup hidden.
		case 57:
			if(resultCode != RESULT_OK) {
				View popupView;
				popupView = (View) findViewById(R.id.voice_call_mode_chg_popup);

				updateVideoModeStatus(true, false);

				popupView.setVisibility(View.GONE);
			}
			break;

		case 111:
			// On OK this screen closes after the delay and a new voice call is requested to the
			// same target key. Any other result closes it at once and returns before
			// super.onActivityResult.
			if (resultCode == RESULT_OK) {
				onHangup(EXIT_CALL_DELAY);
				AirVoipCallManager.requestCall(AirVoipCallManager.getTargetPkKey(), null, AirVoipCallManager.CALL_TYPE_SEND_VOICE);
	        } else {
				onHangup(EXIT_CALL_IMMEDIATELY);
				return;
	        }
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed because retVal stays true. While talking it closes the screen
		// but keeps the call; otherwise it does nothing.
		boolean retVal = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (AirVoipCallManager.getIsCallTalking()) {
				activityCloseAndRecoveryPreviousActivity();
			}
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	public void onUpdateNetworkStatus() {
		int myNetworkStatus = AirVoipCallManager.getMyNetworkQuality();
		int peerNetworkStatus = AirVoipCallManager.getPeerNetworkQuality();

		mMyNetworkType.setVisibility(View.VISIBLE);
		mMyNetworkStatus.setVisibility(View.VISIBLE);
		// "%3d%%" pads the value to three characters, so 87 becomes " 87%" and 100 becomes "100%".
		mMyNetworkStatus.setText(String.format("%3d%%", myNetworkStatus));

		// The peer type icon is set only while the view is not shown. Once made visible it is
		// skipped on later ticks, and an unmatched device or network type leaves it hidden.
		if(!mPeerNetworkType.isShown()) {
			switch(AirVoipCallManager.getPeerDeviceType()) {
			case mVoIPJNIWrapper.CALL_DEVICE_MOBILE:
				switch(AirVoipCallManager.getPeerNetworkType()) {
				case ConnectivityManager.TYPE_WIFI:
					//Update peer wifi type
					if (peerNetworkStatus == -1) {
						mPeerNetworkType.setBackgroundResource(R.drawable.voip_ico_status_wifi_top);
					} else {
						mPeerNetworkType.setBackgroundResource(R.drawable.voip_ico_status_wifi);
					}
					mPeerNetworkType.setVisibility(View.VISIBLE);
					break;

				case mVoIPJNIWrapper.CALL_NETWORK_3G:
					//Update peer 3G type
					if (peerNetworkStatus == -1) {
						mPeerNetworkType.setBackgroundResource(R.drawable.voip_ico_status_3g_top);
					} else {
						mPeerNetworkType.setBackgroundResource(R.drawable.voip_ico_status_3g);
					}
					mPeerNetworkType.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
				break;

			case mVoIPJNIWrapper.CALL_DEVICE_PC:
				mPeerNetworkType.setBackgroundResource(R.drawable.voip_ico_status_pc);
				mPeerNetworkType.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}

		// The warning shows when quality is below NETWORK_QUALITY_MIDDLE_DIV and hides at or above
		// it.
		if(myNetworkStatus >= AirVoipCallManager.NETWORK_QUALITY_MIDDLE_DIV) {
			mMyNetowkrWarning.setVisibility(View.GONE);
		} else {
			mMyNetowkrWarning.setVisibility(View.VISIBLE);
		}

		mPeerNetworkStatus.setVisibility(View.VISIBLE);
		// A peer quality of -1 shows blank text and no warning, though the text view is made
		// visible.
		if (peerNetworkStatus != -1) {
			mPeerNetworkStatus.setText(String.format("%3d%%", peerNetworkStatus));
			
			if (peerNetworkStatus >= AirVoipCallManager.NETWORK_QUALITY_MIDDLE_DIV) {
				mPeerNetworkWarning.setVisibility(View.GONE);
			} else {
				mPeerNetworkWarning.setVisibility(View.VISIBLE);
			}
			
		} else {
			mPeerNetworkStatus.setText("");
			mPeerNetworkWarning.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats elapsed seconds as M:SS-style text. 3725 gives "1:02:05", because the hours are
	 * taken and 125 seconds are left. 59 gives "00:59".
	 */
	public void onUpdateTimer(int time) {
		strTimer.setLength(0);

		if(time >= 3600) {
			strTimer.append(String.format("%d", time / 3600));
			strTimer.append(":");
			time = time % 3600;
		}

		strTimer.append(String.format("%02d", time / 60));
		strTimer.append(":");
		strTimer.append(String.format("%02d", time % 60));

		mStatusTextView.setText(strTimer.toString());
	}

	private void updateSpeakerModeStatus(boolean isEnabled, boolean isSelected) {
		mSpeakerEnable = isEnabled;
		
		// Enabled only when Bluetooth is off, the caller asked for enabled, and the earpiece is
		// enabled or a headset is plugged in. Any other case disables and deselects the button.
		if (!AirVoipBluetoothManager.isBluetoothConnected() && isEnabled 
				&& (AirAudioModeManager.getEarpieceEnable() || AirAudioModeManager.getHeadsetPluged())) {
			mSpeakerMode.setEnabled(true);
			if(isSelected) {
				mSpeakerMode.setSelected(true);
			} else {
				mSpeakerMode.setSelected(false);
			}
		} else {
			mSpeakerMode.setEnabled(false);
			mSpeakerMode.setSelected(false);
		}
		
		// The label says Bluetooth whenever Bluetooth is connected, even though the button is then
		// disabled.
		if(AirVoipBluetoothManager.isBluetoothConnected()) {
			mSpeakerText.setText(R.string.call_voice_main_speaker_bluetooth);
		} else {
			mSpeakerText.setText(R.string.call_voice_main_speaker_phone);
		}
	}

	private void updateVideoModeStatus(boolean isEnabled, boolean isSelected) {
		// The video button is never left selected; only its enabled state changes.
		if(isEnabled) {
			mVideoMode.setEnabled(true);
			mVideoMode.setSelected(false);
		} else {
			mVideoMode.setEnabled(false);
			mVideoMode.setSelected(false);
		}
	}

	private void updateHoldModeStatus(boolean isEnabled, boolean isSelected) {
		if(isEnabled) {
			mHoldMode.setEnabled(true);
			if(isSelected) {
				mHoldMode.setSelected(true);
			} else {
				mHoldMode.setSelected(false);
			}
		} else {
			mHoldMode.setEnabled(false);
			mHoldMode.setSelected(false);
		}
	}

	private void updateHideBtnStatus(boolean isEnabled) {
		if(isEnabled) {
			mHideBtn.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden button takes no layout space.
			mHideBtn.setVisibility(View.GONE);
		}
	}

	//Animation
	private void useCallConnectingAnimation(boolean use) {
		
		// The animation is forced off unless getCurrentCallMode() is true and the call state lies
		// from READY to DIAL inclusive, whatever the caller asked.
		if (!AirVoipCallManager.getCurrentCallMode()
				|| AirVoipCallManager.getCurrentCallState() < AirVoipCallManager.CALL_STATE_READY 
				|| AirVoipCallManager.getCurrentCallState() > AirVoipCallManager.CALL_STATE_DIAL) {
			use = false;
		}

		if (use) {
			// The TimerTask is only used as a Runnable on the main handler, not scheduled on a
			// Timer. The start is posted 100 ms later, while the view is shown at once.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if (mConnectAnimation != null) {
						AnimationDrawable frameAnimation = (AnimationDrawable) mConnectAnimation.getBackground();
						if(frameAnimation != null) {
							frameAnimation.start();
						}
					}
				}
			};
			AirApplication.getInstance().getMainHandler().postDelayed(timerTask, 100);
			if (mConnectAnimation != null) {
				mConnectAnimation.setVisibility(View.VISIBLE);
			}
		} else {
			// The stop is posted 10 ms later, and the view is hidden right away. Both tasks skip
			// when the view or its background is null.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if (mConnectAnimation != null) {
						AnimationDrawable frameAnimation = (AnimationDrawable) mConnectAnimation.getBackground();
						if(frameAnimation != null) {
							frameAnimation.stop();
						}
					}
				}
			};
			AirApplication.getInstance().getMainHandler().postDelayed(timerTask, 10);
			if (mConnectAnimation != null) {
				mConnectAnimation.setVisibility(View.GONE);
			}
		}
	}

	private void activityCloseAndRecoveryPreviousActivity() {
		// When this screen is the task root, MainActivity is started with CLEAR_TOP, so finishing
		// does not leave the task empty.
		if (isTaskRoot()) {
			Intent mainIntent = new Intent(mContext, MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
		} 
		finish();
	}

	/**
	 * A near reading shows the dim cover and makes the window fullscreen. A far reading hides it
	 * and forces non-fullscreen. Nothing happens without the dim_cover view or while disabled.
	 */
	private void setDimCover(boolean isSet){
		if(isEnalbeDimCover){
			if ( isSet ) {
				View dimCover = (View) findViewById(R.id.dim_cover);
				if(dimCover != null){
					dimCover.setVisibility(View.VISIBLE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				}
			}else{
				View dimCover = (View) findViewById(R.id.dim_cover);
				if(dimCover != null){
					dimCover.setVisibility(View.GONE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so its messages run on that looper. Any
	 * value other than PROXIMITY_ON removes the cover.
	 */
	private Handler mProximityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 1: proximity sensor reports near
			if(msg.what==AirSensorManager.PROXIMITY_ON){
				setDimCover(true);
			}else{
				setDimCover(false);
			}
		}
	};
}
