/*
 * Posts a logout request that carries the caller's cookie string and no form parameters, retrying
 * once with keep-alive on. HTTP status 200 or 302 counts as success, and any Set-Cookie headers
 * are copied into the result. The http.keepAlive property handling and the field-held client for
 * cancel() follow the same pattern as the login actor, with action type 1.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

class LoginActorLogout extends AbstractLoginActor {
	private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";		
	private static final String LOGOUT_URL = "https://logins.daum.net/accounts/logout.do";

	
	private WebClient _webClient = null;
		
	
	@Override
	public int getLoginActionType() {
		return 1;
	}

	@Override
	public void cancel() {
		if(_webClient != null) {
			_webClient.cancel();
		}
	}
	
	/**
	 * The service name is used only for the user agent, and the cookie is sent as given.
	 */
	public LoginClientResult doLogout(Context context, String serviceName, String cookie) {
		LoginClientResultImpl ret = null;
		
		String httpKeepAliveProperty = System.getProperty("http.keepAlive");
		System.setProperty("http.keepAlive", "false");
		
		boolean failed = false;
		int errorCode = 0;
		String errorMsg = null;
		_webClient = new WebClient();
		LoginActorUtil.setKeepAliveIfNeeded(_webClient, false);
		_webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName));
		if (getConnectionTimeout() > 0) {
			_webClient.setConnectionTimeout(getConnectionTimeout());
		}
		if (getSocketTimeout() > 0) {
			_webClient.setSocketTimeout(getSocketTimeout());
		}
		try {
			// The cast to ArrayList picks the requestPost overload when null is passed.
			if( _webClient.requestPost(LOGOUT_URL, (ArrayList<NameValuePair>)null, cookie) == false ) {
				// Retry once with keep-alive enabled
				LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);				
				if( _webClient.requestPost(LOGOUT_URL, (ArrayList<NameValuePair>)null, cookie) == false ) {
					errorCode = 5;
					errorMsg = "\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0\uc774 \ubd88\uc548\uc815\ud569\ub2c8\ub2e4. \uc7a0\uc2dc \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.";
					failed = true;						
				} else {
					errorCode = 2;
					errorMsg = "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
					failed = false;					
				}
			} else {
				errorCode = 2;
				errorMsg = "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
				failed = false;				
			}
		} catch (SSLException e) {
			errorCode = 6;
			errorMsg = "\uc798\ubabb\ub41c \uc694\uccad\uc785\ub2c8\ub2e4. \uc2dc\uc2a4\ud15c \uc2dc\uac04\uc744 \ud655\uc778\ud558\uc138\uc694.";
			failed = true;			
		}

		// Only transport failures end here, with code 5 after both attempts fail or code 6 on
		// SSLException.
		if( failed == true ) {
			if(!TextUtils.isEmpty(httpKeepAliveProperty)) {
				System.setProperty("http.keepAlive", httpKeepAliveProperty);
			}
			ret = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMsg);
			return ret;
		}
		
		if(!TextUtils.isEmpty(httpKeepAliveProperty)) {
			System.setProperty("http.keepAlive", httpKeepAliveProperty);
		}
		
		// Success is judged by status code, not by the body. Any other status, such as 500,
		// returns an error with the placeholder code 2 set above.
		if(_webClient.getStatusCode() == 200 || _webClient.getStatusCode() == 302) {
			ret = new LoginClientResultImpl();
			ArrayList<Header> cookieHeaders = new ArrayList<Header>();
			Header[] cookieArray = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);
			// With no Set-Cookie headers the result's cookie list stays null.
			if (cookieArray != null && cookieArray.length > 0) {
				Collections.addAll(cookieHeaders, cookieArray);														
				ret.setLoginCookies(cookieHeaders);
			}
			ret.setLoginAction(getLoginActionType());
		} else {
			ret = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMsg);
		}
		
		return ret;
	}
}
