/*
 * Sends GCM intents down the same path the system uses. The broadcast reaches
 * GCMBroadcastReceiver, the main looper is idled, and the service intent it started is run on
 * GCMService. One test checks that an anonymous alert becomes notification 7, which opens
 * MainActivity. The other checks that a failed registration schedules a GCM_RETRY alarm with a
 * 60000 ms interval and stores no id, and that a later success stores the id with the interval at
 * 30000 ms.
 */
package net.daum.android.air.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

/** GCM intents as the system delivers them: broadcast to GCMBroadcastReceiver, then handled by GCMService. */
@RunWith(RobolectricTestRunner.class)
public class GCMServiceTest {

    /** Broadcasts the intent and runs the service intent the receiver started. */
    private static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The package category is added so the intent matches a receiver filtered on the app's own
        // package.
        intent.addCategory(app.getPackageName());
        app.sendBroadcast(intent);
        // The receiver runs on the main looper, so it has to be idled before the started service
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // This call takes the started intent off the shadow's queue. It fails with a null pointer
        // if the receiver started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GCMService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void anonymousAlertIsNotifiedAndOpensMain() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "{\"type\":\"anonym\",\"aps\":{\"alert\":\"Your friend joined\"}}");
        deliver(push);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert is posted under notification id 7.
        Notification n = shadowOf(nm).getNotification(7);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping it opens MainActivity with main_launch_type 2.
        assertEquals(2, open.getIntExtra("main_launch_type", 0));
    }

    @Test
    public void registrationUploadsTheTokenAndAFailureRetriesWithBackoff() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("82", "01077770002", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("01077770002"), "Me", null, null);
        auth.login();

        Intent failed = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        failed.putExtra("error", "SERVICE_NOT_AVAILABLE");
        // The failed registration is delivered after login, so its retry interval is stored for
        // the signed-in account.
        deliver(failed);
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals("net.daum.air.GCM_RETRY", shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        // After this one failure the interval reads 60000 ms and no registration id is stored.
        assertEquals(60000L, prefs.getGCMRegistrationRetryInterval());
        assertNull(prefs.getGCMRegistrationID());

        Intent registered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        registered.putExtra("registration_id", "APA91-token");
        deliver(registered);
        assertEquals("APA91-token", prefs.getGCMRegistrationID());
        // After the success the stored interval reads 30000 ms.
        assertEquals(30000L, prefs.getGCMRegistrationRetryInterval());
    }
}
