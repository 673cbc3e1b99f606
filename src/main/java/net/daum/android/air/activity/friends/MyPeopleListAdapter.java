/*
 * Feeds the friends screen's ExpandableListView. setItemList packs up to six sections into an
 * ordered list of pairs, each holding a type code 0–5 and its data, and skips empty lists. The
 * sections are own profile, birthdays, new friends, favorites, groups and the full people list,
 * and setItemList records where the type-5 people list landed. The adapter callbacks branch on the
 * type code to fill recycled group headers and child rows; three helpers build the user, group and
 * own-profile rows. For fast scrolling, the class maps each section to the first type-5 child
 * whose initial falls in it, rebuilding that map when the items or the portrait/landscape section
 * set change, and getPositionForSection converts a section into a flat list position through the
 * parent activity's list view.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasGetGroupIdTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirTopicDao;

public class MyPeopleListAdapter extends BaseExpandableListAdapter implements FriendSectionIndexer {

    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    private static final String TAG = MyPeopleListAdapter.class.getSimpleName();
    private MyPeopleListActivity mParentActivity;
    /**
     * Overlay text shown while fast-scrolling; drawSectionText writes to it without a null check,
     * so the activity must already hold a view with id indexScrollText when the adapter is built.
     */
    private TextView mIndexScrollText;
    private AirProfileImageLoader mImageLoader = null;
    /**
     * One entry per visible group, in display order: first is the type code (0 profile, 1
     * birthdays, 2 new, 3 favorites, 4 groups, 5 full people list), second is the caller's list
     * object itself (null for type 0), so later changes to that list show up here.
     */
    private ArrayList<Pair<Integer, Object>> mExpandableGroupList;
    /**
     * Position of the type-5 group inside mExpandableGroupList, or -1 when that list was absent or
     * empty; the section map and getPositionForSection both address children through it.
     */
    private int mMyPeopleListGroupIndex = -1;
    private LayoutInflater mInflater;

    /** SectionIndexer functionality */
    private String[] mSectionsPortrait = AirLocaleManager.getInstance().getSectionsPortrait();
    private String[] mSectionsLandscape = AirLocaleManager.getInstance().getSectionsLandscape();
    private String[] mSectionScopePortrait = AirLocaleManager.getInstance().getSectionScopePortrait();
    private String[] mSectionScopeLandscape = AirLocaleManager.getInstance().getSectionScopeLandscape();
    /**
     * Section index to child position inside the type-5 list; a section absent from the map has no
     * matching person.
     */
    private HashMap<Integer, Integer> mSectionIndexer = new HashMap<Integer, Integer>();
    /**
     * Records which section arrays the map in mSectionIndexer was built against, so getSections
     * can tell when the rotation changed and the map must be rebuilt.
     */
    private boolean mIsSectionLandscape = false;

    public MyPeopleListAdapter(MyPeopleListActivity parentActivity, ArrayList<AirUser> birthDayList,
            ArrayList<AirUser> newList, ArrayList<AirUser> favoriteList, ArrayList<AirGroup> groupList,
            ArrayList<AirUser> myPeopleList, boolean showMyProfile) {
        mParentActivity = parentActivity;
        mIndexScrollText = (TextView) mParentActivity.findViewById(R.id.indexScrollText);
        mInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must exist before setItemList runs, because setItemList clears and refills it.
        mExpandableGroupList = new ArrayList<Pair<Integer, Object>>();
        
        // Runs the first build, including the section map, before the image loader is fetched;
        // nothing on that path touches mImageLoader.
        setItemList(birthDayList, newList, favoriteList, groupList, myPeopleList, showMyProfile);

        mImageLoader = AirProfileImageLoader.getInstance();
    }

    /**
     * Rebuilds the group list from scratch and then the section map; it does not call
     * notifyDataSetChanged, so the caller must do that for the list view to redraw.
     */
    public void setItemList(ArrayList<AirUser> birthDayList, ArrayList<AirUser> newList,
            ArrayList<AirUser> favoriteList, ArrayList<AirGroup> groupList,
            ArrayList<AirUser> myPeopleList, boolean showMyProfile) {
        
        // Reset first so a call without a people list does not leave a stale index pointing into
        // the new group list.
        mMyPeopleListGroupIndex = -1;
        
        mExpandableGroupList.clear();
        
        // The profile group carries no list; its single child is produced in getChild and
        // getChildrenCount from the preference store.
        if (showMyProfile) {
            mExpandableGroupList.add(new Pair<Integer, Object>(0, null));
        }
        // A list is added only when non-null and non-empty, so the group positions shift: with no
        // birthdays or new friends but a profile and favorites, favorites sits at position 1.
        if (birthDayList != null && birthDayList.size() > 0) {
            mExpandableGroupList.add(new Pair<Integer, Object>(1, birthDayList));
        }
        if (newList != null && newList.size() > 0) {
            mExpandableGroupList.add(new Pair<Integer, Object>(2, newList));
        }
        if (favoriteList != null && favoriteList.size() > 0) {
            mExpandableGroupList.add(new Pair<Integer, Object>(3, favoriteList));
        }
        if (groupList != null && groupList.size() > 0) {
            mExpandableGroupList.add(new Pair<Integer, Object>(4, groupList));
        }
        if (myPeopleList != null && myPeopleList.size() > 0) {
            mExpandableGroupList.add(new Pair<Integer, Object>(5, myPeopleList));
            // Type 5 is appended last, so its index is always size-1 at this point; for example,
            // with the profile, favorites and groups present it becomes 3.
            mMyPeopleListGroupIndex = mExpandableGroupList.size()-1;
        }
        // Built after the group list so it can read the type-5 list through
        // mMyPeopleListGroupIndex.
        createSectionIndxer();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        FriendListGroupViewWrapper groupWrapper = null;
        View view = convertView;
        // Recycled header views keep their wrapper in the tag; only fresh inflations get a new
        // wrapper and the theme background, so every property set below must be set on each
        // branch.
        if (view == null) {
            view = mInflater.inflate(R.layout.friends_group_indicator, null);

            groupWrapper = new FriendListGroupViewWrapper(view);
            view.setTag(groupWrapper);

            view.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                    R.drawable.theme_common_list_section_bg));
        } else {
            groupWrapper = (FriendListGroupViewWrapper) view.getTag();
        }

        // The expand icon's enabled state is what shows open or closed for this header.
        groupWrapper.getGroupExpandIcon().setEnabled(isExpanded);

        Pair<Integer, Object> group = (Pair<Integer, Object>) getGroup(groupPosition);

        if (group != null) {
            // Counts come from the stored list, so a header reads for example "label (3)" for
            // three children; count is zero only if the caller emptied its list after setItemList,
            // and then the expand icon is hidden.
            int count = getChildrenCount(group);
            
            switch (group.first) {
                case 0: { // 내 프로필
                    groupWrapper.getGroupTitle().setText(R.string.settings_menu_myprofile);
                    // Compound drawables are cleared explicitly because a recycled header may
                    // still carry the new-friend icon from case 2.
                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
                    groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    break;
                }
                case 1: { // 생일
                    StringBuffer subTitle = new StringBuffer(mParentActivity.getString(R.string.vcard_birthday));
                    if (count > 0) {
                        subTitle.append(" (").append(count).append(")");
                    }
                    groupWrapper.getGroupTitle().setText(subTitle);
                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
                    if (count == 0) {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    } else {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 2: { // 새로운 친구 (최근 친구)
                    StringBuffer subTitle = new StringBuffer(mParentActivity
                            .getString(R.string.common_new_friend));
                    if (count > 0) {
                        subTitle.append(" (").append(count).append(")");
                    }
                    groupWrapper.getGroupTitle().setText(subTitle);

                    Drawable newIcon = mParentActivity.getResources().getDrawable(R.drawable.friend_ico_new);
                    // A drawable passed to setCompoundDrawables needs bounds set first, otherwise
                    // it draws with empty bounds.
                    newIcon.setBounds(0, 0, newIcon.getIntrinsicWidth(), newIcon.getIntrinsicHeight());

                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, newIcon, null);
                    if (count == 0) {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    } else {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 3: { // 즐겨찾기
                    StringBuffer subTitle = new StringBuffer(mParentActivity.getString(R.string.common_favorite));
                    if (count > 0) {
                        subTitle.append(" (").append(count).append(")");
                    }
                    groupWrapper.getGroupTitle().setText(subTitle);
                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
                    if (count == 0) {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    } else {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 4: { // 그룹
                    StringBuffer subTitle = new StringBuffer(mParentActivity.getString(R.string.common_group));
                    if (count > 0) {
                        subTitle.append(" (").append(count).append(")");
                    }
                    groupWrapper.getGroupTitle().setText(subTitle);
                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
                    if (count == 0) {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    } else {
                        groupWrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // The people-list header shows the first person's initial instead of a label, and
                // getChlidUserView hides the sub-index on child 0 so that initial is not repeated.
                case 5: {
                    if (count > 0) {
                        AirUser firstUser = (AirUser) getChild(groupPosition, 0);
                        groupWrapper.getGroupTitle().setText(
                                HangulUtils.getFirstHangulChosungString(firstUser.getName()));
                    }
                    groupWrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
                    groupWrapper.getGroupExpandIcon().setVisibility(View.GONE);
                    
                    break;
                }
            }
        }
        
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        FriendListChildViewWrapper childWrapper = null;
        View view = convertView;
        // Child rows follow the same recycling rule as headers: fresh inflations get themed
        // background and name color once, reused rows must have every per-row property reset
        // below.
        if (view == null) {
            view = mInflater.inflate(R.layout.friends_list_row, null);

            childWrapper = new FriendListChildViewWrapper(view);
            view.setTag(childWrapper);
            
            view.findViewById(R.id.rowFrameLayout).setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
            childWrapper.getNameText().setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
        } else {
            childWrapper = (FriendListChildViewWrapper) view.getTag();
        }
        
        AirUser searchingUser = null;
        AirGroup searchingGroup = null;
        
        Pair<Integer, Object> groupPair = (Pair<Integer, Object>) getGroup(groupPosition);
        
        if (groupPair != null) {
            // Types 1, 2 and 3 have no break and fall through into case 5, so all user lists share
            // one cast to AirUser; only type 4 holds AirGroup objects.
            switch(groupPair.first) {
                case 0: { // do nothing
                    break;
                }
                case 1: { // 생일
                }
                case 2: { // 새로운 친구 (최근 친구)
                }
                case 3: { // 즐겨찾기
                }
                case 5: {
                    searchingUser = (AirUser) getChild(groupPosition, childPosition); 
                    break;
                }
                case 4: { // 그룹
                    searchingGroup = (AirGroup) getChild(groupPosition, childPosition); 
                    break;
                }
            }
        }
        
        // Stays null for group and own-profile rows, so only user rows can turn the channel badge
        // on through isChannelTalk.
        String pkKey = null;
        if (searchingUser != null) {
            getChlidUserView(searchingUser, childWrapper, groupPair, groupPosition, childPosition);
            pkKey = searchingUser.getPkKey();
        } else if (searchingGroup != null) {
            getChlidGroupView(searchingGroup, childWrapper);
        } else {
            // Reached for the profile row, or when the group is a user or group type whose
            // getChild returned null; the latter case only hides the two buttons.
            int type = groupPair.first;
            if (type == 0) {
                getChildMyProfileView(childWrapper);
            } else {
                childWrapper.getGroupChatButton().setVisibility(View.GONE);
                childWrapper.getGroupChatButton().setOnClickListener(null);
                childWrapper.getButton().setVisibility(View.GONE);
                childWrapper.getButton().setOnClickListener(null);
            }
        }

        childWrapper.getChannelView().setVisibility(
                ValidationUtils.isChannelTalk(pkKey) ? View.VISIBLE : View.GONE);  
        
        // Clicks on the photo area are turned off for every row type.
        childWrapper.getPhotoLayout().setClickable(false);
        
        return view;
    }

    /**
     * Fills a row for one AirUser; the sub-index header, favorite star, status bubble, new/updated
     * icons and photo frame depend on the user and on which group the row is in.
     */
    private void getChlidUserView(AirUser user, FriendListChildViewWrapper childWrapper,
            Pair<Integer, Object> groupPair, int groupPosition, int childPosition) {
        boolean indexShouldGone = false;

        // 앞 사람과 초성이 다를 때만 섹션 인덱스를 표시한다.
        if (groupPair.first == 5) {
            // Child 0 never shows one, since the group header already shows its initial.
            if (childPosition > 0) {
                AirUser prevUser = (AirUser) getChild(groupPosition, childPosition - 1);
                if (prevUser != null) {
                    String prevUserName = prevUser.getName();
                    // If the previous name is null the comparison is skipped and indexShouldGone
                    // stays false, so the sub-header is shown.
                    if (prevUserName != null) {
                        String prevChosung = HangulUtils.getFirstHangulChosungString(prevUserName);
                        String curChosung = HangulUtils.getFirstHangulChosungString(user.getName());
                        // An empty initial string falls back to a space, so two names without an
                        // initial compare equal and the second hides its sub-header.
                        char prevFirstChosung = ' ';
                        if (prevChosung.length() > 0) {
                            prevFirstChosung = prevChosung.charAt(0);
                        }
                        char curFirstChosung = ' ';
                        if (curChosung.length() > 0) {
                            curFirstChosung = curChosung.charAt(0);
                        }
                        // Only the first character of each initial string is compared; for
                        // children 0..3 whose initials start with X, X, Y, Y, only child 2 shows a
                        // sub-header.
                        if (prevFirstChosung == curFirstChosung) {
                            indexShouldGone = true;
                        }
                    }
                }
                if (indexShouldGone == false) {
                    childWrapper.getSubIndexLayout().setVisibility(View.VISIBLE);
                    childWrapper.getSubIndexLayout().setBackgroundDrawable(
                            AirCustomThemeManager.getInstance().getThemeDrawable(
                                    R.drawable.theme_common_list_section_bg));
                    childWrapper.getSubIndex().setText(
                            HangulUtils.getFirstHangulChosungString(user.getName()));
                    childWrapper.getSubIndex().setTextColor(AirCustomThemeManager.getInstance().getThemeColor(R.color.theme_common_list_section_font_color));
                } else {
                    childWrapper.getSubIndexLayout().setVisibility(View.GONE);
                }
            } else {
                childWrapper.getSubIndexLayout().setVisibility(View.GONE);
            }
        } else {
            childWrapper.getSubIndexLayout().setVisibility(View.GONE);
        }

        String status = user.getStatus();
        // Status bubble is themed each time because recycled rows may have come from a different
        // theme state.
        if (!ValidationUtils.isEmpty(status)) {
            childWrapper.getStatusLayout().setVisibility(View.VISIBLE);
            
            childWrapper.getStatusText().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_status_bubble_bg));
            childWrapper.getStatusText().setTextColor(AirCustomThemeManager.getInstance().getThemeColor(R.color.theme_friendtab_status_bubble_font_color));
            
            childWrapper.getStatusText().setText(status);
        } else {
            childWrapper.getStatusLayout().setVisibility(View.GONE);
        }

        // 즐겨찾기 아이콘 표시
        if (user.isFavorite() && groupPair.first != 3) {
            childWrapper.getFavoriteIcon().setVisibility(View.VISIBLE);
        } else {
            childWrapper.getFavoriteIcon().setVisibility(View.GONE);
        }

        childWrapper.getNameText().setText(user.getName());
        childWrapper.getGroupCount().setVisibility(View.GONE);
        
        mImageLoader.setPhotoField(childWrapper.getPhotoImage(), childWrapper.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_USER);
        
        childWrapper.getPhotoImage().setOnClickListener(null);
        childWrapper.getPhotoImage().setClickable(false);

        // A multi-photo frame is used when the user has more than one photo.
        if (user.getPhotoCount() > 1) {
            childWrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo_multi);
        } else {
            childWrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);
        }

        // The new icon wins: an updated profile shows the up icon only when the user is not new.
        if (user.isNew()) {
            childWrapper.getNewIconView().setVisibility(View.VISIBLE);
            childWrapper.getUpIconView().setVisibility(View.GONE);
        } else {
            childWrapper.getNewIconView().setVisibility(View.GONE);
            if (user.isProfileUpdated()) {
                childWrapper.getUpIconView().setVisibility(View.VISIBLE);
            } else {
                childWrapper.getUpIconView().setVisibility(View.GONE);
            }
        }
        
        // User rows never show the group-chat or action button, and their listeners are cleared so
        // a recycled group row's click handler cannot fire here.
        childWrapper.getGroupChatButton().setVisibility(View.GONE);
        childWrapper.getGroupChatButton().setOnClickListener(null);
        childWrapper.getButton().setVisibility(View.GONE);
        childWrapper.getButton().setOnClickListener(null);
    }

    /**
     * Fills a row for one AirGroup: group photo by its key, member count text, no status or
     * badges, and a visible group-chat button whose listener captures this group.
     */
    private void getChlidGroupView(final AirGroup group, FriendListChildViewWrapper childWrapper) {
        childWrapper.getSubIndexLayout().setVisibility(View.GONE);
        
        // photo URL to drawable
        mImageLoader.setPhotoField(childWrapper.getPhotoImage(), childWrapper.getPhotoImageBG(), group.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);

        childWrapper.getPhotoImage().setOnClickListener(null);
        childWrapper.getPhotoImage().setClickable(false);

        childWrapper.getNewIconView().setVisibility(View.GONE);
        childWrapper.getUpIconView().setVisibility(View.GONE);

        childWrapper.getFavoriteIcon().setVisibility(View.GONE);
        childWrapper.getGroupCount().setVisibility(View.VISIBLE);

        // The member count is looked up from AirGroupManager on every bind rather than taken from
        // the AirGroup object.
        int memberCount = AirGroupManager.getInstance()
                .getGroupMembersCount(group.getGpkKey(), true);
        childWrapper.getGroupCount().setText(
                mParentActivity.getString(R.string.group_member_count_no_brackets, memberCount));
        childWrapper.getNameText().setText(group.getName());
        childWrapper.getStatusLayout().setVisibility(View.GONE);
        childWrapper.getButton().setVisibility(View.GONE);
        childWrapper.getButton().setOnClickListener(null);

        childWrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);

        childWrapper.getGroupChatButton().setVisibility(View.VISIBLE);
        childWrapper.getGroupChatButton().setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_group_chat_bg));
        // A new listener is attached on every bind so the captured group always matches the row's
        // current content.
        childWrapper.getGroupChatButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks do nothing unless isGroupTalk accepts the group's key.
                if (ValidationUtils.isGroupTalk(group.getGpkKey())) {
                    ActionStatManager.getInstance().increaseActionCnt(11041);
                    // 최근 그룹톡이 있으면 바로 TalkActivity로 이동하고, 없으면 그룹 아이디를 받아온다.
                    AirTopic lastTopic = AirTopicDao.getInstance()
                            .getLatestChatTopicWithGpkKey(group.getGpkKey());

                    // With no earlier chat topic for this group, a WasGetGroupIdTask is started to
                    // obtain a group id; otherwise the talk screen opens directly with the stored
                    // topic's gid.
                    if (lastTopic == null) {
                        new WasGetGroupIdTask(mParentActivity, group.getGpkKey(),
                                13, true, false).execute();
                    } else {
                        TalkActivity.invokeActivityWithSoftInput(mParentActivity, lastTopic.getGid(),
                                group.getGpkKey());
                    }
                }
            }

        });
    }

    /**
     * Fills the single child of the profile group from AirPreferenceManager (own key, photo count,
     * status and name) rather than from any list.
     */
    private void getChildMyProfileView(FriendListChildViewWrapper childWrapper) {
        childWrapper.getSubIndexLayout().setVisibility(View.GONE);

        mImageLoader.setPhotoField(
                childWrapper.getPhotoImage(),
                childWrapper.getPhotoImageBG(),
                AirPreferenceManager.getInstance().getPkKey(),
                AirProfileImageLoader.FLAG_PKKEY);

        childWrapper.getPhotoImage().setOnClickListener(null);
        childWrapper.getPhotoImage().setClickable(false);

        // Same frame rule as user rows: more than one profile photo gives the multi-photo frame.
        if (AirPreferenceManager.getInstance().getProfilePhotoCount() > 1) {
            childWrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo_multi);
        } else {
            childWrapper.getPhotoImageFrame().setBackgroundResource(R.drawable.talk_img_photo);
        }
        
        String status = AirPreferenceManager.getInstance().getStatus();
        if (!ValidationUtils.isEmpty(status)) {
            childWrapper.getStatusLayout().setVisibility(View.VISIBLE);

            childWrapper.getStatusText().setBackgroundDrawable(
                    AirCustomThemeManager.getInstance().getThemeDrawable(
                            R.drawable.theme_friendtab_status_bubble_bg));
            childWrapper.getStatusText().setTextColor(
                    AirCustomThemeManager.getInstance().getThemeColor(
                            R.color.theme_friendtab_status_bubble_font_color));

            childWrapper.getStatusText().setText(status);
        } else {
            childWrapper.getStatusLayout().setVisibility(View.GONE);
        }

        childWrapper.getFavoriteIcon().setVisibility(View.GONE);
        childWrapper.getNameText().setText(AirPreferenceManager.getInstance().getName());
        childWrapper.getGroupCount().setVisibility(View.GONE);

        childWrapper.getNewIconView().setVisibility(View.GONE);
        childWrapper.getUpIconView().setVisibility(View.GONE);

        // Buttons are hidden and unhooked so nothing carries over from a recycled group row.
        childWrapper.getGroupChatButton().setVisibility(View.GONE);
        childWrapper.getGroupChatButton().setOnClickListener(null);
        childWrapper.getButton().setVisibility(View.GONE);
        childWrapper.getButton().setOnClickListener(null);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mExpandableGroupList != null) {
            Pair<Integer, Object> groupItem = mExpandableGroupList.get(groupPosition);
            if (groupItem != null) {
                int type = groupItem.first;
                
                // Types 1, 2 and 3 fall through into case 5, sharing the AirUser list cast.
                switch (type) {
                case 0: { // 내 프로필
                    return AirPreferenceManager.getInstance().getPkKey();
                }
                case 1: { // 생일
                }
                case 2: { // 새로운 친구 (최근 친구)
                }
                case 3: { // 즐겨찾기
                }
                case 5: {
                    ArrayList<AirUser> list = (ArrayList<AirUser>) groupItem.second;
                    return list.get(childPosition);
                }
                case 4: { // 그룹
                    ArrayList<AirGroup> list = (ArrayList<AirGroup>) groupItem.second;
                    return list.get(childPosition);
                }
                }
            }
        }
        
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Delegates to the Pair overload, which getGroupView also calls directly with the group it
        // already fetched.
        return mExpandableGroupList == null ? 0 : getChildrenCount(mExpandableGroupList.get(groupPosition));
    }
    
    private int getChildrenCount(Pair<Integer, Object> groupItem) {
        int count = 0;
        
        // A null pair gives 0; type 0 always has exactly one child, and any type other than 0–5
        // gives 0.
        if (groupItem == null) return count;
        
        int type = groupItem.first;
        switch (type) {
        case 0: { // 내 프로필
            return 1;
        }
        case 1: { // 생일
        }
        case 2: { // 새로운 친구 (최근 친구)
        }
        case 3: { // 즐겨찾기
        }
        case 5: {
            ArrayList<AirUser> list = (ArrayList<AirUser>) groupItem.second;
            count = list.size();
            break;
        }
        case 4: { // 그룹
            ArrayList<AirGroup> list = (ArrayList<AirGroup>) groupItem.second;
            count = list.size();
            break;
        }
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        
        // Out-of-range positions give null instead of throwing, which getGroupView and
        // getChildView check before switching on the type.
        return mExpandableGroupList != null && mExpandableGroupList.size() > groupPosition ? mExpandableGroupList
                .get(groupPosition) : null;

    }

    @Override
    public int getGroupCount() {
        return mExpandableGroupList == null ? 0 : mExpandableGroupList.size();
    }

    /**
     * The group id is the type code, not the position; since setItemList adds each type at most
     * once, ids stay unique and follow a section even when empty sections before it are dropped.
     */
    @Override
    public long getGroupId(int groupPosition) {
        long returnValue = 0;
        if (mExpandableGroupList != null) {
            if (mExpandableGroupList.size() > groupPosition) {
                Pair<Integer, Object> groupItem = mExpandableGroupList.get(groupPosition);
                if (groupItem != null) {
                    returnValue = groupItem.first;
                }
            }
        }

        // Falls back to 0, the profile type's code, when the position is out of range or the pair
        // is null.
        return returnValue;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * After the normal collapse handling, collapsing the people list (type 5), whose header has no
     * expand icon, hands control to the activity's expandGroup with this adapter and false.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        
        if (mExpandableGroupList != null) {
            Pair<Integer, Object> groupItem = mExpandableGroupList.get(groupPosition);
            if (groupItem != null) {
                int type = groupItem.first;
                if (type == 5) {
                    mParentActivity.expandGroup(this, false);
                }
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }
    
    /**
     * Landscape is taken to be rotation 90 or 270; any other rotation uses the portrait arrays.
     */
    @Override
    public String[] getSections() {
        final int currentRotation = AirApplication.getInstance().getWindowRotation();
        
        String[] currentSectionString = null;
        if (currentRotation == Surface.ROTATION_90 || currentRotation == Surface.ROTATION_270) {
            // Switching orientation rebuilds the section map, because section indexes point into a
            // different array in each orientation.
            if (mIsSectionLandscape != true) {
                mIsSectionLandscape = true;
                // createSectionIndxer itself calls getSections; by then the flag already matches,
                // so the nested call does not rebuild again.
                createSectionIndxer();
            }
            currentSectionString = mSectionsLandscape;
        } else {
            if (mIsSectionLandscape != false) {
                mIsSectionLandscape = false;
                createSectionIndxer();
            }
            currentSectionString = mSectionsPortrait;
        }
        
        return currentSectionString;
    }

    @Override
    public void drawSectionText(int section) {
        // A negative section hides the overlay; INVISIBLE keeps its layout space, and the text is
        // cleared so stale text cannot flash when it reappears.
        if (section >= 0) {
            // Goes through getSections so the label comes from the current orientation's array,
            // rebuilding the map if the rotation just changed.
            mIndexScrollText.setText(getSections()[section]);
            mIndexScrollText.setVisibility(View.VISIBLE);
        } else {
            mIndexScrollText.setText("");
            mIndexScrollText.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getPositionForSection(int section) {

        int flatListPosition = -1;

        Integer positionObject = mSectionIndexer.get(section);

        if (positionObject != null) {
            long packedPosition;
            // Child 0 maps to the group header rather than the first child, so scrolling to the
            // first section also shows that header; for example, with the type-5 group at index 3,
            // child 7 becomes the packed child (3, 7).
            if (positionObject == 0) {
                packedPosition = ExpandableListView
                        .getPackedPositionForGroup(mMyPeopleListGroupIndex);
            } else {
                packedPosition = ExpandableListView.getPackedPositionForChild(mMyPeopleListGroupIndex,
                        positionObject);
            }

            flatListPosition = mParentActivity.mFriendsListView.getFlatListPosition(packedPosition);
        }

        return flatListPosition;
    }

    /**
     * Walks the type-5 list in order and, at each child whose initial differs from the previous
     * child's, records that child for the first unclaimed section that matches its initial, either
     * exactly or through findSectionScope.
     */
    private void createSectionIndxer() {
        // create hashmap based on parent list
        mSectionIndexer.clear();

        if (mExpandableGroupList != null) {
            ArrayList<AirUser> mypeopleList = null;

            if (mMyPeopleListGroupIndex != -1) {
                Pair<Integer, Object> groupPair = mExpandableGroupList.get(mMyPeopleListGroupIndex);
                mypeopleList = (ArrayList<AirUser>) groupPair.second;
            }

            if (mypeopleList != null) {
                for (int chidlIndex = 0; chidlIndex < mypeopleList.size(); chidlIndex++) {
                    AirUser currentUser = mypeopleList.get(chidlIndex);
                    if (currentUser != null) {
                        // The first child is always considered; later children only when their
                        // initial string differs from the one before it.
                        if (chidlIndex == 0) {
                            String chosung = HangulUtils
                                    .getFirstHangulChosungString(currentUser.getName());

                            // This call can switch orientation and rebuild the map from inside
                            // this loop; the null check below then keeps the entries the nested
                            // build already placed.
                            String[] sections = getSections();
                            for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                                // The null check keeps the earliest child per section, and break
                                // assigns at most one section per child; with initials X, X, Y and
                                // sections [X, Y], section 0 maps to child 0 and section 1 to
                                // child 2.
                                if (mSectionIndexer.get(sectionIndex) == null
                                        && (sections[sectionIndex].equals(chosung) || findSectionScope(
                                                sections[sectionIndex], chosung))) {

                                    mSectionIndexer.put(sectionIndex, chidlIndex); // new
                                                                                   // mapping
                                    break;
                                }
                            }
                        } else {
                            AirUser prevUser = mypeopleList.get(chidlIndex - 1);
                            String prevChosung = HangulUtils
                                    .getFirstHangulChosungString(prevUser.getName());
                            String chosung = HangulUtils
                                    .getFirstHangulChosungString(currentUser.getName());

                            // The whole initial strings are compared here, unlike the
                            // first-character comparison used for sub-headers in getChlidUserView.
                            if (!prevChosung.equals(chosung)) {
                                String[] sections = getSections();
                                for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                                    if (mSectionIndexer.get(sectionIndex) == null
                                            && (sections[sectionIndex].equals(chosung) || findSectionScope(
                                                    sections[sectionIndex], chosung))) {

                                        mSectionIndexer.put(sectionIndex, chidlIndex); // new
                                                                                       // mapping
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets one section cover several initials: true when some scope entry satisfies
     * ValidationUtils.isContains with both the section string and the initial string; an empty
     * section or initial gives false.
     */
    private boolean findSectionScope(String sectionString, String chosungString) {
        if (!ValidationUtils.isEmpty(sectionString) && !ValidationUtils.isEmpty(chosungString)) {
            if (mIsSectionLandscape) {
                // In landscape, every section is eligible for scope matching.
                for (int scopeIndex = 0; scopeIndex < mSectionScopeLandscape.length; scopeIndex++) {
                    if (ValidationUtils.isContains(mSectionScopeLandscape[scopeIndex], sectionString)
                            && ValidationUtils.isContains(mSectionScopeLandscape[scopeIndex],
                                    chosungString)) {
                        return true;
                    }
                }
            } else {
                char sectionChar = sectionString.charAt(0);
                char chosungChar = chosungString.charAt(0);

                // In portrait, scope matching applies only when both first characters are
                // uppercase Latin letters A to Z; any other pair must match exactly in
                // createSectionIndxer.
                if (sectionChar >= 65 && sectionChar <= 90 && chosungChar >= 65 && chosungChar <= 90) {
                    for (int scopeIndex = 0; scopeIndex < mSectionScopePortrait.length; scopeIndex++) {
                        if (ValidationUtils.isContains(mSectionScopePortrait[scopeIndex], sectionString)
                                && ValidationUtils.isContains(mSectionScopePortrait[scopeIndex],
                                        chosungString)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
