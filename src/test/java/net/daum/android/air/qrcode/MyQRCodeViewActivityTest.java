/*
 * Checks my QR code screen and provides static helpers that QRCodeFriendActivityTest imports.
 * signUp registers and logs in on this device and returns the new pkKey. showMyQRCode opens the
 * screen, waits for the image, and returns a copy of the cached file. decode reads a PNG through
 * QRCodeProcessDecode. The test decodes the first code, confirms a refresh, and waits until the
 * cached file decodes differently.
 */
package net.daum.android.air.qrcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.FileUtils;
import net.daum.mf.code.CodeClientResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** My QR code is fetched from the server, shown, cached in a file and refreshed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQRCodeViewActivityTest {

    /**
     * Idles the main looper and sleeps 20 ms up to 1500 times, about 30 s. The final assert turns
     * a timeout into a test failure.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs up on this device and logs in, as the registration screens and MainActivity do; returns the pkKey. */
    static String signUp(String pn, String name) throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", pn, null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode(pn);
        auth.registMyPeople(key, name, null, null);
        // pkKey is only read after a successful login, so a failed login stops the test here.
        assertTrue(auth.login());
        return AirPreferenceManager.getInstance().getPkKey();
    }

    /** Opens my QR code screen, waits for the code and returns a copy of the cached image. */
    static File showMyQRCode() throws Exception {
        // The image is loaded asynchronously, so the screen is only usable once its ImageView
        // holds a drawable.
        MyQRCodeViewActivity screen = Robolectric.buildActivity(MyQRCodeViewActivity.class).setup().get();
        ImageView code = screen.findViewById(R.id.my_qrcode_view);
        waitFor(() -> code.getDrawable() != null);
        File copy = File.createTempFile("myqr", ".png");
        // The cached file is copied because a later refresh overwrites it, while the copy keeps
        // the older code.
        Files.copy(new File(FileUtils.getMyQRCodePhotoFilePath()).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    static String decode(File png) {
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals.
        String[] text = new String[1];
        new QRCodeProcessDecode(new QRCodeProcessDecode.ProcessDecodeListener() {
            public void onFinishDecodingGalleryImage(CodeClientResult result) {
                // Only the gallery-image success callback records data. The other callbacks leave
                // it unset, and decode then returns null.
                text[0] = result.getData();
            }

            public void onFinishDecoding(CodeClientResult result) {
            }

            public void onFailDecodingGalleryImage() {
            }

            public void onFailDecoding() {
            }
        }).decode(RuntimeEnvironment.getApplication(), Uri.fromFile(png));
        return text[0];
    }

    @Test
    public void myQRCodeIsShownAndRefreshed() throws Exception {
        signUp("01066660001", "Alice");
        String first = decode(showMyQRCode());
        // The decoded text is passed as the assert message, so a failure shows what was read.
        assertTrue(first, first.contains("?k="));

        MyQRCodeViewActivity screen = Robolectric.buildActivity(MyQRCodeViewActivity.class).setup().get();
        // Refresh first starts a confirmation screen for result, and nothing is regenerated until
        // that result comes back.
        screen.findViewById(R.id.btn_refresh_qrcode).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        // Feeding RESULT_OK back confirms the refresh.
        shadow.receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // The wait ends once the newly cached image decodes to text different from the first code.
        waitFor(() -> !first.equals(decode(new File(FileUtils.getMyQRCodePhotoFilePath()))));
    }
}
