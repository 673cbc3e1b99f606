/*
 * Runs a settings screen that shows PC and web sign-in status, toggles the PC-login notification,
 * logs out a remote PC client, resets PC or web device authorization, and fetches a one-hour PC
 * login key shown in the list header. On create it registers a broadcast receiver and starts a
 * status fetch, and the receiver starts the same fetch again on each broadcast. Background tasks
 * write shared fields such as mPcAuthResult and mIsPcAuth, then call notifyDataSetChanged on
 * mSettingsAdapter so the rows reread them through getSelectedItemText and isRowEnable. A row
 * click opens CustomContextMenu with request 30. Choosing an item there opens a MessagePopup
 * confirmation with request 80, 81 or 82, and onActivityResult starts the matching task only on
 * RESULT_OK.
 */
package net.daum.android.air.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;

public class PCSettingActivity extends BaseSettingsActivity implements View.OnClickListener {
	private final static String TAG = PCSettingActivity.class.getSimpleName();
	private final static boolean TR_LOG = false;
	
	private final static String FILTER = "mypeople";
	/**
	 * Menu item ids passed to CustomContextMenu in "context_menu_item_id" and read back from
	 * "context_menu_selected_id" in onActivityResult, which branches on them.
	 */
	private static final int CONTEXT_MENU_ID_PC_LOGOUT = 0;
	private static final int CONTEXT_MENU_ID_RESET_PC_AUTH = 1;
	private static final int CONTEXT_MENU_ID_RESET_WEB_AUTH = 2;
	private BroadcastReceiver mPcClientLoginStatusBroadcastReceiver;
	/**
	 * Status text for the PC and web rows: null before the first fetch, then "refreshing", a
	 * last-login line, "not in use", or "refresh failed", depending on which task wrote it last.
	 */
	private String mPcAuthResult = null;
	private String mWebAuthResult = null;
	/**
	 * True only when the last user-info response held "Y" for pcAuth or webAuth; a successful
	 * reset sets them to false. These decide whether a row opens its menu or just refreshes.
	 */
	private boolean mIsPcAuth = false;
	private boolean mIsWebAuth = false;
	
