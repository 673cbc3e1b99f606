package net.daum.android.air.repository.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public class AirTalkSqliteHelper extends SQLiteOpenHelper {

	// [table_air_topic] 의 row 가 지워지면
	// 트리거가 같은 [gid] 를 가진 [table_air_group_notice] 의 row들을 지움.

	private static final boolean TR_LOG = false;

	private static final String TAG = AirTalkSqliteHelper.class.getSimpleName();

	public static final String TABLE_AIR_TOPIC = "table_air_topic";
	public static final String TABLE_AIR_GROUP_NOTICE = "table_air_group_notice";
	public static final String TABLE_AIR_MESSAGE = "table_air_message";
	public static final String TABLE_AIR_FAILED_MESSAGE = "table_failed_message";

	public static final String TRIGGER_AIR_TOPIC_DELETE = "trigger_air_topic_delete";

	private static final String DATABASE_NAME = "MFKJHUDISW";
	private static final int DATABASE_VERSION_6 = 6;
	private static final int DATABASE_VERSION_7 = 7;
	private static final int DATABASE_VERSION_8 = 8;
	private static final int DATABASE_VERSION_9 = 9;
	private static final int DATABASE_VERSION_10 = 10;
	private static final int CURRENT_DATABASE_VERSION = DATABASE_VERSION_10;

	private static final String FILTER = "mypeople";

	private Context mContext;

	/**
	 * Built eagerly when the class loads, so AirApplication.getInstance() must already return the
	 * application by then.
	 */
	public static final AirTalkSqliteHelper mInstance = createInstance();

	private static AirTalkSqliteHelper createInstance(){
		return new AirTalkSqliteHelper(AirApplication.getInstance().getApplicationContext());
	}
	private AirTalkSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
		mContext = context;
	}


	/**
	 * endTransaction flushes any pending sequence before close. If a transaction is already open,
	 * beginTransaction returns null and nothing is committed here.
	 */
	public void closeByTerminate(){
	    SQLiteDatabase db = beginTransaction();
	    endTransaction(db);
	    super.close();
	}

	/**
	 * Opening the database runs onCreate or onUpgrade, so a failing migration also returns false.
	 */
	public static boolean checkDbFileEnable(){
		boolean ret = true;
		try {
			mInstance.getWritableDatabase();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	/**
	 * Deletes every stored table, then rebuilds the current schema through onCreate.
	 */
	public static boolean recreateDbFile(){
		boolean ret = true;
		try {
			AirApplication.getInstance().deleteDatabase(DATABASE_NAME);
			mInstance.getWritableDatabase();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	/*
	 * onCreate() 는 트랜젝션이 최초 실행되며, 따라서
	 * onCreate() 내부에서 다시 트랜젝션이 새로 시작되면 안됨.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The topic table must exist before createGroupNoticeTableAndTopicTrigger, because the
		// trigger is defined on it.
		createTalkRoomTable(db);
		createTalkTable(db);
		createFailedMessageTable(db);
		createGroupNoticeTableAndTopicTrigger(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// This unconditional part runs on every version bump. Column adds are skipped when
		// present, but the thumbnail column is blanked on each upgrade.
		if(oldVersion < newVersion){
			// - table_air_topic 에 "theme_name" 컬럼 추가
			// - table_air_topic 에 "theme_wallpaper_path" 컬럼 추가
			// - table_air_message 의 "thumbnail" 컬럼 비움
			alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "theme_name", "TEXT", null);
			alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "theme_wallpaper_path", "TEXT", null);
			// Concatenating null yields "= null", which SQL reads as NULL.
			db.execSQL("UPDATE " + TABLE_AIR_MESSAGE + " SET " + "thumbnail" + " = " + null );
			// - TABLE_AIR_TOPIC 에 "gpk_key" 컬럼 추가
			// - TABLE_AIR_MESSAGE 에 "senderPkKey" 컬럼 추가
			alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "gpk_key", "TEXT", null);
			// senderPkKey must exist before fixSenderPkKeyErrorBeforeVersion8 updates it in the
			// version 8 step.
			alterTableAddColumnIfNotExists(db, TABLE_AIR_MESSAGE, "senderPkKey", "TEXT", null);
			// - msg failed 테이블 추가
			if(oldVersion < DATABASE_VERSION_6){
				createFailedMessageTable(db);
			}
			// - table_air_topic 테이블에 right_side_pkkeys 추가
			if(oldVersion < DATABASE_VERSION_7){
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "right_side_pkkeys", "TEXT", null);
			}
			// - table_air_topic 에 "title", "thumbnail_uri", "thumbnail_local_path",
			//   "property_flag", "last_read_seq" 컬럼 추가
			// - table_air_group_notice 생성 및 table_air_topic 삭제 trigger 작성
			if(oldVersion < DATABASE_VERSION_8){
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "title", "TEXT", null);
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "thumbnail_uri", "TEXT", null);
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "thumbnail_local_path", "TEXT", null);
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "property_flag", "INTEGER", "0");
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "last_read_seq", "INTEGER", "0");

				// 내가 보낸 메시지(send_flag=1)의 senderPkKey 를
				// 무조건 내 pkKey 로 동기화한다.
				fixSenderPkKeyErrorBeforeVersion8(db);

				createGroupNoticeTableAndTopicTrigger(db);
			}
			// - table_air_topic 에 "grp_ack_json" 추가 (그룹별 모든 멤버들 ACK 데이터 저장)
			// - table_air_message 에 "pseq" 컬럼 추가
			if(oldVersion < DATABASE_VERSION_9){
				// Rows that already exist get -1280. Tables made by createTalkTable have no
				// default, so new rows get NULL unless pseq is set.
				alterTableAddColumnIfNotExists(db, TABLE_AIR_MESSAGE, "pseq", "INTEGER", String.valueOf(-1280L));
				alterTableAddColumnIfNotExists(db, TABLE_AIR_TOPIC, "grp_ack_json", "TEXT", null);
			}

			// - table_air_message 의 "senderPn" 비움
			if(oldVersion < DATABASE_VERSION_10){
			    // A failure here is swallowed so the upgrade still completes.
			    try {
			        db.execSQL("UPDATE " + TABLE_AIR_MESSAGE + " SET " + "senderPn" + "=null WHERE senderPn is not null");
			    }catch (Exception e) {

			    }

			}
		}
	}

	private void createTalkRoomTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_AIR_TOPIC +
								" (_id INTEGER PRIMARY KEY AUTOINCREMENT"
								+ ", gpn TEXT"
								+ ", unread_counts INTEGER"
								+ ", sorted_gpn TEXT"
								+ ", last_chat_at TEXT"
								+ ", last_chat_seq INTEGER"
								+ ", gid TEXT"
								+ ", leaved INTEGER"
								+ ", last_chat_message TEXT"
								+ ", theme_name TEXT"
								+ ", theme_wallpaper_path TEXT"
								+ ", gpk_key TEXT"
								+ ", right_side_pkkeys TEXT"
								+ ", title TEXT"
								+ ", thumbnail_uri TEXT"
								+ ", thumbnail_local_path TEXT"
								+ ", property_flag INTEGER DEFAULT 0"
								+ ", last_read_seq INTEGER DEFAULT 0"
								+ ", grp_ack_json TEXT"
							+ ");";
		db.execSQL(sql);
	}

	private void createTalkTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE " + TABLE_AIR_MESSAGE +
								" (_id INTEGER PRIMARY KEY AUTOINCREMENT"
								+ ", seq INTEGER"
								+ ", attach_metadata VARCHAR(100)"
								+ ", attach_type INTEGER"
								+ ", content TEXT"
								+ ", send_flag INTEGER"
								+ ", send_at VARCHAR(20)"
								+ ", send_result INTEGER"
								+ ", thumbnail BLOB"
								+ ", gpn TEXT"
								+ ", senderPn VARCHAR(20)"
								+ ", attach_localpath TEXT"
								+ ", client_seq INTEGER"
								+ ", fileName TEXT"
								+ ", senderPkKey TEXT"
								+ ", pseq INTEGER"
							+ ");";
		db.execSQL(sql);
	}

	// 테이블이 이미 있으면 query 가 성공하고, 없으면 SQLException 이 발생하여 생성함.
	private void createFailedMessageTable(SQLiteDatabase db) {
		try{
			db.query(TABLE_AIR_FAILED_MESSAGE, AirFailedMessageDao.ALL_COLUMNS, null, null, null, null, null).close();
		}catch(SQLException ex){
			String sql = "CREATE TABLE " + TABLE_AIR_FAILED_MESSAGE +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT"
					+ ", gid TEXT"
					+ ", chat_client_seq INTEGER"
			+ ");";

			db.execSQL(sql);
		}
	}

	// version8:
	// 그룹 공지 테이블 생성, 그룹 공지 / 채팅 trigger 생성.
	private void createGroupNoticeTableAndTopicTrigger(SQLiteDatabase db) {

		// 기존 테이블 제거 후 테이블 생성
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_GROUP_NOTICE);
		// The table is dropped just before, so calling this again discards all stored notices.
		String sql = "CREATE TABLE " + TABLE_AIR_GROUP_NOTICE +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", gid TEXT"
				+ ", text TEXT"
				+ ", writerDate TEXT"
				+ ", pkkey TEXT"
				+ ", name TEXT"
				+ ", noticeSeq INTEGER"
				+ ", photo TEXT"
				+ ", flags INTEGER"
			+ ");";
		db.execSQL(sql);

		// 기존 트리거 제거 후 트리거 생성.
		db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AIR_TOPIC_DELETE);
		// gid=old.gid is never true when gid is NULL, so notices with a NULL gid are not removed.
		String trigger = "CREATE TRIGGER " + TRIGGER_AIR_TOPIC_DELETE + " "
							+ "BEFORE DELETE ON " + TABLE_AIR_TOPIC + " "
							+ "BEGIN DELETE FROM " + TABLE_AIR_GROUP_NOTICE + " "
							+ "WHERE gid=old.gid; "
						+ "END;";
		db.execSQL(trigger);
	}

	/**
	 * Returns null when the database is closed or read-only. Callers must check for it.
	 */
	public synchronized SQLiteDatabase getOnlyWritableDatabase() {

		SQLiteDatabase originDB = super.getWritableDatabase();

		SQLiteDatabase onlyWritableDB = null;
		if(null != originDB && originDB.isOpen() && !originDB.isReadOnly()){
			onlyWritableDB = originDB;
		}
		return onlyWritableDB;
	}

	// 이미 트랜잭션 중이면 null 을 반환하고,
	// 쓰기 가능한 DB 를 얻지 못하면 잠시 대기 후 null 을 반환함.
	public SQLiteDatabase beginTransaction(){
		// Returns null in two cases. If a transaction is already open, it returns at once and does
		// not nest. If no writable database is obtained, it returns after sleeping 100 ms. Passing
		// that null to endTransaction or cancelTransaction does nothing, so a nested caller never
		// ends the outer transaction.
		SQLiteDatabase db = null;

		try{
			db = getOnlyWritableDatabase();
			if (null != db) {
				if (!db.inTransaction()) {
					db.beginTransaction();
					return db;
				}
				return null;
			}
		}catch (Exception e) {}

		SystemClock.sleep(100L);
		return null;
	}

	// 트랜잭션을 성공으로 종료하고, 모아둔 마지막 시퀀스를 저장함.
	public void endTransaction(SQLiteDatabase db){
		// The pending sequence is flushed only after the commit, so the stored value never covers
		// rows that were not committed.
		if (null != db) {
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();

				updateLastSequenceToPreference(-1);

				return;
			}
		}
	}
	// 성공 표시 없이 종료하므로 rollback 됨.
	public void cancelTransaction(SQLiteDatabase db){
		// mlastSeq is reset here, so a sequence collected in the rolled-back transaction is not
		// saved at the next endTransaction.
		if (null != db) {
			if (db.inTransaction()) {
				db.endTransaction();
				mlastSeq = -1;
				return;
			}
		}
	}

	private void fixSenderPkKeyErrorBeforeVersion8(SQLiteDatabase db) {

		String mypkKey = AirPreferenceManager.getInstance().getPkKey();

		// Skipped when our own key is empty. Rows whose senderPkKey is NULL are matched through
		// the IS NULL test, because NULL<>? is not true.
		if (!ValidationUtils.isEmpty(mypkKey)) {
			ContentValues values = new ContentValues();
			values.put("senderPkKey", mypkKey);
			db.update(TABLE_AIR_MESSAGE, values, "send_flag=" + 1 + " AND (senderPkKey IS NULL OR senderPkKey<>?)", new String[]{mypkKey});
		}
	}

	/**
	 * Any failure of the probe query is treated as a missing column, so the ALTER runs and throws
	 * if the table itself is missing. A null or empty defaultValue adds no default clause.
	 */
	private void alterTableAddColumnIfNotExists(SQLiteDatabase db, String tabName, String colName, String colDescrSql, String defaultValue) throws SQLException {
		// check if column exists!
		Cursor cursor = null;
		try {
			cursor = db.query(tabName, null, null, null, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(colName);
				if (index < 0) {
					// column not exists
				} else {
					// column already exists
					return;
				}
			}
		} catch (Exception e) {
			// column names are not valid when table does not exist.
			// so when exception occurs, it means table does not exist.
			// or other errors may occur.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// at this point, the column does not exist. let's add.
		if(!ValidationUtils.isEmpty(defaultValue)){
			db.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql + " default " + defaultValue);
		}
		else{
			db.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql);
		}
	}

	/**
	 * Holds the caller's ContentValues by reference, so changing them after queueing changes what
	 * is later written. The same applies to InsertInstruction.
	 */
	private class UpdateInstruction {
		public String table;
		public ContentValues values;
		public String whereClause;
		public String[] whereArgs;

		public UpdateInstruction(String table, ContentValues values,
				String whereClause, String[] whereArgs) {
			this.table = table;
			this.values = values;
			this.whereClause = whereClause;
			this.whereArgs = whereArgs;
		}
	}

	private class InsertInstruction {
		public String table;
		public String nullColumnHack;
		public ContentValues values;

		public InsertInstruction(String table, String nullColumnHack,
				ContentValues values) {
			this.table = table;
			this.nullColumnHack = nullColumnHack;
			this.values = values;
		}
	}

	private class DeleteInstruction {
		public String table;
		public String whereClause;
		public String[] whereArgs;

		public DeleteInstruction(String table, String whereClause,
				String[] whereArgs) {
			this.table = table;
			this.whereClause = whereClause;
			this.whereArgs = whereArgs;
		}
	}

	// 큐잉 모드에서는 Update / Insert / Delete 를 큐에 모아두었다가
	// 하나의 트랜잭션으로 한꺼번에 커밋함.
	private static AtomicBoolean mInstructionQueueingMode = new AtomicBoolean(false);
	private final Object mInstructionQueueAccessLock = new Object();
	private final ArrayList<Object> mInstructionQueue = new ArrayList<Object>();

	// Update / Insert / Delete
	public void startInstructionQueueing(){
		mInstructionQueueingMode.set(true);
	}
	/**
	 * The mode is switched off before the drain starts on a background task. Writes arriving in
	 * between go straight to the database and can land before the queued ones.
	 */
	public void stopInstructionQueueing(){
		mInstructionQueueingMode.set(false);

		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {

				ArrayList<Object> queue;
				synchronized (mInstructionQueueAccessLock) {
					// Copy and clear under the lock, so producers can keep queueing while this
					// batch commits.
					queue = (ArrayList<Object>)mInstructionQueue.clone();
					mInstructionQueue.clear();
				}

				commitInstructionQueue(queue);

				return null;
			}

		}.execute();
	}

	// 대량으로 메시지가 writedb 되는 과정을 빠르게 처리한다.
	private void commitInstructionQueue(ArrayList<Object> queue) {

		if (queue != null) {
			if (!queue.isEmpty()) {
				// If db is null, endTransaction below does nothing. Each write then joins the
				// transaction that is already open, or commits on its own.
				SQLiteDatabase db = beginTransaction();
				SQLiteDatabase wdb = getWritableDatabase();
				for (Object i : queue) {
					if (i instanceof UpdateInstruction) {
						UpdateInstruction instruction = (UpdateInstruction) i;
						wdb.update(instruction.table, instruction.values, instruction.whereClause, instruction.whereArgs);
						updateLastSequence(instruction.table, instruction.values);
					} else if (i instanceof InsertInstruction) {
						InsertInstruction instruction = (InsertInstruction) i;
						wdb.insert(instruction.table, instruction.nullColumnHack, instruction.values);
						updateLastSequence(instruction.table, instruction.values);
					} else if (i instanceof DeleteInstruction) {
						DeleteInstruction instruction = (DeleteInstruction) i;
						wdb.delete(instruction.table, instruction.whereClause, instruction.whereArgs);
					}
				}
				queue.clear();
				endTransaction(db);

				// dao 에게 시퀀스 생성기에 lock 을 푸는 부탁
				// (모든 메시지 db 커밋된 이후)
				synchronized(mInstructionQueueAccessLock){
					// Only signals when nothing was queued during this commit. Otherwise the
					// signal waits for a later commit that finds the queue empty.
					if( 0 == mInstructionQueue.size() ){
						AirMessageDao.getInstance().allMessageDBCommitted();
					}
				}
			}
		}
	}

	/**
	 * Runs on the caller's thread and leaves queueing mode on. When queueing is off, queue stays
	 * null and nothing is committed.
	 */
	public void forceCommitInstructionQueue(){

		// 큐잉 모드일 때만 쌓여 있는 명령들을 꺼내어 즉시 커밋함.
	    ArrayList<Object> queue = null;
	    synchronized(mInstructionQueueAccessLock){
	        if(mInstructionQueueingMode.get()){
	            queue = (ArrayList<Object>)mInstructionQueue.clone();
	            mInstructionQueue.clear();
	        }
	    }
        commitInstructionQueue(queue);
	}

	/**
	 * Returns false when the write was only queued, and true when it was applied directly.
	 */
	public boolean insert(String table, String nullColumnHack, ContentValues values) throws SQLiteException {
		synchronized(mInstructionQueueAccessLock){
			if (mInstructionQueueingMode.get()) {
				mInstructionQueue.add(new InsertInstruction(table, nullColumnHack, values));
				return false;
			}
		}

		SQLiteDatabase wdb = getWritableDatabase();
		wdb.insert(table, nullColumnHack, values);
		updateLastSequence(table, values);
		return true;
	}

	public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLiteException {
		synchronized(mInstructionQueueAccessLock){
			if (mInstructionQueueingMode.get()) {
				mInstructionQueue.add(new UpdateInstruction(table, values, whereClause, whereArgs));
				return false;
			}
		}

		SQLiteDatabase wdb = getOnlyWritableDatabase();
		wdb.update(table, values, whereClause, whereArgs);
		updateLastSequence(table, values);
		return true;
	}

	public boolean delete(String table, String whereClause, String[] whereArgs) throws SQLiteException {
		synchronized(mInstructionQueueAccessLock){
			if (mInstructionQueueingMode.get()) {
				mInstructionQueue.add(new DeleteInstruction(table, whereClause, whereArgs));
				return false;
			}
		}

		SQLiteDatabase wdb = getWritableDatabase();
		wdb.delete(table, whereClause, whereArgs);
		return true;
	}

	// 트랜잭션 중에 받은 가장 큰 서버 시퀀스 (-1: 저장할 값 없음)
	private long mlastSeq = -1;

	/**
	 * Only message rows with a server seq > 0 and client_seq <= 0 count. For example, seq 42 with
	 * client_seq 0 inside a transaction raises mlastSeq to at least 42. Outside a transaction it
	 * is saved at once.
	 */
	private void updateLastSequence(String table, ContentValues values) {
		long sequence = 0;
		if (  AirApplication.getInstance().getCanUpdateSequence()) {
			if (TABLE_AIR_MESSAGE.equals(table) && values != null) {
					Long seqValue = values.getAsLong("seq");
					Long clientSeqValue = values.getAsLong("client_seq");
					sequence = (seqValue != null) ? seqValue : 0;

					 if(sequence > 0 && clientSeqValue != null && clientSeqValue <= 0  ) {
						if (getWritableDatabase().inTransaction()) {
							// 트랜잭션이 끝날 때 저장하도록 보관
							if (mlastSeq < sequence) {
								mlastSeq = sequence;
							}
						} else {
							updateLastSequenceToPreference(sequence);
						}
					}

			}
		}
	}

	// sequence 가 -1 이면 트랜잭션 중에 보관해 둔 값을 저장함.
	private void updateLastSequenceToPreference(long sequence) {

	    if(sequence == -1){

	        if(mlastSeq == -1){
	            // 이미 저장했음.
	            return;
	        }
	        // 저장하고 초기화.
	        sequence = mlastSeq;
	        mlastSeq = -1;
	    }

		final AirPreferenceManager pref = AirPreferenceManager.getInstance();
		long lastSeq = pref.getLastSequence();

		if (lastSeq <= sequence) {
			// Stores one past the sequence. If the stored value is 40 and seq 42 arrives, it
			// becomes 43. If seq 40 arrives, it becomes 41.
			pref.setLastSequence(sequence + 1);
		}
	}
}
