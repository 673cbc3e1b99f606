/*
 * Feeds a recipient picker list whose rows form three consecutive blocks: foldable group rows
 * (group headers plus member rows), then favorite users, then the main user list. Every
 * position-based method subtracts the block sizes in that order to find a row's source. getView
 * binds a recycled row holder and shows section headers and checkboxes. A checkbox's checked state
 * comes from the shared selected list, and its enabled state also depends on the activity's
 * disabled preselected list. Checkbox clicks send the row position to the registered listener. For
 * the fast-scroll index, a map from section to the first matching main-list user is rebuilt
 * whenever the items change or the screen switches between portrait and landscape.
 */
package net.daum.android.air.activity.talkroom;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.activity.friends.FriendSectionIndexer;
import net.daum.android.air.activity.talkroom.foldablegroup.FoldableGroupList;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.C;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirUser;

public class PickRecipientsAdapter extends ArrayAdapter<AirUser> implements FriendSectionIndexer, View.OnClickListener {

    /**
     * The third block of rows and the only list the section index is built from; an index entry is
     * made only where a user's initial differs from the previous user's.
     */
    private ArrayList<AirUser> mItems;
    /**
     * Placed between the group block and the main list; the first favorite row carries the
     * favorites section header.
     */
    private ArrayList<AirUser> mFavoriteItems;
    private FoldableGroupList mFoldableGroupList;
    /**
     * Shared selection list checked with contains, so a row shows as checked when any element
     * equals its user.
     */
    private ArrayList<AirUser> mSelectedItems;
    private LayoutInflater mInflater;
    /**
     * Holder of whichever row getView bound most recently; it is reassigned on every call.
     */
    private FriendListChildViewWrapper mHolder;
    /**
     * Maps a section index from getSections to the index within mItems of the first user placed in
     * that section; a missing key means no user falls in that section.
     */
    private HashMap<Integer, Integer> mSectionIndexer;
    /**
     * Stays null until setItemClickListener is called; checkbox clicks are ignored while it is
     * null.
     */
    private PickRecipientsItemClickListener mItemClickListener;

    public interface PickRecipientsItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Looked up on the activity in the constructor, so the activity's content view must already be
     * set; if the view is absent, drawSectionText does nothing.
     */
    private TextView mIndexScrollText;
    private AirProfileImageLoader mImageLoader;

    // ABC 인덱스
    private String[] mSectionsPortrait = AirLocaleManager.getInstance().getSectionsPortrait();
    /**
     * Used instead of the portrait titles when the window rotation is 90 or 270 degrees.
     */
    private String[] mSectionsLandscape = AirLocaleManager.getInstance().getSectionsLandscape();
    /**
     * findSectionScope treats a title and an initial as the same section when one entry of these
     * arrays contains both.
     */
    private String[] mSectionScopePortrait = AirLocaleManager.getInstance().getSectionScopePortrait();
    private String[] mSectionScopeLandscape = AirLocaleManager.getInstance().getSectionScopeLandscape();
    /**
     * Records which orientation the current section map was built for; getSections rebuilds the
     * map when the rotation no longer agrees.
     */
    private boolean mIsSectionLandscape = false;


    /**
     * The section map is created before setItems because setItems rebuilds it at once.
     * ArrayAdapter also receives items, but getCount and getView read the three list fields
     * instead.
     */
    public PickRecipientsAdapter(PickRecipientsActivity context, int textViewResourceId, ArrayList<AirUser> items, FoldableGroupList foldableGroupList, ArrayList<AirUser> favoriteItems, ArrayList<AirUser> selectedItems, int pickRecipientsType) {
        super(context, textViewResourceId, items);
        mSectionIndexer = new HashMap<Integer, Integer>();
        setItems(items, foldableGroupList, favoriteItems, selectedItems);
        mParentActivity = context;
        mInflater = (LayoutInflater) mParentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mImageLoader = AirProfileImageLoader.getInstance();
        mPickRecipientsType = pickRecipientsType;
        mIndexScrollText = (TextView) context.findViewById(R.id.indexScrollText);
        mItemClickListener = null;
    }

