/*
 * Builds the rows shared by the recommendation lists from a recycled or newly inflated row layout,
 * reached through a FriendListChildViewWrapper. Every call re-applies theme colours and drawables,
 * shows the main row, hides the guide and section views, and fills the name, status and add button
 * from the user at that position. The add button is tagged with its AirRecommendUser and reports
 * clicks to this adapter, whose onClick does nothing unless a subclass overrides it.
 */
package net.daum.android.air.activity.addfriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendListAdapter extends ArrayAdapter<AirRecommendUser>
    implements View.OnClickListener {

	private LayoutInflater mInflater;
	protected AirProfileImageLoader mImageLoader;
    /**
     * The same list given to ArrayAdapter, so getItem and mUsers.get read the same entries.
     */
    protected ArrayList<AirRecommendUser> mUsers;
    protected BaseActivity mActivity;
    
    public RecommendListAdapter(BaseActivity activity, int resource, int textViewResourceId, ArrayList<AirRecommendUser> recommendBuddyList) {
        // Uses the activity's base context for the adapter and the inflater; mActivity is kept for
        // subclasses that need the activity itself.
        super(activity.getBaseContext(), resource, textViewResourceId, recommendBuddyList); 
        mInflater = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = AirProfileImageLoader.getInstance();
        mUsers = recommendBuddyList;
        mActivity = activity;
    }    
    
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        
        FriendListChildViewWrapper wrapper;
        if (view == null) {
            view            = mInflater.inflate(R.layout.recommend_friends_list_row, null);
            wrapper         = new FriendListChildViewWrapper(view);
            // The wrapper is stored in the tag only once, so recycled rows reuse their looked-up
            // child views.
            view.setTag(wrapper);
            
            wrapper.getNameText().setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
            wrapper.getStatusText().setTextColor(AirCustomThemeManager.getInstance().getThemeColor(R.color.theme_addfriendtab_status_font_color));
        }
        wrapper = (FriendListChildViewWrapper)view.getTag();
        
        // Backgrounds and visibility are set on every call because a recycled row may still carry
        // state from another position.
        view.findViewById(R.id.rowFrameLayout).setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));
        view.findViewById(R.id.guideLayout).setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_item_bg));

        wrapper.getRowLayout().setVisibility(View.VISIBLE);
        wrapper.getGuideLayout().setVisibility(View.GONE);
        wrapper.getSubIndexLayout().setVisibility(View.GONE); 
        wrapper.getSubIndexLayout().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_list_section_bg));
        wrapper.getButton().setOnClickListener(this);
        wrapper.getFunctionOnButton().setOnClickListener(this);
        wrapper.getGuideText().setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));

        AirRecommendUser recommendFriend = mUsers.get(position);
        wrapper.getNameText().setTextColor(AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
        // Clears leftovers a recycled row might keep: the left button's tag and any touch
        // listener.
        wrapper.getLeftButton().setTag(null);
        wrapper.getBaseView().setOnTouchListener(null);
        
        // A null entry leaves the button, name and status as the recycled row had them.
        if (recommendFriend != null) {
        	wrapper.getButton().setVisibility(View.VISIBLE);
        	wrapper.getButton().setTag(recommendFriend);
        	wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));
            
        	wrapper.getNameText().setText(recommendFriend.getName());
            String status = recommendFriend.getUserStatus();
            // An empty status hides the whole status area instead of showing a blank line.
            if (!ValidationUtils.isEmpty(status)) {
    			wrapper.getStatusLayout().setVisibility(View.VISIBLE);
	            wrapper.getStatusText().setText(status);
            } else {
    			wrapper.getStatusLayout().setVisibility(View.GONE);
            }
        }
        return view;
    }
    
	@Override
	public void onClick(View v) {
	}    
}
