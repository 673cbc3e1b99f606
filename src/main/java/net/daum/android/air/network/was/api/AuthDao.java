/*
 * Wraps the server's sign-up, login and account-linking endpoints as static calls. Each method
 * gets a client for one Url_Pnokeyo endpoint, sets form parameters (often the session cookie too),
 * runs the blocking request and reads named fields from the JSON reply. Most methods let
 * AirHttpException reach the caller; unRegist, getClientVer, getDaumCookie and
 * generateGiftAuthToken instead catch request failures and return a false, default values, a
 * marker string or a partly built map. login stores the session cookie and passes its reply to
 * processSettingTag, which spreads the server's settings across preferences, account state, the
 * hashable-data table and the TCP client, and may start background work.
 */
package net.daum.android.air.network.was.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirExceptionHandler;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.DeviceUniqueGenerator;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.tcp.AirTCPClient;
import net.daum.android.air.push.PushC;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every member is static or a static nested task, and shared state lives in
 * the singletons it calls, chiefly AirPreferenceManager for the cookie and settings.
 */
public class AuthDao {

    private static final String TAG = AuthDao.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    /**
     * Logs in with phone number pn and pin. Returns a map with cid, Cookie and profile, where
     * profile is null when the reply has no myProfile. Apart from the request itself, a successful
     * call stores the cookie, applies all settings through processSettingTag, and hands the same
     * reply to the crash-log and VoIP helpers.
     */
    public static HashMap<String, String> login(String pn, String pin, String daumid, String duuid,
                                                String model) throws AirHttpException, JSONException {
        AirHttpClient httpClient = new AirHttpClient(Url_Pnokeyo.LOGIN, "POST");
        httpClient.setParameter("auth_type", "air21");
        httpClient.setParameter("pn", pn);
        httpClient.setParameter("pin", pin);
        // On SDK level GINGERBREAD or higher, a device id generated here is sent as duuid. The
        // duuid argument from the caller is sent separately under the name uuid, so a request can
        // carry both.
        if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD) {
            String duuid_manual = DeviceUniqueGenerator.getDeviceUniqueId(AirApplication
                    .getInstance().getApplicationContext());
            if (ValidationUtils.isEmpty(duuid_manual) == false) {
                httpClient.setParameter("duuid", duuid_manual);
            }
        }
        // daumid, uuid and model are sent only when non-empty. pn, pin, ctype and the fixed
        // auth_type and msg_from values are always sent.
        if (ValidationUtils.isEmpty(daumid) == false) {
            httpClient.setParameter("daumid", daumid);
        }
        httpClient.setParameter("ctype", C.CTYPE);
        if (ValidationUtils.isEmpty(duuid) == false) {
            httpClient.setParameter("uuid", duuid);
        }
        httpClient.setParameter("msg_from", "last");
        if (!ValidationUtils.isEmpty(model)) {
            httpClient.setParameter("model", model);
        }

        // The cookie is saved before processSettingTag runs, so the informs refresh thread it may
        // start reads the new session cookie through getCookie.
        String response = httpClient.request();
        String cookie = httpClient.getReceivingCookie();
        if (!ValidationUtils.isEmpty(cookie)) {
            AirPreferenceManager.getInstance().setCookie(cookie);
        }
        // Settings and account state are applied before cid is read. If reading cid then fails,
        // those changes stay in place, but the crash-log and VoIP steps below are skipped.
        processSettingTag(response);

