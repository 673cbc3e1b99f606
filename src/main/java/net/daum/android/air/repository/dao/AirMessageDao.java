/*
 * Stores chat messages in the table_air_message SQLite table and keeps an in-memory cache of
 * recent messages per gid, so that chat screens can read the latest messages without a query.
 * Writes go to the database through AirTalkSqliteHelper and are mirrored into the cache under
 * mMessageCacheAccessLock. Many writes then call forceCommitInstructionQueue: always after
 * deletes, and after inserts and updates only when the cache did not take the change.
 * selectLastTwentyMessages fills the cache for a gid on first use, and insert relies on that fill
 * before merging. Registered NewMessageListener objects hear about messages added to the cache.
 * The remaining queries serve counts, history categories, migration and recovery straight from the
 * database.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.talk.TalkComparator;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;
import net.daum.android.air.voip20.AirVoipColorRingManager;
import net.daum.android.air.voip20.AirVoipFlowManager;

/*
 * AirMessageDao is singleton
 */
public final class AirMessageDao {
	private static final String LOG_TAG = AirMessageDao.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String LOG_FILTER = "mypeople";
	private static final int LOG_TYPE = 6;

	/** 결과 코드 */
	public static final int INSERTED = 0;
	public static final int UPDATED_BY_SEQ = 1;
	public static final int UPDATED_BY_CLIENT_SEQ = 2;
	
	/** Projection Define */
	public static final String[] ALL_COLUMNS = {
		"_id",
		"seq",
		"attach_metadata",
		"attach_type",
		"content",
		"send_flag",
		"send_at",
		"send_result",
		"gpn",
		"senderPn",
		"attach_localpath",
		"client_seq",
		"fileName",
		"senderPkKey",
		"pseq"
	};

	/** Singleton Pattern Implementation */
	private static final AirMessageDao mSingleton = createInstance();
	
	/**
	 * Returns the single instance, which is built when the class is initialized, so every caller
	 * shares one cache and one listener list.
	 */
	public static AirMessageDao getInstance() {
		return mSingleton;
	}
	private static AirMessageDao createInstance() {
		return new AirMessageDao();
	}

	/** 질의어 string 정의 */
	private String mQueryStatement; 
	/**
	 * Built once in the constructor. getAirMessageFromCursor reads by position, so each of these
	 * queries selects ALL_COLUMNS and keeps its order.
	 */
	private String mQueryStatementBySendAt;
	private String mQueryAscStatement;
	private String mQueryStatementByURL;
	private String mLimitOffsetFormat;

	/** 개별 대화 질의어 상수 */
	private final String mWhereStatementForMediaHistory = "(attach_type=%s OR attach_type=%s) AND seq <> -1 AND seq <> -12345";
	/**
	 * These %s templates take attach_type numbers and are inlined into the selection rather than
	 * bound as arguments. The media and image history variants exclude seq -1 as well as seq
	 * -12345, while the multi-view and file variants exclude only -12345.
	 */
	private final String mWhereStatementForImageHistory = "(attach_type=%s OR attach_type=%s OR attach_type=%s) AND seq <> -1 AND seq <> -12345";
	private final String mWhereStatementForImageMultiView = "(attach_type=%s OR attach_type=%s OR attach_type=%s) AND seq <> -12345";
	private final String mWhereStatementForLocationAndCallHistory = "attach_type=%s AND seq <> -1 AND seq <> -12345";
	private final String mWhereStatementForFileHistory = "(attach_type=%s OR attach_type=%s OR attach_type=%s) AND seq <> -12345";
	
	/**
	 * The first %s takes an operator ("=" or "<>") and the second takes a pk key, which is placed
	 * inside single quotes in the SQL text.
	 */
	private final String mFilterStatementForHistory = " AND senderPkKey %s '%s'";
	/**
	 * getFileMessages and the image queries double any single quote in the gid before formatting
	 * it in here, because the value ends up inside a quoted SQL literal.
	 */
	private final String mFilterStatementForTalkActivity = " AND gpn = '%s'";
	
	/** Privates */
	private final Object mSafeInsertBySeqLock;
	/**
	 * Used as its own monitor, so adding, removing and dispatching listeners are serialized
	 * against each other.
	 */
	private ArrayList<NewMessageListener> mNewMessageListenerArray;
	private Object mMessageCacheAccessLock;
	/**
	 * Each gid maps to a list kept sorted by mComparator and re-sorted after every add or replace.
	 * Lists may grow past 20 until innerMakeTwentyCacheMessages trims them. Every read or write of
	 * this map and of mRecentUsedGidArray happens under mMessageCacheAccessLock.
	 */
	private final HashMap<String, ArrayList<AirMessage>> mMessageCache; /* gid 별로 메시지 저장 */
	/**
	 * Index 0 holds the gid used most recently. The cap of 20 gids is enforced only when
	 * selectLastTwentyMessages adds a new gid; moving an existing gid to the front evicts nothing.
	 */
	private final ArrayList<String> mRecentUsedGidArray; /* 최근 사용 순서 */
	/**
	 * The same comparator re-sorts a cached list after every add or replace, so each list keeps
	 * one consistent order.
	 */
	private TalkComparator mComparator;

	/**
	 * Constructor
	 */
	private AirMessageDao() {
		super();
		mSafeInsertBySeqLock = new Object();
		mNewMessageListenerArray = new ArrayList<AirMessageDao.NewMessageListener>();
		mMessageCacheAccessLock = new Object();
		mMessageCache = new HashMap<String, ArrayList<AirMessage>>();
		mRecentUsedGidArray = new ArrayList<String>();
		mComparator = new TalkComparator();
		// The two gpn-only statements differ only in sort direction. The descending one feeds
		// innerReverseSelectByGid and selectByGid, and the ascending one feeds selectPartialByGid.
		mQueryStatement = SQLiteQueryBuilder.buildQueryString(false, 
                "table_air_message", 
                ALL_COLUMNS, 
				"gpn=?", 
                null, 
                null,
                "send_at desc , seq desc", 
                null);
		mQueryStatementBySendAt = SQLiteQueryBuilder.buildQueryString(false, 
		        "table_air_message",
		        ALL_COLUMNS,
				"gpn=? and send_at<=?",
		        null,
		        null,
				"send_at desc , seq desc",
		        null);
		mQueryAscStatement = SQLiteQueryBuilder.buildQueryString(false,
		        "table_air_message",
				ALL_COLUMNS,
				"gpn=?",
				null,
		        null,
				"send_at asc , seq asc",
		        null);
		mQueryStatementByURL = SQLiteQueryBuilder.buildQueryString(false, 
		        "table_air_message",
		        ALL_COLUMNS,
				"attach_type=0 and content LIKE ?",
                null, 
                null,
                "send_at asc , seq asc", 
                null);
		// Appended as raw text after a built statement, because buildQueryString here gets a null
		// limit. For example, limit 20 and offset 0 give " limit 20 offset 0".
		mLimitOffsetFormat = " limit %s offset %s";
	}
	
	/*****************************
	 * 트랜잭션 관리
	 *****************************/
	public SQLiteDatabase beginTransaction() {
		// Returns the database handle that must later be passed to endTransaction or
		// cancelTransaction.
		return AirTalkSqliteHelper.mInstance.beginTransaction();
	}
	public void endTransaction(SQLiteDatabase db) {
		AirTalkSqliteHelper.mInstance.endTransaction(db);
	}
	public void cancelTransaction(SQLiteDatabase db) {
		AirTalkSqliteHelper.mInstance.cancelTransaction(db);
	}

	/*****************************
	 * CUD Operations.
	 *****************************/
	/**
	 * private method. don't need to transaction
	 */
	private void insert(AirMessage message) {
		// A null message is ignored silently: nothing is cached, inserted or committed.
		if (message == null) {
			return;
		}

		// Query시 현재 메모리에 존재하는지 DB에 존재하는지 확신을 할 수 없으므로, 
		// 최초 20개를 얻어 두었다는 사실에 근거해서 Cache의 머지를 한다.
		// 이미 존재했다면 Cache도 이미 완료된 상태이다.
		this.selectLastTwentyMessages(message.getGid(), null, true);
		// Set only when the message joined the cached list. In that case the database commit is
		// left for later instead of being forced at the end of this method.
		boolean isCacheUpdated = false;
		// Reading the list back here works because the selectLastTwentyMessages call above either
		// found a list or stored one for this gid. A null result means the gid was removed again
		// in the meantime, and then only the database insert happens.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(message.getGid());
			if (messageArray != null) {
				// Element 0 is the item innerMakeTwentyCacheMessages trims first. The send_at
				// check below compares against it.
				AirMessage lastestMessage = messageArray.isEmpty() ? null : messageArray.get(0);
				// A message enters the cache if the list is empty, if it has a negative seq with a
				// positive client_seq, or if its send_at string is not less than the head's. For
				// example, with head "20130101" a message at "20130102" gives compareTo < 0 and is
				// added; send_at values are compared as strings.
				if (lastestMessage == null ||  // The queue is empty.
						(message.getSeq() < 0 && message.getClientSeq() > 0) || // Sent message without server seq.
						(lastestMessage.getSendAt().compareTo(message.getSendAt()) <= 0)) { // Incomming message is not older than queued message.
					isCacheUpdated = true;
					// keep message in the queue
					messageArray.add(message);
					Collections.sort(messageArray, mComparator);
					// order updating
					mRecentUsedGidArray.remove(message.getGid());
					// The gid moves to the front of the recency list; no gid is evicted on this
					// path.
					mRecentUsedGidArray.add(0, message.getGid());
					// Listeners are called while both the cache lock and the listener lock are
					// held, so a callback runs on the inserting thread and blocks other cache
					// users until it returns.
					sendNewMessage(message);
				}
			}
		}
		
		// The row is written even when the cache rejected the message, so the database always
		// receives it.
		try {
			AirTalkSqliteHelper.mInstance.insert(
					"table_air_message",
					null,
					buildContentValues(message));
		} catch (SQLiteException e) {
			throw e;
		}
		
