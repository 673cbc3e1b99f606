/*
 * Moves a signed-up user from an old 01x number to a 010 number through the notice popup and the
 * change screen. It checks both success and refusal when another account already holds the new
 * number. requestCode serves both tests: it types the number, confirms the request and waits for
 * the code field to be enabled.
 */
package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.signUp;
import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static net.daum.android.air.application.TestWaits.awaitAsyncTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** An old 01x number is changed to the new 010 number after an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class Regist01xUserActivityTest {

    /** Types the new number on the change screen, has the code sent to it and returns the code field. */
    private static ClearableEditText requestCode(Regist01xUserActivity screen, String pn) throws Exception {
        ((ClearableEditText) screen.findViewById(R.id.newPhoneEdit)).setText(pn);
        screen.findViewById(R.id.requestAuthNumButton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The request button first opens a confirmation screen for result with request code 130.
        // Only a RESULT_OK answer sends the code.
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(130, confirm.requestCode);
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);
        ClearableEditText code = screen.findViewById(R.id.authNumberEdit);
        // The code field becomes enabled once the request has finished, which marks the end of the
        // background call.
        waitFor(() -> code.getEditText().isEnabled());
        while (shadow.getNextStartedActivity() != null) ;
        return code;
    }

    @Test
    public void oldNumberIsChangedToTheNewOne() throws Exception {
        signUp("0116667777", "Frank");
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // The old session's pin is kept to show at the end that the old number no longer logs in.
        String pin = prefs.getPin();
        // the login's own profile is stored in the background, where AsyncTasks run one after another
        awaitAsyncTasks();
        assertEquals("0116667777", prefs.getPn());

        // the next start shows the 01x notice, whose button opens the change screen
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent notice = null;
        // Walks every queued intent and keeps the last one aimed at Regist01xInfoPopup.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (Regist01xInfoPopup.class.getName().equals(i.getComponent().getClassName())) notice = i;
        }
        assertNotNull(notice);
        Regist01xInfoPopup popup = Robolectric.buildActivity(Regist01xInfoPopup.class, notice).setup().get();
        popup.findViewById(R.id.registButton).performClick();
        Intent change = shadowOf(popup).getNextStartedActivity();
        Regist01xUserActivity screen = Robolectric.buildActivity(Regist01xUserActivity.class, change).setup().get();
        ClearableEditText code = requestCode(screen, "01066667777");

        // a wrong try is refused and leaves the code the SMS brought valid
        String sent = WasServer.shared().authCode("01066667777");
        // The wrong code always differs from the sent one: "0000", or "1111" if the server sent
        // "0000".
        code.setText(sent.equals("0000") ? "1111" : "0000");
        screen.findViewById(R.id.regist01xButton).performClick();
        // A refused code clears the field, which the wait detects. The same sent code then
        // succeeds on the second submit.
        waitFor(() -> code.getText().length() == 0);
        code.setText(sent);
        screen.findViewById(R.id.regist01xButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals("01066667777", prefs.getPn());
        assertTrue(AirAuthManager.getInstance().login());
        try {
            // The old number with the old pin is rejected with 401, so the account moved rather
            // than gaining a number.
            AuthDao.login("+820116667777", pin, null, null, null);
            fail();
        } catch (AirHttpException e) {
            assertEquals("401", e.getErrorCode());
        }
    }

    @Test
    public void aNumberAnotherUserHoldsIsNotTaken() throws Exception {
        // Gina holds 01066668888 first. Frank's change to it must bring the phone-auth error
        // popup, leave the screen open and keep his number.
        TestAccounts.signUp("+8201066668888", "Gina");
        signUp("0116668888", "Frank");
        Regist01xUserActivity screen = Robolectric.buildActivity(Regist01xUserActivity.class).setup().get();
        ClearableEditText code = requestCode(screen, "01066668888");
        code.setText(WasServer.shared().authCode("01066668888"));
        screen.findViewById(R.id.regist01xButton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(screen.getString(R.string.error_message_phone_auth_fail), popup.getStringExtra("message_popup_message"));
        assertFalse(screen.isFinishing());
        assertEquals("0116668888", AirPreferenceManager.getInstance().getPn());
    }
}
