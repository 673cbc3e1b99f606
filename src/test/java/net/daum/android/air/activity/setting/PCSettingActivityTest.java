package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.push.daumon.DaumOnService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestChannels;

/** I14: PC settings against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PCSettingActivityTest {
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long statusBroadcasts() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()).stream()
                .filter(i -> "net.daum.air.PC_CLIENT_LOGIN_STATUS".equals(i.getAction())).count();
    }

    private static boolean registered;

    private static void register() throws Exception {
        if (registered) return;
        registered = true;
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077772001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077772001"), "Me", null, null);
        assertTrue(auth.login());
    }

    /** I14: the PC login key is fetched and shown; the PC status comes from the server. */
    @Test
    public void showsAPcLoginKey() throws Exception {
        register();
        PCSettingActivity a = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        waitFor(() -> a.getString(R.string.status_not_use).equals(a.mItemArray.get(1).getSelectedItemText()));
        assertEquals(a.getString(R.string.status_not_use), a.mItemArray.get(1).getSelectedItemText());

        a.findViewById(R.id.pc_login_auth_key_get_btn).performClick();
        waitFor(() -> a.findViewById(R.id.pc_login_auth_key_with_expire_time).getVisibility() == View.VISIBLE);
        String key = ((TextView) a.findViewById(R.id.pc_login_auth_key)).getText().toString();
        assertTrue(key, key.matches("\\d{6}"));
    }

    /** I14: the PC-login notice is saved on the server and read back on the next login. */
    @Test
    public void pcLoginNoticeIsKeptByTheServer() throws Exception {
        register();
        PCSettingActivity pc = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        boolean notice = prefs.getNotificationForPcLogin();
        ((ListView) pc.findViewById(R.id.settingsList)).performItemClick(null, 1, 1);
        waitFor(() -> prefs.getNotificationForPcLogin() != notice);

        prefs.setNotificationForPcLogin(notice);
        assertTrue(AirAuthManager.getInstance().login());
        assertEquals(!notice, prefs.getNotificationForPcLogin());
    }

    /**
     * I14: a PC that logs in with the shown key is reported over the push channel; the remote logout ends its session and
     * the phone hears of it. The PC's last login then shows until the reset from the row's menu forgets it.
     */
    @Test
    public void remoteLogoutEndsThePcSession() throws Exception {
        register();
        TestChannels.trustServer();
        Robolectric.buildService(DaumOnService.class, new Intent("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED")).create().startCommand(0, 1);
        waitFor(() -> AirApplication.getInstance().getDaumOnConnectionStatus() == 1);
        PCSettingActivity a = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        a.findViewById(R.id.pc_login_auth_key_get_btn).performClick();
        waitFor(() -> a.findViewById(R.id.pc_login_auth_key_with_expire_time).getVisibility() == View.VISIBLE);
        String key = ((TextView) a.findViewById(R.id.pc_login_auth_key)).getText().toString();

        // the PC client logs in with the user's number and that key
        HttpURLConnection pc = (HttpURLConnection) new URL(WasServer.shared().getUrl() + "pcLogin.daum").openConnection();
        pc.setDoOutput(true);
        pc.getOutputStream().write(("pn=01077772001&authCode=" + key).getBytes(StandardCharsets.UTF_8));
        assertEquals("200 OK", pc.getHeaderField("X-AIR21-STATUS"));
        String pcCookie = pc.getHeaderField("Set-Cookie");
        waitFor(() -> AirApplication.getInstance().isPcClientLoggedIn());
        assertEquals(a.getString(R.string.status_login_ing), a.mItemArray.get(1).getSelectedItemText());

        long heard = statusBroadcasts();
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        Intent menu = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 0));
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        // the phone hears of the logout, then the screen refreshes its status from the server
        waitFor(() -> statusBroadcasts() > heard);
        String lastLogin = a.getString(R.string.last_login_with_datetime, "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d");
        waitFor(() -> a.mItemArray.get(1).getSelectedItemText().matches(lastLogin));
        assertFalse(AirApplication.getInstance().isPcClientLoggedIn());
        assertTrue(a.mItemArray.get(1).getSelectedItemText(), a.mItemArray.get(1).getSelectedItemText().matches(lastLogin));
        HttpURLConnection again = (HttpURLConnection) new URL(WasServer.shared().getUrl() + "getLoginAuthCode.daum").openConnection();
        again.setRequestProperty("Cookie", pcCookie);
        assertEquals("403 Daum Login Fail", again.getHeaderField("X-AIR21-STATUS"));

        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        menu = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 1));
        confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        waitFor(() -> a.getString(R.string.status_not_use).equals(a.mItemArray.get(1).getSelectedItemText()));
        // the server forgot the PC: the screen opened again shows it as not used
        PCSettingActivity b = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        waitFor(() -> !b.getString(R.string.status_refreshing).equals(b.mItemArray.get(1).getSelectedItemText()));
        assertEquals(b.getString(R.string.status_not_use), b.mItemArray.get(1).getSelectedItemText());
    }
}
