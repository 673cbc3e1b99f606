package net.daum.mf.login;

import java.util.List;

import org.apache.http.Header;

/**
 * Outcome of one login action. Error code 0 means success.
 */
public interface LoginClientResult {

	String getDaumId();

	String getToken();

	List<Header> getLoginCookies();

	int getLoginAction();

	int getErrorCode();

	String getErrorMessage();
}
