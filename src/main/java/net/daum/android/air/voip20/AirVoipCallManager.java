/*
 * Tracks one VoIP voice call, with an optional video layer, for the whole process and drives it
 * through mVoIPJNIWrapper native calls. Static request methods check bInitialized, lock the
 * singleton, update its fields and start native work on AsyncTask threads. Events return through
 * eventCallback, whose on* handlers move currentCallState from WAIT through PROBE or REGIST, then
 * DIAL or RING, to CALL, HOLD and HANGUP, all under eventCallbackLockObject. An incoming call that
 * finds the line busy is parked in one candidate slot with an expiry time and retried when a
 * cellular call ends or the current call hangs up. initialize must run first; until then most
 * methods return defaults.
 */
package net.daum.android.air.voip20;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.call_v2.VoipPopup3gAlarmActivity;
import net.daum.android.air.activity.call_v2.VoipVoiceCallActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.task.WasProfilePhotoDownloadTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.VoipAuthDao;
import net.daum.android.air.voip20.audio.AirAudioModeManager;
import net.daum.android.air.voip20.video.AirVideoCamera;
import net.daum.android.air.voip20.video.AirVideoPreview;

import org.json.JSONObject;

public class AirVoipCallManager {

	
	private static final boolean DBG_LOG = false;
	private static final boolean TR_LOG = false;
	
	private static final String TAG = AirVoipCallManager.class.getSimpleName();
	private static final String FILTER = "TEST";	// DEBUG
	private static final String FILTER_FLOW = "FLOW";
	
	private static final int CALL_TIMER_DELAY = 10;
	/**
	 * Both branches of the DBG_LOG choice give 1000 ms, so once a call connects the timer fires
	 * after CALL_TIMER_DELAY (10 ms) and then once per second.
	 */
	private static final int CALL_TIMER_INTERVAL = (DBG_LOG == true)?( 1*1000):(1*1000);
	
	/**
	 * Retry windows for a parked incoming call, added to the current time by pushCallCandidate.
	 * The VoIP value applies when the blocker is another VoIP call, which onHangup retries. The
	 * mobile value applies when a cellular call holds the line, which CallStateListener retries on
	 * idle.
	 */
	private static final int CANDIDATE_CALL_VALIDATE_TIME_VOIP 		= 5*1000;	// 5s
	private static final int CANDIDATE_CALL_VALIDATE_TIME_MOBILE 	= 30*1000;	// 30s
	
	
	
	static {
        // Runs once when the class is first loaded, so any use of this class, even a plain getter,
        // calls mVoIPJNIWrapper.init() before initialize has run.
        mVoIPJNIWrapper.init();
    }
	
	
	/**
	 * Direction is a boolean: true means this device places the call. requestCall passes its
	 * callingMe flag straight into setCurrentCallMode, so these two values must stay true and
	 * false.
	 */
	public static final boolean CALL_MODE_SEND = true;
	public static final boolean CALL_MODE_RECEIVE = false;
	
	public static final int CALL_TYPE_RECEIVE_VOICE = 1;	// Active voice call receive from app.
	public static final int CALL_TYPE_SEND_VOICE = 2;	// Active voice call send from app.
	public static final int CALL_TYPE_SEND_VIDEO = 3;		// Active video call send from app.
	
	/**
	 * setCurrentCallState accepts only the values 0 to 9. The video values 20 and 21 go into the
	 * separate currentVideoCallState through setCurrentVideoCallState, so the voice call and its
	 * video layer are tracked independently.
	 */
	public static final int CALL_STATE_WAIT = 0;		// Voip is passive.
	public static final int CALL_STATE_READY = 1;		// Voip preparing from call request.
	public static final int CALL_STATE_PROBE = 2;		// Ready to voip before call.
	public static final int CALL_STATE_INVITE = 3;		// Invite before ringing.
	public static final int CALL_STATE_REGIST = 4;		// Sending regist from was.
	public static final int CALL_STATE_DIAL = 5;			// Dialing from remote peer.
	public static final int CALL_STATE_RING = 6;			// Ringing from remote peer.
	public static final int CALL_STATE_CALL = 7;			// Voice call started.
	public static final int CALL_STATE_HOLD = 8;			// Voice call hold.
	public static final int CALL_STATE_HANGUP = 9;		// Hangup requested.
	public static final int CALL_STATE_VIDEO_WAIT = 20;	// Ready to video call.
	public static final int CALL_STATE_VIDEO_CALL = 21;	// Video call started.

	
	/**
	 * Event ids handled by eventCallback. EVENT_NULL, EVENT_REGIST and any id without a case fall
	 * through the switch and are ignored.
	 */
	public static final int EVENT_NULL = 0;
	public static final int EVENT_PROBE = 1;
	public static final int EVENT_INVITE= 2; 			// receive invite result from remote
	public static final int EVENT_REGIST = 3;
	public static final int EVENT_DIALING = 4;
	public static final int EVENT_RINGING = 5;
	public static final int EVENT_CALL = 6;
	public static final int EVENT_HANGUP = 7;
	public static final int EVENT_FAIL = 8;
	public static final int EVENT_PLAY = 11;
	public static final int EVENT_HOLD = 12;
	public static final int EVENT_VIDEO_ON = 21;
	public static final int EVENT_VIDEO_SWITCH = 22;
	public static final int EVENT_VIDEO_OFF = 23;
	public static final int EVENT_VIDEO_END = 24;
	public static final int EVENT_VIDEO_NOT_SUPPORT = 25;
	
	/**
	 * Result codes carried in eventCallback's state argument and read by onInvite. OK continues
	 * the call. OLDVERSION shows AirErrorManager's stored message. FAIL shows the generic
	 * network-error text, and any other code, such as FAIL_MSG, shows the stored message.
	 */
	public static final int EVENT_STATE_FAIL = 0;
	public static final int EVENT_STATE_FAIL_MSG = 1;
	public static final int EVENT_STATE_OK = 2;
	public static final int EVENT_STATE_OLDVERSION = 3;
	
	
	/**
	 * Match the raw ConnectivityManager types that processCall stores: TYPE_MOBILE is 0 and
	 * TYPE_WIFI is 1.
	 */
	public static final int NETWORK_TYPE_MOBILE = 0;
	public static final int NETWORK_TYPE_WIFI = 1;

	/**
	 * Pending UI broadcast kind, stored together with a state code through
	 * setCurrentUIBroadcastQueue and reset to NONE with code 0 by initCallStateValues.
	 */
	public static final int CALL_UI_BROADCAST_NONE = 0;
	public static final int CALL_UI_BROADCAST_DIAL = 1;			// Dial
	public static final int CALL_UI_BROADCAST_CALL = 2;			// Call
	public static final int CALL_UI_BROADCAST_HANGUP = 3;		// Hangup
	public static final int CALL_UI_BROADCAST_PRE_HANGUP = 4;	// Pre-Hangup
	public static final int CALL_UI_BROADCAST_VIDEO_END = 5;	// Video End
	public static final int CALL_UI_BROADCAST_VIDEO_CLOSE = 6;	// Video Hold
	
	public static final int CALL_UI_STATE_NONE = 0;					// Wait
	public static final int CALL_UI_STATE_RECEIVE = 1;				// Popup(Receive)
	public static final int CALL_UI_STATE_VOICE = 2;				// Voice call
	public static final int CALL_UI_STATE_VIDEO = 3;				// Video call

	public static final int CALL_UI_FLOW_NONE = 0;					// Initial
	public static final int CALL_UI_FLOW_REQUESTED = 1;				// Requeset and Message check
	public static final int CALL_UI_FLOW_VISIBLE = 2;				// Ui is visible
	
	public static final int NETWORK_QUALITY_REFRESH_GAP = 5;
	public static final int NETWORK_QUALITY_MIDDLE_DIV = 75;
	
	/**
	 * Singleton made by initialize and dropped by unInitialize. Static methods dereference it only
	 * after checking bInitialized, so the flag and this field must change together.
	 */
	private static AirVoipCallManager instance = null;
	
	private Context mContext;
	/**
	 * Tick counter for the connected-call timer. requestStartCallTimer resets it to 0 and
	 * MyTimerTask adds 1 per 1000 ms tick, so after one minute of talk the broadcast value is 60.
	 */
	private int mConnectMinute;
	
	private static boolean bInitialized = false;
	
	/**
	 * onHangup sets this to true once it has run its teardown, so later hangup events for the same
	 * call return early. initCallStateValues sets it to false for each new call. requestDenyCall
	 * also reads it to avoid marking an already torn-down call as HANGUP.
	 */
	private boolean currentCallHangupOk = true;
	private int currentCallState = CALL_STATE_WAIT;			// CALL_STATE
	private int currentVideoCallState = CALL_STATE_VIDEO_WAIT;		// CALL_STATE
	private int currentCallType = CALL_TYPE_SEND_VOICE;	// CALL_TYPE
	private boolean currentCallMode = CALL_MODE_SEND;		// CALL_MODE
	private boolean currentVideoCallMode = CALL_MODE_SEND;		// CALL_MODE
	private String currentTargetPkKey = null;
	private String currentTargetName = null;
	private int currentNetworkType = NETWORK_TYPE_MOBILE;
	
	/**
	 * Start is stamped in processCall and the difference is taken in onHangup. getCallLapTime
	 * divides by 1000 with integer division, so 65,400 ms reports 65.
	 */
	private long currentCallLapTimeStart = 0;
	private long currentCallLapTime = 0;
	private int currentUIState = CALL_UI_STATE_NONE;
	private int currentUIFlow = CALL_UI_FLOW_NONE;
	private int currentBroadcastQueue = CALL_UI_BROADCAST_NONE;
	private int currentBroadcastQueueCode = 0;
	/**
	 * holdMode is this side's own hold. targetHoldMode is the peer's hold, reported by onHold and
	 * onPlay. The call stays in CALL_STATE_HOLD while either one is set. videoSpeakerMoode keeps
	 * the speaker mode from before video started so it can be restored.
	 */
	private boolean speakerMode;
	private boolean holdMode;
	private boolean targetHoldMode;
	private boolean videoSpeakerMoode;
	
	/**
	 * speakModeProcessing, set under speakerLockObject, stops a second speaker switch from being
	 * queued while one runs. eventCallbackLockObject serializes the event handlers separately from
	 * the instance monitor that the request methods take.
	 */
	private boolean speakModeProcessing;
	private Object speakerLockObject;
	private Object eventCallbackLockObject;
	
	/**
	 * The user key that forms the first half of every login auth string, "key:channel". It is also
	 * persisted to preferences by setCallerUserInfo.
	 */
	private String callerUserInfo;
	/**
	 * Server address used for outgoing calls. doProbe reads it and copies it into the calling
	 * fields.
	 */
	private String callerServerIp;
	private String callerServerPort;
	
