package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.signUp;
import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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

    @Test
    public void newAddressIsSignedUpAndATakenOneLogsIn() throws Exception {
        signUp("01088880001", "Alice");
        Intent next = check("alice@example.com");
        assertEquals(EmailIdRegistActivity.class.getName(), next.getComponent().getClassName());
        EmailIdRegistActivity regist = Robolectric.buildActivity(EmailIdRegistActivity.class, next).setup().get();
        ((ClearableEditText) regist.findViewById(R.id.join_PwEdit)).setText("secret1");
        ((ClearableEditText) regist.findViewById(R.id.join_ConfirmPwEdit)).setText("secret1");
        regist.findViewById(R.id.join_JoinButton).performClick();
        waitFor(regist::isFinishing);
        assertEquals(2, shadowOf(regist).getResultCode());
        assertEquals("alice@example.com", AirPreferenceManager.getInstance().getEmailId());

        signUp("01088880002", "Alice2");
        assertFalse(AirAccountManager.getInstance().existEmailId());
        next = check("alice@example.com");
        assertEquals(EmailIdPasswordLoginActivity.class.getName(), next.getComponent().getClassName());
        EmailIdPasswordLoginActivity login = Robolectric.buildActivity(EmailIdPasswordLoginActivity.class, next).setup().get();
        ((ClearableEditText) login.findViewById(R.id.pwEdit)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        assertEquals(2, shadowOf(login).getResultCode());
        assertEquals("alice@example.com", AirPreferenceManager.getInstance().getEmailId());
    }
}
