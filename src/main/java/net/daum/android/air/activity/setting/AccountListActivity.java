/*
 * Lists the linked accounts (a Daum or email ID chosen by locale, plus Facebook) and runs a full
 * account reset. A reset goes through onActivityResult: a confirmation popup (request 50), then,
 * for domestic users with a Daum ID, a password popup (request 59), then RemoveAccountTask. That
 * task calls the remove-user endpoint off the main thread. On success it wipes contacts, cookies,
 * groups, users, the profile photo, messages, push tokens, preferences, stickers and local stores.
 * onPostExecute maps the outcome code to a completion popup (request 56, after which the app
 * restarts), an error message, or a new password prompt.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.FacebookLinkActivity;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.activity.register.DaumIdPasswordLoginPopup;
import net.daum.android.air.activity.register.EmailIdCheckActivity;
import net.daum.android.air.activity.register.EmailIdReleaseActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONException;

/**
 * 1. 아이디 (이메일)
 * 2. 페이스북
 */
public class AccountListActivity extends BaseSettingsActivity {
	
	/**
	 * Reset row, forced visible in initView.
	 */
	private LinearLayout mAccountResetLayout = null;
	private Button mAccountResetButton = null;
	
		
	@Override
	public void initView() {
		super.initView();

		setHeaderTitle(R.string.settings_menu_account, 1);
		mAccountResetLayout = (LinearLayout) this.findViewById(R.id.accountReset);
		mAccountResetButton = (Button) this.findViewById(R.id.accountResetButton);

		mAccountResetLayout.setVisibility(View.VISIBLE);
		mAccountResetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reset is blocked while a VoIP call is connected with its UI visible.
				if(AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
					showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
				} else {
					Intent intent = new Intent(mContext, MessagePopup.class);
					intent.putExtra("message_popup_title", mContext.getResources().getString(R.string.settings_menu_account_reset));
					intent.putExtra("message_popup_message", mContext.getResources().getString(R.string.settings_popup_account_reset1));
					// OK / Cancel buttons
					intent.putExtra("message_popup_buttontype", 2);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Request 50: onActivityResult handles the answer, where OK leads to the
					// password step or straight to removal.
					startActivityForResult(intent, 50);
				}
			}
		});

	}

	@Override
	protected ArrayList<SettingsItem> buildItems() {
		ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
		
		//if domestic... daum id, otherwise email id.
		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			array.add(new DaumIdSettingsItem());
		}
		else {
			array.add(new EmailIdSettingsItem());			
		}
		
		// The Facebook row is always added, after the ID row.
		array.add(new FacebookSettingsItem());
		return array;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: {
				if(resultCode == Activity.RESULT_OK) {
					// Only a domestic build with a Daum ID asks for a password; the others remove
					// with an empty password, which removeMyPeopleUser leaves out of the request.
					if(AirLocaleManager.getInstance().isDomesticFunctionEnabled() && AirAccountManager.getInstance().existDaumId()) {
						Intent intent = new Intent(mContext.getApplicationContext(), DaumIdPasswordLoginPopup.class);
				    	intent.putExtra("DAUM_IDPW_POPUP_FOR_REMOVE", true);
						startActivityForResult(intent, 59);
					} else {
						RemoveAccountTask removeAccountTask = new RemoveAccountTask();
						removeAccountTask.execute("");
					}
				}
				break;
			}
			case 59: {
				if(resultCode == Activity.RESULT_OK) {
			    	String password = null;
					// Null data leaves the password null, so no "pw" parameter is sent.
					if(data != null) {
			    		password = data.getStringExtra("PASSWORD");
			    	}
					RemoveAccountTask removeAccountTask = new RemoveAccountTask();
					removeAccountTask.execute(password);
				}
				break;
			}
			case 56: {
				// Request 56 is the completion popup; the app restarts whatever result comes back.
				restartApplication();
				break;
			}
		}
	}
	
	/**
	 * Posts to the remove-user endpoint with the stored cookie and an optional "pw". Returns
	 * (code, (retry, msg)). The code is 0 when the JSON "result" is true. It is 6 when "result" is
	 * false, the JSON can't be parsed, or the request fails without a server-handled error. It is
	 * 11 when AirHttpException reports a server-handled WAS error code.
	 */
	private Pair<Integer, Pair<Boolean, String>> removeMyPeopleUser(String cookie, String password) {
		int bResult = 0;
		boolean bRetry = false;
		String msg = null;
		
		try {
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.REMOVE_USER, "POST");
			httpClient.setCookie(mPreferenceManager.getCookie());
			
			if (!ValidationUtils.isEmpty(password)) {
				httpClient.setParameter("pw", password);
			}
			String response = httpClient.request();
			try {
				if(JsonUtil.getBoolean(response, "result")) {
					bResult = 0;
				} else {
					bResult = 6;
				}
				// retry and msg are read even on success; msg becomes the text of the completion
				// popup.
				bRetry = JsonUtil.getBoolean(response, "retry");
				msg = JsonUtil.getString(response, "msg");
			} catch (JSONException e) {
				// A malformed response counts as a retryable failure, so the task reopens the
				// password popup.
				bResult = 6;
				bRetry = true;
			}
		} catch (AirHttpException e) {
			if(e.isServerHandledWasErrorCode()) {
				bResult = 11;
			} else {
				bResult = 6;
			}
			bRetry = false;
			msg = null;
		} catch (Exception e) {
			bResult = 6;
			bRetry = false;
			msg = null;
		}
		
		return new Pair<Integer, Pair<Boolean, String>>(bResult, new Pair<Boolean, String>(bRetry, msg));
	}
	
	private int deleteAllMessages() {
		AirTopicDao topicDao = AirTopicDao.getInstance();
		AirMessageDao messageDao = AirMessageDao.getInstance();
		
		// Locked attachment files are deleted only when the SD card is usable and the topic's gid
		// needs media protection; other attachment files stay on disk.
		if(ValidationUtils.canUseSdcard()) {
			List<AirTopic> topicList = topicDao.selectAll();

			for(AirTopic topic : topicList) {
				if(ValidationUtils.isMediaProtectionNeeded(topic.getGid())) {
					List<AirMessage> messageList = messageDao.selectByGid(topic.getGid());
					
					if(messageList != null) {
						for(AirMessage message : messageList) {
							switch(message.getAttachType()) {
								case AirMessage.ATTACH_TYPE_LOCKED_IMAGE: 
								case AirMessage.ATTACH_TYPE_LOCKED_VIDEO:
								case AirMessage.ATTACH_TYPE_LOCKED_AUDIO: {
									if(!ValidationUtils.isEmpty(message.getAttachLocalPath())) {
										File file = new File(message.getAttachLocalPath());
										if(file != null && file.exists()) {
											file.delete();
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}
			
		// Rows are deleted in every case, after the file cleanup, because the file paths are read
		// from these rows.
		topicDao.deleteAllTopics();
		messageDao.deleteAllMessages();
		// Always returns 0.
		return 0;
	}
	
	private void deleteAllHashableData() {
		try {
			// Any failure is swallowed so the reset continues.
			AirHashableDataDao.getInstance().initializeData();
		} catch (Exception e) {
			//Nothing to do...
		}
	}
	
	/**
	 * Performs one removal; params[0] is the password, or null or empty when none was asked.
	 */
	private class RemoveAccountTask extends AsyncTask<String, Void, Pair<Integer, String>> {
		@Override
		protected void onPreExecute() {
			// Paired with endBusy at the start of onPostExecute.
			beginBusy(R.string.settings_reset_message);
		}
		
		@Override
		protected Pair<Integer, String> doInBackground(String... params) {
			Pair<Integer, String> pair = null;
			
			Pair<Integer, Pair<Boolean, String>> result = removeMyPeopleUser(mPreferenceManager.getCookie(), params[0]);
			// The local wipe runs only after the server confirms removal; on any failure code,
			// local data is left untouched.
			if(result.first == 0) {
				try {
					// A contact sync failure is swallowed so the wipe goes on.
					AirContactAccountManager.getInstance().removeAccount(false, 100L);
				} catch(ContactSyncException e) {
				}
				
				CookieManager.getInstance().removeAllCookie();
				AirGroupManager.getInstance().removeAllGroup();
				AirUserManager.getInstance().removeAllAirUser();
				// The photo path is read before fullResetPreferences further down, which keeps it
				// available for the delete.
				FileUtils.deleteFile(mPreferenceManager.getProfilePhotoFilePath());
				mPreferenceManager.setProfilePhotoFilePath(null);
				mPreferenceManager.setProfilePhotoMediaKey(null);
				deleteAllMessages();
				
				AirPushManager.clearAllPushTokens(false, false, " MainSetting");
				AirApplication.getInstance().stopDaumOnService();
				
				mPreferenceManager.fullResetPreferences();
				
				AirStickerManager.getInstance().initializeStickerData();
				AirMyStickerManager.getInstance().initializeStickerData();
				
				deleteAllHashableData();
				
				//Delete random chat dao
				try {
					AirRandomChatDao.getInstance().deleteAll();
				} catch (Exception e) {
				}
				
				// Passes the server message on for the completion popup.
				pair = new Pair<Integer, String>(0, result.second.second);
				
			} else if(result.first == 6) {
				// A retryable failure becomes 6 (ask for the password again); otherwise it becomes
				// 1 (show the error).
				if(result.second.first) {
					pair = new Pair<Integer, String>(6, result.second.second);
				} else {
					pair = new Pair<Integer, String>(1, result.second.second);
				}
			} else {
				// Any other code, which here can only be 11, is passed on with its message;
				// onPostExecute has no case for it, so only the busy indicator is dismissed.
				pair = new Pair<Integer, String>(11, result.second.second);
			}

			return pair;
		}
		
		@Override
		protected void onPostExecute(Pair<Integer, String> result) {
			endBusy();
			
			switch(result.first) {
				case 0: {
					// Runs on the main thread because a WebView has to be created on the UI
					// thread.
					WasMediaManager.getInstance().asyncClearAllCache();
					try {
						new WebView(mContext).clearCache(true);
					} catch (Exception e) {
					}
					
					// Closes the active Facebook session and clears its token, if there is one.
					Session session = Session.getActiveSession();
				    if(session != null) {
				    	session.closeAndClearTokenInformation();
				    }
				    
					Intent intent = new Intent(mContext, MessagePopup.class);
					intent.putExtra("message_popup_title", getResources().getString(R.string.app_name));
					intent.putExtra("message_popup_message", result.second);
					// OK button only
					intent.putExtra("message_popup_buttontype", 0);
					startActivityForResult(intent, 56);
					break;
				}
				case 1: {
					// A server message is shown when present; an empty one falls back to the
					// generic network error.
					if(!ValidationUtils.isEmpty(result.second)) {
						showMessage(getResources().getString(R.string.error_title_auth), result.second);	
					} else {
						showMessage(R.string.error_title_network, R.string.error_message_network);
					}
					break;
				}
				case 6: {
					// Reopens the password popup (request 59) and shows the server message;
					// another attempt goes through the same task again.
					Intent intent = new Intent(mContext.getApplicationContext(), DaumIdPasswordLoginPopup.class);
			    	intent.putExtra("DAUM_IDPW_POPUP_FOR_REMOVE", true);
					startActivityForResult(intent, 59);
					
					showMessage(getResources().getString(R.string.error_title_auth), result.second);
					break;
				}
			}
		}
	}

    /**
     * Non-domestic account row.
     */
    private class EmailIdSettingsItem extends SettingsItem {
    	public EmailIdSettingsItem() {
    		super(getString(R.string.settings_my_account), getString(R.string.email_id));
    	}
    	
    	@Override
    	public boolean isArrowEnable() {
    		return true;
    	}

    	@Override
    	public String getSelectedItemText() {
    		// Shows the login prompt until an email ID exists.
    		return AirAccountManager.getInstance().existEmailId() == false ? 
    				getString(R.string.settings_do_login) : AirAccountManager.getInstance().getEmailId();
    	}

    	@Override
    	public void onItemClick() {
    		// Picks the screen from the email ID stored in preferences: release screen when one is
    		// set, check screen otherwise.
    		String EmailId = mPreferenceManager.getEmailId();
    		if (!ValidationUtils.isEmpty(EmailId)) {
    			startActivity(new Intent(mContext, EmailIdReleaseActivity.class));
    		} else {
    			startActivity(new Intent(mContext, EmailIdCheckActivity.class));
    		}
    	}

    }
    
    private class FacebookSettingsItem extends SettingsItem {
    	public FacebookSettingsItem() {
    		// Has no section title; its icon comes from getIconImage.
    		super(null, getString(R.string.settings_menu_facebook));
    	}
    	
    	@Override
    	public boolean isArrowEnable() {
    		return true;
    	}

    	@Override
    	public String getSelectedItemText() {
    		return AirAccountManager.getInstance().existFacebookName() == false ? 
    				getString(R.string.settings_do_login) : AirAccountManager.getInstance().getFacebookName();
    	}
    	@Override
    	public Drawable getIconImage() {
    		return getResources().getDrawable(R.drawable.setting_ico_facebook2);
    	}
    	    	
    	@Override
    	public void onItemClick() {
    		FacebookLinkActivity.invokeActivity(AccountListActivity.this, false);
    	}
    }
    
    /**
     * Domestic account row; a tap always opens DaumIdSettingsActivity.
     */
    private class DaumIdSettingsItem extends SettingsItem {
    	public DaumIdSettingsItem() {
    		super(getString(R.string.settings_my_account), getString(R.string.daum_id));
    	}
    	
    	@Override
    	public boolean isArrowEnable() {
    		return true;
    	}

    	@Override
    	public String getSelectedItemText() {
    		return AirAccountManager.getInstance().existDaumId() == false ? 
    				getString(R.string.settings_do_login) : AirAccountManager.getInstance().getDaumId();
    	}

    	@Override
    	public void onItemClick() {
			startActivity(new Intent(mContext, DaumIdSettingsActivity.class));
    	}
    }
    
}
