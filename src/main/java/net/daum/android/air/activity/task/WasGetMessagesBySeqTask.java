/*
 * Fetches new messages from the server starting after the locally known sequence, stores them, and
 * keeps the message and topic state in step. Callers go through the static excute methods, which
 * allow one task at a time in currentTask and refuse to start while recovery runs. doInBackground
 * holds a shared lock while it reads the sequence bounds, calls MessageDao.getMessagesBySeq, and
 * passes received, sent, failed and missed-push results to WasManager. It then posts a done or
 * cancel notification and asks the server for last-read sequences of topics with unread messages.
 * convertMessageToAirMessage maps server messages to AirMessage and is also used by
 * WasGetMessagesTask.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.activity.talk.TalkAlertBarManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

/**
 * 메시지 리스트를 받기 위해 호출을 하는 비동기 클래스이다.
 */
public final class WasGetMessagesBySeqTask extends AsyncTask<Void, Void, Void> {
	private static final boolean TR_LOG = false;
	/**
	 * Static, so it outlives each task: it holds one past the highest seq handled so far, and the
	 * next fetch starts from it when the stored preference value is lower. Example: if a run
	 * handles seq 120 it becomes 121, so a stored value of 100 is raised to 121.
	 */
	private static long mPrevLastSequence = -1; 
	private AirPreferenceManager mPreferenceManager;
	private AirMessageDao mMessageDao;
	private WasManager mWasManager;

	// request param..
	private boolean mHandleMissedPushMessages = false;
	private int mRecoveryCount;
	private boolean mRecoveryAll;
	
	// task management
	private static final Object mGetMessagesBySeqLock = new Object();
	/**
	 * The one shared task; a FINISHED task is replaced by a new one on the next excute call.
	 */
	private static WasGetMessagesBySeqTask currentTask = null;
	/**
	 * Non-null only while a helper task waits for currentTask to finish, so further DaumOn calls
	 * in that time add nothing.
	 */
	private static AsyncTask<Void, Void, Void> taskForDaumOn = null;
	
	private WasGetMessagesBySeqTask(boolean handleMissedPushMessages, int recoveryCount, boolean recoveryAll) {
		initializeTask(handleMissedPushMessages, recoveryCount, recoveryAll);
	}
	
