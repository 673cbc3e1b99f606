/*
 * Asks the server to back up a chat's messages and reports the outcome to the user. Busy state and
 * the adapter are set up in onPreExecute. doInBackground picks what to send: in select-all mode
 * everything from the chat's first stored sequence, otherwise the server sequences checked in the
 * adapter. It returns 0 for success, 1 for network or other errors, 5 when there is nothing to
 * send, and 11 when the server handled the error itself. onPostExecute shows a dialog for 0, 1 and
 * 5 only, so for 11 it only clears the busy state.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;
import java.util.Set;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class SendEmailAllCheckedItemsTask extends
		AsyncTask<Void, Void, Integer> {

	private IBaseActivity mProgressOwner;
	private Context mContext;
	private TalkState mTalkState;
	private TalkAdapter mAdapter;

	private boolean isSelectAllMessage;
	/**
	 * When true, delete mode is toggled after a successful backup, and only then.
	 */
	private boolean mToggleAfterSending;

	public SendEmailAllCheckedItemsTask(IBaseActivity progressOwner,
			TalkState talkState, boolean isSelectAll, boolean isToggleAfterSending) {
	
		super();
		mProgressOwner = progressOwner;
		if (talkState != null) {
			mContext = talkState.getTalkActivity();
		}
		mTalkState = talkState;
		isSelectAllMessage = isSelectAll;
		mToggleAfterSending = isToggleAfterSending;
	}

	@Override
	protected void onPreExecute() {
		if (mProgressOwner != null) {
			mProgressOwner
					.beginBusy(R.string.message_backup_sending_email);
		}

		if (mTalkState != null) {
			// The adapter is read only in the checked-items path of doInBackground.
			mAdapter = mTalkState.getTalkActivity().getUI().getAdapter();
		}
	}

	@Override
	protected Integer doInBackground(Void... digests) {
		if (mTalkState == null) {
			return 1;
		}

		// Get a sequence list to backup.
		String sequenceList = "";

		long firstSeq;
		if (isSelectAllMessage) {
			firstSeq = mTalkState.getSharedMembers().messageDao.getFirstMessageSeq(mTalkState.getGid());
            // A first sequence of zero or less means the chat has no stored messages. The group
            // name is sent only when the group is found, otherwise null.
            if (firstSeq <= 0) {
                return 5;
            } else {

                AirGroup group = mTalkState.getSharedMembers().groupManager.getGroup(mTalkState.getGpkKey());
                try {
                    MessageDao.backupMessagesByGid(mTalkState.getSharedMembers().preferenceManager.getCookie(),
                            mTalkState.getGid(), String.valueOf(firstSeq), buildTalkMemberList(),
                            group != null ? group.getName() : null);
                } catch (AirHttpException e) {
                    return e.isServerHandledWasErrorCode() ? 11 : 1;
                }
            }
        } else {

            // Only the server-sequence checks are sent; client-sequence checks are not consulted
            // here.
            Map<Long, Boolean> allCheckedSequenceMap = mAdapter
                    .getAllCheckedSequenceMap();

            if (allCheckedSequenceMap != null
                    && allCheckedSequenceMap.size() > 0) {
                Set<Long> seqSet = allCheckedSequenceMap.keySet();

                // The size check above guarantees a non-empty set, so toArray returns an array
                // sized to the set.
                Long[] sequenceArray = seqSet.toArray(new Long[1]);

                // Build a comma separated sequence list String.
                if (sequenceArray != null && sequenceArray.length > 0) {
                    sequenceList = buildSequenceList(sequenceArray);
                }

                if (!ValidationUtils.isEmpty(sequenceList)) {

                    try {
                        MessageDao.backupMessages(mTalkState.getSharedMembers().preferenceManager.getCookie(),
                                mTalkState.getGid(), sequenceList, buildTalkMemberList());
                    } catch (AirHttpException e) {
                        return e.isServerHandledWasErrorCode() ? 11 : 1;
                    }
                }
            } else {
                return 5;
            }
        }
		return 0;
	}

	/**
	 * Builds a "key:name" list joined by commas, for example "k1:n1,k2:n2". A group uses each
	 * member key; a member who is neither a contact nor the user gets the unknown-user string. A
	 * one-to-one chat uses its gid as the key and resolves the name from contacts, then special
	 * numbers, then the unknown-user string.
	 */
	private String buildTalkMemberList() {
		String talkMemberList;
		AirUserManager userManager = mTalkState.getSharedMembers().userManager;
		AirSpecialNumberDao specialNumberDao = mTalkState.getSharedMembers().specialNumberDao;

		if (mTalkState.isGroupTalk()) {
			String[] gpkKeys = mTalkState.getGpkKeyByList();
			StringBuilder sb = new StringBuilder();

			if (gpkKeys != null && gpkKeys.length > 0) {
				int counter = 0;

				// key:name,key:name
				for (String key : gpkKeys) {
					counter++;
					sb.append(key);
					sb.append(":");

					AirUser user = userManager.getMyPeople(key);
					if (user != null) {
						sb.append(user.getName());
					} else {
						if (key.equals(mTalkState.getSharedMembers().preferenceManager.getPkKey())) // me
							sb.append(mTalkState.getSharedMembers().preferenceManager.getName());
						else
							sb.append(mContext.getResources().getString(
									R.string.unknown_user));
					}

					if (counter < gpkKeys.length)
						sb.append(",");
				}
			}
			talkMemberList = sb.toString();
		} else {
			AirUser user;
			talkMemberList = mTalkState.getGid() + ":";
			user = userManager.getMyPeople(mTalkState.getGid());
			if (user != null) {
				talkMemberList += user.getName();
			} else {
				AirSpecialNumber spn = specialNumberDao.selectByPkKey(mTalkState
						.getGid());
				if (spn != null)
					talkMemberList += spn.getTitle();
				else
					talkMemberList += mContext.getResources().getString(
							R.string.unknown_user);
			}
		}
		return talkMemberList;
	}

	/**
	 * Joins sequences with commas and adds no trailing comma, so [3, 7, 9] becomes "3,7,9".
	 */
	private String buildSequenceList(Long[] sequenceArray) {
		StringBuilder sb = new StringBuilder();
		int totalSize = sequenceArray.length;
		int counter = 0;
		for (long seq : sequenceArray) {
			counter++;
			sb.append(seq);
			if (counter < totalSize) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mProgressOwner != null) {
			mProgressOwner.endBusy();
		}
		switch (result) {
		case 0:

			// When the account id is non-empty and has no "@", a fixed mail domain is appended
			// before it goes into the success message. An empty id is passed to the message format
			// unchanged.
			String id = AirAccountManager.getInstance().getDaumId();
			if (!ValidationUtils.isEmpty(id)) {
				if (!ValidationUtils.isContains(id, "@")) {
					id += "@daum.net";
				}
			}

			String messageBody = mContext.getResources().getString(
					R.string.message_backup_server_done_message_format, id);

			mTalkState.getTalkActivity().showMessage(
					mContext.getResources().getString(
							R.string.message_backup_result_title),
					messageBody);
			
			if(mToggleAfterSending){
				mTalkState.getTalkActivity().toggleDeleteMode();				
			}
			
			break;

		case 1: // network or other error
			mTalkState.getTalkActivity().showMessage(
					R.string.error_title_network,
					R.string.error_message_network);
			break;
		case 5:

			mTalkState.getTalkActivity().showMessage(
					mContext.getResources().getString(
							R.string.message_backup_result_title),
					mContext.getResources().getString(
							R.string.message_backup_result_no_message));
			break;
		}
	}

}
