/*
 * Shows the user's list of random-chat matches next to their own name and photo, and lets them
 * open a chat or delete matches. The list is loaded on a worker thread and handed to the adapter
 * on the UI thread, both at startup and whenever an UPDATE_MATCHING_LIST broadcast arrives. The
 * receiver is registered in onActivityCreated and removed in onDestroy. Delete mode swaps the
 * bottom bar and turns on multi-choice in the ListView. The checked positions are what the OK
 * button sends to RandomChatManager for removal, and the same rows are then dropped from the
 * adapter.
 */
package net.daum.android.air.activity.random_chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.repository.dao.AirTopicDao;

public class RandomChatMatchingListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, RandomChatMatchingListAdapter.ProfileClickListener {
	private RandomChatMatchingListAdapter mAdapter;
	private ListView mListView;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Mirrors whether the ListView is in multi-choice mode; change it only through setDeleteMode
	 * so the bars, choice mode and adapter stay in step.
	 */
	private boolean mDeleteMode = false;
	private View mDeleteButton;
	private TextView mMatchingNumber;
	private TextView mProfileNameView;
	private RoundedImageView mProfileImageView;
	private View mBottomNormal;
	private View mBottomCommand;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params from the fragment container are not applied
		// to the root view.
		View rootView = inflater.inflate(
				R.layout.random_chat_matching_list, null);
		mListView = (ListView) rootView.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		// The ListView shows the android.R.id.empty view whenever the adapter has no rows.
		mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		// Starts with no list; rows arrive later through setList or addRandomChatUser, and profile
		// taps come back to this fragment through onProfileClick.
		mAdapter = new RandomChatMatchingListAdapter(getActivity(), null, this);
		mListView.setAdapter(mAdapter);

		mProfileImageView = (RoundedImageView) rootView
				.findViewById(R.id.profile_image);
		mProfileImageView.applyOvalRoundClipping();
		mProfileNameView = (TextView) rootView.findViewById(R.id.profile_name);
		mMatchingNumber = (TextView)rootView.findViewById(R.id.matching_number);
		rootView.findViewById(R.id.profile_layout).setOnClickListener(this);
		rootView.findViewById(R.id.button_setting).setOnClickListener(this);

		mDeleteButton = rootView.findViewById(R.id.button_delete);
		mDeleteButton.setOnClickListener(this);

