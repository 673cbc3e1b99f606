/*
 * Builds the notification settings screen as an ordered list of row objects, each an inner class
 * that reads or writes the shared mPreferenceManager and calls
 * mSettingsAdapter.notifyDataSetChanged so the list redraws from the new values. Most rows make
 * isRowEnable depend on the push-notification preference, so turning push off greys out the rows
 * that depend on it. Arrow rows open CustomListPreference with an integer "list_preference_type"
 * extra to pick a value there, while checkbox rows flip a boolean preference in place. The
 * group-chat row differs: it saves the new value to the server on an AsyncTask and stores it
 * locally only after a successful reply.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirRingtoneManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public class NotificationSettingActivity extends BaseSettingsActivity {

    /**
     * 상단 헤더, 버튼 등 각종 화면 요소 초기화
     */
    public void initView() {
        super.initView();

        setHeaderTitle(R.string.settings_menu_notification, 1);
    }
    
    // 아래부터는 RowItem들의 정의입니다.
    protected ArrayList<SettingsItem> buildItems() {
        // The order of the adds is the on-screen order. Only the first row of each group passes a
        // non-null first constructor argument, which is one of the section strings (normal, sound,
        // advanced).
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        // 일반 설정
        array.add(new PushNotiSettingsItem());
        array.add(new PushMessagePreviewSettingsItem());
        array.add(new PushNotiStyleSettingsItem());
        array.add(new PushNotiPopupSettingScreenOffsItem());

        // 벨소리 설정
        array.add(new PushModeSettingsItem());
        array.add(new PushBellSettingsItem());
        array.add(new CallBellSettingsItem());
        
        // 심화 설정
        array.add(new GroupPushSettingsItem());
        array.add(new SupportBellDuringTalkSettingsItem());
        
        return array;
    }

    // 대화방에서 알림음 듣기
    private class SupportBellDuringTalkSettingsItem extends SettingsItem {
        /**
         * Unlike most rows here, this one passes a comment string as its third constructor
         * argument, and it does not override isRowEnable.
         */
        public SupportBellDuringTalkSettingsItem() {
            super(null, getString(R.string.settings_menu_enable_sound_talkroom),
                    getString(R.string.settings_comment_enable_sound_talkroom));
        }

        @Override
        public boolean isCheckBoxEnable() {
            // The checkbox is shown whatever the push state is, because this row does not depend
            // on the push preference.
            return true;
        }
        
        @Override
        public boolean isChecked() {
            return mPreferenceManager.getAllowTalkBell();
        }

        public void onItemClick() {
            // The new value is the opposite of the stored one. notifyDataSetChanged then makes the
            // adapter call isChecked again, so the checkbox shows the saved state.
            if (mPreferenceManager.getAllowTalkBell()) {
                mPreferenceManager.setAllowTalkBell(false);
            } else {
                mPreferenceManager.setAllowTalkBell(true);
            }
            mSettingsAdapter.notifyDataSetChanged();
        }
    }

    // 화면 꺼짐일때 알림창 팝업으로
    private class PushNotiPopupSettingScreenOffsItem extends SettingsItem {
        public PushNotiPopupSettingScreenOffsItem() {
            super(null, getString(R.string.settings_noti_popup_by_screen_off), null);
        }

        @Override
        public boolean isCheckBoxEnable() {
            // The checkbox follows the push preference, the same value isRowEnable returns, so
            // both go off together when push is off.
            return mPreferenceManager.getPushNorification();    // PUSH 기능이 ON 일 경우에만 SLEEP 모드 설정을 끌 수 있도록 한다.
        }
        
        @Override
        public boolean isChecked() {
            return mPreferenceManager.getNotificationPopupSleepMode();
        }
        
        @Override
        public boolean isRowEnable() {
            return mPreferenceManager.getPushNorification();
        }

        @Override
        public void onItemClick() {
            // This is the same read-then-invert toggle as the other checkbox rows, and the adapter
            // refresh after it redraws the checkbox.
            if (mPreferenceManager.getNotificationPopupSleepMode()) {
                mPreferenceManager.setNotificationPopupSleepMode(false);
            } else {
                mPreferenceManager.setNotificationPopupSleepMode(true);
            }
            mSettingsAdapter.notifyDataSetChanged();
        }
    }

    // 다음 에어 새로운 메시지 수신 스타일 지정 항목
    private class PushNotiStyleSettingsItem extends SettingsItem {
        public PushNotiStyleSettingsItem() {
            super(null, getString(R.string.settings_menu_notification_style), null);
        }
        
        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public boolean isRowEnable() {
            return mPreferenceManager.getPushNorification(); // PUSH 기능이 ON 일 경우에만 NOTIFICATION STYLE 설정을 할 수 있도록 한다.
        }

        @Override
        public String getSelectedItemText() {        
        	// PUSH 기능이 OFF 일 경우 상태 메시지를 NULL 로 리턴해서 비어 있도록 한다.
        	if (isRowEnable() == false) return null;    

        	int notiStyle;
        	
        	// 팝업 알림이 켜져있으면, 스타일을 반영하여 표시.
        	if (mPreferenceManager.getNotificationPopup()){
        		notiStyle = mPreferenceManager.getNotificationStyle();
        	} 
        	// 팝업 알림이 꺼져있으면, 고정된 스타일(2번 항목)로 표시함.
        	// 팝업을 끄더라도 mPreferenceManager.getNotificationStyle()는 바뀌지 않도록.
        	else{
        		// Index 2 of the style array is shown without writing it back. Example: with a
        		// stored style of 0 and the popup off, the label at index 2 is shown, but the
        		// stored 0 is kept and comes back once the popup is turned on.
        		notiStyle = 2;
        	}
        	
            // The stored style is used directly as an array index, so it must lie within the
            // bounds of R.array.notification_style.
            String[] notiStyleLabels = getResources().getStringArray(R.array.notification_style); // 알림 라벨 배열
            return notiStyleLabels[notiStyle]; 
        }
        
       	public void onItemClick() {
            // Type 80 selects the list that CustomListPreference shows. startActivity returns
            // right away, so the refresh after it runs while the picker is still open.
            Intent intentList = new Intent(mContext, CustomListPreference.class);
            intentList.putExtra("list_preference_type", 80);
            startActivity(intentList);
            mSettingsAdapter.notifyDataSetChanged();
    	 }
    }

    // 알림 모드 설정
    private class PushModeSettingsItem extends SettingsItem {
        public PushModeSettingsItem() {
            super(getString(R.string.settings_menu_section_sound_setting), getString(R.string.settings_menu_notification_mode), null);
        }
        
        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public boolean isRowEnable() {
            return mPreferenceManager.getPushNorification(); // PUSH 기능이 ON 일 경우에만 NOTIFICATION MODE 설정을 할 수 있도록 한다.
        }
        
        @Override
        public String getSelectedItemText() {
        	// PUSH 기능이 OFF 일 경우 상태 메시지를 NULL 로 리턴해서 비어 있도록 한다.
        	if (isRowEnable() == false) return null;    

        	// The label index is chosen as follows: device mode gives 4, sound plus vibrate gives
        	// 3, sound only gives 1, vibrate only gives 2, and neither leaves 0. Example:
        	// receiveRing 0 with vibrate on gives 2.
        	int notiMode = 0;
            
        	// 단말의 알림 모드를 따를 걸로 설정되어 있다면
            if (mPreferenceManager.getDeviceNotificationMode()){
            	notiMode = 4;
            }
        	// 아니면, 소리, 진동, 소리+진동 설정 여부에 따라
        	else {
				boolean isRing, isVibrate;

				// Any non-zero ring value counts as sound on. Only 0 means no sound, which matches
				// how PushBellSettingsItem disables itself.
				isRing = mPreferenceManager.getReceiveRing() != 0 ? true : false;	// Ring이 0이면 false.
				isVibrate = mPreferenceManager.getReceiveVibrate();

				if (isRing){
					if (isVibrate){
						notiMode = 3;
					}
					else{
						notiMode = 1;
					}
				}
				else{
					if (isVibrate){
						notiMode = 2;
					}
				}
            }

            // The computed index selects the label from R.array.notification_mode, so that array
            // needs at least five entries (indices 0 to 4).
            String[] notiModeLabels = getResources().getStringArray(R.array.notification_mode); // 알림 라벨 배열
            return notiModeLabels[notiMode];
        }
        public void onItemClick() {
            // The click is counted before the push check, so it is counted even when push is off
            // and the picker does not open.
            ActionStatManager.getInstance().increaseActionCnt(13006);
            if (mPreferenceManager.getPushNorification()) {
                Intent intentList = new Intent(mContext, CustomListPreference.class);
                intentList.putExtra("list_preference_type", 8);
                startActivity(intentList);
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    }

    // 단체대화방 알림받기
    private class GroupPushSettingsItem extends SettingsItem {
        public GroupPushSettingsItem() {
            super(getString(R.string.settings_menu_section_advanced_setting), getString(R.string.settings_menu_group_chat_noti), null);
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }
        
        @Override
        public boolean isChecked() {
            return mPreferenceManager.getGroupChatNoti();
        }
        
        @Override
        public boolean isRowEnable() {
            return mPreferenceManager.getPushNorification(); // PUSH 기능이 ON 일 경우에만 단체 대화방 PUSH 설정을 끌 수 있도록 한다.
        }

        public void onItemClick() {
            if (mPreferenceManager.getPushNorification()) {
                // The target value is the inverse of the stored one, worked out before the task
                // starts. It is final so the anonymous task can read it in every callback, and the
                // preference itself stays unchanged until the server replies.
                final Boolean groupChatNoti = !mPreferenceManager.getGroupChatNoti();

                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected void onPreExecute() {
                        // The busy message matches the direction of the change, either turning
                        // group notifications on or turning them off.
                        if (groupChatNoti) {
                            beginBusy(R.string.settings_group_push_on_message);
                        } else {
                            beginBusy(R.string.settings_group_push_off_message);
                        }
                    }
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        int ret = 0;

                        if (!groupChatNoti) {
                            ret = UserDao.saveSetting(mPreferenceManager.getCookie(), "group_push", "N");
                            // The local group block list is cleared only when the save call
                            // succeeds.
                            if (ret == 0) {
                                AirPushNotiBlockDao.getInstance().deleteAllGroup();
                            }
                        } else {
                            // Turning group push on sends "Y" and leaves the local block list
                            // untouched.
                            ret = UserDao.saveSetting(mPreferenceManager.getCookie(), "group_push", "Y");
                        }
                        return ret;
                    }
                    @Override
                    protected void onPostExecute(Integer ret) {
                        // The busy state is ended before the result is checked, so it closes on
                        // success and on failure alike.
                        endBusy();

                        // Only a result of 0 updates the local preference. A result of 1 shows a
                        // network error, and any other value leaves the setting as it was with no
                        // message. Example: a 2 neither saves nor warns.
                        if (ret == 0) {
                            mPreferenceManager.setGroupChatNoti(groupChatNoti);
                            mSettingsAdapter.notifyDataSetChanged();
                        } else if (ret == 1) {
                            showMessage(R.string.error_title_network, R.string.error_message_network);
                        }
                    }
                }.execute();
            }
        }
    }

    // 새로운 메시지 수신시 대화 내용 표시
    private class PushMessagePreviewSettingsItem extends SettingsItem {
        public PushMessagePreviewSettingsItem() {
            super(null, getString(R.string.settings_menu_receive_preview), getString(R.string.settings_comment_preview_message));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }
        
        @Override
        public boolean isChecked() {
            return mPreferenceManager.getReceivePreview();
        }
        
        @Override
        public boolean isRowEnable() {
            // getSummary below shows the password-lock explanation in the same case where this
            // check fails because of the lock.
            return mPreferenceManager.getPushNorification() && !mPreferenceManager.getPasswordLocked();
            // PUSH 기능이 ON 일 경우에만 새로운 메시지 수신시 대화 내용 설정을 끌 수 있도록 한다.
            // 패스워드  기능이 ON 일 경우에도 새로운 메시지 수신시 대화 내용 설정을 끌 수 없도록 한다.
        }

        public void onItemClick() {
            // This checks only the push preference, not the password lock. Turning the preview on
            // and turning it off are counted under separate stat ids.
            if (mPreferenceManager.getPushNorification()) {
                if (mPreferenceManager.getReceivePreview()) { 
                	ActionStatManager.getInstance().increaseActionCnt(13008);
                	mPreferenceManager.setReceivePreview(false); // 새로운 메시지 수신시 대화 내용 설정 해제.
				} else {
					ActionStatManager.getInstance().increaseActionCnt(13007);
					mPreferenceManager.setReceivePreview(true); // 새로운 메시지 수신시 대화 내용 설정 토글
				}
                mSettingsAdapter.notifyDataSetChanged();
            }
        }

        public CharSequence getSummary() {
            // The lock explanation replaces the normal summary only while push is on. With push
            // off, the base summary is returned even if the lock is set.
            if( mPreferenceManager.getPushNorification() && mPreferenceManager.getPasswordLocked()) {
                return getString(R.string.settings_comment_disable_by_password_lock);
            } else {
                return super.getSummary();
            }
        }
    }

    // 알림벨 설정을 할 수 있는 항목
    private class PushBellSettingsItem extends SettingsItem {
        public PushBellSettingsItem() {
            super(null, getString(R.string.settings_menu_receive_sound), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
        	// Returns null while disabled, whether because push is off or because the ring value
        	// is 0, so no ringtone name is shown.
        	if (isRowEnable() == false) return null;
            // The name shown comes from the custom receive-ring preference, resolved by
            // AirRingtoneManager.
            return AirRingtoneManager.getInstance().getReceiveRingName(mPreferenceManager.getReceiveRingCustom());
        }

        @Override
        public boolean isRowEnable() {
        	return mPreferenceManager.getPushNorification() && (mPreferenceManager.getReceiveRing() != 0);
        	// PUSH 기능이 ON 일 경우에만 알림벨 설정을 할 수 있도록 한다.
        	// 알림벨이 0(무음)인 경우에는 알림벨 설정을 비활성화한다.
        }
        
        public void onItemClick() {
            if (mPreferenceManager.getPushNorification()) {
		        // While a VoIP call with visible UI is active, the picker is not opened and a busy
		        // message is shown instead.
		        if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
		            showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy); // 통화 중에는 변경하지 못하도록 한다.
		        } else {
                    Intent intentList = new Intent(mContext, CustomListPreference.class);
                    intentList.putExtra("list_preference_type", 1);
                    startActivity(intentList);
		        }
                // 배지설정 업데이트 브로드캐스트 전송
                Intent intentBadgeSettings = new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT");
                sendBroadcast(intentBadgeSettings);
            }
        }
    }

    // 보이스톡(음성전화) 벨소리 설정 항목
    private class CallBellSettingsItem extends SettingsItem {
        public CallBellSettingsItem() {
            super(null, getString(R.string.settings_menu_receive_call_sound), null);
        }
        
        @Override
        public boolean isArrowEnable() {
            return true;
        }
        
        @Override
        public String getSelectedItemText() {
            // This row does not override isRowEnable, so whether the name is hidden depends only
            // on the base class.
            if (isRowEnable() == false) return null;
            // The name comes from the custom call-ring preference, looked up by
            // AirRingtoneManager.
            return AirRingtoneManager.getInstance().getCallRingName(mPreferenceManager.getReceiveCallRingCustom());
        }

        public void onItemClick() {
	        // There is no push check here, unlike the receive-bell row, so the call ringtone can
	        // be changed while push is off. The same VoIP busy check applies.
	        if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
	            showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
	        } else {
                Intent intentList = new Intent(mContext, CustomListPreference.class);
                intentList.putExtra("list_preference_type", 3);
                startActivity(intentList);
	        }
            // 배지설정 업데이트 브로드캐스트 전송
            Intent intentBadgeSettings = new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT");
            sendBroadcast(intentBadgeSettings);
        }
    }

    // 새 메시지 확인 알림 설정을 할 수 있는 항목
    private class PushNotiSettingsItem extends SettingsItem {
        public PushNotiSettingsItem() {
            super(getString(R.string.settings_menu_section_normal_setting), getString(R.string.settings_menu_push_notification), null);
        }
        
        @Override
        public boolean isArrowEnable() {
            return true;
        }
        
        public void onItemClick() {
            // The picker opens with no condition, which lets push be turned back on from this row
            // after it was switched off.
            Intent intentList = new Intent(mContext, CustomListPreference.class);
            intentList.putExtra("list_preference_type", 9);
            startActivity(intentList);
        }
        
        @Override
        public String getSelectedItemText() {
            if (isRowEnable() == false) return null;

            if( mPreferenceManager.getPushNorification() ) {
                // pushOffBy is compared with System.currentTimeMillis, so it is held in
                // milliseconds. It is divided by 1000 and passed as a string to
                // DateTimeUtils.convertToTime. Example: 90,000 becomes "90".
                final long pushOffBy = mPreferenceManager.getPushNorificationOffBy();
                // A timer that is zero or already past falls through to the plain "on" label.
                if( pushOffBy > 0 && pushOffBy >= System.currentTimeMillis() ) { // x분 후 알림 끄기
                    return getString(R.string.settings_item_push_notification_off_by, DateTimeUtils.convertToTime(String.valueOf(pushOffBy/1000)));
                } else { // 알림받기
                    return getString(R.string.settings_item_push_notification_on);
                }
            } else { // 알림끄기
                // With push off, the fixed "off" label is shown and any stored off-by time is
                // ignored.
                return getString(R.string.settings_item_push_notification_off);
            }
        }
    }
}
