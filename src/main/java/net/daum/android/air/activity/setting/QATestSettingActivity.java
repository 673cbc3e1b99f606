/*
 * Builds a QA settings screen whose rows switch the server targets and debug options that other
 * code reads through the static getters. buildItems assembles eleven SettingsItem rows. Each inner
 * class supplies its labels, a summary or checkbox state, and a click action, and most call
 * mSettingsAdapter.notifyDataSetChanged after changing state so the list redraws with the new
 * values. Switches live either in static fields or in marker files under the external root folder
 * path. The WAS, VoIP and delete-time rows open list activities, and a result with request code
 * 308 is written to game_server.txt in onActivityResult.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.register.InviteFriendActivity;
import net.daum.android.air.business.AirReleaseManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.tcp.AirTCPClient;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

public class QATestSettingActivity extends BaseSettingsActivity {
	/**
	 * When false, the delete-time row shows a fixed summary; when true, it shows
	 * SERVER_DELETED_MSG_TIME_DIFF followed by the minute text.
	 */
	public static boolean ServerMessageDeleteTimeChanged = false;
	public static int SERVER_DELETED_MSG_TIME_TYPE = 5; 
	/**
	 * Joined to the summary by string concatenation, so the default reads as -31 followed by the
	 * minute text.
	 */
	public static int SERVER_DELETED_MSG_TIME_DIFF = -31;
	/**
	 * Holds the last text received for request 308 and stays null until such a result arrives.
	 */
	private static String sFilePath = null;

    /** 선물하기 테스트 서버 사용 여부 */
	private static boolean mUseTestGiftServer = false;
	/**
	 * These flags are static, so they outlast this activity but return to false whenever the
	 * process restarts.
	 */
	private static boolean mUseDebugPanel = false; 
    private static boolean mTCPForcedServer = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void initView() {
		super.initView();
		setHeaderTitle(AirVoipDevelopmentSetting.getInstance().DEV_STRING_QA_MENU, 1);
	}

	@Override
	protected ArrayList<SettingsItem> buildItems() {
		final ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
		items.add(new WasServerSettingSettingsItem());
		items.add(new GameServerSettingSettingsItem());
        items.add(new TCPServerSettingSettingsItem());
		items.add(new GiftServerSettingSettingsItem());
		items.add(new Voip20ServerSettingSettingsItem());
		items.add(new ServerDeleteTimeSetting());
		items.add(new DatabaseUpgradeSettingsItem());
		items.add(new ShowUpdatePopupItem());
		items.add(new DebugPanelSettingsItem());
		items.add(new InviteSettingsItem());
		items.add(new DeleteThumnailFilesItem());
		return items;
	}

	public static boolean isTestGameServer() {
		// Returns true when the flag file is absent, so creating game_server_flag.txt turns this
		// off. The game server row is therefore ticked exactly when the file exists.
		return !FileUtils.isExistFile(C.Value.EXTERNAL_ROOT_FOLDER_PATH + "game_server_flag.txt");
	}
	
	public static boolean isTestGiftServer() {
		return mUseTestGiftServer;
	}

	
	public static boolean isDebugPanelUse() {
		 return mUseDebugPanel;
	}
	
	public static boolean isTCPForcedServer() {
        return mTCPForcedServer;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 308: {
			if (resultCode == RESULT_OK) {
				sFilePath = data.getStringExtra("EDIT_TEXT_DEFAULT");
				BufferedWriter bw = null;
				// An empty value, as ValidationUtils judges it, removes the file instead of
				// writing an empty one.
				if (ValidationUtils.isEmpty(sFilePath)) {
					FileUtils.deleteFile(C.Value.EXTERNAL_ROOT_FOLDER_PATH + "game_server.txt");									
				} else {
					try {
						// Append is false, so each save replaces the previous contents rather than
						// adding to them.
						bw = new BufferedWriter(
								new FileWriter(C.Value.EXTERNAL_ROOT_FOLDER_PATH + "game_server.txt", false));
						bw.write(sFilePath);
						bw.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (bw != null) {
							try {
								bw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}					
				}

				// The list is refreshed whether or not the write succeeded.
				mSettingsAdapter.notifyDataSetChanged();
			}
		}
            break;
		}
	}
	
	private class WasServerSettingSettingsItem extends SettingsItem {
		public WasServerSettingSettingsItem() {
            super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_SERVER_TITLE, AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_SERVER_ITEM);
        }

		@Override
        public boolean isArrowEnable() {
            return true;
        }

		@Override
		public CharSequence getSummary() {
			// Index 0 is the default, 1 to 1000 address the built-in arrays, and values above 1000
			// address the custom lists at selectIndex-1001. For example, 1001 reads custom entry 0
			// and 1003 reads entry 2.
			int selectIndex = mPreferenceManager.getWasServer(); 
			String[] servers = AirVoipDevelopmentSetting.getInstance().getWasServerTypeList();
			String[] serverDomains = AirVoipDevelopmentSetting.getInstance().getWasServerDomainList(); 
			try {
				String summary = "";
				// The default entry takes its address from AirReleaseManager rather than from the
				// domain array.
				if (selectIndex == 0) {
					summary = servers[selectIndex]
							+ " - "
							+ AirReleaseManager.getAirPnokeyoServer();
				} else if(selectIndex > 1000) {
					// custom entries are stored above index 1000
					summary = AirVoipDevelopmentSetting.getInstance().getWasServerCustomTypeList()[selectIndex-1000-1]
							+ " - "
							+ AirVoipDevelopmentSetting.getInstance().getWasServerCustomDomainList()[selectIndex-1000-1]; 
				} else {
					// Built-in indices read both arrays at the same position, so index 2 gives
					// servers[2] - serverDomains[2].
					summary = servers[selectIndex] 
							+ " - "
							+ serverDomains[selectIndex]; 
				}
						
				return summary;
			} catch (IndexOutOfBoundsException e) {
				mPreferenceManager.setWasServer(0);
				String summary = "";
				summary = servers[0]
						+ " - "
						+ AirReleaseManager.getAirPnokeyoServer();
				return summary;
			}
		}

		@Override
		public void onItemClick() {
            Intent intent = new Intent(mContext, CustomListAddPreference.class);
            // This row passes type 20 and the VoIP row passes 10 to the same activity, so the
            // value distinguishes the two lists.
            intent.putExtra("list_preference_type", 20);
            startActivity(intent);
		}
	}
	
	private class GameServerSettingSettingsItem extends SettingsItem {
		public GameServerSettingSettingsItem() {
            super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_GAME_SERVER_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_GAME_SERVER_SUMMARY);
        }
		
        @Override
        public boolean isCheckBoxEnable() {
        	return true;
        }
        
        @Override
		public boolean isChecked() {
            return !isTestGameServer();
		}

		@Override
		public void onItemClick() {
			// A ticked row deletes the flag file and an unticked one creates it, which flips
			// isChecked on the next redraw.
			if (isChecked()) {				
				FileUtils.deleteFile(C.Value.EXTERNAL_ROOT_FOLDER_PATH + "game_server_flag.txt");
			} else {				
				try {
					File file = new File(C.Value.EXTERNAL_ROOT_FOLDER_PATH + "game_server_flag.txt");
					// createNewFile leaves an existing file untouched, so creating the flag again
					// does not fail.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mSettingsAdapter.notifyDataSetChanged();
		}
	}
    
    private class TCPServerSettingSettingsItem extends SettingsItem {
        public TCPServerSettingSettingsItem() {
            super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_TCP_SERVER_USE_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_TCP_SERVER_USE_SUMMARY);
        }
        
        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }
        
        @Override
        public boolean isChecked() {
            return isTCPForcedServer();
        }

        @Override
        public void onItemClick() {
            // Inverts the current state, so each click toggles the forced-server flag.
            if (isChecked()) {
                mTCPForcedServer = false;
            } else {
                mTCPForcedServer = true;
            }
            // The disconnect is scheduled after the flag is flipped, so anything reading
            // isTCPForcedServer afterwards sees the new value.
            AirTCPClient.getInstance().scheduleDisconnect(0);
            mSettingsAdapter.notifyDataSetChanged();
        }
    }    

	private class Voip20ServerSettingSettingsItem extends SettingsItem {
        public Voip20ServerSettingSettingsItem() {
            super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_SERVER_TITLE, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_SERVER_ITEM, null);
        }
        
        @Override
        public boolean isArrowEnable() {
        	return true;
        }
        
		@Override
		public CharSequence getSummary() {
			// Uses the same index scheme as the WAS row: 0 is the default, 1 to 1000 are built-in,
			// and above 1000 read the custom domain, IP and port lists at selectIndex-1001.
			int selectIndex = mPreferenceManager.getVoip20Server(); 
			String[] servers = AirVoipDevelopmentSetting.getInstance().getServerList();
			try {
				String summary = "";
				// The default entry shows the caller server IP and port reported by
				// AirVoipCallManager, followed by the random-suffix text.
				if (selectIndex == 0) {
					summary = servers[selectIndex]
							+ " - "
							+ AirVoipCallManager.getCallerServerIp()
							+ " : "
							+ AirVoipCallManager.getCallerServerPort()
							+ AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_RANDOM;
				} else if(selectIndex > 1000) {
					// custom entries are stored above index 1000
					summary = AirVoipDevelopmentSetting.getInstance().getServerCustomDomainList()[selectIndex-1000-1]
							+ " - "
							+ AirVoipDevelopmentSetting.getInstance().getServerCustomIpList()[selectIndex-1000-1]
							+ " : "
							+ AirVoipDevelopmentSetting.getInstance().getServerCustomPortList()[selectIndex-1000-1]; 
				} else {
					// Built-in entries use a fixed port. Index 1 gets 9001 and every other
					// built-in index gets 39001, so index 3 shows servers[3] - ip[3] : 39001.
					summary = servers[selectIndex]
							+ " - "
							+ AirVoipDevelopmentSetting.getInstance().getServerIpList()[selectIndex] 
							+ " : "
							+ (selectIndex == 1 ? 9001 : 39001); 
				}
						
				return summary;
			} catch (IndexOutOfBoundsException e) {
				// An out-of-range index is reset to 0 and rendered like the default branch.
				mPreferenceManager.setVoip20Server(0);
				String summary = "";
				summary = servers[0]
						+ " - "
						+ AirVoipCallManager.getCallerServerIp()
						+ " : "
						+ AirVoipCallManager.getCallerServerPort()
						+ AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_RANDOM;
				return summary;
			}
		}
		
		@Override
		public void onItemClick() {
            Intent intent = new Intent(mContext, CustomListAddPreference.class);
            intent.putExtra("list_preference_type", 10);
            startActivity(intent);
		}
	}	
    
	private class GiftServerSettingSettingsItem extends SettingsItem {         
        public GiftServerSettingSettingsItem() {
            super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_GIFT_SERVER_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_GIFT_SERVER_SUMMARY);
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

		@Override
		public boolean isChecked() {			
			// The tick means the test gift server is off, so the checkbox is the inverse of
			// mUseTestGiftServer.
			return !isTestGiftServer();
		}

		@Override
		public void onItemClick() {
			// Clicking while ticked sets the test flag to true, which unticks the row on redraw;
			// clicking while unticked clears it again.
			if (isChecked()) {				
				mUseTestGiftServer = true;
			} else {				
				mUseTestGiftServer = false;
			}
			mSettingsAdapter.notifyDataSetChanged();
		}
	}
	
	private class ServerDeleteTimeSetting extends SettingsItem {
		public ServerDeleteTimeSetting() {
            super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_SERVER_DELETE_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_SERVER_DELETE_SUMMARY);
        }

		@Override
        public boolean isArrowEnable() {
            return true;
        }
		
		@Override
		public CharSequence getSummary() {
			String summary;
			// The fixed summary shows until the flag is set; after that, the current minute
			// difference is shown.
			if (!ServerMessageDeleteTimeChanged) {
				summary = AirVoipDevelopmentSetting.getInstance().DEV_STRING_SERVER_DELETE_SUMMARY_31;
			} else {				
				summary = SERVER_DELETED_MSG_TIME_DIFF + AirVoipDevelopmentSetting.getInstance().DEV_STRING_SERVER_DELETE_SUMMARY_MINUTE;
			}
			return summary + AirVoipDevelopmentSetting.getInstance().DEV_STRING_SERVER_DELETE_SUMMARY_POSTFIX;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			// Opens CustomListPreference with type 41, unlike the server rows, which open
			// CustomListAddPreference.
			intent.putExtra("list_preference_type", 41);
            startActivity(intent);
		}
	}

	private class DatabaseUpgradeSettingsItem extends SettingsItem {
		public DatabaseUpgradeSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_UPGRADE, AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_UPGRADE,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_UPGRADE_COMMENT);
		}

		@Override
		public void onItemClick() {
			// The work runs on a background thread. onPreExecute shows the busy state before it
			// starts, and onPostExecute clears it once doInBackground returns.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = AirSqliteHelper.mInstance.beginTransaction();					
					// Passing version-1 and the current version runs onUpgrade as a single step up
					// to the current version on the existing database. For example, version 40
					// gives onUpgrade(db, 39, 40).
					AirSqliteHelper.mInstance.onUpgrade(db,  db.getVersion()-1, db.getVersion());
					AirSqliteHelper.mInstance.endTransaction(db);					
					return null;
				}

				@Override
				protected void onPreExecute() {
					beginBusy(R.string.talk_event_button_background_call_progress);
				}

				@Override
				protected void onPostExecute(Void result) {
					endBusy();
				}
			}.execute();
		}
	}

	private class ShowUpdatePopupItem extends SettingsItem {
        public ShowUpdatePopupItem() {
            super("Update Popup", "Popup 보기", "개발 버전 업데이트 팝업보기용");
        }

		@Override
		public void onItemClick() {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					String title = "업데이트 안내";
					String message = "지금 업데이트를 하시면 새로운 기능을 이용하실 수 있습니다.";
					// forceUpdate is "n", so the equalsIgnoreCase check puts false into the
					// forceUpdate extra.
					String forceUpdate = "n";
					String messageContent = "친구 목록에 붙친구 추가\n프로필 대표사진 설정 해제 기능";
					Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
			        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MessagePopup in the task instead
			        // of stacking a second one.
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("message_popup_title", title);
			        intent.putExtra("message_popup_message", message);
			        intent.putExtra("message_popup_message_content", messageContent);
			        intent.putExtra("message_popup_buttontype", 1);
			        intent.putExtra("forceUpdate", "Y".equalsIgnoreCase(forceUpdate));
			        // Request code 19 comes back to onActivityResult, which handles only 308, so
			        // the popup's result is ignored here.
			        startActivityForResult(intent, 19);
					return null;
				}

				@Override
				protected void onPreExecute() {
					beginBusy(R.string.talk_event_button_background_call_progress);
				}

				@Override
				protected void onPostExecute(Void result) {
					endBusy();
				}
			}.execute();
		}
	}

	private class DebugPanelSettingsItem extends SettingsItem {

		public DebugPanelSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_DEBUG_PANEL_ITEM,  AirVoipDevelopmentSetting.getInstance().DEV_STRING_DEBUG_PANEL_SUMMARY);
		}

		@Override
        public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {			
			return isDebugPanelUse();
		}

		@Override
		public void onItemClick() {
			// Inverts the current state, so each click toggles the debug panel flag read by
			// isDebugPanelUse.
			if (isChecked()) {				
				mUseDebugPanel = false;
			} else {				
				mUseDebugPanel = true;
			}
			mSettingsAdapter.notifyDataSetChanged();
		}
	}
	
	private class InviteSettingsItem extends SettingsItem {
		public InviteSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_INVITE_ITEM, null);
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, InviteFriendActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing InviteFriendActivity in the task
			// instead of opening a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private class DeleteThumnailFilesItem extends SettingsItem {
		public DeleteThumnailFilesItem() {
			super("파일 캐시", "Thumb 폴더 제거", "썸네일 폴더 이미지 삭제");
		}

		@Override
		public void onItemClick() {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Runs in the background between beginBusy and endBusy, like the other task
					// rows. Only the thumbnail folder path is passed, and no list refresh follows.
					FileUtils.deleteAllFilesInDirectory(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH);
					return null;
				}

				@Override
				protected void onPreExecute() {
					beginBusy(R.string.talk_event_button_background_call_progress);
				}

				@Override
				protected void onPostExecute(Void result) {
					endBusy();
				}
			}.execute();
		}
	}
}
