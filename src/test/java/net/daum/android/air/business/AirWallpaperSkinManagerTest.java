package net.daum.android.air.business;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirWallpaperSkinManagerTest {

    private static void assertPicture(Drawable d) {
        assertTrue(String.valueOf(d), d instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) d).getBitmap());
    }

    /** A chat background whose picture is gone, or a downloaded skin no longer on storage, shows the built-in skin's pictures. */
    @Test
    public void missingPicturesFallBackToTheBuiltInSkin() {
        AirWallpaperSkinManager skins = AirWallpaperSkinManager.getInstance();
        assertPicture(skins.getWallpaper("basic", "/nowhere/album.jpg"));
        assertPicture(skins.getWallpaper("gone", null));
        assertPicture(skins.getScreenThumb("gone"));
    }
}
