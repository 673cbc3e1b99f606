/*
 * Declares the request operations, namely GET with a cookie, HEAD and form POST, each returning
 * true once a response has arrived. It also declares getters for that response and setters for
 * timeouts, keep-alive and user agent. newInstance always returns an HttpClientWebClient, so
 * callers depend only on this abstract type.
 */
package net.daum.mf.common.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

/**
 * The HTTP client behind WebClient. newInstance() picks the implementation.
 */
public abstract class AbstractWebClient {

	public static AbstractWebClient newInstance() {
		return new HttpClientWebClient();
	}

	public abstract void cancel();

	public abstract int getConnectionTimeout();

	public abstract long getContentLength();

	public abstract String getContentString(String encoding);

	public abstract Header[] getHeaders(String headerName);

	public abstract int getSocketTimeout();

	public abstract int getStatusCode();

	public abstract InputStream openContentStream() throws IllegalStateException, IOException;

	/**
	 * SSL failures are thrown separately, so callers can tell them apart from a plain false.
	 */
	public abstract boolean requestGetWithCookie(String url, String cookie) throws SSLException;

	public abstract boolean requestHead(String url) throws SSLException;

	public abstract boolean requestPost(String url, ArrayList<NameValuePair> nameValuePairs, String cookie) throws SSLException;

	public abstract void setConnectionTimeout(int connectionTimeout);

	public abstract void setKeepAlive(boolean isKeepAlive);

	public abstract void setSocketTimeout(int socketTimeout);

	public abstract void setUserAgent(String userAgent);
}
