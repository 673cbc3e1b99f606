/*
 * Checks that a promotion held by the server shows as a banner on the main screen after login, and
 * that the next main screen start opens VersionUpPromotionPopup once. setUp hands the promotion to
 * the server before every test and registers this device's user only while registration is still
 * needed. The test starts the main screen, logs in, polls the main looper for the banner and
 * clicks it. It then waits for the popup flag in the preferences before starting the main screen
 * again and driving the popup.
 */
package net.daum.android.air.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Supplier;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.VersionUpPromotionPopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.setting.StickerThemeListActivity;
import net.daum.android.air.server.WasServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The promotion the server keeps shows as a banner on the main screen, and as a popup after an update. */
@RunWith(RobolectricTestRunner.class)
public class AirPromotionManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set on every run, before any login, so the login can report it as new.
        WasServer.shared().promotion = Map.of("seq", "P1", "position", "sticker", "title", "New stickers",
                "description", "Ten new packs", "startAt", "20200101000000", "endAt", "20991231000000");
        AirAuthManager auth = AirAuthManager.getInstance();
        // Registration happens only once; later setups keep the user already registered.
        if (!auth.needRegistration()) return;
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01039000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01039000001"), "Alice", null, null);
        prefs.setFlagValue(16384, true); // set when the sign-up's last screen closes (InviteFriendActivity)
    }

    /**
     * Polls up to 1500 times, idling the main looper and sleeping 20 ms each time (about 30 s),
     * and returns the first non-null value; a supplier returns null for "not yet".
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        T got = what.get();
        for (int i = 0; i < 1500 && got == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            got = what.get();
        }
        assertNotNull(got);
        return got;
    }

    /**
     * Started intents left over from earlier starts are drained first, so the checks after it see
     * only what this start opens.
     */
    private MainActivity main() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void promotionShowsAsABannerAndAfterTheUpdateAsAPopup() throws Exception {
        // the first start after an update asks the server for the popup's image
        MainActivity main = main();
        // the session starts (the push service logs in): the login tells of a new promotion
        assertTrue(AirAuthManager.getInstance().login());
        // The banner is the latest popup window on the application.
        PopupWindow banner = await(() -> shadowOf(app).getLatestPopupWindow());
        assertTrue(banner.isShowing());
        assertEquals("New stickers", ((TextView) banner.getContentView().findViewById(R.id.title)).getText().toString());
        assertEquals("Ten new packs", ((TextView) banner.getContentView().findViewById(R.id.description)).getText().toString());

        banner.getContentView().findViewById(R.id.banner_body).performClick();
        // Clicking the banner closes it, opens the sticker list for position "sticker", clears the
        // stored update promotion and leaves the exposure count at 0.
        assertFalse(banner.isShowing());
        assertEquals(StickerThemeListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.getLastUpdatePromotionData());
        assertEquals(0, prefs.getPromotionExposeCount());

        // the next start shows the popup once
        await(() -> prefs.getPrPopupActivated() ? true : null);
        // The flag awaited above, with false mapped to null so polling goes on, is what makes this
        // start open the popup.
        main();
        // Started intents are drained until the popup's one appears; others are dropped.
        Intent popup = await(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (VersionUpPromotionPopup.class.getName().equals(i.getComponent().getClassName())) return i;
            }
            return null;
        });
        // The flag is cleared once the popup is shown, so it shows only once.
        assertFalse(prefs.getPrPopupActivated());
        VersionUpPromotionPopup p = Robolectric.buildActivity(VersionUpPromotionPopup.class, popup).setup().get();
        // The popup's background must hold a loaded bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) p.findViewById(R.id.background)).getDrawable()).getBitmap());
        p.findViewById(R.id.confirmButton).performClick();
        assertTrue(p.isFinishing());
    }
}
