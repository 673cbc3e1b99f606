/*
 * Tests a room's own settings screen, reached the way the chat screen reaches it. A TalkActivity
 * is built for the room, its action processor is given context-menu id 33, and the intent that
 * activity starts is used to build the settings screen. The group test signs up two more accounts,
 * signs in as a third, adds both as buddies, resolves the group id from the sorted member keys and
 * sends a first message so the room exists locally. It then drives the push, bell and invite rows
 * by their position after the list's headers. The one-to-one test checks that the header shows the
 * friend's name.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirTalkRoomSettingDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** A group room's own settings, opened from the chat menu. */
@RunWith(RobolectricTestRunner.class)
public class TalkroomSettingsActivityTest {

    /**
     * Creates an account on the test server and returns only its pkKey, the key used to add it as
     * a buddy and to build group keys.
     */
    private static String signUp(String pn, String name) throws Exception {
        return TestAccounts.signUp(pn, name).get("pkKey");
    }

    @Test
    public void roomPushBellAndInvite() throws Exception {
        String bob = signUp("+8201043000002", "Bob"), carol = signUp("+8201043000003", "Carol");
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // Sign-up runs with the local number and a separate +82 prefix, so the test server's auth
        // code is then looked up by the local number, not the full one.
        prefs.setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01043000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01043000001"), "Alice", null, null);
        assertTrue(auth.login());
        String cookie = prefs.getCookie();
        // Both accounts become buddies, then the local user table is refreshed from the server.
        UserDao.addMyPeopleBuddyByKey(cookie, bob, null);
        UserDao.addMyPeopleBuddyByKey(cookie, carol, null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
        String[] keys = { bob, carol, prefs.getPkKey() };
        // The request key is G followed by the three sorted keys joined by commas: for keys c, a
        // and b it is "Ga,b,c", whatever order the members were added in.
        java.util.Arrays.sort(keys);
        AirTopic topic = MessageDao.getGroupIdWithGpkKey(cookie, "G" + String.join(",", keys), null, null, false).first;
        String gid = topic.getGid();
        // a first message makes the room, as the chat screen sends it
        WasManager.getInstance().setEnablePendingMessage();
        WasManager.getInstance().sendMessage(AirMessage.buildTextMessageForSend(prefs.getPkKey(), gid, "hi all", prefs.getClientSequence()), false);
        // The room row only appears in the topic table once the send has been processed, so the
        // test polls for it before opening the chat.
        await(() -> AirTopicDao.getInstance().selectByGid(gid) != null);

        Intent chat = new Intent();
        // Fills the chat intent with the group id and its gpkKey; the settings screen is opened
        // from this chat, not directly.
        TalkActivity.setIntent(chat, AirApplication.getInstance(), gid, topic.getGpkKey(), true, null);
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, chat).setup().get();
        // Menu choice 33 makes the chat start the room settings screen, and that started intent,
        // carrying the room's identity, is what the settings screen is built from.
        talk.getActionProcessor().selectContextMenu(33);
        Intent open = shadowOf(talk).getNextStartedActivity();
        TalkroomSettingsActivity a = Robolectric.buildActivity(TalkroomSettingsActivity.class, open).setup().get();
        ListView list = a.findViewById(R.id.settingsList);
        // Rows are counted after the list's header views, so position header is the push row.
        int header = list.getHeaderViewsCount();
        SettingsItem push = (SettingsItem) list.getAdapter().getItem(header);
        // A new room starts with push on.
        assertTrue(push.isChecked());

        // push off: kept on the server and in the room's block row
        list.performItemClick(null, header, header);
        // Turning push off writes a block row for the room and puts the room on the server's group
        // block list; clicking again must remove the local row.
        await(() -> AirPushNotiBlockDao.getInstance().select(gid) != null);
        assertTrue(UserDao.getGroupMsgBlockList(cookie).contains(gid));
        assertTrue(!push.isChecked());
        list.performItemClick(null, header, header);
        await(() -> AirPushNotiBlockDao.getInstance().select(gid) == null);

        // the room's own bell
        list.performItemClick(null, header + 1, header + 1);
        // The bell row opens CustomListPreference for result; the test returns a sound uri under
        // pushBell, which is saved for this room only.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CustomListPreference.class.getName(), picker.getComponent().getClassName());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("pushBell", "content://bells/2"));
        assertEquals("content://bells/2", AirTalkRoomSettingDao.getInstance().getPushBell(gid));

        // invite more people to this room
        list.performItemClick(null, header + 3, header + 3);
        Intent invite = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PickRecipientsActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(gid, invite.getStringExtra("GID"));
        // The picker gets the room's GID and recipient type 4; since getIntExtra falls back to 0,
        // a missing extra fails this check.
        assertEquals(4, invite.getIntExtra("pick_recipients_type", 0));
    }

    @Test
    public void oneToOneRoomShowsTheFriendInItsHeader() throws Exception {
        // Only one other account is needed, since the one-to-one room is identified by the
        // friend's own key.
        String bob = signUp("+8201043000012", "Bob");
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01043000011", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01043000011"), "Alice", null, null);
        assertTrue(auth.login());
        UserDao.addMyPeopleBuddyByKey(prefs.getCookie(), bob, null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);

        Intent chat = new Intent();
        // For a one-to-one chat, both the room id and the gpkKey argument are the friend's key.
        TalkActivity.setIntent(chat, AirApplication.getInstance(), bob, bob, true, null);
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, chat).setup().get();
        talk.getActionProcessor().selectContextMenu(33);
        Intent open = shadowOf(talk).getNextStartedActivity();
        TalkroomSettingsActivity a = Robolectric.buildActivity(TalkroomSettingsActivity.class, open).setup().get();
        ListView list = a.findViewById(R.id.settingsList);
        // A one-to-one room has exactly one header view, the friend's row.
        assertEquals(1, list.getHeaderViewsCount());
        // Position 0 of the adapter is that header, so getView returns it, and its title must show
        // the friend's display name.
        View header = (View) list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) header.findViewById(R.id.title)).getText().toString());
    }
}
