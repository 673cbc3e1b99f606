/*
 * Lists recommended bots loaded through RecommendFriendsCacheManager, showing a busy indicator
 * until the result arrives. When the result is empty, an empty panel appears instead. A network
 * error message appears on failure. The adapter adds most bots directly, but sends the security
 * bot through a confirmation popup. The OK result of that popup comes back here, and this activity
 * then runs the same add task the adapter uses.
 */
package net.daum.android.air.activity.addfriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.common.C;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendBotListActivity extends RecommendListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(R.string.settings_menu_bot, 1);
        beginBusy(R.string.message_popup_loading);
        RecommendFriendsCacheManager.getInstance().getRecommendBotList(new RecommendCallBack() {
            @Override
            public void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> userList) {
                // A callback arriving after the activity began finishing skips all UI work,
                // including endBusy.
                if (!isFinishing()) {
                    endBusy();
                    if (isSuccess) {
                        mListAdapter = new RecommendBotListAdapter(RecommendBotListActivity.this, 0, 0,
                                userList);
                        mListView.setAdapter(mListAdapter);
                        // The adapter is still set on an empty list; the empty panel is shown on
                        // top of it.
                        if (userList.size() == 0) {
                            showEmptyView();
                        }
                    } else {
                        showNetworkErrorMessage();
                        
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // This is the request the adapter sends for the security bot. The popup result is
            // expected to carry the bot's "pkKey".
            case C.ActivityRequest.REQUEST_ADD_RECOMMEND_BOT:
                if (data != null) {
                    String pkKey = data.getStringExtra("pkKey");
                    // These are the same arguments the adapter uses for a direct add, so a
                    // confirmed add behaves like an unconfirmed one.
                    WasAddMyPeopleBuddyTask task = new WasAddMyPeopleBuddyTask(this, pkKey, null, false, -1,
                            "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1);
                    task.execute();
                }
                break;
            default:
                break;
            }
        }
        // The superclass sees every result, including non-OK ones and other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a row opens the user info dialog; adding happens only through the row button.
        Object child = mListAdapter.getItem(position);
        if (child == null || !(child instanceof AirRecommendUser))
            return;
        AirRecommendUser user = (AirRecommendUser)child;
        UserInfoDialog.invokeActivity(this, user);
    }

    @Override
    protected void showEmptyView() {
        // The message and icon are set on the panel returned by getEmptyPanel.
        View emptyPanel = getEmptyPanel();
        TextView tv = (TextView)emptyPanel.findViewById(R.id.empty_list_message);
        tv.setText(R.string.add_all_friend_bot);
        ImageView iv = (ImageView)emptyPanel.findViewById(R.id.empty_list_icon);
        iv.setImageResource(R.drawable.setting_img_wait);
        
    }
}
