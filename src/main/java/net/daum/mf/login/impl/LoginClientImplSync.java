/*
 * Synchronous login client that runs LoginActorLogin or LoginActorLogout on the calling thread and
 * returns their result. While the call runs, _currentActor holds the actor so that cancel from
 * another thread can reach it. It is cleared once the call returns.
 */
package net.daum.mf.login.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.daum.mf.login.LoginClientResult;
import net.daum.mf.login.LoginCookieUtils;

/**
 * 
 * 동기형 {@link LoginClient}
 * 
 *
 */
public class LoginClientImplSync extends AbstractLoginClientImpl {

	public LoginClientImplSync(Context _context, String _serviceName) {
		this._context = _context;
		this._serviceName = _serviceName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.daum.mf.login.LoginClient#startLogin(java.lang.String, java.lang.String)
	 */
	@Override
	public LoginClientResult startLogin(String id, String pw) throws IOException {
		LoginClientResult result = null;

		// Both id and password must be non-empty; otherwise no request is made and an error result
		// with action 0 and code 3 is returned.
		if (TextUtils.isEmpty(id) == false && TextUtils.isEmpty(pw) == false) {
			// Stored before the outcome and cleared again when doLogin reports a failure, as
			// LoginClientImplAsync.authenticationFailed does.
			_currentDaumId = id;

			Map<String, String> params = new HashMap<String, String>();
			params.put("id", id);
			params.put("pw", pw);
			params.put("service", _serviceName);

			LoginActorLogin loginActor = new LoginActorLogin();
			// Set before the blocking doLogin call so cancel can reach this actor while it runs.
			_currentActor.set(loginActor);
			result = loginActor.doLogin(_context, params);
			// Cleared after the call so a later cancel finds nothing to cancel.
			_currentActor.set(null);
			if (result.getErrorCode() != 0) {
				_currentDaumId = null;
			}
		} else {
			result = LoginClientResultImpl
					.getErrorResult(
							0,
							3,
							"\u00cf\u00ef\u00d1\u00cf\u00f9\u00a5\u00ce\u00ee\u00ee \u00cc\u00f2\u03c0\u00cf\u00f9\u00c4 \u00cc\u00e5\u00ae\u00cf\u00e4\u00a7\u00cf\u00f5\u00e5\u00ce\u00ec\u00fa\u00cd\u221e\u00c4 \u00cf\u2020\u00ef\u00cc\u00f4\u00ef\u00cc\u00ef\u00f2\u00cf\u00df\u00c4 \u00cf\u00ef\u00e4\u00cf\u00e4\u00b5\u00ce\u00e3\u00e0\u00ce\u00e3\u00a7. \u00cc\u00f4\u00ef\u00cf\u00f9\u220f \u00cc\u00f5\u00d1 \u00ce\u00e3\u00a7\u00cf\u00e3\u00fa \u00ce\u00b0\u00fa\u00cd\u2211\u220f\u00cf\u00f9\u220f \u00cc\u00ef\u00a5\u00cf\u00a3\u00ba\u00cf\u00d1\u220f\u00cf\u00f6\u00ee.");
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.daum.mf.login.LoginClient#startLogout()
	 */
	@Override
	public LoginClientResult startLogout() {
		LoginActorLogout logoutActor = new LoginActorLogout();
		_currentActor.set(logoutActor);
		// Logout sends the current login cookies from LoginCookieUtils and returns the actor's
		// result unchanged.
		LoginClientResult result = logoutActor.doLogout(_context, _serviceName, LoginCookieUtils.getLoginCookies());
		_currentActor.set(null);
		return result;
	}

}
