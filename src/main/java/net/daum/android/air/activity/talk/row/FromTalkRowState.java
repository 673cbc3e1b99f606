/*
 * Base binding shared by the incoming message row states, which call it through super.bind before
 * laying out their own content. It prepares the incoming panel, fills in the sender's name and
 * photo, and shows the send time. In group talks with unread counting enabled, it also shows how
 * many members have not yet read the message. Sender data comes first from the user manager, then
 * from the special number table; otherwise a recipient-info query is sent and a placeholder is
 * shown.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.group_chat_unread_counter.GroupChatUnreadCounter;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;

class FromTalkRowState extends TalkRowState {
    
    public FromTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);
        
        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        uiHolder.initializeFromPanel();
        
        bindFromProfilePanel(uiHolder, msg);
        
        uiHolder.mFromTalkAtPanel.setVisibility(View.VISIBLE);
        uiHolder.mFromTalkAtField.setText(DateTimeUtils.convertToTime(msg.getSendAt()));
        
        // The unread count is computed only for group talks where counting is not disabled; in all
        // other talks the unread field is not touched here.
        if (mTalkActivity.getState().isGroupTalk() 
                && !mTalkActivity.getState().getGroupChatUnreadCountDisabled()) 
        {
            int cnt = GroupChatUnreadCounter.getInstance().getUnreadCnt
                            (mTalkActivity.getState().getGid(), 
                                mTalkActivity.getState().getGpkKeyByList(), 
                                msg.getSenderPkKey(),
                                msg.getPseq(), 
                                msg.getSeq());
            // The talk's default read count is subtracted from the raw count, so a raw count of 5
            // with a default of 2 shows 3. A result of zero or less hides the field with
            // INVISIBLE, which keeps its layout space.
            cnt = cnt - mTalkActivity.getState().getGroupChatDefaultReadCnt();
            if (cnt > 0) {
                uiHolder.mFromTalkUnreadCntField.setVisibility(View.VISIBLE);
                uiHolder.mFromTalkUnreadCntField.setText(String.valueOf(cnt));
            } else {
                uiHolder.mFromTalkUnreadCntField.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Resolves the sender by pk key in three steps: a known user gets a name, a photo and a frame
     * chosen by photo count; a special number gets its title and photo; an unknown sender triggers
     * an info query and is shown with the unknown-user label and the theme's default thumbnail.
     */
    private void bindFromProfilePanel(TalkRowUIHolder uiHolder, AirMessage msg) {
        uiHolder.mFromProfilePanel.setVisibility(View.VISIBLE);
        uiHolder.mFromProfileUserNameField.setVisibility(View.VISIBLE);
        AirUser user = mSharedMember.userManager.getMyPeople(msg.getSenderPkKey());
        if (user != null) {
            uiHolder.mFromProfileUserNameField.setText(user.getName());
            AirProfileImageLoader.getInstance().setPhotoField
                (uiHolder.mFromProfilePhotoField, uiHolder.mFromProfilePhotoFieldBG, user, 1);
            
            // More than one photo selects the multi-photo frame, and one photo or none selects the
            // single-photo frame.
            if (user.getPhotoCount() > 1) {
                uiHolder.mFromProfileFrame.setBackgroundResource(R.drawable.talk_img_photo_multi);
            } else {
                uiHolder.mFromProfileFrame.setBackgroundResource(R.drawable.talk_img_photo);
            }
        } else {
            AirSpecialNumber specialNumber = mSharedMember.specialNumberDao.selectByPkKey(msg.getSenderPkKey());
            if (specialNumber != null) {
                uiHolder.mFromProfileUserNameField.setText(specialNumber.getTitle());
                AirProfileImageLoader.getInstance().setPhotoField
                (uiHolder.mFromProfilePhotoField, uiHolder.mFromProfilePhotoFieldBG, specialNumber, 32);
            } else {
                
                // Unknown sender: request its info and show a placeholder meanwhile
                TalkRecipientsInfoQueryManager.getInstance().query(msg.getSenderPkKey());
                
                uiHolder.mFromProfileUserNameField.setText(mTalkActivity.getResources().getString(R.string.unknown_user));
                uiHolder.mFromProfilePhotoField.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
            }
            
            // Any sender outside the user list, whether a special number or unknown, always gets
            // the single-photo frame.
            uiHolder.mFromProfileFrame.setBackgroundResource(R.drawable.talk_img_photo);
        }
    }

}
