/*
 * Bridges the app's VoIP layer to one of two native-binding classes, picked by API level:
 * mVoIPJNI9 on Gingerbread or later, mVoIPJNI7 before that. init() looks up each native entry
 * point once by reflection and stores it in a static Method field. Every JNI* wrapper then invokes
 * that field statically, swallows reflection failures and returns a fixed default. The
 * audio-resource methods route to the native start/stop calls on Gingerbread or later, and to
 * AirVoipAudioManager or AirAudioResource otherwise. Native callbacks translate raw event ids into
 * AirVoipCallManager event codes and deliver them on an AsyncTask, while video frames and crash
 * signals are forwarded directly.
 */
package net.daum.android.air.voip20;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.daum.android.air.business.AirExceptionHandler;
import net.daum.android.air.voip20.audio.AirAudioModeManager;
import net.daum.android.air.voip20.audio.AirAudioResource;

/**
 * Static-only facade; init() must run before any JNI* wrapper, because the Method fields start as
 * null and invoking a null field throws a NullPointerException that none of the catch clauses
 * handle.
 */
public class mVoIPJNIWrapper {
	
	private final static boolean TR_LOG = false;
	private final static String FILTER_FLOW = "FLOW";
	
	private static final String TAG = mVoIPJNIWrapper.class.getSimpleName();
	///////////////////////////////////////////////////////////////////////////
	//// final variables for JNI
	// Call Action
	public static final int CALL_STATUS_PROBE = 1;   // 타겟 네트워크 상태 알수 없을때
	public static final int CALL_STATUS_DIALING = 2; // 콜 시작 전
	public static final int CALL_STATUS_RINGING = 3; // 콜 연결 후
	public static final int CALL_STATUS_TALKING = 4; // 통화 시작 후
	public static final int CALL_STATUS_HANGUP = 5;  // 연결 종료

	// Call Connection History
	public static final int CALL_NETWORK_RESERVE = 0; // 연결 이력 없을때
	public static final int CALL_NETWORK_WIFI = 1;   // 연결이 WIFI였을때
	public static final int CALL_NETWORK_LTE = 2;    // 연결이 LTE였을때
	public static final int CALL_NETWORK_3G = 3;     // 연결이 3G망이였을때

	// Call Device
	public static final int CALL_DEVICE_RESERVE = 0; // 알수 없음
	public static final int CALL_DEVICE_MOBILE = 1;  // 모바일 디바이스
	public static final int CALL_DEVICE_PC = 2;    // 연결이 PC였을때

	// VideoStatusId
	public static final int VSTATUS_VIDEO_QUIT = 0; // 완전 종료
	public static final int VSTATUS_VIDEO_OFF = 1;  // Off Video
	public static final int VSTATUS_VIDEO_ON = 2;   // On Video
	public static final int VSTATUS_VIDEO_SWITCH = 3; // Switching
	public static final int VSTATUS_VIDEO_NOT_SUPPORT = 6; // Not Support

	///////////////////////////////////////////////////////////////////////////
	//// final variables for Callback From JNI
	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	public static final int VSTATUS_AUDIO_INIT = 0;
	public static final int VSTATUS_AUDIO_PLAY = 1;
	public static final int VSTATUS_AUDIO_HOLD = 2;
	
	///////////////////////////////////////////////////////////////////////////
	//// final variables for Audio Codec type
	public static final int kAUDIO_CODEC_SILK  = 83; // 'S'
	public static final int kAUDIO_CODEC_SILK16 = 72; // 'H'
	/**
	 * JNIgetAudioCodec returns this value when the reflective call fails, so a failure reads as
	 * A-law rather than as 0.
	 */
	public static final int kAUDIO_CODEC_ALAW   = 65; // 'A'

	///////////////////////////////////////////////////////////////////////////
	//// final variables for Video Codec type
	public static final int kVIDEO_CODEC_JPEG = 74;  // 'J'
	
	///////////////////////////////////////////////////////////////////////////
	//// HangupCode For JNI1.0 Control
	// Normal:0 ~
	public static final int kVOIP_HANGUP_CALL_NORMAL = 0;
	public static final int kVOIP_HANGUP_CALL_NORMAL_BY_VRS = 1; // Caller Device VRS
	public static final int kVOIP_HANGUP_CALL_NORMAL_BY_WAS = 4; // Caller Device WAS
	
