/*
 * A group with id 2 whose children show a guide panel instead of user rows. The header always
 * shows the recommended-friends title and the expand icon. Each child hides the normal row layout,
 * shows the guide layout, tags the function button with the string "FUNCTION_ON" and swallows
 * touches on the base view. The user list only sets the child count, because bindChildView never
 * reads a user. Expand and collapse write preference flag 4 the same way as
 * RecommendBuddyGroupAdapter.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendBuddyGuideGroupAdapter extends RecommendFriendsAdapter.RecommendGroupAdapter {

	protected ArrayList<AirRecommendUser> mUsers;
	
	private View.OnTouchListener mNonePressableTouchListener;
	
	public RecommendBuddyGuideGroupAdapter(Context context) {
		this(context, null);
	}

	public RecommendBuddyGuideGroupAdapter(Context context, ArrayList<AirRecommendUser> users) {
		super(context);
		mId = 2L;
		this.mUsers = users;

		// Returning true consumes every touch event, so the row gets no press state and no click.
		mNonePressableTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};

	}

	public Object getChild(int childPosition) {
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
		wrapper.getGroupTitle().setText(subTitle);
		wrapper.getGroupExpandIcon().setEnabled(isExpanded);
		wrapper.getGroupExpandIcon().setVisibility(View.VISIBLE);
		wrapper.getGroupListAll().setVisibility(View.GONE);
	}

	protected void bindChildView(FriendListChildViewWrapper wrapper, int childPosition) {
		// Set again on every bind, because a row can be bound by another adapter that clears this
		// listener.
		wrapper.getBaseView().setOnTouchListener(mNonePressableTouchListener);

		// 초대와 기능 보기 버튼 영역 노출 설정
		wrapper.getRowLayout().setVisibility(View.GONE);
		wrapper.getGuideLayout().setVisibility(View.VISIBLE);
		// Tagged with a string, unlike the add buttons in the other group adapters, which carry a
		// user object.
		wrapper.getFunctionOnButton().setTag("FUNCTION_ON");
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
