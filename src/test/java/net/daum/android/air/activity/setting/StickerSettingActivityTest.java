/*
 * Tests the sticker settings screen: one row toggles sticker suggestions, and two reset rows each
 * ask for confirmation through an activity started for a result. The test answers that
 * confirmation with RESULT_OK, then polls the main looper at most 600 times, 50 ms apart, until
 * the effect of the background reset shows in the sticker DAO or as a started popup. The second
 * test registers and logs in a user on the shared test server and uploads a pack first, so the
 * reset has something to remove there.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.repository.dao.AirStickerDao;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerSettingActivityTest {

    /** Suggestions toggle; "reset stickers", once confirmed, puts the sticker tables back to the bundled packs. */
    @Test
    public void suggestionsToggleAndResetRemovesPacks() throws Exception {
        // Both tests report external storage as mounted before the screen opens.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AirStickerPack pack = new AirStickerPack();
        pack.setPack("kept");
        pack.setLocale("all");
        // A stored pack that the reset is expected to remove.
        AirStickerDao.getInstance().insertOrUpdate(pack);
        StickerSettingActivity a = Robolectric.buildActivity(StickerSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        boolean suggest = AirPreferenceManager.getInstance().getSuggestStickerEnable();
        // Row 0 flips the suggestion flag at once, without confirmation.
        list.performItemClick(null, 0, 0);
        assertEquals(!suggest, AirPreferenceManager.getInstance().getSuggestStickerEnable());

        list.performItemClick(null, 1, 1);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answering OK to the recorded confirmation starts the reset; null data is enough.
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        // Stops once the pack is gone or after about 30 seconds, leaving the assertion below to
        // report a timeout.
        for (int i = 0; i < 600 && AirStickerDao.getInstance().selectAllStickerPack().contains(pack); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(AirStickerDao.getInstance().selectAllStickerPack().contains(pack));
        // After the reset the screen sets its own result to OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** "reset my stickers", once confirmed, removes the packs this user made from the server too. */
    @Test
    public void resetMyStickersRemovesTheServersPacks() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AirAuthManager auth = AirAuthManager.getInstance();
        // Logs a user in against the test server using the code it issued for that number.
        auth.requestAuthNumber(null, "+8201077776001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077776001"), "Me", null, null);
        assertTrue(auth.login());
        AirMySticker sticker = new AirMySticker();
        sticker.setImage("myp_pub:STK1");
        // Uploads a pack of one sticker and keeps the pack id the server returns.
        String pack = AirMyStickerManager.registStickerPackInfo("mine", "myp_pub:STK1", new ArrayList<>(List.of(sticker)));
        // The server knows the pack before the reset.
        assertNotNull(AirMyStickerManager.getMystickerDownloadInfo(pack));

        StickerSettingActivity a = Robolectric.buildActivity(StickerSettingActivity.class).setup().get();
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        // Consumes the other activity started by the click, so the poll below waits only for one
        // started after the confirmation.
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, null);
        for (int i = 0; i < 600 && shadowOf(a).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Success is reported as a popup activity with the success text as its message.
        assertEquals(a.getString(R.string.sticker_initialize_success), shadowOf(a).getNextStartedActivity().getStringExtra("message_popup_message"));
        // Afterwards the server no longer has the pack, and asking for it throws AirHttpException.
        assertThrows(AirHttpException.class, () -> AirMyStickerManager.getMystickerDownloadInfo(pack));
    }
}
