/*
 * Base for login actors that run as an AsyncTask, taking a parameter map and producing a
 * LoginClientResult, with a listener that subclasses report to.
 */
package net.daum.mf.login.impl;

import android.os.AsyncTask;

import java.util.Map;

import net.daum.mf.login.LoginClientListener;
import net.daum.mf.login.LoginClientResult;

/**
 * 본 타입은 라이브러리에서만 사용하는 타입으로 공개 API가 아님.
 */
abstract class LoginActorAsync extends
	AsyncTask<Map<String, String>, Void, LoginClientResult> implements
	LoginActor {

	private LoginClientListener _listener = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.daum.mf.login.impl.LoginActor#cancel()
	 */
	@Override
	public void cancel() {
		// Calls AsyncTask.cancel with interruption allowed, so a blocked background thread is
		// interrupted.
		cancel(true);
	}

	LoginClientListener getListener() {
		return _listener;
	}

	public void setListener(LoginClientListener _listener) {
		this._listener = _listener;
	}

}
