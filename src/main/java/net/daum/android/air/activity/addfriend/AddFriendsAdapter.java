/*
 * Feeds the add-friend menu into an expandable list, using a header list and a map from header
 * text to that header's entries. Both come from the caller and are stored by reference, not
 * copied. Group rows are plain section titles with the expand indicator hidden. Each child row
 * shows its entry's text, an icon chosen by command type, and a badge whose count comes from the
 * recommend cache, or from the random chat manager for type 8.
 */
package net.daum.android.air.activity.addfriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.FriendListGroupViewWrapper;
import net.daum.android.air.activity.random_chat.RandomChatManager;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;

public class AddFriendsAdapter extends BaseExpandableListAdapter {
    private List<String> mListDataHeader;
    private HashMap<String, List<RecommendMenu>> mListDataChild;
    private LayoutInflater mInflater;

    public AddFriendsAdapter(Context context, ArrayList<String> listDataHeader, HashMap<String, List<RecommendMenu>> listDataChild) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListDataHeader = listDataHeader;
        mListDataChild = listDataChild;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each header at groupPosition must have a list in the map, or this lookup fails;
        // getChildrenCount depends on the same rule.
        return mListDataChild.get(mListDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, which is allowed because hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = convertView;

        AirCustomThemeManager themeManager = AirCustomThemeManager.getInstance();

        // The background and arrow are set only when a row is first inflated; a recycled view
        // keeps them. The badge and title color are applied on every bind.
        if (view == null) {
            view = mInflater.inflate(R.layout.addfriend_tab_menu_row_layout, null);
            view.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
            themeManager.findViewByIdWithImage(view, R.id.list_item_arrow, R.drawable.theme_common_list_item_arrow);
        }
        TextView badge = themeManager.findViewByIdWithTextColor(view, R.id.tab_badge, R.color.theme_common_tab_badge_font_color,
            R.drawable.theme_common_tab_badge_icon);
        TextView title = (TextView) view.findViewById(R.id.recommend_menu_title);
        title.setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));

        RecommendMenu menudata = (RecommendMenu) getChild(groupPosition, childPosition);
        title.setText(menudata.getMenuString());

        //  recommend count
        int count = 0;
        // This may be null when nothing is cached yet; in that case only type 8 can show a nonzero
        // badge, since its count does not depend on this info.
        RecommendUserListInfo userinfo = RecommendFriendsCacheManager.getInstance().getCachedRecommendCountInfo();

        switch (menudata.getCommandType()) {
        case 0:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_search_icon);
            break;
        case 2:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_recommend_buddy_icon);
            if (userinfo != null) {
                // Buddy recommendations count only when the preference allows them. For example,
                // with 3 cached buddy recommendations but the preference off, count stays 0 and
                // the badge is hidden.
                if (AirPreferenceManager.getInstance().getAllowBuddyRecommend()) {
                    count = userinfo.getRecommendBuddyCount();
                }
            }
            break;
        case 4:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_bot_icon);
            if (userinfo != null) {
                count = userinfo.getRecommendBotCount();
            }
            break;
        case 3:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_channel_icon);
            if (userinfo != null) {
                count = userinfo.getRecommendChannelCount();
            }
            break;
        case 5:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_facebook_icon);
            if (userinfo != null) {
                // Facebook recommendations are counted only once a Facebook account exists,
                // matching the activity, which opens account linking instead of the list in that
                // case.
                if (AirAccountManager.getInstance().existFacebookAccount()) {
                    count = userinfo.getRecommendFacebookCount();
                }
            }
            break;
        case 1:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_qrcode_icon);
            break;
        case 8:
            themeManager.findViewByIdWithImage(view, R.id.recommend_menu_icon, R.drawable.theme_addfriendtab_list_ranchat_icon);
            count = RandomChatManager.getInstance().getUnreadMatchListCount();
            break;
        }
        // The badge is explicitly hidden for a zero count, because a recycled row may still show
        // the previous entry's badge. Types 0 and 1 never set count, so their badges are always
        // hidden.
        if (count > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText("" + count);
        } else {
            badge.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mListDataChild.get(mListDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;

        FriendListGroupViewWrapper wrapper;

        // The wrapper is stored as the view's tag, so recycled group views skip repeating the
        // child lookups.
        if (view == null) {
            view = mInflater.inflate(R.layout.friends_group_indicator, null);
            wrapper = new FriendListGroupViewWrapper(view);
            view.setTag(wrapper);
            view.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
        } else {
            wrapper = (FriendListGroupViewWrapper) view.getTag();
        }

        wrapper.getGroupTitle().setText((CharSequence) getGroup(groupPosition));
        // Groups are always expanded and cannot be toggled, so the title icon and expand indicator
        // are cleared on every bind, including on recycled views.
        wrapper.getGroupTitle().setCompoundDrawables(null, null, null, null);
        wrapper.getGroupExpandIcon().setVisibility(View.GONE);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
