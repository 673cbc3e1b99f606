/*
 * Tests the MainSettingsActivity hub under Robolectric. The first test clicks each row, checks
 * which activity it started, and checks the about row's text for a newer version. The second test
 * seeds the server through TestAccounts, AuthDao and MessageDao so that one number has 21 messages
 * from two senders, then signs that number up again on this device. It lets the app refresh until
 * the recovery sequence in the preference manager reads 0, taps the recovery row, and follows the
 * messages into the local store and the talk room list. waitFor is the polling helper for that
 * second test.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.history.HistoryActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.activity.talkroom.TalkRoomActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
    /**
     * The same singleton the activities use, so values set and read here are the ones they see.
     */
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    /**
     * Idles the main looper and sleeps 50 ms, up to 600 times, until done holds. It then idles
     * once more so work posted by the last step runs before the caller asserts. It returns without
     * failing on timeout.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row of the hub opens its screen; the about row tells of a newer version. */
    @Test
    public void rowsOpenTheirScreens() {
        // A high version string makes the about row show the update text asserted below.
        prefs.setNewVersion("99.0.0");
        MainSettingsActivity a = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        // Rows 0 to 5 in order; row 6 opens help, as MoreItemsTest checks, and row 7 is about.
        Class<?>[] screens = { HistoryActivity.class, AccountListActivity.class, TalkScreenSettingActivity.class,
                NotificationSettingActivity.class, FriendSettingActivity.class, SecuritySettingActivity.class };
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Eight rows in all: the six above, help at 6 and about at 7.
        assertEquals(7 + 1, list.getAdapter().getCount());
        SettingsItem about = (SettingsItem) list.getAdapter().getItem(7);
        assertEquals(a.getString(R.string.settings_about_need_update), about.getSelectedItemText());
        list.performItemClick(null, 7, 7);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * An account with chats signed up again on a new install gets the recovery row, which brings the server's messages
     * back (more than one page of them) each once, with each friend's room in the chat list; the next fetch brings none again.
     */
    @Test
    public void newInstallRecoversServerKeptMessages() throws Exception {
        String peerPn = "+8201077770001", myPn = "+8201077770002", otherPn = "+8201077770003";
        HashMap<String, String> peer = TestAccounts.signUp(peerPn, "Peer"), other = TestAccounts.signUp(otherPn, "Other");
        String peerCookie = AuthDao.login(peerPn, peer.get("pin"), null, null, null).get("Cookie");
        // the account chatted on its former phone
        String me = TestAccounts.signUp(myPn, "Me").get("pkKey");
        // Twenty messages from the first sender; the second argument combines the receiver key
        // with i, so each one differs.
        for (int i = 1; i <= 20; i++) MessageDao.sendMsg(peerCookie, me + ":" + i, "kept " + i, null, null, null, null, false);
        // One more message from a second sender gives a second room to recover.
        MessageDao.sendMsg(AuthDao.login(otherPn, other.get("pin"), null, null, null).get("Cookie"), me + ":1", "kept", null, null, null, null, false);

        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, myPn, null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode(myPn), "Me", null, null);
        assertTrue(auth.login());
        // the app comes to the front (here after the user left it: other tests ran it before) and refreshes its server data
        Robolectric.buildActivity(MainSettingsActivity.class).setup().pause().stop().restart().start().resume();
        waitFor(() -> prefs.getRecoveryMessageLastSeq() == 0);

        MainSettingsActivity a = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        // The recovery row is expected to be the last in the list.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(a.getString(R.string.message_recovery_menu_title), ((SettingsItem) list.getAdapter().getItem(last)).getTitle());
        list.performItemClick(null, last, last);
        // The test takes -1 as the sign that recovery has finished. Its description calls the 21
        // messages more than one page, so the fetch must repeat before the value is reached.
        waitFor(() -> prefs.getRecoveryMessageLastSeq() == -1);

        assertEquals(-1, prefs.getRecoveryMessageLastSeq());
        Intent popup = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.message_recovery_popup_success), popup.getStringExtra("message_popup_message"));
        // A normal message fetch after recovery; the later counts of 20 and 1 show that it added
        // no copies.
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        waitFor(() -> WasGetMessagesBySeqTask.getCurrentWasGetMessageBySeqTask().getStatus() == AsyncTask.Status.FINISHED);
        ListView rooms = Robolectric.buildActivity(TalkRoomActivity.class).setup().get().findViewById(R.id.talkRoomListView);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> shown = new HashMap<>();
        // Maps each room's gid to its last message and unread count, so both rooms compare in one
        // assertion whatever their order in the list.
        for (int i = 0; i < rooms.getCount(); i++) {
            AirTopic room = (AirTopic) rooms.getItemAtPosition(i);
            shown.put(room.getGid(), room.getLastChatMessage() + " unread " + room.getUnreadCount());
        }
        assertEquals(Map.of(peer.get("pkKey"), "kept 20 unread 0", other.get("pkKey"), "kept unread 0"), shown);
        assertEquals(20, AirMessageDao.getInstance().selectByGid(peer.get("pkKey")).size());
        assertEquals(1, AirMessageDao.getInstance().selectByGid(other.get("pkKey")).size());
    }
}
