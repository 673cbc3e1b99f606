/*
 * Supplies chat room wallpaper and theme thumbnail drawables and keeps the local theme list in
 * step with the server. getWallpaper and getScreenThumb map the "basic" case to a theme resource
 * and otherwise call createBitmapDrawable, which builds an asset or storage path, checks a
 * path-keyed cache of weak references, decodes the image and falls back to the first default
 * theme. updateThemeList fetches server theme info, reconciles it with the database inside one
 * transaction, downloads thumbnails and reports progress to the load task, while
 * newThemeDownloadCancel sets a volatile flag that the loop checks after each theme. clearCache
 * empties cache entries of one type, decided from the path.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.ThemeActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirWallpaperSkin;
import net.daum.android.air.network.was.api.ThemeDao;
import net.daum.android.air.repository.dao.AirThemeDao;

public final class AirWallpaperSkinManager {

    private static final String TAG = AirWallpaperSkinManager.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    /**
     * Values returned by getThemeCacheType and accepted by clearCache: a path containing
     * "screen_thumb.png" is Theme_ThumbNail, any other path is Theme.
     */
    public interface ThemeCacheType {
        int Theme = 0;
        int Theme_ThumbNail = 1;
    }

    private Context mContext;

    private AirPreferenceManager mPreferenceManager;

    private AirThemeDao mAirThemeDao;

    /**
     * Keyed by the asset or file path built in createBitmapDrawable; weak references let drawables
     * be collected once nothing else holds them, and a cleared reference or a null value is
     * treated as a miss.
     */
    private HashMap<String, WeakReference<Drawable>> mThemeCache;

    /**
     * Arguments of the most recent getWallpaper call, compared by isLastCachedWallpaper.
     */
    private String mLastWallpaperThemeName = null;
    private String mLastWallpaperPath = null;

    /**
     * Volatile so that a true written by newThemeDownloadCancel on another thread is seen by the
     * running loop in updateThemeList.
     */
    private volatile boolean mNewThemeDownloadCancel;

    /**
     * Static options shared by every decode passed through PhotoUtils.decodeStream; the
     * constructor sets source density to DENSITY_HIGH (240) and target to the device density, e.g.
     * a 320 dpi device gives a 320/240 scale.
     */
    private static BitmapFactory.Options mBitmapFactoryOptions = new BitmapFactory.Options();

    private AirWallpaperSkinManager(final Context context) {
        super();
        mContext = context;
        mPreferenceManager = AirPreferenceManager.getInstance();
        mAirThemeDao = AirThemeDao.getInstance();
        mThemeCache = new HashMap<String, WeakReference<Drawable>>();

        mBitmapFactoryOptions.inDensity = DisplayMetrics.DENSITY_HIGH;
        mBitmapFactoryOptions.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
        mBitmapFactoryOptions.inSampleSize = 1;
    }

    private static AirWallpaperSkinManager createInstance() {
        return new AirWallpaperSkinManager(AirApplication.getInstance().getApplicationContext());
    }

    /**
     * Created eagerly when the class loads, so AirApplication.getInstance() must already return
     * the application at that point.
     */
    private static final AirWallpaperSkinManager mSingleton = createInstance();

    public static AirWallpaperSkinManager getInstance() {
        return mSingleton;
    }

    /** Notice if default(basic background), return custom chatroom background drawable */
    public Drawable getWallpaper(final String themeName, final String themeWallpaperPath) {

        // Recorded before the branch, so the "basic" resource case also updates what
        // isLastCachedWallpaper compares against.
        mLastWallpaperThemeName = themeName;
        mLastWallpaperPath = themeWallpaperPath;

        // Only "basic" with no custom path uses the bundled resource; "basic" with a custom path
        // goes through createBitmapDrawable, which loads the custom image.
        if (ValidationUtils.isSame(themeName, "basic")
                && ValidationUtils.isEmpty(themeWallpaperPath)) {
            return AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_chatroom_bg);
        } else {
            return createBitmapDrawable(themeName, themeWallpaperPath, "wallpaper.jpg", true);
        }
    }

    public Drawable getScreenThumb(final String themeName) {
        if (ValidationUtils.isSame(themeName, "basic")) {
            return AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_chatroom_bg);
        } else {
            // A null wallpaper path skips the custom image branch, so only the theme's own
            // thumbnail file is loaded.
            return createBitmapDrawable(themeName, null, "screen_thumb.png", true);
        }
    }

    private Drawable createBitmapDrawable(final String themeName, final String themeWallpaperPath, final String fileName,
            final boolean useCache) {

        Drawable resultDrawable = null;
        Bitmap bitmap;
        InputStream inputStream = null;
        int size;
        String filePath = null;

        final boolean isEmbeddedTheme = isEmbeddedTheme(themeName);

        if (isEmbeddedTheme) {
            filePath = new StringBuffer("theme/").append(themeName).append('/').append(fileName).toString();
        } else {
            filePath = new StringBuffer(C.Value.INVISIBLE_THEME_FOLDER_WATERMARK_PATH).append(themeName).append('/')
                    .append(fileName).toString();
        }

        // The key depends only on theme name and file name, not on themeWallpaperPath, so a custom
        // wallpaper is cached under its theme's wallpaper.jpg path.
        final String key = filePath;

        if (useCache) {
            final WeakReference<Drawable> weakRef = mThemeCache.get(key);
            if (weakRef != null) {
                final Drawable drawable = weakRef.get();
                if (drawable != null) {
                    // A cached nine-patch is copied through its constant state so each caller gets
                    // its own instance with its own bounds; other cached drawables are returned as
                    // the shared instance.
                    if (ValidationUtils.isContains(fileName, ".9.png")) {
                        if (drawable.getConstantState() != null) {
                            resultDrawable = drawable.getConstantState().newDrawable();
                        }
                    } else {
                        resultDrawable = drawable;
                    }
                }
            }
        }

        if (resultDrawable == null) {
            try {
                // Nine-patch files are decoded with the shared density options; pad receives the
                // padding, and a drawable is built only when the bitmap carries a valid chunk,
                // otherwise the result stays null and the default-theme fallback below applies.
                if (ValidationUtils.isContains(fileName, ".9.png")) {
                    if (isEmbeddedTheme) {
                        inputStream = mContext.getAssets().open(filePath);
                    } else {
                        inputStream = new FileInputStream(filePath);
                    }

                    if (inputStream != null && filePath != null) {
                        final Rect pad = new Rect();
                        bitmap = PhotoUtils.decodeStream(inputStream, pad,
                                mBitmapFactoryOptions);
                        if (bitmap != null) {
                            final byte[] np = bitmap.getNinePatchChunk();
                            if (np != null && NinePatch.isNinePatchChunk(np)) {
                                resultDrawable = new NinePatchDrawable(
                                        mContext.getResources(), bitmap, np,
                                        pad, null);
                            }
                        }
                    }
                } else {
                    // The custom image applies only when loading wallpaper.jpg with a non-empty
                    // path to a file that exists.
                    if (!ValidationUtils.isEmpty(themeWallpaperPath)
                            && fileName.equals("wallpaper.jpg")) {
                        final File albumFile = new File(themeWallpaperPath);
                        if (albumFile != null && albumFile.exists()) {

                            // Files inside the app's media folder are decoded as is; any other
                            // file is resized, keeping its ratio, to a size derived from 480 for
                            // the device density.
                            if (themeWallpaperPath.indexOf(C.Value.INVISIBLE_MEDIA_FOLDER_PATH) != -1) {
                                bitmap = PhotoUtils.decodeFile(
                                        themeWallpaperPath, null);
                            } else {
                                size = PhotoUtils.computeImageSizeByDeviceDensity(
                                        mContext, 480);
                                bitmap = PhotoUtils.resizePhotoWithSameRatio(mContext,
                                        themeWallpaperPath, size);
                            }

                            if (bitmap != null) {
                                resultDrawable = new BitmapDrawable(bitmap);
                            }
                        }
                    }

                    // Reached when there is no custom image or it failed to decode, so the theme's
                    // own file is used instead.
                    if (resultDrawable == null) {
                        if (isEmbeddedTheme) {
                            inputStream = mContext.getAssets().open(filePath);
                        } else {
                            inputStream = new FileInputStream(filePath);
                        }
                        bitmap = PhotoUtils.decodeStreamByDeviceDensity(
                                mContext, inputStream);
                        if (bitmap != null) {
                            resultDrawable = new BitmapDrawable(bitmap);
                        }
                    }
                }
            } catch (final Exception e) {

            } finally {
                // Any exception above, such as a missing asset or file, leaves the result null;
                // the stream is closed here on both paths.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Only a successful load is cached under this key; the fallback below runs with
            // useCache false, so a missing theme is decoded again on every call.
            if (useCache && resultDrawable != null) {
                mThemeCache.put(key, new WeakReference<Drawable>(resultDrawable));
            }

            // Falls back once to the first default theme; the name check stops the recursion when
            // that default theme itself cannot be loaded.
            if (resultDrawable == null && !AirWallpaperSkin.DEFAULT_THEME[0].equals(themeName)) {
                resultDrawable = createBitmapDrawable(AirWallpaperSkin.DEFAULT_THEME[0], themeWallpaperPath,
                        fileName, false);
            }
        }

        return resultDrawable;
    }

    /**
     * Returns true when the name matches an entry of DEFAULT_THEME or EVENT_THEME; null or empty
     * names return false.
     */
    public boolean isEmbeddedTheme(final String theme) {
        boolean isEmbeddedTheme = false;
        if (!ValidationUtils.isEmpty(theme)) {
            for (String defaultTheme : AirWallpaperSkin.DEFAULT_THEME) {
                if (theme.equals(defaultTheme)) {
                    isEmbeddedTheme = true;
                    break;
                }
            }
            for (String eventTheme : AirWallpaperSkin.EVENT_THEME) {
                if (theme.equals(eventTheme)) {
                    isEmbeddedTheme = true;
                    break;
                }
            }
        }
        return isEmbeddedTheme;
    }

    public Pair<ArrayList<String>, ArrayList<AirWallpaperSkin>> updateThemeList(
            ThemeActivity.ThemeListLoadTask themeListLoadTask) {
        // Reset at the start so a cancel from an earlier run does not stop this one.
        mNewThemeDownloadCancel = false;

        ArrayList<String> newThemeList = new ArrayList<String>();

        Pair<String, ArrayList<AirWallpaperSkin>> themeInfo = ThemeDao.getThemeInfo(mPreferenceManager.getCookie());
        // When the server gives no URL or no list, nothing is touched and the result holds an
        // empty new-theme list plus the current database list.
        if (themeInfo == null || ValidationUtils.isEmpty(themeInfo.first) || themeInfo.second == null) {
            return makePairResult(newThemeList);
        } else {
            // Every return after this point calls endTransaction on this database handle first.
            SQLiteDatabase database = mAirThemeDao.beginTransaction();
            ArrayList<AirWallpaperSkin> dbThemeList = mAirThemeDao.selectAll(true);
            if (dbThemeList == null) {
                mAirThemeDao.endTransaction(database);
                return makePairResult(newThemeList);
            } else {
                String themeDawnloadUrl = themeInfo.first;
                mPreferenceManager.setThemeDownloadUrl(themeDawnloadUrl);
                ArrayList<AirWallpaperSkin> serverThemeList = themeInfo.second;

                ArrayList<AirWallpaperSkin> dbDeleteThemeList = new ArrayList<AirWallpaperSkin>();
                // Starts as a copy of the database list; themes matched by the server are removed,
                // and whatever remains is deleted below. Matching uses indexOf, so it relies on
                // AirWallpaperSkin.equals.
                dbDeleteThemeList.addAll(dbThemeList);

                // First pass only counts thumbnails to download, to size the progress: e.g. 5
                // server themes, 2 not in the database and 1 with a changed date gives 3.
                int newThemeCount = 0;
                for (AirWallpaperSkin serverTheme : serverThemeList) {
                    int index = dbThemeList.indexOf(serverTheme);
                    if (index == -1) {
                        newThemeCount++;
                    } else {
                        AirWallpaperSkin dbTheme = dbThemeList.get(index);
                        if (dbTheme != null) {
                            dbDeleteThemeList.remove(dbTheme);
                            if (!ValidationUtils.isSame(serverTheme.getThemeDate(), dbTheme.getThemeDate())
                                    || !isExistThemeThumbNailFile(serverTheme.getThemeName())) {
                                newThemeCount++;
                            }
                        }
                    }
                }
                for (AirWallpaperSkin deleteTheme : dbDeleteThemeList) {
                    mAirThemeDao.delete(deleteTheme);
                }

                int count = 0;
                if (newThemeCount > 0) {
                    // The progress display is created only when at least one download is expected.
                    themeListLoadTask.createThumbNailDownloadProgress(newThemeCount);
                }

                for (AirWallpaperSkin serverTheme : serverThemeList) {
                    int index = dbThemeList.indexOf(serverTheme);
                    if (index == -1) {
                        // A return of 0 is taken as a successful download; the new theme is stored
                        // with state 1 and listed as new only if the insert succeeds.
                        if (ThemeDao.downloadThemeFile(themeDawnloadUrl, serverTheme.getThemeName(),
                                "screen_thumb.png") == 0) {
                            serverTheme.setThemeState(1);
                            if (mAirThemeDao.insert(serverTheme)) {
                                newThemeList.add(serverTheme.getThemeName());
                                count++;
                                themeListLoadTask.progressUpdate(count, newThemeCount);
                            }
                        }
                    } else {
                        AirWallpaperSkin dbTheme = dbThemeList.get(index);
                        if (dbTheme != null) {
                            // Keeps the stored state unless the thumbnail is downloaded again
                            // below, which sets it to 1.
                            serverTheme.setThemeState(dbTheme.getThemeState());
                            if (!ValidationUtils.isSame(serverTheme.getThemeDate(), dbTheme.getThemeDate())
                                    || !isExistThemeThumbNailFile(serverTheme.getThemeName())) {

                                if (ThemeDao.downloadThemeFile(themeDawnloadUrl, serverTheme.getThemeName(),
                                        "screen_thumb.png") == 0) {
                                    serverTheme.setThemeState(1);
                                    count++;
                                    themeListLoadTask.progressUpdate(count, newThemeCount);

                                    // If the updated theme is the selected wallpaper skin, the
                                    // selection is reset to the first default theme.
                                    if (ValidationUtils.isSame(mPreferenceManager.getWallpaperSkin(),
                                            serverTheme.getThemeName())) {
                                        mPreferenceManager.setWallpaperSkin(AirWallpaperSkin.DEFAULT_THEME[0]);
                                    }
                                }
                            }
                            // Writes to the database only when the stored info differs from the
                            // server's.
                            if (!dbTheme.isSameThemeInfo(serverTheme)) {
                                mAirThemeDao.update(serverTheme);
                            }
                        }
                    }
                    // Checked after each theme, so a cancel skips the remaining themes but still
                    // ends the transaction.
                    if (mNewThemeDownloadCancel) {
                        break;
                    }
                }

                // If ending the transaction reports failure, no themes are returned as new.
                if (mAirThemeDao.endTransaction(database)) {
                    return makePairResult(newThemeList);
                } else {
                    return makePairResult(new ArrayList<String>());
                }
            }
        }
    }

    /**
     * Pairs the given new-theme names with a fresh selectAll(false) read; a failed read becomes an
     * empty list and shows the db_error toast.
     */
    private Pair<ArrayList<String>, ArrayList<AirWallpaperSkin>> makePairResult(ArrayList<String> newThemeList) {
        ArrayList<AirWallpaperSkin> initilizedThemeList = mAirThemeDao.selectAll(false);
        if (initilizedThemeList == null) {
            initilizedThemeList = new ArrayList<AirWallpaperSkin>();
            AirToastManager.showThreadToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
        }

        Pair<ArrayList<String>, ArrayList<AirWallpaperSkin>> result =
                new Pair<ArrayList<String>, ArrayList<AirWallpaperSkin>>(newThemeList, initilizedThemeList);

        return result;
    }

    /**
     * True only when both the theme folder and its screen_thumb.png exist on storage.
     */
    private boolean isExistThemeThumbNailFile(String themeName) {
        String themeFolderString = C.Value.INVISIBLE_THEME_FOLDER_WATERMARK_PATH + themeName + "/";
        return (FileUtils.isExistFile(themeFolderString) && FileUtils.isExistFile(themeFolderString
                + "screen_thumb.png"));
    }

    public void newThemeDownloadCancel() {
        mNewThemeDownloadCancel = true;
    }

    /**
     * Entries are nulled in place rather than removed, which createBitmapDrawable treats as a
     * cache miss.
     */
    public void clearCache(final int themeCacheType) {

        for (final Map.Entry<String, WeakReference<Drawable>> ref : mThemeCache
                .entrySet()) {

            if (getThemeCacheType(ref.getKey()) == themeCacheType) {
                final WeakReference<Drawable> wr = ref.getValue();
                if (wr != null) {
                    ref.setValue(null);
                }
            }
        }
    }

    private int getThemeCacheType(final String filePath) {
        int themeCacheType = ThemeCacheType.Theme;
        if (filePath != null) {
            if (ValidationUtils.isContains(filePath, "screen_thumb.png")) {
                themeCacheType = ThemeCacheType.Theme_ThumbNail;
            }
        }
        return themeCacheType;
    }

    /**
     * Compares with the arguments recorded by the last getWallpaper call, letting callers skip
     * reloading an unchanged wallpaper.
     */
    public boolean isLastCachedWallpaper(final String themeName, final String themeWallpaperPath) {
        return ValidationUtils.isSame(themeName, mLastWallpaperThemeName)
                && ValidationUtils.isSame(themeWallpaperPath, mLastWallpaperPath);
    }
}
