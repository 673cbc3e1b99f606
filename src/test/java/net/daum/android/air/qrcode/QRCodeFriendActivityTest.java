package net.daum.android.air.qrcode;

import static net.daum.android.air.qrcode.MyQRCodeViewActivityTest.showMyQRCode;
import static net.daum.android.air.qrcode.MyQRCodeViewActivityTest.signUp;
import static net.daum.android.air.qrcode.MyQRCodeViewActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.RequestFriendByIdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** E2: a friend's QR code read from a picture through the app's decoder opens the friend request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeFriendActivityTest {

    @Test
    public void friendsQRCodeFromAPictureOpensTheFriendRequest() throws Exception {
        String bob = signUp("01066660002", "Bob");
        File bobsCode = showMyQRCode();
        String alice = signUp("01066660003", "Alice");
        assertNotEquals(bob, alice);

        // granted at install (target SDK 16)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeFriendActivity scanner = Robolectric.buildActivity(QRCodeFriendActivity.class).setup().get();
        scanner.findViewById(R.id.button1Layout).performClick();
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bobsCode)));

        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(RequestFriendByIdActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(bob, request.intent.getStringExtra("pkKey"));
        assertEquals("Bob", request.intent.getStringExtra("name"));
    }
}
