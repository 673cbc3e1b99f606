/*
 * Checks with Robolectric that the bundled special chat id, opened right after a first sign-in,
 * yields a read-only admin chat with its own caption.
 */
package net.daum.android.air.activity.talk.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialTalkStateTest {

    /** The bundled special numbers are known from the first start; the admin's chat carries its name and takes no input. */
    @Test
    public void adminChatIsNamedAndReadOnly() throws Exception {
        // Set before requesting the code, since the number below is passed in national form with
        // "+82" alongside.
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01033000001", null, auth.getDeviceId(), false, false);
        // The code comes from the test server, which stands in for the SMS.
        String code = WasServer.shared().authCode("01033000001");
        auth.registMyPeople(code, "Alice", null, null);
        assertTrue(auth.login());

        Intent intent = new Intent();
        // The special id serves as both the chat id and the member key; the flag passed is false
        // here.
        TalkActivity.setIntent(intent, AirApplication.getInstance(), "PS_01300000000", "PS_01300000000", false, null);
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
        // the screen applies its title 50 ms after its first resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The state is chosen from the id alone, with no chat downloaded first.
        assertTrue(a.getState() instanceof SpecialTalkState);
        assertTrue(a.getState().isMyPeopleAdminTalk());
        assertEquals("Notices", ((TextView) a.findViewById(R.id.caption)).getText().toString());
        // A visible screen wall is what keeps the admin chat from taking input.
        assertEquals(View.VISIBLE, a.findViewById(R.id.screenWall).getVisibility());
    }
}
