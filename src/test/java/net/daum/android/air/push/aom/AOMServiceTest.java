/*
 * Exercises the carrier push service by handing its intents straight to AOMService after an
 * account has been signed up against the shared WasServer and logged in through AirAuthManager. A
 * REGISTRATION intent carries a token or an unregister flag, and a MESSAGE intent carries a JSON
 * payload. Each test then checks the results that are left behind: the stored token,
 * AirPushManager's primary state after the next login, messages stored in AirMessageDao, alarms
 * scheduled with the AlarmManager, and the registration flag. The token only takes effect through
 * a login made after it arrives, so every token check is followed by another login.
 */
package net.daum.android.air.push.aom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.push.daumon.DaumOnLaunchReceiver;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Carrier (AOM) push: token registration, polling for missed messages while it is primary, hidden commands. */
@RunWith(RobolectricTestRunner.class)
public class AOMServiceTest {

    /**
     * Builds and creates the service, then calls onHandleIntent on the test thread, so the intent
     * has been fully handled when this returns.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildService(AOMService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void aomTokenMakesItPrimaryAndMissedMessagesArePolled() throws Exception {
        // Bob is a second account that sends to Alice, and his cookie from login authenticates the
        // send.
        String bobPn = "+8201036000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        // Alice is registered on this device by requesting an auth number and then reading the
        // code back from WasServer.
        auth.requestAuthNumber("+82", "01036000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01036000001"), "Alice", null, null);
        assertTrue(auth.login());
        // No token has arrived yet, so the primary channel is not fully active.
        assertFalse(AirPushManager.isPrimaryFullyActivated());

        // the carrier's push client hands over a token: uploaded, and from the next login the channel runs in half mode
        deliver(new Intent("com.skt.aom.intent.receive.REGISTRATION").putExtra("token", "aom-token".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(prefs.getAOMToken());
        // A login after the token arrives is what turns on the primary channel.
        assertTrue(auth.login());
        assertTrue(AirPushManager.isPrimaryFullyActivated());

        // in the background with no channel listening, the missed-push alarm pulls what came meanwhile and comes again
        long seq = MessageDao.sendMsg(bobCookie, prefs.getPkKey() + ":1", "while away", null, null, null, null, false).first.get(0).getSeq();
        new DaumOnLaunchReceiver().onReceive(AirApplication.getInstance(), new Intent("net.daum.air.HANDLE_MISSED_PUSH_MESSAGES"));
        // The pull runs asynchronously, so the test polls until Bob's chat holds that sequence.
        await(() -> AirMessageDao.getInstance().selectBySeq(bob.get("pkKey"), seq) != null);
        assertEquals("while away", AirMessageDao.getInstance().selectBySeq(bob.get("pkKey"), seq).getContent());
        AlarmManager alarms = (AlarmManager) AirApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The alarm rescheduled next carries the same action, which keeps the pull repeating.
        assertEquals("net.daum.air.HANDLE_MISSED_PUSH_MESSAGES",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void tokenRegisteredAgainAfterUnregistrationIsUploadedAgain() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01036000004", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01036000004"), "Dave", null, null);
        assertTrue(auth.login());
        Intent registered = new Intent("com.skt.aom.intent.receive.REGISTRATION").putExtra("token", "aom-token".getBytes(StandardCharsets.UTF_8));
        deliver(registered);

        // the carrier's client unregisters, which empties the token on the server, then hands over the same token again
        deliver(new Intent("com.skt.aom.intent.receive.REGISTRATION").putExtra("unregister", "unregistered"));
        // The same Intent object is delivered again, so the token is identical to the first one.
        deliver(registered);
        assertNotNull(prefs.getAOMToken());
        assertTrue(auth.login());
        assertTrue(AirPushManager.isPrimaryFullyActivated());
    }

    @Test
    public void hiddenCommandInAPushIsRun() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01036000003", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01036000003"), "Carol", null, null);
        // The account is freshly registered, so no re-registration is pending before the push
        // arrives.
        assertFalse(auth.needRegistration());

        // The payload is JSON carrying a cmd field, and after it is handled needRegistration turns
        // true.
        deliver(new Intent("com.skt.aom.intent.receive.MESSAGE")
                .putExtra("message", "{\"h\":\"y\",\"cmd\":\"forceRegistration\",\"seq\":\"7\"}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(auth.needRegistration());
    }
}
