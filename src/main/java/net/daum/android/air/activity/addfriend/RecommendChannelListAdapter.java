/*
 * Builds channel rows on top of RecommendListAdapter, giving each row's button the themed plus
 * background and loading a recommend-user photo. Unlike the bot adapter, a button tap adds the
 * channel immediately through WasAddMyPeopleBuddyTask. There is no confirmation popup and no
 * action count. The task is given the REMOVE_FROM_RECOMMEND_CHANNEL_LIST action.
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
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendChannelListAdapter extends RecommendListAdapter {

    public RecommendChannelListAdapter(BaseActivity activity, int resource, int textViewResourceId,
            ArrayList<AirRecommendUser> recommendBuddyList) {
        super(activity, resource, textViewResourceId, recommendBuddyList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        AirRecommendUser user = (AirRecommendUser)getItem(position);
        // The wrapper comes from the tag set by super.getView, and the button is restyled on each
        // bind because rows are recycled.
        FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)view.getTag();
        if (user != null) {
            wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));
            mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), user,
                    AirProfileImageLoader.FLAG_RECOMMEND_USER);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        // Only taps on a view whose tag is an AirRecommendUser trigger an add.
        if (obj instanceof AirRecommendUser) {
            AirRecommendUser user = (AirRecommendUser)obj;
                // This passes the channel-list removal action where the bot adapter passes the
                // event-list one; the other arguments match the bot adapter's direct add.
                WasAddMyPeopleBuddyTask task = new WasAddMyPeopleBuddyTask(mActivity, user.getPkKey(),
                        null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_CHANNEL_LIST", -1);
                task.execute();
        }
    }

}
