/*
 * Keeps the wallpaper theme list in the table_air_theme table, one row per theme with position,
 * name, date and state, through one shared instance created when the class loads. Writes are
 * matched on themeName, and deleteAll empties the table. selectAll returns themes sorted by
 * position and can leave out themes whose state is 0. buildContentValues and getAirThemeFromCursor
 * convert between AirWallpaperSkin objects and rows. Exceptions are caught inside each method.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirWallpaperSkin;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirThemeDao {
    public static final String[] ALL_COLUMNS = {
        "position",
        "themeName",
        "themeDate", 
        "themeState" };
    
    private static final boolean TR_LOG = false;
    
    private static final AirThemeDao mSingleton;
    static {
        // Runs at class load and needs AirApplication.getInstance() to be available then.
        mSingleton = createInstance();
    }
    
    private static AirThemeDao createInstance() {
        return new AirThemeDao(AirApplication.getInstance()
            .getApplicationContext());
    }

    public static AirThemeDao getInstance() {
        return mSingleton;
    }

    private AirThemeDao(final Context ctx) {
    }
    
    /**
     * Pass the returned database to endTransaction to close the transaction this opens.
     */
    public SQLiteDatabase beginTransaction() {
    	return AirSqliteHelper.mInstance.beginTransaction();
    }
    
    public boolean endTransaction(SQLiteDatabase db) {
    	return AirSqliteHelper.mInstance.endTransaction(db);
    }
    
    public boolean insert(AirWallpaperSkin airTheme) {
        try {
            final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.insert("table_air_theme", null, buildContentValues(airTheme));
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    public boolean update(AirWallpaperSkin airTheme) {
        try {
            final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                // The match uses String.valueOf, so a theme with a null name is looked up by the
                // text "null". A null name or date is also left out of the values by
                // buildContentValues, so it keeps the column's stored value instead of clearing
                // it.
                db.update("table_air_theme", buildContentValues(airTheme),
                    "themeName=?",
                    new String[] {String.valueOf(airTheme.getThemeName())});
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    public void delete(AirWallpaperSkin airTheme) {
        try {
            final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.delete("table_air_theme", "themeName=?",
                        new String[] {String.valueOf(airTheme.getThemeName())});
            }
        } catch (Exception e) {
        }
    }
    
	public void deleteAll() {
		try {
			final SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				// A null where clause deletes every row in the table.
				db.delete("table_air_theme", null, null);
			}
		} catch (Exception e) {
		}
	}
    
    /**
     * Returns an empty list when no rows match. It returns null only if no readable database was
     * given or an exception was thrown, so callers must tell these two cases apart.
     */
    public ArrayList<AirWallpaperSkin> selectAll(boolean includeNotInitilized) {
    	ArrayList<AirWallpaperSkin> themeList = null;
    	Cursor cursor = null;
    	try {
    		final SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
    		if (db != null) {
    			themeList = new ArrayList<AirWallpaperSkin>();
    			if (includeNotInitilized) {
    				// Both branches sort by position, so list order follows the stored position
    				// values. For example, rows with positions 2, 0 and 1 come back in the order
    				// 0, 1, 2.
    				cursor = db.query("table_air_theme", ALL_COLUMNS, null, null, null, null,
    			   	 		"position");
    			} else {
    				// themeState 0 marks a theme that is not initialized
    				cursor = db.query("table_air_theme", ALL_COLUMNS,
    						"themeState<>?",
    						new String[] { String.valueOf(0) }, null, null,
    						"position");
    			}
				while(cursor.moveToNext()){
					themeList.add(getAirThemeFromCursor(cursor));
				}
				return themeList;
    		}
    	}catch(Exception e) {
    	}finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return null;
    }
    
    public static ContentValues buildContentValues(AirWallpaperSkin airTheme) {
        final ContentValues row = new ContentValues();
        // Position and state are always written. Name and date are added only when non-null, so
        // missing values are not written as null.
        row.put("position", airTheme.getPosition());
        if (airTheme.getThemeName() != null)
            row.put("themeName", airTheme.getThemeName());
        if (airTheme.getThemeDate() != null)
            row.put("themeDate", airTheme.getThemeDate());
        row.put("themeState", airTheme.getThemeState());
        return row;
    }
    
    /**
     * Reads by index in ALL_COLUMNS order, with position and themeState read as ints. A cursor
     * with a different column order would fill the wrong fields.
     */
    public static AirWallpaperSkin getAirThemeFromCursor(final Cursor cursor) {
    	final AirWallpaperSkin AirWallpaperSkin = new AirWallpaperSkin();
    	AirWallpaperSkin.setPosition(cursor.getInt(0));
    	AirWallpaperSkin.setThemeName(cursor.getString(1));
    	AirWallpaperSkin.setThemeDate(cursor.getString(2));
    	AirWallpaperSkin.setThemeState(cursor.getInt(3));
    	return AirWallpaperSkin;
    }
    
}
