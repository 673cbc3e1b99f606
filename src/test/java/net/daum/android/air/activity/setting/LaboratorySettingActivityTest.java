/*
 * Exercises LaboratorySettingActivity through its list rows, after the open helper gets past the
 * join screen. One test feeds onActivityResult a JPEG written to a temp file and checks that the
 * splash path in the preference manager then points to a non-empty file; clicking row 2 empties
 * that path. The other test clicks row 4 and expects the blue-and-white preference to flip.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaboratorySettingActivityTest {

    /** The lab opens on a join screen; joining shows the list. */
    static LaboratorySettingActivity open() {
        LaboratorySettingActivity a = Robolectric.buildActivity(LaboratorySettingActivity.class).setup().get();
        // No settingsList means the join screen is showing, so its button is clicked. When the
        // user has already joined, the list is there and nothing is clicked.
        if (a.findViewById(R.id.settingsList) == null) {
            a.findViewById(R.id.button).performClick();
        }
        return a;
    }

    /** A cropped photo becomes the splash image; the reset row clears it. */
    @Test
    public void customSplashImageIsSetAndReset() throws Exception {
        File photo = File.createTempFile("splash", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 60 bitmap compressed at quality 90 gives a real JPEG file for the activity
            // to read.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LaboratorySettingActivity a = open();
        // The result is delivered directly with request code 42 and an AirMedia for the photo
        // under MEDIA_FILE_LIST.
        a.onActivityResult(42, Activity.RESULT_OK, new Intent().putExtra("MEDIA_FILE_LIST", new AirMedia(photo.getPath())));
        String path = AirPreferenceManager.getInstance().getSplashImagePath();
        assertTrue(path, new File(path).length() > 0);

        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        assertEquals("", AirPreferenceManager.getInstance().getSplashImagePath());
    }

    /** The lab switches are plain preference toggles. */
    @Test
    public void blueAndWhiteToggles() {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // Reading the value first keeps the test independent of its starting state, since only the
        // flip is checked.
        boolean before = prefs.getLabBlueAndWhiteEnabled();
        LaboratorySettingActivity a = open();
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 4, 4);
        assertEquals(!before, prefs.getLabBlueAndWhiteEnabled());
    }
}
