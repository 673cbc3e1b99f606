/*
 * Starts the profile screen directly with "key", "pnExist" and "fbExist" extras. A code is
 * requested first so that the key is valid on the server. Pressing the Facebook button leaves the
 * screen open and registration still needed, while a typed name and OK complete it with result 2.
 */
package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

/** Facebook sign-in is not available here; the profile step refuses it and still signs up by name. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRegistActivityTest {

    @Test
    public void facebookSignInFailsAndTheNameStillSignsUp() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01044440001", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01044440001");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ProfileRegistActivity.class)
                .putExtra("key", key).putExtra("pnExist", false).putExtra("fbExist", false);
        ProfileRegistActivity profile = Robolectric.buildActivity(ProfileRegistActivity.class, start).setup().get();
        View facebook = profile.findViewById(R.id.Facebook_login_button);
        facebook.performClick();
        // Idling the main looper applies the click's outcome: the button stays visible and nothing
        // finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertFalse(profile.isFinishing());
        assertTrue(auth.needRegistration());

        ((ClearableEditText) profile.findViewById(R.id.myProfile_nameEdit)).setText("Erin");
        profile.findViewById(R.id.okButton).performClick();
        // Submitting the name is a server call, so the test waits for the screen to finish, after
        // which needRegistration is false.
        waitFor(profile::isFinishing);
        assertEquals(2, shadowOf(profile).getResultCode());
        assertFalse(auth.needRegistration());
    }
}
