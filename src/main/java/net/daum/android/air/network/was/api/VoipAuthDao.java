/*
 * Refreshes the VoIP session with the server and applies what the server sends back.
 * refreshVoipServerInfo posts the PIN, device fields, carrier and the gids of unread topics on the
 * caller's thread. It then passes the JSON response to several handlers: recovery and
 * read-sequence handling, setting tags, profile and Facebook tasks, and crash-log upload. Last,
 * setVoipConfigurationInfo stores the VRS server, user info, color ring and call parameters, and
 * may start an incoming call. sendVoipHangupLog20 is separate: it posts hangup logs from an
 * AsyncTask and needs no refresh first.
 */
package net.daum.android.air.network.was.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.daum.android.air.activity.task.DatabaseMigrationTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirExceptionHandler;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipCallParameter;
import net.daum.android.air.voip20.AirVoipColorRingManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

public class VoipAuthDao {
    private static final String TAG = VoipAuthDao.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    /**
     * Returns false for an empty PIN or any AirHttpException; otherwise returns what
     * setVoipConfigurationInfo returns for the response, which is true because a successful
     * request is treated as a non-null response.
     */
    public static boolean refreshVoipServerInfo(String cookie, String pin, String deviceId, String model) {
        boolean result;

        if (ValidationUtils.isEmpty(pin)) {
            result = false;
        } else {
            // The unread list is read from the topic table before the request, so it reflects the
            // local state at call time.
            String unReadPkKey = getUnReadTopicList();

            String response;

            try {
                AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.REFRESH_VOIP_SERVER, "POST");
                httpClient.setCookie(cookie);
                httpClient.setParameter("unread_pkKey", unReadPkKey);

                if (!ValidationUtils.isEmpty(pin)) {
                    httpClient.setParameter("pin", pin);
                }
                if (!ValidationUtils.isEmpty(deviceId)) {
                    httpClient.setParameter("uuid", deviceId);
                }
                if (!ValidationUtils.isEmpty(model)) {
                    httpClient.setParameter("model", model);
                }
                String carrier = AirDeviceManager.getInstance().getCarrierName();
                if (!ValidationUtils.isEmpty(carrier)) {
                    httpClient.setParameter("carrier", carrier);
                }

                response = httpClient.request();
            } catch (AirHttpException e) {
                // Unauthorized token: drop the account and force a new registration
                if (!e.isServerHandledWasErrorCode() && ValidationUtils.isContains(e.getErrorCode(), "401")) {
                    try {
                        // A ContactSyncException is swallowed so that the preference flag,
                        // push-token clearing and forced registration below still run.
                        AirContactAccountManager.getInstance().removeAccount(false, 100L);
                    } catch (ContactSyncException e1) {
                    }

                    AirApplication application = AirApplication.getInstance();
                    AirPreferenceManager.getInstance().setForceRegistrationErrorType(C.ForceRegistrationErrorType.MULTI_USER_REGISTRATION);

                    AirPushManager.clearAllPushTokens(false, false, " VoipAuthDao");

                    application.stopDaumOnService();
                    application.forceRegistration();
                }

                // Every AirHttpException ends here with false, whether or not the 401 reset ran,
                // so none of the response handling below happens.
                return false;
            }

            AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
            // Recovery-flag and read-sequence processing are skipped while the crash-log DB flag
            // is set or a message recovery is running. The later handlers run in all cases.
            if (!prefManager.getCrashLogDbFileCrashFlag() && !AirApplication.getInstance().isRunningMessageRecovery()) {
                try {
                    boolean bRecovery = JsonUtil.optBoolean(response, "recovery", false);
                    if (bRecovery) {
                        // Only a stored value of -1 is replaced with 0 when the server reports
                        // recovery. Any other stored sequence is left untouched, so repeated
                        // refreshes do not reset progress.
                        long lastSeq = prefManager.getRecoveryMessageLastSeq();
                        if (lastSeq == -1L)
                            prefManager.setRecoveryMessageLastSeq(0L);
                    }
                } catch (Exception e) {
                }

                // Runs even when reading the recovery flag threw, because that exception is
                // swallowed above.
                AirTopicDao.processReadSeq(response);
            }

            AuthDao.processSettingTag(response);
            // The "myProfile" value, or null when absent, is handed to an async task, so profile
            // handling finishes after this method may have returned.
            new AuthDao.SetMyProfileTask(JsonUtil.optString(response, "myProfile", null)).execute();
            sendRefreshFacebookBuddyList();
            AirExceptionHandler.processCrashLogSendServer(response);

            // The result depends only on the VoIP configuration step; failures in the earlier
            // handlers do not change it.
            result = setVoipConfigurationInfo(response);

        }

