/*
 * Runs the photo history for the device user's own profile card against the test server. The user
 * registers and logs in, then uploads two pictures through the card's camera button. The photo
 * count opens the list, a long-press changes the main photo, and the preview's menu deletes one
 * photo. Each step is checked against the server's photo list and main photo, read through
 * onServer, and against the main key and count kept in preferences. Background work is waited out
 * by polling.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.network.was.api.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;

/** Profile photo history over photos uploaded from my profile card. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoListTest {

    private static Intent startedForResult(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Drains the same start from the plain queue too, so the next getNextStartedActivity sees
        // only later screens.
        shadowOf(a).getNextStartedActivity();
        return i;
    }

    /** Camera button → "pick a picture" → the crop screen hands back the picture, kept as it is. */
    private static void uploadPhoto(UserInfoDialog card, int count) throws Exception {
        card.findViewById(R.id.edit_photo).performClick();
        Intent menu = startedForResult(card, CustomContextMenu.class);
        // Menu id 61 leads to the crop screen, which is checked next.
        shadowOf(card).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 61));
        Intent crop = startedForResult(card, ImageEditCropActivity.class);
        File picked = File.createTempFile("picked", ".png");
        // A 40x40 PNG written with the JVM's ImageIO gives the upload a real image file.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        AirMedia media = new AirMedia(picked.getPath());
        media.setOriginFileUse(true);
        shadowOf(card).receiveResult(crop, Activity.RESULT_OK, new Intent(crop).putExtra("MEDIA_FILE_LIST", media));
        // The upload is asynchronous, and the stored photo count reaching count marks it done, so
        // callers must pass 1, 2, … in upload order.
        await(() -> AirPreferenceManager.getInstance().getProfilePhotoCount() == count);
    }

    private static UserDao.ProfilePhotoAllInfo onServer() {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        // Reads the user's photos from the server with the session cookie and own key from
        // preferences, and 0 as the last argument.
        return UserDao.getProfilePhotoList(prefs.getCookie(), prefs.getPkKey(), 0);
    }

    @Test
    public void browseSetMainAndDeleteMyProfilePhotos() throws Exception {
        // Reports external storage as mounted before any photo work starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01060000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01060000001");
        auth.registMyPeople(code, "Alice", null, null);
        assertTrue(auth.login());

        // The card is built for the user's own key, which is the case in which the test uses its
        // photo button.
        UserInfoDialog card = Robolectric.buildActivity(UserInfoDialog.class, new Intent().putExtra("pkKey", prefs.getPkKey())).setup().get();
        uploadPhoto(card, 1);
        uploadPhoto(card, 2);
        List<String> keys = onServer().getPhotoList();
        assertEquals(2, keys.size());
        // After two uploads the second key is the main photo, both on the server and in
        // preferences.
        assertEquals(keys.get(1), onServer().getMainPhoto());
        assertEquals(keys.get(1), prefs.getProfilePhotoMediaKey());

        // the photo count opens the list, with the newest upload marked as main
        card.findViewById(R.id.photoCountLayout).performClick();
        await(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent open = shadowOf(card).getNextStartedActivity();
        assertEquals(ProfilePhotoListActivity.class.getName(), open.getComponent().getClassName());
        // photoKey 1 is the index that the main photo, keys[1], holds in the grid checked below.
        assertEquals(1, open.getIntExtra("photoKey", -1));
        ProfilePhotoListActivity list = Robolectric.buildActivity(ProfilePhotoListActivity.class, open).setup().get();
        GridView grid = list.findViewById(R.id.fileGrid);
        assertEquals(keys.get(0), grid.getItemAtPosition(0));
        assertEquals(keys.get(1), grid.getItemAtPosition(1));

        // long-press makes the older one the main photo
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        await(() -> keys.get(0).equals(onServer().getMainPhoto()) && keys.get(0).equals(prefs.getProfilePhotoMediaKey()));

        // a tap opens the preview, whose menu deletes the photo shown
        grid.performItemClick(null, 1, 1);
        Intent preview = startedForResult(list, ProfilePhotoPreviewActivity.class);
        ProfilePhotoPreviewActivity shown = Robolectric.buildActivity(ProfilePhotoPreviewActivity.class, preview).setup().get();
        // The preview fills its gallery area asynchronously, so it must have a child before the
        // menu is used.
        await(() -> ((ViewGroup) shown.findViewById(R.id.galleryLayoutArea)).getChildCount() > 0);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.menu).getVisibility());
        shadowOf(shown).clickMenuItem(62);
        // Deletion is confirmed by the count dropping to 1. The server then holds only keys[0],
        // which stays main.
        await(() -> prefs.getProfilePhotoCount() == 1);
        assertEquals(List.of(keys.get(0)), onServer().getPhotoList());
        assertEquals(keys.get(0), onServer().getMainPhoto());
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());

        // back in the list only the one left shows
        shadowOf(list).receiveResult(preview, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
        assertEquals(keys.get(0), grid.getItemAtPosition(0));
        assertEquals(null, grid.getItemAtPosition(1));
    }
}
