/*
 * Robolectric end-to-end tests of sending media from the chat screen through the test server. Each
 * test signs up Bob with TestAccounts and logs him in through AuthDao for a cookie. It then
 * registers and logs in the device's own user through AirAuthManager and opens TalkActivity on
 * Bob's key. Next it drives the pick flow by hand, starting each requested activity from its
 * captured intent and handing results back. Finally it polls the local AirMessageDao until the
 * sent row carries a server seq and reads the server's copy as Bob. The chat controller and Bob's
 * socket live in fields so that the @After method can close them.
 */
package net.daum.android.air.activity.talk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFolderPickerActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestChannels;

@RunWith(RobolectricTestRunner.class)
public class SendMediaActivityTest {
    /**
     * Set only once a test gets as far as building the chat, so it stays null in a test that fails
     * earlier.
     */
    private ActivityController<TalkActivity> chat;
    private Socket bobChat;

    /** Ends the chat (and so its channel) and Bob's channel, and the trust in the server's certificate. */
    @After
    public void closeChats() throws Exception {
        // Both checks allow for a test that stopped before assigning the field; JUnit makes a new
        // instance per test, so nothing leaks between tests through these fields.
        if (chat != null) chat.close();
        if (bobChat != null) bobChat.close();
        // System properties are JVM-wide, so leaving the trust store set would carry it into every
        // later test in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
    }

