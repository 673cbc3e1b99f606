/*
 * Tests the auth-number screen in Robolectric against the shared WasServer. Each test first asks
 * the server for a code for its own phone number through AirAuthManager and reads the issued code
 * back. It then drives the screen with an SMS broadcast, typed text and button clicks. Outcomes
 * are read from the ShadowActivity queue of started activities, whose intents name the next screen
 * and carry extras such as the code under "key". Background work is awaited with waitFor, and the
 * main looper is idled where a broadcast has to be delivered.
 */
package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** Code entry by SMS and code by voice call on the auth-number screen. */
@RunWith(RobolectricTestRunner.class)
public class AuthNumberActivityTest {

    /** Asks the server for a code as PhoneActivity does and opens the code screen; returns the code. */
    private static String requestAuth(String countryCode, String pn) throws Exception {
        // Sets the country code preference to the same country the request below uses.
        AirPreferenceManager.getInstance().setCountryCode(countryCode);
        AirAuthManager auth = AirAuthManager.getInstance();
        // Passes this manager's own device id, so the code is issued for the device under test.
        auth.requestAuthNumber(countryCode, pn, null, auth.getDeviceId(), false, false);
        // The server keeps the code it issued for each number; the tests type it, or put it in the
        // SMS they build.
        return WasServer.shared().authCode(pn);
    }

    /** An SMS-DELIVER PDU from 1234 carrying the text in the GSM 7-bit alphabet. */
    private static byte[] smsPdu(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header bytes are written first, and the message body follows them.
        pdu.write(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00 });
        // GsmAlphabet packs the text into 7-bit septets, which is the body encoding this header
        // announces.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    @Test
    public void codeFromTheSmsOpensTheProfileStep() throws Exception {
        String code = requestAuth("+82", "01055550002");
        AuthNumberActivity screen = Robolectric.buildActivity(AuthNumberActivity.class).setup().get();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The "pdus" extra is an Object[] of byte[] PDUs, one per message part; here a single part
        // carries the whole text with the code.
        sms.putExtra("pdus", new Object[] { smsPdu("[mypeople] auth number " + code) });
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Idling the main looper delivers the queued broadcast before the assertions below run.
        shadowOf(Looper.getMainLooper()).idle();

        Button next = screen.findViewById(R.id.nextButton);
        // An enabled Next button shows that the code reached the screen from the SMS alone, with
        // nothing typed.
        assertTrue(next.isEnabled());
        next.performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Verification runs in the background after the click, so this polls until a
        // start-for-result is queued.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent profile = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProfileRegistActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(code, profile.getStringExtra("key"));
        // The default given here is true, so the assertion passes only if the intent carries
        // pnExist=false for this new number.
        assertFalse(profile.getBooleanExtra("pnExist", true));
    }

    @Test
    public void wrongCodeIsRefusedAndCleared() throws Exception {
        String code = requestAuth("+82", "01055550003");
        AuthNumberActivity screen = Robolectric.buildActivity(AuthNumberActivity.class).setup().get();
        ClearableEditText edit = screen.findViewById(R.id.authNumberEdit);
        // Types a code that always differs from the issued one: "1111" if the server issued
        // "0000", otherwise "0000".
        edit.setText(code.equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.nextButton).performClick();

        ShadowActivity shadow = shadowOf(screen);
        // An emptied edit box is the sign that the refusal has been handled.
        waitFor(() -> edit.getText().length() == 0);
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(screen.getString(R.string.error_message_auth), popup.getStringExtra("message_popup_message"));
        // Drains every queued start to prove that none of them opened the profile step.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            assertNotEquals(ProfileRegistActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void voiceCallIsOfferedAfterOneResend() throws Exception {
        requestAuth("+1", "2025550104");
        // Sets the resendSec extra to 1 so that the wait below for the resend button stays short.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AuthNumberActivity.class).putExtra("resendSec", 1);
        AuthNumberActivity screen = Robolectric.buildActivity(AuthNumberActivity.class, start).setup().get();
        Button resend = screen.findViewById(R.id.reInzng);
        Button ars = screen.findViewById(R.id.requestARS);
        waitFor(resend::isEnabled);
        // The call button stays disabled until a resend has been made.
        assertFalse(ars.isEnabled());
        resend.performClick();
        waitFor(ars::isEnabled);
        // The code is read after the resend, so it is the code of the latest SMS.
        String sms = WasServer.shared().authCode("2025550104");

        ars.performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The call button first opens a CustomContextMenu for a result.
        ShadowActivity.IntentForResult menu = shadow.getNextStartedActivityForResult();
        assertEquals(CustomContextMenu.class.getName(), menu.intent.getComponent().getClassName());
        // Answers the menu as if entry id 0 had been picked, which leads to the confirmation
        // popup.
        shadow.receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 0));
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(MessagePopup.class.getName(), confirm.intent.getComponent().getClassName());
        // Confirming the popup with RESULT_OK sends the call request.
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // a call request that went through restarts the call button's countdown
        waitFor(() -> !ars.isEnabled());
        // the call reads out a code of its own: the SMS's is refused
        String voice = WasServer.shared().authCode("2025550104");
        assertNotEquals(sms, voice);
        ClearableEditText edit = screen.findViewById(R.id.authNumberEdit);
        Button next = screen.findViewById(R.id.nextButton);
        // Clears the queued starts so that the popup checked below is the one from this click.
        shadow.clearNextStartedActivities();
        edit.setText(sms);
        next.performClick();
        waitFor(() -> edit.getText().length() == 0);
        assertEquals(screen.getString(R.string.error_message_auth), shadow.getNextStartedActivity().getStringExtra("message_popup_message"));
        // and the call's opens the profile step
        shadow.clearNextStartedActivities();
        edit.setText(voice);
        next.performClick();
        // The correct code again opens ProfileRegistActivity for a result, carrying the call's
        // code as "key".
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent profile = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProfileRegistActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(voice, profile.getStringExtra("key"));
    }
}
