/*
 * Wraps a WebClient that requestPost creates anew for each request. An empty URL skips the request
 * and returns false. Before any request, getHeaders returns an empty array, getStatusCode returns
 * -1 and cancel() does nothing.
 */
package net.daum.mf.login.impl;

import android.text.TextUtils;

import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.WebClient;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

class LoginWebClient {
	private WebClient client;

	protected boolean requestPost(String url, String userAgent, String cookie, ArrayList<NameValuePair> param) throws SSLException {
		boolean result = false;

		if ( !TextUtils.isEmpty(url)) {
			client = new WebClient();
			client.setUserAgent(userAgent);			
			result = client.requestPost(url, param, cookie);
		}
		
		return result;
	}

	public void cancel() {
		if (null != client) {
			client.cancel();
		}
	}

	public Header[] getHeaders( String cookieKey ) {
		return null != client ? client.getHeaders(cookieKey) : new Header[0];	
	}

	public int getStatusCode() {
		return null != client ? client.getStatusCode() : -1;	
	}
}