	// Call Fail:10 ~
	public static final int kVOIP_HANGUP_CALL_REJECT = 11; // Call Reject
	public static final int kVOIP_HANGUP_CALL_CANCEL = 12; // Call Cancel
	public static final int kVOIP_HANGUP_CALL_INTERRUPT = 13; // On Calling, Reserve Call Interrupt
	public static final int kVOIP_HANGUP_CALL_DIAL_TIMEOUT = 21; // 다이얼링 타임아웃
	public static final int kVOIP_HANGUP_CALL_NEGO_TIMEOUT = 22; // 네고 타임아웃
	public static final int kVOIP_HANGUP_CALL_NEGO_MISMATCH = 23; // 지원 불가 Codec, No Audio in Codec(Media Fail)
	public static final int kVOIP_HANGUP_QUIT_TIMEOUT = 1002;   // Force Quit(SDK must be release SIP and Process)

	// Error:30 ~
	public static final int kVOIP_HANGUP_AUDIO_INIT_FAIL = 31;
	public static final int kVOIP_HANGUP_MEDIA_NO_CODEC = 32; // Codec Init Fail, Media Fail
	public static final int kVOIP_HANGUP_MEDIA_TIMEOUT = 33; // Media Timeout, Call Cancel
	
	// Probe Fail:40 ~
	public static final int kVOIP_HANGUP_PROBE_FAIL = 41; // Probe Fail

	// Authentication Fail: 100 ~
	public static final int kVOIP_HANGUP_AUTH_INVALID = 129; // 인증실패
	public static final int kVOIP_HANGUP_AUTH_CHANNEL_FULL = 130; // Service Busy, Credential Fail
	public static final int kVOIP_HANGUP_AUTH_CHANNEL_NOT_FOUND = 131; // 목적지 캡슐 다운, 목적지 VT 미사용
	public static final int kVOIP_HANGUP_AUTH_CHANNEL_CLOSED = 132; // 서비스 시작전 상태, 서비스 종료 상태
	public static final int kVOIP_HANGUP_AUTH_NO_ANSWER = 144; // NO ANSWER
	
