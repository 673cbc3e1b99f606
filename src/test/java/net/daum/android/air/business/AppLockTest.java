package net.daum.android.air.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.LockPasswordActivity;
import net.daum.android.air.activity.setting.MainSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lock password (when one is set) is asked for when the app comes back to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final int[] KEYS = { R.id.numBtn_0, R.id.numBtn_1, R.id.numBtn_2, R.id.numBtn_3, R.id.numBtn_4,
            R.id.numBtn_5, R.id.numBtn_6, R.id.numBtn_7, R.id.numBtn_8, R.id.numBtn_9 };
    private final Application app = RuntimeEnvironment.getApplication();

    private static void type(LockPasswordActivity lock, String digits) {
        for (char c : digits.toCharArray()) lock.findViewById(KEYS[c - '0']).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A screen of the app, open and in front; the lock screens started so far are dropped. */
    private ActivityController<MainSettingsActivity> inFront() {
        ActivityController<MainSettingsActivity> c = Robolectric.buildActivity(MainSettingsActivity.class).setup();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return c;
    }

    /** The lock screen started when the screen comes back (no other app's task is on top here, so stopping leaves the app). */
    private Intent comeBack(ActivityController<MainSettingsActivity> c) {
        c.pause().stop().restart().resume();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void returningToTheAppAsksForThePassword() {
        // (one test: the launch manager keeps the first test's application context)
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        ActivityController<MainSettingsActivity> c = inFront();
        assertNull(comeBack(c));
        prefs.setLockPassword("1234");
        prefs.setPasswordLocked(true);

        Intent asked = comeBack(c);
        assertEquals(LockPasswordActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(LockPasswordActivity.TYPE_LOCK_PASSWORD_AUTH, asked.getIntExtra(LockPasswordActivity.KEY_TYPE, 0));
        LockPasswordActivity lock = Robolectric.buildActivity(LockPasswordActivity.class, asked).setup().get();
        type(lock, "0000");
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());

        // a pause within the app with the screen on does not lock; the screen going off does
        c.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        c.pause();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        c.resume();
        assertEquals(LockPasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

}
