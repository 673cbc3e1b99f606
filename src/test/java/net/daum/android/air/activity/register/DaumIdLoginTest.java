/*
 * Tests linking a portal id to an account made with signUp. AuthDao.registDaum creates the portal
 * account on the server with its phone, id, password and name. When that phone is the account's
 * own number, the id alone maps it on DaumIdLoginActivity. Otherwise DaumIdPasswordLoginActivity
 * needs the password. A successful mapping finishes the screen with result code 2 and stores the
 * id, and the password when one was given, in AirPreferenceManager.
 */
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
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Map a portal id to the account, by the phone number (Korea) or with the password. */
@RunWith(RobolectricTestRunner.class)
public class DaumIdLoginTest {

    @Test
    public void portalIdOfTheSamePhoneIsMappedById() throws Exception {
        signUp("01077770001", "Alice");
        // Uses the same number as the account, written with the +82 prefix, which is why the id
        // alone can be matched.
        AuthDao.registDaum("+8201077770001", "alice77", "secret", "Alice");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns true because no portal id is stored yet, and starts the login screen for a
        // result with request code 7.
        assertTrue(AirAccountManager.getInstance().showLoginPageIfNeeded(caller, 7));
        Intent start = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(DaumIdLoginActivity.class.getName(), start.getComponent().getClassName());

        DaumIdLoginActivity login = Robolectric.buildActivity(DaumIdLoginActivity.class, start).setup().get();
        ((ClearableEditText) login.findViewById(R.id.idInputField)).setText("alice77");
        // Only the id is typed; no password is entered on this screen.
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        assertEquals(2, shadowOf(login).getResultCode());
        assertEquals("alice77", AirPreferenceManager.getInstance().getDaumId());
        // Now that an id is stored, the same call returns false and opens nothing.
        assertFalse(AirAccountManager.getInstance().showLoginPageIfNeeded(caller, 7));
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordThenMaps() throws Exception {
        signUp("01077770002", "Bob");
        // Registers the portal account under another number than Bob's, so mapping needs the
        // password screen.
        AuthDao.registDaum("+8201099990077", "bob77", "secret", "Bob");
        DaumIdPasswordLoginActivity login = Robolectric.buildActivity(DaumIdPasswordLoginActivity.class).setup().get();
        ClearableEditText pw = login.findViewById(R.id.pwEdit);
        ((ClearableEditText) login.findViewById(R.id.daumidEdit)).setText("bob77");
        pw.setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        ShadowActivity shadow = shadowOf(login);
        // the popup is started from the login task's background work; a click counts only once that task has ended
        waitFor(() -> shadow.peekNextStartedActivity() != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        // The refusal shows the server's message.
        assertEquals("Invalid id or password", popup.getStringExtra("message_popup_message"));
        assertFalse(login.isFinishing());
        // The refused attempt leaves no portal id on the account.
        assertFalse(AirAccountManager.getInstance().existDaumId());

        pw.setText("secret");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        assertEquals(2, shadow.getResultCode());
        assertEquals("bob77", AirPreferenceManager.getInstance().getDaumId());
        // After a password login the password is stored along with the id.
        assertEquals("secret", AirPreferenceManager.getInstance().getDaumpw());
    }
}