		// 캐시에 반영되지 않은 경우 바로 커밋한다.
		if (isCacheUpdated == false) {
			// forceCommitInstructionQueue is called here only for messages the cache did not take.
			AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
		}
	}
	
	/**
	 * Writes straight through getWritableDatabase(), bypassing the helper's insert path, the cache
	 * and the listeners. Any failure is rethrown to the caller.
	 */
	public void InsertByRecoveryMessage(AirMessage message) throws Exception {
		
		try {
			AirTalkSqliteHelper dbHelper = AirTalkSqliteHelper.mInstance;
			// Access to Database
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			database.insert(
					"table_air_message",
					null,
					buildContentValues(message));
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Adds older messages for one gid. Every non-null message is written to the database, but the
	 * cached list takes messages only until it holds 20. Messages are taken from the end of
	 * airMessages backwards, so the items nearest the end are cached first.
	 */
	public void insertPreviousMessage(ArrayList<AirMessage> airMessages, String gid) {
		boolean isCacheUpdated = false;
		
		int messageArrayCount = airMessages.size();
		this.selectLastTwentyMessages(gid, null, true);
		ArrayList<AirMessage> messageArray;
		synchronized (mMessageCacheAccessLock) {
			messageArray = mMessageCache.get(gid);
		}
		ArrayList<AirMessage> addToQueueMessage = null;
		// When no cached list exists, count starts at 20, so no message is added to the cache. For
		// example, a list of 17 with 5 incoming messages caches items 4, 3 and 2 (size 18, 19,
		// 20), and items 1 and 0 go to the database only.
		int count = messageArray != null ? messageArray.size() : 20;
		for (int i=messageArrayCount-1; i>=0; i--) {
			AirMessage message = airMessages.get(i);
			
			if (message != null) {
				// count is refreshed from the list size after each add, so the limit checks the
				// real size and does not count down.
				if (count < 20) {
					isCacheUpdated = true;
					// cache에 추가한다.
					synchronized (mMessageCacheAccessLock) {
						messageArray.add(message);
						count = messageArray.size();
					}
					if (addToQueueMessage == null) {
						addToQueueMessage = new ArrayList<AirMessage>();
					}
					addToQueueMessage.add(message); 
				}

				try {
					AirTalkSqliteHelper.mInstance.insert(
							"table_air_message",
							null,
							buildContentValues(message));
				} catch (SQLiteException e) {
					// clear memory
					synchronized (mMessageCacheAccessLock) {
						// On a database failure the cached list is emptied but stays in the map,
						// so later reads see an empty list for this gid.
						messageArray.clear();
					}
					throw e;
				}
			}
		}

		// The commit is forced even when some messages went into the cache, unlike insert.
		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
		
		if (isCacheUpdated) {
			synchronized (mMessageCacheAccessLock) {
				// Sorting and the recency bump happen once, after the loop. Until then the added
				// messages sit unsorted at the end of the list.
				Collections.sort(messageArray, mComparator);
				// order updating
				mRecentUsedGidArray.remove(gid);
				mRecentUsedGidArray.add(0, gid);
			}
			
			// The messages were collected from the end backwards. Reversing restores the order
			// they had in airMessages, so in the 17-item example listeners get [2, 3, 4].
			Collections.reverse(addToQueueMessage);
			sendPreviousMessages(addToQueueMessage);
		}
	}

	/**
	 * Returns true only when no message with this seq existed and the new message was inserted.
	 * The lookup runs through selectBySeq, so it checks the cache first and then the database by
	 * seq alone.
	 */
	public boolean safeInsertBySeq(AirMessage message) {
		// The lock makes the lookup and the insert one step with respect to other calls of this
		// method, so two threads cannot both miss the same seq and insert it twice.
		synchronized (mSafeInsertBySeqLock) {
			AirMessage selectedMsg = selectBySeq(message.getGid(), message.getSeq());
			boolean isInserted = false;
			if (selectedMsg == null) {
				// For a sent message whose seq is beyond the topic's stored last-read seq, the
				// last-read seq is moved up to it before the insert.
				if (message.isSentMessage() && AirTopicDao.getLastReadSeq(message.getGid()) < message.getSeq()) {
					AirTopicDao.updateLastReadSeq(message.getGid(), message.getSeq());
				}
				insert(message);
				isInserted = true;
			}
			return isInserted;
		}
	}

	public boolean safeInsertByClientSeq(AirMessage message) {
		// Runs the client_seq lookup and the insert inside one transaction, which finally always
		// ends, including when insert throws.
		SQLiteDatabase transactionDB = beginTransaction();
		boolean isInserted = false;
		try {
			AirMessage selectedMsg = selectByClientSeq(message.getGid(), message.getClientSeq());
			if (selectedMsg == null) {
				insert(message);
				isInserted = true;
			}
		} finally {
			endTransaction(transactionDB);
		}
		return isInserted;
	}
	
	/**
	 * A message with a null seq is skipped. Otherwise the database row whose seq matches is
	 * overwritten, across all gids, with the message's non-null fields only, since
	 * buildContentValues omits nulls.
	 */
	public void updateBySeq(AirMessage message) {
		if (message.getSeq() == null) {
			return;
		}
		try {
			AirTalkSqliteHelper.mInstance.update(
					"table_air_message",
					buildContentValues(message),
					"seq=?",
					new String[] { String.valueOf(message.getSeq()) }
			);
		} catch (SQLiteException e) {
			throw e;
		}
		
		boolean isCacheUpdated = false;
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(message.getGid());
			// Inside the gid's cached list, the first entry with an equal seq is replaced by the
			// passed object itself, and the list is then re-sorted. Cached entries must have a
			// non-null seq, because longValue() is called on it.
			if (messageArray != null) {
				int index = 0;
				for (AirMessage msg : messageArray) {
					if (msg != null && msg.getSeq().longValue() == message.getSeq()) {
						isCacheUpdated = true;
						// replace message in the queue
						messageArray.set(index, message);
						break;
					}
					index++;
				}
				if (isCacheUpdated) {
					Collections.sort(messageArray, mComparator);
				}
			}
		}

		// As in insert, the commit is forced only when no cached entry was replaced.
		if (isCacheUpdated == false) {
			AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
		}
	}
	
	/**
	 * Client Sequence로 query.
	 */
	public void updateByClientSeq(AirMessage message) {
		// A null client_seq skips the whole update, including the last-read adjustment.
		if (message.getClientSeq() == null) {
			return;
		}
		
		// 전송중(-12345)이 아닌 보낸 메시지는 마지막 읽은 seq를 갱신한다.
		if (message.isSentMessage() && message.getSeq().longValue() != AirMessage.SERVER_SEQ_UNKNOWN &&
				AirTopicDao.getLastReadSeq(message.getGid()) < message.getSeq()) {
			// Only sent messages with a known server seq move the topic's last-read seq forward.
			// message.getSeq() must be non-null here whenever isSentMessage() is true, because the
			// check unboxes it.
			AirTopicDao.updateLastReadSeq(message.getGid(), message.getSeq());
		}
		
		try {
			AirTalkSqliteHelper.mInstance.update(
					"table_air_message",
					buildContentValues(message),
					"client_seq=?",
					new String[] { String.valueOf(message.getClientSeq()) }
			);
		} catch (SQLiteException e) {
			throw e;
		}
		
		boolean isCacheUpdated = false;
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(message.getGid());
			if (messageArray != null) {
				int index = 0;
				for (AirMessage msg : messageArray) {
					// The update matches client_seq alone in the database, but the cache
					// replacement is limited to this gid's list.
					if (msg != null && msg.getClientSeq().longValue() == message.getClientSeq()) {
						isCacheUpdated = true;
						// replace message in the queue
						messageArray.set(index, message);
						break;
					}
					index++;
				}
				if (isCacheUpdated) {
					Collections.sort(messageArray, mComparator);
				}
			}
		}
		
		if (isCacheUpdated == false) {
			AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
		}
	}

	/**
	 * Message 삭제. seq 값에 해당하는 메시지 삭제.
	 * @param seq 삭제되는 메시지id
	 */
	public void deleteBySeq(String gid, long seq) {
		// The database row is matched by seq alone, whatever the gid. The gid argument only steers
		// the cache cleanup below.
		try {
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message",
					"seq=?",
					new String[] { String.valueOf(seq) }
			);
		} catch (SQLiteException e) {
			throw e;
		}

		synchronized (mMessageCacheAccessLock) {
			// With an empty gid, cached lists are searched in recency order. The loop stops at the
			// first removal because removeSeqFromCache may drop that gid from mRecentUsedGidArray,
			// and continuing the for-each over a changed list would throw
			// ConcurrentModificationException.
			if (ValidationUtils.isEmpty(gid)) {
				for (String gidTemp : mRecentUsedGidArray) {
					if (removeSeqFromCache(gidTemp, seq)) {
						break;
					}
				}
			} else {
				removeSeqFromCache(gid, seq);
			}
		}

		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}
	
	/**
	 * Does not take mMessageCacheAccessLock itself; both callers hold it. Returns true after
	 * removing the first match. A list left empty is removed from the map and the recency list, so
	 * no empty cached list survives a removal.
	 */
	private boolean removeSeqFromCache(String gid, long seq) {
		if (ValidationUtils.isEmpty(gid) == false) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				int index = 0;
				for (AirMessage msg : messageArray) {
					if (msg != null && msg.getSeq().longValue() == seq) {
						messageArray.remove(index);
						// order updating
						if (messageArray.isEmpty()) {
							mMessageCache.remove(gid);
							mRecentUsedGidArray.remove(gid);
						}
						return true;
					}
					index++;
				}
			}
		}
		return false;
	}

	// seq 이하이고 0 이상인 메시지 제거 -> 전송에러 메세지(-1), 전송중 메세지(-12345)는 남겨둔다.
	public void deleteByGidAndLessSeq(String gid, long seq) {
		// Deletes this gid's rows whose seq lies in the closed range 0..seq. Negative-seq rows
		// such as -1 and -12345 are kept, as the comment above says.
		try {
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message",
					"seq>=? and seq<=? and gpn=?",
					new String[] { "0", String.valueOf(seq), gid }
			);
		} catch (SQLiteException e) {
			throw e;
		}
		
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				// Walks backwards so that remove(i) does not shift entries that have not been
				// visited yet.
				for (int i=messageArray.size()-1; i >= 0 ; i--) {
					AirMessage msg = messageArray.get(i);
					if (msg != null && msg.getSeq() <= seq && msg.getSeq() >= 0) {
						messageArray.remove(i);
					}
				}
				// order updating
				if (messageArray.isEmpty()) {
					// A list emptied by the range removal is dropped from the map and the recency
					// list, just as in removeSeqFromCache.
					mMessageCache.remove(gid);
					mRecentUsedGidArray.remove(gid);
				}
			}
		}
		
		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}
	/**
	 * Message 삭제. client_seq 값에 해당하는 메시지 삭제.
	 * @param clientSeq
	 */
	public void deleteByClientSeq(String gid, long clientSeq) {
		// Zero or negative client_seq values are rejected before any query runs.
		if (clientSeq <= 0) {
			return;
		}
		try {
			// The database delete matches client_seq across all gids. The cache is searched only
			// in the given gid's list, and only its first match is removed.
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message",
					"client_seq=?",
					new String[] { String.valueOf(clientSeq) }
			);
		} catch (SQLiteException e) {
			throw e;
		}
		
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				int index = 0;
				for (AirMessage m : messageArray) {
					if (m != null && m.getClientSeq().longValue() == clientSeq) {
						messageArray.remove(index);
						break;
					}
					index++;
				}
				// order updating
				if (messageArray.isEmpty()) {
					mMessageCache.remove(gid);
					mRecentUsedGidArray.remove(gid);
				}
			}
		}
		
		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}
	/**
	 * Message 삭제. 해당 gid의 모든 메시지 삭제.
	 */
	public void deleteByGid(String gid) {
		// The cache entry goes first, then the rows. If the delete throws, the gid is already gone
		// from the cache and is reloaded from whatever rows remain on its next
		// selectLastTwentyMessages call.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				messageArray.clear();
				// order updating
				mRecentUsedGidArray.remove(gid);
				mMessageCache.remove(gid);
			}
		}
		// Deletes every row for the gid and then forces a commit.
		try {
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message",
					"gpn=?",
					new String[] { gid }
			);
		} catch (SQLiteException e) {
			throw e;
		}

		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}

	/**
	 * 메모리 Cache 삭제
	 */
	public void deleteCache() {
		// Clears every cached gid at once. The next selectLastTwentyMessages per gid refills from
		// the database.
		synchronized (mMessageCacheAccessLock) {
			mMessageCache.clear();
			mRecentUsedGidArray.clear();
		}
	}

	/**
	 * Message 모두 삭제
	 */
	public void deleteAllMessages() {
		// The cache is emptied and WasManager's pending queue is cleared before the table is
		// wiped, then the commit is forced.
		deleteCache();
		WasManager.getInstance().clearMessagesInPendingQueue();
		try {
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message", //table
					null,	//whereClause
					null	//whereArgs
			);
		} catch (SQLiteException e) {
			throw e;
		}
		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}

	/**
	 * Message 모두 삭제. seq 값 이하의 메시지 모두 삭제.
	 * @param seq
	 */
	public void deleteAllMessagesLessSeq(long seq) {
		// Rather than filtering each cached list by seq, the whole cache is dropped. The database
		// delete covers seq 0..seq across every gid.
		deleteCache();
		try {
			AirTalkSqliteHelper.mInstance.delete(
					"table_air_message",
					"seq>=? and seq<=?",
					new String[] { "0", String.valueOf(seq) }
			);
		} catch (SQLiteException e) {
			throw e;
		}
		AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
	}

	/*****************************
	 * Read Operations.
	 *****************************/
	/**
	 * table의 모든 메시지 가져옴.
	 * @return ArrayList<AirMessage> 리스트 형식으로 return
	 */
	public ArrayList<AirMessage> selectAll() {
		// Reads every row with no ordering, so the list follows whatever order SQLite returns.
		Cursor cursor = null;
		ArrayList<AirMessage> arrayList = new ArrayList<AirMessage>();
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message", //table
					ALL_COLUMNS,	//columns
					null,	//selection
					null,	//selectionArgs
					null,	//groupBy
					null,	//having
					null	//orderBy
			);
			while (cursor.moveToNext()) {
				AirMessage item = getAirMessageFromCursor(cursor);
				arrayList.add(item);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return arrayList;
	}

	/**
	 * seq값으로 메시지 가져옴. (only 1)
	 * @param gid : 그룹id
	 * @param seq : 메시지id
	 * @return 메시지 시퀀스에 해당하는 Message Entity 하나 Return
	 */
	public AirMessage selectBySeq(String gid, long seq) {
		// Looks in the cache first and queries the database only on a miss. A cache hit returns
		// the cached object itself, so changing the result also changes the cache.
		AirMessage message = null;
		Cursor cursor = null;
		synchronized (mMessageCacheAccessLock) {
			// An empty gid searches every cached list in recency order and stops at the first seq
			// match.
			if (ValidationUtils.isEmpty(gid)) {
				ArrayList<AirMessage> messageArray = null;
				leaLoop:
				for (String gidTemp : mRecentUsedGidArray) {
					messageArray = mMessageCache.get(gidTemp);
					if (messageArray != null) {
						for (AirMessage msg : messageArray) {
							if (msg != null && msg.getSeq().longValue() == seq ) {
								message = msg;
								break leaLoop;
							}
						}
					}
				}
			} else {
				ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
				if (messageArray != null) {
					for (AirMessage msg : messageArray) {
						if (msg != null && msg.getSeq().longValue() == seq ) {
							message = msg;
							break;
						}
					}
				}
			}
		}
		// The database fallback matches seq alone, not gid, and returns the first row the cursor
		// yields.
		if (message == null) {
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						"seq=?",	//selection
						new String[] { String.valueOf(seq) },	//selectionArgs
						null,	//groupBy
						null,	//having
						null	//orderBy
				);
				
				if (cursor.moveToFirst()) {
					message = getAirMessageFromCursor(cursor);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return message;
	}

    /**
     * 메세지 클라이언트 시퀀스로 메시지 하나 가져옴.
     * @param gid : 그룹id
     * @param clientSeq : 클라이언트 시퀀스
     * @return 한개의 메시지 리턴
     */
    public AirMessage selectByClientSeq(String gid, long clientSeq) {
    	// Works like selectBySeq but matches client_seq, in the cache and then in the table.
    	// Cached entries must have a non-null client_seq because it is unboxed.
    	AirMessage message = null;
    	Cursor cursor = null;

		synchronized (mMessageCacheAccessLock) {
			if (ValidationUtils.isEmpty(gid)) {
				ArrayList<AirMessage> messageArray = null;
				leaLoop:
				for (String gidTemp : mRecentUsedGidArray) {
					messageArray = mMessageCache.get(gidTemp);
					if (messageArray != null) {
						for (AirMessage msg : messageArray) {
							if (msg != null && msg.getClientSeq().longValue() == clientSeq ) {
								message = msg;
								break leaLoop;
							}
						}
					}
				}
			} else {
				ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
				if (messageArray != null) {
					for (AirMessage msg : messageArray) {
						if (msg != null && msg.getClientSeq().longValue() == clientSeq ) {
							message = msg;
							break;
						}
					}
				}
			}
		}
		if (message == null) {
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						"client_seq=?",	//selection
						new String[] { String.valueOf(clientSeq) },	//selectionArgs
						null,	//groupBy
						null,	//having
						null	//orderBy
						);

				if (cursor.moveToFirst()) {
					message = getAirMessageFromCursor(cursor);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return message;
	}

    /**
     * Counts the rows for the gid in SQL. Cached messages are not consulted, so only rows already
     * in the table are counted.
     */
    public int getAllCountByGid(String gid) {
    	int allCount = 0;
    	Cursor cursor = null;
    	try {
    		SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
    		
    		cursor = db.query(
    				"table_air_message", //table
    				new String[]{"COUNT(_id)"},	//columns
    				"gpn=?",	//selection
    				new String[] {gid},	//selectionArgs
    				null,	//groupBy
    				null,	//having
    				null	//orderBy
    		);

    		if (cursor.moveToFirst()) {
    			allCount = cursor.getInt(0);
    		}
    	} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	return allCount;
    }
    
	/**
	 * Returns one page in ascending send_at, then seq, order from the database only. For example,
	 * limit 20 and offset 40 return rows 41 to 60.
	 */
	public List<AirMessage> selectPartialByGid(String gid, int limit, int offset) {
		List<AirMessage> list = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			// ASC
			cursor = db.rawQuery(mQueryAscStatement + String.format(mLimitOffsetFormat, limit, offset), new String[] {gid});
			// Each cursor row is turned into a new AirMessage; the cache is not merged into pages.
			while (cursor.moveToNext()) {
				AirMessage message = getAirMessageFromCursor(cursor);
				list.add(message);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
    
	/**
	 * 해당 gid의 메시지list를 찾음
	 * @param gid : 그룹id
	 * @return List<AirMessage> : 해당 gid의 메시지list를 Return
	 */
	public List<AirMessage> selectByGid(String gid) {
		// Reads all rows for the gid newest first, then merges the cached list into that result so
		// cached objects win over freshly read ones.
		List<AirMessage> list = new ArrayList<AirMessage>();
		AirMessage message;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.rawQuery(mQueryStatement, new String[] {gid});
			while (cursor.moveToNext()) {
				message = getAirMessageFromCursor(cursor);
				list.add(message);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The database read happened outside the lock, so the merge works on whatever the cache
		// holds at this moment.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				AirMessage cachedItem;
				AirMessage readItem;
				boolean clientSeqCompare;
				boolean added;
				for (int i=0; i<messageArray.size(); i++) {
					cachedItem = messageArray.get(i);
					if (cachedItem != null) {
						added = false;
						// Sent messages with a positive client_seq are matched by client_seq,
						// because their seq may still be a placeholder. All others are matched by
						// seq. For example, a cached sent message with client_seq 7 replaces the
						// read row with client_seq 7 even if the two have different seqs.
						clientSeqCompare = (cachedItem.isSentMessage() && cachedItem.getClientSeq() > 0);
						for (int j=0; j<list.size(); j++) {
							readItem = list.get(j);
							if (readItem != null) {
								if (clientSeqCompare) {
									if (cachedItem.getClientSeq().longValue() == readItem.getClientSeq().longValue()) {
										// 업데이트 해야한다.
										list.set(j, cachedItem);
										added = true;
										break;
									}
								} else {
									if (cachedItem.getSeq().longValue() == readItem.getSeq().longValue()) {
										list.set(j, cachedItem);
										added = true;
										break;
									}
								}
							}
						}
						// Cached items with no matching row are appended at the end of the list
						// without re-sorting, after the newest-first database rows.
						if (added == false) {
							// 리스트에 캐시된 것이 추가되어 있지 않은 경우. 
							list.add(cachedItem);
						}

					}
				}
				
			}
		}
		return list;
	}
	
	/**
	 * Drops one gid's cached list and its recency entry. The next selectLastTwentyMessages for it
	 * reloads from the database.
	 */
	public void removeMessageCache(String gid) {
		synchronized (mMessageCacheAccessLock) {
			mMessageCache.remove(gid);
			mRecentUsedGidArray.remove(gid);
		}
	}
	
	/**
	 * Returns the cached list for the gid, loading up to 20 rows first when none is cached. A
	 * listener passed in is registered even when the list comes from the cache.
	 */
	public List<AirMessage> selectLastTwentyMessages(String gid, NewMessageListener listener, boolean ignoreLockupCache) {
		ArrayList<AirMessage> arrayList = null;
		synchronized (mMessageCacheAccessLock) {
			// Registration takes the listener lock while the cache lock is held, the same nesting
			// insert uses when it dispatches, so both paths take the locks in one order.
			if (listener != null) {
				registerNewMessageListener(listener);
			}
			arrayList = mMessageCache.get(gid);
			if (arrayList != null) {
				// Only a cache hit with ignoreLockupCache true returns the live list. Callers
				// getting it must hold mMessageCacheAccessLock while they touch it.
				if (ignoreLockupCache) {
					// caution. without clone this function returns the cached array itself.
				} else {
					// copy from cached array
					arrayList = (ArrayList<AirMessage>)arrayList.clone();
				}
				// A hit moves the gid to the front of the recency order.
				mRecentUsedGidArray.remove(gid);
				mRecentUsedGidArray.add(0, gid);
			}
		}
		
		// The query runs outside the lock, so another thread may cache the same gid meanwhile; the
		// map is therefore checked again under the lock before storing.
		if (arrayList == null) {
			arrayList = innerReverseSelectByGid(gid, null, 20);
			synchronized (mMessageCacheAccessLock) {
				// If another thread filled the entry first, its list is used and the freshly
				// queried rows are discarded.
				ArrayList<AirMessage> cached = mMessageCache.get(gid);
				if (cached != null) {
					if (ignoreLockupCache) {
						arrayList = cached;
					} else {
						arrayList = (ArrayList<AirMessage>)cached.clone();
					}
				} else {
					// The new list is stored, and its gid goes to the front of the recency order.
					mMessageCache.put(gid, arrayList);
					mRecentUsedGidArray.add(0, gid);
					// max check
					for (int i=mRecentUsedGidArray.size()-1; i >= 20; i--) {
						// Gids beyond position 19 are evicted from the back. For example, with 21
						// gids the entry at index 20 is removed with its list. The gid just added
						// at index 0 is never evicted here.
						String removedGid = mRecentUsedGidArray.remove(i);
						mMessageCache.remove(removedGid);
					}
					// The freshly stored list is sorted, and then a copy is returned even when
					// ignoreLockupCache is true, so on this path callers never get the live list.
					Collections.sort(arrayList, mComparator);
					// clone
					arrayList = (ArrayList<AirMessage>)arrayList.clone();
				}
			}
		}
		return arrayList;
	}

	/**
	 * reverseSelect (내림차순 SELECT)
	 * @param gid : 그룹id
	 * @param sendAt : 탭하는 시점의 메시지의 send_at값 (채팅방 진입시에는 NULL로 합니다.)
	 * @param limit : 쿼리되는 개수
	 * @return arrayList : 실제로 쿼리된 결과를 Return.
	 */
	public List<AirMessage> reverseSelectByGid(String gid, String sendAt, int limit) {
		// Reads the database only; it neither fills nor reads the cache.
		return innerReverseSelectByGid(gid, sendAt, limit);
	}

	/**
	 * reverseSelect (내림차순 SELECT)
	 * @param gid : 그룹id
	 * @param sendAt : 탭하는 시점의 메시지의 send_at값 (채팅방 진입시에는 NULL로 합니다.)
	 * @param limit : 쿼리되는 개수
	 * @return AirMessage Type의 arrayList Return.
	 */
	private ArrayList<AirMessage> innerReverseSelectByGid(String gid, String sendAt, int limit) {
		// The query runs newest first with the given limit, and the cursor is then walked from
		// last to first, so the list comes out oldest first. For example, rows with send_at 5, 4,
		// 3 become [3, 4, 5].
		ArrayList<AirMessage> messageList = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();

			// An empty sendAt means no upper bound. Otherwise rows with send_at <= sendAt are
			// returned, so the message whose send_at was passed is itself included.
			if (ValidationUtils.isEmpty(sendAt)) {
				cursor = db.rawQuery(mQueryStatement + String.format(mLimitOffsetFormat, limit, 0),
						new String[] {gid});
			} else {
				cursor = db.rawQuery(mQueryStatementBySendAt + String.format(mLimitOffsetFormat, limit, 0),
						new String[] {gid, sendAt});
			}
			// An empty cursor fails moveToLast, and the result stays an empty list.
			if (cursor.moveToLast()) {
				do {
					AirMessage message = getAirMessageFromCursor(cursor);
					messageList.add(message);
				} while (cursor.moveToPrevious());
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageList;
	}

	/**
	 * reverseSelect (내림차순 SELECT)
	 * @param gid 그룹id
	 * @param senderPkkey 보낸 사람 pkKey
	 * @param sendAt 탭하는 시점의 메시지의 send_at값 (채팅방 진입시에는 NULL로 합니다.)
	 * @param limit 쿼리되는 개수
	 * @return arrayList 실제로 쿼리된 결과를 Return
	 */
	public ArrayList<AirMessage> reverseSelectByGidAndSenderPkkey(String gid, String senderPkkey, String sendAt, int limit) {
		// Works like innerReverseSelectByGid with an extra senderPkKey filter. The WHERE clause is
		// assembled at call time, so the send_at bound and its argument are added only when sendAt
		// is non-empty.
		ArrayList<AirMessage> messageList = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("gpn").append("=? and ").append("senderPkKey").append("=?");
            
            String querystmt_desc_send_at;
            String[] queryParam;
            // The argument array must line up with the ? marks: two values without sendAt, three
            // with it.
            if (ValidationUtils.isEmpty(sendAt) == false) {
                queryBuilder.append(" and ").append("send_at").append("<=?");
                querystmt_desc_send_at = queryBuilder.toString();
                queryParam = new String[] {gid, senderPkkey, sendAt};
            } else {
                querystmt_desc_send_at = queryBuilder.toString();
                queryParam = new String[] {gid, senderPkkey};
            }
            
            // The order is newest first, and the cursor is read in reverse below, so the result
            // again comes out oldest first.
            querystmt_desc_send_at = SQLiteQueryBuilder.buildQueryString(false, //distinct
                    "table_air_message", //tables
                    ALL_COLUMNS, //columns
                    querystmt_desc_send_at, //where
                    null, //groupBy
                    null, //having
                    "send_at desc , seq desc", //orderBy
                    null); //limit

			cursor = db.rawQuery(querystmt_desc_send_at + String.format(mLimitOffsetFormat, limit, 0),
					queryParam);

			if (cursor.moveToLast()) {
				do {
					AirMessage message = getAirMessageFromCursor(cursor);
					messageList.add(message);
				} while (cursor.moveToPrevious());
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messageList;
	}

	/**
	 * 테이블 중 send_at이 sendAt 이하인 메시지 가져옴.<br>
	 * gid가 비어 있으면 특정 gid를 제외한 모든 대화에서 가져온다.<br>
	 * @param sendAt 기준 send_at<br>
	 * @return ArrayList<AirMessage> 리스트 형식으로 return<br>
	 */
	public ArrayList<AirMessage> selectBeforeSendAtByGid(String sendAt, String gid) {
		// Returns null, not an empty list, when sendAt is empty, so callers must check for null.
		ArrayList<AirMessage> messageList = null;
		// Only a non-empty sendAt leads to a query. The rows come back in whatever order SQLite
		// yields.
		if (ValidationUtils.isEmpty(sendAt) == false) {
			messageList = new ArrayList<AirMessage>();
			Cursor cursor = null;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				// An empty gid selects rows of every gid except one fixed gpn value, up to the
				// send_at bound.
				if (ValidationUtils.isEmpty(gid)) {
					cursor = db.query(
							"table_air_message", //table
							ALL_COLUMNS,	//columns
							"gpn!=? AND send_at<=?",	//selection
							new String[] {"PU_O8HXAvR38hQ0", sendAt},	//selectionArgs
							null,	//groupBy
							null,	//having
							null	//orderBy
					);
				} else {
					cursor = db.query(
							"table_air_message", //table
							ALL_COLUMNS,	//columns
							"send_at<=? AND gpn=?",	//selection
							new String[] {sendAt, gid},	//selectionArgs
							null,	//groupBy
							null,	//having
							null	//orderBy
					);
				}
				while (cursor.moveToNext()) {
					AirMessage item = getAirMessageFromCursor(cursor);
					messageList.add(item);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return messageList;
	}

	/**
	 * 전송 대기 시간을 넘긴 전송중 메시지는 seq를 -1(전송실패)로 업데이트하고,<br>
	 * 아직 대기 시간 안에 있는 전송중 메시지들을 send_at 순서로 리턴한다.<br>
	 * @return ArrayList<AirMessage><br>
	 */
	public ArrayList<AirMessage> selectAndUpdatePendingMessage() {
		// The cutoff comes from DateTimeUtils.getMessagePendingDuringTime and is compared with the
		// send_at column. It is concatenated into the UPDATE as text, while the SELECT binds it.
		String sendAt = String.valueOf(DateTimeUtils.getMessagePendingDuringTime());
		ArrayList<AirMessage> list = new ArrayList<AirMessage>();
		Cursor cursor = null;
		StringBuffer sb;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			// Rows with seq -12345 and send_at at or before the cutoff are set to -1 in the
			// database. Cached copies are not touched here.
			sb = new StringBuffer("UPDATE ").append("table_air_message").append(" SET ");
			sb.append("seq");		// 시퀀스
			sb.append("=").append(-1L);
			sb.append(" WHERE ").append("seq").append("=").append(-12345L);
			sb.append(" AND ").append("send_at").append("<=").append(sendAt);
			db.execSQL(sb.toString());
			// The rows still at -12345 with send_at after the cutoff are returned oldest first.
			// Together with the update, each such row is either changed or returned, never both.
			cursor = db.query(
					"table_air_message", //table
					ALL_COLUMNS,	//columns
					"seq=? AND send_at>?",	//selection
					new String[] {String.valueOf(-12345L), sendAt},	//selectionArgs
					null,	//groupBy
					null,	//having
					"send_at asc"	//orderBy
					);
			while (cursor.moveToNext()) {
				AirMessage item = getAirMessageFromCursor(cursor);
				list.add(item);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 전송실패(seq가 -1) 메시지를 모아서 전달한다.<br>
	 * @return meassageList
	 */
	public List<AirMessage> selectAllFailedMessage() {
		// Collects the seq -1 rows of every gid, in no particular order.
		Cursor cursor = null;
		List<AirMessage> list = new ArrayList<AirMessage>();
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query("table_air_message", ALL_COLUMNS, "seq=?",
					new String[] { String.valueOf(-1L) }, null, null, null);

			while (cursor.moveToNext()) {
				AirMessage item = getAirMessageFromCursor(cursor);
				list.add(item);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * seq가 -45678 (누락) 인 record들의 client_seq 목록을 리턴한다.
	 * @return
	 */
	public ArrayList<Long> selectMissedClientSeq() {
		// Returns only the client_seq values of rows with seq -45678, not whole messages.
		ArrayList<Long> missedClientSeqList = new ArrayList<Long>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message",
					new String[] { "client_seq" },
					"seq=-45678",
					null, null, null, null);

			while (cursor.moveToNext()) {
				missedClientSeqList.add(cursor.getLong(0));
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return missedClientSeqList;
	}
	
	/**
	 * Attach Type을 갱신해야 하는 메시지 셋을 가져옴
	 * @return 메시지 list<br>
	 */
	private List<AirMessage> selectAttachTypeMigrationNeedMessage() throws SQLiteException {
		// Feeds the non-secret branch of performAttachTypeMigrationTaskIfNeeded with the rows
		// whose attach_type is -1.
		ArrayList<AirMessage> result = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query("table_air_message",
					ALL_COLUMNS,
					"attach_type=-1",
					null, null, null, null);

			while (cursor.moveToNext()) {
				AirMessage message = getAirMessageFromCursor(cursor);
				result.add(message);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Picks attach_type 0 rows whose metadata text contains "sec" in double quotes. This is a
	 * substring match, and performAttachTypeMigrationTaskIfNeeded re-checks each row's JSON type
	 * before changing anything.
	 */
	private List<AirMessage> selectMigraionNeedSecretMessage() throws SQLiteException {
		ArrayList<AirMessage> result = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			// The LIKE pattern is a fixed literal in the SQL, so no argument is bound.
			cursor = db.query("table_air_message",
					ALL_COLUMNS,
					"attach_type=0"
							+ " AND " + "attach_metadata" + " LIKE '%\"sec\"%'",
					null, null, null, null);

			while (cursor.moveToNext()) {
				AirMessage message = getAirMessageFromCursor(cursor);
				result.add(message);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 마지막으로 읽은 이후에 받은 메시지의 개수 (pseq 기준)
	 * @return
	 */
	public int getReceiveCountGroup(String gid, long lastReadSeq) {
		// Counts received rows with pseq > lastReadSeq and send_flag 0 in the table, then adds
		// cached received messages the query could not have returned.
		ArrayList<AirMessage> messageArray = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message", //table
					ALL_COLUMNS,	//columns
					"gpn=? and pseq>? and send_flag=?",	//selection
					new String[] {gid, String.valueOf(lastReadSeq), String.valueOf(0)},	//selectionArgs
					null,	//groupBy
					null,	//having
					"send_at,seq"	//orderBy
					);
			while (cursor.moveToNext()) {
				AirMessage item = getAirMessageFromCursor(cursor);
				messageArray.add(item);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The cache is merged after the query because cached messages may not be in the table yet.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null) {
				// With no database rows, every matching cached message counts, and no duplicate
				// check is needed.
				if (messageArray.isEmpty()) {
					for (AirMessage msg : cached) {
						if (msg != null && msg.getPseq() > lastReadSeq && msg.isReceivedMessage()) {
							messageArray.add(msg);
						}
					}
				} else {
					// The rows are sorted by send_at, so the last one has the latest send_at. A
					// cached message with a later send_at is counted, one with an earlier send_at
					// is assumed read already, and one with the same send_at is counted only if
					// its pseq is not among the rows. For example, with rows at "10" and "12", a
					// cached message at "13" counts and one at "11" does not.
					AirMessage lastMessage = messageArray.get(messageArray.size() - 1); // lastCheckItem
					boolean added;
					for (AirMessage msg : cached) {
						if (msg != null && msg.getPseq() > lastReadSeq && msg.isReceivedMessage()) {
							if (lastMessage != null && msg.getSendAt().compareTo(lastMessage.getSendAt()) != 0) {
								if (msg.getSendAt().compareTo(lastMessage.getSendAt()) > 0) {
									messageArray.add(msg);
								}
							} else {
								// Scans backwards because rows sharing the last send_at sit at the
								// end of the sorted result.
								added = false;
								for (int j=messageArray.size()-1; j>=0; j--) {
									AirMessage readItem = messageArray.get(j);
									if (readItem != null) {
										if (msg.getPseq().longValue() == readItem.getPseq().longValue()) {
											added = true;
											break;
										}
									}
								}
								if (added == false) {
									// 리스트에 캐시된 것이 추가되어 있지 않은 경우. 
									messageArray.add(msg);
								}
							}
						}
					}
				}
			}
		}
		
		return messageArray.size();
	}

	/**
	 * lastReadSeq 이후에 수신된 메시지 개수를 return한다.
	 * @param gid 그룹아이디
	 * @return lastReadSeq 이후에 받은 메시지 개수
	 */
	public int getReceiveCount(String gid, long lastReadSeq) {
		// Same merge as getReceiveCountGroup, but seq is used for both the filter and the
		// duplicate check.
		ArrayList<AirMessage> messageArray = new ArrayList<AirMessage>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message", //table
					ALL_COLUMNS,	//columns
					"gpn=? and seq>? and send_flag=?",	//selection
					new String[] {gid, String.valueOf(lastReadSeq), String.valueOf(0)},	//selectionArgs
					null,	//groupBy
					null,	//having
					"send_at,seq"	//orderBy
					);
			while (cursor.moveToNext()) {
				AirMessage item = getAirMessageFromCursor(cursor);
				messageArray.add(item);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// A cached message at the same send_at as the last row counts only if no row shares its
		// seq.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null) {
				if (messageArray.isEmpty()) {
					for (AirMessage msg : cached) {
						if (msg != null && msg.getSeq() > lastReadSeq && msg.isReceivedMessage()) {
							messageArray.add(msg);
						}
					}
				} else {
					AirMessage lastMessage = messageArray.get(messageArray.size() - 1); // lastCheckItem
					boolean added;
					for (AirMessage msg : cached) {
						if (msg != null && msg.getSeq() > lastReadSeq && msg.isReceivedMessage()) {
							if (lastMessage != null && msg.getSendAt().compareTo(lastMessage.getSendAt()) != 0) {
								if (msg.getSendAt().compareTo(lastMessage.getSendAt()) > 0) {
									messageArray.add(msg);
								}
							} else {
								added = false;
								for (int j=messageArray.size()-1; j>=0; j--) {
									AirMessage readItem = messageArray.get(j);
									if (readItem != null) {
										if (msg.getSeq().longValue() == readItem.getSeq().longValue()) {
											added = true;
											break;
										}
									}
								}
								if (added == false) {
									// 리스트에 캐시된 것이 추가되어 있지 않은 경우. 
									messageArray.add(msg);
								}
							}
						}
					}
				}
			}
		}

		return messageArray.size();
	}

	/**
	 * 메시지 전체 개수
	 * @return 전체 개수
	 */
	public int getCount(String gid) {
		// Counts all rows of the gid through cursor.getCount(). The cache is not consulted.
		int result = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message", //table
					ALL_COLUMNS,	//columns
					"gpn=?",	//selection
					new String[] {gid},	//selectionArgs
					null,	//groupBy
					null,	//having
					"send_at,seq"	//orderBy
					);
			result += cursor.getCount();
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 읽은(전송된) 가장 최근 메시지의 seq 값을 리턴해줌
	 * @return
	 */
	public long getLastReadSentSeq() {
		// Takes the largest seq among rows with send_flag 1 and send_result 3, across every gid.
		long seq = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message",
					new String[] { "max(seq)" },
					"send_flag=? and send_result=?",
					new String[] {String.valueOf(1), String.valueOf(3)}, 
					null,
					null,
					null
					);
			if (cursor.moveToFirst()) {
                seq = cursor.getLong(0);
            }
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return seq;
	}
	
	/**
	 * gid별 보낸 메시지 중 마지막 메시지의 client_seq값 리턴
	 * @param gid
	 * @return client_seq
	 */
	public long getLastMessageClientSeq(String gid) {
		// get cached message info
		Cursor cursor = null;
		// Scans the cached list from its end and returns the client_seq of the first sent message
		// found. A cached list with no sent message falls through to the database query.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null) {
				AirMessage message = null;
				for (int i=cached.size()-1; i >= 0; i--) {
					message = cached.get(i);
					if (message != null && message.isSentMessage()) {
						return message.getClientSeq();
					}
					message = null;
				}
			}
		}
		// when cached message is not exist
		long clientSeq = 0;
		// The fallback takes max(client_seq) over the gid's send_flag 1 rows.
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message",
					new String[] { "max(client_seq)" },
					"gpn=? and send_flag=?",
					new String[] {String.valueOf(gid), String.valueOf(1)}, 
					null,
					null,
					null
			);

			if (cursor.moveToFirst()) {
                clientSeq = cursor.getLong(0);
            }
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return clientSeq;
	}
			
	/**
	 * gid별 수신 메시지 중 가장 마지막 메시지의 seq값 리턴.
	 * @param gid
	 * @return
	 */
	public long getLastMessageSeq(String gid) {
		Cursor cursor = null;
		// Mirrors getLastMessageClientSeq for received messages: the cache is scanned from the
		// end, and the fallback takes max(seq) over send_flag 0 rows.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null) {
				AirMessage message = null;
				for (int i=cached.size()-1; i >= 0; i--) {
					message = cached.get(i);
					if (message != null && message.isReceivedMessage()) {
						return message.getSeq();
					}
					message = null;
				}
			}
		}
		// when cached message is not exist
		long seq = 0;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message",
					new String[] { "max(seq)" },
					"gpn=? and send_flag=?",
					new String[] {String.valueOf(gid), String.valueOf(0)}, 
					null,
					null,
					null
					);
			if (cursor.moveToFirst()) {
                seq = cursor.getLong(0);
            }
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return seq;
	}
	
	/**
	 * gid별 메시지 중 0보다 큰 가장 작은 seq값 리턴.
	 * @param gid
	 * @return
	 */
	public long getFirstMessageSeq(String gid) {
		// The smallest positive seq stored for the gid is taken from the database first.
		long seq = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query(
					"table_air_message",
					new String[] { "min(seq)" },
					"gpn=? and seq>0",
					new String[] {String.valueOf(gid)},
					null,
					null,
					null
					);
			if (cursor.moveToFirst()) {
                seq = cursor.getLong(0);
            }
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Only when the table gives no positive seq is the cached list scanned from its start, and
		// the first positive seq found is returned.
		if (seq <= 0) {
			synchronized (mMessageCacheAccessLock) {
				ArrayList<AirMessage> cached = mMessageCache.get(gid);
				if (cached != null) {
					// found first message
					for (AirMessage message : cached) {
						if (message != null && message.getSeq() > 0) {
							return message.getSeq();
						}
					}
				}
			}
		}
		return seq;
	}
	
	/**
	 * 각 대화별로 attach_type이 20이 아닌 메시지 중 seq가 가장 큰 메시지를 가져옴.
	 */
	public ArrayList<AirMessage> getLastmessageListForRecovery() {
		// For each gpn, returns the row with the greatest seq among rows whose attach_type is not
		// 20, used as the latest message per chat when recovering.
		Cursor cursor = null;
		AirMessage message;
		ArrayList<AirMessage> messageList = new ArrayList<AirMessage>();
		try {
			StringBuffer querystmt = new StringBuffer();
			// getAirMessageFromCursor reads by position, so the named columns are selected in
			// ALL_COLUMNS order.
			querystmt.append("SELECT ").append(TextUtils.join(",", ALL_COLUMNS)).append(" FROM ").append("table_air_message");
			querystmt.append(" WHERE ").append("table_air_message.seq");
			querystmt.append(" IN ");
			querystmt.append(" (");
			// The inner SELECT yields one max seq per gpn, and the outer query fetches the full
			// rows for those seq values.
			querystmt.append(" SELECT MAX(").append("table_air_message.seq").append(")");
			querystmt.append(" FROM ").append("table_air_message");
			// 이 종류를 제외한 최신 메시지를 복구시 보낸다.
			querystmt.append(" WHERE ").append("table_air_message.attach_type").append(" <>? ");
			querystmt.append(" GROUP BY ").append("table_air_message.gpn");
			querystmt.append(" )");
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.rawQuery(querystmt.toString(), new String[]{String.valueOf(20)});
			while (cursor.moveToNext()) {
				message = getAirMessageFromCursor(cursor);
				messageList.add(message);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return messageList;
	}

	/**
	 * 해당 gid의 가장 마지막 메시지를 하나 리턴한다. 캐시에서는 시스템 메시지를 제외한다.
	 * @param gid
	 * @return
	 */
	public AirMessage getLastMessage(String gid) {
		// Scans the cached list from its end and returns the first message that is not a system
		// message. If the list holds only system messages, the method falls through to the
		// database.
		AirMessage message = null;
		Cursor cursor = null;
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null) {
				for (int i=cached.size()-1; i >= 0; i--) {
					message = cached.get(i);
					if (message != null) {
						if (message.isSystemMessage() == false) {
							return message;
						}
						message = null;
					}
				}
			}
		}
		// when cached message is not exist
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			// SQLite fills bare columns in an aggregate query from the row that holds
			// max(send_at), so content, attach_type, seq, send_flag and fileName belong to the
			// newest non-20 row.
			cursor = db.query("table_air_message",
					new String[] {"max(send_at)", "content", "attach_type", "seq", "send_flag", "fileName"},
					"gpn=? and attach_type<>?",
					new String[] {String.valueOf(gid), String.valueOf(20)}, 
					null,
					null,
					"seq"
					);

			if (cursor.moveToFirst()) {
				// The result is a partial AirMessage: fields outside these six stay unset, gid
				// among them.
				message = new AirMessage();
				message.setSendAt(cursor.getString(0));
				message.setContent(cursor.getString(1));
				message.setAttachType(cursor.getInt(2));
				message.setSeq(cursor.getLong(3));
				message.setSendFlag(cursor.getInt(4));
				message.setFilename(cursor.getString(5));
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return message;
	}
	
	/*****************************
	 * Listener management
	 *****************************/
	
	private void registerNewMessageListener(NewMessageListener listener) {
		// Duplicates are not filtered, so a listener registered twice is called twice for each
		// event.
		synchronized (mNewMessageListenerArray) {
			if (listener != null) {
				mNewMessageListenerArray.add(listener);
			}
		}
	}

	/**
	 * Removes one occurrence of the listener. A listener registered twice needs two calls.
	 */
	public void unregisterNewMessageListener(NewMessageListener listener) {
		synchronized (mNewMessageListenerArray) {
			if (listener != null) {
				mNewMessageListenerArray.remove(listener);
			}
		}
	}

	/**
	 * Dispatches on the caller's thread while the listener lock is held. insert calls this under
	 * the cache lock as well.
	 */
	private void sendNewMessage(AirMessage message) {
		synchronized (mNewMessageListenerArray) {
			// A callback that calls unregisterNewMessageListener from this thread modifies the
			// list during the for-each and makes it throw ConcurrentModificationException.
			for (NewMessageListener listener : mNewMessageListenerArray) {
				listener.onNewMessage(message);
			}
		}
	}

	/**
	 * insertPreviousMessage calls this after releasing the cache lock, so these callbacks run
	 * without it.
	 */
	private void sendPreviousMessages(ArrayList<AirMessage> messages) {
		synchronized (mNewMessageListenerArray) {
			for (NewMessageListener listener : mNewMessageListenerArray) {
				listener.onPreviousMessages(messages);
			}
		}
	}
	
	/**
	 * 모든 메시지의 commit이 끝났을 때 호출된다. 이때, 모든 array의 가장 최근의 메시지만 남김.
	 */
	public void allMessageDBCommitted() {
		// Trims every cached list to its last 20 entries, visiting gids in recency order.
		synchronized (mMessageCacheAccessLock) {
			for (String gid : mRecentUsedGidArray) {
				innerMakeTwentyCacheMessages(gid);
			}
		}
	}
	
	/**
	 * Public wrapper that takes the cache lock around the trim for one gid.
	 */
	public void makeTwentyCacheMessages(String gid) {
		synchronized (mMessageCacheAccessLock) {
			innerMakeTwentyCacheMessages(gid);
		}
	}

	/**
	 * 가장 최근의 20개 메시지만 남김.
	 */
	private void innerMakeTwentyCacheMessages(String gid) {
		// Must run under mMessageCacheAccessLock. It removes from index 0 until 20 remain, for
		// example 23 entries lose their first 3, and a missing gid is ignored.
		ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
		if (messageArray != null) {
			int excessCount = 0;
			if (messageArray.size() > 20) {
				excessCount = messageArray.size() - 20;
			}
			for (int i=0; i<excessCount; i++) {
				messageArray.remove(0);
			}
		}
	}
	
	/**
	 * onNewMessage receives single messages accepted into the cache by insert; onPreviousMessages
	 * receives the older batch that insertPreviousMessage put into the cache.
	 */
	public interface NewMessageListener {
		public void onNewMessage(AirMessage message);
		public void onPreviousMessages(ArrayList<AirMessage> messages);
	}

	/*****************************
	 * Helper
	 *****************************/
	public static AirMessage getAirMessageFromCursor(Cursor c) {
		// Reads columns by index, so the cursor must select ALL_COLUMNS in that exact order. Index
		// 0 (_id) is not read.
		AirMessage message = new AirMessage();
		message.setSeq(c.getLong(1));
		message.setAttachMetadata(c.getString(2));
		message.setAttachType(c.getInt(3));
		message.setContent(c.getString(4));
		message.setSendFlag(c.getInt(5));
		message.setSendAt(c.getString(6));
		message.setSendResult(c.getInt(7));
		message.setGid(c.getString(8));
		// The senderPn column is stored in the message's attachTypeString field, and
		// buildContentValues writes it back the same way.
		message.setAttachTypeString(c.getString(9));
		message.setAttachLocalUri(c.getString(10));
		message.setClientSeq(c.getLong(11));
		message.setFilename(c.getString(12));
		message.setSenderPkKey(c.getString(13));
		message.setPseq(c.getLong(14));
		return message;
	}

	/**
	 * build ContentValues.
	 * @param message
	 * @return ContentValues
	 */
	public static ContentValues buildContentValues(AirMessage message) {
		// Puts only non-null fields, so an update leaves the columns of null fields unchanged, and
		// an insert leaves them to the table's defaults.
		ContentValues v = new ContentValues();
		if (message.getSeq() != null) v.put("seq", message.getSeq());
		if (message.getAttachMetadata() != null) v.put("attach_metadata", message.getAttachMetadata());
		if (message.getAttachType() != null) v.put("attach_type", message.getAttachType()); 
		// The content column takes getContentRawData(), not getContent().
		if (message.getContentRawData() != null) v.put("content", message.getContentRawData());
		if (message.getSendFlag() != null) v.put("send_flag", message.getSendFlag());
		if (message.getSendAt() != null) v.put("send_at", message.getSendAt());
		if (message.getSendResult() != null) v.put("send_result", message.getSendResult());
		if (message.getGid() != null) v.put("gpn", message.getGid());
		if (message.getAttachTypeString() != null) v.put("senderPn", message.getAttachTypeString());
		if (message.getAttachLocalUri() != null) v.put("attach_localpath", message.getAttachLocalUri());
		if (message.getClientSeq() != null) v.put("client_seq", message.getClientSeq());
		if (message.getFilename() != null) v.put("fileName", message.getFilename()); 
		if (message.getSenderPkKey() != null) v.put("senderPkKey", message.getSenderPkKey());
		if (message.getPseq() != null) v.put("pseq", message.getPseq());
		return v;
	}
	
	/**
	 * Returns the gid's rows for the three file attach types given to the template, highest seq
	 * first, including seq -1 rows and leaving out seq -12345 rows.
	 */
	public ArrayList<AirMessage> getFileMessages(String gid) {
		ArrayList<AirMessage> result = new ArrayList<AirMessage>();
		AirMessage message;
		
		String filterStatement = String.format(mWhereStatementForFileHistory, 2, 3, 6);
		
		// String.valueOf turns a null gid into the text "null"; single quotes are doubled to keep
		// the literal intact.
		filterStatement += String.format(mFilterStatementForTalkActivity, String.valueOf(gid).replace("'", "''"));
		
		if (ValidationUtils.isEmpty(filterStatement) == false) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						filterStatement,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						"seq DESC"	//orderBy
				);
				while (cursor.moveToNext()) {
					message = getAirMessageFromCursor(cursor);
					result.add(message);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}

	// 시퀀스 값이 큰순서로 정렬해서 가져옴
	public ArrayList<AirMessage> getDescImageMessages(String gid) {
		ArrayList<AirMessage> result = new ArrayList<AirMessage>();
		AirMessage message;
		
		// Uses the multi-view filter and orders by seq, highest first. getImageMessages uses the
		// same filter but orders by client_seq ascending.
		String filterStatement = String.format(mWhereStatementForImageMultiView, 1, 1001, 7);
		
		filterStatement += String.format(mFilterStatementForTalkActivity, String.valueOf(gid).replace("'", "''"));
		
		if (ValidationUtils.isEmpty(filterStatement) == false) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						filterStatement,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						"seq DESC"	//orderBy
				);
				while (cursor.moveToNext()) {
					message = getAirMessageFromCursor(cursor);
					result.add(message);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}

	/**
	 * Forces a commit before querying, then returns the same image rows as getDescImageMessages,
	 * sorted by client_seq ascending.
	 */
	public ArrayList<AirMessage> getImageMessages(String gid) {
		ArrayList<AirMessage> result = new ArrayList<AirMessage>();
		AirMessage message;
		
		String filterStatement = String.format(mWhereStatementForImageMultiView, 1, 1001, 7);
		
		filterStatement += String.format(mFilterStatementForTalkActivity, String.valueOf(gid).replace("'", "''"));
		
		if (ValidationUtils.isEmpty(filterStatement) == false) {
			Cursor cursor = null;
			try {
				// the open chat's rows may still wait in the instruction queue, unseen by a query
				AirTalkSqliteHelper.mInstance.forceCommitInstructionQueue();
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						filterStatement,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						"client_seq ASC"	//orderBy
				);
				while (cursor.moveToNext()) {
					message = getAirMessageFromCursor(cursor);
					result.add(message);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Fills each category's item count with the totals of its attach types, counted over all chats
	 * and leaving out rows with seq -1 or -12345.
	 */
	public void getMediaMessageCount(List<HistoryCategory> list) {
		Cursor cursor = null;
		
		try {
			
			// Counts are reset first, so categories with no rows report 0 and not a stale value.
			for (HistoryCategory item : list) {
				item.setItemCount(0L);
			}
			
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			// The query groups by attach_type, giving one row per type with its count.
			cursor = db.query(
					"table_air_message", //table
					new String[] { "attach_type", "COUNT(attach_type)" },	//columns
					"attach_type!=0 AND seq <> -1 AND seq <> -12345",	//selection
					null,	//selectionArgs
					"attach_type",	//groupBy
					null,	//having
					null	//orderBy
			);
			
			while (cursor.moveToNext()) {
				int type = cursor.getInt(0);
				long count = cursor.getLong(1);
				
				HistoryCategory.Type mappedType = null;
				
				// Several attach types map to one category, and their counts are summed. For
				// example, 5 IMAGE rows and 2 PC_IMAGE rows give Image a count of 7.
				switch (type) {
				case AirMessage.ATTACH_TYPE_IMAGE:
				case AirMessage.ATTACH_TYPE_PC_IMAGE:
				case AirMessage.ATTACH_TYPE_LOCKED_IMAGE:
					mappedType = HistoryCategory.Type.Image;
					break;
					
				case AirMessage.ATTACH_TYPE_VIDEO:
				case AirMessage.ATTACH_TYPE_LOCKED_VIDEO:
					mappedType = HistoryCategory.Type.Video;
					break;
					
				case AirMessage.ATTACH_TYPE_AUDIO:
				case AirMessage.ATTACH_TYPE_LOCKED_AUDIO:
					mappedType = HistoryCategory.Type.Audio;
					break;
					
				case AirMessage.ATTACH_TYPE_CALL:
					mappedType = HistoryCategory.Type.Call;
					break;
					
				case AirMessage.ATTACH_TYPE_LOCATION:
					mappedType = HistoryCategory.Type.Location;
					break;
					
				default:
					// Because the switch is inside the loop, continue moves on to the next cursor
					// row, so types without a category are ignored.
					continue;
				}
				
				// Only the first category in the list with the mapped type receives the count.
				for (HistoryCategory item : list) {
					if (item.getType() == mappedType) {
						item.setItemCount(item.getItemCount() + count);
						break;
					}
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return;
	}

	public void selectByURL(ArrayList<AirMessage> all, ArrayList<AirMessage> sent, ArrayList<AirMessage> recv) {
		AirMessage message;
		Cursor cursor = null;
		
		int count = 0;
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.rawQuery(mQueryStatementByURL, new String[] {"%http://%"});
			
			while (cursor.moveToNext()) {
				message = getAirMessageFromCursor(cursor);
				count++;
				if (all != null) {
					all.add(message);
				}
				
				// When sent is null, sent messages fall to the else branch and land in recv if it
				// is given.
				if (sent != null && message.isSentMessage()) {
					sent.add(message);
				} else {
					if (recv != null) {
						recv.add(message);
					}
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return;
	}
	
	public void getMediaMessages(HistoryCategory category, ArrayList<AirMessage> all, ArrayList<AirMessage> sent, ArrayList<AirMessage> recv) {
		AirMessage message;
		// Builds the selection from the category's type and its Sent or Received filter, and the
		// rows come back newest first.
		String filterStatement = formatWhereStatement(category);
		
		if (ValidationUtils.isEmpty(filterStatement) == false) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						filterStatement,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						"send_at DESC"	//orderBy
				);
				while (cursor.moveToNext()) {
					message = getAirMessageFromCursor(cursor);
					
					if (all != null) {
						all.add(message);
					}
					
					// The same sent and received split as selectByURL, so a null sent list sends
					// every row to recv.
					if (sent != null && message.isSentMessage()) {
						sent.add(message);
					} else {
						if (recv != null) {
							recv.add(message);
						}
					}
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return;
	}
	
	public void getCallMessages(HistoryCategory category, ArrayList<AirMessage> all, ArrayList<AirMessage> noAnswer) {
		AirMessage message;
		String filterStatement = formatWhereStatement(category);
		
		if (ValidationUtils.isEmpty(filterStatement) == false) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query(
						"table_air_message", //table
						ALL_COLUMNS,	//columns
						filterStatement,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						"send_at DESC"	//orderBy
				);
				while (cursor.moveToNext()) {
					message = getAirMessageFromCursor(cursor);
					
					if (all != null) {
						all.add(message);
					}
					
					// Every row goes to all when it is given, and rows that
					// AirVoipFlowManager.isNoAnswerCallLog accepts also go to noAnswer.
					if (noAnswer != null && AirVoipFlowManager.isNoAnswerCallLog(message)) {
						noAnswer.add(message);
					}
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return;
	}
	
	/**
	 * Maps the category type to attach_type numbers in one of the where templates. For types other
	 * than Call, it then appends a senderPkKey comparison against the user's own pk key from
	 * AirPreferenceManager.
	 */
	private String formatWhereStatement(HistoryCategory category) {
		String filterStatement = null;
		
		switch (category.getType()) {
		case Audio:
			filterStatement = String.format(mWhereStatementForMediaHistory, 3, 1003);
			break;
			
		case Image:
			filterStatement = String.format(mWhereStatementForImageHistory, 1, 1001, 7);
			break;
			
		case Video:
			filterStatement = String.format(mWhereStatementForMediaHistory, 2, 1002);
			break;
			
		case Location:
			filterStatement = String.format(mWhereStatementForLocationAndCallHistory, 5);
			break;
			
		case Call:
			filterStatement = String.format(mWhereStatementForLocationAndCallHistory, 4);
			break;

		default:
			break;
		}
		
		// Call categories ignore the Sent or Received filter. Others add "=" for Sent or "<>" for
		// Received.
		if (category.getType() != HistoryCategory.Type.Call) {
			switch (category.getFilter()) {
			case Sent:
				filterStatement += String.format(mFilterStatementForHistory,
						"=", AirPreferenceManager.getInstance().getPkKey());
				break;
				
			case Received:
				filterStatement += String.format(mFilterStatementForHistory,
						"<>", AirPreferenceManager.getInstance().getPkKey());
				break;

			default:
				break;
			}
		}
		
		return filterStatement;
	}

	/**
	 * 삭제 후보 파일 목록을 만든다.
	 * 타겟파일 목록 중 DB의 메시지나 설정, 대화방 테마에서 참조하는 미디어 파일을 제외한 나머지를 리턴한다.
	 * @param orgFolder
	 * @param all
	 * @return
	 */
	public ArrayList<String> getDeleteCandidatedFiles(String orgFolder, ArrayList<String> all) {
		// Removes from all every file still referenced and returns the rest as deletion
		// candidates. The caller's list is changed in place.
		Cursor cursor = null;
		ArrayList<String> needToDelete = new ArrayList<String>();
		// A null or empty input gives an empty result without touching the database.
		if (all != null && all.size() >= 1) {
			String path = null;
			int lastIndexOf = -1;
			try {
				SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getReadableDatabase();
				cursor = db.query(
						"table_air_message", //table
						new String[]{"attach_localpath"},	//columns
						"attach_localpath<> ''",	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						null	//orderBy
				);

				// Each stored attachment path is converted from a file URI to a path, and only its
				// file name is kept. The entry orgFolder plus that name is then removed from all,
				// so orgFolder must end with the separator. For example, with orgFolder "/x/" a
				// stored ".../mypeople/.media/a.jpg" removes "/x/a.jpg".
				while (cursor.moveToNext()) {
					path = cursor.getString(0);
					if (ValidationUtils.isEmpty(path) == false) {
						path = FileUtils.convertFileUriToPath(path);
						lastIndexOf = path.lastIndexOf("/");
						if (lastIndexOf != -1) {
							String file = path.substring(lastIndexOf + 1);
							// Only paths containing "/mypeople/.media/" protect a file. References
							// elsewhere are ignored.
							if (ValidationUtils.isContains(path, "/mypeople/.media/")) {
								all.remove(orgFolder + file);
							}
						}
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				// On a query failure the method returns the empty list, so no file is offered for
				// deletion when the references could not be read.
				return needToDelete;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// 설정 등에서 사용 중인 파일들
			ArrayList<String> trashs = new ArrayList<String>();
			// Files referenced by settings, themes, the profile, the splash image and the
			// ringtones are protected the same way.
			trashs.add(C.PRPopup.ImageFileLocalPath);
			trashs.add(AirVoipColorRingManager.getFilePath());
			// theme
			trashs.add(AirPreferenceManager.getInstance().getAlbumPictureThemePath());
			// profile / splash
			trashs.add(AirPreferenceManager.getInstance().getProfilePhotoFilePath());
			trashs.add(AirPreferenceManager.getInstance().getSplashImagePath());
			// recv ring
			trashs.add(AirPreferenceManager.getInstance().getReceiveRingCustom());
			// topic files
			try {
				// Each topic's wallpaper path is protected too. A failure here also returns the
				// empty list.
				ArrayList<AirTopic> airTopicList = AirTopicDao.getInstance().selectAll();
				if (airTopicList != null && airTopicList.size() > 0) {
					for (AirTopic item : airTopicList) {
						if (ValidationUtils.isEmpty(item.getThemeWallpaperPath()) == false) {
							trashs.add(item.getThemeWallpaperPath());
						}
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				return needToDelete;
			}

			path = null;
			lastIndexOf = -1;
			// Same name-and-folder test as for the message paths, applied to the collected setting
			// and theme paths.
			for (String item : trashs) {
				if (ValidationUtils.isEmpty(item) == false) {
					lastIndexOf = item.lastIndexOf("/");
					if (lastIndexOf != -1) {
						String file = item.substring(lastIndexOf + 1);

						if (ValidationUtils.isContains(item, "/mypeople/.media/")) {
							all.remove(orgFolder + file);
						}
					}
				}
			}

			// Whatever is left in all after both passes becomes the candidate list.
			for (String item : all) {
				needToDelete.add(item);
			}
		}
		return needToDelete;
	}
	
	public static void debugDump(Context context, String gid) {
		Cursor cursor = null;
		final String[] DEBUG_DUMP_COLUMNS = {
			"_id",
			"gpn",
			"seq",
			"attach_metadata",
			"attach_type",
			"content",
			"send_flag",
			"send_at",
			"send_result",
			"senderPn",
			"attach_localpath",
			"client_seq",
			"fileName",
			"senderPkKey",
			"pseq"
		};
		try {
			SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
			if (gid == null) {
				cursor = db.query(
						"table_air_message", //table
						DEBUG_DUMP_COLUMNS,	//columns
						null,	//selection
						null,	//selectionArgs
						null,	//groupBy
						null,	//having
						null	//orderBy
				);
			} else {
				cursor = db.query(
						"table_air_message", //table
						DEBUG_DUMP_COLUMNS,	//columns
						"gpn=?",	//selection
						new String[] { String.valueOf(gid) },	//selectionArgs
						null,	//groupBy
						null,	//having
						null	//orderBy
				);
			}
			
			while (cursor.moveToNext()) {
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Clears the cache field of each message cached for the gid, leaving the list and its
	 * membership unchanged.
	 */
	public void clearInnerMessageCache(String gid) {
		// 캐시된 메시지들의 캐시 필드를 비운다.
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				for (AirMessage msg : messageArray) {
					if (msg != null) {
						msg.setCacheField(null);
					}
				}
			}
		}
	}

	/**
	 * Reports true whenever a list exists for the gid, even an empty one.
	 */
	public boolean isCachePrepared(String gid) {
		boolean isCached = false; 
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray = mMessageCache.get(gid);
			if (messageArray != null) {
				isCached = true;
			}
		}
		return isCached;
	}
	
	
	/**
	 * Debug shell에서 사용하기 위한 method
	 */
	public void dumpMessageCacheStatus() {
		String debug = ""; 
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> messageArray;
			for (String gid : mRecentUsedGidArray) {
				if (debug.length() > 0) {
					debug += ", ";
				}
				messageArray = mMessageCache.get(gid);
				AirUser user = AirUserDao.getInstance().selectByPkKey(gid);
				if (user != null) {
					debug += user.getName();
				} else {
					debug += gid;
				}
				debug += ":" + messageArray.size();
			}
		}
	}
	
	/**
	 * Runs the attach-type migration at most until it succeeds or has failed three times, and the
	 * count is kept in preferences. Reaching 3, by success or by a fresh install, makes later
	 * calls return immediately.
	 */
	public void performAttachTypeMigrationTaskIfNeeded() {
		final int failedCnt = AirPreferenceManager.getInstance().getAttachTypeMigrationFailedCnt();
		// Three recorded failures stop further attempts.
		if (failedCnt >= 3) {
			return;
		}
		// An old version of "0.0.0" is treated as a fresh install, and the count is set to 3
		// without migrating.
		if (ValidationUtils.isSame(AirLaunchManager.getInstance().getOldVersion(), "0.0.0")) {
			// 신규 설치인 경우, 수행할 필요가 없음
			AirPreferenceManager.getInstance().setAttachTypeMigrationFailedCnt(3);
			return;
		}
		
		// The work runs on a new background thread, so this method returns before the migration
		// finishes.
		new Thread() {
			@Override
			public void run() {
				SQLiteDatabase transactionDB = null;
				try {
					// Every update in one run happens inside a single transaction. updateBySeq
					// also refreshes cached copies and may force commits.
					transactionDB = beginTransaction();
					/** 
					 * 4.3.0 이전 버전에서 업데이트한 경우 비밀 메시지(metadata의 type이 img 또는 text)의
					 * attach_type만 36으로 변경한다. 기존 metadata는 보관한다.
					 */
					if (ValidationUtils.isVersionUpdated("4.3.0", AirLaunchManager.getInstance().getOldVersion())) {
						// For upgrades that match the version check, only rows whose metadata JSON
						// type is "img" or "text" are changed to the secret-message attach type. A
						// failure on one row skips only that row.
						List<AirMessage> migraionCandidate = selectMigraionNeedSecretMessage();
						for (AirMessage candidate : migraionCandidate) {
							// 아랫 줄에서 Exception이 나면, 해당 메시지는 변경되지 않게됨.
							try {
								String type = JsonUtil.getString(candidate.getAttachMetadata(), "type");
								if (ValidationUtils.isSame(type, "img") || ValidationUtils.isSame(type, "text")) {
									candidate.setAttachType(AirMessage.ATTACH_TYPE_SECRET_MESSAGE);
									updateBySeq(candidate);
								}
							} catch (Exception e) {
								// nothing
							}
						}
					} else {
						// Otherwise the -1 attach_type rows are re-typed from their stored string.
						// Rows with a negative seq, or strings that parse to -1, are left
						// unchanged.
						List<AirMessage> migrationCandidate = selectAttachTypeMigrationNeedMessage();
						int attachType;
						for (AirMessage message : migrationCandidate) {
							// string 타입은 attach_type_string으로 얻어옴.
							attachType = AirMessage.parseAttachType(message.getAttachTypeString(), message.getGid(), false);
							if (message.getSeq() >= 0 && attachType != -1) {
								message.setAttachType(attachType);
								message.setAttachTypeString(null);
								updateBySeq(message);
							}
						}
					}
				} catch (Exception e) {
					// Any exception outside the per-row handling raises the failure count by one,
					// so the next call retries until three failures are recorded.
					AirPreferenceManager.getInstance().setAttachTypeMigrationFailedCnt(failedCnt + 1);
					return;
				} finally {
					if (transactionDB != null) {
						endTransaction(transactionDB);
					}
				}
				// 완료되면 다시 수행하지 않도록 최대 실패 카운트로 업데이트함.
				AirPreferenceManager.getInstance().setAttachTypeMigrationFailedCnt(3);
				return;
			}
		}.start();
	}
	
	/**
	 * Reads only the cached list for the gid and returns its messages whose seq equals
	 * SERVER_SEQ_FAILED. An uncached gid gives an empty list without a database query.
	 */
	public List<AirMessage> selectFailedMessageByGid(String gid) {
		ArrayList<AirMessage> messageArray = new ArrayList<AirMessage>();
		synchronized (mMessageCacheAccessLock) {
			ArrayList<AirMessage> cached = mMessageCache.get(gid);
			if (cached != null && cached.isEmpty() == false) {
				for (AirMessage msg : cached) {
					if (msg.getSeq().longValue() == AirMessage.SERVER_SEQ_FAILED) {
						messageArray.add(msg);
					}
				}
			}
		}
		return messageArray;
	}

}
