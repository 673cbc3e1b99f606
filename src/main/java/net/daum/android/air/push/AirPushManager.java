package net.daum.android.air.push;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.push.aom.AOMManager;
import net.daum.android.air.push.gcm.GCMManager;

/**
 * Two push channels, GCM and AOM; these helpers only check preference state and delegate to the
 * two managers.
 */
public class AirPushManager {

	/**
	 * GCM is cleared before AOM in one try block, so an exception from the GCM step skips the AOM
	 * clear; exceptions are only printed.
	 */
	public static void clearAllPushTokens(boolean clearServerToken, boolean forceStartDaumOnService, String tag) {
		try {
			GCMManager.getInstance().clearToken(clearServerToken, tag);
			AOMManager.getInstance().clearToken(clearServerToken, forceStartDaumOnService, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void registAllPushs() {
		try {
			// GCM registers only while no registration ID is stored, but AOM availability is
			// checked on every call.
			if (ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getGCMRegistrationID())) {
				GCMManager.getInstance().register();
			}
			// AOM 가용성 확인은 항상 요청한다.
			AOMManager.getInstance().checkServiceAvailability();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only in HALF mode with a stored AOM token; FULL mode always gives false.
	 */
	public static boolean isPrimaryFullyActivated() {
		boolean isActive = false;
		AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
		if (mPreferenceManager.getDaumOnRunningModeSKT() == PushC.DAUM_ON_RUNNING_MODE.HALF) {
			if (!ValidationUtils.isEmpty(mPreferenceManager.getAOMToken())) {
				isActive = true;
			}
		}
		return isActive;
	}

	/**
	 * Primary Push Service 가 정상적으로 동작 되는지 여부를 확인한다. 만약 정상적으로 동작이 되지 않으면, Recovery 를 시키는 루틴이 동작하도록 한다.
	 * 현재는 SKTelecom T Push 인 경우를 Primary 로 고려한다.
	 */
	public static void checkPrimaryPushServiceValidation() {
		AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
		// Same condition as isPrimaryFullyActivated(); the recovery happens inside
		// checkServiceAvailability(), which clears the tokens when the AOM service cannot be
		// started.
		if (mPreferenceManager.getDaumOnRunningModeSKT() == PushC.DAUM_ON_RUNNING_MODE.HALF) {
			if (!ValidationUtils.isEmpty(mPreferenceManager.getAOMToken())) {
				AOMManager.getInstance().checkServiceAvailability();
			}
		}
	}
}
