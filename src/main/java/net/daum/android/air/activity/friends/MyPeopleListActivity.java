/*
 * Shows the user's friends and groups as a sectioned, expandable list with a live search filter,
 * pull-to-refresh, per-friend context menus and a fast index scroll bar. Views are built once on
 * the first onResume. Once registration is no longer needed, receivers are registered and
 * updateUserView runs; it calls makeUserList, which loads and sorts users and groups, splits out
 * birthday, new and favorite sections, and feeds them to the adapter. Search keystrokes store a
 * keyword under a lock, and a single background task searches until that keyword stops changing.
 * Broadcasts and popup results come back through the receiver and onActivityResult, which trigger
 * the same rebuild path.
 */
package net.daum.android.air.activity.friends;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.InputBoxEditPopup;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.setting.FriendSettingActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.task.RemoveGroupTask;
import net.daum.android.air.activity.task.WasFavoriteAddRemoveTask;
import net.daum.android.air.activity.view.CustomExpandableListView;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirShortCutManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.PullToRefreshManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

public class MyPeopleListActivity extends BaseActivity
{
	private static final String TAG = MyPeopleListActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	private static final int FRIEND_COUNT = 20;
	private static String mClientLogBtnType = "invTabTop";

	public CustomExpandableListView mFriendsListView;
	private MyPeopleListAdapter mMyPeopleListAdapter;
	private FriendSectionIndexScrollBar mIndexScrollBar;
	/**
	 * At most one search task exists at a time. It is created on a keystroke only when this is
	 * null and clears itself under mSearchLockObject, so a non-null value means a running task
	 * will pick up the latest keyword.
	 */
	private AsyncTask<Void, Void, Void> mSearchTask;
	/**
	 * Guards mSearchKeyword and mSearchTask, which are shared between the UI thread's TextWatcher
	 * and the background search loop.
	 */
	private Object mSearchLockObject = new Object();
	private SearchEditText mSearchEdit;

	/**
	 * The section lists and the full sorted list are replaced wholesale by makeUserList;
	 * removeUserFromList trims them in place when a user is blocked.
	 */
	private ArrayList<AirUser> mBirthdayList;
	private ArrayList<AirUser> mNewList;
	private ArrayList<AirUser> mFavoriteList;
	private ArrayList<AirGroup> mGroupList;
	private ArrayList<AirUser> mMyPeopleList;

	/**
	 * Current search results. When both are null, no search filter is active, and makeUserList
	 * then falls back to the full lists.
	 */
	private ArrayList<AirUser> mSearchMyPeopleList;
	private ArrayList<AirGroup> mSearchGroupList;
	private String mSearchKeyword;
	private TextView mSearchCountText;


	private AirUserManager mUserManager;
	private AirGroupManager mGroupManager;
	private AirPreferenceManager mPreferenceManager;
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Ensures receivers are registered and the first list is built only on the first resume after
	 * registration is done.
	 */
	private boolean mIsFirst = true;
	/**
	 * Set after initialize runs, so views and listeners are created exactly once even though setup
	 * happens in onResume rather than onCreate.
	 */
	private boolean mInitialized = false;
	private boolean mResumed = false;

	/**
	 * Flat list position read by removeGroup. Removal is skipped unless it is in range and points
	 * at an AirGroup.
	 */
	private int mRemoveGroupPosition;

	/**
	 * Busy dialog shown while the user DB is being built. A non-null value stops a second dialog
	 * from opening, and the DB-end broadcast clears it.
	 */
	private ProgressDialog mListProgress;

