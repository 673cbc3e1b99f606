/*
 * Walks the phone-number sign-up screen by screen and checks the stored preferences and the
 * server's copy of the profile. It also checks how a repeat sign-up on the same device treats
 * local chats. Each screen is built from the intent the previous one started, and results are then
 * fed back in reverse order with receiveResult. signUp reaches the same account state through
 * AirAuthManager without any screens.
 */
package net.daum.android.air.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.mf.tiara.TiaraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** Sign-up with a phone number and the SMS code, as a user in Korea does it; the same device signs up again. */
@RunWith(RobolectricTestRunner.class)
public class PhoneRegistrationTest {

    /**
     * Polls up to 1500 times with a 20 ms sleep, so it gives up after about 30 seconds. Each round
     * idles the main looper so that results posted from background work are delivered, and the
     * final assert fails on a timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs up on this device as the registration screens do (number, code, name) and logs in as MainActivity does. */
    static void signUp(String pn, String name) throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", pn, null, auth.getDeviceId(), false, false);
        // The code the server issued for pn is read from WasServer.shared() and passed to
        // registMyPeople as the key, as the code screen passes the typed SMS code on.
        String key = WasServer.shared().authCode(pn);
        auth.registMyPeople(key, name, null, null);
        assertTrue(auth.login());
    }

    /** Opens the phone screen in Korea, accepts both terms, types the number and presses Next. */
    private static PhoneActivity enterNumber(String pn) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager reports Korea as the network country before the screen is
        // created.
        shadowOf(tm).setNetworkCountryIso("kr");
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        ((CheckBox) phone.findViewById(R.id.checkbox1)).setChecked(true);
        ((CheckBox) phone.findViewById(R.id.checkbox2)).setChecked(true);
        ((ClearableEditText) phone.findViewById(R.id.phoneEdit)).setText(pn);
        phone.findViewById(R.id.nextButton).performClick();
        return phone;
    }

    @Test
    public void registersWithAPhoneNumber() throws Exception {
        PhoneActivity phone = enterNumber("01055550001");

        ShadowActivity phoneShadow = shadowOf(phone);
        // The code screen is started for a result only after the Next request returns, so the test
        // waits for it. By then the number is already in preferences.
        waitFor(() -> phoneShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toCode = phoneShadow.getNextStartedActivityForResult();
        assertEquals(AuthNumberActivity.class.getName(), toCode.intent.getComponent().getClassName());
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        assertEquals("01055550001", prefs.getPn());

        // the code the SMS brings
        AuthNumberActivity code = Robolectric.buildActivity(AuthNumberActivity.class, toCode.intent).setup().get();
        ((ClearableEditText) code.findViewById(R.id.authNumberEdit)).setText(WasServer.shared().authCode("01055550001"));
        // The server checks the typed code, and a match starts the profile screen for a result
        // with the key in its "key" extra.
        code.findViewById(R.id.nextButton).performClick();
        ShadowActivity codeShadow = shadowOf(code);
        waitFor(() -> codeShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = codeShadow.getNextStartedActivityForResult();
        assertEquals(ProfileRegistActivity.class.getName(), next.intent.getComponent().getClassName());

        ProfileRegistActivity profile = Robolectric.buildActivity(ProfileRegistActivity.class, next.intent).setup().get();
        ((ClearableEditText) profile.findViewById(R.id.myProfile_nameEdit)).setText("Alice");
        profile.findViewById(R.id.okButton).performClick();
        waitFor(profile::isFinishing);
        // 2 is the profile screen's success result. The stored key must equal the one it was
        // started with, and the server-assigned pkKey starts with "PU_".
        assertEquals(2, shadowOf(profile).getResultCode());
        assertEquals(next.intent.getStringExtra("key"), prefs.getKey());
        assertTrue(prefs.getPkKey().startsWith("PU_"));

        // Results go back down the chain: the code screen gets 2 and finishes, then the phone
        // screen gets 2, finishes and returns 2 itself.
        codeShadow.receiveResult(next.intent, 2, null);
        assertTrue(code.isFinishing());
        phoneShadow.receiveResult(toCode.intent, 2, null);
        assertTrue(phone.isFinishing());
        assertEquals(2, phoneShadow.getResultCode());
        // MainActivity logs in on result 2
        assertTrue(AirAuthManager.getInstance().login());
        assertEquals("Alice", UserDao.getMyProfile(prefs.getCookie()).getName());
    }

    /** A fresh install from the smart banner reports it to the tracker when the registration screen opens. */
    @Test
    public void opensAfterASmartBannerReferrer() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=smartBanner"));
        // Idling the main looper delivers the referrer broadcast before the screen is built, so
        // the flag checked below is already set.
        shadowOf(Looper.getMainLooper()).idle();
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertTrue(phone.findViewById(R.id.nextButton).isShown());
        assertTrue(AirPreferenceManager.getInstance().getFlagValue(2097152));
    }

    /** The device id sent with the tracker reports stays for an install and differs between installs. */
    @Test
    public void eachInstallGetsItsOwnTrackerDeviceId() {
        Context app = RuntimeEnvironment.getApplication();
        // The id is "MO" plus 32 uppercase hex digits. A second instance returns the same id, and
        // clearing the "net.daum.android.tiara" preferences makes it change, so the id is kept
        // there.
        String first = new TiaraManager().getDeviceId(app);
        assertTrue(first.matches("MO[0-9A-F]{32}"));
        assertEquals(first, new TiaraManager().getDeviceId(app));
        // a fresh install: the tracker's preferences are empty
        app.getSharedPreferences("net.daum.android.tiara", 0).edit().clear().commit();
        assertNotEquals(first, new TiaraManager().getDeviceId(app));
    }

    @Test
    public void reRegistersOnTheSameDeviceAndKeepsItsChats() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        AirAuthManager auth = AirAuthManager.getInstance();
        signUp("01055550009", "Bob");
        // The first sign-up's pkKey and pin are kept for comparison, and a chat row is stored to
        // see whether it survives.
        String pkKey = prefs.getPkKey(), pin = prefs.getPin();
        AirTopic chat = new AirTopic();
        chat.setGid("PU_FRIEND");
        AirTopicDao.getInstance().insert(chat);

        PhoneActivity phone = enterNumber("01055550009");
        // A number already registered on this device ends the phone screen with result 2, without
        // the code screen.
        waitFor(phone::isFinishing);
        assertEquals(2, shadowOf(phone).getResultCode());
        // Re-registration keeps the pkKey, issues a new pin and leaves auth equal to key.
        assertEquals(pkKey, prefs.getPkKey());
        assertNotEquals(pin, prefs.getPin());
        assertEquals(prefs.getAuth(), prefs.getKey());
        assertTrue(auth.login());
        assertNotNull(AirTopicDao.getInstance().selectByGid("PU_FRIEND"));

        // another account signing up on this device wipes the chats
        signUp("01055550010", "Carol");
        assertNull(AirTopicDao.getInstance().selectByGid("PU_FRIEND"));
    }
}
