package net.daum.android.air.application;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnService;
import net.daum.android.air.server.WasServer;

/** The replacement server's TLS channels: the device trusting its certificate, and another phone's open chat. */
public final class TestChannels {
    private TestChannels() {
    }

    /** The device trusts the server's certificate, as a user-installed CA would make it, so the app's channels connect. */
    public static void trustServer() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", WasServer.shared().keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", WasServer.STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The private channel of the chat with this user, as the other phone (this session) opens it when the chat opens there. */
    public static Socket openChat(String cookie, String with) throws Exception {
        String[] cid = MessageDao.getChannelId(cookie, with).getChannelId().split("[:/]");
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, DaumOnService.DaumOnTrustCerts, null);
        Socket s = tls.getSocketFactory().createSocket(cid[0], Integer.parseInt(cid[1]));
        s.setSoTimeout(30000);
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("USER " + cid[2] + "\r\n");
        out.flush();
        return s;
    }
}
