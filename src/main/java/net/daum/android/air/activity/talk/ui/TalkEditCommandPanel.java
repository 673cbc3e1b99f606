/*
 * Shows the bottom command panel of a talk room in delete mode and drives the chained popup flows
 * for deleting messages and e-mailing message backups. Button clicks and the static backup helper
 * open popup activities with numbered request codes, and onActivityResult picks up each answer and
 * opens the next popup or starts a background task. The host must call applyState before any click
 * and must forward activity results here, because every handler reads mTalkState. Deletion runs in
 * DeleteAllCheckedItemsTask, which asks the server first and touches the local database only after
 * that call returns. Static helpers find or remove "backup_" files in the app cache directory.
 */
package net.daum.android.air.activity.talk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.AirLog;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public final class TalkEditCommandPanel extends FrameLayout {
	private static final String TAG = TalkEditCommandPanel.class.getSimpleName();
	private static final boolean TR_LOG = false;

	/**
	 * Menu item ids handed to CustomContextMenu at request 801; the chosen one comes back as
	 * "context_menu_selected_id" and is matched in onActivityResult.
	 */
	public static final int MESSAGE_BACKUP_POPUP_TEXTONLY = 1;
	public static final int MESSAGE_BACKUP_POPUP_TEXTANDMEDIA = 2;

	private TalkState mTalkState;
	private TextView mDeleteAllButton;
	private TextView mDeleteButton;
	/**
	 * Kept as one instance so that repeated taps can show or cancel the same toast instead of
	 * stacking new ones.
	 */
	private Toast mThereIsNoSelectedTalkToast;

	/**
	 * Tag passed to AirLog.printFilterLog so backup log lines can be filtered together.
	 */
	private static final String FILTER = "mypeople";

	/**
	 * Order matters: the layout must be inflated before initialize looks up its buttons, and the
	 * buttons must exist before wireUpControls sets their listeners.
	 */
	public TalkEditCommandPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
		initialize();
		wireUpControls();
	}

	private void inflate(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.bottom_command_2, this);
	}

	private void initialize() {
		mThereIsNoSelectedTalkToast = AirToastManager.getToastMessageCustom(R.string.error_toast_there_is_no_selected_talk, Toast.LENGTH_SHORT);

		AirCustomThemeManager airCustomThemeManager = AirCustomThemeManager.getInstance();
		// The layout's okButton is reused as the red delete-all button and its cancelButton as the
		// gray delete-checked button, with the labels replaced below.
		mDeleteAllButton = airCustomThemeManager.findViewByIdWithTextColorState(this,
				R.id.okButton, R.drawable.theme_common_red_button_font_color,
				R.drawable.theme_common_red_button_bg);
		mDeleteAllButton.setText(R.string.setting_talkroom_delete_all_message_btn);
		mDeleteButton = airCustomThemeManager.findViewByIdWithTextColorState(this,
				R.id.cancelButton, R.drawable.theme_common_gray_button_font_color,
				R.drawable.theme_common_gray_button_bg);
		mDeleteButton.setText(R.string.setting_talkroom_delete_checked_message_btn);
	}

	private void wireUpControls() {
		mDeleteAllButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionStatManager.getInstance().increaseActionCnt(12047);

				// Delete-all only asks for confirmation here; the popup's answer returns under
				// request 806, and onActivityResult then runs the deletion with isSelectAllMessage
				// true.
				Intent intent = new Intent(mTalkState.getTalkActivity(), MessagePopup.class);
				intent.putExtra("message_popup_title", getResources().getString(R.string.setting_talkroom_delete_all_message_btn));
				intent.putExtra("message_popup_message", getResources().getString(R.string.setting_talkroom_delete_all_confirm_body));
				intent.putExtra("message_popup_buttontype", 3);
				mTalkState.getTalkActivity().startActivityForResult(intent, 806);
			}
		});


		mDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionStatManager.getInstance().increaseActionCnt(12048);
				// false limits the deletion to the checked messages, so at least one must be
				// checked.
				performDeleteButtonClickAction(false);
			}
		});
	}

	public void toggleDeleteMode(boolean edit) {
		if (edit) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Must run before any click or forwarded result, since those paths dereference mTalkState
	 * without a null check.
	 */
	public void applyState(TalkState talkState) {
		mTalkState = talkState;
	}

	/**
	 * Does nothing unless the adapter is in delete mode. Delete-all skips the checked-count test;
	 * delete-checked starts the task only when one or more items are checked.
	 */
	private void performDeleteButtonClickAction(boolean isSelectAllMessage) {
		TalkAdapter talkAdapter = mTalkState.getTalkActivity().getUI().getAdapter();
		if (talkAdapter.isDeleteMode()) {
			if (isSelectAllMessage) {
				// "전체 삭제" 시, Delete All Messages Related to Current Talk Room
				new DeleteAllCheckedItemsTask(isSelectAllMessage).execute();
			} else {

				// "선택 삭제" 시, Delete All Checked Messages
				final int totalCheckedItemsCount = talkAdapter.getCheckedAllItemsCount();
				if (totalCheckedItemsCount > 0) {
					new DeleteAllCheckedItemsTask(isSelectAllMessage).execute();
				} else {
					// No checked talk item: toggle the notice toast
					if (mThereIsNoSelectedTalkToast != null) {
						// A second tap while the toast is visible hides it, so taps alternate
						// between show and cancel.
						if (mThereIsNoSelectedTalkToast.getView().isShown()) {
							mThereIsNoSelectedTalkToast.cancel();
						} else { // if toast is not shown
							mThereIsNoSelectedTalkToast.show();
						}
					}
				}
			}
		}
	}
	/**
	 * Static so another screen can start a backup with its own activity and toast; a null
	 * talkState does nothing. When checkOldDataIncluded is true the user first picks text-only or
	 * text-and-media (request 801); otherwise the send task starts at once for all messages, or
	 * for the checked ones if any exist.
	 */
	public static void performEmailBackup(IBaseActivity baseActivity, TalkState talkState, Toast thereIsNoSelectedMessageToast, final boolean isSelectAllMessage, final boolean isToggleAfterSending) {
		if (talkState != null) {
			Context context = talkState.getTalkActivity();
			TalkAdapter talkAdapter = talkState.getTalkActivity().getUI().getAdapter();
			Activity activity = baseActivity.getActivityContext();
			AirLog.printFilterLog(FILTER, "BACKUP", "checkOldDataIncluded : " + talkState.getTalkActivity().getUI().checkOldDataIncluded(isSelectAllMessage));
			if (talkState.getTalkActivity().getUI().checkOldDataIncluded(isSelectAllMessage)) {

				Intent emailBackupIntent = new Intent();
				emailBackupIntent.setClass(activity, CustomContextMenu.class);
				emailBackupIntent.putExtra("context_menu_title", context.getString(R.string.title_message_backup_select));
				int[] menuItemId = {MESSAGE_BACKUP_POPUP_TEXTONLY, MESSAGE_BACKUP_POPUP_TEXTANDMEDIA};
				emailBackupIntent.putExtra("context_menu_item_id", menuItemId);
				emailBackupIntent.putExtra("context_menu_item_title", context.getResources().getStringArray(R.array.dialog_actions_message_backup));
				// The all-or-checked choice rides along as "flag" so it comes back with the popup
				// result and survives each later round trip.
				emailBackupIntent.putExtra("flag", isSelectAllMessage);
				// Started on the activity taken from baseActivity, so that activity must route the
				// 801 result to this panel's onActivityResult.
				activity.startActivityForResult(emailBackupIntent, 801);

			} else {
				// "전체 메일백업" 시 Send E-mail all
				if (isSelectAllMessage) {
					new SendEmailAllCheckedItemsTask(
							baseActivity,
							talkState, isSelectAllMessage, isToggleAfterSending).execute();
				} else {
					// "선택 메일백업" 시, Send E-mail if Checked exists
					final int totalCheckedItemsCount = talkAdapter.getCheckedAllItemsCount();
					if (totalCheckedItemsCount > 0) {
						new SendEmailAllCheckedItemsTask(
								baseActivity,
								talkState, isSelectAllMessage, isToggleAfterSending).execute();
					} else {
						// No checked talk item: toggle the notice toast
						if (thereIsNoSelectedMessageToast != null) {
							if (thereIsNoSelectedMessageToast.getView().isShown()) {
								thereIsNoSelectedMessageToast.cancel();
							} else { // if toast is not shown
								thereIsNoSelectedMessageToast.show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The user's answer returns as request 804, which starts SendEmailByMailClientTask with the
	 * same flag.
	 */
	private void showMailBackupSizeLimitPopup(boolean isSelectAllMessage) {
		Intent messageBackupSizeLimitPopupIntent = new Intent(mTalkState.getTalkActivity(), MessagePopup.class);
		messageBackupSizeLimitPopupIntent.putExtra("message_popup_title", getResources().getString(R.string.error_title_noti));
		messageBackupSizeLimitPopupIntent.putExtra("message_popup_message", getResources().getString(R.string.message_backup_size_limit_noti));
		messageBackupSizeLimitPopupIntent.putExtra("message_popup_buttontype", 0);
		messageBackupSizeLimitPopupIntent.putExtra("flag", isSelectAllMessage);
		mTalkState.getTalkActivity().startActivityForResult(messageBackupSizeLimitPopupIntent, 804);
	}

	/**
	 * A null data Intent ends the flow silently; resultCode is not read, so any returned Intent
	 * moves the flow on.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (data != null) {
			switch (requestCode) {

				case 801:
					// A missing id defaults to 0, which matches neither menu item, so nothing
					// happens.
					int selectedId = data.getIntExtra("context_menu_selected_id", 0);
					boolean isSelectAllMessage = data.getBooleanExtra("flag", false);

					switch(selectedId) {
					// Text-only leads to the size-limit notice (804) and then to the mail-client
					// task.
					case MESSAGE_BACKUP_POPUP_TEXTONLY:
						AirLog.printFilterLog(FILTER, "BACKUP", "MESSAGE_BACKUP_POPUP_TEXTONLY");
						showMailBackupSizeLimitPopup(isSelectAllMessage);
						break;
					// Text and media asks for confirmation first (802); its answer starts
					// SendEmailAllCheckedItemsTask with isToggleAfterSending false.
					case MESSAGE_BACKUP_POPUP_TEXTANDMEDIA:
						AirLog.printFilterLog(FILTER, "BACKUP", "MESSAGE_BACKUP_POPUP_TEXTANDMEDIA");

						Intent messageBackupPopupIntent = new Intent(mTalkState.getTalkActivity(), MessagePopup.class);
						messageBackupPopupIntent.putExtra("message_popup_title", getResources().getString(R.string.message_backup_text_media_message_confirm_title));
						messageBackupPopupIntent.putExtra("message_popup_message", getResources().getString(R.string.message_backup_text_media_message_confirm_body));
						messageBackupPopupIntent.putExtra("message_popup_buttontype", 3);
						messageBackupPopupIntent.putExtra("flag", isSelectAllMessage);
						mTalkState.getTalkActivity().startActivityForResult(messageBackupPopupIntent, 802);
						break;
					}
					break;
				case 802:
					isSelectAllMessage = data.getBooleanExtra("flag", false);
					new SendEmailAllCheckedItemsTask(
							mTalkState.getTalkActivity(),
							mTalkState, isSelectAllMessage, false).execute();
					break;

				// Request 803 also leads to the size-limit notice, carrying its flag forward.
				case 803:
					isSelectAllMessage = data.getBooleanExtra("flag", false);
					showMailBackupSizeLimitPopup(isSelectAllMessage);
					break;

				case 804:
					isSelectAllMessage = data.getBooleanExtra("flag", false);
					new SendEmailByMailClientTask(
							mTalkState.getTalkActivity(),
							mTalkState, isSelectAllMessage,false).execute();
					break;
				// Confirmation of the delete-all popup opened by the red button; no flag is read
				// because the choice is always delete-all.
				case 806:
					performDeleteButtonClickAction(true);
					break;
			}
		}
	}

	/**
	 * Removes only regular files directly inside the cache directory whose names start with
	 * "backup_"; subdirectories are not entered and the result of delete is not checked. A missing
	 * directory or a null listing leaves everything as is.
	 */
	public static void clearAllMessageBackupFile(final Context context) {
		final File cacheDir = context.getCacheDir();
		if( null != cacheDir && cacheDir.isDirectory() ) {
			final File[] files = cacheDir.listFiles();
			if ( null != files && 0 != files.length ) {
				for (final File file : files) {
					if ( file.isFile() ) {
						final String fileName = file.getName();
						if ( fileName.startsWith("backup_") ) {
							file.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * Same scan as clearAllMessageBackupFile, but it stops at the first matching file and returns
	 * true; an empty or unreadable cache directory gives false.
	 */
	public static boolean isMessageBackupFileExist(final Context context) {
		final File cacheDir = context.getCacheDir();
		if( null != cacheDir && cacheDir.isDirectory() ) {
			final File[] files = cacheDir.listFiles();
			if ( null != files && 0 != files.length ) {
				for (final File file : files) {
					if ( file.isFile() ) {
						final String fileName = file.getName();
						if ( fileName.startsWith("backup_") ) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * doInBackground returns 0 for success, 1 for a failed server call, 2 when external storage is
	 * unusable, and 11 when the exception reports a server-handled error code.
	 */
	private class DeleteAllCheckedItemsTask extends AsyncTask<Void, Void, Integer> {
		private TalkAdapter mAdapter;
		private boolean isSelectAllMessage;

		public DeleteAllCheckedItemsTask(boolean isSelectAllMessage) {
			this.isSelectAllMessage = isSelectAllMessage;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the busy indicator appears and the adapter is read before
			// background work starts; onPostExecute ends the busy state.
			mTalkState.getTalkActivity().beginBusy(R.string.alert_deleting_messages);
			mAdapter = mTalkState.getTalkActivity().getUI().getAdapter();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Checked before any server or local change, so result 2 means nothing was deleted.
			if(!ValidationUtils.canUseSdcard()) {
				return 2;
			}

			/* 전체 삭제 */
			if (isSelectAllMessage) {
				/* 서버 전체 삭제 */
				try {
					// The server is asked first; if it throws, the method returns before local
					// rows are touched, so the local copy is not emptied while the server still
					// holds the messages.
					MessageDao.deleteMessagesByGid(mTalkState.getSharedMembers().preferenceManager.getCookie(), mTalkState.getGid(), false);
				} catch(AirHttpException ex) {
					return ex.isServerHandledWasErrorCode() ? 11 : 1;
				}

				/* 로컬 전체 삭제 */
				AirMessageDao messageDao = mTalkState.getSharedMembers().messageDao;
				messageDao.deleteByGid(mTalkState.getGid());
				// 전체 삭제 기능 수행 시, pending queue에서 해당 gid와 관계된 메시지들 모두 제거
				mTalkState.getSharedMembers().wasManager.removeMessagesInPendingQueueByGid(mTalkState.getGid());
				/* 선택 삭제 */
			} else {
				/* sequence로 삭제 */
				Map<Long, Boolean> allCheckedSequenceMap = mAdapter.getAllCheckedSequenceMap();
				if (allCheckedSequenceMap != null && allCheckedSequenceMap.size() > 0) {
					// The size check above guarantees at least one key, so toArray returns an
					// array exactly as long as the map; with keys 5 and 9 it returns a two-element
					// array.
					Long[] keySet = allCheckedSequenceMap.keySet().toArray(new Long[1]);
					if (keySet != null && keySet.length > 0) {
						// For keys 5, 9 and 12 this gives "5,9,12", the form sent to the server.
						String sequenceList = buildSequenceList(keySet);
						if (!ValidationUtils.isEmpty(sequenceList)) {

							/* 서버 삭제 */
							try {
								MessageDao.deleteMessages(mTalkState.getSharedMembers().preferenceManager.getCookie(), sequenceList);
							} catch(AirHttpException ex) {
								return ex.isServerHandledWasErrorCode() ? 11 : 1;
							}

							/* 로컬 삭제 */
							AirMessageDao messageDao = mTalkState.getSharedMembers().messageDao;
							// Local removals run in one transaction; each sequence is first looked
							// up in the current room and skipped when no row is found.
							SQLiteDatabase db = messageDao.beginTransaction();
							for (long seq : keySet) {
								AirMessage message = messageDao.selectBySeq(mTalkState.getGid(), seq);
								if (message != null) {
									messageDao.deleteBySeq(message.getGid(), seq);
								}
							}
							messageDao.endTransaction(db);
						}
					}
				}
				/* client sequence로 삭제 */
				Map<Long, Boolean> allCheckedClientSequenceMap = mAdapter.getAllCheckedClientSequenceMap();
				if (allCheckedClientSequenceMap != null && allCheckedClientSequenceMap.size() > 0) {
					Long[] clientSequenceList = allCheckedClientSequenceMap.keySet().toArray(new Long[1]);
					if (clientSequenceList != null && clientSequenceList.length > 0) {
						AirMessageDao messageDao = mTalkState.getSharedMembers().messageDao;
						SQLiteDatabase db = messageDao.beginTransaction();
						for (long clientSequence : clientSequenceList) {
							AirMessage message = messageDao.selectByClientSeq(mTalkState.getGid(), clientSequence);
							if (message != null) {
								messageDao.deleteByClientSeq(message.getGid(), clientSequence);
								mTalkState.getSharedMembers().wasManager.removeMessageInPendingQueue(message);
							}
						}
						messageDao.endTransaction(db);
					}
				}
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mTalkState.getTalkActivity().endBusy();
			// Only results 0, 1 and 2 have a branch here.
			switch (result) {
			case 0:
				// The room's message cache is dropped before the reload so the list is read again
				// from the database, then delete mode is left.
				AirMessageDao.getInstance().removeMessageCache(mTalkState.getGid());
				mTalkState.getTalkActivity().getUI().reloadTalkListView(null, true);
				mTalkState.getTalkActivity().toggleDeleteMode();
				break;
			case 1:
				// On failure the panel stays visible so the user can retry the deletion.
				toggleDeleteMode(true);
				mTalkState.getTalkActivity().showMessage(R.string.error_title_network, R.string.error_message_network);
				break;
			case 2:
				toggleDeleteMode(true);
				mTalkState.getTalkActivity().showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
				break;
			}
		}

		/**
		 * Joins the keys with commas and no trailing comma: index counts the current position and
		 * a comma follows only while it is below length, so with 3 keys commas come after the
		 * first and second.
		 */
		private String buildSequenceList(Long[] keySet) {
			StringBuilder sb = new StringBuilder();
			int length = keySet.length;
			int index = 0;
			for (long seq : keySet) {
				++index;
				sb.append(seq);
				if (index < length) {
					sb.append(",");
				}
			}
			return sb.toString();
		}
	}
}
