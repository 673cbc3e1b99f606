package net.daum.android.air.push.daumon;

import static org.junit.Assert.assertEquals;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;

import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestChannels;

/** The push channel service logs in over TLS, brings a friend's message while the app runs, and obeys a kick. */
@RunWith(RobolectricTestRunner.class)
public class DaumOnServiceTest {

    @Test
    public void friendsMessageArrivesThroughThePushChannel() throws Exception {
        // the device trusts the server's certificate, as a user-installed CA would make it
        TestChannels.trustServer();
        String bobPn = "+8201032000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirPreferenceManager.getInstance().setCountryCode("82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("82", "01032000001", null, null, false, false);
        String code = WasServer.shared().authCode("01032000001");
        auth.registMyPeople(code, "Alice", null, null);
        String me = AirPreferenceManager.getInstance().getPkKey();

        Robolectric.buildService(DaumOnService.class, new Intent("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED"))
                .create().startCommand(0, 1);
        await(() -> AirApplication.getInstance().getDaumOnConnectionStatus() == 1);

        long seq = MessageDao.sendMsg(bobCookie, me + ":1", "over the channel", null, null, null, null, false).first.get(0).getSeq();
        await(() -> AirMessageDao.getInstance().selectBySeq(bob.get("pkKey"), seq) != null);
        AirMessage m = AirMessageDao.getInstance().selectBySeq(bob.get("pkKey"), seq);
        assertEquals("over the channel", m.getContent());

        // the number signed up again on another phone: the server kicks this one, whose pin no longer logs in
        String pn = "8201032000001";
        TestAccounts.signUp(pn, "Alice");
        await(() -> auth.needRegistration());
        assertEquals(1, AirPreferenceManager.getInstance().getForceRegistrationErrorType());
    }
}
