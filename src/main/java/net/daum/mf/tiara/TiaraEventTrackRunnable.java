/*
 * Sends one tracking request as a GET carrying cookies kept in the app's shared preferences, and
 * on a 200 response stores the response's cookies for later requests. The preference keys come
 * from the app name held by TiaraManager, so every run reads and writes the same two entries: a
 * name=value cookie string and the raw Set-Cookie values. Cookies are saved only while no RUID has
 * been set through setRuid, and an RUID cookie in the response is also passed to the platform
 * CookieManager. Exceptions are logged, not rethrown.
 */
package net.daum.mf.tiara;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.CookieManager;

import net.daum.mf.common.net.WebClient;
import net.daum.mf.common.net.impl.Cookie;
import net.daum.mf.login.LoginCookieUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

class TiaraEventTrackRunnable implements Runnable {

    /**
     * The Java literal holds two backslash characters, which are appended after each raw
     * Set-Cookie value in the stored web-transfer string.
     */
    static final String WEB_TRANSFER_DELIMITER = "\\\\";

    private static Log log = LogFactory.getLog(TiaraEventTrackRunnable.class);

    private String requestUrl;
    private String ruid;
    private int priority;
    private boolean hasRuid;

    public TiaraEventTrackRunnable() {
        // Do nothing.
    }

    public TiaraEventTrackRunnable(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    private void setRuidCookie(Cookie cookie, String headerValue) {
        if (cookie == null)
            return;

        String name = cookie.getName();
        String domain = cookie.getDomain();

        if (domain == null || name == null)
            return;

        if (!name.equalsIgnoreCase("RUID"))
            return;

        if (domain.startsWith("."))
            domain = domain.substring(1);

        String url = "";
        if (cookie.isSecure()) {
            url = "https://" + domain;
        } else {
            url = domain;
        }

        CookieManager.getInstance().setCookie(url, headerValue);
    }

    public int getPriority() {
        return priority;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRuid() {
        return ruid;
    }

    @Override
    public void run() {
        try {
            log.debug(requestUrl);
            WebClient webClient = new WebClient();

            // 쿠키 설정.
            Context applicationContext = TiaraManager.getInstance().getApplicationContext();
            SharedPreferences pref = applicationContext.getSharedPreferences("net.daum.android.tiara",
                    Context.MODE_PRIVATE);

            String appName = TiaraManager.getInstance().getAppName();
            String cookieKey = appName + "Cookies";

            String webCookieKey = appName + "WebTransferCookies";

            String cookiesStr = pref.getString(cookieKey, "");

            String loginCookie = LoginCookieUtils.getLoginCookies();
            boolean isSecureRequest = this.requestUrl != null && this.requestUrl.regionMatches(true, 0, "https://", 0, 8);
            if (isSecureRequest && !TextUtils.isEmpty(cookiesStr) && !TextUtils.isEmpty(loginCookie)) {
                cookiesStr = String.format("%s; %s", loginCookie, cookiesStr);
            }

            // hasRuid is only ever set to true, so once a run on this instance sees an RUID, later
            // runs on the same instance also skip saving cookies.
            if (!TiaraParams.isEmptyString(this.ruid)) {
                log.debug("RUID : " + this.ruid);
                this.hasRuid = true;
            }

            // 리퀘스트 호출.
            if (webClient.requestGetWithCookie(this.requestUrl, cookiesStr)) {
                int statusCode = webClient.getStatusCode();
                if (statusCode == 200) {
                    log.debug("Success to request a event track");
                    // RUID가 아직 없는 경우에만 쿠키를 저장.
                    if (!this.hasRuid) {
                        Header[] cookies = webClient.getHeaders("Set-Cookie");

                        StringBuilder webCookieBuilder = new StringBuilder();
                        StringBuilder cookieBuilder = new StringBuilder();
                        // A cookie with an empty value is left out of the name=value string but
                        // still kept in the raw string.
                        for (Header header : cookies) {
                            Cookie parseCookie = Cookie.parseCookie(header.getValue());
                            if (!TiaraParams.isEmptyString(parseCookie.getValue())) {
                                cookieBuilder.append(parseCookie.getName() + "=" + parseCookie.getValue() + "; ");
                                setRuidCookie(parseCookie, header.getValue());
                            }
                            webCookieBuilder.append(header.getValue());
                            webCookieBuilder.append(WEB_TRANSFER_DELIMITER);
                        }

                        String cookieValue = cookieBuilder.toString();
                        String webCookieValue = webCookieBuilder.toString();

                        // Drops the trailing separator: "A=1; B=2; " becomes "A=1; B=2", and an
                        // empty string stays empty.
                        if (cookieValue.length() > 2) {
                            cookieValue = cookieValue.substring(0, cookieValue.length() - 2);
                        }

                        // 쿠키값 저장.
                        SharedPreferences.Editor editor = pref.edit();
                        // Both entries are replaced, not merged, with this response's cookies;
                        // commit writes them synchronously on the running thread.
                        editor.putString(cookieKey, cookieValue);
                        editor.putString(webCookieKey, webCookieValue);
                        editor.commit();
                    }
                } else {
                    log.debug("Failed to request a event track");
                }
            } else {
                log.debug("Failed to request a event track");
            }
        } catch (IllegalStateException e) {
            log.error(null, e);
        } catch (Exception e) {
            log.error(null, e);
        }
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRuid(String ruid) {
        this.ruid = ruid;
    }
}
