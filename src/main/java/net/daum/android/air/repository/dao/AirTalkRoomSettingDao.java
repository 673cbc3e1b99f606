/*
 * Stores per-chat-room settings as rows of type, key and value in the table_air_talkroom_setting
 * table, reached through one shared instance built when the class loads. Generic insert, update,
 * delete and select match rows on the type and key pair, while setPushBell and getPushBell fix the
 * type to "pushbell" and use a topic id as the key. Rows pass through buildContentValues on the
 * way in and getAirTalkRoomSettingFromCursor on the way out. Database and query failures are
 * caught inside each method and show up as false or null.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirTalkRoomSetting;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public class AirTalkRoomSettingDao {
	  public static final String[] ALL_COLUMNS = {
	        "referenceType",
	        "referenceKey",
	        "referenceValue" };
	  
	  /**
	   * Created in the static block, so AirApplication.getInstance() must already return the
	   * running application before this class is first touched.
	   */
	  private static final AirTalkRoomSettingDao mSingleton;
	  
	  private static final boolean TR_LOG = false;
	  
	static {
	    mSingleton = createInstance();
	  }
	  
	  private static AirTalkRoomSettingDao createInstance() {
	    return new AirTalkRoomSettingDao(AirApplication.getInstance()
	        .getApplicationContext());
	  }

	  public static AirTalkRoomSettingDao getInstance() {
	    return mSingleton;
	  }

	    /**
	     * The context is accepted but not kept; every method fetches its database from
	     * AirSqliteHelper.mInstance on each call.
	     */
	    private AirTalkRoomSettingDao(final Context ctx) {
	    }
	    
	    /**
	     * The database returned here is the one to hand back to endTransaction, so callers can
	     * group several of the calls below into one transaction.
	     */
	    public SQLiteDatabase beginTransaction() {
	    	return AirSqliteHelper.mInstance.beginTransaction();
	    }
	    
	    public boolean endTransaction(SQLiteDatabase db) {
	    	return AirSqliteHelper.mInstance.endTransaction(db);
	    }
	    
	public boolean insert(final AirTalkRoomSetting setting){
		try{
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				db.insert("table_air_talkroom_setting",
						null, buildContentValues(setting));
				// True means the insert call was reached without an exception; the row id that
				// SQLiteDatabase.insert returns is not checked.
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean update(AirTalkRoomSetting setting) {
		try {
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				// Rewrites all three columns of every row whose type and key match; if no row
				// matches, nothing changes and the method still returns true.
				db.update("table_air_talkroom_setting",
					buildContentValues(setting),
					"referenceType=? and referenceKey=?",
					new String[] {
						setting.getReferenceType(),
						setting.getReferenceKey() });
				return true;
			}
    	} catch (Exception e) {
    	}
    	return false;
    }
	
	public void delete(AirTalkRoomSetting setting) {
		try {
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				db.delete("table_air_talkroom_setting",
					"referenceType=? and referenceKey=?",
					new String[] {
						setting.getReferenceType(),
						setting.getReferenceKey() });
			}
		} catch (Exception e) {
		}
	}
    
	public AirTalkRoomSetting select(String refenceType, String referenceKey) {
		AirTalkRoomSetting setting = null;
		Cursor cursor = null;
		try {
    		final SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
    		if (db != null) {
    			cursor = db.query("table_air_talkroom_setting", ALL_COLUMNS,
					"referenceType=? and referenceKey=?",
				    new String[] {
				    	refenceType,
				    	referenceKey },
				    null, null, null);
    			// If several rows share the type and key, the loop keeps the last one read; with
    			// no rows, setting stays null and null is returned.
    			while(cursor.moveToNext()) {
    				setting = getAirTalkRoomSettingFromCursor(cursor);
    			}
				return setting;
    		}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached only when no readable database was given or an exception was thrown.
		return null;
	}
    
    private static ContentValues buildContentValues(AirTalkRoomSetting setting) {
		final ContentValues row = new ContentValues();
		row.put("referenceType", setting.getReferenceType());
		row.put("referenceKey", setting.getReferenceKey());
		row.put("referenceValue", setting.getReferenceValue());
		return row;
	}
    
	/**
	 * Reads by column index, so the cursor must list its columns in ALL_COLUMNS order: type, key,
	 * value.
	 */
	public static AirTalkRoomSetting getAirTalkRoomSettingFromCursor(final Cursor cursor) {
		final AirTalkRoomSetting setting = new AirTalkRoomSetting();
		setting.setReferenceType(cursor.getString(0));
		setting.setReferenceKey(cursor.getString(1));
		setting.setReferenceValue(cursor.getString(2));
		return setting;
	}
	
	public boolean setPushBell(String topicId, String value) {
		try {
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				AirTalkRoomSetting airTalkRoomSetting = new AirTalkRoomSetting("pushbell", topicId, value);
				// Deleting before inserting keeps at most one pushbell row per topic, so the
				// insert acts as a replace. Both statements run on the same database handle.
				db.delete("table_air_talkroom_setting",
					"referenceType=? and referenceKey=?",
					new String[] {
						airTalkRoomSetting.getReferenceType(),
						airTalkRoomSetting.getReferenceKey() });
				db.insert("table_air_talkroom_setting",
						null, buildContentValues(airTalkRoomSetting));
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public String getPushBell(String topicId) {
		Cursor cursor = null;
		String value = null;
		try {
			// Reads through the writable database. moveToFirst takes only the first match, and
			// with no match the value stays null.
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				cursor = db.query("table_air_talkroom_setting", ALL_COLUMNS,
					"referenceType=? and referenceKey=?",
				    new String[] {
				    	"pushbell",
				    	topicId },
				    null, null, null);
				if (cursor.moveToFirst()) {
					value = getAirTalkRoomSettingFromCursor(cursor).getReferenceValue();
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return value;
	}

}
