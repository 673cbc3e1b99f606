package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.signUp;
import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.daum.android.air.application.TestWaits.awaitAsyncTasks;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.AccountListActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** An e-mail id is checked, then signed up when new, or logged in with its password when taken. */
@RunWith(RobolectricTestRunner.class)
public class EmailIdTest {

    /** Types the address on the check screen and returns the screen it opens. */
    private static Intent check(String email) throws Exception {
        return check(null, email);
    }

    /** The same on the check screen this intent opens (the sign-up's, with its key and name; null: the settings'). */
    private static Intent check(Intent start, String email) throws Exception {
        EmailIdCheckActivity check = Robolectric.buildActivity(EmailIdCheckActivity.class, start).setup().get();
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
        // a text that only holds an address is refused with the screen's own message
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_email_id_input_wrong_message),
                check("mail alice@example.com please").getStringExtra("message_popup_message"));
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
        awaitAsyncTasks(); // the profile the login stores in the background
        assertFalse(AirAccountManager.getInstance().existEmailId());
    }

    /** A taken address is released with the code mailed to it, and is free to sign up again. */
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

    /** The address a user held is free again once she logs in with another or signs up another. */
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

    /** A withdrawn user's address is free: a new user signs up with it and holds it with her password. */
    @Test
    public void withdrawnUsersAddressIsTakenBySignUp() throws Exception {
        signUp("01088880007", "Gina");
        register(check("gina@example.com"), "secret1");
        AccountListActivity account = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        account.findViewById(R.id.accountResetButton).performClick();
        ShadowActivity shadow = shadowOf(account);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(56, shadow.getNextStartedActivityForResult().requestCode); // the notice of the removal

        // Hana signs up with it on the e-mail screens the sign-up opens, with her key and name
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01088880008", null, auth.getDeviceId(), false, false);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EmailIdCheckActivity.class)
                .putExtra("key", WasServer.shared().authCode("01088880008")).putExtra("name", "Hana");
        assertEquals(2, shadowOf(logIn(check(start, "gina@example.com"), "secret2")).getResultCode());
        // the server took her password for it: another user logs in with it
        signUp("01088880009", "Ivy");
        assertEquals(2, shadowOf(logIn(check("gina@example.com"), "secret2")).getResultCode());
    }

    /** An address at the portal's mail is the portal ID: the password screen maps the ID. */
    @Test
    public void portalAddressMapsThePortalId() throws Exception {
        signUp("01088880010", "Judy");
        AuthDao.registDaum("+8201088880010", "judy10", "secret5", "Judy");
        assertEquals(2, shadowOf(logIn(check("judy10@hanmail.net"), "secret5")).getResultCode());
        assertEquals("judy10", UserDao.getMyProfile(AirPreferenceManager.getInstance().getCookie()).getDaumId());
        // the address stays her e-mail ID through the next login
        assertTrue(AirAuthManager.getInstance().login());
        awaitAsyncTasks(); // the profile the login stores in the background
        assertEquals("judy10@hanmail.net", AirPreferenceManager.getInstance().getEmailId());
    }
}
