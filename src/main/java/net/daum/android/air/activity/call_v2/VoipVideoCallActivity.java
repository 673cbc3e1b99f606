/*
 * Runs the full-screen video part of a VoIP call: it shows the peer's frames in an ImageView, puts
 * the local camera preview in a resizable small frame, and offers buttons to end the call, turn
 * the camera on or off, hold, and switch cameras. Call events arrive as broadcasts while the
 * activity is started, and each action goes to an onBroadcast handler. These handlers update the
 * views and the static state shared through AirVoipCallManager and AirVoipVideoManager. Ending
 * goes through doEndVideoRequest, which schedules a delayed end, or through onHangup, which posts
 * EXIT_CALL_MSG; both paths finish in doEndVideoCall. An orientation change rebuilds the layout in
 * place through changeLandscapeMode.
 */
package net.daum.android.air.activity.call_v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.view.VerticalTextView;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.voip20.AirVoipAudioManager;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipFlowManager;
import net.daum.android.air.voip20.AirVoipVideoManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;
import net.daum.android.air.voip20.video.AirVideoCamera;
import net.daum.android.air.voip20.video.AirVideoPreview;

public class VoipVideoCallActivity extends BaseActivity {
	private static final String TAG = VoipVideoCallActivity.class.getSimpleName();
	private static final boolean DBG_LOG = false;
	private static final boolean	TR_LOG	= false;

	private AirPreferenceManager mPreferenceManager = null;
	
	/**
	 * True only while changeLandscapeMode swaps layouts. While it is set, the end button, the mode
	 * buttons, the touch handlers and the timer update all skip their work.
	 */
	private boolean bRefresh = false;

	private static int networkCount = 0;
	
	/**
	 * Tap state for the fullscreen layout. When true, the next ACTION_DOWN starts a 200 ms
	 * single-tap wait. A second tap, or the single-tap handler itself, sets it back to true.
	 */
	private boolean bTouchFirst = true;
	
	private Activity mActivity;
	private LinearLayout mVoiceMode;
	private ImageView mVoiceModeBtn;
	private LinearLayout mHoldMode;
	private LinearLayout mCameraMode;
	private LinearLayout mEndBtn;
	private LinearLayout expBtn;

	private TextView mChgModeTextView = null;
	private VerticalTextView mChgModeVerticalTextView = null;
	private TextView mStatusTextView = null;
	private VerticalTextView mStatusVerticalTextView = null;
	
	private ImageView mYourCameraImage;
	private FrameLayout mSmallCameraLayoutFrame;
	private FrameLayout mSmallCameraLayout;
	private ImageView mSmallCameraFrame;
	
	private LinearLayout mChgModePopup;

	/**
	 * Reused on every timer tick; onUpdateTimer clears it with setLength(0) before it builds the
	 * new text.
	 */
	private StringBuffer strTimer;
	
	private BroadcastReceiver mBroadcastReceiver = null;

	/**
	 * Shared preview surface from AirVideoPreview.getInstance(). It is not inflated from the
	 * layout, so addCameraPreview moves it from one parent to another.
	 */
	private SurfaceView mCameraPreview;
	/**
	 * The layout's own surface, sized like the preview. It is shown in place of the preview while
	 * the local camera is off.
	 */
	private SurfaceView mCameraPreviewDummy;

	/**
	 * Debounce flags. A click sets them and an AsyncTask clears them after sleeping about one
	 * second, so repeated taps within that window are ignored.
	 */
	private boolean	videoSwitchProcessing = false;
	private boolean	videoOnOffProcessing  = false;
	
	/**
	 * Whether the peer image fills its parent. It survives layout rebuilds and is applied again by
	 * initView and onBroadcastVideoStart.
	 */
	private boolean bExpandFlag = false;
	
	/**
	 * The message "what" for mHandler, followed by the onHangup delays in milliseconds: 0 exits at
	 * once, 1000 leaves the disconnected text up for one second.
	 */
	private static final int EXIT_CALL_MSG 			= 1;
	private static final int EXIT_CALL_IMMEDIATELY 	= 0;
	private static final int EXIT_CALL_DELAY 		= 1000;

	/**
	 * Frame sizes in dp for the local preview. Each height is the width times 4/3, for example 70
	 * gives 93.33 and 190 gives 253.33. The inner view is the frame minus the 13 dp padding on
	 * each axis.
	 */
	private static final float PREVIEW_SMALL_WIDTH = 70;
	private static final float PREVIEW_SMALL_HEIGHT = 93.33f;
	private static final float PREVIEW_SMALL_2_WIDTH = 90;
	private static final float PREVIEW_SMALL_2_HEIGHT = 120;
	private static final float PREVIEW_SMALL_3_WIDTH = 110;
	private static final float PREVIEW_SMALL_3_HEIGHT = 146.66f;
	private static final float PREVIEW_MID_WIDTH = 130;
	private static final float PREVIEW_MID_HEIGHT = 173.33f;
	private static final float PREVIEW_BIG_WIDTH = 190;
	private static final float PREVIEW_BIG_HEIGHT = 253.33f;
	private static final float PREVIEW_PADDING_WIDTH = 13;
	private static final float PREVIEW_PADDING_HEIGHT = 13;

	
	/**
	 * The last wide-screen mode of AirVideoPreview applied by changeMyCameraFrame. Together with
	 * the landscape flag it decides whether frame width and height are swapped.
	 */
	private boolean oldWideScreenMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		
		// With no video talk in progress, the screen closes at once instead of building views.
		if (!AirVoipCallManager.getIsCallVideoTalking()) {
			activityCloseAndRecoveryPreviousActivity();
			return;
		}
		
