/*
 * Reports whether this app is running in a Samsung multi-window split, and answers false on
 * devices without that support. One instance is built when the class loads. Its constructor tries
 * to create SMultiWindowManager and records success in isMutlWindowEnable, which isMultiWindowMode
 * checks before querying the running multi-window task list.
 */
package net.daum.android.air.business;

import android.app.ActivityManager;
import android.content.Context;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;

import java.util.Iterator;
import java.util.List;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;

public class AirMultiWindowManager {

	private static final String TAG = AirMultiWindowManager.class
			.getSimpleName();

	private static final boolean TR_LOG = false;

	private boolean isMutlWindowEnable = false;
	private SMultiWindowManager multiwindowManager = null;
	private Context mContext = null;

	/**
	 * Created during class initialisation, so AirApplication.getInstance() must already return the
	 * application when this class is first touched.
	 */
	private final static AirMultiWindowManager mSingleton = createInstance();

	private final static String FILTER = "mypeople";

	public AirMultiWindowManager() {
		super();

		mContext = AirApplication.getInstance().getApplicationContext();

		try {
			multiwindowManager = new SMultiWindowManager(mContext);
			isMutlWindowEnable = true;
		} catch (Error e) {
			isMutlWindowEnable = false;
		} catch (Exception e) {
			isMutlWindowEnable = false;
		}

	}

	private static AirMultiWindowManager createInstance() {
		return new AirMultiWindowManager();
	}

	public static AirMultiWindowManager getInstance() {
		return mSingleton;
	}

	/*
	 * [기능] 멀티윈도우 모드 체크
	 * 
	 * @return boolean(true : 멀티윈도우 모드 중, false : 멀티윈도우 모드 아닌 상태, 다른단말 호환)
	 */
	public boolean isMultiWindowMode() {

		boolean isMultiWindowMode = false;

		// 멀티윈도우로 실행 중인 앱 목록에 이 앱이 있는지 확인한다.
		// 멀티윈도우를 지원하지 않는 단말에서는 항상 false를 리턴한다.
		if (isMutlWindowEnable) {
			try {
				List<ActivityManager.RunningTaskInfo> info = multiwindowManager
						.getRunningMultiWindowAppList(0);
				Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator();

				while (iterator.hasNext()) {
					ActivityManager.RunningTaskInfo appInfo = iterator.next();
					if (ValidationUtils.isSame(appInfo.baseActivity
							.getPackageName(), AirApplication.getInstance()
							.getPackageName())) {
						isMultiWindowMode = true;
						break;
					}
				}
			} catch (Exception e) {
				// Any failure during the query, such as a null list or task entry, is reported as
				// not in multi-window mode.
				isMultiWindowMode = false;
			} catch (Error e) {
				isMultiWindowMode = false;
			}
		}

		return isMultiWindowMode;
	}
}
