/*
 * Reads and writes rows of table_air_charcon, each holding an id, a content string and an integer
 * type. The instance is built in the static initializer, so loading the class needs the
 * AirApplication instance to exist. Each method takes the shared helper's database per call.
 * buildContentValues and getAirCharconFromCursor convert between AirCharcon and rows. Failures
 * come back as -1, false, null or 0 rather than as exceptions.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirCharconDao {
	
    @SuppressWarnings("unused")
	private static final boolean TR_LOG = false;
	private static final AirCharconDao mSingleton;
	
	/**
	 * getAirCharconFromCursor reads these by position: 0 is _id, 1 is content, 2 is type.
	 */
	public static final String[] ALL_COLUMNS = { 
		"_id",
        "content",
        "type",
	};
	
	private static AirCharconDao createInstance() {
		return new AirCharconDao(AirApplication.getInstance().getApplicationContext());
	}
	
	public static AirCharconDao getInstance() {
		return mSingleton;
	}
	
	static {
		// Runs once, when the class is first initialized, so getInstance never returns a fresh
		// object.
		mSingleton = createInstance();
	}
	
	private AirCharconDao(Context context) {}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert, which yields -1 itself when the insert
	 * fails; -1 also comes back when no database is available or an exception is thrown.
	 */
	public long insert(AirCharcon charcon) {
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
			if( database != null ) {
				ContentValues values = buildContentValues(charcon);
				return database.insert(
						"table_air_charcon", null, values);
			}
		} catch (Exception e) {
		}
		return -1;
	}
	
	/**
	 * Matches the row by the charcon's id. True means the update ran without throwing, not that a
	 * row matched, so an unknown id still returns true.
	 */
	public boolean update(AirCharcon charcon) {
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
			if( database != null ) {
				ContentValues values = buildContentValues(charcon);
				database.update("table_air_charcon", 
						values, "_id=?", new String[] { String.valueOf(charcon.getId()) });
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * selection is raw SQL with no bound arguments, so any values must be written into it by the
	 * caller; a null selection deletes every row. Returns true on completion, and false when no
	 * database is available or on an exception.
	 */
	public boolean deleteSelection(String selection) {
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
			if( database != null ) {
				database.delete("table_air_charcon", selection, null);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
    /**
     * Sorted by type, then _id, both descending: higher types come first, and within a type the
     * highest ids come first. An empty table gives an empty list, but no database or a failed
     * query gives null.
     */
    public ArrayList<AirCharcon> selectAll() {
    	Cursor cursor = null; 
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                ArrayList<AirCharcon> list = new ArrayList<AirCharcon>();
                cursor = database.query("table_air_charcon", ALL_COLUMNS, 
	                                    null, 
	                                    null, null, null, "type DESC, _id DESC");
                while (cursor.moveToNext()) {
                	AirCharcon airEntityData = getAirCharconFromCursor(cursor);
                    list.add(airEntityData);
                }
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return null;
    }
    
    /**
     * Returns only rows whose type is 1, in no set order, with the same null versus empty-list
     * rules as selectAll.
     */
    public ArrayList<AirCharcon> selectCustom() {
    	Cursor cursor = null;
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                ArrayList<AirCharcon> list = new ArrayList<AirCharcon>();
                cursor = database.query("table_air_charcon", ALL_COLUMNS, 
	                                    "type=?", 
	                                    new String[] {
		                        			String.valueOf(1)
	                                    },
	                                    null, null, null);
                while (cursor.moveToNext()) {
                	AirCharcon airEntityData = getAirCharconFromCursor(cursor);
                    list.add(airEntityData);
                }
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return null;
    }
	
    /**
     * Counts type 1 rows with COUNT(_id); 0 comes back both for no rows and for any failure.
     */
    public int getCustomItemCount() {
        Cursor cursor = null;
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
            	cursor = database.query("table_air_charcon", 
            							new String[] { "COUNT(_id)" }, 
            							"type=?", 
            							new String[] {
	                            			String.valueOf(1)
            							},
            							null, null, null);
            	if (cursor.moveToFirst()) {
                	return cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }
	
	public static ContentValues buildContentValues(AirCharcon charcon) {
		final ContentValues values = new ContentValues();
		// An id of -1 leaves the _id column out, so an insert lets the database choose it and an
		// update leaves it as it is.
		if(charcon.getId() != -1) {
			values.put("_id", charcon.getId());
		}
		values.put("content", charcon.getContent());
		values.put("type", charcon.getType());
		return values;
	}
	
	public static AirCharcon getAirCharconFromCursor(Cursor cursor) {
		// The type at index 2 goes through the constructor; id and content are set afterwards.
		AirCharcon charcon = new AirCharcon(cursor.getInt(2));
		charcon.setId(cursor.getLong(0));
		charcon.setContent(cursor.getString(1));
		return charcon;
	}
	
}
