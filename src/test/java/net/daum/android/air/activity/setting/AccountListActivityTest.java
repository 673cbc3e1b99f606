/*
 * Signs up a user, stores a local chat, withdraws from the account screen and checks the result on
 * the device and on the server. The reset button asks for confirmation through a MessagePopup
 * started for result. Answering RESULT_OK starts the withdrawal, whose end is a second popup with
 * request code 56.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** Withdrawing removes the account on the server and clears this device. */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    @Test
    public void withdrawalRemovesTheAccountAndLocalData() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        AirAuthManager auth = AirAuthManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01099990101", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01099990101");
        auth.registMyPeople(key, "Dave", null, null);
        assertTrue(auth.login());
        // The pin is saved before withdrawal to prove afterwards that it no longer logs in.
        String pin = prefs.getPin();
        AirTopic chat = new AirTopic();
        chat.setGid("PU_FRIEND");
        AirTopicDao.getInstance().insert(chat);

        AccountListActivity screen = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        screen.findViewById(R.id.accountResetButton).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        assertEquals(MessagePopup.class.getName(), confirm.intent.getComponent().getClassName());
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);

        // Same polling as PhoneRegistrationTest.waitFor: up to 1500 rounds of 20 ms, about 30
        // seconds, idling the main looper. A timeout leaves done null, and the next line fails.
        for (int i = 0; i < 1500 && shadow.peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowActivity.IntentForResult done = shadow.getNextStartedActivityForResult();
        assertEquals(56, done.requestCode);
        // the completion popup shows the server's message
        assertEquals("The account of Dave was removed.", done.intent.getStringExtra("message_popup_message"));
        // After withdrawal the device needs registration again and the chat row is gone. The
        // server also rejects the old number and pin with 401.
        assertTrue(auth.needRegistration());
        assertNull(AirTopicDao.getInstance().selectByGid("PU_FRIEND"));
        try {
            AuthDao.login("+8201099990101", pin, null, null, null);
            fail();
        } catch (AirHttpException e) {
            assertEquals("401", e.getErrorCode());
        }
    }
}
