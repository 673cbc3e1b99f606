/*
 * Checks the full-screen message popup in two cases. In the first, Bob sends a message while
 * Alice's screen is off. The message arrives over the push service, the popup opens, and the
 * popup's quick reply shows up in Bob's messages on the server. In the second, the popup is opened
 * from a hand-built intent, and a reply of only spaces, sent with the keyboard's send action, is
 * not sent. Both tests register Alice through AirAuthManager with the code the test server issued.
 */
package net.daum.android.air.activity.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnService;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestChannels;

/** A message over the push channel opens the full-screen popup, whose quick reply reaches the sender. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFullScreenPopupTest {

    @Test
    public void quickReplyFromThePopup() throws Exception {
        TestChannels.trustServer();
        String bobPn = "+8201033000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        // Bob's cookie lets the test send as him and later read his messages.
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirPreferenceManager.getInstance().setCountryCode("82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("82", "01033000001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("01033000001"), "Alice", null, null);
        String me = AirPreferenceManager.getInstance().getPkKey();
        // Starts the push service with its start action. Then it waits until the application
        // reports connection status 1, before any message is sent.
        Robolectric.buildService(DaumOnService.class, new Intent("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED"))
                .create().startCommand(0, 1);
        await(() -> AirApplication.getInstance().getDaumOnConnectionStatus() == 1);

        // the phone lies with its screen off: a message then opens the full-screen popup (on by default)
        shadowOf((PowerManager) AirApplication.getInstance().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Sent from Bob's session to Alice's pkKey.
        MessageDao.sendMsg(bobCookie, me + ":1", "are you there?", null, null, null, null, false);
        // Peeking leaves the started intent in place, so the next line can take it.
        await(() -> shadowOf(AirApplication.getInstance()).peekNextStartedActivity() != null);
        Intent popup = shadowOf(AirApplication.getInstance()).getNextStartedActivity();
        assertEquals(NotificationFullScreenPopup.class.getName(), popup.getComponent().getClassName());
        // The popup is built from the very intent the app started, so it carries the message's
        // extras.
        NotificationFullScreenPopup activity = Robolectric.buildActivity(NotificationFullScreenPopup.class, popup).setup().get();
        ((EditText) activity.findViewById(R.id.notificationPopup_edit)).setText("yes, here");
        activity.findViewById(R.id.notificationPopup_sendButton).performClick();
        // Polls Bob's messages on the server until one carries the reply text. Any exception from
        // the server call is rethrown as an AssertionError, which fails the test at once.
        await(() -> {
            try {
                for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) {
                    if ("yes, here".equals(m.getContent())) return true;
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aReplyOfOnlySpacesIsNotSent() throws Exception {
        HashMap<String, String> bob = TestAccounts.signUp("+8201033000004", "Bob");
        AirPreferenceManager.getInstance().setCountryCode("82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("82", "01033000003", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("01033000003"), "Alice", null, null);
        // the popup as a message from Bob opens it (AirNotificationManager.startNotificationPopup)
        Intent popup = new Intent(AirApplication.getInstance(), NotificationFullScreenPopup.class).putExtra("gid", bob.get("pkKey"))
                .putExtra("notificationSender", "Bob").putExtra("notificationMessage", "are you there?").putExtra("seq", 1L);
        // The extras are the ones a message from Bob would carry: his pkKey as gid, his name, the
        // text and a seq.
        NotificationFullScreenPopup activity = Robolectric.buildActivity(NotificationFullScreenPopup.class, popup).setup().get();

        // spaces and the keyboard's send key: nothing is sent, so the box keeps what was typed
        EditText box = (EditText) activity.findViewById(R.id.notificationPopup_edit);
        box.setText("   ");
        // Fires the send action directly, as the keyboard's send key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("   ", box.getText().toString());
    }
}
