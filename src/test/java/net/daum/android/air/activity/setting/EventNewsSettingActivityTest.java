/*
 * Checks the event-news toggle of EventNewsSettingActivity for an account registered with country
 * code +62. The tap helper clicks the single row and polls the main looper until the preference
 * manager's maple promo block value matches the expected one. The test then confirms that
 * AirBlockDao loses or gains the entry for PS_01300000062 in step with each tap.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.repository.dao.AirBlockDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class EventNewsSettingActivityTest {

    /**
     * Clicks row 0, then waits up to 600 rounds of 50 ms, idling the main looper, for
     * getMaplePromoBlock to equal blockedAfter. The assertion fails if it never did; if the value
     * already matched, the loop ends at once.
     */
    private static void tap(ListView list, boolean blockedAfter) throws InterruptedException {
        list.performItemClick(null, 0, 0);
        for (int i = 0; i < 600 && AirPreferenceManager.getInstance().getMaplePromoBlock() != blockedAfter; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(blockedAfter, AirPreferenceManager.getInstance().getMaplePromoBlock());
    }

    /** In Indonesia the event-news row is named after the bundled special number; it starts off, and taps turn that news on and off. */
    @Test
    public void turnsEventNewsOnAndOff() throws Exception {
        AirPreferenceManager.getInstance().setCountryCode("+62");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+62", "81233000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("81233000001");
        auth.registMyPeople(code, "Ayu", null, null);
        assertTrue(auth.login());

        EventNewsSettingActivity a = Robolectric.buildActivity(EventNewsSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        SettingsItem row = (SettingsItem) list.getAdapter().getItem(0);
        assertEquals("Event news", row.getTitle().toString());
        // The first tap expects the block to read false and the DAO entry to be gone, and the
        // second expects both back, so each tap flips the setting.
        assertFalse(row.isChecked());
        tap(list, false);
        assertNull(AirBlockDao.getInstance().select("PS_01300000062"));
        tap(list, true);
        assertNotNull(AirBlockDao.getInstance().select("PS_01300000062"));
    }
}
