/*
 * Checks MyProfileEditActivity against the server. A second account signs up through TestAccounts
 * and logs in with AuthDao to get a cookie, then the device account registers. Saving a blank name
 * shows a toast and keeps the screen open. Saving a new name and a two-line status closes the
 * screen, updates the preference manager, and is seen by the other account through
 * UserDao.getProfile.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Editing my profile, seen by another user through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileEditTest {

    @Test
    public void savedNameAndStatusAreSeenByOthers() throws Exception {
        String bobPn = "+8201070000001";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        // Bob's session cookie lets the test read Alice's profile as another user sees it.
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01070000002", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01070000002");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());

        MyProfileEditActivity edit = Robolectric.buildActivity(MyProfileEditActivity.class).setup().get();
        ClearableEditText name = edit.findViewById(R.id.myProfile_nameEdit);
        assertEquals("Alice", name.getText().toString());
        // A name of only whitespace counts as no name.
        name.setText("  ");
        edit.findViewById(R.id.okButton).performClick();
        // Idling runs the posted toast before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.error_message_name_insert),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message_text)).getText().toString());
        assertFalse(edit.isFinishing());

        name.setText("Alice B.");
        ((ClearableEditText) edit.findViewById(R.id.myProfile_statusEdit)).setText("at work\nall day ");
        edit.findViewById(R.id.okButton).performClick();
        // Saving goes to the server, so the loop waits up to 600 rounds of 50 ms for the screen to
        // finish.
        for (int i = 0; i < 600 && !edit.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(edit.isFinishing());
        assertEquals("Alice B.", prefs.getName());
        // The profile is read with Bob's cookie and Alice's key, and the first entry is hers.
        AirUser seen = UserDao.getProfile(bobCookie, prefs.getPkKey()).get(0);
        assertEquals("Alice B.", seen.getName());
        assertEquals("at work all day", seen.getStatus());
    }
}
