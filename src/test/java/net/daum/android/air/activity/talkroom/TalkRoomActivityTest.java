/*
 * Drives the chat list screen and the screens it opens (recipient picker, broadcast, room
 * deletion, room context menu) under Robolectric against a local WAS server. The first setUp
 * registers two other accounts and this device's user, then adds both as buddies; the keys and
 * cookies stay in static fields shared by every later test. Tests create traffic with MessageDao
 * using another account's cookie, pull it in with WasGetMessagesBySeqTask, and wait until the
 * local topic and message tables reflect it. Only then do they build the activity and check both
 * the screen and what the server reports.
 */
package net.daum.android.air.activity.talkroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Chat room list jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TalkRoomActivityTest {
    /**
     * myKey also marks that setUp has already run; while it is null the accounts do not exist yet.
     */
    private static String myKey, myCookie;
    /**
     * Each holds {pkKey, cookie} from signUp: index 0 serves as that user's key and 1:1 room gid,
     * index 1 as the cookie for acting as that user.
     */
    private static String[] bob, carol;

    /** Another user on another phone: {pkKey, cookie}. */
    private static String[] signUp(String pn, String name) throws Exception {
        // TestAccounts.signUp requests an SMS code, reads it back from the server and registers,
        // so the map holds the new pkKey and pin.
        HashMap<String, String> u = TestAccounts.signUp(pn, name);
        // Logging in with that pin yields the session cookie under "Cookie" in the response.
        return new String[] { u.get("pkKey"), AuthDao.login(pn, u.get("pin"), null, null, null).get("Cookie") };
    }

    /** Once per class: Bob and Carol sign up; this device's user registers as the registration screens do and adds both. */
    @Before
    public void setUp() throws Exception {
        // Storage is set to mounted before the early return, so every test starts with storage
        // even after the delete test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Accounts are made only on the first test; later tests reuse the static keys and cookies.
        if (myKey != null) return;
        bob = signUp("+8201041000002", "Bob");
        carol = signUp("+8201041000003", "Carol");
        // The auth request below passes "+82" and the local number separately, so the stored
        // country settings are set to match first.
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01041000001", null, auth.getDeviceId(), false, false);
        // The code the server issued for this number is read straight from it, so registration can
        // go on as if the user had typed it.
        String code = WasServer.shared().authCode("01041000001");
        auth.registMyPeople(code, "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
        // After login the preferences hold this user's key and cookie; they are captured to send
        // as this user's other device and to query the server.
        myKey = AirPreferenceManager.getInstance().getPkKey();
        myCookie = AirPreferenceManager.getInstance().getCookie();
        UserDao.addMyPeopleBuddyByKey(myCookie, bob[0], null);
        UserDao.addMyPeopleBuddyByKey(myCookie, carol[0], null);
        // Refreshes the local buddy table from the server so the count below sees the two buddies
        // just added.
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
        assertEquals(2, AirUserManager.getInstance().getMyPeopleListWithoutChannel(false).size());
    }

    /** Bob writes to this user; the app fetches it as it does on a push. */
    private static void messageFromBob(String text) throws Exception {
        // The client message id is the recipient key plus the text's hash, so different texts give
        // different ids.
        MessageDao.sendMsg(bob[1], myKey + ":" + text.hashCode(), text, null, null, null, null, false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        // Bob's 1:1 room uses Bob's key as gid; the wait ends once that topic exists and its last
        // message is this text.
        await(() -> {
            AirTopic t = AirTopicDao.getInstance().selectByGid(bob[0]);
            return t != null && text.equals(t.getLastChatMessage());
        });
    }

    private static ActivityController<TalkRoomActivity> chatsTab() {
        // setup() runs the activity through create, start and resume; idling the main looper then
        // lets work it posted finish before the list is read.
        ActivityController<TalkRoomActivity> c = Robolectric.buildActivity(TalkRoomActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void listShowsRoomsWithUnreadBadgeAndOpensOne() throws Exception {
        messageFromBob("hi Alice");
        TalkRoomActivity activity = chatsTab().get();
        ListView list = activity.findViewById(R.id.talkRoomListView);
        // Bob's room, just written to, is expected at position 0.
        AirTopic topic = (AirTopic) list.getItemAtPosition(0);
        assertEquals(bob[0], topic.getGid());
        // The one message from Bob is still unread because no chat was opened.
        assertEquals(1, topic.getUnreadCount().intValue());
        int unread = 0;
        // The stored badge must equal the sum of unread counts over every listed room: one room
        // with 1 unread gives a badge of 1.
        for (int i = 0; i < list.getCount(); i++) unread += ((AirTopic) list.getItemAtPosition(i)).getUnreadCount();
        assertEquals(unread, AirPreferenceManager.getInstance().getMessageBadgeCount());

        // A null view is passed; only the position selects the room.
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen gets the room's gid under "GID", here Bob's key.
        assertEquals(bob[0], chat.getStringExtra("GID"));
    }

    /** Send times are whole seconds: of two messages in one second, the room shows the later. */
    @Test
    public void roomShowsTheLaterOfTwoMessagesSentInOneSecond() throws Exception {
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10);
        // this user writes on another device, and Bob answers in the same second
        MessageDao.sendMsg(myCookie, bob[0] + ":1001", "first", null, null, null, null, false);
        // The wait above starts both sends in the first half of a second, so both normally share
        // one whole-second send time; the room must still show Bob's later "second".
        MessageDao.sendMsg(bob[1], myKey + ":1002", "second", null, null, null, null, false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        // This user's own message from the other device is filed under Bob's gid too, so both
        // texts must be stored there before the list is built.
        await(() -> AirMessageDao.getInstance().selectByGid(bob[0]).stream()
                .filter(m -> "first".equals(m.getContent()) || "second".equals(m.getContent())).count() == 2);
        ListView list = chatsTab().get().findViewById(R.id.talkRoomListView);
        // The room is found by gid, not assumed to be first.
        assertEquals("second", ((AirTopic) list.getItemAtPosition(position(list, bob[0]))).getLastChatMessage());
    }

    /** The recipient picker the Chats tab's compose button opens, with the given friends tapped. */
    private static PickRecipientsActivity pick(TalkRoomActivity tab, String... pkKeys) {
        tab.findViewById(R.id.newMessageButton).performClick();
        Intent intent = shadowOf(tab).getNextStartedActivity();
        // The compose button must open the picker with type 2.
        assertEquals(2, intent.getIntExtra("pick_recipients_type", 0));
        PickRecipientsActivity picker = Robolectric.buildActivity(PickRecipientsActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.friendsList);
        // The friends list carries header views, so the wrapped adapter gives the users and clicks
        // are offset by the header count.
        PickRecipientsAdapter adapter = (PickRecipientsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (String pkKey : pkKeys) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows without a user are skipped; a key with no row clicks nothing and is caught
                // by the size check below.
                if (adapter.getUser(i) != null && pkKey.equals(adapter.getUser(i).getPkKey())) {
                    list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
                    break;
                }
            }
        }
        assertEquals(pkKeys.length, picker.getSelectedListSize());
        return picker;
    }

    /** The group of Bob, Carol and this user, made as the picker makes it (WasGetGroupIdTask). */
    private static String groupWithBobAndCarol() throws Exception {
        PickRecipientsActivity picker = pick(chatsTab().get(), bob[0], carol[0]);
        // OK with two friends makes the group in the background, so the picker is awaited until it
        // finishes.
        picker.findViewById(R.id.okButton).performClick();
        await(() -> picker.isFinishing());
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getStringExtra("GID");
    }

    @Test
    public void composeOpensAChatWithOneFriendAndMakesAGroupWithTwo() throws Exception {
        PickRecipientsActivity picker = pick(chatsTab().get(), bob[0]);
        picker.findViewById(R.id.okButton).performClick();
        // With one friend, OK opens the chat with that friend's key as gid and finishes the picker
        // at once, with no wait.
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(bob[0], chat.getStringExtra("GID"));
        assertTrue(picker.isFinishing());

        String gid = groupWithBobAndCarol();
        // Group gids start with "GID"; the gid itself is the failure message.
        assertTrue(gid, gid.startsWith("GID"));
        // Asked as Bob, the server lists this user among the group's member keys.
        assertTrue(MessageDao.getGroupMembersAndTopicInfo(bob[1], gid).first.getGpkKey().contains(myKey));
        // the same people again get the same room
        assertEquals(gid, groupWithBobAndCarol());
    }

    @Test
    public void broadcastSendsOneMessageToEachRecipient() throws Exception {
        PickRecipientsActivity picker = pick(chatsTab().get(), bob[0], carol[0]);
        // With two recipients chosen, the cancel button leads to the broadcast screen.
        picker.findViewById(R.id.cancelButton).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(TalkBroadcastActivity.class.getName(), intent.getComponent().getClassName());

        TalkBroadcastActivity broadcast = Robolectric.buildActivity(TalkBroadcastActivity.class, intent).setup().get();
        ((EditText) broadcast.findViewById(R.id.messageEditBox)).setText("news for all");
        broadcast.findViewById(R.id.sendButton).performClick();
        await(() -> broadcast.isFinishing());
        for (String[] user : new String[][] { bob, carol }) {
            // Each recipient reads its messages from the server; get() fails the test if the
            // broadcast text is missing.
            Message got = MessageDao.getMessagesBySeq(user[1], 0L, 0L, null, false, 0, 0).getMessageList().stream()
                    .filter(m -> "news for all".equals(m.getContent())).findFirst().get();
            // The topic is this user's key, so each recipient got a 1:1 message rather than a
            // group one.
            assertEquals(myKey, got.getTopic());
            // Locally, each recipient's 1:1 room shows the broadcast text as its last message.
            assertEquals("news for all", AirTopicDao.getInstance().selectByGid(user[0]).getLastChatMessage());
        }
    }

    /**
     * Linear search by gid; throws AssertionError carrying the gid when no row matches.
     */
    private static int position(ListView list, String gid) {
        for (int i = 0; i < list.getCount(); i++) {
            if (gid.equals(((AirTopic) list.getItemAtPosition(i)).getGid())) return i;
        }
        throw new AssertionError(gid);
    }

    @Test
    public void deleteRoomsHereAndOnTheServerOnlyWithStorage() throws Exception {
        messageFromBob("delete me");
        TalkRoomActivity tab = chatsTab().get();
        // Menu item 20 must start the room deletion screen.
        shadowOf(tab).clickMenuItem(20);
        Intent intent = shadowOf(tab).getNextStartedActivity();
        DeleteTalkRoomActivity delete = Robolectric.buildActivity(DeleteTalkRoomActivity.class, intent).setup().get();
        ListView list = delete.findViewById(R.id.talkRoomListView);
        // Bob's room is selected by clicking its row with a view built from the adapter.
        list.performItemClick(list.getAdapter().getView(position(list, bob[0]), null, list), position(list, bob[0]), 0);

        // no storage: refused before anything is deleted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, OK must show the not-mounted popup message; it may be posted,
        // hence the wait.
        delete.findViewById(R.id.okButton).performClick();
        await(() -> shadowOf(delete).peekNextStartedActivity() != null);
        assertEquals(delete.getString(R.string.error_message_sdcard_is_not_mounted),
                shadowOf(delete).getNextStartedActivity().getStringExtra("message_popup_message"));
        // Bob's room is still in the local table after the refusal.
        assertEquals(bob[0], AirTopicDao.getInstance().selectByGid(bob[0]).getGid());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage back, the same OK deletes the room and the screen finishes.
        delete.findViewById(R.id.okButton).performClick();
        await(() -> delete.isFinishing());
        assertNull(AirTopicDao.getInstance().selectByGid(bob[0]));
        // The server no longer returns any message of this user whose topic is Bob's key.
        assertTrue(MessageDao.getMessagesBySeq(myCookie, 0L, 0L, null, false, 0, 0).getMessageList().stream()
                .noneMatch(m -> bob[0].equals(m.getTopic())));
    }

    @Test
    public void leaveAGroupFromTheRoomMenu() throws Exception {
        String gid = groupWithBobAndCarol();
        // Bob writes to the group so its topic reaches this device; the client id is the gid plus
        // ":1".
        MessageDao.sendMsg(bob[1], gid + ":1", "welcome", null, null, null, null, false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        // The group room exists locally only after that message is fetched.
        await(() -> AirTopicDao.getInstance().selectByGid(gid) != null);

        TalkRoomActivity tab = chatsTab().get();
        ListView list = tab.findViewById(R.id.talkRoomListView);
        // The long-click listener is called directly with a null view and the group's row
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, gid), 0);
        // The room menu is an activity started for a result with its item ids; the ids are the
        // failure message if 32 is absent.
        Intent menu = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertTrue(java.util.Arrays.toString(menu.getIntArrayExtra("context_menu_item_id")),
                java.util.Arrays.stream(menu.getIntArrayExtra("context_menu_item_id")).anyMatch(i -> i == 32));
        // Returning 32 as the selected id plays choosing that item.
        shadowOf(tab).receiveResult(menu, Activity.RESULT_OK, new Intent(menu).putExtra("context_menu_selected_id", 32));
        // Choosing it must ask for confirmation for this group's gid.
        Intent ask = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(gid, ask.getStringExtra("gid"));
        // Confirming with the checked option set must remove the room locally and take this user
        // out of the group on the server.
        shadowOf(tab).receiveResult(ask, Activity.RESULT_OK, new Intent(ask).putExtra("CHECKED_OPTION_SELECTED", true));

        await(() -> AirTopicDao.getInstance().selectByGid(gid) == null);
        assertTrue(!MessageDao.getGroupMembersAndTopicInfo(bob[1], gid).first.getGpkKey().contains(myKey));
    }
}
