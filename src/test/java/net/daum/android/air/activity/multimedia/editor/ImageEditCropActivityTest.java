package net.daum.android.air.activity.multimedia.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cropping a picture to the square a profile photo takes. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditCropActivityTest {

    @Test
    public void returnsASquareCropOfThePicture() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent();
        intent.putExtra("MEDIA_FILE_LIST", new AirMedia(photo.getPath()));
        intent.putExtra("title", "Profile photo");
        intent.putExtra("CROP_RATIO", new float[] { 1, 1 });
        ImageEditCropActivity crop = Robolectric.buildActivity(ImageEditCropActivity.class, intent).setup().get();
        // the picture loads in the background behind a busy dialog
        for (int i = 0; i < 600 && (i == 0 || ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        crop.findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Rect range = ((AirMedia) shadowOf(crop).getResultIntent().getParcelableExtra("MEDIA_FILE_LIST")).getCropRange();
        // the largest square of the 400 x 200 picture, centred
        assertEquals(new Rect(100, 0, 300, 200), range);
    }
}