		// Both the preview and the manager get the landscape flag before setContentView. initView
		// and the text helpers read getIsLandscapeMode to choose between vertical and horizontal
		// text views.
		if (AirVoipVideoManager.checkLandscapeMode()) {
			AirVideoPreview.setIsLandscape(true);
			AirVoipVideoManager.setIsLandscapeMode(true);
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.call_video_main_land);
		} else {
			AirVideoPreview.setIsLandscape(false);
			AirVoipVideoManager.setIsLandscapeMode(false);
			setContentView(R.layout.call_video_main);	
		}
		// Lets the call screen show over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		
		// A camera that cannot be used only produces a message; the call itself goes on. The
		// message variant depends on the orientation.
		if (!AirVideoCamera.isEnableCameraService()) {
			if (AirVoipVideoManager.checkLandscapeMode()) {
				showMessagePortrait(R.string.voip20_message_title_video, R.string.voip20_message_camera_fail);
			} else {
				showMessage(R.string.voip20_message_title_video, R.string.voip20_message_camera_fail);
			}
		}
		
		mActivity = this;
		
		mPreferenceManager = AirPreferenceManager.getInstance();

		strTimer = new StringBuffer();
		
		// The local camera starts on only when the call mode reports video. The front camera is
		// the default, and no peer image is shown until a video start event arrives.
		AirVoipVideoManager.setIsCameraOn(AirVoipCallManager.getCurrentVideoCallMode());
		AirVoipVideoManager.setIsCameraFront(true);
		AirVoipVideoManager.setIsImageOn(false);

		// initView must run first: it finds the camera views and sets the camera-on flag through
		// cameraOnOffInternal. wireupControl then binds the buttons and reads that flag for their
		// initial states.
		initView(true);
		wireupControl(true);
		
		showChgModePopup(false, null);
			
		// Must follow wireupControl, because onBroadcastVideoStart uses expBtn, which
		// wireupControl assigns.
		if (!AirVoipCallManager.getCurrentVideoCallMode()) {
			// sub 영상모드 시작		
			onBroadcastVideoStart();
		}
		
		// Hardware volume keys adjust the voice-call stream during this screen.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}


	protected void onResume() {
		super.onResume(1);
		
		// Marks the call UI as visible, then handles an event that was left in the call manager's
		// queue: hangup, video end or video close, checked in that order. Only one is handled.
		AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_VISIBLE);
		
		if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_HANGUP) {
			onBroadcastHangup(AirVoipCallManager.getCurrentUIBroadcastQueueCode());
		} else if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_VIDEO_END) {
			onBroadcastVideoEnd();
		} else if (AirVoipCallManager.getCurrentUIBroadcastQueue() == AirVoipCallManager.CALL_UI_BROADCAST_VIDEO_CLOSE) {
			onBroadcastVideoClose();
		}
		
		// Clears the queue after handling, so the same event is not replayed on the next resume.
		AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);
	}
	
	protected void onPause() {
		super.onPause();
		// Clears any pending queued event and marks the UI as not visible.
		AirVoipCallManager.setCurrentUIBroadcastQueue(AirVoipCallManager.CALL_UI_BROADCAST_NONE, 0);
		AirVoipCallManager.setCurrentUIFlow(AirVoipCallManager.CALL_UI_FLOW_NONE);

	}
	
	protected void onStart() {
		super.onStart();
		
		// Receivers are live only between onStart and onStop.
		useReceivers(true);
	}

	
	protected void onStop() {
		super.onStop();
		
		// Receivers are removed first, then the video part is ended without the voice-mode popup.
		// Stopping the screen therefore always requests a video quit.
		useReceivers(false);

		doEndVideoRequest(false);
		
	}
	
	protected void onDestroy() {
		// Cancels a pending delayed end message, so doEndVideoCall cannot run on a destroyed
		// activity. The handler may already be null if doEndVideoCall ran.
		if (doEndVideoDelayHandler != null) {
			doEndVideoDelayHandler.removeMessages(0);
		}
		// Resets the UI state only when it still says VIDEO, so a state set by another screen is
		// left alone.
		if (AirVoipCallManager.getCurrentUIState() == AirVoipCallManager.CALL_UI_STATE_VIDEO) {
			AirVoipCallManager.setCurrentUIState(AirVoipCallManager.CALL_UI_STATE_NONE);
		}
		super.onDestroy();
	}
	
	
	private void onBroadcastHangup(int hangupCode) {
		// If the flow manager shows a popup for this hangup code, that popup takes over; otherwise
		// the call is hung up after one second.
		if (AirVoipFlowManager.showMessagePopupWithHangupCode(this, hangupCode)) {
			// showMessagePopUp
		} else {
			onHangup(EXIT_CALL_DELAY);
		}
	}
	
	private void onBroadcastPreHangup(int hangupCode) {
		// Runs before the real hangup: all three mode buttons are disabled, and the status line
		// shows the text for the code when that text is not empty.
		updateVoiceModeStatus(false, false);
		updateHoldModeStatus(false, false);
		updateCameraModeStatus(false, false);
		
		String msg = AirVoipFlowManager.getStatusTextValueWithHangupCode(hangupCode);
		if (!ValidationUtils.isEmpty(msg)) {
			setStatusTextView(msg);
		}
	}

	private void onBroadcastDoHangup() {
		doEndBtn();
	}

	

	
	/**
	 * The timer extra is a count of seconds, and it defaults to 0 when missing.
	 */
	private void onBroadcastCallTimer(int time) {
		onUpdateTimer(time);
		onUpdateNetworkStatus();
	}

	/**
	 * Synchronized, and it acts only when frames are buffered. The new bitmap is set before the
	 * old one is recycled, so the view never draws a recycled bitmap. Buffered delayed images are
	 * deleted after each shown frame.
	 */
	private synchronized void onBroadcastMediaReceive() {
		if (!AirVoipVideoManager.bmImage.isEmpty() ) {

			Bitmap bm = AirVoipVideoManager.getReceivedImage();
			if (bm != null) {
				BitmapDrawable oldDraw	= (BitmapDrawable) mYourCameraImage.getDrawable(); 
				
				
				mYourCameraImage.setImageBitmap(bm);
				AirVoipVideoManager.deleteDelayedImageArray();
	
				if (oldDraw != null) {
					PhotoUtils.recycleBitmap(oldDraw.getBitmap());
				}
			}
		}
	}

	/**
	 * The setup runs only on the first start event, while the image flag is false. It shows the
	 * expand button, puts the local camera into the small frame when it is on, and applies the
	 * current expand state. The mode popup is hidden in every case.
	 */
	private void onBroadcastVideoStart() {
		if (!AirVoipVideoManager.getIsImageOn()) {
			
			// image on 
			AirVoipVideoManager.setIsImageOn(true);
			expBtn.setVisibility(LinearLayout.VISIBLE);
			
			// my camera
			if (AirVoipVideoManager.getIsCameraOn()) {
				changeMyCameraFrame(false, false);
			}
			
			onExpandImageView(bExpandFlag);
			mYourCameraImage.setVisibility(ImageView.VISIBLE);
		}
		showChgModePopup(false, null);
	}
	
	/**
	 * Only acts while the peer image is shown. If the local camera is also off, nothing is left to
	 * show, so the whole video call switches to voice. Otherwise the peer view is hidden and the
	 * local preview moves to the large frame.
	 */
	private void onBroadcastVideoClose() {
		if (AirVoipVideoManager.getIsImageOn()) {
			
			// image off
			AirVoipVideoManager.setIsImageOn(false);
			expBtn.setVisibility(LinearLayout.GONE);
			
			if (!AirVoipVideoManager.getIsCameraOn()) {
				// video call -> voice call
				doEndVideoCall(false, true);
			} else {
				mYourCameraImage.setVisibility(ImageView.GONE);
				
				// small camera
				changeMyCameraFrame(true, false);
			}
		}
	}
	
	/**
	 * Hides the expand button only if it was shown, then ends the video part with the voice-mode
	 * popup.
	 */
	private void onBroadcastVideoEnd() {
		if (AirVoipVideoManager.getIsImageOn()) {
			expBtn.setVisibility(LinearLayout.GONE);
		}
		doEndVideoRequest(true);
	}
	
	/**
	 * Shows the hold popup while the target is in hold mode and hides it otherwise.
	 */
	private void onBroadcastVideoHold() {
		if (AirVoipCallManager.getTargetHoldMode()) {
			showChgModePopup(true, getResources().getString(R.string.voip20_msg_chg_mode_video_hold));
		} else {
			showChgModePopup(false, null);
		}
	}
	
	private void onBroadcastVideoSwitch() {
		showChgModePopup(true, getResources().getString(R.string.voip20_msg_chg_mode_video_switch));
	}
	
	private void useReceivers(boolean use) {
		if (use) {
			// A new receiver is created on each registration. Each action maps to exactly one
			// handler, and the integer extras default to 0.
			mBroadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_RECEIVE")) {
						onBroadcastMediaReceive();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_TIMER")) {
						onBroadcastCallTimer(intent.getIntExtra("timer_count", 0));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_START")) {
						onBroadcastVideoStart();
					}  else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_SWITCH")) {
						onBroadcastVideoSwitch();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_HOLD")) {
						onBroadcastVideoHold();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_CLOSE")) {
						onBroadcastVideoClose();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_VIDEO_END")) {
						onBroadcastVideoEnd();
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_HANGUP")) {
						onBroadcastHangup(intent.getIntExtra("hangup_code", 0));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_PRE_HANGUP")) {
						onBroadcastPreHangup(intent.getIntExtra("hangup_code", 0));
					} else if (ValidationUtils.isSame(intent.getAction(), "net.daum.air.BROADCAST__UI_HANDLE_DO_HANGUP")) {
						onBroadcastDoHangup();
					} 
				}
			};
			
			// The filter must list the same actions the receiver checks. An action missing from
			// the filter is never delivered; an action missing from the receiver is ignored.
			IntentFilter filter = new IntentFilter ("net.daum.air.BROADCAST__UI_HANDLE_HANGUP");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_PRE_HANGUP");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_TIMER");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_START");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_SWITCH");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_HOLD");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_CLOSE");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_END");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_VIDEO_RECEIVE");
			filter.addAction("net.daum.air.BROADCAST__UI_HANDLE_DO_HANGUP");
			registerReceiver(mBroadcastReceiver, filter);
			

		} else {
			// The null check makes a second unregister call harmless. onHangup and onStop can both
			// reach this path, and Android throws IllegalArgumentException for a receiver that is
			// not registered.
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
			mBroadcastReceiver = null;
		}
	}
	
	
	private void onHangup(int delay) {
		// Receivers are dropped first so that no later event changes the screen while it shows the
		// disconnected state.
		useReceivers(false);
		updateVoiceModeStatus(false, false);
		updateHoldModeStatus(false, false);
		updateCameraModeStatus(false, false);
		setStatusTextView(getResources().getString(R.string.voip20_msg_call_disconnected));

		AirVoipAudioManager.requestStopAudioModeControl();
		AirVoipAudioManager.requestStopAudioControl();
		// The exit itself runs on mHandler after the delay. For example, EXIT_CALL_DELAY leaves
		// "disconnected" visible for one second before doEndVideoCall finishes the activity.
		mHandler.sendEmptyMessageDelayed(EXIT_CALL_MSG, delay);
	}
	
	
	
	private void changeLandscapeMode(boolean bLandscape) {
		// bRefresh stays true for the whole rebuild, so the view-dependent guards skip their work
		// until the new layout is wired.
		bRefresh = true;
		
		AirVideoPreview.setIsLandscape(bLandscape);
		AirVoipVideoManager.setIsLandscapeMode(bLandscape);
		
		if (AirVideoPreview.isLandscape()) {
			mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mActivity.setContentView(R.layout.call_video_main_land);
			// bStart=false makes initView and wireupControl restore the views from the manager's
			// camera and image flags instead of the call mode.
			initView(false);
			wireupControl(false);
			// The status text is hidden in landscape only.
			setVisibleStatusTextView(false);
		} else {
			mActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mActivity.setContentView(R.layout.call_video_main);
			initView(false);
			wireupControl(false);
		}
		
		showChgModePopup(false, null);
		
		bRefresh = false;
	}
	
	private void initView(boolean bStart) {
		mChgModePopup = (LinearLayout) findViewById(R.id.video_call_mode_chg_popup);
		// Only the text view that matches the current orientation is assigned; the other field
		// keeps its earlier value.
		if (AirVoipVideoManager.getIsLandscapeMode()) {
			mChgModeVerticalTextView = (VerticalTextView) findViewById(R.id.video_call_mode_chg_popup_text);
		} else {
			mChgModeTextView = (TextView) findViewById(R.id.video_call_mode_chg_popup_text);
		}
		
		// layout
		mYourCameraImage = (ImageView) findViewById(R.id.video_call_your_image_view);
		
		mSmallCameraLayoutFrame = (FrameLayout) findViewById(R.id.video_call_my_camera_small_layout_frame);
		mSmallCameraLayout = (FrameLayout) findViewById(R.id.video_call_my_camera_small_layout);
		mSmallCameraFrame = (ImageView) findViewById(R.id.video_call_my_camera_small_frame);
		
		// The preview is a shared instance rather than a view from this layout, so it must be
		// attached explicitly.
		mCameraPreview = AirVideoPreview.getInstance();
		mCameraPreviewDummy = (SurfaceView) findViewById(R.id.surfaceView);
		
		// On a first start the camera follows the call mode. On a rebuild: camera on without a
		// peer image gives the large frame; camera on with a peer image gives the small frame plus
		// the peer view; camera off with a peer image gives the small frame with its off button.
		if (bStart) {
			if (AirVoipCallManager.getCurrentVideoCallMode()) {
				changeMyCameraFrame(true, false);
				cameraOnOffInternal(true);
			} else {
				changeMyCameraFrame(false, false);
				cameraOnOffInternal(false);
			}
		} else {
			if (AirVoipVideoManager.getIsCameraOn()) {
				if (!AirVoipVideoManager.getIsImageOn()) {
					mYourCameraImage.setVisibility(ImageView.GONE);
					changeMyCameraFrame(true, false);
				} else {
					changeMyCameraFrame(false, false);
					onExpandImageView(bExpandFlag);
					mYourCameraImage.setVisibility(ImageView.VISIBLE);
				}
				cameraOnOffInternal(true);
			} else {
				if (AirVoipVideoManager.getIsImageOn()) {
					changeMyCameraFrame(false, false);
					onExpandImageView(bExpandFlag);					
					mYourCameraImage.setVisibility(ImageView.VISIBLE);
				}
			}
		}
		
		// 상대이름 표시
		if (AirVoipVideoManager.getIsLandscapeMode()) {
			VerticalTextView peerNameVerticalTextView = (VerticalTextView) findViewById(R.id.video_call_name_edit);
			peerNameVerticalTextView.setText(AirVoipCallManager.getTargetName());
		} else {
			TextView peerNameTextView = (TextView) findViewById(R.id.video_call_name_edit);
			peerNameTextView.setText(AirVoipCallManager.getTargetName());
		}
		
		// 시간표시
		if (AirVoipVideoManager.getIsLandscapeMode()) {
			mStatusVerticalTextView = (VerticalTextView) findViewById(R.id.video_call_time_edit);
		} else {
			mStatusTextView = (TextView) findViewById(R.id.video_call_time_edit);
		}
		
		// The status line starts empty and is filled by the next timer tick.
		setStatusTextView("");
	}
	
	private void doEndBtn() {
		if (!bRefresh) {
			// If the call is already hung up, only the announcement is stopped; otherwise an end
			// request with the normal hangup code is sent.
			switch(AirVoipCallManager.getCurrentCallState()) {
			case AirVoipCallManager.CALL_STATE_HANGUP: 
				AirVoipAudioManager.requestStopCallMent();
				break;
			default :  
				AirVoipCallManager.requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL);
				break;
			}
			
			// Disabling the button blocks repeat taps during the one-second exit delay.
			mEndBtn.setEnabled(false);

			onHangup(EXIT_CALL_DELAY);
		}
	}
	
	private void wireupControl(boolean bStart) {
		mEndBtn = (LinearLayout) findViewById(R.id.video_call_end_btn);
		mEndBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doEndBtn();
			}
		});
		
		mVoiceMode = (LinearLayout) findViewById(R.id.video_call_voice_btn);
		mVoiceModeBtn = (ImageView) findViewById(R.id.video_call_voice_btn_img);
		
		final View popupCameraOn = findViewById(R.id.video_call_camera_on_pr_popup);
		
		// This button toggles the local camera. Using it also clears the help flag for good and
		// hides the help popup.
		mVoiceMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bRefresh && !videoOnOffProcessing) {
					videoOnOffProcessing = true;
					boolean bCameraOn = AirVoipVideoManager.getIsCameraOn();
					
					mPreferenceManager.setVideoCallCameraHelpFlag(false);
					popupCameraOn.setVisibility(View.GONE);
					cameraOnOff(bCameraOn ? false : true);
					
					// The task only sleeps and then clears the debounce flag; it does no camera
					// work.
					new AsyncTask<Void, Void, Boolean>(){
						@Override
						protected Boolean doInBackground(Void... unused) {
							try {
								Thread.sleep(1000);  
							} catch (Exception e) {
							} finally {
								videoOnOffProcessing = false;
							}
							return true;
						}

					}.execute();
					
				}
			}
		});
		updateVoiceModeStatus(true, AirVoipVideoManager.getIsCameraOn());
		
		// Hold
		mHoldMode = (LinearLayout) findViewById(R.id.video_call_hold_btn);
		mHoldMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean bHoldOn = AirVoipCallManager.getHoldMode();
				// The hold button's state changes only if the manager accepts the request.
				if (!bRefresh && AirVoipCallManager.requestHoldOn(bHoldOn ? false : true)) {
					updateHoldModeStatus(true, bHoldOn ? false : true);
				}
			}
		});
		updateHoldModeStatus(true, AirVoipCallManager.getHoldMode());
		
		mCameraMode = (LinearLayout) findViewById(R.id.video_call_camera_btn);
		mCameraMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean bSwitchOn = AirVoipVideoManager.getIsCameraFront();
				// A switch is accepted only while the camera is on and no earlier switch is
				// pending.
				if (!bRefresh && AirVoipVideoManager.getIsCameraOn() && !videoSwitchProcessing) {
					videoSwitchProcessing = true;
					AirVoipCallManager.requestVideoSwitch(bSwitchOn ? false : true);

					// The preview is detached, then reattached to the small layout. If the
					// required orientation differs from the current layout, the whole layout is
					// rebuilt instead, and initView attaches the preview again.
					mSmallCameraLayout.removeAllViews();

					if (AirVoipVideoManager.checkLandscapeMode()) {
						if (!AirVoipVideoManager.getIsLandscapeMode()) {
							changeLandscapeMode(true);
						} else {
							addCameraPreview(mSmallCameraLayout);
						}
					} else {
						if (AirVoipVideoManager.getIsLandscapeMode()) {
							changeLandscapeMode(false);
						} else {
							addCameraPreview(mSmallCameraLayout);
						}
					}
					
					// The front flag flips after the request, so it matches the camera that was
					// just requested.
					AirVoipVideoManager.setIsCameraFront(bSwitchOn ? false : true);
					
					// After one second the debounce flag is cleared and the frame is refreshed on
					// the UI thread, because the switched camera may report a different
					// wide-screen mode.
					new AsyncTask<Void, Void, Boolean>(){
						@Override
						protected Boolean doInBackground(Void... unused) {
							try {
								Thread.sleep(1000);  
							} catch (Exception e) {
							} finally {
								videoSwitchProcessing = false;
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										changeMyCameraFrame(false, true);
									}
								});
							}
							return true;
						}

					}.execute();
					
				}
			}
		});
		// The switch button is enabled only if the device has a front camera and the local camera
		// is on.
		if (AirVideoCamera.isEnableFFC() && AirVoipVideoManager.getIsCameraOn() ) {
			updateCameraModeStatus(true, false);
		} else 
			updateCameraModeStatus(false, false);

		final FrameLayout headerLayout = (FrameLayout) findViewById(R.id.video_call_header_layout);
		final LinearLayout btnGroup = (LinearLayout) findViewById(R.id.video_call_btn_group);
		final LinearLayout nBgLayer = (LinearLayout) findViewById(R.id.video_call_bottom_hide_btn);
		LinearLayout mHideLayer = (LinearLayout) findViewById(R.id.video_call_hide_btn);
		// Toggles the header, the button group and the help popup together. It also swaps the
		// bottom background so it matches whether the buttons are shown.
		mHideLayer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnGroup.isShown()) {
					if (AirVoipVideoManager.getIsLandscapeMode()) {
						nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot_land);
					} else {
						nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot);
					}

					btnGroup.setVisibility(View.GONE);
					popupCameraOn.setVisibility(View.GONE);
					headerLayout.setVisibility(View.GONE);
				} else {
					if (AirVoipVideoManager.getIsLandscapeMode()) {
						nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot2_land);
					} else {
						nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot2);
					}
					btnGroup.setVisibility(View.VISIBLE);
					if (mPreferenceManager.getVideoCallCameraHelpFlag()) {
						popupCameraOn.setVisibility(View.VISIBLE);
					}
					headerLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Single Touch
		final Handler singleTouchListener = new Handler() {
			public void handleMessage(Message msg) {
				bTouchFirst = true;
				if (!bRefresh) {
					if (headerLayout.isShown()) {

						if (AirVoipVideoManager.getIsLandscapeMode()) {
							nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot_land);
						} else {
							nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot);
						}

						btnGroup.setVisibility(View.GONE);
						headerLayout.setVisibility(View.GONE);
						popupCameraOn.setVisibility(View.GONE);
					} else {
						if (AirVoipVideoManager.getIsLandscapeMode()) {
							nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot2_land);
						} else {
							nBgLayer.setBackgroundResource(R.drawable.bg_mvoip_bot2);
						}
						btnGroup.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.VISIBLE);
						if (mPreferenceManager.getVideoCallCameraHelpFlag()) {
							popupCameraOn.setVisibility(View.VISIBLE);
						}
					}
				}
				super.handleMessage(msg);
			}
		};
		// Double Touch
		final Handler doubleTouchListener = new Handler() {
			public void handleMessage(Message msg) {
				// Toggles the expand state only while the peer image is visible.
				if (!bRefresh && mYourCameraImage.isShown()) {
					onExpandImageView(bExpandFlag ? false : true);
				}
				super.handleMessage(msg);
			}
		};
		
		LinearLayout fullscreenLayout = (LinearLayout) findViewById(R.id.video_call_fullscreen_layout);
		fullscreenLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Two ACTION_DOWN events within 200 ms count as a double tap. For example, taps at
				// 0 ms and 150 ms: the second removes the pending single-tap message, resets
				// bTouchFirst and fires the double-tap handler. The listener returns true, so it
				// consumes every touch on this layout.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (bTouchFirst) {
						bTouchFirst = false;
						singleTouchListener.sendEmptyMessageDelayed(0, 200);
					} else {
						singleTouchListener.removeMessages(0);
						bTouchFirst = true;
						doubleTouchListener.sendEmptyMessage(0);
					}
				}
				
				return true;
			}
		});

		expBtn = (LinearLayout) findViewById(R.id.video_call_your_image_exp_btn);
		expBtn.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Tints the button while it is pressed. Returning false lets the click listener
				// still fire.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					expBtn.getBackground().setColorFilter(0x800000FF, android.graphics.PorterDuff.Mode.SRC_ATOP);
					expBtn.invalidate();
					break;
				case MotionEvent.ACTION_UP:
					expBtn.getBackground().setColorFilter(null);
					expBtn.invalidate();
					break;
				}
				return false;
			}
		});
		expBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click does the same thing as a double tap.
				doubleTouchListener.sendEmptyMessage(0);
			}
		});
		// On a rebuild the expand button is always shown.
		if (!bStart) {
			expBtn.setVisibility(LinearLayout.VISIBLE);
		}
		// The help popup appears while the preference flag is set; the voice button clears that
		// flag.
		if (mPreferenceManager.getVideoCallCameraHelpFlag()) {
			popupCameraOn.setVisibility(View.VISIBLE);
		}
	}
	
	
	private synchronized void cameraOnOffInternal(boolean bOn) {
		// The small layout is always emptied first, so the preview is never added twice.
		mSmallCameraLayout.removeAllViews();
		if (bOn) {
			mCameraPreviewDummy.setVisibility(SurfaceView.GONE);
			addCameraPreview(mSmallCameraLayout);
			
			// About one second after the preview is attached, the frame is refreshed on the UI
			// thread. By then the preview may report its wide-screen mode.
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... unused) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								changeMyCameraFrame(false, true);
							}
						});
					}
					return true;
				}

			}.execute();
		} else {
			mCameraPreviewDummy.setVisibility(SurfaceView.VISIBLE);
		}
		// The flag is stored last, after the views match the new state.
		AirVoipVideoManager.setIsCameraOn(bOn);
	}
	
	// 미리보기를 기존 부모에서 떼어내어 parent 의 맨 앞에 붙인다.
	private void addCameraPreview(ViewGroup parent) {
		// A View can have only one parent, and addView throws IllegalStateException if it still
		// has one. Note that removeAllViews also clears any siblings in the old parent.
		if (mCameraPreview.getParent() != null) {
			((ViewGroup) mCameraPreview.getParent()).removeAllViews();
		}

		parent.addView(mCameraPreview, 0);	
	}
	
	private synchronized void cameraOnOff(boolean bOn) {
		cameraOnOffInternal(bOn);

		// Turning the camera on also lifts an active hold, enables the switch button when a front
		// camera exists, and drops buffered peer images.
		if (bOn) {
			if (AirVoipCallManager.getHoldMode()) {
				if (AirVoipCallManager.requestHoldOn(false)) {
					updateHoldModeStatus(true, false);
				}
			}
			if (AirVideoCamera.isEnableFFC()) {
				updateCameraModeStatus(true, false);
			}
			// Image Old Data Remove.
			AirVoipVideoManager.bmImage.clear();
		} else {
			updateCameraModeStatus(false, false);
			// Turning the camera off while no peer image is shown ends the video part entirely.
			// The early return skips the voice button update, because doEndVideoRequest has
			// already disabled it.
			if (!AirVoipVideoManager.getIsImageOn()) {
				// video call -> voice call
				doEndVideoRequest(true);
				return;
			}
		}

		updateVoiceModeStatus(true, bOn);
	}
	
	// 상대 영상 확대/축소
	private void onExpandImageView(boolean bExpend) {
		// Expanded fills the parent. Contracted is 320x240 dp in landscape or 240x320 dp in
		// portrait, times the density; for example, density 2.0 in portrait gives 480x640 px.
		if (bExpend) {
			bExpandFlag = true;
			ViewGroup.LayoutParams param = mYourCameraImage.getLayoutParams();
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			param.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mYourCameraImage.setLayoutParams(param);
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				expBtn.setBackgroundResource(R.drawable.btn_contract_land);
			} else {
				expBtn.setBackgroundResource(R.drawable.btn_contract);
			}
		} else {
			bExpandFlag = false;
			ViewGroup.LayoutParams param = mYourCameraImage.getLayoutParams();
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				param.width = (int) (320 * getResources().getDisplayMetrics().density);
				param.height = (int) (240 * getResources().getDisplayMetrics().density);
			} else {
				param.width = (int) (240 * getResources().getDisplayMetrics().density);
				param.height = (int) (320 * getResources().getDisplayMetrics().density);
			}
			mYourCameraImage.setLayoutParams(param);
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				expBtn.setBackgroundResource(R.drawable.btn_expand_land);
			} else {
				expBtn.setBackgroundResource(R.drawable.btn_expand);
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 111 is handled here. On RESULT_OK the call hangs up after one second and a
		// voice call is placed to the same target. On any other result it hangs up at once and
		// returns before super.
		switch (requestCode) {
			case 111:
				if (resultCode == Activity.RESULT_OK) {
					onHangup(EXIT_CALL_DELAY);
					AirVoipCallManager.requestCall(AirVoipCallManager.getTargetPkKey(), null, AirVoipCallManager.CALL_TYPE_SEND_VOICE);
				} else {
					onHangup(EXIT_CALL_IMMEDIATELY);
					return;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bParent = true;
		// Back never leaves this screen. It opens a message popup instead and returns true to
		// consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
			intent.putExtra("message_popup_title", getResources().getString(R.string.voip20_message_title));
			intent.putExtra("message_popup_message", getResources().getString(R.string.voip20_message_video_multi_disable));
			intent.putExtra("message_popup_buttontype", 0);
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				intent.putExtra("message_popup_portrait", true);
			}
			intent.putExtra("message_popup_fullscreen", true);
			intent.putExtra("message_popup_unlockmode", true);
			startActivity(intent);
		} else {
			bParent = super.onKeyDown(keyCode, event);
		}
		return bParent;
	}

	public void onUpdateNetworkStatus() {
		if (!bRefresh) {
		}
	}
	
	private void changeMyCameraFrame(boolean bExpend, boolean bCameraSwap) {
		// The refresh mode returns early when the camera is off or the wide-screen mode has not
		// changed. Otherwise it records the new mode and keeps the current size class, read from
		// whether the off button is visible.
		if (bCameraSwap) { // refresh
			if (!AirVoipVideoManager.getIsCameraOn() || oldWideScreenMode == AirVideoPreview.getWideScreenMode()) {
				return;
			} else {
				oldWideScreenMode = AirVideoPreview.getWideScreenMode();
			}
			ImageView cameraOff = (ImageView) findViewById(R.id.video_call_my_camera_small_frame_off);
			if (cameraOff.getVisibility() == View.VISIBLE) {
				bExpend = false;
			} else {
				bExpend = true;
			}
		}
		
		int frameWidth = 0;
		int frameHeight = 0;
		int viewWidth = 0;
		int viewHeight = 0;
		
		if (bExpend) {
			// The large-frame label appears only when the screen width is at least 320.
			if(AirDeviceManager.getInstance().getScreenWidth() >= 320) {
				findViewById(R.id.video_call_my_camera_small_frame_exp_text).setVisibility(View.VISIBLE);
			}
			
			findViewById(R.id.video_call_my_camera_small_frame_off).setVisibility(View.GONE);
			
			mSmallCameraFrame.setBackgroundResource(R.drawable.box_105x105);
			// Large-frame sizes are in dp times density. For example, width 480 with density 1.5
			// gives a frame of 285x379 and a view of 265x360 (177x240.33 dp).
			if(AirDeviceManager.getInstance().getScreenWidth() >= 480) {
				frameWidth = (int)(PREVIEW_BIG_WIDTH * getResources().getDisplayMetrics().density);
				frameHeight = (int)(PREVIEW_BIG_HEIGHT * getResources().getDisplayMetrics().density);
				viewWidth = (int)((PREVIEW_BIG_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
				viewHeight = (int)((PREVIEW_BIG_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
			} else {
				frameWidth = (int)(PREVIEW_MID_WIDTH * getResources().getDisplayMetrics().density);
				frameHeight = (int)(PREVIEW_MID_HEIGHT * getResources().getDisplayMetrics().density);
				viewWidth = (int)((PREVIEW_MID_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
				viewHeight = (int)((PREVIEW_MID_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
			}
		} else {
			
			findViewById(R.id.video_call_my_camera_small_frame_exp_text).setVisibility(View.GONE);
			
			ImageView cameraOff = (ImageView) findViewById(R.id.video_call_my_camera_small_frame_off);
			// The off button's listeners are set again each time the small frame is chosen. Its
			// click uses the same one-second debounce as the voice button.
			cameraOff.setOnTouchListener(new View.OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mSmallCameraFrame.getBackground().setColorFilter(0x800000FF, android.graphics.PorterDuff.Mode.SRC_ATOP);
						mSmallCameraFrame.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						mSmallCameraFrame.getBackground().setColorFilter(null);
						mSmallCameraFrame.invalidate();
						break;
					}
					return false;
				}
			});
			cameraOff.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (!bRefresh && !videoOnOffProcessing) {
						videoOnOffProcessing = true;
						if (AirVoipVideoManager.getIsCameraOn()) {
							cameraOnOff(false);
						} else {
							cameraOnOff(true);
						}
						
						new AsyncTask<Void, Void, Boolean>(){
							@Override
							protected Boolean doInBackground(Void... unused) {
								try {
									Thread.sleep(1000);  
								} catch (Exception e) {
								} finally {
									videoOnOffProcessing = false;
								}
								return true;
							}

						}.execute();
					}
				}
			});
			cameraOff.setVisibility(View.VISIBLE);
			
			mSmallCameraFrame.setBackgroundResource(R.drawable.box_105x105);
			// Small-frame size class: width 800 or more with dpi at most 240 gives BIG; width 600
			// or more gives MID at dpi at most 240, otherwise SMALL_2; anything narrower gives
			// SMALL_3 for one listed device ID and SMALL for all others.
			if(AirDeviceManager.getInstance().getScreenWidth() >= 800 && AirDeviceManager.getInstance().getDensityDpi() <= 240) {
				frameWidth = (int)(PREVIEW_BIG_WIDTH * getResources().getDisplayMetrics().density);
				frameHeight = (int)(PREVIEW_BIG_HEIGHT * getResources().getDisplayMetrics().density);
				viewWidth = (int)((PREVIEW_BIG_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
				viewHeight = (int)((PREVIEW_BIG_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
			} else if(AirDeviceManager.getInstance().getScreenWidth() >= 600) {
				if(AirDeviceManager.getInstance().getDensityDpi() <= 240) {
					frameWidth = (int)(PREVIEW_MID_WIDTH * getResources().getDisplayMetrics().density);
					frameHeight = (int)(PREVIEW_MID_HEIGHT * getResources().getDisplayMetrics().density);
					viewWidth = (int)((PREVIEW_MID_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
					viewHeight = (int)((PREVIEW_MID_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
				} else {
					frameWidth = (int)(PREVIEW_SMALL_2_WIDTH * getResources().getDisplayMetrics().density);
					frameHeight = (int)(PREVIEW_SMALL_2_HEIGHT * getResources().getDisplayMetrics().density);
					viewWidth = (int)((PREVIEW_SMALL_2_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
					viewHeight = (int)((PREVIEW_SMALL_2_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
				}
			} else {
				if(AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.LG_OPTIMUS_3D_SKT) {
					frameWidth = (int)(PREVIEW_SMALL_3_WIDTH * getResources().getDisplayMetrics().density);
					frameHeight = (int)(PREVIEW_SMALL_3_HEIGHT * getResources().getDisplayMetrics().density);
					viewWidth = (int)((PREVIEW_SMALL_3_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
					viewHeight = (int)((PREVIEW_SMALL_3_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
				} else {
					frameWidth = (int)(PREVIEW_SMALL_WIDTH * getResources().getDisplayMetrics().density);
					frameHeight = (int)(PREVIEW_SMALL_HEIGHT * getResources().getDisplayMetrics().density);
					viewWidth = (int)((PREVIEW_SMALL_WIDTH - PREVIEW_PADDING_WIDTH) * getResources().getDisplayMetrics().density);
					viewHeight = (int)((PREVIEW_SMALL_HEIGHT - PREVIEW_PADDING_HEIGHT) * getResources().getDisplayMetrics().density);
				}
			}
			
			
		}
		
		// wide mode 확인후 변경
		if (AirVoipVideoManager.getIsLandscapeMode() ^ oldWideScreenMode) {
			int tempSize = frameWidth;
			frameWidth = frameHeight;
			frameHeight= tempSize;
			
			tempSize = viewWidth;
			viewWidth = viewHeight;
			viewHeight= tempSize;
		}
		
		// The outer frame, the inner layout and the placeholder surface get matching sizes, so
		// switching the camera on or off does not resize the box.
		ViewGroup.LayoutParams params = mSmallCameraLayoutFrame.getLayoutParams();
		params.width = frameWidth;
		params.height = frameHeight;
		mSmallCameraLayoutFrame.setLayoutParams(params);
		
		params = mSmallCameraLayout.getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		mSmallCameraLayout.setLayoutParams(params);
		
		params = mCameraPreviewDummy.getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		mCameraPreviewDummy.setLayoutParams(params);
		
	}
	
	public void onUpdateTimer(int time) {
		if (!bRefresh) {
			
			strTimer.setLength(0);
			// Hours appear only from 3600 seconds up and are not zero-padded. For example, 3725
			// gives "1:02:05" and 65 gives "01:05".
			if (time >= 3600) {
				strTimer.append(String.format("%d", time / 3600));
				strTimer.append(":");
				time %= 3600; 
			}
			
			strTimer.append(String.format("%02d",time / 60));
			strTimer.append(":");
			strTimer.append(String.format("%02d",time % 60));
			
			setStatusTextView(strTimer.toString());
		}
	}
	
	private void updateVoiceModeStatus(boolean isEnabled, boolean isSelected) {
		// A disabled button is always unselected and uses the plain drawable for the current
		// orientation.
		if (isEnabled) {
			mVoiceMode.setEnabled(true);
			mVoiceMode.setSelected(isSelected);
			if (isSelected) {
				if (AirVoipVideoManager.getIsLandscapeMode()) {
					mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice_select_land);
				} else {
					mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice_select);
				}
			} else {
				if (AirVoipVideoManager.getIsLandscapeMode()) {
					mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice_land);
				} else {
					mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice);
				}
			}
		} else {
			mVoiceMode.setEnabled(false);
			mVoiceMode.setSelected(false);
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice_land);
			} else {
				mVoiceModeBtn.setBackgroundResource(R.drawable.voip_selector_btn_video_call_voice);
			}
		}
	}
	
	private void updateHoldModeStatus(boolean isEnabled, boolean isSelected) {
		// A disabled button is always unselected.
		if (isEnabled) {
			mHoldMode.setEnabled(true);
			mHoldMode.setSelected(isSelected);
		} else {
			mHoldMode.setEnabled(false);
			mHoldMode.setSelected(false);
		}
	}
	
	private void updateCameraModeStatus(boolean isEnabled, boolean isSelected) {
		// A disabled button is always unselected.
		if (isEnabled) {
			mCameraMode.setEnabled(true);
			mCameraMode.setSelected(isSelected);
		} else {
			mCameraMode.setEnabled(false);
			mCameraMode.setSelected(false);
		}
	}
	
	private void doEndVideoRequest(boolean bPopupUI) {
		// 초기화
		updateVoiceModeStatus(false, false);
		updateCameraModeStatus(false, false);
		updateHoldModeStatus(false, false);
		
		// 레이아웃변경
		mSmallCameraLayoutFrame.setVisibility(FrameLayout.GONE);
		
		if (bPopupUI) {
			showChgModePopup(true, getResources().getString(R.string.voip20_msg_chg_mode_voice));
		}
		
		AirVoipCallManager.requestVideoQuit();
		
		// The preview is detached only if it was attached, which happens while the camera is on.
		if (AirVoipVideoManager.getIsCameraOn()) {
			mSmallCameraLayout.removeAllViews();
		}
		
		// The end finishes two seconds later through the handler. After doEndVideoCall has run,
		// the handler is null, so no second end is scheduled.
		if(doEndVideoDelayHandler!=null)
			doEndVideoDelayHandler.sendEmptyMessageDelayed(0, 2000);
	}
	
	/**
	 * Carries the delayed end. onDestroy and doEndVideoCall remove its pending message.
	 */
	private Handler doEndVideoDelayHandler = new Handler() {
		public void handleMessage(Message msg) {
			doEndVideoCall(true, true);
			super.handleMessage(msg);
		}
	};
	
	private void doEndVideoCall(boolean sendQuitMessage, boolean bSwitch) {
		// Nulling the handler blocks any later scheduling from doEndVideoRequest, and it makes
		// onDestroy skip its cleanup.
		if(doEndVideoDelayHandler!=null){
			doEndVideoDelayHandler.removeMessages(0);
			doEndVideoDelayHandler = null;
		}
		
		// 초기화
		updateVoiceModeStatus(false, false);
		updateCameraModeStatus(false, false);
		updateHoldModeStatus(false, false);
		
		// bSwitch is passed to the manager; the timer and hangup paths pass false, and the
		// video-end paths pass true.
		AirVoipCallManager.requestVideoEndCall(this, bSwitch);
		
		finish();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// In exit-isolate mode the task moves to the back before the activity finishes.
			case (EXIT_CALL_MSG):
				if (AirLaunchManager.getInstance().isExitIsolateMode()) {
					moveTaskToBack(true); 
				}
				doEndVideoCall(false, false);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	private void setVisibleStatusTextView(boolean bShow) {
		// Uses the field that matches the current orientation; the other field may be null or
		// belong to an earlier layout.
		if (AirVoipVideoManager.getIsLandscapeMode()) {
			if (bShow) {
				mStatusVerticalTextView.setVisibility(View.VISIBLE);
			} else {
				mStatusVerticalTextView.setVisibility(View.GONE);
			}
		} else {
			if (bShow) {
				mStatusTextView.setVisibility(View.VISIBLE);
			} else {
				mStatusTextView.setVisibility(View.GONE);
			}
		}
	}
	private void setStatusTextView(String msg) {
		// Writes to the status field that matches the current orientation, as initView assigned
		// it.
		if (AirVoipVideoManager.getIsLandscapeMode()) {
			mStatusVerticalTextView.setText(msg);
		} else {
			mStatusTextView.setText(msg);
		}
	}
	
	private void showChgModePopup(boolean bShow, String msg) {
		// msg is read only when the popup is shown; a hide call may pass null.
		if (bShow) {
			if (AirVoipVideoManager.getIsLandscapeMode()) {
				mChgModeVerticalTextView.setText(msg);
			} else {
				mChgModeTextView.setText(msg);
			}
			mChgModePopup.setVisibility(View.VISIBLE);
		} else {
			mChgModePopup.setVisibility(View.GONE);
		}
	}

	private void activityCloseAndRecoveryPreviousActivity() {
		// If this activity is the task root, MainActivity is started with CLEAR_TOP so that
		// finishing does not leave an empty task. The activity finishes in either case.
		if (isTaskRoot()) {
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
		}
		finish();
	}
}
