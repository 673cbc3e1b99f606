/*
 * Controls the audio side of VoIP calls through one shared instance that static request methods
 * reach. initialize creates that instance and stores 8000 Hz and 160-sample frame settings. It
 * picks echo and noise cancellation flags by device model and registers a wired-headset receiver
 * that passes plug state to AirAudioModeManager. Each static method returns false or does nothing
 * until initialize has run, and again after unInitialize. Most of them lock on the instance while
 * they handle wake locks, Wi-Fi, the saved audio mode, the native and Java audio resources, and
 * the MediaPlayers for ringing, ringback, hold tone, warnings and end-of-call announcements.
 */
package net.daum.android.air.voip20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirRingtoneManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.voip20.audio.AirAudioModeManager;
import net.daum.android.air.voip20.audio.AirAudioResource;

/**
 * All state sits on the single instance. The static entry points check bInitialized before they
 * use it, because instance is null at any other time.
 */
public class AirVoipAudioManager {
    private static final String TAG                         = AirVoipAudioManager.class.getSimpleName();
    private static final String FILTER                      = "TEST";
    private static final String FILTER_FLOW                 = "FLOW";
    private static final boolean TR_LOG                     = false;
    /**
     * This is the platform's wired headset plug broadcast action. Its "state" extra is 0 when the
     * headset is unplugged and 1 when it is plugged in.
     */
    private static final String ACTION_WIRED_HEADSET_PLUG   = "android.intent.action.HEADSET_PLUG";
    private static final String EXTRA_WIRED_HEADSET_STATE   = "state";

    /**
     * True only between initialize and unInitialize. It guards every instance access, because
     * instance is null outside that window.
     */
    private static boolean bInitialized                     = false;
    private static AirVoipAudioManager instance             = null;
    
    private Context mContext;
    
    /**
     * Set once by setAudioFilterEnable. It also backs getHDVoiceEnable, so the echo-cancel and
     * HD-voice answers share one device decision.
     */
    private boolean audioEchoCancelEnable;
    private boolean audioNoiseCancelEnable;
    
    /**
     * The audio lock lasts for the call. The video lock keeps the screen bright and is released
     * separately by requestStopWakeLock(false).
     */
    private PowerManager.WakeLock wakeLockAudio             = null;
    private PowerManager.WakeLock wakeLockVideo             = null;
    
    private HeadsetPlugBroadcastReceiver headsetPlugReceiver= null;
    
    /**
     * The two are set to 8000 and 160 at initialization, so a frame of 160 samples at 8000 Hz
     * lasts 20 ms. Only requestPrepareAudioThread reads them.
     */
    private int sampleRate;
    private int frameSize;
    
    private AirAudioResource audioResource;
    
    /**
     * A one-shot guard for the call-end alarm. requestStartCallEndAlarm sets it and
     * requestInitAudioVariables clears it, so the alarm plays at most once between resets.
     */
    boolean bPlayCallEndAlarm = false;
    
    /**
     * Ring player and vibrator handle stay stored so that pause, resume and stop can act on the
     * same objects later.
     */
    private MediaPlayer ringMedia = null;           // 벨소리
    private Vibrator receiveRingVibrator = null;    // 벨 울림시 진동

    private MediaPlayer dialMedia = null;           // 내 컬러링 재생
    private MediaPlayer holdMedia = null;           // 기본 컬러링 재생
    private MediaPlayer endMentMedia = null;        // 통화 후 멘트

    /**
     * A second call is a no-op while initialized. instance must be assigned before setAudioInfo,
     * which writes through it, and bInitialized must be true before useRecievers(true), which does
     * nothing otherwise.
     */
    public static void initialize(Context context) {
        if (!bInitialized) {
            instance = new AirVoipAudioManager();
            instance.mContext = context;
        
            instance.setAudioInfo(8000, 160);
            instance.setAudioFilterEnable();
            AirAudioModeManager.init();
            // Clears the Wi-Fi lock preference at startup. requestStopAudioControl then re-enables
            // Wi-Fi only if requestStartAudioControl switched it off after this point.
            AirPreferenceManager.getInstance().setVoipNetworkLock(false);
            bInitialized = true;
            useRecievers(true);
        }
    }
    
    /**
     * Returns null before initialize and after unInitialize.
     */
    public static AirVoipAudioManager getInstance() {
        return instance;
    }
    
