package net.daum.android.air.activity.register;

import static net.daum.android.air.activity.register.PhoneRegistrationTest.signUp;
import static net.daum.android.air.activity.register.PhoneRegistrationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** B9: an old 01x number is changed to the new 010 number after an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class Regist01xUserActivityTest {

    @Test
    public void oldNumberIsChangedToTheNewOne() throws Exception {
        signUp("0116667777", "Frank");
        String pin = AirPreferenceManager.getInstance().getPin();
        Regist01xUserActivity screen = Robolectric.buildActivity(Regist01xUserActivity.class).setup().get();
        ((ClearableEditText) screen.findViewById(R.id.newPhoneEdit)).setText("01066667777");
        screen.findViewById(R.id.requestAuthNumButton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(130, confirm.requestCode);
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);
        ClearableEditText code = screen.findViewById(R.id.authNumberEdit);
        waitFor(() -> code.getEditText().isEnabled());

        // the code the SMS brings: the latest one the server issued for the new number
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.request01xAuthNumber("+82", "01066667777", null, auth.getDeviceId(), false, false);
        code.setText(WasServer.shared().authCode("01066667777"));
        screen.findViewById(R.id.regist01xButton).performClick();
        waitFor(screen::isFinishing);
        assertEquals("01066667777", AirPreferenceManager.getInstance().getPn());
        assertTrue(auth.login());
        try {
            AuthDao.login("+820116667777", pin, null, null, null);
            fail();
        } catch (AirHttpException e) {
            assertEquals("401", e.getErrorCode());
        }
    }
}
