/*
 * Feeds single push-channel lines to DaumOnMessageProcessor.exec and watches the effects
 * asynchronously. Notification id 0 is read through the shadow NotificationManager, and stored
 * messages are polled from AirMessageDao. Each test signs up first, then waits until the
 * processor's handler field is set before it calls exec. The first test covers storage, the
 * notification's text and tap target, and the way a repeated sequence is handled. The second
 * covers a read acknowledgement from another device removing one message from the notification.
 */
package net.daum.android.air.push.daumon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

/** Lines of the push channel, handed to the processor as DaumOnCommunicator does. */
@RunWith(RobolectricTestRunner.class)
public class DaumOnMessageProcessorTest {

    /**
     * The content is concatenated into the JSON unescaped, so callers must pass text without
     * quotes or backslashes. Both topic and sendkey are PU_friend.
     */
    private static String noti(long seq, String content) {
        return ":#SYSTEM MSG NOTI {\"topic\":\"PU_friend\",\"sendkey\":\"PU_friend\",\"seq\":" + seq
                + ",\"sentAt\":\"1700000000\",\"status\":\"N\",\"attachType\":\"\",\"content\":\"" + content + "\",\"allowNoti\":\"Y\"}";
    }

    /**
     * Tries up to 600 times, idling the main looper and sleeping 50 ms each time, about 30 s in
     * all. It returns null if notification 0 never appears.
     */
    private static Notification waitForNotification(NotificationManager nm) throws InterruptedException {
        for (int i = 0; i < 600 && shadowOf(nm).getNotification(0) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void receivedMessageIsStoredAndNotified() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("82");
        auth.requestAuthNumber("82", "01077770001", null, null, false, false);
        String key = WasServer.shared().authCode("01077770001");
        auth.registMyPeople(key, "Me", null, null);
        DaumOnMessageProcessor processor = DaumOnMessageProcessor.getInstance();
        // Waits up to 1500 × 20 ms, about 30 s, for the handler to exist, because exec is only
        // used once it is set.
        for (int i = 0; i < 1500 && processor.mDaumOnMessageHandler == null; i++) {
            Thread.sleep(20);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        processor.exec(noti(501, "hello there"));
        Notification n = waitForNotification(nm);
        assertNotNull(n);
        // The text has a prefix before ": hello there", so only the ending is compared.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": hello there"));
        assertEquals(TalkActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Tapping the notification opens TalkActivity, with GID set to the message's topic.
        assertEquals("PU_friend", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("GID"));
        AirMessage stored = null;
        // The message is stored separately from the notification, so storage gets its own poll.
        for (int i = 0; i < 600 && stored == null; i++) {
            Thread.sleep(50);
            stored = AirMessageDao.getInstance().selectBySeq("PU_friend", 501);
        }
        assertEquals("hello there", stored.getContent());

        // a sequence already notified is stored again but raises no new notification
        nm.cancelAll();
        processor.exec(noti(501, "again"));
        processor.exec(noti(502, "next"));
        n = waitForNotification(nm);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": next"));
        // A count of 2 rather than 3 shows that the repeat of 501 added nothing beyond 501 and
        // 502.
        assertEquals(2, n.number);
    }

    @Test
    public void messageReadElsewhereLeavesTheNotificationText() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("82");
        auth.requestAuthNumber("82", "01077770003", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("01077770003"), "Me", null, null);
        DaumOnMessageProcessor processor = DaumOnMessageProcessor.getInstance();
        for (int i = 0; i < 1500 && processor.mDaumOnMessageHandler == null; i++) {
            Thread.sleep(20);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        processor.exec(noti(601, "still unread"));
        waitForNotification(nm);
        nm.cancelAll();
        // replace changes both topic and sendkey, so 602 belongs to a second chat.
        processor.exec(noti(602, "read elsewhere").replace("PU_friend", "PU_other"));
        Notification n = waitForNotification(nm);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": read elsewhere"));
        // The count is taken from the notification rather than assumed, and the acknowledgement
        // must lower it by exactly one.
        int unread = n.number;

        // the other chat is read on another device: its message leaves the notification, the unread one stays counted
        processor.exec(":#SYSTEM MSG NML_ACK {\"topic\":\"PU_other\",\"msgSeq\":602}");
        // The notification is fetched again on each pass because the old Notification object does
        // not change.
        for (int i = 0; i < 600 && n.number != unread - 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(0);
        }
        assertEquals(unread - 1, n.number);
        assertFalse(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": read elsewhere"));
    }
}
