package net.daum.android.air.push.daumon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.daum.android.air.application.TestWaits.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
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

    /**
     * With the server's quick sending on, a message typed in a chat goes over the push channel and takes its sequence
     * from the channel's answer, without waiting out the 3 s the app gives that answer before sending again over HTTP.
     */
    @Test
    public void messageSentOverThePushChannelTakesItsSequenceFromTheAnswer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestChannels.trustServer();
        String bobPn = "+8201032000012";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirPreferenceManager.getInstance().setCountryCode("82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("82", "01032000011", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("01032000011"), "Carol", null, null);
        String me = AirPreferenceManager.getInstance().getPkKey();
        Robolectric.buildService(DaumOnService.class, new Intent("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED"))
                .create().startCommand(0, 1);
        await(() -> AirApplication.getInstance().getDaumOnConnectionStatus() == 1);

        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), bob.get("pkKey"), bob.get("pkKey"), true, null);
        ActivityController<TalkActivity> chat = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // as the server's "daumOnSwift" setting turns it on; set once the chat is open, as the logins before take the
        // server's "N"
        AirPreferenceManager.getInstance().setUseDaumOnSwift(true);
        ((EditText) chat.get().findViewById(R.id.messageEditBox)).setText("quick hello");
        long sentAt = System.currentTimeMillis();
        chat.get().findViewById(R.id.sendButton).performClick();
        await(() -> sent(bob.get("pkKey"), "quick hello") != null && sent(bob.get("pkKey"), "quick hello").getSeq() > 0);
        long took = System.currentTimeMillis() - sentAt;
        AirMessage m = sent(bob.get("pkKey"), "quick hello");
        // without the channel's answer the app waits 3 s, then sends it again over HTTP
        assertTrue("took " + took + " ms", took < 3000);
        // Bob gets it from the server under that sequence
        Message delivered = MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0)
                .getMessageList().stream().filter(x -> x.getSeq() == m.getSeq().longValue()).findFirst().get();
        assertEquals("quick hello", delivered.getContent());
        assertEquals(me, delivered.getTopic());
        chat.close();
    }

    private static AirMessage sent(String gid, String content) {
        for (AirMessage m : AirMessageDao.getInstance().selectByGid(gid)) {
            if (content.equals(m.getContent())) return m;
        }
        return null;
    }
}
