/*
 * Exchanges an id and auth token for a login session by posting them to the authtoken endpoint,
 * then maps the JSON result code to an error code or to a result carrying the id, a token and
 * Set-Cookie headers. doLogin creates a new WebClient on each call and keeps it in a field, so
 * cancel() can abort the request while it runs. The process-wide http.keepAlive property is forced
 * to false for the request and put back afterwards, but only when it held a non-empty value
 * before.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.HttpProtocolUtils;
import net.daum.mf.common.net.WebClient;
import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActorLogin extends AbstractLoginActor {
	private static final String TAG = LoginActorLogin.class.getSimpleName();
	
	private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";
	private static final String BASE_URL = "https://logins.daum.net";
	private static final String AUTH_URI = BASE_URL+"/accounts/authtoken.do?url=http://(*)%s";
	
	
	private WebClient _webClient = null;	
	
	
	
	@Override
	public int getLoginActionType() {
		// Action type 0 is stamped on every result this actor returns, whether it is an error or a
		// success.
		return 0;
	}
	
	@Override
	public void cancel() {
		// The null check covers cancel() being called before doLogin has created a client.
		if(_webClient != null) {
			_webClient.cancel();
		}
	}
	
	/**
	 * Reads the keys "service", "id" and "authtoken" from the map. The service name fills
	 * AUTH_URI's %s and also builds the user agent.
	 */
	public LoginClientResult doLogin(Context context, Map<String, String> param) throws IOException {
		String serviceName = param.get("service");		
		String daumId = param.get("id");
		String authToken = param.get("authtoken");
		LoginClientResultImpl ret = null;
		
		// An empty id or token returns error code 3 without any network call.
		if (TextUtils.isEmpty(daumId) || TextUtils.isEmpty(authToken)) {
			ret = LoginClientResultImpl.getErrorResult(
					getLoginActionType(), 
					3, 
					"\uc544\uc774\ub514 \ud639\uc740 \ud328\uc2a4\uc6cc\ub4dc\uac00 \uc815\ud655\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ud655\uc778 \ud6c4 \ub2e4\uc2dc \ub85c\uadf8\uc778 \ud574\uc8fc\uc138\uc694.");
			return ret;
		}
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", daumId));
		nameValuePairs.add(new BasicNameValuePair("authtoken", authToken));
		
		// The previous value is saved so it can be restored later; if it was null or empty, the
		// property stays "false".
		String httpKeepAliveProperty = System.getProperty("http.keepAlive");
		System.setProperty("http.keepAlive", "false");
		
		boolean failed = false;
		int errorCode = 0;
		String errorMsg = null;		
		_webClient = new WebClient();
		LoginActorUtil.setKeepAliveIfNeeded(_webClient, false);
		_webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName));
		// A timeout of zero or less leaves the WebClient's own default in place.
		if (getConnectionTimeout() > 0) {
			_webClient.setConnectionTimeout(getConnectionTimeout());
		}
		if (getSocketTimeout() > 0) {
			_webClient.setSocketTimeout(getSocketTimeout());
		}
		try {
			// A false return triggers one retry with keep-alive on, and a second false gives code
			// 5. Code 2 on the success branches is only a placeholder, because every branch of the
			// result-code mapping below reassigns it.
			if( _webClient.requestPost(String.format(AUTH_URI, serviceName), nameValuePairs, null) == false ) {
				// Retry once with keep-alive enabled
				LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);
				if( _webClient.requestPost(String.format(AUTH_URI, serviceName), nameValuePairs, null) == false ) {					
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
			Log.d(TAG, "requestPost faield", e);
			errorCode = 6;
			errorMsg = "\uc798\ubabb\ub41c \uc694\uccad\uc785\ub2c8\ub2e4. \uc2dc\uc2a4\ud15c \uc2dc\uac04\uc744 \ud655\uc778\ud558\uc138\uc694.";
			failed = true;
		}		

		if( failed == true ) {	
			if(!TextUtils.isEmpty(httpKeepAliveProperty)) {
				System.setProperty("http.keepAlive", httpKeepAliveProperty);
			}
			ret = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMsg);
			return ret;
		}
				
		final String content = _webClient.getContentString(DEFAULT_ENCODING);				
		
		JSONObject jsonResult = null;
		try {
			// A null or malformed body becomes an empty JSON object, so optString yields "" and
			// the mapping falls through to code 2.
			jsonResult = (new JSONObject(content == null ? "" : content));
		} catch(JSONException jsException) {
			jsonResult = new JSONObject();
		}
				
		if(!TextUtils.isEmpty(httpKeepAliveProperty)) {
			System.setProperty("http.keepAlive", httpKeepAliveProperty);
		}
						
		// Substring tests run in order: "200 OK" means success, 406/407/408 give 4, 410 gives 7,
		// 400/405 give 3, and anything else gives 2. For example, "410 Gone" maps to code 7.
		String daumLoginResultCode = jsonResult.optString(KEY_RESULT_CODE);
		
		if( daumLoginResultCode.contains("200 OK") ) {		
			failed = false;
			errorCode = 0;
			errorMsg = null;
		} else if( daumLoginResultCode.contains("406") || daumLoginResultCode.contains("407") || daumLoginResultCode.contains("408") ) {
			failed = true;
			errorCode = 4;
			errorMsg = "\ub85c\uadf8\uc778\uc774 \uc5ec\ub7ec\ubc88 \uc2e4\ud328\ud558\uc5ec, \ub85c\uadf8\uc778\uc744 \uc784\uc2dc \ucc28\ub2e8\ud569\ub2c8\ub2e4.";
		} else if( daumLoginResultCode.contains("410") ) {
			failed = true;
			errorCode = 7;
			errorMsg = "\uc544\uc774\ub514\uac00 \ubcf4\uc548\uc870\uce58 \ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc6f9\uc5d0\uc11c \ub85c\uadf8\uc778 \ud574\uc8fc\uc138\uc694.";
		} else if( daumLoginResultCode.contains("400") || daumLoginResultCode.contains("405") ) {
			failed = true;
			errorCode = 3;
			errorMsg = "\uc544\uc774\ub514 \ud639\uc740 \ud328\uc2a4\uc6cc\ub4dc\uac00 \uc815\ud655\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ud655\uc778 \ud6c4 \ub2e4\uc2dc \ub85c\uadf8\uc778 \ud574\uc8fc\uc138\uc694.";
		} else {			
			failed = true;
			errorCode = 2;
			errorMsg = "\ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
		}
		
		if (failed == true) {
			// The client is cancelled once the body has been read, on both the failure and success
			// paths.
			_webClient.cancel();
			ret = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorCode, errorMsg);						
			return ret;
		} else {
			// On success, the token comes from the JSON and is empty if the key is absent. Cookies
			// are set only when Set-Cookie headers exist; otherwise getLoginCookies returns null.
			ret = new LoginClientResultImpl();
			ret.setLoginAction(getLoginActionType());
			
			ArrayList<Header> cookie = new ArrayList<Header>();
			Header[] cookieArray = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);			

			ret.setDaumId(daumId);
			ret.setToken(jsonResult.optString(KEY_AUTH_TOKEN));
			if (cookieArray != null && cookieArray.length > 0) {
				Collections.addAll(cookie, cookieArray);														
				ret.setLoginCookies(cookie);
			}
			_webClient.cancel();
		}
		
		return ret;
	}
}
