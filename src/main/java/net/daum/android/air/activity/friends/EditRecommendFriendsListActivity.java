/*
 * Shows the cached recommended friends in a themed list where each row's button asks to delete
 * that user. The button opens a confirmation popup, and a confirmed result runs a background
 * server call that blocks the recommendation. On success, the call sends a removal broadcast. The
 * activity's own receiver handles that broadcast, and a blocked-user broadcast, by dropping the
 * matching user from both the adapter's list and the cache. It then refreshes the list, or
 * finishes the activity once the list is empty.
 */
package net.daum.android.air.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

public class EditRecommendFriendsListActivity extends BaseActivity implements
		RecommendFriendsAdapter.RecommendFriendsAdapterHandler {
	private static final String TAG = EditRecommendFriendsListActivity.class
			.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	private ListView mFriendsListView;
	private EditRecommendFriendsAdapter mRecommendBuddyListAdapter;
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Starts the screen with no extras, because the rows come from the recommend-friends cache in
	 * onCreate.
	 */
	public static void invokeActivity(Context ctx) {
		Intent intent = new Intent(ctx, EditRecommendFriendsListActivity.class);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		ViewStub titleViewStub = (ViewStub) findViewById(R.id.titlebar_stub);
		if (titleViewStub != null) {
			titleViewStub.inflate();
		}
		setHeaderTitle(R.string.edit_recommend_buddy_list, 1);

		FrameLayout friendsListView = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.friends_listview, null);

		ListBackgroundFrameLayout backgroundView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
		backgroundView.setBackgroundDrawable(AirCustomThemeManager.getInstance()
				.getThemeDrawable(R.drawable.theme_common_bg));

		ArrayList<AirCustomThemeManager.ThemeSetRule> themeList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		themeList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		themeList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));

		mFriendsListView = (ListView) findViewByIdWithRules(friendsListView,
				R.id.friendsList, themeList);
		// The default theme draws a solid list background, so the hint uses that colour; other
		// themes draw a background behind the list, which needs a transparent hint.
		if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
			mFriendsListView.setCacheColorHint(getResources().getColor(
					R.color.default_list_bg)); // cacheColorHint을 설정

		} else {
			mFriendsListView.setCacheColorHint(getResources().getColor(
					R.color.transparent)); // cacheColorHint을 설정
		}
		mFriendsListView.setFastScrollEnabled(true);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.friendsLayout);
		linearLayout.addView(friendsListView);

		// A tap on a row (not its button) opens the user's info dialog; getItem returns null for a
		// position outside the list.
		mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				AirRecommendUser user = mRecommendBuddyListAdapter.getItem(position);
				UserInfoDialog.invokeActivity(
						EditRecommendFriendsListActivity.this, user);
			}
		});
		mFriendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

				switch (scrollState) {
				// Rows are rebound once scrolling stops, so every visible row is redrawn from the
				// current item data.
				case SCROLL_STATE_IDLE:
					if (mRecommendBuddyListAdapter != null) {
						mRecommendBuddyListAdapter.notifyDataSetChanged();
					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		// The receiver is registered before the adapter is created, which is why onReceive checks
		// the adapter for null.
		useReceivers(true);
		mRecommendBuddyListAdapter = new EditRecommendFriendsAdapter(this,
				this);
		mFriendsListView.setAdapter(mRecommendBuddyListAdapter);
		// The adapter works on the list handed over here, so the receiver's removals edit this
		// same list.
		mRecommendBuddyListAdapter
				.setItems(RecommendFriendsCacheManager.getInstance()
						.getRecommendUserFromCache());
		updateUserView();
	}

	@Override
	protected void onDestroy() {
		useReceivers(false);
		super.onDestroy();
	}

	private void updateUserView() {
		mRecommendBuddyListAdapter.notifyDataSetChanged();
		mFriendsListView.invalidate();
	}

	/**
	 * Passing true creates and registers the receiver for both actions, and passing false
	 * unregisters it; onCreate and onDestroy call it in that order.
	 */
	private void useReceivers(boolean use) {
		// create the broadcast receiver
		if (use) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST") ||
							intent.getAction().equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
						if (mRecommendBuddyListAdapter != null && mRecommendBuddyListAdapter.getItems() != null) {
							String inviteKey = intent.getStringExtra("inviteKey");
							// With an empty key nothing is removed, but the count check below
							// still runs.
							if (!ValidationUtils.isEmpty(inviteKey)) {
								AirRecommendUser userToRemove = null;
								// Only the first user whose invite key matches is removed.
								for (AirRecommendUser airUser : mRecommendBuddyListAdapter.getItems()) {
									if (airUser != null && ValidationUtils.isSame(inviteKey, airUser.getInviteKey())) {
										userToRemove = airUser;
										break;
									}
								}
								if (userToRemove != null) {
									mRecommendBuddyListAdapter.remove(userToRemove);
									// The cache is trimmed too, so a later opening of this screen
									// does not show the user again.
									RecommendFriendsCacheManager.getInstance().deleteRecommendFriendFromCache(userToRemove.getInviteKey());
								}
							}
							// Example: if the list held one user and that user was just removed,
							// the count is 0 and the activity finishes.
							if (mRecommendBuddyListAdapter.getCount() > 0) {
								mRecommendBuddyListAdapter.notifyDataSetChanged();
								mFriendsListView.invalidate();
							} else {
								finish();
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
			filter.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
			registerReceiver(mBroadcastReceiver, filter);
		} else {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// -1 is Activity.RESULT_OK; a cancelled popup or any other result leaves the list
		// unchanged.
		if (resultCode != -1) {
			return;
		}
		switch (requestCode) {
		// 702 is the request code that onActionInvoked uses to start the confirmation popup.
		case 702:
			if (data != null) {
				// 추천친구 목록에서 완전히 삭제
				final String inviteKey = data
						.getStringExtra("inviteKey");
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						beginBusy(R.string.talk_event_button_background_call_progress);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						// Runs off the main thread, sending the stored cookie and the invite key;
						// its Boolean result decides the broadcast below.
						return UserDao.blockRecommendBuddy(
								AirPreferenceManager.getInstance().getCookie(),
								inviteKey);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						endBusy();
						if (result) {
							// Removal is not done here directly: the broadcast reaches this
							// activity's receiver, which edits the list and the cache, and any
							// other registered receiver also gets it.
							Intent intent = new Intent(
									"net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
							intent.putExtra("inviteKey", inviteKey);
							sendBroadcast(intent);
						} else {
							showMessage(R.string.error_title_network,
									R.string.error_message_network);
						}
					}

				}.execute();
			}
			break;
		}
	}

	@Override
	public void onActionInvoked(int action, Object obj) {
		switch(action) {
		// Action 4 is what EditRecommendFriendsAdapter.onClick sends, with the row button's tagged
		// user as obj.
		case 4:
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = ((AirRecommendUser) obj);
				if (user != null && !ValidationUtils.isEmpty(user.getInviteKey())) {
					Intent intent = new Intent(this, MessagePopup.class);
					intent.putExtra(
							"message_popup_title",
							getString(R.string.delete_recommend_buddy_popup_title));
					intent.putExtra(
							"message_popup_message",
							getString(R.string.delete_recommend_buddy_popup_message,
									user.getName()));
					intent.putExtra("message_popup_buttontype",
							2);
					// The invite key goes into the popup intent and is read back from the result
					// data in onActivityResult.
					intent.putExtra("inviteKey", user.getInviteKey());
					startActivityForResult(intent,
							702);
				}
			}
			break;
		}
	}

	@Override
	public boolean isRecommendLoading() { 
		return false;
	}

	/**
	 * Turns the parent adapter's row button into a delete button and reports its clicks as action
	 * 4 instead of 2.
	 */
	public static class EditRecommendFriendsAdapter extends EventBuddyAdapter {

		public EditRecommendFriendsAdapter(BaseActivity activity,
				RecommendFriendsAdapter.RecommendFriendsAdapterHandler actionListener) {
			super(activity, actionListener);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The parent's getView runs first because it sets the button's background on every
			// bound row; the restyling below has to come after it to take effect.
			View v = super.getView(position, convertView, parent);
			// The tag is the wrapper that the parent's getView stores on each row view.
			FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)v.getTag();
			wrapper.getButton().setText(R.string.button_delete);
			wrapper.getButton().setBackgroundResource(R.drawable.selector_btn_block_clear);
			wrapper.getButton().setTextColor(
					mParentActivity.getResources().getColorStateList(R.drawable.selector_btn_clear_text_color));
			return v;
		}

		@Override
		public void onClick(View v) {
			Object data = v.getTag();
			if (data != null) {
				mActionListener.onActionInvoked(4, data);
			}
		}
		
	}
}
