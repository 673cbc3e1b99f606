/*
 * Holds process-wide audio routing settings for calls. init() reads the wired-headset state and
 * the device and manufacturer IDs from AirDeviceManager, then decides whether the audio mode may
 * be set, which mode, stream type and record source to use, and whether the voice-communication
 * record preset is allowed. The getters return these stored values, but while a Bluetooth device
 * is connected and no wired headset is plugged in they substitute values chosen by whether the
 * link is A2DP. saveAudioMode and restoreAudioMode keep the system mode in preferences around a
 * call, and every path through init ends by restoring it. All state is static, so init must run
 * before the getters give device-specific results.
 */
package net.daum.android.air.voip20.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.voip20.AirVoipBluetoothManager;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipFlowManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

public class AirAudioModeManager {
	private static final boolean TR_LOG = false; // true: write log mode
	@SuppressWarnings("unused") 
	private static final String FILTER = "TEST";
	@SuppressWarnings("unused") 
	private static final String TAG = AirAudioModeManager.class.getSimpleName();

	// ==========================================================================
	// stream type
	public static final int STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int STREAM_SYSTEM = AudioManager.STREAM_SYSTEM;
	public static final int STREAM_RING = AudioManager.STREAM_RING;
	public static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int STREAM_ALARM = AudioManager.STREAM_ALARM;
	public static final int STREAM_NOTIFICATION = AudioManager.STREAM_NOTIFICATION;
	public static final int STREAM_DTMF = AudioManager.STREAM_DTMF;
	
	// ==========================================================================
	public static final int MODE_INVALID = -2;

	// ==========================================================================
	// mode setting member
	// refer to Application values
	private static int audioMode;
	/**
	 * Together with audioMode and recordSource, filled only by setValue; the getters return these
	 * only when the Bluetooth override does not apply.
	 */
	private static int streamType;
	private static int recordSource;
	
	// device specific value
	private static boolean hasEarpiece;
	/**
	 * True when code may call AudioManager.setMode on this device; decided per manufacturer and
	 * model in init, and it also gates saveAudioMode.
	 */
	private static boolean modeEnable;
	/**
	 * False only for the device IDs listed in the last switch of init; read through
	 * getRecordVoiceCommunicationPresetEnable.
	 */
	private static boolean voiceCommunicationSourceEnable;
	
	// ==========================================================================
	// device status
	private static boolean isHeadsetPlug;
	
	// ==========================================================================
	// audio mode member
	public static int getAudioMode()
	{
		int rlt = audioMode;
		// A Bluetooth link counts only when no wired headset is plugged in; with a headset the
		// stored mode wins.
		if(AirVoipBluetoothManager.isBluetoothConnected() == true && isHeadsetPlug == false)
		{
			// A2DP gets MODE_NORMAL; any other Bluetooth link gets a call mode by API level,
			// MODE_IN_COMMUNICATION from API 11 (HONEYCOMB) and MODE_IN_CALL below it.
			if(AirVoipBluetoothManager.isA2DP())
			{
				rlt = AudioManager.MODE_NORMAL;
			}
			else
			{
				if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
				{
					rlt = AudioManager.MODE_IN_COMMUNICATION;
				}
				else
				{
					rlt = AudioManager.MODE_IN_CALL;
				}
			}
		}
		return rlt;
	}

	// set audio mode member
	public static void setCurrentMode(int currentMode)
	{
		
	}

	// audio mode member
	public static boolean isSetMode()
	{
		boolean rlt = modeEnable;
		// Only an A2DP link without a wired headset disables mode setting; a non-A2DP Bluetooth
		// link keeps the stored modeEnable value.
		if(AirVoipBluetoothManager.isBluetoothConnected() == true && AirVoipBluetoothManager.isA2DP() == true && isHeadsetPlug == false)
		{
			rlt = false;
		}
		return rlt;
	}
	
