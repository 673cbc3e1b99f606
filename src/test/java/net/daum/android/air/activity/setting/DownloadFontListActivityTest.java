/*
 * Drives the font download screen end to end under Robolectric. It marks external storage mounted,
 * sets a preference flag and registers and logs in an account through AirAuthManager with the code
 * WasServer hands out, then builds DownloadFontListActivity. The test polls the main looper until
 * the list holds the server's font and checks what loading the list stored. It then clicks that
 * font, waits for the confirmation activity and answers it with RESULT_OK. Last, it checks
 * AirFontManager and the file written under the app's files directory.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.daum.android.air.R;
import net.daum.android.air.business.AirFontManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.domain.DownloadFont;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFontListActivityTest {

    /** The server's font is listed after the default one (list cached, badge cleared); picking it downloads it and, once confirmed, applies it. */
    @Test
    public void downloadsAndAppliesAFont() throws Exception {
        // Storage is reported mounted before anything runs, because the downloaded file is looked
        // for later under C.Value.INVISIBLE_FONT_FOLDER_PATH.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The flag is set true here so that the later assertion that it reads false shows that
        // loading the list cleared it.
        AirPreferenceManager.getInstance().setFlagValue(8388608, true);
        net.daum.android.air.business.AirAuthManager auth = net.daum.android.air.business.AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077774001", null, null, false, false);
        // The auth code is read back from WasServer for the same number used in the request, so
        // the registration matches that request.
        auth.registMyPeople(WasServer.shared().authCode("+8201077774001"), "Me", null, null);
        org.junit.Assert.assertTrue(auth.login());
        DownloadFontListActivity a = Robolectric.buildActivity(DownloadFontListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // Polls at most 600 times with 50 ms sleeps, about 30 seconds, and idles the main looper
        // each round so posted results reach the adapter. It stops once two rows exist. The loop
        // never fails by itself; the count assertion below does.
        for (int i = 0; i < 600 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(AirHashableDataDao.getInstance().getData("font"));
        assertNotNull(AirPreferenceManager.getInstance().getFontListDate());
        assertEquals(false, AirPreferenceManager.getInstance().getFlagValue(8388608));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.default_font), ((DownloadFont) list.getAdapter().getItem(0)).getFontName());

        // Position 1 is the server's font, since row 0 is the default font checked just above.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult confirm = null;
        // Waits the same way for the activity started for a result after the click; confirm stays
        // null if none appears within the limit.
        for (int i = 0; i < 600 && (confirm = shadowOf(a).getNextStartedActivityForResult()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The file is named by the font key and must exist before the user confirms.
        assertTrue(new File(C.Value.INVISIBLE_FONT_FOLDER_PATH, "round").exists());
        // Answering RESULT_OK is what applies the font; the key, name and typeface are checked
        // after it.
        shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
        assertEquals("round", AirFontManager.getInstance().getCurrentFontKey());
        assertEquals("Round", AirFontManager.getInstance().getCurrentFontName());
        assertNotNull(AirFontManager.getInstance().getCurrentFont());
        byte[] applied = Files.readAllBytes(new File(a.getFilesDir(), "_fontdata_").toPath());
        assertTrue(new String(applied, "US-ASCII").startsWith("font round font round"));
    }
}
