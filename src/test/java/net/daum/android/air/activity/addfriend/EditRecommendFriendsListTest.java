/*
 * Checks, against the test server, what happens when a person is deleted on the edit screen of the
 * recommended-people list. Afterwards the server no longer recommends them, and no local user row
 * holds them. The test links Bob's contacts to Alice and opens the people list. It follows the
 * settings button to the edit screen, deletes the first row, and answers the confirmation screen
 * that the delete starts.
 */
package net.daum.android.air.activity.addfriend;

import static net.daum.android.air.activity.addfriend.RecommendPeopleListTest.await;
import static net.daum.android.air.activity.addfriend.RecommendPeopleListTest.bobHasAliceInHisContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Hiding recommended people, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class EditRecommendFriendsListTest {

    @Test
    public void hiddenPersonIsNoLongerRecommended() throws Exception {
        String bobKey = bobHasAliceInHisContacts("01060000002", "+8201060000001");
        RecommendPeopleListActivity people = Robolectric.buildActivity(RecommendPeopleListActivity.class).setup().get();
        // Waits until the people list has its adapter, meaning the recommendations have loaded,
        // before pressing settings.
        await(() -> ((ListView) people.findViewById(R.id.baseList)).getAdapter() != null);
        people.findViewById(R.id.setting_button).performClick();

        // The edit screen is built from the intent that the settings click started.
        EditRecommendFriendsListActivity edit = Robolectric.buildActivity(EditRecommendFriendsListActivity.class,
                shadowOf(people).getNextStartedActivity()).setup().get();
        ListView list = edit.findViewById(R.id.baseList);
        View row = list.getAdapter().getView(0, null, list);
        TextView delete = row.findViewById(R.id.button);
        assertEquals(edit.getString(R.string.button_delete), delete.getText().toString());
        delete.performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(edit).getNextStartedActivityForResult();
        // The delete click starts its confirmation for a result with request code 702.
        assertEquals(702, confirm.requestCode);
        // Answers the confirmation with OK and passes back the inviteKey it was started with, as a
        // confirming screen would.
        shadowOf(edit).receiveResult(confirm.intent, Activity.RESULT_OK,
                new Intent().putExtra("inviteKey", confirm.intent.getStringExtra("inviteKey")));
        // Waits for the edit screen to finish after the confirmed delete.
        await(edit::isFinishing);

        ArrayList<AirRecommendUser> left = new ArrayList<>();
        // Reads Alice's recommendations straight from the server. True means the call succeeded,
        // and an empty list means Bob is no longer recommended.
        assertTrue(UserDao.getRecommendFriendsList(AirPreferenceManager.getInstance().getCookie(), left));
        assertTrue(left.isEmpty());
        // Bob also has no row in the local user table.
        assertNull(AirUserDao.getInstance().selectByPkKey(bobKey));
    }
}
