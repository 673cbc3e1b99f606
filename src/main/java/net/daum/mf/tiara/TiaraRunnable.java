/*
 * Sends one tracking GET request to requestUrl with the stored cookie string and, on HTTP 200,
 * replaces that stored state from the response's Set-Cookie headers. State lives in the private
 * SharedPreferences file "net.daum.android.tiara" under keys prefixed with TiaraManager's app
 * name. The next run reads it back, so each request carries the cookies from the last successful
 * response. Every exception is logged and swallowed, so run never throws.
 */
package net.daum.mf.tiara;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginCookieUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;

class TiaraRunnable implements Runnable {
	/**
	 * The Java literal holds two backslash characters. One pair is appended after each raw
	 * Set-Cookie header value, so a stored value with any headers ends with it.
	 */
	static final String WEB_TRANSFER_DELIMITER = "\\\\";
	private static Log log = LogFactory.getLog(TiaraRunnable.class);
	
	private Context context;
	private String requestUrl;
	private TiaraParams tiaraParams;
	
	public TiaraRunnable(Context context, String requestUrl, TiaraParams tiaraParams) {
		this.context = context;
		this.requestUrl = requestUrl;
		this.tiaraParams = tiaraParams;
	}
	
	@Override
	public void run() {
		try {
			log.info(requestUrl);
			
			WebClient webClient = new WebClient();
			SharedPreferences pref = context.getSharedPreferences("net.daum.android.tiara", Context.MODE_PRIVATE);
			// For an app name "Foo", the keys are "FooCookies" and "FooWebTransferCookies".
			String cookiesKey = TiaraManager.getInstance().getAppName() + "Cookies";
			String webTransferCookiesKey = TiaraManager.getInstance().getAppName() + "WebTransferCookies";
			String savedCookie = pref.getString(cookiesKey, "");
			
			try {
				// Only IllegalStateException from the login lookup is caught here, so the request
				// still goes out with the saved cookie alone.
				String loginCookie = LoginCookieUtils.getLoginCookies();
				// The login cookie, when present, is prepended to the saved cookie, or goes out
				// alone when no cookie is saved.
				if (!TextUtils.isEmpty(loginCookie)) {
					savedCookie = TextUtils.isEmpty(savedCookie) ? loginCookie : String.format("%s; %s", loginCookie, savedCookie);
				}
			} catch (IllegalStateException e) {
				log.error(null, e);
			}
			
			boolean result = webClient.requestGetWithCookie(requestUrl, savedCookie);
			
			// Both the client's result and status 200 are required. Any other outcome leaves the
			// stored cookies unchanged.
			if (result && webClient.getStatusCode() == HttpStatus.SC_OK) {
				log.info("The Tiara Log is success."); 

				Header[] headers = webClient.getHeaders("Set-Cookie");
				// The parser uses this origin (host, port 80, a path holding the tracked URL, not
				// secure) to check the cookies and fill in their defaults.
				CookieOrigin cookieOrigin = new CookieOrigin("track.tiara.daum.net", 80, String.format("/queen/footsteps?url=%s", tiaraParams.getUrl()), false);
				CookieSpecBase cookieParser = new BrowserCompatSpec();
				StringBuilder webTransferCookies = new StringBuilder();
				StringBuilder cookieBuilder = new StringBuilder();
				
				for (Header header : headers) {
					List<Cookie> cookies = cookieParser.parse(header, cookieOrigin);
					
					for (Cookie cookie : cookies) {
						// Cookies with a null or empty value are left out of the joined string,
						// but their raw header is still kept for web transfer.
						if (cookie.getValue() != null && !cookie.getValue().isEmpty()) {
							cookieBuilder.append(cookie.getName() + "=" + cookie.getValue() +"; ");
						}
					}
					
					webTransferCookies.append(header.getValue());
					webTransferCookies.append(WEB_TRANSFER_DELIMITER);
				}
				
				String result_cookie = cookieBuilder.toString();
				String result_webTransferCookies = webTransferCookies.toString();

				// drop the trailing "; "
				if(result_cookie.length() > 2) {
					// "a=1; b=2; " becomes "a=1; b=2". When no cookie was kept, the string stays
					// "" and overwrites the saved value.
					result_cookie = result_cookie.substring(0, result_cookie.length() - 2);
				}
				
				SharedPreferences.Editor edit = pref.edit();
				// Both keys are replaced, not merged, so cookies missing from this response are
				// dropped from storage.
				edit.putString(cookiesKey, result_cookie); // 쿠키를 설정
				edit.putString(webTransferCookiesKey, result_webTransferCookies); // WEB_TRANSFER 쿠키를 설정
				edit.commit();
			} else {
				log.info("Failed to  request tiara log"); 
			}
		} catch (Exception e) {
			// Catches everything, including network and parse failures, so a failed log never
			// reaches the thread running this task.
			log.error(null, e);
		}
	}
}
