/*
 * Shows a full list of recommended bots or channels, chosen by the int "type" extra that the two
 * static launchers set. onCreate builds a themed list view, picks a click behaviour by type, fills
 * the EventBuddyAdapter from RecommendFriendsCacheManager's cache and registers a broadcast
 * receiver. When a REMOVE_FROM_RECOMMEND_EVENT_LIST broadcast arrives, the receiver reloads the
 * list from the cache, and closes the screen once the list is empty. Add requests come in through
 * onActionInvoked, which starts WasAddMyPeopleBuddyTask right away or first asks for confirmation
 * with MessagePopup and continues in onActivityResult. The needRefreshFromServer flag, set on some
 * clicks, makes the next onResume refetch in the background and reload the adapter.
 */
package net.daum.android.air.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;

public class EventBuddyListActivity extends BaseActivity implements RecommendFriendsAdapter.RecommendFriendsAdapterHandler {
	
	private static final String TAG = EventBuddyListActivity.class.getSimpleName();

	private static final boolean TR_LOG = false;

	private EventBuddyAdapter mEventBuddyListAdapter;

	private ListView mFriendsListView;
	
	/**
	 * Overwritten from the "type" extra in onCreate. There a value other than BOT or CHANNEL gets
	 * no title, no click listener and no items, while the reload paths in onResume and the
	 * receiver treat any non-BOT value as CHANNEL.
	 */
	private int buddyType = BuddyType.BOT;
	
	/**
	 * Set when the user opens a channel home page or adds a recommendType 2 user, so that
	 * returning to this screen triggers one server refresh in onResume.
	 */
	private boolean needRefreshFromServer = false;
	
	private static final String FILTER = "mypeople";
	
	private BroadcastReceiver mBroadcastReceiver;
	
	public static void invokeActivityForBot(Context context) {
		Intent intent = new Intent(context, EventBuddyListActivity.class);
		intent.putExtra("type", BuddyType.BOT);
		context.startActivity(intent);
	}
	
	public static void invokeActivityForChannel(Context context) {
		Intent intent = new Intent(context, EventBuddyListActivity.class);
		intent.putExtra("type", BuddyType.CHANNEL);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Needs the "type" extra, which both launchers put. If the key is absent getInt returns 0,
		// which matches neither BuddyType.
		buddyType = getIntent().getExtras().getInt("type");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.friends_list);
		ViewStub titleStub = (ViewStub) findViewById(R.id.titlebar_stub);
		if (titleStub != null) {
			titleStub.inflate();
		}
		
		if (buddyType == BuddyType.BOT) {
			setHeaderTitle(R.string.settings_menu_bot, 1);
		} else if (buddyType == BuddyType.CHANNEL) {
			setHeaderTitle(R.string.tab_channel, 1);
		}
		
