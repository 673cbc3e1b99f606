/*
 * Renders a chat room's title bar: a caption resolved from group topic, special number or friend
 * data, a member count, a mute sign, an online/typing lamp, and back, menu, invite and select-all
 * buttons. The constructor inflates and themes the layout, while the first applyState call wires
 * the remaining views and click handlers, so the null checks in the show/hide methods cover calls
 * made before that. Presence callbacks keep a head count that switches the lamp, and a PC-only
 * state set by applyState replaces the lamp with a PC icon. toggleDeleteMode swaps the menu side
 * for the select-all side, and setSelectedSenderMode freezes the caption against applyState and
 * appends a sender's name.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.talk.DaumOnPrivateManager;
import net.daum.android.air.activity.talk.TalkMemberListActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirBlockDao;

public final class TalkTitleBar extends RelativeLayout implements DaumOnPrivateManager.DaumOnNotifiedable {

    /**
     * Set by applyState and read by every click handler, so the handlers assume applyState has run
     * before any click arrives.
     */
    private TalkState mTalkState;

    private ProgressBar mProgress;
    private TextView mCaption;
    private ImageView mOnlineLamp;
    /**
     * True from the moment a typing sign is shown until its 3.5 second timer restores the lamp;
     * onTyping ignores calls while it is set.
     */
    private boolean mOnTypingSign;
    /**
     * Guards initialize() so that views are looked up and listeners attached only on the first
     * applyState call.
     */
    private boolean mIsInitialized = false;
    /**
     * True while the select panel is shown; applyState checks it so that it does not re-show the
     * invite button or re-enable the group area in that mode.
     */
    private boolean mIsDeleteMode;
    /**
     * A lamp image requested before mOnlineLamp was looked up, or -1 when none is pending;
     * initialize() applies it and resets it.
     */
    private int mCurrentOnlineLampImageId = -1;
    private View mMuteSign;

    private View mGroupLayout;
    private View mBackButton;
    private View mMenuLayout;
    private View mAddFriendButton;
    private TextView mGroupCount;
    private TextView mSelectText;
    /**
     * While true, applyState stores the new state but leaves the caption, invite button, mute sign
     * and group click alone.
     */
    private boolean mSelectedSenderMode = false;
    /**
     * Tracks what the next select-all click will undo: false means the next click checks all
     * items.
     */
    private boolean mAllItemChecked = false;
    /**
     * Caption captured when sender mode is entered, so switching between senders builds on it
     * instead of on an earlier "x > y" label.
     */
    private String mSenderBaseCaption;

    private static final int PC_ONLY_STATE_NULL = 0;
    private static final int PC_ONLY_STATE_LOGIN = 1;
    private static final int PC_ONLY_STATE_LOGOUT = 2;
    private Drawable mPenIconDrawable;

    private AirCustomThemeManager mCustomThemeManager = AirCustomThemeManager.getInstance();

    /**
     * Stays PC_ONLY_STATE_NULL except in a 1:1 talk with a PC-only friend; any other value makes
     * both lamp methods show a PC icon.
     */
    private int mPcOnlySignState = PC_ONLY_STATE_NULL;

    public TalkTitleBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only the caption, back, menu and add-friend views and the pen icon are themed here; the rest
     * waits for initialize().
     */
    private void initView() {
        inflate(getContext());
        setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_common_title_bg));

        mCaption = mCustomThemeManager.findViewByIdWithTextColor(this, R.id.caption, R.color.theme_common_title_text_color);

        View.OnClickListener backClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                mTalkState.getTalkActivity().onBackPressed();
            }
        };
        mBackButton = mCustomThemeManager.findViewByIdWithBackground(this, R.id.back_button, R.drawable.theme_common_title_back_button_bg);
        mBackButton.setVisibility(View.VISIBLE);
        mBackButton.setOnClickListener(backClickListener);
        
        mMenuLayout = mCustomThemeManager.findViewByIdWithBackground(this, R.id.menuLayout, R.drawable.theme_common_title_setting_button_bg);
        mMenuLayout.setVisibility(View.VISIBLE);

        mAddFriendButton = mCustomThemeManager.findViewByIdWithBackground(this, R.id.add_friend_button, R.drawable.theme_common_title_addfriend_button_bg);
        mPenIconDrawable = mCustomThemeManager.getThemeDrawable(R.drawable.theme_chatroom_pen_ico);
    }

    private void inflate(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.talk_title_bar, this);
    }

    /**
     * Runs once, on the first applyState call, so mTalkState is set before any of these listeners
     * can fire.
     */
    private void initialize() {
        mSelectText = mCustomThemeManager.findViewByIdWithTextColorState(this, R.id.selectAllLayout, R.drawable.theme_common_title_button_color, R.drawable.theme_common_title_button_bg);
        mSelectText.setVisibility(View.VISIBLE);

        mOnlineLamp = (ImageView) findViewById(R.id.onlineLamp);
        mMuteSign = (View) findViewById(R.id.muteSign);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);

        mGroupLayout = findViewById(R.id.groupLayout);
        mGroupLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                mTalkState.getTalkActivity().hideContextMenu();
                // 1. 그룹 톡일 경우
                if (mTalkState != null) {
                    if (mTalkState.isGroupTalk()) {
                        if (!ValidationUtils.isEmpty(mTalkState.getGpkKey())) {
                            ActionStatManager.getInstance().increaseActionCnt(12023);
                            TalkMemberListActivity.invokeActivity(mTalkState.getTalkActivity(), mTalkState.getGpkKey(), mTalkState.getGid(), mTalkState.isQuittedTalk());
                        }
                    }
                    // 2. 1:1 톡일 경우
                    else {
                        // 1:1 conversation
                        ActionStatManager.getInstance().increaseActionCnt(12022);
                        UserInfoDialog.invokeActivity(mTalkState.getTalkActivity(), mTalkState.getGpkKey());
                    }
                }
            }
        });
        // Kept unclickable until applyState decides whether the talk allows it.
        mGroupLayout.setClickable(false);

        mGroupCount = mCustomThemeManager.findViewByIdWithTextColor(this, R.id.group_list_cnt, R.color.theme_common_title_text_color);
        mMenuLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ActionStatManager.getInstance().increaseActionCnt(12002);
                mTalkState.getTalkActivity().toggleContextMenu();
            }
        });
        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                mTalkState.getTalkActivity().hideContextMenu();
                mTalkState.getTalkActivity().getActionProcessor().performInviteFriendsMenuClickAction();
            }
        });

        mSelectText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTalkState.getTalkActivity().hideContextMenu();
                ActionStatManager.getInstance().increaseActionCnt(12046);
                // Passes the inverse of the current flag and then flips it, e.g. false →
                // checkAll(true) → flag true, so the next click unchecks everything.
                mTalkState.getTalkActivity().getUI().getAdapter().checkAllItems(!mAllItemChecked);
                mAllItemChecked = !mAllItemChecked;
            }
        });
        // Replays a lamp image that presence callbacks requested before mOnlineLamp existed;
        // without a pending image the lamp starts off.
        if (mCurrentOnlineLampImageId != -1) {
            setOnLineLampImage(mCurrentOnlineLampImageId);
            mCurrentOnlineLampImageId = -1;
        } else {
            turnOffOnlineLamp();
        }
        // Leaves the bar in normal (non-delete) mode with the select-all text hidden, even though
        // it was made visible above.
        showMenuPanel();
    }

    /**
     * Resolves the caption through a chain of fallbacks. A group talk tries the stored topic, then
     * the server's cached topic, then the members' formatted names, then the generic group label.
     * A 1:1 talk tries a special number, then a friend, then shows "unknown user" while recipient
     * info is queried. The PC-only state is reset to null first and set again only for a PC-only
     * friend.
     */
    public void applyState(final TalkState state) {
        if (!mIsInitialized) {
            initialize();
            mIsInitialized = true;
        }
        mTalkState = state;
        if (!mSelectedSenderMode) {
            String caption;
            mPcOnlySignState = PC_ONLY_STATE_NULL;
            if (mTalkState.isGroupTalk()) {
                AirTopic topic = mTalkState.getSharedMembers().topicDao.selectByGid(mTalkState.getGid());
                if (topic != null) {
                    caption = topic.getTitleOrDefault(mTalkState.getGpkKey());
                } else {
                    AirTopic tempTopicInfo = WasManager.getInstance().getCachedTopicInfo(mTalkState.getGid());
                    if (tempTopicInfo != null) {
                        caption = tempTopicInfo.getTitleOrDefault(mTalkState.getGpkKey());
                    } else {
                        caption = AirGroupManager.getInstance().getGroupMembersFormatName(mTalkState.getGpkKey());
                        if (ValidationUtils.isEmpty(caption)) {
                            caption = AirApplication.getInstance().getResources().getString(R.string.label_group_talk);
                        }
                    }
                }
                // Shows the member count in parentheses, e.g. 5 members gives "(5)".
                mGroupCount.setText(String.format("(%d)", mTalkState.getTalkMemberCount()));
                setCaption(caption);

            } else {
                AirSpecialNumber special = mTalkState.getSharedMembers().specialNumberDao.selectByPkKey(mTalkState.getGid());
                if (special != null) {
                    caption = special.getTitle();
                    // The block lookup uses the special number's own key, not the gid used to find
                    // it.
                    AirBlock blockInfo = AirBlockDao.getInstance().select(special.getPkKey());
                    if (blockInfo != null) {
                        caption += getResources().getString(R.string.bracket_for_blocked);
                    }
                } else {
                    AirUser user = mTalkState.getSharedMembers().userManager.getMyPeople(mTalkState.getGid());
                    if (user != null) {
                        caption = user.getName();
                        // Exited takes precedence, so an exited friend who is also blocked gets
                        // only the exited suffix.
                        if (user.isWithdrawedUser()) {
                            caption += getResources().getString(R.string.bracket_for_exited_friend);
                        } else if (user.isBlocked()) {
                            caption += getResources().getString(R.string.bracket_for_blocked);
                        }

                        if (user.isPcOnly()) {
                            if (mTalkState.isPcConnected()) {
                                mPcOnlySignState = PC_ONLY_STATE_LOGIN;
                            } else {
                                mPcOnlySignState = PC_ONLY_STATE_LOGOUT;
                            }
                            // With the PC-only state now set, turning the lamp "off" shows the PC
                            // on or off icon rather than the chatting-off icon.
                            turnOffOnlineLamp();
                        }
                    } else {
                        // 1. 정상적인 유저이기는 하나 코비 친구에 등록 되어 있지 않을 증그항 때문에 유저 목록을 요청해야한다.
                        // 해당 로직에 의해서 getMyPeople()로 사용자 정보를 가져올 수 있다.
                        TalkRecipientsInfoQueryManager.getInstance().query(mTalkState.getGid());

                        // 2. 일단은 알 수 없는 사용자로 보여줌.
                        caption = getResources().getString(R.string.unknown_user);
                        if (mTalkState.getSharedMembers().userManager.isBlockUser(mTalkState.getGid())) {
                            caption += getResources().getString(R.string.bracket_for_blocked);
                        }
                    }
                }
                setCaption(caption);
            }
            // Only shows the invite button and never hides it here; hiding is done by
            // showSelectPanel and hideRightButtonPanel.
            if (mTalkState.isInvitableTalk() && !mIsDeleteMode) {
                mAddFriendButton.setVisibility(View.VISIBLE);
            }
            if (state.isMutedTalk()) {
                showMuteSign();
            } else {
                hideMuteSign();
            }
            if (!mIsDeleteMode && !state.isSpecialTalk())
                mGroupLayout.setClickable(true);
        }
    }

    /**
     * The PC states win over presence, so for a PC-only friend this shows the same icon as
     * turnOffOnlineLamp; only the default state shows the chatting-on icon.
     */
    public void turnOnOnlineLamp() {
        switch (mPcOnlySignState) {
            case PC_ONLY_STATE_LOGIN:
                setOnLineLampImage(R.drawable.talk_ico_chatting_pc_on);
                break;

            case PC_ONLY_STATE_LOGOUT:
                setOnLineLampImage(R.drawable.talk_ico_chatting_pc_off);
                break;

            default:
                setOnLineLampImage(R.drawable.talk_ico_chatting_on);
                break;
        }
    }

    public void turnOffOnlineLamp() {
        switch (mPcOnlySignState) {
            case PC_ONLY_STATE_LOGIN:
                setOnLineLampImage(R.drawable.talk_ico_chatting_pc_on);
                break;

            case PC_ONLY_STATE_LOGOUT:
                setOnLineLampImage(R.drawable.talk_ico_chatting_pc_off);
                break;

            default:
                setOnLineLampImage(R.drawable.talk_ico_chatting_off);
                break;
        }
    }

    /**
     * Before initialize() runs, the id is stored so that initialize() can apply it later; a later
     * call overwrites an earlier pending one.
     */
    private void setOnLineLampImage(int imageId) {
        if (mOnlineLamp != null) {
            mOnlineLamp.setImageResource(imageId);
        } else {
            mCurrentOnlineLampImageId = imageId;
        }
    }

    /**
     * Does nothing before initialize(); the pen icon is then replaced by turnOnOnlineLamp when
     * onTyping's timer fires.
     */
    public void turnOnWritingLamp() {
        if (mOnlineLamp != null) {
            mOnlineLamp.setImageDrawable(mPenIconDrawable);
        }
    }

    public void showMuteSign() {
        if (mMuteSign != null) {
            mMuteSign.setVisibility(View.VISIBLE);
        }
    }

    public void hideMuteSign() {
        if (mMuteSign != null) {
            // INVISIBLE rather than GONE, so the sign keeps its space and the caption does not
            // shift.
            mMuteSign.setVisibility(View.INVISIBLE);
        }
    }

    private void setCaption(String caption) {
        if (mCaption != null) {
            mCaption.setText(caption);
            // Asks for a new layout pass so that the changed caption width is measured again.
            mCaption.requestLayout();
        }
    }

    public void setProgressVisible(final boolean visible) {
        if (mProgress != null) {
            mProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The flag is cleared even before initialize(); the visibility changes are skipped then
     * because mSelectText is still null.
     */
    private void showMenuPanel() {
        mIsDeleteMode = false;
        if (mMenuLayout != null && mSelectText != null) {
            mMenuLayout.setVisibility(View.VISIBLE);
            mBackButton.setVisibility(View.VISIBLE);
            mSelectText.setVisibility(View.INVISIBLE);
            // Re-enables the group area and invite button according to the current talk, mirroring
            // the checks made in applyState.
            if (mTalkState != null) {
                if (!mTalkState.isSpecialTalk()) {
                    mGroupLayout.setClickable(true);
                }
                if (mTalkState.isInvitableTalk()) {
                    mAddFriendButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Hides back, menu and invite and disables the group area, so only select-all remains
     * actionable.
     */
    private void showSelectPanel() {
        mIsDeleteMode = true;
        if (mSelectText != null && mMenuLayout != null) {
            mSelectText.setVisibility(View.VISIBLE);
            mAddFriendButton.setVisibility(View.INVISIBLE);
            mBackButton.setVisibility(View.INVISIBLE);
            mMenuLayout.setVisibility(View.INVISIBLE);
            mGroupLayout.setClickable(false);
        }
    }

    /**
     * 해당 뷰가 있다면 숨긴다.
     */
    private void hideRightButtonPanel() {
        // Looks the views up by id instead of using the fields, so it also works when those fields
        // are still null; mGroupLayout and mAddFriendButton are used directly.
        final View selectAllLayout = findViewById(R.id.selectAllLayout);
        final View menuLayout = findViewById(R.id.menuLayout);
        if (selectAllLayout != null) {
            selectAllLayout.setVisibility(View.INVISIBLE);
        }
        if (menuLayout != null) {
            menuLayout.setVisibility(View.INVISIBLE);
        }
        mGroupLayout.setClickable(false);
        mAddFriendButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Entering delete mode clears mAllItemChecked so that the first select-all click checks every
     * item.
     */
    public void toggleDeleteMode(final boolean deleteMode) {
        if (deleteMode) {
            mAllItemChecked = false;
            showSelectPanel();
        } else {
            showMenuPanel();
        }
    }

    /** DOAN Activity 처리 */

    private int mCountInRoom;

    /**
     * Stores the room's head count; at 2 or more the lamp turns on, at 1 or less the lamp is left
     * as it was.
     */
    public void onInitialCount(int count) {
        mCountInRoom = count;
        if (mCountInRoom >= 2) {
            turnOnOnlineLamp();
        }
    }

    /**
     * Same decrement and threshold as onLeave, e.g. a count of 2 drops to 1 and the lamp goes off.
     */
    public void onExceptMeCount() {
        mCountInRoom--;
        if (mCountInRoom <= 1) {
            turnOffOnlineLamp();
        }
    }

    /**
     * Shows the pen icon for 3.5 seconds, after which the online lamp is turned on whatever the
     * head count was.
     */
    public void onTyping() {
        if (!mOnTypingSign) {
            (new AsyncTask<Void, Void, Void>() {
                protected void onPreExecute() {
                    // onPreExecute runs on the thread that called execute(), so the flag is set
                    // before a second onTyping call can start another task.
                    mOnTypingSign = true;
                    turnOnWritingLamp();
                }

                protected Void doInBackground(final Void... params) {
                    // doInBackground only schedules the timer and returns at once; the timer
                    // thread later calls publishProgress, which delivers onProgressUpdate on the
                    // UI thread, and then cancels its own timer.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            publishProgress();
                            timer.cancel();
                        }
                    }, 3500);
                    return null;
                }

                protected void onProgressUpdate(final Void... values) {
                    turnOnOnlineLamp();
                    mOnTypingSign = false;
                }
            }).execute();
        }
    }

    /**
     * A count that reaches 2, e.g. 1 → 2, turns the lamp on; higher counts simply keep it on.
     */
    public void onEnter() {
        mCountInRoom++;
        if (mCountInRoom >= 2) {
            turnOnOnlineLamp();
        }
    }

    public void onLeave() {
        mCountInRoom--;
        if (mCountInRoom <= 1) {
            turnOffOnlineLamp();
        }
    }

    /**
     * Only a PC-only 1:1 friend is affected; the state is recomputed from the current connection
     * and the PC icon redrawn, since turnOffOnlineLamp shows the PC icon in both PC states.
     */
    public void onPcConnectRefresh() {
        if (mPcOnlySignState != PC_ONLY_STATE_NULL) {
            if (mTalkState.isPcConnected()) {
                mPcOnlySignState = PC_ONLY_STATE_LOGIN;
            } else {
                mPcOnlySignState = PC_ONLY_STATE_LOGOUT;
            }
            turnOffOnlineLamp();
        }
    }

    /* 보낸 사람 선택 모드: 비어 있으면 해제, 아니면 제목에 보낸 사람 이름을 붙인다 */
    public void setSelectedSenderMode(String pkKey) {
        // An empty key ends sender mode: the menu panel comes back and applyState rebuilds the
        // normal caption from the current state.
        if (ValidationUtils.isEmpty(pkKey)) {
            mSelectedSenderMode = false;
            showMenuPanel();
            applyState(mTalkState);
        } else {
            // The base caption is captured only on entry, so picking a second sender replaces the
            // previous name instead of appending to it.
            if (!mSelectedSenderMode) {
                mSenderBaseCaption = mCaption.getText().toString();
            }
            mSelectedSenderMode = true;

            hideRightButtonPanel();

            String label = null;
            // For a group, the label is the topic title or the group-talk label. For 1:1 it reuses
            // the caption shown before sender mode, which may carry a blocked or exited suffix.
            if (mTalkState.isGroupTalk()) {
                AirTopic topic = mTalkState.getSharedMembers().topicDao.selectByGid(mTalkState.getGid());
                if (topic != null)
                    label = topic.getTitleOrDefault(mTalkState.getGpkKey());
                else
                    label = getResources().getString(R.string.label_group_talk);
            } else
                label = mSenderBaseCaption;


            // e.g. a base caption "Alice" and a sender named "Bob" give "Alice > Bob"; a key
            // matching neither a friend nor the own account leaves the label without a sender
            // part.
            AirUser user = mTalkState.getSharedMembers().userManager.getMyPeople(pkKey);
            if (user != null) {
                label += " > " + user.getName();
            } else {
                // 내 정보는 friends 테이블에 없기 때문에 설정에서 불러온다.
                if (ValidationUtils.isSame(mTalkState.getSharedMembers().preferenceManager.getPkKey(), pkKey)) {
                    label += " > " + mTalkState.getSharedMembers().preferenceManager.getName();
                }
            }
            setCaption(label);
        }
    }

    /**
     * Lets other code keep the select-all toggle in step with item checks made outside this bar.
     */
    public void setAllItemChecked(boolean checked) {
        mAllItemChecked = checked;
    }

}
