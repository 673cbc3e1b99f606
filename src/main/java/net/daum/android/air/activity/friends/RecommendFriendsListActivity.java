/*
 * Builds the add-friend screen: a header row of invite and search buttons sits above an expandable
 * list whose groups are bot/event, channel, Facebook, recommended buddies, a guide row and phone
 * contacts, each backed by its own group adapter and combined by one RecommendFriendsAdapter.
 * Contacts load in a type-12 AirTask started from onResume while the data groups are empty, and
 * its completion starts a type-14 task that fills the recommendation groups from
 * RecommendFriendsCacheManager. When the cache is not usable, a plain AsyncTask refreshes it from
 * the server first. notifyDataSetChanged enables each group from its child count and the
 * allow-buddy-recommend preference, then re-expands the groups. A broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, drops single entries when users are added, blocked or
 * unregistered, and onActionInvoked handles the row buttons.
 */
package net.daum.android.air.activity.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.facebook.widget.WebDialog;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.view.BannerWebView;
import net.daum.android.air.activity.view.CustomExpandableListView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirInviteManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.qrcode.QRCodeFriendActivity;

/**
 * Row buttons in the list call back into this activity through onActionInvoked with an action code
 * and the row object.
 */
public class RecommendFriendsListActivity extends BaseActivity implements RecommendFriendsAdapter.RecommendFriendsAdapterHandler {
	
	private static final String TAG = RecommendFriendsListActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";
	/**
	 * Byte states for mAllowBuddyRecommend; -1 is kept apart from the two values taken from the
	 * boolean preference.
	 */
	private static final byte ALLOW_BUDDY_RECOMMEND_OFF = 0;
	private static final byte ALLOW_BUDDY_RECOMMEND_ON = 1;
	private static final byte ALLOW_BUDDY_RECOMMEND_UNSET = -1;
	
	/**
	 * Static, so one value is shared by every instance and can be changed through
	 * setClientLogBtnType; it goes to the invite dialogs and is mapped to a log parameter when
	 * request 706 returns.
	 */
	private static String mClientLogBtnType = "invTabTop";
	
	/**
	 * Set when the user leaves for a channel page or the channel group, or adds by action 6, so
	 * the next onResume reloads the lists; updateRecommendList clears it at its start.
	 */
	private boolean needRefreshFromServer = false;
	/**
	 * True from task 14's onPreExecute until its onPostExecute; refreshRecommendFriends won't
	 * start another load while it is set, and notifyDataSetChanged hides the guide row meanwhile.
	 */
	private boolean mIsRecommendLoading = false;
	/**
	 * Set when task 12 starts and cleared only in task 14's onPostExecute, so onResume won't start
	 * another contact load while that chain runs.
	 */
	private boolean mIsProgressed = false;
	
	/**
	 * Stays UNSET until the first notifyDataSetChanged call; until then onResume skips its check
	 * for a change of the preference.
	 */
	private byte mAllowBuddyRecommend = ALLOW_BUDDY_RECOMMEND_UNSET;
	private BroadcastReceiver mBroadcastReceiver;
	private ExpandableListView mFriendsListView;
	private View mFooterView;
	private RecommendFriendsAdapter mRecommendListAdapter;
	/**
	 * Each group adapter holds the rows of one list group; initAdapter creates them all and
	 * registers them with mRecommendListAdapter, which is the adapter the list view shows.
	 */
	private RecommendBuddyGroupAdapter mRecommendEventList;
	private RecommendBuddyGroupAdapter mRecommendBuddyList;
	private RecommendBuddyGuideGroupAdapter mRecommendBuddyGuideList;
	private RecommendContactsGroupAdapter mContactList;
	private RecommendBuddyGroupAdapter mRecommendChannelList;
	private RecommendBuddyGroupAdapter mRecommendFacebookList;
	private AirUserManager mUserManager;
	private AirPreferenceManager mPreferenceManager;
	/**
	 * Set in doInBackground for the contact tasks and for task 14; onPostExecute removes the
	 * progress footer only once both are true.
	 */
	private boolean mContactFriendFirstLoaded = false;
	private boolean mRecommendFriendFirstLoaded = false;

	/**
	 * Makes the first notifyDataSetChanged call leave the guide row empty; onCreate sets it and
	 * every notifyDataSetChanged call clears it.
	 */
	private boolean mIsFirst = true;
	
	private BannerWebView mBannerView;
	/**
	 * Tracks whether the banner URL was loaded, so onResume loads it once and later only hides it
	 * when the stored URL becomes empty.
	 */
	private boolean mBannerViewShown = false;
    /**
     * Phone number of the contact whose SMS invitation popup is open; onActivityResult reads it
     * when request 706 comes back OK.
     */
    private String mInviteSmsFriendPn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Facebook lifecycle helper is created before any session use, and the lifecycle calls
		// below forward onResume, onPause, onSaveInstanceState and onDestroy to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		ActionStatManager.getInstance().increaseActionCnt(17111);

		setContentView(R.layout.friends_list);
		findViewByIdWithBackground(R.id.backgroundView, R.drawable.theme_addfriendtab_bg);
		
		mIsFirst = true;

		mUserManager = AirUserManager.getInstance();
		mPreferenceManager = AirPreferenceManager.getInstance();
		
