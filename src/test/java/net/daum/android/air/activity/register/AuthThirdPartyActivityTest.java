package net.daum.android.air.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.LockPasswordActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

/** Another app asks this account for a token through myp://auth/token (the server keeps app APP1001). */
@RunWith(RobolectricTestRunner.class)
public class AuthThirdPartyActivityTest {

    @Before
    public void registered() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        // When no registration is needed an account already exists, so the setup is skipped
        // instead of registering twice.
        if (!auth.needRegistration()) return;
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01038000001", null, auth.getDeviceId(), false, false);
        // Registers under the name "Alice", which the consent screen later shows as the user name.
        auth.registMyPeople(WasServer.shared().authCode("01038000001"), "Alice", null, null);
        // The login must succeed, because the token requests below run as this account.
        assertTrue(auth.login());
    }

    /** The screen as the system starts it for the other app's intent. */
    private static AuthThirdPartyActivity ask(String secret) {
        // setPackage limits resolution to this app's own activities.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myp://auth/token")).setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("appId", "APP1001").putExtra("secretKey", secret);
        // Resolution checks that the manifest's intent filter matches the URI; if nothing matches,
        // resolveActivity returns null and this line throws.
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
        return Robolectric.buildActivity(AuthThirdPartyActivity.class, intent).setup().get();
    }

    @Test
    public void agreeingGivesTheAppATokenAndIsRemembered() throws Exception {
        AuthThirdPartyActivity a = ask("s3cret");
        // Polls until the consent screen's confirm button exists before reading its views.
        await(() -> a.findViewById(R.id.mypeople_verification_confirm_button) != null);
        assertEquals("Photo printer", ((TextView) a.findViewById(R.id.mypeople_verification_agree_info)).getText().toString());
        assertEquals("Alice", ((TextView) a.findViewById(R.id.mypeople_verification_user_name)).getText().toString());
        // The two permission rows come from the server's record for APP1001.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.mypeople_verification_agree_permission_layout)).getChildCount());
        a.findViewById(R.id.mypeople_verification_confirm_button).performClick();
        await(a::isFinishing);
        assertEquals(AuthThirdPartyActivity.RESULT_CODE_MYPEOPLE_AGREE_SUCCESS, shadowOf(a).getResultCode());
        String token = shadowOf(a).getResultIntent().getStringExtra("result");
        // The token is also passed as the assertion's message, so a failure prints it.
        assertTrue(token, token.startsWith("TK_APP1001_"));

        // once agreed, the token comes without the consent screen
        AuthThirdPartyActivity again = ask("s3cret");
        // The second request finishes without a click, because the consent was remembered.
        await(again::isFinishing);
        assertEquals(token, shadowOf(again).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void aWrongSecretGivesTheAppAnError() throws Exception {
        AuthThirdPartyActivity a = ask("guess");
        await(() -> a.findViewById(R.id.mypeople_verification_confirm_button) != null);
        a.findViewById(R.id.mypeople_verification_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failing path sets a result that carries a "message" extra, so the test polls until
        // that extra is present.
        await(() -> shadowOf(a).getResultIntent() != null && shadowOf(a).getResultIntent().hasExtra("message"));
        assertEquals(AuthThirdPartyActivity.RESULT_CODE_MYPEOPLE_AGREE_FAIL, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("message").startsWith("401"));
        // After a failure the screen stays open instead of finishing.
        assertFalse(a.isFinishing());
    }

    @Test
    public void aLockedAppAsksForThePasswordFirst() {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setLockPassword("1234");
        prefs.setPasswordLocked(true);
        try {
            AuthThirdPartyActivity a = ask("s3cret");
            Intent lock = shadowOf(a).getNextStartedActivity();
            assertEquals(LockPasswordActivity.class.getName(), lock.getComponent().getClassName());
            // getIntExtra defaults to 0, so the assertion also fails when the extra is missing.
            assertEquals(LockPasswordActivity.TYPE_LOCK_PASSWORD_EXTERNAL, lock.getIntExtra(LockPasswordActivity.KEY_TYPE, 0));
        } finally {
            // Turns the lock off in finally, so a failed assertion still leaves it off.
            prefs.setPasswordLocked(false);
        }
    }
}
