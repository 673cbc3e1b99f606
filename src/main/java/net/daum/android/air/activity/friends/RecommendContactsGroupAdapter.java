/*
 * A group with id 3 that lists AirUser contacts. The header shows the recommended-contacts title
 * with no expand icon and no list-all view. Each child shows the name and, when present, the
 * dashed phone number. An invite button appears, tagged with the user, only for userType 4. A
 * sub-index header is shown when a row's first Hangul initial differs from the previous row's. The
 * row's base view cannot be pressed, and expand and collapse are no-ops.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;

public class RecommendContactsGroupAdapter extends RecommendFriendsAdapter.RecommendGroupAdapter {

	/**
	 * Held by reference, so removeChild changes the caller's list.
	 */
	private ArrayList<AirUser> mUsers;
	private View.OnTouchListener mNonePressableTouchListener;
	
	public RecommendContactsGroupAdapter(Context context) {
		this(context, null);
	}

	public RecommendContactsGroupAdapter(Context context, ArrayList<AirUser> users) {
		super(context);
		
		mId = 3L;
		this.mUsers = users;
		
		// Consumes every touch on the row's base view, so the row gets no press state.
		mNonePressableTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		};
	}
	
	public void setUsers(ArrayList<AirUser> users) {
		mUsers = users;
	}

	@Override
	public Object getChild(int childPosition) {
		if (childPosition >= 0 && mUsers.size() > childPosition)
			return mUsers.get(childPosition);
		return null;
	}

	public void removeChild(AirUser user) {
		mUsers.remove(user);
	}

	public int getChildCount() {
		return mUsers == null ? 0 : mUsers.size();
	}

	public ArrayList<AirUser> getUsers() {
		return mUsers;
	}

	protected void bindGroupView(FriendListGroupViewWrapper wrapper, boolean isExpanded) {
		wrapper.getGroupTitle().setText(
				R.string.title_sub_recommend_contacts);

		wrapper.getGroupExpandIcon().setVisibility(View.GONE);
		wrapper.getGroupListAll().setVisibility(View.GONE);
	}

	protected void bindChildView(FriendListChildViewWrapper wrapper, int childPosition) {
		AirUser item = (AirUser) getChild(childPosition);

		wrapper.getNameText().setTextColor(
				AirCustomThemeManager.getInstance().getThemeColorStateList(R.drawable.theme_common_list_item_font_color));
		
		wrapper.getBaseView().setOnTouchListener(mNonePressableTouchListener);

		if (item != null) {
			// The first row never shows a sub-index. Later rows compare against the row before
			// them.
			if (childPosition == 0) {
				wrapper.getSubIndexLayout().setVisibility(View.GONE);
			} else if (childPosition > 0) {

				// The header is hidden when the first characters of getFirstHangulChosungString
				// for the previous and current names are equal. An empty result counts as ' ', so
				// two empty results match. A null previous user or name leaves the header shown.
				boolean bSubIndexHide = false;
				AirUser prevUser = (AirUser) getChild(childPosition - 1);
				if (prevUser != null) {

					String prevName = prevUser.getName();
					if (prevName != null) {
						String curString = HangulUtils.getFirstHangulChosungString(prevName);
						String nextString = HangulUtils.getFirstHangulChosungString(item.getName());

						char curFirstChar = ' ';
						char nextFirstChar = ' ';

						if (curString.length() > 0)
							curFirstChar = curString.charAt(0);

						if (nextString.length() > 0)
							nextFirstChar = nextString.charAt(0);

						if (nextFirstChar == curFirstChar) {
							wrapper.getSubIndexLayout().setVisibility(View.GONE);
							bSubIndexHide = true;
						}
					}
				}

				// draw index
				if (bSubIndexHide == false) {
					wrapper.getSubIndexLayout().setVisibility(View.VISIBLE);
					wrapper.getSubIndex().setText(HangulUtils.getFirstHangulChosungString(item.getName()));
				}
			}

			// Cleared first, so a reused row whose button is now hidden does not keep an earlier
			// user's tag.
			wrapper.getButton().setTag(null);
			if (item.getUserType() == 4) {
				wrapper.getButton().setTag(item);
				wrapper.getButton().setBackgroundDrawable(
						AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_invite_bg));
				wrapper.getButton().setVisibility(View.VISIBLE);
			} else {
				wrapper.getButton().setVisibility(View.GONE);
			}

			wrapper.getNameText().setText(item.getName());
			if (!ValidationUtils.isEmpty(item.getPn())) {
				wrapper.getStatusLayout().setVisibility(View.VISIBLE);
				// Background and padding are removed so the phone number shows as plain text.
				wrapper.getStatusText().setBackgroundDrawable(null);
				wrapper.getStatusText().setPadding(0,0,0,0);
				wrapper.getStatusText().setText(PhoneNumUtils.convertToDashedCtn(item.getPn()));
			} else {
				wrapper.getStatusLayout().setVisibility(View.GONE);
			}

			mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), item, AirProfileImageLoader.FLAG_USER);
		}
	}

	@Override
	public void onGroupExpanded() {
	}

	@Override
	public void onGroupCollapsed() {
	}	
}
