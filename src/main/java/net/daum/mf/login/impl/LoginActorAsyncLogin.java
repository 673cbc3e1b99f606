/*
 * Runs LoginActorLogin.doLogin on the AsyncTask background thread with the first parameter map.
 * The result is then reported to the listener on the UI thread.
 */
package net.daum.mf.login.impl;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import net.daum.mf.login.LoginClientResult;

/**
 * 本 타입은 라이브러리에서만 사용하는 타입으로 공개 API가 아님.
 */
class LoginActorAsyncLogin extends LoginActorAsync {
	private Context _context = null;
	private LoginActorLogin _loginActor = null;

	public LoginActorAsyncLogin(Context _context) {
		this._context = _context;
	}

	@Override
	public int getLoginActionType() {
		// Action type 0 marks login; LoginClientImplAsync clears the stored id on failures with
		// this type.
		return 0;
	}

	@Override
	protected LoginClientResult doInBackground(Map<String, String>... params) {
		// Kept in a field so onCancelled can cancel the login in progress.
		_loginActor = new LoginActorLogin();
		try {
			return _loginActor.doLogin(_context, params[0]);
		} catch (IOException e) {
			// An IOException becomes an error result with code 5 and the exception's message
			// instead of propagating.
			return LoginClientResultImpl.getErrorResult(getLoginActionType(), 5, e.getMessage());
		}
	}

	@Override
	protected void onCancelled() {
		if (_loginActor != null) {
			_loginActor.cancel();
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(LoginClientResult result) {
		if (getListener() != null) {
			// Error code 0 means success; any other code goes to authenticationFailed with that
			// code and message.
			if (result.getErrorCode() == 0) {
				getListener().authenticationSucceeded(result);
			} else {
				getListener().authenticationFailed(getLoginActionType(),
						result.getErrorCode(), result.getErrorMessage());
			}
		}
		super.onPostExecute(result);
	}

}
