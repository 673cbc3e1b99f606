/*
 * Follows a received chat picture from the server to the cloud-drive save. A second account signs
 * up and logs in through direct server calls. The device user registers and links a portal ID. The
 * second account then uploads a tiny image and sends it to the device user. The test builds a
 * matching received message, opens its info screen, presses the save button and polls until a
 * popup starts, expecting the save-success text.
 */
package net.daum.android.air.activity.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.history.categories.ImageHistoryCategory;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** A picture from a chat is saved to the cloud drive of the user's portal ID. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemInfoActivityTest {

    @Test
    public void pictureIsSavedToTheCloudDrive() throws Exception {
        HashMap<String, String> bob = TestAccounts.signUp("+8201035000002", "Bob");
        // The login response's Cookie value is the session used for the upload and the send below.
        String bobCookie = AuthDao.login("+8201035000002", bob.get("pin"), null, null, null).get("Cookie");
        // Alice signs up and links the portal ID she joined with her phone number
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        AirAuthManager auth = AirAuthManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01035000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01035000001"), "Alice", null, null);
        assertTrue(auth.login());
        AuthDao.registDaum("+8201035000001", "alice35", "secret", "Alice");
        // The test requires mappingDaumId to return 0 in its first field before it stores the ID
        // locally.
        assertEquals(0, (int) AuthDao.mappingDaumId("alice35", null).first);
        prefs.setDaumId("alice35");

        File photo = File.createTempFile("photo", ".jpg");
        // Three arbitrary bytes serve as the file's body for the upload.
        Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
        String key = MediaDao.uploadToMypeopleFarm(bobCookie, "photo.jpg", "N", "image/jpeg", photo.getPath(), null, null);
        // The send returns the stored messages, and the seq of the first ties the local message
        // below to the server's copy.
        long seq = MessageDao.sendMsg(bobCookie, prefs.getPkKey() + ":1", "", key, "img", "photo.jpg", null, false).first.get(0).getSeq();
        AirMessage m = new AirMessage();
        m.setGid(bob.get("pkKey"));
        m.setSeq(seq);
        m.setSenderPkKey(bob.get("pkKey"));
        m.setSendFlag(AirMessage.SEND_FLAG_RECEIVED);
        m.setAttachType(AirMessage.ATTACH_TYPE_IMAGE);
        m.setAttachMetadata(key);
        // sendAt is in whole seconds, stored as a string.
        m.setSendAt(String.valueOf(System.currentTimeMillis() / 1000));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryItemInfoActivity.invokeActivity(host, new ImageHistoryCategory(), m);
        HistoryItemInfoActivity info = Robolectric.buildActivity(HistoryItemInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.saveToCloudButton).performClick();
        ShadowActivity shadow = shadowOf(info);
        // Polls for up to 1500 × 20 ms, about 30 s, running queued main-looper work each turn so
        // the save's result can start the popup.
        for (int i = 0; i < 1500 && shadow.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(info.getString(R.string.save_to_cloud_ok_popup_message), popup.getStringExtra("message_popup_message"));
    }
}
