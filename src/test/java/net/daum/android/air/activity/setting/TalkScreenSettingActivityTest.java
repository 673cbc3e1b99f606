/*
 * Tests the talk-screen settings list by clicking rows by position with performItemClick. The
 * child screens those rows start are answered either by building that screen from its intent or by
 * feeding a result back with receiveResult. Checks read back through the preference singleton and
 * the topic DAO. One test covers the global font, orientation-lock and enter-key rows; the other
 * two cover the background reset for every room and the per-room mode started with a room id.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkScreenSettingActivityTest {
    /**
     * The same singleton the activity writes to, so the assertions see what the screen saved.
     */
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    /**
     * Polls at most 600 times, draining the main looper and sleeping 50 ms between checks, about
     * 30 seconds in all; on timeout it returns quietly and leaves the caller's assertion to fail.
     * The final idle runs tasks posted by the work that made the condition true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Font size, screen lock and enter-to-send are saved from the talk-screen settings. */
    @Test
    public void fontSizeOrientationAndEnterKey() {
        TalkScreenSettingActivity a = Robolectric.buildActivity(TalkScreenSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);

        // Row 2 is the font-size row; its click starts a picker for result rather than changing
        // the value itself.
        list.performItemClick(null, 2, 2);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker is built from the exact intent the settings screen sent, so its extras decide
        // what the picker shows.
        CustomListPreference dialog = Robolectric.buildActivity(CustomListPreference.class, pick).setup().get();
        ((ListView) dialog.findViewById(R.id.listPreference_list)).performItemClick(null, 3, 3);
        // Choosing index 3 saves FontSizeMapper's size for index 3 and closes the picker with
        // RESULT_OK; the settings row then shows the fourth label of font_size_list.
        assertEquals(FontSizeMapper.getSizeByIndex(3), prefs.getFontSize());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(a.getResources().getStringArray(R.array.font_size_list)[3],
                ((SettingsItem) list.getAdapter().getItem(2)).getSelectedItemText());

        list.performItemClick(null, 4, 4);
        Intent lock = shadowOf(a).getNextStartedActivityForResult().intent;
        // Row 4 starts the orientation screen, which the test answers directly with
        // LOCK_SCREEN_ORIENTATION 1; that value is stored as is and applied to the open screen as
        // portrait.
        shadowOf(a).receiveResult(lock, Activity.RESULT_OK, new Intent().putExtra("LOCK_SCREEN_ORIENTATION", 1));
        assertEquals(1, prefs.getLockedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());

        // Reads the current value first, so the test passes whichever default the enter-to-send
        // flag has; clicking the last row must flip it.
        boolean enter = prefs.getSendMessageByEnter();
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        assertEquals(!enter, prefs.getSendMessageByEnter());
    }

    /** "apply to all rooms" clears every room's own background. */
    @Test
    public void adjustAllClearsRoomThemes() throws Exception {
        // A room with its own theme name, inserted before the screen opens, so the clear-all can
        // be seen on it.
        AirTopic topic = new AirTopic();
        topic.setGid("PU_ROOM1");
        topic.setThemeName("green");
        AirTopicDao.getInstance().insert(topic);
        TalkScreenSettingActivity a = Robolectric.buildActivity(TalkScreenSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        // Row 1 opens a confirmation screen, and the clearing only follows its RESULT_OK; the test
        // polls because the clear may finish after the result is delivered.
        list.performItemClick(null, 1, 1);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        waitFor(() -> AirTopicDao.getInstance().selectByGid("PU_ROOM1").getThemeName().isEmpty());
        assertEquals("", AirTopicDao.getInstance().selectByGid("PU_ROOM1").getThemeName());
    }

    /** Per-room mode: only the background rows show; reset clears this room's theme and reopens it. */
    @Test
    public void roomModeResetsTheRoomTheme() {
        AirTopic topic = new AirTopic();
        topic.setGid("PU_ROOM2");
        topic.setThemeName("blue");
        AirTopicDao.getInstance().insert(topic);
        // INVOKE_FROM_CHAT_ACTIVITY with a gid switches the screen to the per-room list, which has
        // just two rows: the room's current theme name first, then the reset.
        Intent start = new Intent().putExtra("INVOKE_FROM_CHAT_ACTIVITY", true).putExtra("gid", "PU_ROOM2");
        TalkScreenSettingActivity a = Robolectric.buildActivity(TalkScreenSettingActivity.class, start).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("blue", ((SettingsItem) list.getAdapter().getItem(0)).getSelectedItemText());
        // Reset acts at once, with no confirmation: it empties the room's theme name, finishes
        // this screen and starts another activity.
        list.performItemClick(null, 1, 1);
        assertTrue(a.isFinishing());
        assertEquals("", AirTopicDao.getInstance().selectByGid("PU_ROOM2").getThemeName());
        assertFalse(shadowOf(a).getNextStartedActivity() == null);
    }
}
