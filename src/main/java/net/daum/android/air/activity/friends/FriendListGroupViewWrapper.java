/*
 * Wraps one friend-list group header view and lazily finds and caches its title, expand icon and
 * "list all" layout. The title, and the text inside the list-all layout, are fetched through
 * AirCustomThemeManager with the section font color resource.
 */
package net.daum.android.air.activity.friends;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;

public class FriendListGroupViewWrapper {
    private View mBase;
    private LinearLayout mGroupListAll;
    private TextView mGroupTitle;
    private ImageView mGroupExpandIcon;

    public FriendListGroupViewWrapper(View base) {
        this.mBase = base;
    }

    public TextView getGroupTitle() {
        if (mGroupTitle == null) {
            mGroupTitle = AirCustomThemeManager.getInstance().findViewByIdWithTextColor(mBase,
                    R.id.group_indicator_title,
                    R.color.theme_common_list_section_font_color);
        }
        return mGroupTitle;
    }

    public ImageView getGroupExpandIcon() {
        if (mGroupExpandIcon == null) {
            mGroupExpandIcon = (ImageView) mBase.findViewById(R.id.group_indicator_expand_icon);
        }
        return mGroupExpandIcon;
    }
    

    public LinearLayout getGroupListAll() {
        if (mGroupListAll == null) {
            mGroupListAll = (LinearLayout) mBase.findViewById(R.id.group_indicator_list_all);
            // The themed lookup of the inner text runs only when the layout is first found. Its
            // return value is not kept, because only the layout is handed out.
            AirCustomThemeManager.getInstance().findViewByIdWithTextColor(mGroupListAll,
                    R.id.group_indicator_list_all_text,
                    R.color.theme_common_list_section_font_color);
        }
        return mGroupListAll;
    }
}
