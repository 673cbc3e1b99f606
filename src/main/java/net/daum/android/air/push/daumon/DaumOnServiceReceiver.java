/*
 * Handles broadcasts for a long-running push connection service: a periodic management alarm, a
 * retry request, network connectivity changes and a badge-count sync. Each broadcast runs on its
 * own new thread, and the handlers lock on the receiver, so mKeepAliveCount and the service's
 * network state are changed by one handler at a time. The alarm handler reschedules itself, counts
 * alarms to decide when a keep-alive is due, and marks the connection disconnected and schedules a
 * reconnect when the last ping got no response. A connectivity change either stops listening when
 * no network is active, or restarts communication when a network first appears or its type
 * changes.
 */
package net.daum.android.air.push.daumon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.PowerManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.PushC;

public class DaumOnServiceReceiver extends BroadcastReceiver {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = DaumOnServiceReceiver.class.getSimpleName();

    private DaumOnService mDaumOnService;
    private AirPreferenceManager mPreferenceManager;
    /**
     * Number of management alarms since a keep-alive last came due; it is reset to 0 each time it
     * reaches the computed ping interval.
     */
    private int mKeepAliveCount = 0;

    public DaumOnServiceReceiver(DaumOnService daumOnService) {
        mDaumOnService = daumOnService;
        mPreferenceManager = AirPreferenceManager.getInstance();

    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The work runs off the broadcast thread so onReceive returns at once, and the lock on the
        // receiver stops two broadcasts that arrive close together from running their handlers at
        // the same time.
        new Thread(new Runnable() {
            public void run() {
                synchronized (DaumOnServiceReceiver.this) {
					// Actions other than the four tested here are ignored.
					if (intent.getAction().equals("net.daum.air.DAUM_ON_CONNECTIVITY_MANAGE_ALARM")) {
						onDaumOnManageAlarm();
					} else if (intent.getAction().equals("net.daum.air.DAUM_ON_SERVICE_COMMUNICATION_RETRY")) {
						onDaumOnRetry();
					} else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						onConnectivityChanged(intent);

                    } else if (intent.getAction().equals("net.daum.air.SYNC_MESSAGE_BADGE_COUNT")) {
                        AirNotificationManager.getInstance().updateAppIconBadgeCount(mPreferenceManager.getMessageBadgeCount());
					}
                }
            }
        }).start();
    }


    private void onDaumOnManageAlarm() {
        int uiActivateMode = mDaumOnService.getDaumOnPingMode();


        // The next alarm is scheduled before any early return, so the periodic alarm keeps firing
        // even while the communicator is busy.
        mDaumOnService.scheduleConnectivityManageAlarm();

        mKeepAliveCount++;

        //communicator 처리중이면 하지 않음.
        if (mDaumOnService.getDaumOnCommunicator() != null && mDaumOnService.getDaumOnCommunicator().handleDaumOnRunningMode(false)) {
            // The counter has already been incremented, so a keep-alive skipped here can come due
            // at the next alarm.
            return;
        }

        // keepAlive 간격을 5분 단위 알람 횟수로 환산한다.
        int pingInterval = (int) (mPreferenceManager.getDaumOnKeepAliveInterval() / 300000L);
        if (uiActivateMode == DaumOnService.DaumOnPingMode.UI_FOREGROUND || AirPushManager.isPrimaryFullyActivated()) {
            // 알람마다 상태보고한다.
            pingInterval = 1;
        }


        // With a stored interval of 1,500,000 ms, pingInterval is 5 and this passes on the fifth
        // alarm; a stored interval below 300,000 ms gives 0, so it passes on every alarm.
        if (mKeepAliveCount >= pingInterval) {
            // The count is reset whenever a keep-alive comes due, even if it is then not sent
            // because the connection is down or the last ping failed.
            mKeepAliveCount = 0;

            // 통신준비 완료상태이면
            // keepAlive 시간주기가 지났으므로
            // keepalive 를 보낸다.

            if (AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTED &&
                    mDaumOnService.getDaumOnCommunicator() != null && mDaumOnService.getDaumOnCommunicator().getPingResponseSucceed() ) {
                mDaumOnService.getDaumOnCommunicator().sendKeepAlive();
                // Returning here skips the failed-ping check and the wake lock below.
                return;
            }
        }

        // Reached when no keep-alive was sent; a connected state whose last ping got no response
        // is treated as a dropped connection.
        if (AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTED &&
                mDaumOnService.getDaumOnCommunicator() != null && mDaumOnService.getDaumOnCommunicator().getPingResponseSucceed() == false) {
            AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
            mDaumOnService.scheduleReCommunicate(-1);

            // The flag is set back to true so that a later connected session is not judged failed
            // by this old ping result.
            mDaumOnService.getDaumOnCommunicator().setPingResponseSucceed(true);

            // 예외의 경우 네트워크 오류 노티 발송한다.
            Intent errorNotiIntent = new Intent();
            errorNotiIntent.setAction("net.daum.air.NETWORK_ERROR_NOTI");
            mDaumOnService.sendBroadcast(errorNotiIntent);
        }

        // 잠시 CPU 를 깨워둔다.
        PowerManager pm = (PowerManager) mDaumOnService.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock keepAliveWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daum_on_connectivity_manage_alarm");
        // The timed acquire releases itself after one second, so no release call is needed.
        keepAliveWakeLock.acquire(1000L);


        AirApplication.getInstance().getActiveConnectedNetworkInfo(false);


    }

    private void onDaumOnRetry() {

        mDaumOnService.startCommunication(false);
    }


    /**
     Data Network 또는 WiFi Network 가 바뀌었을때 처리 루틴을 담당한다.
     */
    private void onConnectivityChanged(Intent intent) {
        // A null result means no network is connected.
        NetworkInfo networkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo(false);

        if (networkInfo == null) {
            // 1. ON -> OFF
            if (AirApplication.getInstance().getDaumOnConnectionStatus() == PushC.DaumOnConnectionStatus.STATUS_CONNECTED) {
                AirApplication.getInstance().setDaumOnConnectionStatus(PushC.DaumOnConnectionStatus.STATUS_DISCONNECTED);
            }

            AirApplication.getInstance().setCanUpdateSequence(false);  // 네트워크 단절 이후에는 sync 방식을 사용하지 않는다.

            // 재연결 예약 취소
            mDaumOnService.cancelReCommunicate();

            // Clearing the stored network makes the next non-null network count as a first
            // connection, which restarts communication.
            mDaumOnService.setActiveNetworkInfo(null);

            if (mDaumOnService.getDaumOnCommunicator() != null) {
                mDaumOnService.getDaumOnCommunicator().daumOnListeningStop(false);
            }


        } else if (mDaumOnService.getActiveNetworkInfo() == null || // 망이 최초로 연결되거나,
                (mDaumOnService.getActiveNetworkInfo() != null && mDaumOnService.getActiveNetworkInfo().getType() != networkInfo.getType()) // 망이 변경된 경우. (3G -> WIFI 또는 WIFI -> 3G)
                ) {

            // The new network is stored first, so later change events of the same network type do
            // nothing.
            mDaumOnService.setActiveNetworkInfo(networkInfo);

            // The flag passed to startCommunication tells whether login has already completed.
            if (mDaumOnService.isLoginCompleted() == false) {
                mDaumOnService.startCommunication(false);
            } else {
                // 로그인 완료 상태
                mDaumOnService.startCommunication(true);
            }
        }
    }
}
