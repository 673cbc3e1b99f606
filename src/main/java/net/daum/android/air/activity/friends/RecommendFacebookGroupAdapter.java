/*
 * Binds the Facebook section of the friend-recommendation list. It builds on the buddy group
 * adapter: it keeps its own list of recommended users and retitles the group header with the
 * Facebook invite string. Each child row gets its name, an optional status line, a profile photo
 * and an invite button that carries the user as its tag. A touch listener that consumes every
 * touch keeps the row itself from reacting when pressed.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendFacebookGroupAdapter extends RecommendBuddyGroupAdapter {

	/**
	 * Shared by every child row this adapter binds. Its onTouch returns true, so it consumes each
	 * touch the row's base view receives itself, and the row shows no pressed state and handles no
	 * click of its own.
	 */
	private View.OnTouchListener mNonePressableTouchListener;

	public RecommendFacebookGroupAdapter(Context context) {
		this(context, new ArrayList<AirRecommendUser>());
	}

	public RecommendFacebookGroupAdapter(Context context, ArrayList<AirRecommendUser> users) {
		super(context);

		// Fixed group id 5. RecommendFriendsAdapter.getGroupAdapter and setEnableGroupAdapter find
		// this group by it, and getGroupId reports it.
		super.mId = 5L;
		mUsers = users;

		mNonePressableTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
	}

	@Override
	protected void bindGroupView(FriendListGroupViewWrapper groupViewWrapper, boolean isExpanded) {
		// The superclass binds first, then the lines below overwrite the expand icon, the list-all
		// view and the title for this group.
		super.bindGroupView(groupViewWrapper, isExpanded);

		String subTitle = mResources.getString(R.string.facebook_invite);

		groupViewWrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
		groupViewWrapper.getGroupListAll().setVisibility(View.GONE);
		groupViewWrapper.getGroupTitle().setText(subTitle);
	}

	@Override
	protected void bindChildView(FriendListChildViewWrapper childViewWrapper, int position) {
		AirRecommendUser user = (AirRecommendUser) getChild(position);

		childViewWrapper.getNameText().setTextColor(
				AirCustomThemeManager.getInstance().getThemeColorStateList(
						R.drawable.theme_common_list_item_font_color));

		// Rows are recycled across groups, so a tag left on this button by another group's binding
		// is cleared here.
		childViewWrapper.getLeftButton().setTag(null);
		childViewWrapper.getBaseView().setOnTouchListener(mNonePressableTouchListener);

		if (user != null) {
			childViewWrapper.getButton().setVisibility(View.VISIBLE);
			// RecommendFriendsAdapter.onClick reads this tag and chooses the action from the
			// user's recommend type.
			childViewWrapper.getButton().setTag(user);

			childViewWrapper.getButton().setBackgroundDrawable(
					AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_facebook_bg));
			
			childViewWrapper.getNameText().setText(user.getName());

			String status = user.getUserStatus();
			if (!ValidationUtils.isEmpty(status)) {
				childViewWrapper.getStatusLayout().setVisibility(View.VISIBLE);
				childViewWrapper.getStatusText().setText(status);
			} else {
				childViewWrapper.getStatusLayout().setVisibility(View.GONE);
			}

			mImageLoader.setPhotoField(childViewWrapper.getPhotoImage(), childViewWrapper.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_FB_RECOMMEND_USER);
		}
	}

	@Override
	public int getChildCount() {
		// Returns 0 when the list is null instead of throwing.
		return mUsers == null ? 0 : mUsers.size();
	}

	/**
	 * These overrides are empty, so expanding or collapsing this group runs no superclass
	 * handling.
	 */
	@Override
	public void onGroupCollapsed() {

	}

	@Override
	public void onGroupExpanded() {

	}

}
