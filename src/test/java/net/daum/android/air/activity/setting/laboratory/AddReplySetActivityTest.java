/*
 * Tests creating auto-reply sets. Each test sets times on the two TimePickers, picks a spinner
 * entry and types a message, then OK saves the set and closes the screen. Results are checked by
 * building a new AirAutoReplyManager on the application context, which reads the saved sets back
 * from storage. The second test covers a record holding a newline byte and a long multibyte reply,
 * reloaded through managers made for this test.
 */
package net.daum.android.air.activity.setting.laboratory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.LaboratorySettingActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.application.AirApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddReplySetActivityTest {

    /** An all-day auto-reply set is saved to its file, read back, and silences notifications now. */
    @Test
    public void autoReplySetIsSavedAndReadBack() {
        // The lab settings screen shows no list until its button is pressed; row 3 then opens the
        // auto-reply list screen.
        LaboratorySettingActivity lab = Robolectric.buildActivity(LaboratorySettingActivity.class).setup().get();
        assertEquals(null, lab.findViewById(R.id.settingsList));
        lab.findViewById(R.id.button).performClick();
        ((ListView) lab.findViewById(R.id.settingsList)).performItemClick(null, 3, 3);
        assertEquals(AutoReplySetActivity.class.getName(), shadowOf(lab).getNextStartedActivity().getComponent().getClassName());

        AddReplySetActivity a = Robolectric.buildActivity(AddReplySetActivity.class).setup().get();
        ((TimePicker) a.findViewById(R.id.start_time)).setCurrentHour(0);
        ((TimePicker) a.findViewById(R.id.start_time)).setCurrentMinute(0);
        ((TimePicker) a.findViewById(R.id.end_time)).setCurrentHour(23);
        ((TimePicker) a.findViewById(R.id.end_time)).setCurrentMinute(59);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        // Spinner entry 1 gives the reply-with-text action, as asserted below; idling the looper
        // lets the selection be handled before the message is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((ClearableEditText) a.findViewById(R.id.message)).setText("busy now");
        a.findViewById(R.id.okButton).performClick();
        assertTrue(a.isFinishing());

        // A fresh manager reads the saved data, so matching values prove the round trip and not
        // just the in-memory copy.
        AirAutoReplyManager reread = new AirAutoReplyManager(AirApplication.getInstance());
        assertEquals(1, reread.getItemSize());
        AutoReplySet set = reread.getItem(0);
        assertEquals(AutoReplySet.ACTION_TYPE_REPLY_TEXT, set.getActionType());
        assertEquals("busy now", set.getActionContent());
        // 0x7f has its seven low bits set, the days flag this saved set must carry.
        assertEquals(0x7f, set.getDaysFlag());
        // A set from 00:00 to 23:59 covers now unless the clock is already past 23:58, where the
        // end may be reached, so those last moments are let through.
        assertTrue(reread.isNotiDisableTime() || java.time.LocalTime.now().isAfter(java.time.LocalTime.of(23, 58)));
    }

    /**
     * A set starting at 10:00 (a newline byte in its record) with a 64-character Korean reply (154 bytes, a length byte
     * past 0x7f) is still there after a reload.
     */
    @Test
    public void setStartingAtTenIsReadBack() {
        AddReplySetActivity a = Robolectric.buildActivity(AddReplySetActivity.class).setup().get();
        ((TimePicker) a.findViewById(R.id.start_time)).setCurrentHour(10);
        ((TimePicker) a.findViewById(R.id.start_time)).setCurrentMinute(0);
        ((TimePicker) a.findViewById(R.id.end_time)).setCurrentHour(12);
        ((TimePicker) a.findViewById(R.id.end_time)).setCurrentMinute(30);
        ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Five copies of a phrase that ends in a space are joined, and trim drops only the final
        // trailing space.
        String reply = "\uc9c0\uae08\uc740 \ud68c\uc758 \uc911\uc785\ub2c8\ub2e4. ".repeat(5).trim();
        ((ClearableEditText) a.findViewById(R.id.message)).setText(reply);
        a.findViewById(R.id.okButton).performClick();
        assertTrue(a.isFinishing());

        // The manager singleton keeps the context of the class's first test, so the screen's set is
        // saved and reloaded through managers on this test's context.
        AirAutoReplyManager saved = new AirAutoReplyManager(AirApplication.getInstance());
        // Copies the newest set from the singleton into a manager bound to this test's context and
        // saves it there.
        saved.addItem(AirAutoReplyManager.getInstance().getItem(AirAutoReplyManager.getInstance().getItemSize() - 1));
        saved.saveData();
        AirAutoReplyManager reread = new AirAutoReplyManager(AirApplication.getInstance());
        // The reload must see the same count, so the long record was neither cut short nor split
        // when read.
        assertEquals(saved.getItemSize(), reread.getItemSize());
        AutoReplySet set = reread.getItem(reread.getItemSize() - 1);
        // Start hour 10 and end 12:30 come back intact, and the reply equals the exact string
        // typed.
        assertEquals(10, set.getStartHour());
        assertEquals(12, set.getEndHour());
        assertEquals(30, set.getEndMin());
        assertEquals(reply, set.getActionContent());
    }
}
