/*
 * Checks the crop that ImageEditCropActivity returns for a 1:1 ratio on a 400 x 200 PNG written
 * with ImageIO. The first test passes the picture in the intent. The second gives only an output
 * path, so the screen opens a picker; the activity is recreated while the picker is open, and the
 * picked file is delivered to the new instance. Both tests wait for the busy dialog to close,
 * press OK and expect the centred square.
 */
package net.daum.android.air.activity.multimedia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Cropping a picture to the square a profile photo takes. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditCropActivityTest {

    @Test
    public void returnsASquareCropOfThePicture() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        // A fresh TYPE_INT_RGB image is all black; only its size matters for the crop.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        Intent intent = new Intent();
        intent.putExtra("MEDIA_FILE_LIST", new AirMedia(photo.getPath()));
        intent.putExtra("title", "Profile photo");
        // The float pair is the width to height ratio the crop keeps, here a square.
        intent.putExtra("CROP_RATIO", new float[] { 1, 1 });
        ImageEditCropActivity crop = Robolectric.buildActivity(ImageEditCropActivity.class, intent).setup().get();
        // the picture loads in the background behind a busy dialog
        for (int i = 0; i < 600 && (i == 0 || ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        crop.findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The range is in picture pixels: the square's side is min(400, 200) = 200 and its left
        // edge is (400 - 200) / 2 = 100, giving 100 to 300 across and 0 to 200 down.
        Rect range = ((AirMedia) shadowOf(crop).getResultIntent().getParcelableExtra("MEDIA_FILE_LIST")).getCropRange();
        // the largest square of the 400 x 200 picture, centred
        assertEquals(new Rect(100, 0, 300, 200), range);
    }

    @Test
    public void aPhotoPickedWhileTheScreenWasRecreatedIsCropped() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        File copy = File.createTempFile("copy", ".png");
        // Only a free temporary name is wanted, so the file is deleted and nothing exists at that
        // path when the screen starts.
        copy.delete();
        Intent intent = new Intent();
        intent.putExtra("title", "Profile photo");
        intent.putExtra("CROP_RATIO", new float[] { 1, 1 });
        intent.putExtra("filePath", copy.getPath());
        intent.putExtra("type", 41);
        ActivityController<ImageEditCropActivity> controller = Robolectric.buildActivity(ImageEditCropActivity.class, intent).setup();
        // With no picture in the intent, start-up itself opens the picker, which the next lines
        // assert.
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());

        // the system drops the screen while the picker is open and builds it again from its saved state
        controller.recreate();
        // The recreated instance must not start a second picker; the answer to the first one is
        // delivered to it instead.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // receiveResult matches the request by the old picker intent; the data is a file URI to
        // the 400 x 200 picture.
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        for (int i = 0; i < 600 && (i == 0 || ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        controller.get().findViewById(R.id.okButton).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Rect range = ((AirMedia) shadowOf(controller.get()).getResultIntent().getParcelableExtra("MEDIA_FILE_LIST")).getCropRange();
        assertEquals(new Rect(100, 0, 300, 200), range);
    }
}
