/*
 * Handles talks with special numbers by building on the single-talk state. The user-manager checks
 * are replaced with lookups in the special-number table and the block table, keyed by gid. Muting
 * and push behaviour are inherited unchanged. Ordinary invitation and withdrawal are always off,
 * and invitation is governed only by the special-number record.
 */
package net.daum.android.air.activity.talk.states;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirSpecialNumber;

public class SpecialTalkState extends SingleTalkState {
    public SpecialTalkState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    private boolean isAnswerableSpecialTalk() {
        AirSpecialNumber specialNumber = getSharedMembers().specialNumberDao.selectByPkKey(getGid());
        // No stored special-number record means the talk is not answerable.
        return specialNumber != null ? specialNumber.getAnswerable() : false;
    }

    @Override
    public boolean isAnswerableTalk() {
        // Unlike the parent, withdrawal plays no part, since it is always false here.
        return isAnswerableSpecialTalk() && !isBlockedTalk();
    }

    @Override
    public boolean isBlockedTalk() {
        AirBlock block = getSharedMembers().blockDao.select(getGid());
        // Blocking is decided by the block table alone, not the user manager: any row for the gid
        // means blocked.
        return block != null;
    }

    @Override
    public boolean isInvitableSpecialTalk() {
        AirSpecialNumber specialNumber = getSharedMembers().specialNumberDao.selectByPkKey(getGid());
        return specialNumber != null ? specialNumber.getInviteable() : false;
    }

    @Override
    public boolean isWithdrawedTalk() {
        return false;
    }

    @Override
    public boolean isSpecialTalk() {
        return true;
    }

    @Override
    public boolean isMyPeopleAdminTalk() {
        // Matches the gid exactly against a fixed key; calling equals on the literal makes a null
        // gid give false.
        return "PS_01300000000".equals(getGid());
    }
    
    @Override
    public boolean isMyPeoplePromoTalk() {
        return "PS_01300000062".equals(getGid());
    }

    @Override
    public boolean isInvitableTalk() {
        // Regular invitation is always off; isInvitableSpecialTalk decides invitation from the
        // stored record instead.
        return false;
    }

    @Override
    public boolean isMediaProtectionNeeded() {
        return getSharedMembers().specialNumberDao.isMediaProtectionNeeded(getGid());
    }
}
