/*
 * Keeps the user's stickers, sticker packs and sticker keywords in three SQLite tables reached
 * through the shared AirSqliteHelper instance. Models become rows through the buildContentValues
 * overloads and are read back by the two cursor readers, which read columns by position. Queries
 * must therefore project the matching column array in its declared order. Write methods set
 * display order: a sticker with a negative order goes after the last one in its pack, and a new
 * pack goes before the first pack. updatePackListByOrders and deleteMySticker wrap their work in
 * beginTransaction/endTransaction and call cancelTransaction on an exception; the other writes
 * open no transaction here.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

/**
 * 내 스티커 DB 접근
 */
public final class AirMyStickerDao {

	/**
	 * Sticker table projection. Its order must match getAirMyStickerFromCursor, which reads index
	 * 0 as orders through index 6 as downloadable, so reordering or inserting a name here shifts
	 * every field read.
	 */
	public static final String[] MYSTICKER_ALL_COLUMNS = {
		"orders",
		"content",
		"image",
		"type",
		"pack",
		"count",
		"downloadable"
	};
	/**
	 * Pack table projection, read by position in getAirMyStickerPackFromCursor. The "icon" column
	 * is filled from and read into the model's image property.
	 */
	public static final String[] MYSTICKER_PACK_ALL_COLUMNS = {
		"orders",
		"packId",
		"packName",
		"type",
		"listImage",
		"icon",
		"count"
	};
	/**
	 * Keyword table projection; the selectByKeyword overloads read index 2, the sticker_image
	 * value, to look up the sticker row.
	 */
	public static final String[] MYSTICKER_KEYWORD_ALL_COLUMNS = {
		"_id",
		"keyword",
		"sticker_image"
	};

	private static final boolean TR_LOG = false;
	
	/**
	 * Built once in the static block when the class loads, so AirApplication.getInstance() must
	 * already return the application at that point.
	 */
	private static final AirMyStickerDao mSingleton;

	private AirMyStickerDao(Context context) {
		super();
	}
	
	private static AirMyStickerDao createInstance() {
		return new AirMyStickerDao(
				AirApplication.getInstance().getApplicationContext()
				);
	}
	
	public static AirMyStickerDao getInstance() {
		return mSingleton;
	}
	
	static {
		mSingleton = createInstance();
	}
	
	/**
	 * The returned handle must later go to exactly one of endTransaction or cancelTransaction. The
	 * two transactional methods here test it for null before using it.
	 */
	public SQLiteDatabase beginTransaction() {
		return AirSqliteHelper.mInstance.beginTransaction();
	}

	public boolean endTransaction(SQLiteDatabase db) {
		return AirSqliteHelper.mInstance.endTransaction(db);
	}
	
	public void cancelTransaction(SQLiteDatabase db) {
		AirSqliteHelper.mInstance.cancelTransaction(db);
	}

	/**
	 * Does nothing when no writable database is available; table setup itself is done by the
	 * helper.
	 */
	public void initializeStickerDB() throws Exception {
		SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
		if (db != null) {
			AirSqliteHelper.mInstance.initializeMyStickerTable(db);
		}
	}

	public static ContentValues buildContentValues(AirMySticker model) {
		ContentValues values = new ContentValues();
		values.put("orders", model.getOrder());
		values.put("content", model.getContent());
		values.put("image", model.getImage());
		values.put("type", model.getType());
		values.put("pack", model.getPack());
		values.put("count", model.getCount());
		values.put("downloadable", model.getDownloadable());
		
		return values;
	}

	/**
	 * The counter starts at -1 and is pre-incremented, so the reads hit indexes 0 through 6. The
	 * cursor must project MYSTICKER_ALL_COLUMNS in order.
	 */
	public static AirMySticker getAirMyStickerFromCursor(Cursor cursor) {
		AirMySticker model = new AirMySticker();
		
		int c = -1;
		model.setOrder(cursor.getInt(++c));
		model.setContent(cursor.getString(++c));
		model.setImage(cursor.getString(++c));
		model.setType(cursor.getInt(++c));
		model.setPack(cursor.getString(++c));
		model.setCount(cursor.getInt(++c));
		model.setDownloadable(cursor.getInt(++c));
		
		return model;
	}
	
