/*
 * Drives the notification settings screen under Robolectric by clicking rows of its settings list
 * by position and checking what ends up in the preference singleton, in the push-block table and
 * in the activities the screen starts. List pickers are run by building the started intent as a
 * CustomListPreference activity and clicking one of its rows. The group push tests first see the
 * server request fail while no user is logged in, then register and log in against the shared test
 * server and retry, with waitFor bridging the background work.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {
    /**
     * The same preference singleton the screen writes to, read back after each click to see what
     * was saved.
     */
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    /**
     * Polls the condition at most 600 times, draining the main looper and sleeping 50 ms between
     * checks, so about 30 seconds at most. It returns quietly on timeout, leaving the assertion
     * that follows to report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more drain runs main-looper work posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(NotificationSettingActivity a) {
        // Rows are addressed by position in this list, so reordering the screen's rows changes
        // which setting each test clicks.
        return (ListView) a.findViewById(R.id.settingsList);
    }

    /** Preview toggles; the notification mode is picked in the list dialog and shown on the row. */
    @Test
    public void previewAndModeAreSaved() {
        NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        ListView list = list(a);
        // Passing a null view still reaches the item click listener; position 1 flips preview,
        // which the assertion shows starts out on.
        list.performItemClick(null, 1, 1);
        assertFalse(prefs.getReceivePreview());

        list.performItemClick(null, 4, 4);
        // Taking the started intent consumes it, and its extras are what the picker dialog reads.
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The type extra is the one the screen sends for the mode row; a different value would
        // make the dialog show another list.
        assertEquals(8, pick.getIntExtra("list_preference_type", -1));
        CustomListPreference dialog = Robolectric.buildActivity(CustomListPreference.class, pick).setup().get();
        ((ListView) dialog.findViewById(R.id.listPreference_list)).performItemClick(null, 2, 2);
        // Picking item 2 saves its mode and closes the dialog: vibrate on and ring 0.
        assertTrue(dialog.isFinishing());
        assertTrue(prefs.getReceiveVibrate());
        assertEquals(0, prefs.getReceiveRing());
        // The row's text, read from its SettingsItem in the adapter, becomes the third entry of
        // notification_mode without the screen being resumed.
        assertEquals(a.getResources().getStringArray(R.array.notification_mode)[2],
                ((SettingsItem) list.getAdapter().getItem(4)).getSelectedItemText());

        // with the lock on, the preview row is disabled
        prefs.setPasswordLocked(true);
        list.performItemClick(null, 1, 1);
        // Preview was already off, so this shows that the click did not turn it back on while
        // locked.
        assertFalse(prefs.getReceivePreview());
        // Turns the lock off again so it does not carry over into tests that share the singleton.
        prefs.setPasswordLocked(false);
    }

    /** Group push off is saved on the server, then locally, and clears the group exceptions. */
    @Test
    public void groupPushOffNeedsTheServer() throws Exception {
        NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        // Row 7 is group push; with no login yet the server request fails.
        list(a).performItemClick(null, 7, 7);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The failure shows up as a started popup activity whose message extra is the network
        // error text.
        assertEquals(a.getString(R.string.error_message_network),
                shadowOf(a).getNextStartedActivity().getStringExtra("message_popup_message"));
        // A failed request leaves the local setting on.
        assertTrue(prefs.getGroupChatNoti());

        AirAuthManager auth = AirAuthManager.getInstance();
        // Registers a user on the test server: ask for a code, take the code the server issued for
        // that number, register, then log in.
        auth.requestAuthNumber(null, "+8201077771001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077771001"), "Me", null, null);
        assertTrue(auth.login());
        // A stored group exception, so its removal by the successful switch-off can be seen.
        AirPushNotiBlockDao.getInstance().insert("GID_1");
        assertNotNull(AirPushNotiBlockDao.getInstance().select("GID_1"));
        list(a).performItemClick(null, 7, 7);
        // The local setting changes only after the server accepts, hence the wait.
        waitFor(() -> !prefs.getGroupChatNoti());
        assertFalse(prefs.getGroupChatNoti());
        assertNull(AirPushNotiBlockDao.getInstance().select("GID_1"));
    }

    /** Group push off that the server does not save keeps the group exceptions. */
    @Test
    public void aFailedGroupPushOffKeepsTheGroupExceptions() throws Exception {
        // The exception is stored before the screen opens; with no login the switch-off fails and
        // must leave it in place.
        AirPushNotiBlockDao.getInstance().insert("GID_2");
        NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        list(a).performItemClick(null, 7, 7);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(prefs.getGroupChatNoti());
        assertNotNull(AirPushNotiBlockDao.getInstance().select("GID_2"));
    }

    /** On a phone with a default notification sound, the call ring list shows the phone's own ring once. */
    @Test
    public void callRingListShowsThePhoneRingOnce() {
        // A default notification sound is put in system settings before the screen opens, so the
        // ring list is built with one present.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.NOTIFICATION_SOUND, "content://media/internal/audio/media/10");
        NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        list(a).performItemClick(null, 6, 6);
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The type extra for the call ring row, checked so the dialog builds that list.
        assertEquals(3, pick.getIntExtra("list_preference_type", -1));
        CustomListPreference dialog = Robolectric.buildActivity(CustomListPreference.class, pick).setup().get();
        ListView rings = (ListView) dialog.findViewById(R.id.listPreference_list);
        int phoneRings = 0;
        // Counts the entries whose text matches either phone-default label; exactly one match
        // means the phone ring is neither missing nor listed twice.
        for (int i = 0; i < rings.getCount(); i++) {
            String name = String.valueOf(rings.getItemAtPosition(i));
            if (name.equals(a.getString(R.string.settings_receive_call_phone_basic))
                    || name.equals(a.getString(R.string.settings_receive_sound_phone_basic))) phoneRings++;
        }
        assertEquals(1, phoneRings);
    }
}
