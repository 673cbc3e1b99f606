/*
 * Tests the wallpaper-skin grid. Each test waits for the grid's adapter to be set, clicks cells
 * and checks where the choice ends up. In the default mode a pick is stored as the global skin and
 * clears any album-photo background. When started from a chat with a gid, the pick is only
 * returned in the result intent. A skin the server offers shows state 1 until its first click
 * downloads it; its state then becomes 2, and a second click selects it.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirWallpaperSkin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /**
     * The adapter is set after an asynchronous load, so this polls at most 600 times with a 50 ms
     * sleep, about 30 seconds. It returns the grid even if the adapter never arrived, leaving the
     * caller to fail.
     */
    private static GridView grid(ThemeActivity a) throws InterruptedException {
        GridView grid = (GridView) a.findViewById(R.id.themeGrid);
        for (int i = 0; i < 600 && grid.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return grid;
    }

    /** Picking a built-in skin makes it the chat background and drops the album photo. */
    @Test
    public void pickingASkinSetsTheBackground() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // An album photo is set first so the test can see that picking a skin clears it.
        prefs.setAlbumPictureThemePath("/sdcard/photo.jpg");
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView grid = grid(a);
        AirWallpaperSkin skin = (AirWallpaperSkin) grid.getAdapter().getItem(0);
        // The first cell is a built-in skin, which reports state 2, the same state a server skin
        // reaches once downloaded.
        assertEquals(2, skin.getThemeState());
        grid.performItemClick(null, 0, 0);
        assertEquals(skin.getThemeName(), prefs.getWallpaperSkin());
        assertNull(prefs.getAlbumPictureThemePath());
    }

    /** Per-room mode: the pick goes back to the caller instead of the global setting. */
    @Test
    public void roomModeReturnsThePick() throws Exception {
        Intent start = new Intent().putExtra("INVOKE_FROM_CHAT_ACTIVITY", true).putExtra("gid", "PU_NONE");
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class, start).setup().get();
        // Read after the screen opens, so the last check shows the pick left the global skin
        // untouched.
        String before = AirPreferenceManager.getInstance().getWallpaperSkin();
        GridView grid = grid(a);
        grid.performItemClick(null, 0, 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries the picked skin's name under theme_name, for the chat that asked.
        assertEquals(((AirWallpaperSkin) grid.getAdapter().getItem(0)).getThemeName(), shadowOf(a).getResultIntent().getStringExtra("theme_name"));
        assertEquals(before, AirPreferenceManager.getInstance().getWallpaperSkin());
    }

    /** A skin the server lists is offered to download; a tap fetches its picture, the next makes it the chat background. */
    @Test
    public void serverSkinIsDownloadedAndPicked() throws Exception {
        // Storage is mounted because the downloaded picture is looked for under a watermark
        // folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        net.daum.android.air.business.AirAuthManager auth = net.daum.android.air.business.AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077775001", null, null, false, false);
        auth.registMyPeople(net.daum.android.air.server.WasServer.shared().authCode("+8201077775001"), "Me", null, null);
        assertTrue(auth.login());
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        GridView grid = grid(a);
        // The server's skin is the last cell; state 1 means it is listed but not yet downloaded.
        AirWallpaperSkin skin = (AirWallpaperSkin) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
        assertEquals(1, skin.getThemeState());
        // The first click starts the download; the loop then polls the same skin object until its
        // state turns 2, for about 30 seconds at most.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        for (int i = 0; i < 600 && skin.getThemeState() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The picture is stored as wallpaper.jpg in a folder named after the skin, under the theme
        // watermark path.
        assertTrue(new java.io.File(net.daum.android.air.common.C.Value.INVISIBLE_THEME_FOLDER_WATERMARK_PATH + skin.getThemeName() + "/wallpaper.jpg").exists());
        // Only this second click, on a downloaded skin, makes it the global background.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        assertEquals(skin.getThemeName(), AirPreferenceManager.getInstance().getWallpaperSkin());
    }
}
