/*
 * Checks that a friend whose number leaves the phone's address book gets a delete button instead
 * of a block button in the friends edit list, and that confirming the delete removes him both
 * locally and on the server. The static CONTACTS list feeds the Contacts provider registered under
 * the "com.android.contacts" authority. The test changes what the app reads as the address book by
 * editing that list and clearing ContactManager's cache. editListRow opens the edit list from the
 * Friends tab and renders its first data row; the test calls it once before emptying the contacts
 * and once after.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.BlockFriendsListActivity;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Deleting a friend from the edit list, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class EditMyPeopleListTest {
    /**
     * Rows handed out by the provider, each {display name, number}; static so the provider
     * instance Robolectric creates reads exactly what the test writes here.
     */
    private static final List<String[]> CONTACTS = new ArrayList<>();

    /** The phone's address book: display names and numbers. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Uri, projection, selection and sort order are all ignored: every query gets every
         * CONTACTS row under the two columns display_name and data1.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "display_name", "data1" });
            for (String[] row : CONTACTS) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The edit list opened from the Friends tab menu, and its one row. */
    private static View editListRow(EditMyPeopleListActivity[] opened) {
        // setup() takes the tab through create, start and resume, so its menu and list exist
        // before the menu click.
        MyPeopleListActivity tab = Robolectric.buildActivity(MyPeopleListActivity.class).setup().get();
        // Menu item 96 is the one whose started intent the next line turns into
        // EditMyPeopleListActivity.
        shadowOf(tab).clickMenuItem(96);
        // The activity goes back through the one-element array because the return value is the
        // row; callers need the activity for string lookups and for reading what it starts.
        opened[0] = Robolectric.buildActivity(EditMyPeopleListActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
        ListView list = opened[0].findViewById(R.id.friendsList);
        // Position getHeaderViewsCount() is the first data row after any headers, and a null
        // convertView makes the adapter build a fresh row from its current data.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    /** Friends still in the address book can be blocked; those removed from it can be deleted. */
    @Test
    public void friendGoneFromTheAddressBookIsDeleted() throws Exception {
        // The provider must be registered before anything reads contacts, so ContactManager's
        // queries land on CONTACTS.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        String bobPn = "+8201040000001";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        String bobKey = bob.get("pkKey");
        AirAuthManager auth = AirAuthManager.getInstance();
        // Alice registers through AirAuthManager: country code, auth request for her number, the
        // code read back from WasServer, registration, then login; the cookie saved after login is
        // what the final server query uses.
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01040000002", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01040000002");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());
        String aliceCookie = AirPreferenceManager.getInstance().getCookie();
        // Bob's number +8201040000001 written in local form; the assertion after the sync shows
        // Bob reached the local friend table.
        CONTACTS.add(new String[] { "Bobby", "010-4000-0001" });
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
        assertNotNull(AirUserDao.getInstance().selectByPkKey(bobKey));

        EditMyPeopleListActivity[] edit = new EditMyPeopleListActivity[1];
        // While Bob is still in the address book his row carries the block text; find looks for a
        // TextView with exactly that text.
        assertNotNull(FriendsListTest.find(editListRow(edit), edit[0].getString(R.string.button_block)));

        // Bob leaves the address book: the rows go, the cache is dropped, and the contact list is
        // read again, now empty.
        CONTACTS.clear();
        ContactManager.getInstance().clearContactListCache();
        ContactManager.getInstance().getContactList();
        // A fresh edit list is opened so its row reflects the new contacts; tapping delete asks
        // for confirmation.
        FriendsListTest.find(editListRow(edit), edit[0].getString(R.string.button_delete)).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(edit[0]).getNextStartedActivityForResult();
        assertEquals(303, confirm.requestCode);
        // The test answers the confirmation itself with RESULT_OK and a result intent carrying the
        // same pkKey the confirm intent was given.
        shadowOf(edit[0]).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent().putExtra("pkKey", confirm.intent.getStringExtra("pkKey")));
        // await is needed because the local row need not be gone yet when receiveResult returns.
        await(() -> AirUserDao.getInstance().selectByPkKey(bobKey) == null);
        // Bob was Alice's only friend, so the server's "status" list for her must now be empty.
        assertTrue(((List<?>) UserDao.getBuddyStatus(aliceCookie, null, null, false, true, false, null).get("status")).isEmpty());
    }
}
