/*
 * Stores and reads stickers, sticker packs and sticker keywords in SQLite tables reached through
 * AirSqliteHelper.mInstance, and converts rows to and from AirSticker and AirStickerPack objects.
 * Writes build their rows with the static buildContentValues overloads. Reads select the columns
 * listed in ALL_COLUMNS or STICKER_PACK_ALL_COLUMNS and pass each cursor row to a binder that
 * reads by position, so each column list and its binder must keep the same order. Most sticker and
 * pack reads add the locale clause from AirStickerManager.getCurrentLocaleForQuery(), and many
 * also drop rows whose expireDate has passed. A transaction opened with beginTransaction must be
 * closed with endTransaction or cancelTransaction on the same database handle.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirStickerDao {

    private static final boolean TR_LOG = false;
    /**
     * Built while the class initialises, so AirApplication.getInstance() must already return a
     * live application the first time any member of this class is touched.
     */
    private static final AirStickerDao mSingleton = createInstance();

    private static AirStickerDao createInstance() {
        return new AirStickerDao(AirApplication.getInstance().getApplicationContext());
    }

    public static AirStickerDao getInstance() {
        return mSingleton;
    }

    /**
     * Keeps nothing from the context; every method reaches the database through
     * AirSqliteHelper.mInstance.
     */
    private AirStickerDao(final Context context) {
    }

    /**
     * Returns the database handle that the caller must later pass to endTransaction or to
     * cancelTransaction.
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
     * Replaces the sticker row whose image matches, in any locale, and then adds keyword rows for
     * it. The result only tells whether an exception was thrown; on an exception the method
     * returns false.
     */
    public boolean insertOrReplace(AirSticker airSticker) {
        try {
            SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if ( writableDb == null ) {
                return false;
            }
            
            /** update할 대상을 먼저 지웁니다 **/
            writableDb.delete("table_air_sticker_ex", "image" + "=?",
                    new String[] { airSticker.getImage() });
            
            writableDb.insert("table_air_sticker_ex", null, buildContentValues(airSticker));
            // sticker keyword insert :: (keyword, sticker_image)
            if (!ValidationUtils.isEmpty(airSticker.getKeyword())) {
                // Each comma-separated keyword becomes one (keyword, sticker_image) row. For
                // example, "hi,hello," gives two rows, because String.split drops trailing empty
                // strings.
                String keywords[] = airSticker.getKeyword().split(AirStickerDao.Keyword.SEPARATER_STRING);
                for (String keyword : keywords) {
                    writableDb.insert("table_air_sticker_keyword", null, AirStickerDao.Keyword.buildContentValues(airSticker.getImage(), keyword));
                }
            }
            
            if (!ValidationUtils.isEmpty(airSticker.getKeywordGlobal())) {
                // Only the keywords that AirStickerManager picks from the global keyword string
                // are stored, and nothing is stored when it picks an empty value.
                String selectedKeyword = AirStickerManager.getSelectedGlobalKeyword(airSticker.getKeywordGlobal());
                if (!ValidationUtils.isEmpty(selectedKeyword)) {
                    String keywordGlobal[] = selectedKeyword.split(AirStickerDao.Keyword.SEPARATER_STRING);
                    for (String keyword : keywordGlobal) {
                        writableDb.insert("table_air_sticker_keyword", null, AirStickerDao.Keyword.buildContentValues(airSticker.getImage(), keyword));
                    }
                }
            }
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Updates the pack row with the same pack and locale, or else inserts a new row placed ahead
     * of every existing pack of that locale in the orders sort.
     */
    public boolean insertOrUpdate(AirStickerPack stickerPack ) {
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if ( writableDb == null ) {
                return false;
            }

            cursor = writableDb.query("table_air_sticker_package",
                    new String[] { "orders" },
                    "pack" + "=? "+ " AND " + "locale" + "=?",
                    new String[] { stickerPack.getPack(), stickerPack.getLocale() }, null, null, null);

            if (cursor.moveToFirst()) {
                // The caller's object is changed so that the stored orders value wins over any
                // orders the caller set, and an existing pack keeps its place in the list.
                stickerPack.setOrders(cursor.getInt(0));
                writableDb.update("table_air_sticker_package", buildContentValues(stickerPack), "pack" + "=? "+ " AND " + "locale" + "=?", new String[] { stickerPack.getPack(), stickerPack.getLocale() });
            } else {
                // The first cursor is closed before the variable is reused, so the finally block
                // only has to close the second one.
                cursor.close();
                cursor = null;
                // An aggregate without GROUP BY returns exactly one row even when no row matches,
                // so moveToFirst succeeds and the insert always runs.
                cursor = writableDb.query("table_air_sticker_package",  new String[] {"MIN("+"orders"+")", "COUNT("+"orders"+")"},
                                                    "locale" + "=?",
                        new String[] { stickerPack.getLocale() }, null, null, null);
                if ( cursor.moveToFirst()) {
                    int count = cursor.getInt(1);
                    // The new pack gets the smallest orders value minus one, so it sorts first
                    // under "orders ASC". For example, existing orders 0, 1 and 2 give MIN 0 and
                    // COUNT 3, and the new pack gets -1. When COUNT is 0 the pack keeps whatever
                    // orders value it already held.
                    if(count > 0) stickerPack.setOrders( cursor.getInt(0) - 1);
                    writableDb.insert("table_air_sticker_package", null, buildContentValues(stickerPack));
                }
            }
            return true;
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Inserts each prepared keyword row inside one helper transaction. Any failure cancels the
     * transaction and is rethrown, and an endTransaction that returns false is turned into an
     * exception.
     */
    public void insertKeywords( ArrayList<ContentValues> data) throws Exception {
        // transaction 단위로 처리
        SQLiteDatabase db = AirSqliteHelper.mInstance.beginTransaction();
        try {
            SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (writableDb == null || data == null ) {
                // Returning here still runs the finally block, so the transaction opened above is
                // ended even when nothing is inserted.
                return;
            }

            for (ContentValues contents : data) {
                writableDb.insert("table_air_sticker_keyword", null, contents);
            }

        } catch (Exception e) {
            // On this path cancelTransaction runs first, and then the finally block calls
            // endTransaction. If that call also fails, its exception replaces the one rethrown
            // here.
            AirSqliteHelper.mInstance.cancelTransaction(db);
            throw e;
        } finally {
            if (!AirSqliteHelper.mInstance.endTransaction(db)) {
                throw new Exception("database endtransaction fail");
            }
        }
    }


    /**
     * Matches on both image and locale, unlike delete and insertOrReplace, which match on image
     * alone. It returns true even when no row matched.
     */
    public boolean update( AirSticker airSticker ) {
        try {
            SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if ( writableDb == null ) {
                return false;
            }

            writableDb.update("table_air_sticker_ex", buildContentValues(airSticker), "image" + "=? "+ " AND " + "locale" + "=?", new String[] { airSticker.getImage(), airSticker.getLocale() });
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Removes only the rows of table_air_sticker_ex that have this image, across all locales. It
     * does not touch the keyword table.
     */
    public boolean delete( AirSticker airSticker ) {
        try {
            SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if ( writableDb == null ) {
                return false;
            }

            writableDb.delete("table_air_sticker_ex", "image" + "=?", new String[] { String.valueOf(airSticker.getImage()) });
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Stores the list's order as consecutive orders values inside one transaction. For example, a
     * list [A, B, C] is written as 0, 1, 2. It returns true only when endTransaction reports
     * success.
     */
    public boolean updatePackListByOrders(ArrayList<AirStickerPack> packList) {
        SQLiteDatabase db = null;
        try {
            db = beginTransaction();
                if (db != null) {
                    int ordersCount = 0;
                    for (AirStickerPack stickerPack : packList) {
                        // The post-increment gives the first pack 0, and each later pack gets the
                        // previous value plus one.
                        stickerPack.setOrders(ordersCount++);
                        db.update("table_air_sticker_package", buildContentValues(stickerPack),
                                "pack" + "=? "+ " AND " +
                                        "locale" + "=?",
                                new String[]{stickerPack.getPack(), stickerPack.getLocale()});
                    } 
               } else {
                    return false;
                }
            if (endTransaction(db)) {
                return true;
            }
        } catch (Exception e) {
            if (db != null) {
                // Any exception, including one from a null list, cancels the open transaction, and
                // the method then returns false.
                cancelTransaction(db);
            }
        }
        return false;
    }

    public void deleteStickerPack(String pack) throws Exception {
        SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
        if ( writableDb == null ) {
            return;
        }
        // Matches on pack alone, so the pack's rows in every locale are removed. Its sticker rows
        // stay in table_air_sticker_ex.
        writableDb.delete("table_air_sticker_package", "pack" + "=?", new String[] { pack });
    }

    /**
     * 스티커 관련 테이블 초기화
     * @throws Exception
     */
    public void initializeStickerDB() throws Exception {
        // Returns quietly when there is no writable database. Otherwise it resets the sticker
        // tables through the helper between beginTransaction and endTransaction, and it passes the
        // writable handle, not the value returned by beginTransaction, to endTransaction.
        SQLiteDatabase writableDb = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
        if ( writableDb == null ) {
            return;
        }

        AirSqliteHelper.mInstance.beginTransaction();
        AirSqliteHelper.mInstance.initializeStickerTable(writableDb);
        AirSqliteHelper.mInstance.endTransaction(writableDb);
    }

    /**
     * Lists the stickers of the current locale whose type is not 2 and which have not expired,
     * newest download first, then by pack and _id. An expireDate of 0 means the sticker never
     * expires. Any other value must be greater than the current time in milliseconds.
     */
    public ArrayList<AirSticker> selectAll() throws Exception {
        Cursor cursor = null;
        ArrayList<AirSticker> retList = new ArrayList<AirSticker>();

        try {
            // Unlike the other readers, this one opens the writable database and has no null check
            // before querying.
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getWritableDatabase();
            cursor = readableDb.query("table_air_sticker_ex", ALL_COLUMNS, "type" + "!=? AND (" + "expireDate" + "=0 OR "+"expireDate"+">?) AND " + AirStickerManager.getCurrentLocaleForQuery(), new String[] { String.valueOf(2),String.valueOf(System.currentTimeMillis())}, null, null, "downloadAt DESC, pack ASC, _id ASC");
            while (cursor.moveToNext()) {
                retList.add(getAirStickerFromCursor(cursor));
            }
        } catch ( SQLiteException e ) {
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Returns the packs of the current locale that have not expired, sorted by the orders values
     * that insertOrUpdate and updatePackListByOrders assign. A missing database gives an empty
     * list, and query errors are rethrown.
     */
    public ArrayList<AirStickerPack> selectAllStickerPack() throws Exception {
        Cursor cursor = null;
        ArrayList<AirStickerPack> retList = new ArrayList<AirStickerPack>();

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return retList;
            }

            cursor = readableDb.query("table_air_sticker_package", STICKER_PACK_ALL_COLUMNS,
                    "(" + "expireDate" + "=0 OR "+
                            "expireDate"+">?)" + " AND " +
            AirStickerManager.getCurrentLocaleForQuery(),
                    new String[] { String.valueOf(System.currentTimeMillis())}, null, null,
                    "orders" + " ASC");
            while (cursor.moveToNext()) {
                retList.add(getAirStickerPackFromCursor(cursor));
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Lists every sticker of one pack in the current locale, sorted by orders ASC. There is no
     * expiry or type filter here.
     */
    public ArrayList<AirSticker> selectByPack(String pack) throws Exception {
        Cursor cursor = null;
        ArrayList<AirSticker> retList = new ArrayList<AirSticker>();

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return retList;
            }

            cursor = readableDb.query("table_air_sticker_ex", ALL_COLUMNS, "pack" + "=?" + " AND " + AirStickerManager.getCurrentLocaleForQuery(), new String[] { pack }, null, null, "orders ASC");
            while (cursor.moveToNext()) {
                retList.add(getAirStickerFromCursor(cursor));
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Counts the rows of one pack and finds their latest downloadAt, across all locales. Because
     * the query uses GROUP BY, a pack with no rows gives an empty cursor and the method returns
     * null, as it does on any error.
     */
    public StickerPackDownloadInfo getThemeStickerDownloadInfo(String theme) {
        Cursor cursor = null;
        StickerPackDownloadInfo downloadInfo = null;

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if (readableDb == null) {
                return null;
            }
            cursor = readableDb.query("table_air_sticker_ex", new String[]{"count("+ "_id" + ")", "pack", "max(" + "downloadAt" + ")"},
                    "pack" + "=?", new String[]{theme}, "pack", null, null);
            if ( cursor.moveToFirst()) {
                downloadInfo = new StickerPackDownloadInfo();
                downloadInfo.mCount = cursor.getInt(0);
                downloadInfo.mThemeName = cursor.getString(1);
                downloadInfo.mLastUpdateDate = cursor.getLong(2);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadInfo;
    }

    /**
     * Returns the icon blob of the first row whose pack matches, in any locale, or null when no
     * row matches. SQLite errors are rethrown.
     */
    public byte[] getStickerPackageIconFromDB(String packageName) {
        byte[] icon = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            cursor = readableDb.query("table_air_sticker_package", new String []{"icon"}, "pack" + "=?", new String[] {packageName}, null, null, null);

            if (cursor.moveToFirst()){
                icon =  cursor.getBlob(0);
            }
        } catch ( SQLiteException e ) {
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return icon;
    }

    /**
     * Builds one entry per pack in the current locale, with its sticker count and latest
     * downloadAt. Errors are swallowed, so a failed query gives an empty or partial list.
     */
    public ArrayList<StickerPackDownloadInfo> getAllPackStickerDownloadInfo() {
        StickerPackDownloadInfo stickerCount;
        Cursor cursor = null;
        ArrayList<StickerPackDownloadInfo> stickerCounts = new ArrayList<StickerPackDownloadInfo>();

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if (readableDb == null) {
                return stickerCounts;
            }
            // Selection arguments are null, so this works only while the locale clause contains no
            // ? placeholders.
            cursor = readableDb.query("table_air_sticker_ex", new String[]{"count("+"_id"+")", "pack", "max(" + "downloadAt" + ")"}, AirStickerManager.getCurrentLocaleForQuery(), null, "pack", null, null);
            while ( cursor.moveToNext()) {
                stickerCount = new StickerPackDownloadInfo();
                stickerCount.mCount= cursor.getInt(0);
                stickerCount.mThemeName = cursor.getString(1);
                stickerCount.mLastUpdateDate = cursor.getLong(2);
                stickerCounts.add(stickerCount);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return stickerCounts;
    }

    /**
     * Same grouped count as getThemeStickerDownloadInfo, but limited to the current locale. It
     * returns null when the pack has no rows there or the query fails.
     */
    public StickerPackDownloadInfo getPackStickerDownloadInfo(String pack) {
        Cursor cursor = null;
        StickerPackDownloadInfo downloadInfo = null;
        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return null;
            }

            cursor = readableDb.query("table_air_sticker_ex", new String[]{"count("+"_id"+")", "pack", "max(" + "downloadAt" + ")"}, "pack" + "=?" + " AND " + AirStickerManager.getCurrentLocaleForQuery(), new String[] { pack }, "pack", null, null);
            if ( cursor.moveToNext()) {
                downloadInfo = new StickerPackDownloadInfo();
                downloadInfo.mCount= cursor.getInt(0);
                downloadInfo.mThemeName = cursor.getString(1);
                downloadInfo.mLastUpdateDate = cursor.getLong(2);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadInfo;
    }


    /**
     * Lists every sticker whose type is not 0, in any locale and regardless of expiry, in no set
     * order.
     */
    public ArrayList<AirSticker> selectDownloadSticker() throws Exception {
        Cursor cursor = null;
        ArrayList<AirSticker> retList = new ArrayList<AirSticker>();

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return retList;
            }

            cursor = readableDb.query("table_air_sticker_ex", ALL_COLUMNS, "type" + "!=?", new String[] { String.valueOf(0) }, null, null, null);
            while (cursor.moveToNext()) {
                retList.add(getAirStickerFromCursor(cursor));
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Returns the first sticker with this image in any locale, or null when none matches or the
     * query fails.
     */
    public AirSticker selectByImage( String image ) {
        Cursor cursor = null;
        AirSticker airSticker = null;
        
        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return null;
            }
            
            cursor = readableDb.query("table_air_sticker_ex", ALL_COLUMNS, "image" + "=?", new String[] { image }, null, null, null);
            if (cursor.moveToFirst()) {
                airSticker = getAirStickerFromCursor(cursor);
            }
        } catch (Exception e) {
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        
        return airSticker;
    }

    /**
     * Same lookup as selectByImage, but only in the current locale.
     */
    public AirSticker selectByImageWithLocale( String image ) {
        Cursor cursor = null;
        AirSticker airSticker = null;

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return null;
            }

            cursor = readableDb.query("table_air_sticker_ex", ALL_COLUMNS,
                    "image" + "=? AND " + AirStickerManager.getCurrentLocaleForQuery(), new String[] { image }, null, null, null);
            if (cursor.moveToFirst()) {
                airSticker = getAirStickerFromCursor(cursor);
            }
        } catch (Exception e) {
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return airSticker;
    }

    /**
     * Finds stickers whose content text or any of whose keyword rows equals the keyword, ignoring
     * case. SQLite's built-in UPPER folds only ASCII letters. Any exception leaves the list empty.
     */
    public ArrayList<AirSticker> selectByKeyword( String keyword) {
        Cursor cursor = null;
        ArrayList<AirSticker> retList = new ArrayList<AirSticker>();

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return retList;
            }

            String keywordQuery = "(" + "UPPER(" + "content" + ")=UPPER(?) OR " +
                    "UPPER(" + Keyword.COL_KEYWORD + ")=UPPER(?))";
            // The order of these values must follow the placeholders in the selection: the keyword
            // twice, then the type to exclude, then the current time.
            String[] paramArgs = new String[]{keyword, keyword, String.valueOf(2), String.valueOf(System.currentTimeMillis())};
            
            // The LEFT OUTER JOIN keeps stickers that have no keyword rows, so a match on content
            // alone still finds them. GROUP BY image folds the joined duplicates, so each image
            // appears once.
            cursor = readableDb.query("table_air_sticker_ex" + " LEFT OUTER JOIN " + "table_air_sticker_keyword" + " ON " + "table_air_sticker_ex" + "." + "image" + "=" + "table_air_sticker_keyword" + "." + Keyword.COL_STICKER_IMAGE,
                    ALL_COLUMNS,
                    keywordQuery + " AND " +
                            "pack" + "!= \"\" AND " +
                            "type" + "!=? AND " +
                            "(" +"expireDate" + "=0 OR "+
                            "expireDate"+">?) AND " +
                            AirStickerManager.getCurrentLocaleForQuery(),
                    paramArgs,
                    "image", null, ORDER_BY_STRING );
            while (cursor.moveToNext()) {
                retList.add(getAirStickerFromCursor(cursor));
            }
        } catch ( Exception ignore ) {
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }
    
    /**
     * Matches any of several keywords, but only among the images in AirStickerManager's recent
     * list when that list is not empty. A one-element array is handed to the single-keyword query.
     */
    public ArrayList<AirSticker> selectByKeyword( String[] arrKeyword ) {
        if (arrKeyword != null && arrKeyword.length == 1) {
            return selectByKeyword(arrKeyword[0]);
        }

        Cursor cursor = null;
        ArrayList<AirSticker> retList = new ArrayList<AirSticker>();

        StringBuilder sb = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        int i = 0;
        // len is the index of the last keyword. Only keywords before it get a trailing " OR ", so
        // the terms are joined without a dangling operator.
        int len = arrKeyword.length - 1;

        sb.append("(");

        // For ["hi", "yo"] the loop builds "((UPPER(content)=UPPER(?) OR UPPER(keyword)=UPPER(?))
        // OR (...))" and adds the arguments hi, hi, yo, yo. A null element becomes the text
        // "null". An empty array leaves "()", which SQLite rejects, so the swallowed exception
        // returns an empty list.
        for (String s : arrKeyword) {
            sb.append("(")
            .append("UPPER(").append("content").append(")")
            .append("=")
            .append("UPPER(?)")
            .append(" OR ")
            .append("UPPER(").append(Keyword.COL_KEYWORD).append(")")
            .append("=")
            .append("UPPER(?)")
            .append(")");
            selectionArgs.add(String.valueOf(s));
            selectionArgs.add(String.valueOf(s));

            if ( i < len ) sb.append(" OR ");
            i++;
        }
        sb.append(")");
        //keyword로 검색시에도 최근 사용한 것중 검색 keyword가 포함 되지 않으면 제외
        ArrayList<String> recentlyList = AirStickerManager.getInstance().getRecentlyList();
        // With two recent images this appends " AND UPPER(image) IN ( UPPER(?), UPPER(?))".
        // Opening the list at k 0 and closing it at the last k keeps the list balanced, and an
        // empty recent list adds nothing.
        for(int k = 0; k < recentlyList.size(); k++){
            if(k == 0){
                sb.append(" AND ");
                sb.append("UPPER("+"image"+")");
                sb.append(" IN (");
            }
            sb.append(" UPPER(?)");
            selectionArgs.add(String.valueOf(recentlyList.get(k)));
            if(k+1 == recentlyList.size()) sb.append(")");
            else sb.append(",");
        }

        try {
            SQLiteDatabase readableDb = AirSqliteHelper.mInstance.getReadableDatabase();
            if ( readableDb == null ) {
                return retList;
            }

            // These two values go last because the type and expireDate placeholders come after all
            // keyword and recent-image placeholders in the final selection.
            selectionArgs.add(String.valueOf(2));
            selectionArgs.add(String.valueOf(System.currentTimeMillis()));

            cursor = readableDb.query("table_air_sticker_ex" + " LEFT OUTER JOIN " + "table_air_sticker_keyword" + " ON " + "table_air_sticker_ex" + "." + "image" + "=" + "table_air_sticker_keyword" + "." + Keyword.COL_STICKER_IMAGE,
                    ALL_COLUMNS,
                    sb.toString() + " AND " +
                            "pack" + "!= \"\" AND " +
                            "type" + "!=? AND " +
                            "(" +"expireDate" + "=0 OR "+
                            "expireDate"+">?) AND " +
                            AirStickerManager.getCurrentLocaleForQuery(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    "image", null, ORDER_BY_STRING);
            while (cursor.moveToNext()) {
                retList.add(getAirStickerFromCursor(cursor));
            }
        } catch ( Exception ignore ) {
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * _id is prefixed with the sticker table's name because the joined keyword table also has an
     * _id column, which would make a bare _id ambiguous.
     */
    private static final String ORDER_BY_STRING = "downloadAt" + " DESC, " + "table_air_sticker_ex" + "." + "_id" + " ASC";
    
    private static final String BASE_STICKER_SELECTION_STRING = "type" + "!=? AND (" +
            "expireDate" + "=0 OR "+
            "expireDate"+">?) AND ";

    private static final String BASE_STICKER_PACK_SELECTION_STRING = "(" +
            "expireDate" + "=0 OR "+
            "expireDate"+">?) AND ";

    /**
     * Index order is a contract with getAirStickerFromCursor, which reads positions 0 to 11.
     * Adding or moving a name here requires the same change in the binder.
     */
    public final static String[] ALL_COLUMNS = {
        "orders",
        "content",
        "image",
        "type",
        "animation",
        "pack",
        "replyKeyword",
        "downloadAt",
        "expireDate",
        "locale",
        "property_flag",
        "ptime"
    };

    /**
     * Positions 0 to 8 are read by getAirStickerPackFromCursor. The icon column is not listed. It
     * is read only through getStickerPackageIconFromDB.
     */
    public final static String[] STICKER_PACK_ALL_COLUMNS = {
        "orders",
        "pack",
        "status",
        "title",
        "type",
        "expireDate",
        "downloadAt",
            "listImage",
            "locale"
    };
    
    /**
     * ContentValues를 생성하기 위한 함수
     */
    public static ContentValues buildContentValues(AirSticker airSticker) {
        // No _id is put into the values, so SQLite assigns one on insert. The keys are the same
        // names as in ALL_COLUMNS.
        ContentValues initialValues = new ContentValues();
        initialValues.put("orders", airSticker.getOrders());
        initialValues.put("content", airSticker.getContent());
        initialValues.put("image", airSticker.getImage());
        initialValues.put("type", airSticker.getType());
        initialValues.put("animation", airSticker.getAnimation());

        initialValues.put("pack", airSticker.getPack());
        initialValues.put("replyKeyword", airSticker.getReplyKeyword());
        initialValues.put("downloadAt", airSticker.getDownloadAt());
        initialValues.put("expireDate", airSticker.getExpireDate());
        initialValues.put("locale",  airSticker.getLocale());
        initialValues.put("property_flag", airSticker.getPropertyFlag());
        initialValues.put("ptime", airSticker.getPtime());
        return initialValues;
    }

    /**
     * Data Binding함수
     */
    public static AirSticker getAirStickerFromCursor( Cursor cursor ) {
        // Reads by index, so the cursor must come from a query whose columns are ALL_COLUMNS in
        // that order. Any other projection gives mismatched fields.
        AirSticker airSticker = new AirSticker();
        airSticker.setOrders(cursor.getInt(0));
        airSticker.setContent(cursor.getString(1));
        airSticker.setImage(cursor.getString(2));
        airSticker.setType(cursor.getInt(3));
        airSticker.setAnimation(cursor.getString(4));

        airSticker.setPack(cursor.getString(5));
        airSticker.setReplyKeyword(cursor.getString(6));
        airSticker.setDownloadAt(cursor.getLong(7));
        airSticker.setExpireDate(cursor.getLong(8));
        airSticker.setLocale(cursor.getString(9));
        airSticker.setPropertyFlag(cursor.getInt(10));
        airSticker.setPtime(cursor.getString(11));
        return airSticker;
    }

    /**
     * ContentValues를 생성하기 위한 함수
     */
    public static ContentValues buildContentValues(AirStickerPack theme) {
        // Besides the columns that the pack reads select, this also writes the icon blob, so every
        // insert or update that uses it rewrites the icon column.
        ContentValues initialValues = new ContentValues();
        initialValues.put("orders", theme.getOrders());
        initialValues.put("pack", theme.getPack());
        initialValues.put("status", theme.getStatus());
        initialValues.put("title", theme.getTitle());
        initialValues.put("type", theme.getType());
        initialValues.put("expireDate", theme.getExpireDate());
        initialValues.put("downloadAt", theme.getDownloadAt());
        initialValues.put("listImage", theme.getListImage());
        initialValues.put("icon", theme.getIcon());
        initialValues.put("locale",  theme.getLocale());
        return initialValues;
    }

    /**
     * Data Binding함수
     */
    public static AirStickerPack getAirStickerPackFromCursor(Cursor cursor) {
        // Reads by index in the order of STICKER_PACK_ALL_COLUMNS. Here type is read as a string,
        // while stickers read their type as an int.
        AirStickerPack airStickerPack = new AirStickerPack();
        airStickerPack.setOrders(cursor.getInt(0));
        airStickerPack.setPack(cursor.getString(1));
        airStickerPack.setStatus(cursor.getInt(2));
        airStickerPack.setTitle(cursor.getString(3));
        airStickerPack.setType(cursor.getString(4));
        airStickerPack.setExpireDate(cursor.getLong(5));
        airStickerPack.setDownloadAt(cursor.getLong(6));
        airStickerPack.setListImage(cursor.getString(7));
        airStickerPack.setLocale(cursor.getString(8));
        return airStickerPack;
    }


    /**
     * Column names and the separator for the keyword table, which holds one row per pair of
     * sticker image and keyword.
     */
    public static class Keyword {
        public static final String COL_ID = "_id";
        public static final String COL_KEYWORD = "keyword";
        public static final String COL_STICKER_IMAGE = "sticker_image";

        /**
         * String.split treats its argument as a regular expression, and a comma has no special
         * meaning there, so keywords split on each literal comma.
         */
        public static final String SEPARATER_STRING = ",";

        public static ContentValues buildContentValues(String image, String keyword) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(COL_KEYWORD, keyword);
            initialValues.put(COL_STICKER_IMAGE, image);
            return initialValues;
        }

    }
    
    
    /**
     * Holds one grouped result row: the number of rows, the pack column's value in mThemeName, and
     * the largest downloadAt in mLastUpdateDate.
     */
    public static class StickerPackDownloadInfo {
        public int mCount;
        public String mThemeName;
        public long mLastUpdateDate;
    }
}
