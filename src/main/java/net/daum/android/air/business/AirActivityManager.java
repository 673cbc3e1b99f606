/*
 * Answers questions about the running system by querying Android's ActivityManager and
 * PackageManager: whether this app's package owns the most recent task, whether a named service is
 * running, and whether an intent resolves to any receiver, service or activity. A component
 * belongs to the app when its package name equals mContext.getPackageName(). Each task check asks
 * getRunningTasks for just one task, the most recently active one. The singleton is built when the
 * class loads, from AirApplication's application context.
 */
package net.daum.android.air.business;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Iterator;
import java.util.List;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;

/*
 *   ActivityManager.RunningTaskInfo 설명텍스트 
 *   1) base Activity in task - Activity의 container  
 *   2) top Activity in task - UI에서 맨 위에 있는 Activity 
 */

public class AirActivityManager {

	private static final String TAG = AirActivityManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * Eager creation means AirApplication.getInstance() must already return the application by the
	 * time this class is first touched.
	 */
	private static final AirActivityManager mSingleton = createInstance();
	private static final String FILTER = "mypeople";
	private Context mContext;
	ActivityManager mActivityManager;
		
	private static AirActivityManager createInstance() {
		return new AirActivityManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirActivityManager getInstance() {
		return mSingleton;
	}

	public AirActivityManager(Context context) {
		mContext = context;
		// The system service is looked up once here and reused by every query below.
		mActivityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE); 
	}
		
	/**
	 * The result starts as true, and any gap turns it to false: no task, a null base activity, or
	 * a null package name. Only a matching package keeps it true. For example, if another app's
	 * activity started the task and ours sits on top, the result is false.
	 */
	public boolean isBaseActivityInMyPeople() {
		boolean result = true;
		List<ActivityManager.RunningTaskInfo> recentTasks = mActivityManager.getRunningTasks(1);
		
		if (recentTasks == null || recentTasks.isEmpty()) {
			result = false;
		} else {
			ActivityManager.RunningTaskInfo TopRunningTaskInfo = recentTasks.get(0);
			
			if (TopRunningTaskInfo == null || TopRunningTaskInfo.baseActivity == null || TopRunningTaskInfo.baseActivity.getPackageName() == null || mContext.getPackageName() == null) {
				result = false;
			} else {
				// base Activity가 현재 Activity이면 true
				// base Activity가 다른 Activity이면 false
				if (!TopRunningTaskInfo.baseActivity.getPackageName().equals(mContext.getPackageName())) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Passes Integer.MAX_VALUE so that no running service is cut off by the limit. Only the fully
	 * qualified class name is compared, never the package. The loop stops at the first match, and
	 * an empty list gives false.
	 */
	public boolean isRunningService(String serviceName) {
		boolean result = false;
		
		List<ActivityManager.RunningServiceInfo> servicesInfoList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> i = servicesInfoList.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningServiceInfo runningService = i.next();
			if (runningService.service.getClassName().equals(serviceName)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Mirrors isBaseActivityInMyPeople but checks topActivity, the activity visible at the top of
	 * the task, not the one that started it.
	 */
	public boolean isTopActivityInMyPeople() {
		boolean result = true;
		List<ActivityManager.RunningTaskInfo> recentTasks = mActivityManager.getRunningTasks(1);
		
		if (recentTasks == null || recentTasks.isEmpty()) {
			result = false;
		} else {
			ActivityManager.RunningTaskInfo TopRunningTaskInfo = recentTasks.get(0);
			
			if (TopRunningTaskInfo == null || TopRunningTaskInfo.topActivity == null || TopRunningTaskInfo.topActivity.getPackageName() == null || mContext.getPackageName() == null) {
				result = false;
			} else {
				// top Activity가 현재 Activity이면 true
				// top Activity가 다른 Activity이면 false
				if (!TopRunningTaskInfo.topActivity.getPackageName().equals(mContext.getPackageName())) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * True only when the class name matches exactly and the top activity belongs to this app's
	 * package. An empty argument returns false without querying any tasks.
	 */
	public boolean isTopActivity(String activity) {
		boolean result = false;
		
		if (!ValidationUtils.isEmpty(activity)) {
			List<ActivityManager.RunningTaskInfo> recentTasks = mActivityManager.getRunningTasks(1);
			
			if (recentTasks != null && !recentTasks.isEmpty()) {
				ActivityManager.RunningTaskInfo TopRunningTaskInfo = recentTasks.get(0); 
				if (TopRunningTaskInfo != null) {		
					ComponentName cn = TopRunningTaskInfo.topActivity;
					
					// cn.getClassName() == activity 가 가장 위에 있는 Activity
					if (cn != null && cn.getClassName() != null && cn.getPackageName() != null && mContext.getPackageName() != null) {
						// running activity가 현재 내 Activity 일때만 Top activity 체크
						if (activity.equals(cn.getClassName()) && cn.getPackageName().equals(mContext.getPackageName())) {
							result = true;
						}
					}			
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Resolves with flags 0. The three isIntent*Available methods return true when at least one
	 * component matches, and false for a null or empty result.
	 */
	public boolean isIntentBroadcastAvailable(Intent intent) {
		List<ResolveInfo> list =
			mContext.getPackageManager().queryBroadcastReceivers(intent, 0);
		return list != null && list.size() > 0;
	}
	public boolean isIntentServiceAvailable(Intent intent) {
		List<ResolveInfo> list =
			mContext.getPackageManager().queryIntentServices(intent, 0);
		return list != null && list.size() > 0;
	}
	
	public boolean isIntentActivityAvailable(Intent intent) {
		List<ResolveInfo> list =
			mContext.getPackageManager().queryIntentActivities(intent, 0);
		return list != null && list.size() > 0;
	}
	
	/**
	 * The screen check comes first, so no task query is made while the screen is off. Foreground
	 * here means this app's package started the current task, not that its activity is on top.
	 */
	public boolean isUIRunningForeground() {
		return ((AirApplication.getInstance().isScreenOn()) && isBaseActivityInMyPeople());
	}
		
}
