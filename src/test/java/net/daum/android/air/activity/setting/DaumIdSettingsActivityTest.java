/*
 * Signs up a user and links a portal ID to the number on the server with AuthDao.registDaum. It
 * then logs that ID in from the settings screen's login button and turns cloud backup on from the
 * settings list. The login screen is built from the intent the settings screen started, and the
 * settings screen is paused and resumed so that it shows the linked ID.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.register.DaumIdLoginActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** The portal-ID options of a user who linked one. */
@RunWith(RobolectricTestRunner.class)
public class DaumIdSettingsActivityTest {

    @Test
    public void cloudBackupIsSwitchedOn() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        AirAuthManager auth = AirAuthManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01035000003", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01035000003"), "Carol", null, null);
        assertTrue(auth.login());
        // The server links "carol35" to "+8201035000003", so the login screen below only needs
        // that ID typed.
        AuthDao.registDaum("+8201035000003", "carol35", "secret", "Carol");

        // the portal ID is linked from this screen's login button, by the ID of this phone's portal account
        ActivityController<DaumIdSettingsActivity> settings = Robolectric.buildActivity(DaumIdSettingsActivity.class).setup();
        DaumIdSettingsActivity screen = settings.get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.loginButton).performClick();
        Intent start = shadow.getNextStartedActivity();
        assertEquals(DaumIdLoginActivity.class.getName(), start.getComponent().getClassName());
        DaumIdLoginActivity login = Robolectric.buildActivity(DaumIdLoginActivity.class, start).setup().get();
        ((ClearableEditText) login.findViewById(R.id.idInputField)).setText("carol35");
        login.findViewById(R.id.loginButton).performClick();
        // The login is done when its screen finishes. Pausing and resuming the settings screen
        // afterwards makes it show "carol35".
        await(login::isFinishing);
        settings.pause().resume();
        assertEquals("carol35", ((TextView) screen.findViewById(R.id.daumId)).getText().toString());

        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 1, 1);
        await(() -> shadow.peekNextStartedActivity() != null);
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(screen.getString(R.string.setting_cloud_backup), popup.getStringExtra("message_popup_title"));
        assertTrue(prefs.getCloudBackup());
    }
}
