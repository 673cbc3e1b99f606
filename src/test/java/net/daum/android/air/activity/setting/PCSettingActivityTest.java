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
import java.util.HashMap;
import java.util.stream.Collectors;

import net.daum.android.air.R;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnService;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;
import net.daum.android.air.application.TestChannels;

/** PC settings against the replacement server. */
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
    private static HashMap<String, String> bob;
    private static String bobCookie;

    /** Bob signs up on his phone; then this device's user. */
    private static void register() throws Exception {
        if (registered) return;
        registered = true;
        bob = TestAccounts.signUp("+8201077772002", "Bob");
        bobCookie = AuthDao.login("+8201077772002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, "+8201077772001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077772001"), "Me", null, null);
        assertTrue(auth.login());
    }

    /** The key got on this screen's button, as it shows it. */
    private static String shownKey(PCSettingActivity a) throws InterruptedException {
        a.findViewById(R.id.pc_login_auth_key_get_btn).performClick();
        waitFor(() -> a.findViewById(R.id.pc_login_auth_key_with_expire_time).getVisibility() == View.VISIBLE);
        return ((TextView) a.findViewById(R.id.pc_login_auth_key)).getText().toString();
    }

    /** The PC client's login with the user's number and the key got on this screen: the PC's session cookie. */
    private static String pcLogin(PCSettingActivity a) throws Exception {
        String key = shownKey(a);
        HttpURLConnection pc = (HttpURLConnection) new URL(WasServer.shared().getUrl() + "pcLogin.daum").openConnection();
        pc.setDoOutput(true);
        pc.getOutputStream().write(("pn=01077772001&authCode=" + key).getBytes(StandardCharsets.UTF_8));
        assertEquals("200 OK", pc.getHeaderField("X-AIR21-STATUS"));
        return pc.getHeaderField("Set-Cookie");
    }

    /** The PC status row's menu item with this id, confirmed. */
    private static void rowMenu(PCSettingActivity a, int id) {
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 2, 2);
        Intent menu = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", id));
        Intent confirm = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(confirm, Activity.RESULT_OK, new Intent());
    }

    /** What the server answers a request of the PC client's session. */
    private static String asPc(String pcCookie) throws Exception {
        HttpURLConnection again = (HttpURLConnection) new URL(WasServer.shared().getUrl() + "getLoginAuthCode.daum").openConnection();
        again.setRequestProperty("Cookie", pcCookie);
        return again.getHeaderField("X-AIR21-STATUS");
    }

    /** The PC login key is fetched and shown; the PC status comes from the server. */
    @Test
    public void showsAPcLoginKey() throws Exception {
        register();
        PCSettingActivity a = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        waitFor(() -> a.getString(R.string.status_not_use).equals(a.mItemArray.get(1).getSelectedItemText()));
        assertEquals(a.getString(R.string.status_not_use), a.mItemArray.get(1).getSelectedItemText());

        String key = shownKey(a);
        assertTrue(key, key.matches("\\d{6}"));
    }

    /** The PC-login notice is saved on the server and read back on the next login. */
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
     * A PC that logs in with the shown key is reported over the push channel; the remote logout ends its session and
     * the phone hears of it. The PC's last login then shows until the reset from the row's menu forgets it (and ends the
     * session of a PC logged in again).
     */
    @Test
    public void remoteLogoutEndsThePcSession() throws Exception {
        register();
        TestChannels.trustServer();
        Robolectric.buildService(DaumOnService.class, new Intent("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED")).create().startCommand(0, 1);
        waitFor(() -> AirApplication.getInstance().getDaumOnConnectionStatus() == 1);
        PCSettingActivity a = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        String pcCookie = pcLogin(a);
        waitFor(() -> AirApplication.getInstance().isPcClientLoggedIn());
        assertEquals(a.getString(R.string.status_login_ing), a.mItemArray.get(1).getSelectedItemText());

        // A message of Bob's that the PC deletes goes from the phone at its fetch; the PC doesn't get its deletion back
        for (String text : new String[] { "keep", "drop" }) {
            MessageDao.sendMsg(bobCookie, prefs.getPkKey() + ":" + text.hashCode(), text, null, null, null, null, false);
        }
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        waitFor(() -> AirMessageDao.getInstance().selectByGid(bob.get("pkKey")).size() == 2);
        long seq = MessageDao.getMessagesBySeq(pcCookie, 0L, 0L, null, false, 0, 0).getMessageList().stream()
                .filter(m -> "drop".equals(m.getContent())).findFirst().get().getSeq();
        MessageDao.deleteMessages(pcCookie, String.valueOf(seq));
        assertTrue(MessageDao.getMessagesBySeq(pcCookie, 0L, 0L, null, false, 0, 0).getMultiSyncList().isEmpty());
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
        waitFor(() -> AirMessageDao.getInstance().selectByGid(bob.get("pkKey")).size() == 1);
        assertEquals("[keep]", AirMessageDao.getInstance().selectByGid(bob.get("pkKey")).stream()
                .map(m -> m.getContent()).collect(Collectors.toList()).toString());

        long heard = statusBroadcasts();
        rowMenu(a, 0);
        // the phone hears of the logout, then the screen refreshes its status from the server
        waitFor(() -> statusBroadcasts() > heard);
        String lastLogin = a.getString(R.string.last_login_with_datetime, "\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d");
        waitFor(() -> a.mItemArray.get(1).getSelectedItemText().matches(lastLogin));
        assertFalse(AirApplication.getInstance().isPcClientLoggedIn());
        assertTrue(a.mItemArray.get(1).getSelectedItemText(), a.mItemArray.get(1).getSelectedItemText().matches(lastLogin));
        assertEquals("403 Daum Login Fail", asPc(pcCookie));

        // the PC logs in again (with a key from the screen opened again), and the reset ends that session too
        PCSettingActivity b = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        String again = pcLogin(b);
        waitFor(() -> AirApplication.getInstance().isPcClientLoggedIn());
        rowMenu(b, 1);
        waitFor(() -> !AirApplication.getInstance().isPcClientLoggedIn()
                && b.getString(R.string.status_not_use).equals(b.mItemArray.get(1).getSelectedItemText()));
        assertFalse(AirApplication.getInstance().isPcClientLoggedIn());
        assertEquals("403 Daum Login Fail", asPc(again));
        // the server forgot the PC: the screen opened again shows it as not used
        PCSettingActivity c = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        waitFor(() -> !c.getString(R.string.status_refreshing).equals(c.mItemArray.get(1).getSelectedItemText()));
        assertEquals(c.getString(R.string.status_not_use), c.mItemArray.get(1).getSelectedItemText());
    }
}
