/*
 * Implements LoginClient by creating a new actor for each operation and passing it the stored
 * timeouts. Each actor is stored in _currentActor so cancel() can reach it, runs synchronously,
 * and the reference is cleared afterwards. Parameters travel to actors in a string map keyed
 * "service", "id", "authtoken", "pw" or "simplelogin". Timeouts set by setNetworkTimeout affect
 * only actors created after that call.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.daum.mf.login.LoginClient;
import net.daum.mf.login.LoginClientResult;
import net.daum.mf.login.LoginCookieUtils;

public class LoginClientImpl implements LoginClient {	
	private static final String TAG = LoginClientImpl.class.getSimpleName();			
			
	Context _context;
		
	String _currentDaumId;
	String _serviceName;
	/**
	 * An AtomicReference lets cancel() on another thread reach the actor that is currently
	 * running.
	 */
	AtomicReference<LoginActor> _currentActor = new AtomicReference<LoginActor>();
	
	private int _connectionTimeout;
	private int _socketTimeout;
	
	
	
	public LoginClientImpl(Context context, String serviceName) {
		this._context = context;
		this._serviceName = serviceName;
	}	
	
	/**
	 * 현재 수행중인 login 작업을 cancel한다.
	 */
	@Override
	public void cancel() {		
		// getAndSet(null) hands the actor to a single caller, so concurrent cancel() calls cancel
		// it at most once.
		LoginActor actor = _currentActor.getAndSet(null);
		if(actor != null) {
			actor.cancel();
		}
	}
	
	@Override
	public LoginClientResult deleteToken(String daumId, String authToken) throws IOException {
		LoginActorDeleteToken actorDelete = new LoginActorDeleteToken();
		actorDelete.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(actorDelete);
		Map<String, String> param = new HashMap<String, String>();
		param.put("service", _serviceName);
		param.put("id", daumId);
		param.put("authtoken", authToken);
		LoginClientResult result = actorDelete.doDeleteToken(_context, param);
		_currentActor.set(null);
		return result;
	}
	
	@Override
	public String getCurrentDaumId() {
		// Only startLogin updates this value; login() leaves it unchanged.
		return _currentDaumId;
	}

	@Override
	public LoginClientResult login(String daumId, String authToken) throws IOException {
		LoginActorLogin actorLogin = new LoginActorLogin();
		actorLogin.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(actorLogin);
		Map<String, String> param = new HashMap<String, String>();
		param.put("service", _serviceName);
		param.put("id", daumId);
		param.put("authtoken", authToken);
		LoginClientResult result = actorLogin.doLogin(_context, param);
		_currentActor.set(null);
		return result;
	}	
	
	@Override
	public LoginClientResult logout(String loginCookies) throws IOException {
		LoginActorLogout actorLogout = new LoginActorLogout();
		actorLogout.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(actorLogout);			
		LoginClientResult result = actorLogout.doLogout(_context, _serviceName, loginCookies);
		_currentActor.set(null);
		return result;
	}
	
	@Override
	public LoginClientResult requestToken(String daumId, String password, boolean simple) throws IOException {
		LoginActorGetToken actorToken = new LoginActorGetToken();
		actorToken.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(actorToken);
		Map<String, String> param = new HashMap<String, String>();
		param.put("id", daumId);
		param.put("pw", password);
		param.put("service", _serviceName);
		// The boolean is sent as the string "true" or "false".
		param.put("simplelogin", simple ? "true" : "false");
		LoginClientResult result = actorToken.doGetToken(_context, param);
		_currentActor.set(null);
		return result;
	}

	/**
	 * Values of zero or less make the login and logout actors keep their client's default
	 * timeouts.
	 */
	public void setNetworkTimeout(int connectionTimeout, int socketTimeout) {
		this._connectionTimeout = connectionTimeout;
		this._socketTimeout = socketTimeout;
	}
	
	/**
	 * Stores the given Daum id as the current one and logs in with the auth token.
	 * @param daumId
	 * @param authToken
	 * @return
	 * @throws IOException
	 */
	public LoginClientResult startLogin(String daumId, String authToken) throws IOException {		
		LoginClientResult ret = null;
		
		// Empty input returns code 3 before the current id is changed.
		if (TextUtils.isEmpty(daumId) || TextUtils.isEmpty(authToken)) {
			ret = LoginClientResultImpl.getErrorResult(
					0, 
					3, 
					"\uc544\uc774\ub514 \ud639\uc740 \ud328\uc2a4\uc6cc\ub4dc\uac00 \uc815\ud655\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \ud655\uc778 \ud6c4 \ub2e4\uc2dc \ub85c\uadf8\uc778 \ud574\uc8fc\uc138\uc694.");
			return ret;
		}
		
		// The id is recorded before the network call, so it stays set even if the login fails.
		_currentDaumId = daumId;
		
		Map<String,String> param = new HashMap<String, String>();
		param.put("id", daumId);
		param.put("authtoken", authToken);
		param.put("service", _serviceName);
		
		LoginActorLogin actorLogin = new LoginActorLogin();
		actorLogin.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(actorLogin);
		ret = actorLogin.doLogin(_context, param);
		_currentActor.set(null);
		return ret;
	}	
	
	/**
	 * 다음 전체의 로그아웃을 요청한다.
	 * @return
	 */
	public LoginClientResult startLogout() throws IOException {
		LoginClientResult ret = null;
				
		// Cookies from LoginCookieUtils are sent with the logout request.
		final String dummyCookie = LoginCookieUtils.getLoginCookies();
								
		LoginActorLogout logoutActor = new LoginActorLogout();
		logoutActor.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		_currentActor.set(logoutActor);
		ret = logoutActor.doLogout(_context, _serviceName, dummyCookie);
		_currentActor.set(null);
		
		return ret;
	}
	
}
