/*
 * Drives the lock-password flow of the security settings screen: clicking a row starts
 * LockPasswordActivity for a result, and the test builds that activity from the recorded intent,
 * types digits on its keypad buttons and hands its result code back. The open and giveBack helpers
 * share the recorded intent, so each lock screen must be opened and given back in that order
 * before the next one is opened. Results are checked through the preference singleton the screens
 * write to.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingActivityTest {
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();
    /**
     * Indexed by digit value, so KEYS[c - '0'] maps '0' to '9' onto the keypad buttons; any other
     * character would index outside the array.
     */
    private static final int[] KEYS = { R.id.numBtn_0, R.id.numBtn_1, R.id.numBtn_2, R.id.numBtn_3, R.id.numBtn_4,
            R.id.numBtn_5, R.id.numBtn_6, R.id.numBtn_7, R.id.numBtn_8, R.id.numBtn_9 };

    private static void type(Activity lock, String digits) {
        // Each character clicks one keypad button in turn.
        for (char c : digits.toCharArray()) lock.findViewById(KEYS[c - '0']).performClick();
        // Gives the lock screen up to 300 ms of looper time to handle a full entry, including
        // delayed tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The intent of the last lock screen opened; receiveResult needs it to match the pending
     * request, and each open replaces it.
     */
    private static android.content.Intent asked;

    /** Runs the lock screen the settings screen asked for and hands its result back. */
    private static LockPasswordActivity open(SecuritySettingActivity a, int row) {
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, row, row);
        asked = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LockPasswordActivity.class, asked).setup().get();
    }

    private static void giveBack(SecuritySettingActivity a, LockPasswordActivity lock) {
        // Only the result code is passed back; the data is null.
        shadowOf(a).receiveResult(asked, shadowOf(lock).getResultCode(), null);
    }

    /** Set a lock password (typed twice), then remove it; a wrong one is refused and counted. */
    @Test
    public void setAndRemoveTheLockPassword() {
        SecuritySettingActivity a = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        LockPasswordActivity lock = open(a, 0);
        type(lock, "1234");
        // The first entry keeps the screen open to ask for the same digits again.
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        giveBack(a, lock);
        assertEquals("1234", prefs.getLockPassword());
        assertTrue(prefs.getPasswordLocked());
        // Setting a lock also turns message preview off.
        assertFalse(prefs.getReceivePreview());

        LockPasswordActivity off = open(a, 0);
        type(off, "0000");
        assertFalse(off.isFinishing());
        // A wrong password keeps the screen open and shows the second message line, while the lock
        // stays on.
        assertEquals(View.VISIBLE, off.findViewById(R.id.password_message2).getVisibility());
        assertTrue(prefs.getPasswordLocked());
        type(off, "1234");
        assertTrue(off.isFinishing());
        giveBack(a, off);
        assertFalse(prefs.getPasswordLocked());
    }

    /** Two different entries do not set a password. */
    @Test
    public void mismatchedEntriesSetNothing() {
        SecuritySettingActivity a = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        LockPasswordActivity lock = open(a, 0);
        type(lock, "1111");
        // A second entry that differs from the first leaves the screen open with the mismatch text
        // and nothing saved.
        type(lock, "2222");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.settings_lock_password_message_error_mismatch),
                ((android.widget.TextView) lock.findViewById(R.id.password_message2)).getText().toString());
        assertFalse(prefs.getPasswordLocked());
    }

    /** Auto restart is a plain toggle read by the launch receiver. */
    @Test
    public void autoRestartToggles() {
        SecuritySettingActivity a = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        boolean before = prefs.getAutoRestart();
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        // Row 2 flips the flag directly, with no screen in between.
        assertEquals(!before, prefs.getAutoRestart());
    }
}
