/*
 * Tests a bot's menu in a group chat. The test builds a three-member room with a second account
 * and the bot, and sends a first message so the room exists. It asks the server once for the bot's
 * help, so a bot message is in the room, and syncs messages. Then, in the chat screen, it taps the
 * bot message's profile photo twice: the first menu choice must bring a second bot message, and
 * the second must drop the bot from the room's member keys. Its own await asserts the condition
 * once polling ends.
 */
package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** A bot's help and leaving, from the bot's message in a group chat (the server keeps bot PU_BOT1001). */
@RunWith(RobolectricTestRunner.class)
public class BotTest {
    /**
     * Bot key known to the test server; it is added as a buddy and a room member just like an
     * account's key.
     */
    private static final String BOT = "PU_BOT1001";

    /**
     * Each of up to 1500 rounds advances the main looper's clock by 50 ms, running due delayed
     * tasks, then sleeps 20 ms, about 30 seconds of real time; the final assertTrue fails the test
     * if the condition never held.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    /**
     * Counts bot-sent messages in the message list fetched from sequence 0; the direct help
     * request gives 1, and the menu's help choice must make it 2.
     */
    private static long botMessages(String cookie) {
        return MessageDao.getMessagesBySeq(cookie, 0L, 0L, null, false, 0, 0).getMessageList().stream()
                .filter(m -> BOT.equals(m.getSenderKey())).count();
    }

    @Test
    public void botMenuAsksForHelpAndSendsTheBotAway() throws Exception {
        String bobPn = "+8201044000002";
        String bob = TestAccounts.signUp(bobPn, "Bob").get("pkKey");
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01044000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01044000001"), "Alice", null, null);
        assertTrue(auth.login());
        String cookie = prefs.getCookie(), me = prefs.getPkKey();
        UserDao.addMyPeopleBuddyByKey(cookie, bob, null);
        UserDao.addMyPeopleBuddyByKey(cookie, BOT, null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
        // The group is named by G followed by the sorted member keys joined with commas, as for
        // any group room.
        String[] keys = { bob, BOT, me };
        Arrays.sort(keys);
        AirTopic topic = MessageDao.getGroupIdWithGpkKey(cookie, "G" + String.join(",", keys), null, null, false).first;
        String gid = topic.getGid();
        WasManager.getInstance().setEnablePendingMessage();
        WasManager.getInstance().sendMessage(AirMessage.buildTextMessageForSend(me, gid, "hi bot", prefs.getClientSequence()), false);
        await(() -> AirTopicDao.getInstance().selectByGid(gid) != null);
        // the bot has spoken in the room once (its help, asked for as the menu does)
        AirHttpClient help = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.BOT_HELP, "POST");
        help.setCookie(cookie);
        help.setParameter("gid", gid);
        help.setParameter("pkKey", BOT);
        help.request();
        // Pulls the new messages into the local store so the chat screen can show the bot's
        // message.
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();

        Intent chat = new Intent();
        TalkActivity.setIntent(chat, AirApplication.getInstance(), gid, AirTopicDao.getInstance().selectByGid(gid).getGpkKey(), true, null);
        // windowFocusChanged(true) delivers window focus after setup; the adapter is then polled
        // for the bot's row.
        TalkActivity talk = Robolectric.buildActivity(TalkActivity.class, chat).setup().windowFocusChanged(true).get();
        TalkAdapter adapter = talk.getUI().getAdapter();
        // Returns the first adapter position whose sender is the bot, or -1 while none is loaded.
        Callable<Integer> botRow = () -> {
            for (int i = 0; i < adapter.getCount(); i++) if (BOT.equals(adapter.getTalkContents().get(i).getSenderPkKey())) return i;
            return -1;
        };
        await(() -> botRow.call() >= 0);

        for (int choice : new int[] { 1, 2 }) {
            // The row is looked up again on each pass because the help reply adds rows; tapping
            // the profile photo opens the context menu for result.
            adapter.getView(botRow.call(), null, talk.getUI().getListView()).findViewById(R.id.fromProfilePhotoField).performClick();
            Intent menuIntent = shadowOf(talk).getNextStartedActivityForResult().intent;
            assertEquals(CustomContextMenu.class.getName(), menuIntent.getComponent().getClassName());
            // The bot's menu offers exactly three item ids.
            assertEquals(3, menuIntent.getIntArrayExtra("context_menu_item_id").length);
            CustomContextMenu menu = Robolectric.buildActivity(CustomContextMenu.class, menuIntent).setup().get();
            ((ListView) menu.findViewById(R.id.contextMenu_list)).performItemClick(null, choice, choice);
            // The menu's own result code and intent are handed back to the chat, as the platform
            // would do when the menu closes.
            shadowOf(talk).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
            // Choice 1 asks for help, which the server answers with a second bot message; choice 2
            // makes the bot leave, so its key drops out of the room's gpkKey.
            if (choice == 1) {
                await(() -> botMessages(cookie) == 2);
            } else {
                await(() -> !MessageDao.getGroupMembersAndTopicInfo(cookie, gid).first.getGpkKey().contains(BOT));
            }
        }
    }
}
