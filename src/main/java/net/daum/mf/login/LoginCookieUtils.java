package net.daum.mf.login;

import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.daum.mf.common.net.impl.Cookie;

import org.apache.http.Header;

/**
 * 다음 아이디 서버에서 받은 세션정보를 담고 있는 쿠키 값을 저장하고 사용할 수 있도록 처리해주는 클래스.
 * - 저장된 쿠키와 로그인 시각으로 로그인 여부를 확인할 수 있는 기능
 */

public final class LoginCookieUtils {
	
	/**
	 *  로그인시 서버에서 받은 쿠키의 기본 도메인
	 */
	private static final String DEFAULT_COOKIE_DOMAIN = "https://logins.daum.net";
	
	/**
	 * 로그인 쿠키 이름
	 */
	private static final String SESSION_COOKIE_NAME_FOR_LOGIN = "HM_CU";
	
	/**
	 * 로그인 유효기간 [6h]
	 */
	private static final long LOGIN_TIMEOUT_IN_MSEC = 6 * 60 * 60 * 1000;
	
	/**
	 * 로그인이 완료된 시간을 저장
	 */
	private static long lastLoginTimestamp = 0;
	
	/**
	 * 로그인한 쿠키의 도메인 저장
	 */
	private static String cookieDomain = DEFAULT_COOKIE_DOMAIN;
	
	/**
	 * 외부에서 호출할 수 없다.
	 */
	private LoginCookieUtils() {}

	/**
	 * 로그인 쿠키 도메인에 저장된 쿠키를 리턴
	 * @return 쿠키 문자열, 없으면 null
	 */
	public static String getLoginCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Locks the shared CookieManager so that this read never interleaves with the writes in
		// setLoginCookies, which lock the same object.
		synchronized (cookieManager) {
			return cookieManager.getCookie(cookieDomain);
		}
	}

	/**
	 * HM_CU 쿠키가 있고, 로그인 시각으로부터 유효기간이 지나지 않았는지 판단
	 * @return 로그인이 유효하면 true
	 */
	public static boolean isLoggedIn() {
		String cookieString = getLoginCookies();
		if (cookieString != null && cookieString.contains(SESSION_COOKIE_NAME_FOR_LOGIN)) {
			// 로그인 시각으로부터 LOGIN_TIMEOUT_IN_MSEC 이내인 경우만 유효하다고 판정
			if( (System.currentTimeMillis() - lastLoginTimestamp) < LOGIN_TIMEOUT_IN_MSEC) {
				return true;
			}
		}
		return false;
	}
	
    /**
     * A null list is ignored. Headers whose cookie fails to parse or has an empty domain are
     * skipped and not stored.
     */
    public synchronized static void setLoginCookies(List<Header> cookies) {
		if (cookies == null) {
			return;
		}
		Set<String> cookieDomainSet = new HashSet<String>();
		final CookieManager cookieManager = CookieManager.getInstance();
		for (Header header : cookies) {
			String cookieValue = header.getValue();
			
			Cookie cookie = Cookie.parseCookie(cookieValue);
			if (cookie != null) {
				// 도메인 앞의 "."을 제거하고, secure 쿠키는 https 주소로 저장
				String domain = cookie.getDomain();
                if (domain != null && domain.length() > 0) {
					if (domain.startsWith(".")) {
						domain = domain.substring(1);
					}
					if (cookie.isSecure()) {
						domain = "https://" + domain;
					}
					cookieDomainSet.add(domain);
					if (cookie.getName().equals(SESSION_COOKIE_NAME_FOR_LOGIN)) {
						// 세션쿠키여서 만료시간이 없는 경우
						long expiresTime = cookie.getExpires();
						if (expiresTime <= 0) {
							// 로그인 시간 설정
							lastLoginTimestamp = System.currentTimeMillis();
						} else {
							// 만료시간이 있는 경우 로그인 시간 리셋
							lastLoginTimestamp = 0;
						}
					}
					synchronized(cookieManager) {
						cookieManager.setCookie(domain, cookieValue);
					}
				}
			}
		}
		
		if (lastLoginTimestamp > 0) {
			// 로그인이 설정된 경우 가장 긴 도메인을 로그인 쿠키 도메인으로 사용
			String currentCookieDomain = "";
			for (String domain : cookieDomainSet) {
				currentCookieDomain = (domain.length() > currentCookieDomain.length()) ? domain : currentCookieDomain;
			}
			cookieDomain = currentCookieDomain;
		}
	}
}
