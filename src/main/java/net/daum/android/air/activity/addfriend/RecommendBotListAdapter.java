/*
 * Builds bot rows on top of RecommendListAdapter, giving each row's button the themed plus
 * background and loading a recommend-user photo. A button tap counts the action, then adds the bot
 * at once with WasAddMyPeopleBuddyTask. The one exception is the security bot: its tap opens a
 * confirmation popup whose result is handled by RecommendBotListActivity.onActivityResult.
 */
package net.daum.android.air.activity.addfriend;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendBotListAdapter extends RecommendListAdapter {
    
    public RecommendBotListAdapter(BaseActivity activity, int resource, int textViewResourceId,
            ArrayList<AirRecommendUser> recommendBuddyList) {
        super(activity, resource, textViewResourceId, recommendBuddyList);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        AirRecommendUser user = getItem(position);
        // The wrapper comes from the tag set by super.getView; its button is restyled on every
        // bind because rows are recycled.
        FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)view.getTag();
        if (user != null) {
            wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));
            mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_RECOMMEND_USER);
        }
        return view;
    }
    
    @Override
    public void onClick(View v) {
        Object obj = v.getTag();
        if(obj instanceof AirRecommendUser) {
            AirRecommendUser user = (AirRecommendUser)obj;
            // A bot without a pkKey cannot be added, so the tap is ignored.
            if (user != null && !ValidationUtils.isEmpty(user.getPkKey())) {
                // The action is counted before branching, so it is recorded even if the user later
                // cancels the confirmation.
                ActionStatManager.getInstance().increaseActionCnt(18006);
                // the security bot needs a confirmation before it is added
                if (ValidationUtils.isSame(user.getPkKey(), "PU_RXqa9Xkc_HI0")) {
                    // The popup is started from the hosting activity, so its result goes to that
                    // activity's onActivityResult with REQUEST_ADD_RECOMMEND_BOT and the bot's
                    // pkKey.
                    Intent intent = new Intent(mActivity, MessagePopup.class);
                    intent.putExtra("message_popup_title", mActivity.getString(R.string.friends_list_add_friend));
                    intent.putExtra("message_popup_message", mActivity.getString(R.string.confirm_add_recommend_security_bot));
                    intent.putExtra("message_popup_buttontype", 2);
                    intent.putExtra("pkKey", user.getPkKey());
                    mActivity.startActivityForResult(intent, C.ActivityRequest.REQUEST_ADD_RECOMMEND_BOT);
                } else {
                    // Every other bot is added immediately with no confirmation.
                    WasAddMyPeopleBuddyTask task = new WasAddMyPeopleBuddyTask(mActivity, 
                            user.getPkKey(), null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1);
                    task.execute();
                }
            }

        } 
    }
}