		LayoutInflater inflater = getLayoutInflater();

		// The list is inflated into its own FrameLayout and added to friendsLayout with
		// fill-parent params; the theme rules are applied to the list view as it is looked up.
		FrameLayout expandableListLayout = (FrameLayout) inflater.inflate(R.layout.friends_listview_expandable, null);
		
		ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(7, R.drawable.theme_common_list_div_bg));
		
		mFriendsListView = (CustomExpandableListView) findViewByIdWithRules(expandableListLayout, R.id.friendsList, ruleList);
		mFriendsListView.setFastScrollEnabled(true);
		
		// The cache color hint matches the list background: the default list color for the default
		// theme, or transparent so a custom theme background stays visible while scrolling.
		if(AirCustomThemeManager.getInstance().isDefaultTheme()) {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
		} else {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
		}
		
		LinearLayout friendsLayout = (LinearLayout) findViewById(R.id.friendsLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);	
		friendsLayout.addView(expandableListLayout, params);
		
		View view = inflater.inflate(R.layout.recommend_friends_list_header_row, null);
		
		//set theme
		AirCustomThemeManager customThemeManager = AirCustomThemeManager.getInstance();
		((ImageView)view.findViewById(R.id.bottom_div_line1)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.bottom_div_line2)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.bottom_div_line3)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.bottom_div_line4)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.bottom_div_line5)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.left_div_line2)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.left_div_line3)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.left_div_line4)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		((ImageView)view.findViewById(R.id.left_div_line5)).setImageDrawable(new ColorDrawable(customThemeManager.getThemeColor(R.color.theme_addfriendtab_div_line_color)));
		
		// One listener serves all five header buttons and branches on the view id; button3 checks
		// the domestic-function flag again because outside that mode the button is only hidden.
		View.OnClickListener headerViewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.button1:
						ActionStatManager.getInstance().increaseActionCnt(18001);
						InviteFriendDialog.invokeDialogDirectSms(RecommendFriendsListActivity.this, mClientLogBtnType);
						break;
					case R.id.button2:
						ActionStatManager.getInstance().increaseActionCnt(18007);
						AirInviteManager.getInstance().shareInviteMessage(RecommendFriendsListActivity.this);
						break;
					case R.id.button3:
						if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
							ActionStatManager.getInstance().increaseActionCnt(18002);
							InviteFriendDialog.invokeDialogDirectKakao(RecommendFriendsListActivity.this, mClientLogBtnType);
						}
						break;
					case R.id.button4:
						// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target
						// activity forward and clears the activities above it, instead of stacking
						// a second copy.
						Intent intent = new Intent(RecommendFriendsListActivity.this, QRCodeFriendActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;
					case R.id.button5:
						ActionStatManager.getInstance().increaseActionCnt(10004);
						Intent intent2 = new Intent(RecommendFriendsListActivity.this, FindUserByIdActivity.class);
						intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent2);
						break;
					default:
						break;
				}
			}
		};

		// Each header button gets the themed item background and the shared listener; button3's
		// icon is set only in the domestic branch below.
		findViewByIdWithBackground(view, R.id.button1, R.drawable.theme_addfriendtab_item_bg).setOnClickListener(headerViewClickListener);
		findViewByIdWithBackground(view, R.id.button2, R.drawable.theme_addfriendtab_item_bg).setOnClickListener(headerViewClickListener);
		findViewByIdWithBackground(view, R.id.button3, R.drawable.theme_addfriendtab_item_bg).setOnClickListener(headerViewClickListener);
		findViewByIdWithBackground(view, R.id.button4, R.drawable.theme_addfriendtab_item_bg).setOnClickListener(headerViewClickListener);
		findViewByIdWithBackground(view, R.id.button5, R.drawable.theme_addfriendtab_item_bg).setOnClickListener(headerViewClickListener);
		
		findViewByIdWithBackground(view, R.id.button1_icon, R.drawable.theme_addfriendtab_sms_icon); 
		findViewByIdWithBackground(view, R.id.button2_icon, R.drawable.theme_addfriendtab_share_icon); 
		findViewByIdWithBackground(view, R.id.button4_icon, R.drawable.theme_addfriendtab_qrcode_icon); 
		findViewByIdWithBackground(view, R.id.button5_icon, R.drawable.theme_addfriendtab_search_icon); 
		
		findViewByIdWithTextColorState(view, R.id.button1_text, R.drawable.theme_addfriendtab_item_font_color);
		findViewByIdWithTextColorState(view, R.id.button2_text, R.drawable.theme_addfriendtab_item_font_color);
		findViewByIdWithTextColorState(view, R.id.button3_text, R.drawable.theme_addfriendtab_item_font_color);
		findViewByIdWithTextColorState(view, R.id.button4_text, R.drawable.theme_addfriendtab_item_font_color);
		findViewByIdWithTextColorState(view, R.id.button5_text, R.drawable.theme_addfriendtab_item_font_color);
		
		// With domestic functions on, button3 gets its icon and the first three buttons get their
		// labels; otherwise button3 is set to GONE and takes no room in the header.
		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			findViewByIdWithBackground(view, R.id.button3_icon, R.drawable.theme_addfriendtab_kakao_icon);
			((TextView)view.findViewById(R.id.button1_text)).setText(R.string.sms_title);
			((TextView)view.findViewById(R.id.button2_text)).setText(R.string.share_invite_message);
			((TextView)view.findViewById(R.id.button3_text)).setText(R.string.kakaotalk_title);
		} else {
			View v = view.findViewById(R.id.button3);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		
		// The banner web view lives inside the header row, so it scrolls with the list; onResume
		// decides whether it is loaded and shown.
		mBannerView = (BannerWebView) view.findViewById(R.id.banner_webview);
		
		// The header is added before updateUserView calls setAdapter, the order older platform
		// versions require for addHeaderView.
		mFriendsListView.addHeaderView(view);
		mFriendsListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning true consumes the click so the group doesn't toggle: contacts
						// (id 3) never toggle, and bot (0) and channel (4) open their full lists
						// instead; any other group returns false and expands or collapses
						// normally.
						boolean set = false;
						if (id == 3) {// contact fixed
							return true;
						}
						
						// bot group
						if(id == 0) {
							ActionStatManager.getInstance().increaseActionCnt(18004);
							EventBuddyListActivity.invokeActivityForBot(RecommendFriendsListActivity.this);
							set = true;
						}
						
						// channel group
						if(id == 4) {
							// Marks the list stale so coming back from the channel list reloads it
							// in onResume.
							needRefreshFromServer = true;
							EventBuddyListActivity.invokeActivityForChannel(RecommendFriendsListActivity.this);
							set = true;
						}

						return set;
					}
				});

		mFriendsListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Any child that isn't an AirRecommendUser is consumed with no action.
						Object child = mRecommendListAdapter.getChild(
								groupPosition, childPosition);
						if (child == null || !(child instanceof AirRecommendUser)) {
							return true;
						}

						AirRecommendUser user = (AirRecommendUser) child;
						
						// Types 0 and 1 open the user info dialog and type 2 opens the channel
						// home page; any other type does nothing, yet the click is still consumed.
						switch (user.getRecommendType()) {
							case 0:
							case 1:
								UserInfoDialog
								.invokeActivity(
										RecommendFriendsListActivity.this,
										user);
								break;
							case 2:
								// channel: open its home page
								needRefreshFromServer = true;
								// The URL is the stored channel home prefix followed by the
								// channel id taken from the user's pkKey.
								String channelHomeUrl = mPreferenceManager.getChannelHomeUrl() + ValidationUtils.getChannelIdFromPkKey(user.getPkKey());
								LinkifyWrappingActivity.invokeActivity(RecommendFriendsListActivity.this, getString(R.string.channel_title_home), channelHomeUrl , 3);
								break;
						}
						
						return true;
					}
				});
		
		// With buddy recommendation off, flag 4 is set, and expandGroup then keeps the buddy and
		// guide groups (ids 1 and 2) collapsed.
		if(!mPreferenceManager.getAllowBuddyRecommend()){
        	mPreferenceManager.setFlagValue(4, true);	    
        }

		// initAdapter must run before updateUserView, which puts mRecommendListAdapter on the list
		// and reads the group adapters through notifyDataSetChanged.
		useReceivers(true);
		initAdapter();
		updateUserView();
	}

	/**
	 * Creates the combined adapter with this activity as its handler and registers the six group
	 * adapters; notifyDataSetChanged later switches them on and off by group id.
	 */
	private void initAdapter() {
		mRecommendListAdapter = new RecommendFriendsAdapter(this, this);
		mRecommendEventList = new RecommendEventGroupAdapter(this);
		mRecommendBuddyList = new RecommendBuddyGroupAdapter(this);
		mRecommendChannelList = new RecommendChannelGroupAdapter(this);
		mRecommendFacebookList = new RecommendFacebookGroupAdapter(this);
		mRecommendBuddyGuideList = new RecommendBuddyGuideGroupAdapter(this);
		mContactList = new RecommendContactsGroupAdapter(this);
		
		mRecommendListAdapter.addGroupAdapter(mRecommendChannelList);
		mRecommendListAdapter.addGroupAdapter(mRecommendEventList);
		mRecommendListAdapter.addGroupAdapter(mRecommendFacebookList);
		mRecommendListAdapter.addGroupAdapter(mRecommendBuddyList);
		mRecommendListAdapter.addGroupAdapter(mRecommendBuddyGuideList);
		mRecommendListAdapter.addGroupAdapter(mContactList);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The banner's loading is stopped and the receiver unregistered before the superclass
		// teardown; the Facebook helper is told last.
		if (mBannerView != null) {
			mBannerView.stopLoading();
		}
		useReceivers(false);
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * The callback body is empty, so session state changes cause no action in this activity.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    }
	};
	private UiLifecycleHelper uiHelper;

	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		
		// While shown, the banner is not reloaded, even if the stored URL changes; a later resume
		// only hides it once the stored URL is empty.
		if (mBannerView != null)
		{
			if (mBannerViewShown == false)
			{
				if (ValidationUtils.isEmpty(mPreferenceManager.getAddFriendTabBannerUrl()) == false)
				{
					mBannerView.loadUrl(mPreferenceManager.getAddFriendTabBannerUrl());
					mBannerView.setVisibility(View.VISIBLE);
					mBannerViewShown = true;
				}
			}
			else 
			{
				if (ValidationUtils.isEmpty(mPreferenceManager.getAddFriendTabBannerUrl()) == true)
				{
					mBannerView.setVisibility(View.GONE);
					mBannerViewShown = false;
				}
			}
		}

		// Starts the contact load (task 12) only when all five data groups are empty and no task
		// 12 chain is running; the guide group isn't counted because it holds only a placeholder
		// row.
		if (mContactList.getChildCount() == 0
				&& mRecommendBuddyList.getChildCount() == 0
				&& mRecommendEventList.getChildCount() == 0
				&& mRecommendFacebookList.getChildCount() == 0
				&& mRecommendChannelList.getChildCount() == 0
				&& !mIsProgressed) {
			new AirTask(this, 12).execute();
		}

		// Once notifyDataSetChanged has stored a state, a change of the preference is handled
		// here. For example, stored OFF with the preference now true and zero buddies loaded runs
		// refreshRecommendFriends; any other change only re-evaluates which groups are shown.
		if (mAllowBuddyRecommend != ALLOW_BUDDY_RECOMMEND_UNSET) {
			byte allowBuddyRecommend = mPreferenceManager.getAllowBuddyRecommend() == true ? ALLOW_BUDDY_RECOMMEND_ON
					: ALLOW_BUDDY_RECOMMEND_OFF;
			if (allowBuddyRecommend != mAllowBuddyRecommend) {
				if (mAllowBuddyRecommend == ALLOW_BUDDY_RECOMMEND_OFF
						&& mRecommendBuddyList.getChildCount() == 0) {
					refreshRecommendFriends();
				} else {
					notifyDataSetChanged();
				}
				
			} else if(RecommendFriendsCacheManager.getInstance().isCacheAvailableUser()) {
				updateRecommendList(true);
				updateUserView();
			}
		} else {
			// Before the first notifyDataSetChanged call, the lists are reloaded whenever the
			// cache manager reports the cache usable.
			if(RecommendFriendsCacheManager.getInstance().isCacheAvailableUser()) {
				updateRecommendList(true);
				updateUserView();
			}
		}
		
		// updateRecommendList clears needRefreshFromServer, so this reload runs only when neither
		// cache branch above already reloaded.
		if(needRefreshFromServer) {
			updateRecommendList(true);
			updateUserView();
		}
		
		// Records this screen as the last one shown.
		mPreferenceManager.setLastScreen(3);
	}
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only OK results are acted on; a cancelled popup leaves all state unchanged, including
		// mInviteSmsFriendPn.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 705:
				ContactManager.getInstance().unRegisterContactChangeObserver();
				break;
				
            case 701:
                // confirmed adding the security bot
                if(result != null) {
                    String pkKey = result.getStringExtra("pkKey");
                    // Adds the bot by the pkKey the popup returned and passes the event-list
                    // removal action, the same action this activity's receiver listens for.
                    new WasAddMyPeopleBuddyTask(this, pkKey, null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1).execute();
                }
                break;
				
			case 706:
			    // confirmed sending the SMS invitation
			    String param;
			    // The log parameter follows the button type: invTabTop maps to invTabAddr, botTop
			    // to botAddr, and any other value to addrbook.
			    if(mClientLogBtnType.equals("invTabTop")) {
			        param = "invTabAddr";
			    } else if(mClientLogBtnType.equals("botTop")) {
			        param = "botAddr";
			    } else{
			        param = "addrbook";
			    }
			    // The number saved by action 1 is required; with an empty number no invitation is
			    // sent.
			    if (!ValidationUtils.isEmpty(mInviteSmsFriendPn)) {
			        new SendInvitationTask(RecommendFriendsListActivity.this, mInviteSmsFriendPn,  false).execute(param);
			    }
			    break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Compares the current adapter, so setAdapter and the initial group expansion run only on the
	 * first call; every call then re-evaluates group visibility and redraws the list.
	 */
	private void updateUserView() {
		if (mFriendsListView.getExpandableListAdapter() != mRecommendListAdapter) {
			mFriendsListView.setAdapter(mRecommendListAdapter);
		    expandGroup(mRecommendListAdapter);
        }

		notifyDataSetChanged();
		
		mFriendsListView.invalidate();
	}

	
	
	/**
	 * Adds the progress footer at most once, only while the cache isn't usable and contacts
	 * haven't loaded yet; a non-null mFooterView marks that a footer is attached.
	 */
	@Override
	public void onPreExecute(int taskType) {
		if (!RecommendFriendsCacheManager.getInstance().isCacheAvailableUser() && mFooterView == null && !mContactFriendFirstLoaded) {
			mFooterView = getLayoutInflater().inflate(R.layout.progress_footer, null);
			((TextView) mFooterView.findViewById(R.id.text)).setText(R.string.message_build_list);
			mFriendsListView.addFooterView(mFooterView);
		}

		switch (taskType) {
		case 12:
			mIsProgressed = true;
			break;
		case 14:
			mIsRecommendLoading = true;
			break;
		}

	}

	/**
	 * Case 12 reads the contacts and hands them to the group adapter through runOnUiThread, case
	 * 13 sets them directly, and case 14 posts the cache reload to the UI thread.
	 */
	@Override
	public void doInBackground(int taskType) {
		switch (taskType) {
		case 12:
			final ArrayList<AirUser> contacts = mUserManager.getContactListForInvite("name");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mContactList.setUsers(contacts);
				}
			});
			mContactFriendFirstLoaded = true;
			break;
		case 13:
			mContactList.setUsers(mUserManager.getContactListForInvite("name"));
			mContactFriendFirstLoaded = true;
			break;
		case 14:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateRecommendList(true);
				}
			});
			mRecommendFriendFirstLoaded = true;
			break;
		}
		
	}

	/**
	 * The footer comes off only after both contacts and recommendations have loaded once, and
	 * while it is attached tasks 12 and 13 skip updateUserView. Task 12 then chains to task 14
	 * through refreshRecommendFriends, and task 14's completion clears both loading flags and
	 * redraws.
	 */
	@Override
	public void onPostExecute(int taskType) {
		if (mContactFriendFirstLoaded && mRecommendFriendFirstLoaded && mFooterView != null) {
			mFriendsListView.removeFooterView(mFooterView);
			mFooterView = null;
		}

		switch (taskType) {
		case 12:
			if (mFooterView == null) {
				updateUserView();
			}
			refreshRecommendFriends();
			break;
		case 13:
			if (mFooterView == null) {
				updateUserView();
			}
			break;
		case 14:
			if (mIsProgressed) {
				mIsProgressed = false;
			}
			mIsRecommendLoading = false;
			updateUserView();
			break;
		}

	}

	/**
	 * When the cache isn't usable, a background AsyncTask refreshes it from the server and then
	 * reloads the groups on the UI thread. With the argument true the current cache contents are
	 * also shown at once, so the old lists stay visible until the refresh ends; every call in this
	 * activity passes true.
	 */
	private void updateRecommendList(boolean ifExistsAlwaysPullToRefresh) {
		needRefreshFromServer = false;
		if (!RecommendFriendsCacheManager.getInstance().isCacheAvailableUser()) {
			new AsyncTask<Void,Void,Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					RecommendFriendsCacheManager.getInstance().refreshRecommendUserFromServer();
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					getRecommendListFromCache();
					updateUserView();
				}
			}.execute();
		}

		if(ifExistsAlwaysPullToRefresh) {
			getRecommendListFromCache();
		}
	}

	/**
	 * Runs on the UI thread, since task 14 posts its updateRecommendList call from doInBackground
	 * to it. The toast below still goes through runOnUiThread.
	 */
	private void getRecommendListFromCache() {
		// Reads all four recommendation lists from the cache and hands each to its group adapter;
		// the buddy list size also drives the one-time guide toast and the badge count.
		ArrayList<AirRecommendUser> recommendBuddyList = RecommendFriendsCacheManager.getInstance().getRecommendUserFromCache();
		ArrayList<AirRecommendUser> recommendEventList = RecommendFriendsCacheManager.getInstance().getRecommendBotFromCache();
		ArrayList<AirRecommendUser> recommendChannelList = RecommendFriendsCacheManager.getInstance().getRecommendChannelFromCache();
		ArrayList<AirRecommendUser> recommendFacebookList = RecommendFriendsCacheManager.getInstance().getRecommendFacebookFromCache();
		
		mRecommendBuddyList.setUsers(recommendBuddyList);
		mRecommendEventList.setUsers(recommendEventList);
		mRecommendChannelList.setUsers(recommendChannelList);
		mRecommendFacebookList.setUsers(recommendFacebookList);
		
		// Flag 32 makes the guide toast show once: the first time any recommended buddy is loaded,
		// the flag is set and the toast is posted.
		if (recommendBuddyList.size() > 0
				&& !mPreferenceManager.getFlagValue(32)) {
			mPreferenceManager.setFlagValue(32, true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AirToastManager.showToastMessageCustom(
							R.string.alert_use_recomment_buddy_guide,
							Toast.LENGTH_LONG);
				}
			});
		}

		// The badge count is stored and broadcast only when it changes; for example 3 buddies with
		// a stored 5 stores 3 and sends the sync action, while 3 against 3 sends nothing.
		if (recommendBuddyList.size() != mPreferenceManager.getAddFriendBadgeCount()) {
			mPreferenceManager.setAddFriendBadgeCount(recommendBuddyList.size());
			
			// notify the add-friend badge
			Intent intent = new Intent();
			intent.setAction("net.daum.air.SYNC_ADD_FRIEND_BADGE");
			AirApplication.getInstance().sendBroadcast(intent);
		}
	}
	
	/**
	 * With true, creates one receiver for the eight actions below and registers it; with false,
	 * unregisters the current receiver if one was created.
	 */
	private void useReceivers(boolean use) {
		if (use) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@SuppressLint("NewApi")
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"net.daum.air.UPDATE_AIR_USER_DB_END")) {
						updateUserView();
					} else if (intent
							.getAction()
							.equals("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST")||
							intent.getAction()
							.equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
						// Buddy removals and block updates share one path: the first row whose
						// invite key matches the extra is removed from the group, the list
						// refreshed and the cache entry deleted; a missing or empty key or no
						// match changes nothing.
						if (mRecommendBuddyList == null
								|| mRecommendBuddyList.getUsers() == null) {
							return;
						}
						String inviteKey = intent.getStringExtra("inviteKey");
						
						if(ValidationUtils.isEmpty(inviteKey)){
						    return;
						}
						
						AirRecommendUser found = null;
						
						for (AirRecommendUser user : mRecommendBuddyList.getUsers()) {
							if (user == null) {
								continue;
							}
							if (ValidationUtils.isSame(inviteKey, user.getInviteKey())) {
								found = user;
								break;
							}
						}

						if (found != null) {
							mRecommendBuddyList.removeChild(found);
							notifyDataSetChanged();
							
							RecommendFriendsCacheManager.getInstance().deleteRecommendFriendFromCache(found.getInviteKey());
						}

					} else if (intent
							.getAction()
							.equals("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST")) {
						if (mRecommendEventList == null
								|| mRecommendEventList.getUsers() == null) {
							return;
						}

						// Event rows are matched by pkKey instead of invite key, and there is no
						// empty-key check here, so a missing extra goes straight to isSame.
						String pkKey = intent.getStringExtra("pkKey");

						AirRecommendUser found = null;
						for (AirRecommendUser user : mRecommendEventList.getUsers()) {
							if (user == null) {
								continue;
							}

							if (ValidationUtils.isSame(pkKey, user.getPkKey())) {
								found = user;
								break;
							}
						}

						if (found != null) {
							mRecommendEventList.removeChild(found);
							notifyDataSetChanged();
							
							RecommendFriendsCacheManager.getInstance().deleteRecommendBotFromCache(found.getPkKey());
						}

					} else if (intent
							.getAction()
							.equals("net.daum.air.REMOVE_FROM_RECOMMEND_CHANNEL_LIST")) {
						// Same pkKey match as the event branch, applied to the channel group and
						// the channel cache.
						if (mRecommendChannelList == null
								|| mRecommendChannelList.getUsers() == null) {
							return;
						}

						String pkKey = intent.getStringExtra("pkKey");

						AirRecommendUser found = null;
						for (AirRecommendUser user : mRecommendChannelList.getUsers()) {
							if (user == null) {
								continue;
							}

							if (ValidationUtils.isSame(pkKey, user.getPkKey())) {
								found = user;
								break;
							}
						}

						if (found != null) {
							mRecommendChannelList.removeChild(found);
							notifyDataSetChanged();
							
							RecommendFriendsCacheManager.getInstance().deleteRecommendChannelFromCache(found.getPkKey());
						}
					} else if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_FACEBOOK_LIST") 
				        || intent.getAction().equals("net.daum.air.FACEBOOK_UNREGIST")) {
					    // No single row is matched here: the Facebook recommendations are deleted
					    // from the cache and the group is reloaded from whatever the cache then
					    // returns.
					    if (mRecommendFacebookList == null || mRecommendFacebookList.getUsers() == null) {
                            return;
                        }
					    RecommendFriendsCacheManager.getInstance().deleteRecommendFacebookFromCache();
					    mRecommendFacebookList.setUsers(RecommendFriendsCacheManager.getInstance().getRecommendFacebookFromCache());
					    notifyDataSetChanged();
                    } else if (intent.getAction().equals("net.daum.air.ADD_FRIEND_SCROLL_TO_TOP") && mFriendsListView != null) {
                        if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.FROYO) {
                            mFriendsListView.smoothScrollToPosition(0);
                            mFriendsListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mFriendsListView.setSelection(0);
                                }
                            }, 200);
                        } else {
                            mFriendsListView.setSelection(0);
                        }
                    }
				}
			};

			IntentFilter intentFilterAir = new IntentFilter();
			intentFilterAir.addAction("net.daum.air.UPDATE_AIR_USER_DB_END");
			intentFilterAir.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
			intentFilterAir.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
			intentFilterAir.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST");
			intentFilterAir.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_CHANNEL_LIST");
			intentFilterAir.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_FACEBOOK_LIST");
			intentFilterAir.addAction("net.daum.air.FACEBOOK_UNREGIST");
			intentFilterAir.addAction("net.daum.air.ADD_FRIEND_SCROLL_TO_TOP");
			
			registerReceiver(mBroadcastReceiver, intentFilterAir);
		} else {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
		}
	}
	
	/**
	 * Recomputes which groups are enabled and refreshes the combined adapter; it also stores the
	 * preference in mAllowBuddyRecommend, which onResume compares against. The buddy group shows
	 * only with the preference on and at least one buddy, and the guide group only when the buddy
	 * group doesn't and the guide holds its row.
	 */
	public void notifyDataSetChanged() {
		if (mRecommendListAdapter != null) {
			mAllowBuddyRecommend = mPreferenceManager.getAllowBuddyRecommend() == true ? ALLOW_BUDDY_RECOMMEND_ON
					: ALLOW_BUDDY_RECOMMEND_OFF;
			boolean showRecommendBuddyList = mAllowBuddyRecommend == ALLOW_BUDDY_RECOMMEND_ON
					&& mRecommendBuddyList.getChildCount() > 0;
			mRecommendListAdapter.setEnableGroupAdapter(1,
					showRecommendBuddyList);
				
			// Example: preference off, no load running, not the first call, so the guide gets one
			// empty AirRecommendUser as its placeholder row, showRecommendBuddyList is false, and
			// group 2 is enabled while group 1 is not.
			if (
			       !(mPreferenceManager.getAllowBuddyRecommend())
			    && !isRecommendLoading()
			    && !mIsFirst
			    ) {
				// show the guide row while buddy recommendation is off
			    ArrayList<AirRecommendUser> list = new ArrayList<AirRecommendUser>();
			    list.add(new AirRecommendUser());
			    
			    mRecommendBuddyGuideList.setUsers(list);
			} else {
			    mRecommendBuddyGuideList.setUsers(null);
			}
			
			mIsFirst = false;

			// group ids: 0 bot, 1 buddy, 2 buddy guide, 3 contacts, 4 channel, 5 facebook
			mRecommendListAdapter.setEnableGroupAdapter(
					4,
					mRecommendChannelList.getChildCount() > 0);
			mRecommendListAdapter.setEnableGroupAdapter(
					5,
					mRecommendFacebookList.getChildCount() > 0);
			mRecommendListAdapter.setEnableGroupAdapter(
					2,
					!showRecommendBuddyList && mRecommendBuddyGuideList.getChildCount() > 0);
			mRecommendListAdapter.setEnableGroupAdapter(
					0,
					mRecommendEventList.getChildCount() > 0);
			mRecommendListAdapter.setEnableGroupAdapter(
					3,
					mContactList.getChildCount() > 0);
			// The groups are re-expanded after every data change, following the flag 4 rule in
			// expandGroup.
			mRecommendListAdapter.notifyDataSetChanged();
			expandGroup(mRecommendListAdapter);
		}		
	}
	
	/**
	 * Removes a contact row from the contacts group only; nothing is refreshed here, so the caller
	 * must redraw the list.
	 */
	public void removeUserFromList(AirUser friend) {
		if (mContactList != null) {
			mContactList.removeChild(friend);
		}
	}	

	/**
	 * Walks the group positions and maps each to its group id; the buddy and guide groups are
	 * collapsed while flag 4 is set, and every other group is expanded.
	 */
	public void expandGroup(RecommendFriendsAdapter adapter) {
		if (adapter != null) {
			for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
				boolean expend = true;
				switch ((int) adapter.getGroupId(groupPosition)) {
				case 1:
				case 2:
					expend = !mPreferenceManager
							.getFlagValue(4);

					break;
				}
				if (expend) {
					mFriendsListView.expandGroup(groupPosition);
				} else {
					mFriendsListView.collapseGroup(groupPosition);
				}
			}
		}
	}

	@Override
	public void onActionInvoked(int action, Object obj) {
		switch (action) {
		case 0:
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = (AirRecommendUser) obj;
				if (user != null) {
					ActionStatManager.getInstance().increaseActionCnt(18005);
					new WasAddMyPeopleBuddyTask(this, user.getPkKey(),
							user.getInviteKey(),
							false, -1,
							"net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST", -1)
							.execute();
				}
			}
			break;

		case 1:
			// Unlike the other cases, this one casts with no instanceof check, so obj must be an
			// AirUser or null.
			AirUser contact = (AirUser) obj;
			if (contact != null) {
				if (!ValidationUtils.isEmpty(contact.getPn())) {
				    // The number is kept in a field because the user's answer arrives later in
				    // onActivityResult under request 706.
				    mInviteSmsFriendPn = contact.getPn();
	                Intent intent = new Intent(this, MessagePopup.class);
	                intent.putExtra("message_popup_title", getString(R.string.send_sms_invitation));
	                intent.putExtra("message_popup_message", contact.getName() + " " + contact.getPn());
	                intent.putExtra("message_popup_buttontype", 2);
	                startActivityForResult(intent, 706);
				}
			}
			break;

		case 2:
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = (AirRecommendUser) obj;
				if (user != null && !ValidationUtils.isEmpty(user.getPkKey())) {
				    ActionStatManager.getInstance().increaseActionCnt(18006);
				    // the security bot needs a confirmation first
				    if(ValidationUtils.isSame(user.getPkKey(), "PU_RXqa9Xkc_HI0")) {
				        // The pkKey goes into the popup intent, and onActivityResult reads it back
				        // from the returned intent for request 701.
				        Intent intent = new Intent(this, MessagePopup.class);
                        intent.putExtra("message_popup_title", getString(R.string.friends_list_add_friend));
                        intent.putExtra("message_popup_message", getString(R.string.confirm_add_recommend_security_bot));
                        intent.putExtra("message_popup_buttontype", 2);
                        intent.putExtra("pkKey", user.getPkKey());
                        startActivityForResult(intent, 701);
				    } else {
    					new WasAddMyPeopleBuddyTask(this, user.getPkKey(),
    							null, false, -1,
    							"net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1)
    							.execute();
				    }
				}
			}
			
			break;

		case 3:
			// Does nothing when the preference is already on. The server setting is saved off the
			// UI thread between beginBusy and endBusy; result 0 turns the preference on locally
			// and reloads, 1 shows a network error, and other codes are silent.
			if (!mPreferenceManager.getAllowBuddyRecommend()) {
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected void onPreExecute() {
						beginBusy(R.string.settings_allow_recommend_buddy_on);
					}

					@Override
					protected Integer doInBackground(Void... params) {
						return UserDao.saveSetting(
								mPreferenceManager.getCookie(),
								"buddy_recomm_use", "Y");
					}

					@Override
					protected void onPostExecute(Integer resultCode) {
						endBusy();
						if (resultCode == 0) {
							mPreferenceManager.setAllowBuddyRecommend(true);
							mRecommendBuddyGuideList.setUsers(null);
							notifyDataSetChanged();
							// The cache is cleared so the following reload starts from an empty
							// cache rather than the lists fetched while recommendation was off.
							RecommendFriendsCacheManager.getInstance().clearCache();
							refreshRecommendFriends();
							
							// notify the add-friend badge
							Intent intent = new Intent();
							intent.setAction("net.daum.air.SYNC_ADD_FRIEND_BADGE");
							AirApplication.getInstance().sendBroadcast(intent);
						} else if (resultCode == 1) {
							showMessage(R.string.error_title_network,
									R.string.error_message_network);
						}
					}
				}.execute();
			}
			break;

		case 6:
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = (AirRecommendUser) obj;
				if (user != null) {
					new WasAddMyPeopleBuddyTask(this, user.getPkKey(), false)
							.execute();
					// Flags a reload for the next onResume.
					needRefreshFromServer = true;
				}
			}
			break;
		case 7:
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = (AirRecommendUser) obj;
				if (user != null) {
				    sendFacebookRequestDialog(user.getFacebookId());
				}
			}
			break;
		}
	}

	@Override
	public boolean isRecommendLoading() {
		return mIsRecommendLoading;
	}

	/**
	 * Starts task 14 unless a recommendation load is already running.
	 */
	public void refreshRecommendFriends() {
		if (mIsRecommendLoading) return;
		new AirTask(this, 14).execute();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The group is cleared on every prepare so the edit item is added at most once; it appears
        // only with recommendation on and at least one buddy, and returning false for an empty
        // menu keeps it from opening.
        menu.removeGroup(0);
        if (mPreferenceManager.getAllowBuddyRecommend() && mRecommendBuddyList.getChildCount() > 0) {
            menu.add(0, 96, 1, R.string.edit_recommend_buddy_list).setIcon(getThemeDrawable(R.drawable.theme_option_menu_edit_friend_icon));
        }
        return menu.size()>0 ? true : false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items, so the menu exists and onPrepareOptionsMenu fills it each
        // time.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Item 96 is the edit item added in onPrepareOptionsMenu; every selection is reported as
        // handled.
        switch (item.getItemId()) {
            case 96:
                ActionStatManager.getInstance().increaseActionCnt(18003);
				EditRecommendFriendsListActivity.invokeActivity(this);
				break;
        }
        return true;
    }

    /**
     * Changes the button type for all instances, since the field is static; later invite dialogs
     * and the 706 log mapping use the new value.
     */
    public static void setClientLogBtnType(String clientLogBtnType) {
		mClientLogBtnType = clientLogBtnType;
	}
    
	private WebDialog mFacebookRequestsDialog;
    private static final int REAUTH_ACTIVITY_CODE = 100;    
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Opens a Facebook requests dialog addressed to the given id only when no dialog is showing
     * and the active session is open; otherwise nothing happens and no login is requested.
     */
    private void sendFacebookRequestDialog(String id) {
        if(mFacebookRequestsDialog == null || false == mFacebookRequestsDialog.isShowing()) {
            Session session = Session.getActiveSession();
            if (session != null){

                if (session.isOpened()) {
                
                    Bundle params = new Bundle();
                    params.putString("title", getString(R.string.facebook_invite_title));
                    params.putString("to", id);
                    params.putString("message", getString(R.string.facebook_invite_message));
                    
                    mFacebookRequestsDialog = (new WebDialog.RequestsDialogBuilder(this,
                            Session.getActiveSession(),
                            params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                                @Override
                                public void onComplete(Bundle values,
                                    FacebookException error) {
                                    // Cancellation is silent and service error 4201 returns
                                    // silently, while other errors show the weak-network toast; on
                                    // success the toast shows only when a request id came back.
                                    if (error != null) {
                                        if (error instanceof FacebookOperationCanceledException) {
                                        } else if(error instanceof FacebookServiceException) {
                                            FacebookServiceException exeption = (FacebookServiceException)error;
                                            if (exeption.getRequestError().getErrorCode() == 4201) {
                                                return;
                                            }
                                            Toast.makeText(RecommendFriendsListActivity.this,
                                                AirApplication.getInstance().getResources().getString(R.string.network_state_weak_message),
                                                Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            Toast.makeText(RecommendFriendsListActivity.this,
                                                AirApplication.getInstance().getResources().getString(R.string.network_state_weak_message),
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        final String requestId = values.getString("request");
                                        
                                        if (requestId != null) {
                                            Toast.makeText(RecommendFriendsListActivity.this,
                                                AirApplication.getInstance().getResources().getString(R.string.settings_invite_sms_sending_complete),
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                            .build();
                    mFacebookRequestsDialog.show();
                }
            }
        }
    }
    
}
