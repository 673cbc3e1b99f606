package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** I14 (PC settings) and I5 (friend settings): switches the server keeps, read back on the next login. */
@RunWith(RobolectricTestRunner.class)
public class PCSettingActivityTest {
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean registered;

    private static void register() throws Exception {
        if (registered) return;
        registered = true;
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.registMyPeople(auth.requestAuthNumber(null, "+8201077772001", null, null, false, false).get("authSkip"), "Me", null, null);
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

    /** I14 / I5: PC-login notice and friend recommendation are saved on the server. */
    @Test
    public void switchesAreKeptByTheServer() throws Exception {
        register();
        PCSettingActivity pc = Robolectric.buildActivity(PCSettingActivity.class).setup().get();
        boolean notice = prefs.getNotificationForPcLogin();
        ((ListView) pc.findViewById(R.id.settingsList)).performItemClick(null, 1, 1);
        waitFor(() -> prefs.getNotificationForPcLogin() != notice);

        FriendSettingActivity friends = Robolectric.buildActivity(FriendSettingActivity.class).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.settingsList);
        boolean recommend = prefs.getAllowBuddyRecommend();
        int row = friends.mItemArray.size() - 2;
        list.performItemClick(null, row, row);
        waitFor(() -> prefs.getAllowBuddyRecommend() != recommend);

        prefs.setNotificationForPcLogin(notice);
        prefs.setAllowBuddyRecommend(recommend);
        assertTrue(AirAuthManager.getInstance().login());
        assertEquals(!notice, prefs.getNotificationForPcLogin());
        assertEquals(!recommend, prefs.getAllowBuddyRecommend());

        list.performItemClick(null, row + 1, row + 1);
        assertEquals(BlockFriendsListActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
    }
}
