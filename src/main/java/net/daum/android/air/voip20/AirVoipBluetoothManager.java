/*
 * Tracks whether one Bluetooth device is connected and whether call audio can use SCO or only
 * A2DP, and starts and stops the headset's voice-recognition audio path around VoIP calls. All
 * state is held in static fields shared by every method. initialize picks a BluetoothWrapper by
 * SDK level and registers a broadcast receiver. The wrapper then calls onServiceConnected, which
 * runs initBluetoothConnection to choose the device and set isScoEnable. startBluetoothInstance
 * runs initialize, waits for that callback and then calls startBluetoothControl, while
 * stopBluetoothInstance undoes this. The receiver passes connection changes to onBluetoothEvent
 * and media-button presses to call accept, reject or hang-up requests.
 */
package net.daum.android.air.voip20;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothWrapper;
import android.bluetooth.BluetoothWrapper11;
import android.bluetooth.BluetoothWrapper7;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

import net.daum.android.air.business.AirDeviceManager;

/**
 * <pre>
 *  AirVoipBluetoothManager
 * </pre>
 * 블루투스를 이용한 A2DP 방식이나 1 to 1 통화연결을 지원하도록 블루투스를 제어한다.
 */

@SuppressLint("NewApi")
public class AirVoipBluetoothManager implements BluetoothWrapper.BluetoothWrapperListener {

    private static final String TAG = AirVoipBluetoothManager.class.getSimpleName();
    private static final String FILTER = "TEST";
    private static final boolean TR_LOG = false;
    
    /**
     * Action matched by the receiver below SDK Honeycomb; the next constant is the one used from
     * Honeycomb on, and onReceive accepts either.
     */
    private static final String ACTION_BLUETOOTH_HEADSET_STATE_CHANGE = "android.bluetooth.headset.action.STATE_CHANGED";
    private static final String ACTION_BLUETOOTH_HEADSET_STATE_CHANGE_NATIVE = "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";
    private static final String EXTRA_BLUETOOTH_HEADSET_STATE = "android.bluetooth.headset.extra.STATE";
    private static final String EXTRA_BLUETOOTH_HEADSET_STATE_NATIVE = "android.bluetooth.profile.extra.STATE";
    private static final String ACTION_BLUETOOTH_HEADSET_MEDIA_BUTTON = "android.intent.action.MEDIA_BUTTON";
    private static final String EXTRA_BLUETOOTH_HEADSET_MEDIA_BUTTON = "android.intent.extra.KEY_EVENT";
    /**
     * Priority of the receiver's filter, so that in an ordered MEDIA_BUTTON broadcast this
     * receiver runs before lower-priority ones and can abort it during a call.
     */
    private static final int PRIORITY_BLUETOOTH_HEADSET_MEDIA_BUTTON = 1001;

    /**
     * Gate checked by nearly every method; when false, calls return early or report no connection.
     */
    private static boolean bInitialized = false;
    /**
     * Set only by initialize, to BluetoothWrapper7 below Honeycomb and BluetoothWrapper11
     * otherwise, and cleared by unInitialize.
     */
    private static BluetoothWrapper headset = null;
    /**
     * Serializes initBluetoothConnection so two callbacks cannot interleave their resets and scans
     * of dev, isConnected and isScoEnable.
     */
    private static Object initBluetoothConnectionLock = new Object();
    /**
     * The single connected device chosen by initBluetoothConnection, or null when none was found.
     */
    private static BluetoothDevice dev;
    private static boolean isConnected;
    /**
     * True when call audio should go over SCO through voice recognition; false means A2DP only,
     * and then startBluetoothControl does nothing.
     */
    private static boolean isScoEnable;
    
    
    private static AirVoipBluetoothManager instance = null;

    private Context mContext;
    private BluetoothBroadcastReciever bluetoothConnectReceiver = null;

