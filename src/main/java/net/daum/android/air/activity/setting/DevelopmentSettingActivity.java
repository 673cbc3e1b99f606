/*
 * Builds the developer-only settings screen as a list of inner SettingsItem subclasses, each
 * overriding display hooks and onItemClick. buildItems() creates them in display order. Most items
 * read or toggle values in the shared mPreferenceManager, launch CustomListPreference or
 * CustomListAddPreference with a numeric "list_preference_type" extra, or call a manager singleton
 * directly. Summaries are recomputed from preferences whenever the adapter redraws, so items that
 * change state call mSettingsAdapter.notifyDataSetChanged() afterwards. Labels come mostly from
 * AirVoipDevelopmentSetting string fields, and a few come from resources.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.daum.android.air.R;
import net.daum.android.air.activity.register.InviteFriendActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirReleaseManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.push.aom.AOMManager;
import net.daum.android.air.push.gcm.GCMManager;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipCallParameter;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

public class DevelopmentSettingActivity extends BaseSettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView() {
		super.initView();
		// The header text comes from the same development-strings singleton as the item labels,
		// not from a resource id.
		setHeaderTitle(AirVoipDevelopmentSetting.getInstance().DEV_STRING_DEVELOPMENT_MENU, 1);
	}

	@Override
	protected ArrayList<SettingsItem> buildItems() {
		ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
		array.add(new WasServerSettingSettingsItem());
		array.add(new PendingMsgUsingSettingsItem());
		array.add(new GCSettingsItem());
		array.add(new MemoryDumpSettingsItem());
		array.add(new CrashSettingsItem());
		array.add(new InviteSettingsItem());
		array.add(new LoginSettingsItem());
		array.add(new GetMessagesBySeqSettingsItem());
		array.add(new GetMessagesBySeq500SettingsItem());
		array.add(new GetMessagesBySeqAllSettingsItem());
		array.add(new DaumOnStartSettingsItem());
		array.add(new DaumOnStopSettingsItem());
		array.add(new DaumOnSettingsItem());
		array.add(new GCMRegistSettingsItem());
		array.add(new GCMUnRegistSettingsItem());
		array.add(new AOMRegistSettingsItem());
		array.add(new AOMUnRegistSettingsItem());
		array.add(new AOMServiceAvailabilitySettingsItem());
		array.add(new AOMStatusOfServiceSettingsItem());
		array.add(new AOMStatusOfMyPushSettingsItem());

		array.add(new Voip20ServerSettingSettingsItem());
		array.add(new Voip20P2pSettingsItem());
		array.add(new Voip20EchoSettingsItem());
		array.add(new Voip20NoiseSettingsItem());
		array.add(new Voip20HDVoiceSettingItem());
		array.add(new Voip20VideoSettingItem());

		array.add(new DatabaseBackupSettingsItem());
		array.add(new DatabaseRestoreSettingsItem());
		array.add(new DatabaseDeleteSettingsItem());

		array.add(new GroupTalkRoomRollbackSettingsItem());

		array.add(new CustomThemeSettingsItem());
		array.add(new CustomThemeResetSettingsItem());
		array.add(new CustomFontSettingItem());
		array.add(new GlobalSettingsItem());

		return array;
	}

	/**
	 * Checkbox item that switches the app between two country codes and so toggles the domestic
	 * feature set.
	 */
	private class GlobalSettingsItem extends SettingsItem {
		public GlobalSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_GLOBAL_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_GLOBAL_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_GLOBAL_SUMMARY);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		/**
		 * The box shows checked when domestic functions are off, so it reflects the locale
		 * manager's current state rather than a stored flag of its own.
		 */
		@Override
		public boolean isChecked() {
			return !AirLocaleManager.getInstance().isDomesticFunctionEnabled();
		}

		@Override
		public void onItemClick() {
			// The branch is chosen by the state before the click: checked stores "+82", unchecked
			// stores "+62". The locale manager is then refreshed from the stored code, so
			// isChecked() flips on the next redraw.
			if (isChecked()) {
				mPreferenceManager.setCountryCode("+82");
			} else {
				mPreferenceManager.setCountryCode("+62");
			}
			AirLocaleManager.getInstance().updateCountryFunctionCode(mPreferenceManager.getCountryCode());
			// update UI
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Undoes the group talk room migration by blanking per-topic fields and clearing the migration
	 * flag.
	 */
	private class GroupTalkRoomRollbackSettingsItem extends SettingsItem {
		public GroupTalkRoomRollbackSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_GROUP_MESSAGE_MIGRATION_TITLE,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_GROUP_MESSAGE_MIGRATION_SUMMARY);
		}

		@Override
		public void onItemClick() {
			// The database work runs off the UI thread, and beginBusy/endBusy bracket it so the
			// screen shows a busy state until onPostExecute.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					beginBusy(AirVoipDevelopmentSetting.getInstance().DEV_STRING_GROUP_MESSAGE_MIGRATION_PROCESSING);
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Every topic row is loaded first. Title, thumbnail path and photo key are
					// then nulled and written back inside one transaction, so the updates share a
					// single begin/end pair.
					ArrayList<AirTopic> topics = AirTopicDao.getInstance().selectAll();
					SQLiteDatabase transactionDB = AirTopicDao.getInstance().beginTransaction();
					for (AirTopic topic : topics) {
						topic.setTitle(null);
						topic.setThumbnailLocalPath(null);
						topic.setPhotoKey(null);
						AirTopicDao.getInstance().update(topic);
					}
					AirTopicDao.getInstance().endTransaction(transactionDB);
					// The flag is reset to 0 after the transaction ends, even when the topic list
					// is empty and the loop does nothing.
					AirPreferenceManager.getInstance().setGroupTalkroomMigrationFlag(0);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					endBusy();
				}
			};
			task.execute();
		}
	}

	/**
	 * The delete, restore and backup items differ only in the list_preference_type they pass (32,
	 * 31, 30). CustomListPreference picks its behaviour from that value.
	 */
	private class DatabaseDeleteSettingsItem extends SettingsItem {
		public DatabaseDeleteSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_DELETE_ITEM, null);
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 32);
			startActivity(intent);
		}
	}

	private class DatabaseRestoreSettingsItem extends SettingsItem {
		public DatabaseRestoreSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_RESTORE_ITEM, null);
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 31);
			startActivity(intent);
		}
	}

	private class DatabaseBackupSettingsItem extends SettingsItem {
		public DatabaseBackupSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_DATABASE_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_DATABASE_BACKUP_ITEM);
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 30);
			startActivity(intent);
		}
	}

	/**
	 * The video call, HD voice, noise and echo items share one pattern: an arrow item whose
	 * summary is the label at the stored preference index, and a click that opens
	 * CustomListPreference with its own type (16, 15, 14, 13).
	 */
	private class Voip20VideoSettingItem extends SettingsItem {
		public Voip20VideoSettingItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_VIDEO_CALL_ITEM, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			// The stored value is used directly as an array index, so it must lie within the
			// bounds of getVoip20VideoCallList().
			int voip20VideoCallValue = mPreferenceManager.getVoip20VideoCall();
			String[] voip20VideoCallTitle = AirVoipDevelopmentSetting.getInstance().getVoip20VideoCallList();
			return voip20VideoCallTitle[voip20VideoCallValue];
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 16);
			startActivity(intent);
		}
	}

	private class Voip20HDVoiceSettingItem extends SettingsItem {
		public Voip20HDVoiceSettingItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_HD_VOICE_ITEM, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			int voip20HDVoiceValue = mPreferenceManager.getVoip20HDVoice();
			String[] voip20HDVoiceTitle = AirVoipDevelopmentSetting.getInstance().getVoip20HDVoiceList();
			return voip20HDVoiceTitle[voip20HDVoiceValue];
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 15);
			startActivity(intent);
		}
	}

	private class Voip20NoiseSettingsItem extends SettingsItem {
		public Voip20NoiseSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_NOISE_ITEM, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			// Index into the noise-cancel label list. This item passes type 14 on click.
			int voip20NoiseValue = mPreferenceManager.getVoip20Noise();
			String[] voip20NoiseTitle = AirVoipDevelopmentSetting.getInstance().getVoip20NoiseCancelList();
			return voip20NoiseTitle[voip20NoiseValue];
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 14);
			startActivity(intent);
		}
	}

	private class Voip20EchoSettingsItem extends SettingsItem {
		public Voip20EchoSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_ECHO_ITEM);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			// Index into the echo-cancel label list. This item passes type 13 on click.
			int voip20EchoValue = mPreferenceManager.getVoip20Echo();
			String[] voip20EchoTitle = AirVoipDevelopmentSetting.getInstance().getVoip20EchoCancelList();
			return voip20EchoTitle[voip20EchoValue];
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 13);
			startActivity(intent);
		}
	}

	/**
	 * Arrow item for the VoIP network type. Its summary adds the live P2P mode when the first
	 * option is selected.
	 */
	private class Voip20P2pSettingsItem extends SettingsItem {
		public Voip20P2pSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_P2P_ITEM);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			int voip20P2pValue = mPreferenceManager.getVoip20P2p();
			String[] voip20P2pTitle = AirVoipDevelopmentSetting.getInstance().getVoip20NetTypeList();
			String voip20P2pSummary = voip20P2pTitle[voip20P2pValue];

			// Only value 0 gets a suffix, built from AirVoipCallParameter.getP2pMode(): mode 1
			// appends the DIRECT string, mode 2 the SPEED string, and 0 or any other value the
			// TURN string. For example, value 0 with mode 2 yields label[0] + " - " + the SPEED
			// string.
			if (voip20P2pValue == 0) {
				voip20P2pSummary += " - ";
				switch (AirVoipCallParameter.getP2pMode()) {
					case 1:
						voip20P2pSummary += AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_P2P_TYPE_DIRECT;
						break;
					case 2:
						voip20P2pSummary += AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_P2P_TYPE_SPEED;
						break;
					case 0:
					default:
						voip20P2pSummary += AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_P2P_TYPE_TURN;
						break;
				}
			}

			return voip20P2pSummary;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListPreference.class);
			intent.putExtra("list_preference_type", 12);
			startActivity(intent);
		}
	}

	/**
	 * Arrow item for choosing the VoIP server. Its click opens CustomListAddPreference (type 10),
	 * which unlike the plain list screen is used for the entries that support custom values.
	 */
	private class Voip20ServerSettingSettingsItem extends SettingsItem {
		public Voip20ServerSettingSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_SERVER_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_VOIP_SERVER_ITEM, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			int voip20ServerValue = mPreferenceManager.getVoip20Server();
			String[] voip20ServerTitle = AirVoipDevelopmentSetting.getInstance().getServerList();
			String voip20ServerSummary;
			try {
				if (voip20ServerValue == 0) {
					voip20ServerSummary = voip20ServerTitle[voip20ServerValue];
					voip20ServerSummary += " - ";
					voip20ServerSummary += AirVoipCallManager.getCallerServerIp();
					voip20ServerSummary += " : ";
					voip20ServerSummary += AirVoipCallManager.getCallerServerPort();
					voip20ServerSummary += AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_RANDOM;
				} else if (voip20ServerValue > 1000) {
					// Custom entries are stored offset by 1000 and start at 1, so 1001 reads index
					// 0 and 1003 reads index 2.
					voip20ServerSummary = AirVoipDevelopmentSetting.getInstance().getServerCustomDomainList()[(voip20ServerValue - 1000) - 1];
					voip20ServerSummary += " - ";
					voip20ServerSummary += AirVoipDevelopmentSetting.getInstance().getServerCustomIpList()[(voip20ServerValue - 1000) - 1];
					voip20ServerSummary += " : ";
					voip20ServerSummary += AirVoipDevelopmentSetting.getInstance().getServerCustomPortList()[(voip20ServerValue - 1000) - 1];
				} else {
					voip20ServerSummary = voip20ServerTitle[voip20ServerValue];
					voip20ServerSummary += " - ";
					voip20ServerSummary += AirVoipDevelopmentSetting.getInstance().getServerIpList()[voip20ServerValue];
					voip20ServerSummary += " : ";
					// Built-in index 1 shows port 9001. Every other built-in index shows 39001.
					voip20ServerSummary += (voip20ServerValue == 1 ? 9001 : 39001);
				}
			} catch (IndexOutOfBoundsException e) {
				mPreferenceManager.setVoip20Server(0);
				voip20ServerSummary = voip20ServerTitle[0];
				voip20ServerSummary += " - ";
				voip20ServerSummary += AirVoipCallManager.getCallerServerIp();
				voip20ServerSummary += " : ";
				voip20ServerSummary += AirVoipCallManager.getCallerServerPort();
				voip20ServerSummary += AirVoipDevelopmentSetting.getInstance().DEV_STRING_VOIP_RANDOM;
			}

			return voip20ServerSummary;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListAddPreference.class);
			intent.putExtra("list_preference_type", 10);
			startActivity(intent);
		}
	}

	/**
	 * The three AOM status items only trigger checks on AOMManager. Any result is reported by that
	 * manager, not by this screen.
	 */
	private class AOMStatusOfMyPushSettingsItem extends SettingsItem {
		public AOMStatusOfMyPushSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_MY_PUSH_STATUS_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_MY_PUSH_STATUS_SUMMARY);
		}

		@Override
		public void onItemClick() {
			AOMManager.getInstance().checkStatusOfMyPush();
		}
	}

	private class AOMStatusOfServiceSettingsItem extends SettingsItem {
		public AOMStatusOfServiceSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_SERVICE_STATUS_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_SERVICE_STATUS_SUMMARY);
		}

		@Override
		public void onItemClick() {
			AOMManager.getInstance().checkStatusOfService();
		}
	}

	private class AOMServiceAvailabilitySettingsItem extends SettingsItem {
		public AOMServiceAvailabilitySettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_SERVICE_AVAILABILITY_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_SERVICE_AVAILABILITY_SUMMARY);
		}

		@Override
		public void onItemClick() {
			AOMManager.getInstance().checkServiceAvailability();
		}
	}

	private class AOMUnRegistSettingsItem extends SettingsItem {
		public AOMUnRegistSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_UNREGIST_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_UNREGIST_ITEM);
		}

		@Override
		public void onItemClick() {
			AOMManager.getInstance().unregister();
		}
	}

	/**
	 * Registers with AOM on click. Its header shows whether an AOM token is currently stored.
	 */
	private class AOMRegistSettingsItem extends SettingsItem {
		public AOMRegistSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_PUSH_AOM_REGIST_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_AOM_REGIST_ITEM);
		}

		@Override
		public CharSequence getHeaderTitle() {
			// Push counts as on whenever a token is present, even an empty string. Only null gives
			// the OFF string.
			String pushStatus = mPreferenceManager.getAOMToken() != null ? AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_ON
					: AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_OFF;
			// The combined header is passed through Html.fromHtml, so any markup in the base title
			// or the ON/OFF strings is rendered as styled text.
			return Html.fromHtml(super.getHeaderTitle() + pushStatus);
		}

		@Override
		public void onItemClick() {
			AOMManager.getInstance().register();
		}
	}

	private class GCMUnRegistSettingsItem extends SettingsItem {
		public GCMUnRegistSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_GCM_UNREGIST_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_GCM_UNREGIST_ITEM);
		}

		@Override
		public void onItemClick() {
			GCMManager.getInstance().unregister();
		}
	}

	private class GCMRegistSettingsItem extends SettingsItem {
		public GCMRegistSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_GCM_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_PUSH_GCM_REGIST_ITEM, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_GCM_REGIST_ITEM);
		}

		/**
		 * Same header scheme as the AOM item, except the on/off state depends on whether a GCM
		 * registration ID is stored.
		 */
		@Override
		public CharSequence getHeaderTitle() {
			String pushStatus = mPreferenceManager.getGCMRegistrationID() != null ? AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_ON
					: AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_OFF;
			return Html.fromHtml(super.getHeaderTitle() + pushStatus);
		}

		@Override
		public void onItemClick() {
			GCMManager.getInstance().register();
		}
	}

	/**
	 * Arrow item showing the current running mode, labelled from the R.array.daum_on_running_mode
	 * resource.
	 */
	private class DaumOnSettingsItem extends SettingsItem {

		public DaumOnSettingsItem() {
			super(DevelopmentSettingActivity.this.mContext, NO_RES_ID, R.string.lab_daumon_title, NO_RES_ID);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			int daumOnRunningMode = mPreferenceManager.getDaumOnRunningModeSKT();
			// The stored running mode is used as a direct index into the resource array, so it
			// must stay within that array's length.
			String[] daumOnRunningModeItemTitle = getResources().getStringArray(R.array.daum_on_running_mode);
			return daumOnRunningModeItemTitle[daumOnRunningMode];
		}

		@Override
		public void onItemClick() {
			// The mode picker (type 5) opens only when a non-empty AOM token exists. Otherwise a
			// failure dialog is shown and nothing is stored.
			if (!ValidationUtils.isEmpty(mPreferenceManager.getAOMToken())) {
				Intent intent = new Intent(mContext, CustomListPreference.class);
				intent.putExtra("list_preference_type", 5);
				startActivity(intent);
			} else {
				showMessage(R.string.lab_daumon_setting_failed_msg_title, R.string.lab_daumon_setting_failed_msg_summary);
			}
		}
	}

	private class DaumOnStopSettingsItem extends SettingsItem {
		public DaumOnStopSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_DAUMON_STOP_ITEM, null);
		}

		@Override
		public void onItemClick() {
			AirApplication.getInstance().stopDaumOnService();
		}
	}

	private class DaumOnStartSettingsItem extends SettingsItem {
		public DaumOnStartSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_PUSH_DAUMON_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_PUSH_DAUMON_START_ITEM, null);
		}

		@Override
		public void onItemClick() {
			// The action string passed is the one the application uses to start the service only
			// when it is not already running.
			AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
		}
	}

	/**
	 * The three fetch items call overloads of WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask
	 * with different arguments: (false, true), (false, 500) and (false).
	 */
	private class GetMessagesBySeqAllSettingsItem extends SettingsItem {
		public GetMessagesBySeqAllSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_ALL_ITEM, null);
		}

		@Override
		public void onItemClick() {
			WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false, true);
		}
	}

	private class GetMessagesBySeq500SettingsItem extends SettingsItem {
		public GetMessagesBySeq500SettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_500_ITEM, null);
		}

		@Override
		public void onItemClick() {
			WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false, 500);
		}
	}

	private class GetMessagesBySeqSettingsItem extends SettingsItem {
		public GetMessagesBySeqSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_ITEM, null);
		}

		@Override
		public void onItemClick() {
			WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false);
		}
	}

	private class LoginSettingsItem extends SettingsItem {
		public LoginSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_API_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_WAS_API_LOGIN_ITEM, null);
		}

		@Override
		public void onItemClick() {
			try {
				// Any exception from login() is shown as a short toast on this screen.
				AirAuthManager.getInstance().login();
			} catch (Exception e) {
				AirToastManager.showToastMessageCustom(String.valueOf(e), Toast.LENGTH_SHORT);
			}
		}
	}

	private class InviteSettingsItem extends SettingsItem {
		public InviteSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_INVITE_ITEM,
					null);
		}

		/**
		 * FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an InviteFriendActivity already in the task,
		 * closing the activities above it rather than stacking a second copy.
		 */
		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, InviteFriendActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private class CrashSettingsItem extends SettingsItem {
		public CrashSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_APP_CRASH_ITEM,
					AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_APP_CRASH_SUMMARY);
		}

		/**
		 * Integer division by zero throws ArithmeticException on the UI thread. Nothing here
		 * catches it, so the click ends the process and exercises crash handling.
		 */
		@Override
		public void onItemClick() {
			int divider = 0;
			int test = 4;
			int i = test / divider;
		}
	}

	private class MemoryDumpSettingsItem extends SettingsItem {
		public MemoryDumpSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_HEAP_DUMP_ITEM, null);
		}

		@Override
		public void onItemClick() {
			// The file name is a timestamp down to milliseconds in a fixed locale, so taps in
			// different milliseconds write separate .hdump files under the external root folder.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.KOREA);
			long currentTimeMilis = System.currentTimeMillis();
			String timestampForFile = sdf.format(new Date(currentTimeMilis));
			String filePath = C.Value.EXTERNAL_ROOT_FOLDER_PATH + timestampForFile + ".hdump";
			// The toast appears only after dumpHprofData returns. If writing the file throws
			// IOException, the click ends silently.
			try {
				android.os.Debug.dumpHprofData(filePath);
				AirToastManager.showToastMessageCustom(filePath + AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_HEAP_DUMP_TOAST_POSTFIX,
						Toast.LENGTH_SHORT);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Shows heap usage in the summary. A click runs System.gc() and then redraws so the numbers
	 * refresh.
	 */
	private class GCSettingsItem extends SettingsItem {
		public GCSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_TITLE, AirVoipDevelopmentSetting.getInstance().DEV_STRING_MEMORY_GC_ITEM, null);
		}

		@Override
		public CharSequence getSummary() {
			// All figures are in kilobytes. Dalvik usage is total minus free: with totalMemory
			// 8,388,608 and freeMemory 2,097,152 bytes, alloc is 6,291,456 / 1024 = 6144K, and the
			// total prints as 8192K because the division binds before the string concatenation.
			int nativeAlloc = (int) (android.os.Debug.getNativeHeapAllocatedSize() / 1024);
			int nativeTotal = (int) (android.os.Debug.getNativeHeapSize() / 1024);
			long freeMemory = Runtime.getRuntime().freeMemory();
			long dalvikTotal = Runtime.getRuntime().totalMemory();
			int dalvikAlloc = (int) ((dalvikTotal - freeMemory) / 1024);
			int limit = (int) (Runtime.getRuntime().maxMemory() / 1024);
			String heapLog = "native alloc\t: " + nativeAlloc + "K/" + nativeTotal + "K" + "\ndalvik alloc\t: " + dalvikAlloc + "K/" + dalvikTotal
					/ 1024 + "K" + "\nlimit\t\t\t: " + limit + "K";
			return heapLog;
		}

		@Override
		public void onItemClick() {
			System.gc();
			// The adapter is null-checked here, unlike in the other items' click handlers.
			if (mSettingsAdapter != null) {
				mSettingsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checkbox backed by debug flag 1 in the preferences. The label is a literal string instead of
	 * a development-strings field.
	 */
	private class PendingMsgUsingSettingsItem extends SettingsItem {
		public PendingMsgUsingSettingsItem() {
			super(null, "전송대기 메시지 사용");
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getDebugFlagValue(1);
		}

		@Override
		public void onItemClick() {
			// The flag is set to the opposite of its current value. WasManager is then told to
			// re-read it, so the toggle takes effect for later sends and not only in the checkbox.
			if (isChecked()) {
				mPreferenceManager.setDebugFlagValue(1, false);
			} else {
				mPreferenceManager.setDebugFlagValue(1, true);
			}
			WasManager.getInstance().setEnablePendingMessage();
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Arrow item for the WAS server. Its click opens CustomListAddPreference with type 20.
	 */
	private class WasServerSettingSettingsItem extends SettingsItem {
		public WasServerSettingSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_WAS_SERVER_TITLE, AirVoipDevelopmentSetting.getInstance()
					.DEV_STRING_WAS_SERVER_ITEM);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public CharSequence getSummary() {
			// Same selection scheme as the VoIP server. Value 0 shows the address from
			// AirReleaseManager, values above 1000 read the custom type and domain lists at value
			// - 1001, and the rest index the built-in type and domain lists.
			int wasServerValue = mPreferenceManager.getWasServer();
			String[] wasServerTitle = AirVoipDevelopmentSetting.getInstance().getWasServerTypeList();
			String[] wasServerAddress = AirVoipDevelopmentSetting.getInstance().getWasServerDomainList();
			String wasServerSummary;
			try {
				if (wasServerValue == 0) {
					wasServerSummary = wasServerTitle[wasServerValue];
					wasServerSummary += " - ";
					wasServerSummary += AirReleaseManager.getAirPnokeyoServer();
				} else if (wasServerValue > 1000) {
					wasServerSummary = AirVoipDevelopmentSetting.getInstance().getWasServerCustomTypeList()[(wasServerValue - 1000) - 1];
					wasServerSummary += " - ";
					wasServerSummary += AirVoipDevelopmentSetting.getInstance().getWasServerCustomDomainList()[(wasServerValue - 1000) - 1];
				} else {
					wasServerSummary = wasServerTitle[wasServerValue];
					wasServerSummary += " - ";
					wasServerSummary += wasServerAddress[wasServerValue];
				}
			} catch (IndexOutOfBoundsException e) {
				mPreferenceManager.setWasServer(0);
				wasServerValue = 0;
				wasServerSummary = wasServerTitle[wasServerValue];
				wasServerSummary += " - ";
				wasServerSummary += AirReleaseManager.getAirPnokeyoServer();
			}
			return wasServerSummary;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListAddPreference.class);
			intent.putExtra("list_preference_type", 20);
			startActivity(intent);
		}
	}

	private class CustomThemeResetSettingsItem extends SettingsItem {
		public CustomThemeResetSettingsItem() {
			super(null, AirVoipDevelopmentSetting.getInstance().DEV_STRING_THEME_TEST_RESET, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			// An empty string is stored as the custom theme before the restart, so the relaunched
			// app starts without the test theme selection.
			mPreferenceManager.setCustomTheme("");
			restartApplication();
		}
	}

	/**
	 * The font and theme pickers both open CustomListAddPreference and differ only by type, 52 for
	 * fonts and 51 for themes.
	 */
	private class CustomFontSettingItem extends SettingsItem {
		public CustomFontSettingItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_FONT_TEST, AirVoipDevelopmentSetting.getInstance().DEV_STRING_FONT_TEST_SELECT, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListAddPreference.class);
			intent.putExtra("list_preference_type", 52);
			startActivity(intent);
		}
	}

	private class CustomThemeSettingsItem extends SettingsItem {
		public CustomThemeSettingsItem() {
			super(AirVoipDevelopmentSetting.getInstance().DEV_STRING_THEME_TEST, AirVoipDevelopmentSetting.getInstance().DEV_STRING_THEME_TEST_SELECT, null);
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			Intent intent = new Intent(mContext, CustomListAddPreference.class);
			intent.putExtra("list_preference_type", 51);
			startActivity(intent);
		}
	}
}