	// ==========================================================================
	// audio mode member
	public static int getStreamType()
	{
		int rlt = streamType;
		// Same override rule as getAudioMode: A2DP plays on the music stream, any other Bluetooth
		// link on the voice-call stream.
		if(AirVoipBluetoothManager.isBluetoothConnected() == true && isHeadsetPlug == false)
		{
			if(AirVoipBluetoothManager.isA2DP())
			{
				rlt = STREAM_MUSIC;
			}
			else
			{
				rlt = STREAM_VOICE_CALL;
			}
		}
		return rlt;
	}

	// ==========================================================================
	// audio record member
	public static int getRecordSource()
	{
		int rlt = recordSource;
		// init stores MIC in every branch, so after init this returns MIC whether or not the
		// override applies.
		if(AirVoipBluetoothManager.isBluetoothConnected() == true && isHeadsetPlug == false)
		{
			rlt = MediaRecorder.AudioSource.MIC;
		}
		return rlt;
	}

	/**
	 * With isFlagOnly true the stored per-device flag is returned unchanged; with false, an A2DP
	 * link without a wired headset also turns it off.
	 */
	public static boolean getRecordVoiceCommunicationPresetEnable(boolean isFlagOnly)
	{
		boolean rlt = voiceCommunicationSourceEnable;
		if(isFlagOnly == false && AirVoipBluetoothManager.isBluetoothConnected() == true && AirVoipBluetoothManager.isA2DP() == true && isHeadsetPlug == false)
			rlt = false;
		return rlt;
	}
	
	// ==========================================================================
	public static boolean getEarpieceEnable()
	{
		return hasEarpiece;
	}

	// ==========================================================================
	public static boolean getHeadsetPluged()
	{
		return isHeadsetPlug;
	}
	
	// ==========================================================================
	public static void init()
	{
		Context mContext = AirApplication.getInstance().getApplicationContext();
		// The wired-headset state is read once here; after that only onHeadsetEvent updates it.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// check debice plug status
		isHeadsetPlug = audioManager.isWiredHeadsetOn();
		
		// defalt - has earpiece
		hasEarpiece = true;
		
		// device specific value
		switch(AirDeviceManager.getInstance().getManufacturerID())
		{
			// Only the listed tablet models of this manufacturer lose the earpiece flag; every
			// other device keeps the true default, which setSpeakerphoneEnableInternal checks
			// before calling setSpeakerphoneOn.
			case AirDeviceManager.MANUFACTURER.SAMSUNG : 
					// devices without earpiece
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_LGT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_WIFI :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_WIFI :
									hasEarpiece = false;
									break;									
					}
				break;
		}

		// device specific value
		switch(AirDeviceManager.getInstance().getManufacturerID())
		{
			// The listed models may set the mode only on API 11 or later; every other model of
			// this manufacturer always may.
			case AirDeviceManager.MANUFACTURER.LG : 
					// mode use only over api 11
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case AirDeviceManager.DEVICE.LG_ANDRO_ONE_KT :
							case AirDeviceManager.DEVICE.LG_OPTIMUS_3D_SKT :
							case AirDeviceManager.DEVICE.LG_OPTIMUS_BIG_LGT :
							case AirDeviceManager.DEVICE.LG_OPTIMUS_BLACK_KT :
							case AirDeviceManager.DEVICE.LG_OPTIMUS_MACH_LGT :
							case AirDeviceManager.DEVICE.LG_PRADA_30_SKT :
							case AirDeviceManager.DEVICE.LG_PRADA_30_KT :
							case AirDeviceManager.DEVICE.LG_PRADA_30_LGT :
									if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
									{
										modeEnable = true;
									}
									else
									{
										modeEnable = false;
									}
									break;
									
							default :
									modeEnable = true;
					}
				break;

			// Here the rule is reversed: the two listed models may set the mode only below
			// GINGERBREAD_MR1 (API 10), and all other models of this manufacturer never.
			case AirDeviceManager.MANUFACTURER.MOTOROLA :
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT :
							case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT :
									// mode use under api 10, otherwise mode does not use
									if(AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.GINGERBREAD_MR1)
									{
										modeEnable = true;
									}
									else
									{
										modeEnable = false;
									}
								break;
														
