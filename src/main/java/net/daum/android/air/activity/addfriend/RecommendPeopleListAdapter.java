/*
 * Adapter for the recommended-friends list. It reuses the base adapter's row views, restyles each
 * row's add button with the current theme drawable and loads the profile photo for the row's user.
 * Tapping the add button starts a background task that adds the tagged user as a buddy. The task
 * receives the user's keys and the remove-from-recommend action string, which the recommend-list
 * receiver handles by deleting that invite key from the cache.
 */
package net.daum.android.air.activity.addfriend;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.domain.AirRecommendUser;

/**
 * 추천친구 리스트 아답터
 * 
 */

public class RecommendPeopleListAdapter extends RecommendListAdapter{

    public RecommendPeopleListAdapter(BaseActivity activity, int rsrcId, int itemId, ArrayList<AirRecommendUser> list) {
        super(activity, rsrcId, itemId, list);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = super.getView(position, convertView, parent);
        AirRecommendUser item = getItem(position);
        // The row tag is expected to be the wrapper that the base getView attached.
        FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)newView.getTag();
        // A null item leaves the base row as it is, with no theme or photo applied.
        if (item != null) {            
            wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));
            mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), item, AirProfileImageLoader.FLAG_RECOMMEND_USER);
        }
        
        return newView;
    }
    
    @Override
    public void onClick(View v) {
        Object tagObj = v.getTag();
        // The clicked view's tag must be the AirRecommendUser; any other tag makes the click do
        // nothing.
        if (tagObj instanceof AirRecommendUser) {
            AirRecommendUser item =  (AirRecommendUser) tagObj;
            ActionStatManager.getInstance().increaseActionCnt(18005);
             
            new WasAddMyPeopleBuddyTask(mActivity, item.getPkKey(), item.getInviteKey(), false, -1, 
                    "net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST", -1).execute();
        }
    }

}
