/*
 * Signs in a fresh account against the test server, opens the sticker shop screen and waits for
 * its single pack row to render. It then taps that row's download button and checks the local
 * sticker database and the watermark folder for the pack's title, icon and image files. A helper
 * wraps the DAO query so it can be polled inside the await lambdas.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static net.daum.android.air.application.TestWaits.await;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.common.C;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class StickerThemeListActivityTest {

    /**
     * Turns the DAO's checked exception into an AssertionError, so a failing query fails the test
     * and callers such as the await lambdas need no throws clause.
     */
    private static ArrayList<AirSticker> stickers(String pack) {
        try {
            return AirStickerDao.getInstance().selectByPack(pack);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shop lists the server's pack; its download button stores the pack, its icon and its stickers' images. */
    @Test
    public void downloadsAPackFromTheShop() throws Exception {
        // Marks the emulated external storage as mounted before the download, since the sticker
        // image files are later read back from a storage folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AirAuthManager auth = AirAuthManager.getInstance();
        // Requests an auth code for the number, then registers with the code the test server
        // recorded for that same number; login is asserted so the shop opens as a signed-in user.
        auth.requestAuthNumber(null, "+8201077775001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077775001"), "Me", null, null);
        assertTrue(auth.login());
        StickerThemeListActivity a = Robolectric.buildActivity(StickerThemeListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Waits until the adapter holds exactly one pack and its first row is laid out and
        // visible, so the download button looked up below exists and can be clicked.
        await(() -> list.getAdapter().getCount() == 1 && list.getChildCount() > 0 && list.getChildAt(0).getVisibility() == View.VISIBLE);
        View row = list.getChildAt(0);
        row.findViewById(net.daum.android.air.R.id.download_button).performClick();
        // The download finishes later, so the test polls until two stickers are stored under pack
        // "smile".
        await(() -> stickers("smile").size() == 2);

        AirStickerPack pack = null;
        // Scans every stored pack for "smile"; if several match, the last one wins.
        for (AirStickerPack p : AirStickerDao.getInstance().selectAllStickerPack()) if (p.getPack().equals("smile")) pack = p;
        assertNotNull(pack);
        assertEquals("Smiles", pack.getTitle());
        assertTrue(pack.getIcon().length > 0);
        // Each sticker's image name must resolve to a non-empty file in the watermark folder;
        // File.length gives 0 for a missing file, so absence also fails, with the image name as
        // the message.
        for (AirSticker s : stickers("smile")) assertTrue(s.getImage(), new File(C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH, s.getImage()).length() > 0);
    }
}
