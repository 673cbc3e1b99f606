/*
 * Checks that the friend-recommendation preference holds through the server. The test registers an
 * account, finds the recommendation row of FriendSettingActivity by its text, clicks it and waits
 * for the preference to turn false, then logs in again to see that the value sticks.
 * RecommendPeopleListActivity then offers a button to turn it back on. Clicking that button makes
 * the preference true again, which also holds after a fresh login.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.daum.android.air.application.TestWaits.await;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.addfriend.RecommendPeopleListActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

/** Turning friend recommendation off and on, kept by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FriendSettingTest {

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given text. The
     * loop condition also checks that the view is a ViewGroup, so a leaf that does not match
     * returns false at once.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void recommendationSettingIsKeptByTheServer() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01080000002", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01080000002");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());
        assertTrue(prefs.getAllowBuddyRecommend());

        FriendSettingActivity settings = Robolectric.buildActivity(FriendSettingActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsList);
        String title = settings.getString(R.string.settings_menu_allow_recommend_friends);
        // Each row is inflated through the adapter to find the one showing the title; every
        // matching row is clicked, with id 0.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), title)) list.performItemClick(null, i, 0);
        }
        await(() -> !prefs.getAllowBuddyRecommend());
        // The value is checked again after a fresh login, so it must survive whatever the login
        // brings back from the server.
        assertTrue(auth.login());
        assertFalse(prefs.getAllowBuddyRecommend());

        // The recommended list then only offers to turn it on again.
        RecommendPeopleListActivity people = Robolectric.buildActivity(RecommendPeopleListActivity.class).setup().get();
        TextView on = people.findViewById(R.id.empty_list_button);
        // With the feature off, the empty list's button is visible and labelled to turn it on.
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(people.getString(R.string.recommend_friend_function_on), on.getText().toString());
        on.performClick();
        await(prefs::getAllowBuddyRecommend);
        assertTrue(auth.login());
        assertTrue(prefs.getAllowBuddyRecommend());
    }
}
