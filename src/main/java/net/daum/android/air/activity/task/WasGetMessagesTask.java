/*
 * Loads older messages of one topic from the server and saves them locally. Each message goes
 * through WasGetMessagesBySeqTask.convertMessageToAirMessage. The converted list is inserted in
 * one transaction, together with a topic update from the last converted message. After a
 * successful commit the has-more-memo-messages preference is set to false. Any exception cancels
 * the transaction, and transactionDB may still be null when the failure comes before
 * beginTransaction.
 */
package net.daum.android.air.activity.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

// for previous message 
public class WasGetMessagesTask extends AsyncTask<Void, Void, Void> {
	private final static boolean TR_LOG = false;
	private String mGid; // getTopic

	public WasGetMessagesTask(String gid) {
		mGid = gid;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AirMessageDao airMessageDao = AirMessageDao.getInstance();
		SQLiteDatabase transactionDB = null;
		try {
			Messages result = MessageDao.getPreviousMesssages(mGid);

			if (result != null && result.size() > 0) {
				List<Message> messageList = result.mMessageList;
				ArrayList<AirMessage> messages = new ArrayList<AirMessage>();
				if (messageList != null && messageList.size() > 0) {
					// Ends up as the last message in server order that converted, which is the one
					// the topic row is updated with.
					AirMessage airMessage = null;
					for (Message message : messageList) {
						AirMessage converted = WasGetMessagesBySeqTask.convertMessageToAirMessage(message);
						if (converted != null) {
							airMessage = converted;
							messages.add(converted);
						}
					}
					// The transaction starts even when every message failed to convert, so
					// insertPreviousMessage can receive an empty list.
					transactionDB = airMessageDao.beginTransaction();
					airMessageDao.insertPreviousMessage(messages, mGid);
					if (airMessage != null) {
						AirTopicDao.getInstance().updateWithLatestMessage(airMessage, false, WasManager.getInstance().getCachedTopicInfo(airMessage.getGid()));
					}
					airMessageDao.endTransaction(transactionDB);
					// Only reached when the reply held at least one message and the transaction
					// ended without an exception.
					AirPreferenceManager.getInstance().setHasMoreMemoMessagesStatus(false);
				}
			}

		} catch (Exception e) {
			airMessageDao.cancelTransaction(transactionDB);
		}
		return null;
	}
}
