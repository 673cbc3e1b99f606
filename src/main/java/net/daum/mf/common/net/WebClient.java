/*
 * Facade that forwards every call to one AbstractWebClient created by its factory at construction,
 * so requests, timeouts, keep-alive, user agent and response queries all go through that single
 * delegate.
 */
package net.daum.mf.common.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.impl.AbstractWebClient;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class WebClient {

	/**
	 * Protected, so subclasses can use the delegate directly.
	 */
	protected AbstractWebClient webClient;
	
	public WebClient() {
		webClient  = AbstractWebClient.newInstance();		
	}
	
	public void cancel() {
		webClient.cancel();
	}
	
	public int getConnectionTimeout() {
		return webClient.getConnectionTimeout();
	}
	
	public long getContentLength() {
		return webClient.getContentLength();
	}
	
	public String getContentString(final String encoding) {
		return webClient.getContentString(encoding);
	}
	
	
	public Header[] getHeaders(final String headerName) {
		return webClient.getHeaders(headerName);
	}
	
	public int getSocketTimeout() {
		return webClient.getSocketTimeout();
	}
	
	public int getStatusCode() {
		return webClient.getStatusCode();
	}
	
	public InputStream openContentStream() throws IllegalStateException, IOException {
		return webClient.openContentStream();
	}
	
	public boolean requestGet(final String url) throws SSLException {
		// A plain GET is sent as a cookie GET with a null cookie.
		return webClient.requestGetWithCookie(url, null);
	}
	public boolean requestGetWithCookie(final String url, final String cookie) throws SSLException {
		return webClient.requestGetWithCookie(url, cookie);
	}
	
	public boolean requestHead(final String url) throws SSLException {
		return webClient.requestHead(url);
	}
	public boolean requestPost(final String url, final ArrayList<NameValuePair> nameValuePairs) throws SSLException {
		// Likewise, a POST without a cookie passes null as the cookie.
		return webClient.requestPost(url, nameValuePairs, null);
	}
	public boolean requestPost(final String url, final ArrayList<NameValuePair> nameValuePairs, final String cookie) throws SSLException {
		return webClient.requestPost(url, nameValuePairs, cookie);
	}
	
	public void setConnectionTimeout(final int connectionTimeout) {
		webClient.setConnectionTimeout(connectionTimeout);
	}
	
	public void setKeepAlive(final boolean isKeepAlive) {
		webClient.setKeepAlive(isKeepAlive);
	}
	

	public void setSocketTimeout(final int socketTimeout) {
		webClient.setSocketTimeout(socketTimeout);
	}
	
	public void setUserAgent(final String userAgent) {
		webClient.setUserAgent(userAgent);
	}
	
}
