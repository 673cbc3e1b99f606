/*
 * Holds process-wide state for the app and acts as its entry point: onCreate stores the singleton,
 * resets the fields, loads the theme, sets up the VoIP manager and the crash handler, and then
 * either re-registers push tokens or starts GCM registration. Other code reaches this state
 * through getInstance, so every getter that uses fields set in onCreate must run after it. It
 * tracks open and active chat group ids, the current DaumOn connection status, music that was
 * paused for the app, the main activity and configuration listeners. It also lazily creates and
 * caches system services and native-backed helpers, and it schedules the missed-push alarm and
 * starts or stops the DaumOn and MyBall services.
 */
package net.daum.android.air.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.task.WasProfilePhotoDownloadTask;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirExceptionHandler;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.DaumEncryption;
import net.daum.android.air.common.DaumTrustManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.myball.MyBallService;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.tcp.AirTCPClient;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.PushC;
import net.daum.android.air.push.daumon.DaumOnCommunicator;
import net.daum.android.air.push.daumon.DaumOnService;
import net.daum.android.air.push.gcm.GCMManager;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;
import net.daum.android.air.repository.sqlite.AirUserSqliteHelper;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.mf.tiara.TiaraManager;

public class AirApplication extends Application {
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	private static final String TAG = AirApplication.class.getSimpleName();
	/**
	 * Set only in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static AirApplication mSingleton; // For Singleton Pattern

	private String mActiveGroupId;
	/**
	 * Created in onCreate; calling the alive-group methods before that throws
	 * NullPointerException.
	 */
	private HashSet<String> mAliveGroupIdSet;
	private AirAuthManager mAuthManager;
	private ConnectivityManager mConnectivityManager;
	private WindowManager mWindowManager;
	private AtomicBoolean mTopicActivityFlag = new AtomicBoolean(false);
	private boolean mIsUpdateAirUserDB;
	private DaumTrustManager mDaumTrustManager = null;
	private PowerManager mPowerManager = null;
	private MainActivity mMainActivity;
	private boolean mCanUpdateSequence;
	private int mDaumOnConnectionStatus;
	private boolean mMusicPlayed;
	private DaumOnCommunicator mDaumOnCommunicator;
	private int mMainTabHeight = 0;
	private DaumEncryption mDaumEncryption = null;
	private String mWasHostName = null;
	private Handler mMainHandler = null;
	private boolean mIsRecoveryProcessing = false;
	private boolean mIsPcClientLoggedIn;

