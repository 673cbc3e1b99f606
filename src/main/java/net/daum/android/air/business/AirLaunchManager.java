/*
 * Tracks whether the app is in the foreground or background and whether the password lock screen
 * must appear on the next resume, driven by activities calling onLaunchResume, onLaunchPause,
 * onLaunchStop and onLaunchDestroy. mNeedLock can become true only while the password-lock
 * preference is on. Resume shows LockPasswordActivity unless isolate mode is used. On a
 * background-to-foreground transition it also starts the service, runs a delayed launch task and
 * reconciles the stored SIM serial. Pause schedules a TCP disconnect 30 seconds later, which the
 * next resume cancels. The class also compares the installed version name with the stored one to
 * report app updates.
 */
package net.daum.android.air.business;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

import net.daum.android.air.activity.setting.LockPasswordActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasProfilePhotoDownloadTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.tcp.AirTCPClient;
import net.daum.android.air.network.was.api.VoipAuthDao;

public class AirLaunchManager {
    private static final String TAG = AirLaunchManager.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final String FILTER_DBG = "TEST";
    private static final boolean TR_LOG = false;
    private static final boolean DBG_LOG = false;

    /**
     * In isolate mode a resume never shows the lock screen. A lock that was due is instead
     * recorded in mIsolateLockFlag for isExitIsolateMode.
     */
    public static final int LOCK_MODE_NORMAL = 0;
    public static final int LOCK_MODE_ISOLATE = 1;

    /**
     * Intent extra that makes one resume skip the lock and treat the app as already in the
     * foreground; onLaunchResume resets it to false after use.
     */
    public static final String IGNORE_LAUNCH_KEY = "ignorelaunch";

    public static final int TASK_STATE_FOREGROUND = 0;
    public static final int TASK_STATE_BACKGROUND = 1;

    private Context mContext = null;

    /**
     * Armed by pause, stop, destroy or screen-off, and consumed by the next resume.
     */
    private boolean mNeedLock;
    private int mCurrentTaskStateForLunch;
    private boolean mIsolateLockFlag = false;
    private String mOldVersion = null;
    private BroadcastReceiver mBroadcastReceiver;
    private String mVersionName;
    private boolean mIsVersionUpdated = false;
    private boolean mServerErrorNoticeShowed = false;

    private LaunchApiTask launchTask = null;

    private final static AirLaunchManager mSingleton = createInstance();

    public static AirLaunchManager getInstance() {
        return mSingleton;
    }

    private static AirLaunchManager createInstance() {
        return new AirLaunchManager();
    }

