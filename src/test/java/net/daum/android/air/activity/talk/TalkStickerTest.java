/*
 * Robolectric tests that drive the chat screen with Bob against a live server. Bob's side is
 * played through the network DAOs: he sends a message with MessageDao.sendMsg, the app pulls it
 * into its local store, and the test opens TalkActivity through openChat. Checks on what Bob
 * receives go through sentToBob, which waits for the app's own last message to carry a server
 * sequence and then finds it in Bob's server list. Both accounts are set up only once, and the
 * keys and cookie are kept in static fields that all tests read.
 */
package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.common.C;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirMyStickerDao;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Stickers in a chat with Bob, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TalkStickerTest {
    /**
     * Static so the guard in registerUsers can skip sign-up after the first test; bobCookie is
     * Bob's session, used to send, fetch and download as him.
     */
    private static String bobKey, bobCookie, myKey;

    @Before
    public void registerUsers() throws Exception {
        // Runs before the guard so every test gets mounted external storage, which the sticker
        // files and mine.png are written to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A non-null myKey means both accounts were already created and Alice is logged in.
        if (myKey != null) return;
        HashMap<String, String> bob = TestAccounts.signUp("+8201033000002", "Bob");
        bobKey = bob.get("pkKey");
        // Bob's session cookie comes from the "Cookie" entry of the login result, using the PIN
        // returned at sign-up.
        bobCookie = AuthDao.login("+8201033000002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201033000001", null, null, false, false);
        // Alice registers with the auth code the server issued for her number in the request
        // above.
        auth.registMyPeople(WasServer.shared().authCode("+8201033000001"), "Alice", null, null);
        // Every test needs Alice logged in, so a failed login stops here instead of failing later
        // inside a send.
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
    }

    private static ActivityController<TalkActivity> openChat() {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), bobKey, bobKey, true, null);
        // setup() takes the activity through create, start and resume with the chat intent for
        // Bob's key.
        ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        // the screen loads its messages 50 ms after its first resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c;
    }

    /** My last message in the chat with Bob once the server took it, as Bob fetches it. */
    private static Message sentToBob(int attachType) throws Exception {
        // Polls the app's own database; a positive seq on my last message in Bob's chat is taken
        // to mean the server accepted it.
        await(() -> {
            AirMessage m = AirMessageDao.getInstance().getLastMessage(bobKey);
            return m != null && myKey.equals(m.getSenderPkKey()) && m.getAttachType() == attachType && m.getSeq() > 0;
        });
        // The seq is read again after the wait, because the lambda cannot hand its value out.
        long seq = AirMessageDao.getInstance().getLastMessage(bobKey).getSeq();
        // Bob's message list is fetched with his cookie and searched for the same seq, so the
        // result is the server's copy and not the local row.
        for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) {
            if (m.getSeq() == seq) return m;
        }
        // Reached when Bob's list holds no message with that seq.
        throw new AssertionError("not on the server: " + seq);
    }

    /** A shop sticker Bob sends is fetched from the sticker server when shown; sending it back delivers it as a sticker. */
    @Test
    public void receivesAndSendsAShopSticker() throws Exception {
        AirSticker his = new AirSticker();
        his.setImage("smile_1.png");
        his.setContent("hi");
        // Bob sends a shop sticker as an "itm" attachment, with the sticker's metadata as the
        // attach body.
        MessageDao.sendMsg(bobCookie, myKey + ":701", "(sticker)", his.buildAttachMetaData(), "itm", null, null, false);
        // Pulls the new message into the local store before the chat screen reads it.
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        ActivityController<TalkActivity> c = openChat();
        TalkAdapter adapter = c.get().getUI().getAdapter();
        await(() -> adapter.getTalkContents().stream().anyMatch(m -> m.getAttachType() == AirMessage.ATTACH_TYPE_ITEM));
        List<AirMessage> rows = adapter.getTalkContents();
        // Each row's view is built by hand, because building the sticker row is what starts
        // fetching its image.
        for (int i = 0; i < rows.size(); i++) adapter.getView(i, null, c.get().getUI().getListView());
        // The wait ends once the fetched sticker has been saved under its image name.
        await(() -> AirStickerDao.getInstance().selectByImage("smile_1.png") != null);
        // The fetched image must be a non-empty file in the watermark sticker folder.
        assertTrue(new File(C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH, "smile_1.png").length() > 0);

        c.get().getActionProcessor().performStickerSendAction(AirStickerDao.getInstance().selectByImage("smile_1.png"), true);
        Message got = sentToBob(AirMessage.ATTACH_TYPE_ITEM);
        // Server-side the type is the string code, where locally it is the ATTACH_TYPE_ITEM
        // constant.
        assertEquals("itm", got.getAttachType());
        assertTrue(got.getAttach(), got.getAttach().contains("\"image\":\"smile_1.png\""));
        // Sending also puts the sticker first in the recently used list.
        assertEquals("smile_1.png", AirStickerManager.getInstance().getRecentlyList().get(0));
    }

    /** One of my own stickers goes out as a my-sticker message whose image Bob can download. */
    @Test
    public void sendsAMySticker() throws Exception {
        File png = new File(Environment.getExternalStorageDirectory(), "mine.png");
        // A 30×30 RGB image is written as PNG so there is a real file to upload.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        AirMySticker mine = new AirMySticker();
        // The value the upload returns, used as the sticker's image, is what Bob later downloads
        // by.
        mine.setImage(MediaDao.uploadToMypeopleFarm(AirPreferenceManager.getInstance().getCookie(), "mine.png", "Y",
                "application/octet-stream", png.getPath(), null, null));
        mine.setCount(1);
        mine.setType(2);
        mine.setDownloadable(1);

        openChat().get().getActionProcessor().performMyStickerSendAction(mine, true);
        Message got = sentToBob(AirMessage.ATTACH_TYPE_MYSTICKER);
        assertEquals("mys", got.getAttachType());
        assertTrue(got.getAttach(), got.getAttach().contains(mine.getImage()));
        File copy = File.createTempFile("sticker", ".png");
        // Bob downloads by that image value, with his own cookie.
        assertTrue(MediaDao.download(bobCookie, copy.getPath(), mine.getImage(), "img", null));
        // An equal length shows the uploaded file came back whole.
        assertEquals(png.length(), copy.length());
        assertEquals(mine.getImage(), AirMyStickerManager.getInstance().getRecentlyList().get(0));
    }

    /** Touching the empty box under Bob's sticker suggests my stickers for each of its two reply keywords. */
    @Test
    public void suggestsMyStickersForReplyKeywords() throws Exception {
        // Two local my-stickers whose content is "yes" and "no", inserted straight into the
        // database so no server is involved.
        for (String word : new String[] { "yes", "no" }) {
            AirMySticker mine = new AirMySticker();
            mine.setImage("reply_" + word + ".png");
            mine.setContent(word);
            mine.setCount(1);
            mine.setType(2);
            AirMyStickerDao.getInstance().insertMySticker(mine);
        }
        AirSticker his = new AirSticker();
        his.setImage("smile_1.png");
        his.setContent("hi");
        // Comma-separated reply keywords; the test expects one suggestion for each.
        his.setReplyKeyword("yes,no");
        MessageDao.sendMsg(bobCookie, myKey + ":701", "(sticker)", his.buildAttachMetaData(), "itm", null, null, false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        // Suggestions are off unless this preference is set before the screen opens.
        AirPreferenceManager.getInstance().setSuggestStickerEnable(true);
        ActivityController<TalkActivity> c = openChat();
        // Robolectric leaves the window hidden; the message box suggests only in a shown window
        c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs the work that was posted when the window became visible.
        shadowOf(Looper.getMainLooper()).idle();
        TalkAdapter adapter = c.get().getUI().getAdapter();
        // Waits until the newest row is Bob's received sticker, which is what the suggestions are
        // drawn from.
        await(() -> adapter.getCount() > 0 && adapter.getItem(adapter.getCount() - 1).isReceivedMessage()
                && adapter.getItem(adapter.getCount() - 1).getAttachType() == AirMessage.ATTACH_TYPE_ITEM);
        // A bare ACTION_DOWN at (1,1) on the message box, with the message box still empty.
        c.get().findViewById(R.id.messageEditBox).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A one-slot array lets the lambda store the panel it found.
        GridView[] panel = new GridView[1];
        await(() -> (panel[0] = (GridView) c.get().findViewById(R.id.suggest_panel)) != null
                && panel[0].getVisibility() == View.VISIBLE && panel[0].getAdapter().getCount() >= 2
                && panel[0].getAdapter().getItem(1) instanceof AirMySticker);
        HashSet<String> suggested = new HashSet<String>();
        // The first two items are compared as a set, so their order does not matter.
        for (int i = 0; i < 2; i++) suggested.add(((AirMySticker) panel[0].getAdapter().getItem(i)).getImage());
        assertEquals(new HashSet<String>(Arrays.asList("reply_yes.png", "reply_no.png")), suggested);
    }
}
