/*
 * Tests the theme store. After signing in, the store grid must list the server's two themes and
 * cache the store's server hash under "themes". For each cell, the test renders it once to trigger
 * the details request, waits, and renders it again to read the title. It then opens the info
 * screen from the image panel and presses download, which ends by starting an install intent for a
 * package file. The two downloaded files must differ, and the settings button must open the
 * installed-theme list.
 */
package net.daum.android.air.activity.setting.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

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

    /**
     * At most 600 polls with 50 ms sleeps between looper drains, about 30 seconds, with no
     * assertion on timeout; a last idle runs anything the final step posted.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server's store is cached and each of its themes shown, opened and downloaded; the settings button opens the installed themes. */
    @Test
    public void storeThemeIsShownAndDownloaded() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        net.daum.android.air.business.AirAuthManager auth = net.daum.android.air.business.AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077774001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077774001"), "Me", null, null);
        org.junit.Assert.assertTrue(auth.login());
        CustomThemeStoreActivity a = Robolectric.buildActivity(CustomThemeStoreActivity.class).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.item_grid_view);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        assertEquals(2, grid.getAdapter().getCount());
        // A server hash stored under "themes" shows the store list was cached locally.
        assertNotNull(AirHashableDataDao.getInstance().getData("themes").getServerHash());
        // Titles are expected in grid order; files collects each downloaded package's text so the
        // two can be compared at the end.
        String[] titles = { "Night", "Forest" }, files = new String[2];
        for (int i = 0; i < 2; i++) {
            // Declared inside the loop, so it is effectively final and each iteration's wait
            // lambda can capture it.
            CustomThemeItemInfo item = (CustomThemeItemInfo) grid.getAdapter().getItem(i);
            grid.getAdapter().getView(i, null, grid); // showing the cell asks the server for the theme's details
            waitFor(() -> item.getTheme() != null);
            // A second getView builds the cell from the item, which now holds its theme details.
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], ((TextView) cell.findViewById(R.id.title_text)).getText().toString());

            cell.findViewById(R.id.imagePanel).performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            CustomThemeInfoActivity info = Robolectric.buildActivity(CustomThemeInfoActivity.class, open).setup().get();
            TextView download = info.findViewById(R.id.download_btn);
            // Before downloading, the info screen's button shows the plain download label.
            assertEquals(info.getString(R.string.button_do_down), download.getText().toString());
            download.performClick();
            // The download ends by starting an activity, whose intent must carry the
            // package-archive type and a uri to a non-empty file.
            waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
            Intent install = shadowOf(info).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(new File(install.getData().getPath()).length() > 0);
            files[i] = java.nio.file.Files.readString(new File(install.getData().getPath()).toPath());
        }
        assertNotEquals(files[0], files[1]); // each theme downloads its own package

        // The settings button starts the installed-theme list, which must also build on its own
        // without error.
        a.findViewById(R.id.setting_button).performClick();
        assertEquals(CustomThemeListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(CustomThemeListActivity.class).setup().get());
    }
}
