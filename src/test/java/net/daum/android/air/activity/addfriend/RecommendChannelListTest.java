/*
 * Checks what happens when Alice follows the single channel the test server recommends. The
 * channel is stored locally as a channel buddy, the server's channel recommendations become empty,
 * and no message is sent. Alice registers and logs in through AirAuthManager before the screen
 * opens.
 */
package net.daum.android.air.activity.addfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

/** Following a channel the server recommends (add-friend tab, channels). */
@RunWith(RobolectricTestRunner.class)
public class RecommendChannelListTest {

    @Test
    public void recommendedChannelIsFollowed() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        // An auth number must be requested before registration; the test server exposes the code
        // it issued so that registMyPeople can use it.
        auth.requestAuthNumber("+82", "01033000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01033000001"), "Alice", null, null);
        assertTrue(auth.login());

        RecommendChannelListActivity activity = Robolectric.buildActivity(RecommendChannelListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.baseList);
        // Polls for up to 600 rounds of 50 ms, about 30 seconds. Each round runs the main looper's
        // queued work so the load can set the adapter.
        for (int i = 0; i < 600 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one recommended channel is shown, and its row names it.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Daily News", ((TextView) row.findViewById(R.id.usernameTextView)).getText().toString());

        row.findViewById(R.id.button).performClick();
        AirUser channel = null;
        // The same poll, now waiting for the channel's row to appear in the local user table after
        // the follow click.
        for (int i = 0; i < 600 && channel == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            channel = AirUserDao.getInstance().selectByPkKey("CU_01300001001");
        }
        assertEquals(2, channel.getBuddyType());
        assertTrue(channel.isChannel());
        ArrayList<AirRecommendUser> left = new ArrayList<>();
        // Reading the list from the server again shows that the followed channel is no longer
        // recommended.
        assertTrue(UserDao.getRecommendChannelList(AirPreferenceManager.getInstance().getCookie(), left));
        assertTrue(left.isEmpty());
        // following a channel sends it no friend request
        assertTrue(MessageDao.getMessagesBySeq(AirPreferenceManager.getInstance().getCookie(), 0L, 0L, null, false, 0, 0).getSentMessageList().isEmpty());
    }
}