	public static ContentValues buildContentValues(AirMyStickerPack model) {
		ContentValues values = new ContentValues();
		values.put("orders", model.getOrders());
		values.put("packId", model.getPackId());
		values.put("packName", model.getPackName());
		values.put("type", model.getType());
		values.put("listImage", model.getListImage());
		values.put("icon", model.getImage());
		values.put("count", model.getCount());
		
		return values;
	}

	/**
	 * Same positional scheme as the sticker reader, indexes 0 (orders) through 6 (count); type is
	 * read as a string here but as an int for stickers.
	 */
	public static AirMyStickerPack getAirMyStickerPackFromCursor(Cursor cursor) {
		AirMyStickerPack model = new AirMyStickerPack();
		
		int c = -1;
		model.setOrders(cursor.getInt(++c));
		model.setPackId(cursor.getString(++c));
		model.setPackName(cursor.getString(++c));
		model.setType(cursor.getString(++c));
		model.setListImage(cursor.getString(++c));
		model.setImage(cursor.getString(++c));
		model.setCount(cursor.getInt(++c));
		
		return model;
	}
	
	/**
	 * Returns true once a writable database is obtained and no exception follows. Any existing row
	 * with the same image is removed first, across all packs, so one image keeps a single row.
	 * Because no transaction is opened, a failure between delete and insert leaves the delete in
	 * place.
	 */
	public boolean insertOrReplace(AirMySticker sticker) {
		
		boolean webSuccess = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				webSuccess = true;
				
				// insert a sticker
				if (sticker.getOrder() < 0) {
					// Only a negative order triggers this lookup; any other order is stored as
					// given.
					cursor = db.query(
							"table_air_mysticker", 
							new String[] { "MAX(orders)", "COUNT(orders)" },
							"pack=?", 
							new String[] { sticker.getPack() }, 
							null, 
							null, 
							null);
					
					// last order update
					if (cursor.moveToFirst()) {
						// Example: a pack holding orders 0, 1 and 4 gives MAX 4 and COUNT 3, so
						// the sticker gets order 5. For an empty pack MAX is NULL and COUNT is 0,
						// so the count check assigns 0 rather than relying on how getInt reads
						// NULL.
						int lastOrder = cursor.getInt(0) + 1;
						int count = cursor.getInt(1);
						
						if (count > 0) {
							sticker.setOrder(lastOrder);
						} else {
							sticker.setOrder(0);
						}
					}
				}

				// delete previous sticker
				db.delete("table_air_mysticker",
						"image=?",
						new String[] { sticker.getImage() });
				
				// insert new sticker
				db.insert("table_air_mysticker", null, buildContentValues(sticker));
				
			}
		} catch (Exception e) {
			webSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return webSuccess;
	}

	/**
	 * An existing pack (matched by packId) keeps its stored orders, and all its other columns are
	 * overwritten. A new pack keeps a non-zero orders as given; orders 0 means "place before the
	 * first pack".
	 */
	public boolean insertOrReplace(AirMyStickerPack stickerPack) {
		
		boolean webSuccess = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				webSuccess = true;
				
				cursor = db.query(
						"table_air_mysticker_package", 
						new String[] { "orders" },
						"packId=?", 
						new String[] { stickerPack.getPackId() }, 
						null, 
						null, 
						null);
				
				if (cursor.moveToFirst()) {
					// sticker package exists.
					stickerPack.setOrders(cursor.getInt(0));
					
					// Uses the caller's object, whose orders was just set to the stored value, so
					// the update leaves the position unchanged.
					db.update("table_air_mysticker_package", buildContentValues(stickerPack), 
							"packId=?", 
							new String[] { stickerPack.getPackId() });
					
				} else {
					// new sticker package
					
					// orders update
					if (stickerPack.getOrders() == 0) {
						// Closed before the variable is reassigned, because the finally block can
						// only close the cursor the variable holds last.
						cursor.close();
						cursor = db.query(
								"table_air_mysticker_package", 
								new String[] { "MIN(orders)", "COUNT(orders)" },
								null, 
								null, 
								null, 
								null, 
								null);
	
						if (cursor.moveToFirst()) {
							int count = cursor.getInt(1);
							if (count > 0) {
								// Example: packs with MIN(orders) -2 and COUNT 5 give the new pack
								// -3, placing it first under "orders ASC". With no packs it stays
								// 0.
								stickerPack.setOrders(cursor.getInt(0) - 1);
							}
						}
					}

					// insert
					db.insert("table_air_mysticker_package", null, buildContentValues(stickerPack));
				}
			}
		} catch (Exception e) {
			webSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return webSuccess;
	}
	
	/**
	 * Returns the first custom pack (type "C") holding fewer than 30 stickers, or null when none
	 * matches or the query throws. There is no ORDER BY, so with several matches this query does
	 * not fix which one comes first.
	 */
	public AirMyStickerPack selectLastCustomPack() {
		AirMyStickerPack stickerPack = null;
		Cursor cursor = null;
		SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
		try {
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_package", 
						MYSTICKER_PACK_ALL_COLUMNS, 
						"count<30 AND type=?", 
						new String[] { "C" }, 
						null, 
						null, 
						null
				);
				while (cursor.moveToNext()) {
					stickerPack = getAirMyStickerPackFromCursor(cursor);
					break;
				}
			}
		} catch(Exception e) {
			stickerPack = null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return stickerPack;
	}
	
	/**
	 * First pack row with this packId, or null when absent or on error.
	 */
	public AirMyStickerPack selectMyStickerPackByPackId(String packId) {
		AirMyStickerPack stickerPack = null;
		Cursor cursor = null;
		SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
		try {
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_package", 
						MYSTICKER_PACK_ALL_COLUMNS, 
						"packId=?", 
						new String[] { packId }, 
						null, 
						null, 
						null
				);
				while (cursor.moveToNext()) {
					stickerPack = getAirMyStickerPackFromCursor(cursor);
					break;
				}
			}
		} catch(Exception e) {
			stickerPack = null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return stickerPack;
	}
	
	/**
	 * Counts custom packs that hold exactly 30 stickers and returns that count plus one. For
	 * example, two full packs give 3 and none gives 1. On an exception it returns 0, a value the
	 * normal path never produces.
	 */
	public int getCustomPackSequence() {
		int cnt = 0;
		Cursor cursor = null;
		SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
		try {
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_package", 
						MYSTICKER_PACK_ALL_COLUMNS, 
						"count=30 AND type=?", 
						new String[] { "C" }, 
						null, 
						null, 
						null
				);
				while (cursor.moveToNext()) {
					getAirMyStickerPackFromCursor(cursor);
					cnt++;
				}
			}
		} catch(Exception e) {
			return 0;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return cnt + 1;
	}
	
	/**
	 * 사용자 스티커를 신규 등록할 시에 패키지/스티커 둘 다 신규로 등록
	 */
	public boolean insertMyStickerPack(AirMyStickerPack stickerPack) {
		// Unlike insertOrReplace for packs, a new pack is always placed before the first existing
		// pack, regardless of its incoming orders, unless the table is empty. Then each sticker in
		// its list is written through insertMySticker. The loop stops at the first failure, and
		// stickers already written stay written.
		boolean webSuccess = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			webSuccess = true;
			if (db != null) {
				
				// insert or update sticker package
				cursor = db.query(
						"table_air_mysticker_package", 
						new String[] { "orders" },
						"packId=?", 
						new String[] { stickerPack.getPackId() }, 
						null, 
						null, 
						null);
				
				if (cursor.moveToFirst()) {
					// sticker package exists.
					stickerPack.setOrders(cursor.getInt(0));
					
					db.update("table_air_mysticker_package", 
							buildContentValues(stickerPack), 
							"packId=?", 
							new String[] { stickerPack.getPackId() });
					
				} else {
					// new sticker package
					cursor.close();
					
					cursor = db.query(
							"table_air_mysticker_package", 
							new String[] { "MIN(orders)", "COUNT(orders)" },
							null, 
							null, 
							null, 
							null, 
							null);
	
					// order update.
					if (cursor.moveToFirst()) {
						int count = cursor.getInt(1);
						if (count > 0) {
							stickerPack.setOrders(cursor.getInt(0) - 1);
						}
						
						// An aggregate query without GROUP BY always yields one row, so in
						// practice this insert runs whenever the pack was not found.
						db.insert("table_air_mysticker_package", null, buildContentValues(stickerPack));
					}
				}
				
				for (AirMySticker sticker : stickerPack.getStickerList()) {
					if (insertMySticker(sticker)) {
						continue;
					} else {
						webSuccess = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			webSuccess = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return webSuccess;
	}
	
	/**
	 * 사용자 커스텀 스티커 패키지 정보를 변경(스티커 리스트는 마지막 아이템만 등록)
	 */
	public boolean updateMyStickerCustomPack(AirMyStickerPack stickerPack) {
		// Overwrites the pack row, then writes only the last sticker of its list. An empty list
		// makes get(-1) throw; that is caught as false, after the pack row has already been
		// updated.
		boolean webSuccess = false;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			
			if (db != null) {
				webSuccess = true;
				db.update("table_air_mysticker_package", 
						buildContentValues(stickerPack), 
						"packId=?", 
						new String[] { stickerPack.getPackId() });
				
				AirMySticker lastSticker = stickerPack.getStickerList().get(stickerPack.getStickerList().size() - 1);
				if (insertMySticker(lastSticker)) {
				} else {
					webSuccess = false;
				}
			}
		} catch (Exception e) {
			webSuccess = false;
		}

		return webSuccess;
	}
	
	/**
	 * Stores the sticker with its orders as already set; no position is computed here. Deleting by
	 * image first keeps one sticker row per image, across packs. A keyword row is then added that
	 * links the sticker's content text to its image, which is what selectByKeyword searches.
	 */
	public boolean insertMySticker(AirMySticker sticker) {
		boolean success = true;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
			if (db != null) {
				// delete previous sticker
				db.delete("table_air_mysticker",
						"image=?",
						new String[] { sticker.getImage() });
				
				// insert new sticker
				db.insert("table_air_mysticker", null, buildContentValues(sticker));
				
				// insert new keyword
				db.insert("table_air_mysticker_keyword", null, AirMySticker.Keyword.buildContentValues(sticker.getImage(), sticker.getContent()));
			}
		} catch (Exception e) {
			success = false;
		} 

		return success;
	}

	/**
	 * Returns null, not an empty list, when there are no rows, and rethrows any exception. Sorting
	 * by orders ascending puts packs given negative orders by the insert methods first.
	 */
	public ArrayList<AirMyStickerPack> selectAllMyStickerPack() throws Exception {
		
		Cursor cursor = null;
		ArrayList<AirMyStickerPack> stickerList = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_package", 
						MYSTICKER_PACK_ALL_COLUMNS, 
						null, 
						null, 
						null, 
						null, 
						"orders ASC");
				
				while (cursor.moveToNext()) {
					if (stickerList == null) {
						stickerList = new ArrayList<AirMyStickerPack>();
					}
					stickerList.add(getAirMyStickerPackFromCursor(cursor));
				} 
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickerList;
	}

	/**
	 * Same contract as selectAllMyStickerPack: null when empty, exceptions rethrown, rows in
	 * ascending orders across all packs.
	 */
	public ArrayList<AirMySticker> selectAllMySticker() throws Exception {
		Cursor cursor = null;
		ArrayList<AirMySticker> stickerList = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						null, 
						null, 
						null, 
						null, 
						"orders ASC");
				
				while (cursor.moveToNext()) {
					if (stickerList == null) {
						stickerList = new ArrayList<AirMySticker>();
					}
					stickerList.add(getAirMyStickerFromCursor(cursor));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickerList;
	}
	

	/**
	 * Stickers of one pack in ascending orders, or null when the pack has none.
	 */
	public ArrayList<AirMySticker> selectMyStickerListByPack(String pack) throws Exception {
		Cursor cursor = null;
		ArrayList<AirMySticker> stickerList = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						"pack=?", 
						new String[] { pack }, 
						null, 
						null, 
						"orders ASC");
				
				while (cursor.moveToNext()) {
					if (stickerList == null) {
						stickerList = new ArrayList<AirMySticker>();
					}
					stickerList.add(getAirMyStickerFromCursor(cursor));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickerList;
	}

	/**
	 * Returns the first row with this image, or null when there is none or an error occurs. The
	 * while with an immediate break acts as a single if.
	 */
	public AirMySticker selectByImage(String image) {
		AirMySticker sticker = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						"image=?", 
						new String[] { image }, 
						null, 
						null, 
						null);
				
				while (cursor.moveToFirst()) {
					sticker = getAirMyStickerFromCursor(cursor);
					break;
				}
			}
		} catch (Exception e) {
			sticker = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sticker;
	}

	/**
	 * Matches both image and pack, so a row with the same image under another pack is not
	 * returned. Gives null on no match or error.
	 */
	public AirMySticker selectByPackAndImage(String pack, String image) {
		Cursor cursor = null;
		AirMySticker sticker = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						"image=? AND pack=?", 
						new String[] { image, pack }, 
						null, 
						null, 
						null
				);
				while (cursor.moveToFirst()) {
					sticker = getAirMyStickerFromCursor(cursor);
					break;
				}
			}
		} catch (Exception e) {
			sticker = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sticker;
	}

	/**
	 * With "orders ASC", the row returned is the lowest-ordered one among those with this image.
	 * Exceptions are rethrown rather than turned into null.
	 */
	public AirMySticker selectRepMySticker(String image) throws Exception {
		Cursor cursor = null;
		AirMySticker sticker = null;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						"image=?", 
						new String[] { image }, 
						null, 
						null, 
						"orders ASC");
				
				while (cursor.moveToFirst()) {
					sticker = getAirMyStickerFromCursor(cursor);
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sticker;
	}
	
	/**
	 * True only when a row with this image exists and its pack value is not empty by
	 * ValidationUtils.isEmpty. A row with an empty pack counts as absent.
	 */
	public boolean isExistMySticker(String image) throws Exception {
		Cursor cursor = null;
		boolean exist = false;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker", 
						MYSTICKER_ALL_COLUMNS, 
						"image=? ", 
						new String[] { image }, 
						null, 
						null, 
						"orders ASC");
				if (cursor.moveToFirst()) {
					final AirMySticker stricker = getAirMyStickerFromCursor(cursor);;
					if (!ValidationUtils.isEmpty(stricker.getPack())) {
						exist = true;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}

	/**
	 * True when any pack row has this packId; exceptions propagate.
	 */
	public boolean isExistMyStickerPack(String pack) throws Exception {
		Cursor cursor = null;
		boolean exist = false;
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_package", 
						MYSTICKER_PACK_ALL_COLUMNS, 
						"packId=?", 
						new String[] { pack }, 
						null, 
						null, 
						"orders ASC"
				);
				if (cursor.moveToFirst()) {
					exist = true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}

	/**
	 * Each matching keyword row is resolved through selectByImage. A keyword row whose image has
	 * no sticker row therefore adds a null entry. Errors are swallowed and the list gathered so
	 * far is returned, so the result is never null.
	 */
	public ArrayList<AirMySticker> selectByKeyword(String keyword) {
		Cursor cursor = null;
		ArrayList<AirMySticker> sticker = new ArrayList<AirMySticker>();
		try {
			SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
			if (db != null) {
				cursor = db.query(
						"table_air_mysticker_keyword", 
						MYSTICKER_KEYWORD_ALL_COLUMNS, 
						"keyword=?", 
						new String[] { keyword }, 
						null, 
						null, 
						null);
				
				while (cursor.moveToNext()) {
					sticker.add(selectByImage(cursor.getString(2)));
				}
			}
			
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return sticker;
	}

	public ArrayList<AirMySticker> selectByKeyword(String[] keywordArr) {
		
		ArrayList<AirMySticker> stickerList;
		
		// A single keyword goes to the one-keyword overload. Any other array, including null,
		// takes the IN-list path.
		if (keywordArr != null && keywordArr.length == 1) {
			stickerList = selectByKeyword(keywordArr[0]);
		} else {
			
			Cursor cursor = null;
			stickerList = new ArrayList<AirMySticker>();
			SQLiteDatabase db = null;
			try {
				db = AirSqliteHelper.mInstance.getReadableDatabase();
				if (db != null) {
					// One placeholder per keyword, e.g. three keywords give "keyword IN (?,?,?)",
					// bound positionally to keywordArr. A null array throws at the length read
					// inside the try, so an empty list is returned.
					StringBuilder selection = new StringBuilder("keyword IN (");
					for (int i = 0; i < keywordArr.length; i++) {
						selection.append(i == 0 ? "?" : ",?");
					}
					selection.append(")");
					cursor = db.query(
							"table_air_mysticker_keyword", 
							MYSTICKER_KEYWORD_ALL_COLUMNS, 
							selection.toString(), 
							keywordArr, 
							null, 
							null, 
							null
					);
					
					while (cursor.moveToNext()) {
						stickerList.add(selectByImage(cursor.getString(2)));
					}
				}
				
			} catch (Exception e) {
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return stickerList;
	}

	/**
	 * Same effect as initializeStickerDB.
	 */
	public void initializeMyStickerDB() throws Exception {
		SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
		if (db != null) {
			AirSqliteHelper.mInstance.initializeMyStickerTable(db);
		}
	}

	/**
	 * Renumbers packs 0, 1, 2… in list order, so the list order becomes the "orders ASC" display
	 * order. setOrders changes the caller's objects as well. Each row is fully overwritten from
	 * its object, keyed by packId. Returns false if the transaction cannot start or end, or if an
	 * exception occurs; in that last case the transaction is cancelled.
	 */
	public boolean updatePackListByOrders(ArrayList<AirMyStickerPack> stickerPackList) {
		boolean success = true;
		SQLiteDatabase db = null;
		try {
			db = beginTransaction();
			if (db != null) {
				int order = 0;
				for (AirMyStickerPack stickerPack : stickerPackList) {
					stickerPack.setOrders(order++);
					db.update("table_air_mysticker_package", 
							buildContentValues(stickerPack), 
							"packId=?", 
							new String[] { stickerPack.getPackId() });
				}
				
				if (endTransaction(db)) {
					
				} else {
					success = false;
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			success = false;
			if (db != null) {
				cancelTransaction(db);
			}
		}
		
		return success;
	}
	
	/**
	 * 사용자 스티커 패키지 삭제
	 */
	public void deleteMyStickerPack(AirMyStickerPack pack) throws Exception {
		// Removes only the pack row; sticker and keyword rows naming this pack are left in their
		// tables.
		SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
		if (db != null) {
			db.delete("table_air_mysticker_package", 
					"packId=?", 
					new String[] { pack.getPackId() });
		}
	}

	/**
	 * 사용자 스티커 개별 삭제
	 * @return 성공 시 true, 실패 시 false
	 */
	public boolean deleteMySticker(Iterable<AirMySticker> stickerList) throws Exception {
		// Within one transaction, each sticker is deleted by image and pack. Only the pack of the
		// first sticker whose pack row is found gets adjusted afterwards: its icon becomes the
		// remaining sticker with the highest orders, or the pack row is deleted when it has no
		// stickers left. Example: deleting order 5 from a pack with orders 0–5 sets the icon to
		// the order-4 image.
		boolean success = true;
		SQLiteDatabase db = null;
		try {
			db = beginTransaction();
			if (db != null) {
				
				AirMyStickerPack airMyStickerPack = null;
				for (AirMySticker sticker : stickerList) {
					
					if (airMyStickerPack == null) {
						// The lookup is repeated for later stickers only while no pack row has
						// been found yet.
						Cursor cursor = db.query(
								"table_air_mysticker_package", 
								MYSTICKER_PACK_ALL_COLUMNS, 
								"packId=?", 
								new String[] { sticker.getPack() }, 
								null, 
								null, 
								null
						);
						try {
							while (cursor.moveToNext()) {
								airMyStickerPack = getAirMyStickerPackFromCursor(cursor);
								break;
							}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
					
					db.delete("table_air_mysticker",
							"image=? AND pack=?", 
							new String[] { sticker.getImage(), sticker.getPack() });
				}
				
				if (airMyStickerPack != null) {
					// Sorted descending, so the first row is the highest-ordered sticker still in
					// the pack, the one insertOrReplace would have appended last.
					Cursor mystickerCursor = db.query(
							"table_air_mysticker", 
							MYSTICKER_ALL_COLUMNS, 
							"pack=?", 
							new String[] { airMyStickerPack.getPackId() }, 
							null, 
							null, 
							"orders DESC"
					);
					
					try {
						if (mystickerCursor.getCount() > 0) {
							while (mystickerCursor.moveToNext()) {
								AirMySticker lastMysticker = getAirMyStickerFromCursor(mystickerCursor);
								ContentValues contentValues = new ContentValues();
								contentValues.put("icon", lastMysticker.getImage());
								db.update("table_air_mysticker_package", 
										contentValues, 
										"packId=?", 
										new String[]{ airMyStickerPack.getPackId() }
								);
								
								break;
							}
						} else {
							// The pack is now empty, so its row is removed inside the same
							// transaction as the sticker deletions.
							db.delete("table_air_mysticker_package", "packId=?", new String[]{ airMyStickerPack.getPackId() });
						}
					} finally {
						if (mystickerCursor != null) {
							mystickerCursor.close();
						}
					}
				}
				
				if (endTransaction(db)) {
				} else {
					success = false;
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			// Any exception cancels the transaction, so none of this call's deletes or icon
			// updates are meant to persist.
			success = false;
			if (db != null) {
				cancelTransaction(db);
			}
		}

		return success;
	}
}
