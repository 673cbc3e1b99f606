/*
 * Keeps received secret messages in memory, keyed by message id. Removing one also records in the
 * message store that the message was viewed.
 */
package net.daum.android.air.business;

import android.content.Context;

import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirReceivedSecretMessage;
import net.daum.android.air.domain.AirSecretMessage;
import net.daum.android.air.repository.dao.AirMessageDao;

public class AirSecretMessageManager {

	private static final AirSecretMessageManager mSingleton = createInstance();
	private Context mContext;
	/**
	 * Entries exist only in memory and are gone when the process ends.
	 */
	private HashMap<Long, AirReceivedSecretMessage> mReceivedSecretRepo = new HashMap<Long, AirReceivedSecretMessage>();
	
	private static AirSecretMessageManager createInstance() {
		return new AirSecretMessageManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirSecretMessageManager getInstance() {
		return mSingleton;
	}

	private AirSecretMessageManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns null when nothing was put for the id.
	 */
	public AirReceivedSecretMessage getReceivedSecretMessage(long messageId) {
		return mReceivedSecretRepo.containsKey(messageId) ? mReceivedSecretRepo.get(messageId) : null;
	}
	
	public void putReceivedSecretMessage(long messageId, AirReceivedSecretMessage rSecretMessage) {
		mReceivedSecretRepo.put(messageId, rSecretMessage);
	}
	
	/**
	 * The store update runs even when nothing was cached: the message is reloaded by id and saved
	 * only when markViewed reports a change.
	 */
	public void removeReceivedSecretMessage(long messageId) {
		if (mReceivedSecretRepo.containsKey(messageId)) {
			mReceivedSecretRepo.remove(messageId);
		}
		
		AirMessage message = AirMessageDao.getInstance().selectBySeq(null, messageId);

		if (message != null && AirSecretMessage.markViewed(message)) {
			AirMessageDao.getInstance().updateBySeq(message);
		}
	}
}
