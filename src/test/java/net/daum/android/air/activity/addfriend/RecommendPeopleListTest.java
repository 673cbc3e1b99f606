/*
 * Checks that adding the one person the test server recommends makes them a local friend and
 * empties the server's recommendations. Its package-level helpers, bobHasAliceInHisContacts and
 * await, are shared with the edit-list test. Both helpers drive the main looper, so the activities
 * under test can finish their background loads.
 */
package net.daum.android.air.activity.addfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Recommended people, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RecommendPeopleListTest {

    /** Alice registers through AirAuthManager; Bob, who has her number, signs up; Alice logs in again. Returns Bob's pkKey. */
    static String bobHasAliceInHisContacts(String alicePn, String bobPn) throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        // Alice's auth number must be requested before she registers; the test server then hands
        // back the code it issued, for registMyPeople.
        auth.requestAuthNumber("+82", alicePn, null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode(alicePn);
        auth.registMyPeople(key, "Alice", null, null);
        // Bob signs up directly through the test accounts, then logs in over the API to get his
        // session cookie.
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        String bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        // Passes Alice's number and name to the server, in number:name form, from Bob's session.
        UserDao.getBuddyStatus(bobCookie, alicePn + ":Alice", null, false, false, false, null);
        // Alice logs in again only after Bob's call, and the helper asserts that the login
        // succeeded.
        assertTrue(auth.login());
        return bob.get("pkKey");
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Up to 600 tries, 50 ms apart, about 30 seconds. Each try runs pending main-looper work,
        // then sleeps so that background threads can move on.
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The closing check asserts, so a timeout fails the test instead of passing silently.
        assertTrue(done.call());
    }

    @Test
    public void recommendedPersonIsAddedAndLeavesTheList() throws Exception {
        String bobKey = bobHasAliceInHisContacts("01050000002", "+8201050000001");
        // the main screen keeps the recommendation cache in step while the app runs
        AirApplication.getInstance().registerReceiver(new RecommendListBroadCastReciever(),
                new IntentFilter("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST"));

        RecommendPeopleListActivity activity = Robolectric.buildActivity(RecommendPeopleListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.baseList);
        await(() -> list.getAdapter() != null);
        // Bob is the single recommended person, and his row shows his name.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.usernameTextView)).getText().toString());

        row.findViewById(R.id.button).performClick();
        // After the add click, waits for Bob's row to leave the list.
        await(() -> list.getAdapter().getCount() == 0);
        // Bob's local row now exists with user type 0.
        assertEquals(0, AirUserDao.getInstance().selectByPkKey(bobKey).getUserType());
        ArrayList<AirRecommendUser> left = new ArrayList<>();
        // Reading the server's list again shows that Bob is no longer recommended.
        assertTrue(UserDao.getRecommendFriendsList(AirPreferenceManager.getInstance().getCookie(), left));
        assertTrue(left.isEmpty());
    }
}
