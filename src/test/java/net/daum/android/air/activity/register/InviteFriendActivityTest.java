/*
 * Tests the invite screen at the end of sign-up, with the call log and the address book replaced
 * by two in-test ContentProviders registered under the "call_log" and "com.android.contacts"
 * authorities. shown reads the ExpandableListView's adapter into one "name checked" string per
 * row, grouped by section. loaded polls until both sections exist. Pressing OK stores the ticked
 * numbers in preferences, and MainActivity clears them after login. The calls section comes first
 * with its people ticked, and contacts not already in it follow unticked.
 */
package net.daum.android.air.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

/** Inviting frequently-called people at the end of sign-up. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

    /** The call log, newest first: type, number, cached name. */
    public static class Calls extends ContentProvider {
        /**
         * Returns true so that the provider counts as started.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order, and returns the same five rows on
         * every query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "type", "number", "name" });
            // Type 2 is an outgoing call and type 1 an incoming call, as in CallLog.Calls.
            c.addRow(new Object[] { "2", "555-0101", "Dan" });
            c.addRow(new Object[] { "1", "555-0102", "Eve" });
            c.addRow(new Object[] { "3", "555-0103", "Fay" }); // missed
            c.addRow(new Object[] { "1", "555-0104", null }); // unknown caller
            // Dan appears twice, yet the expected list shows him once; the missed call from Fay
            // and the call without a name are not suggested.
            c.addRow(new Object[] { "1", "555-0101", "Dan" });
            return c;
        }
        /**
         * Writes are not supported: these stubs return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The address book's phone rows: number and display name. */
    public static class Phones extends Calls {
        /**
         * Inherits the stub methods and replaces only the rows, using the contacts columns data1
         * for the number and display_name for the name.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "data1", "display_name" });
            // Dan is also in the calls section, and the contacts section below lists only Gil.
            c.addRow(new Object[] { "555-0101", "Dan" });
            c.addRow(new Object[] { "555-0105", "Gil" });
            return c;
        }
    }

    /** Each section's rows as "name checked". */
    private static List<List<String>> shown(InviteFriendActivity screen) {
        ExpandableListView list = screen.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<List<String>> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> rows = new ArrayList<>();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView makes the adapter build a fresh row to read from.
                android.view.View row = adapter.getChildView(g, c, false, null, list);
                rows.add(((TextView) row.findViewById(R.id.nameField)).getText() + " "
                        + ((android.widget.CheckBox) row.findViewById(R.id.checkBox)).isChecked());
            }
            groups.add(rows);
        }
        return groups;
    }

    /** The screen with both its lists loaded (up to 30 s). */
    private static InviteFriendActivity loaded() throws Exception {
        InviteFriendActivity screen = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        // Up to 600 rounds of 50 ms each, so about 30 s, stopping as soon as two sections are
        // shown.
        for (int i = 0; i < 600 && shown(screen).size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return screen;
    }

    @Test
    public void suggestsCalledPeopleFirstAndKeepsTheChosenNumbersForMain() throws Exception {
        // Registers the stub providers before the screen is built, so its loaders query them.
        Robolectric.setupContentProvider(Calls.class, "call_log");
        Robolectric.setupContentProvider(Phones.class, "com.android.contacts");
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+1");
        InviteFriendActivity screen = loaded();
        assertEquals(List.of(List.of("Dan true", "Eve true"), List.of("Gil false")), shown(screen));

        ExpandableListView list = screen.findViewById(R.id.list);
        // header, section, Dan, Eve, section, Gil: untick Dan, tick Gil
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 5, 0);
        assertEquals(List.of(List.of("Dan false", "Eve true"), List.of("Gil true")), shown(screen));
        screen.findViewById(R.id.okButton).performClick();
        // The ticked numbers are stored without hyphens and joined by commas in list order: Eve's
        // 555-0102 becomes 5550102, and Gil's 555-0105 becomes 5550105.
        assertEquals("5550102,5550105", prefs.getSmsSuggestionInvite());
        assertTrue(screen.isFinishing());
        // the main screen that follows sign-up sends them once
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+1", "2025550100", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("2025550100"), "Alice", null, null);
        assertTrue(auth.login());
        // Setting up the main screen after login sends the stored invites and clears the
        // preference.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, prefs.getSmsSuggestionInvite());

        // with nobody ticked there is nothing to send
        screen = loaded();
        list = screen.findViewById(R.id.list);
        // Unticks Dan and Eve; Gil starts unticked, so nobody is ticked afterwards.
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 3, 0);
        // With nobody ticked, OK is disabled and the header switches to its other text.
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
        assertEquals(screen.getString(R.string.invite_really_think),
                ((TextView) screen.findViewById(R.id.header_main_text)).getText().toString());
    }
}
