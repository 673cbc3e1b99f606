/*
 * Sends one request to the app's server, over a TCP channel through AirTCPClient when preferences
 * enable it, and over Apache HttpClient otherwise or when the TCP attempt fails with a network
 * error. A caller builds the request with the two-argument constructor or initHttpMethod, adds
 * cookie, headers, form parameters or a raw body, then calls request, requestTCP or download.
 * parseHeader copies each HTTP response's headers into member fields, which isSuccess,
 * isCookieExpired and the public getters read afterwards. When the status shows an expired cookie,
 * the client logs in once through the auth manager, installs the new cookie and repeats the call.
 * Other failures become AirHttpException, sometimes after a notice intent is broadcast.
 */
package net.daum.android.air.network.httpclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.AirLog;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.Media;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.tcp.AirTCPClient;
import net.daum.android.air.network.tcp.AirTCPRequest;
import net.daum.android.air.push.AirPushManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request and response state lives in instance fields that each call overwrites, so one instance
 * cannot carry two requests at once without their status, cookie and length fields mixing.
 */
public class AirHttpClient {
    private static final String TAG = AirHttpClient.class.getSimpleName();
    /**
     * Tag passed to AirLog.printFilterLog for the keep-alive logging in initHttpClient.
     */
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;

    /**
     * Each row is a MIME substring and the extension to use for it. createMediaByContentType tests
     * whether the response Content-Type contains the first element, checking image, audio, video,
     * vCard and then PC-file rows in that order.
     */
    public static String[][] IMAGE_MIMES = { { "image/png", "png" }, { "image/jpeg", "jpg" },
            { "image/gif", "gif" },
            { "image/x-ms-bmp", "bmp" } };
    /**
     * Both wav rows are needed, because "audio/x-wav" does not contain "audio/wav" as a substring.
     */
    public static String[][] AUDIO_MIMES = { { "audio/mp4", "m4a" },
            { "audio/wav", "wav" }, { "audio/x-wav", "wav" } };
    public static String[][] VIDEO_MIMES = { { "video/quicktime", "mov" },
            { "video/3gpp", "3gp" }, { "video/mp4", "mp4" },
            { "video/x-flv", "flv" } };
    public static String[][] VCARD_MIMES = { { "text/x-vcard", "vcf" } };
    /**
     * The "audio/" and "video/" rows match any type in those families, but they are checked after
     * AUDIO_MIMES and VIDEO_MIMES. So only types not listed there reach them, e.g. "audio/mpeg"
     * gets "mp3".
     */
    public static String[][] PC_FILE_MIMES = { { "audio/", "mp3" },
            { "video/", "avi" }, { "application/x-hwp", "hwp" },
            { "application/pdf", "pdf" }, { "application/msword", "doc" },
            { "application/vnd.ms-powerpoint", "ppt" },
            { "application/vnd.ms-excel", "xls" },
            { "application/octet-stream", "hwp" },
            { "application/zip", "docx" } };

    // Context
    private Context mContext = null;
    private AirApplication mApplication = null;
    private AirPreferenceManager mPreferenceManager = null;

    // HttpClient
    private DefaultHttpClient mHttpClient = null;
    /**
     * Created by initHttpMethod. Every header setter, setData and the request methods dereference
     * it, so initHttpMethod (or the two-argument constructor) has to run first.
     */
    private HttpRequestBase mHttpMethod = null;
    /**
     * Form parameters in insertion order, with duplicate names kept as separate pairs. requestPost
     * sends them as the URL-encoded body and requestTCP copies them into the TCP request.
     * createMediaByContentType also scans them for attach_type.
     */
    private ArrayList<NameValuePair> mParams = null;

    // Response
    private String mVersion = null;
    /**
     * Status as "code text": read from the X-AIR21-STATUS header over HTTP, or built from _status
     * and errorMessage over TCP. The success and cookie checks test substrings of it, and error
     * paths split it at the first space into code and message.
     */
    private String mStatus = null;
    /**
     * Every Set-Cookie value of the last response, each followed by "; ".
     */
    private String mReceivingCookie = null;
    /**
     * The cookie last sent. The request and requestTCP paths attempt the re-login retry only when
     * this is non-empty.
     */
    private String mSendingCookie = null;
    /**
     * Raw X-AIR21-DELAY value; getDelay converts it to an int.
     */
    private String mDelay = null;
    private String mError = null;
    /**
     * Comes from Content-Length, or from X-AIR21-LENGTH only while no non-zero Content-Length has
     * been seen in the same header pass.
     */
    private int mContentLength = 0;
    private String mGiftToken = null;
    private String mLastModified = null;

    /**
     * Set true when requestHTTP finishes, successfully or not; otherwise changed only through
     * setIsIdle.
     */
    private boolean mIsIdle = true;
    /**
     * Set by parseHeader from Content-Encoding; getString then wraps the body in a
     * GZIPInputStream.
     */
    private boolean mIsGizipped = false;

    // APIs that are always sent over HTTP, even when TCP is in use
    private static final Set<String> httpAPI = new HashSet<String>(
            Arrays.asList(NetworkC.Url_Pnokeyo.CLIENT_LOG.replace(
                    NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.STICKER_DOWNLOAD.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.FONT_LIST.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.GENERATE_GIFT_AUTH_TOKEN.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.DOWNLOAD.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.DOWNLOAD_MEDIA.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.GET_DOWNLOAD_FILE_INFO.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.GET_BUDDY_STATUS.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.GET_USER_STATUS.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.REFRESH_VOIP_SERVER.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, ""),
                    NetworkC.Url_Pnokeyo.LOGIN.replace(
                            NetworkC.Url_Pnokeyo.AIR21_PNOKEYO_SERVER, "")
            ));
    /**
     * Leaves mHttpMethod null, so initHttpMethod must be called before any setter or request
     * method.
     */
    public AirHttpClient() {
        initilize();
    }

