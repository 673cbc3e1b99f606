/*
 * Tests making a friend group from the Friends tab menu and renaming and deleting it from the
 * group's screen, checking both the server's group list and AirGroupManager's local list. The
 * @Before method runs before every test but does its work only once, guarded by bobKey: Bob and
 * Carol sign up, Alice registers and adds both, and the local friend table is synced.
 * makeGroupWith drives the picker and returns the tab with the picker's result delivered; the
 * caller then reads what the tab starts next, either the name popup or an error popup.
 * saveGroupEdit fills in GroupEditPopup and waits for it to finish. The rename-and-delete test
 * first makes a group if none exists, so the two tests work in either order.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsAdapter;
import net.daum.android.air.activity.view.NonEnterEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Friend groups: made from the Friends tab, renamed and deleted from the group's screen. */
@RunWith(RobolectricTestRunner.class)
public class FriendGroupTest {
    /**
     * A non-null bobKey marks setup as done; both keys pick the friends in the picker.
     */
    private static String bobKey, carolKey;

    /**
     * Signs up an account and keeps only its pkKey.
     */
    private static String signUp(String pn, String name) throws Exception {
        HashMap<String, String> u = TestAccounts.signUp(pn, name);
        return u.get("pkKey");
    }

    /** Once per class: Bob and Carol sign up; this device's user registers and adds both. */
    @Before
    public void setUp() throws Exception {
        // @Before runs for each test, so this check keeps accounts from being created twice.
        if (bobKey != null) return;
        bobKey = signUp("+8201080000002", "Bob");
        carolKey = signUp("+8201080000003", "Carol");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01080000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01080000001");
        auth.registMyPeople(code, "Alice", null, null);
        assertTrue(auth.login());
        // Both friends are added straight through UserDao with Alice's cookie; the sync after it
        // makes them appear locally and in the picker.
        UserDao.addMyPeopleBuddyByKey(AirPreferenceManager.getInstance().getCookie(), bobKey, null);
        UserDao.addMyPeopleBuddyByKey(AirPreferenceManager.getInstance().getCookie(), carolKey, null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
    }

    /** The groups the server keeps for this user, as {title: member keys}. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> groupsOnServer() {
        // Keys each group's getName to its getGpkKey; the first test reads that value as a string
        // holding member pkKeys, and a repeated name keeps the last group seen.
        Map<String, String> titles = new HashMap<>();
        for (AirGroup g : (ArrayList<AirGroup>) UserDao.getBuddyStatus(AirPreferenceManager.getInstance().getCookie(),
                null, null, false, true, false, null).get("group")) {
            titles.put(g.getName(), g.getGpkKey());
        }
        return titles;
    }

    /** Friends tab menu "make group": the picker with these friends tapped, its answer handed back. */
    private static MyPeopleListActivity makeGroupWith(String... pkKeys) {
        MyPeopleListActivity tab = Robolectric.buildActivity(MyPeopleListActivity.class).setup().get();
        // Menu item 86 starts the picker for a result.
        shadowOf(tab).clickMenuItem(86);
        Intent pick = shadowOf(tab).getNextStartedActivityForResult().intent;
        // The same start is also queued as a plain start; taking it here leaves the caller's
        // getNextStartedActivity to see only what the tab starts after the result.
        shadowOf(tab).getNextStartedActivity();
        PickRecipientsActivity picker = Robolectric.buildActivity(PickRecipientsActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.friendsList);
        // The list wraps its adapter for header views; the unwrapped PickRecipientsAdapter answers
        // getUser by data position.
        PickRecipientsAdapter adapter = (PickRecipientsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (String pkKey : pkKeys) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows without a user return null and are skipped.
                if (adapter.getUser(i) != null && pkKey.equals(adapter.getUser(i).getPkKey())) {
                    // List positions count headers first: with one header, adapter row 2 is list
                    // position 3.
                    list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                }
            }
        }
        picker.findViewById(R.id.okButton).performClick();
        // Robolectric does not link the two activities, so the picker's result code and intent are
        // handed to the tab as the answer to the pick intent.
        shadowOf(tab).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return tab;
    }

