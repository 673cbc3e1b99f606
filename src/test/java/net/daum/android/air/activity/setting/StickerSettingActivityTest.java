package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerSettingActivityTest {

    /** I16: suggestions toggle; "reset stickers", once confirmed, puts the sticker tables back to the bundled packs. */
    @Test
    public void suggestionsToggleAndResetRemovesPacks() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AirStickerPack pack = new AirStickerPack();
        pack.setPack("kept");
        pack.setLocale("all");
        AirStickerDao.getInstance().insertOrUpdate(pack);
        StickerSettingActivity a = Robolectric.buildActivity(StickerSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        boolean suggest = AirPreferenceManager.getInstance().getSuggestStickerEnable();
        list.performItemClick(null, 0, 0);
        assertEquals(!suggest, AirPreferenceManager.getInstance().getSuggestStickerEnable());

        list.performItemClick(null, 1, 1);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        for (int i = 0; i < 600 && AirStickerDao.getInstance().selectAllStickerPack().contains(pack); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(AirStickerDao.getInstance().selectAllStickerPack().contains(pack));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
