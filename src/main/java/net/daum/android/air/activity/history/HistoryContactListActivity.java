/*
 * Loads the stored user list once in the background, shows it in a list with a name-filter box,
 * and returns the tapped user's pkKey and pn to the caller with RESULT_OK before closing. onResume
 * starts task 0; onPreExecute shows a cancellable busy dialog, doInBackground fills mTotalList,
 * and onPostExecute builds the full adapter through updateUserView. The text watcher and
 * updateUserView both swap the list's adapter and keep mSearchList pointing at the list behind it,
 * which the click handler indexes by position.
 */
package net.daum.android.air.activity.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.FriendsAdapter;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;

public class HistoryContactListActivity extends BaseActivity {

	private static final boolean	TR_LOG		= false;

	private HistoryContactListActivity	mContext;

	private AirUserManager				mUserManager;

	private ArrayList<AirUser>			mTotalList;

	/**
	 * Holds either mTotalList itself or a filtered copy, and must be the list behind the adapter
	 * currently set, or a click position maps to the wrong user.
	 */
	private ArrayList<AirUser>			mSearchList;

	private FriendsAdapter				mTotalAdapter;

	private FriendsAdapter				mSearchAdapter;

	private ListView					mFriendsListView;

	private TextView					mSearchCountText;

	private int							mFriendsListType;

	private SearchEditText				mSearchEdit;

	private ProgressDialog				mProgressDialog;

	/**
	 * Ensures the load task starts at most once, on the first resume that finds no list loaded.
	 */
	private boolean						mIsFirstLoad;

	/**
	 * Set when the busy dialog is dismissed with back; from then on the loaded list is dropped and
	 * the view is never filled, as nothing resets it.
	 */
	private boolean						isCancel	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// content
		setContentView(R.layout.history_contact_list);
		setHeaderTitle(R.string.title_history_contact_list, 1);

		// set custom title view & layout
		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
		bgView.setBackgroundDrawable(
				AirCustomThemeManager.getInstance()
				.getThemeDrawable(R.drawable.theme_common_bg)
			);

		// initialize member variable
		mContext = this;
		mFriendsListType = 1;
		mUserManager = AirUserManager.getInstance();
		
		// set custom view & layout
		ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
		
		mFriendsListView = (ListView) findViewByIdWithRules(R.id.friendsList, ruleList);

		if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
		} else {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
		}
		
		mSearchEdit = (SearchEditText) findViewById(R.id.searchEdit);
		mIsFirstLoad = true;

		// 검색인원 표시 set custom view & layout
		mSearchCountText = findViewByIdWithTextColor(R.id.userCount, R.color.theme_common_list_section_font_color,
				R.drawable.theme_common_list_section_bg);

		mSearchEdit.setFocusableInTouchMode(true);
		mSearchEdit.setFocusable(true);
		try {
			mSearchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						String keyword = s.toString();
						// An empty keyword restores the full adapter and aliases mSearchList to
						// mTotalList; before loading finishes both may be null, so the count falls
						// back to 0 below.
						if (ValidationUtils.isEmpty(keyword)) {
							mFriendsListView.setAdapter(mTotalAdapter);
							mSearchList = mTotalList;
							mSearchCountText.setVisibility(View.GONE);

						} else {
							// Each keystroke filters the whole list by name and builds a fresh
							// adapter over the result.
							mSearchList = mUserManager.getSearchList(mTotalList, keyword, "name");
							mSearchAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mSearchList, mFriendsListType);
							mFriendsListView.setAdapter(mSearchAdapter);
							mSearchCountText.setVisibility(View.VISIBLE);
						}
						// For example, a keyword matching 3 users shows a count of 3 in the
						// section header; the header stays hidden while the box is empty.
						mSearchCountText.setText(getString(R.string.mypeople_count, mSearchList != null ? mSearchList.size() : 0));
						mFriendsListView.invalidate();
					} catch (Exception e) {
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} catch (Exception e) {
		}

		mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Indexes mSearchList, so the result belongs to the row as shown, filtered or not.
				intent.putExtra("pkKey", mSearchList.get(position).getPkKey());
				intent.putExtra("pn", mSearchList.get(position).getPn());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// 스크롤 할때는 키패드 닫는다.
		mFriendsListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the list, so scrolling still works while the
				// keyboard closes.
				hideSoftInput();
				return false;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Infers a search in progress when the filtered and full lists differ in size, e.g. 3 of 10
	 * users matched; with no list yet, mSearchList is null and it is treated as no search.
	 */
	private void updateUserView() {
		boolean isSearchState = false;
		if (mSearchList != null && mTotalList != null) {
			isSearchState = mSearchList.size() != mTotalList.size();
		}

		// Reached from onPostExecute after a load that was not cancelled; an empty result leaves
		// the list and count untouched.
		if (!mTotalList.isEmpty()) {
			mTotalAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mTotalList, mFriendsListType);
			// Shows the count of whatever mSearchList held before the branch below replaces it.
			mSearchCountText.setText(getString(R.string.mypeople_count, mSearchList == null ? 0 : mSearchList.size()));

			// 내부 DB에서 전체인원 가져와서 뿌린다.
			if (!isSearchState) {
				mSearchList = mTotalList;
				mFriendsListView.setAdapter(mTotalAdapter);
				mFriendsListView.invalidate();

			} else {
				// Re-runs the typed filter against the freshly loaded list so the visible rows and
				// mSearchList match.
				String searchName = mSearchEdit.getText().toString();
				if (!ValidationUtils.isEmpty(searchName)) {
					mSearchList = mUserManager.getSearchList(mTotalList, searchName, "name");
					mSearchAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mSearchList, mFriendsListType);
					mFriendsListView.setAdapter(mSearchAdapter);
					mFriendsListView.invalidate();
					mSearchCountText.setText(getString(R.string.mypeople_count, mSearchList == null ? 0 : mSearchList.size()));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the keyboard whenever the screen leaves the foreground.
		hideSoftInput();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is cleared before starting, so later resumes never launch a second load.
		if (mIsFirstLoad && (mTotalList == null || mTotalList.size() == 0)) {
			mIsFirstLoad = false;
			// Task id 0 selects the case 0 branch in each of the three callbacks below.
			AirTask userDBUpdateTask = new AirTask(this, 0);
			userDBUpdateTask.execute();
		}
	}

	@Override
	public void onPreExecute(int taskId) {
		switch (taskId) {
			case 0:
				// Back is consumed on both press and release so it only cancels the dialog, not
				// the screen; the release sets isCancel.
				mProgressDialog = beginBusy(R.string.message_build_list, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								try {
									mProgressDialog.cancel();
								} catch (Exception e) {
								}
								isCancel = true;
							}
							return true;
						}
						return false;
					}
				});
				break;
		}
	}

	@Override
	public void doInBackground(int taskId) {
		switch (taskId) {
			case 0: {
				// Runs off the UI thread; the result is kept only if no cancel arrived by now, and
				// a later cancel still stops onPostExecute from using it.
				ArrayList<AirUser> returnList = mUserManager.getAllList(true, "name");
				if (!isCancel) {
					mTotalList = returnList;
				}
				break;
			}
		}
	}

	@Override
	public void onPostExecute(int taskId) {
		switch (taskId) {
			case 0:
				// A cancelled load skips endBusy and the view update, leaving the list empty.
				if (!isCancel) {
					endBusy();
					updateUserView();
				}
				break;
		}
	}

	private void hideSoftInput() {
		InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skips hiding when the layout gave no search field.
		if (null != mSearchEdit)
			m.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
	}
}
