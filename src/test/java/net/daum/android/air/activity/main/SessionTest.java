/*
 * Tests login after registration and a server-forced return to registration, using MainActivity
 * started through main, which also reports it as the top running task. The first test clears the
 * phone-auth preferences so MainActivity starts PhoneActivity. It then registers a number and
 * returns result code 2, expecting a cookie, a channel id, the stored profile name and visible
 * tabs. The second test logs a user in and takes MainActivity's FORCE_REGISTRATION receiver off
 * the application. It signs the same number up again so the old cookie fails, waits for the
 * broadcast, and delivers it with the activity as context. It expects a restart into registration
 * with the tabs hidden.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.air.activity.register.PhoneActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Log in after registration, and a server-forced re-registration. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Incremented before each use, so registrations in one run get distinct numbers; the first
     * call in the first test appends 1, giving "01088800001".
     */
    private static int numbers;

    /** Signs up the number on this phone the way the registration screens do. */
    private static void register(String local) throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", local, null, auth.getDeviceId(), false, false);
        // The auth code is looked up on the shared test server for the number just requested.
        String key = WasServer.shared().authCode(local);
        // register does not log in; the first test leaves that to MainActivity's result handling,
        // the second calls login itself.
        auth.registMyPeople(key, "Alice", null, null);
    }

    private static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.get().getComponentName();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        return main;
    }

    /** The FORCE_REGISTRATION broadcast sent so far, or null. */
    private static Intent forceRegistration() {
        // Scans a copy of the recorded broadcasts, so broadcasts sent by background work during
        // the scan do not disturb it.
        for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ("net.daum.air.FORCE_REGISTRATION".equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void registrationResultLogsInAndShowsTheTabs() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // Clearing the phone-auth preferences leaves the app needing registration, so MainActivity
        // opens PhoneActivity.
        prefs.resetPreferencesForPhoneAuth();
        MainActivity main = main().get();
        ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhoneActivity.class.getName(), reg.intent.getComponent().getClassName());

        register("0108880000" + ++numbers);
        // Returning result code 2 for the registration request makes MainActivity log in with the
        // number registered just above.
        shadowOf(main).receiveResult(reg.intent, 2, null);
        assertFalse(prefs.getCookie().isEmpty());
        assertFalse(prefs.getChannelId().isEmpty());
        // The server returns the registered name for the new cookie, which shows that login used
        // this account.
        assertEquals("Alice", UserDao.getMyProfile(prefs.getCookie()).getName());
        assertEquals(View.VISIBLE, main.getTabHost().getVisibility());
    }

    @Test
    public void reRegistrationOnAnotherPhoneSendsThisOneBackToRegistration() throws Exception {
        String local = "0108880100" + ++numbers;
        register(local);
        AirAuthManager.getInstance().login();
        ActivityController<MainActivity> main = main();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;

        // Android hands a receiver an activity registered that activity as its context, Robolectric its base
        // context: the test takes MainActivity's receiver out and delivers the broadcast as Android does.
        Context app = RuntimeEnvironment.getApplication();
        // Takes the first receiver registered for FORCE_REGISTRATION and unregisters it. The
        // broadcast is still recorded but reaches MainActivity only through the direct call below.
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("net.daum.air.FORCE_REGISTRATION")).get(0);
        app.unregisterReceiver(receiver);

        String pn = "+82" + local;
        // Signing the same number up again on the server invalidates this phone's cookie, so the
        // profile fetch with it returns null.
        TestAccounts.signUp(pn, "Alice");
        assertNull(UserDao.getMyProfile(AirPreferenceManager.getInstance().getCookie()));
        // the 401 may be handled by the screen's background work, which sends the broadcast when it is done
        Intent force = null;
        // Polls up to 600 rounds, idling the main looper and sleeping 50 ms, about 30 seconds,
        // until the broadcast is recorded; force stays null if it never comes.
        for (int i = 0; i < 600 && (force = forceRegistration()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(force);
        // By the time the broadcast is out, the app already reports that it needs registration.
        assertTrue(AirAuthManager.getInstance().needRegistration());
        // Delivered with MainActivity as context, the receiver makes the activity start a fresh
        // MainActivity intent.
        receiver.onReceive(main.get(), force);
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // newIntent hands the restart intent to the same activity instance, which must then open
        // PhoneActivity for a result and hide the tabs.
        main.newIntent(restart);
        ShadowActivity.IntentForResult reg = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PhoneActivity.class.getName(), reg.intent.getComponent().getClassName());
        assertEquals(View.GONE, main.get().getTabHost().getVisibility());
    }
}
