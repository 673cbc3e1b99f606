/*
 * Signs up Bob on the server, then registers and logs in Alice through the app's auth manager
 * before driving chat and gallery screens. In the first test Bob uploads and sends three
 * single-colour photos, and the app fetches them as it does on a push notice. Opening the middle
 * photo starts ImageGalleryActivity, whose page label and centre pixel are awaited after each next
 * or previous press. The second test opens ChannelImageGalleryActivity for one uploaded media key
 * and waits for the thumbnail file named after that key. await does the polling and shown reads
 * the pixel.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.media.ChannelImageGalleryActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.server.WasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.application.TestAccounts;

/** A photo opened from a chat pages to the chat's other photos, each page showing its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryActivityTest {

    /**
     * Each round advances the main looper's clock by 50 ms, running delayed tasks as well as due
     * ones, then sleeps 50 ms of real time for background threads; after 600 rounds the final
     * assertTrue fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void photoFromAChatPagesToTheOthers() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, String> bob = TestAccounts.signUp("+8201035000002", "Bob");
        // Bob's own login cookie is used for his uploads and sends, so they go out as him while
        // the app stays logged in as Alice.
        String bobCookie = AuthDao.login("+8201035000002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201035000001", null, null, false, false);
        // The auth code is read back from the server object for the same number the request used.
        auth.registMyPeople(WasServer.shared().authCode("+8201035000001"), "Alice", null, null);
        assertTrue(auth.login());
        String me = AirPreferenceManager.getInstance().getPkKey();
        Intent open = new Intent();
        TalkActivity.setIntent(open, AirApplication.getInstance(), bob.get("pkKey"), bob.get("pkKey"), true, null);
        TalkActivity chat = Robolectric.buildActivity(TalkActivity.class, open).setup().get();
        // Bob sends three photos, red, green and blue, while the chat is open
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 1; i <= 3; i++) {
            File photo = File.createTempFile("photo", ".png");
            BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
            // Each 32 x 24 image is filled with a single colour, so one centre pixel later tells
            // which photo a page shows: photo 1 red, 2 green, 3 blue.
            for (int x = 0; x < 32; x++) for (int y = 0; y < 24; y++) image.setRGB(x, y, colors[i - 1]);
            ImageIO.write(image, "png", photo);
            // Each message carries the media key returned by its own upload and the file names
            // photo1.png to photo3.png.
            String key = MediaDao.uploadToMypeopleFarm(bobCookie, "photo" + i + ".png", "N", "image/png", photo.getPath(), null, null);
            MessageDao.sendMsg(bobCookie, me + ":" + i, "", key, "img", "photo" + i + ".png", null, false);
        }
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn(); // as the push channel's notice makes the app do
        TalkAdapter adapter = chat.getUI().getAdapter();
        // The rows arrive through background work, so the count is awaited instead of being
        // checked once.
        await(() -> adapter.getCount() == 3);
        // Row 1 is the second message, the green photo; clicking its bubble opens the gallery at
        // that photo, which is why the label must read 2 / 3.
        adapter.getView(1, null, chat.getUI().getListView()).findViewById(R.id.fromBubbleField).performClick();
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());

        // the chat stays open behind the gallery, its new rows still queued for the database
        ImageGalleryActivity activity = Robolectric.buildActivity(ImageGalleryActivity.class, gallery).setup().get();
        await(() -> ((TextView) activity.findViewById(R.id.naviText)).getText().toString().equals("2 / 3"));
        // shown redraws the whole window on each call, so the colour matches only once the photo
        // has loaded and been drawn.
        await(() -> shown(activity) == Color.GREEN);
        activity.findViewById(R.id.nextButton2).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.naviText)).getText().toString().equals("3 / 3"));
        await(() -> shown(activity) == Color.BLUE);
        // Two previous presses move from page 3 back to page 1, which is checked by both label and
        // colour.
        activity.findViewById(R.id.previousButton2).performClick();
        activity.findViewById(R.id.previousButton2).performClick();
        await(() -> ((TextView) activity.findViewById(R.id.naviText)).getText().toString().equals("1 / 3"));
        await(() -> shown(activity) == Color.RED);
    }

    /** A channel's photos open in their gallery, which fetches each photo's thumbnail by its media key. */
    @Test
    public void channelPhotoGalleryFetchesTheThumbnail() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HashMap<String, String> bob = TestAccounts.signUp("+8201035000004", "Bob");
        String bobCookie = AuthDao.login("+8201035000004", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201035000003", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201035000003"), "Alice", null, null);
        assertTrue(auth.login());
        File photo = File.createTempFile("photo", ".png");
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", photo);
        // Only the media key goes to the gallery; the uploaded PNG is a plain black 32 x 24 image.
        String key = MediaDao.uploadToMypeopleFarm(bobCookie, "photo.png", "N", "image/png", photo.getPath(), null, null);

        Intent open = new Intent();
        TalkActivity.setIntent(open, AirApplication.getInstance(), bob.get("pkKey"), bob.get("pkKey"), true, null);
        TalkActivity chat = Robolectric.buildActivity(TalkActivity.class, open).setup().get();
        // as a channel's message row in the chat opens it (ChannelExtTalkRowState)
        ChannelImageGalleryActivity.invokeActivity(chat, new ArrayList<>(List.of(key)), new ArrayList<>(List.of("")), 0);
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        Robolectric.buildActivity(ChannelImageGalleryActivity.class, gallery).setup().get();
        // The path is the folder constant plus the file name derived from the key; File.length
        // returns 0 while no file exists, so the wait ends only once a non-empty file is there.
        File thumbnail = new File(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + FileUtils.getMediaKeyFilename(key));
        await(() -> thumbnail.length() > 0);
    }

    /** The colour the screen shows at its centre, where the gallery draws the current photo. */
    private static int shown(ImageGalleryActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the view must already be laid out;
        // the colour is read at the centre, width / 2 and height / 2.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        return drawn.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }
}
