/*
 * HTTP client whose connection reuse policy keeps a connection alive only when the response
 * explicitly asks for it. keepAlive rejects a connection that is already closed, a body of unknown
 * length that is not chunked or is sent over HTTP/1.0, and any Close token. Beyond that, it
 * requires a Keep-Alive token in the Connection header, or in Proxy-Connection when no Connection
 * header exists.
 */
package net.daum.mf.common.net;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.ProtocolVersion;
import org.apache.http.TokenIterator;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class DaumAppHttpClient extends DefaultHttpClient {

	@Override
	protected ConnectionReuseStrategy createConnectionReuseStrategy() {
		return new DaumAppConnectionReuseStrategy();
	}
	
	private static class DaumAppConnectionReuseStrategy extends DefaultConnectionReuseStrategy {

		@Override
		public boolean keepAlive(final HttpResponse response, final HttpContext context) {
			if (response == null) {
				throw new IllegalArgumentException("HTTP response may not be null.");
			} else if (context == null) {
				throw new IllegalArgumentException("HTTP context may not be null.");
			}

			HttpConnection connection = (HttpConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION);
			if ((connection != null) && !connection.isOpen()) {
				return false;
			}

			HttpEntity entity = response.getEntity();
			ProtocolVersion protocolVersion = response.getStatusLine().getProtocolVersion();
			if (entity != null) {
				long contentLengeth = entity.getContentLength();
				// A negative length means the length is unknown, so the body's end can only be
				// found by closing the connection, unless the body is chunked over HTTP/1.1 or
				// later.
				if ((contentLengeth < 0) && (!entity.isChunked() || protocolVersion.lessEquals(HttpVersion.HTTP_1_0))) {
					return false;
				}
			}

			// Check for the "Connection" header.
			HeaderIterator headerIterator = response.headerIterator(HTTP.CONN_DIRECTIVE);
			// Proxy-Connection is consulted only when no Connection header is present at all.
			if (!headerIterator.hasNext()) {
				// Fall back to the "Proxy-Connection" header.
				headerIterator = response.headerIterator("Proxy-Connection");
			}

			// Keep the connection only when "Keep-Alive" is stated explicitly
			if (headerIterator.hasNext()) {
				try {
					TokenIterator tokenIterator = createTokenIterator(headerIterator);
					boolean keepAliveStated = false;

					while (tokenIterator.hasNext()) {
						String token = tokenIterator.nextToken();
						
						// Close wins as soon as it is seen. For example, the tokens "keep-alive,
						// close" still return false.
						if (HTTP.CONN_CLOSE.equalsIgnoreCase(token)) {
							return false;
						} else if (HTTP.CONN_KEEP_ALIVE.equalsIgnoreCase(token)) {
							keepAliveStated = true;
						}
					}

					if (keepAliveStated) {
						return true;
					}
				} catch (ParseException ignore) {
					// An unparseable header value also refuses reuse.
					return false;
				}
			}

			// No such header, or headers naming neither token, means no reuse, unlike the default
			// strategy, which keeps HTTP/1.1 connections open by default.
			return false;
		}

	}

}
