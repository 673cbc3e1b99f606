/*
 * Builds a themed bottom tab of the main screen from the main_tab layout, with its icon and title
 * chosen by an integer tab type. The tab type is fixed at construction, and initView reads it once
 * to pick the icon and title; type 0 also hides its divider line. A badge shows a counter kept in
 * mBadgeCount, which the set, increase and decrease methods change and then redraw through
 * showBadge. showStringBadge instead shows a fixed marker without touching the counter. Only the
 * type 1 tab reacts to setCallOnTab, by switching to a call icon and a red title.
 */
package net.daum.android.air.activity.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;

public class MainTab extends FrameLayout {
	private static final boolean TR_LOG = false;  
	private static final String FILTER = "mypeople";
	private static final String TAG = MainTab.class.getSimpleName();
		
	/**
	 * Fixed at construction: 0 is friends, 1 chat, 2 add friend and 3 more. Any other value leaves
	 * mMainTabIcon null and the title text unset by this class.
	 */
	private int mTabType;
	private Context mContext;
	
	private TextView mBadge;
	private TextView mMainTabTitle;
	private ImageView mMainTabIcon;
	/**
	 * Can go negative through setBadgeCount or a negative increase step; getBadgeCount and
	 * showBadge treat such values as zero.
	 */
	private int mBadgeCount;
	
	public MainTab(Context context, int tabType) {
		super(context);

		mContext = context;
		mTabType = tabType;
		mBadgeCount = 0;
		
		// initView reads mContext and mTabType, so both must be assigned before this call.
		initView();
	}

	private void initView(){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_tab, this);
		
		AirCustomThemeManager customThemeManager = AirCustomThemeManager.getInstance();
		mMainTabTitle = customThemeManager.findViewByIdWithTextColorState(this, R.id.main_tab_title, R.drawable.theme_common_tab_font_color);
		mBadge = customThemeManager.findViewByIdWithTextColor(this, R.id.main_tab_badge, R.color.theme_common_tab_badge_font_color, R.drawable.theme_common_tab_badge_icon);

		ImageView divLineView = (ImageView)findViewById(R.id.main_tab_div_line);
		divLineView.setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_common_tab_div_line_color)));
		ImageView bottomLineView = (ImageView)findViewById(R.id.main_tab_bottom_line);
		bottomLineView.setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_common_tab_div_line_color)));
		
		this.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_tab_item_bg));
		
		switch (mTabType) {
		case 0: // friends
			mMainTabIcon = customThemeManager.findViewByIdWithImage(this, R.id.main_tab_icon, R.drawable.theme_common_tab_friend_icon);
			mMainTabTitle.setText(R.string.tab_friend);
			// Only type 0 hides its divider line; the other types keep it.
			findViewById(R.id.main_tab_div_line).setVisibility(View.GONE);
			break;
		case 1: // chat
			mMainTabIcon = customThemeManager.findViewByIdWithImage(this, R.id.main_tab_icon, R.drawable.theme_common_tab_chat_icon);
			mMainTabTitle.setText(R.string.tab_message);
			break;
		case 2: // add friend
			mMainTabIcon = customThemeManager.findViewByIdWithImage(this, R.id.main_tab_icon, R.drawable.theme_common_tab_addfriend_icon);
			mMainTabTitle.setText(R.string.tab_addfriend);
			break;
		case 3: // more
			mMainTabIcon = customThemeManager.findViewByIdWithImage(this, R.id.main_tab_icon, R.drawable.theme_common_tab_more_icon);
			mMainTabTitle.setText(R.string.tab_more);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only the selected tab re-applies its current title text after the configuration change.
		if (isSelected()) {
			mMainTabTitle.setText(mMainTabTitle.getText());
		}
	}
	
	public int getTabType() {
		return mTabType;
	}
	
	public void setCallOnTab(boolean bCalling) {
		// Only the chat tab (type 1) changes here; calls on any other tab do nothing.
		if(1 == mTabType){
			if (bCalling) {
				mMainTabIcon.setImageResource(R.drawable.common_maintab_btn2_call);
				// Color.rgb(0xff, 0x66, 0x66) is a fixed red that overrides the theme's color
				// state list until a call with false restores it in the else branch.
				mMainTabTitle.setTextColor(Color.rgb(0xff, 0x66, 0x66));
			} else {
				mMainTabIcon.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_tab_chat_icon));
				mMainTabTitle.setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_tab_font_color));
			}
		}
	}
	
	private void showBadge() {
		// Zero or negative counts hide the badge with INVISIBLE, so it still keeps its layout
		// space.
		if (mBadgeCount > 0) {
			mBadge.setText(String.valueOf(mBadgeCount));
			mBadge.setVisibility(View.VISIBLE);
		} else {
			mBadge.setVisibility(View.INVISIBLE);
		}		
	}

	public void showStringBadge(String desc) {
		if (desc != null) {
			// Any non-null text shows the fixed marker N, whatever its content. mBadgeCount is
			// left as is, so the next count change replaces the marker with the number or hides
			// it.
			mBadge.setText("N");
			mBadge.setVisibility(View.VISIBLE);
		} else {
			mBadge.setVisibility(View.INVISIBLE);
		}				
	}
	
	public int getBadgeCount() {
		return mBadgeCount < 0 ? 0 : mBadgeCount;
	}
	
	public void setBadgeCount(int badgeCount) {
		mBadgeCount = badgeCount;
		showBadge();
	}
	
	public void increaseBadgeCount() {
		increaseBadgeCount(1);
	}
	
	public void increaseBadgeCount(int badgeCountStep) {
		// No clamp here: increaseBadgeCount(-3) on a count of 1 leaves -2, which showBadge hides
		// and getBadgeCount reports as 0.
		mBadgeCount += badgeCountStep;
		showBadge();
	}
	
	public void decreaseBadgeCount() {
		decreaseBadgeCount(1);
	}
	
	public void decreaseBadgeCount(int badgeCountStep) {
		mBadgeCount -= badgeCountStep;
		// Clamped at zero: a count of 2 decreased by 5 becomes -3, is reset to 0, and the badge is
		// hidden.
		if (mBadgeCount < 0)
			mBadgeCount = 0;
		showBadge();
	}
}
