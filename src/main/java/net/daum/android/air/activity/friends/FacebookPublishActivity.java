/*
 * The friend list's check marks decide who gets tagged, and the selection box mirrors them both
 * ways: checking a row adds a button, and removing a button unchecks its row. Friends load
 * asynchronously after the views are wired, so the list starts empty. Tapping the button builds
 * the message and tag ids from the current checks and posts them. The screen stays busy until the
 * reply, then shows a toast, sets its result and finishes.
 */
package net.daum.android.air.activity.friends;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.facebook.widget.AirFacebookFriendSelectionBox;
import net.daum.android.air.activity.friends.facebook.widget.GraphObjectAdapter;
import net.daum.android.air.business.AirToastManager;

/**
 * Posts the invite message to the user's Facebook feed, tagging the friends picked from the list.
 * Result: RESULT_OK when posted, RESULT_FIRST_USER when the post failed.
 */
public class FacebookPublishActivity extends BaseActivity {

    private AirFacebookFriendSelectionBox mSelectionBox;
    private ListView mFriendList;
    private GraphObjectAdapter mAdapter;
    private EditText mMessageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_publish);

        mMessageEdit = (EditText) findViewById(android.R.id.edit);
        // The invite text is only a starting value; publish sends whatever the field holds at the
        // tap.
        mMessageEdit.setText(R.string.facebook_invite_message);

        mSelectionBox = (AirFacebookFriendSelectionBox) findViewById(android.R.id.custom);
        // Pictures downloaded for the box's buttons arrive here and are handed back to the box by
        // user id.
        mSelectionBox.setImageFetcher(new GraphObjectAdapter.ImageFetcher(new GraphObjectAdapter.ImageFetcher.Listener() {
            @Override
            public void onImageFetched(String userId, Bitmap bitmap) {
                mSelectionBox.processDownloadedImage(userId, bitmap);
            }
        }));
        mSelectionBox.setRemoveObserver(new AirFacebookFriendSelectionBox.RemoveObserver() {
            @Override
            public void onRemove(GraphUser user) {
                // A negative position means the user is not in the adapter, so no row is
                // unchecked.
                int position = mAdapter.getPosition(user);
                if (position >= 0) {
                    mFriendList.setItemChecked(position, false);
                }
            }
        });

        mAdapter = new GraphObjectAdapter(this);
        mFriendList = (ListView) findViewById(android.R.id.list);
        mFriendList.setAdapter(mAdapter);
        mFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView has already toggled the row when this runs, so the checked state read
                // here is the new one.
                if (mFriendList.isItemChecked(position)) {
                    mSelectionBox.addButton(mAdapter.getItem(position), true);
                } else {
                    mSelectionBox.removeButton(mAdapter.getItem(position));
                }
            }
        });

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                // A null list means the request failed; the list then stays empty and the user
                // sees a network error toast.
                if (users != null) {
                    mAdapter.addAll(users);
                } else {
                    AirToastManager.showToastMessageCustom(R.string.error_message_network, Toast.LENGTH_SHORT);
                }
            }
        }).executeAsync();
    }

    private void publish() {
        StringBuilder tags = new StringBuilder();
        SparseBooleanArray checked = mFriendList.getCheckedItemPositions();
        // The sparse array can hold false entries for rows checked and then cleared, so only true
        // ones count; rows 0 and 3 checked give their two ids joined by one comma.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                tags.append(tags.length() > 0 ? "," : "").append(mAdapter.getItem(checked.keyAt(i)).getId());
            }
        }
        Bundle params = new Bundle();
        params.putString("message", mMessageEdit.getText().toString());
        // With no friend checked, the tags key is left out entirely.
        if (tags.length() > 0) {
            params.putString("tags", tags.toString());
        }

        beginBusy(R.string.message_popup_loading);
        new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                endBusy();
                // Success is judged only by the absence of an error on the response.
                boolean posted = response.getError() == null;
                AirToastManager.showToastMessageCustom(posted ? R.string.send_message_success : R.string.error_message_network, Toast.LENGTH_SHORT);
                // The screen finishes either way, so a failed post cannot be retried from here.
                setResult(posted ? RESULT_OK : RESULT_FIRST_USER);
                finish();
            }
        }).executeAsync();
    }
}
