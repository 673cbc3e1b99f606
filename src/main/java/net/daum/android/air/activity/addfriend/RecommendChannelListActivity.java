/*
 * Lists recommended channels loaded through RecommendFriendsCacheManager. A busy indicator shows
 * until the result arrives, followed by either an empty panel or a network error. Tapping a row
 * opens the channel's home page in a LinkifyWrappingActivity. Adding a channel is left to the row
 * button in RecommendChannelListAdapter.
 */
package net.daum.android.air.activity.addfriend;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendChannelListActivity extends RecommendListActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(R.string.friend_chanel, 1);
        beginBusy(R.string.message_popup_loading);
        RecommendFriendsCacheManager.getInstance().getRecommendChannelList(new RecommendCallBack() {
            @Override
            public void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> userList) {
                // A callback that arrives after the activity began finishing does nothing, not
                // even endBusy.
                if (!isFinishing()) {
                    endBusy();
                    if (isSuccess) {
                        mListAdapter = new RecommendChannelListAdapter(RecommendChannelListActivity.this, 0, 0,
                                userList);
                        mListView.setAdapter(mListAdapter);
                        // The adapter is set even for an empty list; the empty panel then carries
                        // the channel-specific message.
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
    protected void showEmptyView() {
        View emptyPanel = getEmptyPanel();
        TextView tv = (TextView)emptyPanel.findViewById(R.id.empty_list_message);
        tv.setText(R.string.add_all_friend_chanel);
        ImageView iv = (ImageView)emptyPanel.findViewById(R.id.empty_list_icon);
        iv.setImageResource(R.drawable.setting_img_wait);
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows that are null or not AirRecommendUser are ignored.
        Object child = mListAdapter.getItem(position);
        if (child == null || !(child instanceof AirRecommendUser))
            return;
        AirRecommendUser user = (AirRecommendUser)child;
        // The URL is the channel home URL from preferences with the channel id, taken from the
        // pkKey, appended directly; no separator is added here.
        String channelUrl = AirPreferenceManager.getInstance().getChannelHomeUrl() + ValidationUtils.getChannelIdFromPkKey(user.getPkKey());
        LinkifyWrappingActivity.invokeActivity(this, getString(R.string.channel_title_home), channelUrl, 3);
    }
}
