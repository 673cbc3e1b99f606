/*
 * Models a one-to-one talk and answers status questions about it. It looks the peer up by the
 * talk's gid in the shared user manager, push-block table and block list. Muting has separate
 * rules for channel talks and ordinary peers. Every group-only query returns a fixed value, and
 * because isGroupTalk is false the inherited getGpkKey returns the gid.
 */
package net.daum.android.air.activity.talk.states;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;

public class SingleTalkState extends TalkState {
    public SingleTalkState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public boolean isAnswerableTalk() {
        // Both checks consult the user manager with the same gid, so a blocked or withdrawn peer
        // cannot be replied to.
        return !isWithdrawedTalk() && !isBlockedTalk();
    }

    @Override
    public boolean isBlockedTalk() {
        return getSharedMembers().userManager.isBlockUser(getGid());
    }

    @Override
    public boolean isGroupTalk() {
        return false;
    }

    @Override
    public boolean isInvitableTalk() {
        boolean isInvitableTalk = false;

        // The quitted flag comes from the topic record loaded in TalkState.refresh. An unknown
        // peer (null user), buddy type 1, or a user not marked invitable all leave the result
        // false.
        if (!isQuittedTalk() && !isWithdrawedTalk() && !isBlockedTalk()) {
            AirUser user = getSharedMembers().userManager.getMyPeople(getGid());
            if (user != null && user.getBuddyType() != 1 && user.isInvitable()) {
                isInvitableTalk = true;
            }
        }
        
        return isInvitableTalk;
    }
    

    @Override
    public boolean isInvitableSpecialTalk() {
        return false;
    }
    
    @Override
    public boolean isWithdrawedTalk() {
        AirUser user = getSharedMembers().userManager.getMyPeople(getGid());
        // A peer missing from the user manager counts as not withdrawn.
        return user != null && user.isWithdrawedUser();
    }

    @Override
    public boolean isMutedTalk() {
        // Starts as muted and is cleared by one rule per kind. For a channel, a still-unset state
        // (-1, the constructor default) or active push unmutes it; state 0 with push inactive
        // stays muted. Other talks are unmuted unless a push-block row exists.
        boolean isMutedTalk = true;

        if (ValidationUtils.isChannelTalk(getGid())) {
            if (mChannelActiveState == -1 || mChannelPushActive) {
                isMutedTalk = false;
            }
        } else {
            if (isPushNotifiedableTalk()) {
                isMutedTalk = false;
            }
        }
        
        return isMutedTalk;
    }

    @Override
    public boolean isPushNotifiedableTalk() {
        // Any stored push-block row for this gid suppresses notifications.
        return getSharedMembers().pushNotiBlockDao.select(getGid()) == null;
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
        // A single talk has no member key lists, so all three key queries return null and callers
        // must handle it.
        return null;
    }

    @Override
    public String getGpkKeyExceptMe() {
        return null;
    }

    @Override
    public String[] getGpkKeyExceptMeByList() {
        return null;
    }

    @Override
    public int getTalkMemberCount() {
        // Counts one other member; unread counts are disabled and the default read count is 0.
        return 1;
    }
    
    @Override
    public boolean getGroupChatUnreadCountDisabled() {
        return true;
    }

    @Override
    public int getGroupChatDefaultReadCnt() {
        return 0;
    }

}