    private PickRecipientsActivity mParentActivity;

    private int mPickRecipientsType;

    /**
     * Swaps all lists by reference and rebuilds the section map; it does not call
     * notifyDataSetChanged itself.
     */
    public void setItems(ArrayList<AirUser> items, FoldableGroupList foldableGroupsList, ArrayList<AirUser> favoriteItems, ArrayList<AirUser> selectedItems) {
        mItems = items;
        mFoldableGroupList = foldableGroupsList;
        mFavoriteItems = favoriteItems;
        mSelectedItems = selectedItems;
        createSectionIndxer();
    }

    public void setItemClickListener(PickRecipientsItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Sums the three blocks; for example 4 group-list rows, 2 favorites and 10 users give 15.
     * getSize covers both group header rows and member rows, since getView resolves either kind
     * inside that range.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mFoldableGroupList != null) {
            count += mFoldableGroupList.getSize();
        }
        if (mFavoriteItems != null) {
            count += mFavoriteItems.size();
        }
        if (mItems != null) {
            count += mItems.size();
        }
        return count;
    }

    /**
     * Returns true only when the group has at least one selectable member and every selectable
     * member is selected. Null, blocked and withdrawn members are skipped, so a null, empty or
     * fully unselectable member list yields false. Example: A selected, B blocked, C unselected
     * gives true after A, skips B, then false at C.
     */
    public boolean allMemberSelected(int position) {
        boolean allMemberSelected = false;

        ArrayList<AirUser> users = null;
        if (mFoldableGroupList != null) {
            users = mFoldableGroupList.getGroupMembers(position);
        }

        if (users != null) {
            allMemberSelected = false;
            for (AirUser user : users) {
                // blocked user or exited user is untoggable.
                if (user == null || user.isBlocked() || user.isWithdrawedUser()) {
                    continue;
                }

                if (mSelectedItems.contains(user) == false) {
                    // 그룹내 유저 중에 하나라도 체크되어있지 않으면 무조건 false 입니다.
                    allMemberSelected = false;
                    break;
                } else {
                    allMemberSelected = true;
                }
            }
        }

        return allMemberSelected;
    }

    // 그룹의 접힘 상태를 전환합니다.
    public void toggleGroupFolding(int position) {
        if (mFoldableGroupList != null) {
            mFoldableGroupList.toggleFolding(position);
        }
    }

    /**
     * Returns null when there is no group list; any other value comes straight from
     * FoldableGroupList.getGroup.
     */
    public AirGroup getGroup(int position) {
        AirGroup group = null;
        if (mFoldableGroupList != null) {
            group = mFoldableGroupList.getGroup(position);
        }
        return group;
    }

    /**
     * Resolves a position across the blocks. Example with 4 group rows and 2 favorites: position 7
     * becomes 3, which is not below 2, so it becomes 1 and returns mItems.get(1). A position past
     * the main list returns null.
     */
    public AirUser getUser(int position) {
        AirUser user = null;
        int groupSize = 0;
        if (mFoldableGroupList != null) {
            groupSize = mFoldableGroupList.getSize();
        }

        if (groupSize > position) {
            user = mFoldableGroupList.getUser(position);
        }else {
            // mItems나 mFavoriteItems를 체크합니다.
            position -= groupSize;

            int sectionFavoriteTitlePosition = 0;
            if (mFavoriteItems != null) {
                sectionFavoriteTitlePosition = mFavoriteItems.size();
            }
            if (sectionFavoriteTitlePosition > position) {
                user = mFavoriteItems.get(position);
            }else {
                // 그룹과 즐겨찾기 사이즈를 제외시켜줍니다.
                position -= sectionFavoriteTitlePosition;

                if (mItems.size() > position) {
                    user = mItems.get(position);
                }
            }
        }
        return user;
    }

    /**
     * Returns null when there is no group list.
     */
    public ArrayList<AirUser> getGroupMembers(int position) {
        ArrayList<AirUser> users = null;
        if (mFoldableGroupList != null) {
            users = mFoldableGroupList.getGroupMembers(position);
        }
        return users;
    }

    public int getGroupSize() {
        int size = 0;
        if (mFoldableGroupList != null) {
            size = mFoldableGroupList.getSize();
        }
        return size;
    }

    /**
     * Inflation, tagging and theme setup happen only for new rows. Recycled rows reuse the holder
     * from the tag, so every visibility the bind methods touch is set explicitly on each call. A
     * negative position returns the row without binding it.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friends_list_row, parent, false);
            mHolder = new FriendListChildViewWrapper(convertView);
            convertView.setTag(mHolder);
            convertView.findViewById(R.id.rowFrameLayout).setBackgroundDrawable(
                    AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));

            ((TextView) (mHolder.getNameText())).setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));

        } else {
            mHolder = (FriendListChildViewWrapper) convertView.getTag();
        }
        if (position < 0) {
            return convertView;
        }

        // The checkbox tag carries the adapter position that onClick reads back; it is reset on
        // every bind because recycled rows move between positions.
        mHolder.getCheckBox().setOnClickListener(this);
        mHolder.getCheckBox().setTag(position);

        int groupSize = 0;
        if (mFoldableGroupList != null) {
            groupSize = mFoldableGroupList.getSize();
        }

        // Inside the group block, a non-null group marks a header row and a null group marks a
        // member row under an expanded group.
        if (groupSize > position) {
            // 그룹 화면을 설정합니다.
            AirGroup group = mFoldableGroupList.getGroup(position);
            if (group != null) {
                ArrayList<AirUser> users = mFoldableGroupList.getGroupMembers(position);
                boolean foldedGroup = mFoldableGroupList.getFolded(position);

                setGroupView(mHolder, group, users, position, foldedGroup);
            }else {
                // 그룹 아래 유저들을 설정합니다.
                AirUser user = mFoldableGroupList.getUser(position);
                if (user != null) {
                    // Member rows never show a section header.
                    mHolder.getSubIndexLayout().setVisibility(View.GONE);
                    setUserView(mHolder, user, true, false);
                }
            }
        }else {
            // mItems나 mFavoriteItems를 체크합니다.
            position -= groupSize;

            // From here, position is relative to the favorites block.
            int sectionFavoriteTitlePosition = 0;
            if (mFavoriteItems != null) {
                sectionFavoriteTitlePosition = mFavoriteItems.size();
            }
            AirUser user = null;
            boolean isFavoriteUser = false;
            if (sectionFavoriteTitlePosition > position) {
                user = mFavoriteItems.get(position);
                isFavoriteUser = true;
            }else {
                // 그룹과 즐겨찾기 사이즈를 제외시켜줍니다.
                position -= sectionFavoriteTitlePosition;

                user = mItems.get(position);
                isFavoriteUser = false;
            }
            if (user != null) {
                // Set true when an initial header must appear above this main-list row.
                boolean isdiffFirstChosung = false;
                //리스트 전체중 현재위치의 첫낱자를 가져옴
                if (isFavoriteUser) {
                    // 첫 번째 즐겨찾기 유저 위에 즐겨찾기 섹션 헤더를 표시합니다.
                    if (position == 0) {
                        // The first favorite row gets the favorites title with a star drawable at
                        // its right edge.
                        mHolder.getSubIndex().setText(R.string.settings_popup_favorite);
                        mHolder.getSubIndexLayout().setVisibility(View.VISIBLE);
                        mHolder.getSubIndexLayout().setBackgroundDrawable(
                                AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
                        Drawable favorite = mParentActivity.getResources().getDrawable(R.drawable.topic_ico_favorite);
                        favorite.setBounds(0, 0, favorite.getIntrinsicWidth(), favorite.getIntrinsicHeight());
                        mHolder.getSubIndex().setCompoundDrawables(null, null, favorite, null);
                    }else {
                        mHolder.getSubIndexLayout().setVisibility(View.GONE);
                    }
                    // Favorites never show the per-row star, because the block header already
                    // marks them.
                    mHolder.getFavoriteIcon().setVisibility(View.GONE);
                }else {
                    // Group-member selection never shows initial headers. Otherwise the first
                    // main-list row always gets one, and later rows get one only when the first
                    // character of their initial differs from the previous user's. An empty
                    // initial counts as a space. A null previous user or name means no header.
                    if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                        isdiffFirstChosung = false;
                    }else if (position == 0) {
                        isdiffFirstChosung = true;
                    }else if (mItems != null && mItems.get(position - 1) != null) {
                        AirUser prevUser = mItems.get(position - 1);
                        if (prevUser != null && prevUser.getName() != null) {
                            String prevChoSungStr = HangulUtils.getFirstHangulChosungString(prevUser.getName());
                            String srcChoSungStr = HangulUtils.getFirstHangulChosungString(user.getName());
                            char prevChosung = ' ';
                            char srcChosung = ' ';
                            if (prevChoSungStr.length() > 0) prevChosung = prevChoSungStr.charAt(0);
                            if (srcChoSungStr.length() > 0) srcChosung = srcChoSungStr.charAt(0);

                            if (prevChosung != srcChosung) {
                                isdiffFirstChosung = true;
                            }
                        }
                    }

                    if (isdiffFirstChosung) {
                        String str = HangulUtils.getFirstHangulChosungString(user.getName());
                        mHolder.getSubIndex().setText(str);
                        mHolder.getSubIndexLayout().setVisibility(View.VISIBLE);
                        mHolder.getSubIndexLayout().setBackgroundDrawable(
                                AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
                        // Clears the star that a favorites header may have left on this recycled
                        // row.
                        mHolder.getSubIndex().setCompoundDrawables(null, null, null, null);
                    }else {
                        mHolder.getSubIndexLayout().setVisibility(View.GONE);
                    }
                }
                // Only main-list rows may show the per-row favorite star.
                setUserView(mHolder, user, false, !isFavoriteUser);
            }
        }

        return convertView;
    }

    /**
     * Only position 0, the first row of the whole list, gets the group section header. The checked
     * state follows allMemberSelected. The row count comes from AirGroupManager rather than from
     * the users list.
     */
    private void setGroupView(FriendListChildViewWrapper holder, AirGroup group, ArrayList<AirUser> users, int position, boolean foldedGroup) {

        // 첫 화면인 데이터는 그룹입니다.
        if (position == 0) {
            holder.getSubIndex().setText(R.string.label_group);
            holder.getSubIndexLayout().setVisibility(View.VISIBLE);
            holder.getSubIndexLayout().setBackgroundDrawable(
                    AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
            holder.getSubIndex().setCompoundDrawables(null, null, null, null);
        }else {
            holder.getSubIndexLayout().setVisibility(View.GONE);
        }

        holder.getNameText().setText(group.getName());

        holder.getStatusLayout().setVisibility(View.GONE);
        holder.getBlockOrWithdrawUserText().setVisibility(View.GONE);

        mImageLoader.setPhotoField(holder.getPhotoImage(), holder.getPhotoImageBG(), group.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);

        holder.getFavoriteIcon().setVisibility(View.GONE);
        holder.getButton().setVisibility(View.GONE);
        holder.getCheckBox().setVisibility(View.VISIBLE);
        holder.getCheckBox().setEnabled(true);

        // 그룹안에 유저를 체크해야 그룹이 체크됩니다.
        if (allMemberSelected(position) == true) {
            holder.toggle(true);
        }else {
            holder.toggle(false);
        }

        // The checkbox is enabled if any member is null, or if any member is neither blocked,
        // withdrawn nor in the activity's disabled preselected list. Example: one blocked member
        // plus one preselected-disabled member leaves it disabled.
        boolean isCheckboxEnabled = false;
        if (users != null) {
            for (AirUser user : users) {
                if (user == null) {
                    isCheckboxEnabled = true;
                    break;
                }
                // blocked user or exited user is untoggable.
                if (user.isBlocked() || user.isWithdrawedUser()) {
                    continue;
                } else if (mParentActivity.getDisabledPreselectedUserList() != null) {
                    if (mParentActivity.getDisabledPreselectedUserList().contains(user)) {
                        continue;
                    } else {
                        isCheckboxEnabled = true;
                        break;
                    }
                } else {
                    isCheckboxEnabled = true;
                    break;
                }
            }
        }
        holder.getCheckBox().setEnabled(isCheckboxEnabled);

        // Hides the badge and phone views that setUserView shows only in this same type, so a
        // recycled user row does not leak them.
        if (mPickRecipientsType == C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT) {
            holder.getUserTypeView().setVisibility(View.GONE);
            holder.getUserPnTextView().setVisibility(View.GONE);
        }

        holder.getLeftButton().setVisibility(View.GONE);

        holder.getGroupFoldingIcon().setVisibility(View.VISIBLE);
        // A folded group shows the spread icon, and an expanded one shows the close icon.
        if (foldedGroup) {
            holder.getGroupFoldingIcon().setBackgroundResource(R.drawable.ico_mid_spread);
        }else {
            holder.getGroupFoldingIcon().setBackgroundResource(R.drawable.ico_mid_close);
        }

        holder.getGroupMemberLeftIcon().setVisibility(View.GONE);
        // setUserView later clears this background when the row is reused for a user.
        holder.getRowLayout().setBackgroundResource(R.drawable.friend_bg_grouplist);

        holder.getGroupCount().setVisibility(View.VISIBLE);
        int size = AirGroupManager.getInstance().getGroupMembersCount(group.getGpkKey(), true);
        holder.getGroupCount().setText(mParentActivity.getString(R.string.group_member_count_no_brackets, size));

        holder.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);
    }

    /**
     * The favorite star appears only for ungrouped rows that allow it and whose user is a
     * favorite.
     */
    private void setUserView(FriendListChildViewWrapper holder, AirUser user, boolean isGrouped, boolean hasFavoriteIcon) {

        // 그룹내 멤버일 경우 FavoriteIcon을 반드시 지워주어야 합니다.
        if (isGrouped) {
            holder.getFavoriteIcon().setVisibility(View.GONE);
        } else {
            if (hasFavoriteIcon) {
                if (user.isFavorite()) {
                    holder.getFavoriteIcon().setVisibility(View.VISIBLE);
                } else {
                    holder.getFavoriteIcon().setVisibility(View.GONE);
                }
            } else {
                holder.getFavoriteIcon().setVisibility(View.GONE);
            }
        }

        holder.getNameText().setText(user.getName());

        // The checkbox is enabled unless the user is blocked, withdrawn or in the disabled
        // preselected list. Blocked takes precedence for the bracket label.
        boolean isCheckboxEnabled = true;
        if (user.isBlocked()) {
            holder.getBlockOrWithdrawUserText().setText(R.string.bracket_for_blocked);
            holder.getBlockOrWithdrawUserText().setVisibility(View.VISIBLE);
            isCheckboxEnabled = false;
        } else if (user.isWithdrawedUser()) {
            holder.getBlockOrWithdrawUserText().setText(R.string.bracket_for_exited_friend);
            holder.getBlockOrWithdrawUserText().setVisibility(View.VISIBLE);
            isCheckboxEnabled = false;
        } else {
            holder.getBlockOrWithdrawUserText().setVisibility(View.GONE);
        }

        // The status area depends on the picker type. SMS invite shows the dashed phone number on
        // one line. Group-member selection shows the status text in a bubble on up to two lines.
        // Other types hide it.
        if (mPickRecipientsType == C.PickRecipients.TYPE_SMS_INVITE) {
            if (!ValidationUtils.isEmpty(user.getPn())) {
                holder.getStatusLayout().setVisibility(View.VISIBLE);
                holder.getStatusText().setBackgroundDrawable(null);
                holder.getStatusText().setText(PhoneNumUtils.convertToDashedCtn(user.getPn()));
                holder.getStatusText().setMaxLines(1);
            } else {
                holder.getStatusLayout().setVisibility(View.GONE);
            }
        } else if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
            // 대화자리스트는 전화번호 표기 부분이 상태값이 여러 줄을 표기 하는 부분이 된다.
            if (!ValidationUtils.isEmpty(user.getStatus())) {
                holder.getStatusLayout().setVisibility(View.VISIBLE);
                holder.getStatusText().setBackgroundDrawable(
                        AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_status_bubble_bg));
                holder.getStatusText()
                        .setTextColor(
                                AirCustomThemeManager.getInstance()
                                        .getThemeColor(R.color.theme_friendtab_status_bubble_font_color));
                holder.getStatusText().setText(user.getStatus());
                holder.getStatusText().setMaxLines(2);
            } else {
                holder.getStatusLayout().setVisibility(View.GONE);
            }
        } else {
            holder.getStatusLayout().setVisibility(View.GONE);
        }

        // Only this type touches the user-type badge and phone views; setGroupView hides them
        // under the same condition.
        if (mPickRecipientsType == C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT) {
            // 초대된 사람 type
            // 실친구가 아닌 초대된 사용자를 "초대" 표시한다
            if (user.getUserType() == 4) {
                holder.getUserTypeView().setBackgroundDrawable(
                        AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_invite_bg));
                holder.getUserTypeView().setVisibility(View.VISIBLE);
                holder.getUserPnTextView().setVisibility(View.VISIBLE);
                holder.getUserPnTextView().setText(PhoneNumUtils.convertToDashedCtn(user.getPn()));
            } else {
                holder.getUserTypeView().setVisibility(View.GONE);
                holder.getUserPnTextView().setVisibility(View.GONE);
            }
        }

        holder.getLeftButton().setVisibility(View.GONE);
        holder.getButton().setVisibility(View.GONE);
        holder.getCheckBox().setVisibility(View.VISIBLE);

        // Checked state is recomputed from the shared selection on every bind.
        if (mSelectedItems.contains(user) == true) {
            holder.toggle(true);
        }else {
            holder.toggle(false);
        }

        if (mParentActivity.getDisabledPreselectedUserList() != null) {
            if (mParentActivity.getDisabledPreselectedUserList().contains(user)) {
                isCheckboxEnabled = false;
            }
        }

        holder.getCheckBox().setEnabled(isCheckboxEnabled);

        // 프로필 이미지 설정
        mImageLoader.setPhotoField(holder.getPhotoImage(), holder.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_USER);
        holder.getGroupFoldingIcon().setVisibility(View.GONE);
        if (isGrouped) {
            holder.getGroupMemberLeftIcon().setVisibility(View.VISIBLE);
        } else {
            holder.getGroupMemberLeftIcon().setVisibility(View.GONE);
        }
        // Removes the group-row background that setGroupView may have set on this recycled row.
        holder.getRowLayout().setBackgroundDrawable(null);
        holder.getGroupCount().setVisibility(View.GONE);

        // Users with more than one photo get the stacked frame.
        if (user.getPhotoCount() > 1) {
            holder.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo_multi);
        }else {
            holder.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);
        }
    }

    /**
     * Reports the raw adapter position, counted across group and favorite rows too; views without
     * an Integer tag are ignored.
     */
    public void onClick(View view) {
        Object obj = view.getTag();
        if( obj instanceof Integer ) {
            Integer position = ( (Integer)obj ).intValue();
            if (mItemClickListener != null) {
                mItemClickListener.onItemClicked(position);
            }
        }
    }

    /**
     * Rebuilds the section map when the orientation differs from the one it was built for.
     * createSectionIndxer calls back into this method, and since the flag is flipped first, that
     * inner call finds the orientations agreeing and does not rebuild again.
     */
    public String[] getSections() {
        String[] sections;

        int screenOrientation = AirApplication.getInstance().getWindowRotation();

        if (screenOrientation == Surface.ROTATION_90 || screenOrientation == Surface.ROTATION_270) {
            // 가로모드
            if (mIsSectionLandscape == false) {
                mIsSectionLandscape = true;
                createSectionIndxer();
            }
            sections = mSectionsLandscape;
        } else {
            // 세로모드
            if (mIsSectionLandscape == true) {
                mIsSectionLandscape = false;
                createSectionIndxer();
            }
            sections = mSectionsPortrait;
        }
        return sections;
    }

    /**
     * The map holds indices into mItems, so the group and favorite block sizes are added. Example:
     * 3 group rows, 2 favorites and a section mapped to 5 give 10. Sections without users return
     * -1.
     */
    public int getPositionForSection(int section) {
        int offset = 0;
        if (mFoldableGroupList != null) {
            offset = mFoldableGroupList.getSize();
        }

        if (mFavoriteItems != null) {
            offset += mFavoriteItems.size();
        }

        Integer index = mSectionIndexer.get(section);

        if (index == null) {
            return -1;
        }
        return offset + index.intValue();
    }

    /**
     * A negative section clears and hides the overlay text; a non-negative one must be below the
     * length of getSections.
     */
    public void drawSectionText(int section) {
        if (mIndexScrollText != null) {
            if (section >= 0) {
                mIndexScrollText.setText(getSections()[section]);
                mIndexScrollText.setVisibility(View.VISIBLE);
            }else {
                mIndexScrollText.setText("");
                mIndexScrollText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Walks mItems and, at the first user and at each change of initial from the previous user,
     * assigns the current index to the first unassigned section whose title equals the initial or
     * shares a scope entry with it. Each section is taken at most once, so a later run of the same
     * initial goes to the next matching free section or nowhere. Example: initials X, X, Y put X's
     * section at 0 and Y's at 2. Null users are skipped, and a null previous user counts as an
     * empty initial.
     */
    private void createSectionIndxer() {
        mSectionIndexer.clear();

        String currentChosungStr = "";
        String prevChosungStr = "";
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                AirUser item = mItems.get(i);
                if (item == null) {
                    continue;
                }

                if (i == 0) {
                    // First item
                    currentChosungStr = HangulUtils.getFirstHangulChosungString(item.getName());
                    String[] tmpSections = getSections();
                    for (int j = 0; j < tmpSections.length; j++) {
                        if (mSectionIndexer.get(j) != null) {
                            continue;
                        }

                        if (tmpSections[j].equals(currentChosungStr) || findSectionScope(tmpSections[j], currentChosungStr)) {
                            mSectionIndexer.put(j, i);
                            break;
                        }
                    }
                }else {
                    AirUser prevItem = mItems.get(i - 1);
                    prevChosungStr = prevItem == null ? "" : HangulUtils.getFirstHangulChosungString(prevItem.getName());
                    currentChosungStr = HangulUtils.getFirstHangulChosungString(item.getName());
                    if (!prevChosungStr.equals(currentChosungStr)) {
                        String[] tmpSections = getSections();
                        for (int j = 0; j < tmpSections.length; j++) {
                            if (mSectionIndexer.get(j) != null) {
                                continue;
                            }

                            if (tmpSections[j].equals(currentChosungStr) || findSectionScope(tmpSections[j], currentChosungStr)) {
                                mSectionIndexer.put(j, i);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns false if either string is empty. In landscape, the strings match when one scope
     * entry contains both. In portrait, scopes are checked only when both first characters are
     * uppercase A–Z, so any other initial matches a portrait title only by exact equality in
     * createSectionIndxer.
     */
    private boolean findSectionScope(String indexTitle, String name) {
        boolean result = false;
        if (!ValidationUtils.isEmpty(indexTitle) && !ValidationUtils.isEmpty(name)) {
            if (mIsSectionLandscape) {
                for (int i = 0; i < mSectionScopeLandscape.length; i++) {
                    if (ValidationUtils.isContains(mSectionScopeLandscape[i], indexTitle)
                            && ValidationUtils.isContains(mSectionScopeLandscape[i], name)) {
                        result = true;
                        break;
                    }
                }
            } else {
                char initialIndexTitle = indexTitle.charAt(0);
                char initialName = name.charAt(0);
                // 알파벳일 경우 사용함
                if ((initialIndexTitle >= 'A' && initialIndexTitle <= 'Z') && (initialName >= 'A' && initialName <= 'Z')) {
                    for (int i = 0; i < mSectionScopePortrait.length; i++) {

                        if (ValidationUtils.isContains(mSectionScopePortrait[i], indexTitle)
                                && ValidationUtils.isContains(mSectionScopePortrait[i], name)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

}