	// Network & Socket Error: 1000 ~
	public static final int kVOIP_HANGUP_SOCKET_ERROR_INIT = 1000;
	public static final int kVOIP_HANGUP_SOCKET_ERROR_RECV = 1001; // SIP Stack Fatal Error, 미처리 Exception
	
	
	///////////////////////////////////////////////////////////////////////////
	//// methods for JNI control
	// INSTANCE CONTROL
	public static boolean isLoadedLibrary() {
		// Uses the same API-level test as init() and isNativeAudioEnable(), so the load status
		// reported here comes from the same binding class whose methods get invoked.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			return mVoIPJNI9.isLoadedLibrary();
		} else {
			return mVoIPJNI7.isLoadedLibrary();
		}
	}
	
	/**
	 * Reflective handles to the static methods of whichever binding class init() chose; all stay
	 * null until init() runs.
	 */
	private static Method 
		call, answer, hold, resume, hangup, destroy, 
		audioWrite, audioRead, videoWrite,
		videoInit, videoQuit, videoSwitch, videoOnOff,
		getMyNetworkType, getMyNetworkQuality, getPeerNetworkType, getPeerNetworkQuality, getPeerDeviceType, 
		setAudioSpeakerOn, getP2PType, isVideoEnable, getAudioCodec,
		startAudioNative, stopAudioNative;

	/**
	 * Fills the Method fields from one binding class; calling it again only re-resolves the same
	 * methods.
	 */
	public static void init() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				// Lookups run in sequence inside one try, so a NoSuchMethodException on any name
				// silently stops the block, leaving fields set before it bound and fields after it
				// null; the nine parameter types must match the argument array built in JNIcall.
				call = mVoIPJNI9.class.getDeclaredMethod("call", 
						new Class[] {
								String.class, String.class, String.class, int.class, boolean.class, String.class, String.class, String.class, byte[].class 
						});
				resume = mVoIPJNI9.class.getDeclaredMethod("resume", 
						new Class[] {
								String.class
						});
				answer = mVoIPJNI9.class.getDeclaredMethod("answer");
				hold = mVoIPJNI9.class.getDeclaredMethod("hold",
						new Class[] {
								boolean.class
						});
				hangup = mVoIPJNI9.class.getDeclaredMethod("hangup",
						new Class[] {
								int.class
						});
				destroy = mVoIPJNI9.class.getDeclaredMethod("destroy");

				videoInit = mVoIPJNI9.class.getDeclaredMethod("videoInit");
				videoQuit = mVoIPJNI9.class.getDeclaredMethod("videoQuit");				
				videoSwitch = mVoIPJNI9.class.getDeclaredMethod("videoSwitch");
				videoOnOff = mVoIPJNI9.class.getDeclaredMethod("videoOnOff", 
						new Class[] {
								boolean.class
						});
				
				getMyNetworkType = mVoIPJNI9.class.getDeclaredMethod("getMyNetworkType");
				getMyNetworkQuality = mVoIPJNI9.class.getDeclaredMethod("getMyNetworkQuality");
				getPeerNetworkType = mVoIPJNI9.class.getDeclaredMethod("getPeerNetworkType");
				getPeerNetworkQuality = mVoIPJNI9.class.getDeclaredMethod("getPeerNetworkQuality");
				getPeerDeviceType = mVoIPJNI9.class.getDeclaredMethod("getPeerDeviceType");
				
				setAudioSpeakerOn = mVoIPJNI9.class.getDeclaredMethod("setAudioSpeakerOn", 
						new Class[] {
								boolean.class
						});
				getP2PType = mVoIPJNI9.class.getDeclaredMethod("getP2PType");
				isVideoEnable = mVoIPJNI9.class.getDeclaredMethod("isVideoEnable",
						new Class[] {
								boolean.class
						});
				getAudioCodec = mVoIPJNI9.class.getDeclaredMethod("getAudioCodec");

				audioWrite = mVoIPJNI9.class.getDeclaredMethod("audioWrite", 
						new Class[] {
							short[].class, int.class
						});
				audioRead = mVoIPJNI9.class.getDeclaredMethod("audioRead",
						new Class[] {
							short[].class
						});
				videoWrite = mVoIPJNI9.class.getDeclaredMethod("videoWrite", 
						new Class[] {
							byte[].class, int.class
						});
				// Only this branch binds startAudioNative and stopAudioNative, which take the
				// record source, stream type and a preset flag that JNIstartAudioNative supplies.
				startAudioNative = mVoIPJNI9.class.getDeclaredMethod("startAudioNative",
						new Class[] {
								int.class, int.class, boolean.class
						});
				stopAudioNative = mVoIPJNI9.class.getDeclaredMethod("stopAudioNative");
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} else {
			// Pre-Gingerbread branch leaves startAudioNative and stopAudioNative null; in this
			// class they are reached only through the audio-resource methods when
			// isNativeAudioEnable() is true, which excludes this branch.
			try {
				call = mVoIPJNI7.class.getDeclaredMethod("call", 
						new Class[] {
								String.class, String.class, String.class, int.class, boolean.class, String.class, String.class, String.class, byte[].class 
						});
				resume = mVoIPJNI7.class.getDeclaredMethod("resume", 
						new Class[] {
								String.class
						});
				answer = mVoIPJNI7.class.getDeclaredMethod("answer");
				hold = mVoIPJNI7.class.getDeclaredMethod("hold",
						new Class[] {
								boolean.class
						});
				hangup = mVoIPJNI7.class.getDeclaredMethod("hangup",
						new Class[] {
								int.class
						});
				destroy = mVoIPJNI7.class.getDeclaredMethod("destroy");

				videoInit = mVoIPJNI7.class.getDeclaredMethod("videoInit");
				videoQuit = mVoIPJNI7.class.getDeclaredMethod("videoQuit");				
				videoSwitch = mVoIPJNI7.class.getDeclaredMethod("videoSwitch");
				videoOnOff = mVoIPJNI7.class.getDeclaredMethod("videoOnOff", 
						new Class[] {
								boolean.class
						});
				
				getMyNetworkType = mVoIPJNI7.class.getDeclaredMethod("getMyNetworkType");
				getMyNetworkQuality = mVoIPJNI7.class.getDeclaredMethod("getMyNetworkQuality");
				getPeerNetworkType = mVoIPJNI7.class.getDeclaredMethod("getPeerNetworkType");
				getPeerNetworkQuality = mVoIPJNI7.class.getDeclaredMethod("getPeerNetworkQuality");
				getPeerDeviceType = mVoIPJNI7.class.getDeclaredMethod("getPeerDeviceType");
				
				setAudioSpeakerOn = mVoIPJNI7.class.getDeclaredMethod("setAudioSpeakerOn", 
						new Class[] {
								boolean.class
						});
				getP2PType = mVoIPJNI7.class.getDeclaredMethod("getP2PType");
				isVideoEnable = mVoIPJNI7.class.getDeclaredMethod("isVideoEnable",
						new Class[] {
								boolean.class
						});
				getAudioCodec = mVoIPJNI7.class.getDeclaredMethod("getAudioCodec");

				audioWrite = mVoIPJNI7.class.getDeclaredMethod("audioWrite", 
						new Class[] {
							short[].class, int.class
						});
				audioRead = mVoIPJNI7.class.getDeclaredMethod("audioRead",
						new Class[] {
							short[].class
						});
				videoWrite = mVoIPJNI7.class.getDeclaredMethod("videoWrite", 
						new Class[] {
							byte[].class, int.class
						});
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}
	
	// CALL CONTROL
	public static boolean JNIcall(
			String ip, String port, String useraKeyAndchannelKey, int networkType, boolean bCaller, String deviceInfo, String osVersion, String carrierInfo, byte[] info) {
		boolean ret = false;
		try {
			// A null receiver works because the bound method is static; primitives are boxed into
			// the Object array, and any exception thrown inside the native call arrives as
			// InvocationTargetException and is swallowed, so the caller sees only false.
			ret = (Boolean) call.invoke(null, 
					new Object[] { ip, port, useraKeyAndchannelKey, networkType, bCaller, deviceInfo, osVersion, carrierInfo, info });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIresume(String useraKeyAndchannelKey) {
		boolean ret = false;
		try {
			// Same pattern as JNIcall with a single key argument; false covers both a native
			// refusal and a reflection failure.
			ret = (Boolean) resume.invoke(null, 
					new Object[] { useraKeyAndchannelKey });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIanswer() {
		boolean ret = false;
		try {
			// An empty argument array matches the no-argument signature bound in init().
			ret = (Boolean) answer.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIhold(boolean bOn) {
		boolean ret = false;
		try {
			// bOn is passed through unchanged; the result is false on any reflection failure.
			ret = (Boolean) hold.invoke(null, 
					new Object[] { bOn });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIhangup(int nHangupCode) {
		boolean ret = false;
		try {
			// The hangup code is passed unchanged; the kVOIP_HANGUP_* constants above give the
			// value groups, e.g. 0 for a normal end and 11 for a reject.
			ret = (Boolean) hangup.invoke(null, 
					new Object[] { nHangupCode });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIdestory() {
		boolean ret = false;
		try {
			// Invokes the method bound as "destroy"; the wrapper name spells it differently, so
			// callers must use JNIdestory.
			ret = (Boolean) destroy.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	// VIDEO CONTROL
	public static boolean JNIvideoInit() {
		boolean ret = false;
		try {
			// Video wrappers share the same pattern: boolean result, false on any reflection
			// failure.
			ret = (Boolean) videoInit.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIvideoQuit() {
		boolean ret = false;
		try {
			ret = (Boolean) videoQuit.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIvideoSwitch() {
		boolean ret = false;
		try {
			ret = (Boolean) videoSwitch.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIvideoOnOff(boolean bQuit) {
		boolean ret = false;
		try {
			// The parameter is named bQuit but is passed straight through as videoOnOff's single
			// boolean.
			ret = (Boolean) videoOnOff.invoke(null,
					new Object[] { bQuit });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	// HELPER CONTROL
	public static int JNIgetMyNetworkType() {
		// Int helpers fall back to 0 on failure; for this getter, 0 equals CALL_NETWORK_RESERVE.
		int ret = 0;
		try {
			ret = (Integer) getMyNetworkType.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetMyNetworkQuality() {
		int ret = 0;
		try {
			ret = (Integer) getMyNetworkQuality.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetPeerNetworkType() {
		int ret = 0;
		try {
			// Same as JNIgetMyNetworkType but for the peer; 0 on failure.
			ret = (Integer) getPeerNetworkType.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetPeerNetworkQuality() {
		int ret = 0;
		try {
			ret = (Integer) getPeerNetworkQuality.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetPeerDeviceType() {
		int ret = 0;
		try {
			// A failure yields 0, which equals CALL_DEVICE_RESERVE.
			ret = (Integer) getPeerDeviceType.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;		
	}
	
	public static boolean JNIsetAudioSpeakerOn(boolean OnOff) {
		boolean ret = false;
		try {
			// Forwards the speaker flag; false on failure.
			ret = (Boolean) setAudioSpeakerOn.invoke(null,
					new Object[] { OnOff });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetP2PType() {
		int ret = 0;
		try {
			// The native value is passed through as is; 0 on failure.
			ret = (Integer) getP2PType.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIisVideoEnable(boolean bSelf) {
		boolean ret = false;
		try {
			// bSelf is passed straight to the native check; false on failure.
			ret = (Boolean) isVideoEnable.invoke(null,
					new Object[] { bSelf });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIgetAudioCodec() {
		// The default is 65 (A-law) instead of 0, so callers always get a codec id even when the
		// reflective call fails.
		int ret = kAUDIO_CODEC_ALAW;
		try {
			ret = (Integer) getAudioCodec.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;		
	}
	
	// AUDIO DEVICE CONTROL
	public static boolean isNativeAudioEnable() {
		// Gingerbread or later selects native audio I/O; this flag decides the branch in every
		// audio-resource method below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			return true;
		} else {
			return false;
		}
	}	
	
	public static boolean initAudioResource(int sampleRate, int frameSize) {
		// On the native path nothing is prepared here and sampleRate and frameSize are ignored;
		// the native audio starts later in startAudioResource.
		if(isNativeAudioEnable()) {
			return true; 
		} else {
			return AirVoipAudioManager.requestAudioResourceInitialize(sampleRate, frameSize);
		}
	}

	public static void releaseAudioResource() {
		if(isNativeAudioEnable()) {
			// Release and suspend both end in JNIstopAudioNative on the native path; only the
			// older path distinguishes them.
			JNIstopAudioNative();
		} else {
			AirVoipAudioManager.requestAudioResourceRelease();
		}
	}
	
	public static boolean startAudioResource() {
		// Both branches overwrite the initial true, so the result is whatever the chosen backend
		// reports.
		boolean ret = true;
		if(isNativeAudioEnable()) {
			ret = JNIstartAudioNative();
		} else {
			ret = AirVoipAudioManager.requestAudioResourceStart();
		}
		return ret;
	}
	
	public static void suspendAudioResource() {
		if(isNativeAudioEnable()) {
			// Native suspend stops the native audio entirely; resumeAudioResource starts it again
			// with freshly read mode settings.
			JNIstopAudioNative();
		} else {
			AirAudioResource.suspend();
		}
	}
	
	public static void resumeAudioResource() {
		if(isNativeAudioEnable()) {
			// The result of the restart is discarded, so a failed resume is not reported to the
			// caller.
			JNIstartAudioNative();
		} else {
			AirAudioResource.resume();
		}
	}

	public static boolean JNIstartAudioNative() {
		boolean ret = false;
		try {
			// Record source, stream type and the preset flag are read from AirAudioModeManager on
			// every start, so a mode change takes effect at the next start or resume.
			ret = (Boolean) startAudioNative.invoke(null,
					new Object[] { AirAudioModeManager.getRecordSource() , AirAudioModeManager.getStreamType(), AirAudioModeManager.getRecordVoiceCommunicationPresetEnable(false) });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static boolean JNIstopAudioNative() {
		boolean ret = false;
		try {
			// On the pre-Gingerbread branch stopAudioNative is never bound; this class only calls
			// it when isNativeAudioEnable() is true.
			ret = (Boolean) stopAudioNative.invoke(null,
					new Object[] { });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIaudioWrite(short[] data, int len) {
		int ret = 0;
		try {
			// Returns the native int result, or 0 on any reflection failure, so 0 cannot be told
			// apart from a failed call.
			ret = (Integer) audioWrite.invoke(null,
					new Object[] { data, len });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	public static int JNIaudioRead(short[] data) {
		int ret = 0;
		try {
			// Hands the caller's array to the native read; the caller gets the native int result,
			// or 0 on failure.
			ret = (Integer) audioRead.invoke(null,
					new Object[] { data });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	// VIDEO DEVICE CONTROL
	public static int JNIvideoWrite(byte[] data, int len) {
		int ret = 0;
		try {
			// Same contract as JNIaudioWrite, but for a byte buffer and length.
			ret = (Integer) videoWrite.invoke(null,
					new Object[] { data, len });
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return ret;
	}
	
	/**
	 * Called with raw signal ids whose values match CALL_STATUS_* (1 probe through 5 hangup); only
	 * probe and hangup carry a reason from param2, and an unknown id still dispatches with status
	 * 0 and reason 0.
	 */
	public static void signalCallback(final int event_id, final int param2) {
		int nReasonCode = 0;
		int nCallStatus = 0;
		
		// map native signal events to call manager event codes
		switch(event_id) {
		case 1:
			nCallStatus = AirVoipCallManager.EVENT_PROBE;
			nReasonCode = param2;
			break;
		case 2:
			nCallStatus = AirVoipCallManager.EVENT_DIALING;
			break;
		case 3:
			nCallStatus = AirVoipCallManager.EVENT_RINGING;
			break;
		case 4:
			nCallStatus = AirVoipCallManager.EVENT_CALL;
			break;
		case 5:
			nCallStatus = AirVoipCallManager.EVENT_HANGUP;
			// a reason code of -1 is reported as 0
			if(param2 == -1) {
				nReasonCode = 0;
			} else {
				nReasonCode = param2;
			}
			break;
		default:
			break;
		}

		// Copies into final locals because the anonymous AsyncTask can only capture final
		// variables.
		final int sidEventType = nCallStatus;
		final int nErrorID = nReasonCode;

		// Delivers the event through AsyncTask, so the calling native thread returns without
		// waiting for eventCallback to finish.
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				AirVoipCallManager.eventCallback(sidEventType, nErrorID);
				return true;
			}
		}.execute();		
	}
	
	/**
	 * Reason is always 0 here. Audio INIT (0) and unknown audio ids give status 0, and an unknown
	 * media type also gives status 0.
	 */
	public static void mediaCallback(int mediaType, int event_id) {
		
		int nReasonCode = 0;
		int nCallStatus = 0;
		
		// map native media status to call manager event codes
		switch(mediaType) {
		case MEDIA_TYPE_AUDIO:	// Audio
			switch(event_id) {
			case VSTATUS_AUDIO_PLAY:
				nCallStatus = AirVoipCallManager.EVENT_PLAY;
				break;
			case VSTATUS_AUDIO_HOLD:
				nCallStatus = AirVoipCallManager.EVENT_HOLD;
				break;
			default:
				break;
			}
			break;
		case MEDIA_TYPE_VIDEO:	// Video
			switch(event_id) {
			case VSTATUS_VIDEO_NOT_SUPPORT:
				nCallStatus = AirVoipCallManager.EVENT_VIDEO_NOT_SUPPORT;
				break;
			case VSTATUS_VIDEO_OFF:
				nCallStatus = AirVoipCallManager.EVENT_VIDEO_OFF;
				break;
			case VSTATUS_VIDEO_ON:
				nCallStatus = AirVoipCallManager.EVENT_VIDEO_ON;
				break;
			case VSTATUS_VIDEO_SWITCH:
				nCallStatus = AirVoipCallManager.EVENT_VIDEO_SWITCH;
				break;
			default:
				// Any other video id becomes EVENT_VIDEO_END; for example, event_id 0
				// (VSTATUS_VIDEO_QUIT) lands here.
				nCallStatus = AirVoipCallManager.EVENT_VIDEO_END;
				break;
			}
			break;
		default:
			break;
		}

		final int sidEventType = nCallStatus;
		final int nErrorID = nReasonCode;

		// Same background delivery as signalCallback.
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				AirVoipCallManager.eventCallback(sidEventType, nErrorID);
				return true;
			}
		}.execute();		
	}
	
	/**
	 * Unlike the event callbacks, frames go to AirVoipVideoManager synchronously on the calling
	 * thread.
	 */
	public static void videoCallback(byte[] ImageData, int len) {
		AirVoipVideoManager.requestImageReceive(ImageData, len);
	}
	
	/**
	 * Passes the raw signal number to the crash logger without interpreting it.
	 */
	public static void nativeCrashed(int signal) {
		AirExceptionHandler.getInstance().nativeCrashLog(signal);
	}
}