    /**
     * 취급하고자 하는 라이브러리를 생성해 저장한다(singleton)
     * 
     * @param context
     *            context 클래스
     */
    public static void initialize(Context context) {
        // Repeat calls do nothing until unInitialize clears the flag.
        if (!bInitialized) {
            instance = new AirVoipBluetoothManager();
            instance.mContext = context;
            
            try {
                if (AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
                    headset = new BluetoothWrapper7(context, instance);
                } else {
                    headset = new BluetoothWrapper11(context, instance);
                }

                // Must be set before useRecievers, which does nothing while the flag is false;
                // below Honeycomb useRecievers can clear it again if newInstance fails.
                bInitialized = true;
                useRecievers(true);
            } catch (NoSuchMethodError err) {
                bInitialized = false;
            } catch (Exception exc) {
                bInitialized = false;
            }
        }
    }

    /**
     * initialize 의 반대작업을 수행함(singleton)
     */
    public static void unInitialize() {
        // The receiver is unregistered and voice recognition stopped while headset and dev are
        // still set, and only after that is the wrapper released.
        if (bInitialized) {
        	useRecievers(false);
        	stopBluetoothControl();
        	headset.onUnInitialize();
        	headset = null;
        	dev = null;
            instance = null;
            bInitialized = false;
            isConnected = false;
        }
    }
    
    /**
     * Set by onServiceConnected and polled by startBluetoothInstance to learn that the device scan
     * has finished.
     */
    private static boolean isServiceConnected = false;
    /**
     * Records that startVoiceRecognition was sent, so stopBluetoothControl sends the matching stop
     * at most once.
     */
    private static boolean isBluetoothStarted = false;
    public static synchronized void startBluetoothInstance(Context context) {
    	// Cleared first so that only a callback arriving after this point ends the wait below.
    	isServiceConnected = false;
    	
    	initialize(context);
    	if(bInitialized) {
    		
    		// wait up to 40 * 50ms for the service connection
        	long safeCount = 40;
    		// Polls every 50 ms for at most 40 rounds, so about 2 seconds. After a timeout it
    		// still goes on to startBluetoothControl, which returns early unless isConnected and
    		// isScoEnable are already true.
    		while(!isServiceConnected) {
    			SystemClock.sleep(50);
    			safeCount--;
    			if(safeCount<=0) {
    				break;
    			}
    		}
    		
    		startBluetoothControl();
    	}
    }
    
    
    public static synchronized void stopBluetoothInstance() {
    	// Sends the stop first; the stop inside unInitialize then returns early because
    	// isBluetoothStarted is already false.
    	stopBluetoothControl();
    	unInitialize();
    }
    
    
    
    /**
     * 블루투스 관련 브로드 캐스트 수신 객체를 설정/해제하는 method
     * use 가 true 이면 설정, 그렇지 않으면 해제
     * 
     * @param use 설정/해제 여부
     */
    public static void useRecievers(boolean use) {
        // Does nothing before initialize has set the flag.
        if (bInitialized) {

            if (use) {
            	try {
					if (AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
                        // Below Honeycomb the wrapper must create its instance first. If that
                        // fails, the manager is marked uninitialized and no receiver is
                        // registered.
                        if(!headset.newInstance()) {
                        	bInitialized = false;
                        	return;
                        }
                    } else {
                    	headset.onBluetoothEvent(); 
                    }
					
                    instance.bluetoothConnectReceiver = new BluetoothBroadcastReciever();
                    IntentFilter filter;
                    // The state action registered depends on the SDK level, and the media-button
                    // action is added in both cases.
                    if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
                        filter= new IntentFilter(ACTION_BLUETOOTH_HEADSET_STATE_CHANGE_NATIVE);
                    else
                        filter = new IntentFilter(ACTION_BLUETOOTH_HEADSET_STATE_CHANGE);

                    filter.addAction(ACTION_BLUETOOTH_HEADSET_MEDIA_BUTTON);
                    filter.setPriority(PRIORITY_BLUETOOTH_HEADSET_MEDIA_BUTTON);
                    instance.mContext.registerReceiver(instance.bluetoothConnectReceiver, filter);
                } catch (Exception exc) {
                    instance.bluetoothConnectReceiver = null;
                }
            } else {
                // The null check skips unregistering when registration had failed.
                if (instance.bluetoothConnectReceiver != null) {
                    instance.mContext.unregisterReceiver(instance.bluetoothConnectReceiver);
                }
                instance.bluetoothConnectReceiver = null;
            }
        }
    }

