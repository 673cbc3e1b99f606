/*
 * Base binding shared by the outgoing-message row states; each subclass calls super.bind first and
 * then fills its own content views. It resets the outgoing panel and fills or hides the sender
 * profile. It shows the time and a read or unread marker except for messages not yet sent, and
 * adds a retry button or sending indicator. The message seq carries its status: -1 for not sent,
 * -12345 for pending, and positive values for messages that went through.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.group_chat_unread_counter.GroupChatUnreadCounter;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirTopicDao;

class ToTalkRowState extends TalkRowState {

	public ToTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(final TalkRow talkRow, final AirMessage airMessage, boolean isDeleteMode) {
		super.bind(talkRow, airMessage, isDeleteMode);

		TalkRowUIHolder uiholder = talkRow.getUIHolder();
		
		// Resetting first keeps values from an earlier bind of this holder from leaking into the
		// row; subclasses rely on this clean state.
		uiholder.initializeToPanel();

		bindToProfilePanel(uiholder, airMessage);
		
		// Unsent messages hide the time and read marker; showRetryButtonIfNeeded then shows the
		// retry button for the same seq.
		if(airMessage.getSeq() == -1) { //	"Not Send Yet"
			uiholder.mToTalkAtPanel.setVisibility(View.GONE);
		} else {
			uiholder.mToTalkAtPanel.setVisibility(View.VISIBLE);
			showReadOrUnreadText(uiholder, airMessage);
		}

		showRetryButtonIfNeeded(uiholder, airMessage);
	}

	/**
	 * There are three paths. A pending message (when pending messages are enabled) shows the
	 * sending indicator and hides the counter. A group chat shows an unread count. A one-to-one
	 * chat shows a read or not-read label.
	 */
	protected void showReadOrUnreadText(TalkRowUIHolder uiholder, AirMessage airMessage) {
		uiholder.mToTalkAtField.setText(DateTimeUtils.convertToTime(airMessage.getSendAt()));

		if(WasManager.getInstance().getEnablePendingMessage() && airMessage.getSeq() == -12345) { // pending message
			uiholder.mToSendingIndicator.setVisibility(View.VISIBLE);
			uiholder.mToTalkUnreadCntField.setVisibility(View.INVISIBLE);
		} else {
			if(mTalkActivity.getState().isGroupTalk()){
				// When group unread counts are disabled, the counter's visibility is not touched
				// here.
				if(!mTalkActivity.getState().getGroupChatUnreadCountDisabled()){
					uiholder.mToTalkUnreadCntField.setVisibility(View.VISIBLE);
					int unreadCnt = GroupChatUnreadCounter.getInstance().getUnreadCnt(mTalkActivity.getState().getGid(), mTalkActivity.getState().getGpkKeyByList(), airMessage.getSenderPkKey(), airMessage.getPseq(), airMessage.getSeq());
					// The chat's default read count is subtracted from the raw count: 5 unread
					// with a default of 1 shows "4". Zero or less hides the field while keeping
					// its space (INVISIBLE).
					unreadCnt = unreadCnt - mTalkActivity.getState().getGroupChatDefaultReadCnt();
					if(unreadCnt > 0) {
						uiholder.mToTalkUnreadCntField.setVisibility(View.VISIBLE);
						uiholder.mToTalkUnreadCntField.setText(String.valueOf(unreadCnt));
					} else {
						uiholder.mToTalkUnreadCntField.setVisibility(View.INVISIBLE);
					}		
				}
			}else{
				/* set talkReaded for non-group talk */
				uiholder.mToTalkUnreadCntField.setVisibility(View.VISIBLE);

				String tmpTalkRead = null;

				// Only positive seqs and -45678 get a label; every other seq leaves tmpTalkRead
				// null, which clears the field.
				if(airMessage.getSeq() > 0 || airMessage.getSeq() == -45678L) {
					// Read receipts are skipped when the user has the ignore flag set. When no
					// user is found, a chat id starting with "PS_" is treated the same way.
					AirUser	airUser	=	mSharedMember.userManager.getMyPeople(airMessage.getGid()); 
					boolean isIgnoreRead = false;

					if(airUser != null) {
						isIgnoreRead = airUser.isIgnoreRead(); 
					} else {
						String gid = mTalkActivity.getState().getGid();
						if(gid != null && gid.startsWith("PS_")) {
							isIgnoreRead = true;
						}
					}

					if(!isIgnoreRead) {
						// A last-ack seq of 0 falls back to the message's stored send result.
						// Otherwise the seq is compared with the ack: with an ack of 120, seq 118
						// gives 3 (read) and seq 125 gives 2 (sent).
						long lastAckSeq = AirTopicDao.getLastAckSeq(mTalkActivity.getState().getGid());

						int sendResult;
						if(lastAckSeq==0) {
							sendResult = airMessage.getSendResult();
						} else {
							if(airMessage.getSeq() <= lastAckSeq) {
								sendResult = 3;
							} else {
								sendResult = 2;
							}
						}

						switch(sendResult) {
						case 2: // sent
							// The Korean locale uses the string resources; other locales show "1"
							// for unread and an empty label for read. Any other send result leaves
							// the label null.
							if(ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "ko")) {
								tmpTalkRead = mTalkActivity.getResources().getString(R.string.chat_not_yet_read);
							} else {
								tmpTalkRead = "1";
							}
							break;
						case 3: // read
							if(ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "ko")) {
								tmpTalkRead = mTalkActivity.getResources().getString(R.string.chat_has_been_read);
							} else {
								tmpTalkRead = "";
							}
							break;
						default:
							break;
						}						
					}
				}
				uiholder.mToTalkUnreadCntField.setText(tmpTalkRead);
			}
		}
	}
	
	/**
	 * Seq -1 shows the retry button; otherwise the sending indicator is shown only when the
	 * message's flag asks for it.
	 */
	private void showRetryButtonIfNeeded(TalkRowUIHolder uiholder, AirMessage airMessage) {
		if(airMessage.getSeq() == -1) {
			uiholder.mToRetryButton.setVisibility(View.VISIBLE);
		} else {
			if(airMessage.getShowSendingIndicator()) { // in sending state
				uiholder.mToSendingIndicator.setVisibility(View.VISIBLE);
			}
		} 
	}

	private void bindToProfilePanel(TalkRowUIHolder uiholder, AirMessage airMessage) {
		// The profile panel appears only in group chats with the lab preference enabled; in every
		// other case it is hidden.
		if(!mTalkActivity.getState().isGroupTalk() || !mSharedMember.preferenceManager.getLabBlueAndWhiteEnabled()) {
			uiholder.hideToProfilePanel();
		} else {
			uiholder.initializeToProfilePanel();

			// For the user's own messages, name and photo come from preferences, and a photo count
			// above 1 picks the multi-photo frame.
			if(airMessage.getSenderPkKey().equals(mSharedMember.preferenceManager.getPkKey())) {
				uiholder.mToProfileUserNameField.setText(mSharedMember.preferenceManager.getName());

				AirProfileImageLoader.getInstance().setPhotoField(
						uiholder.mToProfilePhotoField, uiholder.mToProfilePhotoFieldBG,
						mSharedMember.preferenceManager.getPkKey(),
						AirProfileImageLoader.FLAG_PKKEY);
				if(mSharedMember.preferenceManager.getProfilePhotoCount() > 1) {
					uiholder.mToProfileFrame.setBackgroundResource(R.drawable.talk_img_photo_multi);
				} else {
					uiholder.mToProfileFrame.setBackgroundResource(R.drawable.talk_img_photo);
				}
			} else {
				AirUser user = mSharedMember.userManager.getMyPeople(airMessage.getSenderPkKey());
				if(user != null) {
					uiholder.mToProfileUserNameField.setText(user.getName());
					
					AirProfileImageLoader.getInstance().setPhotoField(uiholder.mToProfilePhotoField, uiholder.mToProfilePhotoFieldBG, user, AirProfileImageLoader.FLAG_USER);
					if(user.getPhotoCount() > 1) {
						uiholder.mToProfileFrame.setBackgroundResource(R.drawable.talk_img_photo_multi);
					} else {
						uiholder.mToProfileFrame.setBackgroundResource(R.drawable.talk_img_photo);
					}
				} else {
					// For senders who are not in the friend list, a special-number record supplies
					// name and photo. A sender with no record triggers a recipients-info query and
					// shows the unknown-user name and default icon. Both cases use the
					// single-photo frame.
					AirSpecialNumber specialNumber = mSharedMember.specialNumberDao.selectByPkKey(airMessage.getSenderPkKey());
					if(specialNumber != null) {
						uiholder.mToProfileUserNameField.setText(specialNumber.getTitle());
						AirProfileImageLoader.getInstance().setPhotoField(
								uiholder.mToProfilePhotoField, uiholder.mToProfilePhotoFieldBG,
								specialNumber,
								AirProfileImageLoader.FLAG_SPECIAL_NUMBER);
					} else {
						TalkRecipientsInfoQueryManager.getInstance().query(airMessage.getSenderPkKey());
						uiholder.mToProfileUserNameField.setText(mTalkActivity.getResources().getString(R.string.unknown_user));
						uiholder.mToProfilePhotoField.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
					}
					uiholder.mToProfileFrame.setBackgroundResource(R.drawable.talk_img_photo);
				}				
			}
		}
	}
}