	/**
	 * Epoch milliseconds after which mAuthKey is no longer shown; both fields stay unset until
	 * GetAuthKeyTask succeeds.
	 */
	private long mAuthKeyExpireTime;
	private String mAuthKey;
	private TextView mPCLoginAuthKey;
	private TextView mPCLoginAuthKeyExpireTime;
	private View mPCLoginAuthKeyGetLayout;
	private View mPCLoginAuthKeyWithExpireTimeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// register pc client login status broadcast receiver
		registerPcClientLoginStatusBroadcastReceiver();
		// Starts the first fetch, so the rows read "refreshing" until the server answers.
		refreshAuthStatus();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregister pc client login status broadcast receiver
		unregisterPcClientLoginStatusBroadcastReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The expiry check runs only when updateHeaderView is called, so coming back after the
		// hour has passed switches the header back to the get-key button.
		updateHeaderView();
	}

	protected void initView() {
		super.initView();
		setHeaderTitle(R.string.settings_menu_pc_status, 1);
	}
	
	@Override
	protected void initHeaderView(ListView listView) {
		// Inflated with no parent because the ListView owns it once it is added as a header.
		final View headerView = getLayoutInflater().inflate(R.layout.pc_settings_header, null);
		
		mPCLoginAuthKeyWithExpireTimeLayout = headerView.findViewById(R.id.pc_login_auth_key_with_expire_time);
		mPCLoginAuthKeyGetLayout = headerView.findViewById(R.id.pc_login_auth_key_get_layout);
		mPCLoginAuthKey = (TextView) headerView.findViewById(R.id.pc_login_auth_key);
		mPCLoginAuthKeyExpireTime = (TextView) headerView.findViewById(R.id.pc_logiin_auth_key_expire_time);
		
		// The get-key button is handled in onClick of this activity.
		mPCLoginAuthKeyGetLayout.findViewById(R.id.pc_login_auth_key_get_btn).setOnClickListener(this);
		listView.addHeaderView(headerView);
		
		// mAuthKey is still null on the first build, so this shows the get-key layout.
		updateHeaderView();
	}

	private void updateHeaderView() {
		long currentTime = System.currentTimeMillis();
		// The key stays visible up to and including its expiry instant. With a request at T, the
		// key expires at T+3,600,000, is still shown at exactly that time, and is hidden from
		// T+3,600,001 on.
		if (!ValidationUtils.isEmpty(mAuthKey) && mAuthKeyExpireTime >= currentTime) {
			mPCLoginAuthKeyGetLayout.setVisibility(View.GONE);
			mPCLoginAuthKeyWithExpireTimeLayout.setVisibility(View.VISIBLE);
			mPCLoginAuthKey.setText(mAuthKey);
			// First renders the expiry time with a pattern taken from resources, then places the
			// result into the label string.
			String expireTime = DateTimeUtils.convertFormattedTimeFromSystemTime(getString(R.string.setting_pc_login_auth_key_expire_time_format_string), mAuthKeyExpireTime);
			expireTime = getString(R.string.setting_pc_login_auth_key_expire_time_format, expireTime);
			mPCLoginAuthKeyExpireTime.setText(expireTime);
		} else {
			mPCLoginAuthKeyGetLayout.setVisibility(View.VISIBLE);
			mPCLoginAuthKeyWithExpireTimeLayout.setVisibility(View.GONE);
		}
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.pc_login_auth_key_get_btn:
			// Each click starts a new request; the busy indicator it shows covers the wait.
			new GetAuthKeyTask().execute();
			break;
		}
	}
	
	@Override
	protected void initFooterView(ListView listView) {
		// The usage text is a resource string holding HTML, so it is parsed with Html.fromHtml
		// before it is displayed.
		final View footerView = getLayoutInflater().inflate(R.layout.pc_usage_footer, null);
		((TextView) footerView.findViewById(R.id.summary)).setText(Html.fromHtml(getString(R.string.settings_comment_pc_usage)));
		listView.addFooterView(footerView);
	}
	
	private void refreshAuthStatus() {
		// request user info and display pc/web auth status
		new PcLoginStatusUpdateTask().execute();
	}

	// register pc client login status broadcast receiver
	private void registerPcClientLoginStatusBroadcastReceiver() {
		final IntentFilter filter = new IntentFilter("net.daum.air.PC_CLIENT_LOGIN_STATUS");
		mPcClientLoginStatusBroadcastReceiver = new PcClientLoginStatusBroadcastReceiver();
		registerReceiver(mPcClientLoginStatusBroadcastReceiver, filter);
	}
	// unregister pc client login status broadcast receiver
	private void unregisterPcClientLoginStatusBroadcastReceiver() {
		// Guards against a receiver that was never created; it is set only in
		// registerPcClientLoginStatusBroadcastReceiver.
		if (mPcClientLoginStatusBroadcastReceiver != null)
			unregisterReceiver(mPcClientLoginStatusBroadcastReceiver);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 80: // confirm popup for pc client logout
			// Logged-in state is checked again after confirmation because it can change while the
			// popup is open, and the logout request is skipped if the client is already gone.
			if (resultCode == RESULT_OK && AirApplication.getInstance().isPcClientLoggedIn()) {
				new ForceLogOutPcClientTask().execute();
			}
			break;
		case 30: // context menu for pc/web status
			if (resultCode == RESULT_OK) {
				// Which confirmation popup to show depends on the chosen menu item; each popup
				// returns under its own request code.
				int contextMenuSelectedId = data.getIntExtra("context_menu_selected_id", 0);
				switch(contextMenuSelectedId) {
				case CONTEXT_MENU_ID_PC_LOGOUT:
				{
					Intent intent = new Intent(this, MessagePopup.class);
					intent.putExtra("message_popup_title", getResources().getString(R.string.remote_logout));
					intent.putExtra("message_popup_message", getResources().getString(R.string.confirm_logout_pc));
					intent.putExtra("message_popup_buttontype", 2);
					// The user's answer comes back as request 80 and is handled above.
					startActivityForResult(intent, 80);
					break;
				}
				case CONTEXT_MENU_ID_RESET_PC_AUTH:
				{
					final String type = getString(R.string.settings_menu_label_pc);
					Intent intent = new Intent(this, MessagePopup.class);
					intent.putExtra("message_popup_title", getResources().getString(R.string.reset_auth, type));
					intent.putExtra("message_popup_message", getResources().getString(R.string.confirm_reset_auth, type));
					intent.putExtra("message_popup_buttontype", 2);
					startActivityForResult(intent, 81);
					break;
				}
				case CONTEXT_MENU_ID_RESET_WEB_AUTH:
				{
					final String type = getString(R.string.settings_menu_label_web);
					Intent intent = new Intent(this, MessagePopup.class);
					intent.putExtra("message_popup_title", getResources().getString(R.string.reset_auth, type));
					intent.putExtra("message_popup_message", getResources().getString(R.string.confirm_reset_auth, type));
					intent.putExtra("message_popup_buttontype", 2);
					startActivityForResult(intent, 82);
					break;
				}
				}
			}
			break;
		case 81: // confirm popup for pc auth reset
			if (resultCode == RESULT_OK) {
				new ResetUserDeviceAuthTask("pc").execute();
			}
			break;
		case 82: // confirm popup for web auth reset
			if (resultCode == RESULT_OK) {
				new ResetUserDeviceAuthTask("web").execute();
			}
			break;
		}
	}

	// items can differ depending on locale settings.
	@Override
	protected ArrayList<SettingsItem> buildItems() {
		// The list order is security, then PC status, then web status. The web row is present only
		// when domestic functions are enabled.
		final ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
		
		// notification for pc login settings group
		// section : pc security
		array.add(new NotificationForPcLoginSettingsItem());
		
		// pc status settings group
		// section : pc status
		array.add(new PcStatusSettingsItem());

		// web status settings group
		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			array.add(new WebStatusSettingsItem());
		}
		
		return array;
	}
	
	private class NotificationForPcLoginSettingsItem extends SettingsItem {

		public NotificationForPcLoginSettingsItem() {
			super(getString(R.string.settings_menu_section_pc_security), getString(R.string.settings_menu_noti_for_pc_login), getString(R.string.settings_comment_noti_for_pc_login));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getNotificationForPcLogin();
		}

		@Override
		public void onItemClick() {
			// isActive is the requested new state, the inverse of the stored preference. The
			// preference is written only after the server returns 0, so the checkbox flips only on
			// success.
			final Boolean isActive = !mPreferenceManager.getNotificationForPcLogin();
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					if(isActive)
						beginBusy(getString(R.string.settings_on_with_text, getString(R.string.settings_menu_noti_for_pc_login)));
					else
						beginBusy(getString(R.string.settings_off_with_text, getString(R.string.settings_menu_noti_for_pc_login)));
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					int result;
					if (isActive) {
						result = UserDao.saveSetting(mPreferenceManager.getCookie(), "f_alert_pc_login", "Y");
					} else {
						result = UserDao.saveSetting(mPreferenceManager.getCookie(), "f_alert_pc_login", "N");
					}
					return result;
				}
				
				@Override
				protected void onPostExecute(Integer result) {
					if (!isActivityDestroyed()) {
						endBusy();
						
						// 0 means saved and 1 means a network error. Any other value only ends the
						// busy state and leaves the preference unchanged.
						if (result == 0) {
							mPreferenceManager.setNotificationForPcLogin(isActive);
							mSettingsAdapter.notifyDataSetChanged();
						} else if (result == 1) {
							showMessage(R.string.error_title_network, R.string.error_message_network);
						}
					}
				}
			}.execute();
		}
		
	}
	
	private class PcStatusSettingsItem extends SettingsItem {
		
		public PcStatusSettingsItem() {
			super(null, getString(R.string.settings_menu_pc_status), getString(R.string.settings_comment_pc_status));
		}
		
		@Override
		public boolean isArrowEnable() {
			return true;
		}
		
		@Override
		public String getSelectedItemText() {
			// A live PC client login takes priority over the fetched last-login text.
			if (AirApplication.getInstance().isPcClientLoggedIn()) {
				return getString(R.string.status_login_ing);
			} else {
				return mPcAuthResult;
			}
		}

		@Override
		public void onItemClick() {
			// When the row is disabled (no PC auth and no live login), a click fetches the status
			// again instead of opening the menu.
			if (isRowEnable()) {
				final String type = getString(R.string.settings_menu_label_pc);
				Intent intent = new Intent();
				intent.setClass(mContext, CustomContextMenu.class);
				intent.putExtra("context_menu_title", getString(R.string.set_stauts));
				
				if (AirApplication.getInstance().isPcClientLoggedIn()) {
					// Remote logout is offered only while a PC client is logged in; reset is
					// always offered.
					intent.putExtra("context_menu_item_id", new int[]{CONTEXT_MENU_ID_PC_LOGOUT, CONTEXT_MENU_ID_RESET_PC_AUTH});
					intent.putExtra("context_menu_item_title", new String[]{getString(R.string.remote_logout), getString(R.string.reset_auth, type)});
				} else {
					intent.putExtra("context_menu_item_id", new int[]{CONTEXT_MENU_ID_RESET_PC_AUTH});
					intent.putExtra("context_menu_item_title", new String[]{getString(R.string.reset_auth, type)});
				}
				startActivityForResult(intent, 30);
			} else {
				refreshAuthStatus();
			}
		}

		@Override
		public boolean isRowEnable() {
			return mIsPcAuth || AirApplication.getInstance().isPcClientLoggedIn();
		}
		
	}
	
	private class WebStatusSettingsItem extends SettingsItem {
		
		public WebStatusSettingsItem() {
			super(null, getString(R.string.settings_menu_web_status), getString(R.string.settings_comment_web_status));
		}
		
		@Override
		public boolean isArrowEnable() {
			return true;
		}
		
		@Override
		public String getSelectedItemText() {
			return mWebAuthResult;
		}

		@Override
		public void onItemClick() {
			if (isRowEnable()) {
				final String type = getString(R.string.settings_menu_label_web);
				Intent intent = new Intent();
				intent.setClass(mContext, CustomContextMenu.class);
				intent.putExtra("context_menu_title", getString(R.string.set_stauts));
				intent.putExtra("context_menu_item_id", new int[]{CONTEXT_MENU_ID_RESET_WEB_AUTH});
				intent.putExtra("context_menu_item_title", new String[]{getString(R.string.reset_auth, type)});
				startActivityForResult(intent, 30);
			} else {
				refreshAuthStatus();
			}
		}

		@Override
		public boolean isRowEnable() {
			return mIsWebAuth;
		}
		
	}

	private class ResetUserDeviceAuthTask extends AsyncTask<Void, Void, Integer> {
		private String mTarget;
		private String mTargetString;
		
		ResetUserDeviceAuthTask(String target) {
			mTarget = target;
			// Any target other than "pc" gets the web label. The label is used in the busy and
			// result messages.
			mTargetString = getString("pc".equals(mTarget)? R.string.settings_menu_label_pc : R.string.settings_menu_label_web);
		}

		@Override
		protected void onPreExecute() {
			beginBusy(getString(R.string.waiting_message_reset_auth, mTargetString));
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The fields are cleared only if the reset call returns without an exception, so a
				// failed reset keeps the previous status.
				AuthDao.resetUserDeviceAuth(mPreferenceManager.getCookie(), mTarget);
				if ("pc".equals(mTarget)) {
					mIsPcAuth = false;
					mPcAuthResult = getString(R.string.status_not_use);
				} else if ("web".equals(mTarget)) {
					mIsWebAuth = false;
					mWebAuthResult = getString(R.string.status_not_use);
				}
			} catch (AirHttpException e) {
				// 11 marks an error code the server handled and 1 any other HTTP failure.
				// onPostExecute shows a message only for 0 and 1, so 11 just ends the busy state.
				return e.isServerHandledWasErrorCode()? 11 : 1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isActivityDestroyed()) {
				endBusy();
				
				switch(result) {
				case 1: // client network exception while sending reset request to server
					showMessage(R.string.error_title_network, R.string.error_message_network);
					break;
				case 0:
					mSettingsAdapter.notifyDataSetChanged();
					showMessage(null, getString(R.string.message_reset_auth, mTargetString));
					break;
				}
			}
		}
	}
	
	private class PcClientLoginStatusBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts a new fetch; the immediate notify lets the PC row show the current logged-in
			// state before the fetch finishes.
			refreshAuthStatus();
			mSettingsAdapter.notifyDataSetChanged();
		}
		
	}

	// force logout of the pc client
	private class ForceLogOutPcClientTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			beginBusy(R.string.waiting_message_logout_pc);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				AuthDao.forceLogoutPcClient(mPreferenceManager.getCookie());
			} catch (AirHttpException e) {
				return e.isServerHandledWasErrorCode()? 11 : 1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (!isActivityDestroyed()) {
				endBusy();
				
				switch(result) {
				case 1: // client network exception while sending logout request to server
					showMessage(R.string.error_title_network, R.string.error_message_network);
					break;
				case 0:
					showMessage(R.string.app_name, R.string.message_logout_pc);
					break;
				}
			}
		}
	}
	
	private class PcLoginStatusUpdateTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs before the network call. The null check lets the first fetch, started from
			// onCreate, run before the adapter exists.
			mPcAuthResult = getString(R.string.status_refreshing);
			mWebAuthResult = getString(R.string.status_refreshing);
			
			if (mSettingsAdapter != null) {
				mSettingsAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Sends a POST to the user-info endpoint with the stored session cookie.
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_USER_INFO, "POST");
			httpClient.setCookie(mPreferenceManager.getCookie());
			try {
				String response = httpClient.request();
				parseResponse(response);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		// The user info response carries pcAuth/pcLoginTime and webAuth/webLoginTime ("Y"/"N" flags and login times).
		private void parseResponse(final String response) {
			// A missing key defaults to "", which counts as not authorized. A missing login time
			// gives an empty date in the last-login text.
			mIsPcAuth = "Y".equals(JsonUtil.optString(response, "pcAuth", ""));
			if (mIsPcAuth) {
				mPcAuthResult = getString(R.string.last_login_with_datetime, JsonUtil.optString(response, "pcLoginTime", ""));
			} else {
				mPcAuthResult = getString(R.string.status_not_use);
			}
			
			mIsWebAuth = "Y".equals(JsonUtil.optString(response, "webAuth", ""));
			if (mIsWebAuth) {
				mWebAuthResult = getString(R.string.last_login_with_datetime, JsonUtil.optString(response, "webLoginTime", ""));
			} else {
				mWebAuthResult = getString(R.string.status_not_use);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isActivityDestroyed()) {
				// On failure both rows show "refresh failed", but mIsPcAuth and mIsWebAuth are not
				// reset here.
				if (!result) {
					mPcAuthResult = getString(R.string.status_refresh_failed);
					mWebAuthResult = getString(R.string.status_refresh_failed);
				}
				
				if (mSettingsAdapter != null) {
					mSettingsAdapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	private class GetAuthKeyTask extends AsyncTask<Void, Void, Integer> {
		private String mReceivedAuthKey;
		private long mRequestTime;
		
		@Override
		protected void onPreExecute() {
			// Taken before the request, so the one-hour validity is counted from when the user
			// asked, not from when the key arrived.
			mRequestTime = System.currentTimeMillis();
			beginBusy(R.string.setting_pc_login_auth_key_getting);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				mReceivedAuthKey = AuthDao.getPcLoginAuthCode(AirPreferenceManager.getInstance().getCookie());
				// An empty key is treated the same as a failed request.
				if(ValidationUtils.isEmpty(mReceivedAuthKey)) {
					return 1;
				}
			} catch (Exception e) {
				return 1;
			} 
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Returns without endBusy or a message once the activity is gone.
			if (isActivityDestroyed()) {
				return;
			}
			endBusy();
			
			switch(result) {
			case 0:
				mAuthKey = mReceivedAuthKey;
				// auth key is valid for one hour from the request time
				mAuthKeyExpireTime = mRequestTime + (60 * 60 * 1000);
				updateHeaderView();
				break;
			default:
				// Every nonzero result, whether empty key or exception, shows the same network
				// error.
				showMessage(R.string.error_title_network, R.string.error_message_network);
				break;
			}
		}
	}
	
}