    /**
     * Reads versionName and, when it differs from the stored version, marks the app updated,
     * remembers the stored value as the old version and saves the new one. Any exception is
     * swallowed, which can leave mVersionName null; isUpdated then retries.
     */
    private void updateVersion() {
        try {
            final PackageManager manager = mContext.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            mVersionName = info.versionName;

            AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            String savedVersion = preferenceManager.getAppVersion();

            if (!mVersionName.equals(savedVersion)) {
                mIsVersionUpdated = true;
                mOldVersion = savedVersion;

                preferenceManager.setAppVersion(mVersionName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts in the background state so the first resume takes the full launch path.
     * setNeedLock(true) arms the lock only if the password-lock preference is on.
     */
    public AirLaunchManager() {
        mContext = AirApplication.getInstance().getApplicationContext();

        setCurrentTaskStateForLaunch(TASK_STATE_BACKGROUND);
        setNeedLock(true);

        updateVersion();
    }

    public synchronized void onLaunchResume(int lockMode, Intent intent) {
        // Cancels the disconnect that pause or the background transition scheduled.
        AirTCPClient.getInstance().cancelDisconnectSchedule();
        // Removes the screen-off receiver that onLaunchPause may have registered.
        useReceivers(false);

        if (intent != null && intent.getBooleanExtra(IGNORE_LAUNCH_KEY, false)) {
            setNeedLock(false);
            setCurrentTaskStateForLaunch(TASK_STATE_FOREGROUND); // Paused(Background) 상태를 무시.
            intent.putExtra(IGNORE_LAUNCH_KEY, false);
        }

        // Captured before the branches below clear mNeedLock; the isolate check further down still
        // needs it.
        boolean needLockOnResume = mNeedLock;
        if (lockMode == LOCK_MODE_ISOLATE) {
            setNeedLock(false);
        } else {
            if (mNeedLock) {
                // Lock Screen
                setNeedLock(false);
                // The caller's ACTIVITY_FINISH_MODE extra is forwarded to the lock screen.
                LockPasswordActivity.invokeActivity(mContext, intent != null && intent.getBooleanExtra("ACTIVITY_FINISH_MODE", false));
            }
        }

        // Runs only on a background-to-foreground transition; later resumes while in the
        // foreground skip it.
        if (mCurrentTaskStateForLunch == TASK_STATE_BACKGROUND) {
            if (lockMode == LOCK_MODE_ISOLATE && needLockOnResume) {
                mIsolateLockFlag = true;
            }
            setCurrentTaskStateForLaunch(TASK_STATE_FOREGROUND);
            AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_UI_ACTIVATE");

            // An AsyncTask can execute only once, so a finished task is replaced. A PENDING task
            // is executed, and a RUNNING one is left alone.
            if (launchTask == null || launchTask.getStatus() == AsyncTask.Status.FINISHED) {
                launchTask = new LaunchApiTask();
            }
            if (launchTask.getStatus() != AsyncTask.Status.RUNNING) {
                launchTask.execute();
            }

            AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            // The SIM check is skipped entirely while airplane mode is on.
            if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 1) {
                // valid when only not air plain mode
                String thisPhone = null;

                if (mTelephonyManager != null) {
                    // A null serial becomes an empty string, which the check below then ignores.
                    if (mTelephonyManager.getSimSerialNumber() == null) {
                        thisPhone = "";
                    } else {
                        thisPhone = mTelephonyManager.getSimSerialNumber();
                    }

                    String saved = preferenceManager.getSimSerialNumber();

                    if (!ValidationUtils.isEmpty(thisPhone) && !ValidationUtils.isSame(thisPhone, saved)) {
                        // The stored serial is overwritten only when it holds the placeholder
                        // "SimSerialNone"; any other mismatch leaves it unchanged.
                        if ("SimSerialNone".equals(saved)) {
                            preferenceManager.setSimSerialNumber(thisPhone);
                        }
                    }
                }
            }
        }
    }

    public synchronized void onLaunchPause(boolean forcedFlag) {
        boolean needToLockScreen = forcedFlag;

        // Screen off: the lock always ends up armed, since setNeedLock(true) runs below when
        // mNeedLock was false, and a true value is left as is. The app is also moved to the
        // background if it is not there already.
        if (!AirApplication.getInstance().isScreenOn()) {
            if (!mNeedLock) {
                needToLockScreen = true;
            }
            if (mCurrentTaskStateForLunch != TASK_STATE_BACKGROUND) {
                setCurrentTaskStateForLaunchProcess();
            }
        } else {
            // Screen on, not forced, password lock on, lock not yet armed, and the base activity
            // is outside this app: a screen-off receiver is registered so that turning the screen
            // off later arms the lock.
            if (!forcedFlag && AirPreferenceManager.getInstance().getPasswordLocked()
                      && !mNeedLock && !AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
                useReceivers(true);
            }
        }

        // 1000 * 30 = 30,000 ms, i.e. a 30-second delay before disconnecting.
        AirTCPClient.getInstance().scheduleDisconnect(1000 * 30);

        if (needToLockScreen) {
            setNeedLock(true);
        }
    }

    /**
     * Moves the app to the background, clears the isolate flag, refreshes the launcher badge from
     * the stored count and schedules the disconnect.
     */
    public void setCurrentTaskStateForLaunchProcess() {
        setCurrentTaskStateForLaunch(TASK_STATE_BACKGROUND);
        mIsolateLockFlag = false;
        AirNotificationManager.getInstance().updateAppIconBadgeCount(AirPreferenceManager.getInstance().getMessageBadgeCount());

        AirTCPClient.getInstance().scheduleDisconnect(1000 * 30);
    }

    /**
     * Acts only when the base activity is not in this app and the app was still in the foreground;
     * it then arms the lock and moves to the background.
     */
    public synchronized void onLaunchStop() {
        if (!AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
            if (mCurrentTaskStateForLunch != TASK_STATE_BACKGROUND) {
                setNeedLock(true);

                setCurrentTaskStateForLaunchProcess();
            }
        }
    }

    /**
     * Compares the class name of the top activity of the most recent task with cmdName; returns
     * false when no task is reported.
     */
    public boolean isTopActivity(String cmdName) {
        boolean isTop = true;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);

        if (task == null || task.isEmpty()) {
            isTop = false;
        } else {
            ActivityManager.RunningTaskInfo topTask = task.get(0);
            String top = topTask.topActivity.getClassName();

            if (!ValidationUtils.isSame(top, cmdName)) {
                isTop = false;
            }
        }

        return isTop;
    }

    public void onLaunchDestroy(boolean isMainActivity) {
        if (isMainActivity) {
            setNeedLock(true);

            setCurrentTaskStateForLaunchProcess();
        }
    }

    public int getCurrentTaskStateForLaunch() {
        return mCurrentTaskStateForLunch;
    }

    /**
     * Moving to the background also clears TalkActivity.mIsEnterForground.
     */
    public void setCurrentTaskStateForLaunch(int currentTaskStateForLunch) {
        mCurrentTaskStateForLunch = currentTaskStateForLunch;
        if (currentTaskStateForLunch == TASK_STATE_BACKGROUND) {
            TalkActivity.mIsEnterForground = false;
        }
    }

    /**
     * false is always stored. true is stored only while the password-lock preference is on; with
     * it off, setNeedLock(true) stores false.
     */
    public void setNeedLock(boolean needLock) {
        mNeedLock = needLock ? AirPreferenceManager.getInstance().getPasswordLocked() : needLock;
    }

    public String getOldVersion() {
        return mOldVersion;
    }

    public void clearVersionCheckInfo() {
        mIsVersionUpdated = false;
    }

    /**
     * Retries reading the version when an earlier attempt left the version name empty.
     */
    public boolean isUpdated() {
        if (ValidationUtils.isEmpty(mVersionName)) {
            updateVersion();
        }
        return mIsVersionUpdated;
    }

    /**
     * Also sets "ignoreTiara" on the same intent.
     */
    public void setIgnoreKey(Intent intent) {
        if (intent != null) {
            intent.putExtra("ignoreTiara", true);
            intent.putExtra(IGNORE_LAUNCH_KEY, true);
        }
    }

    public void setActivityFinishMode(Intent intent) {
        if (intent != null) {
            intent.putExtra("ACTIVITY_FINISH_MODE", true);
        }
    }

    /**
     * One-shot: returns true once after an isolate-mode resume from the background that had a lock
     * due, and clears the flag. With password lock off it returns false and leaves the flag set.
     */
    public boolean isExitIsolateMode() {
        boolean ret = false;

        if (AirPreferenceManager.getInstance().getPasswordLocked()) {
            if (mIsolateLockFlag) {
                mIsolateLockFlag = false;
                ret = true;
            }
        }

        return ret;
    }

    public boolean getServerErrorNotiShowed() {
        return mServerErrorNoticeShowed;
    }

    public void setServerErrorNotiShowed(boolean value) {
        mServerErrorNoticeShowed = value;
    }

    /**
     * true creates and registers a new screen-off receiver that arms the lock. false unregisters
     * the current one, if any, and forgets it.
     */
    private void useReceivers(boolean value) {
        if (true == value) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        setNeedLock(true);
                    }
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            mContext.registerReceiver(mBroadcastReceiver, filter);
        } else {
            if (mBroadcastReceiver != null) {
                mContext.unregisterReceiver(mBroadcastReceiver);
            }
            mBroadcastReceiver = null;
        }
    }

    /**
     * Waits 3 seconds off the main thread, then starts the profile photo download, refreshes VoIP
     * server info and checks for crash logs. Any exception is swallowed and the result is always
     * true.
     */
    private class LaunchApiTask extends AsyncTask<Void, Void, Boolean> {
        public LaunchApiTask() {
        }

        protected Boolean doInBackground(Void... arg) {
            SystemClock.sleep(3000);

            try {
                WasProfilePhotoDownloadTask.getInstance().execute();
                VoipAuthDao.refreshVoipServerInfo(AirPreferenceManager.getInstance().getCookie(),
                          AirPreferenceManager.getInstance().getPin(),
                          AirAuthManager.getInstance().getDeviceId(),
                          Build.MODEL);

                AirExceptionHandler.checkSendingCrashLog();
            } catch (Exception e) {
            }

            return true;
        }
    }
}
