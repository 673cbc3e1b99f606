package net.daum.android.air.activity.talkroom.row;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;

/**
 * Views of one talk room row (layout talkroom_row). The delete check box shows only in delete
 * mode and the radio button only in select mode.
 */
public final class TalkRoomRowUIHolder {
    public ImageView mPhotoField;
    public ImageView mPhotoFieldBG;

    private final View mRowView;
    private final TextView mNameField;
    private final TextView mMemberCountField;
    private final View mMuteSign;
    private final View mGroupNoticeIcon;
    private final View mCallingSign;
    private final TextView mLastMessageField;
    private final TextView mLastChatAtField;
    private final TextView mUnreadCountField;
    private final CheckBox mDeleteCheckBox;
    private final RadioButton mSelectRadioButton;
    private final AirCustomThemeManager mThemeManager;

    public TalkRoomRowUIHolder(TalkRoomRow row, boolean deleteMode, boolean selectMode) {
        mRowView = row;
        mThemeManager = AirCustomThemeManager.getInstance();
        mPhotoField = (ImageView) row.findViewById(R.id.photoField);
        mPhotoFieldBG = (ImageView) row.findViewById(R.id.photoFieldBG);
        mNameField = (TextView) row.findViewById(R.id.nameField);
        mMemberCountField = (TextView) row.findViewById(R.id.groupCount);
        mMuteSign = row.findViewById(R.id.muteSign);
        mGroupNoticeIcon = row.findViewById(R.id.groupNoticeIcon);
        mCallingSign = row.findViewById(R.id.callingSign);
        mLastMessageField = (TextView) row.findViewById(R.id.messageField);
        mLastChatAtField = mThemeManager.findViewByIdWithTextColor(row, R.id.dateField, R.color.theme_chattab_message_time_font_color);
        mUnreadCountField = mThemeManager.findViewByIdWithTextColor(row, R.id.countField, R.color.theme_chattab_unread_badge_font_color,
                R.drawable.theme_chattab_unread_badge_bg);
        mDeleteCheckBox = (CheckBox) row.findViewById(R.id.deleteCheckBox);
        mDeleteCheckBox.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        mSelectRadioButton = (RadioButton) row.findViewById(R.id.selectRadioButton);
        mSelectRadioButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    public void initializeSingleTalkPanel(boolean leaved) {
        mMemberCountField.setVisibility(View.GONE);
        initializeName(leaved);
    }

    public void initializeGroupTalkPanel(boolean leaved) {
        initializeName(leaved);
    }

    // a room the user has left shows its name greyed
    private void initializeName(boolean leaved) {
        if (leaved) {
            mNameField.setTextColor(mThemeManager.getThemeColor(R.color.theme_chattab_message_time_font_color));
        } else {
            mNameField.setTextColor(mThemeManager.getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
        }
    }

    public void setSigleTalkNameField(String name) {
        mNameField.setText(name);
    }

    public void setGroupTalkNameField(String name) {
        mNameField.setText(name);
    }

    /**
     * -1 (count unknown) hides the field.
     */
    public void setMemberCountField(int count) {
        if (count < 0) {
            mMemberCountField.setVisibility(View.GONE);
        } else {
            mMemberCountField.setText(String.valueOf(count));
            mMemberCountField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last message and its time; with unread messages their count and the unread text colour.
     */
    public void setNewOrLastMessageField(AirTopic topic) {
        int unreadCount = topic.getUnreadCount() == null ? 0 : topic.getUnreadCount().intValue();
        mLastMessageField.setText(topic.getLastChatMessage());
        mLastMessageField.setTextColor(mThemeManager.getThemeColorStateList(unreadCount > 0 ? R.drawable.theme_chattab_unread_message_font_color
                : R.drawable.theme_chattab_message_font_color));
        mLastChatAtField.setText(ValidationUtils.isEmpty(topic.getLastChatAt()) ? "" : DateTimeUtils.displayTime(mRowView.getContext(),
                topic.getLastChatAt()));
        if (unreadCount > 0) {
            mUnreadCountField.setText(String.valueOf(unreadCount));
            mUnreadCountField.setVisibility(View.VISIBLE);
        } else {
            mUnreadCountField.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when the room does not notify: its push is blocked, or for a group room, group
     * notifications are off.
     */
    public void showGroupPushMuteSign(String gid) {
        boolean muted = AirPushNotiBlockDao.getInstance().select(gid) != null
                || (ValidationUtils.isGroupTalk(gid) && !AirPreferenceManager.getInstance().getGroupChatNoti());
        mMuteSign.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    public void showGroupNoticeIcon() {
        mGroupNoticeIcon.setVisibility(View.VISIBLE);
    }

    public void hideGroupNoticeIcon() {
        mGroupNoticeIcon.setVisibility(View.GONE);
    }

    public void showCallingSign() {
        mCallingSign.setVisibility(View.VISIBLE);
    }

    public void hideCallingSign() {
        mCallingSign.setVisibility(View.GONE);
    }

    public void setDeleteCheckBox(boolean checked) {
        mDeleteCheckBox.setChecked(checked);
    }

    public void setSelectRadioButton(boolean checked) {
        mSelectRadioButton.setChecked(checked);
    }
}
