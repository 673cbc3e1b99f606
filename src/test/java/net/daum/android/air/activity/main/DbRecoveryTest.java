/*
 * Builds a crashed state before launch. The package is signed, a logged-in user has one message
 * waiting from a second account, the crash flag is set, and a directory sits where the message
 * database file should be. SplashActivity is started and polled until it opens a MessagePopup for
 * request code 905 with crash mask 1; the test presses the left button and returns the popup's
 * result. Polling again until the splash starts MainActivity, it then checks three things: the
 * database path is a file, the flag is cleared, and the second account's topic holds the message
 * fetched from the server.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.application.TestAccounts;

/**
 * A crash flag left by an earlier run makes the splash check the database files, rebuild a damaged one and
 * fetch the last messages again.
 */
@RunWith(RobolectricTestRunner.class)
public class DbRecoveryTest {

    @Test
    public void damagedMessageDatabaseIsRebuiltBeforeTheMigration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // an installed app is signed; the crash report reads the signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a") };
        // a signed-up user whose last messages are on the server
        HashMap<String, String> bob = TestAccounts.signUp("+8201034000002", "Bob");
        // The second account logs in on its own to get the cookie it sends with.
        String bobCookie = AuthDao.login("+8201034000002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        // Requesting and registering this number makes it the logged-in user whose pk key
        // addresses the message.
        auth.requestAuthNumber(null, "+8201034000001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201034000001"), "Alice", null, null);
        assertTrue(auth.login());
        String me = AirPreferenceManager.getInstance().getPkKey();
        // The message is sent before the crash flag is set, so its only copy is on the server and
        // the rebuilt database has to fetch it.
        MessageDao.sendMsg(bobCookie, me + ":1", "still here?", null, null, null, null, false);
        AirPreferenceManager.getInstance().setCrashLogDbFileCrashFlag(true);
        // a message database that cannot be opened (a folder in its place)
        assertTrue(app.getDatabasePath("MFKJHUDISW").mkdirs());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.IntentForResult alert = null;
        // Polls up to 600 rounds of 20 ms, about 12 seconds. It idles the main looper each round
        // so posted results reach the splash.
        for (int i = 0; i < 600 && alert == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            alert = shadowOf(splash).getNextStartedActivityForResult();
        }
        assertNotNull(alert);
        assertEquals(905, alert.requestCode);
        assertEquals(1, alert.intent.getIntExtra("DB_CRASH_MASK", 0));

        // The alert was also queued as a plain started activity; taking it off here keeps the
        // later poll from reading it as the hand-over.
        shadowOf(splash).getNextStartedActivity();
        MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, alert.intent).setup().get();
        popup.findViewById(R.id.messagePopup_leftButton).performClick();
        shadowOf(splash).receiveResult(alert.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Intent next = null;
        // Up to 1500 rounds, each sleeping 20 ms and advancing the looper clock 100 ms, leaving
        // time for the rebuild and the message fetch.
        for (int i = 0; i < 1500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A regular file now stands where the directory was, so the damaged database was replaced.
        assertTrue(app.getDatabasePath("MFKJHUDISW").isFile());
        assertFalse(AirPreferenceManager.getInstance().getCrashLogDbFileCrashFlag());
        // the rebuilt chat holds the last messages again
        assertEquals("still here?", AirTopicDao.getInstance().selectByGid(bob.get("pkKey")).getLastChatMessage());
    }
}