							default :
									modeEnable = false;
								break;
					}
				break;

			// Same rule as the earlier manufacturer case: the listed models only from API 11, all
			// others always.
			case AirDeviceManager.MANUFACTURER.SAMSUNG :
					// mode use only over api 11
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_A_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_ACE_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_GIO_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_GIO_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_K_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NEO_LGT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_PLAYER :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_PLAYER_70 :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_WIFI :
							case AirDeviceManager.DEVICE.SAMSUNG_INFUSE_4G_ATnT :
							case AirDeviceManager.DEVICE.SAMSUNG_NEXUS_S_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NEXUS_KT :
									if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
									{
										modeEnable = true;
									}
									else
									{
										modeEnable = false;
									}

								break;

							default :
									modeEnable = true;
								break;
					}
				break;

			// Both of these manufacturers always set the mode, whatever the API level.
			case AirDeviceManager.MANUFACTURER.SK_TELESYS :
			case AirDeviceManager.MANUFACTURER.SKY :
					// mode use
					modeEnable = true;
				break;				
					
			// Any manufacturer not matched above sets the mode only from API 11. Example: an
			// unlisted device on API 10 gets modeEnable false, so saveAudioMode does nothing and
			// start_record never calls setMode.
			default :
					// mode use if over api 11, otherwise mode does not use
					if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
					{
						modeEnable = true;
					}
					else
					{
						modeEnable = false;
					}
				break;
		}

		// audio value member
		switch(AirDeviceManager.getInstance().getManufacturerID())
		{
			// The two listed models below API 10 get MODE_NORMAL on the music stream, matching the
			// modeEnable true they got above; the break here leaves the switch so the high-mode
			// branch is skipped.
			case AirDeviceManager.MANUFACTURER.MOTOROLA : 
				if(AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT ||
						AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT)
				{
					// low mode
					if(AirDeviceManager.getInstance().getSDKVersion() < Build.VERSION_CODES.GINGERBREAD_MR1)
					{
						setValue(AudioManager.MODE_NORMAL, STREAM_MUSIC, MediaRecorder.AudioSource.MIC);
						break;
					}
				}
				// high mode
				if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
				{
					setValue(AudioManager.MODE_IN_COMMUNICATION, STREAM_VOICE_CALL, MediaRecorder.AudioSource.MIC);
				}
				else
				{
					setValue(AudioManager.MODE_IN_CALL, STREAM_VOICE_CALL, MediaRecorder.AudioSource.MIC);
				}
				break;

			// Every other device uses MODE_IN_COMMUNICATION from API 11 and MODE_IN_CALL below,
			// always with the voice-call stream and MIC.
			default :
				// high mode
				if(AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB)
				{
					setValue(AudioManager.MODE_IN_COMMUNICATION, STREAM_VOICE_CALL, MediaRecorder.AudioSource.MIC);
				}
				else	// previous mode
				{
					setValue(AudioManager.MODE_IN_CALL, STREAM_VOICE_CALL, MediaRecorder.AudioSource.MIC);
				}
				break;
		}

		// audio value member
		switch(AirDeviceManager.getInstance().getManufacturerID())
		{
			// Each branch of this switch ends with restoreAudioMode, so a mode saved by an earlier
			// saveAudioMode is put back whenever init runs.
			case AirDeviceManager.MANUFACTURER.SAMSUNG :
					// does not use (VOICE COMMUNICATION)
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_SKT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_KT :
							case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LGT :
							case AirDeviceManager.DEVICE.SAMSUNG_NEXUS_S_KT :
									voiceCommunicationSourceEnable = false;
									restoreAudioMode();
									return;
									
							default :
									voiceCommunicationSourceEnable = true;
									restoreAudioMode();
									return;
					}
			
			// Only the three listed device IDs lose the preset; any other ID of this manufacturer
			// falls through to the default case and gets true.
			case AirDeviceManager.MANUFACTURER.SKY :
					// does not use (VOICE COMMUNICATION)
					switch(AirDeviceManager.getInstance().getDeviceID())
					{
							case 0x00006008 :
							case 0x00006009 :
							case 0x0000600A :
									voiceCommunicationSourceEnable = false;
									restoreAudioMode();
									return;
					}
					// other devices fall through to the default setting

			default :
				// setting VoiceCommunicationSourceEnable
				voiceCommunicationSourceEnable = true;
				restoreAudioMode();
				break;
		}
	}

	// save audio mode
	public static synchronized void saveAudioMode()
	{
		// Saves only when mode setting is enabled and nothing is saved yet, so repeated calls keep
		// the first saved system mode until restoreAudioMode clears the flag.
		if(modeEnable)
		{
			AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
			if (mPreferenceManager.getIsSavedAudioState() == false)
			{
				mPreferenceManager.setIsSavedAudioState(true);
				AudioManager mAudioManager = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				mPreferenceManager.setAudioMode(mAudioManager.getMode());
			}
		}
	}

	// restore audio mode
	public static synchronized void restoreAudioMode()
	{
		AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
		// Runs regardless of modeEnable; the flag is cleared before setMode, so one saved value is
		// restored at most once.
		if (mPreferenceManager.getIsSavedAudioState() == true)
		{
			mPreferenceManager.setIsSavedAudioState(false);
			AudioManager mAudioManager = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setMode(mPreferenceManager.getAudioMode());
		}
	}

	// ==========================================================================
	// restart audio need when 'from earphone change to speaker' situation
	public static void setSpeakerphoneEnable(final boolean on)
	{
		setSpeakerphoneEnableInternal(on, true);
	}
	
	// ==========================================================================
	// restart audio do not need when 'from earphone change to speaker' situation
	public static void setSpeakerphoneEnableWithNoneAudio(final boolean on)
	{
		setSpeakerphoneEnableInternal(on, false);
	}

	// ==========================================================================
	// set speaker on/off state
	private static void setSpeakerphoneEnableInternal(final boolean on, boolean resetAudio)
	{
		Context mContext = AirApplication.getInstance().getApplicationContext();
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
		// device specific value 
		switch(AirDeviceManager.getInstance().getDeviceID())
		{
				// For these three device IDs the native suspend and resume around the switch are
				// skipped even when the caller asked for them.
				case 0x00006008 :
				case 0x00006009 :
				case 0x0000600A :
						if(resetAudio)
							resetAudio = false;
						break;
		}
		
		// only this enviroment setSpeakerphoneOn is available
		if(hasEarpiece || isHeadsetPlug || AirVoipBluetoothManager.isBluetoothConnected())
		{
			// Reached only when the device has an earpiece, a wired headset or a Bluetooth link;
			// the native audio resource is suspended around setSpeakerphoneOn when resetAudio is
			// still true.
			if(resetAudio)
				mVoIPJNIWrapper.suspendAudioResource();
			audioManager.setSpeakerphoneOn(on);
			if(resetAudio)
				mVoIPJNIWrapper.resumeAudioResource();
		}
		
		// The native layer is told the speaker state in every case, even when the system speaker
		// was not switched above.
		mVoIPJNIWrapper.JNIsetAudioSpeakerOn(on);
	}

	// ==========================================================================
	// HEADSET EVENT
	public static void onHeadsetEvent(final int plugState)
	{
		// Any non-zero plug state counts as plugged in.
		boolean stat = (plugState == 0)?false:true;
		isHeadsetPlug = stat;
		
		// Outside a call only the stored flag changes; no speaker request or broadcast is sent.
		if(AirVoipCallManager.getIsCallProcessing())
		{
			
			// Unplugging during a video call turns the speaker on; any other change, including
			// plugging in or unplugging during a voice-only call, turns it off.
			if(plugState == 0 && AirVoipCallManager.getIsCallVideoTalking() == true)
			{
				AirVoipCallManager.requestSpeakerOn(true);
			}
			else
			{
				AirVoipCallManager.requestSpeakerOn(false);
			}
		
			// broadcast headset plug state
			AirVoipFlowManager.requestUIBroadcastHeadsetPlugState(stat);
		}
	}
	
	// ==========================================================================
	// set value
	public static void setValue(int mode, int stream, int recode)
	{
		// Only stores the three values; nothing reaches AudioManager until start_record reads them
		// through the getters.
		audioMode = mode;
		streamType = stream;
		recordSource = recode;
	}
}
