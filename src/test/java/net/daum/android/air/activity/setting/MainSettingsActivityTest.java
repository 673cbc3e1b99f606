package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.history.HistoryActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** I2: each row of the hub opens its screen; I11: the about row tells of a newer version. */
    @Test
    public void rowsOpenTheirScreens() {
        prefs.setNewVersion("99.0.0");
        MainSettingsActivity a = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        Class<?>[] screens = { HistoryActivity.class, AccountListActivity.class, TalkScreenSettingActivity.class,
                NotificationSettingActivity.class, FriendSettingActivity.class, SecuritySettingActivity.class };
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(7 + 1, list.getAdapter().getCount());
        SettingsItem about = (SettingsItem) list.getAdapter().getItem(7);
        assertEquals(a.getString(R.string.settings_about_need_update), about.getSelectedItemText());
        list.performItemClick(null, 7, 7);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** I12: an account with chats signed up again on a new install gets the recovery row, which brings the server's messages back. */
    @Test
    public void newInstallRecoversServerKeptMessages() throws Exception {
        String peerPn = "+8201077770001", myPn = "+8201077770002";
        java.util.HashMap<String, String> peer = TestAccounts.signUp(peerPn, "Peer");
        String peerCookie = AuthDao.login(peerPn, peer.get("pin"), null, null, null).get("Cookie");
        // the account chatted on its former phone
        String me = TestAccounts.signUp(myPn, "Me").get("pkKey");
        MessageDao.sendMsg(peerCookie, me + ":1", "kept", null, null, null, null, false);

        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber(null, myPn, null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode(myPn), "Me", null, null);
        assertTrue(auth.login());
        // the app comes to the front (here after the user left it: other tests ran it before) and refreshes its server data
        Robolectric.buildActivity(MainSettingsActivity.class).setup().pause().stop().restart().start().resume();
        waitFor(() -> prefs.getRecoveryMessageLastSeq() == 0);

        MainSettingsActivity a = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.settingsList);
        int last = list.getAdapter().getCount() - 1;
        assertEquals(a.getString(R.string.message_recovery_menu_title), ((SettingsItem) list.getAdapter().getItem(last)).getTitle());
        list.performItemClick(null, last, last);
        waitFor(() -> prefs.getRecoveryMessageLastSeq() == -1);

        assertEquals(-1, prefs.getRecoveryMessageLastSeq());
        List<AirMessage> kept = AirMessageDao.getInstance().selectByGid(peer.get("pkKey"));
        assertEquals("kept", kept.get(kept.size() - 1).getContent());
        Intent popup = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getString(R.string.message_recovery_popup_success), popup.getStringExtra("message_popup_message"));
    }
}
