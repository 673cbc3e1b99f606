package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.signUp;
import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** B7: an e-mail id is checked, then signed up when new, or logged in with its password when taken. */
@RunWith(RobolectricTestRunner.class)
public class EmailIdTest {

    /** Types the address on the check screen and returns the screen it opens. */
    private static Intent check(String email) throws Exception {
        EmailIdCheckActivity check = Robolectric.buildActivity(EmailIdCheckActivity.class).setup().get();
        ((ClearableEditText) check.findViewById(R.id.idInputField)).setText(email);
        check.findViewById(R.id.loginButton).performClick();
        ShadowActivity shadow = shadowOf(check);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    /** Signs the address up on the screen the check opened, with its password. */
    private static EmailIdRegistActivity register(Intent next, String pw) throws Exception {
        assertEquals(EmailIdRegistActivity.class.getName(), next.getComponent().getClassName());
        EmailIdRegistActivity regist = Robolectric.buildActivity(EmailIdRegistActivity.class, next).setup().get();
        ((ClearableEditText) regist.findViewById(R.id.join_PwEdit)).setText(pw);
        ((ClearableEditText) regist.findViewById(R.id.join_ConfirmPwEdit)).setText(pw);
        regist.findViewById(R.id.join_JoinButton).performClick();
        waitFor(regist::isFinishing);
        return regist;
    }

    /** Logs in with the taken address on the screen the check opened, with its password. */
    private static EmailIdPasswordLoginActivity logIn(Intent next, String pw) throws Exception {
        assertEquals(EmailIdPasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        EmailIdPasswordLoginActivity login = Robolectric.buildActivity(EmailIdPasswordLoginActivity.class, next).setup().get();
        ((ClearableEditText) login.findViewById(R.id.pwEdit)).setText(pw);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    @Test
    public void newAddressIsSignedUpAndATakenOneLogsIn() throws Exception {
        signUp("01088880001", "Alice");
        String alicePin = AirPreferenceManager.getInstance().getPin();
        assertEquals(2, shadowOf(register(check("alice@example.com"), "secret1")).getResultCode());
        assertEquals("alice@example.com", AirPreferenceManager.getInstance().getEmailId());

        signUp("01088880002", "Alice2");
        assertFalse(AirAccountManager.getInstance().existEmailId());
        assertEquals(2, shadowOf(logIn(check("alice@example.com"), "secret1")).getResultCode());
        assertEquals("alice@example.com", AirPreferenceManager.getInstance().getEmailId());

        // the address left its previous holder: her next login unlinks it
        AirPreferenceManager.getInstance().setPn("01088880001");
        AirPreferenceManager.getInstance().setPin(alicePin);
        assertTrue(AirAuthManager.getInstance().login());
        assertFalse(AirAccountManager.getInstance().existEmailId());
    }

    /** B8: a taken address is released with the code mailed to it, and is free to sign up again. */
    @Test
    public void takenAddressIsReleasedWithTheMailedCode() throws Exception {
        signUp("01088880003", "Carol");
        AuthDao.registWithEmailId("carol@example.com", "secret1");
        signUp("01088880004", "Dan");
        Intent next = check("carol@example.com");
        EmailIdPasswordLoginActivity login = Robolectric.buildActivity(EmailIdPasswordLoginActivity.class, next).setup().get();
        login.findViewById(R.id.releaseAuthButton).performClick();
        EmailIdAuthReleaseActivity release = Robolectric.buildActivity(EmailIdAuthReleaseActivity.class,
                shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity shadow = shadowOf(release);
        release.findViewById(R.id.sendButton).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult sent = shadow.getNextStartedActivityForResult();
        assertEquals(0, sent.requestCode);
        shadow.receiveResult(sent.intent, Activity.RESULT_OK, null);

        // a wrong code is refused; the mailed one releases the address
        String code = WasServer.shared().mailCode("carol@example.com");
        ClearableEditText edit = release.findViewById(R.id.authNumberEdit);
        edit.setText(code.equals("000000") ? "111111" : "000000");
        release.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(2, shadow.getNextStartedActivityForResult().requestCode);
        edit.setText(code);
        release.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult done = shadow.getNextStartedActivityForResult();
        assertEquals(1, done.requestCode);
        shadow.receiveResult(done.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadow.getResultCode());
        assertEquals(EmailIdRegistActivity.class.getName(), check("carol@example.com").getComponent().getClassName());
    }

    /** B7/B8: the address a user held is free again once she logs in with another or signs up another. */
    @Test
    public void previousAddressIsFreedByLoginAndSignUp() throws Exception {
        signUp("01088880005", "Frank");
        AuthDao.registWithEmailId("frank@example.com", "secret2");
        signUp("01088880006", "Erin");
        register(check("erin@example.com"), "secret1");
        logIn(check("frank@example.com"), "secret2");
        assertEquals("frank@example.com", AirPreferenceManager.getInstance().getEmailId());

        // her first address is free: she signs it up again, which frees the one she logged in with
        assertEquals(2, shadowOf(register(check("erin@example.com"), "secret3")).getResultCode());
        assertEquals("erin@example.com", AirPreferenceManager.getInstance().getEmailId());
        assertEquals(2, shadowOf(register(check("frank@example.com"), "secret4")).getResultCode());
    }
}
