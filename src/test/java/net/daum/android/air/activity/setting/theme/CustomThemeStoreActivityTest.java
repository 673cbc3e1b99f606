package net.daum.android.air.activity.setting.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import net.daum.android.air.R;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class CustomThemeStoreActivityTest {

    /** J1/J2: the server's empty store is cached and shown empty; the settings button opens the installed themes. */
    @Test
    public void emptyStoreIsCachedAndTheInstalledListOpens() throws Exception {
        net.daum.android.air.business.AirAuthManager auth = net.daum.android.air.business.AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077774001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077774001"), "Me", null, null);
        org.junit.Assert.assertTrue(auth.login());
        CustomThemeStoreActivity a = Robolectric.buildActivity(CustomThemeStoreActivity.class).setup().get();
        for (int i = 0; i < 600 && AirHashableDataDao.getInstance().getData("themes") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", AirHashableDataDao.getInstance().getData("themes").getServerHash());
        assertEquals(0, ((GridView) a.findViewById(R.id.item_grid_view)).getAdapter().getCount());

        a.findViewById(R.id.setting_button).performClick();
        assertEquals(CustomThemeListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(CustomThemeListActivity.class).setup().get());
    }
}
