/*
 * Reads emoticon packs from table_air_emoticon_package and emoticons from table_air_emoticon.
 * Emoticons are looked up by pack or by a word matched against four language columns. The
 * pack-list, by-pack and by-content lookups pass exceptions on to the caller, while both keyword
 * searches catch them and return null. Row conversion relies on fixed column positions from
 * ALL_COLUMNS and EMOTICON_PACK_ALL_COLUMNS. The instance is built in the static initializer, so
 * the application object must exist when the class loads.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirEmoticonPack;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirEmoticonDao {
	
	@SuppressWarnings("unused")
	private static final boolean TR_LOG = false;
	private static final AirEmoticonDao mSingleton;
	/**
	 * Case-insensitive equality on ko, en, de and id, the column named by EmoticonColumns.IN. It
	 * has four placeholders, so every search binds the same word four times.
	 */
	private static final String EMOTICON_SELECTION = "UPPER(ko)=UPPER(?) OR UPPER(en)=UPPER(?) OR UPPER(de)=UPPER(?) OR UPPER(id)=UPPER(?)";
	
	/**
	 * Positions are fixed: getAirEmoticonFromCursor reads pack at 0, image at 1, then ko, en, de
	 * and id at 2 to 5.
	 */
	public static final String[] ALL_COLUMNS = { 
        "pack",
        "image",
        EmoticonColumns.KO,
        EmoticonColumns.EN,
        EmoticonColumns.DE,
        EmoticonColumns.IN
	};
	
	/**
	 * getAirEmoticonPackFromCursor reads pack at 0 and image at 1.
	 */
	public static final String[] EMOTICON_PACK_ALL_COLUMNS = { 
        EmoticonPackageColumns.PACK,
        EmoticonPackageColumns.IMAGE,
    };

	
	private static AirEmoticonDao createInstance() {
		return new AirEmoticonDao(AirApplication.getInstance().getApplicationContext());
	}
	
	public static AirEmoticonDao getInstance() {
		return mSingleton;
	}
	
	static {
		mSingleton = createInstance();
	}
	
	private AirEmoticonDao(Context context) {}
	
	/**
	 * Returns every pack row, or an empty list when the table is empty or no database is
	 * available; exceptions are rethrown after the cursor is closed.
	 */
	public ArrayList<AirEmoticonPack> selectAllEmoticonPack() throws Exception {
		Cursor cursor = null;
		ArrayList<AirEmoticonPack> result = new ArrayList<AirEmoticonPack>();
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			if(database != null) {
				cursor = database.query(
						"table_air_emoticon_package", EMOTICON_PACK_ALL_COLUMNS,
						null, new String[] {}, null, null, null);
				while(cursor.moveToNext()) {
					result.add(getAirEmoticonPackFromCursor(cursor));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Exact match on the pack column; an unknown pack or no database gives an empty list, and
	 * exceptions are rethrown.
	 */
	public ArrayList<AirEmoticon> selectByPack(String pack) throws Exception {
		Cursor cursor = null;
		ArrayList<AirEmoticon> result = new ArrayList<AirEmoticon>();
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			if(database != null) {
				
				
				cursor = database.query(
						"table_air_emoticon", ALL_COLUMNS,
						EmoticonColumns.PACK + "=?", new String[] { pack }, 
						null, null, null);
				while(cursor.moveToNext()) {
					result.add(getAirEmoticonFromCursor(cursor));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns the first matching row, or null when none match or no database is available; no
	 * order is given, so which of several matches comes first is not fixed.
	 */
	public AirEmoticon selectByContent(String content) throws Exception {
		Cursor cursor = null;
		AirEmoticon result = null;
		try {
			AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			if(database != null) {
				cursor = database.query(
						"table_air_emoticon", ALL_COLUMNS, 
						EMOTICON_SELECTION, new String[] {content, content, content, content}, null, null, null);
				if(cursor.moveToFirst()) {
					result = getAirEmoticonFromCursor(cursor);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return result;
	}
	
    /**
     * Groups by image, so each image appears once even when the keyword matches several of its
     * rows. Returns null rather than throwing when the query fails or no database is available.
     */
    public ArrayList<AirEmoticon> selectByKeyword(String keyword) {
    	Cursor cursor = null; 
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                ArrayList<AirEmoticon> list = new ArrayList<AirEmoticon>();
                cursor = database.query(
	                                    "table_air_emoticon",
	                                    ALL_COLUMNS,
	                                    EMOTICON_SELECTION,
	                                    new String[] {keyword, keyword, keyword, keyword},
	                                    EmoticonColumns.IMAGE,
	                                    null, null);
                while (cursor.moveToNext()) {
                    list.add(getAirEmoticonFromCursor(cursor));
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
     * A null array gives null, and a single keyword goes to the one-keyword search; otherwise all
     * keywords' selections are joined with OR. An empty array produces the clause "()", which
     * SQLite rejects, so the catch returns null.
     */
    public ArrayList<AirEmoticon> selectByKeyword(String[] keywords) {
    	if (keywords == null) {
    		return null;
    	} else if(keywords.length == 1) {
    		return selectByKeyword(keywords[0]);
    	}
    	
    	Cursor cursor = null; 
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                ArrayList<AirEmoticon> list = new ArrayList<AirEmoticon>();
                StringBuilder whereClause = new StringBuilder();
                int length = keywords.length;
                // each keyword is bound once per language column
                String[] whereArgs = new String[length * 4];
                whereClause.append("(");
                for (int i = 0; i < length; i++) {
                	String keyword = keywords[i];
                	whereClause.append(EMOTICON_SELECTION);
                	for (int j = 0; j < 4; j++) {
                		whereArgs[i * 4 + j] = keyword;
                	}
                	// Puts " OR " between selections but not after the last one.
                	if( i + 1 < length ) {
                		whereClause.append(" OR ");
                	}
                }
                whereClause.append(")");
                // Grouping by image means an emoticon matched by several keywords still appears
                // only once.
                cursor = database.query(
	                                    "table_air_emoticon",
	                                    ALL_COLUMNS,
	                                    whereClause.toString(),
	                                    whereArgs,
	                                    EmoticonColumns.IMAGE,
	                                    null, null);
                while (cursor.moveToNext()) {
                    list.add(getAirEmoticonFromCursor(cursor));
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
	 * Writes the same six columns that ALL_COLUMNS reads, under the EmoticonColumns names.
	 */
	public static ContentValues buildContentValues(AirEmoticon airEmoticon) {
		final ContentValues values = new ContentValues();
		values.put(EmoticonColumns.PACK, airEmoticon.getPack());
		values.put(EmoticonColumns.IMAGE, airEmoticon.getImage());
		values.put(EmoticonColumns.KO, airEmoticon.getKo());
		values.put(EmoticonColumns.EN, airEmoticon.getEn());
		values.put(EmoticonColumns.DE, airEmoticon.getDe());
		values.put(EmoticonColumns.IN, airEmoticon.getIn());
		return values;
	}
	
	/**
	 * Writes the two columns that EMOTICON_PACK_ALL_COLUMNS reads back.
	 */
	public static ContentValues buildContentValues(AirEmoticonPack airEmoticonPack) {
		final ContentValues values = new ContentValues();
		values.put(EmoticonPackageColumns.PACK, airEmoticonPack.getPack());
		values.put(EmoticonPackageColumns.IMAGE, airEmoticonPack.getImage());
		return values;
	}
	
	public static AirEmoticon getAirEmoticonFromCursor(Cursor cursor) {
		AirEmoticon emoticon = new AirEmoticon();
		emoticon.setPack(cursor.getString(0));
		emoticon.setImage(cursor.getString(1));
		emoticon.setKo(cursor.getString(2));
		emoticon.setEn(cursor.getString(3));
		emoticon.setDe(cursor.getString(4));
		emoticon.setIn(cursor.getString(5));
		return emoticon;
	}
	
	public static AirEmoticonPack getAirEmoticonPackFromCursor(Cursor cursor) {
		AirEmoticonPack emoticonPack = new AirEmoticonPack();
		emoticonPack.setPack(cursor.getString(0));
		emoticonPack.setImage(cursor.getString(1));
		return emoticonPack;
	}
	
	/**
	 * Column names for table_air_emoticon; IN holds "id", the same name used in
	 * EMOTICON_SELECTION.
	 */
	public static class EmoticonColumns {
		public static final String PACK = "pack";
		public static final String IMAGE = "image";
		public static final String KO = "ko";
		public static final String EN = "en";
		public static final String DE = "de";
		public static final String IN = "id";
	}
	
	public static class EmoticonPackageColumns {
		public static final String PACK = "pack";
		public static final String IMAGE = "image";
	}
	
}
