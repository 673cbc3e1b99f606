package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Chat jobs (jobs.md 2.F) through TalkActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {
    private static String bobKey, bobCookie, myKey;

    @Before
    public void registerUsers() throws Exception {
        if (myKey != null) return;
        // the other user, on another phone
        String bobPn = "+8201031000002";
        String code = AuthDao.requestAuth(bobPn, null, null, false, false).get("authSkip");
        HashMap<String, String> bob = AuthDao.registMyPeople(bobPn, code, "Bob", null, null);
        bobKey = bob.get("pkKey");
        bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        // this device's user, as the registration screens (PhoneActivity, AuthNumberActivity, ProfileRegistActivity) do it
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        code = auth.requestAuthNumber("+82", "01031000001", null, auth.getDeviceId(), false, false).get("authSkip");
        auth.registMyPeople(code, "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
    }

    /** Opens the chat with Bob as the profile card's "chat" button does. */
    private static ActivityController<TalkActivity> openChat() {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), bobKey, bobKey, true, null);
        ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The local row of the chat with Bob holding this text, or null. */
    private static AirMessage row(String content) {
        for (AirMessage m : AirMessageDao.getInstance().selectByGid(bobKey)) {
            if (content.equals(m.getContent())) return m;
        }
        return null;
    }

    private static void type(TalkActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageEditBox)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
    }

    /** Bob's copy on the server of the message with this seq, or null. */
    private Message onServer(String cookie, long seq) throws Exception {
        Messages all = MessageDao.getMessagesBySeq(cookie, 0L, 0L, null, false, 0, 0);
        for (List<Message> l : List.of(all.getMessageList(), all.getSentMessageList())) {
            for (Message m : l) if (m.getSeq() == seq) return m;
        }
        return null;
    }

    /** Long-press menu on a message, answered with the given item. */
    private static void chooseOnMessage(ActivityController<TalkActivity> c, AirMessage message, int item) {
        c.get().getActionProcessor().showLongClickActionsOnTextMessage(message);
        Intent menu = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        int[] ids = menu.getIntArrayExtra("context_menu_item_id");
        assertTrue(java.util.Arrays.toString(ids), java.util.Arrays.stream(ids).anyMatch(i -> i == item));
        shadowOf(c.get()).receiveResult(menu, Activity.RESULT_OK, new Intent(menu).putExtra("context_menu_selected_id", item));
        idle();
    }

    @Test
    public void sendsATextMessage() throws Exception {
        type(openChat().get(), "hello bob");
        await(() -> row("hello bob") != null && row("hello bob").getSeq() > 0);
        AirTopic topic = AirTopicDao.getInstance().selectByGid(bobKey);
        assertEquals("hello bob", topic.getLastChatMessage());
        Message delivered = onServer(bobCookie, row("hello bob").getSeq());
        assertEquals("hello bob", delivered.getContent());
        assertEquals(myKey, delivered.getTopic());
    }

    @Test
    public void receivesMessagesAndSendsTheReadAck() throws Exception {
        long seq = MessageDao.sendMsg(bobCookie, myKey + ":" + 501, "hi alice", null, null, null, null, false).first.get(0).getSeq();
        // the push channel's "new messages" notice makes the app fetch by seq
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        await(() -> row("hi alice") != null);
        assertEquals(seq, row("hi alice").getSeq().longValue());
        assertEquals(1, (int) AirTopicDao.getInstance().selectByGid(bobKey).getUnreadCount());
        assertEquals("S", onServer(bobCookie, seq).getStatus());

        ActivityController<TalkActivity> c = openChat();
        c.windowFocusChanged(true);
        await(() -> AirTopicDao.getInstance().selectByGid(bobKey).getUnreadCount() == 0);
        await(() -> c.get().getUI().getAdapter().getTalkContents().stream().anyMatch(m -> "hi alice".equals(m.getContent())));
        await(() -> {
            try {
                return "D".equals(onServer(bobCookie, seq).getStatus());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void resendsAMessageThatFailed() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(cm);
        net.setActiveNetworkInfo(null);
        type(c.get(), "are you there");
        await(() -> row("are you there") != null && row("are you there").getSeq() == -1L);
        assertTrue(AirFailedMessageDao.getInstance().isFailedMessageExist(bobKey));

        net.setActiveNetworkInfo(online);
        chooseOnMessage(c, row("are you there"), 102);
        await(() -> row("are you there").getSeq() > 0);
        assertEquals("are you there", onServer(bobCookie, row("are you there").getSeq()).getContent());
        assertFalse(AirFailedMessageDao.getInstance().isFailedMessageExist(bobKey));
    }

    @Test
    public void copiesAndDeletesAMessage() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        type(c.get(), "delete me");
        await(() -> row("delete me") != null && row("delete me").getSeq() > 0);
        long seq = row("delete me").getSeq();

        chooseOnMessage(c, row("delete me"), 1);
        ClipboardManager clip = (ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("delete me", clip.getText().toString());

        chooseOnMessage(c, row("delete me"), 5);
        await(() -> row("delete me") == null);
        assertNull(onServer(AirPreferenceManager.getInstance().getCookie(), seq));
        assertNotNull(onServer(bobCookie, seq));
    }
}