		// Inflated with no parent, then configured, then attached to friendsLayout further down.
		FrameLayout listLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.friends_listview, null);
		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
		bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));
		
		// Rules handed to findViewByIdWithRules to theme the list view with a transparent colour
		// resource and the themed list divider drawable.
		ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
		
		mFriendsListView = (ListView) findViewByIdWithRules(listLayout, R.id.friendsList, ruleList);

		// The default theme uses the default list background colour as the cache hint. A custom
		// theme uses transparent, so the themed background on bgView still shows while the list
		// scrolls.
		if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
		} else {
			mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
		}

		mFriendsListView.setFastScrollEnabled(true);
		LinearLayout friendsLayout = (LinearLayout) findViewById(R.id.friendsLayout);
		friendsLayout.addView(listLayout);
		
		
		// Bots open a UserInfoDialog for the tapped user, and channels open the channel home page
		// in LinkifyWrappingActivity.
		if (buddyType == BuddyType.BOT) {
			mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AirRecommendUser user = mEventBuddyListAdapter.getItem(position);
					UserInfoDialog.invokeActivity(EventBuddyListActivity.this, user);
				}
			});

		} else if (buddyType == BuddyType.CHANNEL) {
			mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Set before leaving the screen so the channel list is refetched when this
					// activity resumes.
					needRefreshFromServer = true;
					AirRecommendUser user = mEventBuddyListAdapter.getItem(position);
					
					// The configured channel home base URL followed by the channel id that
					// ValidationUtils takes from the user's pkKey.
					String homeUrl = AirPreferenceManager.getInstance().getChannelHomeUrl()
							+ ValidationUtils.getChannelIdFromPkKey(user.getPkKey());
					
					LinkifyWrappingActivity.invokeActivity(EventBuddyListActivity.this, getString(R.string.channel_title_home), homeUrl, 3);
				}
			});
		}
		
		mFriendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			// Only the idle state does work: once scrolling stops, the adapter is told to redraw
			// its rows. Touch-scroll and fling are no-ops.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState){ 
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mEventBuddyListAdapter != null) {
						mEventBuddyListAdapter.notifyDataSetChanged();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}
		});
		
		// Registered before the adapter exists. The receiver runs on the main thread, so no
		// broadcast can reach it before onCreate has assigned mEventBuddyListAdapter below.
		useReceivers(true);
		
		// The activity is passed both as the Context and as the adapter's handler.
		mEventBuddyListAdapter = new EventBuddyAdapter(this, this);

		mFriendsListView.setAdapter(mEventBuddyListAdapter);
		
		// The first fill reads only the local cache. onCreate makes no server call.
		if (buddyType == BuddyType.BOT) {
			mEventBuddyListAdapter.setItems(RecommendFriendsCacheManager.getInstance().getRecommendBotFromCache());
		} else if (buddyType == BuddyType.CHANNEL) {
			mEventBuddyListAdapter.setItems(RecommendFriendsCacheManager.getInstance().getRecommendChannelFromCache());
		}

		updateUserView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is cleared before the task starts, so a later resume only refetches if a new
		// click sets it again.
		if (needRefreshFromServer) {
			needRefreshFromServer = false;
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// The server refresh runs off the UI thread. onPostExecute then reads the
					// updated cache back on the UI thread for the current buddyType.
					RecommendFriendsCacheManager.getInstance().refreshRecommendUserFromServer();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mEventBuddyListAdapter.setItems(buddyType == BuddyType.BOT
							? RecommendFriendsCacheManager.getInstance().getRecommendBotFromCache()
							: RecommendFriendsCacheManager.getInstance().getRecommendChannelFromCache());
					mEventBuddyListAdapter.notifyDataSetChanged();
				}
			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with useReceivers(true) in onCreate. Without this call the registered receiver
		// would outlive the activity.
		useReceivers(false);
		super.onDestroy();
	}

	private void updateUserView() {
		mEventBuddyListAdapter.notifyDataSetChanged();
		mFriendsListView.invalidate();

	}
	
	@Override
	public boolean isRecommendLoading() {
		// Reports that nothing is loading, since this screen has no loading state of its own.
		return false;
	}
	
	/**
	 * With true, creates and registers the removal receiver. With false, unregisters it if one was
	 * created. onCreate and onDestroy each call it once.
	 */
	private void useReceivers(boolean use) {
		if (use) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST")) {
						mEventBuddyListAdapter.setItems(buddyType == BuddyType.BOT
								? RecommendFriendsCacheManager.getInstance().getRecommendBotFromCache()
								: RecommendFriendsCacheManager.getInstance().getRecommendChannelFromCache());
						// If the removal leaves no items, the screen finishes rather than showing
						// an empty list.
						if (mEventBuddyListAdapter.getCount() > 0) {
							mEventBuddyListAdapter.notifyDataSetChanged();
							mFriendsListView.invalidate();
						} else {
							finish();
						}
					} 
				}
			};
			IntentFilter filter = new IntentFilter("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST");
		
			registerReceiver(mBroadcastReceiver, filter);
		} else {
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 701 is the MessagePopup confirmation started in onActionInvoked. On OK, the
		// pkKey read from the result intent is added with the same removal broadcast action as the
		// direct add path. A cancel or a null intent does nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 701: {
				if(data != null) {
					String pkKey = data.getStringExtra("pkKey");
					new WasAddMyPeopleBuddyTask(this, pkKey, null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1).execute();
				}
				break;
			}
			}
		}
	}
		
	/**
	 * Only action 2 with an AirRecommendUser is handled. A recommendType 2 user is added with the
	 * short task form and flags a server refresh. Any other user with a non-empty pkKey is added
	 * with REMOVE_FROM_RECOMMEND_EVENT_LIST, so the list drops that user once the task broadcasts.
	 * One fixed pkKey first goes through a MessagePopup confirmation. Example: recommendType 1
	 * with pkKey "A" reaches the task at the last branch.
	 */
	public void onActionInvoked(int action, Object obj) {
		switch (action) {
		case 2: {
			if (obj instanceof AirRecommendUser) {
				AirRecommendUser user = (AirRecommendUser) obj;
				if (user != null && user.getRecommendType() == 2) {
					needRefreshFromServer = true;
					new WasAddMyPeopleBuddyTask(this, user.getPkKey(), false).execute();
				} else if (user != null && !ValidationUtils.isEmpty(user.getPkKey())) {
					if (ValidationUtils.isSame(user.getPkKey(), "PU_RXqa9Xkc_HI0")) {
						Intent intent = new Intent(this, MessagePopup.class);
						intent.putExtra("message_popup_title",	getString(R.string.friends_list_add_friend));
						intent.putExtra("message_popup_message", getString(R.string.confirm_add_recommend_security_bot));
						intent.putExtra("message_popup_buttontype", 2);
						intent.putExtra("pkKey", user.getPkKey());
						startActivityForResult(intent, 701);
					} else {
						new WasAddMyPeopleBuddyTask(this, user.getPkKey(), null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1).execute();
					}
				}
			}
			break;
		}
		}
	}


	/**
	 * Int codes stored in the "type" extra and compared against buddyType.
	 */
	public interface BuddyType {
		public static final int BOT = 1;
		public static final int CHANNEL = 2;
	}

}
