package net.daum.android.air.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** B1: sign-up with a phone number, as a user in Korea does it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void registersWithAPhoneNumber() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("kr");
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((CheckBox) phone.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) phone.findViewById(R.id.checkbox2)).setChecked(true);
        ((ClearableEditText) phone.findViewById(R.id.phoneEdit)).setText("01055550001");
        phone.findViewById(R.id.nextButton).performClick();

        ShadowActivity phoneShadow = shadowOf(phone);
        waitFor(() -> phoneShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = phoneShadow.getNextStartedActivityForResult();
        assertEquals(ProfileRegistActivity.class.getName(), next.intent.getComponent().getClassName());
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        assertEquals("01055550001", prefs.getPn());

        ProfileRegistActivity profile = Robolectric.buildActivity(ProfileRegistActivity.class, next.intent).setup().get();
        ((ClearableEditText) profile.findViewById(R.id.myProfile_nameEdit)).setText("Alice");
        profile.findViewById(R.id.okButton).performClick();
        waitFor(profile::isFinishing);
        assertEquals(2, shadowOf(profile).getResultCode());
        assertEquals(next.intent.getStringExtra("key"), prefs.getKey());
        assertTrue(prefs.getPkKey().startsWith("PU_"));

        phoneShadow.receiveResult(next.intent, 2, null);
        assertTrue(phone.isFinishing());
        assertEquals(2, phoneShadow.getResultCode());
        // MainActivity logs in on result 2
        assertTrue(AirAuthManager.getInstance().login());
        assertEquals("Alice", UserDao.getMyProfile(prefs.getCookie()).getName());
    }
}
