/*
 * Holds the per-talk state behind a talk screen. The constructor reads the GID and GPKKEY extras
 * from the activity's intent, takes the owner key and theme defaults from preferences, then calls
 * refresh to overlay whatever the stored topic record holds. Subclasses answer kind-specific
 * questions through the abstract methods, using the shared member object's DAOs and managers. The
 * channel fields are protected and are set only through the public setters; subclasses read them
 * directly when deciding muting.
 */
package net.daum.android.air.activity.talk.states;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkSharedMember;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirTopic;

public abstract class TalkState {
    private final TalkActivity mTalkActivity;
    private final TalkSharedMember mSharedMember;
    private final String mGid;
    /**
     * Starts from the intent and is replaced by the topic's non-empty key in refresh. Callers see
     * it only for group talks.
     */
    private String mGpkKey;
    private final String mOwnerPkKey;
    private boolean mIsQuitted;
    private boolean mUseEnterKeyToSend;
    private String mThemeName;
    private String mThemeWallpaperPath;
    private boolean mPcConnected;
    /**
     * Stays at -1 until setChannelActiveState is called; SingleTalkState treats -1 as unmuted.
     */
    protected int mChannelActiveState;
    protected boolean mChannelPushActive;

    protected TalkState(TalkActivity talkActivity) {
        mTalkActivity = talkActivity;
        mSharedMember = mTalkActivity.getSharedMember();
        mGid = mTalkActivity.getIntent().getStringExtra("GID");
        mGpkKey = mTalkActivity.getIntent().getStringExtra("GPKKEY");
        mOwnerPkKey = mSharedMember.preferenceManager.getPkKey();
        mIsQuitted = false;
        // This fixed key forces the basic theme over the preference skin. A topic theme loaded by
        // refresh still overrides it.
        if (ValidationUtils.isSame(mGpkKey, "PU_O8HXAvR38hQ0")) {
            mThemeName = "basic";
        } else {
            mThemeName = mSharedMember.preferenceManager.getWallpaperSkin();
        }
        mThemeWallpaperPath = mSharedMember.preferenceManager.getAlbumPictureThemePath();
        mPcConnected = false;
        mChannelActiveState = -1;
        mChannelPushActive = false;
        // Runs last, so stored topic values win over intent and preference values.
        refresh();
    }

    /**
     * Re-reads the topic by gid; with no topic nothing changes. The quitted flag is always copied.
     * An empty topic key keeps the current key. Theme name and wallpaper path are replaced
     * together, and only when the topic theme name is non-empty.
     */
    public void refresh() {
        AirTopic topic = mSharedMember.topicDao.selectByGid(mGid);
        if (topic != null) {
            if (!ValidationUtils.isEmpty(topic.getGpkKey())) {
                setGpkKey(topic.getGpkKey());
            }
            setQuittedTalk(topic.isLeaved());
            if (!ValidationUtils.isEmpty(topic.getThemeName())) {
                mThemeName = topic.getThemeName();
                mThemeWallpaperPath = topic.getThemeWallpaperPath();
            }
        }
    }

    public TalkActivity getTalkActivity() {
        return mTalkActivity;
    }

    public TalkSharedMember getSharedMembers() {
        return mSharedMember;
    }

    public String getGid() {
        return mGid;
    }

    public String getGpkKey() {
        // For a non-group talk the gid doubles as the key, so a single talk returns its gid even
        // after setGpkKey.
        return isGroupTalk() ? mGpkKey : mGid;
    }

    public String getOwnerPkKey() {
        return mOwnerPkKey;
    }

    public boolean isQuittedTalk() {
        return mIsQuitted;
    }

    /**
     * By default there is no notice, and the setter discards its argument.
     */
    public AirGroupNotice getGroupNotice() {
        return null;
    }

    public void setGroupNotice(AirGroupNotice groupNotice) {
    }

    public void setGpkKey(String gpkKey) {
        mGpkKey = gpkKey;
    }

    public void setQuittedTalk(boolean quit) {
        mIsQuitted = quit;
    }

    /**
     * False until setUseEnterKeyToSend is called; the constructor does not load it.
     */
    public boolean useEnterKeyToSend() {
        return mUseEnterKeyToSend;
    }

    public void setUseEnterKeyToSend(boolean useEnterKeyToSend) {
        mUseEnterKeyToSend = useEnterKeyToSend;
    }

    public String getThemeName() {
        return mThemeName;
    }

    public String getThemeWallpaperPath() {
        return mThemeWallpaperPath;
    }

    public boolean isPcConnected() {
        return mPcConnected;
    }

    public void setPcConnected(boolean connected) {
        mPcConnected = connected;
    }

    public abstract boolean getGroupChatUnreadCountDisabled();

    public abstract int getGroupChatDefaultReadCnt();

    public abstract boolean isAnswerableTalk();

    public abstract boolean isBlockedTalk();

    public abstract boolean isGroupTalk();

    public abstract boolean isInvitableTalk();

    public abstract boolean isInvitableSpecialTalk();

    /**
     * Off by default; SpecialTalkState overrides it with a table lookup.
     */
    public boolean isMediaProtectionNeeded() {
        return false;
    }

    public abstract boolean isMutedTalk();

    public abstract boolean isPushNotifiedableTalk();

    public abstract boolean isSpecialTalk();

    public abstract boolean isMyPeopleAdminTalk();

    public abstract boolean isMyPeoplePromoTalk();

    public abstract boolean isWithdrawedTalk();

    public abstract int getTalkMemberCount();

    public abstract String getGpkKeyExceptMe();

    public abstract String[] getGpkKeyByList();

    public abstract String[] getGpkKeyExceptMeByList();

    public void setChannelActiveState(final int channelActiveState) {
        mChannelActiveState = channelActiveState;
    }

    public int getChannelActiveState() {
        return mChannelActiveState;
    }

    /**
     * No getter exists, so subclasses read mChannelPushActive directly.
     */
    public void setChannelPushActive(final boolean channelPushActive) {
        mChannelPushActive = channelPushActive;
    }

}
