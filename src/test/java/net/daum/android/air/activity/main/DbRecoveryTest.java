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

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** A2: a crash flag left by an earlier run makes the splash check the database files and rebuild a damaged one. */
@RunWith(RobolectricTestRunner.class)
public class DbRecoveryTest {

    @Test
    public void damagedMessageDatabaseIsRebuiltBeforeTheMigration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // an installed app is signed; the crash report reads the signature
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a") };
        AirPreferenceManager.getInstance().setCrashLogDbFileCrashFlag(true);
        // a message database that cannot be opened (a folder in its place)
        assertTrue(app.getDatabasePath("MFKJHUDISW").mkdirs());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.IntentForResult alert = null;
        for (int i = 0; i < 600 && alert == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            alert = shadowOf(splash).getNextStartedActivityForResult();
        }
        assertNotNull(alert);
        assertEquals(905, alert.requestCode);
        assertEquals(1, alert.intent.getIntExtra("DB_CRASH_MASK", 0));

        shadowOf(splash).getNextStartedActivity();
        MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, alert.intent).setup().get();
        popup.findViewById(R.id.messagePopup_leftButton).performClick();
        shadowOf(splash).receiveResult(alert.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Intent next = null;
        for (int i = 0; i < 1500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getDatabasePath("MFKJHUDISW").isFile());
        assertFalse(AirPreferenceManager.getInstance().getCrashLogDbFileCrashFlag());
    }
}
