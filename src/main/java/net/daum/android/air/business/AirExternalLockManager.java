/*
 * Decides per task whether the password lock screen must be shown when that task returns to the
 * foreground. Activity lifecycle callbacks update a map from task id to a need-lock flag: create
 * sets the flag, pause sets it while the screen is off, and stop sets it when another task is on
 * top. Resume clears the flag and starts LockPasswordActivity, and destroy drops the entry. A flag
 * only becomes true while the password lock preference is on.
 */
package net.daum.android.air.business;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.daum.android.air.activity.setting.LockPasswordActivity;
import net.daum.android.air.application.AirApplication;

public class AirExternalLockManager {
    private static final String TAG = AirExternalLockManager.class.getSimpleName();
    private static final boolean DBG_LOG = false;
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    private static final String FILTER_DBG = "TEST";

    private static final AirExternalLockManager mSingleton;
    private Context mContext;
    /**
     * Used only by onLaunchStop to find the task currently on top.
     */
    ActivityManager mActivityManager;
    /**
     * onLaunchResume and onLaunchPause unbox the stored value, so an entry for the task must exist
     * first, normally from onLaunchCreate.
     */
    private Map<Integer, Boolean> mManageTaskNeedLock;
    static {
        mSingleton = createInstance();
    }

    private static AirExternalLockManager createInstance() {
        return new AirExternalLockManager();
    }

    public static AirExternalLockManager getInstance() {
        return mSingleton;
    }

    private AirExternalLockManager() {
        mManageTaskNeedLock = new HashMap<Integer, Boolean>();
        mContext = AirApplication.getInstance().getApplicationContext();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public synchronized void onLaunchCreate(int taskId) {
        checkInvalidTaskId(taskId, "onLaunchCreate");
        setNeedLock(taskId, true);
    }

    public synchronized void onLaunchResume(Context context, int taskId) {
        checkInvalidTaskId(taskId, "onLaunchResume");
        // The flag is cleared before the lock screen starts, so a later resume does not start it
        // again unless another callback has set the flag.
        if (mManageTaskNeedLock.get(taskId)) {
            setNeedLock(taskId, false);
            LockPasswordActivity.invokeActivityForExternalLock(context);
        }
    }

    public synchronized void onLaunchPause(int taskId) {
        checkInvalidTaskId(taskId, "onLaunchPause");
        // With the screen on nothing changes. With it off the flag ends up as the password-lock
        // setting, since a false flag is set and an existing true flag is left as it is.
        boolean needShow = AirApplication.getInstance().isScreenOn() ? false : !mManageTaskNeedLock.get(taskId);
        if (needShow) setNeedLock(taskId, true);
    }

    public synchronized void onLaunchStop(Context context, int taskId) {
        checkInvalidTaskId(taskId, "onLaunchStop");
        // The single most recent running task is the one on top. If it is a different task, this
        // task has left the foreground and needs the lock. If it is the same task, as when moving
        // between its own activities, the flag is left alone.
        List<ActivityManager.RunningTaskInfo> taskInfoList = mActivityManager.getRunningTasks(1);
        if (taskInfoList != null && !taskInfoList.isEmpty()) {
            ActivityManager.RunningTaskInfo topTaskInfo = taskInfoList.get(0);
            if (topTaskInfo != null) {
                if (topTaskInfo.id != taskId) {
                    setNeedLock(taskId, true);
                }
            }
        }
    }

    public synchronized void onLaunchDestroy(int taskId) {
        checkInvalidTaskId(taskId, "onLaunchDestroy");
        mManageTaskNeedLock.remove(taskId);
    }

    // 잠금은 비밀번호 잠금이 설정된 경우에만 필요함
    public void setNeedLock(int keyTaskId, boolean needLock) {
        // A request for true stores the current password-lock setting, and a request for false
        // always stores false.
        mManageTaskNeedLock.put(keyTaskId, needLock ? AirPreferenceManager.getInstance().getPasswordLocked().booleanValue() : needLock);
    }

    public void setAllNeedLock(boolean needLock) {
        final boolean bNeedLock = needLock && AirPreferenceManager.getInstance().getPasswordLocked();
        final Set<Integer> taskIdSet = mManageTaskNeedLock.keySet();
        // Only tasks already in the map are updated, and none are added. Overwriting existing keys
        // while iterating the key set does not change the map's structure.
        for (int taskId : taskIdSet) {
            mManageTaskNeedLock.put(taskId, bNeedLock);
        }
    }

    private void checkInvalidTaskId(int taskId, String where) {
    }

}
