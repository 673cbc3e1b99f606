package net.daum.mf.login;

/**
 * Receives the outcome of an asynchronous login action (0 login, 1 logout).
 */
public interface LoginClientListener {

	void authenticationSucceeded(LoginClientResult result);

	void authenticationFailed(int action, int errorCode, String errorMessage);
}
