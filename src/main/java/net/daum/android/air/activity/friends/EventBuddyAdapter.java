/*
 * Adapts a list of recommended users to reusable rows, each with a photo, a name, an optional
 * status line and an action button. getItem, getCount and remove all work on the list given to
 * setItems rather than on ArrayAdapter's own storage. getView stores a view wrapper in each new
 * row, themes the row only when it is first inflated, and rebinds the data on every call. It also
 * tags the action button with its user. Clicking the button passes that user to the handler as
 * action 2.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class EventBuddyAdapter extends ArrayAdapter<AirRecommendUser>
		implements View.OnClickListener {

	private static final String TAG = EventBuddyAdapter.class.getSimpleName();

	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";

	protected RecommendFriendsAdapter.RecommendFriendsAdapterHandler mActionListener;
	private LayoutInflater mInflater;

	/**
	 * Set only through setItems; the adapter keeps the caller's list reference and edits it in
	 * remove.
	 */
	protected ArrayList<AirRecommendUser> mUsers;
	protected AirProfileImageLoader mImageLoader;
	protected BaseActivity mParentActivity;

	public EventBuddyAdapter(BaseActivity paranetActivity,
			RecommendFriendsAdapter.RecommendFriendsAdapterHandler actionListener) {
		super(paranetActivity, R.layout.friends_list_row);
		this.mParentActivity = paranetActivity;
		mInflater = (LayoutInflater) mParentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = AirProfileImageLoader.getInstance();
		mActionListener = actionListener;
	}

	@Override
	public AirRecommendUser getItem(int position) {
		// Out-of-range positions give null; e.g. with 3 users, position 3 or -1 returns null.
		return (position >= 0)
				&& (mUsers.size() > position) ? mUsers.get(position) : null;
	}

	public void setItems(ArrayList<AirRecommendUser> users) {
		mUsers = users;
	}

	public ArrayList<AirRecommendUser> getItems() {
		return mUsers;
	}

	@Override
	public void remove(AirRecommendUser userToRemove) {
		// Does not notify observers; in EditRecommendFriendsListActivity the caller refreshes the
		// list or finishes after removing.
		mUsers.remove(userToRemove);
	}

	@Override
	public int getCount() {
		// Counts 0 while no list has been set.
		return mUsers == null ? 0 : mUsers.size();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		FriendListChildViewWrapper wrapper;
		// Theming is applied only when a row is inflated, because a recycled row keeps its
		// background and text colours.
		if (item == null) {
			item = mInflater
					.inflate(R.layout.recommend_friends_list_row, null);
			wrapper = new FriendListChildViewWrapper(item);
			item.setTag(wrapper);
			/**
			 * custom theme apply
			 */
			item.setBackgroundDrawable(AirCustomThemeManager.getInstance()
					.getThemeDrawable(R.drawable.theme_common_list_item_bg));
			wrapper.getNameText().setTextColor(
					AirCustomThemeManager.getInstance().getThemeColorStateList(
							R.drawable.theme_common_list_item_font_color));
		} else {
			wrapper = (FriendListChildViewWrapper) item.getTag();
		}

		// 친구목록에서 좌측 LIST INDEX VIEW 숨김
		wrapper.getSubIndexLayout().setVisibility(View.GONE);
		// The listener and the tags are set on every bind, because a recycled row may have held
		// another user.
		wrapper.getButton().setOnClickListener(this);
		AirRecommendUser user = getItem(position);
		// 친구목록에서는 두번째 Refresh Button은 사용하지 않음
		wrapper.getLeftButton().setTag(null);

		// Editing 모드에서 사용하지 않음
		wrapper.getBaseView().setOnTouchListener(null);

		// For a position with no user, the row is returned as it came, without new data.
		if (user != null) {
			wrapper.getButton().setVisibility(View.VISIBLE);
			wrapper.getButton().setTag(user);
			wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_plus_bg));

			// 이름 표시
			wrapper.getNameText().setText(user.getName());
			// 상태 정보 표시
			String status = user.getUserStatus();
			// An empty status hides the status layout, so a recycled row does not keep the
			// previous user's status.
			if (!ValidationUtils.isEmpty(status)) {
				wrapper.getStatusLayout().setVisibility(View.VISIBLE);
				wrapper.getStatusText().setText(status);
				wrapper.getStatusText().setTextColor(
						AirCustomThemeManager.getInstance().getThemeColor(
								R.color.theme_addfriendtab_status_font_color));
			} else {
				wrapper.getStatusLayout().setVisibility(View.GONE);
			}
			// Profile Image 설정하기
			mImageLoader.setPhotoField(wrapper.getPhotoImage(),
					wrapper.getPhotoImageBG(), user,
					AirProfileImageLoader.FLAG_RECOMMEND_USER);
		}
		return item;
	}

	@Override
	public void onClick(View v) {
		// The tag is the user set in getView; an untagged button does nothing.
		Object data = v.getTag();
		if (data != null) {
			mActionListener.onActionInvoked(2, data);
		}
	}

}
