/*
 * Binds a widget message as an incoming text bubble with a reply button, and handles taps on that
 * button. The sender is parsed out of the message content. For attach type 11 a background task
 * looks up that number's user key and, on success, opens a chat with that user and finishes the
 * current activity. For attach type 12 the sender is answered by e-mail or SMS through a send-to
 * intent. A busy dialog covers the lookup and can be dismissed with Back, after which the lookup
 * result is ignored.
 */
package net.daum.android.air.activity.talk.row;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

/**
 * 채팅 대화에서 위젯 row 상태 입니다.
 *
 */
class WidgetTalkRowState extends TalkRowState {
	/**
	 * Runs a user-key lookup for one phone number in the background. isCancel is set by the
	 * dialog's key listener and tells onPostExecute to drop the outcome.
	 */
	private final class InvokeTalkActivityTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog mProgressDialog;
		private String mResultUserKey;
		private boolean isCancel = false;
		private final String mPn;

		public InvokeTalkActivityTask(String pn) {
			mPn = pn;
		}

		@Override
		protected void onPreExecute() {
			// Back is consumed on both key down and key up so the dialog does not handle it
			// itself. Only the up event cancels the dialog and sets isCancel, and the background
			// lookup keeps running.
			mProgressDialog = mTalkActivity.beginBusy(R.string.talk_row_widget_prepare_chat, new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							// Any exception from cancelling the dialog is swallowed so that
							// isCancel is still set.
							try {
								mProgressDialog.cancel();
							} catch (Exception e) {
							}
							isCancel = true;
						}
						return true;
					}
					return false;
				}
			});
		}

		@Override
		protected Integer doInBackground(Void... params) {
			final String daumId = AirPreferenceManager.getInstance().getDaumId();
			final String ownerPn = AirPreferenceManager.getInstance().getPn();
			// 0: success, 1: network error, 7: not a MyPeople user, 11: server handled error
			int result = 0;
			try {
				mResultUserKey = UserDao.getUserKey(daumId, ownerPn, mPn);
				// An empty key and a key rejected by isNotMyPeopleUser both give code 7, which
				// leads to the unknown-user message.
				if (ValidationUtils.isEmpty(mResultUserKey) || ValidationUtils.isNotMyPeopleUser(mResultUserKey)) {
					result = 7;
				} else {
					result = 0;
				}
			} catch (AirHttpException e) {
				// Only AirHttpException is caught; server-handled errors show no message below,
				// and every other HTTP failure is reported as a network error.
				if (e.isServerHandledWasErrorCode()) {
					result = 11;
				} else {
					result = 1;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// After a Back cancel, endBusy is skipped as well, since the dialog is already gone.
			if (!isCancel) {
				mTalkActivity.endBusy();
				switch (result) {
				case 0: {
					// Passes the same key as both arguments, then finishes this activity so the
					// new chat takes its place.
					TalkActivity.invokeActivityWithSoftInput(mTalkActivity, mResultUserKey, mResultUserKey);
					mTalkActivity.finish(); 
					break;
				}
				case 11: {
					break;
				}
				case 7: {
					mTalkActivity.showMessage(R.string.app_name, R.string.talk_row_widget_unknown_user_info);
					break;
				}
				case 1: {
					mTalkActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
					break;
				}
				}
			}
		}
	}

	public WidgetTalkRowState(final TalkActivity talkActivity) {
		super(talkActivity);
	}
	
	@Override
	public void bind(final TalkRow talkRow, final AirMessage message, final boolean isDeleteMode) {
		super.bind(talkRow, message, isDeleteMode);
		final TalkRowUIHolder uiHolder = talkRow.getUIHolder();
		uiHolder.initializeFromPanel();
		uiHolder.mFromTextContentField.setVisibility(View.VISIBLE);
		uiHolder.mFromTextContentField.setText(message.getContent()); 
		uiHolder.mWidgetReplyButton.setVisibility(View.VISIBLE);
		uiHolder.mFromTalkAtPanel.setVisibility(View.GONE);
	}

	@Override
	public void performWidgetReplyButtonClickAction(AirMessage message) {
		final Intent intent = new Intent();
		// If no sender can be parsed from the content, the tap does nothing, and attach types
		// other than 11 and 12 are ignored too.
		final String fromPart = ValidationUtils.getFromPartOfWidgetContent(message.getContent());
		if (!ValidationUtils.isEmpty(fromPart)) {
			switch(message.getAttachType()) {
			case 11: { 
				new InvokeTalkActivityTask(fromPart).execute();
				break;
			}
			case 12: {
				// widget sender type: 1 = e-mail, 0 = phone, -1 = unacceptable
				switch (ValidationUtils.getWidgetFromType(fromPart)) {
				case 1:
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("mailto:" + fromPart));
					mTalkActivity.startActivity(intent);
					// After handing off to the mail app, marks this activity's intent with the
					// launch manager's ignore key. The SMS branch does the same.
					AirLaunchManager.getInstance().setIgnoreKey(mTalkActivity.getIntent());
					break;
				case 0: 
					intent.setAction(Intent.ACTION_SENDTO);
					// Dashes are stripped before the sms: URI is built, e.g. 02-123-4567 becomes
					// sms:021234567.
					intent.setData(Uri.parse("sms:" + fromPart.replace("-", "")));
					mTalkActivity.startActivity(intent);
					AirLaunchManager.getInstance().setIgnoreKey(mTalkActivity.getIntent());
					break;
				case -1: 
					AirToastManager.showToastMessageCustom(R.string.error_toast_unacceptable_contact, Toast.LENGTH_LONG);
					break;
				default:
					break;
				}
				break;
			}
			}
		}
	}
}
