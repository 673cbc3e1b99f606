/*
 * Asynchronous login client that runs one login or logout at a time as an AsyncTask and acts as
 * that task's listener. startLogin and startLogout refuse to start while _currentActor is set, and
 * report error code 1 to the caller's listener instead. Otherwise they store the new task,
 * register this object as its listener and execute it. The callbacks clear the current actor
 * before forwarding the outcome, so the next request can start.
 */
package net.daum.mf.login.impl;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.daum.mf.login.LoginClientListener;
import net.daum.mf.login.LoginClientResult;

/**
 * 비동기형 {@link LoginClient}
 */
public class LoginClientImplAsync extends AbstractLoginClientImpl implements LoginClientListener {
	/**
	 * Wraps the caller's listener; it may be null, and then outcomes are not forwarded.
	 */
	private AtomicReference<LoginClientListener> _listener;

	public LoginClientImplAsync(LoginClientListener _listener, Context _context, String _serviceName) {
		this._listener = new AtomicReference<LoginClientListener>(_listener);
		this._currentActor = new AtomicReference<LoginActor>();
		this._context = _context;
		this._serviceName = _serviceName;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.daum.mf.login.LoginClientListener#authenticationFailed(int, int,
	 * java.lang.String)
	 */
	@Override
	public void authenticationFailed(int action, int errorCode, String errorMessage) {
		// A failed login (action 0) clears the id stored when it started.
		if (action == 0) {
			_currentDaumId = null;
		}
		// A failure that arrives when no actor is current is dropped, not forwarded.
		if (_currentActor.get() == null) {
			return;
		}
		_currentActor.set(null);
		if (_listener.get() != null) {
			_listener.get().authenticationFailed(action, errorCode, errorMessage);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.daum.mf.login.LoginClientListener#authenticationSucceeded(net.daum
	 * .mf.login.LoginClientResult)
	 */
	@Override
	public void authenticationSucceeded(LoginClientResult result) {

		// Clears the actor so a new request can start, then forwards the result.
		_currentActor.set(null);
		if (_listener.get() != null) {
			_listener.get().authenticationSucceeded(result);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.daum.mf.login.LoginClient#startLogin(java.lang.String, java.lang.String)
	 */
	@Override
	public LoginClientResult startLogin(String id, String pw) {
		// While a task is current, nothing starts and the caller's listener gets a failure with
		// action 0 and code 1.
		if (_currentActor.get() != null) {
			if (_listener.get() != null) {
				_listener.get().authenticationFailed(
						0,
						1,
						"\u00cf\u00f9\u00a5\u00ce\u00d8\u220f \u00ce\u00b0\u00fa\u00cd\u2211\u220f\u00cf\u00f9\u220f \u00cf\u00e3\u00fa\u00ce\u00e8\u00d1 \u00cf\u00a7\u00eb\u00cf\u00fb\u00d6\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7.");
			}
		} else {
			LoginActorAsyncLogin task = new LoginActorAsyncLogin(_context);
			_currentActor.set(task);
			// The id is recorded before the outcome is known; authenticationFailed clears it if
			// the login fails.
			_currentDaumId = id;
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", id);
			params.put("pw", pw);
			params.put("service", _serviceName);
			// This object, not the caller's listener, receives the task's outcome, so it can clear
			// the actor before forwarding.
			task.setListener(this);
			task.execute(params);
		}
		// Always returns null; the outcome arrives only through the listener.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.daum.mf.login.LoginClient#startLogout()
	 */
	@Override
	public LoginClientResult startLogout() {
		if (_currentActor.get() != null) {
			if (_listener.get() != null) {
				_listener
						.get()
						.authenticationFailed(
								1,
								1,
								"\u00cf\u00f9\u00a5\u00ce\u00d8\u220f \u00ce\u00b0\u00fa\u00cd\u2211\u220f\u00cf\u00ef\u00d1\u00cf\u00f5\u00c9 \u00cf\u00e3\u00fa\u00ce\u00e8\u00d1 \u00cf\u00a7\u00eb\u00cf\u00fb\u00d6\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7.");
			}
		} else {
			LoginActorAsyncLogout task = new LoginActorAsyncLogout(_context, _serviceName);
			_currentActor.set(task);
			task.setListener(this);
			// Executed with no parameters because the logout task reads the cookies itself.
			task.execute();
		}
		return null;
	}

}