	/**
	 * Server, channel and message type of an incoming call. requestReceiveCall copies them from
	 * the candidate fields, and doRegist reads them.
	 */
	private String receiverServerIp;
	private String receiverServerPort;
	private String receiverChannelInfo;
	private String receiverMsgType;
	/**
	 * Address and channel of the call now in progress, filled by doProbe or doRegist. The channel
	 * forms the second half of the login auth in doProbe and doResume.
	 */
	private String callingServerIp;
	private String callingServerPort;
	private String callingChannelInfo;
	
	/**
	 * The single parked incoming call. A newer push overwrites an older one, and candidatePushTime
	 * decides whether it is still valid.
	 */
	private String candidatePn;
	private String candidatePkKey;
	private String candidateServerIp;
	private String candidateServerPort;
	private String candidateChannelInfo;
	private String candidateMsgType;
	
	private Timer timer = null;
	private TimerTask myTask = null;
	/**
	 * Expiry time in ms for the parked call. 0 means none, because any current time is greater.
	 * For example, a push at 1,000,000 while a cellular call is active gives 1,030,000.
	 */
	private long candidatePushTime = 0;
	
	/**
	 * Non-null exactly while usePhoneListener has registered it with TelephonyManager. The null
	 * checks in usePhoneListener use it to make repeated enable or disable calls do nothing.
	 */
	private CallStateListener phoneStateListener = null;
    
	
    /**
     * Creates the singleton and its two lock objects, then initializes the flow, audio, video,
     * parameter and color-ring managers. Repeated calls do nothing until unInitialize clears the
     * flag. The given context is kept for all later system-service lookups and activity starts.
     */
    public static void initialize(Context context) {
		
		if (bInitialized == false) {
			instance = new AirVoipCallManager();
			instance.mContext = context;
			instance.speakerLockObject = new Object();
			instance.eventCallbackLockObject = new Object();
			
			AirVoipFlowManager.initialize(context);
			AirVoipAudioManager.initialize(context);
			AirVoipVideoManager.initialize(context);
			AirVoipCallParameter.initialize(context);
			AirVoipColorRingManager.initialize(context);
			
			bInitialized = true;
		}
	}
    
	/**
	 * Clears the flag before nulling instance, so static calls made meanwhile take their default
	 * branch. Only the flow, audio and video managers are uninitialized here.
	 */
	public static void unInitialize() {
		if (bInitialized == true) {
			bInitialized = false;
			
			AirVoipFlowManager.unInitialize();
			AirVoipAudioManager.unInitialize();
			AirVoipVideoManager.unInitialize();
			
			instance = null;
		}
	}
	
