/*
 * Signs a user up and logs in through AirAuthManager against the shared test server, then marks
 * the launcher shortcut as not installed. It starts MainActivity, which must open a MessagePopup
 * for request code 64. The test presses the popup's left button and hands the popup's result back
 * to MainActivity. It then finds the INSTALL_SHORTCUT broadcast, whose name must be the app name
 * and whose target must resolve to SplashActivity.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;

/** The first start after an install or update offers the app's home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutTest {

    @Test
    public void acceptedPromptInstallsTheLauncherShortcut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01066660000", null, auth.getDeviceId(), false, false);
        // The auth code is looked up on the test server for the number requested on the line
        // above, so the request has to come first.
        auth.registMyPeople(WasServer.shared().authCode("01066660000"), "Alice", null, null);
        auth.login();
        // as a phone before Android 3.0 has it: its launcher adds no icon by itself (later ones default to true)
        AirPreferenceManager.getInstance().setHomeLauncherShortcutInstalled(false);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt must be the first activity MainActivity starts for a result once it is set
        // up.
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(64, prompt.requestCode);
        MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, prompt.intent).setup().get();
        popup.findViewById(R.id.messagePopup_leftButton).performClick();
        // The popup's own result code and intent are passed back as they are, so MainActivity sees
        // exactly what the left button produced.
        shadowOf(main).receiveResult(prompt.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        // Takes the first broadcast with the launcher's install action; get() throws if none was
        // sent.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals(app.getString(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
        // The target must resolve to a real activity of this app, not only name the class.
        assertNotNull(app.getPackageManager().resolveActivity(target, 0));
    }
}