    public static void unInitialize() {
        if (bInitialized) {
            // The receiver is unregistered while bInitialized is still true, because useRecievers
            // ignores calls once the flag is false.
            useRecievers(false);
            bInitialized = false;
            AirAudioModeManager.restoreAudioMode();
            instance = null;
        }
    }
    
    /**
     * Writes to the static instance rather than this, which is the same object here. The values
     * only take effect at the next requestPrepareAudioThread.
     */
    public void setAudioInfo(int sampleRate, int frameSize) {
        instance.sampleRate = sampleRate;
        instance.frameSize = frameSize;
    }
    
    /**
     * Passing true registers a new receiver for the headset plug action. Passing false unregisters
     * the stored receiver if there is one and clears the field.
     */
    public static void useRecievers(boolean use) {
        if (bInitialized) {
            if (use) {
                instance.headsetPlugReceiver = new HeadsetPlugBroadcastReceiver();
                IntentFilter headsetFilter = new IntentFilter(ACTION_WIRED_HEADSET_PLUG);
                instance.mContext.registerReceiver(instance.headsetPlugReceiver, headsetFilter);
            } else {
                if (instance.headsetPlugReceiver != null) {
                    instance.mContext.unregisterReceiver(instance.headsetPlugReceiver);
                }
                instance.headsetPlugReceiver = null;
            }
        }
    }
    
