/*
 * Robolectric tests of group chat actions against the test server: inviting, renaming, keeping the
 * photo on rename, posting a notice, leaving and unread counts. setUp runs its sign-ups once,
 * keeping the device user's key and cookie and Bob's and Carol's key and cookie in static fields.
 * Each test makes its own room through group(), so no two tests share a room. Messages go out
 * through say(), which waits for the server seq on the local row. Server-side facts are checked
 * with Bob's cookie as a room member. Activities started for result are built from their captured
 * intents and answered by hand.
 */
package net.daum.android.air.activity.talkroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.GroupTalkEditStatusPopup;
import net.daum.android.air.activity.setting.GroupNoticeInputActivity;
import net.daum.android.air.activity.setting.TalkroomSettingsActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.group_chat_unread_counter.GroupChatUnreadCounter;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.multisync.AirGroupTitleMultiSync;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Group chat jobs against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * myKey also marks that setUp's one-time sign-up has run.
     */
    private static String myKey, myCookie;
    /**
     * Each holds two entries: the user's key first, then the cookie from logging in.
     */
    private static String[] bob, carol;

    private static String[] signUp(String pn, String name) throws Exception {
        HashMap<String, String> u = TestAccounts.signUp(pn, name);
        return new String[] { u.get("pkKey"), AuthDao.login(pn, u.get("pin"), null, null, null).get("Cookie") };
    }

    /** Once per class: Bob and Carol sign up; this device's user registers through AirAuthManager and adds both. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounting storage stays above the guard so each test gets it.
        if (myKey != null) return;
        bob = signUp("+8201042000002", "Bob");
        carol = signUp("+8201042000003", "Carol");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01042000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01042000001"), "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
        myCookie = AirPreferenceManager.getInstance().getCookie();
        // Both are added as buddies and the user store is refreshed, so the recipient picker can
        // list them.
        UserDao.addMyPeopleBuddyByKey(myCookie, bob[0], null);
        UserDao.addMyPeopleBuddyByKey(myCookie, carol[0], null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
        DaumOnMessageProcessor.getInstance(); // its thread takes the read acks
    }

    /** A new group of this user and the given people, as WasGetGroupIdTask asks for it, with a first message. */
    private static AirTopic group(String... others) throws Exception {
        // Copies the others with one extra slot and puts this user's key there, then sorts.
        String[] keys = Arrays.copyOf(others, others.length + 1);
        keys[others.length] = myKey;
        Arrays.sort(keys);
        // For others ["b"] and my key "a", the keys sort to ["a","b"] and the request is "Ga,b".
        AirTopic topic = MessageDao.getGroupIdWithGpkKey(myCookie, "G" + String.join(",", keys), null, null, false).first;
        // The room gets a first message so it exists with content before each test acts on it.
        say(topic.getGid(), "hello group");
        return topic;
    }

    /** Sends a text to the room as the chat screen does (WasManager); the local row once the server took it. */
    private static AirMessage say(String gid, String text) throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // The client sequence comes from the preferences, as for any other outgoing text.
        WasManager.getInstance().sendMessage(AirMessage.buildTextMessageForSend(myKey, gid, text, prefs.getClientSequence()), false);
        // Matches the exact text with a positive seq, so a row not yet acknowledged by the server
        // is skipped.
        Callable<AirMessage> row = () -> AirMessageDao.getInstance().selectByGid(gid).stream()
                .filter(m -> text.equals(m.getContent()) && m.getSeq() > 0).findFirst().orElse(null);
        await(() -> row.call() != null);
        // Queries again after the wait to return the row itself.
        return row.call();
    }

    private static String members(String gid) throws Exception {
        // Reads the room as Bob, so the result is the member list the server holds, not the local
        // copy.
        return MessageDao.getGroupMembersAndTopicInfo(bob[1], gid).first.getGpkKey();
    }

    @Test
    public void inviteAFriendFromTheChatMenu() throws Exception {
        // The room starts with Bob only, so Carol is the one to invite.
        AirTopic topic = group(bob[0]);
        // the picker as TalkActionProcessor.invokePickRecipientsActivity opens it for a group
        Intent intent = new Intent().putExtra("GID", topic.getGid()).putExtra("GPKKEY", topic.getGpkKey())
                .putExtra("title", "invite").putExtra("pick_recipients_type", 4);
        PickRecipientsActivity picker = Robolectric.buildActivity(PickRecipientsActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.friendsList);
        // The list wraps the picker's adapter in a header adapter, so the adapter is unwrapped to
        // read users.
        PickRecipientsAdapter adapter = (PickRecipientsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Bob, already in the room, stays selected; Carol is added
            if (adapter.getUser(i) != null) list.performItemClick(null, i + list.getHeaderViewsCount(), 0);
        }
        assertEquals(2, picker.getSelectedListSize());
        picker.findViewById(R.id.okButton).performClick();
        // The picker finishes on its own once the invite has gone through, so the test only waits
        // for that.
        await(() -> picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // the picker closes once its InviteTask has invited
        await(() -> members(topic.getGid()).contains(carol[0]));
    }

    /** The chat's menu opens the room's settings, whose header opens the rename popup. */
    private static GroupTalkEditStatusPopup openRenamePopup(AirTopic topic) {
        Intent chat = new Intent();
        TalkActivity.setIntent(chat, AirApplication.getInstance(), topic.getGid(), topic.getGpkKey(), true, null);
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, chat).setup().get();
        // Context menu item 33 is the one that starts the room settings screen.
        talk.getActionProcessor().selectContextMenu(33);
        TalkroomSettingsActivity settings = Robolectric.buildActivity(TalkroomSettingsActivity.class,
                shadowOf(talk).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.group_info_layout).performClick();
        // Settings starts the popup for a result, so the popup is built from that intent.
        GroupTalkEditStatusPopup popup = Robolectric.buildActivity(GroupTalkEditStatusPopup.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        return popup;
    }

    @Test
    public void renameTheGroupButNotToBlank() throws Exception {
        AirTopic topic = group(bob[0], carol[0]);
        GroupTalkEditStatusPopup popup = openRenamePopup(topic);
        ClearableEditText name = popup.findViewById(R.id.group_editText);

        // A name of only spaces counts as empty and must not reach the server.
        name.setText("   ");
        popup.findViewById(R.id.group_confirmButton).performClick();
        assertEquals(popup.getString(R.string.error_message_talkroom_name_empty),
                shadowOf(popup).getNextStartedActivity().getStringExtra("message_popup_message"));

        name.setText("Weekend trip");
        popup.findViewById(R.id.group_confirmButton).performClick();
        await(() -> popup.isFinishing());
        // The new title must land both on the server and in the local topic row.
        assertEquals("Weekend trip", MessageDao.getGroupMembersAndTopicInfo(bob[1], topic.getGid()).first.getTitle());
        assertEquals("Weekend trip", AirTopicDao.getInstance().selectByGid(topic.getGid()).getTitle());
        // the members' apps learn the new title from their sync entries
        assertTrue(MessageDao.getMessagesBySeq(bob[1], 0L, 0L, null, false, 0, 0).getMultiSyncList().stream()
                .anyMatch(s -> s instanceof AirGroupTitleMultiSync && "Weekend trip".equals(((AirGroupTitleMultiSync) s).getTitle())));
    }

    @Test
    public void renameKeepsTheGroupPhotoNotYetLoaded() throws Exception {
        AirTopic topic = group(bob[0], carol[0]);
        // the room has a photo on the server that this device has not loaded
        MessageDao.setGroupStatus(myCookie, topic.getGid(), "Trip", "grp_photo_1", false);
        AirTopic local = AirTopicDao.getInstance().selectByGid(topic.getGid());
        // The local row gets the same key, standing for a photo known by key but not yet
        // downloaded.
        local.setPhotoKey("grp_photo_1");
        AirTopicDao.getInstance().update(local);
        GroupTalkEditStatusPopup popup = openRenamePopup(topic);

        ((ClearableEditText) popup.findViewById(R.id.group_editText)).setText("Ski trip");
        popup.findViewById(R.id.group_confirmButton).performClick();
        await(() -> popup.isFinishing());
        AirTopic onServer = MessageDao.getGroupMembersAndTopicInfo(bob[1], topic.getGid()).first;
        assertEquals("Ski trip", onServer.getTitle());
        // The rename must send the existing photo key along, or the server would lose the room's
        // photo.
        assertEquals("grp_photo_1", onServer.getPhotoKey());
    }

    @Test
    public void postTheGroupNotice() throws Exception {
        AirTopic topic = group(bob[0], carol[0]);
        GroupNoticeInputActivity input = Robolectric.buildActivity(GroupNoticeInputActivity.class,
                new Intent().putExtra("GID", topic.getGid())).setup().get();
        ((ClearableEditText) input.findViewById(R.id.edittext)).setText("Meet at 10");
        input.findViewById(R.id.okButton).performClick();
        // Confirming opens a dialog for result; accepting it by hand lets the input screen post
        // the notice.
        Intent confirm = shadowOf(input).getNextStartedActivityForResult().intent;
        shadowOf(input).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        await(() -> input.isFinishing());
        // The screen also returns the posted notice to its caller in the GROUP_NOTICE extra.
        AirGroupNotice notice = shadowOf(input).getResultIntent().getParcelableExtra("GROUP_NOTICE");
        assertEquals("Meet at 10", notice.getText());
        // The second part of the server's answer holds the room's current notice.
        assertEquals("Meet at 10", MessageDao.getGroupMembersAndTopicInfo(bob[1], topic.getGid()).second.getText());

        // the poster's own sync entry, fetched as the push channel's notice makes the app do, keeps it for the reopened chat
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        // Only after this fetch finishes does the local store hold the notice for the chat to
        // show.
        await(() -> WasGetMessagesBySeqTask.getCurrentWasGetMessageBySeqTask().getStatus() == AsyncTask.Status.FINISHED);
        Intent chat = new Intent();
        TalkActivity.setIntent(chat, AirApplication.getInstance(), topic.getGid(), topic.getGpkKey(), true, null);
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, chat).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the screen loads 50 ms after its first resume
        // The notice is loaded after the delayed first load, so it is polled rather than read at
        // once.
        await(() -> talk.getState().getGroupNotice() != null);
        assertEquals("Meet at 10", talk.getState().getGroupNotice().getText());
    }

    @Test
    public void leavingWithoutRemovingKeepsTheRoomAsLeft() throws Exception {
        AirTopic topic = group(bob[0], carol[0]);
        TalkRoomActivity tab = Robolectric.buildActivity(TalkRoomActivity.class).setup().get();
        // Request code 8 with the room's gid is what the tab acts on to leave it, which the test
        // name calls leaving without removing.
        tab.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("gid", topic.getGid()));
        ListView list = tab.findViewById(R.id.talkRoomListView);
        // The room's position is searched anew on each call, since the list can change while the
        // wait goes on.
        Callable<Integer> row = () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (topic.getGid().equals(((AirTopic) list.getItemAtPosition(i)).getGid())) return i;
            }
            return -1;
        };
        // The room stays in the list marked as left instead of disappearing.
        await(() -> ((AirTopic) list.getItemAtPosition(row.call())).isLeaved());
        // On the server this user is no longer a member.
        assertFalse(members(topic.getGid()).contains(myKey));

        // a room left: no chat, no leave, but the member list and delete
        list.getOnItemLongClickListener().onItemLongClick(list, null, row.call(), 0);
        // The long press starts a menu activity whose item ids arrive as an int array.
        int[] items = shadowOf(tab).getNextStartedActivityForResult().intent.getIntArrayExtra("context_menu_item_id");
        // Only the two ids 85 and 20 may remain for a room that has been left.
        assertEquals("[85, 20]", Arrays.toString(items));
    }

    @Test
    public void unreadCountOfMyMessageFallsAsMembersRead() throws Exception {
        AirTopic topic = group(bob[0], carol[0]);
        AirMessage mine = say(topic.getGid(), "read me");
        // Drops the key's first character, then splits on commas; for "Ga,b,c" that gives
        // ["a","b","c"].
        String[] members = topic.getGpkKey().substring(1).split(",");
        // as the row of a sent message asks
        GroupChatUnreadCounter counter = GroupChatUnreadCounter.getInstance();
        // Two unread: Bob and Carol, the sender's own key not counting.
        assertEquals(2, counter.getUnreadCnt(topic.getGid(), members, myKey, mine.getPseq(), mine.getSeq()));

        // Bob reads it on his phone; this app learns it from its own read ack
        MessageDao.messageAck(bob[1], topic.getGid(), mine.getSeq());
        // The app's own ack makes it fetch the current read state, which lowers the count.
        WasManager.getInstance().sendMessageAck(topic.getGid(), true);
        // Of the two unread, Bob's read leaves 1, Carol's.
        await(() -> counter.getUnreadCnt(topic.getGid(), members, myKey, mine.getPseq(), mine.getSeq()) == 1);
    }
}
