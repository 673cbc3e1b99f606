/*
 * Tests Friends tab jobs for Alice: friends synced from the address book, search filtering,
 * favoriting by long press and clearing it from the profile card, renaming from the card, blocking
 * and releasing, and pull-to-refresh. The Contacts provider serves the static CONTACTS rows under
 * the contacts authority. setUp runs once per class, guarded by bobKey, and every test calls it
 * first, so all share one account and server state. The favorite and block tests undo their
 * changes, but the rename to "Robert" stays, which is why tests read Bob's name from the local
 * table instead of assuming "Bob". shownRows renders every child row and collects visible texts,
 * and find locates a TextView by exact text; EditMyPeopleListTest uses find too.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Friends tab jobs for a user registered through the app, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {
    /**
     * Address book rows {display name, number}, read by the provider below.
     */
    private static final List<String[]> CONTACTS = new ArrayList<>();
    /**
     * A non-null bobKey makes setUp return early; aliceCookie is used for direct server queries.
     */
    private static String bobKey, aliceCookie;

    /** The phone's address book: display names and numbers. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets every row under display_name and data1; its arguments are ignored.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "display_name", "data1" });
            for (String[] row : CONTACTS) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Once per class: Bob signs up (the one found); then Alice registers and logs in through
     * AirAuthManager, with Bob in her address book, and her friends are synced as pull-to-refresh does.
     */
    private static void setUp() throws Exception {
        if (bobKey != null) return;
        // Registered before any contacts read, so ContactManager queries land on CONTACTS.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        String bobPn = "+8201020000001";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        AuthDao.login(bobPn, bob.get("pin"), null, null, null);

        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        // Alice registers and logs in through AirAuthManager with the auth code WasServer holds
        // for 01020000002.
        auth.requestAuthNumber("+82", "01020000002", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01020000002");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());
        aliceCookie = AirPreferenceManager.getInstance().getCookie();
        // Bob's +8201020000001 in local form, plus a landline that belongs to no user; the first
        // test's count of 1 shows only Bob became a friend.
        CONTACTS.add(new String[] { "Bobby", "010-2000-0001" });
        CONTACTS.add(new String[] { "Nobody", "02-123-4567" });
        // Dropping the cache makes the sync below read these rows.
        ContactManager.getInstance().clearContactListCache();
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
    }

    /** Texts of the rows the friends list shows. */
    private static List<String> shownRows(MyPeopleListActivity activity) {
        ExpandableListView list = activity.mFriendsListView;
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new ArrayList<>();
        // Only child rows are rendered, each with a null convertView so it reflects current data;
        // group header views are not included.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                collect(adapter.getChildView(g, c, false, null, list), texts);
            }
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
        // parent still counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    private static MyPeopleListActivity friendsTab() {
        MyPeopleListActivity activity = Robolectric.buildActivity(MyPeopleListActivity.class).setup().get();
        // Idling the main looper lets the list's posted loading finish before tests read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static UserInfoDialog profileCard(Intent intent) {
        return Robolectric.buildActivity(UserInfoDialog.class, intent).setup().get();
    }

    private static AirUser bobOnServer() {
        @SuppressWarnings("unchecked")
        ArrayList<AirUser> friends = (ArrayList<AirUser>) UserDao.getBuddyStatus(aliceCookie, null, null, false, true, false, null).get("status");
        // Bob is Alice's only friend, so index 0 of her server list is him.
        return friends.get(0);
    }

    /** The view in the tree that shows the text. */
    static View find(View v, String text) {
        // Depth-first: the first matching TextView in child order wins, and null comes back when
        // none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void friendsComeFromTheAddressBookAndShowInTheList() throws Exception {
        setUp();
        AirUser bob = AirUserDao.getInstance().selectByPkKey(bobKey);
        assertNotNull(bob);
        assertEquals(0, bob.getUserType());
        // selectAll(true, false) holds one user, so the "Nobody" contact added no one.
        assertEquals(1, AirUserDao.getInstance().selectAll(true, false).size());
        // Two tabs are built; the first list goes into the failure message.
        assertTrue(shownRows(friendsTab()).toString(), shownRows(friendsTab()).contains(bob.getName()));
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        setUp();
        MyPeopleListActivity activity = friendsTab();
        String name = AirUserDao.getInstance().selectByPkKey(bobKey).getName();
        SearchEditText search = activity.findViewById(R.id.searchEdit);
        // "zz" must hide Bob, and the first two letters of his name must bring him back; await
        // allows the filter to apply later.
        search.setText("zz");
        await(() -> !shownRows(activity).contains(name));
        search.setText(name.substring(0, 2));
        await(() -> shownRows(activity).contains(name));
    }

    @Test
    public void favoriteFromLongPressIsSavedAndShown() throws Exception {
        setUp();
        MyPeopleListActivity activity = friendsTab();
        ExpandableListView list = activity.mFriendsListView;
        int position = -1;
        // Keeps the last position whose item is an AirUser; with one friend that is Bob.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AirUser) position = i;
        }
        // The long-click listener is called directly with a null view, as a real long press would
        // reach it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        Intent menu = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The context menu is started for a result and lists item 52 first; the result then picks
        // 52 at the same position.
        assertEquals(52, menu.getIntArrayExtra("context_menu_item_id")[0]);
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK,
                new Intent().putExtra("context_menu_selected_id", 52).putExtra("context_menu_position", position));
        // The favorite flag is checked locally first, then on the server.
        await(() -> AirUserDao.getInstance().selectByPkKey(bobKey).isFavorite());
        assertTrue(bobOnServer().isFavorite());
        String name = AirUserDao.getInstance().selectByPkKey(bobKey).getName();
        // Once a favorite, Bob's name is shown twice among the rendered rows.
        await(() -> shownRows(activity).stream().filter(name::equals).count() == 2);

        // The profile card's star takes it back.
        UserInfoDialog card = profileCard(new Intent().putExtra("pkKey", bobKey));
        // Tapping the card's star clears the favorite again, locally and on the server.
        card.findViewById(R.id.favorite).performClick();
        await(() -> !AirUserDao.getInstance().selectByPkKey(bobKey).isFavorite());
        assertFalse(bobOnServer().isFavorite());
    }

    @Test
    public void tapOpensTheProfileCardWhereTheFriendIsRenamed() throws Exception {
        setUp();
        MyPeopleListActivity activity = friendsTab();
        ExpandableListView list = activity.mFriendsListView;
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AirUser) position = i;
        }
        // A tap starts UserInfoDialog, which shows the name from the local table.
        list.performItemClick(null, position, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoDialog.class.getName(), open.getComponent().getClassName());
        UserInfoDialog card = profileCard(open);
        String name = AirUserDao.getInstance().selectByPkKey(bobKey).getName();
        assertEquals(name, ((TextView) card.findViewById(R.id.userName)).getText().toString());

        // Card menu item 1 starts a text edit prefilled under EDIT_TEXT_DEFAULT; the result
        // carries "Robert" under the same key, which is saved locally, on the server and in the
        // list, and stays for later tests.
        shadowOf(card).clickMenuItem(1);
        Intent edit = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(name, edit.getStringExtra("EDIT_TEXT_DEFAULT"));
        shadowOf(card).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("EDIT_TEXT_DEFAULT", "Robert"));
        await(() -> "Robert".equals(AirUserDao.getInstance().selectByPkKey(bobKey).getName()));
        assertEquals("Robert", bobOnServer().getName());
        await(() -> shownRows(activity).contains("Robert"));
    }

    @Test
    public void blockFromTheProfileCardAndReleaseFromTheBlockedList() throws Exception {
        setUp();
        UserInfoDialog card = profileCard(new Intent().putExtra("pkKey", bobKey));
        // Card menu item 71 asks for confirmation; RESULT_OK blocks Bob, the card finishes, and he
        // is first in the server's block list.
        shadowOf(card).clickMenuItem(71);
        Intent confirm = shadowOf(card).getNextStartedActivityForResult().intent;
        shadowOf(card).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        await(card::isFinishing);
        assertTrue(AirUserDao.getInstance().selectByPkKey(bobKey).isBlocked());
        assertEquals(bobKey, UserDao.getBlockBuddyList(aliceCookie).get(0).getPkKey());

        BlockFriendsListActivity blocked = Robolectric.buildActivity(BlockFriendsListActivity.class).setup().get();
        ListView list = blocked.findViewById(R.id.friendsList);
        // The blocked list may fill after setup returns, so the test waits for its single row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        List<String> texts = new ArrayList<>();
        collect(row, texts);
        assertTrue(texts.contains(blocked.getString(R.string.settings_block_friends_release_btn_text)));
        // Tapping release unblocks Bob locally and empties the server's block list.
        find(row, blocked.getString(R.string.settings_block_friends_release_btn_text)).performClick();
        await(() -> !AirUserDao.getInstance().selectByPkKey(bobKey).isBlocked());
        assertTrue(UserDao.getBlockBuddyList(aliceCookie).isEmpty());
    }

    /** A pull past the release prompt refreshes the list when the finger lifts. */
    @Test
    public void pullPastTheReleasePromptRefreshes() throws Exception {
        setUp();
        MyPeopleListActivity activity = friendsTab();
        ExpandableListView list = activity.mFriendsListView;
        long t = SystemClock.uptimeMillis();
        int[] ys = { 100, 110, 130, 150, 170 }; // 70 px down: past the 50 dp prompt, the view shown is shorter
        for (int i = 0; i < ys.length; i++) {
            // Events share one down time and are 20 ms apart at x 50; the first is DOWN and the
            // rest MOVE.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        // After the moves the release prompt text is somewhere in the window.
        View header = find(activity.getWindow().getDecorView(), activity.getString(R.string.pull_down_update_message_on_release));
        assertNotNull(header);
        // Lifting the finger at the last y swaps the prompt for the updating text.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 170, 0));
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.pull_down_update_ing)));
        while (!(header.getParent() instanceof RelativeLayout)) header = (View) header.getParent();
        // The loop above climbs from the prompt's TextView to its nearest RelativeLayout ancestor,
        // whose height shows the header's shown size.
        View shown = header;
        await(() -> shown.getLayoutParams().height == 0); // the refresh is over
    }
}
