/*
 * Settings screen for friend-related options, built as a list of SettingsItem rows that buildItems
 * returns for the BaseSettingsActivity base to show. Each row handles its own click. Contact sync
 * and the Facebook refresh popup start child activities whose results come back through
 * onActivityResult under request codes 703 and 1500. The recommendation toggle saves to the server
 * before updating the local preference, and block management opens a list screen. A
 * UiLifecycleHelper is passed each lifecycle callback so the Facebook session state follows the
 * activity.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.network.was.api.UserDao;

public class FriendSettingActivity extends BaseSettingsActivity {

	/**
	 * Created in onCreate with no status callback; the other lifecycle overrides assume it is
	 * already non-null.
	 */
	private UiLifecycleHelper uiHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void initView() {
		super.initView();
		setHeaderTitle(R.string.settings_menu_friends, 1);
	}

	@Override
	protected ArrayList<SettingsItem> buildItems() {

		ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
		// A ContactSyncException leaves this false, so the sync row is left out rather than
		// failing the list.
		boolean accountEnabled = false;
		try {
			accountEnabled = AirContactAccountManager.getInstance().isSystemAccountActivated();
		} catch (ContactSyncException e) {
			e.printStackTrace();
		}
		// The sync row appears only when the system account is active and the device supports
		// contact accounts; the other three rows are always added, in this order.
		if(accountEnabled && AirContactAccountManager.getInstance().isContactAccountSupportDevice()){
			array.add(new SyncAddressSettingsItem());
		}
		array.add(new FacebookFriendRefreshSettingsItem());
		array.add(new UseRecommendBuddySettingsItem());
		array.add(new BlockFriendManageSettingsItem());
		return array;
	}

	@Override
	protected void initFooterView(ListView view) {
		// The footer is added only when domestic functions are enabled; otherwise the list has no
		// footer.
		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			TextView tv = (TextView) getLayoutInflater().inflate(R.layout.settings_footer_textview, null);
			tv.setText(Html.fromHtml(getString(R.string.settings_comment_friends_footer)));
			view.addFooterView(tv);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Result from ContactSyncSettingActivity; its options may still be being written on
		// another thread, so the list refresh waits for that first.
		case 703:
			if (resultCode == RESULT_OK) {
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						beginBusy(R.string.settings_contact_sync_saveing_settings);
					}

					@Override
					protected Void doInBackground(Void... params) {
						// Polls every 100 ms for at most 50 rounds, capping the wait at about 5
						// seconds; the list is refreshed even if the writer thread is still alive
						// then.
						int timeoutCnt = 0;
						while (ContactSyncSettingActivity.isWritingOptionsThreadAlive()) {
							if (timeoutCnt >= 50) {
								break;
							}
							SystemClock.sleep(100);
							timeoutCnt++;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						endBusy();
						mSettingsAdapter.notifyDataSetChanged();
					};
					
				}.execute();
			}
			break;
		// Result from the confirmation popup opened by the Facebook refresh row; only on RESULT_OK
		// is the current user's profile fetched and mapped to the account.
		case 1500:
			if (resultCode == RESULT_OK) {
				final Session session = Session.getActiveSession();
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					
					@Override
					public void onCompleted(GraphUser newUser, Response response) {
						endBusy();
						// endBusy runs first so the busy state is cleared even when the result is
						// dropped because the screen is closing or the session was replaced during
						// the request.
						if (isFinishing() || session != Session.getActiveSession()) {
							return;
						}
						if (newUser != null) {
							try {
								// Any failure in the mapping is printed and ignored, leaving the
								// screen unchanged.
								AirAuthManager.getInstance().mappingWithFacebookId(newUser.getId(), newUser.getName(), session.getAccessToken());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				request.executeAsync();
				// The busy state begun here is ended in the callback above.
				beginBusy(R.string.talk_event_button_background_call_progress);
			}

			break;
		}
	}
	
	private class SyncAddressSettingsItem extends SettingsItem {

		public SyncAddressSettingsItem() {
			super(getString(R.string.settings_menu_section_contact), //
					getString(R.string.contact_sync), getString(R.string.settings_contact_sync_desc));
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public String getSelectedItemText() {
			boolean accountEnabled = false;
			try {
				accountEnabled = AirContactAccountManager.getInstance().isSystemAccountActivated();
			} catch (Exception e) {
			}
			// Any exception while reading the account state is swallowed and the row shows off.
			return accountEnabled ? getString(R.string.settings_contact_sync_on) : getString(R.string.settings_contact_sync_off);
		}

		@Override
		public void onItemClick() {
			ActionStatManager.getInstance().increaseActionCnt(13012);
			Intent intent = new Intent(mContext, ContactSyncSettingActivity.class);
			// Request code 703 routes the result to the wait-and-refresh branch of
			// onActivityResult.
			startActivityForResult(intent, 703);
		}
	}
	
	private class FacebookFriendRefreshSettingsItem extends SettingsItem {

		public FacebookFriendRefreshSettingsItem() {
			super(getString(R.string.facebook_setting_title),
					getString(R.string.facebook_setting_refresh_title),
					getString(R.string.facebook_setting_refresh_message));
		}
		
		@Override
		public boolean isArrowEnable() {
			return true;
		}
		
		@Override
		public boolean isRowEnable() {
			// The refresh row is enabled only while an opened Facebook session exists; with no
			// session it is disabled.
			Session session = Session.getActiveSession();
			return session != null && session.isOpened();
		}
		
		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, MessagePopup.class);
			intent.putExtra("message_popup_message", getString(R.string.facebook_setting_refresh_popup_message));
			intent.putExtra("message_popup_buttontype", 2);
			// Request code 1500 makes onActivityResult start the profile request only if the popup
			// returns RESULT_OK.
			startActivityForResult(intent, 1500);
		}
	}
	
	private class UseRecommendBuddySettingsItem extends SettingsItem {
		
		public UseRecommendBuddySettingsItem() {
			super(getString(R.string.settings_menu_section_search_and_recommend_friends), //
					getString(R.string.settings_menu_allow_recommend_friends),
					getString(R.string.settings_comment_allow_recommend_friends));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getAllowBuddyRecommend();
		}

		@Override
		public void onItemClick() {

			// The new value is the inverse of the stored preference, e.g. stored true sends N and,
			// once the server accepts it, stores false.
			final Boolean isAllow = !mPreferenceManager.getAllowBuddyRecommend();

			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected void onPreExecute() {
					if (isAllow) {
						beginBusy(R.string.settings_allow_recommend_buddy_on);
					} else {
						beginBusy(R.string.settings_allow_recommend_buddy_off);
					}
				}

				@Override
				protected Integer doInBackground(Void... params) {
					int result;

					if (isAllow) {
						result = UserDao.saveSetting(mPreferenceManager.getCookie(), "buddy_recomm_use", "Y");
					} else {
						result = UserDao.saveSetting(mPreferenceManager.getCookie(), "buddy_recomm_use", "N");
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					endBusy();
					// The preference flips and the recommendation cache is cleared only when the
					// server returns 0; 1 shows a network error, and any other value leaves
					// everything unchanged with no message.
					if (result == 0) {
						mPreferenceManager.setAllowBuddyRecommend(isAllow);
						mSettingsAdapter.notifyDataSetChanged();
						RecommendFriendsCacheManager.getInstance().deleteRecommendFriendAll();
					} else if (result == 1) {
						showMessage(R.string.error_title_network, R.string.error_message_network);
					}
				}
			}.execute();
		}
		
	}
	
	private class BlockFriendManageSettingsItem extends SettingsItem {

		public BlockFriendManageSettingsItem() {
			super(getString(R.string.settings_menu_section_manage_friends), //
					getString(R.string.settings_menu_manage_block_friends), null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(FriendSettingActivity.this, BlockFriendsListActivity.class);
			startActivity(intent);
		}
	}

}
