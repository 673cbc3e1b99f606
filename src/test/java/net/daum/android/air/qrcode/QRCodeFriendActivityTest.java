/*
 * Reads QR codes from pictures through QRCodeFriendActivity on one device. A first account's code
 * is captured with showMyQRCode, then a second account signs up and scans it. The scanner's button
 * starts an ACTION_PICK for result, and the test feeds back the captured file's Uri. A live code
 * should lead to RequestFriendByIdActivity carrying the owner's pkKey and name. A code that was
 * replaced by a refresh should lead to a MessagePopup with the decode-error text. Both waits use
 * the shared waitFor, because the lookup after decoding finishes asynchronously.
 */
package net.daum.android.air.qrcode;

import static net.daum.android.air.qrcode.MyQRCodeViewActivityTest.decode;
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
import android.widget.TextView;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.RequestFriendByIdActivity;
import net.daum.android.air.common.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A friend's QR code read from a picture through the app's decoder opens the friend request; a refreshed one doesn't. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeFriendActivityTest {

    @Test
    public void friendsQRCodeFromAPictureOpensTheFriendRequest() throws Exception {
        String bob = signUp("01066660002", "Bob");
        File bobsCode = showMyQRCode();
        String alice = signUp("01066660003", "Alice");
        // Two sign-ups on the same device give two different pkKeys, so Alice really is scanning
        // someone else's code.
        assertNotEquals(bob, alice);

        // granted at install (target SDK 16)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeFriendActivity scanner = Robolectric.buildActivity(QRCodeFriendActivity.class).setup().get();
        scanner.findViewById(R.id.button1Layout).performClick();
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked picture is Bob's cached code, copied before Alice signed up.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bobsCode)));

        // peek does not consume the entry, so the next line can still take it.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(RequestFriendByIdActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request carries Bob's pkKey and his name as he signed up.
        assertEquals(bob, request.intent.getStringExtra("pkKey"));
        assertEquals("Bob", request.intent.getStringExtra("name"));
    }

    @Test
    public void refreshedQRCodeFromAPictureIsReportedUnknown() throws Exception {
        signUp("01066660004", "Carol");
        File old = showMyQRCode();
        MyQRCodeViewActivity mine = Robolectric.buildActivity(MyQRCodeViewActivity.class).setup().get();
        mine.findViewById(R.id.btn_refresh_qrcode).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(mine).getNextStartedActivityForResult();
        shadowOf(mine).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // The wait ends once the cached file decodes differently from the saved copy, so old now
        // holds a code that is no longer current.
        waitFor(() -> !decode(old).equals(decode(new File(FileUtils.getMyQRCodePhotoFilePath()))));
        signUp("01066660005", "Dave");

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeFriendActivity scanner = Robolectric.buildActivity(QRCodeFriendActivity.class).setup().get();
        scanner.findViewById(R.id.button1Layout).performClick();
        ShadowActivity shadow = shadowOf(scanner);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The pick also appears in the plain started-activity queue, and it is taken from there
        // too so the wait below does not see it.
        assertEquals(pick.intent, shadow.getNextStartedActivity());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(old)));

        // The wait ends when any activity starts, and the next lines expect it to be the error
        // popup.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent popup = shadow.getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(scanner.getString(R.string.error_qrcode_decode_noti), popup.getStringExtra("message_popup_message"));
        // an unreadable picture gives the same popup; this one came after the code's key was looked up on the server
        TextView busy = ShadowDialog.getLatestDialog().findViewById(R.id.progressPopup_message);
        assertEquals(scanner.getString(R.string.qrcode_loading_message), busy.getText().toString());
    }
}