		rootView.findViewById(R.id.okButton).setOnClickListener(this);
		rootView.findViewById(R.id.cancelButton).setOnClickListener(this);
		mBottomNormal = rootView.findViewById(R.id.bottom_normal);
		mBottomCommand = rootView.findViewById(R.id.bottom_command);
		return rootView;
	}

	public void refreshMyProfile() {
		AirProfileImageLoader.getInstance().setPhotoField(mProfileImageView,
				null, RandomChatManager.getInstance().getMyProfile().getMainPhoto(),
				AirProfileImageLoader.FLAG_RANDOM_CHAT_USER_THUMB);
	}

	private void refreshMatchingList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetched off the UI thread; the adapter is only touched inside runOnUiThread
				// below.
				final ArrayList<AirRandomChatUser> list = RandomChatManager
						.getInstance().getMatchingList();

				Activity activity = getActivity();
				// Skips the update when the fragment is detached or the activity is closing, since
				// runOnUiThread needs a live activity and there are no views worth refreshing.
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAdapter.setList(list);
							mAdapter.notifyDataSetChanged();
							refreshMatchListCount();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Appends one user in place without reloading the whole list, then redraws and updates the
	 * count and delete button.
	 */
	public void addMatchingUser(AirRandomChatUser user) {
		mAdapter.addRandomChatUser(user);
		mAdapter.notifyDataSetChanged();
		refreshMatchListCount();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onActivityCreated.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mProfileNameView.setText(AirPreferenceManager.getInstance().getName());
		refreshMyProfile();
		// Shows the count from the adapter as it stands; the asynchronous load just below calls
		// this again once the list arrives.
		refreshMatchListCount();
		refreshMatchingList();

		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshMatchingList();
			}
		};

		// Any UPDATE_MATCHING_LIST broadcast reloads the whole list from RandomChatManager.
		IntentFilter intentFilter = new IntentFilter(
				"net.daum.air.UPDATE_MATCHING_LIST");
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);

		// Called after the receiver is registered, so an update broadcast that follows this
		// refresh reaches the fragment.
		RandomChatManager.getInstance().refreshMatchingList();
	}

	private void refreshMatchListCount() {
		// The title string takes the row count as a format argument and is parsed as HTML, so its
		// markup can style the number.
		mMatchingNumber.setText(Html.fromHtml(getString(
				R.string.random_chat_matching_list_title, mAdapter.getCount())));
		// Delete is offered only when there is at least one match.
		mDeleteButton.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE
				: View.GONE);
	}

	public boolean isDeleteMode() {
		return mDeleteMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		// Repeated calls with the same value do nothing, so both the cancel button and the
		// post-delete path can call this freely.
		if (mDeleteMode != deleteMode) {
			if (deleteMode) {
				mBottomNormal.setVisibility(View.GONE);
				mBottomCommand.setVisibility(View.VISIBLE);
				mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			} else {
				mBottomNormal.setVisibility(View.VISIBLE);
				mBottomCommand.setVisibility(View.GONE);
				mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
				// Leaving delete mode drops any checks so they do not reappear the next time
				// delete mode is entered.
				mListView.clearChoices();
			}

			mDeleteMode = deleteMode;
			mAdapter.setDeleteMode(deleteMode);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final AirRandomChatUser item = (AirRandomChatUser) mAdapter.getItem(position);
		if (item != null) {
			if (mDeleteMode) {
				// In multi-choice mode the ListView has already toggled this position's checked
				// state before calling here, so the row's checkbox is set to match it.
				RandomChatMatchingListAdapter.ViewHolder holder = (RandomChatMatchingListAdapter.ViewHolder) view.getTag();
				if (mListView.isItemChecked(position)) {
					holder.mCheckBox.setChecked(true);
				} else {
					holder.mCheckBox.setChecked(false);
				}
			} else {
				// With no local topic for this user, the chat is opened on the server first;
				// otherwise TalkActivity opens straight away. The user's key is passed as both
				// arguments.
				if (AirTopicDao.getInstance().selectByGid(
						item.getPkKey()) == null) {
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected void onPreExecute() {
							((IBaseActivity) getActivity())
									.beginBusy(R.string.alert_preparing_chat);
						}

						@Override
						protected Integer doInBackground(Void... params) {
							int result = RandomChatDao.getInstance()
									.openRandomChat(item.getPkKey());
							return result;
						}

						@Override
						protected void onPostExecute(Integer result) {
							if(getActivity() != null && !getActivity().isFinishing()) {
								((IBaseActivity) getActivity()).endBusy();
								// 0 means the chat was opened; 11 ends quietly without a toast,
								// and any other code shows the network error.
								if (result == 0) {
									TalkActivity.invokeActivity(getActivity(),
											item.getPkKey(), item.getPkKey());
								} else if(result != 11){
									AirToastManager.showToastMessageCustom(R.string.error_message_network, Toast.LENGTH_SHORT);
								}
							}
						}
					}.execute();
				} else {
					TalkActivity.invokeActivity(getActivity(), item.getPkKey(),
							item.getPkKey());
				}
			}
		}
	}

	@Override
	public void onProfileClick(AirRandomChatUser user) {
		Intent intent = new Intent(getActivity(),
				RandomChatDetailInfoActivity.class);
		// The detail screen gets the user and a true isAreadyMatched flag under these exact extra
		// keys.
		intent.putExtra("userInfo", user);
		intent.putExtra("isAreadyMatched", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_layout:
			Intent myIntent = new Intent(getActivity(),
					RandomChatMyProfileActivity.class);
			// Started from the host activity, not the fragment, so the result is delivered to the
			// activity's onActivityResult under REQUEST_CODE_MYPROFILE.
			getActivity().startActivityForResult(myIntent, RandomChatActivity.REQUEST_CODE_MYPROFILE);
			break;
		case R.id.button_setting:
			Intent settingIntent = new Intent(getActivity(),
					MatchingSettingsActivity.class);
			getActivity().startActivityForResult(settingIntent, RandomChatActivity.REQUEST_CODE_SETTING);
			break;
		case R.id.button_delete:
			setDeleteMode(true);
			break;
		case R.id.okButton:
			ArrayList<AirRandomChatUser> userList = new ArrayList<AirRandomChatUser>();

			// The array can hold a false entry for a position that was checked and then unchecked,
			// so each entry's value is tested before its row is taken.
			SparseBooleanArray array = mListView.getCheckedItemPositions();
			for (int i = 0; i < array.size(); i++) {
				int index = array.keyAt(i);
				if (array.get(index)) {
					userList.add((AirRandomChatUser) mListView.getItemAtPosition(index));
				}
			}

			if (userList.size() > 0) {
				new AsyncTask<ArrayList<AirRandomChatUser>, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						((IBaseActivity) getActivity())
								.beginBusy(R.string.delete_profile_photo);
					}

					@Override
					protected Boolean doInBackground(
							ArrayList<AirRandomChatUser>... params) {
						RandomChatManager manager = RandomChatManager
								.getInstance();
						return manager.removeMatchUsers(params[0]);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if(getActivity() != null && !getActivity().isFinishing()) {
							((IBaseActivity) getActivity()).endBusy();
							if (result) {
								// Walks from the end so that removing a row does not shift the
								// positions still to be removed; with rows 1 and 3 checked, 3 goes
								// first and 1 still points at the same user.
								for (int i = mListView.getCount() - 1; i >= 0; i--) {
									if (mListView.isItemChecked(i)) {
										mAdapter.removeItem(i);
									}
								}
								refreshMatchListCount();
								mAdapter.notifyDataSetChanged();
								// Comes after the removals because leaving delete mode clears the
								// checked positions the loop reads.
								setDeleteMode(false);
							} else {
								AirToastManager.showToastMessageCustom(R.string.error_message_network, Toast.LENGTH_SHORT);
							}
						}
					}

				}.execute(userList);
			} else {
				AirToastManager.showToastMessageCustom(R.string.error_toast_there_is_no_selected_item, Toast.LENGTH_SHORT);
			}
			break;

		case R.id.cancelButton:
			setDeleteMode(false);
			break;
		}

	}
}
