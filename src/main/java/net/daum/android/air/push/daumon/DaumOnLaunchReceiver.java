package net.daum.android.air.push.daumon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.gcm.GCMManager;

/**
 * Routes launch broadcasts to GCM registration or to starting the push service; actions not
 * matched by any branch are ignored.
 */
public class DaumOnLaunchReceiver extends BroadcastReceiver {

	private static final String TAG = DaumOnLaunchReceiver.class
			.getSimpleName();

	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null && intent.getAction() != null) {

			// GCM retry and boot are handled before the activation check, so they run even when
			// the primary account is not fully activated.
			if (intent.getAction().equals("net.daum.air.GCM_RETRY")) {
				GCMManager.getInstance().register();
			} else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
				AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
			} else if (AirPushManager.isPrimaryFullyActivated()
					&& !AirActivityManager.getInstance().isUIRunningForeground()) {
				// While no listening connection exists, messages are fetched over WAS and the
				// check is scheduled again, so polling repeats until the connection listens.
				if(intent.getAction().equals("net.daum.air.HANDLE_MISSED_PUSH_MESSAGES")) {
					DaumOnCommunicator daumOnCommunicator = AirApplication.getInstance().getDaumOnCommunicator();
					if(daumOnCommunicator == null || !daumOnCommunicator.isDaumOnListening()) {
						WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(true);
						AirApplication.getInstance().scheduleHandleMissedPushMessages();
					}
				} else if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
				}
			} else if (AirPreferenceManager.getInstance().getAutoRestart()) {
				AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
			}
		}
	}
}