	/**
	 * Shared with the list listener, whose click handlers check its mIsDraging flag so rows ignore
	 * taps while a pull is in progress.
	 */
	private MyPeopleListPullToRefreshListener mPullToRefreshListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionStatManager.getInstance().increaseActionCnt(17101);
	}

	@Override
	protected void onDestroy()
	{
		// useReceivers(false) handles a receiver that was never registered, because it only
		// unregisters when mBroadcastReceiver is non-null.
		useReceivers(false);
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mResumed = false;
		// Hides the keyboard so it does not stay open over another screen.
		hideSoftInput();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mResumed = true;

		// View setup is done here, on the first resume, and guarded so it never repeats.
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}

		// While registration is still needed, nothing is loaded and only the last-screen
		// preference is written.
		if (!AirAuthManager.getInstance().needRegistration())
		{
			if (mIsFirst)
			{
				useReceivers(true);
				updateUserView(false);
				mIsFirst = false;
			}
			else
			{
				// Later resumes rebuild only when getFirstLaunched is true. Clearing the search
				// text first fires the TextWatcher, which runs an empty-keyword search and so
				// drops any search results.
				if (AirPreferenceManager.getInstance().getFirstLaunched())
				{
					if (mSearchEdit != null)
					{
						mSearchEdit.setText("");	
					}					
					updateUserView(false);
				}
			}

			// A DB update is running and there is nothing to show yet, so a busy dialog is opened;
			// the receiver's DB-end branch dismisses it.
			if (AirApplication.getInstance().isUpdateAirUserDB())
			{
				if (AirPreferenceManager.getInstance().getFirstLaunched())
				{
					if (mMyPeopleList == null || mMyPeopleList.isEmpty())
					{
						if (mListProgress == null)
						{
							mListProgress = beginBusy(R.string.message_build_list);
						}
					}
				}
			}
		}

		AirPreferenceManager.getInstance().setLastScreen(1);
	}

	private void initialize()
	{
		mUserManager = AirUserManager.getInstance();
		mGroupManager = AirGroupManager.getInstance();
		mPreferenceManager = AirPreferenceManager.getInstance();

		// The lists are created empty before any view exists, so the TextWatcher's null check and
		// the menu code see non-null lists from here on.
		mBirthdayList = new ArrayList<AirUser>();
		mNewList = new ArrayList<AirUser>();
		mFavoriteList = new ArrayList<AirUser>();
		mGroupList = new ArrayList<AirGroup>();

		mMyPeopleList = new ArrayList<AirUser>();


		setContentView(R.layout.friends_list);


		FrameLayout expandableListLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.friends_listview_expandable, null);
		
		// Theme rules handed to findViewByIdWithRules for styling the list view.
		ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(7, R.drawable.theme_common_list_div_bg));
		
		mFriendsListView = (CustomExpandableListView) findViewByIdWithRules(
				expandableListLayout, R.id.friendsList, ruleList);

		// The cache color hint follows the theme background: the default theme's list color, or
		// transparent for custom themes.
		if(AirCustomThemeManager.getInstance().isDefaultTheme())
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
		else
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
		

		mIndexScrollBar = (FriendSectionIndexScrollBar) expandableListLayout.findViewById(R.id.indexScrollBar);
		mIndexScrollBar.setListView(mFriendsListView);
		
		// The pull-to-refresh wrapper takes the list layout inside it, and the wrapper, not
		// expandableListLayout itself, is what gets added to friendsLayout.
		mPullToRefreshListener = new MyPeopleListPullToRefreshListener();
		final View pullToRefreshView = PullToRefreshManager.createPulltoRefreshView(this,
															new Handler(), 
															mFriendsListView, 
															expandableListLayout,
															mPullToRefreshListener);
		
		final LinearLayout friendsLayout = (LinearLayout) findViewById(R.id.friendsLayout);
		friendsLayout.addView(pullToRefreshView);

		// A single listener object handles long clicks, child and group clicks, and scroll state
		// for the list.
		FriendsListEventListener listener = new FriendsListEventListener();
		mFriendsListView.setOnItemLongClickListener(listener);
		mFriendsListView.setOnChildClickListener(listener);
		mFriendsListView.setOnGroupClickListener(listener);
		mFriendsListView.setOnScrollListener(listener);

		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
		bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_bg));

		// Runs after mFriendsListView exists, because the header is attached to it.
		createHeaderView();
	}

	private void createHeaderView()
	{
		LayoutInflater inf = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View friendsHeaderView = inf.inflate(R.layout.friends_list_header, null);

		// Added before any adapter is set (updateUserView sets it later), which is the order older
		// ListView versions require for header views.
		mFriendsListView.addHeaderView(friendsHeaderView);

		mSearchEdit = (SearchEditText) friendsHeaderView.findViewById(R.id.searchEdit);
		mSearchCountText = findViewByIdWithTextColor(R.id.userCount,
				 					R.color.theme_common_list_section_font_color, R.drawable.theme_common_list_section_bg);

		View shareButton = findViewByIdWithBackground(R.id.commonButton, R.drawable.theme_chattab_newmessage_bg);
		
		findViewByIdWithBackground(shareButton, R.id.commonButtonIcon, R.drawable.theme_addfriendtab_share_icon);
		
		TextView textView = findViewByIdWithTextColorState(shareButton, R.id.commonButtonText,
				 						R.drawable.theme_chattab_newmessage_font_color);
		textView.setText(getString(R.string.invite_friend));
		
		{
			// The invite button opens the share screen with "buddy" as its argument.
			// updateUserView later decides whether the button is shown.
			shareButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShareMyPeopleToFriendActivity.invokeActivity(MyPeopleListActivity.this, "buddy");
				}
			});
		}		

		initSearch();		
	}

	private void initSearch()
	{
		// Gaining focus only increments an action counter; the search itself is driven by the
		// TextWatcher.
		mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					ActionStatManager.getInstance().increaseActionCnt(10014);
				}
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count)
			{
				// The lists are null until initialize has run, and searching before then would
				// have nothing to scan.
				if (mGroupList == null || mMyPeopleList == null)
				{
					return;
				}

				try
				{

					// The keyword is always stored. A new task starts only if none is running,
					// because a running task rereads the keyword before it finishes.
					synchronized (mSearchLockObject)
					{
						mSearchKeyword = s.toString();
						if (mSearchTask == null)
						{
							mSearchTask = new AsyncTask<Void, Void, Void>()
							{
								ArrayList<AirGroup> mInnerSearchGroupList = null;
								ArrayList<AirUser> mInnerSearchMyPeopleList = null;

								@Override
								protected Void doInBackground(Void... params)
								{
									// Example: the task starts with "a", and the user types "b"
									// during the search, setting mSearchKeyword to "ab". After the
									// "a" pass, "a" differs from "ab", so the loop searches again
									// with "ab" and then exits.
									String inputKeyword = null;
									// Search again until the keyword stops changing while a search runs
									while (true)
									{
										synchronized (mSearchLockObject)
										{
											inputKeyword = mSearchKeyword;
										}
										// An empty keyword skips the search, and any earlier
										// results stay in the inner lists, but onPostExecute
										// ignores them in that case.
										if (!ValidationUtils.isEmpty(inputKeyword))
										{
											mInnerSearchGroupList = mGroupManager.getSearchList(mGroupList, inputKeyword, "name");
											mInnerSearchMyPeopleList = mUserManager.getSearchList(mMyPeopleList, inputKeyword, "name");
										}
										synchronized (mSearchLockObject)
										{
											// The exit check and the clearing of mSearchTask
											// happen under the same lock. A keystroke that arrives
											// after the break therefore sees null and starts a
											// fresh task instead of being lost.
											if (inputKeyword.equals(mSearchKeyword))
											{
												mSearchTask = null;
												break;
											}
										}
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result)
								{
									// The activity is closing, so its views are left alone.
									if (isFinishing())
									{
										return;
									}

									// Reads the current keyword, not the one that was searched. An
									// empty keyword clears both result lists, so
									// updateUserView(true) falls back to the full lists and the
									// count line is hidden.
									if (ValidationUtils.isEmpty(mSearchKeyword))
									{
										mSearchGroupList = null;
										mSearchMyPeopleList = null;
										updateUserView(true);
										
										mSearchCountText.setVisibility(View.GONE);	
										
									}
									else
									{
										// Results are missing for a non-empty keyword, so the
										// current view is kept unchanged.
										if (mInnerSearchGroupList == null || mInnerSearchMyPeopleList == null)
										{
											return;
										}
										mSearchGroupList = mInnerSearchGroupList;
										mSearchMyPeopleList = mInnerSearchMyPeopleList;

										// Search results are shown with the invite button hidden.
										updateUserView(true, false);		
										
										mSearchCountText.setVisibility(View.VISIBLE);
										// Example: 3 people and 0 groups use the mypeople_count
										// format; 3 people and 2 groups use
										// mypeople_and_group_count.
										mSearchCountText.setText(getMyPeopleAndGroupCountString(mSearchMyPeopleList == null ? 0 : mSearchMyPeopleList.size(),
													mSearchGroupList == null ? 0 : mSearchGroupList.size()));
									}
								}
							}.execute();
						}
					}

				}
				catch (Exception e)
				{
				}
			}
		});
	}

	private void updateUserView(boolean fromSearch)
	{
		// The single-argument form always lets the invite button show, unless the locale rule in
		// the two-argument form hides it.
		updateUserView(fromSearch, true);
	}

	private void updateUserView(boolean fromSearch, boolean isShareButtonVisiblity)
	{
		// makeUserList returns a new adapter only when none existed. Otherwise it updates the
		// existing adapter in place and returns null, so a notify is enough.
		MyPeopleListAdapter adapter = makeUserList(fromSearch);

		if (adapter != null)
		{
			mMyPeopleListAdapter = adapter;
			mFriendsListView.setAdapter(mMyPeopleListAdapter);
		}
		else
		{
			notifyDataSetChanged();
		}

		// The expand and collapse state is reapplied after every rebuild, using the adapter read
		// back from the list view, so saved section preferences stay in effect.
		expandGroup((MyPeopleListAdapter) mFriendsListView.getExpandableListAdapter(), false);
		
		View command = findViewById(R.id.commonButton);
		// With domestic functions enabled the invite button is always hidden; otherwise the
		// caller's flag decides.
		if(AirLocaleManager.getInstance().isDomesticFunctionEnabled())
		{
			command.setVisibility(View.GONE);	

		}
		else
		{
			command.setVisibility(isShareButtonVisiblity?View.VISIBLE:View.GONE);	

		}

		mFriendsListView.invalidate();
		
		// Keeps the visible search count in step with result lists that a rebuild may have
		// changed.
		if (mSearchCountText != null && mSearchCountText.getVisibility() == View.VISIBLE)
		{
			mSearchCountText.setText(getMyPeopleAndGroupCountString(mSearchMyPeopleList == null ? 0 : mSearchMyPeopleList.size(),
						mSearchGroupList == null ? 0 : mSearchGroupList.size()));
		}
	}

	private String getMyPeopleAndGroupCountString(int myPeopleCount, int groupCount)
	{
		// Groups are mentioned only when at least one group matched.
		return groupCount > 0 ? getString(R.string.mypeople_and_group_count, myPeopleCount, groupCount) : getString(R.string.mypeople_count, myPeopleCount);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Group 0 is cleared and rebuilt each time the menu opens, because every item here is
		// added in group 0 and depends on the current list.
		menu.removeGroup(0);
		return createOptionsMenu(menu);
	}

	public boolean createOptionsMenu(Menu menu)
	{
		boolean result = true;
		// With an empty friend list nothing is added, so this returns false and no menu appears.
		if (mMyPeopleList != null && mMyPeopleList.size() > 0)
		{
			menu.add(0, C.Menu.EDIT_BUDDY_LIST, 0, R.string.edit_buddy_list).setIcon(getThemeDrawable(R.drawable.theme_option_menu_edit_friend_icon));
			menu.add(0, C.Menu.EDIT_FRIEND, 1, R.string.manage_friend).setIcon(getThemeDrawable(R.drawable.theme_option_menu_manage_friend_icon));

			{
				menu.add(0, C.Menu.MAKE_GROUP, 0, R.string.pop_menu_new_group).setIcon(getThemeDrawable(R.drawable.theme_option_menu_make_group_icon));

			}
			menu.add(0, C.Menu.ADD_CONTACT, 1, R.string.add_contact).setIcon(getThemeDrawable(R.drawable.theme_option_menu_contact));

		}
		return menu.size() > 0 ? result : false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case C.Menu.MAKE_GROUP:
				makeGroup();
				break;
			case C.Menu.EDIT_BUDDY_LIST:
				// The edit screen receives new AirUser objects filled by copyFrom, not the
				// instances this list is holding.
				EditMyPeopleListActivity.invokeActivity(this, getClonedUserList(mMyPeopleList));
				break;
			case C.Menu.ADD_CONTACT:
				ActionStatManager.getInstance().increaseActionCnt(10003);
				try
				{
					// Opens the system contact editor. If starting it throws, for example because
					// no app handles the intent, the catch shows a toast and the observer below is
					// not registered.
					startActivityForResult(
									new Intent("android.intent.action.INSERT", ContactsContract.Contacts.CONTENT_URI).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
									C.ActivityRequest.REQUEST_ADD_CONTACT);
					ContactManager.getInstance().registerOneTimeContactChangeObserver();
					AirLaunchManager.getInstance().setIgnoreKey(getIntent());
				}
				catch (Exception e)
				{
					AirToastManager.showToastMessageCustom(R.string.error_cannot_add_to_contact, Toast.LENGTH_LONG);
				}
				break;
			case C.Menu.EDIT_FRIEND:
				Intent intent = new Intent(this, FriendSettingActivity.class);
				startActivity(intent);
				break;
		}
		return true;
	}

	public void onCreateCustomContextMenu(int position)
	{
		// Positions are flat list positions as used by getItemAtPosition. Only AirUser items get a
		// menu; groups and other rows are ignored.
		if (position < 0 || position >= mFriendsListView.getCount())
			return;

		Object object = mFriendsListView.getItemAtPosition(position);

		if (mFriendsListView == null || object == null)
			return;

		ArrayList<Integer> itemsId = new ArrayList<Integer>();
		ArrayList<String> itemsTitle = new ArrayList<String>();

		if (object instanceof AirUser)
		{
			AirUser user = (AirUser) object;
			
			// The favorite toggle is not offered for channel-talk keys. Add-to-shortcut is always
			// offered, and bot removal only for bot event buddies.
			if(!ValidationUtils.isChannelTalk(user.getPkKey()))
			{
				if (user.isFavorite() == false)
				{
					itemsId.add(C.Menu.ADD_TO_FAVORITE);
					itemsTitle.add(getResources().getString(R.string.menu_add_to_favorite));
				}
				else
				{
					itemsId.add(C.Menu.REMOVE_FROM_FAVORITE);
					itemsTitle.add(getResources().getString(R.string.menu_remove_from_favorite));
				}
			}

			itemsId.add(C.Menu.ADD_TO_SHORTCUT);
			itemsTitle.add(getResources().getString(R.string.menu_add_to_shortcut));

			if (user != null && user.isBotEventBuddy() == true)
			{
				itemsId.add(C.Menu.REMOVE_BOT_FRIEND);
				itemsTitle.add(getResources().getString(R.string.friend_remove_bot));
			}

			// Parallel arrays for the intent extras: entry i of the ids matches entry i of the
			// titles.
			int itemIdInt[] = new int[itemsId.size()];
			String itemsTitleString[] = new String[itemsTitle.size()];

			for (int i = 0; i < itemsId.size(); i++)
			{
				itemIdInt[i] = itemsId.get(i);
				itemsTitleString[i] = itemsTitle.get(i);
			}

			String name = ((AirUser) object).getName();
			Intent intent = new Intent();

			intent.setClass(this, CustomContextMenu.class);
			// The position travels through the menu activity and comes back in its result, where
			// onCustomContextItemSelected looks the row up again.
			intent.putExtra("context_menu_position", position);
			intent.putExtra("context_menu_title", name);
			intent.putExtra("context_menu_item_id", itemIdInt);
			intent.putExtra("context_menu_item_title", itemsTitleString);
			startActivityForResult(intent, C.ActivityRequest.CUSTOM_CONTEXT_MENU);
		}
	}

	public void onCustomContextItemSelected(int id, int position)
	{
		// Looks up the item again by the returned position. A row that is not an AirUser yields no
		// pkKey, and nothing is done.
		if (position < 0 || position >= mFriendsListView.getCount())
			return;

		Object object = mFriendsListView.getItemAtPosition(position);

		String pkKey = null;
		if (object instanceof AirUser)
		{
			pkKey = ((AirUser) object).getPkKey();
		}

		if (pkKey != null)
		{
			switch (id)
			{
				case C.Menu.ADD_TO_FAVORITE:
					WasFavoriteAddRemoveTask.getTask(this, C.Menu.ADD_TO_FAVORITE, pkKey, 0).execute();
					break;
				case C.Menu.REMOVE_FROM_FAVORITE:
					WasFavoriteAddRemoveTask.getTask(this, C.Menu.REMOVE_FROM_FAVORITE, pkKey, 0).execute();
					break;
				case C.Menu.REMOVE_BOT_FRIEND:
					// The pkKey goes into the confirm popup so the REMOVE_FRIEND_CONFIRM result
					// knows which friend to remove.
					Intent intent = new Intent(this, MessagePopup.class);
					intent.putExtra("message_popup_message", getString(R.string.remove_bot_friend_confirm));
					intent.putExtra("message_popup_buttontype", 2);
					intent.putExtra("pkKey", pkKey);
					startActivityForResult(intent, C.ActivityRequest.REMOVE_FRIEND_CONFIRM);
					break;
				case C.Menu.ADD_TO_SHORTCUT:
					String name = ((AirUser) object).getName();
					if (name != null)
					{
						// The name editor starts with the friend's current name. Its result is
						// handled under SHORT_CUT_NAME_EDIT, which reads the EDIT_TEXT_DEFAULT,
						// GID and GPKKEY extras to create the home shortcut.
						InputBoxEditPopup.invokeActivityForResult(this, getResources().getString(R.string.short_cut_edit_name_title),
								getResources().getString(R.string.short_cut_edit_name_message), name, getResources()
								.getString(R.string.profile_my_name_hint), 15, true, pkKey, pkKey,
								C.ActivityRequest.SHORT_CUT_NAME_EDIT);
					}
					break;
			}
		}
	}
	
	private void useReceivers(boolean use)
	{
		if (use)
		{

			// A new receiver is created on each call with true; mIsFirst in onResume is what
			// limits this to once.
			mBroadcastReceiver = new BroadcastReceiver()
			{
				@Override
				@SuppressLint("NewApi")		
				public void onReceive(Context context, Intent intent)
				{
					// Broadcasts that arrive while the activity is finishing are dropped.
					if (intent != null && !isFinishing())
					{
						String action = intent.getAction();
						if ("net.daum.air.UPDATE_PHOTO_SINGLE".equals(action))
						{
							notifyDataSetChanged();
						}
						else if ("net.daum.air.UPDATE_PHOTO_ALL".equals(action))
						{
							notifyDataSetChanged();
						}
						else if ("net.daum.air.MY_PROFILE_CHANGED".equals(action))
						{
							// The cached image for the user's own pkKey is dropped so the next
							// redraw loads the changed profile picture.
							AirProfileImageLoader.getInstance().deleteCache(mPreferenceManager.getPkKey(), AirProfileImageLoader.FLAG_PKKEY);
							notifyDataSetChanged();
						}
						else if ("net.daum.air.UPDATE_FAVORITE".equals(action))
						{
							// Favorite and group changes alter section membership, so the lists
							// are fully reloaded from the managers rather than just redrawn.
							updateUserView(false);
						}
						else if ("net.daum.air.UPDATE_GROUP".equals(action))
						{
							updateUserView(false);
						}
						else if ("net.daum.air.UPDATE_AIR_USER_DB_START".equals(action))
						{
							// Same rule as in onResume: a busy dialog appears only on first launch
							// and while no friends are loaded.
							if (AirPreferenceManager.getInstance().getFirstLaunched())
							{
								if (mMyPeopleList == null || mMyPeopleList.isEmpty())
								{
									if (mListProgress == null)
									{
										mListProgress = beginBusy(R.string.message_build_list);
									}
								}
							}

						}
						else if ("net.daum.air.UPDATE_AIR_USER_DB_END".equals(action))
						{
							mListProgress = null;
							endBusy();
							// The invite button is shown only when no search results are active.
							updateUserView(false, (mSearchMyPeopleList == null && mSearchGroupList == null));

							boolean finish_get_user_status = intent.getBooleanExtra("FINISH_GET_USER_STATUS", false);
							// A failure message appears only when status fetching finished, the
							// list is still empty, the DB was never updated (time 0) and a pin is
							// set.
							if (finish_get_user_status && (mMyPeopleList == null || mMyPeopleList.isEmpty())
									&& mPreferenceManager.getLastAirUserDBUpdatedTime() == 0
									&& !ValidationUtils.isEmpty(mPreferenceManager.getPin()))
							{
								showMessage(
												R.string.make_friends_list_fail,
												R.string.make_friends_list_fail_comment);
							}
						}
						else if ("net.daum.air.UPDATE_BLOCKED_AIR_USER".equals(action))
						{
							String pkKey = intent.getStringExtra("pkKey");
							if (pkKey != null)
							{
								AirUser dbBlockUser = mUserManager.getMyPeople(pkKey);
								if (dbBlockUser != null)
								{
									if (dbBlockUser.isBlocked())
									{
										// With no search active, the blocked user is removed in
										// place. A true result means a section became empty and
										// must disappear, which needs a full rebuild; otherwise a
										// redraw is enough. During a search, or when the user is
										// unblocked, the lists are reloaded.
										if (ValidationUtils.isEmpty(mSearchKeyword))
										{
											if (removeUserFromList(dbBlockUser))
											{
												updateUserView(false);
											}
											else
											{
												notifyDataSetChanged();
											}
										}
										else
										{
											updateUserView(false);
										}
									}
									else
									{
										updateUserView(false);
									}
								}
							}
						}
						else if ("net.daum.air.FRIENDS_LIST_SCROLL_TO_TOP".equals(action))
						{
							if (mFriendsListView != null)
							{
								// smoothScrollToPosition needs SDK 8 or later. The setSelection(0)
								// 200 ms later pins the list at the top once the smooth scroll has
								// run, and older devices jump there directly.
								if (AirDeviceManager.getInstance().getSDKVersion() >= 8)
								{
									mFriendsListView.smoothScrollToPosition(0);
									mFriendsListView.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											mFriendsListView.setSelection(0);
										}
									}, 200);
								}
								else
								{
									mFriendsListView.setSelection(0);
								}
							}
						}
						else if ("net.daum.air.UPDATE_PROFILE_SEEN_TIME".equals(action))
						{
							// Reloads the lists and then redraws the rows.
							updateUserView(false);
							notifyDataSetChanged();
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_PHOTO_SINGLE");
			filter.addAction("net.daum.air.UPDATE_PHOTO_ALL");
			filter.addAction("net.daum.air.UPDATE_FAVORITE");
			filter.addAction("net.daum.air.UPDATE_GROUP");
			filter.addAction("net.daum.air.UPDATE_AIR_USER_DB_START");
			filter.addAction("net.daum.air.UPDATE_AIR_USER_DB_END");
			filter.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
			filter.addAction("net.daum.air.MY_PROFILE_CHANGED");
			filter.addAction("net.daum.air.SYNC_FRIENDS_BADGE_COUNT");
			filter.addAction("net.daum.air.FRIENDS_LIST_SCROLL_TO_TOP");
			filter.addAction("net.daum.air.UPDATE_PROFILE_SEEN_TIME");
			registerReceiver(mBroadcastReceiver, filter);
		}
		else
		{
			if (mBroadcastReceiver != null)
			{
				// Only unregisters when a receiver was actually registered; the field is cleared
				// either way.
				unregisterReceiver(mBroadcastReceiver);
			}
			mBroadcastReceiver = null;
		}
	}

	public void notifyDataSetChanged()
	{
		// No adapter exists before the first updateUserView, so there is nothing to notify yet.
		if (mMyPeopleListAdapter != null)
		{
			mMyPeopleListAdapter.notifyDataSetChanged();
		}
	}

	public boolean removeUserFromList(AirUser user)
	{
		// Removes the user by equals from every section list and the full list. Returns true when
		// any of those lists became empty because of this removal, which tells the caller the
		// section layout must be rebuilt. Trimming the search list does not affect the result.
		boolean check = false;
		if (mBirthdayList != null)
		{
			if (mBirthdayList.remove(user))
			{
				if (mBirthdayList.size() == 0)
				{
					check = true;
				}
			}
		}
		if (mNewList != null)
		{
			if (mNewList.remove(user))
			{
				if (mNewList.size() == 0)
				{
					check = true;
				}
			}
		}
		if (mFavoriteList != null)
		{
			if (mFavoriteList.remove(user))
			{
				if (mFavoriteList.size() == 0)
				{
					check = true;
				}
			}
		}
		if (mMyPeopleList != null)
		{
			if (mMyPeopleList.remove(user))
			{
				if (mMyPeopleList.size() == 0)
				{
					check = true;
				}
			}
		}
		if (mSearchMyPeopleList != null)
		{
			mSearchMyPeopleList.remove(user);
		}
		return check;
	}

	private MyPeopleListAdapter makeUserList(boolean fromSearch)
	{
		ArrayList<AirUser> birthdayList = new ArrayList<AirUser>();
		ArrayList<AirUser> newList = new ArrayList<AirUser>();
		ArrayList<AirUser> favoriteList = new ArrayList<AirUser>();
		ArrayList<AirGroup> groupList;
		ArrayList<AirUser> userList;

		// A search rebuild reuses in-memory lists: the search results if either exists, otherwise
		// the full lists. A normal rebuild reloads users and groups from the managers and sorts
		// them by name.
		if (fromSearch)
		{
			if (mSearchGroupList == null && mSearchMyPeopleList == null)
			{
				groupList = mGroupList;
				userList = mMyPeopleList;
			}
			else
			{
				groupList = mSearchGroupList;
				userList = mSearchMyPeopleList;
			}
		}
		else
		{
			userList = mUserManager.getMyPeopleList(false);
			mUserManager.sort(userList, "name");
			groupList = mGroupManager.getGroupList();
			mGroupManager.sort(groupList, "name");
		}

		// Sections are built only when no keyword is set. A user can fall into several sections;
		// for example, a new favorite goes into both newList and favoriteList.
		if (ValidationUtils.isEmpty(mSearchKeyword))
		{
			if (userList != null && !userList.isEmpty())
			{
				String todayDateString = DateTimeUtils.getCurrentMmDd();

				for (AirUser user : userList)
				{
					if (user != null)
					{
						if (user.isNew())
						{
							newList.add(user);
						}
						String birthday = user.getServerBirthDayYyyyMmDd();
						// The birthday matches by suffix. With today's month-day as "0315", a
						// stored "19900315" ends with it and lands in the birthday section.
						if (!ValidationUtils.isEmpty(birthday) && birthday.endsWith(todayDateString))
						{
							birthdayList.add(user);
						}
						if (user.isFavorite())
						{
							favoriteList.add(user);
						}
					}
				}
			}
		}

		// With search results present, only groups and users are passed to the existing adapter,
		// with null sections and false as the last flag. The member fields for the full lists are
		// left unchanged.
		if (fromSearch && mSearchMyPeopleList != null && mSearchGroupList != null)
		{
			mSearchGroupList = groupList;
			mSearchMyPeopleList = userList;
			if (mMyPeopleListAdapter != null)
			{
				mMyPeopleListAdapter.setItemList(null, null, null, groupList, userList, false);
			}
		}
		else
		{
			// A full rebuild commits the new lists to the fields that search and the menus read
			// from.
			mBirthdayList = birthdayList;
			mNewList = newList;
			mFavoriteList = favoriteList;
			mGroupList = groupList;
			mMyPeopleList = userList;
			// The list was reloaded while a keyword is active, for example by a broadcast. The
			// adapter gets the fresh full lists, the search is run again against them, and the
			// recursive call with fromSearch true displays those results.
			if (!ValidationUtils.isEmpty(mSearchKeyword))
			{
				if (mMyPeopleListAdapter == null)
				{
					mMyPeopleListAdapter = new MyPeopleListAdapter(this, null, null, null, groupList, userList, true);
				}
				else if (mMyPeopleListAdapter != null)
				{
					mMyPeopleListAdapter.setItemList(null, null, null, groupList, userList, true);
				}

				mSearchGroupList = mGroupManager.getSearchList(groupList, mSearchKeyword, "name");
				mSearchMyPeopleList = mUserManager.getSearchList(userList, mSearchKeyword, "name");
				return makeUserList(true);
			}
			else
			{
				// Everyone is new: no separate "new" section
				if (mNewList != null && mMyPeopleList != null)
				{
					if (mNewList.size() == mMyPeopleList.size())
					{
						newList = null;
						mNewList = newList;
					}
				}

				// A new adapter is returned only on the very first build. Otherwise the adapter is
				// updated in place and the method ends by returning null.
				if (mMyPeopleListAdapter == null)
				{
					return new MyPeopleListAdapter(this, birthdayList, newList, favoriteList, groupList, userList, true);
				}
				else if (mMyPeopleListAdapter != null)
				{
					mMyPeopleListAdapter.setItemList(birthdayList, newList, favoriteList, groupList, userList, true);
				}
			}
		}
		return null;
	}

	public void expandGroup(MyPeopleListAdapter groupAdapter, boolean withoutMessiging)
	{
		// Walks each section by its group id. Ids 0, 2 and 5 are always expanded. Ids 1, 3 and 4
		// follow the stored birthday, favorite and group preferences, where 1 means expanded,
		// unless withoutMessiging forces them open.
		if (groupAdapter != null)
		{
			for (int i = 0; i < groupAdapter.getGroupCount(); i++)
			{
				long key = groupAdapter.getGroupId(i);
				if (key == 0L)
				{
					mFriendsListView.expandGroup(i);
				}
				else if (key == 1L)
				{
					if (withoutMessiging || mPreferenceManager.getFriendsGroupBirthdayExpand() == 1)
					{
						mFriendsListView.expandGroup(i);
					}
					else
					{
						mFriendsListView.collapseGroup(i);
					}
				}
				else if (key == 2L)
				{
					mFriendsListView.expandGroup(i);
				}
				else if (key == 3L)
				{
					if (withoutMessiging || mPreferenceManager.getFriendsGroupFavoriteExpand() == 1)
					{
						mFriendsListView.expandGroup(i);
					}
					else
					{
						mFriendsListView.collapseGroup(i);
					}
				}
				else if (key == 4L)
				{
					if (withoutMessiging || mPreferenceManager.getFriendsGroupGroupExpand() == 1)
					{
						mFriendsListView.expandGroup(i);
					}
					else
					{
						mFriendsListView.collapseGroup(i);
					}
				}
				else if (key == 5L)
				{
					mFriendsListView.expandGroup(i);
				}
			}
		}
	}

	public void removeGroup()
	{
		// Runs only when mRemoveGroupPosition is in range and the row there is an AirGroup;
		// RemoveGroupTask then does the deletion.
		if (mRemoveGroupPosition < 0 || mRemoveGroupPosition >= mFriendsListView.getCount())
			return;

		Object object = mFriendsListView.getItemAtPosition(mRemoveGroupPosition);
		if (object == null || !(object instanceof AirGroup))
			return;

		RemoveGroupTask task = new RemoveGroupTask((AirGroup) object, this, false);
		task.execute();
	}

	private ArrayList<AirUser> getClonedUserList(ArrayList<AirUser> orignalList)
	{
		// A null input returns null; otherwise each user becomes a new AirUser filled by copyFrom,
		// in the same order.
		ArrayList<AirUser> clonedList = null;
		if (orignalList != null)
		{
			clonedList = new ArrayList<AirUser>();
			AirUser searchUser;
			for (AirUser user : orignalList)
			{
				searchUser = new AirUser();
				searchUser.copyFrom(user);
				clonedList.add(searchUser);
			}
		}
		return clonedList;
	}

	public void makeGroup()
	{
		
			// Opens the recipient picker for choosing group members; its result arrives under
			// MAKE_GROUP in onActivityResult.
			Intent makeGroupIntent = new Intent(this, PickRecipientsActivity.class);

			makeGroupIntent.putExtra("pick_recipients_type", 7);
			makeGroupIntent.putExtra("title", getString(R.string.select_group_memeber));
			startActivityForResult(makeGroupIntent, C.ActivityRequest.MAKE_GROUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case C.ActivityRequest.CUSTOM_CONTEXT_MENU:
				if (resultCode == RESULT_OK && data != null)
				{
					// Missing extras default to 0. For the position, that means the first flat
					// row, which onCustomContextItemSelected still checks for range and type.
					int selectedId = data.getIntExtra("context_menu_selected_id", 0);
					int position = data.getIntExtra("context_menu_position", 0);
					onCustomContextItemSelected(selectedId, position);
				}
				break;
			case C.ActivityRequest.SHORT_CUT_NAME_EDIT:
				if (resultCode == RESULT_OK && data != null)
				{					
					
					AirShortCutManager.getInstance().insertShortCutToHome(data.getStringExtra("EDIT_TEXT_DEFAULT"), data.getStringExtra("GID"), data.getStringExtra("GPKKEY"));
				}
				break;
			case C.ActivityRequest.MAKE_GROUP:
				if (resultCode == RESULT_OK && data != null)
				{										
					String gpkKey = data.getStringExtra("GPKKEY");
					
						// A member count below 3, as reported by getGroupMembersCount, is rejected
						// with the minimum-members message. The return exits onActivityResult
						// entirely.
						int iMemberCount = AirGroupManager.getInstance().getGroupMembersCount(gpkKey);
						
						if ( iMemberCount < 3 )
						{
							showMessage(R.string.error_title_group_make, R.string.error_message_group_member_at_least_2);
							return;
						}
						
						// The key is passed through GpkKeySort before both the existing-group
						// lookup and GroupEditPopup, so the two see the same form of the key.
						gpkKey = SortUtil.GpkKeySort(gpkKey);
						AirGroup existingGroup = AirGroupManager.getInstance().getGroup(gpkKey);
						
						if (existingGroup != null)
						{
							showMessage(R.string.error_title_group_make, R.string.error_message_group_exist);
							return;
						}
						
						GroupEditPopup.invokeActivity(this, gpkKey);
				}
				break;
			case C.ActivityRequest.REMOVE_FRIEND_CONFIRM:
				if (resultCode == RESULT_OK)
				{
					final String pkKey = data.getStringExtra("pkKey");
					// The server removal and the local DB delete run off the UI thread, with a
					// busy dialog opened in onPreExecute and closed in onPostExecute.
					new AsyncTask<Void, Void, AirUser>()
					{
						@Override
						protected void onPreExecute()
						{
							beginBusy(R.string.remove_friend_progress);
						}

						@Override
						protected AirUser doInBackground(Void... params)
						{
							AirUser ret = null;
							try
							{
								boolean removeResult = UserDao.removeMyPeopleBuddy(AirPreferenceManager.getInstance().getCookie(), pkKey);
								if (removeResult)
								{
									// The local user is fetched only after the server confirms the
									// removal. A null result, because the server refused or the
									// user is not stored locally, skips the local delete and the
									// refresh.
									ret = mUserManager.getMyPeople(pkKey);
								}
							}
							catch (Exception e)
							{
								showMessage(R.string.error_title_network, R.string.error_message_network);
								return null;
							}
							if (ret != null)
							{
								AirUserDao.getInstance().delete(ret);
							}
							return ret;
						}

						@Override
						protected void onPostExecute(AirUser ret)
						{
							endBusy();
							if (ret != null)
							{
								RecommendFriendsCacheManager.getInstance().refreshRecommendCountInfo(true);
								// Sends the DB-end broadcast, so this activity's own receiver
								// reloads the list without the removed friend.
								sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
							}
						}
					}.execute();
				}
				break;
		}
	}

	private void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Called from onPause and on every list touch. Without a search field there is no window
		// token to hide against.
		if (mSearchEdit != null)
		{
			imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
		}
	}

	/**
	 * Long clicks, child and group clicks, and scroll state all go through this one listener. It
	 * also owns the index-bar fade animations and the handler that hides the bar.
	 */
	private class FriendsListEventListener implements AdapterView.OnItemLongClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
												AbsListView.OnScrollListener
	{

		private Animation mFadeOutAnimation = null;
		private Animation mFadeInAnimation = null;

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
		{
			boolean result = true;

			// During a pull-to-refresh drag a long press is not consumed and opens no menu.
			if(mPullToRefreshListener != null && mPullToRefreshListener.mIsDraging) {
				result = false;
			}else {
				onCreateCustomContextMenu(position);
			}
				
			return result;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{			
			// Taps are ignored while dragging. AirUser rows and plain pkKey strings open the user
			// info dialog, and group rows open the member picker. It always returns false.
			if(mPullToRefreshListener == null || !mPullToRefreshListener.mIsDraging)
			{
				Object item = null;
				if (mMyPeopleListAdapter != null)
				{
					item = mMyPeopleListAdapter.getChild(groupPosition, childPosition);
				}
				if (item != null)
				{
					if (item instanceof AirUser)
					{
						AirUser user = (AirUser) item;

						{
							UserInfoDialog.invokeActivity(MyPeopleListActivity.this, user.getPkKey());
						}

					}
					else if (item instanceof AirGroup)
					{

						AirGroup group = (AirGroup) item;
						PickRecipientsActivity.invokeActivityForGroupMemberSelect(MyPeopleListActivity.this, group.getGpkKey());
					}
					else if (item instanceof String)
					{
						final String pkKey = (String)item;					
						UserInfoDialog.invokeActivity(MyPeopleListActivity.this, pkKey);	
					}

				}
			}
			return false;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
		{
			Pair<Integer, Object> item = null;
			if (mMyPeopleListAdapter != null)
			{
				// The group item is a Pair whose first value is the section id that expandGroup
				// also uses.
				item = (Pair<Integer, Object>) mMyPeopleListAdapter.getGroup(groupPosition);
			}
			// This is the state after the click: 0 if the group is open now and is about to
			// collapse, 1 if it is about to expand. This matches the meaning of 1 in expandGroup.
			int value = mFriendsListView.isGroupExpanded(groupPosition) ? 0 : 1;
			if (item != null)
			{
				switch (item.first)
				{
					// Returning true consumes the click, so sections 0 and 5 cannot be collapsed.
					// The other ids return false and the list toggles them.
					case 0:
						return true;
					case 1:
						mPreferenceManager.setFriendsGroupBirthdayExpand(value);
						break;
					case 4:
						mPreferenceManager.setFriendsGroupGroupExpand(value);
						break;
					case 3:
						mPreferenceManager.setFriendsGroupFavoriteExpand(value);
						break;
					case 5:
						return true;
				}
			}
			return false;
		}

		private final Handler mHideIndexScrollBarHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Hides the bar only when it is not being dragged and is still shown. The fade-out
				// is loaded once and reused; if loading fails, the bar is still hidden, just
				// without animation.
				if (!mIndexScrollBar.isIndexScrollWorking() && mIndexScrollBar.getVisibility() != View.INVISIBLE)
				{
					if (mFadeOutAnimation == null)
					{
						try
						{
							mFadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
						}
						catch (Exception e)
						{
						}
					}
					if (mFadeOutAnimation != null)
					{
						mIndexScrollBar.startAnimation(mFadeOutAnimation);
					}
					mIndexScrollBar.setVisibility(View.INVISIBLE);
					if (mMyPeopleListAdapter != null)
					{
						mMyPeopleListAdapter.drawSectionText(-1);
					}
				}
			}
		};

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch (scrollState)
			{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mMyPeopleListAdapter != null)
					{
						// Rows are redrawn once scrolling stops, and the index bar is hidden 1000
						// ms later through the handler.
						mMyPeopleListAdapter.notifyDataSetChanged();
					}
					if (!mIndexScrollBar.isIndexScrollWorking() && mIndexScrollBar.getVisibility() != View.INVISIBLE)
					{
						mHideIndexScrollBarHandler.sendEmptyMessageDelayed(0, 1000);
					}

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					// A fling brings the index bar back with a fade-in and clears the section
					// text.
					if (mIndexScrollBar.getVisibility() != View.VISIBLE)
					{
						if (mMyPeopleListAdapter != null)
						{
							mMyPeopleListAdapter.drawSectionText(-1);
						}
						if (mFadeInAnimation == null)
						{
							try
							{
								mFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
							}
							catch (Exception e)
							{
							}
						}
						if (mFadeInAnimation != null)
						{
							mIndexScrollBar.startAnimation(mFadeInAnimation);
						}
						mIndexScrollBar.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	}

	/**
	 * Supplies the messages and the work for pull-to-refresh. It also tracks drag state for the
	 * click handlers and shows or hides the main tab widget as the list is dragged.
	 */
	private class MyPeopleListPullToRefreshListener implements PullToRefreshManager.PullToRefreshListener
	{
		public boolean mIsDraging = false;
		private float mMainTabShowBaseY = -1f;
		private boolean mMainTabShowed = true;
		
		@Override
		public void onPullToRefresh()
		{
			ActionStatManager.getInstance().increaseActionCnt(16003);
			// Blocks the calling thread. If no update is running, it clears the contact cache and
			// starts a full DB update; otherwise it polls every 3 s until the running update
			// finishes.
			if (!AirApplication.getInstance().isUpdateAirUserDB())
			{
				ContactManager.getInstance().clearContactListCache();
				mUserManager.UpdateAllAirUserDB(false, false, null);				
			}
			else
			{
				// An update is already running: wait for it to finish
				while (AirApplication.getInstance().isUpdateAirUserDB())
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}		
		}

		@Override
		public String getExcecutingMessage()
		{
			return getResources().getString(R.string.pull_down_update_ing);
		}

		@Override
		public String getEndMessage()
		{
			return getResources().getString(R.string.pull_down_update_complete);
		}

		@Override
		public String getPullToUpdateMessage()
		{
			return getResources().getString(R.string.pull_down_update_message_on_pull);
		}

		@Override
		public String getReleaseToUpdateMessage()
		{
			return getResources().getString(R.string.pull_down_update_message_on_release);
		}

		@Override
		public long getUpdateTime()
		{			
				// The last-update time shown in the pull header is the same one the DB-end branch
				// checks for 0.
				return AirPreferenceManager.getInstance().getLastAirUserDBUpdatedTime();
		}
		
		@Override
		public void onDragStart() {
			mIsDraging = true;						
			// A synthetic ACTION_CANCEL sent to the list cancels any row press or pending long
			// press started before the pull turned into a drag.
			MotionEvent mv = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
			mFriendsListView.dispatchTouchEvent(mv);
		}	
		
		@Override
		public void onDragEnd() {
			mIsDraging = false;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean result = true;
			
			// Any touch on the list hides the keyboard.
			hideSoftInput();
						
			switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:			
				
				if (!mIsDraging && event.getRawY() != 0) {
					if(mMainTabShowBaseY == -1) {
						mMainTabShowBaseY = event.getRawY();					
					} else {

						// Example: the base is rawY 500. A move to 525 gives a diff of 25, which
						// is over 20, so the tabs show and the base becomes 525. A move to 400
						// then gives -125, below -120, so the tabs hide. Moves between -120 and 20
						// change nothing.
						float diff = event.getRawY() - mMainTabShowBaseY;

						// Show the main tab when dragging down, hide it when dragging far up
						if (diff > 20 ) {		
							if(AirApplication.getInstance().showTabWidget(true)) {
								mMainTabShowed = true;
							}
							mMainTabShowBaseY = event.getRawY();
						} else if(diff < -120) {
							if(AirApplication.getInstance().showTabWidget(false)) {
								mMainTabShowed = false;
							}
							mMainTabShowBaseY = event.getRawY();
						}
					}
				}
				break;	
			case MotionEvent.ACTION_UP :				
				// Lifting the finger resets the base, so the next gesture measures from its own
				// first move.
				mMainTabShowBaseY = -1;
				break;
			}

			// The touch is left unconsumed while the tabs are shown and on ACTION_UP. Otherwise it
			// is consumed, since mMainTabShowed changes only when showTabWidget reports success.
			return (mMainTabShowed || event.getAction() == MotionEvent.ACTION_UP) ? false : result;
		}
	}
}
