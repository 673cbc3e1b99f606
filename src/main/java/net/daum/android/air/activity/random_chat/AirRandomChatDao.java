/*
 * Caches random-chat profiles in the SQLite table "table_air_random_chat_user" and reads them back
 * as AirRandomChatUser objects. The table holds the device user's own profile and the matched
 * users' profiles. Reads use getReadableDatabase and map each row by position through
 * buildAirRandomChatUser. Writes build their values through buildContentValues. Each write method
 * opens a transaction on the shared AirSqliteHelper.mInstance, writes through
 * getOnlyWritableDatabase, cancels the transaction on an exception, and ends it in finally. The
 * own profile is told apart from matches by comparing its pkkey with the key held by
 * AirPreferenceManager.
 */
package net.daum.android.air.activity.random_chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public class AirRandomChatDao {
	
	private static final boolean TR_LOG = false;

	private static final String TAG = AirRandomChatDao.class.getSimpleName();
	
	private static final String FILTER = "mypeople";
	
	/**
	 * buildAirRandomChatUser reads columns by index in exactly this order, so a new column must be
	 * added at the same position here and there.
	 */
	public static final String [] ALL_COLUMNS = { 
		AirRandomChatUser.COL_PK_KEY, 
		AirRandomChatUser.COL_NAME,
		AirRandomChatUser.COL_AGE,
		AirRandomChatUser.COL_BIRTH_YEAR,
		AirRandomChatUser.COL_ISMALE,
		AirRandomChatUser.COL_INTRODUCTION,
		AirRandomChatUser.COL_LOC_LATITUDE, 
		AirRandomChatUser.COL_LOC_LONGITUDE,
		AirRandomChatUser.COL_PHOTOS, 
		AirRandomChatUser.COL_MAIN_PHOTO,
		AirRandomChatUser.COL_DISTANCE,
		AirRandomChatUser.COL_MATCH_DATE,
		AirRandomChatUser.COL_IS_READ
	};
	
	/**
	 * Created eagerly when the class loads, so getInstance returns the same object on every call.
	 */
	private static final AirRandomChatDao mSingleton = createInstance();
	
	private static AirRandomChatDao createInstance() {
		return new AirRandomChatDao();
	}
	
	public static AirRandomChatDao getInstance() {
		return mSingleton;
	}
	
	/**
	 * 트랜잭션 생성
	 * , SQLiteDatabase을 반환한다 (beginTransaction() 성공한 경우)
	 * @param void
	 * @return SQLiteDatabase
	 **/
	public SQLiteDatabase beginTransaction() {
		return AirSqliteHelper.mInstance.beginTransaction();
	}
	
	/**
	 * 트랜잭션 종료, 커밋
	 * , boolean 성공 여부 반환 (endTransaction() 성공한 경우)
	 * @param SQLiteDatabase
	 * @return boolean
	 **/
	public boolean endTransaction(SQLiteDatabase db) {
		return AirSqliteHelper.mInstance.endTransaction(db);
	}
	
	/**
	 * 트랜잭션 취소
	 * @param SQLiteDatabase
	 * @return void
	 **/
	public void cancelTransaction(SQLiteDatabase db) {
		AirSqliteHelper.mInstance.cancelTransaction(db);
	}
	
	public AirRandomChatUser getRandomChatMyProfile() {
		// The own profile is stored under the user's own preference key, so it is read with the
		// same lookup as any other user.
		String myName = AirPreferenceManager.getInstance().getPkKey();
		return selectRandomChatUserByPkKey(myName);
	}
	
	public AirRandomChatUser selectRandomChatUserByPkKey(String pkkey) {
		AirRandomChatUser user = null;

		Cursor cursor = null;
		
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getReadableDatabase();
			if(null != database){
				// When several rows share a pkkey, only the first row in match_date order is used.
				cursor = database.query("table_air_random_chat_user", ALL_COLUMNS, 
						AirRandomChatUser.COL_PK_KEY + "=?", new String[] { pkkey } , null, null, AirRandomChatUser.COL_MATCH_DATE);

				if (cursor.moveToNext()) {
					user = buildAirRandomChatUser(cursor);
				}
			}
		}catch(Exception e){
			// Any failure is swallowed and gives null, so callers cannot tell a failed query from
			// a missing row.
			return user;
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
		return user;
	}
	
	public ArrayList<AirRandomChatUser> getRandomChatMatchUser() throws Exception{
		// The result stays null when no database is returned, and is an empty list when no rows
		// match.
		ArrayList<AirRandomChatUser> list = null;
		
		Cursor cursor = null;
		try {
			SQLiteDatabase database = AirSqliteHelper.mInstance.getReadableDatabase();
			if(null != database){
				list = new ArrayList<AirRandomChatUser>();
				String pkkeyStr = AirPreferenceManager.getInstance().getPkKey();				
				// Excludes the own profile and returns the newest match_date first.
				cursor = database.query("table_air_random_chat_user", ALL_COLUMNS, 
						AirRandomChatUser.COL_PK_KEY + "!=?" , new String[] { pkkeyStr }, null, null, AirRandomChatUser.COL_MATCH_DATE + " desc");
				
				while (cursor.moveToNext()) {
					AirRandomChatUser user = buildAirRandomChatUser(cursor);
					list.add(user);
				}				
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
				
		return list;
	}
	
	public void insertOrUpdateRandomChatUser(AirRandomChatUser user) throws Exception {
		// This transaction handle is the one that is cancelled on error and ended in finally.
		SQLiteDatabase transactionDB = AirSqliteHelper.mInstance.beginTransaction(); 
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			
			if(database != null && user != null){
				// An upsert by pkkey. For example, an unknown key updates 0 rows, so the same
				// values are then inserted as a new row.
				int affectedRow = database.update("table_air_random_chat_user", buildContentValues(user), 
					AirRandomChatUser.COL_PK_KEY + "=?", new String [] {user.getPkKey()}); 
				
				if(affectedRow < 1) {
					database.insert("table_air_random_chat_user", null, buildContentValues(user));
				}
			}
		}catch(Exception e){
			AirSqliteHelper.mInstance.cancelTransaction(transactionDB);
			// Because finally still runs endTransaction, a false result from it throws a new
			// Exception that replaces this one.
			throw e;
		}finally{
			if(!AirSqliteHelper.mInstance.endTransaction(transactionDB))
				throw new Exception("database endtransaction fail");
		}
	}
	
	/**
	 * The whole list is written in one transaction. A null element throws inside
	 * buildContentValues, which cancels the batch.
	 */
	public void insertOrUpdateRandomChatUser(ArrayList<AirRandomChatUser> list) throws Exception {
		SQLiteDatabase transactionDB = AirSqliteHelper.mInstance.beginTransaction(); 
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			
			if(database != null && list != null){
				for(AirRandomChatUser user : list){
					int affectedRow = database.update("table_air_random_chat_user", buildContentValues(user), 
							AirRandomChatUser.COL_PK_KEY + "=?", new String [] {user.getPkKey()}); 
						
					if(affectedRow < 1) {
						database.insert("table_air_random_chat_user", null, buildContentValues(user));
					} 
				}
			}
		}catch(Exception e){
			AirSqliteHelper.mInstance.cancelTransaction(transactionDB);
			throw e;
		}finally{
			if(!AirSqliteHelper.mInstance.endTransaction(transactionDB))
				throw new Exception("database endtransaction fail");
		}
	}
	
	public void deleteRandomChatUser(ArrayList<AirRandomChatUser> list) throws Exception {
		SQLiteDatabase transactionDB = AirSqliteHelper.mInstance.beginTransaction(); 
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			// The own key is read once so that the loop can skip the own profile.
			String pkkeyStr = AirPreferenceManager.getInstance().getPkKey();
			
			if(database != null && list != null){
				for(AirRandomChatUser user : list){
					// never delete the own profile
					if(!ValidationUtils.isSame(pkkeyStr, user.getPkKey())){
						database.delete("table_air_random_chat_user", 
								AirRandomChatUser.COL_PK_KEY + "=?", new String [] {user.getPkKey()}); 
					}
				}
			}
		}catch(Exception e){
			AirSqliteHelper.mInstance.cancelTransaction(transactionDB);
			throw e;
		}finally{
			if(!AirSqliteHelper.mInstance.endTransaction(transactionDB))
				throw new Exception("database endtransaction fail");
		}
	}
	
	public void deleteAll() throws Exception {
		SQLiteDatabase transactionDB = AirSqliteHelper.mInstance.beginTransaction(); 
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getOnlyWritableDatabase();			
			if(database != null ){
				// Unlike deleteRandomChatUser, this removes every row, including the own profile.
				database.delete("table_air_random_chat_user", null, null);				
			}
		}catch(Exception e){
			AirSqliteHelper.mInstance.cancelTransaction(transactionDB);
			throw e;
		}finally{
			if(!AirSqliteHelper.mInstance.endTransaction(transactionDB))
				throw new Exception("database endtransaction fail");
		}
	}
	
	public void setReadMatchListAll() throws Exception {
		SQLiteDatabase transactionDB = AirSqliteHelper.mInstance.beginTransaction(); 
		try{
			SQLiteDatabase database = AirSqliteHelper.mInstance.getOnlyWritableDatabase();			
			if(database != null ){
				ContentValues values = new ContentValues();
				values.put(AirRandomChatUser.COL_IS_READ, 1);
				
				// With no where clause, every row is marked read, the own profile included.
				database.update("table_air_random_chat_user", values, null, null);				
			}
		}catch(Exception e){
			AirSqliteHelper.mInstance.cancelTransaction(transactionDB);
			throw e;
		}finally{
			if(!AirSqliteHelper.mInstance.endTransaction(transactionDB))
				throw new Exception("database endtransaction fail");
		}
	}
	
	/**
	 * Unlike the other reads, this has no try block, so a query exception reaches the caller. It
	 * returns 0 when no database is available.
	 */
	public int getUnreadMatchListCount() {
		Cursor cursor = null;
		int count = 0;
		
		SQLiteDatabase database = AirSqliteHelper.mInstance.getReadableDatabase();
		if(database != null){
			cursor = database.query("table_air_random_chat_user", new String[]{AirRandomChatUser.COL_PK_KEY}, 
					AirRandomChatUser.COL_IS_READ + "!=?", new String[]{"1"}, null, null, null);
			if(cursor != null){
				count = cursor.getCount();
				cursor.close();
			}
		}		
		return count;
	}
	
	/**
	 * Uses the same filter as getRandomChatMatchUser but collects only the keys. A HashSet keeps
	 * no order, so the match_date sort does not carry into the result.
	 */
	public HashSet<String> getRandomChatMatchUserKeySet() throws Exception{
		HashSet<String> keyset = null;
		
		Cursor cursor = null;
		try {
			SQLiteDatabase database = AirSqliteHelper.mInstance.getReadableDatabase();
			if(null != database){
				keyset = new HashSet<String>();
				String pkkeyStr = AirPreferenceManager.getInstance().getPkKey();				
				cursor = database.query("table_air_random_chat_user", new String[] {AirRandomChatUser.COL_PK_KEY}, 
						AirRandomChatUser.COL_PK_KEY + "!=?" , new String[] { pkkeyStr }, null, null, AirRandomChatUser.COL_MATCH_DATE + " desc");
				
				while (cursor.moveToNext()) {
					keyset.add(cursor.getString(0));
				}				
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
				
		return keyset;
	}
	
	// ------------------------------------
	
	private AirRandomChatUser buildAirRandomChatUser(Cursor c) {
		AirRandomChatUser user = new AirRandomChatUser();
		
		// column order follows ALL_COLUMNS
		int columnIndex = 0;
		user.setPkKey(c.getString(columnIndex++));
		user.setName(c.getString(columnIndex++));
		user.setAge(c.getInt(columnIndex++));
		user.setBirthYear(c.getInt(columnIndex++));
		// Booleans are read back as integers, and any value above 0 counts as true.
		user.setIsMale(c.getInt(columnIndex++) > 0);
		user.setIntroduction(c.getString(columnIndex++));		
		user.setLocationLatitude(c.getDouble(columnIndex++));
		user.setLocationLongitude(c.getDouble(columnIndex++));
		// A null photos column leaves the user's image list null.
		user.setProfileImagesString(c.getString(columnIndex++));
		user.setMainPhoto(c.getString(columnIndex++));
		user.setDistance(c.getString(columnIndex++));
		user.setMatchDate(c.getString(columnIndex++));
		user.setRead(c.getInt(columnIndex++) > 0);
		
		return user;
	}
	
	private ContentValues buildContentValues(AirRandomChatUser user){
		ContentValues values = new ContentValues();
		
		// Null strings are left out, so an update keeps the stored column value instead of
		// overwriting it with null.
		if(user.getPkKey() != null) values.put(AirRandomChatUser.COL_PK_KEY, user.getPkKey());
		if(user.getName() != null) values.put(AirRandomChatUser.COL_NAME, user.getName());
		
		// Primitive fields are always written, so their default 0 values overwrite stored ones on
		// update.
		values.put(AirRandomChatUser.COL_AGE, user.getAge());
		values.put(AirRandomChatUser.COL_BIRTH_YEAR, user.getBirthYear());
		values.put(AirRandomChatUser.COL_ISMALE, user.isMale());
		
		if(user.getIntroduction() != null) values.put(AirRandomChatUser.COL_INTRODUCTION, user.getIntroduction());
		
		values.put(AirRandomChatUser.COL_LOC_LATITUDE, user.getLocationLatitude());
		values.put(AirRandomChatUser.COL_LOC_LONGITUDE, user.getLocationLongitude());
		
		String profileImages = user.getProfileImagesString();
		// An empty or null image list gives a null string, so the photos column is left as it was.
		if(profileImages != null) values.put(AirRandomChatUser.COL_PHOTOS, profileImages);
		if(user.getMainPhoto() != null) values.put(AirRandomChatUser.COL_MAIN_PHOTO, user.getMainPhoto());
		
		if(user.getDistance() != null) values.put(AirRandomChatUser.COL_DISTANCE, user.getDistance());
		if(user.getMatchDate() != null) values.put(AirRandomChatUser.COL_MATCH_DATE, user.getMatchDate());
		
		// only a read state is written, so an update never marks a user unread again
		if(user.isRead()) values.put(AirRandomChatUser.COL_IS_READ, user.isRead());
		
		return values;
	}
}
