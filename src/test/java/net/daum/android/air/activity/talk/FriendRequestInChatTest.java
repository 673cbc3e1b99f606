/*
 * Drives friend requests through the chat screen. setUp registers three other users and this
 * device's user once per class. Each test makes one of those users reach this user through the
 * server, and fetchedFrom pulls the resulting message into the local store. openChat then shows
 * it, and the test answers through the request row or the alert bar. Outcomes are checked locally,
 * through isFriend and the emptied chat, and on the server through friendsOnServer.
 */
package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Friend requests shown in a chat and adding the other party from a chat. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestInChatTest {
    private static String myKey;
    /**
     * Each array holds {pkKey, cookie} as signUp returns it; a separate user per test keeps one
     * test's friendship from affecting another.
     */
    private static String[] bob, carol, dan;

    /** Another user on another phone: {pkKey, cookie}. */
    private static String[] signUp(String pn, String name) throws Exception {
        HashMap<String, String> u = TestAccounts.signUp(pn, name);
        // The Cookie entry of the login result becomes that user's session for later server calls.
        return new String[] { u.get("pkKey"), AuthDao.login(pn, u.get("pin"), null, null, null).get("Cookie") };
    }

    /** Once per class: Bob, Carol and Dan sign up on other phones; this device's user registers, with no friends. */
    @Before
    public void setUp() throws Exception {
        // Set before the early return, so it is in place for every test and not only the first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Accounts are created once; later runs of setUp find myKey set and skip ahead.
        if (myKey != null) return;
        bob = signUp("+8201090000002", "Bob");
        carol = signUp("+8201090000003", "Carol");
        dan = signUp("+8201090000004", "Dan");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01090000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01090000001");
        auth.registMyPeople(code, "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
    }

    /** Runs posted (also delayed) and background work until the condition holds, for up to 30 s. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each of the 600 rounds gives 50 ms of looper time plus 50 ms of real sleep, about 30 s
        // before the final assertion fails.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /**
     * The app fetches new messages (as on a push) until the chat with this user has one and the fetch
     * has ended (one left running never finishes under Robolectric; the next fetch would return it).
     */
    private static void fetchedFrom(String pkKey) throws Exception {
        WasGetMessagesBySeqTask fetch = WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        // Both conditions are needed: a stored message alone could still leave the fetch running.
        await(() -> !AirMessageDao.getInstance().selectByGid(pkKey).isEmpty() && fetch.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static TalkActivity openChat(String pkKey) {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), pkKey, pkKey, true, null);
        TalkActivity chat = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
        // Runs the work the chat posted to the main thread during setup before the test reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** The row the chat shows for the friend request, once its messages are loaded. */
    private static View requestRow(TalkActivity chat) throws Exception {
        ListView list = chat.findViewById(R.id.historyListView);
        // Row 0 is inflated fresh on each call; an empty adapter yields null, so the wait keeps
        // polling.
        Callable<View> row = () -> chat.getUI().getAdapter().getCount() == 0 ? null : chat.getUI().getAdapter().getView(0, null, list);
        // Only a row with the accept button counts, which shows that the first row is the request
        // row.
        await(() -> row.call() != null && row.call().findViewById(R.id.inviteAcceptButton) != null);
        return row.call();
    }

    private static boolean isFriend(String pkKey) {
        AirUser u = AirUserManager.getInstance().getMyPeople(pkKey);
        // A user counts as a friend only when the local manager knows him and he is not flagged
        // isNotFriend.
        return u != null && !u.isNotFriend();
    }

    /** This user's friends as the server keeps them. */
    @SuppressWarnings("unchecked")
    private static List<String> friendsOnServer() {
        List<String> keys = new ArrayList<>();
        // The reply's status entry holds the list of users; the cast is unchecked, hence the
        // suppression.
        for (AirUser u : (ArrayList<AirUser>) UserDao.getBuddyStatus(AirPreferenceManager.getInstance().getCookie(),
                null, null, false, true, false, null).get("status")) {
            keys.add(u.getPkKey());
        }
        return keys;
    }

    @Test
    public void acceptsAFriendRequestShownInTheChat() throws Exception {
        // Bob adding this user as a buddy is what produces the request message in their chat.
        UserDao.addMyPeopleBuddyByKey(bob[1], myKey, null);
        fetchedFrom(bob[0]);
        TalkActivity chat = openChat(bob[0]);
        View row = requestRow(chat);
        assertEquals(chat.getString(R.string.friend_request_content_format, "Bob"),
                ((TextView) row.findViewById(R.id.fromInviteTextContentField)).getText().toString());
        row.findViewById(R.id.inviteAcceptButton).performClick();
        // Accepting makes Bob a friend locally and clears the chat's stored messages; the server
        // then lists him among the friends.
        await(() -> isFriend(bob[0]) && AirMessageDao.getInstance().selectByGid(bob[0]).isEmpty());
        assertTrue(friendsOnServer().contains(bob[0]));
    }

    @Test
    public void ignoresAFriendRequestAfterConfirming() throws Exception {
        UserDao.addMyPeopleBuddyByKey(carol[1], myKey, null);
        fetchedFrom(carol[0]);
        TalkActivity chat = openChat(carol[0]);
        requestRow(chat).findViewById(R.id.inviteIgnoreButton).performClick();
        // Ignoring does not act at once: it first opens a MessagePopup for confirmation, naming
        // Carol.
        Intent confirm = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MessagePopup.class.getName(), confirm.getComponent().getClassName());
        assertEquals(chat.getString(R.string.friend_request_deny_warning_message, "Carol"), confirm.getStringExtra("message_popup_message"));
        // The popup is answered with RESULT_OK. Only then are Carol's messages cleared, and she
        // ends up a friend neither locally nor on the server.
        shadowOf(chat).receiveResult(confirm, Activity.RESULT_OK, confirm);
        await(() -> AirMessageDao.getInstance().selectByGid(carol[0]).isEmpty());
        assertFalse(isFriend(carol[0]));
        assertFalse(friendsOnServer().contains(carol[0]));
    }

    @Test
    public void addsTheSenderOfAMessageFromTheChatsAlertBar() throws Exception {
        // A plain message from a non-friend, unlike a buddy request, leaves Dan a stranger after
        // the fetch.
        MessageDao.sendMsg(dan[1], myKey + ":1", "hello from a stranger", null, null, null, null, false);
        fetchedFrom(dan[0]);
        assertFalse(isFriend(dan[0]));
        TalkActivity chat = openChat(dan[0]);
        // A chat with a non-friend shows the alert bar. Its text is checked, then its first button
        // adds Dan as a friend, which the server confirms.
        await(() -> chat.findViewById(R.id.alertBar) != null && chat.findViewById(R.id.alertBar).getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.alert_talk_with_not_friend_for_overseas_user),
                ((TextView) chat.findViewById(R.id.msg_1)).getText().toString());
        chat.findViewById(R.id.btn_1).performClick();
        await(() -> isFriend(dan[0]));
        assertTrue(friendsOnServer().contains(dan[0]));
    }
}