        HashMap<String, String> result = new HashMap<String, String>();
        result.put("cid", JsonUtil.getString(response, "cid"));
        // The cookie is read from the client a second time and stored in the map even when empty.
        // Preferences, by contrast, only changed above for a non-empty cookie.
        result.put("Cookie", httpClient.getReceivingCookie());
        result.put("profile", JsonUtil.optString(response, "myProfile", null));
        AirExceptionHandler.processCrashLogSendServer(response);
        VoipAuthDao.setVoipConfigurationInfo(response);
        return result;
    }

    /**
     * Asks the server to start verifying pn. Every key in the result falls back to a default when
     * the reply lacks it: reRequest becomes "N" and auth, message, resendSec and authSkip become
     * empty. A null reply returns an empty map. A parse failure returns the map with only the keys
     * put before the failure.
     */
    public static HashMap<String, String> requestAuth(String pn, String devicePn, String uuid,
                                                      boolean reRequest, boolean force) throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REQUEST_AUTH, "POST");

         // force and reRequest are sent only when true, always with the value "Y". When false, the
         // parameter is left out rather than sent as "N".
         if (force) {
         client.setParameter("force", "Y");
         }
        client.setParameter("ctype", C.CTYPE);
        if (ValidationUtils.isEmpty(uuid) == false) {
            client.setParameter("uuid", uuid);
        }
        client.setParameter("pn", pn);
        // devicePn needs only to be non-null, so an empty string is still sent. uuid, by contrast,
        // must be non-empty.
        if (devicePn != null) {
            client.setParameter("devicePn", devicePn);
        }
        if (reRequest) {
            client.setParameter("reRequest", "Y");
        }
        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        if (response != null) {
            try {
                result.put("auth", JsonUtil.optString(response, "auth", ""));
                result.put("reRequest", JsonUtil.optString(response, "reRequest", "N"));
                result.put("message", JsonUtil.optString(response, "message", ""));
                result.put("resendSec", JsonUtil.optString(response, "resendSec", ""));
                result.put("authSkip", JsonUtil.optString(response, "authSkip", ""));
            }
            catch (Exception ex) {

            }
        }
        return result;
    }

    /**
     * Requests ARS verification of pn in language lang. The reply body is never read, so a return
     * of true only means the request did not throw. Failures reach the caller as AirHttpException.
     */
    public static boolean sendArsAuth(String pn, String lang, boolean force) throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.SEND_ARS_AUTH, "POST");

        client.setParameter("pn", pn);
        client.setParameter("lang", lang);
        if (force) {
            client.setParameter("force", "Y");
        }
        String response = client.request();
        return true;
    }

    /**
     * 본인인증 결과로 전화번호 존재 여부와 Facebook 계정 존재 여부를 반환한다.
     */
    public static Pair<Boolean, Boolean> sendAuth(String pn, String duuid, String gcmDeviceKey,
                                                  String dummy) throws AirHttpException {
        // Each flag is true only when its field is exactly "Y". The two fields are read in
        // separate try blocks, so a missing or unreadable pnExist still lets fbExist be read. For
        // example, a reply holding only fbExist "Y" returns (false, true).
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.SEND_AUTH, "POST");
        client.setParameter("pn", pn);
        if (ValidationUtils.isEmpty(duuid) == false) {
            client.setParameter("uuid", duuid);
        }
        client.setParameter("key", gcmDeviceKey);
        // dummy is sent whenever it is non-null, even when empty. The register calls further down
        // only send it when it is non-empty.
        if (dummy != null) {
            client.setParameter("dummy", dummy);
        }
        String response = client.request();

        boolean bPnExist = false;
        boolean bFacebookExist = false;
        try {
            String pnExist = JsonUtil.getString(response, "pnExist");
            bPnExist = "Y".equals(pnExist);
        }
        catch (Exception ex) {

        }
        try {
            String fbExist = JsonUtil.getString(response, "fbExist");
            bFacebookExist = "Y".equals(fbExist);
        }
        catch (Exception ex) {

        }
        return new Pair<Boolean, Boolean>(bPnExist, bFacebookExist);
    }

    /**
     * 기기변경 인증
     */
    public static boolean send01xAuth(String pn, String oldPn, String gcmDeviceKey, String dummy)
            throws AirHttpException {
        // Sends pn, oldPn and the device key, with dummy when non-null.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.SEND_01x_AUTH, "POST");
        client.setParameter("pn", pn);
        client.setParameter("oldPn", oldPn);
        client.setParameter("key", gcmDeviceKey);
        if (dummy != null) {
            client.setParameter("dummy", dummy);
        }
        String response = client.request();

        // Success is decided by the reply's _status field equalling the string "200", not just by
        // the request returning. A status of "500", or no status at all, gives false.
        boolean result = false;
        try {
            String status = JsonUtil.getString(response, "_status");
            result = "200".equals(status);
        }
        catch (Exception ex) {

        }
        return result;
    }

    /**
     * 본인인증 하지 못한 기기에서 SMS를 회수하러 오는 경우
     */
    public static boolean receiveAuthSMS(String pn, String devicePn, long interval)
            throws AirHttpException {
        // Asks the server for the SMS code for pn, with devicePn when non-null and the long
        // interval as a parameter. As with sendArsAuth, true only means the request did not throw.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.RECEIVE_AUTH_SMS, "POST");

        client.setParameter("pn", pn);
        if (devicePn != null) {
            client.setParameter("devicePn", devicePn);
        }
        client.setParameter("interval", interval);
        String response = client.request();

        return true;
    }

    /**
     * Unregisters the session identified by cookie. An AirHttpException is caught and reported as
     * false; any other exception still propagates.
     */
    public static boolean unRegist(String cookie) {
        boolean result = false;
        try {
            AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.UNREGIST, "POST");

            client.setCookie(cookie);
            String response = client.request();
            result = true;
        }
        catch (AirHttpException e) {

        }
        return result;
    }

    /**
     * 다음 아이디 중복 체크. 중복체크에 실패하는 경우 exception 발생
     */
    public static void checkDaumid(String daumid) throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.CHECK_DAUMID, "POST");

        client.setParameter("daumid", daumid);
        String response = client.request();
    }

    /**
     * 다음 아이디 비밀번호 수준을 체크하는 함수
     */
    public static void checkPwLevel(String daumid, String pw) throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.CHECK_PW_LEVEL, "POST");

        client.setParameter("daumid", daumid);
        client.setParameter("pw", pw);
        String response = client.request();
    }

    /**
     * @param pn
     *            휴대전화 번호
     * @param daumid
     *            업데이트할 다음아이디
     * @param pw
     *            업데이트할 다음아이디 패스워드
     * @param daumname
     *            업데이트할 다음아이디의 이름
     */
    public static void registDaum(String pn, String daumid, String pw, String daumname)
            throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_DAUM, "POST");

        client.setParameter("pn", pn);
        client.setParameter("daumid", daumid);
        client.setParameter("pw", pw);
        client.setParameter("daumname", daumname);
        String response = client.request();
    }

    /**
     * Sends only the session cookie and returns the reply's result field, or null when the field
     * is absent.
     */
    public static String getPcLoginAuthCode(String cookie) throws AirHttpException {
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.GET_LOGIN_AUTH_CODE, "POST");

        client.setCookie(cookie);
        String response = client.request();
        String authNum = JsonUtil.optString(response, "result", null);
        return authNum;
    }

    /**
     * 최신 버전 정보를 가져온다.
     */
    public static HashMap<String, String> getClientVer() {
        String response = null;
        try {
            AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.GET_CLIENT_VER, "GET");

            response = client.request();
        }
        catch (Exception ex) {

        }
        String version = JsonUtil.optString(response, "clientVersion", null);
        String forceUpdate = JsonUtil.optString(response, "forceUpdate", "N");
        // Both keys are always put, so a caller can test forceUpdate without checking that the key
        // exists.
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("clientVersion", version);
        result.put("forceUpdate", forceUpdate);

        return result;
    }

    /**
     * Applies one login reply. The timing, push, TCP and date values come from the nested setting
     * object, while account ids, sticker data, hash dates, URLs and banners come from the top
     * level. Most steps sit in their own try or behind an emptiness check, so one bad field skips
     * only that setting. For most fields, a missing value keeps the stored one.
     */
    public static void processSettingTag(String response) {
        if (response == null) {
            return;
        }

        AirHashableDataDao hashDbDao = AirHashableDataDao.getInstance();
        JSONObject jsonResponse = null;
        JSONObject jsonSetting = null;
        try {
            // When the reply is not JSON, or has no readable setting object, the method returns
            // here and applies nothing, not even the top-level fields.
            jsonResponse = new JSONObject(response);
            jsonSetting = JsonUtil.getJSONObject(jsonResponse, "setting");
        }
        catch (Exception ex) {
            return;
        }

        String value;

        AirPreferenceManager pref = AirPreferenceManager.getInstance();

        try {
            value = JsonUtil.getString(jsonSetting, "daumOnTimeOut");
            // The server gives seconds and preferences store milliseconds, so "30" is stored as
            // 30000. A non-numeric value throws inside the try and keeps the old interval.
            long time = Long.valueOf(value) * 1000;
            pref.setDaumOnKeepAliveInterval(time);
        }
        catch (Exception ex) {

        }

        try {
            // Carrier codes 4, 3 and 5 read the kak, kas and kal fields. Any other carrier uses
            // the fixed value "20", stored as 20000 ms. If the selected field is missing, nothing
            // is stored for that carrier.
            int carrier = AirDeviceManager.getInstance().getCarrierCode();
            if (carrier == 4) {
                value = JsonUtil.getString(jsonSetting, "kak");
            }
            else if (carrier == 3) {
                value = JsonUtil.getString(jsonSetting, "kas");
            }
            else if (carrier == 5) {
                value = JsonUtil.getString(jsonSetting, "kal");
            }
            else {
                value = "20";
            }
            long time = Long.valueOf(value) * 1000;
            pref.setTalkUIKeepAliveInterval(time);
        }
        catch (Exception ex) {

        }

        // Written on every reply: an absent header_host sets the host name to empty rather than
        // keeping the previous one.
        String wasHostName = JsonUtil.optString(jsonSetting, "header_host", "");
        AirApplication.getInstance().setWasHostName(wasHostName);

        try {
            // Only the exact string "half" selects HALF, and any other present value selects FULL.
            // A missing field throws and keeps the current mode. ktDaumOn below follows the same
            // rule.
            value = JsonUtil.getString(jsonSetting, "sktDaumOn");
            if ("half".equals(value)) {
                pref.setDaumOnRunningModeSKT(PushC.DAUM_ON_RUNNING_MODE.HALF);
            }
            else {
                pref.setDaumOnRunningModeSKT(PushC.DAUM_ON_RUNNING_MODE.FULL);
            }
        }
        catch (Exception ex) {

        }

        try {
            value = JsonUtil.getString(jsonSetting, "ktDaumOn");
            if ("half".equals(value)) {
                pref.setDaumOnRunningModeKT(PushC.DAUM_ON_RUNNING_MODE.HALF);
            }
            else {
                pref.setDaumOnRunningModeKT(PushC.DAUM_ON_RUNNING_MODE.FULL);
            }
        }
        catch (Exception ex) {

        }

        try {
            // "Y" turns this on and any other present value turns it off. A missing field keeps
            // the stored choice.
            value = JsonUtil.getString(jsonSetting, "daumOnSwift");
            if ("Y".equals(value)) {
                pref.setUseDaumOnSwift(true);
            }
            else {
                pref.setUseDaumOnSwift(false);
            }
        }
        catch (Exception ex) {

        }

        try {
            // idSearchUse, buddyRecommUse and active_buddy each use the same test: "Y" gives true
            // and another value gives false. Each missing field keeps its own stored value
            // independently.
            pref.setAllowMyIdSearch("Y".equals(JsonUtil.getString(jsonSetting, "idSearchUse")));
        }
        catch (Exception ex) {

        }

        try {
            pref.setAllowBuddyRecommend("Y".equals(JsonUtil.getString(jsonSetting,
                    "buddyRecommUse")));
        }
        catch (Exception ex) {

        }

        try {
            pref.setUseGetBuddyStatus("Y".equals(JsonUtil.getString(jsonSetting, "active_buddy")));
        }
        catch (Exception ex) {

        }

        try {
            // flag is a bit set. Bit value 1 drives setHideBirthdayYear and bit value 2 drives
            // setNotificationForPcLogin. For example, flag 3 sets both to true, flag 2 sets only
            // the second, and flag 0 clears both.
            int flag = JsonUtil.getInt(jsonSetting, "flag");
            pref.setHideBirthdayYear((flag & 0x00000001) != 0);
            pref.setNotificationForPcLogin((flag & 0x00000002) != 0);
        }
        catch (Exception ex) {

        }

        // daum.on 재접속 유지 시간
        try {
            // Same seconds-to-milliseconds conversion as daumOnTimeOut, so "5" is stored as 5000.
            // A missing or non-numeric value keeps the stored time.
            long time = Long.valueOf(JsonUtil.getString(jsonSetting, "daumOnReConnTime")) * 1000;
            pref.setDaumOnReConnTime(time);
        }
        catch (Exception ex) {

        }

        // Set by the notice, game, theme and font checks below whenever one of them marks
        // something new. It is read once afterwards so that at most one badge-sync broadcast goes
        // out per reply.
        boolean badgeUpdated = false;

        // daum.id에 대한 처리
        try {
            // A locally linked daumid is unmapped only when the server explicitly reports
            // daumAvailable false. If the field is missing, the read fails inside the try and the
            // link stays.
            if (AirAccountManager.getInstance().existDaumId()
                    && !JsonUtil.getBoolean(jsonResponse, "daumAvailable")) {
                AirAccountManager.getInstance().forceUnmappingDaumId();
            }
        }
        catch (Exception ex) {

        }

        try {
            // email id에 대한 처리
            String emaild = JsonUtil.optString(jsonResponse, "emailid", null);
            // The server's emailid is adopted only when no email id is stored locally. An existing
            // local id is never replaced here, even when the server sends a different one.
            if (ValidationUtils.isEmpty(emaild) == false
                    && AirAccountManager.getInstance().existEmailId() == false) {
                AirAccountManager.getInstance().setEmailId(emaild);
            }
        }
        catch (Exception ex) {

        }

        try {
            // This runs after the adoption above, so an id adopted from this same reply is
            // unmapped at once if emailConnect is false.
            if (AirAccountManager.getInstance().existEmailId()
                    && !JsonUtil.getBoolean(jsonResponse, "emailConnect")) {
                AirAccountManager.getInstance().forceUnmappingEmaiId();
            }
        }
        catch (Exception ex) {

        }

        // Facebook 에 대한 처리
        try {
            // Compares the server's fbid with the local link, giving three cases. If a local link
            // exists and the server has none, the session is closed and the link removed on the
            // calling thread. If a local link exists with a different id, the same cleanup plus a
            // server release runs in the background. If there is no local link but the server has
            // an id, only the server release runs. Matching ids change nothing.
            String wasFacebookAccount = JsonUtil.optString(jsonResponse, "fbid", null);
            if (AirAccountManager.getInstance().existFacebookAccount()) {
                if (wasFacebookAccount == null) {
                    Session session = Session.getActiveSession();
                    if (session != null) {
                        session.closeAndClearTokenInformation();
                    }
                    AirAccountManager.getInstance().forceUnmappingFacebook();
                }
                else {
                    String localFacebookAccount = AirAccountManager.getInstance()
                            .getFacebookAccount();
                    if (wasFacebookAccount.equals(localFacebookAccount) == false) {
                        // releaseWithFacebookId can throw AirHttpException, so this work runs in
                        // an AsyncTask and this method returns before it ends. The session close,
                        // the release and the local unmapping share one try, so a failed release
                        // skips the unmapping.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Session session = Session.getActiveSession();
                                    if (session != null) {
                                        session.closeAndClearTokenInformation();
                                    }
                                    AirAuthManager.getInstance().releaseWithFacebookId(true);
                                    AirAccountManager.getInstance().forceUnmappingFacebook();
                                }
                                catch (AirHttpException e) {

                                }
                                catch (Exception ex) {

                                }
                                return null;
                            }
                        }.execute();
                    }
                }
            }
            else if (wasFacebookAccount != null) {
                // The server still holds an fbid the device does not know, so only the server-side
                // release is requested. There is no local link to remove.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            AirAuthManager.getInstance().releaseWithFacebookId(true);
                        }
                        catch (AirHttpException e) {

                        }
                        catch (Exception ex) {

                        }
                        return null;
                    }
                }.execute();
            }
        }
        catch (Exception ex) {

        }

        // Both dates use the yyyyMMddHHmmss format. A noticeDate later than the stored
        // announcement date marks a new announcement and the badge, while an equal or earlier one
        // changes nothing. This method only reads the stored announcement date and never writes
        // it.
        String noticeDateValue = JsonUtil.optString(jsonSetting, "noticeDate", null);
        if (ValidationUtils.isEmpty(noticeDateValue) == false) {
            String dateStr = pref.getAnnouncementDate();

            if (ValidationUtils.isEmpty(dateStr) == false) {
                Date lastUpdate = DateTimeUtils.convertStringToDate(dateStr,
                        "yyyyMMddHHmmss");
                Date newDate = DateTimeUtils.convertStringToDate(noticeDateValue,
                        "yyyyMMddHHmmss");
                if (DateTimeUtils.isAfterTime(newDate, lastUpdate)) {
                    pref.setNewAnnouncementUpdated(true);
                    badgeUpdated = true;
                }
            }
            else { // No Date Stored, Just Set.
                // When no date has been stored yet, any present noticeDate counts as new.
                pref.setNewAnnouncementUpdated(true);
                badgeUpdated = true;
            }
        }

        // The sticker check runs only while getStickerUpdateStatus is 0. Once this sets the status
        // to 1, later replies skip the check until other code resets it. A newer or first
        // stickerUpdateDt also sets flag 1 to false.
        String stickerUpdateDt = JsonUtil.optString(jsonResponse, "stickerUpdateDt", null);
        if (ValidationUtils.isEmpty(stickerUpdateDt) == false
                && pref.getStickerUpdateStatus() == 0) {
            String dateStr = pref.getStickerDate();
            if (ValidationUtils.isEmpty(dateStr) == false) {
                Date lastUpdate = DateTimeUtils.convertStringToDate(dateStr,
                        "yyyyMMddHHmmss");
                Date newDate = DateTimeUtils.convertStringToDate(stickerUpdateDt,
                        "yyyyMMddHHmmss");
                if (DateTimeUtils.isAfterTime(newDate, lastUpdate)) {
                    pref.setStickerUpdateStatus(1);
                    pref.setFlagValue(1, false);
                }
            }
            else { // No Date Stored, Just Set.
                pref.setStickerUpdateStatus(1);
                pref.setFlagValue(1, false);
            }
        }

        // Both download prefixes are replaced only by non-empty values, so a reply without them
        // keeps the prefixes already stored.
        String stickerDownPrefix = JsonUtil.optString(jsonResponse, "stickerDownPrefix", null);
        if (ValidationUtils.isEmpty(stickerDownPrefix) == false) {
            pref.setStickerDownPrefix(stickerDownPrefix);
        }

        String csDownPrefix = JsonUtil.optString(jsonResponse, "plsDownPrefix", null);
        if (ValidationUtils.isEmpty(csDownPrefix) == false) {
            pref.setPlayStickerDownPrefix(csDownPrefix);
        }

        // When spnDate is present, the specail_number entry is updated and saved. It is created
        // with spnDate if missing; otherwise only its server hash is set.
        String spn_date = JsonUtil.optString(jsonResponse, "spnDate", null);
        AirHashableData specialNumberHashData = null;
        if (ValidationUtils.isEmpty(spn_date) == false) {
            specialNumberHashData = AirHashableDataDao.getInstance().getData(
                    "specail_number");
            if (specialNumberHashData == null) {
                specialNumberHashData = new AirHashableData("specail_number",
                        spn_date);
            }
            else {
                specialNumberHashData.setServerHash(spn_date);
            }
            hashDbDao.setData(specialNumberHashData);
        }

        // promDate follows the same pattern for the promotion entry and reuses the same local
        // variable. After saving, isUpdateNeeded on that entry decides whether the
        // UPDATE_PROMOTION broadcast is sent.
        String promDate = JsonUtil.optString(jsonResponse, "promDate", null);
        if (ValidationUtils.isEmpty(promDate) == false) {
            specialNumberHashData = AirHashableDataDao.getInstance().getData(
                    "promotion");
            if (specialNumberHashData == null) {
                specialNumberHashData = new AirHashableData("promotion",
                        promDate);
            }
            else {
                specialNumberHashData.setServerHash(promDate);
            }
            hashDbDao.setData(specialNumberHashData);
            if (specialNumberHashData.isUpdateNeeded()) {
                Intent i = new Intent();
                i.setAction("net.daum.air.UPDATE_PROMOTION");
                AirApplication.getInstance().sendBroadcast(i);
            }
        }

        // newGameDate, newThemeDate and newFontDate repeat the notice logic against
        // getNewGameDate, getNewThemeDate and getFontListDate. A newer date, or one with nothing
        // stored, sets flag 2048, 4194304 or 8388608 respectively and marks the badge. The stored
        // dates are not updated here.
        String dateStr = JsonUtil.optString(jsonSetting, "newGameDate", null);
        if (ValidationUtils.isEmpty(dateStr) == false) {
            String currentDateString = pref.getNewGameDate();
            if (ValidationUtils.isEmpty(currentDateString) == false) {
                Date currentDate = DateTimeUtils.convertStringToDate(currentDateString,
                        "yyyyMMddHHmmss");
                Date newDate = DateTimeUtils.convertStringToDate(dateStr,
                        "yyyyMMddHHmmss");
                if (DateTimeUtils.isAfterTime(newDate, currentDate)) {
                    pref.setFlagValue(2048, true);
                    badgeUpdated = true;
                }
            }
            else {
                pref.setFlagValue(2048, true);
                badgeUpdated = true;
            }
        }

        dateStr = JsonUtil.optString(jsonSetting, "newThemeDate", null);
        if (ValidationUtils.isEmpty(dateStr) == false) {
            String currentDateString = pref.getNewThemeDate();
            if (ValidationUtils.isEmpty(currentDateString) == false) {
                Date currentDate = DateTimeUtils.convertStringToDate(currentDateString,
                        "yyyyMMddHHmmss");
                Date newDate = DateTimeUtils.convertStringToDate(dateStr,
                        "yyyyMMddHHmmss");
                if (DateTimeUtils.isAfterTime(newDate, currentDate)) {
                    pref.setFlagValue(4194304, true);
                    badgeUpdated = true;
                }
            }
            else {
                pref.setFlagValue(4194304, true);
                badgeUpdated = true;
            }
        }

        // The font check runs only when domestic functions are enabled or the stored country code
        // is "+62". In every other case flag 8388608 is cleared on each reply, so a font mark does
        // not survive once those conditions stop holding.
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()
                || "+62".equals(AirPreferenceManager.getInstance().getCountryCode())) {
            dateStr = JsonUtil.optString(jsonSetting, "newFontDate", null);
            if (ValidationUtils.isEmpty(dateStr) == false) {
                String currentDateString = pref.getFontListDate();
                if (ValidationUtils.isEmpty(currentDateString) == false) {
                    Date currentDate = DateTimeUtils.convertStringToDate(currentDateString,
                            "yyyyMMddHHmmss");
                    Date newDate = DateTimeUtils.convertStringToDate(dateStr,
                            "yyyyMMddHHmmss");
                    if (DateTimeUtils.isAfterTime(newDate, currentDate)) {
                        pref.setFlagValue(8388608, true);
                        badgeUpdated = true;
                    }
                }
                else {
                    pref.setFlagValue(8388608, true);
                    badgeUpdated = true;
                }
            }
        }
        else {
            pref.setFlagValue(8388608, false);
        }

        // One broadcast covers all four date checks. It is sent only when at least one of them set
        // badgeUpdated.
        if (badgeUpdated) {
            Intent i = new Intent();
            i.setAction("net.daum.air.SYNC_SETTING_BADGE_COUNT");
            AirApplication.getInstance().sendBroadcast(i);
        }

        {

            // When buddyRecommModDt differs from the stored time, or nothing is stored, flag 64 is
            // raised and the new time saved, so a later reply with the same time does nothing.
            // When the server omits the field, a raised flag 64 is cleared together with the
            // stored time.
            dateStr = JsonUtil.optString(jsonResponse, "buddyRecommModDt", null);
            if (ValidationUtils.isEmpty(dateStr) == false) {
                String localDateStr = pref.getRecommModTime();
                if (ValidationUtils.isEmpty(localDateStr) == false && localDateStr.equals(dateStr)) {
                    /**
                     * 변경 일시와 로컬 일시가 동일하므로 DB 에 있는 정보를 활용한다.
                     */
                }
                else {
                    /**
                     * Server 와 Local 의 변경 일시가 일치하지 않으므로 재동기화 필요
                     */
                    pref.setFlagValue(64, true);
                    pref.setRecommModTime(dateStr);
                }
            }
            else {
                if (pref.getFlagValue(64)) {
                    pref.setFlagValue(64, false);
                    pref.setRecommModTime("");
                }
            }

            try {
                // A changed buddyRecommCacheHour is stored and the in-memory recommendation list
                // cleared, so entries cached under the old expiry are dropped. An equal value
                // leaves the cache alone, and a missing value throws inside the try with the same
                // effect.
                int newConfiguration = JsonUtil.getInt(jsonResponse, "buddyRecommCacheHour");

                if (newConfiguration != pref.getFriendSuggestionCacheExpireIntervalHour()) {
                    pref.setFriendSuggestionCacheExpireIntervalHour(newConfiguration);
                    /**
                     * 이 경우 RAM 상의 친구추천 정보를 삭제한다.
                     */
                    RecommendFriendsCacheManager.getInstance().clearRecommendList();
                }
            }
            catch (Exception ex) {

            }
        }

        // 주소록 자동 업데이트
        try {
            // uploadAddress "Y" turns automatic address-book backup on and any other present value
            // turns it off. A missing field keeps the stored setting.
            String uploadAddress = JsonUtil.getString(jsonSetting, "uploadAddress");
            pref.setDaumAddrBookAutoBackup("Y".equals(uploadAddress));
        }
        catch (Exception ex) {

        }

        /**
         * 그룹채팅창에 아직 읽지 않은 멤버 수 표현 기능의 활성화 여부를 관리한다.
         */
        try {
            String grpUnreadCntActivate = JsonUtil.getString(jsonSetting, "use_grp_read");
            // enable is true when use_grp_read equals "N", so flag 8192 ends up set exactly when
            // the server sends "N". It is written only when it differs from the value already
            // stored.
            boolean enable = ValidationUtils.isSame(grpUnreadCntActivate, "N");
            boolean currentValue = pref
                    .getFlagValue(8192);

            if (enable != currentValue) {
                /**
                 * 변경이 필요한 경우에만 값을 넣어둔다.
                 */
                pref.setFlagValue(8192,
                        enable);
            }
        }
        catch (Exception ex) {

        }

        // 초대 팝업 체크
        String invPopupDt = JsonUtil.optString(jsonResponse, "invPopupDt", null);
        // A present invPopupDt that differs from the stored one is always saved. Flag 131072 is
        // raised only when an earlier value existed, so the first date ever received is stored
        // without raising the flag.
        if (ValidationUtils.isEmpty(invPopupDt) == false
                && ValidationUtils.isSame(invPopupDt, pref.getInvitePopupDt()) == false) {
            if (ValidationUtils.isEmpty(pref.getInvitePopupDt()) == false) {
                pref.setFlagValue(131072, true);
            }
            pref.setInvitePopupDt(invPopupDt);
        }

        String voteUse = JsonUtil.optString(jsonResponse, "voteUse", null);
        // A present voteUse sets flag 524288 to true for "Y" and false for anything else. A
        // missing field keeps the stored flag.
        if (ValidationUtils.isEmpty(voteUse) == false) {
            pref.setFlagValue(524288,
                    ValidationUtils.isSame(voteUse, "Y"));
        }

        // 게임 url
        String gameURL = JsonUtil.optString(jsonResponse, "gameURL", "");
        // Unlike the channel URLs below, the game button URL is written on every reply and becomes
        // empty when the field is absent.
        pref.setTalkFileAttachTabGameButtonUrl(gameURL);

        // channelHome and channelList replace their stored URLs only when non-empty.
        String channelHome = JsonUtil.optString(jsonResponse, "channelHome", null);
        if (ValidationUtils.isEmpty(channelHome) == false) {
            pref.setChannelHomeUrl(channelHome);
        }

        String shopHome = JsonUtil.optString(jsonResponse, "channelList", null);
        if (ValidationUtils.isEmpty(shopHome) == false) {
            pref.setChannelListUrl(shopHome);
        }

        // 배너 정보
        String tabBannerUrlInfo = JsonUtil.optString(jsonResponse, "tabbanner", null);
        // tabbanner is itself a JSON string holding the AddFriendTab and SettingTab fields. Both
        // banner URLs are written on every reply, taking an empty default when not found.
        pref.setAddFriendTabBannerUrl(JsonUtil.optString(tabBannerUrlInfo, "AddFriendTab", ""));
        pref.setSettingTabBannerUrl(JsonUtil.optString(tabBannerUrlInfo, "SettingTab", ""));

        // TCP 연결 설정
        String wasTCPUse = JsonUtil.optString(jsonSetting, "tcpActive", "N");
        // tcpActive defaults to "N" and the other three fields to empty, so a reply without any
        // TCP fields falls through to the branch that disables TCP.
        String wasTCPHost = JsonUtil.optString(jsonSetting, "tcpIp", "");
        String wasTCPPort = JsonUtil.optString(jsonSetting, "tcpPort", "");
        String wasTCPToken = JsonUtil.optString(jsonSetting, "tcpToken", "");
        int nTcpPort = 0;
        try {
            nTcpPort = Integer.parseInt(wasTCPPort);
        }
        catch (NumberFormatException ex) {
            // 포트 값이 없거나 숫자가 아니면 TCP 를 사용하지 않는다.
        }
        // TCP settings are applied only when token, host and a non-zero port are all present; a
        // port such as "" or "80a" stays 0. The previous host and port are read before they are
        // overwritten so they can be compared below.
        if (!ValidationUtils.isEmpty(wasTCPToken) && !ValidationUtils.isEmpty(wasTCPHost) && nTcpPort != 0) {
        	String currentWasTcpAddr = pref.getWASTCPHost();
        	int currentWasTcpPort = pref.getWASTCPPort();
        	boolean bTcpUse = "Y".equalsIgnoreCase(wasTCPUse);
        	pref.setWASTCPUse(bTcpUse);
            pref.setWASTCPHost(wasTCPHost);
            pref.setWASTCPPort(nTcpPort);
            
            String backupToken = pref.getWASTCPToken();
            // The token is written only when it differs from the stored one.
            if (ValidationUtils.isSame(backupToken, wasTCPToken) == false) {
                pref.setWASTCPToken(wasTCPToken);
            }
            
            // The connection is scheduled to drop at once, with delay 0, when TCP is turned off or
            // the host or port changed. For example, the same host with the port moving from 8000
            // to 8001 disconnects, while a new token on the same host and port does not.
            if (bTcpUse == false || !ValidationUtils.isSame(currentWasTcpAddr, wasTCPHost) || !(currentWasTcpPort == nTcpPort)) {
                AirTCPClient.getInstance().scheduleDisconnect(0);
            }
        }
        else {
        	// Incomplete TCP details turn TCP off and schedule an immediate disconnect, whatever
        	// the previous state was.
        	pref.setWASTCPUse(false);
        	AirTCPClient.getInstance().scheduleDisconnect(0);
        }
        
        // When the reply's informsHashCode is not the same as the locally stored informs hash, a
        // new thread fetches INFORM_LIST using the stored cookie. This method does not wait for
        // that thread to finish.
        String hashCode = JsonUtil.optString(jsonResponse, "informsHashCode", null);
        String hashCodeStored = AirHashableDataDao.getInstance().getLocalHash("informs");
        if (ValidationUtils.isSame(hashCode, hashCodeStored) == false) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                                Url_Pnokeyo.INFORM_LIST, "GET");
                        client.setCookie(AirPreferenceManager.getInstance().getCookie());

                        String response = client.request();
                        // The hash saved is the one inside the fetched list rather than the one
                        // from the login reply, so the stored hash always belongs to the stored
                        // body.
                        String hash = JsonUtil.optString(response, "informsHashCode", null);
                        AirHashableDataDao.getInstance().setData(
                                new AirHashableData("informs", hash, response));
                    }
                    catch (AirHttpException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * 데스크탑 연동서비스 사용자가 PC로그아웃을 수행하도록 한다.
     */
    public static void forceLogoutPcClient(String cookie) throws AirHttpException {
        // Sends only the session cookie. The reply is ignored, so success is returning without an
        // AirHttpException.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.FORCE_LOGOUT_PC_CLIENT, "POST");

        client.setCookie(cookie);
        client.request();
    }

    /**
     * target 값에 따라서 사용자 기기 인증 정보를 초기화한다.
     */
    public static void resetUserDeviceAuth(String cookie, String target)
            throws AirHttpException {
        // target is passed through as given and the reply is ignored. What gets reset depends only
        // on the value of target.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.RESET_USER_DEVICE_AUTH, "POST");

        client.setCookie(cookie);
        client.setParameter("target", target);
        client.request();
    }

    /**
     * 다음 cookie 를 요청한다. 실패한 경우 오류 종류를 나타내는 문자열을 반환하거나 null 을 반환한다.
     */
    public static String getDaumCookie(String cookie, String pw, String phoneNumber) {
        String daumCookie = null;

        try {
            AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.GET_DAUM_COOKIE, "POST");

            client.setCookie(cookie);
            if (ValidationUtils.isEmpty(pw) == false) {
                client.setParameter("pw", pw);
            }
            else {
                client.setParameter("pn", phoneNumber);
            }
            String result = client.request();
            try {
                daumCookie = JsonUtil.getString(result, "cookie");
            }
            catch (JSONException ex) {

            }
        }
        catch (AirHttpException e) {
            // Checked first, so a server-handled error returns this marker even when its code also
            // contains one of the numbers tested below.
            if (e.isServerHandledWasErrorCode()) {
                daumCookie = "SERVER_ERROR_MESSAGE_HANDLED";
            }
            else {
                // The codes are matched as substrings, tested in the order 403, 406, 900, 972. For
                // example, "E403" gives RETRY_LOGIN, a code containing both "403" and "900" also
                // gives RETRY_LOGIN, and a code matching none leaves null.
                if (ValidationUtils.isContains(e.getErrorCode(), "403")) {
                    daumCookie = "RETRY_LOGIN";
                }
                else if (ValidationUtils.isContains(e.getErrorCode(), "406")) {
                    daumCookie = "BLOCK_LOGIN";
                }
                else if (ValidationUtils.isContains(e.getErrorCode(), "900")) {
                    daumCookie = "NETWORK_ERROR";
                }
                else if (ValidationUtils.isContains(e.getErrorCode(), "972")) {
                    daumCookie = "IGNORE_DAUM_COOKIE";
                }
            }
        }
        catch (Exception ex) {

        }
        return daumCookie;
    }

    /**
     * Copies a server profile into preferences field by field, writing each one only when it
     * differs. Returns true when any tracked field changed, after sending one MY_PROFILE_CHANGED
     * broadcast. A null profile returns false and changes nothing.
     */
    public static boolean setMyProfileInfo(AirUser myProfile)
    {
        boolean bChanged = false;
        if (myProfile != null) {
            AirPreferenceManager pref = AirPreferenceManager.getInstance();
            
            // The phone number is replaced only when the stored one passes check01xPhoneNumber. A
            // pn change does not set bChanged, so on its own it sends no broadcast.
            if (PhoneNumUtils.check01xPhoneNumber(pref.getPn())) {
                if (!ValidationUtils.isSame(pref.getPn(), myProfile.getPn())) {
                    pref.setPn(myProfile.getPn());
                }
            }

            if (! ValidationUtils.isSame(pref.getName(), myProfile.getName())) {
                pref.setName(myProfile.getName());
                bChanged = true;
            }

            if (!ValidationUtils.isSame(pref.getEmail(), myProfile.getServerEmail())) {
                pref.setEmail(myProfile.getServerEmail());
                bChanged = true;
            }

            // A new yyyyMMdd birthday also clears the separate birthday preference to empty, so
            // the two stored forms cannot disagree.
            if (!ValidationUtils.isSame(pref.getBirthDayYyyyMmDd(), myProfile.getServerBirthDayYyyyMmDd())) {
                pref.setBirthDayYyyyMmDd(myProfile.getServerBirthDayYyyyMmDd());
                pref.setBirthDay("");
                bChanged = true;
            }

            if (!ValidationUtils.isSame(pref.getStatus(), myProfile.getStatus())) {
                pref.setStatus(myProfile.getStatus());
                bChanged = true;
            }

            // The photo is refreshed when the media key differs, or when a stored file path points
            // to a missing file while the card is usable. The old file, key and path are cleared
            // first, so a failed download leaves both empty. The next call then sees a key
            // mismatch and tries the download again.
            if (!ValidationUtils.isSame(pref.getProfilePhotoMediaKey(), myProfile.getPhotoUri())
                    || (!ValidationUtils.isEmpty(pref.getProfilePhotoFilePath()) && ValidationUtils.canUseSdcard() && !FileUtils.isExistFile(pref.getProfilePhotoFilePath()))) {
                FileUtils.deleteFile(pref.getProfilePhotoFilePath());
                pref.setProfilePhotoMediaKey(null);
                pref.setProfilePhotoFilePath(null);
                if (!ValidationUtils.isEmpty(myProfile.getPhotoUri())) {
                    // download and update local path
                    String destFilePath = FileUtils.getProfileFullSizePhotoFilePath(null);
                    if (MediaDao.download(pref.getCookie(), destFilePath, myProfile.getPhotoUri(),
                            "img", null)) {
                        pref.setProfilePhotoMediaKey(myProfile.getPhotoUri());
                        pref.setProfilePhotoFilePath(destFilePath);
                    }
                } else {
                    // With an empty server photo URI the key is set to that value, so the next
                    // comparison matches and the refresh does not repeat.
                    pref.setProfilePhotoMediaKey(myProfile.getPhotoUri());
                }
                // The cached image for the user's own pkKey is dropped with argument 64 whether or
                // not the download succeeded.
                AirProfileImageLoader.getInstance().deleteCache(pref.getPkKey(),
                        64);
                bChanged = true;
            }

            if (myProfile.getPhotoCount() != pref.getProfilePhotoCount()) {
                pref.setProfilePhotoCount(myProfile.getPhotoCount());
                bChanged = true;
            }

            if (!ValidationUtils.isSame(pref.getDaumId(), myProfile.getDaumId())) {
                pref.setDaumId(myProfile.getDaumId());
                bChanged = true;
            }

            if (bChanged) {
                AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));
            }
        }

        return bChanged;
    }

    /**
     * 선물하기에 필요한 userToken, friendsToken 과 globalPkKeyList 를 받아온다.
     */
    public static HashMap<String, String> generateGiftAuthToken(String cookie, String pkKeyList) {
        HashMap<String, String> result = new HashMap<String, String>();
        try {
            AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.GENERATE_GIFT_AUTH_TOKEN, "POST");
            client.setCookie(cookie);
            if (ValidationUtils.isEmpty(pkKeyList) == false) {
                client.setParameter("pkKeyList", pkKeyList);
            }
            String response = client.request();
            String token = client.getGiftToken();

            JSONArray arrFriends = JsonUtil.optJSONArray(response, "globalPkKeyList");
            if (arrFriends != null) {
                StringBuffer sb = new StringBuffer();
                for (int ii = 0; ii < arrFriends.length(); ++ii) {
                    String pkKey = arrFriends.optString(ii);
                    if (ValidationUtils.isEmpty(pkKey) == false) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(pkKey);
                    }
                }
                if (ValidationUtils.isEmpty(sb.toString()) == false) {
                    result.put("globalPkKeyList", sb.toString());
                }
            }
            if (!ValidationUtils.isEmpty(token)) {
                String[] tokenArr = token.split(";");
                for (int ii = 0; ii < tokenArr.length; ii++) {
                    if (!ValidationUtils.isEmpty(tokenArr[ii])) {
                        if (ValidationUtils.isContains(tokenArr[ii], "userToken")) {
                            result.put("userToken", tokenArr[ii]);
                        }
                        // Not an else: a part that contains both names is stored under both keys.
                        if (ValidationUtils.isContains(tokenArr[ii], "friendsToken")) {
                            result.put("friendsToken", tokenArr[ii]);
                        }
                    }
                }
            }
        }
        catch (AirHttpException e) {

        }
        return result;
    }

    /**
     * 투표에 사용할 voteUrlPath, voteUrlParam 을 받아온다. gid 는 투표용 채팅방 id 이며 create 가 true 이면
     * 생성 요청을 함께 보낸다. gid 가 비어있으면 null 을 반환한다.
     */
    public static HashMap<String, String> generateVoteAuthToken(String cookie, String gid,
                                                                boolean create) throws AirHttpException {
        if (ValidationUtils.isEmpty(gid)) {
            return null;
        }
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.GENERATE_AUTH_TOKEN, "POST");

        client.setCookie(cookie);
        client.setParameter("pkKey", gid);
        if (create) {
            client.setParameter("create", "true");
        }
        String response = client.request();

        HashMap<String, String> result = new HashMap<String, String>();
        String voteURLpath = JsonUtil.optString(response, "voteUrlPath", null);
        String voteURLparam = JsonUtil.optString(response, "voteUrlParam", null);
        result.put("voteUrlPath", voteURLpath);
        result.put("voteUrlParam", voteURLparam);
        return result;
    }

    /**
     * Registers pn with verification key auth and the given name. dummy and uuid are sent only
     * when non-empty. The reply must hold all five fields read below; any one missing makes the
     * strict read fail with an exception.
     */
    public static HashMap<String, String> registMyPeople(String pn, String auth, String name,
                                                          String dummy, String duuid) throws AirHttpException, JSONException {

        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_MY_PEOPLE, "POST");

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        client.setParameter("name", name);
        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));

        result.put("daum_cookie", JsonUtil.getString(response, "daum_cookie"));
        result.put("token", JsonUtil.getString(response, "token"));
        result.put("service", JsonUtil.getString(response, "service"));
        return result;
    }


    /**
     * Sets the photo uploaded at sign-up as the new account's profile photo.
     */
    public static void registMyPeopleProfile(String mediaKey, String pkKey) throws AirHttpException {
        // mediaKey is sent as photoKey for account pkKey. The reply is ignored.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_MY_PEOPLE_PROFILE, "POST");

        client.setParameter("pkKey", pkKey);
        client.setParameter("photoKey", mediaKey);
        client.request();
    }

    /**
     * Registers again from a device that already held this number's account.
     */
    public static HashMap<String, String> registMyPeopleSameDevice(String pn, String auth,
                                                                  String dummy, String duuid) throws AirHttpException, JSONException {
        // Same parameters as registMyPeople but without name. pin and pkKey are read strictly,
        // while newUserStatus is optional and null when absent.
        AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_MY_PEOPLE_SAME_DEVICE, "POST");

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));
        result.put("newUserStatus", JsonUtil.optString(response, "newUserStatus", null));
        return result;
    }

    /**
     * An empty password switches to the _BY_PN endpoint and leaves pw out; for example, daumPwd ""
     * sends only daumid. name is optional here, unlike in registMyPeople. The reply must include
     * all six fields read below.
     */
    public static HashMap<String, String> registMyPeopleWithDaumId(String pn, String auth, String name,
                                                                  String daumId, String daumPwd, String dummy, String duuid)
            throws AirHttpException, JSONException {
        boolean daumIdOnly = false;
        if (ValidationUtils.isEmpty(daumPwd)) {
            daumIdOnly = true;
        }

        AirHttpClient client = null;

        if (daumIdOnly) {
            client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_DAUM_ID_BY_PN, "POST");
        }
        else {
            client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_DAUM_ID, "POST");
        }

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        if (!ValidationUtils.isEmpty(name)) {
            client.setParameter("name", name);
        }
        client.setParameter("daumid", daumId);

        if (daumIdOnly == false) {
            client.setParameter("pw", daumPwd);
        }
        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));

        result.put("daum_cookie", JsonUtil.getString(response, "daum_cookie"));
        result.put("token", JsonUtil.getString(response, "token"));
        result.put("service", JsonUtil.getString(response, "service"));
        result.put("newUserStatus", JsonUtil.getString(response, "newUserStatus"));

        return result;
    }

    /**
     * facebookId and facebookToken are sent as id and access_token. Only pin and pkKey are read
     * from the reply.
     */
    public static HashMap<String, String> registMyPeopleWithFacebook(String pn, String auth, String name,
                                                                    String facebookId, String facebookToken, String dummy, String duuid)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;

        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_FACEBOOK, "POST");

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        client.setParameter("name", name);
        client.setParameter("id", facebookId);
        client.setParameter("access_token", facebookToken);

        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();

        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));

        return result;
    }

    /**
     * Email 로그인 가입 요청을 수행한다.
     */
    public static HashMap<String, String> registMyPeopleWithEmailId(String pn, String auth, String name,
                                                                     String emailId, String daumPwd, String dummy, String duuid)
            throws AirHttpException, JSONException {
        boolean daumIdOnly = false;
        if (ValidationUtils.isEmpty(daumPwd)) {
            daumIdOnly = true;
        }

        AirHttpClient client = null;

        if (daumIdOnly) {
            client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_EMAIL_ID, "POST");
        }
        else {
            client = AirHttpClientManager.getInstance().getHttpClient(
                    Url_Pnokeyo.REGIST_MY_PEOPLE_WITH_EMAIL_ID, "POST");
        }

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        if (!ValidationUtils.isEmpty(name)) {
            client.setParameter("name", name);
        }
        client.setParameter("email", emailId);

        if (daumIdOnly == false) {
            client.setParameter("pw", daumPwd);
        }
        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));
        result.put("daum_cookie", JsonUtil.getString(response, "daum_cookie"));
        result.put("token", JsonUtil.getString(response, "token"));
        result.put("service", JsonUtil.getString(response, "service"));
        result.put("newUserStatus", JsonUtil.getString(response, "newUserStatus"));
        return result;
    }

    /**
     * 전화번호 기반으로 Facebook 연동 가입 요청을 수행한다.
     */
    public static HashMap<String, String> registMappingWithFacebook(String pn, String auth,
                                                                    String facebookId, String facebookToken, String dummy, String duuid)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;

        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.MAPPING_FACEBOOK_BY_PN, "POST");

        client.setParameter("pn", pn);
        client.setParameter("key", auth);
        client.setParameter("id", facebookId);
        client.setParameter("access_token", facebookToken);

        if (!ValidationUtils.isEmpty(dummy)) {
            client.setParameter("dummy", dummy);
        }
        if (!ValidationUtils.isEmpty(duuid)) {
            client.setParameter("uuid", duuid);
        }

        String response = client.request();
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("pin", JsonUtil.getString(response, "pin"));
        result.put("pkKey", JsonUtil.getString(response, "pkKey"));
        result.put("newUserStatus", JsonUtil.getString(response, "newUserStatus"));
        return result;
    }

    /**
     * Facebook 기반 Mapping 요청을 수행한다.
     */
    public static Pair<Boolean, String> mappingWithFacebook(String facebookId, String facebookToken)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.MAPPING_FACEBOOK, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("id", facebookId);
        client.setParameter("access_token", facebookToken);

        String response = client.request();
        String msg = JsonUtil.optString(response, "msg", null);

        return new Pair<Boolean, String>(JsonUtil.getBoolean(response,
                "result"), msg);
    }

    /**
     * Facebook 기반 Release 요청을 수행한다.
     */
    public static Pair<Boolean, String> releaseWithFacebook() throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REMOVE_FACEBOOK, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());

        String response = client.request();
        String msg = JsonUtil.optString(response, "msg", null);

        return new Pair<Boolean, String>(JsonUtil.getBoolean(response,
                "result"), msg);
    }

    /**
     * Always sends background "Y" with the id and token. It returns the result flag and an
     * optional msg.
     */
    public static Pair<Boolean, String> updateFacebookBuddy(String facebookId, String facebookToken)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REFRESH_FACEBOOL_FRIENDS, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("id", facebookId);
        client.setParameter("access_token", facebookToken);
        client.setParameter("background", "Y");

        String response = client.request();
        String msg = JsonUtil.optString(response, "msg", null);

        return new Pair<Boolean, String>(JsonUtil.getBoolean(response,
                "result"), msg);
    }

    /**
     * Refreshes the server-side Facebook friend list for one account. The background step first
     * checks the session token with a me request, then calls AirAuthManager.updateFacebookBuddy.
     * onPostExecute, on the main thread, saves the current yyyyMMdd date only on success.
     */
    public static class UpdateFacebookFriendsTask extends AsyncTask<Void, Void, Boolean> {
        private String mFacebookAccount;

        public UpdateFacebookFriendsTask(String facebookAccount) {
            super();
            mFacebookAccount = facebookAccount;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false unless both the token check and the server update succeed. Exceptions
            // from the update are caught and keep it false.
            Boolean isSuccess = false;
            Session session =  Session.getActiveSession();
            // Without an active session, a new Session is built from the application context so
            // the me request always has a session to run against.
            if (session == null) {
                session = new Session(AirApplication.getInstance().getApplicationContext());
            }

            if (updateTokenInfo(session)) {
                try {
                    Pair<Boolean, String> result = AirAuthManager.getInstance()
                            .updateFacebookBuddy(mFacebookAccount, session.getAccessToken());
                    isSuccess = result.first;
                }
                catch (Exception ex) {

                }
            }

            return isSuccess;
        }

        /**
         * Runs a blocking me request; any error gives false. Errors in the AUTHENTICATION_RETRY or
         * AUTHENTICATION_REOPEN_SESSION categories also close the session, clear its token and
         * remove the local Facebook link. Other error categories only return false and keep the
         * link.
         */
        private boolean updateTokenInfo(Session session) {
            boolean isSuccess = false;
            Request request = Request.newMeRequest(session, null);
            Response response = request.executeAndWait();

            if (response != null) {
                FacebookRequestError error = response.getError();
                if (error == null) {
                    isSuccess = true;
                }
                else if (error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY
                        || error.getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION) {
                    try {
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        AirAccountManager.getInstance().forceUnmappingFacebook();
                    }
                    catch (Exception ex) {

                    }
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a successful update writes the date. A false result leaves the previous date in
            // place.
            if (result) {
                String curDate = DateTimeUtils.getCurrentyyyyMmDd();
                AirPreferenceManager.getInstance().setFacebookfriendsUpdateDate(curDate);
            }
        }
    }

    /**
     * 로그인 API 응답에 담긴 내 프로필 정보를 비동기적으로 반영한다.
     */
    public static class SetMyProfileTask extends AsyncTask<Void, Void, Void> {

        /**
         * Kept only until doInBackground finishes. It is cleared in the finally block even after a
         * failure, so the task does not keep the reply string.
         */
        private String response = null;

        public SetMyProfileTask(String response) {
            super();
            this.response = response;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Builds an AirUser from the reply with UserDao.buildAirUser and passes it to
            // setMyProfileInfo. Any exception ends the task without further effect.
            try {
                JSONObject jsonObj = JsonUtil.optJsonObject(this.response);
                AuthDao.setMyProfileInfo(UserDao.buildAirUser(jsonObj));
            }
            catch (Exception e) {

            }
            finally {
                response = null;
            }
            return null;
        }
    }

    /**
     * 다음 아이디 연동 요청을 수행한다. 비밀번호가 없으면 전화번호 기반으로 요청한다.
     */
    public static Pair<Integer, Pair<Boolean, String>> mappingDaumId(String daumid, String pw)
            throws AirHttpException, JSONException {
        boolean daumIdOnly = false;
        if (ValidationUtils.isEmpty(pw)) {
            daumIdOnly = true;
        }

        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                daumIdOnly ? Url_Pnokeyo.MAPPING_DAUM_ID_BY_PN : Url_Pnokeyo.MAPPING_DAUM_ID,
                "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("daumid", daumid);
        if (daumIdOnly == false) {
            client.setParameter("pw", pw);
        }

        String response = client.request();
        int ret =
                JsonUtil.getBoolean(response, "result") ? 0
                        : 6;
        boolean bRetry = JsonUtil.getBoolean(response, "retry");
        String msg = JsonUtil.getString(response, "msg");
        Pair<Boolean, String> validateResult = new Pair<Boolean, String>(bRetry, msg);

        return new Pair<Integer, Pair<Boolean, String>>(ret, validateResult);
    }

    /**
     * Email id check
     */
    public static HashMap<String, Boolean> registCheckEmailId(String emailId)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_CHECK_EMAIL_ID, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("email", emailId);

        String response = client.request();

        HashMap<String, Boolean> result = new HashMap<String, Boolean>();
        result.put("isDaum", JsonUtil.getBoolean(response, "isDaum"));
        result.put("mypeopleUse", JsonUtil.getBoolean(response, "mypeopleUse"));
        return result;
    }

    /**
     * EMAIL 을 이용하여 회원가입 처리를 수행한다.
     */
    public static Pair<Boolean, String> registWithEmailId(String emailId, String emailPwd)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REGIST_EMAIL_ID, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("email", emailId);
        client.setParameter("pw", emailPwd);

        String response = client.request();
        String msg = JsonUtil.optString(response, "msg", null);

        return new Pair<Boolean, String>(JsonUtil.getBoolean(response,
                "result"), msg);
    }

    /**
     * Links an email id to the current account. The outer value is the reply's result and the
     * inner pair carries msg, which is null when absent. The inner boolean is not read from the
     * reply.
     */
    public static Pair<Boolean, Pair<Boolean, String>> mappingWithEmailId(String emailId,
                                                                          String emailPwd) throws AirHttpException, JSONException {
        AirHttpClient client = null;
        boolean bRetry = false;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.MAPPING_EMAIL_ID, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("email", emailId);
        client.setParameter("pw", emailPwd);

        String response = client.request();
        String msg = JsonUtil.optString(response, "msg", null);

        return new Pair<Boolean, Pair<Boolean, String>>(
                JsonUtil.getBoolean(response, "result"), new Pair<Boolean, String>(bRetry, msg));
    }

    /**
     * EMAIL 을 이용하여 REMOVE 인증번호 전송을 요청한다.
     */
    public static boolean sendAuthWithEmailId(String emailId) throws AirHttpException,
            JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.AUTH_EMAIL_ID, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("email", emailId);
        client.setParameter("type", "remove");

        String response = client.request();
        boolean result = JsonUtil.getBoolean(response, "result");

        return result;
    }

    /**
     * email login 해제 요청을 수행한다.
     */
    public static Pair<Boolean, String> releaseWithEmailId(String authNum) throws AirHttpException,
            JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.REMOVE_EMAIL_ID, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        if (ValidationUtils.isEmpty(authNum) == false) {
            client.setParameter("authCode", authNum);
        }

        String response = client.request();
        String msg = JsonUtil.getString(response, "msg");

        return new Pair<Boolean, String>(JsonUtil.getBoolean(response,
                "result"), msg);
    }

    /**
     * 서드파티 앱에서 사용할 토큰을 요청한다.
     */
    public static String getTokenThirdPartyApp(String appId, String appSecret)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance()
                .getHttpClient(Url_Pnokeyo.AUTH_APP, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("appId", appId);
        client.setParameter("secretKey", appSecret);

        String response = client.request();
        String token = JsonUtil.getString(response, "data");
        return token;
    }

    /**
     * 서드파티 앱 정보와 사용 권한 목록을 요청한다.
     */
    public static Pair<HashMap<String, String>, List<String>> getInfoThirdPartyApp(String appId)
            throws AirHttpException, JSONException {
        AirHttpClient client = null;
        client = AirHttpClientManager.getInstance().getHttpClient(
                Url_Pnokeyo.AUTH_APP_INFO, "POST");

        client.setCookie(AirPreferenceManager.getInstance().getCookie());
        client.setParameter("appId", appId);

        String response = client.request();

        HashMap<String, String> resultMap = new HashMap<String, String>();

        resultMap.put("agree", JsonUtil.optString(response, "agree", ""));
        resultMap.put("icon", JsonUtil.getString(response, "icon"));
        resultMap.put("desc", JsonUtil.getString(response, "desc"));

        List<String> scopeList = JsonUtil.getStringArray(response, "useList");

        return new Pair<HashMap<String, String>, List<String>>(
                resultMap, scopeList);
    }
}
