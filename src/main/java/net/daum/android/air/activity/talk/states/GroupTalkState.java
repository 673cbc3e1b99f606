package net.daum.android.air.activity.talk.states;

import java.util.ArrayList;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.group_chat_unread_counter.GroupChatUnreadCounter;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirUser;

/**
 * Group chat state. The code treats the gpk key as a one-character prefix followed by
 * comma-separated member pk keys.
 */
public class GroupTalkState extends TalkState {
    private AirGroupNotice mGroupNotice;
    /**
     * This runs after the TalkState constructor returns, so getGid() is already set. It is read
     * once and refresh() does not update it.
     */
    private boolean mGroupChatUnreadCountDisabled = 
            GroupChatUnreadCounter.getInstance().getGroupChatUnreadCountDisabled(getGid());
    /**
     * Must stay without an initializer. The super constructor's refresh() can set this through
     * setGpkKey() before field initializers run, and an initializer would reset it to 0.
     */
    private int mGroupChatDefaultReadCnt;

    public GroupTalkState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public boolean isAnswerableTalk() {
        return true;
    }

    @Override
    public boolean isBlockedTalk() {
        // just return false, not referencing blockDao.
        return false;
    }

    @Override
    public boolean isGroupTalk() {
        return true;
    }

    @Override
    public boolean isInvitableTalk() {
        return !isQuittedTalk();
    }

    @Override
    public boolean isInvitableSpecialTalk() {
        return false;
    }

    @Override
    public boolean isMutedTalk() {
        // This is the exact negation of isPushNotifiedableTalk(): muted when group notifications
        // are off or this gid has a push block entry.
        return (getSharedMembers().preferenceManager.getGroupChatNoti() == false) ||
                (getSharedMembers().pushNotiBlockDao.select(getGid()) != null);
    }

    @Override
    public boolean isPushNotifiedableTalk() {
        return getSharedMembers().preferenceManager.getGroupChatNoti() && 
                (getSharedMembers().pushNotiBlockDao.select(getGid()) == null);
    }

    @Override
    public boolean isSpecialTalk() {
        return false;
    }

    @Override
    public boolean isMyPeopleAdminTalk() {
        return false;
    }

    @Override
    public boolean isMyPeoplePromoTalk() {
        return false;
    }

    @Override
    public String[] getGpkKeyByList() {
        String[] members = null;
        // Returns null rather than an empty array when there is no key. Drops the prefix, so
        // "Ga,b" gives ["a","b"].
        if (!ValidationUtils.isEmpty(getGpkKey())) {
            members = getGpkKey().substring(1).split(",");
        }
        return members;
    }

    @Override
    public String getGpkKeyExceptMe() {
        String members = getGpkKey();
        if (!ValidationUtils.isEmpty(members)) {
            String ownerPkKey = getOwnerPkKey();
            if (ownerPkKey != null) {
                // Removes the owner with its trailing comma when one follows; the last entry has
                // none. "Gme,x" becomes "Gx", and "Gx,me" becomes "Gx,", whose trailing comma
                // split() drops later.
                if (ValidationUtils.isContains(members, ownerPkKey + ",")) {
                    members = members.replace(ownerPkKey + ",", "");
                } else {
                    members = members.replace(ownerPkKey, "");
                }
            }
            // Only the prefix is left, so there are no other members. Empty makes the list variant
            // return null.
            if (members.equals("G")) {
                members = "";
            }
        }
        return members;
    }

    @Override
    public String[] getGpkKeyExceptMeByList() {
        String[] members = null;
        String gpkKeyExceptMe = getGpkKeyExceptMe();
        if (!ValidationUtils.isEmpty(gpkKeyExceptMe)) {
            members = gpkKeyExceptMe.substring(1).split(",");
        }
        return members;
    }

    @Override
    public int getTalkMemberCount() {
        // Counts the owner too, and the prefix rides on the first entry, so "Ga,b,c" gives 3.
        return ValidationUtils.isEmpty(getGpkKey()) ? 0 : getGpkKey().split(",").length;
    }

    @Override
    public AirGroupNotice getGroupNotice() {
        return mGroupNotice;
    }

    @Override
    public void setGroupNotice(AirGroupNotice groupNotice) {
        mGroupNotice = groupNotice;
    }

    @Override
    public boolean getGroupChatUnreadCountDisabled() {
        return mGroupChatUnreadCountDisabled;
    }

    @Override
    public int getGroupChatDefaultReadCnt() {
        return mGroupChatDefaultReadCnt;
    }

    @Override
    public boolean isWithdrawedTalk() {
        return false;
    }

    @Override
    public void setGpkKey(String gpkKey) {
        super.setGpkKey(gpkKey);
        // Recounts on every key change, including from the super constructor through refresh().
        updateGroupChatDefaultReadCnt();
    }

    private void updateGroupChatDefaultReadCnt() {
        ArrayList<AirUser> groupMembers = null;
        // A lookup failure is swallowed and keeps the previous count. The count is reset only when
        // a member list arrives.
        try {
            groupMembers = getSharedMembers().groupManager.getGroupMembersExceptMe(getGpkKey());
        } catch (Exception e) {
        }

        if (groupMembers != null) {
            mGroupChatDefaultReadCnt = 0;
            for (AirUser user : groupMembers) {
                // Event bots add to the default read count, and addEventBotList is called again
                // for each of them on every key change.
                if (user != null && user.isBotEventBuddy()) {
                    mGroupChatDefaultReadCnt++;
                    GroupChatUnreadCounter.getInstance().addEventBotList(user.getPkKey());
                }
            }
        }
    }

}
