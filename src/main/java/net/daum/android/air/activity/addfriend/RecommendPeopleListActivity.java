/*
 * Shows the recommended-friends tab. On creation it reads the stored allow-recommend preference.
 * When it is on, the list is loaded from RecommendFriendsCacheManager into a
 * RecommendPeopleListAdapter. When it is off, a guide panel is shown whose button saves the
 * setting on the server in a background task, clears the cached list and then loads it. The
 * settings button is hidden while the guide or the empty view is shown and comes back once the
 * setting is turned on. Tapping a row opens a user info dialog.
 */
package net.daum.android.air.activity.addfriend;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

/**
 * 추천친구 탭 
 *
 */
public class RecommendPeopleListActivity extends RecommendListActivity {
    /**
     * Header button that opens the edit screen; it is hidden whenever there is nothing to edit.
     */
    private TextView mSettingButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(R.string.title_sub_recommend_friends,3);
        
        mSettingButton = (TextView)findViewById(R.id.setting_button);
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionStatManager.getInstance().increaseActionCnt(18003);
                EditRecommendFriendsListActivity.invokeActivity(RecommendPeopleListActivity.this);
            }
        });
        
        // 설정
        boolean bRecommendFriendSetting = AirPreferenceManager.getInstance().getAllowBuddyRecommend();
        
        // The preference decides the first screen: true goes straight to loading, while false
        // shows the function guide and leaves the cache alone until the user turns the feature on.
        if (bRecommendFriendSetting) {
            loadData();
        } else {
            showRecommendGuidView();
        }
    }

    /**
     * 추천친구 리스트 데이터  로드
     */
    private void loadData() {
        // The busy indicator is ended only inside the callback, and only while the activity is not
        // finishing.
        beginBusy(R.string.message_popup_loading);
            
        RecommendFriendsCacheManager.getInstance().getRecommendBuddyList(new RecommendCallBack() {
            @Override
            public void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> friendList) {
                // The callback can arrive after the user has left, so this check keeps it from
                // touching the views of a closing activity.
                if (!isFinishing()) {
                    endBusy();
                    if(isSuccess){
                        mListAdapter = new RecommendPeopleListAdapter(RecommendPeopleListActivity.this, 0, 0, friendList);
                        mListView.setAdapter(mListAdapter);
                        
                        // A successful but empty result still installs the adapter, then shows the
                        // empty panel over it.
                        if (friendList.size() == 0) {
                            showEmptyView();  
                        }
                    }else {
                    	// On failure no adapter is set, so the list keeps whatever it showed
                    	// before.
                    	showNetworkErrorMessage();
                    }
                }
            }
        });
    }
    
    /**
     * 추천친구 기능 설명 보여주기 
     */
    protected void showRecommendGuidView() {
        // Editing is not offered while recommendations are off.
        setEditButtonEnable(false);
        View emptyPanel = getEmptyPanel();
        
        TextView text = (TextView)emptyPanel.findViewById(R.id.empty_list_message);
        text.setText(R.string.recommend_friend_function_guide);
        
        ImageView imageView = (ImageView)emptyPanel.findViewById(R.id.empty_list_icon);
        imageView.setImageResource(R.drawable.setting_img_wait);
        
        Button button = (Button)emptyPanel.findViewById(R.id.empty_list_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.recommend_friend_function_on);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //setting default value(ON)
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected void onPreExecute() {
                        beginBusy(R.string.settings_allow_recommend_buddy_on);
                    }
    
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // The setting is saved off the main thread; its integer result is checked
                        // in onPostExecute.
                        return UserDao.saveSetting(AirPreferenceManager.getInstance().getCookie(), "buddy_recomm_use", "Y");
                    }
    
                    @Override
                    protected void onPostExecute(Integer result) {
                        if (!isFinishing()) {
                            endBusy();
                            // Result 0 is treated as success and 1 as a network error; any other
                            // value only ends the busy state, with no message.
                            if (result.intValue() == 0) {
                                AirPreferenceManager.getInstance().setAllowBuddyRecommend(true);
                                //기존 추천친구 캐시 지움(ON시 최신 리스트 받기 위해)
                                RecommendFriendsCacheManager.getInstance().deleteRecommendFriendAll();
                                
                                // The cache was cleared just above so that the following loadData
                                // fetches a fresh list. Hiding the panel and its button here lets
                                // the list show.
                                View emptyPanel = getEmptyPanel();
                                emptyPanel.setVisibility(View.GONE);
                                View button = emptyPanel.findViewById(R.id.empty_list_button);
                                button.setVisibility(View.GONE);
                                
                                setEditButtonEnable(true);
                                loadData();
                                
                            } else if (result.intValue() == 1) {
                                RecommendPeopleListActivity.this.showMessage(R.string.error_title_network, R.string.error_message_network);
                            }
                        }
                    }
                }.execute();
            }
        });
    }
    
    private void setEditButtonEnable(boolean enableEdit) {
        if (enableEdit) {
            mSettingButton.setVisibility(View.VISIBLE);
        } else {
            mSettingButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void showEmptyView() {
        // Unlike the guide view, this makes the panel visible itself and uses the
        // no-recommendation message and icon. It does not touch the panel's button.
        setEditButtonEnable(false);
        View emptyPanel = getEmptyPanel();
        emptyPanel.setVisibility(View.VISIBLE);
        
        TextView text = (TextView)emptyPanel.findViewById(R.id.empty_list_message);
        text.setText(R.string.no_friend_recommend);
        
        ImageView imageView = (ImageView) emptyPanel.findViewById(R.id.empty_list_icon);
        imageView.setImageResource(R.drawable.setting_img_qr_nosupport);       
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Object item = mListAdapter.getItem(position);

        // Only AirRecommendUser rows open the user info dialog; null or other items are ignored.
        if ((item != null) && (item instanceof AirRecommendUser)) {
        	AirRecommendUser recommendUser = (AirRecommendUser)item;
        	UserInfoDialog.invokeActivity(RecommendPeopleListActivity.this, recommendUser);
        }
    }        
}
