/*
 * Launches the app with LaunchTest.launch and requires that the first activity it starts is
 * PhoneActivity. That activity is then built from the same intent, the main looper is idled, and
 * the window's decor view is drawn into a bitmap. Sampled pixels that differ from the centre pixel
 * are counted to prove something was drawn, and the bitmap is written out as PNG only when the
 * screenshot property is set.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.daum.android.air.activity.register.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the app from its launcher against the replacement server and draws the
 * screen it reaches. With -Dair.screenshot=FILE the picture is saved there as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreenTest {

    @Test
    public void drawsTheScreenTheLaunchReaches() throws Exception {
        MainActivity main = LaunchTest.launch();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent gives PhoneActivity exactly the extras the launch put
        // on it; setup() runs its whole start-up through to resumed and visible.
        Activity screen = Robolectric.buildActivity(PhoneActivity.class, next).setup().get();
        // Idling runs posted layout and handler work so the decor view has its final size; a width
        // or height of zero would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The centre pixel is taken as the background colour, and any sampled pixel of another
        // colour counts as ink.
        int inked = 0, background = bitmap.getPixel(decor.getWidth() / 2, decor.getHeight() / 2);
        // Every fourth pixel in each direction is sampled, one in 16; a full 360 x 640 dp window
        // at xhdpi (2x) is 720 x 1280 pixels, giving 180 x 320 = 57,600 samples, so more than 100
        // only needs a little drawn content.
        for (int y = 0; y < bitmap.getHeight(); y += 4)
            for (int x = 0; x < bitmap.getWidth(); x += 4)
                if (bitmap.getPixel(x, y) != background) inked++;
        assertTrue("nothing drawn", inked > 100);

        String path = System.getProperty("air.screenshot");
        if (path != null) {
            // getAbsoluteFile makes getParentFile non-null even for a bare file name, so mkdirs
            // can create the folder.
            File file = new File(path).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect; try-with-resources closes
                // the stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start screen: " + file);
        }
    }
}
