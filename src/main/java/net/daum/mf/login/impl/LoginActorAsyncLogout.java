/*
 * Runs LoginActorLogout.doLogout in the background with the stored context, the service name and
 * the current login cookies. It then reports success or failure to the listener on the UI thread.
 */
package net.daum.mf.login.impl;

import android.content.Context;

import java.util.Map;

import net.daum.mf.login.LoginClientResult;
import net.daum.mf.login.LoginCookieUtils;

/**
 * 本 타입은 라이브러리에서만 사용하는 타입으로 공개 API가 아님.
 */
class LoginActorAsyncLogout extends LoginActorAsync {
	private int errorCode = 0;
	private String errorMessage;
	private LoginWebClient _client;
	private Context _context;
	private String _serviceName;

	public LoginActorAsyncLogout(Context _context, String _serviceName) {
		this._context = _context;
		this._serviceName = _serviceName;
	}

	@Override
	public int getLoginActionType() {

		// Action type 1 marks logout.
		return 1;
	}

	@Override
	protected LoginClientResult doInBackground(Map<String, String>... params) {
		LoginActorLogout logoutActor = new LoginActorLogout();
		return logoutActor.doLogout(_context, _serviceName, LoginCookieUtils.getLoginCookies());
	}

	@Override
	protected void onCancelled() {
		if (_client != null) {
			_client.cancel();
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(LoginClientResult result) {
		if (getListener() != null) {
			// Same rule as login: error code 0 is success, and any other code is a failure tagged
			// with action 1.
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
