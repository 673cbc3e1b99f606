/*
 * Runs GET, HEAD and form POST requests on one DaumAppHttpClient. Every request passes through
 * execute(), which adds the cookie and the optional Connection header, remembers the request for
 * cancel() and stores the response. The getters read that stored response, so they answer for the
 * latest request only. With no response they return -1, null or an empty array, or throw
 * IllegalStateException. Timeouts and the user agent live in the client's params and apply to
 * later requests.
 */
package net.daum.mf.common.net.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import net.daum.mf.common.net.DaumAppHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * AbstractWebClient over DaumAppHttpClient. One request at a time; the last response is kept for the getters.
 */
class HttpClientWebClient extends AbstractWebClient {

	private static final Log log = LogFactory.getLog(HttpClientWebClient.class);

	private final DaumAppHttpClient client = new DaumAppHttpClient();
	/**
	 * Kept so cancel() can abort the latest request.
	 */
	private HttpRequestBase request;
	private HttpResponse response;
	private boolean keepAlive = true;

	private boolean execute(HttpRequestBase newRequest, String cookie) throws SSLException {
		if (cookie != null) {
			newRequest.setHeader("Cookie", cookie);
		}
		// With keep-alive off, Connection: close asks the server to end the connection after this
		// response.
		if (!keepAlive) {
			newRequest.setHeader("Connection", "close");
		}
		// Stored before executing, so cancel() can reach a request that is still running.
		request = newRequest;
		try {
			response = client.execute(newRequest);
			return true;
		} catch (SSLException e) {
			throw e;
		} catch (IOException e) {
			log.error(null, e);
			// Clearing the response keeps the getters from reporting the previous request's reply.
			response = null;
			return false;
		}
	}

	@Override
	public void cancel() {
		if (request != null) {
			request.abort();
		}
	}

	@Override
	public int getConnectionTimeout() {
		return HttpConnectionParams.getConnectionTimeout(client.getParams());
	}

	@Override
	public long getContentLength() {
		// -1 means unknown length, matching the negative value HttpEntity reports when the length
		// is not known.
		return response == null || response.getEntity() == null ? -1 : response.getEntity().getContentLength();
	}

	@Override
	public String getContentString(String encoding) {
		try {
			// Reads the whole body as text; the given encoding applies only when the response
			// names no charset.
			return response == null || response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), encoding);
		} catch (IOException e) {
			log.error(null, e);
			return null;
		}
	}

	@Override
	public Header[] getHeaders(String headerName) {
		return response == null ? new Header[0] : response.getHeaders(headerName);
	}

	@Override
	public int getSocketTimeout() {
		return HttpConnectionParams.getSoTimeout(client.getParams());
	}

	@Override
	public int getStatusCode() {
		return response == null ? -1 : response.getStatusLine().getStatusCode();
	}

	@Override
	public InputStream openContentStream() throws IllegalStateException, IOException {
		if (response == null || response.getEntity() == null) {
			throw new IllegalStateException("no response");
		}
		return response.getEntity().getContent();
	}

	@Override
	public boolean requestGetWithCookie(String url, String cookie) throws SSLException {
		return execute(new HttpGet(url), cookie);
	}

	@Override
	public boolean requestHead(String url) throws SSLException {
		return execute(new HttpHead(url), null);
	}

	@Override
	public boolean requestPost(String url, ArrayList<NameValuePair> nameValuePairs, String cookie) throws SSLException {
		HttpPost post = new HttpPost(url);
		try {
			// Fields are URL-encoded in UTF-8. If encoding fails, nothing is sent and false is
			// returned.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (IOException e) {
			log.error(null, e);
			return false;
		}
		return execute(post, cookie);
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		// Set in the shared client params, so it applies to every later request of this client.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), connectionTimeout);
	}

	@Override
	public void setKeepAlive(boolean isKeepAlive) {
		keepAlive = isKeepAlive;
	}

	@Override
	public void setSocketTimeout(int socketTimeout) {
		HttpConnectionParams.setSoTimeout(client.getParams(), socketTimeout);
	}

	@Override
	public void setUserAgent(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
	}
}
