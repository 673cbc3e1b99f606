/*
 * A variant of RecommendBuddyGroupAdapter with group id 4. It titles the header with the channel
 * tab string, hides the expand icon, shows the list-all view and reports at most two children.
 * Expand and collapse do nothing, so flag 4 is not touched.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendChannelGroupAdapter extends RecommendBuddyGroupAdapter {
	
	public RecommendChannelGroupAdapter(Context context) {
		this(context, new ArrayList<AirRecommendUser>());
	}

	public RecommendChannelGroupAdapter(Context context, ArrayList<AirRecommendUser> users) {
		// super(context) sets a null list and group id 1. Both are then replaced here.
		super(context);
		mId = 4L;
		this.mUsers = users;
	}

	protected void bindGroupView(FriendListGroupViewWrapper wrapper, boolean isExpanded) {
		// The base binding runs first, and the lines below override its title and visibility
		// settings.
		super.bindGroupView(wrapper, isExpanded);
		String subTitle = mResources.getString(R.string.tab_channel);
		
		wrapper.getGroupExpandIcon().setVisibility(View.GONE);
		wrapper.getGroupListAll().setVisibility(View.VISIBLE);
		wrapper.getGroupTitle().setText(subTitle);
	}

	@Override
	public int getChildCount() {
		// Caps the group at two rows. Example: five users give 2, one user gives 1, null gives 0.
		// getChild still indexes the full list.
		return mUsers == null ? 0 : mUsers.size() > 2 ? 2 : mUsers.size();
	}

	@Override
	public void onGroupExpanded() {
	}

	@Override
	public void onGroupCollapsed() {
	}	

}
