/*
 * Binds a one-to-one topic to a row by resolving who the other side is, in priority order. First
 * it checks for a special number whose pk key equals the topic's gid. Next it looks for a known
 * user with the topic's group key. Failing both, it shows an "unknown user" placeholder and
 * queries the recipient's info. Blocked or withdrawn markers are appended to the name. The row
 * also shows a calling sign during a visible VoIP call with that user. The resolved name is always
 * cached on the topic.
 */
package net.daum.android.air.activity.talkroom.row;

import android.content.Context;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.voip20.AirVoipCallManager;

class SingleTalkRoomRowState extends TalkRoomRowState {
    
    private AirUserManager mUserManager;
    private AirSpecialNumberDao mSpecialNumberDao;
    private AirProfileImageLoader mContactImageLoader;

    private Context mContext;

    public SingleTalkRoomRowState(Context context) {
        mContext = context;
        
        mSpecialNumberDao = AirSpecialNumberDao.getInstance();
        mUserManager = AirUserManager.getInstance();
        mContactImageLoader = AirProfileImageLoader.getInstance();
    }

    @Override
    public void bindRow(TalkRoomRow row, AirTopic topic) {

        String targetName = null;
        AirUser targetUser = null;
        AirSpecialNumber targetSpecialNumber = null;

        TalkRoomRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeSingleTalkPanel(topic.isLeaved());
        
        targetSpecialNumber = mSpecialNumberDao.selectByPkKey(topic.getGid());
        if (targetSpecialNumber != null) {
            targetName = targetSpecialNumber.getTitle();
            // Block status for a special number is looked up by the special number's own pk key.
            AirBlock targetBlcok = AirBlockDao.getInstance().select(targetSpecialNumber.getPkKey());
            if (targetBlcok != null) {
                targetName += mContext.getString(R.string.bracket_for_blocked);
            }
            mContactImageLoader.setPhotoField(uiHolder.mPhotoField, uiHolder.mPhotoFieldBG, targetSpecialNumber,
                    AirProfileImageLoader.FLAG_SPECIAL_NUMBER);

        }
        else {
            targetUser = mUserManager.getMyPeople(topic.getGpkKey());
            if (targetUser != null) {
                targetName = targetUser.getName();
                // Withdrawal takes precedence, so a withdrawn user that is also blocked shows only
                // the exited marker.
                if (targetUser.isWithdrawedUser()) {
                    targetName += mContext.getString(R.string.bracket_for_exited_friend);
                }
                else if (targetUser.isBlocked()) {
                    targetName += mContext.getString(R.string.bracket_for_blocked);
                }

                mContactImageLoader.setPhotoField(uiHolder.mPhotoField, uiHolder.mPhotoFieldBG, targetUser,
                        AirProfileImageLoader.FLAG_USER);
            }
            else {
                // Asks for the recipient's info, since no local user matches this key yet; until
                // then the placeholder name and default thumbnail are shown.
                TalkRecipientsInfoQueryManager.getInstance().query(topic.getGpkKey());
                targetName = mContext.getResources().getString(R.string.unknown_user);
                AirBlock targetBlcok = AirBlockDao.getInstance().select(topic.getGpkKey());
                if (targetBlcok != null) {
                    targetName += mContext.getString(R.string.bracket_for_blocked);
                }

                uiHolder.mPhotoField.setTag(null);
                uiHolder.mPhotoField.setImageDrawable(null);
                uiHolder.mPhotoFieldBG.setImageResource(R.drawable.theme_friendtab_default_thumbnail_icon);
            }
        }

        if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
            // The calling sign appears only when a VoIP call is connected with its UI visible and
            // its target pk key equals this topic's group key.
            if (ValidationUtils.isSame(topic.getGpkKey(), AirVoipCallManager.getTargetPkKey())) {
                uiHolder.showCallingSign();
            }
            else {
                uiHolder.hideCallingSign();
            }
        }
        else {
            uiHolder.hideCallingSign();
        }

        uiHolder.setSigleTalkNameField(targetName);
        uiHolder.setNewOrLastMessageField(topic);
        topic.setCachedName(targetName);
        uiHolder.showGroupPushMuteSign(topic.getGid());
        // One-to-one rows never show the group notice icon.
        uiHolder.hideGroupNoticeIcon();

    }

    @Override
    public void performPhotoClickAction(String targetNumber) {
    }
}