    /**
     * 블루투스 서비스 실행여부에 따른 callback
     * 
     * @param profile - 서비스 실행 프로파일
     */
    @Override
    public void onServiceConnected(int profile) {
        // The device scan runs before isServiceConnected is set, so the wait in
        // startBluetoothInstance ends only once dev, isConnected and isScoEnable are up to date.
        if (bInitialized) {
            initBluetoothConnection(profile);
            isServiceConnected = true;
        }
    }

    /**
     * 블루투스 서비스 해제에 따른 callback
     */
    @Override
    public void onServiceDisconnected() {
        // Only the connection flag is cleared; dev and isScoEnable keep their values until the
        // next scan.
        if (bInitialized) {
            isConnected = false;
        }
    }

    /**
     * 블루투스 기기 연결상태 초기 설정 method
     * 
     * @param profile 블루투스 설정 프로파일
     */
    public static void initBluetoothConnection(int profile) {
        if (bInitialized) {
            synchronized (initBluetoothConnectionLock) {
                List<BluetoothDevice> devList = null;
                try {
                    // An exception from the wrapper counts the same as an empty device list.
                    devList = headset.getConnectedDevices();
                } catch (Exception e) {
                    devList = null;
                }
                // Reset before the scan so a device from an earlier scan cannot survive when
                // nothing is connected now.
                isConnected = false;
                dev = null;

                if (devList != null) {
                    // Only the first device reporting STATE_CONNECTED is kept and any others are
                    // ignored.
                    for (BluetoothDevice device : devList) {
                        if (headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                            // only 1 to 1 connection
                            isConnected = true;
                            dev = device;
                            break;
                        }
                    }
                }

                // check connected or not
                if (isConnected) {
                    // Below Honeycomb the choice takes two steps: a default from the device's
                    // Bluetooth class, then a per-model override that can also reject the
                    // connection.
                    if (AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
                        // check audio service is available or not
                        BluetoothClass bc = dev.getBluetoothClass();
                        if (bc != null) {
                            // Loudspeaker, headphone, car and hi-fi audio classes are treated as
                            // A2DP, any other class gets SCO, and a device with no class gets
                            // A2DP.
                            switch (bc.getDeviceClass()) {
                                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                                    isScoEnable = false;
                                    break;
                                default:
                                    isScoEnable = true;
                                    break;
                            }
                        } else {
                            isScoEnable = false;
                        }

                        // model_id filtering(isScoEnable = true only at model that supports sco)
                        switch (AirDeviceManager.getInstance().getDeviceID()) {
                            case AirDeviceManager.DEVICE.HTC_DESIRE_HD_KT:
                            case AirDeviceManager.DEVICE.HTC_DESIRE_SKT:
                            case AirDeviceManager.DEVICE.HTC_NEXUS_ONE_KT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_Q_LGT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NOTE_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NOTE_LGT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NOTE_KT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_KT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LGT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_LGT:
                            case AirDeviceManager.DEVICE.SAMSUNG_NEXUS_S_KT:
                            case AirDeviceManager.DEVICE.SKY_MIRACH_LGT:
                            case AirDeviceManager.DEVICE.SKY_MIRACH_SKT:
                            case 24583:
                            case 24584:
                            case 24585:
                            case 24586:
                            case 24590:
                            case 24591:
                            case 24592:
                            case AirDeviceManager.DEVICE.SONY_ERICSSON_XPERIA_X10_SKT:
                            case AirDeviceManager.DEVICE.KT_TECH_TAKE_KT:
                                isScoEnable = true;
                                break;

                            // a2dp
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_2X_SKT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_BIG_LGT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_BLACK_KT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_MACH_LGT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_KT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_LGT:
                            case AirDeviceManager.DEVICE.LG_OPTIMUS_ONE_SKT:
                            case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT:
                            case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT:
                            case AirDeviceManager.DEVICE.MOTOROLA_MOTOROI_SKT:
                            case AirDeviceManager.DEVICE.MOTOROLA_MOTOGLAM_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_A_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_K_KT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S_HOPPIN_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_LGT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_KT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_WIFI:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_SKT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_KT:
                            case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_WIFI:
                            case AirDeviceManager.DEVICE.SK_TELESYS_REACTION_SKT:
                            case AirDeviceManager.DEVICE.SKY_IZAR_KT:
                            case AirDeviceManager.DEVICE.SKY_SIRIUS_SKT:
                            case AirDeviceManager.DEVICE.DELL_STREAK_KT:
                                isScoEnable = false;
                                break;

                            // we don't check you device currently.
                            default:
                                isConnected = false;
                                break;
                        }

                    } else {
                        // From Honeycomb on, the HEADSET profile means SCO and any other profile
                        // means A2DP, after which a few models of some manufacturers are forced to
                        // A2DP.
                        if (profile == BluetoothProfile.HEADSET) {
                            isScoEnable = true;
                        } else {
                            isScoEnable = false;
                        }

                        switch (AirDeviceManager.getInstance().getManufacturerID()) {
                            case AirDeviceManager.MANUFACTURER.LG:
                                switch (AirDeviceManager.getInstance().getDeviceID()) {
                                    case AirDeviceManager.DEVICE.LG_OPTIMUS_2X_SKT:
                                        isScoEnable = false;
                                        break;
                                }
                                break;

                            case AirDeviceManager.MANUFACTURER.MOTOROLA:
                                switch (AirDeviceManager.getInstance().getDeviceID()) {
                                    case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT:
                                    case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT:
                                        isScoEnable = false;
                                        break;
                                }
                                break;

                            case AirDeviceManager.MANUFACTURER.SKY:
                                switch (AirDeviceManager.getInstance().getDeviceID()) {
                                    case 24584:
                                        isScoEnable = false;
                                        break;
                                }
                                break;
                        }
                    }

                    // Runs after either branch from Froyo on. If the platform reports that SCO is
                    // not available outside a phone call, A2DP is used. For example, a model in
                    // the SCO group gets isScoEnable false when this check fails.
                    if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.FROYO) {
                        AudioManager am = (AudioManager)instance.mContext.getSystemService(Context.AUDIO_SERVICE);
                        if (!am.isBluetoothScoAvailableOffCall()) {
                            isScoEnable = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * 블루투스 연결 상태를 return 하는 method
     * 
     * @return 블루투스 연결 여부
     */
    public static boolean isBluetoothConnected() {
        // Returns false before initialization even if isConnected still holds an old value.
        if (!bInitialized) {
            return false;
        }

        return isConnected;
    }

    
    /**
     * A2DP 블루투스 기기 여부를 return 하는 method
     * 
     * @return A2DP 여부
     */
    public static boolean isA2DP() {
        // Does not look at isConnected, so it is also true when no device is connected but
        // isScoEnable is false.
        return (bInitialized && !isScoEnable);
    }

    /**
     * Voice 인식 설정 method
     */
    public static void startBluetoothControl() {
        // Acts only for a connected SCO device; in every other case no voice recognition is
        // started and isBluetoothStarted stays false.
        if (!bInitialized || !isConnected) {
            return;
        }
        
        if (!isScoEnable) {
            return;
        }

        // The flag is set before the wrapper call, so stopBluetoothControl will still send a stop
        // even if the start had no effect.
        isBluetoothStarted = true;
        
        headset.startVoiceRecognition(dev);

        try {
            // Blocks the caller for about one second after starting voice recognition, and an
            // interrupted sleep is ignored. When reached from startBluetoothInstance, the class
            // lock is held for that time.
            Thread.sleep(1000);
            
        } catch (Exception e) {
        }

        
    }

    /**
     * Voice 인식 종료처리 method
     */
    public static void stopBluetoothControl() {
        if (!bInitialized || !isConnected) {
            return;
        }
        
        if (!isScoEnable) {
            return;
        }
        
        // Without a matching start no stop is sent. The flag is cleared before the call, so a
        // second stop sends nothing.
        if(!isBluetoothStarted) {
        	return;
        }
        
        isBluetoothStarted = false;
        
        headset.stopVoiceRecognition(dev);
    }

    /**
     * 블루투스 디바이스가 연결되었을 때 callback method
     * 
     * @param state 연결상태
     */
    public static void onBluetoothEvent(int state) {
        if (!bInitialized) {
            return;
        }

        // A disconnection clears the flag and reroutes call audio. A connection is only passed on
        // to the wrapper and does not set isConnected, which only initBluetoothConnection sets.
        // All other states are ignored.
        switch (state) {
        	case BluetoothHeadset.STATE_DISCONNECTED:// Disconnect
        		isConnected = false;
                changeAudioMode();
                break;
            case BluetoothHeadset.STATE_CONNECTED:
                if (headset != null) {
                    headset.onBluetoothEvent();
                }
                
                break;
        }
    }

    /**
     * 오디오 모드를 변경하는 method
     */
    private static void changeAudioMode() {
        // Does nothing outside a call. When reached from the disconnect path, isConnected is
        // false, so the speaker is turned on for a video call and off for a voice call before the
        // UI gets the new headset state.
        if (AirVoipCallManager.getIsCallProcessing()) {
            if (isConnected) {
                AirVoipCallManager.requestSpeakerOn(false);
            } else {
                if (AirVoipCallManager.getIsCallVideoTalking()) {
                	AirVoipCallManager.requestSpeakerOn(true);
                } else {
                	AirVoipCallManager.requestSpeakerOn(false);
                }
            }
            
            AirVoipFlowManager.requestUIBroadcastHeadsetPlugState(isConnected);
        }
    }

    /**
     * 블루투스 버튼을 체크하는 method
     */
    public static void onBluetoothBtnAction(boolean isAccept) {
        // Ignored when no call is in progress.
        if (AirVoipCallManager.getIsCallProcessing()) {

            // received call, call state is ready, don't speaker control
            if (!AirVoipCallManager.getCurrentCallMode()
                    && AirVoipCallManager.getCurrentCallState() == AirVoipCallManager.CALL_STATE_RING) {

                // For a ringing call while getCurrentCallMode is false, play/pause (true) accepts
                // and stop (false) rejects.
                if (isAccept) {
                    AirVoipFlowManager.requestUIBroadcastReceiveCallAccept(true);
                } else {
                    AirVoipFlowManager.requestUIBroadcastReceiveCallAccept(false);
                }
            } else {
                // In any other call state only the stop button acts, by hanging up; play/pause
                // does nothing.
                if (!isAccept) {
                    AirVoipFlowManager.requestUIBroadcastCallHangup();
                }
            }

        }
    }

    /**
     * 블루투스 기기 연결 상태 및 버튼 상태를 체크하는 BroadcastReceiver
     */
    public static class BluetoothBroadcastReciever extends BroadcastReceiver {

        /**
         * 블루투스 기기 연결 상태 및 버튼 상태를 체크하는 BroadcastReceiver 을 생성/수행함
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception thrown while handling the broadcast is caught and dropped.
            try {
            	if (ACTION_BLUETOOTH_HEADSET_STATE_CHANGE.equals(intent.getAction())) {
                	
                	// State is changed
                    int status = intent.getIntExtra(EXTRA_BLUETOOTH_HEADSET_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                	
                	onBluetoothEvent(status);

                } else if (ACTION_BLUETOOTH_HEADSET_STATE_CHANGE_NATIVE.equals(intent.getAction())) {
            		
                    // State is changed
                    int state = intent.getIntExtra(EXTRA_BLUETOOTH_HEADSET_STATE_NATIVE, BluetoothHeadset.STATE_DISCONNECTED);
                	
                	onBluetoothEvent(state);

                } else if (ACTION_BLUETOOTH_HEADSET_MEDIA_BUTTON.equals(intent.getAction())) {
                	
                    KeyEvent bluetoothButton = (KeyEvent)intent.getParcelableExtra(EXTRA_BLUETOOTH_HEADSET_MEDIA_BUTTON);
                	
                    // The media-button broadcast is aborted only during a call, so lower-priority
                    // receivers still get it at other times.
                    if (AirVoipCallManager.getIsCallProcessing()) {
                        abortBroadcast();
                        // Only key-down events act, so the key-up of the same press is not handled
                        // twice; other key codes are consumed but ignored.
                        if (bluetoothButton != null && bluetoothButton.getAction() == KeyEvent.ACTION_DOWN) {

                            if (bluetoothButton.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                onBluetoothBtnAction(true);
                            } else if (bluetoothButton.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                                onBluetoothBtnAction(false);
                            }
                        }

                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
