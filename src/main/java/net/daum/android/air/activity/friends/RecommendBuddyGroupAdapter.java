/*
 * A group of AirRecommendUser rows with group id 1, used as one group of RecommendFriendsAdapter.
 * The header shows the recommended-friends title with the child count appended when there are
 * children. The expand icon follows isExpanded and is hidden when the group is empty. Each child
 * row shows the name, an optional status, a themed add button tagged with the user, and a profile
 * photo. Expanding stores false in preference flag 4 and collapsing stores true.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendBuddyGroupAdapter extends RecommendFriendsAdapter.RecommendGroupAdapter {

	/**
	 * Held by reference as given, so removeChild changes the caller's list.
	 */
	protected ArrayList<AirRecommendUser> mUsers;
	
	public RecommendBuddyGroupAdapter(Context context) {
		this(context, null);
	}

	public RecommendBuddyGroupAdapter(Context context, ArrayList<AirRecommendUser> users) {
		super(context);
		mId = 1L;
		this.mUsers = users;
	}

	public Object getChild(int childPosition) {
		// Out-of-range positions return null. bindChildView then only sets the text colour and
		// clears the tag and listener, and leaves the row's content as it was.
		if (childPosition >= 0 && mUsers.size() > childPosition) {
			return mUsers.get(childPosition);
		} else {
			return null;
		}
	}

	public void setUsers(ArrayList<AirRecommendUser> users) {
		mUsers = users;
	}
	
	public void removeChild(AirRecommendUser user) {
		mUsers.remove(user);
	}

	public int getChildCount() {
		return mUsers == null ? 0 : mUsers.size();
	}

	public ArrayList<AirRecommendUser> getUsers() {
		return mUsers;
	}

	protected void bindGroupView(FriendListGroupViewWrapper wrapper, boolean isExpanded) {
		String subTitle = mResources.getString(R.string.title_sub_recommend_friends);
		int childCount = getChildCount();
		if (childCount > 0) {
			// Example: three users give "<title> (3)". With no users the suffix is left off.
			subTitle += " (" + childCount + ")";
		}
		wrapper.getGroupTitle().setText(subTitle);

		wrapper.getGroupExpandIcon().setEnabled(isExpanded);
		if (this.getChildCount() == 0) {
			wrapper.getGroupExpandIcon().setVisibility(View.GONE);
		} else {
			wrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
		}
		wrapper.getGroupListAll().setVisibility(View.GONE);

	}

	protected void bindChildView(FriendListChildViewWrapper wrapper, int childPosition) {
		AirRecommendUser item = (AirRecommendUser) getChild(childPosition);

		wrapper.getNameText().setTextColor(
				AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));

		// Clears any non-pressable touch listener that the guide or contacts adapters install on
		// the same kind of row, so these rows stay pressable.
		wrapper.getLeftButton().setTag(null);
		wrapper.getBaseView().setOnTouchListener(null);

		if(item != null){
			wrapper.getButton().setVisibility(View.VISIBLE);
			// The tag carries the user, so a click handler can read which user the add button
			// belongs to.
			wrapper.getButton().setTag(item);
			wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));
		
			wrapper.getNameText().setText(item.getName());
			String status = item.getUserStatus();
			if (!ValidationUtils.isEmpty(status)) {
				wrapper.getStatusLayout().setVisibility(View.VISIBLE);
				wrapper.getStatusText().setText(status);
			} else {
				wrapper.getStatusLayout().setVisibility(View.GONE);
			}

			mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), item, AirProfileImageLoader.FLAG_RECOMMEND_USER);
		}
	}

	@Override
	public void onGroupExpanded() {
		AirPreferenceManager.getInstance().setFlagValue(4, false);
	}

	@Override
	public void onGroupCollapsed() {
		AirPreferenceManager.getInstance().setFlagValue(4, true);
	}	

}