    private static void saveGroupEdit(Intent edit, String name) throws Exception {
        GroupEditPopup popup = Robolectric.buildActivity(GroupEditPopup.class, edit).setup().get();
        ((NonEnterEditText) popup.findViewById(R.id.group_editText)).setText(name);
        popup.findViewById(R.id.group_confirmButton).performClick();
        // The popup finishes once the save is done, so waiting for that makes the following server
        // checks meaningful.
        await(popup::isFinishing);
    }

    @Test
    public void makesAGroupOfThreeAndRefusesFewerOrTheSameMembersAgain() throws Exception {
        // Bob and Carol plus Alice make three; the tab then starts GroupEditPopup for the group's
        // name.
        MyPeopleListActivity tab = makeGroupWith(bobKey, carolKey);
        Intent edit = shadowOf(tab).getNextStartedActivity();
        assertEquals(GroupEditPopup.class.getName(), edit.getComponent().getClassName());
        saveGroupEdit(edit, "Team");
        String members = groupsOnServer().get("Team");
        // The assertion message shows the server's value when a key is missing.
        assertTrue(members, members.contains(bobKey) && members.contains(carolKey));
        List<AirGroup> local = AirGroupManager.getInstance().getGroupList();
        assertEquals(1, local.size());
        assertEquals("Team", local.get(0).getName());

        // One picked friend is refused with the at-least-two popup.
        Intent refused = shadowOf(makeGroupWith(bobKey)).getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), refused.getComponent().getClassName());
        assertEquals(tab.getString(R.string.error_message_group_member_at_least_2), refused.getStringExtra("message_popup_message"));
        // The same two members in another order are refused as an existing group, and the server
        // count staying at 1 shows neither attempt made a group.
        Intent again = shadowOf(makeGroupWith(carolKey, bobKey)).getNextStartedActivity();
        assertEquals(tab.getString(R.string.error_message_group_exist), again.getStringExtra("message_popup_message"));
        assertEquals(1, groupsOnServer().size());
    }

    @Test
    public void renamesAndDeletesAGroupFromItsScreen() throws Exception {
        // Runs only when no group is left locally, so this test works whether or not the other one
        // ran first.
        if (AirGroupManager.getInstance().getGroupList().isEmpty()) {
            saveGroupEdit(shadowOf(makeGroupWith(bobKey, carolKey)).getNextStartedActivity(), "Team");
        }
        MyPeopleListActivity tab = Robolectric.buildActivity(MyPeopleListActivity.class).setup().get();
        // Idling the main looper lets work the tab posted finish before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView rows = tab.mFriendsListView;
        int position = -1;
        // Keeps the last group row; with a single group that is the one just made.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof AirGroup) position = i;
        }
        rows.performItemClick(null, position, 0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        // Tapping a group opens PickRecipientsActivity with pick_recipients_type 13, which the
        // assertion pins.
        assertEquals(13, open.getIntExtra("pick_recipients_type", 0));
        PickRecipientsActivity group = Robolectric.buildActivity(PickRecipientsActivity.class, open).setup().get();

        // Menu item 90 starts, for a result, the intent saveGroupEdit builds into GroupEditPopup;
        // the group is renamed to "Friends".
        shadowOf(group).clickMenuItem(90);
        Intent edit = shadowOf(group).getNextStartedActivityForResult().intent;
        saveGroupEdit(edit, "Friends");
        assertTrue(groupsOnServer().containsKey("Friends"));
        // Index 0 works because there is exactly one group.
        assertEquals("Friends", AirGroupManager.getInstance().getGroupList().get(0).getName());

        // Menu item 87 asks for confirmation with the delete message; the test answers RESULT_OK,
        // waits for the screen to finish, then checks that server and local lists are empty.
        shadowOf(group).clickMenuItem(87);
        Intent confirm = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals(group.getString(R.string.confirm_group_delete), confirm.getStringExtra("message_popup_message"));
        shadowOf(group).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        await(group::isFinishing);
        assertTrue(groupsOnServer().isEmpty());
        assertTrue(AirGroupManager.getInstance().getGroupList().isEmpty());
    }
}
