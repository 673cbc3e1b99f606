package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** B12: the portal-ID options of a user who linked one. */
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
        AuthDao.registDaum("+8201099990035", "carol35", "secret", "Carol");
        assertEquals(0, (int) AuthDao.mappingDaumId("carol35", "secret").first);
        prefs.setDaumId("carol35");
        prefs.setDaumpw("secret");

        DaumIdSettingsActivity screen = Robolectric.buildActivity(DaumIdSettingsActivity.class).setup().get();
        ((ListView) screen.findViewById(R.id.settingsList)).performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(screen);
        for (int i = 0; i < 1500 && shadow.peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(screen.getString(R.string.setting_cloud_backup), popup.getStringExtra("message_popup_title"));
        assertTrue(prefs.getCloudBackup());
    }
}
