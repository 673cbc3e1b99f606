package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.DownloadFont;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFontListActivityTest {

    /** J4: with the server's empty font list only the default font is offered; the list is cached and the badge cleared. */
    @Test
    public void emptyFontListOffersTheDefaultFont() throws Exception {
        AirPreferenceManager.getInstance().setFlagValue(8388608, true);
        net.daum.android.air.business.AirAuthManager auth = net.daum.android.air.business.AirAuthManager.getInstance();
        auth.registMyPeople(auth.requestAuthNumber(null, "+8201077774001", null, null, false, false).get("authSkip"), "Me", null, null);
        org.junit.Assert.assertTrue(auth.login());
        DownloadFontListActivity a = Robolectric.buildActivity(DownloadFontListActivity.class).setup().get();
        for (int i = 0; i < 600 && AirHashableDataDao.getInstance().getData("font") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(AirPreferenceManager.getInstance().getFontListDate());
        assertEquals(false, AirPreferenceManager.getInstance().getFlagValue(8388608));
        ListView list = (ListView) a.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.default_font), ((DownloadFont) list.getAdapter().getItem(0)).getFontName());
    }
}