	/**
	 * Both branches post to the application's main handler, so the listener is created, registered
	 * and removed on the main thread whatever thread calls this. The runnable reads instance when
	 * it runs, not when it was posted.
	 */
	public static void usePhoneListener(boolean use) {
		if (bInitialized == false)
			return;
		
		if (use == true) {
			
			// UI Thread
			AirApplication.getInstance().getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if (instance.phoneStateListener == null) {
						instance.phoneStateListener = new CallStateListener();
						
						TelephonyManager telephonyManager = (TelephonyManager)instance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
						telephonyManager.listen(instance.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					}
				}
			});
			
		} else {
			
			// UI Thread
			AirApplication.getInstance().getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if (instance.phoneStateListener != null) {
						TelephonyManager telephonyManager = (TelephonyManager)instance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
						telephonyManager.listen(instance.phoneStateListener, PhoneStateListener.LISTEN_NONE);
						
						instance.phoneStateListener = null;
					}
				}
			});
		}
	}
	
	/**
	 * Links cellular call state to VoIP. When the phone goes idle and no VoIP call runs, the
	 * parked candidate is retried. Any other state (ringing or off-hook) during a VoIP call ends
	 * that call with the interrupt code.
	 */
	public static class CallStateListener extends PhoneStateListener {

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {                
	        super.onCallStateChanged(state, incomingNumber);

	        if (state == TelephonyManager.CALL_STATE_IDLE) {
	        	// Mobile call finished : run the waiting voip call.
	        	if (getIsCallProcessing() == false) {
	        		requestReceiveCallCandidate();
	        	}
	        } else {
	        	if  (getIsCallProcessing()) {
	        		// The interrupt code makes requestEndCall, in CALL state, start the end alarm
	        		// with false instead of true. The UI is then told about a normal hangup.
	        		requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_INTERRUPT);
	        		AirVoipFlowManager.requestUIBroadcastHangupStateInternal(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL);
				}
	        }
	    }
	}	
	

	// ========================================
	// Stauts & Information
	// ========================================
	
	public static void initCallStateValues() {
		// Resets the per-call flags and state to idle defaults at the start of processCall.
		// Target, server, candidate and lap fields are left for the caller to overwrite. Clearing
		// the hangup flag lets onHangup run once for the new call, and clearing AirErrorManager
		// keeps onFail from matching an error code left by a previous call.
		if (bInitialized == false)
			return;
		
		instance.currentCallState = CALL_STATE_WAIT;
		instance.currentVideoCallState = CALL_STATE_VIDEO_WAIT;
		instance.currentCallMode = CALL_MODE_SEND;
		instance.currentCallType = CALL_TYPE_SEND_VOICE;
		instance.currentVideoCallMode = CALL_MODE_SEND;
		
		instance.currentUIState = CALL_UI_STATE_NONE;
		instance.currentUIFlow = CALL_UI_FLOW_NONE;
		instance.currentBroadcastQueue = CALL_UI_BROADCAST_NONE;
		instance.currentBroadcastQueueCode = 0;
		instance.speakerMode = false;
		instance.holdMode = false;
		instance.targetHoldMode = false;
		instance.videoSpeakerMoode = false;
		
		instance.speakModeProcessing = false;
		
		setCurrentCallHangupState(false);
		AirErrorManager.clearError();		// For error of progressing state
	}
	
	/**
	 * Returns true before initialize, so callers treat an uninitialized manager as already hung
	 * up.
	 */
	public static boolean getCurrentCallHangupState() {
		if (bInitialized == false)
			return true;
		
		return instance.currentCallHangupOk;
	}
	
	public static void setCurrentCallHangupState(boolean set) {
		if (bInitialized == false)
			return;
		
		instance.currentCallHangupOk = set;
	}

	public static int getCurrentCallState() {
		if (bInitialized == false)
			return CALL_STATE_WAIT;
		
		return instance.currentCallState;
	}
	
	/**
	 * Any state other than WAIT counts, including READY while setup runs and HANGUP while teardown
	 * is pending.
	 */
	public static boolean getIsCallProcessing() {
		if (bInitialized == false)
			return false;

		if (instance.currentCallState != CALL_STATE_WAIT) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Relies on getIsCallProcessing for the bInitialized check before it reads instance. PROBE,
	 * INVITE and REGIST count only for outgoing calls. RING is not listed, so a ringing incoming
	 * call returns false, while DIAL, CALL and HOLD return true.
	 */
	public static boolean getIsVoipConnectedWithUIVisible() {
		
		if (getIsCallProcessing()) {
			switch (instance.currentCallState) {
				case CALL_STATE_PROBE:
				case CALL_STATE_INVITE:
				case CALL_STATE_REGIST:
					
					// 발신의 경우만이다.
					if (instance.currentCallMode == CALL_MODE_SEND) {
						return true;
					}
					
					break;

				case CALL_STATE_DIAL:
				case CALL_STATE_CALL:
				case CALL_STATE_HOLD:
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * CALL or HOLD. requestSpeakerOnInternal uses this to pick the speaker-routing method.
	 */
	public static boolean getIsCallTalking() {
		if (bInitialized == false)
			return false;
		
		return (instance.currentCallState == CALL_STATE_CALL || instance.currentCallState == CALL_STATE_HOLD);
	}
	
	
	
	/**
	 * True once the remote side is involved: DIAL, RING, CALL or HOLD.
	 */
	public static boolean getIsCallActive() {
		if (bInitialized == false)
			return false;
		
		switch (instance.currentCallState) {
			case CALL_STATE_DIAL:
			case CALL_STATE_RING:
			case CALL_STATE_CALL:
			case CALL_STATE_HOLD:
				return true;
		}

		return false;
	}
	
	/**
	 * Whitelist of the voice states. A video state or an unknown value returns false and leaves
	 * currentCallState unchanged.
	 */
	public static boolean setCurrentCallState(int state) {
		if (bInitialized == false)
			return false;
		
		switch (state) {
			case CALL_STATE_WAIT:
			case	CALL_STATE_READY:
			case CALL_STATE_PROBE:
			case CALL_STATE_INVITE:
			case CALL_STATE_REGIST:
			case CALL_STATE_DIAL:
			case CALL_STATE_RING:
			case CALL_STATE_CALL:
			case CALL_STATE_HOLD:
			case CALL_STATE_HANGUP:
				instance.currentCallState = state;
				return true;
				
			default:
				return false;
		}
	}
	
	public static int getCurrentVideoCallState() {
		if (bInitialized == false)
			return CALL_STATE_VIDEO_WAIT;
		
		return instance.currentVideoCallState;
	}
	
	/**
	 * Accepts only VIDEO_WAIT and VIDEO_CALL and returns false for anything else.
	 */
	public static boolean setCurrentVideoCallState(int state) {
		if (bInitialized == false)
			return false;
		
		switch (state) {
			case CALL_STATE_VIDEO_WAIT:
			case CALL_STATE_VIDEO_CALL:
				instance.currentVideoCallState = state;
				return true;
				
			default:
				return false;
		}
	}
	
	public static boolean getIsCallVideoTalking() {
		if (bInitialized == false)
			return false;
		
		return (instance.currentVideoCallState == CALL_STATE_VIDEO_CALL);
	}

	
	public static boolean getCurrentCallMode() {
		if (bInitialized == false)
			return CALL_MODE_SEND;
		
		return instance.currentCallMode;
	}
	
	public static boolean setCurrentCallMode(boolean mode) {
		if (bInitialized == false)
			return false;

		instance.currentCallMode = mode;
		return true;
	}
	
	public static int getCurrentCallType() {
		if (bInitialized == false)
			return CALL_TYPE_SEND_VOICE;
		
		return instance.currentCallType;
	}
	
	public static boolean setCurrentCallType(int type) {
		if (bInitialized == false)
			return false;

		instance.currentCallType = type;
		return true;
	}
	
	public static boolean getCurrentVideoCallMode() {
		if (bInitialized == false)
			return CALL_MODE_SEND;
		
		return instance.currentVideoCallMode;
	}
	
	public static boolean setCurrentVideoCallMode(boolean mode) {
		if (bInitialized == false)
			return false;

		instance.currentVideoCallMode = mode;
		return true;
	}
	
	
	public static String getTargetPkKey() {
		if (bInitialized == false)
			return null;

		return instance.currentTargetPkKey;
	}
	
	/**
	 * Also resolves the display name from AirUserManager's list. A key with no entry gets the
	 * localized unknown-user string, so a caller who is not in the list still has a name on the
	 * call screen.
	 */
	public static boolean setTargetPkKey(String pkKey, String pn) {
		if (bInitialized == false)
			return false;
		
		instance.currentTargetPkKey = pkKey;
		
		// Safe : Sync field
		AirUser people = AirUserManager.getInstance().getMyPeople(pkKey);
		if (people == null) {
			setTargetName(instance.mContext.getResources().getString(R.string.unknown_user));
		} else {
			setTargetName(people.getName());
		}

		return true;
	}
	
	public static String getTargetName() {
		if (bInitialized == false)
			return null;
		
		return instance.currentTargetName;
	}
	
	public static boolean setTargetName(String name) {
		if (bInitialized == false)
			return false;
		
		instance.currentTargetName = name;
		return true;
	}

	
	public static int getCurrentNetworkType() {
		if (bInitialized == false)
			return NETWORK_TYPE_MOBILE;

		return instance.currentNetworkType;
	}
	
	public static boolean setCurrentNetworkType(int type) {
		if (bInitialized == false)
			return false;
		
		instance.currentNetworkType = type;
		return true;
	}
	
	public static void setCallLapTimeStart() {
		if (bInitialized == false)
			return;
		
		instance.currentCallLapTimeStart = System.currentTimeMillis();
	}
	
	public static void setCallLapTimeEnd() {
		if (bInitialized == false)
			return;
		
		instance.currentCallLapTime = (System.currentTimeMillis() - instance.currentCallLapTimeStart);
	}
	
	public static long getCallLapTime() {
		if (bInitialized == false)
			return 0;
		
		// Whole seconds of the last finished call. The value is measured from processCall to
		// onHangup, so it includes setup and ringing time.
		return (instance.currentCallLapTime / 1000);
	}
	
	/**
	 * Keeps the key in memory and in preferences, so getCallerUserInfo can recover it when the
	 * field is empty.
	 */
	public static boolean setCallerUserInfo(String info) {
		if (bInitialized == false)
			return false;

		instance.callerUserInfo = info;
		
		AirPreferenceManager.getInstance().setVoipUserKey(info);
		
		return true;
	}
	
	/**
	 * An empty in-memory key falls back to the preference copy written by setCallerUserInfo.
	 */
	public static String getCallerUserInfo() {
		if (bInitialized == false)
			return null;
		
		// Safe : User Key is null. Temp Method
		if (ValidationUtils.isEmpty(instance.callerUserInfo)) {
			return AirPreferenceManager.getInstance().getVoipUserKey();
		}

		return instance.callerUserInfo;
	}
	
	public static boolean setCallerInfo(String ip, String port) {
		if (bInitialized == false)
			return false;

		instance.callerServerIp = ip;
		instance.callerServerPort = port;
		return true;
	}
	
	public static String getCallerServerIp() {
		if (bInitialized == false)
			return null;
		
		return instance.callerServerIp;
	}
	
	public static String getCallerServerPort() {
		if (bInitialized == false)
			return null;
		
		return instance.callerServerPort;
	}

	/**
	 * Called by requestReceiveCall just before requestCall, so doRegist sees the address of the
	 * call being accepted.
	 */
	public static boolean setReceiverInfo(String ip, String port, String channel, String msgType) {
		if (bInitialized == false)
			return false;

		instance.receiverServerIp = ip;
		instance.receiverServerPort = port;
		instance.receiverChannelInfo = channel;
		instance.receiverMsgType = msgType;
		
		return true;
	}
	
	public static String getReceiverServerIp() {
		if (bInitialized == false)
			return null;
		
		return instance.receiverServerIp;
	}
	
	public static String getReceiverServerPort() {
		if (bInitialized == false)
			return null;
		
		return instance.receiverServerPort;
	}
	
	public static String getReceiverChannelInfo() {
		if (bInitialized == false)
			return null;
		
		return instance.receiverChannelInfo;
	}
	
	public static String getReceiverMsgType() {
		if (bInitialized == false)
			return null;
		
		return instance.receiverMsgType;
	}
	
	// CallingXXX : Current call info
	// Used call judge (outgoing, wifi, mobile)
	
	public static boolean setCallingServerInfo(String ip, String port) {
		if (bInitialized == false)
			return false;

		instance.callingServerIp = ip;
		instance.callingServerPort = port;
		return true;
	}
	
	public static boolean setCallingChannelInfo(String channel) {
		if (bInitialized == false)
			return false;
		
		instance.callingChannelInfo = channel;
		return true;
	}
	
	public static String getCallingServerIp() {
		if (bInitialized == false)
			return null;
		
		return instance.callingServerIp;
	}
	
	public static String getCallingServerPort() {
		if (bInitialized == false)
			return null;
		
		return instance.callingServerPort;
	}
	
	public static String getCallingChannelInfo() {
		if (bInitialized == false)
			return null;
		
		return instance.callingChannelInfo;
	}

	public static boolean setCurrentUIState(int uiType) {
		if (bInitialized == false)
			return false;

		instance.currentUIState = uiType;
		return true;
	}
	
	public static int getCurrentUIState() {
		if (bInitialized == false)
			return CALL_UI_STATE_NONE;

		return instance.currentUIState;
	}
	
	public static boolean setCurrentUIFlow(int flow) {
		if (bInitialized == false)
			return false;

		instance.currentUIFlow = flow;
		return true;
	}
	
	public static int getCurrentUIFlow() {
		if (bInitialized == false)
			return CALL_UI_FLOW_NONE;

		return instance.currentUIFlow;
	}
	
	/**
	 * Stores the broadcast kind and its code as a pair; getCurrentUIBroadcastQueue and
	 * getCurrentUIBroadcastQueueCode read them back separately.
	 */
	public static boolean setCurrentUIBroadcastQueue(int broadcast, int stateCode) {
		if (bInitialized == false)
			return false;

		instance.currentBroadcastQueue = broadcast;
		instance.currentBroadcastQueueCode = stateCode;
		return true;
	}
	
	public static int getCurrentUIBroadcastQueue() {
		if (bInitialized == false)
			return CALL_UI_BROADCAST_NONE;

		return instance.currentBroadcastQueue;
	}
	
	public static int getCurrentUIBroadcastQueueCode() {
		if (bInitialized == false)
			return 0;

		return instance.currentBroadcastQueueCode;
	}
	
	/**
	 * Private on purpose: only requestSpeakerOnInternal updates it, after the audio route has been
	 * changed, so getSpeakerMode reports what was applied.
	 */
	private static boolean setSpeakerMode(boolean mode) {
		if (bInitialized == false)
			return false;

		instance.speakerMode = mode;
		return true;
	}
	
	public static boolean getSpeakerMode() {
		if (bInitialized == false)
			return false;
		
		return instance.speakerMode;
	}
	
	/**
	 * Changed only by requestHoldOn, in step with the native hold request.
	 */
	private static boolean setHoldMode(boolean mode) {
		if (bInitialized == false)
			return false;

		instance.holdMode = mode;
		return true;
	}
	
	public static boolean getHoldMode() {
		if (bInitialized == false)
			return false;
		
		return instance.holdMode;
	}	
	
	/**
	 * Changed only by the onHold and onPlay event handlers.
	 */
	private static boolean setTargetHoldMode(boolean mode) {
		if (bInitialized == false)
			return false;

		instance.targetHoldMode = mode;
		return true;
	}
	
	public static boolean getTargetHoldMode() {
		if (bInitialized == false)
			return false;
		
		return instance.targetHoldMode;
	}	
	
	
	
	// ========================================
	// VoipCall process
	// ========================================
	
	public static void requestReceiveCallWithLogin(String pkKey, String channel, String ip, String port) {
		// Incoming call learned at login. The data is placed in the candidate slot and tried with
		// enableCandidate false, so if the line is busy the call is dropped instead of parked.
		if (bInitialized == false)
			return;
		synchronized (instance) {
			setCandidateInfo(pkKey, ip, port, channel, "C", null);
			requestReceiveCall(false);
		}
	}
	
	public static void requestReceiveCallGCM(String gcmMessage) {
		if (bInitialized == false)
			return;
		synchronized (instance) {
			try {
				// The JSON is taken from the first '{' of the push text. If there is none, indexOf
				// gives -1 and substring throws, and the catch below ends the method with nothing
				// done, as it does for malformed JSON.
				JSONObject jsonObject = new JSONObject(gcmMessage.substring(gcmMessage.indexOf("{")));
				String channel = JsonUtil.getString(jsonObject, "vCh");
				String ip = JsonUtil.getString(jsonObject, "vrsIp");
				String port = JsonUtil.getString(jsonObject, "vPort");
				String pkKey = JsonUtil.getString(jsonObject, "t");
				
				// All four fields are required. A message missing any of them is ignored, and the
				// retryable request below is only made for complete data.
				if (ValidationUtils.isEmpty(ip) || ValidationUtils.isEmpty(port) || ValidationUtils.isEmpty(channel) || ValidationUtils.isEmpty(pkKey)) {
					return;
				}
				
				setCandidateInfo(pkKey, ip, port, channel, "P", null);
				requestReceiveCall(true);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Returns true when the message was handled or is not a voice-call start (a status other than
	 * "voipStart"). Returns false when required fields are missing or parsing fails, so the caller
	 * can tell the two apart.
	 */
	public static boolean requestReceiveCallDaumOn(String message) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			try {
				JSONObject jsonObject = new JSONObject(message.substring(message.indexOf("{")));
				String channel = JsonUtil.getString(jsonObject, "vrsChannelInfo");
				String ip = JsonUtil.getString(jsonObject, "vrsServerIp");
				String port = JsonUtil.getString(jsonObject, "vrsServerPort");
				String status = JsonUtil.getString(jsonObject, "vrsStatus");
				
				String pkKey;
				String pn;
				
				if (ValidationUtils.isEmpty(ip) || ValidationUtils.isEmpty(port) ||
						ValidationUtils.isEmpty(channel) || ValidationUtils.isEmpty(status)) {
					return false;
				}
				
				if (ValidationUtils.isSame(status, "voipStart") == false) {
					return true; // No voip
				}
				
				pkKey = JsonUtil.getString(jsonObject, "topic");
				if (ValidationUtils.isEmpty(pkKey)) {
					return false;
				}
				
				// fromPn is optional. A failure in reading it leaves pn null instead of rejecting
				// the call.
				try {
					pn = JsonUtil.getString(jsonObject, "fromPn");
				} catch (Exception e) {
					pn = null; // 값이 안넘어 왔을 때
				}
				
				setCandidateInfo(pkKey, ip, port, channel, "C", pn);
				requestReceiveCall(true);
				return true;
				
			} catch (Exception e) {
			}
			
			return false;
		}	
	}
	
	/**
	 * Tries the parked call once. popCallCandidate clears the expiry whether or not the slot was
	 * valid, and the retry passes enableCandidate false, so a line that is still busy drops it.
	 */
	public static void requestReceiveCallCandidate() {
		if (bInitialized == false)
			return;
		synchronized (instance) {
			if (instance.popCallCandidate()) {
				requestReceiveCall(false);
			}
		}
	}
	
	
	/**
	 * Works from the candidate fields, which the caller has just set or a push left. When the line
	 * is free, the receiver fields are filled and the call starts. When busy, a VoIP blocker gives
	 * a 5 s window; a cellular one gives 30 s and enables the phone listener whose idle event
	 * retries. Example: a push at 100,000 ms during a VoIP call expires at 105,000, so a hangup at
	 * 103,000 retries it but one at 106,000 does not.
	 */
	public static void requestReceiveCall(boolean enableCandidate) {
		if (bInitialized == false)
			return;
		
		synchronized (instance) {
			// Request info
			String pkKey = instance.candidatePkKey;
			String pn = instance.candidatePn;
			String ip = instance.candidateServerIp;
			String port = instance.candidateServerPort;
			String channel = instance.candidateChannelInfo;
			String msgType = instance.candidateMsgType;
			
			if (isOrigin3GCallUsing() || getIsCallProcessing()) {
				if (enableCandidate) {
					if (getIsCallProcessing()) {
						instance.pushCallCandidate(CANDIDATE_CALL_VALIDATE_TIME_VOIP);
					} else {
						instance.pushCallCandidate(CANDIDATE_CALL_VALIDATE_TIME_MOBILE);
						usePhoneListener(true);
					}
				}
				
			} else {
				setReceiverInfo(ip, port, channel, msgType);
				requestCall(pkKey, pn, CALL_TYPE_RECEIVE_VOICE);
			}
		}
	}
	
	/**
	 * Common entry for both directions. The only false result after initialize is a video call
	 * refused off Wi-Fi. Every other outcome returns true, including refusals that only show a
	 * popup.
	 */
	public static boolean requestCall(String pkKey, String pn, int callType) {
		if (bInitialized == false)
			return false;
		
		// Outgoing unless the type is the receive type; an unknown callType is treated as
		// outgoing.
		boolean callingMe = true;	// true : is calling me
		
		// Checl call type
		switch (callType) {
			case CALL_TYPE_RECEIVE_VOICE:
				callingMe = false;
				break;
			case CALL_TYPE_SEND_VOICE:
				callingMe = true;
				break;
			case CALL_TYPE_SEND_VIDEO:
				callingMe = true;
				
				// A null network passes this check without a popup; the null-network step further
				// down reports it instead.
				NetworkInfo connectedNetworkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo();
				if (connectedNetworkInfo != null && connectedNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					
					instance.showMessage(R.string.voip20_message_title_video, R.string.voip20_message_video_not_support, false);
					return false;
				}
				
				break;
		}
		
		synchronized (instance) {
			// Busy means a cellular call or any VoIP state other than WAIT.
			boolean bBusy = isOrigin3GCallUsing();
			if (bBusy == false) {
				if (getIsCallProcessing()) {
					bBusy = true;
					
					// 수신일 경우, or hangup or fail 에서 음성 수신을 날라올 수 있다.
					// 이때, 기존 발신한 통화를 종료한다.
					if (callingMe == true) {
						// An outgoing request while the previous call sits in HANGUP or REGIST
						// shows the busy popup. The inner check lets only REGIST through to a
						// native hangup, because HANGUP is already ending.
						if (instance.currentCallState == CALL_STATE_HANGUP
								|| instance.currentCallState == CALL_STATE_REGIST) {
							
							instance.showMessage(R.string.voip20_message_title, R.string.voip20_message_call_hangup_busy, false);
							
							if (instance.currentCallState != CALL_STATE_WAIT && instance.currentCallState != CALL_STATE_HANGUP) {
								setCurrentCallState(CALL_STATE_HANGUP);
								instance.doHangup(mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_NO_ANSWER);
							}
							return true;
						}
					}
				}
			}
			
			// 1. Busy
			if (bBusy) {
				
				// While busy, an outgoing request to the same target reopens the running call's
				// screen. If the call type changed, for example from voice to a video request, the
				// state is broadcast again. Another target gets the busy popup, and an incoming
				// request returns silently.
				if (callingMe) {
					if (ValidationUtils.isSame(pkKey, getTargetPkKey())) {
						
						// UI setting
						setCurrentUIState(CALL_UI_STATE_VOICE);
						setCurrentUIFlow(CALL_UI_FLOW_REQUESTED);
						
						int prevCallType = getCurrentCallType();
						if (prevCallType != callType) {
							setCurrentCallType(callType);
							AirVoipFlowManager.requestUIBroadcastCallState();		// Re-set
						}
						
						Intent intent = new Intent(instance.mContext, VoipVoiceCallActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						instance.mContext.startActivity(intent);
						
					} else {
						
						instance.showMessage(R.string.voip20_message_title, R.string.voip20_message_call_disable_busy, false);
					}
				}

				return true;
			}
			
			
			// 2. Check user key
			if (ValidationUtils.isEmpty(getCallerUserInfo())) {
				if (callingMe == true) {
					instance.showMessage(R.string.voip20_message_title, R.string.voip20_message_check_user_key_null, false);				
				}
				
				return true;
			}
			
			
			// 3. Mobile or Wifi
			NetworkInfo connectedNetworkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo();
			if (connectedNetworkInfo == null) {
				
				if (callingMe == true) {
					instance.showMessage(R.string.error_title_network, R.string.error_message_network, false);
				}
				
				return true;
			}
			
			
			// 4. Process call
			instance.processCall(pkKey, pn, callingMe, callType, connectedNetworkInfo);
			return true;
		}
	}
	
	/**
	 * initCallStateValues must run first because it resets state to WAIT before READY and the rest
	 * are set. Incoming calls go straight to registration, and their screen opens later from
	 * onRing.
	 */
	private void processCall(String pkKey, String pn, boolean callingMe, int callType, NetworkInfo connectedNetworkInfo) {
		
		// Initialize
		initCallStateValues();
		setCurrentCallState(CALL_STATE_READY);
		setCurrentCallMode(callingMe);
		setCurrentCallType(callType);
		
		setTargetPkKey(pkKey, pn);
		// Stores the raw ConnectivityManager type, so Wi-Fi gives 1 and mobile gives 0, matching
		// NETWORK_TYPE_WIFI and NETWORK_TYPE_MOBILE. This value is passed to JNIcall and to the
		// hangup log.
		setCurrentNetworkType(connectedNetworkInfo.getType());
		setCallLapTimeStart();
		
		
		if (callingMe) {
			
			// Check 3G popup alarm
			if (checkShow3GPopupAlarmFlag() && connectedNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Outgoing call on mobile data with the 3G alarm preference on: only the warning
				// popup opens, state stays READY, and no native call is started in this branch.
				Intent intent = new Intent(mContext, VoipPopup3gAlarmActivity.class);
				intent.putExtra("message_popup_title", mContext.getResources().getString(R.string.voip20_message_title));
				intent.putExtra("message_popup_message", mContext.getResources().getString(R.string.voip20_message_3g_notification));
				intent.putExtra("message_popup_buttontype", 3);		
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);

			} else {
				
				// Normal voip
				// Cancel Image Download
				if (WasProfilePhotoDownloadTask.getInstance().isRunning())
					WasProfilePhotoDownloadTask.getInstance().cancel();

				// Open activity
				AirVoipFlowManager.requestStartVoiceCallActivity(null);
				
				// Request initialize call
				reqeustInitializeCall(true);
			}
			
		} else {
			
			// Receive.
			reqeustInitializeCall(false);
		}
	}
	
	/**
	 * Enables the phone listener so a cellular call can interrupt, then does the audio setup off
	 * the main thread. onPostExecute runs on the main thread after that setup, and only then does
	 * doProbe (send) or doRegist (receive) start native work, so audio is prepared before any call
	 * event.
	 */
	public static void reqeustInitializeCall(final boolean isSend) {
		if (bInitialized == false)
			return;
		
		usePhoneListener(true);
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// 2. Speaker setting
				AudioManager audioService = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				
				// Every call starts on the earpiece; requestSpeakerOn switches the route later.
				audioService.setSpeakerphoneOn(false);
				
				
				// 3. Check bluetooth
				AirVoipBluetoothManager.startBluetoothInstance(instance.mContext);
				
				
				// 4. Prepare audio volume
				AirVoipAudioManager.requestInitAudioVariables();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				// Send
				if (isSend == true) {
					instance.doProbe();
					
				// Receive
				} else {
					instance.doRegist();
				}
				
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Stops the media that belong to the current state, then asks native to hang up. It does not
	 * return the call to WAIT. State becomes HANGUP and onHangup does the full teardown and treats
	 * the end as local. READY, PROBE, INVITE, REGIST and HANGUP stop no media here, and the WAIT
	 * case covers a hangup that arrives with no call set up.
	 */
	public static boolean requestEndCall(int hangupCode) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			// 1. Stop phone listener
			usePhoneListener(false);
			
			
			// 2. Media release
			
			switch (getCurrentCallState()) {
				case CALL_STATE_WAIT:
					
					// 갑자기 hangup이 날라오는 경우이다.
					AirVoipAudioManager.requestStopCallMent();
					AirVoipAudioManager.requestStartCallEndAlarm(true);
					break;
					
				case CALL_STATE_DIAL:
					AirVoipAudioManager.requestStopDialSound();
					AirVoipAudioManager.requestStartCallEndAlarm(true);
					break;
				case CALL_STATE_RING:	/* offer */
					AirVoipAudioManager.requestStopRingSound();
					AirVoipAudioManager.requestStopAudioModeControl();		// Main thread
					AirVoipAudioManager.requestStopAudioControl();
					
					AirVoipFlowManager.requestRemoveNotificationCallReceived();
					break;
					
				case CALL_STATE_CALL:
					
					AirVoipAudioManager.requestStopAudioThread();
					
					// The interrupt code, sent by CallStateListener when a cellular call takes
					// over, starts the end alarm with false instead of true.
					if (hangupCode == mVoIPJNIWrapper.kVOIP_HANGUP_CALL_INTERRUPT) {
						
						// Ended by a mobile call.
						AirVoipAudioManager.requestStartCallEndAlarm(false);
					} else {
						AirVoipAudioManager.requestStartCallEndAlarm(true);
					}
					break;
					
				case CALL_STATE_HOLD:
					AirVoipAudioManager.requestStopHoldSound();
					AirVoipAudioManager.requestStopAudioThread();
					AirVoipAudioManager.requestStartCallEndAlarm(true);
					break;
				
			}
			
			instance.requestStopCallTimer();		// 쓰레드에서 해도되지만 빠른 속도때문에 속도 딜레이 시킨다.
			
			// 3. Jni hangup
			// 오류의 경우는 onHangup 에서 다시 처리한다.
			if (getCurrentCallState() != CALL_STATE_WAIT) {
				setCurrentCallState(CALL_STATE_HANGUP);
				instance.doHangup(hangupCode);
			}
			
			AirVoipFlowManager.requestRemoveNotificationCallConnected();
			return true;
		}
	}
	
	/**
	 * Returns false in WAIT or when the audio thread cannot be prepared; in that case the call is
	 * ended with the audio-init code and a popup explains it. On success the received notification
	 * is swapped for the connected one, the call screen opens and JNIanswer runs in the
	 * background. The move to CALL comes later from onCall.
	 */
	public static boolean requestAnswerCall() {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			// Stop audio
			AirVoipAudioManager.requestStopRingSound();
			
			// Jni answer
			// 오류의 경우는 onHangup 에서 다시 처리한다.
			if (getCurrentCallState() != CALL_STATE_WAIT) {
				
				if (AirVoipAudioManager.requestPrepareAudioThread() == false) {
					
					requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL);
					AirVoipFlowManager.showMessagePopupWithHangupCode(null, mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL);
					return false;
				}
				
				// Cancel remote hangup notification
				AirVoipFlowManager.requestRemoveNotificationCallReceived();

				// Open notification
				AirVoipFlowManager.requestSetNotificationCallConnected();
				
				// Open activity
				AirVoipFlowManager.requestStartVoiceCallActivity(null);
				
				// Run answer jni.
				instance.doAnswer();
				
				return true;
			}
			
			return false;
		}
	}
	
	
	/**
	 * HANGUP is set only if a call exists and its teardown has not run, so onHangup counts the
	 * rejection as local. The reject code is sent to native even in WAIT.
	 */
	public static boolean requestDenyCall() {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			if (getCurrentCallState() != CALL_STATE_WAIT && getCurrentCallHangupState() == false) {
				setCurrentCallState(CALL_STATE_HANGUP);
			}
			
			AirVoipAudioManager.requestStopRingSound();
			instance.doHangup(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_REJECT);		// Deny hangup code.
			AirVoipFlowManager.requestRemoveNotificationCallReceived();
			AirVoipAudioManager.requestStopAudioModeControl();
			AirVoipAudioManager.requestStopAudioControl();
			
			return true;
		}
	}
	
	
	/**
	 * Returns at once: false while a previous switch is still queued or running, true once a new
	 * one is queued. The change itself runs in requestSpeakerOnInternal on a background thread,
	 * and the flag set here is cleared there.
	 */
	public static boolean requestSpeakerOn(final boolean mode) {
		if (bInitialized == false)
			return false;

		synchronized (instance.speakerLockObject) {
			
			if (instance.speakModeProcessing) {
				return false;
				
			} else {
				
				instance.speakModeProcessing = true;
				
				// Set speaker mode
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						
						requestSpeakerOnInternal(mode);
						instance.speakModeProcessing = false;
						return true;
					}
				}.execute();		
			}

			return true;
		}
	}
	
	/**
	 * Uses the talking-route method in CALL or HOLD and the no-audio variant otherwise, for
	 * example while dialing or ringing. Unlike requestSpeakerOn it runs on the caller's thread, as
	 * requestVideoEndCall needs.
	 */
	public static boolean requestSpeakerOnInternal(boolean mode) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance.speakerLockObject) {
			
			if (getIsCallTalking()) {
				AirAudioModeManager.setSpeakerphoneEnable(mode);
			} else {
				AirAudioModeManager.setSpeakerphoneEnableWithNoneAudio(mode);
			}
			
			setSpeakerMode(mode);
			return true;
		}
	}
	
	/**
	 * A request equal to the current own hold mode returns at once with no native call. Releasing
	 * returns the state to CALL only if the peer is not holding. Holding moves to HOLD only if the
	 * peer has not already, because onHold would then have set it. Returns true whenever
	 * initialized.
	 */
	public static boolean requestHoldOn(boolean mode) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			boolean ok = true;
			
			// 1. Check current holdstate.
			if (getHoldMode() == mode) {
				return true;
			}
			
			// 2. Jni
			// 오류의 경우는 onHangup 에서 다시 처리한다.
			if (getHoldMode()) {
				instance.doHold(false);
				setHoldMode(false);
				
				// State check
				if (getTargetHoldMode() == false) {
					setCurrentCallState(CALL_STATE_CALL);		// Resume call state
				}
				
			} else {
				
				// State check
				if (getTargetHoldMode() == false) {
					setCurrentCallState(CALL_STATE_HOLD);		// Paused call state
				}
				
				instance.doHold(true);
				setHoldMode(true);
			}			

			return ok;
		}
	}
	
	
	/**
	 * Called from onCall when the call connects. It resets the counter and starts a Timer on its
	 * own thread: first tick after 10 ms, then every second. requestStopCallTimer, from
	 * requestEndCall and onHangup, stops it.
	 */
	private void requestStartCallTimer() {
		mConnectMinute = 0;
		
		//timer 객체 생성
		timer     = new Timer();			
		myTask    = new MyTimerTask();      
		timer.schedule(myTask, CALL_TIMER_DELAY, CALL_TIMER_INTERVAL);
	}
	
	/**
	 * The null check makes repeat calls do nothing once the timer has been cleared here or by
	 * MyTimerTask.
	 */
	private void requestStopCallTimer() {
		if (timer != null) {
			
			timer.cancel();
			myTask.cancel();
			
			timer = null;
			myTask = null;
		}
	}
	
	// ========================================
	// VoipCall : Video Process
	// ========================================
	
	public static boolean preRequestVideoCall(BaseActivity activity) {
		// Checks run in order: local video support, then peer support, then network. A local
		// refusal shows a message chosen by AirVoipVideoManager's disable type (an unlisted type
		// shows none), and both support refusals return false. The native network types are
		// compared with ConnectivityManager.TYPE_WIFI.
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			if (isSelfVideoEnable() == false) {
				
				// error
				int disableType = AirVoipVideoManager.getVideoCallDisableType();
				switch (disableType) {
					case AirVoipVideoManager.VIDEO_CALL_DISABLE_TYPE_NULL:
						instance.showMessage(R.string.voip20_message_title_video, R.string.voip20_message_video_not_support, false);
						break;
					case AirVoipVideoManager.VIDEO_CALL_DISABLE_TYPE_VERSION:
						instance.showMessage(R.string.voip20_message_title_video, R.string.voip20_message_video_disable_device_with_os_version, false);
						break;
					case AirVoipVideoManager.VIDEO_CALL_DISABLE_TYPE_DEVICE:
						instance.showMessage(R.string.voip20_message_title_video, R.string.voip20_message_video_disable_device, false);
						break;
				}
				
				return false;
			}
			
			if (isPeerVideoEnable() == false) {
				// error
				instance.showMessage(R.string.voip20_message_title_video, R.string.voip20_message_video_not_support, false);
				return false;
			}
			
			if (mVoIPJNIWrapper.JNIgetMyNetworkType() == ConnectivityManager.TYPE_WIFI
					&& mVoIPJNIWrapper.JNIgetPeerNetworkType() == ConnectivityManager.TYPE_WIFI) {
				requestVideoCall(true);			// callType = calling me
				return true;
				
			} else {
				// Not both on Wi-Fi. With the video 3G alarm off, video starts at once. Otherwise
				// the warning popup opens for a result on the given activity and true is returned
				// without starting video.
				if (checkShowVideo3GPopupAlarmFlag() == false) {
					
					// Normal video
					requestVideoCall(true);			// callType = calling me
					return true;
					
				} else {
					
					// Open Popup activity
					Intent intent = new Intent(instance.mContext, VoipPopup3gAlarmActivity.class);
					intent.putExtra("message_popup_title", instance.mContext.getResources().getString(R.string.voip20_message_title_video));
					intent.putExtra("message_popup_message", instance.mContext.getResources().getString(R.string.voip20_message_video_quality_low));
					intent.putExtra("type", 2);
					intent.putExtra("message_popup_buttontype", 3);		
					activity.startActivityForResult(intent, 57);
					return true;
				}
			}
		}
	}
	
	/**
	 * callMode true means this side starts video; false means the peer did, from onVideoOn. The
	 * video state becomes VIDEO_CALL before native init, so video events that arrive meanwhile are
	 * handled as an active video call.
	 */
	public static boolean requestVideoCall(boolean callMode) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			// Network state popup
			if (callMode == true) {			// callMode = calling me
				// Only the initiator gets the low-quality toast, and only when either end is off
				// Wi-Fi.
				if (mVoIPJNIWrapper.JNIgetMyNetworkType() != ConnectivityManager.TYPE_WIFI
						|| mVoIPJNIWrapper.JNIgetPeerNetworkType() != ConnectivityManager.TYPE_WIFI) {
					
					AirToastManager.showThreadToastMessageCustom(R.string.voip20_message_video_quality_low, 1);
				}
			}		

			// The initiator's own hold is released first, so the video does not start on a held
			// call.
			if (getHoldMode() == true && callMode == true) {
				requestHoldOn(false);
			}
			
			AirVoipVideoManager.clearReceivedImageArray();
			
			// Video camera service 활성화.
			
			if(AirVideoCamera.isEnableCameraService() == false) {
				AirVideoCamera.initCamera();
			}
			
			setCurrentVideoCallMode(callMode);
			setCurrentVideoCallState(CALL_STATE_VIDEO_CALL);
			AirVoipVideoManager.startCameraControl();
			mVoIPJNIWrapper.JNIvideoInit();
			AirVoipAudioManager.requestStartWakeLock(false);
			
			
			// Speaker setting
			instance.videoSpeakerMoode = getSpeakerMode();
			
			
			// Speaker on unless a headset or bluetooth device is connected.
			if (AirAudioModeManager.getHeadsetPluged() || AirVoipBluetoothManager.isBluetoothConnected()) {
				// ---
			} else {
				// requestSpeakerOn is asynchronous and returns false if a switch is already
				// running, so the speaker may change after the video screen opens.
				requestSpeakerOn(true);
			}
			
			
			AirVideoPreview.setForwardCameraOn(true);		// Default value is front.
			
			AirVoipFlowManager.requestStartVideoCallActivity();
			return true;
		}
	}
	
	/**
	 * Ends only the video layer; the voice call and its state are untouched. With bSwitch true the
	 * voice screen reopens and the speaker is switched off at once, unless it was on before video
	 * or Bluetooth is connected.
	 */
	public static boolean requestVideoEndCall(Context context, boolean bSwitch) {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			setCurrentVideoCallState(CALL_STATE_VIDEO_WAIT);		// Video End
			
			mVoIPJNIWrapper.JNIvideoQuit();
			
			AirVoipAudioManager.requestStopWakeLock(false);
			
			if (bSwitch == true) {
				
				// Restore the speaker mode.
				if (instance.videoSpeakerMoode
						|| AirVoipBluetoothManager.isBluetoothConnected()) {
					// ---
				} else {
					requestSpeakerOnInternal(false);
				}
				
				
				AirVoipFlowManager.requestStartVoiceCallActivity(context);
			}
			
			AirVoipVideoManager.clearReceivedImageArray();
			
			return true;
		}
	}
	
	public static boolean requestVideoSwitch(boolean current){
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			// Acts only when the requested camera differs from the current one. Asking for front
			// while front is on does nothing native.
			if(current != AirVideoPreview.getForwadCameraOn()) {
				AirVideoPreview.setForwardCameraOn(current);		// Camera switch
				instance.doVideoSwitch();
			}
			
			return true;
		}
	}
	
	public static boolean requestVideoOnOff(boolean bOn){
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			
			mVoIPJNIWrapper.JNIvideoOnOff(bOn);			
			
			return true;
		}
	}
	
	
	/**
	 * Does nothing if video is already in VIDEO_WAIT, so onVideoEnd and onVideoNotSupport can call
	 * it without a second JNIvideoQuit. It takes the instance lock while those handlers hold
	 * eventCallbackLockObject.
	 */
	public static boolean requestVideoQuit() {
		if (bInitialized == false)
			return false;
		
		synchronized (instance) {
			if (getCurrentVideoCallState() != CALL_STATE_VIDEO_WAIT) {
				setCurrentVideoCallState(CALL_STATE_VIDEO_WAIT);
				mVoIPJNIWrapper.JNIvideoQuit();
			}
		}
		
		return true;
	}
	
	// ========================================
	// VoipCall : Process JNI
	// ========================================
	private void doProbe() {
		
		// File state : ready -> probe
		setCurrentCallState(CALL_STATE_PROBE);
		
		// Check library
		if (mVoIPJNIWrapper.isLoadedLibrary() == false) {
			
			// doProbe starts an outgoing call after moving state to PROBE. Without the native
			// library, the error is recorded and EVENT_FAIL is raised from a background thread.
			// onFail then sees PROBE with CODE_VOIP_LIBRARY_FAIL and shows the stored message
			// before hanging up.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					
					AirErrorManager.setError(AirErrorManager.CODE_VOIP_LIBRARY_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_library_load_fail));
					eventCallback(EVENT_FAIL, 0);
					return true;
				}
			}.execute();
			
			
		} else {
			
			// Calls JNIcall in send mode on a background thread with the caller server address and
			// no login auth. A true result only means the request was accepted. A missing address
			// or a false result records its own error code and raises EVENT_FAIL, so onFail can
			// pick the matching message.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					
					AirDeviceManager deviceManager = AirDeviceManager.getInstance();
					
					// Returns without any event if the mode is not send, leaving the call in
					// PROBE.
					if (getCurrentCallMode() != CALL_MODE_SEND){
						return false;
					}
					
					String ip = getCallerServerIp();			// must be exist.
					String port = getCallerServerPort();		// must be exist.
					
					// Setting calling channel info
					setCallingServerInfo(ip, port);
					
					String loginAuth = getCallerUserInfo() + ":" + getCallingChannelInfo();
					int networkType = getCurrentNetworkType();
					String model = deviceManager.getManufacturerName() + "__" + deviceManager.getDeviceName();
					String osVersion = deviceManager.getSDKVersionName() ;	// android only
					String carrierName = deviceManager.getCarrierName();
					
					if (ValidationUtils.isEmpty(ip) || ValidationUtils.isEmpty(port)) { 
						AirErrorManager.setError(AirErrorManager.CODE_VOIP_ADDRESS_NULL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_adress_null));
						eventCallback(EVENT_FAIL, 0);
						
					} else {
						
						boolean call = mVoIPJNIWrapper.JNIcall(
								ip, port,
								null,
								networkType,
								CALL_MODE_SEND,
								model,
								osVersion,
								carrierName,
								AirVoipCallParameter.getParameter());
						
						if (call == true) {
							// --- 
						} else {
							AirErrorManager.setError(AirErrorManager.CODE_VOIP_CALL_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_native_error));
							eventCallback(EVENT_FAIL, 0);
						}
					}
					
					return true;
				}
			}.execute();
		}
	}
	
	/**
	 * Second outgoing step, run by onInvite after a successful invite. State goes back to REGIST
	 * and JNIresume gets "userKey:channel". A failure records CODE_VOIP_RESUME_FAIL, so onFail in
	 * REGIST shows the stored message. A non-send mode raises EVENT_FAIL with no code, which
	 * onFail ends as a normal hangup.
	 */
	private void doResume() {
		
		// File state : regist -> resume
		setCurrentCallState(CALL_STATE_REGIST);
		
		// Check library
		if (mVoIPJNIWrapper.isLoadedLibrary() == false) {
			
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					
					AirErrorManager.setError(AirErrorManager.CODE_VOIP_LIBRARY_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_library_load_fail));
					eventCallback(EVENT_FAIL, 0);
					return true;
				}
			}.execute();
			
		} else {
			
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					if (getCurrentCallMode() != CALL_MODE_SEND){
						eventCallback(EVENT_FAIL, 0);
						return false;
					}
					
					// loginAuth : Auth info
					String loginAuth = getCallerUserInfo() + ":" + getCallingChannelInfo();
					
					boolean call = mVoIPJNIWrapper.JNIresume(loginAuth);
					if (call == true) {
						// ---
					} else {
						AirErrorManager.setError(AirErrorManager.CODE_VOIP_RESUME_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_native_error));
						eventCallback(EVENT_FAIL, 0);
					}
					
					return true;
				}
			}.execute();
		}
	}
	
	
	/**
	 * Registers an incoming call. The receiver address and channel are copied into the calling
	 * fields, and JNIcall runs in receive mode with "userKey:channel" as login auth. Errors are
	 * recorded only in send mode, so an incoming failure reaches onFail in REGIST with no matching
	 * code and ends as a normal hangup without a popup.
	 */
	private void doRegist() {
		
		// File state : wait -> regist (if background, error, log type)
		setCurrentCallState(CALL_STATE_REGIST);
		
		// Check library
		if (mVoIPJNIWrapper.isLoadedLibrary() == false) {
			
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					
					if (getCurrentCallMode() == CALL_MODE_SEND) {
						AirErrorManager.setError(AirErrorManager.CODE_VOIP_LIBRARY_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_library_load_fail));
					}
					
					eventCallback(EVENT_FAIL, 0);
					return true;
				}
				
			}.execute();
			
		} else {
			
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					
					AirDeviceManager deviceManager = AirDeviceManager.getInstance();
					
					String ip = getReceiverServerIp();
					String port = getReceiverServerPort();
					String channel = getReceiverChannelInfo();
					
					// Setting calling channel info
					setCallingServerInfo(ip, port);
					setCallingChannelInfo(channel);
					
					// Auth : Receiver user key : Channel
					String loginAuth = getCallerUserInfo() + ":" + channel;
					int networkType = getCurrentNetworkType();
					String model = deviceManager.getManufacturerName() + "__" + deviceManager.getDeviceName();
					// Removes every '|' and '!' from the model text, for example "Maker__Model|X"
					// becomes "Maker__ModelX". The carrier name below gets the same treatment.
					model = model.replaceAll("[|!]", "");
					String osVersion = deviceManager.getSDKVersionName() ;	// android only
					String carrierName = deviceManager.getCarrierName();
					carrierName = carrierName.replaceAll("[|!]", "");
					
					boolean call = mVoIPJNIWrapper.JNIcall(
							ip, port,
							loginAuth,
							networkType,
							CALL_MODE_RECEIVE,
							model,
							osVersion,
							carrierName,
							AirVoipCallParameter.getParameter());
					
					if (call == true) {
						// ---
					} else {
						
						if (getCurrentCallMode() == CALL_MODE_SEND) {
							AirErrorManager.setError(AirErrorManager.CODE_VOIP_CALL_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_native_error));
						}
						
						eventCallback(EVENT_FAIL, 0);
					}
					
					return true;
				}
			}.execute();
		}
	}
	
	/**
	 * Runs JNIhangup on a background thread. A false result raises EVENT_FAIL, which onFail turns
	 * into onHangup in every state except WAIT.
	 */
	private void doHangup(final int hangupCode) {
		
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean hangup = mVoIPJNIWrapper.JNIhangup(hangupCode);
				if (hangup == true) {
					// --- 
				} else {
					eventCallback(EVENT_FAIL, 0);
				}
				
				
				return true;
			}
		}.execute();
	}
	
	/**
	 * Runs on the caller's thread, which is onHangup's. With no loaded library there is nothing to
	 * destroy.
	 */
	private void doDestroy() {
		if (mVoIPJNIWrapper.isLoadedLibrary() == false) {
			
			// Nothing
		
		} else {
			
			mVoIPJNIWrapper.JNIdestory();
		}
	}
	
	/**
	 * A failed answer records CODE_VOIP_ANSWER_FAIL, so onFail shows the stored message instead of
	 * the generic network error.
	 */
	private void doAnswer() {
		
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean answer = mVoIPJNIWrapper.JNIanswer();
				if (answer == true) {
					
					// --- 
				
				} else {
					AirErrorManager.setError(AirErrorManager.CODE_VOIP_ANSWER_FAIL, FILTER_FLOW, TAG, mContext.getResources().getString(R.string.voip20_message_fail_native_error));
					eventCallback(EVENT_FAIL, 0);
				}
				
				return true;
			}
		}.execute();
	}
	
	/**
	 * Both runs on the caller's thread; requestHoldOn and requestVideoSwitch call them under the
	 * instance lock.
	 */
	private void doHold(boolean bOn) {
		mVoIPJNIWrapper.JNIhold(bOn);
	}
	
	private void doVideoSwitch() {
		mVoIPJNIWrapper.JNIvideoSwitch();
	}
	// ========================================
	// VoipCall Event : Receive
	// ========================================
	public static int getMyNetworkQuality() {
		// Passed straight from native, or 0 before initialize.
		if (bInitialized == false)
			return 0;
		
		return mVoIPJNIWrapper.JNIgetMyNetworkQuality();
	}
	
	public static int getPeerNetworkQuality() {
		if (bInitialized == false)
			return 0;
		
		return mVoIPJNIWrapper.JNIgetPeerNetworkQuality();
	}
	
	/**
	 * Needs both initialization and a loaded library, otherwise 0. That equals
	 * ConnectivityManager.TYPE_MOBILE, so callers comparing with TYPE_WIFI read it as not Wi-Fi.
	 */
	public static int getMyNetworkType() {
		if (bInitialized == true && mVoIPJNIWrapper.isLoadedLibrary() == true)
			return mVoIPJNIWrapper.JNIgetMyNetworkType();
		else
			return 0;
	}
	
	public static int getPeerNetworkType() {
		if (bInitialized == true && mVoIPJNIWrapper.isLoadedLibrary() == true)
			return mVoIPJNIWrapper.JNIgetPeerNetworkType();
		else
			return 0;
	}
	
	public static int getPeerDeviceType(){
		
		if (bInitialized == true && mVoIPJNIWrapper.isLoadedLibrary() == true)
			return mVoIPJNIWrapper.JNIgetPeerDeviceType();
		else
			return 0;
		
	}
	
	public static int getP2PType() {
		if (bInitialized == false )
			return 0;
		else
			return mVoIPJNIWrapper.JNIgetP2PType();
	}
	
	/**
	 * The JNIisVideoEnable argument picks the side: true asks about this device, false about the
	 * peer.
	 */
	public static boolean isSelfVideoEnable(){
		if (bInitialized == false)
			return false;
		else 
			return mVoIPJNIWrapper.JNIisVideoEnable(true);
	}
	
	public static boolean isPeerVideoEnable(){
		if (bInitialized == false)
			return false;
		else 
			return mVoIPJNIWrapper.JNIisVideoEnable(false);
	}
	
	/**
	 * Single dispatch point for events, including the EVENT_FAIL that the do* tasks raise
	 * themselves, so handlers run on whatever thread calls it, often a background one. Each
	 * handler body takes eventCallbackLockObject, so handlers never overlap each other, but they
	 * do not take the instance lock that request methods hold.
	 */
	public static void eventCallback(final int event, final int state) {
		if (bInitialized == false)
			return;
		
		switch (event) {
			case EVENT_INVITE:
				instance.onInvite(state);
				break;
			case EVENT_PROBE:
				instance.onProbe(state);
				break;
			case EVENT_DIALING:
				instance.onDial();
				break;
			case EVENT_RINGING:
				instance.onRing();
				break;
			case EVENT_CALL:
				instance.onCall();
				break;
			case EVENT_HANGUP:
				instance.onHangup(state);
				break;
			case EVENT_FAIL:
				instance.onFail();
				break;
			case EVENT_PLAY:
				instance.onPlay(state);
				break;
			case EVENT_HOLD:
				instance.onHold(state);				
				break;
			case EVENT_VIDEO_ON:
				instance.onVideoOn();
				break;
			case EVENT_VIDEO_SWITCH:
				instance.onVideoSwitch();
				break;
			case EVENT_VIDEO_OFF:
				instance.onVideoOff();
				break;
			case EVENT_VIDEO_END:
				instance.onVideoEnd();
				break;
			case EVENT_VIDEO_NOT_SUPPORT:
				instance.onVideoNotSupport();
				break;
		}
	}
	
	/**
	 * If the user hung up during probing (HANGUP), native is told to cancel. In PROBE on an
	 * outgoing call, state moves to INVITE before the server invite is requested, and onInvite
	 * acts only in that state. Other states ignore the event.
	 */
	private void onProbe(final int state) {
		
		// Got "probeevent"
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// change thread local variable state
			if (getCurrentCallState() == CALL_STATE_HANGUP) {
				doHangup(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_CANCEL);
			} else if (getCurrentCallState() == CALL_STATE_PROBE) {
				
				// CALL_MODE_SEND
				if (getCurrentCallMode() == CALL_MODE_SEND) {
					setCurrentCallState(CALL_STATE_INVITE);
					AirVoipFlowManager.requestWasInvite();
				}
			}
			
			return;
		}
	}
	
	/**
	 * Acts only in INVITE. Success posts the connected notification and continues with doResume.
	 * An old-version result or any failure shows a message and ends through onHangup with code
	 * 1002. HANGUP sends a cancel, and any other state also ends with 1002.
	 */
	private void onInvite(final int state) {
		
		// Got "inviteevent"
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// change thread local variable state
			if (getCurrentCallState() == CALL_STATE_INVITE) {
				
				if (state == EVENT_STATE_OK) {
					
					// Notification : voice call processing.
					AirVoipFlowManager.requestSetNotificationCallConnected();
					
					doResume();
					
				} else if (state == EVENT_STATE_OLDVERSION) {
					
					showMessage(mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
					onHangup(1002);	// Equal invite fail
					
				} else {
					
					if (state == EVENT_STATE_FAIL) {
						showMessage(R.string.voip20_message_title, R.string.voip20_message_invite_network_error, false);
					} else {
						showMessage(mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
					}
					
					onHangup(1002);	// Equal invite fail
				}
			
			} else if (getCurrentCallState() == CALL_STATE_HANGUP) {
				doHangup(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_CANCEL);
			
			} else {
				onHangup(1002);
			}
			
			return;
		}
	}
	

	/**
	 * Picks the message from the current state and AirErrorManager's last error code, then ends
	 * through onHangup. For example, doProbe with no server address records
	 * CODE_VOIP_ADDRESS_NULL, and in PROBE that code shows the stored text instead of the generic
	 * network error. WAIT does nothing because no call exists.
	 */
	private void onFail() {
		
		// Got "failevent"
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			int currentState = getCurrentCallState();
			
			switch (currentState) {
			
				// Probe
				case CALL_STATE_PROBE:
					switch (AirErrorManager.getErrorCode()) {
						case AirErrorManager.CODE_VOIP_LIBRARY_FAIL:
						case AirErrorManager.CODE_VOIP_ADDRESS_NULL:
						case AirErrorManager.CODE_VOIP_CALL_FAIL:
							showMessage(instance.mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
							break;
						default:
							showMessage(R.string.voip20_message_title, R.string.voip20_message_invite_network_error, false);
							break;
					}
					onHangup(1002);
					break;
					
				// Invite
				case CALL_STATE_INVITE:
					switch (AirErrorManager.getErrorCode()) {
						case AirErrorManager.CODE_VOIP_ANSWER_FAIL:
							showMessage(instance.mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
							onHangup(1002);	// Equal invite fail
							break;
						default:
							showMessage(R.string.voip20_message_title, R.string.voip20_message_invite_network_error, false);
							onHangup(1002);
							break;
					}
					break;

				// Regist
				case CALL_STATE_REGIST:
					// While registering, only the recorded library, call and resume failures show
					// a popup. Any other failure ends quietly with the normal hangup code, which
					// is how incoming-call failures end.
					switch (AirErrorManager.getErrorCode()) {
						case AirErrorManager.CODE_VOIP_LIBRARY_FAIL:
						case AirErrorManager.CODE_VOIP_CALL_FAIL:
						case AirErrorManager.CODE_VOIP_RESUME_FAIL:
							showMessage(instance.mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
							onHangup(1002);
							break;
						default:
							onHangup(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL);
							break;
					}
					break;
					
				// Dial and ring
				case CALL_STATE_DIAL:
				case CALL_STATE_RING:
				// Call and Hold
				case CALL_STATE_CALL:
				case CALL_STATE_HOLD:
					switch (AirErrorManager.getErrorCode()) {
						case AirErrorManager.CODE_VOIP_ANSWER_FAIL:
							showMessage(instance.mContext.getResources().getString(R.string.voip20_message_title), AirErrorManager.getErrorMessage(), false);
							onHangup(1002);
							break;
						default:
							showMessage(R.string.voip20_message_title, R.string.voip20_message_invite_network_error, false);
							onHangup(1002);
							break;
					}
					break;
					
				// Wait
				case CALL_STATE_WAIT:
					return;
					
				// Ready, hangup and others
				case CALL_STATE_READY:
				case CALL_STATE_HANGUP:
				default:
					onHangup(1002);
					break;
			}
			
			return;
		}
	}
	
	/**
	 * Caller side only. REGIST moves to DIAL, starts the dial tone and updates the UI. If the user
	 * already hung up, native is told to cancel. Other states ignore the event.
	 */
	private void onDial() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// Just used for caller
			if (getCurrentCallState() == CALL_STATE_REGIST) {
				setCurrentCallState(CALL_STATE_DIAL);
				
				// Play for caller - dialing
				AirVoipAudioManager.requestStartDialSound();
				
				// Update UI
				AirVoipFlowManager.requestUIBroadcastDialState();
				
			} else if (getCurrentCallState() == CALL_STATE_HANGUP) {
				doHangup(mVoIPJNIWrapper.kVOIP_HANGUP_CALL_CANCEL);
			}
			
			return;
		}
	}
	
	/**
	 * The state decides the role. In REGIST the callee moves to RING, gets its notification and
	 * ringtone, and the receive screen opens. In DIAL the caller stays in DIAL and only prepares
	 * its audio thread, ending the call if that fails. Both set the audio format from the codec:
	 * SILK16 gets 16000 and 320, others 8000 and 160, the same ratio of 0.02 either way.
	 */
	private void onRing() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// For receiver
			if (getCurrentCallState() == CALL_STATE_REGIST) {
				setCurrentCallState(CALL_STATE_RING);
				
				// Set audio info
				switch (mVoIPJNIWrapper.JNIgetAudioCodec()) {
					case mVoIPJNIWrapper.kAUDIO_CODEC_SILK16:
						AirVoipAudioManager.getInstance().setAudioInfo(16000, 320);
						break;
					default:
						AirVoipAudioManager.getInstance().setAudioInfo(8000, 160);
						break;
				}
				
				// Receive notification
				AirVoipFlowManager.requestSetNotificatonCallReceived();
				
				// Play for callee - alarming
				AirVoipAudioManager.requestStartRingSound();
								
				// Open activity : VoipReceiceCallActivity
				AirVoipFlowManager.requestStartReceiveCallActivity();
				
			} else if (getCurrentCallState() == CALL_STATE_DIAL) {
				
				// For caller
				// Set audio info
				switch (mVoIPJNIWrapper.JNIgetAudioCodec()) {
					case mVoIPJNIWrapper.kAUDIO_CODEC_SILK16:
						AirVoipAudioManager.getInstance().setAudioInfo(16000, 320);
						break;
					default:
						AirVoipAudioManager.getInstance().setAudioInfo(8000, 160);
						break;
				}
				
				// Caller audio thread prepare
				if (AirVoipAudioManager.requestPrepareAudioThread() == false) {
					
					// Fail end call
					requestEndCall(mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL);
					AirVoipFlowManager.requestUIBroadcastHangupState(mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL);
				}
			}
			
			return;
		}
	}
	
	/**
	 * Only DIAL or RING move to CALL, so a repeated call event in CALL or HOLD does nothing. Only
	 * the caller has a dial tone to stop. The audio thread starts before the UI broadcast and the
	 * timer.
	 */
	private void onCall() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// For caller and receiver
			if ((getCurrentCallState() == CALL_STATE_DIAL) || (getCurrentCallState() == CALL_STATE_RING)) {
				
				// Update : Device media control
				if (getCurrentCallState() == CALL_STATE_DIAL) {
					AirVoipAudioManager.requestStopDialSound();
				}
				
				setCurrentCallState(CALL_STATE_CALL);
				
				// Audio system start
				AirVoipAudioManager.requestStartAudioThread();
				
				// Update UI
				AirVoipFlowManager.requestUIBroadcastCallState();
				
				// Start timer
				requestStartCallTimer();
			}
			
			return;
		}
	}
	
	/**
	 * Central teardown for every call end, local or remote. It returns in WAIT or once the hangup
	 * flag is set, so duplicate hangup events do nothing. State HANGUP means this side ended it:
	 * audio mode control stops here and the log marks it local. Any other state means remote or
	 * failure, and the UI gets the hangup code.
	 */
	private void onHangup(int hangupCode) {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// 이미 처리된 통화인데, 종료 메시지가 연속적으로 날라오는 경우가 있다.
			// 이때 이중으로 노티를 제거하는 일을 하지 않도록 한다.
			
			if (getCurrentCallState() == CALL_STATE_WAIT) {
				return;
			}
			
			if (getCurrentCallHangupState() == true) {
				return;
			}
			// * phone state off
			usePhoneListener(false);
			
			// Set before teardown starts. Because synchronized is reentrant, a nested onHangup on
			// this thread would pass the lock, and this flag stops it.
			setCurrentCallHangupState(true);
			
			AirVoipAudioManager.requestStopHoldSound();
			AirVoipAudioManager.requestStopAudioThread();
			doDestroy();
			
			requestStopCallTimer();
			
			// Update UI
			AirVoipFlowManager.requestRemoveNotificationCallReceived();
			AirVoipFlowManager.requestRemoveNotificationCallConnected();
			
			
			boolean bHangup = false;
			
			if (getCurrentCallState() != CALL_STATE_HANGUP) {
				
				// Hangup requested from remote side
				AirVoipFlowManager.requestUIBroadcastHangupState(hangupCode);
				
			} else {
				
				// Hangup progress from caller side
				bHangup = true;
				AirVoipAudioManager.requestStopAudioModeControl();
				AirVoipAudioManager.requestStopAudioControl();
			}
			

			// Make stop bluetooth instance
			AirVoipBluetoothManager.stopBluetoothInstance();
			
			// Returning to WAIT after teardown makes getIsCallProcessing false, which lets the
			// candidate retry below start a new call.
			setCurrentCallState(CALL_STATE_WAIT);
			setCallLapTimeEnd();
			
			// Logging
			VoipAuthDao.sendVoipHangupLog20(getCurrentCallMode(), bHangup, hangupCode, getCurrentNetworkType());
			
			// Refresh list(Main)
			AirVoipFlowManager.requestUIBroadcastMainActivityRefresh();
		}
		
		// check call-queue
		requestReceiveCallCandidate();	// if null, do nothing.
	}
	
	/**
	 * The peer resumed. This acts only in HOLD: the peer's hold is cleared and the hold tone
	 * stops. The state returns to CALL only if this side is not holding too.
	 */
	private void onPlay(int state) {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {

			if (getCurrentCallState() == CALL_STATE_HOLD) {
				
				// Hold release alarm
				setTargetHoldMode(false);
				
				// Help video paused message.
				if (getIsCallVideoTalking()) {
					AirVoipFlowManager.requestUIBroadcastVideoHold();
				}
				
				AirVoipAudioManager.requestStopHoldSound();
				
				// If resume.
				if (getHoldMode() == false) {
					setCurrentCallState(CALL_STATE_CALL);
				}
			}
			
			return;
		}
	}
	
	/**
	 * The peer held. The peer flag is set and the hold tone starts. The state moves to HOLD only
	 * when this side is not already holding, since then it is HOLD already.
	 */
	private void onHold(int state) {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// Do hold for each call
			setTargetHoldMode(true);		// 꼭 Hold가 아닌경우라도 동일하게 적용해야한다.
			
			// Help video paused message.
			if (getIsCallVideoTalking()) {
				AirVoipFlowManager.requestUIBroadcastVideoHold();
			}
			
			AirVoipAudioManager.requestStartHoldSound();
			
			// If hold.
			if (getHoldMode() == false) {
				setCurrentCallState(CALL_STATE_HOLD);
			}
			
			return;
		}
	}
	
	/**
	 * With video running, the peer's video has resumed and the UI is told. With video idle, the
	 * peer started video and this side joins through requestVideoCall(false), which takes the
	 * instance lock while this handler holds eventCallbackLockObject.
	 */
	private void onVideoOn() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			if(getCurrentVideoCallState() == CALL_STATE_VIDEO_CALL){
				AirVoipFlowManager.requestUIBroadcastVideoResume();
				
			}else if(getCurrentVideoCallState() == CALL_STATE_VIDEO_WAIT){
				requestVideoCall(false);
			}
			
			return;
		}
	}
	
	private void onVideoSwitch() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {

			// Forwarded to the UI only while video is active; an idle video layer ignores it.
			if(getCurrentVideoCallState() != CALL_STATE_VIDEO_WAIT){
				AirVoipFlowManager.requestUIBroadcastVideoSwitch();
			}
			
			return;
		}
	}
	
	private void onVideoOff() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			if(getCurrentVideoCallState() != CALL_STATE_VIDEO_WAIT){
				AirVoipFlowManager.requestUIBroadcastVideoClose();
			}
			
			return;
		}
	}
	
	private void onVideoEnd() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// Tells the UI, then quits native video. The speaker restore and voice-screen switch
			// of requestVideoEndCall do not happen on this path.
			if(getCurrentVideoCallState() != CALL_STATE_VIDEO_WAIT){
				AirVoipFlowManager.requestUIBroadcastVideoEnd();
				
				requestVideoQuit();
			}
			
			return;
		}
	}
	
	private void onVideoNotSupport() {
		
		// Use callback thread
		synchronized (eventCallbackLockObject) {
			
			// Same path as onVideoEnd with an added toast; ignored when video is already idle.
			if(getCurrentVideoCallState() != CALL_STATE_VIDEO_WAIT){
				AirVoipFlowManager.requestUIBroadcastVideoEnd();
				AirToastManager.showThreadToastMessageCustom(R.string.voip20_message_video_not_support, 0);
				
				requestVideoQuit();
			}
			
			return;
		}

	}
	
	// ========================================
	// VoipCall : Candidate
	// ========================================
	public static boolean setCandidateInfo(String pkKey, String serverIp, String serverPort, String channel, String msgType, String pn) {
		// Overwrites the single slot but leaves the expiry alone, so whether it can be retried
		// later depends on pushCallCandidate. pn is optional and is not checked by
		// popCallCandidate.
		if (bInitialized == false)
			return false;

		instance.candidatePkKey = pkKey;
		instance.candidateServerIp = serverIp;
		instance.candidateServerPort = serverPort;
		instance.candidateChannelInfo = channel;
		instance.candidateMsgType = msgType;
		instance.candidatePn = pn;
		return true;
	}
	
	/**
	 * Example: a push at 1,000,000 ms with the VoIP window gives 1,005,000.
	 */
	private void pushCallCandidate(int validateTime) {
		candidatePushTime = Calendar.getInstance().getTimeInMillis() + validateTime;
		return;
	}
	
	/**
	 * The candidate is valid only while unexpired and with key, server, port, channel and message
	 * type all non-empty. The expiry is cleared either way, so each push gets at most one retry.
	 */
	private boolean popCallCandidate() {
		
		// Candidate call check.
		// "ret value" is available.
		boolean ret = false;
		
		if (isCallCandidate()) {
			if (ValidationUtils.isEmpty(candidatePkKey)
					|| ValidationUtils.isEmpty(candidateServerIp)
					|| ValidationUtils.isEmpty(candidateServerPort)
					|| ValidationUtils.isEmpty(candidateChannelInfo)
					|| ValidationUtils.isEmpty(candidateMsgType)) {
				// Validate candidate call info.
				
			} else {
				ret = true;
			}
		}
		
		candidatePushTime = 0;
		return ret;
	}
	
	/**
	 * Inclusive at the boundary, so a check at exactly the expiry time still counts. After
	 * popCallCandidate sets 0, any real time is later and this returns false.
	 */
	private boolean isCallCandidate() {
		long curTime = Calendar.getInstance().getTimeInMillis();
		return (curTime <= candidatePushTime);
	}
	
	
	// ========================================
	// VoipCall : Normal 3G call check
	// ========================================
	public static boolean isOrigin3GCallUsing() {
		
		// isInCall() and isOffHook() are deprecated methods.
		
		boolean retVal = false;
		// Any non-idle telephony state, ringing or off-hook, counts as a cellular call. It reads
		// the context from instance, so initialize must have run.
		TelephonyManager tm = (TelephonyManager)instance.mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (tm != null) {
			
			int callStatus = tm.getCallState();
			
			if (callStatus == TelephonyManager.CALL_STATE_IDLE) {
				// We doesn't know where call is ongoing.
			} else {
				retVal = true;
			}
		}
		
		return retVal;
	}
	
	
	// ========================================
	// VoipCall : Popup alarm
	// ========================================
	private boolean checkShow3GPopupAlarmFlag() {
		// Preference switches that decide whether the 3G warning popups appear before a voice call
		// or a video call on mobile data.
		return AirPreferenceManager.getInstance().getCall3GAlarm();
	}
	
	private static boolean checkShowVideo3GPopupAlarmFlag() {
		return AirPreferenceManager.getInstance().getVideoCall3GAlarm();
	}
	
	private void showMessage(int titleId, int messageId, boolean bFullscreen) {
		showMessage(mContext.getResources().getString(titleId), mContext.getResources().getString(messageId), bFullscreen);
	}
	
	/**
	 * Starts a MessagePopup activity with FLAG_ACTIVITY_NEW_TASK, which Android requires when the
	 * context is not an activity. Unlock mode is always set, and fullscreen only on request; every
	 * call in this class passes false.
	 */
	private void showMessage(String title, String message, boolean bFullscreen) {
		Intent intent = new Intent(mContext, MessagePopup.class);
		intent.putExtra("message_popup_title", title);
		intent.putExtra("message_popup_message", message);
		intent.putExtra("message_popup_buttontype", 0);
		
		if (bFullscreen == true) {
			intent.putExtra("message_popup_fullscreen", true);
		}
		
		intent.putExtra("message_popup_unlockmode", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	// ========================================
	// VoipCall : Timer Task
	// ========================================
	private class MyTimerTask extends TimerTask {
		 /**
		  * Runs on the Timer's own thread. When no call is processing, it cancels itself and
		  * clears the shared timer fields, and the increment and broadcast below still run for
		  * that last tick.
		  */
		 @Override
		 public void run() {
			 
			 // Cancel timer when voip call state is wait.
			 if (!getIsCallProcessing()) {
				 timer.cancel();
				 myTask.cancel();
				 timer = null;
				 myTask = null;
			 }
			 
			 // Send async broadcast
			 mConnectMinute = mConnectMinute+1;
			 AirVoipFlowManager.requestUIBroadcastCallTimer(mConnectMinute);
		}
	}
}