        return result;
    }

    /**
     * Joins the gids of topics whose unread count is above zero with commas; isFirst keeps a comma
     * from leading the list. For example, topics A (2 unread), B (0) and C (5) give "A,C". With no
     * unread topics the result is an empty string, which is still sent as unread_pkKey.
     */
    private static String getUnReadTopicList() {
        StringBuffer retBuffer = new StringBuffer();
        boolean isFirst = true;
        ArrayList<AirTopic> topicList = AirTopicDao.getInstance().selectAll();
        for (AirTopic topic : topicList) {
            if (topic.getUnreadCount() > 0) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    retBuffer.append(",");
                }
                retBuffer.append(topic.getGid());
            }
        }
        return retBuffer.toString();
    }

    /**
     * Starts a friend update only when a Facebook account is stored and the stored update date
     * string differs from the current date string. A null stored date is compared as it is by
     * ValidationUtils.isSame.
     */
    private static void sendRefreshFacebookBuddyList() {
        String facebookAccount = AirPreferenceManager.getInstance().getFacebookAccount();
        if (!ValidationUtils.isEmpty(facebookAccount)) {
            String refreshDate = AirPreferenceManager.getInstance().getFacebookfriendsUpdateDate();
            String curDate = DateTimeUtils.getCurrentyyyyMmDd();
            if (!ValidationUtils.isSame(refreshDate, curDate)) {
                new AuthDao.UpdateFacebookFriendsTask(facebookAccount).execute();
            }
        }
    }

    /**
     * Always returns true at once, since the posts run later on an AsyncTask. Their outcome is
     * never reported back, and every exception from them is swallowed.
     */
    public static boolean sendVoipHangupLog20(final boolean bCaller, final boolean bCloser, final int hangupCode, final int netType) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Built as "ip:port" from the values that setVoipConfigurationInfo stored through
                // setCallerInfo.
                String domain = AirVoipCallManager.getCallingServerIp() + ":" + AirVoipCallManager.getCallingServerPort();
                String channelInfoStr = AirVoipCallManager.getCallingChannelInfo();
                String channel;

                if (!ValidationUtils.isEmpty(channelInfoStr)) {
                    // Keeps only the part before the first colon. For example, "abc:123" gives
                    // "abc". A missing value is logged as the literal text "null".
                    channel = channelInfoStr.split(":")[0];
                } else {
                    channel = "null";
                }

                String userInfoStr = AirVoipCallManager.getCallerUserInfo();
                String user;

                if (!ValidationUtils.isEmpty(userInfoStr)) {
                    user = userInfoStr.split(":")[0];
                } else {
                    user = "null";
                }

                String network;
                // Any network type other than TYPE_MOBILE, not only Wi-Fi, is reported as "WIFI".
                if (netType == ConnectivityManager.TYPE_MOBILE) {
                    network = "3G";
                } else {
                    network = "WIFI";
                }

                String caller;
                String closer;
                String msgType;
                long callElapseTime;

                if (bCaller) {
                    caller = "Y";
                    // The caller side always reports msgType "N"; only the receiver asks the call
                    // manager for the actual type.
                    msgType = "N";
                } else {
                    caller = "N";
                    msgType = AirVoipCallManager.getReceiverMsgType();
                }

                if (bCloser) {
                    closer = "Y";
                } else {
                    closer = "N";
                }
                // Read here, inside the background task, so it is the lap time when the task runs
                // rather than when this method was called.
                callElapseTime = AirVoipCallManager.getCallLapTime();

                String carrier = AirDeviceManager.getInstance().getCarrierName();

                // Login failure codes are additionally reported as vrsLoginFail
                switch (hangupCode) {
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_INVALID:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_FULL:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_NOT_FOUND:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_CHANNEL_CLOSED:
                case mVoIPJNIWrapper.kVOIP_HANGUP_AUTH_NO_ANSWER: {
                    // Kept as "1.0.0" when the package lookup throws NameNotFoundException.
                    String currentVersion = "1.0.0";
                    String subjectTitle = "vrsLoginFail";
                    try {
                        PackageManager manager = AirApplication.getInstance().getPackageManager();
                        PackageInfo info = manager.getPackageInfo(AirApplication.getInstance().getPackageName(), 0);
                        currentVersion = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    String loginFailContent = String
                            .format("channelid=%s, userid=%s, caller=%s, netType=%s, termCode=%d, carrier=%s, version=%sa", channel, user, caller, network, hangupCode,
                                    carrier, currentVersion);
                    try {
                        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.SEND_CLIENT_HANGUP, "POST");
                        httpClient.setParameter("subject", subjectTitle);
                        httpClient.setParameter("content", loginFailContent);
                        httpClient.request();
                    } catch (Exception e) {

                    }
                }
                }

                // Posted for every hangup code. A login-failure code therefore produces two posts:
                // the vrsLoginFail subject above and this general one.
                String content = String.format(
                        "android, chanid=%s, usrid=%s, netType=%s, termCode=%d, voipDomain=%s, caller=%s, closer=%s, login=Y, callLaptime=%d, msgType=%s, carrier=%s", channel, user,
                        network, hangupCode, domain, caller, closer, callElapseTime, msgType, carrier);
                try {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
                    httpClient.setParameter("subject", "voip client hangup");
                    httpClient.setParameter("content", content);
                    httpClient.request();
                } catch (Exception e) {

                }

                return true;
            }
        }.execute();
        return true;
    }

    /**
     * Returns false only for a null response; any other response returns true, even when no field
     * was present or applied. The three blocks below are applied independently, so one missing
     * group does not block the others.
     */
    public static boolean setVoipConfigurationInfo(String response) {
        boolean result;

        if (response == null) {
            result = false;
        } else {
            // The server block, setup block and invite block all read their fields from this
            // "voip" object; missing fields fall back to "".
            String resVoip = JsonUtil.optString(response, "voip", null);
            {
                String serverIp = JsonUtil.optString(resVoip, "extendVrsServerIp", "");
                String serverPort = JsonUtil.optString(resVoip, "extendVrsServerPort", "");
                String userInfo = JsonUtil.optString(resVoip, "vrsUserInfo", "");
                String colorRing = JsonUtil.optString(resVoip, "colorRing", "");
                String colorRingDate = JsonUtil.optString(resVoip, "colorRingDt", "");

                // The server address is stored only when both IP and port are present. A
                // half-filled pair leaves the previous address in place.
                if (!ValidationUtils.isEmpty(serverIp) && !ValidationUtils.isEmpty(serverPort)) {
                    AirVoipCallManager.setCallerInfo(serverIp, serverPort);
                }
                if (!ValidationUtils.isEmpty(userInfo)) {
                    AirVoipCallManager.setCallerUserInfo(userInfo);
                }
                if (!ValidationUtils.isEmpty(colorRing) && !ValidationUtils.isEmpty(colorRingDate)) {
                    // colorRingDt goes through Long.parseLong, so it must be a decimal number for
                    // the color ring check to run.
                    AirVoipColorRingManager.check(colorRing, Long.parseLong(colorRingDate));
                }
            }

            // The call parameters are nested under "vrsSetup" inside the "voip" object, not at the
            // top level of the response.
            String resVrsSetup = JsonUtil.optString(resVoip, "vrsSetup", null);
            {
                String cfgNegoTimeout = JsonUtil.optString(resVrsSetup, "negoTimeout", "");
                String cfgDialTimeout = JsonUtil.optString(resVrsSetup, "dialTimeout", "");
                String cfgMediaTimeout = JsonUtil.optString(resVrsSetup, "mediaTimeout", "");
                String cfgPingTerm = JsonUtil.optString(resVrsSetup, "pingTerm", "");
                String cfgProbePort = JsonUtil.optString(resVrsSetup, "probePort", "");
                String cfgProbePortCount = JsonUtil.optString(resVrsSetup, "probePortCount", "");
                String cfgProbePortInterval = JsonUtil.optString(resVrsSetup, "probePortInterval", "");
                String cfgProbePortMaxTry = JsonUtil.optString(resVrsSetup, "probePortMaxTry", "");
                String cfgLoginInterval = JsonUtil.optString(resVrsSetup, "loginInterval", "");
                String cfgLoginMaxTry = JsonUtil.optString(resVrsSetup, "loginMaxTry", "");
                String cfgTryInterval = JsonUtil.optString(resVrsSetup, "tryInterval", "");
                String cfgTryPacketSize = JsonUtil.optString(resVrsSetup, "tryPacketSize", "");
                String cfgPairLimitTime = JsonUtil.optString(resVrsSetup, "pairLimitTime", "");
                String cfgPairPriority = JsonUtil.optString(resVrsSetup, "pairPriority", "");
                String cfgQuitInterval = JsonUtil.optString(resVrsSetup, "quitInterval", "");
                String cfgQuitMaxTry = JsonUtil.optString(resVrsSetup, "quitMaxTry", "");
                String cfgNego3gAudioCodec = JsonUtil.optString(resVrsSetup, "narrowCodec", "");
                String cfgNegoWifiAudioCodec = JsonUtil.optString(resVrsSetup, "wideCodec", "");
                String cfgProbeLimit = JsonUtil.optString(resVrsSetup, "probeLimit", "");

                // Parameters are only applied when the server sent all of them
                if (!ValidationUtils.isEmpty(cfgNegoTimeout) && !ValidationUtils.isEmpty(cfgDialTimeout) && !ValidationUtils.isEmpty(cfgMediaTimeout)
                        && !ValidationUtils.isEmpty(cfgPingTerm) && !ValidationUtils.isEmpty(cfgProbePort) && !ValidationUtils.isEmpty(cfgProbePortCount)
                        && !ValidationUtils.isEmpty(cfgProbePortInterval) && !ValidationUtils.isEmpty(cfgProbePortMaxTry) && !ValidationUtils.isEmpty(cfgLoginInterval)
                        && !ValidationUtils.isEmpty(cfgLoginMaxTry) && !ValidationUtils.isEmpty(cfgTryInterval) && !ValidationUtils.isEmpty(cfgTryPacketSize)
                        && !ValidationUtils.isEmpty(cfgPairLimitTime) && !ValidationUtils.isEmpty(cfgPairPriority) && !ValidationUtils.isEmpty(cfgQuitInterval)
                        && !ValidationUtils.isEmpty(cfgQuitMaxTry) && !ValidationUtils.isEmpty(cfgNego3gAudioCodec) && !ValidationUtils.isEmpty(cfgNegoWifiAudioCodec)
                        && !ValidationUtils.isEmpty(cfgProbeLimit)) {
                    // All nineteen values are passed as the strings received, in this fixed order,
                    // which must match the setValues parameter list.
                    AirVoipCallParameter.setValues(cfgNegoTimeout, cfgDialTimeout, cfgMediaTimeout, cfgPingTerm, cfgProbePort, cfgProbePortCount, cfgProbePortInterval,
                            cfgProbePortMaxTry, cfgLoginInterval, cfgLoginMaxTry, cfgTryInterval, cfgTryPacketSize, cfgPairLimitTime, cfgPairPriority, cfgQuitInterval, cfgQuitMaxTry,
                            cfgNego3gAudioCodec, cfgNegoWifiAudioCodec, cfgProbeLimit);
                }
            }

            {
                String inviteUserPkKey = JsonUtil.optString(resVoip, "inviteUserPkKey", "");
                String inviteChannelInfo = JsonUtil.optString(resVoip, "inviteChannelInfo", "");
                String inviteServerIp = JsonUtil.optString(resVoip, "inviteServerIP", "");
                String inviteServerPort = JsonUtil.optString(resVoip, "inviteServerPort", "");

                // An incoming call starts only when all four invite fields are present and neither
                // a database migration nor a message recovery is running. Otherwise the invite in
                // this response is not acted on by this call.
                if (!ValidationUtils.isEmpty(inviteUserPkKey) && !ValidationUtils.isEmpty(inviteChannelInfo) && !ValidationUtils.isEmpty(inviteServerIp)
                        && !ValidationUtils.isEmpty(inviteServerPort) && !DatabaseMigrationTask.mIsOnMigration.get() && !AirApplication.getInstance().isRunningMessageRecovery()) {
                    AirVoipCallManager.requestReceiveCallWithLogin(inviteUserPkKey, inviteChannelInfo, inviteServerIp, inviteServerPort);
                }
            }
            // Set once the response is non-null, whether or not any of the blocks above applied
            // anything.
            result = true;
        }
        return result;
    }
}
