package net.daum.mf.login.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import net.daum.mf.login.LoginClient;

/**
 * 본 타입은 라이브러리에서만 사용하는 타입으로 공개 API가 아님.
 */
abstract class AbstractLoginClientImpl implements LoginClient {

	/**
	 * Holds the running actor. Non-null means a request is in progress, and the async client
	 * refuses a second request while it is set.
	 */
	AtomicReference<LoginActor> _currentActor = new AtomicReference<LoginActor>();
	Context _context;
	String _currentDaumId;
	String _serviceName;

	/* (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#cancel()
	 */
	@Override
	public void cancel() {
		if (_currentActor.get() == null) {
			return;
		}
		LoginActor actor = _currentActor.get();
		// Cleared before cancelling. A failure reported afterwards is then dropped by
		// LoginClientImplAsync.authenticationFailed.
		_currentActor.set(null);

		actor.cancel();
	}

	/* (non-Javadoc)
	 * @see net.daum.mf.login.LoginClient#getCurrentDaumId()
	 */
	@Override
	public String getCurrentDaumId() {
		return _currentDaumId;
	}

}
