/*
 * Runs the main chat jobs between this device's user and Bob through TalkActivity. registerUsers
 * signs both up once per class, and each test opens the chat with openChat. Tests drive it by
 * typing, by menu choices answered through chooseOnMenu, or by result intents fed back with
 * receiveResult. They then poll with await until the local store (row), the server's copy
 * (onServer, statusForBob) or the started intents show the outcome. closeChats closes every
 * controller openChat made and waits out queued background work, so each test starts settled.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.talk.dialogs.EmailBackupWithoutDaumIdPopup;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.secret.SecretMessageActivity;
import net.daum.android.air.activity.talk.vcard.PreviewVcardActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestChannels;

/**
 * Chat jobs through TalkActivity against the replacement server. WasManager counts
 * finished uploads through a receiver on the first test's context, so this class keeps to two media
 * uploads (its limit of parallel uploads). The device trusts the server's certificate (as a
 * user-installed CA would), so an open chat's private channel connects as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkActivityTest {
    /**
     * Static so the values survive the per-test instances; myKey also marks that registration has
     * run.
     */
    private static String bobKey, bobCookie, myKey;
    /** The chats a test opened: closed at its end, so no chat's channel outlives its test. */
    private static final List<ActivityController<TalkActivity>> opened = new ArrayList<>();

    @Before
    public void registerUsers() throws Exception {
        // Both run for every test, before the early return, while the accounts are created only
        // once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestChannels.trustServer();
        if (myKey != null) return;
        // the other user, on another phone
        String bobPn = "+8201031000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        // this device's user, as the registration screens (PhoneActivity, AuthNumberActivity, ProfileRegistActivity) do it
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01031000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01031000001");
        auth.registMyPeople(code, "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
        DaumOnMessageProcessor.getInstance(); // starts its line-handling thread
    }

    @After
    public void closeChats() throws InterruptedException {
        // close takes each chat through pause, stop and destroy; the list is then emptied for the
        // next test.
        for (ActivityController<TalkActivity> c : opened) c.close();
        opened.clear();
        // The property is JVM-wide, so clearing it affects every later test in the same JVM;
        // registerUsers calls TestChannels.trustServer again before the next one.
        System.clearProperty("javax.net.ssl.trustStore");
        // a closed chat commits its queued writes in the background: they land before the next test starts
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... none) {
                return null;
            }
        }.execute();
        await(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Opens the chat with Bob as the profile card's "chat" button does. */
    private static ActivityController<TalkActivity> openChat() {
        return openChat(bobKey);
    }

    /** Opens the chat with this friend as the profile card's "chat" button does. */
    private static ActivityController<TalkActivity> openChat(String gid) {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), gid, gid, true, null);
        // setup runs create, start and resume; the controller is recorded so closeChats can close
        // it.
        ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        opened.add(c);
        // the screen loads its messages 50 ms after its first resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c;
    }

    private static void idle() {
        // Runs only the main-thread tasks already due; unlike idleFor, it leaves the looper clock
        // where it is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds with 50 ms of real sleep each, about 30 s, before the last check fails
        // the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fetches by seq as the push channel's "new messages" notice makes the app do, until that fetch
     * has ended: one still running when a test ends would never finish (Robolectric drops its result
     * between tests) and every later fetch would wait on it.
     */
    private static void fetch() throws InterruptedException {
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        // The current task is looked up on every poll rather than once.
        await(() -> WasGetMessagesBySeqTask.getCurrentWasGetMessageBySeqTask().getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The local row of the chat with Bob holding this text, or null. */
    private static AirMessage row(String content) {
        // Scans every stored message of the chat with Bob and returns the first whose content
        // matches exactly.
        for (AirMessage m : AirMessageDao.getInstance().selectByGid(bobKey)) {
            if (content.equals(m.getContent())) return m;
        }
        return null;
    }

    private static void type(TalkActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.messageEditBox)).setText(text);
        // The send button acts on the edit box's text, so the text is set first.
        activity.findViewById(R.id.sendButton).performClick();
    }

    /** The server's copy of the message with this seq as the user with this cookie fetches it, or null. */
    private static Message onServer(String cookie, long seq) throws Exception {
        Messages all = MessageDao.getMessagesBySeq(cookie, 0L, 0L, null, false, 0, 0);
        // Both the received and the sent lists are searched, so the message is found whether the
        // cookie's user received or sent it.
        for (List<Message> l : List.of(all.getMessageList(), all.getSentMessageList())) {
            for (Message m : l) if (m.getSeq() == seq) return m;
        }
        return null;
    }

    /** The read state of a message Bob sent, as the server tells him. */
    private static String statusForBob(long seq) {
        try {
            // Checked exceptions become AssertionError so the call fits inside await's lambdas,
            // which cannot throw them.
            return onServer(bobCookie, seq).getStatus();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Long-press menu on a message, answered with the given item. */
    private static void chooseOnMessage(ActivityController<TalkActivity> c, AirMessage message, int item) {
        // The menu is shown by calling the action processor directly, without a long click on the
        // row.
        c.get().getActionProcessor().showLongClickActionsOnTextMessage(message);
        chooseOnMenu(c, item);
    }

    /** The long-press menu the chat shows, answered with the given item. */
    private static void chooseOnMenu(ActivityController<TalkActivity> c, int item) {
        Intent menu = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // The menu lists its item ids in context_menu_item_id; the assertion's message prints them
        // when the wanted item is absent.
        int[] ids = menu.getIntArrayExtra("context_menu_item_id");
        assertTrue(java.util.Arrays.toString(ids), java.util.Arrays.stream(ids).anyMatch(i -> i == item));
        // The answer copies the menu's own intent and adds the chosen id, as the menu screen would
        // return it. idle then runs what the chat posts in response.
        shadowOf(c.get()).receiveResult(menu, Activity.RESULT_OK, new Intent(menu).putExtra("context_menu_selected_id", item));
        idle();
    }

    @Test
    public void sendsATextMessage() throws Exception {
        type(openChat().get(), "hello bob");
        // The row appears on send; the wait also needs a positive seq, which the test takes as the
        // server's acceptance.
        await(() -> row("hello bob") != null && row("hello bob").getSeq() > 0);
        AirTopic topic = AirTopicDao.getInstance().selectByGid(bobKey);
        assertEquals("hello bob", topic.getLastChatMessage());
        Message delivered = onServer(bobCookie, row("hello bob").getSeq());
        assertEquals("hello bob", delivered.getContent());
        // Bob's copy carries myKey as its topic, the chat id on his side.
        assertEquals(myKey, delivered.getTopic());
    }

    @Test
    public void receivesMessagesAndSendsTheReadAck() throws Exception {
        // Each test sends to a topic made of myKey plus its own suffix number; the seq comes from
        // the first message of the reply's first list.
        long seq = MessageDao.sendMsg(bobCookie, myKey + ":" + 501, "hi alice", null, null, null, null, false).first.get(0).getSeq();
        fetch();
        await(() -> row("hi alice") != null);
        assertEquals(seq, row("hi alice").getSeq().longValue());
        assertTrue(AirTopicDao.getInstance().selectByGid(bobKey).getUnreadCount() > 0);
        // Until the chat is opened, Bob sees status S for his message.
        assertEquals("S", statusForBob(seq));

        ActivityController<TalkActivity> c = openChat();
        // Window focus is given so the chat acts as one on screen; the unread count is then
        // expected to reach zero.
        c.windowFocusChanged(true);
        await(() -> AirTopicDao.getInstance().selectByGid(bobKey).getUnreadCount() == 0);
        await(() -> c.get().getUI().getAdapter().getTalkContents().stream().anyMatch(m -> "hi alice".equals(m.getContent())));
        // Showing the message in the focused chat is followed by a read ack that turns Bob's
        // status to D.
        await(() -> "D".equals(statusForBob(seq)));
    }

    @Test
    public void storesTheNextSequenceAfterEachReceivedMessage() throws Exception {
        // two messages in a row: the second one's seq is the next sequence already stored
        for (String text : List.of("one in a row", "two in a row")) {
            // Worked case: if the server gives the second message seq 42, the stored last sequence
            // must become 43, one past the newest received.
            long seq = MessageDao.sendMsg(bobCookie, myKey + ":" + (text.startsWith("one") ? 507 : 508), text, null, null, null, null, false).first.get(0).getSeq();
            fetch();
            await(() -> row(text) != null);
            await(() -> AirPreferenceManager.getInstance().getLastSequence() == seq + 1);
        }
    }

    @Test
    public void resendsAMessageThatFailed() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        type(c.get(), "first");
        await(() -> row("first") != null && row("first").getSeq() > 0);
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        ShadowConnectivityManager net = shadowOf(cm);
        // With no active network the next send fails, and the test waits for that row's seq to be
        // -1.
        net.setActiveNetworkInfo(null);
        type(c.get(), "are you there");
        await(() -> row("are you there") != null && row("are you there").getSeq() == -1L);

        net.setActiveNetworkInfo(online);
        // Item 102 must be offered on the failed row. Once it is chosen with the network back, the
        // row gets a server seq and Bob receives the text.
        chooseOnMessage(c, row("are you there"), 102);
        await(() -> row("are you there").getSeq() > 0);
        assertEquals("are you there", onServer(bobCookie, row("are you there").getSeq()).getContent());
    }

    @Test
    public void copiesAndDeletesAMessage() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        type(c.get(), "delete me");
        await(() -> row("delete me") != null && row("delete me").getSeq() > 0);
        long seq = row("delete me").getSeq();

        // Item 1 puts the text on the clipboard. Item 5 then removes the message from this user's
        // store and this user's server copy, while Bob's copy stays.
        chooseOnMessage(c, row("delete me"), 1);
        ClipboardManager clip = (ClipboardManager) c.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("delete me", clip.getText().toString());

        chooseOnMessage(c, row("delete me"), 5);
        await(() -> row("delete me") == null);
        assertNull(onServer(AirPreferenceManager.getInstance().getCookie(), seq));
        assertNotNull(onServer(bobCookie, seq));
    }

    /** The memo bot's chat holds a sent message with this text. */
    private static boolean inMemo(String content) {
        // Looks in the memo bot's chat for a matching message that has a server seq.
        return AirMessageDao.getInstance().selectByGid("PU_O8HXAvR38hQ0").stream().anyMatch(m -> content.equals(m.getContent()) && m.getSeq() > 0);
    }

    /**
     * "copy to memo" makes the memo bot a friend and keeps the message in its chat, a friend's text with his name
     * while the chat still shows the text alone; opening the memo chat, the server tells of memos kept.
     */
    @Test
    public void forwardsAMessageToTheMemoBot() throws Exception {
        String memo = "PU_O8HXAvR38hQ0";
        // Bob's message is fetched first, so it is already in the chat when it opens.
        MessageDao.sendMsg(bobCookie, myKey + ":" + 506, "buy milk", null, null, null, null, false);
        fetch();
        ActivityController<TalkActivity> c = openChat();
        type(c.get(), "remember this");
        await(() -> row("remember this") != null && row("remember this").getSeq() > 0);
        chooseOnMessage(c, row("remember this"), 2);
        await(() -> inMemo("remember this"));
        // Forwarding made the memo bot a known friend named Memo.
        assertEquals("Memo", AirUserManager.getInstance().getMyPeople(memo).getName());

        // Bob's text, long-pressed in the chat
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> "buy milk".equals(m.getContent())));
        int at = adapter.getTalkContents().indexOf(adapter.getTalkContents().stream().filter(m -> "buy milk".equals(m.getContent())).findFirst().get());
        // This time the menu comes from a real long click on Bob's text field, not from the action
        // processor.
        adapter.getView(at, null, c.get().getUI().getListView()).findViewById(R.id.fromTextContentField).performLongClick();
        chooseOnMenu(c, 2);
        // The memo copy of a friend's text has comment_for_forward_to_memo, filled with his name,
        // appended after a space.
        await(() -> inMemo("buy milk " + c.get().getString(R.string.comment_for_forward_to_memo, "Bob")));
        // The chat's own item and a freshly inflated row still hold the bare text.
        assertEquals("buy milk", adapter.getTalkContents().get(at).getContent());
        TextView shown = adapter.getView(at, null, c.get().getUI().getListView()).findViewById(R.id.fromTextContentField);
        assertEquals("buy milk", shown.getText().toString());

        // After the memo chat opens, the test waits for the check flag and then expects more memos
        // to be reported.
        openChat(memo);
        await(() -> AirPreferenceManager.getInstance().getCheckMemoMessage());
        assertTrue(AirPreferenceManager.getInstance().getHasMoreMemoMessagesStatus());
    }

    /** The intent of the screen the chat started last for a result, checked to be this screen. */
    private static Intent started(ActivityController<TalkActivity> c, Class<?> screen) {
        // Consumes the intent from the shadow's queue, so a second call sees the next one; a
        // different screen fails the assertion.
        ShadowActivity.IntentForResult next = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    @Test
    public void pushedMessageInTheOpenChatIsStoredAndAcknowledged() throws Exception {
        long seq = MessageDao.sendMsg(bobCookie, myKey + ":" + 502, "pushed", null, null, null, null, false).first.get(0).getSeq();
        openChat();
        // Feeds the processor a raw system notice line as if it came over the push channel: the
        // seq Bob's send got, sentAt in seconds, status N and the content.
        DaumOnMessageProcessor.getInstance().exec(":#SYSTEM MSG NOTI {\"topic\":\"" + bobKey + "\",\"sendkey\":\"" + bobKey
                + "\",\"seq\":" + seq + ",\"sentAt\":\"" + System.currentTimeMillis() / 1000 + "\",\"status\":\"N\",\"attachType\":\"\",\"content\":\"pushed\"}");
        await(() -> row("pushed") != null);
        assertEquals(seq, row("pushed").getSeq().longValue());
        // With the chat open, the message is stored and acknowledged, turning Bob's status to D.
        await(() -> "D".equals(statusForBob(seq)));
    }

    @Test
    public void turnsTheRoomsPushOffAndOn() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        // Choosing 35 is expected to add a local block entry for Bob's chat and put it on the
        // server's block list; choosing 34 removes both.
        c.get().getActionProcessor().selectContextMenu(35);
        await(() -> AirPushNotiBlockDao.getInstance().select(bobKey) != null);
        assertTrue(UserDao.getGroupMsgBlockList(AirPreferenceManager.getInstance().getCookie()).contains(bobKey));

        c.get().getActionProcessor().selectContextMenu(34);
        await(() -> AirPushNotiBlockDao.getInstance().select(bobKey) == null);
        assertFalse(UserDao.getGroupMsgBlockList(AirPreferenceManager.getInstance().getCookie()).contains(bobKey));
    }

    @Test
    public void backsUpTheChatByEmail() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        type(c.get(), "keep this");
        await(() -> row("keep this") != null && row("keep this").getSeq() > 0);
        // Item 141 opens a CustomContextMenu, answered with id 1; each following screen is
        // accepted by returning its own intent with RESULT_OK.
        c.get().getActionProcessor().selectContextMenu(141);
        Intent menu = started(c, CustomContextMenu.class);
        shadowOf(c.get()).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 1));
        // no portal id: the popup offers the mail client, then the size notice
        Intent popup = started(c, EmailBackupWithoutDaumIdPopup.class);
        shadowOf(c.get()).receiveResult(popup, Activity.RESULT_OK, new Intent(popup));
        Intent notice = started(c, MessagePopup.class);
        shadowOf(c.get()).receiveResult(notice, Activity.RESULT_OK, new Intent(notice));
        Intent[] chooser = new Intent[1];
        await(() -> {
            // Drains the intents the chat has started, skipping non-chooser ones, until a chooser
            // appears; the loop stops as soon as one is found.
            for (Intent i; chooser[0] == null && (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            }
            return chooser[0] != null;
        });
        Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a mail intent of type message/rfc822 whose stream extra points at the
        // backup file.
        assertEquals("message/rfc822", mail.getType());
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is read from the cache directory by the URI's last path segment and must
        // contain the sent text.
        String backup = new String(Files.readAllBytes(new File(c.get().getCacheDir(), attached.getLastPathSegment()).toPath()), "UTF-8");
        assertTrue(backup, backup.contains("keep this"));
    }

    @Test
    public void sendsMyContactCard() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        c.get().getActionProcessor().performSendVcardButtonClickAction();
        Intent menu = started(c, CustomContextMenu.class);
        // Menu answer 0 leads to PreviewVcardActivity, which is run for real; its OK result is
        // passed back to the chat as the result the chat asked for.
        shadowOf(c.get()).receiveResult(menu, Activity.RESULT_OK, new Intent(menu).putExtra("context_menu_selected_id", 0));
        Intent preview = started(c, PreviewVcardActivity.class);
        PreviewVcardActivity card = Robolectric.buildActivity(PreviewVcardActivity.class, preview).setup().get();
        card.findViewById(R.id.okButton).performClick();
        shadowOf(c.get()).receiveResult(preview, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        await(() -> {
            AirMessage m = AirMessageDao.getInstance().getLastMessage(bobKey);
            return m.getAttachType() == AirMessage.ATTACH_TYPE_VCARD && m.getSeq() > 0;
        });
        // Bob downloads the vcard message's attachment with his own session into a temp file.
        Message got = onServer(bobCookie, AirMessageDao.getInstance().getLastMessage(bobKey).getSeq());
        File copy = File.createTempFile("card", ".vcf");
        assertTrue(MediaDao.download(bobCookie, copy.getPath(), got.getAttach(), got.getAttachType(), null));

        // the receiver previews the card read from the file
        Intent open = new Intent(c.get(), PreviewVcardActivity.class).setData(Uri.fromFile(copy)).putExtra("PREVIEW_VCARD_TYPE", 2);
        // Opened on the downloaded file with PREVIEW_VCARD_TYPE 2, the preview shows Alice, this
        // user's name.
        PreviewVcardActivity seen = Robolectric.buildActivity(PreviewVcardActivity.class, open).setup().get();
        assertEquals("Alice", ((TextView) seen.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void sendsASecretMessage() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        c.get().getActionProcessor().performSendSecretMsgButtonClickAction();
        Intent secret = started(c, SecretMessageActivity.class);
        // The secret message screen is run for real, filled in and sent; its result intent is
        // handed back to the chat.
        SecretMessageActivity screen = Robolectric.buildActivity(SecretMessageActivity.class, secret).setup().get();
        ((EditText) screen.findViewById(R.id.message)).setText("for your eyes");
        screen.findViewById(R.id.secret_send).performClick();
        shadowOf(c.get()).receiveResult(secret, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> {
            AirMessage m = AirMessageDao.getInstance().getLastMessage(bobKey);
            return m.getAttachType() == AirMessage.ATTACH_TYPE_SECRET_MESSAGE && m.getSeq() > 0;
        });
        Message got = onServer(bobCookie, AirMessageDao.getInstance().getLastMessage(bobKey).getSeq());
        // The server's attach field for the secret message contains the typed text.
        assertTrue(got.getAttach(), got.getAttach().contains("for your eyes"));
    }

    @Test
    public void sendsAFilePickedFromThePhone() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // The file goes to the external storage that registerUsers marks as mounted.
        Files.write(file.toPath(), "meeting at noon".getBytes("UTF-8"));
        ActivityController<TalkActivity> c = openChat();
        c.get().getActionProcessor().performPickCommonFileButtonClickAction();
        ShadowActivity.IntentForResult picker = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picker is answered with a file URI and the text/plain type, as a file chooser would
        // return them.
        shadowOf(c.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(file), "text/plain"));
        await(() -> {
            AirMessage m = AirMessageDao.getInstance().getLastMessage(bobKey);
            return m.getAttachType() == 6 && m.getSeq() > 0;
        });
        Message got = onServer(bobCookie, AirMessageDao.getInstance().getLastMessage(bobKey).getSeq());
        assertEquals("notes.txt", got.getFilename());
        File copy = File.createTempFile("copy", ".txt");
        // Bob downloads the file by its attach key and type and gets the same bytes under the same
        // file name.
        assertTrue(MediaDao.download(bobCookie, copy.getPath(), got.getAttach(), got.getAttachType(), null));
        assertEquals("meeting at noon", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void showsALinkInAReceivedMessage() throws Exception {
        // A bare www address, without a scheme, still becomes a link.
        MessageDao.sendMsg(bobCookie, myKey + ":" + 503, "look at www.example.com/menu", null, null, null, null, false);
        fetch();
        await(() -> row("look at www.example.com/menu") != null);
        ActivityController<TalkActivity> c = openChat();
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> "look at www.example.com/menu".equals(m.getContent())));
        int at = adapter.getTalkContents().indexOf(adapter.getTalkContents().stream()
                .filter(m -> "look at www.example.com/menu".equals(m.getContent())).findFirst().get());
        List<String> links = new java.util.ArrayList<>();
        collectLinks(adapter.getView(at, null, c.get().getUI().getListView()), links);
        assertEquals(1, links.size());
        assertEquals("myplnk://browse?www.example.com/menu", links.get(0));
    }

    /** The screen the chat starts next of this class, once it does; the ones it starts before are passed over. */
    private static Intent awaitStarted(ActivityController<TalkActivity> c, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            // Started intents are consumed in order; ones without a component, such as choosers,
            // or of another class are dropped for good.
            for (Intent i; found[0] == null && (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next line from the far end that holds this text (waits up to 30 s). */
    private static String readUntil(BufferedReader in, String part) throws IOException {
        // readLine blocks until a line arrives. Lines without the text are discarded, and the end
        // of the stream raises EOFException naming the missing text.
        for (String l; (l = in.readLine()) != null; ) if (l.contains(part)) return l;
        throw new EOFException(part);
    }

    private static int lampImage(ImageView lamp) {
        // Returns 0 when no drawable is set, otherwise the resource id the drawable was built
        // from, for comparison with R.drawable ids.
        return lamp.getDrawable() == null ? 0 : shadowOf(lamp.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheFriendInTheRoomAndTyping() throws Exception {
        // Bob has the chat open on his phone: its private channel
        try (Socket bob = TestChannels.openChat(bobCookie, myKey)) {
            PrintWriter out = new PrintWriter(bob.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(bob.getInputStream(), "UTF-8"));
            TalkActivity chat = openChat().get();
            ImageView lamp = chat.findViewById(R.id.onlineLamp);
            // The lamp switches to the chatting-on image, and Bob's channel receives a JOIN from
            // this user.
            await(() -> lampImage(lamp) == R.drawable.talk_ico_chatting_on);
            assertEquals(":" + myKey + " JOIN", readUntil(in, "JOIN"));

            ((EditText) chat.findViewById(R.id.messageEditBox)).setText("h");
            // Typing a single character sends MSG TYPING to Bob's channel.
            assertEquals(":" + myKey + " MSG TYPING", readUntil(in, "TYPING"));
            // Bob's own typing notice, a CRLF-terminated line, turns the lamp into the pen image.
            out.print("MSG @ TYPING\r\n");
            out.flush();
            await(() -> lampImage(lamp) == R.drawable.theme_chatroom_pen_ico);
        }
    }

    /** The cell of the chat's "+" sheet (TalkFileAttachMenuView) for this item. */
    private static View sheetItem(TalkActivity a, int item) {
        // Breadth-first walk of the view tree from body: children are appended to the list being
        // iterated, so the index loop reaches them too.
        List<View> views = new java.util.ArrayList<>(List.of(a.findViewById(R.id.body)));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof GridView grid) {
                // Grid cells are taken from the grid's adapter rather than its children, and
                // matched by their Integer tag.
                for (int k = 0; k < grid.getAdapter().getCount(); k++) {
                    View cell = grid.getAdapter().getView(k, null, grid);
                    if (Integer.valueOf(item).equals(cell.getTag())) return cell;
                }
            } else if (views.get(i) instanceof ViewGroup group) {
                for (int k = 0; k < group.getChildCount(); k++) views.add(group.getChildAt(k));
            }
        }
        return null;
    }

    /** The page at this address, with this form sent as the browser would send it. */
    private static String page(String url, String form) throws IOException {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the request a POST that carries the url-encoded form.
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        page.getOutputStream().write(form.getBytes("UTF-8"));
        try (java.io.InputStream in = page.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** A vote made on the page the "+" sheet opens comes to both as a vote row, whose button opens the vote; each member's vote counts once. */
    @Test
    public void makesAVoteFromTheChat() throws Exception {
        ActivityController<TalkActivity> c = openChat();
        c.get().findViewById(R.id.attachButton).performClick();
        // the sheet makes its pages when measured (Robolectric's window is hidden, so nothing measures it)
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        c.get().findViewById(R.id.body).measure(size, size);
        // Item 9 of the sheet must be enabled. Its click starts a WebViewActivity whose URL is
        // checked for the vote path, a language, Bob's key and a token.
        View item = sheetItem(c.get(), 9);
        assertTrue(item.isEnabled());
        item.performClick();
        String url = awaitStarted(c, WebViewActivity.class).getStringExtra("webview_url");
        assertTrue(url, url.startsWith(WasServer.shared().getUrl() + "vote?lang=") && url.contains("&pkKey=" + bobKey + "&token="));
        // Form encoding: %3C and %3E are < and >, and %0D%0A separates the options, so the vote is
        // titled Lunch <noon> with Noodles and Rice.
        page(url, "title=Lunch+%3Cnoon%3E&options=Noodles%0D%0ARice%0D%0A");
        fetch();
        TalkAdapter adapter = c.get().getUI().getAdapter();
        // After the fetch, the vote made on the page appears in the chat as a vote row.
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_VOTE));
        AirMessage made = adapter.getTalkContents().stream().filter(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_VOTE).findFirst().get();
        View row = adapter.getView(adapter.getTalkContents().indexOf(made), null, c.get().getUI().getListView());
        // The row shows the title unescaped after a prefix.
        assertTrue(((TextView) row.findViewById(R.id.voteContentField)).getText().toString().endsWith(" Lunch <noon>"));
        Message got = onServer(bobCookie, made.getSeq());
        assertEquals("vte", got.getAttachType());
        // The server's copy has attach type vte and an attach equal to the local row's metadata.
        assertEquals(made.getAttachMetadata(), got.getAttach());

        // The row's vote button opens the row's own vote link plus a language parameter.
        row.findViewById(R.id.voteLinkButton).performClick();
        String vote = awaitStarted(c, WebViewActivity.class).getStringExtra("webview_url");
        assertTrue(vote, vote.startsWith(made.getVoteLinkButtonUrl() + "?lang=") && made.getVoteLinkButtonUrl().startsWith(WasServer.shared().getUrl() + "vote/"));
        // Voting option 1 gives Rice one vote, with the title HTML-escaped. This user's later vote
        // for option 0 leaves the counts as they were.
        assertTrue(page(vote, "option=1").contains("Lunch &lt;noon&gt;</h1><ul><li>Noodles (0)</li><li>Rice (1)</li>"));
        assertTrue(page(vote, "option=0").contains("<li>Noodles (0)</li><li>Rice (1)</li>"));
        // Bob, from the same row on his phone
        String bobs = made.getVoteLinkButtonUrl() + "?lang=en&" + AuthDao.generateVoteAuthToken(bobCookie, myKey, false).get("voteUrlParam");
        // Bob's vote, made with his own token, brings Rice to 2.
        assertTrue(page(bobs, "option=1").contains("<li>Noodles (0)</li><li>Rice (2)</li>"));
    }

    @Test
    public void readsTheWholeOfALongText() throws Exception {
        // 10 × 150 = 1500 characters; the row keeps only the first 1000 as raw content, and
        // ClobViewActivity shows the rest.
        String text = "abcdefghij".repeat(150);
        MessageDao.sendMsg(bobCookie, myKey + ":" + 504, text, null, null, null, null, false);
        fetch();
        ActivityController<TalkActivity> c = openChat();
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_CLOB));
        AirMessage clob = adapter.getTalkContents().stream().filter(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_CLOB).findFirst().get();
        assertEquals(text.substring(0, 1000), clob.getRawContent());
        adapter.getView(adapter.getTalkContents().indexOf(clob), null, c.get().getUI().getListView())
                .findViewById(R.id.additionalInfoButton).performClick();
        // The intent the chat started for ClobViewActivity is used to run that screen for real.
        ClobViewActivity all = Robolectric.buildActivity(ClobViewActivity.class, awaitStarted(c, ClobViewActivity.class)).setup().get();
        // The full 1500 characters may appear only after a background load, hence the wait.
        await(() -> text.equals(((TextView) all.findViewById(R.id.content)).getText().toString()));
    }

    @Test
    public void opensAReceivedDocumentInTheViewer() throws Exception {
        File doc = new File(Environment.getExternalStorageDirectory(), "plan.pdf");
        Files.write(doc.toPath(), "%PDF-1.4 plan".getBytes("UTF-8"));
        // Bob uploads the file, then sends its key with attach type pc, the file name and empty
        // text.
        String key = MediaDao.uploadToMypeopleFarm(bobCookie, "plan.pdf", "N", "application/pdf", doc.getPath(), null, null);
        MessageDao.sendMsg(bobCookie, myKey + ":" + 505, "", key, "pc", "plan.pdf", null, false);
        fetch();
        ActivityController<TalkActivity> c = openChat();
        await(() -> AirMessageDao.getInstance().getLastMessage(bobKey).getAttachType() == AirMessage.ATTACH_TYPE_PC);
        // a tap downloads the file, then offers the viewers
        c.get().getActionProcessor().performSelectPcFileAppLaunch(AirMessageDao.getInstance().getLastMessage(bobKey));
        Intent menu = awaitStarted(c, CustomContextMenu.class);
        // Answering the menu with 0 opens a WebViewActivity on an address of the same server.
        shadowOf(c.get()).receiveResult(menu, Activity.RESULT_OK, new Intent(menu).putExtra("context_menu_selected_id", 0));
        String url = awaitStarted(c, WebViewActivity.class).getStringExtra("webview_url");
        assertTrue(url, url.startsWith(WasServer.shared().getUrl()));
        // the viewer's page needs no session
        try (java.io.InputStream page = new URL(url).openStream()) {
            // Fetched without any cookie, the page returns the uploaded bytes unchanged.
            assertEquals("%PDF-1.4 plan", new String(page.readAllBytes(), "UTF-8"));
        }
    }

    private static void collectLinks(View view, List<String> links) {
        // A TextView with spanned text contributes its URLSpan URLs; any ViewGroup is searched
        // child by child; other views add nothing.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) links.add(span.getURL());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectLinks(((ViewGroup) view).getChildAt(i), links);
        }
    }
}
