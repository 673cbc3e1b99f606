/*
 * Signs up a peer with TestAccounts and a user through AirAuthManager, then blocks the peer on the
 * server with UserDao.setMsgBlock. It then opens the blocked-friends screen and checks that its
 * list, the block table and the user table all hold the peer.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

@RunWith(RobolectricTestRunner.class)
public class BlockFriendsListActivityTest {

    /** Blocked friends: the list comes from the server and is kept in the block and user tables. */
    @Test
    public void listsTheUsersBlockedOnTheServer() throws Exception {
        String peerPn = "+8201077773001";
        HashMap<String, String> peer = TestAccounts.signUp(peerPn, "Blocked Bob");
        AirAuthManager auth = AirAuthManager.getInstance();
        // Here the number is passed whole with "+82", and the country code and device id are null.
        auth.requestAuthNumber(null, "+8201077773002", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201077773002"), "Me", null, null);
        assertTrue(auth.login());
        // setMsgBlock must return 0 for the peer's pkKey.
        assertEquals(0, UserDao.setMsgBlock(AirPreferenceManager.getInstance().getCookie(), peer.get("pkKey"), null, true, false));

        BlockFriendsListActivity a = Robolectric.buildActivity(BlockFriendsListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.friendsList);
        // The adapter appears only once the list has loaded, so it is polled: up to 600 rounds of
        // 50 ms, about 30 seconds, idling the main looper each time.
        for (int i = 0; i < 600 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Blocked Bob", ((AirUser) list.getAdapter().getItem(0)).getName());
        assertNotNull(AirBlockDao.getInstance().select(peer.get("pkKey")));
        assertEquals(1, AirUserDao.getInstance().selectByPkKey(peer.get("pkKey")).getUserType());
    }
}