    /**
     * 헤드셋 연결/해제 처리
     */
    public static class HeadsetPlugBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check filters out any other intent sent to this receiver. A missing state
            // extra is treated as 0 and passed to onHeadsetEvent unchanged.
            if (ACTION_WIRED_HEADSET_PLUG.equals(intent.getAction())) {
                int status_code = intent.getIntExtra(EXTRA_WIRED_HEADSET_STATE, 0);
                AirAudioModeManager.onHeadsetEvent(status_code);
            }
        }
    }
    
    /**
     * For the listed device IDs both cancellations are off. Every other device gets echo
     * cancellation on. Noise cancellation comes out false in both branches.
     */
    private void setAudioFilterEnable() {
        switch (AirDeviceManager.getInstance().getDeviceID()) {
            case AirDeviceManager.DEVICE.HTC_DESIRE_POP_SKT:
            case AirDeviceManager.DEVICE.HTC_LEGEND_SKT:
            case AirDeviceManager.DEVICE.LG_ANDRO_ONE_KT:
            case AirDeviceManager.DEVICE.LG_OPTIMUS_CHIC_LGT:
            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_KT:
            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_LGT:
            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_SKT:
            case AirDeviceManager.DEVICE.MOTOROLA_DEFY_SKT:
            case AirDeviceManager.DEVICE.MOTOROLA_MOTOMIX_SKT:
            case AirDeviceManager.DEVICE.MOTOROLA_MOTOROI_SKT:
            case AirDeviceManager.DEVICE.MOTOROLA_MOTOGLAM_SKT:
            case AirDeviceManager.DEVICE.MOTOROLA_MOTOQRTY_SKT:
            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_A_SKT:
            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_ACE_SKT:
            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_GIO_SKT:
            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_GIO_KT:
            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NEO_LGT:
            case AirDeviceManager.DEVICE.SKY_IZAR_KT:
            case AirDeviceManager.DEVICE.SKY_MIRACH_LGT:
            case AirDeviceManager.DEVICE.SKY_MIRACH_SKT:
            case AirDeviceManager.DEVICE.SKY_MIRACH_A_KT:
            case AirDeviceManager.DEVICE.SKY_MIRACH_A_SKT:
            case AirDeviceManager.DEVICE.SONY_ERICSSON_XPERIA_X10_MINI_PRO_SKT:
            case AirDeviceManager.DEVICE.SONY_ERICSSON_XPERIA_X10_MINI_SKT:
            case AirDeviceManager.DEVICE.KT_TECH_TAKE_2_KT:
                audioEchoCancelEnable = false;
                audioNoiseCancelEnable = false;
                break;
            default:
                audioEchoCancelEnable = true;
                audioNoiseCancelEnable = false;
                break;
        }
    }
    
    public static boolean getEchoCancelEnable() {
        if (bInitialized) {
            // On SDK levels from Ice Cream Sandwich (API 14) upward, when
            // getRecordVoiceCommunicationPresetEnable(true) returns true, the method returns false
            // whatever the device flag says. For example, API 10 on a default-branch device
            // returns true, while API 14 with the preset enabled returns false.
            if (!(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) || !AirAudioModeManager.getRecordVoiceCommunicationPresetEnable(true)) {
                return instance.audioEchoCancelEnable;
            }
        }
        return false;
    }
    
    public static boolean getNoiseCancelEnable() {
        if (!bInitialized) return false;
        return instance.audioNoiseCancelEnable;
    }
    
    /**
     * Returns the echo-cancel flag directly, without the SDK and preset check in
     * getEchoCancelEnable. On API 14 with the preset enabled, this returns true while
     * getEchoCancelEnable returns false.
     */
    public static boolean getHDVoiceEnable() {
        if (bInitialized) {
            return instance.audioEchoCancelEnable;
        }
        return false;
    }

    /**
     * Re-arms the one-shot call-end alarm so the next call can play it again.
     */
    public static void requestInitAudioVariables() {
        if (bInitialized) {
            synchronized (instance) {
                instance.bPlayCallEndAlarm = false;
            }
        }
    }

    /**
     * Prepares the device for a call. It pauses the app's music playback and takes the dim-screen
     * audio wake lock, and on a mobile-data call it also switches Wi-Fi off.
     */
    public static void requestStartAudioControl() {
        if (bInitialized) {
            synchronized (instance) {
                AirApplication.getInstance().pausePlayedMusic();
                requestStartWakeLock(true);
                
                if (AirVoipCallManager.getCurrentNetworkType() == AirVoipCallManager.NETWORK_TYPE_MOBILE) {
                    WifiManager wifiManager = (WifiManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Any state other than DISABLED, including ENABLING and DISABLING, leads to
                    // the switch-off. The preference records that Wi-Fi was turned off here so the
                    // stop path can turn it back on.
                    if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                        wifiManager.setWifiEnabled(false);
                        AirPreferenceManager.getInstance().setVoipNetworkLock(true);
                    }
                }
            }
        }
    }

    /**
     * Reverses requestStartAudioControl. Wi-Fi is re-enabled only when the lock preference shows
     * it was turned off by this class, and the preference is then cleared.
     */
    public static void requestStopAudioControl() {
        if (bInitialized) {
            synchronized (instance) {
                AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
                
                if (mPreferenceManager.getVoipNetworkLock()) {
                    ((WifiManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                    mPreferenceManager.setVoipNetworkLock(false);
                }
                
                // Stopping the audio lock also starts a 5-second auto-cancel screen lock,
                // described at requestStopWakeLock.
                requestStopWakeLock(true);
                requestStopWakeLock(false); // hold 가 되었을 때, release 가 안된 화면 켜짐 wakelock 을 날려줌.
                AirApplication.getInstance().resumePlayedMusic();
            }
        }
    }
    
    /**
     * Each call creates and acquires a new lock and overwrites the stored field. An audio lock
     * still held from an earlier call is released first.
     */
    public static void requestStartWakeLock(boolean isAudioLock) {
        // Nothing happens until initialize has run. This method does not lock on the instance
        // itself, although its callers here do.
        if (bInitialized) {
            PowerManager pm = (PowerManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.POWER_SERVICE);

            if (isAudioLock) {
                if (instance.wakeLockAudio != null && instance.wakeLockAudio.isHeld()) {
                    instance.wakeLockAudio.release();
                }
                // A dim-screen lock keeps the display on at low brightness for the length of the
                // call.
                instance.wakeLockAudio = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VOIP"); // wakelock for call.
                instance.wakeLockAudio.acquire();
            } else {
                // The bright-screen variant is used for video. requestStopAudioControl releases it
                // alongside the audio lock.
                instance.wakeLockVideo = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VOIP_VIDEO");// 화면 켜짐
                instance.wakeLockVideo.acquire();
            }
        }
    }
    
    /**
     * Releases the chosen lock only if it is held, because releasing an unheld reference-counted
     * lock throws. The field is then nulled, so repeated calls are harmless.
     */
    public static void requestStopWakeLock(boolean isAudioLock) {
        if (bInitialized) {
            if (isAudioLock) {
                // Before the audio lock goes, a timed bright-screen wake-up lock is taken for 5
                // seconds, so the screen comes on briefly at call end instead of dimming at once.
                requestStartAutoCancelWakeLock(5);
                
                if (instance.wakeLockAudio != null && instance.wakeLockAudio.isHeld()) {
                    instance.wakeLockAudio.release();
                }
                instance.wakeLockAudio = null;
            } else {
                if (instance.wakeLockVideo != null && instance.wakeLockVideo.isHeld()) {
                    instance.wakeLockVideo.release();
                }
                instance.wakeLockVideo = null;
            }
        }
    }

    /**
     * The lock is not stored; the timed acquire releases it on its own. For example, seconds = 5
     * gives acquire(5000), which lasts 5000 ms.
     */
    public static void requestStartAutoCancelWakeLock(int seconds) {
        if (bInitialized) {
            PowerManager pm = (PowerManager) instance.mContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl_noti = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "VOIP_AUTOCANCEL");
            wl_noti.acquire(seconds * 1000);
        }
    }
    
    // AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_WORLD_PHONE, AudioManager.MODE_IN_CALL 등을 사용하기 위한 처리
    public static void requestStartAudioModeControl() {
        // Saves the current mode first so requestStopAudioModeControl can restore it. The mode is
        // changed only when isSetMode allows it, and the value applied is also recorded through
        // setCurrentMode.
        if (bInitialized) {
            synchronized (instance) {
                AirAudioModeManager.saveAudioMode();
                if (AirAudioModeManager.isSetMode()) {
                    AudioManager localAudioManager = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

                    int mode = AirAudioModeManager.getAudioMode();
                    localAudioManager.setMode(mode);
                    AirAudioModeManager.setCurrentMode(mode);
                }
            }
        }
    }
    
    public static void requestStopAudioModeControl(){
        if (bInitialized) {
            synchronized (instance) {
                // Speakerphone is switched off before the saved mode is restored, so the restore
                // does not leave the speaker routing on.
                AirAudioModeManager.setSpeakerphoneEnableWithNoneAudio(false);
                AirAudioModeManager.restoreAudioMode();
            }
        }
    }
    
    /**
     * Sets the call audio mode, then initializes the native audio resource with the stored 8000 Hz
     * and 160-sample values. It returns the native result, or false when not initialized. This
     * must come before requestStartAudioThread.
     */
    public static boolean requestPrepareAudioThread() {
        boolean result = false;
        if (bInitialized) {
            synchronized (instance) {
                requestStartAudioModeControl();
                if (mVoIPJNIWrapper.initAudioResource(instance.sampleRate, instance.frameSize)) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Unlike requestPrepareAudioThread, this uses the parameters passed in rather than the stored
     * ones. The field is assigned before initAudio, so if initAudio throws, the field still points
     * at the resource and requestAudioResourceRelease can clean it up. On any exception the native
     * resource is released and false is returned.
     */
    public static boolean requestAudioResourceInitialize(int sampleRate, int frameSize) {
        boolean result = false;
        if (bInitialized) {
            try {
                instance.audioResource = AirAudioResource.getInstance(); 
                instance.audioResource.initAudio(sampleRate, frameSize);
                instance.audioResource.testInitialize();
                result = true;
            } catch (Exception e) {
                requestStopAudioThread();
            }
        }
        return result;
    }
    
    /**
     * Starts the native audio resource without locking on the instance, and returns its result.
     */
    public static boolean requestStartAudioThread() {
        if (!bInitialized) {
            return false;
        }
        return mVoIPJNIWrapper.startAudioResource();
    }
    
    /**
     * Ends the test recording started by requestAudioResourceInitialize, then starts normal
     * operation. It returns true even when there is no Java resource; it returns false only when
     * not initialized.
     */
    public static boolean requestAudioResourceStart() {
        if (!bInitialized) {
            return false;
        }
        synchronized (instance) {
            if (instance.audioResource != null) {
                instance.audioResource.stop_test_init_record();
                instance.audioResource.start();
            }
            return true;
        }
    }
    
    public static void requestStopAudioThread() {
        if (bInitialized) {
            // The counterpart of requestPrepareAudioThread. It is also the failure path of
            // requestAudioResourceInitialize.
            mVoIPJNIWrapper.releaseAudioResource();
        }
    }
    
    /**
     * Stops before releasing, then nulls the field so that repeated calls and a later
     * requestAudioResourceStart do nothing.
     */
    public static void requestAudioResourceRelease() {
        if (bInitialized) {
            synchronized (instance) {
                if (instance.audioResource != null) {
                    instance.audioResource.stop();
                    instance.audioResource.release();
                    instance.audioResource = null;
                }
            }
        }
    }
    
    // 벨소리 재생, 진동 동작
    public static void requestStartRingSound() {
        // Also runs requestStartAudioControl. Because Java monitors are reentrant, its nested
        // synchronized block on the same instance does not block here.
        if (bInitialized) {
            synchronized (instance) {
                requestStartAudioControl();
                instance.playRingSound(instance.mContext);
                instance.playRingVibration(instance.mContext);
            }
        }
    }
    
    // 벨소리 재생 처리 (재생원과 함께)
    private void playRingSound(Context context) {
        // An already playing ring is left alone, so repeated calls do not restart it. A paused or
        // stopped player is not playing, so it is released and rebuilt and the ring starts from
        // the beginning.
        if (ringMedia != null) {
            if (ringMedia.isPlaying()) {
                return;
            }
            ringMedia.release();
            ringMedia = null;
        }
        
        AudioManager audioManager = (AudioManager)AirApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);    
        // In silent or vibrate mode no sound is played, but the caller still runs
        // playRingVibration. A null AudioManager does not block playback.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;	// 벨소리 모드가 아닌 경우 넘어감
        }
        
        Uri resourceUri = AirRingtoneManager.getInstance().getCurrentCallRingUri();
        
        if (resourceUri != null) {
            try {
                ringMedia = new MediaPlayer();
                ringMedia.setDataSource(context, resourceUri);
                // With Bluetooth connected, the stream type comes from AirAudioModeManager;
                // otherwise the ringer stream is used.
                if (AirVoipBluetoothManager.isBluetoothConnected()) {
                    ringMedia.setAudioStreamType(AirAudioModeManager.getStreamType());    
                } else {
                    ringMedia.setAudioStreamType(AudioManager.STREAM_RING);
                }
                ringMedia.setLooping(true);
                ringMedia.prepare();
            } catch (Exception e) {
                if (ringMedia != null) {
                    ringMedia.release();
                    ringMedia = null;
                }
            }
            
            if (ringMedia != null) {
                ringMedia.start();
            }
        }
    }
    
    // 벨소리에 따른 진동 처리 
    private void playRingVibration(Context context) {
        // Cancels any earlier vibration so that two patterns never run at once.
        if (receiveRingVibrator != null) {
            receiveRingVibrator.cancel();
            receiveRingVibrator = null;
        }
        
        // 편지함 알림 설정이 꺼져있으면 진동 안함
        if (!AirPreferenceManager.getInstance().getPushNorification() || // 편지함 해당초대 알림 설정
                AirNotificationManager.getInstance().isNotificationOffTime() // 편지함 해당 초대 알림 설정 & 무음모드 설정
                ) {
            // When push notifications are off or notification quiet time is active, no vibrator is
            // stored. requestResumeRingSound then has nothing to resume.
            return;
        }
        
        // The vibrator is stored even when vibration is disabled, so requestResumeRingSound can
        // check the vibration setting again before restarting.
        receiveRingVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (AirNotificationManager.getInstance().isEnableVibration()) {
            // Delay 0, 500 ms on, 1000 ms off, 500 ms on, 1000 ms off. Repeat index 0 loops the
            // whole 3000 ms cycle until cancel is called.
            long[] pattern = {0, 500, 1000, 500, 1000};
            receiveRingVibrator.vibrate(pattern, 0);
        }
    }

    // 벨소리 중단
    public static void requestStopRingSound() {
        // Releases the player and cancels the vibrator, then nulls both fields so the next
        // requestStartRingSound builds fresh ones.
        if (bInitialized) {
            synchronized (instance) {
                if (instance.ringMedia != null) {
                    if (instance.ringMedia.isPlaying()) {
                        instance.ringMedia.stop();
                    }
                    instance.ringMedia.release();
                    instance.ringMedia = null;
                }
                if (instance.receiveRingVibrator != null) {
                    instance.receiveRingVibrator.cancel();
                    instance.receiveRingVibrator = null;
                }
            }
        }
    }
    
    // 벨소리 재생 재개
    public static boolean requestResumeRingSound() {
        boolean result = false;
        if (bInitialized) {
            synchronized (instance) {
                // Acts only in the ringing state. There it returns true even if neither a player
                // nor a vibrator exists; outside that state it returns false.
                if (AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_RING) {
                    if (instance.ringMedia != null) {
                        // start after pause continues from the paused position rather than
                        // restarting.
                        instance.ringMedia.start();
                    }
                    if (instance.receiveRingVibrator != null) {
                        if (AirNotificationManager.getInstance().isEnableVibration()) {
                            long[] pattern = {0, 500, 1000, 500, 1000};
                            instance.receiveRingVibrator.vibrate(pattern, 0);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }
    
    // 벨소리 재생 일시 중지
    public static boolean requestPauseRingSound() {
        boolean result = false;
        if (bInitialized) {
            synchronized (instance) {
                // Pauses rather than releases, so the fields remain for requestResumeRingSound.
                // Like resume, it returns true only in the ringing state.
                if (AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_RING) {
                    if (instance.ringMedia != null) {
                        instance.ringMedia.pause();
                    }
                    if (instance.receiveRingVibrator != null) {
                        instance.receiveRingVibrator.cancel();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /* 내 컬러링 재생 */
    public static void requestStartDialSound() {
        // Starts call control and the caller's own ringback. If the call is not in the DIAL state
        // once playback has started, the tone is stopped at once so ringback never plays outside
        // dialing.
        if (bInitialized) {
            synchronized (instance) {
                requestStartAudioControl();
                instance.playDialSound(instance.mContext);
                if (AirVoipCallManager.getCurrentCallState() != AirVoipCallManager.CALL_STATE_DIAL) {
                    // 통화 대기 상태가 아니면 음원 stop 처리. 
                    requestStopDialSound();
                }
            }
        }
    }
    
    // 내 컬러링 재생 처리
    private void playDialSound(Context context) {
        // As with the ring player, a playing tone is kept and a paused or stopped one is rebuilt.
        if (dialMedia != null) {
            if (dialMedia.isPlaying()) {
                return;
            }
            dialMedia.release();
            dialMedia = null;
        }
        
        String filename = AirVoipColorRingManager.getFilePath();
        Uri resourceUri = null;
        // An empty path or a path to a missing file falls back to the bundled cr_city_240 raw
        // resource, addressed by package name and resource id. An existing file is parsed as a
        // bare path.
        if (!ValidationUtils.isEmpty(filename)) {
            File file = new File(filename);
            if (file.exists()) {
                resourceUri = Uri.parse(filename);
            } else {
                resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.cr_city_240);
            }
        } else {
            resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.cr_city_240);
        }
        
        if (resourceUri != null) {
            // The first failure switches to the bundled tone and loops once more. A second failure
            // leaves dialMedia null and plays nothing. For example, a broken custom file fails,
            // the bundled tone is then prepared and started. If the bundled tone was already the
            // first choice and fails, it is retried once and then dropped.
            boolean retry = false;
            // 파일 재생 실패 시 기본 음원으로 한 번 재시도
            do {
                try {
                    dialMedia = new MediaPlayer();
                    dialMedia.setDataSource(context, resourceUri);
                    dialMedia.setAudioStreamType(AirAudioModeManager.getStreamType());
                    dialMedia.setLooping(true);
                    dialMedia.prepare();
                    
                    retry = false;
                    
                } catch (Exception e) {
                    if (retry) {
                        retry = false;
                    } else {
                        retry = true;
                        resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.cr_city_240);
                    }
                    if (dialMedia != null) {
                        dialMedia.release();
                        dialMedia = null;
                    }
                }
            } while (retry);
            
            if (dialMedia != null) {
                dialMedia.start();
            }
        }
    }

    // 내 컬러링 재생 중지
    public static void requestStopDialSound() {
        // Releases the ringback player so the next requestStartDialSound builds a new one.
        if (bInitialized) {
            synchronized (instance) {
                if (instance.dialMedia != null) {
                    if (instance.dialMedia.isPlaying()) {
                        instance.dialMedia.stop();
                    }
                    instance.dialMedia.release();
                    instance.dialMedia = null;
                }
            }
        }
    }

    /* 기본 컬러링 재생 */
    public static void requestStartHoldSound() {
        // Unlike requestStartDialSound, this does not run requestStartAudioControl, so it takes no
        // wake lock and leaves Wi-Fi and music as they are.
        if (bInitialized) {
            synchronized (instance) {
                instance.playHoldSound(instance.mContext);
            }
        }
    }

    // 기본 컬러링 재생 처리
    private void playHoldSound(Context context) {
        // Always plays the bundled cr_city_240 tone on a loop. A playing player is kept and any
        // other is rebuilt.
        if (holdMedia != null) {
            if (holdMedia.isPlaying()) {
                return;
            }
            holdMedia.release();
            holdMedia = null;
        }
        
        Uri resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.cr_city_240);
        if (resourceUri != null) {
            try {
                holdMedia = new MediaPlayer();
                holdMedia.setDataSource(context, resourceUri);
                holdMedia.setAudioStreamType(AirAudioModeManager.getStreamType());
                holdMedia.setLooping(true);
                holdMedia.prepare();
            } catch (Exception e) {
                if (holdMedia != null) {
                    holdMedia.release();
                    holdMedia = null;
                }
            }
            
            if (holdMedia != null) {
                holdMedia.start();
            }
        }
    }

    // 기본 컬러링 재생 중지
    public static void requestStopHoldSound() {
        // Stops and releases the hold tone and nulls the field.
        if (bInitialized) {
            synchronized (instance) {
                if (instance.holdMedia != null) {
                    if (instance.holdMedia.isPlaying()) {
                        instance.holdMedia.stop();
                    }
                    instance.holdMedia.release();
                    instance.holdMedia = null;
                }
            }
        }
    }

    /* 무선인터넷 환경 불량 알림 */
    public static void requestStartNetworkStatusLevelWarningAlarm() {
        // Plays a one-time warning. Nothing is stored, so no method in this class can stop it.
        if (bInitialized) {
            synchronized (instance) {
                instance.playNetworkWarningSound(instance.mContext);
            }
        }
    }

    /**
     * The player is local. Each call makes its own player, so warnings can overlap, and each one
     * releases itself in the completion listener. The volume is set to half on both channels.
     */
    private void playNetworkWarningSound(Context context) {
        MediaPlayer networkWarningMedia = null;
        
        Uri resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.network_not_good_waring);
        if (resourceUri != null) {
            try {
                networkWarningMedia = new MediaPlayer();
                networkWarningMedia.setDataSource(context, resourceUri);
                networkWarningMedia.setAudioStreamType(AirAudioModeManager.getStreamType());
                networkWarningMedia.setVolume(0.5f, 0.5f);
                networkWarningMedia.prepare();
            } catch (Exception e) {
                if (networkWarningMedia != null) {
                    networkWarningMedia.release();
                    networkWarningMedia = null;
                }
            }
            
            if (networkWarningMedia != null) {
                networkWarningMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                networkWarningMedia.start();
            }
        }
    }
    
    /* 통화 종료 알림 */
    public static void requestStartCallEndAlarm(boolean bPlay) {
        // The flag is set even when bPlay is false, so a silent call uses up the one-shot. For
        // example, calling with false and then with true plays nothing until
        // requestInitAudioVariables runs.
        if (bInitialized) {
            synchronized (instance) {
                if (!instance.bPlayCallEndAlarm) {
                    instance.bPlayCallEndAlarm = true;
                    if (bPlay) {
                        instance.playCallEndAlarmSound(instance.mContext);
                    }
                }
            }
        }
    }

    /**
     * Works like the network warning: a local player at half volume that releases itself when
     * playback completes.
     */
    private void playCallEndAlarmSound(Context context) {
        MediaPlayer endAlarmMedia = null;
        
        Uri resourceUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.end_waring);
        if (resourceUri != null) {
            try {
                endAlarmMedia = new MediaPlayer();
                endAlarmMedia.setDataSource(context, resourceUri);
                endAlarmMedia.setAudioStreamType(AirAudioModeManager.getStreamType());
                endAlarmMedia.setVolume(0.5f, 0.5f);
                endAlarmMedia.prepare();
            } catch (Exception e) {
                if (endAlarmMedia != null) {
                    endAlarmMedia.release();
                    endAlarmMedia = null;
                }
            }
            
            if (endAlarmMedia != null) {
                endAlarmMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                endAlarmMedia.start();
            }
        }
    }

    // 통화 종료 멘트 재생
    public static boolean requestStartCallMent(final int hangupCode) {
        // Returns true only when an announcement player has started. It returns false when not
        // initialized, when the domestic function is disabled, when the hangup code has no
        // announcement, or when playback setup fails.
        boolean bPlayed = false;
        
        if (!bInitialized) {
            return bPlayed;
        }
        
        if (!AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            return bPlayed;
        }
        
        synchronized (instance) {
            Uri mediaUri = null;
            
            // Normal end by VRS and media timeout play end_2g_outcall. Reject and dial timeout
            // play end_busy only when getCurrentCallMode is true. Interrupt plays end_num. All
            // other codes leave mediaUri null.
            switch (hangupCode) {
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NORMAL_BY_VRS:
            case mVoIPJNIWrapper.kVOIP_HANGUP_MEDIA_TIMEOUT:
                mediaUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.end_2g_outcall);
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_REJECT:
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_DIAL_TIMEOUT:
                if (AirVoipCallManager.getCurrentCallMode()) {
                    mediaUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.end_busy);
                }
                break;
            case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_INTERRUPT:
                mediaUri = Uri.parse("android.resource://net.daum.android.air/" + R.raw.end_num);
                break;
            }
            
            // Without an announcement, the listed connection and auth errors sound the end alarm
            // only when call mode is true or the state has reached RING. Any other code, including
            // reject with call mode false, always sounds it. In this branch no hangup broadcast is
            // sent from here.
            if (mediaUri == null) {
                switch (hangupCode) {
                case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NEGO_TIMEOUT:
                case mVoIPJNIWrapper.kVOIP_HANGUP_CALL_NEGO_MISMATCH:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUDIO_INIT_FAIL:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_INVALID:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_FULL:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_NOT_FOUND:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_CLOSED:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_NO_ANSWER:
                case mVoIPJNIWrapper.kVOIP_HANGUP_SOCKET_ERROR_INIT:
                case mVoIPJNIWrapper.kVOIP_HANGUP_SOCKET_ERROR_RECV:
                    if (AirVoipCallManager.getCurrentCallMode() || AirVoipCallManager.getCurrentCallState() >= AirVoipCallManager.CALL_STATE_RING) {
                        requestStartCallEndAlarm(true);
                    }
                    break;
                    
                default:
                    requestStartCallEndAlarm(true);
                    break;
                }
                
            } else { // 음성인 경우
                try {
                    // Any previous announcement is stopped and released first, so only one
                    // endMentMedia exists at a time.
                    if (instance.endMentMedia != null) {
                        if (instance.endMentMedia.isPlaying()) {
                            instance.endMentMedia.stop();
                        }
                        instance.endMentMedia.release();
                        instance.endMentMedia = null;
                    }
                    
                    instance.endMentMedia = new MediaPlayer();
                    if (instance.endMentMedia != null && mediaUri != null) {
                        instance.endMentMedia.setDataSource(instance.mContext, mediaUri);
                        instance.endMentMedia.setAudioStreamType(AirAudioModeManager.getStreamType());
                        instance.endMentMedia.setLooping(false);
                        
                        // The hangup UI broadcast waits until the announcement finishes. The
                        // listener does not release the player; requestStopCallMent or the next
                        // announcement does that.
                        instance.endMentMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                AirVoipFlowManager.requestUIBroadcastHangupStateInternal(hangupCode);
                            }
                        });
                        
                        instance.endMentMedia.prepare();
                        instance.endMentMedia.start();
                        bPlayed = true;
                    } else {
                        throw (new Exception("media source null"));
                    }
                } catch (Exception e) {
                    // On failure the player is released and the end alarm plays instead. The
                    // hangup broadcast is sent at once, because no completion callback will fire.
                    if (instance.endMentMedia != null) {
                        instance.endMentMedia.release();
                        instance.endMentMedia = null;
                    }
                    
                    requestStartCallEndAlarm(true);
                    AirVoipFlowManager.requestUIBroadcastHangupStateInternal(hangupCode);
                }
            }
        }
        
        return bPlayed;
    }

    // 통화 종료 멘트 중지
    public static void requestStopCallMent() {
        // Stopping here also stops the completion callback from firing, so the deferred hangup
        // broadcast is not sent by this player.
        if (bInitialized) {
            synchronized (instance) {
                if (instance.endMentMedia != null) {
                    if (instance.endMentMedia.isPlaying()) {
                        instance.endMentMedia.stop();
                    }
                    instance.endMentMedia.release();
                    instance.endMentMedia = null;
                }
            }
        }
    }
}