	/**
	 * The runnable is posted to the main looper, so even if the constructor runs elsewhere,
	 * Class.forName initializes the AsyncTask class on the main thread.
	 */
	public AirApplication() {
		Looper looper = Looper.getMainLooper();
		Handler handler = new Handler(looper);

		// load AsyncTask on the main thread
		handler.post(new Runnable() {
			@Override
			public void run() {

				try {
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

	}

	public static AirApplication getInstance() {
		return mSingleton;
	}
	
	public void addAliveGroupId(String groupId) {
		mAliveGroupIdSet.add(groupId);
	}
	
	public void removeAliveGroupId(String groupId) {
		mAliveGroupIdSet.remove(groupId);
	}
	
	public boolean isAliveGroupId(String groupId) {
		return mAliveGroupIdSet.contains(groupId);
	}
	
	public void setActiveGroupId(String groupId) {
		mActiveGroupId = groupId;
	}
	
	public void resetActiveGroupId() {
		mActiveGroupId = null;
	}

	public boolean isActiveGroupId(String groupId) {
		return ValidationUtils.isSame(mActiveGroupId, groupId);
	}

	public boolean existActiveGroupId() {
		return !ValidationUtils.isEmpty(mActiveGroupId);
	}

	public boolean getTopicActivityFlag() {
		return mTopicActivityFlag.get();
	}

	public void setTopicActivityFlag(boolean flag) {
		mTopicActivityFlag.set(flag);
	}

	public boolean isUpdateAirUserDB() {
		return mIsUpdateAirUserDB;
	}

	public void setUpdateAirUserDB(boolean updateAirUserDB) {
		this.mIsUpdateAirUserDB = updateAirUserDB;
	}

	public boolean getCanUpdateSequence() {
		return mCanUpdateSequence;
	}

	public void setCanUpdateSequence(boolean canUpdateSequence) {
		this.mCanUpdateSequence = canUpdateSequence;
	}

	public AirAuthManager getAuthManager() {
		// Refreshes the cached field from the AirAuthManager singleton on every call instead of
		// trusting the value stored earlier.
		mAuthManager = AirAuthManager.getInstance();
		return mAuthManager;
	}

	public void setRunnginMessageRecovery(boolean isRun) {
		mIsRecoveryProcessing = isRun;
	}

	public boolean isRunningMessageRecovery() {
		return mIsRecoveryProcessing;
	}

	/**
	 * Returns false without starting anything when the crash-log flag is set, when the device
	 * still needs registration, or while message recovery runs; otherwise it returns whatever
	 * runDaumOnService reports.
	 */
	public boolean startDaumOnService(String intentAction) {
		if(AirPreferenceManager.getInstance().getCrashLogDbFileCrashFlag()) return false;
		if (AirAuthManager.getInstance().needRegistration())
			return false;
		// do not allow if message recovery is running.
		if (isRunningMessageRecovery()) {
			return false;
		}
		return DaumOnService.runDaumOnService(mSingleton, intentAction);
	}

	public void stopDaumOnService() {
		stopService(new Intent(this, DaumOnService.class));
		// The TCP client is told to disconnect with a 0 argument right after the service stop is
		// requested.
		AirTCPClient.getInstance().scheduleDisconnect(0);
	}

	public NetworkInfo getActiveConnectedNetworkInfo() {
		return getActiveConnectedNetworkInfo(true);
	}

	/**
	 * Network info is checked in order: a connected mobile network counts as none while airplane
	 * mode is on, but other types such as Wi-Fi are kept. When the system reports no network, the
	 * DaumOn communicator is asked only if useDaumOnNetworkInfo is true. Exceptions are swallowed,
	 * so if the communicator was never set, the NullPointerException is caught and null is
	 * returned.
	 */
	public NetworkInfo getActiveConnectedNetworkInfo(boolean useDaumOnNetworkInfo) {
		NetworkInfo networkInfo = null;
		if (null == mConnectivityManager)
			mConnectivityManager = (ConnectivityManager)getSystemService(
					Context.CONNECTIVITY_SERVICE);

		try {
			networkInfo = mConnectivityManager.getActiveNetworkInfo();
		} catch (Exception e) {
		}

		/** airPlane mode handle */
		if (networkInfo != null) {
			boolean isAirPlaneMode;
			try {
				// A failure to read the airplane setting is treated as airplane mode off.
				isAirPlaneMode = (Settings.System.getInt(this
						.getApplicationContext().getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) == 1);
			} catch (Exception e) {
				isAirPlaneMode = false;
			}

			if (isAirPlaneMode && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				networkInfo = null;
		} else if (!useDaumOnNetworkInfo) {
			networkInfo = null;
		} else {
			try {
				networkInfo = mDaumOnCommunicator.getActiveNetworkInfo();
			} catch (Exception e) {
			}
		}
		
		return networkInfo;
	}

	public void setDaumOnConnectionStatus(int connStatus) {
		if (mDaumOnConnectionStatus != connStatus) {
			mDaumOnConnectionStatus = connStatus;
		}
	}

	public boolean isScreenOn() {
		if (null == mPowerManager)
			mPowerManager = (PowerManager)getSystemService(
					Context.POWER_SERVICE);
		return mPowerManager.isScreenOn();
	}

	public int getDaumOnConnectionStatus() {
		return mDaumOnConnectionStatus;
	}

	public void forceRegistration() {
		AirPreferenceManager.getInstance().resetPreferencesForPhoneAuth();
		WasManager.getInstance().setEnablePendingMessage(false);

		broadcastForceRegistration();
	}

	/**
	 * Sends a plain broadcast with the action net.daum.air.FORCE_REGISTRATION after the phone-auth
	 * preferences are reset and pending messages are disabled, so receivers see the reset state.
	 */
	private void broadcastForceRegistration() {
		Intent intent = new Intent();
		intent.setAction("net.daum.air.FORCE_REGISTRATION");
		sendBroadcast(intent);
	}

	/**
	 * Pairs with resumePlayedMusic: mMusicPlayed records that this app paused music so resume acts
	 * only on music the app stopped itself.
	 */
	public void pausePlayedMusic() {
		AudioManager audioManager = (AudioManager)getSystemService(
				Context.AUDIO_SERVICE);
		if (audioManager.isMusicActive()) {
			mMusicPlayed = true;
			Intent musicPauseIntent = new Intent("com.android.music.musicservicecommand.pause");
			sendBroadcast(musicPauseIntent);
		}
	}

	public void resumePlayedMusic() {
		// The flag is cleared first so a second resume call does nothing. A toggle is sent only if
		// music is not already playing, because togglepause would otherwise pause it again.
		if (mMusicPlayed) {
			mMusicPlayed = false;
			AudioManager audioManager = (AudioManager)getSystemService(
					Context.AUDIO_SERVICE);
			if (!audioManager.isMusicActive()) {
				Intent musicPlayIntent = new Intent("com.android.music.musicservicecommand.togglepause");
				sendBroadcast(musicPlayIntent);
			}
		}
	}

	public DaumEncryption getDaumEncryption() {
		// Both a missing native library (UnsatisfiedLinkError) and any exception leave the field
		// null, so creation is tried again on the next call and callers must handle null.
		if (null == mDaumEncryption) {
			try {
				mDaumEncryption = new DaumEncryption(getApplicationContext());
			} catch (UnsatisfiedLinkError e) {
				mDaumEncryption = null;
			} catch (Exception e) {
				mDaumEncryption = null;
			}
		}

		return mDaumEncryption;
	}

	public DaumTrustManager getDaumTrustManager() {
		// Lazily created like getDaumEncryption; a failed creation returns null and is retried on
		// the next call.
		if (null == mDaumTrustManager) {
			try {
				mDaumTrustManager = new DaumTrustManager();
			} catch (UnsatisfiedLinkError e) {
				mDaumTrustManager = null;
			} catch (Exception e) {
				mDaumTrustManager = null;
			}
		}
		return mDaumTrustManager;
	}

	public int getWindowRotation() {
		if (mWindowManager == null)
			mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		return mWindowManager.getDefaultDisplay().getOrientation();
	}

	public MainActivity getMainActivity() {
		return mMainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	public DaumOnCommunicator getDaumOnCommunicator() {
		return mDaumOnCommunicator;
	}

	public void setDaumOnCommunicator(DaumOnCommunicator daumOnCommunicator) {
		mDaumOnCommunicator = daumOnCommunicator;
	}

	public String getWasHostName() {
		return mWasHostName;
	}

	public void setWasHostName(String wasHostName) {
		mWasHostName = wasHostName;
	}
	
	public  void scheduleHandleMissedPushMessages() {
		// The earlier alarm is cancelled first; it matches because the PendingIntent uses the same
		// action and request code 0, so at most one missed-push alarm is pending.
		cancelHandleMissedPushMessages();
		Intent intent = new Intent("net.daum.air.HANDLE_MISSED_PUSH_MESSAGES");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		// schedule after the daumon reconnection time
		long reConnTime = AirPreferenceManager.getInstance().getDaumOnReConnTime();
		// The reconnection time is added to wall-clock milliseconds; for example, a value of 30000
		// fires the broadcast 30 s from now, waking the device if needed.
		long fireTime = System.currentTimeMillis() + reConnTime; 
		alarmMgr.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
	}

	public void cancelHandleMissedPushMessages() {
		Intent intent = new Intent("net.daum.air.HANDLE_MISSED_PUSH_MESSAGES");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}

	public int getMainTabHeight() {
		// The height is cached once positive; until the main activity reports a positive value,
		// the 48.67 dip fallback converted to pixels is returned and not cached.
		if ((mMainTabHeight <= 0) && mMainActivity != null)
			mMainTabHeight = mMainActivity.getMainTabHeight();
		return (mMainTabHeight <= 0) ? UIHelper.convertDipToPixel(this, 48.67f) : mMainTabHeight;
	}

	public boolean showTabWidget(boolean show) {
		// Returns false without asking the activity when no main activity is set or the automatic
		// tab-hide preference is off.
		if (mMainActivity == null || !AirPreferenceManager.getInstance().getAutoMainTabHideEnable())
			return false;
		return mMainActivity.showTabWidget(show);
	}
	
	@Override
	public final void onCreate() {
		super.onCreate();
		// The singleton is stored before anything else so the managers initialized below can
		// already call getInstance.
		mSingleton = this;
		mActiveGroupId = null;
		mIsUpdateAirUserDB = false;
		mCanUpdateSequence = false;
		mMusicPlayed = false;
		mAliveGroupIdSet = new HashSet<String>();

		mAuthManager = null;
		mConnectivityManager = null;
		mDaumOnConnectionStatus = PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED;
		mDaumTrustManager = null;
		mWindowManager = null;
		mMainHandler = new Handler();
		AirCustomThemeManager.getInstance().loadCurrentTheme();
		FileUtils.createSystemFolderIfNotExist();
		AirVoipCallManager.initialize(this);
		
		// From here on, uncaught exceptions on any thread without its own handler go to
		// AirExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(AirExceptionHandler
				.getInstance());

		/** init push tokens **/
		try {
			// A registered device clears its push tokens, drops any pending GCM receiver and
			// registers all push channels again. An unregistered device without a stored GCM id
			// registers the receiver before calling register, so the GCM_REGISTERED broadcast
			// cannot arrive unheard. Any exception is printed and does not stop onCreate.
			if (!AirAuthManager.getInstance().needRegistration()) {
				AirPushManager.clearAllPushTokens(
						false, true," AirApplication"); // reset pushtoken
				unregiseterGCMHandler();
				AirPushManager.registAllPushs();
				WasManager.getInstance().setEnablePendingMessage();
			} else if(ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getGCMRegistrationID())) {
				registGCMHandler();
				GCMManager.getInstance().register();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void unregiseterGCMHandler() {
		// The null check and reset prevent unregistering the same receiver twice, which Android
		// rejects with IllegalArgumentException.
		if(mGCMReceiver != null) {
			unregisterReceiver(mGCMReceiver);
			mGCMReceiver = null;
		}
	}

	BroadcastReceiver mGCMReceiver = null;	
	
	private void registGCMHandler() {
		// One-shot receiver: it unregisters itself on the first broadcast before handling it, so a
		// later GCM_REGISTERED is ignored.
		mGCMReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				final String intentFilterId = intent.getAction();
				if (mGCMReceiver != null) {
					unregisterReceiver(mGCMReceiver);
					mGCMReceiver = null;
				}
				
				if (intentFilterId.equals("net.daum.air.GCM_REGISTERED")) {
					
					String token = intent.getStringExtra("token");
					
					// save the anonymous token in the background
					new AsyncTask<Void, Void, Boolean>() {
						protected Boolean doInBackground(Void... params) {
							AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.ANONYMOUS_TOKEN_SAVE, "POST");
							httpClient.setParameter("token", token);
							httpClient.setParameter("uuid", AirAuthManager.getInstance().getDeviceId());
							httpClient.setParameter("corp", "gcm");

							Boolean result = true;
							
							try {
								httpClient.request();
							}catch(AirHttpException e) {
								result = false;
							}
							
							return result;
						}
						
					}.execute();
					
					
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("net.daum.air.GCM_REGISTERED");
		registerReceiver(mGCMReceiver, filter);
	}

	public Handler getMainHandler() {
		// new Handler() binds to the calling thread's looper; onCreate normally creates it on the
		// main thread, so the lazy path only runs if the field was never set.
		if (null == mMainHandler)
			mMainHandler = new Handler();
		return mMainHandler;
	}

	/**
	 * Listeners are called in the order they were added; adding or removing one during dispatch
	 * throws ConcurrentModificationException from the for-each loop in onConfigurationChanged.
	 */
	ArrayList<AirConfigurationListener> mConfigListenerList = new ArrayList<AirConfigurationListener>();

	public static interface AirConfigurationListener {
		public void onConfigurationChanged(Configuration newConfig);
	}

	public void addConfigurationListener(AirConfigurationListener listener) {
		mConfigListenerList.add(listener);
	}

	public void removeConfigurationListener(AirConfigurationListener listener) {
		mConfigListenerList.remove(listener);

	}

	public void removeAllConfigurationListener() {
		mConfigListenerList.clear();
	}

	public boolean isPcClientLoggedIn() {
		return mIsPcClientLoggedIn;
	}

	public void setPcClientLoggedInStatus(boolean loggedIn) {
		mIsPcClientLoggedIn = loggedIn;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (AirConfigurationListener listener : mConfigListenerList)
			listener.onConfigurationChanged(newConfig);
	};

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public void unInitialize() {
		unInitialize(true);
	}

	public void unInitialize(boolean dbClose) {
		try {
			// close db
			if (AirDeviceManager.getInstance().getSDKVersion() == 7 && dbClose) {
				if (WasProfilePhotoDownloadTask.getInstance().isRunning()) {
					WasProfilePhotoDownloadTask.getInstance().cancel();
				}
				AirSqliteHelper.mInstance.closeByTerminate();
				AirTalkSqliteHelper.mInstance.closeByTerminate();
				AirUserSqliteHelper.mInstance.closeByTerminate();
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	@Override
	public void onTerminate() {
		// Local databases are closed first, then the VoIP manager and Tiara are uninitialized,
		// before the framework's onTerminate.
		unInitialize();
		AirVoipCallManager.unInitialize();
		TiaraManager.getInstance().uninitializeTiara(this);
		super.onTerminate();
	};
	
	/**
	 * Returns true only when a main activity is registered and was asked to finish all activities,
	 * passing along the intent to be excepted; otherwise nothing is finished.
	 */
	public boolean finishAllActivity(Intent exceptiongIntent) {
		boolean isReturned = false;
		MainActivity act = AirApplication.getInstance().getMainActivity();
		if (act != null) {
			act.finishAllActivity(exceptiongIntent);
			isReturned = true;
		}
			return isReturned;
	}
	
	public void stopMyBallService() {
		// The stop is requested only when the activity manager reports the service as running.
		if(AirActivityManager.getInstance().isRunningService(MyBallService.class.getName())){
			stopService(new Intent(this, MyBallService.class));
		}
	}
}
