/*
 * Handles push-client intents on the IntentService worker thread, one at a time.
 * runIntentInService takes a shared partial wake lock before starting the service, and
 * onHandleIntent releases it in its finally block. onHandleIntent dispatches on the intent action.
 * Registration results are uploaded to the server and stored in AirPreferenceManager. Incoming
 * messages are routed by content to VoIP or command handling and acknowledged on request. Each
 * status handler either calls the next AOMManager check or clears the token.
 */
package net.daum.android.air.push.aom;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.Base64;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.PushLogSender;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.apache.http.util.EncodingUtils;

public class AOMService extends IntentService {

    private static final String WAKELOCK_KEY = "AOM_LIB";
    /**
     * Shared by every call and created lazily on the first runIntentInService call, so all queued
     * intents use the same lock object.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Use this instead of a plain startService so the device stays awake from the broadcast until
     * onHandleIntent's finally block releases the lock.
     */
    static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }

        // Acquired before startService so the CPU cannot sleep while the intent waits in the
        // IntentService queue.
        mWakeLock.acquire();

        intent.setClass(context, AOMService.class);
        context.startService(intent);
    }

    public AOMService() {
        // The name given to super is used for the IntentService worker thread.
        super("AirAOM");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            // The early returns still pass through the finally block, so the wake lock taken for
            // this intent is released even when there is nothing to handle.
            if (intent == null)
                return;
            if (intent.getAction() == null)
                return;

            if (intent.getAction().equals("com.skt.aom.intent.receive.REGISTRATION")) {
                handleRegistration(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.RE_REGISTRATION")) {
                handleReRegistration();
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.MESSAGE")) {
                handleMessage(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_AVAILABLE")) {
                handleServiceAvailable(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_UNAVAILABLE")) {
                handleServiceUnAvailable(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.SERVICE_AVAILABILITY")) {
                handleServiceAvailability(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.STATUS_OF_SERVICE")) {
                handleStatusOfService(intent);
            } else if (intent.getAction().equals("com.skt.aom.intent.receive.STATUS_OF_MY_PUSH")) {
                handleStatusOfMyPush(intent);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                AOMManager.getInstance().checkServiceAvailability();

            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // Removing any other package also arrives here, so the token is cleared only when
                // the push client itself is no longer installed.
                if (!AOMManager.getInstance().isAOMClientInstalled()) {
                    AOMManager.getInstance().clearToken(true, true, "PACKAGE_REMOVED");
                }
            }
        } finally {
            // Checking isHeld avoids a release on a lock that is not held, which would throw a
            // RuntimeException.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    private static final String LOG_TAG = AOMService.class.getSimpleName();
    private final static boolean TR_LOG = false;
    private final static String LOG_FILTER = "mypeople";
    private final static int LOG_TYPE = 6;

    public static void sendLog(final String description) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * The extras are checked in a fixed order: "unregister" first, then "error", then "token". A
     * token that arrives alongside an error is therefore ignored.
     */
    private void handleRegistration(Intent intent) {
        if (intent.getExtras() != null) {
            byte[] token = intent.getByteArrayExtra("token");
            String unregister = intent.getStringExtra("unregister");
            String error = intent.getStringExtra("error");

            String strToken = null;
            if (token != null) {
                try {
                    // If encoding throws, strToken stays null, and the token branch below is
                    // skipped as empty.
                    strToken = Base64.encodeBytes(token, 0);
                } catch (Exception e) {
                }
            }

            if (unregister != null) {
                AOMManager.getInstance().clearToken(true, true, "UNREGISTRATION");
            } else if (error != null) {
                AOMManager.getInstance().clearToken(true, true, "ERROR");

                if ("NETWORK_ERROR".equals(error)) {
                } else if ("SERVER_ERROR".equals(error)) {
                } else if ("NOT_SUPPORTED_CONDITION".equals(error)) {
                } else if ("STATUS_OF_AOMC_IS_DISABLED".equals(error)) {
                } else if ("FAIL_TO_CREATE_TOKEN".equals(error)) {
                } else if ("CONFIGURE_ERROR".equals(error)) {
                } else if ("INTERNAL_ERROR".equals(error)) {
                }
            } else if (ValidationUtils.isEmpty(strToken) == false) {
                String currToken = AirPreferenceManager.getInstance().getAOMToken();
                String prevToken = AirPreferenceManager.getInstance().getPrevAOMToken();

                // A token equal to the current one needs no work, because the server already has
                // it.
                if (ValidationUtils.isSame(currToken, strToken) == false) {
                    if (ValidationUtils.isSame(prevToken, strToken) == false) {
                        // If the upload fails, the preferences are left untouched, so the next
                        // REGISTRATION intent with the same token tries the upload again.
                        boolean result =
                                UserDao.uploadToken(AirPreferenceManager.getInstance()
                                        .getCookie(), strToken, "aom",
                                        AOMManager.getInstance().getVersion());
                        if (result) {
                            sendLog("handleRegisteration::  prevToken(" + prevToken
                                    + ") currToken(" + currToken + ") token(" + strToken
                                    + ") uploadToken");
                            // The token is stored only after the server accepted it, and the
                            // server-cleared flag is reset to match.
                            AirPreferenceManager.getInstance().setAOMToken(strToken);
                            AirPreferenceManager.getInstance().setAOMServerTokenCleared(false);
                        }
                    } else {
                        // A token matching the previous one becomes current again once it is
                        // uploaded again, as clearToken emptied it on the server.
                        if (UserDao.uploadToken(AirPreferenceManager.getInstance().getCookie(), strToken, "aom",
                                AOMManager.getInstance().getVersion())) {
                            AirPreferenceManager.getInstance().setAOMToken(prevToken);
                            AirPreferenceManager.getInstance().setAOMServerTokenCleared(false);
                        }
                    }
                }
            }
        }
    }

    private void handleReRegistration() {
        sendLog("handleReRegistration:: ");
        AOMManager.getInstance().register();
    }

    private void handleMessage(Intent intent) {
        // The service is started with the push-handle action before the extras are checked, so it
        // starts even for a message without extras.
        AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_HANDLE_PUSH");

        if (intent.getExtras() != null) {
            @SuppressWarnings("unused")
            char type = intent.getExtras().getChar("type");
            byte[] body = intent.getExtras().getByteArray("message");
            boolean needAck = intent.getExtras().getBoolean("needAck");
            int transactionId = intent.getExtras().getInt("transactionId");

            String bodyString = null;
            if (body != null) {
                // The body is decoded as UTF-8; a null body leaves bodyString null, which skips
                // all routing.
                bodyString = EncodingUtils.getString(body, "UTF-8");
            }

            if (ValidationUtils.isEmpty(bodyString) == false) {
                // Routing is a plain substring test on the raw text, not a JSON parse. A body
                // containing both markers goes only to VoIP, because "vCh" is tested first.
                if (ValidationUtils.isContains(bodyString, "vCh")) {
                    // voip
                    AirVoipCallManager.requestReceiveCallGCM(bodyString);
                } else if (ValidationUtils.isContains(bodyString, "\"h\":\"y\"")){
                    CommandServiceManager.getInstance().processCommandServiceGCM(bodyString);
                }

                // The "seq" value is logged whatever the routing was, and only when the body is
                // JSON with that key.
                String push = JsonUtil.optString(bodyString, "seq", null);
                if (push != null) {
                    PushLogSender.getInstance().sendAOMMessageLog(push);
                }
            }

            // The ack goes out whenever needAck is set, even for an empty body. A missing
            // transactionId is read as 0.
            if (needAck) {
                AOMManager.getInstance().sendAck(transactionId);
            }
        }
    }

    private void handleServiceAvailable(Intent intent) {
        if (intent.getExtras() != null) {
            String reason = intent.getStringExtra("reason");

            sendLog("handleServiceAvailable::  reason(" + reason + ") checkServiceAvailability");

            AOMManager.getInstance().checkServiceAvailability();
        }
    }

    private void handleServiceUnAvailable(Intent intent) {
        if (intent.getExtras() != null) {
            String reason = intent.getStringExtra("reason");

            sendLog("handleServiceUnAvailable::  reason(" + reason + ") clearToken");

            AOMManager.getInstance().clearToken(true, true, "ServiceUnAvailable");
        }
    }

    private void handleServiceAvailability(Intent intent) {
        if (intent.getExtras() != null) {
            // A missing status defaults to -1. Unlike in handleStatusOfMyPush, -1 here counts as
            // unavailable and clears the token.
            int status = intent.getIntExtra("status", -1);
            if (status == 1) {
                AOMManager.getInstance().checkStatusOfMyPush();
            } else {
                sendLog("handleServiceAvailability::  status(" + status + ") clearToken");
                AOMManager.getInstance().clearToken(true, true, "ServiceAvaility");
            }
        }
    }

    private void handleStatusOfMyPush(Intent intent) {
        if (intent.getExtras() != null) {
            int status = intent.getIntExtra("status", -1);

            // -1: no status delivered, treated like enabled
            if (status == 1 || status == -1) {
                AOMManager.getInstance().checkStatusOfService();
            } else {
                sendLog("handleStatusOfMyPush::  status(" + status + ") clearToken");
                AOMManager.getInstance().clearToken(true, true, "StatusOfMyPush");
            }
        }
    }

    private void handleStatusOfService(Intent intent) {
        if (intent.getExtras() != null) {
            int status = intent.getIntExtra("status", -1);

            if (status == 1) {
                // A status of 1 triggers registration only when no token is stored; with a stored
                // token, nothing happens.
                if (ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getAOMToken())) {
                    sendLog("handleStatusOfService::  status(" + status + ") register");

                    AOMManager.getInstance().register();
                }
            } else {
                sendLog("handleStatusOfService::  status(" + status + ") clearToken");
                AOMManager.getInstance().clearToken(true, true, "StatusOfService");
            }
        }
    }
}
