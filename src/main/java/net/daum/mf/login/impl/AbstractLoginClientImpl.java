/*
 * Shared base for the sync and async login clients, holding the context, the service name, the
 * last Daum id and the actor now running. cancel takes the current actor atomically, so only one
 * caller gets to cancel it. The token, login and logout calls build a fresh LoginClientImpl each
 * time and delegate to it.
 */
package net.daum.mf.login.impl;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import net.daum.mf.login.LoginClient;
import net.daum.mf.login.LoginClientResult;

/**
 * 본 타입은 라이브러리에서만 사용하는 타입으로 공개 API가 아님.
 */
abstract class AbstractLoginClientImpl implements LoginClient {

	/**
	 * Holds the running LoginActor or null; subclasses set it when work starts and clear it when
	 * the work ends.
	 */
	AtomicReference<LoginActor> _currentActor = new AtomicReference<LoginActor>();
	Context _context;
	/**
	 * Id passed to the last startLogin; subclasses clear it when that login fails.
	 */
	String _currentDaumId;
	String _serviceName;

	/* (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#cancel()
	 */
	@Override
	public void cancel() {
		// getAndSet(null) fetches and clears in one step, so two concurrent cancels cannot both
		// reach the same actor.
		LoginActor actor = _currentActor.getAndSet(null);
		if (actor == null) {
			return;
		}

		actor.cancel();
	}

	/* (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#getCurrentDaumId()
	 */
	@Override
	public String getCurrentDaumId() {
		return _currentDaumId;
	}

	// The token calls run on the caller's thread, as LoginClientImpl runs them.
	@Override
	public LoginClientResult requestToken(String daumId, String password, boolean simple) throws IOException {
		return new LoginClientImpl(_context, _serviceName).requestToken(daumId, password, simple);
	}

	@Override
	public LoginClientResult deleteToken(String daumId, String authToken) throws IOException {
		return new LoginClientImpl(_context, _serviceName).deleteToken(daumId, authToken);
	}

	@Override
	public LoginClientResult login(String daumId, String authToken) throws IOException {
		return new LoginClientImpl(_context, _serviceName).login(daumId, authToken);
	}

	@Override
	public LoginClientResult logout(String loginCookies) throws IOException {
		return new LoginClientImpl(_context, _serviceName).logout(loginCookies);
	}

}
