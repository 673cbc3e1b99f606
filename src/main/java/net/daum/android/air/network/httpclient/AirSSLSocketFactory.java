/*
 * Opens TLS connections for an Apache HttpClient scheme. connectSocket uses the given socket or a
 * new one from createSocket, binds it locally if asked, and connects with the connection timeout
 * from the params. It then sets the read timeout and completes the handshake before checking the
 * host name against the session.
 */
package net.daum.android.air.network.httpclient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https scheme of AirHttpClient: TLS sockets from the platform's default trust store, with the
 * platform's host name check.
 */
public class AirSSLSocketFactory implements SocketFactory {

    private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        // A local bind happens only when a local address or a positive port is given. A negative
        // port becomes 0, which lets the system choose one, and a null address binds the wildcard
        // address.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // The handshake must finish before the check, since the verifier reads the peer's
        // certificates from the session.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            // The socket is closed before throwing, so a rejected connection is not left open.
            socket.close();
            throw new SSLException("Host name mismatch: " + host);
        }
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket && !sock.isClosed();
    }
}
