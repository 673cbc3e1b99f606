/*
 * Tests finding a user by portal ID on FindUserByIdActivity, sending a friend request from
 * RequestFriendByIdActivity, and the popups shown for a blank, unknown or already-added ID and for
 * found user info without an inviteKey. setUp runs once per class, guarded by bobKey, and each
 * test calls it first, so all tests share Bob's account and Alice's login on this device. search
 * types an ID, taps search and returns the intent of whatever the screen starts next. Popups
 * arrive as intents whose "message_popup_message" extra holds the text. findsAUserByIdAndAddsThem
 * leaves Bob as Alice's friend, which its last search relies on.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Finding a user by portal ID and adding them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FindUserByIdTest {
    /**
     * A non-null bobKey is what makes setUp return early; aliceCookie is the login cookie used for
     * direct server queries.
     */
    private static String bobKey, aliceCookie;

    /** Once per class: Bob signs up and links the portal ID "bobid"; Alice registers through AirAuthManager. */
    private static void setUp() throws Exception {
        if (bobKey != null) return;
        String bobPn = "+8201030000001";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        // Bob logs in, links the portal ID "bobid" with password "secret", and mapping that ID and
        // password must return 0 as its first value, so a later search has an ID to find.
        AuthDao.login(bobPn, bob.get("pin"), null, null, null);
        AuthDao.registDaum(bobPn, "bobid", "secret", "Bob");
        assertEquals(0, AuthDao.mappingDaumId("bobid", "secret").first.intValue());

        // Alice registers and logs in through AirAuthManager, reading her auth code for
        // 01030000002 from WasServer.
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01030000002", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01030000002");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());
        aliceCookie = AirPreferenceManager.getInstance().getCookie();
    }

    /** Types the ID, taps search and waits for the next screen or popup. */
    private static Intent search(FindUserByIdActivity activity, String id) throws Exception {
        // Dropping earlier starts means the wait below can only be satisfied by the start this
        // search causes.
        shadowOf(activity).clearNextStartedActivities();
        ((ClearableEditText) activity.findViewById(R.id.daumIdEdit)).setText(id);
        activity.findViewById(R.id.search).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The answer to a search is waited for, not read at once; peek leaves the intent queued so
        // the next line can take it.
        await(() -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    @Test
    public void findsAUserByIdAndAddsThem() throws Exception {
        setUp();
        FindUserByIdActivity find = Robolectric.buildActivity(FindUserByIdActivity.class).setup().get();
        Intent found = search(find, "bobid");
        assertEquals(RequestFriendByIdActivity.class.getName(), found.getComponent().getClassName());
        shadowOf(find).getNextStartedActivityForResult(); // the same start, also kept for its result

        // The request screen is built from the exact intent the search produced, so its extras
        // decide the ID and name it shows.
        RequestFriendByIdActivity request = Robolectric.buildActivity(RequestFriendByIdActivity.class, found).setup().get();
        assertEquals("bobid", ((TextView) request.findViewById(R.id.daumId)).getText().toString());
        assertEquals("Bob", ((TextView) request.findViewById(R.id.name)).getText().toString());
        // Tapping request sends the friend request; success shows up as a popup started for result
        // with the add-complete message.
        request.findViewById(R.id.request).performClick();
        await(() -> shadowOf(request).peekNextStartedActivityForResult() != null);
        Intent done = shadowOf(request).getNextStartedActivityForResult().intent;
        assertEquals(request.getString(R.string.message_add_buddy_complete), done.getStringExtra("message_popup_message"));
        // After the add Bob is in the local table with user type 0, and he is first in Alice's
        // friend list on the server.
        assertEquals(0, AirUserDao.getInstance().selectByPkKey(bobKey).getUserType());
        @SuppressWarnings("unchecked")
        ArrayList<AirUser> friends = (ArrayList<AirUser>) UserDao.getBuddyStatus(aliceCookie, null, null, false, true, false, null).get("status");
        assertEquals(bobKey, friends.get(0).getPkKey());

        // Dismissing the popup with RESULT_OK makes the request screen finish and pass RESULT_OK
        // on to its caller.
        shadowOf(request).receiveResult(done, Activity.RESULT_OK, null);
        assertTrue(request.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(request).getResultCode());

        // Searching again tells that he is a friend already.
        Intent again = search(Robolectric.buildActivity(FindUserByIdActivity.class).setup().get(), "bobid");
        // A second search for the same ID on a new screen now gets the already-a-friend popup
        // instead of the request screen.
        assertEquals(find.getString(R.string.error_message_my_already_buddy), again.getStringExtra("message_popup_message"));
    }

    @Test
    public void closesForAFoundUserWithoutAnInviteKey() throws Exception {
        setUp();
        // As FindUserByIdActivity opens it, but the found user's info lacks the inviteKey a request needs.
        Intent found = new Intent(RuntimeEnvironment.getApplication(), RequestFriendByIdActivity.class)
                .putExtra("daumid", "bobid").putExtra("userInfo", "{\"name\":\"Bob\",\"userStatus\":\"\",\"photo\":\"\"}");
        // The userInfo JSON has name, userStatus and photo but no inviteKey, and the screen is
        // already finishing by the end of setup().
        assertTrue(Robolectric.buildActivity(RequestFriendByIdActivity.class, found).setup().get().isFinishing());
    }

    @Test
    public void refusesAnEmptyOrUnknownId() throws Exception {
        setUp();
        FindUserByIdActivity find = Robolectric.buildActivity(FindUserByIdActivity.class).setup().get();
        // An ID of two spaces gets the same message as an empty field.
        assertEquals(find.getString(R.string.error_message_daumid_insert), search(find, "  ").getStringExtra("message_popup_message"));
        // Both searches reuse one activity; search clears the started queue first, so each call
        // reads only its own popup.
        assertEquals(find.getString(R.string.error_message_no_user), search(find, "nobody").getStringExtra("message_popup_message"));
    }
}