    /** The read state of a message Bob sent, as the server tells him. */
    private static String statusForBob(String bobCookie, long seq) {
        try {
            // Scans only the sent list of Bob's fetch for the given seq and returns its status, or
            // null when it is not there yet.
            for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getSentMessageList()) {
                if (m.getSeq() == seq) return m.getStatus();
            }
            return null;
        } catch (Exception e) {
            // Wraps checked failures so this can be called from inside an await lambda and still
            // fail the test.
            throw new AssertionError(e);
        }
    }

    /**
     * A photo picked in the gallery pickers goes back to the chat, is uploaded and delivered as an image message.
     * With the chat open and its private channel connected (the device trusts the server's certificate), the read
     * mark of the chat's opening and the photo still reach Bob.
     */
    @Test
    public void sendsAPickedPhoto() throws Exception {
        // Mounted storage is needed before writing the photo under
        // Environment.getExternalStorageDirectory().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, String> bob = TestAccounts.signUp("+8201034000002", "Bob");
        // Bob's cookie is what every later server call made as Bob uses.
        String bobCookie = AuthDao.login("+8201034000002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201034000001", null, null, false, false);
        // The code Alice must enter is read straight from the test server rather than from an SMS.
        auth.registMyPeople(WasServer.shared().authCode("+8201034000001"), "Alice", null, null);
        assertTrue(auth.login());
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.png");
        // DCIM may not exist yet in the fresh storage; ImageIO.write cannot create parent
        // directories.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        String myKey = AirPreferenceManager.getInstance().getPkKey();
        // Bob writes to Alice first, keeping the seq so the read state of this message can be
        // checked later.
        long seq = MessageDao.sendMsg(bobCookie, myKey + ":" + 1, "send me one", null, null, null, null, false).first.get(0).getSeq();
        // the push channel's "new messages" notice
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        // Waiting for FINISHED ensures Bob's message is in the local store before the chat screen
        // loads.
        await(() -> WasGetMessagesBySeqTask.getCurrentWasGetMessageBySeqTask().getStatus() == AsyncTask.Status.FINISHED);

        // Must come before both channels open, since each connects to the server over TLS.
        TestChannels.trustServer();
        // Bob has the chat open on his phone: its private channel
        bobChat = TestChannels.openChat(bobCookie, myKey);
        Intent open = new Intent();
        // Bob's key is passed as both the chat id and its member key, as for a one-to-one chat.
        TalkActivity.setIntent(open, AirApplication.getInstance(), bob.get("pkKey"), bob.get("pkKey"), true, null);
        chat = Robolectric.buildActivity(TalkActivity.class, open).setup();
        // the screen loads its messages 50 ms after its first resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // the lamp lights once the chat's own channel has joined Bob's
        ImageView lamp = chat.get().findViewById(R.id.onlineLamp);
        // Polls until the lamp's drawable was created from the chatting-on resource; a null
        // drawable keeps it waiting.
        await(() -> lamp.getDrawable() != null && shadowOf(lamp.getDrawable()).getCreatedFromResId() == R.drawable.talk_ico_chatting_on);
        // The read mark is sent only once the chat window has focus, so this precedes the wait
        // below.
        chat.windowFocusChanged(true);
        // Waits until the server reports Bob's message with status "D", which this test takes as
        // the read mark having arrived.
        await(() -> "D".equals(statusForBob(bobCookie, seq)));

        chat.get().getActionProcessor().performPickImageButtonClickAction();
        // Robolectric records started activities instead of launching them, so SendMediaActivity
        // is built from the captured intent.
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        SendMediaActivity send = Robolectric.buildActivity(SendMediaActivity.class, pick).setup().get();
        // SendMediaActivity starts the folder picker during setup, before any user action.
        ShadowActivity.IntentForResult picker = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(MediaStoreFolderPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // the pickers' answer: the chosen files
        AirMedia chosen = new AirMedia(photo.getPath());
        // Result code 202 and the MEDIA_FILE_LIST extra are passed as the pickers return them.
        shadowOf(send).receiveResult(picker.intent, 202,
                new Intent().putParcelableArrayListExtra("MEDIA_FILE_LIST", new ArrayList<AirMedia>(Arrays.asList(chosen))));
        assertTrue(send.isFinishing());
        // The chat sees SendMediaActivity's result only when the test forwards it, with the same
        // request intent.
        shadowOf(chat.get()).receiveResult(pick, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

        AirMessage sent = null;
        // Up to 600 rounds of 50 ms, about 30 seconds, running posted main-thread work each round;
        // it stops once Bob's last row is an image with a positive server seq.
        for (int i = 0; i < 600 && ((sent = AirMessageDao.getInstance().getLastMessage(bob.get("pkKey"))) == null
                || sent.getAttachType() != AirMessage.ATTACH_TYPE_IMAGE || sent.getSeq() <= 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(AirMessage.ATTACH_TYPE_IMAGE, sent.getAttachType().intValue());
        Message got = null;
        // Finds Bob's server copy by the seq the app recorded; got stays null if none matches.
        for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) if (m.getSeq() == sent.getSeq().longValue()) got = m;
        assertEquals("img", got.getAttachType());
        File copy = File.createTempFile("photo", ".png");
        // Downloads the attachment as Bob into a temp file so that its pixels can be read back.
        assertTrue(MediaDao.download(bobCookie, copy.getPath(), got.getAttach(), "img", null));
        // the peer gets the picture sent (the app sends it re-encoded)
        BufferedImage received = ImageIO.read(copy);
        // A 64 by 48 source must arrive as 64 by 48, so the re-encoding must not rescale this
        // size.
        assertEquals(64, received.getWidth());
        assertEquals(48, received.getHeight());
    }

    /** A file picked from the phone without an extension is sent named after its type (TalkActivityTest keeps to two uploads). */
    @Test
    public void sendsAPickedFileThatHasNoExtension() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without this mapping the shadow MimeTypeMap knows no extension for text/plain.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        HashMap<String, String> bob = TestAccounts.signUp("+8201034000012", "Bob");
        String bobCookie = AuthDao.login("+8201034000012", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201034000011", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201034000011"), "Alice", null, null);
        assertTrue(auth.login());
        // The file name has no dot, so any extension on the server can only come from the picked
        // type.
        File file = new File(Environment.getExternalStorageDirectory(), "minutes");
        Files.write(file.toPath(), "lunch at one".getBytes("UTF-8"));
        Intent open = new Intent();
        TalkActivity.setIntent(open, AirApplication.getInstance(), bob.get("pkKey"), bob.get("pkKey"), true, null);
        chat = Robolectric.buildActivity(TalkActivity.class, open).setup();
        chat.get().getActionProcessor().performPickCommonFileButtonClickAction();
        ShadowActivity.IntentForResult picker = shadowOf(chat.get()).getNextStartedActivityForResult();
        // The picker's answer carries the file URI together with the text/plain type.
        shadowOf(chat.get()).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setDataAndType(android.net.Uri.fromFile(file), "text/plain"));
        await(() -> {
            AirMessage m = AirMessageDao.getInstance().getLastMessage(bob.get("pkKey"));
            // Waits for the last row with attach type 6 and a server seq; a null row keeps
            // polling.
            return m != null && m.getAttachType() == 6 && m.getSeq() > 0;
        });
        long seq = AirMessageDao.getInstance().getLastMessage(bob.get("pkKey")).getSeq();
        String name = null;
        for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) {
            if (m.getSeq() == seq) name = m.getFilename();
        }
        // "minutes" plus the extension mapped from text/plain gives "minutes.txt".
        assertEquals("minutes.txt", name);
    }
}
