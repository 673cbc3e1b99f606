/*
 * A variant of RecommendBuddyGroupAdapter with group id 0. It titles the header with the bot menu
 * string, hides the expand icon, shows the list-all view and reports at most two children. Expand
 * and collapse do nothing, so flag 4 is not touched.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendEventGroupAdapter extends RecommendBuddyGroupAdapter {
	
	public RecommendEventGroupAdapter(Context context) {
		this(context, new ArrayList<AirRecommendUser>());
	}

	public RecommendEventGroupAdapter(Context context, ArrayList<AirRecommendUser> users) {
		// super(context) sets a null list and group id 1. Both are then replaced here.
		super(context);
		mId = 0;
		this.mUsers = users;
	}

	protected void bindGroupView(FriendListGroupViewWrapper wrapper, boolean isExpanded) {
		// The base binding runs first, and the lines below override its title and visibility
		// settings.
		super.bindGroupView(wrapper, isExpanded);
		String subTitle = mResources.getString(R.string.settings_menu_bot);
		
		wrapper.getGroupExpandIcon().setVisibility(View.GONE);
		wrapper.getGroupListAll().setVisibility(View.VISIBLE);
		wrapper.getGroupTitle().setText(subTitle);
	}

	@Override
	public int getChildCount() {
		// Caps the group at two rows. Example: four users give 2, zero users give 0, null gives 0.
		// getChild still reads the whole list.
		return mUsers == null ? 0 : mUsers.size() > 2 ? 2 : mUsers.size();
	}

	@Override
	public void onGroupExpanded() {
	}

	@Override
	public void onGroupCollapsed() {
	}	

}
