/*
 * Requests an auth token from the login server for a Daum ID, using either a password or an
 * existing token, and posts to a URL built from the service name. doGetToken checks the map, posts
 * once without keep-alive, and posts once more with it if the first post fails. It then maps the
 * JSON result code to an error type and message. On success the result gets the ID, the token from
 * the reply and any Set-Cookie headers; the WebClient is held in a field so cancel can stop the
 * request.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

public class LoginActorGetToken extends AbstractLoginActor {
	private static final String TAG = "LoginActorGetToken";
	private static final String BASE_URL = "https://logins.daum.net";
	private static final String AUTH_URI = BASE_URL + "/accounts/createauthtoken.do?url=http://(*)%s";
	private static final String HTTP_HEADER_NAME_COOKIES = "Set-Cookie";
	private WebClient _webClient = null;
	
	@Override
	public int getLoginActionType() {
		return 2;
	}

	@Override
	public void cancel() {
		if (_webClient != null) {
			_webClient.cancel();
		}
	}

	/**
	 * param must be non-null, since every entry is read with get, and a missing key comes back as
	 * null.
	 */
	public LoginClientResult doGetToken(final Context context, Map<String, String> param) {
		
		LoginClientResultImpl result = null;
		
		String authTokenId = param.get(LOGIN_PARAM_DAUM_ID);
		String authTokenPW = param.get(LOGIN_PARAM_PASSWORD);
		String authTokenValue = param.get(LOGIN_PARAM_AUTH_TOKEN);
		String serviceName = param.get(LOGIN_PARAM_SERVICE_NAME); // 서비스네임은 User-Agent와 요청 URL에 사용
		String outParamOfSimpleLogin = param.get(LOGIN_PARAM_SIMPLE_LOGIN);
		
		// 아이디가 없거나, 패스워드와 토큰이 모두 있으면 잘못된 요청
		if (TextUtils.isEmpty(authTokenId) || (!TextUtils.isEmpty(authTokenPW) && !TextUtils.isEmpty(authTokenValue))) {
			// Error type 3 is returned before keep-alive or any client is touched. A map with
			// neither password nor token passes this check and still reaches the server.
			result = LoginClientResultImpl.getErrorResult(getLoginActionType(), 
					3, 
					"아이디 혹은 패스워드가 정확하지 않습니다. 확인 후 다시 로그인 해주세요.");
			return result;
		}
		
		boolean bClientError = false; // 통신이 실패했다고 판단할 시점
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		// All four fields are posted even when some values are null, as when only a password or
		// only a token is given.
		nameValuePairs.add(new BasicNameValuePair(LOGIN_PARAM_DAUM_ID, authTokenId));
		nameValuePairs.add(new BasicNameValuePair(LOGIN_PARAM_PASSWORD, authTokenPW));
		nameValuePairs.add(new BasicNameValuePair(LOGIN_PARAM_AUTH_TOKEN, authTokenValue));
		nameValuePairs.add(new BasicNameValuePair(LOGIN_PARAM_SIMPLE_LOGIN, outParamOfSimpleLogin));
		
		// 기존에 설정된 KeepAlive 여부 저장
		String defaultKeepAliveValue = System.getProperty("http.keepAlive");
		// 연결 재사용하지 않고, 1번만 연결하여 확인
		System.setProperty("http.keepAlive", "false");
		// Keep-alive is switched off process-wide for the first attempt. The earlier value is put
		// back before returning, and only if it was non-empty.
		_webClient = new WebClient();
		// The first attempt runs without keep-alive; the client is switched to keep-alive only for
		// the single retry after a failed post.
		LoginActorUtil.setKeepAliveIfNeeded(_webClient, false);
		
		_webClient.setUserAgent(HttpProtocolUtils.getUserAgent(context, serviceName)); // User-Agent 설정
		// 에러 메시지세팅
        String resultMsg = "잘못된 요청입니다. 시스템 시간을 확인하세요.";
        // Type 6 with the system-time message is what an SSLException produces. A failed retry
        // sets type 5, while a retry that succeeds goes on to read the body.
        int errorType = 6;
		try {
			if (!_webClient.requestPost(String.format(AUTH_URI, serviceName), nameValuePairs, null)) {
				// keep-alive 설정 후 한번 더 호출
				LoginActorUtil.setKeepAliveIfNeeded(_webClient, true);
				if (!_webClient.requestPost(String.format(AUTH_URI, serviceName), nameValuePairs, null)) {
					bClientError = true;
					resultMsg = "네트워크 연결이 불안정합니다. 잠시 후 다시 시도해 주세요.";
		        	errorType = 5;
				} else {
	        		resultMsg = "다시 시도해 주시기 바랍니다.";
	        		errorType = 2;
				}
			}
		} catch (SSLException e) {
			// SSL 오류는 통신 실패로 처리
			bClientError = true;
            	errorType = 6;
			resultMsg = "잘못된 요청입니다. 시스템 시간을 확인하세요.";
		}
		// A network or SSL failure returns here before the body is read, so no cookies or token
		// are attached.
		if (bClientError) {
			// 기존에 설정된 KeepAlive값이 있으면 설정, 없으면 무시
			if (!TextUtils.isEmpty(defaultKeepAliveValue)) {
				System.setProperty("http.keepAlive", defaultKeepAliveValue);
			}
			result = LoginClientResultImpl.getErrorResult(getLoginActionType(), errorType, resultMsg);
			return result;
		}
		
		// request 성공한 경우
            
		// 응답 읽어들이기 	
		String data = _webClient.getContentString(DEFAULT_ENCODING);
		if (data == null) {
			data = "";
		}			
		// A missing or non-JSON body becomes an empty object, so optString yields an empty code
		// rather than throwing.
		JSONObject jsonCredentials = null;
		try {
			jsonCredentials = new JSONObject(data);
		} catch (JSONException e) {
			jsonCredentials = new JSONObject();
		}
		
		// 기존에 설정된 KeepAlive값이 있으면 설정, 없으면 무시
		if (!TextUtils.isEmpty(defaultKeepAliveValue)) {
			System.setProperty("http.keepAlive", defaultKeepAliveValue);
		} 									

		// 결과 체크 
		int error = 0;
		resultMsg = null;
		// Matching uses contains in a fixed order, so the first branch whose status appears in the
		// code wins; an unmatched code becomes error type 2.
		String resultCode = jsonCredentials.optString(KEY_RESULT_CODE);
		if (resultCode.contains(LOGIN_STATUS_SUCCESS)) {
			error = 0;
			resultMsg = null;
		} else if (resultCode.contains(LOGIN_STATUS_CAPTCHA)
				|| resultCode.contains(LOGIN_STATUS_NEWLY_BLOCKED)
				|| resultCode.contains(LOGIN_STATUS_TEMPORARILY_BLOCKED)) {
			error = 4;
			resultMsg = "로그인이 여러번 실패하여, 로그인을 임시 차단합니다.";
		} else if (resultCode.contains(LOGIN_STATUS_LOGIN_RESTRICT)) {
			error = 7;
			resultMsg = "아이디가 보안조치 되었습니다. 웹에서 로그인 해주세요.";
		} else if (resultCode.contains(LOGIN_STATUS_BAD_REQUEST)
				|| resultCode.contains(LOGIN_STATUS_PWD_MISMATCH)) {
			error = 3;
			resultMsg = "아이디 혹은 패스워드가 정확하지 않습니다. 확인 후 다시 로그인 해주세요.";
		} else {			
			error = 2;
			resultMsg = "다시 시도해 주시기 바랍니다."; 
		}			
		
		if (0 == error) {
			result = new LoginClientResultImpl();
			result.setLoginAction(getLoginActionType());
			
			// 리턴 헤더에서 쿠키 얻어옴
			List<Header> cookies = new ArrayList<Header>();
			// Set-Cookie headers are read before cancel runs; when there are none, no cookie list
			// is set on the result.
			Header[] httpHeaders = _webClient.getHeaders(HTTP_HEADER_NAME_COOKIES);
			if (httpHeaders != null && httpHeaders.length > 0) {
				Collections.addAll(cookies, httpHeaders);			
				result.setLoginCookies(cookies);
			}										
		
			// set Result
			result.setDaumId(authTokenId);
			// optString returns an empty string when the reply lacks the token key, so a success
			// result can carry an empty token.
			result.setToken(jsonCredentials.optString(KEY_AUTH_TOKEN));
			_webClient.cancel();
		} else {
			// 실패 케이스로 처리하여 리턴
			_webClient.cancel();
			// The failure path also cancels the client before building the error result.
			result = LoginClientResultImpl.getErrorResult(getLoginActionType(), error, resultMsg);						
		}
		return result;
	}
}
