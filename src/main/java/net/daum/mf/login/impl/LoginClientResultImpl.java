/*
 * Mutable result shared by the actors. getErrorResult builds failures, while successes use the
 * no-arg constructor plus setters, leaving error code 0 and a null message. Any field that is
 * never set reads as null.
 */
package net.daum.mf.login.impl;

import java.util.ArrayList;
import java.util.List;

import net.daum.mf.login.LoginClientResult;

import org.apache.http.Header;

/**
 * LoginActor가 사용하는 결과용 객체.
 */
class LoginClientResultImpl implements LoginClientResult {
	
	private String _daumId;
	private int _errorCode;
	private String _errorMessage;
	private int _loginAction;
	private List<Header> _loginCookies;	
	private String _token;
	
		
	/**
	 * Leaves the id, token and cookies null, so callers should tell error results apart by their
	 * error code.
	 */
	public static LoginClientResultImpl getErrorResult(int loginAction, int errorCode, String errorMessage) {
		LoginClientResultImpl instance = new LoginClientResultImpl();
		instance._loginAction = loginAction;
		instance._errorCode	= errorCode;
		instance._errorMessage = errorMessage;		
		return instance;
	}
		
	
	@Override
	public String getDaumId() {
		return _daumId;
	}
	
	@Override
	public int getErrorCode() {
		return _errorCode;
	}
	
	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}
	
	@Override
	public int getLoginAction() {
		return _loginAction;
	}
	
	@Override
	public List<org.apache.http.Header> getLoginCookies() {
		return _loginCookies;
	}
	
	@Override
	public String getToken() {
		return _token;
	}

	public void setDaumId(String daumId) {
		_daumId = daumId;
	}
	
	void setLoginAction(int loginAction) {
		_loginAction = loginAction;
	}
	
	void setLoginCookies(List<org.apache.http.Header> loginCookies) {
		_loginCookies = loginCookies;
	}	
	
	public void setToken(String token) {
		_token = token;
	}		
}