	/**
	 * Runs on the class monitor, the same one the private excute method uses. If a fetch is still
	 * in progress, a helper polls every 100 ms until it is FINISHED and then starts a new fetch,
	 * so a push that arrives mid-fetch still gets its own fetch. Otherwise the fetch starts at
	 * once, and the excute method can still refuse it.
	 */
	public static synchronized void excuteWasGetMessageBySeqTaskForDaumOn() {
		if (taskForDaumOn == null) {
			if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				taskForDaumOn = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						while(currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED)
							SystemClock.sleep(100);
						excuteWasGetMessageBySeqTask(false, 0, false);
						taskForDaumOn = null;
						return null;
					}
				};
				taskForDaumOn.execute();
			} else {
				excuteWasGetMessageBySeqTask(false, 0, false);
			}
		}
	}

	public static WasGetMessagesBySeqTask excuteWasGetMessageBySeqTask(boolean handleMissedPushMessages) {
		return excuteWasGetMessageBySeqTask(handleMissedPushMessages, 0, false);
	}
	
	public static WasGetMessagesBySeqTask excuteWasGetMessageBySeqTask(boolean handleMissedPushMessages, int recoveryCount) {
		return excuteWasGetMessageBySeqTask(handleMissedPushMessages, recoveryCount, false);
	}
	
	public static WasGetMessagesBySeqTask excuteWasGetMessageBySeqTask(boolean handleMissedPushMessages, boolean recoveryAll) {
		return excuteWasGetMessageBySeqTask(handleMissedPushMessages, 0, recoveryAll);
	}
	
	/**
	 * Returns null while message recovery runs, and while the crash flag is set unless this is the
	 * recovery fetch of the rebuilt message DB (recoveryCount above 0). A PENDING or RUNNING task
	 * is reused and these arguments are ignored. Only a PENDING task is executed, because
	 * execute() on a started AsyncTask throws.
	 */
	private synchronized static WasGetMessagesBySeqTask excuteWasGetMessageBySeqTask(boolean handleMissedPushMessages, int recoveryCount, boolean recoveryAll) {
		AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
		
		if ((prefManager.getCrashLogDbFileCrashFlag() && recoveryCount == 0) || AirApplication.getInstance().isRunningMessageRecovery()) {
			return null;
		}

		if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
			currentTask = new WasGetMessagesBySeqTask(handleMissedPushMessages, recoveryCount, recoveryAll);
		}
		if (currentTask.getStatus() != AsyncTask.Status.RUNNING) {
			currentTask.execute();
		}

		return currentTask;
	}
	
	public static WasGetMessagesBySeqTask getCurrentWasGetMessageBySeqTask() {
		return currentTask;
	}

	private void initializeTask(boolean handleMissedPushMessages, int recoveryCount, boolean recoveryAll) {
		mPreferenceManager = AirPreferenceManager.getInstance();
		mMessageDao = AirMessageDao.getInstance();
		mWasManager = WasManager.getInstance();

		mHandleMissedPushMessages = handleMissedPushMessages;
		mRecoveryCount = recoveryCount;
		mRecoveryAll = recoveryAll;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The lock is static, so two task instances never fetch or write messages at the same
		// time.
		synchronized (mGetMessagesBySeqLock) {
			try {
				long lastSequence = mPreferenceManager.getLastSequence();
				if (lastSequence < mPrevLastSequence)
					lastSequence = mPrevLastSequence;
				long lastMultiSyncSeq = mPreferenceManager.getLastMultiSyncSeq();
				// The server expects the next sent seq to read, so one is added. A stored value of
				// -1 gives 0, and lower values are clamped to 0 on the next line.
				long lastSentSequence = mMessageDao.getLastReadSentSeq() + 1;
				if(lastSentSequence < 0) lastSentSequence = 0;

				ArrayList<Long> missedClientSeqList = mMessageDao.selectMissedClientSeq();
				
				// A full recovery ignores both the stored and the in-memory sequence and asks for
				// everything from 0.
				if (mRecoveryAll)
					lastSequence = 0; 

				Messages result = MessageDao.getMessagesBySeq(mPreferenceManager.getCookie(), 
																lastSequence, 
																lastSentSequence, 
																missedClientSeqList, 
																mHandleMissedPushMessages, 
																mRecoveryCount,
																lastMultiSyncSeq);
					
				// Any non-null reply, even an empty one, allows the sequence to be updated.
				if(result != null)
					AirApplication.getInstance().setCanUpdateSequence(true);
	
				long maxSeq = -1;
	
				if (result != null && result.size() > 0) {
					// multi device sync 처리
					WasManager.getInstance().processMultiSyncList(result.mMultiSyncList);

					// insert receive message
					List<Message> messageList = result.mMessageList;
					if (messageList != null && messageList.size() > 0) {
						for (Message message : messageList) {
							AirMessage airMessage = convertMessageToAirMessage(message);
							
							if (airMessage == null) {
								continue;
							}
							
							// phishing check
							if (airMessage.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING || airMessage.getAttachType() == AirMessage.ATTACH_TYPE_PHISHING_ABROAD) {
								TalkAlertBarManager.getInstance().putPhishingMessage(airMessage.getGid(), airMessage);
							}
	
							if (airMessage.isSystemMessage()) {
								mWasManager.addMessage(airMessage, false, false, true);
							} else if (AirApplication.getInstance().isActiveGroupId(message.getTopic())) {
								mWasManager.addMessage(airMessage, false, false, true);
							} else {
								// The second addMessage argument is true only for a non-system
								// message in a topic that is not active, when the reply allows
								// notification of all messages and the message is not both
								// sendResult 3 and SEND_FLAG_RECEIVED.
								if (result.mAllowNotiAllMsg && (airMessage.getSendResult() != 3 || airMessage.getSendFlag() != AirMessage.SEND_FLAG_RECEIVED)) {
									mWasManager.addMessage(airMessage, true, false, true);
								} else {
									mWasManager.addMessage(airMessage, false, false, true);
								}
							}
	
							if (airMessage.getSeq() > maxSeq) {
								maxSeq = airMessage.getSeq();
							}
						}
					}
	
					List<Message> sentMessageList = result.mSentMessageList;
					if (sentMessageList != null && sentMessageList.size() > 0) {
						for (Message message : sentMessageList) {
							AirMessage airMessage = convertMessageToAirMessage(message);
							
							if (airMessage == null) {
								continue;
							}
							
							// System messages in the sent list are skipped and do not raise
							// maxSeq.
							if (airMessage.isSystemMessage()) continue;
							mWasManager.addMessage(airMessage, false, false, true);
							
							// sendResult 3 comes from status R or D in convertMessageToAirMessage;
							// such sent messages get a pseudo DaumOn ack with their gid and seq.
							if (airMessage.getSendResult() == 3) {
								DaumOnMessageProcessor.execPseudoDaumOnAck(airMessage.getGid(), airMessage.getSeq().longValue());
							}
							
							if (airMessage.getSeq() > maxSeq) maxSeq = airMessage.getSeq();
						}
					}
				}
	
				// 실패한 메시지에 대해서 처리 
				if (result != null) {
					List<Long> failMessageSeqList = result.mFailMessageSeqList;
					if (failMessageSeqList != null && failMessageSeqList.size() > 0) {
						for (Long seq : failMessageSeqList) {
							mWasManager.addFailMessage(seq);
						}
					}
				}
	
				// 아래 처리는 daumon메시지의 미스 메시지에 대한 process를 처리하는 부분이다.
				if (result != null && missedClientSeqList != null && !missedClientSeqList.isEmpty()) {
					// Each client seq sent as missed is reported back: with the server seq from
					// the reply map, or -1 when the map is null or has no entry for it.
					HashMap<Long, Long> missedClientSeqMap = result.mMissedSeqMap;
					Long serverSeq;
					for (Long clientSeq : missedClientSeqList) {
						serverSeq = null;
						if (missedClientSeqMap != null)
							serverSeq = missedClientSeqMap.get(clientSeq);
						if (serverSeq == null)
							serverSeq = (long) -1;
						mWasManager.handleDaumOnMissedSeq(clientSeq, serverSeq);
					}
				}
	
				// maxSeq stays -1 when nothing was converted, so mPrevLastSequence keeps its old
				// value.
				if (maxSeq > -1) {
					mPrevLastSequence = maxSeq + 1;
				}
	
			} catch (Exception e) {
				
			}
	
			// An exception anywhere in the try block ends processing there, but the notification
			// and the unread-count update below still run. recoveryCount above 0 marks the
			// recovery fetch, which gets the cancel notification instead of done.
			if (mRecoveryCount > 0) {
				AirNotificationManager.getInstance().addNotificationCancel();
			} else {
				// notify recovery done top notification
				AirNotificationManager.getInstance().addNotificationDone();
			}
	
			boolean isHiddenTopicList = false;
			// update the number of topic's unread count
			ArrayList<AirTopic> topics = AirTopicDao.getInstance().selectAll(isHiddenTopicList);
			List<String> gids = new ArrayList<String>();
			for (AirTopic topic : topics) {
				if (topic.getUnreadCount() > 0) {
					gids.add(topic.getGid());
				}
			}
	
			if (gids.size() > 0) {
				MessageDao.getLastReadSeq(AirPreferenceManager.getInstance().getCookie(), gids);
			}
		}
		return null;
	}

	/**
	 * Returns null when any step throws, for example when the status is null, and every caller
	 * shown skips null results. Status N gives sendResult 2 and sendFlag 0, R gives 3 and 0, S
	 * gives 2 and 1, and D gives 3 and 1. Any other status keeps 0 and 0 with the server pseq.
	 */
	public static AirMessage convertMessageToAirMessage(Message message){
		AirMessage airMessage = new AirMessage();
		try {
			String status = message.getStatus();
			String gid = message.getTopic();
			int sendResult = 0;
			int sendFlag = 0;
			long pseq = message.getPseq();
			
			String attachType = message.getAttachType();
			int attachTypeByInt = AirMessage.parseAttachType(attachType, gid, message.isMpUser());
			
			if (status.equals("N") == true) {
				sendResult = 2;
				sendFlag = 0;
			} else if (status.equals("R") == true) {
				sendResult = 3;
				sendFlag = 0;
			} else if (status.equals("S") == true) {
				sendResult = 2;
				sendFlag = 1;
				// For S and D the server pseq is replaced by this fixed constant.
				pseq = -2560L;
			} else if (status.equals("D") == true) {
				sendResult = 3;
				sendFlag = 1;
				pseq = -2560L;
			}

			// Group topics override whatever sendResult the status gave.
			if (ValidationUtils.isGroupTalk(gid)) {
				sendResult = -12345;
			}
			airMessage.setAttachMetadata(message.getAttach());
			airMessage.setAttachType(attachTypeByInt);		
			airMessage.setAttachTypeString(attachType);
			airMessage.setContent(message.getContent());
			airMessage.setGid(gid);
			airMessage.setSenderPkKey(message.getSenderKey());
			airMessage.setSendAt(message.getSentAt());
			airMessage.setSeq(message.getSeq());
			airMessage.setSendResult(sendResult);
			airMessage.setSendFlag(sendFlag);
			airMessage.setAttachLocalUri(null);
			airMessage.setClientSeq(message.getClientSeq());
			airMessage.setFilename(message.getFilename());
			airMessage.setAllowNoti(message.getAllowNoti());
			airMessage.setPseq(pseq); 
		} catch (Exception ex) {
			airMessage = null;
		}
		return airMessage;
	}
}
