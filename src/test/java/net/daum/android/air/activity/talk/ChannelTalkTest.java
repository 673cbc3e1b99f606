/*
 * Exercises the chat screen of a followed channel against the server. registerUsers creates a
 * second user and this device's user once per class and follows the channel. Each test opens
 * TalkActivity through openChat and acts through its action processor or a list row. It then polls
 * with await until the chat's state, the local store or the started intents show the result.
 * pushOnServer reads the channel's push flag back from the server, so the chat's own muted state
 * can be compared with it.
 */
package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.ChannelDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** A followed channel's chat: push on/off; a channel recommended by a friend opens the channel's home. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTalkTest {
    /**
     * Channel key used as the chat's gid and, in the event test, also as the message sender.
     */
    private static final String CHANNEL = "CU_01300001001";
    /**
     * Static so the values outlive the per-test instances JUnit creates; myKey also marks that
     * registration has already run.
     */
    private static String bobKey, bobCookie, myKey;

    @Before
    public void registerUsers() throws Exception {
        // registerUsers runs before every test, but accounts are made once per class: once myKey
        // is set, later runs skip the rest.
        if (myKey != null) return;
        String bobPn = "+8201034000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        // Bob's session cookie, used later to send the channel recommendation as him.
        bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01034000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01034000001"), "Alice", null, null);
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
        // following the channel, as the recommended-channel list does (RecommendChannelListTest)
        AirUserDao.getInstance().insertOrUpdate(UserDao.addMyPeopleBuddyByKey(AirPreferenceManager.getInstance().getCookie(), CHANNEL, null), true);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, about 30 s. Each round advances the main looper's clock by 50 ms so
        // delayed posts run, then sleeps 50 ms for real so network and background threads can
        // progress.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checked once more, so a condition that never held fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private static ActivityController<TalkActivity> openChat(String gid) {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), gid, gid, true, null);
        // setup takes the activity through create, start and resume; windowFocusChanged(true) then
        // reports its window as focused.
        return Robolectric.buildActivity(TalkActivity.class, intent).setup().windowFocusChanged(true);
    }

    private static boolean pushOnServer() {
        try {
            return MessageDao.getChannelId(AirPreferenceManager.getInstance().getCookie(), CHANNEL).isChannelPushActive();
        } catch (Exception e) {
            // Wrapped in an unchecked error so the call fits inside assertions without a throws
            // clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void channelPushIsTurnedOffAndOn() throws Exception {
        TalkActivity activity = openChat(CHANNEL).get();
        // the chat learns the channel's state from the server before its menu offers the switch
        await(() -> activity.getState().getChannelActiveState() == 1);
        assertFalse(activity.getState().isMutedTalk());

        // After selecting 145 the test expects the chat to be muted and the server to report push
        // off. Selecting 144 reverses both, so the test ends with push on again.
        activity.getActionProcessor().selectContextMenu(145);
        await(() -> activity.getState().isMutedTalk());
        assertFalse(pushOnServer());
        activity.getActionProcessor().selectContextMenu(144);
        await(() -> !activity.getState().isMutedTalk());
        assertTrue(pushOnServer());
    }

    @Test
    public void channelRecommendedByAFriendOpensItsHome() throws Exception {
        // Bob recommends channel id 1001 to this user, and the fetch brings the resulting message
        // into the local store before the chat with Bob opens.
        ChannelDao.recommendChannel(bobCookie, myKey, "1001", false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        ActivityController<TalkActivity> c = openChat(bobKey);
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_CHANNEL_RECOMMEND));
        // Passing null as the recycled view makes the adapter inflate a fresh row; the test takes
        // the last position as the recommendation row.
        View row = adapter.getView(adapter.getCount() - 1, null, c.get().getUI().getListView());
        row.findViewById(R.id.additionalInfoButton).performClick();
        // The home screen may be started after other queued work, so the test waits to peek before
        // it consumes the intent.
        await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent home = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LinkifyWrappingActivity.class.getName(), home.getComponent().getClassName());
        // The opened address ends with the same id 1001 that Bob recommended.
        assertTrue(home.getStringExtra("webview_url").endsWith("channelHome?id=1001"));
    }

    /** A channel's event message whose content list is missing still shows in the chat, with an empty button. */
    @Test
    public void channelEventWithoutItsContentListShows() throws Exception {
        // Built by hand and written straight to the local store, so the message reaches the chat
        // without a server round trip.
        AirMessage event = new AirMessage();
        event.setGid(CHANNEL);
        event.setSenderPkKey(CHANNEL);
        event.setSeq(9001L);
        event.setSendAt(DateTimeUtils.getCurrentTime());
        event.setAttachType(AirMessage.ATTACH_TYPE_CHANNEL);
        event.setAttachTypeString(AirMessage.ATTACH_TYPE_CHANNEL_STRING);
        event.setSendFlag(AirMessage.SEND_FLAG_RECEIVED);
        event.setSendResult(3);
        event.setClientSeq(0L);
        event.setPseq(0L);
        // The metadata carries only an evtCnt key and nothing else for the row to read.
        event.setAttachMetadata("{\"evtCnt\":1}");
        event.setContent("new event");
        // Inserted before the chat opens, so the chat's first load of the store includes it.
        AirMessageDao.getInstance().safeInsertBySeq(event);
        ActivityController<TalkActivity> c = openChat(CHANNEL);
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> "new event".equals(m.getContent())));
        // The index is found again in the adapter's list by matching the content, since other
        // channel messages may come before it.
        int at = adapter.getTalkContents().indexOf(adapter.getTalkContents().stream().filter(m -> "new event".equals(m.getContent())).findFirst().get());
        View row = adapter.getView(at, null, c.get().getUI().getListView());
        assertEquals("", ((TextView) row.findViewById(R.id.channelLinkButton)).getText().toString());
    }
}
