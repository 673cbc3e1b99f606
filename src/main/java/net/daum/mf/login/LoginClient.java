/*
 * Declares the portal-account operations a login client offers: getting and deleting a token from
 * an id and password, logging in and out with a token or cookies, cancelling a request, and
 * reading the current id.
 */
package net.daum.mf.login;

import java.io.IOException;

/**
 * Portal-account login client; made by {@link LoginClientManager#newLoginClient()}.
 */
public interface LoginClient {

	LoginClientResult requestToken(String daumId, String password, boolean simple) throws IOException;

	LoginClientResult deleteToken(String daumId, String authToken) throws IOException;

	LoginClientResult login(String daumId, String authToken) throws IOException;

	LoginClientResult logout(String loginCookies) throws IOException;

	LoginClientResult startLogin(String daumId, String authToken) throws IOException;

	LoginClientResult startLogout() throws IOException;

	void cancel();

	String getCurrentDaumId();
}
