/*
 * Processes GCM registration results and incoming messages one at a time on an IntentService
 * worker thread. runIntentInService takes a shared partial wake lock before starting the service,
 * and onHandleIntent releases it after each intent, so the device stays awake from the broadcast
 * until handling ends. A registration result does one of three things: it clears the stored token,
 * schedules a retry alarm with a doubling backoff, or uploads a new registration ID and stores it
 * only when the upload succeeds. A message starts the push connection service and is then passed,
 * by its content, to call, command, logging or notification handling.
 */
package net.daum.android.air.push.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.PushLogSender;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONObject;

public class GCMService extends IntentService {

    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = GCMService.class.getSimpleName();

    // Keep the wake lock while the IntentService processes the messages
    private static final String WAKELOCK_KEY = "GCM_LIB";
    /**
     * Static so that the lock taken in runIntentInService, which is called from outside the
     * service, is the same one released in onHandleIntent; it is created once, on first use.
     */
    private static PowerManager.WakeLock mWakeLock;

    /*package*/static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        mWakeLock.acquire();

        // setClass points the received intent at this service while keeping its action and extras.
        intent.setClass(context, GCMService.class);
        context.startService(intent);
    }

    public GCMService() {
        super("AirGCM");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();

            // An intent with any other action is ignored, but the finally block still releases the
            // wake lock.
            if (intent != null && intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(context, intent);
            } else if (intent != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                handleMessage(context, intent);
            }
        } finally {
            // Release the power lock, so phone can get back to sleep.
            // The lock is reference counted by default, so multiple
            // messages are ok.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    // Logging
    public static void sendLog(final String logMsg) {
        new Thread(new Runnable() {
            public void run() {
            }
        }).start();
    }

    private void handleRegistration(Context context, Intent intent) {
        // Without extras the method returns before the retry interval is touched.
        if (intent.getExtras() == null) {
            return;
        }

        String registrationId = intent.getStringExtra("registration_id");
        String errorId = intent.getStringExtra("error");
        String unregId = intent.getStringExtra("unregistered");

        AirPreferenceManager pm = AirPreferenceManager.getInstance();

        // An unregistered extra takes precedence over an error, and an error over a registration
        // ID.
        if (unregId != null) {

            // Remove local - client registration id has been
            // unregistered.
            GCMManager.getInstance().clearToken(true, "UnRegistration");
            // 30,000 ms is the starting backoff; each non-retry outcome resets it to this value.
            pm.setGCMRegistrationRetryInterval(30000L);

        } else if (errorId != null) {

            // Every error clears the token both locally and on the server before the error kind is
            // checked.
            GCMManager.getInstance().clearToken(true, errorId);

            if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
                // 등록이 실패한 경우 다시 시도 한다.
                long nbBackoff = pm.getGCMRegistrationRetryInterval();

                Intent retry_intent = new Intent("net.daum.air.GCM_RETRY");
                // The same action and request code give an equal PendingIntent each time, so
                // setting the alarm replaces any retry that is still pending.
                PendingIntent retry_piintent = PendingIntent.getBroadcast(context, 0, retry_intent, 0);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long when = System.currentTimeMillis();
                long trigger_when_millis = when + nbBackoff;
                // RTC_WAKEUP uses wall-clock time and wakes the device when the retry is due.
                am.set(AlarmManager.RTC_WAKEUP, trigger_when_millis, retry_piintent);

                // Starting from 30,000 ms, the retry delays are 30 s, 60 s, 120 s, 240 s, 480 s,
                // 960 s and then 1,920,000 ms, which stays fixed because it is no longer below
                // 1,800,000.
                if (nbBackoff < 1800000L) {
                    nbBackoff *= 2;	// 설정 시간을 2배로 재설정한다.
                }
                // 설정 시간을 남겨놓는다.
                pm.setGCMRegistrationRetryInterval(nbBackoff);
            } else {
                // Other errors get no retry alarm; only the backoff is reset.
                pm.setGCMRegistrationRetryInterval(30000L);
            }

        } else {
            // An empty ID is neither broadcast nor uploaded, but the backoff is still reset below.
            if (!ValidationUtils.isEmpty(registrationId)) {
                // Notify the app of the registration ID
                Intent intentToApp = new Intent("net.daum.air.GCM_REGISTERED");
                intentToApp.putExtra("token", registrationId);
                // The broadcast goes out for every non-empty ID, even one that matches the stored
                // current ID.
                AirApplication.getInstance().sendBroadcast(intentToApp);

                String curRegistrationId = AirPreferenceManager.getInstance().getGCMRegistrationID();
                String prevRegistrationId = AirPreferenceManager.getInstance().getPrevGCMRegistrationID();

                // The token is uploaded whenever the ID differs from the current ID. The current
                // ID is stored only after a successful upload, so a failed upload is tried again
                // on the next registration.
                if (!ValidationUtils.isSame(curRegistrationId, registrationId)) {
                    // An ID that differs from both the current and the previous ID is a new
                    // registration; one that matches the previous ID is a re-registration after
                    // unregister.
                    if (!ValidationUtils.isSame(prevRegistrationId, registrationId)) {
                        // -1. register 처리
                        // Registration id 가 변경된 경우

                        // server에 GCM token을 upload 하도록 한다.

                        if (UserDao.uploadToken(pm.getCookie(), registrationId, "gcm", null)) {

                            GCMService.sendLog("handleRegisteration:: prevRegistrationId(" + prevRegistrationId
                                    + ")"
                                    + " curRegistrationId(" + curRegistrationId
                                    + ")"
                                    + " registrationId(" + registrationId
                                    + ")" + " uploadToken");

                            // cur reg 를 새 registrationId 로 갱신한다.
                            AirPreferenceManager.getInstance().setGCMRegistrationID(registrationId);
                        }
                    } else {
                        // 0.unregister 처리 후 재등록된 케이스
                        // cur 에 prev 를 overwrite 한다.
                        if (UserDao.uploadToken(pm.getCookie(), registrationId, "gcm", null)) {
                            // Here prevRegistrationId equals registrationId, so this stores the
                            // new ID; the previous-ID slot is left unchanged.
                            AirPreferenceManager.getInstance().setGCMRegistrationID(prevRegistrationId);
                        }
                    }
                }
            }

            // Any result without an error or unregister resets the backoff, even when the upload
            // failed.
            pm.setGCMRegistrationRetryInterval(30000L);
        }
    }

    /**
     * Called when a cloud message has been received.
     */
    public void handleMessage(Context context, Intent intent) {
        // 푸시 수신 시 DaumOnService 를 시작한다.
        AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_HANDLE_PUSH");

        // The connection service has already been started even when the message has no extras.
        if (intent.getExtras() == null) {
            return;
        }

        String message = intent.getExtras().getString("message");

        if (!ValidationUtils.isEmpty(message)) {
            // These checks are substring tests on the raw text, not JSON lookups; a message
            // matching the call test never reaches the command test.
            if (ValidationUtils.isContains(message, "vCh")) {
                AirVoipCallManager.requestReceiveCallGCM(message);
            } else if (ValidationUtils.isContains(message, "\"h\":\"y\"")) {
                CommandServiceManager.getInstance().processCommandServiceGCM(message);
            }
            // This runs after either dispatch above, so a call or command message can also be
            // logged by its seq value.
            String dmSeq = JsonUtil.optString(message, "seq", null);
            // A message with seq is only logged; only a message without seq can reach the
            // notification branch.
            if (dmSeq != null) {
                // GCM push check log data
                PushLogSender.getInstance().sendGCMMessageLog(dmSeq);
            } else if (ValidationUtils.isSame(JsonUtil.optString(message, "type", null), "anonym")) {
                // An anonym message shows a notification only when it has an aps object with an
                // alert string.
                JSONObject obj = JsonUtil.optJSONObject(message, "aps");
                if(obj == null) {
                    return;
                }
                String alert = JsonUtil.optString(obj, "alert", null);
                if(alert == null) {
                    return;
                }

                Intent intentPush = new Intent();
                intentPush.setClass(context, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward and closes the activities
                // above it.
                intentPush.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentPush.putExtra("main_launch_type", 2);

                AirNotificationManager.showNotification(context, 7, alert, intentPush);
            }
        }
    }
}