    public AirHttpClient(String url, String method) {
        initilize();
        initHttpMethod(url, method);
    }

    /**
     * Each instance gets its own DefaultHttpClient and connection manager; nothing network-side is
     * shared between instances.
     */
    private void initilize() {
        mApplication = AirApplication.getInstance();
        mContext = mApplication.getApplicationContext();
        mPreferenceManager = AirPreferenceManager.getInstance();

        mParams = new ArrayList<NameValuePair>();

        initHttpClient();
    }

    /**
     * Gives up after 10,000 ms when connecting and after 30,000 ms of waiting for data on an open
     * socket.
     */
    private void initHttpClient() {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                10000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        // The single-connection manager holds one connection, which later requests on this
        // instance reuse, such as the retry after re-login. That is why responses are consumed
        // before a retry.
        final SingleClientConnManager connectionManager = createConnectionManager(httpParams);
        mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
        // Returns the default reuse decision unchanged and only logs it.
        mHttpClient
                .setReuseStrategy(new DefaultConnectionReuseStrategy() {
                    @Override
                    public boolean keepAlive(
                            final org.apache.http.HttpResponse response,
                            final HttpContext context) {
                        final boolean keepAlive = super.keepAlive(response,
                                context);
                        AirLog.printFilterLog(FILTER, TAG, "KeepAlive:"+ keepAlive);
                        return keepAlive;
                    }
                });
        // Returns the default keep-alive duration unchanged and only logs it.
        mHttpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(
                    final org.apache.http.HttpResponse response, final HttpContext context) {
                final long keepAliveDuration = super
                        .getKeepAliveDuration(response, context);
                AirLog.printFilterLog(FILTER, TAG, "KeepAliveDuration:"+ keepAliveDuration);
                return keepAliveDuration;
            }
        });
    }

    /**
     * Registers plain http on port 80 and https on port 443 through AirSSLSocketFactory.
     */
    private SingleClientConnManager createConnectionManager(
            final HttpParams params) {
        final SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        // If building the SSL factory throws, the exception is dropped and only the http scheme
        // stays registered.
        try {
            final Scheme sch = new Scheme("https", new AirSSLSocketFactory(), 443);
            registry.register(sch);
        }
        catch (final Exception e) { }
        return new SingleClientConnManager(params, registry);
    }

    /**
     * Builds a GET only when method is exactly "GET"; any other value, including null or "get",
     * gives a POST. Calling it again replaces the method object, dropping a Cookie or range header
     * set earlier.
     */
    public void initHttpMethod(final String url, final String method) {
        // on mobile networks, urls that need no SSL fall back to plain http
        final NetworkInfo networkInfo = mApplication
                .getActiveConnectedNetworkInfo();
        String fixedUrl = url;
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (ValidationUtils.isSSLUrl(url) == false
                    && ValidationUtils.isContains(url, "https://")) {
                fixedUrl = url.replace("https://", "http://");
            }
        }

        if ("GET".equals(method)) {
            mHttpMethod = new HttpGet(fixedUrl);
        } else {
            mHttpMethod = new HttpPost(fixedUrl);
        }
        // Falls back to "1.0.0" when the package lookup fails, and the header always gets "a"
        // appended, e.g. "1.0.0a".
        String versionName = "1.0.0";
        try {
            final PackageManager manager = mApplication.getPackageManager();
            final PackageInfo info = manager.getPackageInfo(
                    mApplication.getPackageName(), 0);
            versionName = info.versionName;
        }
        catch (final PackageManager.NameNotFoundException e) {
        }
        mHttpMethod.setHeader("X-AIR21-VERSION", versionName + "a");
        mHttpMethod.setHeader("X-AIR21-APP-STORE", "am");
        mHttpMethod.setHeader("X-AIR21-CARRIER", AirDeviceManager
                .getInstance().getCarrierName());
        mHttpMethod.setHeader("X-AIR21-LANG", AirLocaleManager
                .getInstance().getCurrentLocaleForWas());
        mHttpMethod.setHeader("X-AIR21-COUNTRY", AirLocaleManager
                .getInstance().getCountryCode());
        // When the server honours this, parseHeader sees Content-Encoding gzip and getString
        // decompresses the body.
        mHttpMethod.setHeader("Accept-Encoding", "gzip");

        // The Host override applies to http URLs, including ones just rewritten from https, and
        // only when the application has a host name.
        if (ValidationUtils.isContains(fixedUrl, "http://")) {
            final String wasHostName = AirApplication.getInstance()
                    .getWasHostName();
            if (!ValidationUtils.isEmpty(wasHostName)) {
                mHttpMethod.setHeader("Host", wasHostName);
            }
        }
    }

    /**
     * An empty cookie is ignored, so any earlier Cookie header and mSendingCookie stay in place.
     * login calls this to install the refreshed cookie before the retry.
     */
    public void setCookie(final String cookie) {
        if (!ValidationUtils.isEmpty(cookie)) {
            mHttpMethod.setHeader("Cookie", cookie);
            mSendingCookie = cookie;
        }
    }

    /**
     * With mSendingCookie null, request and requestTCP no longer attempt the re-login retry.
     */
    public void clearCookie() {
        mHttpMethod.removeHeaders("Cookie");
        mSendingCookie = null;
    }

    /**
     * Expects a 14-digit year-to-second string. If the conversion yields null, the Date overload
     * adds no header.
     */
    public void setIfModifiedSince(final String lastModified) {
        if (!ValidationUtils.isEmpty(lastModified)) {
            final Date date = DateTimeUtils.convertStringToDate(lastModified,
                    "yyyyMMddHHmmss");
            setIfModifiedSince(date);
        }
    }

    public void setIfModifiedSince(final Date lastModified) {
        if (lastModified != null) {
            mHttpMethod.setHeader("If-Modified-Since", DateTimeUtils
                    .convertDateToIfModifiedSinceString(lastModified));
        }
    }

    public String getReceivingCookie() {
        return mReceivingCookie;
    }

    public String getLastModified() {
        return mLastModified;
    }

    /**
     * Returns 0 when X-AIR21-DELAY was absent, empty or not an integer. For example "30" gives 30
     * and "abc" gives 0.
     */
    public int getDelay() {
        int delay = 0;
        if (mDelay != null && mDelay.length() > 0) {
            try {
                delay = Integer.valueOf(mDelay);
            }
            catch (final Exception e) { }
        }
        return delay;
    }

    /**
     * URL-decoded and trimmed by parseHeader; empty after a response without X-AIR21-ERROR.
     */
    public String getError() {
        return mError;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public void setContentType(final String type) {
        if (!ValidationUtils.isEmpty(type)) {
            mHttpMethod.setHeader("Content-Type", type);
        }
    }

    public void setContentLength(final String length) {
        if (!ValidationUtils.isEmpty(length)) {
            mHttpMethod.setHeader("Content-Length", length);
        }
    }

    /**
     * Casts to HttpPost, so it only works after a non-GET initHttpMethod. Once this
     * ByteArrayEntity is set, requestPost keeps it and mParams are not sent as the body.
     */
    public void setData(final byte[] data) {
        final HttpPost httpPost = (HttpPost) mHttpMethod;
        httpPost.setEntity(new ByteArrayEntity(data));
    }

    /**
     * The value is stringified with String.valueOf, so a null value is sent as the text "null".
     */
    public void setParameter(final String name, final Object value) {
        mParams.add(new BasicNameValuePair(name,
                String.valueOf(value)));
    }

    public void clearParameter() {
        mParams.clear();
    }

    public String requestTCP() throws AirHttpException {
        return requestTCP(false);
    }

    /**
     * Sends the call over TCP, using the URI path as the action and the parameters as the
     * request's parameter map, and returns the JSON reply on success. An empty reply or a JSON
     * parse failure becomes code "900" "Network error", which request treats as the signal to
     * retry over HTTP.
     */
    public String requestTCP(boolean isIgnoreServerErrorMessage) throws AirHttpException {
        AirTCPRequest.Builder builder = new AirTCPRequest.Builder();
        try {
            String path = mHttpMethod.getURI().getPath();
            // Removes every "/air21" in the path, e.g. "/air21/pnokeyo/foo" becomes
            // "/pnokeyo/foo".
            path = path.replace("/air21", "");
            builder.setAction(path);
            // Parameters go into a map, so a later pair with a duplicate name replaces an earlier
            // one.
            for (NameValuePair pair : mParams) {
                builder.params.put(pair.getName(), pair.getValue());
            }
            final AirTCPRequest tcpRequest = builder.build();

            String str = null;
            try {
                str = AirTCPClient.getInstance().request(tcpRequest);
                if (ValidationUtils.isEmpty(str)) {
                    throw new AirHttpException("900", "Network error");
                }

                // For example _status "200" with no errorMessage gives "200 ", which isSuccess
                // accepts because it contains "200".
                mStatus = String.format("%s %s", JsonUtil.getString(str, "_status"),
                        JsonUtil.optString(str, "errorMessage", ""));

                // Re-login is tried only when a cookie was sent and the status matches
                // isCookieExpired. If login throws, the caller gets the server's original code and
                // message rather than the login error.
                if (str != null && isSuccess() == false && ValidationUtils.isEmpty(mSendingCookie) == false) {
                    if (isCookieExpired()) {
                        final String errCode = JsonUtil.getString(str, "_status");
                        final String errMsg = JsonUtil.optString(str, "errorMessage", "");
                        boolean login = false;
                        try {
                            login = login();
                        }
                        catch (final AirHttpException ae) {
                            throw new AirHttpException(errCode, errMsg);
                        }
                        if (login) {
                            str = AirTCPClient.getInstance().request(tcpRequest);
                            mStatus = String.format("%s %s", JsonUtil.getString(str, "_status"),
                                    JsonUtil.optString(str, "errorMessage", ""));
                        }
                        else {
                            throw new AirHttpException(errCode, errMsg);
                        }
                    }
                }

                // handleServerError always throws, so a reply that is still unsuccessful after any
                // retry leaves this method as an AirHttpException.
                if (isSuccess() == false) {
                    handleServerError(str, isIgnoreServerErrorMessage);
                    str = null;
                }
                return str;
            }
            catch (AirHttpException e) {
                throw e;
            }
        } catch (JSONException e) {
            throw new AirHttpException("900",
                    "Network error");
        }
    }

    public String request() throws AirHttpException {
        return request(false);
    }

    /**
     * Chooses TCP when the TCP-use preference is on and a TCP token is stored, except for paths in
     * httpAPI, which always use HTTP. Every other case, and a TCP network error, goes through
     * requestHTTP.
     */
    public String request(boolean isIgnoreServerErrorMessage) throws AirHttpException {
        String tcpUrl = mHttpMethod.getURI().getPath().toString();
        // Used TCP
        if (AirPreferenceManager.getInstance().getWASTCPUse()
                && !ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getWASTCPToken())) {
            // Strips the path prefix so the path can be compared with httpAPI, whose entries are
            // the URL constants with the server constant removed.
            tcpUrl = tcpUrl.replace("/air21/pnokeyo/", "");
            if (!httpAPI.contains(tcpUrl)) {
                // Only the exact pair "900" and "Network error" falls through to HTTP, so a failed
                // TCP attempt is repeated once over HTTP. Any other error, including server errors
                // and re-login failures, is rethrown.
                try {
                    return requestTCP(isIgnoreServerErrorMessage);
                } catch (AirHttpException e) {
                    // 장애 발생시 이 부분에서 exception handling 처리후 HTTP 호출로 progress가 바뀌어야한다.
                    if (!ValidationUtils.isSame(e.getErrorCode(),
                            "900")
                            || !ValidationUtils.isSame(e.getErrorMessage(),
                                    "Network error")) {
                        throw e;
                    }
                }
            }
        }

        // Used HTTP
        try {
            return requestHTTP(isIgnoreServerErrorMessage);
        }
        catch (final AirHttpException ae) {
            throw ae;
        }
    }

    /**
     * Returns true after the auth manager logs in and the stored cookie has been installed with
     * setCookie. Returns false when it reports no login or throws anything other than
     * AirHttpException. An AirHttpException is always rethrown after being classified: 401 with
     * "Invalid PIN" and 403 with "Auth Error" force re-registration, and other codes only ask the
     * application to start its service if it is not running.
     */
    private boolean login() throws AirHttpException {
        try {
            final AirAuthManager authManager = mApplication.getAuthManager();
            final boolean login = authManager.login();
            if (login) {
                setCookie(mPreferenceManager.getCookie());
                return true;
            }
            else {
                return false;
            }
        }
        catch (final AirHttpException ae) {
            boolean isForceAuthError = false;
            if (ValidationUtils.isContains(ae.getErrorCode(), "401")
                    && ValidationUtils.isContains(ae.getErrorMessage(),
                            "Invalid PIN")) {
                isForceAuthError = true;
                mPreferenceManager.setForceRegistrationErrorType(C.ForceRegistrationErrorType.MULTI_USER_REGISTRATION);
            }
            else if (ValidationUtils.isContains(ae.getErrorCode(), "403")
                    && ValidationUtils.isContains(ae.getErrorMessage(),
                            "Auth Error")) {
                isForceAuthError = true;
                mPreferenceManager.setForceRegistrationErrorType(C.ForceRegistrationErrorType.INVALID_PASSWORD);
            }

            // A forced-auth error removes the contact account, clears push tokens and stops the
            // service before forceRegistration is called.
            if (isForceAuthError) {
                try {
                    AirContactAccountManager.getInstance().removeAccount(false,
                            100L);
                }
                catch (final ContactSyncException e) {
                }
                AirPushManager.clearAllPushTokens(false, false, " "
                        + TAG +":1");
                mApplication.stopDaumOnService();
                mApplication.forceRegistration();
            }
            else {
                mApplication.startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
            }
            throw ae;
        }
        catch (final Exception e) {
        }
        return false;
    }

    /**
     * Runs the HTTP request, re-logs in and repeats it once on an expired cookie, and returns the
     * body text on success. Failures throw AirHttpException: "900" "Network error" for a missing
     * network, no response, no status or an I/O error, an "Auth Error" exception, or whatever
     * handleServerError builds from the body.
     */
    private String requestHTTP(boolean isIgnoreServerErrorMessage) throws AirHttpException {
        HttpResponse response = null;
        try {
            final NetworkInfo networkInfo = mApplication
                    .getActiveConnectedNetworkInfo();
            // Without an active connection the method fails before any socket work.
            if (networkInfo == null) {
                throw new AirHttpException("900",
                        "Network error");
            }

            response = innerRequest();
            if (response == null) {
                throw new AirHttpException(
                        "900",
                        "Network error");
            }

            parseHeader(response);

            // Cookie Expired
            if (isSuccess() == false
                    && ValidationUtils.isEmpty(mSendingCookie) == false) {
                if (isCookieExpired()) {
                    consumeContent(response);

                    // Splits the status at the first space, e.g. "400 Bad Request" gives code
                    // "400" and message "Bad Request".
                    final int endIndex = mStatus.indexOf(" ");
                    final String errCode = mStatus.substring(0, endIndex);
                    final String errMsg = mStatus
                            .substring(endIndex + 1);
                    boolean login = false;
                    try {
                        login = login();
                    }
                    catch (final AirHttpException ae) {
                        throw new AirHttpException(errCode, errMsg);
                    }
                    if (login) {
                        // parseHeader does not reset mStatus or mVersion. Clearing them here keeps
                        // a retry response that lacks X-AIR21-STATUS from being judged by the
                        // expired-cookie status.
                        mStatus = "";
                        mVersion = "";
                        response = innerRequest();
                        if (response == null) {
                            throw new AirHttpException(
                                    "900",
                                    "Network error");
                        }
                        parseHeader(response);
                    }
                    else {
                        throw new AirHttpException(errCode, errMsg);
                    }
                }
            }

            if (isSuccess() == true) {
                // success
            }
            else {
                // mStatus is null only if no X-AIR21-STATUS has been parsed on this instance since
                // creation or clearMemberVariable, so the response is treated as a protocol error.
                if (mStatus == null) {
                    // protocol error
                    consumeContent(response);
                    // throw http Exception
                    throw new AirHttpException(
                            "900",
                            "Network error");
                }
                else {
                    // server error or bad request
                    if (mError != null && mError.equals("Auth Error")) {
                        // An "Auth Error" from the X-AIR21-ERROR header is thrown with the status
                        // code without reading the body, so no notice is broadcast for it.
                        consumeContent(response);
                        final int endIndex = mStatus.indexOf(" ");
                        final String errCode = mStatus.substring(0, endIndex);
                        final String errMsg = mError.trim();
                        throw new AirHttpException(errCode, errMsg);
                    }
                }
            }

            // for error checking
            final String result = getString(response);

            if (isSuccess() == false) {
                handleServerError(result, isIgnoreServerErrorMessage);
            }
            return result; // when success
        }
        catch (final IOException e) {

            // I/O errors, including those from reading or unzipping the body, are reported as a
            // network error.
            consumeContent(response);
            throw new AirHttpException(
                    "900",
                    "Network error");
        }
        finally {
            // Runs on every exit, including thrown exceptions.
            mIsIdle = true;
        }
    }

    // handle server error case excepting login error
    private void handleServerError(String resultStr, boolean isIgnoreServerErrorMessage) throws AirHttpException {
        // Always throws. Code and message come from the body's errorCode and errorMessage when
        // present, otherwise from the status split at its first space. Depending on the status
        // prefix, it first broadcasts a notice or update intent, or keeps the whole body for the
        // exception. mStatus must be non-null here.
        boolean isErrorProcessPopup = false;
        String errCode = "";
        String errMsg = "";
        String jsonStr = "";
        String notiTitle = "";
        String notiContents = "";

        // for server error noti
        // 전체 공지, 서비스 점검, 강제 업데이트 중 하나면 intent broadcast를 날려준다.
        if (mStatus.startsWith("406")
                || mStatus.startsWith("906")
                || mStatus.startsWith("987")) {
            // For status prefixes 406, 906 and 987, a notice intent is broadcast only when
            // messages are not ignored and both title and contents are non-empty. An alert of
            // "once" adds a flag to the intent.
            try {
                final JSONObject jsonObj = JsonUtil.getJSONObject(resultStr,
                        "notice");

                notiTitle = JsonUtil.getString(jsonObj, "title");
                notiContents = JsonUtil.getString(jsonObj,
                        "contents");
                String alert = JsonUtil.optString(jsonObj,
                        "alert", "");

                if (isIgnoreServerErrorMessage == false
                        && !ValidationUtils.isEmpty(notiTitle)
                        && !ValidationUtils.isEmpty(notiContents)) {
                    final Intent intent = new Intent();
                    intent.setAction("net.daum.air.SERVER_ERROR_NOTI");
                    intent.putExtra("servernotititle", notiTitle);
                    intent.putExtra("servernoticontents", notiContents);
                    if (!ValidationUtils.isEmpty(alert) && alert.equals("once")) {
                        intent.putExtra("servernotialertonce", true);
                    }
                    
                    mApplication.sendBroadcast(intent);
                    isErrorProcessPopup = true;
                }
            }
            catch (final JSONException e) {
            }
        }
        
        else if (mStatus.startsWith("944")) {
            // The update intent is broadcast even when isIgnoreServerErrorMessage is true.
            // forceUpdate "Y", in any case, sets the boolean extra to true, and any other value
            // sets it to false.
            try {
                final JSONObject json = new JSONObject(resultStr);
                final JSONObject updateJSONObj = JsonUtil.getJSONObject(json,
                        "forceUpdateDesc");
                notiTitle = JsonUtil.getString(updateJSONObj, "title");
                String notiSubTitle = JsonUtil.getString(updateJSONObj, "subTitle");
                notiContents = JsonUtil.getString(updateJSONObj, "contents");
                String forceUpdate = JsonUtil.optString(json,
                        "forceUpdate", "");

                if (!ValidationUtils.isEmpty(notiTitle)
                        && !ValidationUtils.isEmpty(notiContents)) {
                    final Intent intent = new Intent();
                    intent.setAction("net.daum.air.APPLICATION_UPDATE");

                    intent.putExtra("servernotititle", notiTitle);
                    intent.putExtra("servernotisubtitle", notiSubTitle);
                    intent.putExtra("servernoticontents",
                            notiContents);
                    intent.putExtra("forceUpdate",
                            "Y".equalsIgnoreCase(forceUpdate));
                    mApplication.sendBroadcast(intent);
                    isErrorProcessPopup = true;
                }
            }
            catch (final JSONException e) {
            }
        }
        else if (mStatus.startsWith("933")) {
            // Both lookups act as presence checks: if either throws, jsonStr stays empty and the
            // exception carries no body.
            try {
                // the whole response is passed on once both fields are present
                JsonUtil.getString(resultStr,
                        "comment");
                JsonUtil.getString(resultStr,
                        "autoUserInfo");
                jsonStr = resultStr;
            }
            catch (final Exception e2) {
            }
        }

        // Fields found in the body win over the status split. If errorCode is found but
        // errorMessage throws, only errMsg is taken from the status below.
        try {
            errCode = JsonUtil.getString(resultStr, "errorCode");
            errMsg = JsonUtil.getString(resultStr, "errorMessage");
        }
        catch (final Exception e) {
        }

        final int endIndex = mStatus.indexOf(" ");
        // A status with no space overrides any body values, e.g. "500" gives both code and message
        // "500".
        if (endIndex == -1) {
            errCode = mStatus;
            errMsg = mStatus;
        }
        else {
            if (ValidationUtils.isEmpty(errCode)) {
                errCode = mStatus.substring(0, endIndex);
            }
            if (ValidationUtils.isEmpty(errMsg)) {
                errMsg = mStatus.substring(endIndex + 1);
            }
        }

        // A dormant-user 401 removes the account, clears push tokens, records the dormant error
        // type and forces re-registration before the exception is thrown.
        if ("401".equals(errCode) &&
                "dormantUser".equals(errMsg)) {
            try {
                AirContactAccountManager.getInstance().removeAccount(false, 100L);
            } catch (ContactSyncException e) {
            }
            mPreferenceManager
                    .setForceRegistrationErrorType(C.ForceRegistrationErrorType.DORMANT_USER);
            AirPushManager.clearAllPushTokens(true, false, " " + TAG +":2");
            mApplication.stopDaumOnService();
            mApplication.forceRegistration();
            isErrorProcessPopup = true;
        }

        // Notice title and contents are read again for every status and stay null when the body
        // has no notice object.
        String notiTitleInner = null;
        String notiContentsInner = null;
        try {
            final JSONObject jsonObj = JsonUtil.getJSONObject(resultStr,
                    "notice");
            notiTitleInner = JsonUtil.getString(jsonObj, "title");
            notiContentsInner = JsonUtil.getString(jsonObj,
                    "contents");
        }
        catch (final JSONException e) {
        }

        // jsonStr is non-empty only for a 933 body with both fields. isErrorProcessPopup records
        // whether an intent was broadcast or dormant handling ran.
        throw new AirHttpException(errCode, errMsg, jsonStr,
                isErrorProcessPopup, notiTitleInner, notiContentsInner);
    }

    /**
     * Runs a GET or a POST depending on the method object. Protocol errors, I/O errors and Errors
     * thrown by the client become "900" "Network error". requestPost returns null instead of
     * throwing on execute failures, so callers also check for null.
     */
    private HttpResponse innerRequest() throws AirHttpException {
        HttpResponse response = null;
        try {
            if (mHttpMethod instanceof HttpGet) {
                response = requestGet();
            }
            else {
                response = requestPost();
            }
            return response;
        }
        catch (final ClientProtocolException e) {
            consumeContent(response);
            throw new AirHttpException(
                    "900",
                    "Network error");
        }
        catch (final IOException e) {
            consumeContent(response);
            throw new AirHttpException(
                    "900",
                    "Network error");
        }
        catch (final Error e) {
            consumeContent(response);
            throw new AirHttpException(
                    "900",
                    "Network error");
        }
    }

    public Media download() throws AirHttpException {
        return download(false);
    }
    
    /**
     * Always sends through requestPost and returns the body as a stream inside a Media. Many
     * failures return null instead of throwing, and only 204, 205, the notice statuses and a
     * failed re-login throw.
     */
    public Media download(boolean isIgnoreServerErrorMessage) throws AirHttpException {
        final NetworkInfo networkInfo = mApplication
                .getActiveConnectedNetworkInfo();
        if (networkInfo == null) {
            throw new AirHttpException(
                    "900",
                    "Network error");
        }

        HttpResponse response = null;
        try {
            response = requestPost();
            if (response == null) {
                throw new AirHttpException(
                        "900",
                        "Network error");
            }

            parseHeader(response);

            // Unlike requestHTTP, the re-login is tried whenever the status looks expired, even if
            // no cookie was sent.
            if (isCookieExpired()) {
                consumeContent(response);

                final int endIndex = mStatus.indexOf(" ");
                final String errCode = mStatus.substring(0, endIndex);
                final String errMsg = mStatus.substring(endIndex + 1);
                boolean login = false;
                try {
                    login = login();
                }
                catch (final AirHttpException ae) {
                    throw new AirHttpException(errCode, errMsg);
                }
                if (login) {
                    mStatus = "";
                    mVersion = "";
                    response = requestPost();
                    if (response == null) {
                        throw new AirHttpException(
                                "900",
                                "Network error");
                    }
                    parseHeader(response);
                }
                else {
                    throw new AirHttpException(errCode, errMsg);
                }
            }

            // A status containing "404" takes this branch even if it would also count as success,
            // and ends in the final else returning null.
            if (isSuccess() == false || isNotFound()) {
                if (mStatus == null) {
                    consumeContent(response);
                    return null;
                }
                else if (mStatus
                        .startsWith("204")) {
                    consumeContent(response);
                    throw new AirHttpException(
                            "204",
                            "Converting");
                }
                else if (mStatus
                        .startsWith("205")) {
                    // Uses the X-AIR21-ERROR text when present, else the localized
                    // conversion-failure string.
                    consumeContent(response);
                    String errMsg = getError();
                    if (ValidationUtils.isEmpty(errMsg)) {
                        errMsg = mContext
                                .getString(R.string.error_toast_video_converting_fail);
                    }
                    throw new AirHttpException(
                        "205",
                        errMsg);
                }
                else if (mStatus
                        .startsWith("206")) {
                    // partial content: the body is returned as media below
                }
                else if (mStatus.startsWith("406")
                        || mStatus.startsWith("906")
                        || mStatus.startsWith("987")) {
                    // The body is read only when messages are not ignored, but the exception is
                    // always marked as having shown a popup.
                    String notiTitle = "";
                    String notiContents = "";
                    if (isIgnoreServerErrorMessage == false) {
                        String resultStr = getString(response);
                        try {
                            final JSONObject jsonObj = JsonUtil.getJSONObject(
                                    resultStr, "notice");
                            notiTitle = JsonUtil.getString(jsonObj,
                                    "title");
                            notiContents = JsonUtil.getString(jsonObj,
                                    "contents");

                            if (!ValidationUtils.isEmpty(notiTitle)
                                    && !ValidationUtils.isEmpty(notiContents)) {
                                final Intent intent = new Intent();
                                intent.setAction("net.daum.air.SERVER_ERROR_NOTI");
                                intent.putExtra("servernotititle",
                                        notiTitle);
                                intent.putExtra("servernoticontents",
                                        notiContents);
                                mApplication.sendBroadcast(intent);
                            }
                        }
                        catch (final JSONException e) {
                        }
                    }
                    // errCode and errMsg start empty, so the isEmpty checks always take the split
                    // values, e.g. "406 Not Acceptable" gives "406" and "Not Acceptable".
                    String errCode = "";
                    String errMsg = "";
                    final int endIndex = mStatus.indexOf(" ");
                    if (endIndex == -1) {
                        errCode = mStatus;
                        errMsg = mStatus;
                    }
                    else {
                        if (ValidationUtils.isEmpty(errCode)) {
                            errCode = mStatus.substring(0, endIndex);
                        }
                        if (ValidationUtils.isEmpty(errMsg)) {
                            errMsg = mStatus.substring(endIndex + 1);
                        }
                    }
                    throw new AirHttpException(errCode, errMsg, "", true,
                            notiTitle, notiContents);
                }
                else {
                    consumeContent(response);
                    return null;
                }
            }
            // Returns null when the response has no usable Content-Type.
            final Media media = setDownloadMediaInfo(response);
            if (media == null) {
                consumeContent(response);
                return null;
            }

            return media;
        }
        catch (final ClientProtocolException e) {
            // Protocol and I/O errors release the response and fall through to return null.
            consumeContent(response);
        }
        catch (final IOException e) {
            consumeContent(response);
        }
        return null;
    }

    /**
     * Builds a Media from the headers and hands it the open body stream. The file name comes from
     * X-AIR21-FILENAME, URL-decoded and cut to its base name; if there is none, the Content-Type
     * chooses a generated name. The length comes from Content-Length, else X-AIR21-LENGTH, and the
     * total from Content-Range.
     */
    private Media setDownloadMediaInfo(final HttpResponse response) {
        FileUtils.createSystemFolderIfNotExist();
        String fileName = null;
        final Header disposition = response
                .getLastHeader("X-AIR21-FILENAME");
        if (disposition != null) {
            try {
                fileName = URLDecoder.decode(disposition.getValue(), "UTF-8");
            }
            catch (final UnsupportedEncodingException ex) {
                fileName = disposition.getValue();
            }
            fileName = getBaseFileName(fileName);
        }

        Media media = null;
        final Header contentType = response
                .getLastHeader("Content-Type");
        if (contentType != null && !ValidationUtils.isEmpty(contentType.getValue())) {
            media = createMediaByContentType(contentType.getValue(), fileName);
        }

        if (media == null) {
            return null;
        }

        // The chunked flag is set whenever Content-Length is missing, even if X-AIR21-LENGTH is
        // missing too and the length becomes "0".
        Header header = response.getLastHeader("Content-Length");
        if (header == null) {
            header = response.getLastHeader("X-AIR21-LENGTH");
            media.setChunked(true);
        }
        if (header != null) {
            media.setLength(header.getValue());
        }
        else {
            media.setLength("0");
        }
        media.setTotalLength(media.getLength());

        // For "bytes 100-199/1000" the split gives "bytes 100-199" and "1000", so the total length
        // is "1000" while length stays the Content-Length.
        header = response.getLastHeader("Content-Range");
        if (header != null && !ValidationUtils.isEmpty(header.getValue())) {
            final String[] token = header.getValue().split("/");
            if (token.length == 2 && !ValidationUtils.isEmpty(token[1])) {
                media.setTotalLength(token[1]);
            }
        }

        // The stream is neither read nor closed here; the Media's user owns it, and the single
        // connection stays in use until it is consumed or closed.
        InputStream is;
        try {
            is = response.getEntity().getContent();
        }
        catch (final Exception e) {
            return null;
        }
        media.setData(is);

        return media;
    }

    /**
     * Keeps the text after the last '/' or '\', e.g. "a/b\c.txt" becomes "c.txt". "." and ".."
     * become null, and "dir/" becomes "", which createMediaByContentType treats as no name.
     */
    private static String getBaseFileName(final String name) {
        if (name == null) {
            return null;
        }
        final int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        final String baseName = name.substring(separator + 1);
        if (".".equals(baseName) || "..".equals(baseName)) {
            return null;
        }
        return baseName;
    }

    /**
     * Never returns null. A given file name is used as is. Otherwise a millisecond-based name is
     * generated with the extension of the first containing MIME row, then a ".vcf" from an
     * attach_type parameter, and finally no extension at all.
     */
    private Media createMediaByContentType(final String contentType, final String fileName) {
        final Media media = new Media();
        if (ValidationUtils.isEmpty(fileName)) {
            // image
            for (final String[] type : IMAGE_MIMES) {
                if (ValidationUtils.isContains(contentType, type[0])) {
                    media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + type[1]);
                    return media;
                }
            }
            // audio
            for (final String[] type : AUDIO_MIMES) {
                if (ValidationUtils.isContains(contentType, type[0])) {
                    media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + type[1]);
                    return media;
                }
            }
            // video
            for (final String[] type : VIDEO_MIMES) {
                if (ValidationUtils.isContains(contentType, type[0])) {
                    media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + type[1]);
                    return media;
                }
            }
            // vcard
            for (final String[] type : VCARD_MIMES) {
                if (ValidationUtils.isContains(contentType, type[0])) {
                    media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + type[1]);
                    return media;
                }
            }
            // pc share files
            for (final String[] type : PC_FILE_MIMES) {
                if (ValidationUtils.isContains(contentType, type[0])) {
                    media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + type[1]);
                    return media;
                }
            }
            
            // Scans from the last parameter backward, so only the last attach_type counts: "vcf"
            // gives a ".vcf" name and any other value stops the search.
            if (mParams != null) {
                for (int i = mParams.size() - 1; i >= 0; i--) {
                    NameValuePair param = mParams.get(i);
                    if (param != null && "attach_type".equals(param.getName())) {
                        if ("vcf".equals(param.getValue())) {
                            media.setFileName(DateTimeUtils.getMilisecondFilename() + "." + VCARD_MIMES[0][1]);
                            return media;
                        } else {
                            break;
                        }
                    }
                }
            }
            
            // unknown type: no extension
            media.setFileName(DateTimeUtils.getMilisecondFilename());

        } else {
            media.setFileName(fileName);
        }

        return media;
    }

    /**
     * For example 2048 sets X-AIR21-RANGE to "bytes=2048-"; download then accepts a 206 status and
     * returns the body.
     */
    public void setPartialContents(final int startBytes) {
        final String range = "bytes=" + String.valueOf(startBytes) + "-";
        mHttpMethod.setHeader("X-AIR21-RANGE", range);
    }

    /**
     * True when "404" appears anywhere in the status string.
     */
    private boolean isNotFound() {
        return ValidationUtils.isContains(mStatus, String
                .valueOf(404));
    }

    /**
     * True when "200" appears anywhere in the status string, not only at its start.
     */
    private boolean isSuccess() {
        return ValidationUtils.isContains(mStatus, String
                .valueOf(200));
    }

    /**
     * Detects the two statuses that trigger re-login: code 400 with "Bad Request", or code 403
     * with the login-fail text. An empty status never matches.
     */
    private boolean isCookieExpired() {
        if (ValidationUtils.isEmpty(mStatus) == false) {
            if (ValidationUtils.isContains(mStatus, String.valueOf(400))
                    && ValidationUtils.isContains(mStatus, "Bad Request")) {
                return true;
            }
            if (ValidationUtils.isContains(mStatus, String.valueOf(403))
                    && ValidationUtils.isContains(mStatus, "Daum Login Fail")) {
                return true;
            }
        }
        return false;
    }

    public String getGiftToken() {
        return mGiftToken;
    }

    /**
     * Resets cookie, delay, error, last-modified, length and gzip fields, but mStatus, mVersion
     * and mGiftToken keep their old values when their headers are absent. Header names must match
     * exactly after trimming, including case.
     */
    private void parseHeader(final HttpResponse response) {
        mReceivingCookie = "";
        mDelay = "";
        mError = "";
        mLastModified = "";
        mContentLength = 0;
        mIsGizipped = false;

        final Header[] headers = response.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            final Header header = headers[i];
            if ("X-AIR21-VERSION".equals(header.getName()
                    .trim())) {
                mVersion = header.getValue();
            }
            else if ("X-AIR21-STATUS".equals(header.getName().trim())) {
                mStatus = header.getValue();
            }
            else if ("Set-Cookie".equals(header.getName().trim())) {
                // Two headers "a=1" and "b=2" give "a=1; b=2; ".
                mReceivingCookie += header.getValue() + "; ";
            }
            else if ("X-AIR21-DELAY"
                    .equals(header.getName().trim())) {
                mDelay = header.getValue();
            }
            else if ("X-AIR21-ERROR"
                    .equals(header.getName().trim())) {
                // If decoding throws UnsupportedEncodingException, mError stays "".
                try {
                    mError = URLDecoder.decode(header.getValue(), "UTF-8")
                            .trim();
                }
                catch (final UnsupportedEncodingException ex) {
                }
            }
            else if ("Content-Length"
                    .equals(header.getName().trim())) {
                try {
                    mContentLength = Integer.parseInt(header.getValue().trim());
                }
                catch (final Exception ex) {
                }
            }
            else if ("X-AIR21-API-TOKEN"
                    .equals(header.getName().trim())) {
                mGiftToken = header.getValue().trim();
            }
            else if ("Last-Modified".equals(header.getName().trim())) {
                mLastModified = header.getValue().trim();
            }
            else if ("X-AIR21-LENGTH".equals(header.getName().trim())) {
                // Applies only while mContentLength is still 0, so a valid non-zero Content-Length
                // wins regardless of header order.
                if (mContentLength == 0) {
                    try {
                        mContentLength = Integer.parseInt(header.getValue().trim());
                    }
                    catch (final Exception ex) {
                    }
                }
            }
            else if ("Content-Encoding".equals(header.getName().trim())) {
                // Any element named gzip, in any case, marks the body as compressed.
                HeaderElement[] codecs = header.getElements();
                for (int arrIdx = 0; arrIdx < codecs.length; arrIdx++) {
                    if (codecs[arrIdx].getName().equalsIgnoreCase("gzip")) {
                        mIsGizipped = true;
                    }
                }
            }
        }
    }

    /**
     * Exceptions propagate to innerRequest, which converts them.
     */
    private HttpResponse requestGet() throws ClientProtocolException,
            IOException {
        return mHttpClient.execute(mHttpMethod);
    }

    /**
     * Builds the form entity from mParams on each call unless a ByteArrayEntity was set, so a
     * retry sends the current parameters. The UTF-8 form entity is built outside the try, while
     * anything thrown by execute yields a null response.
     */
    private HttpResponse requestPost() throws ClientProtocolException,
            IOException, Error {
        final HttpPost httpPost = (HttpPost) mHttpMethod;
        if (!(httpPost.getEntity() instanceof ByteArrayEntity)) {
            httpPost.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
        }

        HttpResponse response = null;
        try {
            response = mHttpClient.execute(httpPost);
        }
        catch (final Exception e) {
            // a failed request is reported as a null response
        }
        return response;
    }

    /**
     * Clears mStatus as well. Afterward, requestHTTP treats a response without X-AIR21-STATUS as a
     * protocol error.
     */
    public void clearMemberVariable() {
        mVersion = null;
        mStatus = null;
        mReceivingCookie = null;
        mDelay = null;
        mError = null;
        mContentLength = 0;
        mGiftToken = null;
        mLastModified = null;
        mIsGizipped = false;
    }

    /**
     * Releases the response body so the single connection can be reused. A null response or entity
     * is skipped and errors are dropped.
     */
    private void consumeContent(final HttpResponse response) {
        try {
            if (response != null && response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
        catch (final Exception e) {
        }
    }

    /**
     * Reads the whole body with the platform default charset, joining lines without their breaks,
     * so "a\nb" becomes "ab". Throws IOException for a null response or entity, and the reader is
     * closed in every case.
     */
    private String getString(final HttpResponse response) throws IOException {
        if (response == null || response.getEntity() == null) {
            throw new IOException("http response null!!");
        }

        final HttpEntity entity = response.getEntity();
        String line = "";
        final StringBuffer out = new StringBuffer();
        BufferedReader br = null;
        try {
            if (mIsGizipped) {
                br = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
            } else {
                br = new BufferedReader(new InputStreamReader(entity.getContent()));
            }
            
            while ((line = br.readLine()) != null) {
                out.append(line);
            }
        }
        catch (final IOException e) {
            throw e;
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (final IOException e) {
                throw e;
            }
        }
        return out.toString();
    }

    public String getVersion() {
        return mVersion;
    }

    public void setIsIdle(final boolean idle) {
        mIsIdle = idle;
    }

    public boolean isIdle() {
        return mIsIdle;
    }
    
    /**
     * Gives the method name and URI on the first line and the parameter list on the second.
     */
    @Override
    public String toString () {
        return String.format("%s %s\n%s",
                mHttpMethod instanceof HttpPost ? "POST" : "GET",
                mHttpMethod.getURI().toString(), 
                mParams);
    }
}
