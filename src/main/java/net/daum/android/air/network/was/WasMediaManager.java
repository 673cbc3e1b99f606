/*
 * Serves thumbnails and full-size images for chat messages, profile photos and bare media keys
 * through several cache layers: weak-reference memory maps, files in a thumbnail folder and a
 * volatile thumbnail folder, the message's own local file, and finally a server download. The
 * synchronous getters try memory and then files on the calling thread, and on a miss they put a
 * request on a shared blocking queue that five endless worker loops drain. A worker marks the
 * request's key in a set of ongoing downloads, which the getters consult to avoid enqueueing the
 * same key again and to avoid reading a file that is still being written. When a download
 * finishes, it is saved to the file cache and announced through broadcasts or through listener
 * callbacks posted to the main handler. Full-size images are decoded off the UI thread by
 * AsyncTasks that subsample them to the display size and then check the target view's tag before
 * setting the result.
 */
package net.daum.android.air.network.was;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.ProfilePhotoFullSizeDownloadTask;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.MediaDao;

public final class WasMediaManager {
    private static final boolean TR_LOG = false;
    private static final String TAG = WasMediaManager.class.getSimpleName();

    private static final String FILTER = "mypeople";

    /**
     * Singleton
     */
    private static final WasMediaManager mSingleton = createInstance();

    /**
     * Runs during class initialization, so AirApplication must already hold its instance the first
     * time this class is touched. The constructor it calls also starts the worker threads, so the
     * first access to the class starts background downloading.
     */
    private static WasMediaManager createInstance() {
        return new WasMediaManager(AirApplication.getInstance().getApplicationContext());
    }

    public static WasMediaManager getInstance() {
        return mSingleton;
    }

    private Context mContext;
    /**
     * Thumbnail bitmaps keyed by media key, held only weakly so the garbage collector may reclaim
     * them. A cleared reference reads as a miss, and the next lookup refills the entry from the
     * file cache.
     */
    private Map<String, WeakReference<Bitmap>> mThumbnailCache;
    /**
     * Volatile thumbnails keyed by media key. clearVolatileCache empties this map together with
     * the files in the volatile folder.
     */
    private Map<String, WeakReference<Bitmap>> mVolatileImageCache;
    /**
     * Full-size decoded images. Message images are keyed by media key and profile photos by their
     * local file path, which is why removeUserFullSizeProfileFromMemoryCache converts a key into a
     * path before removing the entry.
     */
    private Map<String, WeakReference<Bitmap>> mImageCache;
    /**
     * Pending download requests. The getters add to it and the RequestProcessor loops take from
     * it.
     */
    private LinkedBlockingQueue<AbstractRequest> mRequestQueue;
    /**
     * Media keys whose request a worker has taken and not yet finished. isDownloadingNow reads it
     * both to skip duplicate requests and to hide half-written thumbnail files.
     */
    private Set<String> mOngoingDownloadSet;

    private WasMediaManager(Context appContext) {
        mContext = appContext;

        mThumbnailCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
        mVolatileImageCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
        mImageCache = new HashMap<String, WeakReference<Bitmap>>();
        mRequestQueue = new LinkedBlockingQueue<AbstractRequest>();
        mOngoingDownloadSet = Collections.synchronizedSet(new HashSet<String>());

        // Each of the five tasks loops forever on the queue, so five threads stay occupied for the
        // life of the process and at most five requests run at once.
        ExecutorService exec = Executors.newFixedThreadPool(5);
        for (int index = 1; index <= 5; index++) {
            exec.execute(new RequestProcessor("RequestProcessor" + index));
        }
    }

    /**
     * Tries in order: the memory cache, the thumbnail file, a thumbnail scaled down from the
     * attachment's local original (with a background copy written to the file cache), and finally
     * a queued server download. While a download is pending the method returns null, and the
     * worker later broadcasts a list refresh so that the caller asks again. Gift attachments use a
     * 300x1024 limit and everything else uses the 250x250 default. If the SD card cannot be used,
     * only the memory cache is consulted.
     */
    public Bitmap getThumbnail(AirMessage message) {
        Bitmap thumbnail = null;

        if (hasMediaKey(message)) {
            String mediaKey = message.getMediaKey();

            thumbnail = getThumbnailFromMemoryCache(mediaKey);

            if (thumbnail == null && ValidationUtils.canUseSdcard()) {
                thumbnail = getThumbnailFromFileCache(mediaKey);
                if (thumbnail == null) {
                    if (message.isExistLocalFile()) {
                        // The on-screen bitmap is scaled for device density, while
                        // asyncPutInFileCache decodes a separate copy with the raw limits for the
                        // file. Both use the same gift limits so that the file and the download
                        // request agree on size.
                        if(message.getAttachType() == AirMessage.ATTACH_TYPE_GIFT) {
                            thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true,
                                300, 1024);
                            asyncPutInFileCache(mediaKey, getOriginalImageFilePath(message),
                                    300, 1024);
                        } else {
                            thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true);
                            asyncPutInFileCache(mediaKey, getOriginalImageFilePath(message));
                        }
                    }

                    // A request is skipped when a worker is already handling this key, or when the
                    // message says the server copy was deleted, since a download would then have
                    // nothing to fetch.
                    if (thumbnail == null && !isDownloadingNow(mediaKey) && !message.isServerMediaDeletedMessage()) {
                        mRequestQueue.add(new ThumbnailDownloadRequest(message));
                    }
                }
                // A null thumbnail is ignored by putInThumbnailMemoryCache, so a miss leaves no
                // entry and the next call tries the file again.
                putInThumbnailMemoryCache(mediaKey, thumbnail);
            }
        } else {
            // Without a media key there is no cache slot to use, so the thumbnail is rebuilt from
            // the local file on every call and never stored.
            if (message.isExistLocalFile()) {
                if(message.getAttachType() == AirMessage.ATTACH_TYPE_GIFT) {
                    thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true,
                        300, 1024);
                } else {
                    thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true);
                }
            }
        }

        // A message with a non-empty crop range always gets null back, even though the steps above
        // may already have filled the caches or queued a download.
        if (message.getImageCropRange().width() > 0) {
            thumbnail = null;
        }

        return thumbnail;
    }

    /**
     * Same layered lookup for a bare media key, with no local-original step. The request passes
     * the key as both URL and key, so ImageThumbnailDownloadRequest uses the 250x250 thumbnail
     * API. Its listener is null, so the result lands only in the caches and no callback fires.
     */
    public Bitmap getThumbnail(String mediaKey) {
        Bitmap thumbnail = null;

        if (!ValidationUtils.isEmpty(mediaKey)) {
            thumbnail = getThumbnailFromMemoryCache(mediaKey);

            if (thumbnail == null && ValidationUtils.canUseSdcard()) {
                thumbnail = getThumbnailFromFileCache(mediaKey);
                if (thumbnail == null) {
                    if (thumbnail == null && !isDownloadingNow(mediaKey)) {
                        mRequestQueue.add(new ImageThumbnailDownloadRequest(mediaKey, mediaKey, false, null));
                    }
                }
                putInThumbnailMemoryCache(mediaKey, thumbnail);
            }
        }
        return thumbnail;
    }

    /**
     * Shows a message's full-size image in a gallery panel. If the attachment is already on disk,
     * the image comes from memory or from an async decode, and the progress bar is hidden straight
     * away. Otherwise WasManager downloads it, at most once per download key, and the panel shows
     * that download's shared progress bar. With no connection, only a short toast is shown, and
     * only when errors are not ignored.
     */
    public void loadAndSetImage(Display display, AirMessage message, ImageGalleryIndividualPanel imagePanel, boolean isIgnoreError) {
        if (imagePanel != null && imagePanel.getImageView() != null) {
            String mediaKey = message.getMediaKey();

            if (message.isExistLocalFile()) {
                // The image map is keyed by media key here, although LoadAndSetImageTask decodes
                // from the attachment's local path.
                Bitmap image = getImageFromMemoryCache(mediaKey);
                if (image != null) {
                    imagePanel.getImageView().setImage(image);
                }
                else {
                    asyncLoadAndSetImage(display, message, imagePanel.getImageView());
                }
                imagePanel.hideProgressBar();
            }
            else {
                if (AirApplication.getInstance().getActiveConnectedNetworkInfo(false) != null) {
                    if (!WasManager.getInstance().isDownloading(message.getMediaDownloadKey())) {
                        WasManager.getInstance().downloadMedia(message, isIgnoreError);
                    }
                    imagePanel.showProgressBar(WasManager.getInstance().getProgressBar(message.getMediaDownloadKey()));
                } else {
                    if(!isIgnoreError)
                        AirToastManager.showThreadToastMessageCustom(R.string.error_message_network_short,Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Returns true only when a bitmap was set before returning, from memory or from a decode of an
     * existing file. Unlike the panel overload, the file decode runs on the calling thread through
     * loadImage. It returns false when a download is already running, when one is started here,
     * when the decode fails, or when the view or path is missing.
     */
    public boolean loadAndSetFullSizeProfilePhotoOrDownload(Context context, Display display, String profileFilePath, String photoUri, ImageView profileImageView, ViewGroup progressPanel) {
        boolean success = true;
        if (profileImageView != null && !ValidationUtils.isEmpty(profileFilePath)) {
            Bitmap bitmap = getImageFromMemoryCache(profileFilePath);
            if (bitmap != null) {
                profileImageView.setImageBitmap(bitmap);
            }
            else {
                // An existing download task for the same URI is reused by showing its progress
                // bar, so a second download is never started.
                ProfilePhotoFullSizeDownloadTask currentTask = ProfilePhotoFullSizeDownloadTask.isDownloading(photoUri);
                if(currentTask != null) {
                    showProgressBar(progressPanel, currentTask.getProgress());
                    success = false;
                }
                else {
                    if (FileUtils.isExistFile(profileFilePath)) {
                        bitmap = loadImage(display, profileFilePath);
                        if(bitmap != null) {
                            putInImageMemoryCache(profileFilePath, bitmap);
                            profileImageView.setImageBitmap(bitmap);
                        } else {
                            success = false;
                        }
                    }
                    else {
                        // The task is started before its progress bar is fetched, so that
                        // getDownloadingProgress can find the new task.
                        ProfilePhotoFullSizeDownloadTask.downloadProfilePhotoAsync(context, profileFilePath, photoUri);
                        ProgressBar currentProgress = ProfilePhotoFullSizeDownloadTask.getDownloadingProgress(photoUri);
                        showProgressBar(progressPanel, currentProgress);
                        success = false;
                    }
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * A view can have only one parent, and addView throws if the bar is still attached elsewhere.
     * The bar is therefore detached by clearing its old parent first, which also removes any
     * siblings it had there. The target panel is then emptied before the bar is added.
     */
    private void showProgressBar(ViewGroup panel, ProgressBar progressBar) {
        if (panel != null && progressBar != null) {
            ViewGroup progressBarParent = (ViewGroup)progressBar.getParent();
            if(progressBarParent != null) {
                progressBarParent.removeAllViews();
            }

            panel.removeAllViews();
            panel.addView(progressBar);
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only on a memory hit. When the file exists, the decode runs in an AsyncTask and
     * the method returns false even though the image will appear later.
     */
    public boolean loadAndSetFullSizeProfilePhotoOrDownload(Context context, Display display, String profileFilePath, String photoUri, ImageGalleryIndividualPanel imagePanel) {
        boolean success = false;
        if (imagePanel != null && imagePanel.getImageView() != null && !ValidationUtils.isEmpty(profileFilePath)) {
            Bitmap bitmap = getImageFromMemoryCache(profileFilePath);
            if (bitmap != null) {
                imagePanel.getImageView().setImage(bitmap);
                success = true;
            }
            else {
                ProfilePhotoFullSizeDownloadTask currentTask = ProfilePhotoFullSizeDownloadTask.isDownloading(photoUri);
                if(currentTask != null) {
                    imagePanel.showProgressBar(currentTask.getProgress());
                }
                else {
                    if (FileUtils.isExistFile(profileFilePath)) {
                        asyncLoadAndSetFullSizeProfilePhoto(display, profileFilePath, imagePanel.getImageView());
                    }
                    else {
                        ProfilePhotoFullSizeDownloadTask.downloadProfilePhotoAsync(context, profileFilePath, photoUri);
                        ProgressBar currentProgress = ProfilePhotoFullSizeDownloadTask.getDownloadingProgress(photoUri);
                        imagePanel.showProgressBar(currentProgress);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Sets the profile photo from memory if present, otherwise decodes it asynchronously. No
     * download is started if the file is missing.
     */
    public void loadAndSetFullSizeProfilePhoto(Display display, String profileFilePath, ImageView profileImageView) {
        if (profileImageView != null && !ValidationUtils.isEmpty(profileFilePath)) {
            Bitmap bitmap = getImageFromMemoryCache(profileFilePath);
            if (bitmap != null) {
                profileImageView.setImageBitmap(bitmap);
            }
            else {
                asyncLoadAndSetFullSizeProfilePhoto(display, profileFilePath, profileImageView);
            }
        }
    }

    /**
     * Gallery-view counterpart of the method above. The async task here sets the image only if the
     * view's tag still equals the file path.
     */
    public void loadAndSetFullSizeProfilePhoto(Display display, String profileFilePath, GalleryImageView galleryView) {
        if (galleryView != null && !ValidationUtils.isEmpty(profileFilePath)) {
            Bitmap bitmap = getImageFromMemoryCache(profileFilePath);
            if (bitmap != null) {
                galleryView.setImage(bitmap);
            }
            else {
                asyncLoadAndSetFullSizeProfilePhoto(display, profileFilePath, galleryView);
            }
        }
    }

    /**
     * Loads a full-size image stored under the thumbnail or the volatile folder, using the name
     * from getFullSizePhotoFileName. Returns true whenever that file exists on disk, even if it is
     * decoded asynchronously afterwards. The callback sees the bitmap just before the view does,
     * on both the memory and the async path. If the file is missing, a download into the chosen
     * folder is started, but no progress UI is shown here.
     */
    public boolean loadAndSetImage(Display display, String mediaKey, ImageView imageView, boolean volatilePath, boolean isIgnoreError, final StartViewCallback callback) {
        boolean cached = false;
        if (imageView != null) {
            String path = volatilePath ? C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH : C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH;
            // Creates the volatile folder before the path in it is checked or handed to the
            // download as its destination.
            if(volatilePath) {
                createVolatileThumbnailFolderIfNotExist();
            }
            String filePath = path + FileUtils.getFullSizePhotoFileName(mediaKey);
            if (FileUtils.isExistFile(filePath)) {
                Bitmap image = getImageFromMemoryCache(mediaKey);
                if (image != null) {
                    if(callback != null)
                        callback.onStartView(image);
                    imageView.setImageBitmap(image);
                }
                else {
                    asyncLoadAndSetSecretMediaKeyImage(display, mediaKey, imageView, volatilePath, callback);
                }
                cached = true;
            }
            else {
                if (AirApplication.getInstance().getActiveConnectedNetworkInfo(false) != null) {
                    if (!WasManager.getInstance().isDownloading(mediaKey)) {
                        WasManager.getInstance().downloadMediaByMediaKey(mediaKey, path, isIgnoreError);
                    }
                } else {
                    if(!isIgnoreError)
                        AirToastManager.showThreadToastMessageCustom(R.string.error_message_network_short,Toast.LENGTH_SHORT);
                }
            }
        }
        return cached;
    }

    private void asyncLoadAndSetSecretMediaKeyImage(Display display, String mediaKey, ImageView imageView, boolean volatilePath, StartViewCallback callback) {
        LoadAndSetSecretMediaKeyImageTask task = new LoadAndSetSecretMediaKeyImageTask(display, mediaKey, imageView, volatilePath, callback);
        task.execute();
    }

    /**
     * Panel version of the media-key loader. It adds progress-bar handling, and it has no
     * callback.
     */
    public void loadAndSetImage(Display display, String mediaKey, ImageGalleryIndividualPanel imagePanel, boolean volatilePath, boolean isIgnoreError) {
        if (imagePanel != null && imagePanel.getImageView() != null) {
            String path = volatilePath ? C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH : C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH;
            if(volatilePath) {
                createVolatileThumbnailFolderIfNotExist();
            }
            String filePath = path + FileUtils.getFullSizePhotoFileName(mediaKey);
            if (FileUtils.isExistFile(filePath)) {
                Bitmap image = getImageFromMemoryCache(mediaKey);
                if (image != null) {
                    imagePanel.getImageView().setImage(image);
                }
                else {
                    asyncLoadAndSetMediaKeyImage(display, mediaKey, imagePanel.getImageView(), volatilePath);
                }
                imagePanel.hideProgressBar();
            }
            else {
                if (AirApplication.getInstance().getActiveConnectedNetworkInfo(false) != null) {
                    if (!WasManager.getInstance().isDownloading(mediaKey)) {
                        WasManager.getInstance().downloadMediaByMediaKey(mediaKey, path, isIgnoreError);
                    }
                    imagePanel.showProgressBar(WasManager.getInstance().getProgressBar(mediaKey));
                } else {
                    if(!isIgnoreError)
                        AirToastManager.showThreadToastMessageCustom(R.string.error_message_network_short,Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void asyncLoadAndSetMediaKeyImage(Display display, String mediaKey, GalleryImageView imageView, boolean volatilePath) {
        LoadAndSetMediaKeyImageTask task = new LoadAndSetMediaKeyImageTask(display, mediaKey, imageView, volatilePath);
        task.execute();
    }

    private void asyncLoadAndSetImage(Display display, AirMessage message, GalleryImageView imageView) {
        LoadAndSetImageTask task = new LoadAndSetImageTask(display, message, imageView);
        task.execute();
    }

    private void asyncLoadAndSetFullSizeProfilePhoto(Display display, String profileFilePath, ImageView profileImageView) {
        LoadAndSetProfileImageTask task = new LoadAndSetProfileImageTask(display, profileFilePath, profileImageView);
        task.execute();
    }

    private void asyncLoadAndSetFullSizeProfilePhoto(Display display, String profileFilePath, GalleryImageView galleryView) {
        LoadAndSetProfileImageToGalleryViewTask task = new LoadAndSetProfileImageToGalleryViewTask(display, profileFilePath, galleryView);
        task.execute();
    }

    /**
     * Decodes a file no larger than needed for the display. A bounds-only pass reads the size, and
     * each side's ratio to the display is rounded up. For example, a 3000x4000 image on a 720x1280
     * display gives widthRatio 5 and heightRatio 4, so inSampleSize 5 is requested. Subsampling
     * happens only when both ratios exceed 1: a 3000x1000 image on the same display gives 5 and 1
     * and is decoded at full size. The final bitmap is rotated by the file's recorded orientation.
     */
    private Bitmap loadImage(Display display, String filePath) {
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        PhotoUtils.decodeFile(filePath, bitmapFactoryOptions);
        int heightRatio = (int)FloatMath.ceil((float)bitmapFactoryOptions.outHeight / (float)displayHeight);
        int widthRatio = (int)FloatMath.ceil((float)bitmapFactoryOptions.outWidth / (float)displayWidth);
        if(heightRatio > 1 && widthRatio > 1) {
            if(heightRatio > widthRatio) {
                bitmapFactoryOptions.inSampleSize = heightRatio;
            }
            else {
                bitmapFactoryOptions.inSampleSize = widthRatio;
            }
        }
        bitmapFactoryOptions.inJustDecodeBounds = false;
        Bitmap decodedBitmap = null;
        boolean isFailDecoding = false;
        try {
            decodedBitmap = PhotoUtils.decodeFileWithExceptionThrow(filePath, bitmapFactoryOptions);
        } catch (Exception e) {
        } catch(Error error) {
        }

        // A failed first attempt, whether it returned null or threw, is retried with RGB_565,
        // which uses 2 bytes per pixel instead of ARGB_8888's 4. This lets large images fit when
        // memory is short.
        if(decodedBitmap == null) {
            bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodedBitmap = null;
            try {
                decodedBitmap = PhotoUtils.decodeFileWithExceptionThrow(filePath, bitmapFactoryOptions);
            } catch (Exception e) {
                isFailDecoding = true;
            } catch(Error error) {
                isFailDecoding = true;
            }
        }

        // The file is deleted only when the retry also throws, so later callers find it missing
        // and take the download path. A retry that merely returns null keeps the file.
        if(isFailDecoding) {
            FileUtils.deleteFile(filePath);
        }

        if(decodedBitmap != null) {
            decodedBitmap = PhotoUtils.rotate(decodedBitmap, PhotoUtils.getMediaOrientation(mContext, filePath));
        }
        return decodedBitmap;
    }

    /**
     * Same layered lookup as getThumbnail, but the media key is read from the attachment
     * metadata's "photo" field. A missing field gives null, which leads to a local-file-only
     * thumbnail that is never cached. There is no gift sizing and no crop check here.
     */
    public Bitmap getInviteProfileThumbnail(AirMessage message) {
        Bitmap thumbnail = null;

        String mediaKey = JsonUtil.optString(message.getAttachMetadata(), "photo", null);
        if (!ValidationUtils.isEmpty(mediaKey)) {
            thumbnail = getThumbnailFromMemoryCache(mediaKey);

            if (thumbnail == null && ValidationUtils.canUseSdcard()) {
                thumbnail = getThumbnailFromFileCache(mediaKey);
                if (thumbnail == null) {
                    if (message.isExistLocalFile()) {
                        thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true);
                        asyncPutInFileCache(mediaKey, getOriginalImageFilePath(message));
                    }

                    if (thumbnail == null && !isDownloadingNow(mediaKey)) {
                        mRequestQueue.add(new InviteProfileThumbnailDownloadRequest(message));
                    }
                }

                putInThumbnailMemoryCache(mediaKey, thumbnail);
            }
        } else {
            if (message.isExistLocalFile()) {
                thumbnail = getThumbnailFromOriginalImageFile(getOriginalImageFilePath(message), true);
            }
        }

        return thumbnail;
    }

    /**
     * Looks up a thumbnail by URL, with the cache key derived from it by FileUtils. A download is
     * queued only when a listener is given, because the listener is the only way the result
     * reaches the caller. isBigThumbnail selects 300x1024 only when the URL equals its derived
     * key; otherwise the worker downloads the whole URL.
     */
    public Bitmap getImageThumbnail(String url, boolean isBigThumbnail, AirImageDownloadManager.ImageLoadedListener listener) {
        Bitmap thumbnail = null;

        if (!ValidationUtils.isEmpty(url)) {
            String mediaKey = FileUtils.getMediaKeyFromUrl(url);
            thumbnail = getThumbnailFromMemoryCache(mediaKey);

            if (thumbnail == null && ValidationUtils.canUseSdcard()) {
                thumbnail = getThumbnailFromFileCache(mediaKey);

                if (thumbnail == null && (listener != null) && !isDownloadingNow(mediaKey)) {
                    mRequestQueue.add(new ImageThumbnailDownloadRequest(url, mediaKey, isBigThumbnail, listener));
                }

                putInThumbnailMemoryCache(mediaKey, thumbnail);
            }
        }

        return thumbnail;
    }

    public Bitmap getVolatileThumbnail(String url, AirImageDownloadManager.ImageLoadedListener listener) {
        return getVolatileThumbnail(url, -1, -1, listener);
    }

    /**
     * Only the memory map is checked on the calling thread. The volatile file is read by the
     * worker, which also performs the download. A width or height of -1, as passed by the overload
     * above, makes the worker fall back to 250x250.
     */
    public Bitmap getVolatileThumbnail(String url, int width, int height, AirImageDownloadManager.ImageLoadedListener listener) {
        Bitmap thumbnail = null;

        if(!ValidationUtils.isEmpty(url)) {
            String mediaKey = FileUtils.getMediaKeyFromUrl(url);
            thumbnail = getVolatileThumbnailFromMemoryCache(mediaKey);

            if(thumbnail == null && listener != null && ValidationUtils.canUseSdcard() && !isDownloadingNow(mediaKey)) {
                mRequestQueue.add(new ImageVolatileThumbnailDownloadRequest(mediaKey, width, height, listener));
            }
        }

        return thumbnail;
    }


    /**
     * Runs on a new thread because it deletes files.
     */
    public void asyncClearAllCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearAllCache();
            }
        }).start();
    }

    /**
     * Empties the thumbnail memory map and deletes every plain file in the thumbnail folder. This
     * includes full-size images that the media-key loaders store there under
     * getFullSizePhotoFileName names. The volatile cache and the full-size image map are not
     * touched. Any exception stops the loop, so deletion may be partial.
     */
    private void clearAllCache() {
        try {
            if (mThumbnailCache != null && mThumbnailCache.size() > 0) {
                synchronized (mThumbnailCache) {
                    mThumbnailCache.clear();
                }
            }
            if (ValidationUtils.canUseSdcard()) {
                File rootDirectory = new File(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH);
                if (rootDirectory != null && rootDirectory.exists()) {
                    File[] allFiles = rootDirectory.listFiles();
                    if (allFiles != null && allFiles.length > 0) {
                        File file = null;
                        for (int i = 0; i < allFiles.length; i++) {
                            file = allFiles[i];
                            if (!file.isDirectory()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    public void asyncClearVolatileCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearVolatileCache();
            }
        }).start();
    }

    /**
     * Volatile counterpart of clearAllCache. It empties the volatile map and deletes the plain
     * files in the volatile folder, including full-size images stored there by the media-key
     * loaders.
     */
    private void clearVolatileCache() {
        try {
            if (mVolatileImageCache != null && mVolatileImageCache.size() > 0) {
                synchronized (mVolatileImageCache) {
                    mVolatileImageCache.clear();
                }
            }
            if(ValidationUtils.canUseSdcard()) {
                File rootDirectory = new File(C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH);
                if(rootDirectory != null && rootDirectory.exists()) {
                    File[] allFiles = rootDirectory.listFiles();
                    if(allFiles != null && allFiles.length > 0) {
                        File file = null;
                        for(int i=0; i<allFiles.length; i++) {
                            file = allFiles[i];
                            if(!file.isDirectory()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {

        }
    }

    /**
     * If the referent is collected between the two get calls, the result is null, which callers
     * already treat as a miss.
     */
    private Bitmap getThumbnailFromMemoryCache(String mediaKey) {
        Bitmap thumbnail = null;

        WeakReference<Bitmap> cachedThumbnailRef = mThumbnailCache.get(mediaKey);
        if (cachedThumbnailRef != null && cachedThumbnailRef.get() != null) {
            thumbnail = cachedThumbnailRef.get();
        }

        return thumbnail;
    }

    private Bitmap getVolatileThumbnailFromMemoryCache(String mediaKey)
    {
        Bitmap thumbnail = null;
        WeakReference<Bitmap> cachedVolatileThumbnailRef = mVolatileImageCache.get(mediaKey);
        if(cachedVolatileThumbnailRef != null && cachedVolatileThumbnailRef.get() != null) {
            thumbnail = cachedVolatileThumbnailRef.get();
        }
        return thumbnail;
    }

    /**
     * Decodes the cached file only when isExistThumbnailFile says it exists and is not currently
     * being downloaded.
     */
    private Bitmap getThumbnailFromFileCache(String mediaKey) {
        return isExistThumbnailFile(mediaKey) ? decodeThumbnailFile(mediaKey) : null;
    }

    private Bitmap getVolatileThumbnailFromFileCache(String mediaKey) {
        return isExistVolatileThumbnailFile(mediaKey) ? decodeVolatileThumbnailFile(mediaKey) : null;
    }

    private Bitmap getThumbnailFromOriginalImageFile(String filePath, boolean applyDeviceDensity) {
        return getThumbnailFromOriginalImageFile(filePath, applyDeviceDensity, 250, 250);
    }

    private Bitmap getThumbnailFromOriginalImageFile(String filePath, boolean applyDeviceDensity, int widthLimit, int heightLimit) {
        return isExistOriginalImageFile(filePath) ? makeThumbnailFromOriginalImageFile(filePath, applyDeviceDensity, widthLimit, heightLimit) : null;
    }

    /**
     * With applyDeviceDensity the limits are converted for the screen before resizing. Callers
     * that fill the file cache pass false, so the stored file keeps the raw limits. Equal limits,
     * such as the 250x250 default, use the single-size resize, while 300x1024 uses the two-limit
     * one.
     */
    private Bitmap makeThumbnailFromOriginalImageFile(String filePath, boolean applyDeviceDensity, int widthLimit, int heightLimit) {

        if(applyDeviceDensity) {
            widthLimit = PhotoUtils.computeImageSizeByDeviceDensity(mContext, widthLimit);
            heightLimit = PhotoUtils.computeImageSizeByDeviceDensity(mContext, heightLimit);
        }

        Bitmap thumbnailBitmap = (widthLimit == heightLimit) ?
                PhotoUtils.resizePhotoWithSameRatio(mContext, filePath, widthLimit) :
                PhotoUtils.resizePhotoWithSameRatio(mContext, filePath, widthLimit, heightLimit);

        return thumbnailBitmap;
    }

    private Bitmap getImageFromMemoryCache(String mediaKey) {
        Bitmap thumbnail = null;

        WeakReference<Bitmap> cachedThumbnailRef = mImageCache.get(mediaKey);
        if (cachedThumbnailRef != null && cachedThumbnailRef.get() != null) {
            thumbnail = cachedThumbnailRef.get();
        }

        return thumbnail;
    }

    private boolean hasMediaKey(AirMessage message)
    {
        return !ValidationUtils.isEmpty(message.getMediaKey());
    }

    /**
     * Reports the file as absent while its key is in flight, so a worker's half-written file is
     * never decoded. It also returns false when the key yields no file name.
     */
    public boolean isExistThumbnailFile(String mediaKey)
    {
        String filename = getThumbnailFilePath(mediaKey);
        File thumbnailFile = null;
        if (!ValidationUtils.isEmpty(filename)) {
            thumbnailFile = new File(filename);
        }

        return thumbnailFile != null && thumbnailFile.exists() && !isDownloadingNow(mediaKey);
    }

    public boolean isExistVolatileThumbnailFile(String mediaKey) {
        String filename = getVolatileThumbnailFilePath(mediaKey);
        File volatileThumbnailFile = null;
        if(!ValidationUtils.isEmpty(filename)) {
            volatileThumbnailFile = new File(filename);
        }
        return volatileThumbnailFile != null && volatileThumbnailFile.exists();
    }

    private boolean isExistOriginalImageFile(String filePath)
    {
        File originalImageFile = new File(filePath);
        return originalImageFile != null && originalImageFile.exists();
    }

    private byte[] downloadThumbnail(String mediaKey) {
        return downloadThumbnail(mediaKey, 250, 250);
    }

    /**
     * Asks MediaDao for a server-side thumbnail with the stored cookie and the size limits as
     * strings. Any exception or OutOfMemoryError becomes null, which every caller treats as a
     * failed download.
     */
    private byte[] downloadThumbnail(String mediaKey, int widthLimit, int heightLimit) {
        byte[] thumbnailPixels = null;

        try {
            thumbnailPixels = MediaDao.downloadThumbNail(AirPreferenceManager.getInstance().getCookie(), mediaKey, String.valueOf(widthLimit), String.valueOf(heightLimit));
        }
        catch (OutOfMemoryError ooe) {
        }
        catch (Exception e) {
        }

        return thumbnailPixels;
    }

    /**
     * Reads the thumbnail file scaled for the device density, the same way the on-screen
     * thumbnails built from originals are scaled.
     */
    private Bitmap decodeThumbnailFile(String mediaKey) {
        return PhotoUtils.decodeFileByDeviceDensity(mContext, getThumbnailFilePath(mediaKey));
    }

    private Bitmap decodeVolatileThumbnailFile(String mediaKey) {
        return PhotoUtils.decodeFileByDeviceDensity(mContext, getVolatileThumbnailFilePath(mediaKey));
    }

    /**
     * True from the moment a worker takes the key off the queue until its request finishes.
     */
    private synchronized boolean isDownloadingNow(String mediaKey) {
        return mOngoingDownloadSet.contains(mediaKey);
    }

    private void createThumbnailFolderIfNotExist()
    {
        File thumbnailFolderWatermark = new File(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH);
        if (thumbnailFolderWatermark != null && !thumbnailFolderWatermark.exists()) {
            thumbnailFolderWatermark.mkdirs();
        }
    }

    private void createVolatileThumbnailFolderIfNotExist() {
        File volatileThumbnailFolderWatermark = new File(C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH);
        if(volatileThumbnailFolderWatermark != null && !volatileThumbnailFolderWatermark.exists()) {
            volatileThumbnailFolderWatermark.mkdirs();
        }
    }

    /**
     * Returns null when the key yields no file name. saveThumbnailIntoFile then fails inside its
     * try block and reports false.
     */
    private String getThumbnailFilePath(String mediaKey) {
        String filename = FileUtils.getMediaKeyFilename(mediaKey);
        return !ValidationUtils.isEmpty(filename) ? C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + filename : null;
    }

    /**
     * Static, so a volatile file's location can be computed without the instance.
     */
    public static String getVolatileThumbnailFilePath(String mediaKey) {
        String filename = FileUtils.getMediaKeyFilename(mediaKey);
        return !ValidationUtils.isEmpty(filename) ? C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH + filename : null;
    }

    /**
     * Returns the local path only when the message has a local URI, and null otherwise.
     */
    private String getOriginalImageFilePath(AirMessage message)
    {
        return ValidationUtils.isEmpty(message.getAttachLocalUri()) ? null : message.getAttachLocalPath();
    }

    /**
     * Null bitmaps and empty keys are ignored, so failed lookups never leave empty entries behind.
     */
    private void putInThumbnailMemoryCache(String mediaKey, Bitmap thumbnail) {
        if (!ValidationUtils.isEmpty(mediaKey) && thumbnail != null) {
            mThumbnailCache.put(mediaKey, new WeakReference<Bitmap>(thumbnail));
        }
    }

    private void putInVolatileThumbnailMemoryCache(String mediaKey, Bitmap thumbnail) {
        if(!ValidationUtils.isEmpty(mediaKey) && thumbnail != null) {
            mVolatileImageCache.put(mediaKey, new WeakReference<Bitmap>(thumbnail));
        }
    }

    private void asyncPutInFileCache(final String mediaKey, final String filePath) {
        asyncPutInFileCache(mediaKey, filePath, 250, 250);
    }

    /**
     * One thread per call. It decodes its own copy of the original at the raw limits (no density
     * scaling), stores it as PNG, and recycles it. Recycling is possible because this bitmap is
     * separate from the one the caller displays.
     */
    private void asyncPutInFileCache(final String mediaKey, final String filePath, final int widthLimit, final int heightLimit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getThumbnailFromOriginalImageFile(filePath, false, widthLimit, heightLimit);
                putInFileCache(mediaKey, bitmap);
                PhotoUtils.recycleBitmap(bitmap);
            }
        }).start();
    }

    private void putInFileCache(String mediaKey, Bitmap thumbnail) {
        if (!ValidationUtils.isEmpty(mediaKey) && thumbnail != null) {
            try {
                ByteArrayOutputStream thumbnailPixels = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 0, thumbnailPixels);
                saveThumbnailIntoFile(mediaKey, thumbnailPixels.toByteArray());
                thumbnailPixels.close();
            }
            catch (OutOfMemoryError ooe) {
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Writes the bytes to the thumbnail path after making sure the folder exists. Returns false
     * for an empty key, empty bytes, any write error or OutOfMemoryError, or a failure to close
     * the stream. Callers broadcast a refresh only when it returns true.
     */
    private boolean saveThumbnailIntoFile(String mediaKey, byte[] thumbnailPixels) {
        boolean result = false;

        if (!ValidationUtils.isEmpty(mediaKey) && !ValidationUtils.isEmpty(thumbnailPixels)) {
            FileOutputStream fileOutputStream = null;

            try {
                createThumbnailFolderIfNotExist();

                fileOutputStream = new FileOutputStream(getThumbnailFilePath(mediaKey));
                fileOutputStream.write(thumbnailPixels, 0, thumbnailPixels.length);

                result = true;
            }
            catch (OutOfMemoryError ooe) {
                result = false;
            }
            catch (Exception e) {
                result = false;
            }
            finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    }
                    catch (IOException ex) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Volatile counterpart of saveThumbnailIntoFile. Its one caller ignores the result, because
     * the bitmap has already been decoded and cached in memory by then.
     */
    private boolean saveVolatileThumbnailIntoFile(String mediaKey, byte[] thumbnailPixels) {
        boolean result = false;
        if(!ValidationUtils.isEmpty(mediaKey) && !ValidationUtils.isEmpty(thumbnailPixels))  {
            FileOutputStream fileOutputStream = null;
            try {
                createVolatileThumbnailFolderIfNotExist();
                fileOutputStream = new FileOutputStream(getVolatileThumbnailFilePath(mediaKey));
                fileOutputStream.write(thumbnailPixels, 0, thumbnailPixels.length);
                result = true;
            } catch(OutOfMemoryError ooe) {
                result = false;
            } catch(Exception e) {
                result = false;
            } finally {
                if(fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch(IOException ex) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }
    private void putInImageMemoryCache(String mediaKey, Bitmap image)
    {
        if(!ValidationUtils.isEmpty(mediaKey) && image != null) {
            mImageCache.put(mediaKey, new WeakReference<Bitmap>(image));
        }
    }
    
    /**
     * Profile photos are cached by local file path, so the key is first turned into that path.
     * After removal, the next load decodes the file again.
     */
    public void removeUserFullSizeProfileFromMemoryCache(String pkKey) {
        if (!ValidationUtils.isEmpty(pkKey)) {
            String localPath = FileUtils.getProfileFullSizePhotoFilePath(pkKey);
            mImageCache.remove(localPath);
        }
    }

    /**
     * The tag argument is accepted and ignored.
     */
    private final class RequestProcessor implements Runnable {
        public RequestProcessor(String tag) {
        }

        @Override
        public void run() {
            // Never returns, so each of the five pool threads stays bound to this loop.
            while (true) {
                AbstractRequest request = null;
                try {
                    // take blocks while the queue is empty. Marking the key inside the same block
                    // makes it count as in flight as soon as it leaves the queue.
                    synchronized (mRequestQueue) {
                        // blocked if empty
                        request = mRequestQueue.take();
                        mOngoingDownloadSet.add(request.getMediaKey());
                    }
                    // Exceptions from a request are swallowed so the loop keeps serving the queue.
                    // The finally block then unmarks the key so a later call can retry it.
                    request.doRequest();
                }
                catch (Exception e) {
                }
                finally {
                    if (request != null) {
                        synchronized (mOngoingDownloadSet) {
                            mOngoingDownloadSet.remove(request.getMediaKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Common data for queued requests. mGid holds the message's gid for message requests and the
     * source URL for ImageThumbnailDownloadRequest. A null message leaves the fields null and 0
     * for subclasses to fill in.
     */
    private abstract class AbstractRequest {
        private String mGid;    // for broadcast
        private String mMediaKey;
        private int mAttachType;

        public AbstractRequest(AirMessage message) {
            if (message != null) {
                setGid(message.getGid());
                setMediaKey(message.getMediaKey());
                setAttachType(message.getAttachType());
            }
        }

        public String getGid() {
            return mGid;
        }

        public void setGid(String gid) {
            this.mGid = gid;
        }

        public String getMediaKey() {
            return mMediaKey;
        }

        public void setMediaKey(String mediaKey) {
            this.mMediaKey = mediaKey;
        }

        public int getAttachType() {
            return mAttachType;
        }

        public void setAttachType(int mAttachType) {
            this.mAttachType = mAttachType;
        }

        public abstract void doRequest();
    }

    /**
     * Downloads a message thumbnail at 300x1024 for gifts and at 250x250 otherwise. It saves the
     * bytes to the file cache and, only if the save succeeds, broadcasts list refreshes so that
     * getThumbnail finds the file on the next redraw.
     */
    private final class ThumbnailDownloadRequest extends AbstractRequest {
        public ThumbnailDownloadRequest(AirMessage message) {
            super(message);
        }

        @Override
        public void doRequest() {
            if (!ValidationUtils.isEmpty(getMediaKey()) && !ValidationUtils.isEmpty(getGid())) {
                byte[] downloadedThumbnailPixels = null;
                if(getAttachType() == AirMessage.ATTACH_TYPE_GIFT)
                    downloadedThumbnailPixels = downloadThumbnail(getMediaKey(), 300, 1024);
                else
                    downloadedThumbnailPixels = downloadThumbnail(getMediaKey());
                if (downloadedThumbnailPixels != null && saveThumbnailIntoFile(getMediaKey(), downloadedThumbnailPixels)) {
                    refreshScreen(getGid());
                }
            }
        }

        /**
         * The history-list refresh is always sent. The chat-list refresh is skipped while the
         * image gallery is active. Because doRequest has already required a non-empty gid, in
         * practice only the gallery flag decides the second broadcast.
         */
        private void refreshScreen(String gid) {

            Intent intent = new Intent();
            intent.setAction("net.daum.air.REFRESH_HISTORY_LISTVIEW");
            mContext.sendBroadcast(intent);

            if (!ValidationUtils.isEmpty(gid) && (ImageGalleryActivity.bActiveActivity == false)) {
                intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
                mContext.sendBroadcast(intent);
            }
        }
    }

    private final class InviteProfileThumbnailDownloadRequest extends AbstractRequest {
        public InviteProfileThumbnailDownloadRequest(AirMessage message) {
            super(message);

            // Replaces the message's own media key with the metadata "photo" value. A missing
            // value becomes "", which fails the empty check in doRequest, so nothing is
            // downloaded.
            String mediaKey = JsonUtil.optString(message.getAttachMetadata(), "photo", "");
            setMediaKey(mediaKey);
        }

        @Override
        public void doRequest() {
            if (!ValidationUtils.isEmpty(getMediaKey()) && !ValidationUtils.isEmpty(getGid())) {
                byte[] downloadedThumbnailPixels = downloadThumbnail(getMediaKey());
                if (downloadedThumbnailPixels != null && saveThumbnailIntoFile(getMediaKey(), downloadedThumbnailPixels)) {
                    refreshScreen(getGid());
                }
            }
        }

        private void refreshScreen(String gid) {
            if (!ValidationUtils.isEmpty(gid)) {
                mContext.sendBroadcast(new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW"));
            }
        }
    }

    /**
     * Downloads either a sized thumbnail or an arbitrary image URL, caches it, and tells the
     * listener on the main thread.
     */
    private final class ImageThumbnailDownloadRequest extends AbstractRequest {
        Bitmap thumbnail = null;
        AirImageDownloadManager.ImageLoadedListener mListener;
        boolean mIsBigThumbnail;

        public ImageThumbnailDownloadRequest(String url, String mediaKey, boolean isBigThumbnail, AirImageDownloadManager.ImageLoadedListener listener) {
            super(null);
            mListener = listener;
            mIsBigThumbnail = isBigThumbnail;

            try {
                setGid(url);
                setMediaKey(mediaKey);
            }
            catch (Exception e) {
            }
        }

        @Override
        public void doRequest() {
            if (!ValidationUtils.isEmpty(getMediaKey())) {
                byte[] downloadedThumbnailPixels = null;
                // When the stored URL equals the media key, the request came from a bare key and
                // uses the thumbnail API. Otherwise the whole image behind the URL is downloaded.
                if(ValidationUtils.isSame(getGid(), getMediaKey())) {
                    if(mIsBigThumbnail) {
                        downloadedThumbnailPixels = downloadThumbnail(getMediaKey(), 300, 1024);
                    }
                    else {
                        downloadedThumbnailPixels = downloadThumbnail(getMediaKey());
                    }
                }
                else {
                    downloadedThumbnailPixels = MediaDao.downloadImageByUrl(getGid());
                }
                // A null download makes the length access throw a NullPointerException, which the
                // catch turns into a null thumbnail, so nothing is cached or reported.
                try {
                    thumbnail = BitmapFactory.decodeByteArray(downloadedThumbnailPixels, 0, downloadedThumbnailPixels.length);
                }
                catch (Exception e) {
                    thumbnail = null;
                }
                // The bitmap goes into memory first. The listener is called only after the file
                // save succeeds, so a failed save is never reported even though memory holds the
                // image.
                if (thumbnail != null) {
                    putInThumbnailMemoryCache(getMediaKey(), thumbnail);
                    if (saveThumbnailIntoFile(getMediaKey(), downloadedThumbnailPixels)){
                        refreshScreen(getMediaKey());
                    }
                }
            }
        }

        /**
         * The listener runs on the main handler and reads the thumbnail field when the posted
         * runnable executes. Without a listener or a handler, nothing is reported.
         */
        private void refreshScreen(final String mediaKey) {
            final Handler handler = AirApplication.getInstance().getMainHandler();
            if (mListener != null && handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        mListener.imageLoaded(mediaKey, null, new BitmapDrawable(mContext.getResources(), thumbnail));
                    }
                });
            }
        }
    }

    /**
     * Fills the volatile cache. The volatile file is checked on the worker before any download,
     * and the listener is called on both success and failure, receiving a null drawable on
     * failure.
     */
    private final class ImageVolatileThumbnailDownloadRequest extends AbstractRequest {
        private Bitmap thumbnail = null;
        private AirImageDownloadManager.ImageLoadedListener mListener;
        private int mWidth;
        private int mHeight;
        public ImageVolatileThumbnailDownloadRequest(String mediaKey, int width, int height, final AirImageDownloadManager.ImageLoadedListener listener) {
            super(null);
            mListener = listener;
            mWidth = width;
            mHeight = height;
            try {
                setMediaKey(mediaKey);
            }
            catch (Exception e) {

            }
        }

        public ImageVolatileThumbnailDownloadRequest(String mediaKey, final AirImageDownloadManager.ImageLoadedListener listener) {
            this(mediaKey, -1, -1, listener);
        }

        @Override
        public void doRequest() {
            if (!ValidationUtils.isEmpty(getMediaKey())) {
                thumbnail = getVolatileThumbnailFromFileCache(getMediaKey());
                byte[] downloadedThumbnailPixels = null;
                if(thumbnail == null) {
                    // Both dimensions must be positive for a custom size. The -1 defaults fall
                    // back to 250x250.
                    if(mWidth > 0 && mHeight > 0) {
                        downloadedThumbnailPixels = downloadThumbnail(getMediaKey(), mWidth, mHeight);
                    }
                    else {
                        downloadedThumbnailPixels = downloadThumbnail(getMediaKey());
                    }

                    try {
                        thumbnail = BitmapFactory.decodeByteArray(downloadedThumbnailPixels, 0, downloadedThumbnailPixels.length);
                    }
                    catch (Exception ioe) {
                        thumbnail = null;
                    }

                    if (thumbnail != null) {
                        putInVolatileThumbnailMemoryCache(getMediaKey(), thumbnail);
                        // The memory entry is kept even if writing the volatile file fails, so the
                        // image is still served until the garbage collector clears it.
                        saveVolatileThumbnailIntoFile(getMediaKey(), downloadedThumbnailPixels);
                    }
                }
                else {
                    putInVolatileThumbnailMemoryCache(getMediaKey(), thumbnail);
                }
                BitmapDrawable drawableImage = null;
                if(thumbnail != null) {
                    drawableImage = new BitmapDrawable(mContext.getResources(), thumbnail);
                }

                refreshScreen(getMediaKey(), drawableImage);
            }
        }

        private void refreshScreen(final String mediaKey, final BitmapDrawable drawableImage) {
            final Handler handler = AirApplication.getInstance().getMainHandler();
            if (mListener != null && handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        mListener.imageLoaded(mediaKey, null, drawableImage);
                    }
                });
            }
        }
    }

    /**
     * Decodes a message's local attachment for the gallery view. The view is held weakly so a
     * pending task does not keep it alive.
     */
    private final class LoadAndSetImageTask extends AsyncTask<String, Void, Bitmap> {
        private Display mDisplay;
        private AirMessage mMessage;
        private WeakReference<GalleryImageView> mImageViewReference;
        private boolean mIsCanceled;

        public LoadAndSetImageTask(Display display, AirMessage message, GalleryImageView imageView) {
            mDisplay = display;
            mMessage = message;
            mImageViewReference = new WeakReference<GalleryImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Checked before decoding to skip wasted work, and again in onPostExecute because the
            // view may be rebound to another item while the decode runs.
            mIsCanceled = isCanceledNow();
            return mIsCanceled ? null : loadImage(mDisplay, mMessage.getAttachLocalPath());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mIsCanceled || isCanceledNow())
                return;

            // putInImageMemoryCache ignores a null bitmap, so a failed decode caches nothing.
            putInImageMemoryCache(mMessage.getMediaKey(), bitmap);
            if (mImageViewReference != null) {
                GalleryImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    // A failed decode, which may also have deleted the file inside loadImage, is
                    // announced as a finished transfer with an empty file URI for this download
                    // key.
                    if (bitmap == null) {
                        Intent intent = new Intent();
                        intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
                        intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaDownloadKey());
                        intent.putExtra("FILE_PATH_URI", "");
                        mContext.sendBroadcast(intent);
                    } else {
                        imageView.setImage(bitmap);
                    }
                }
            }
        }

        /**
         * Treats the task as canceled only when the view still exists and both its tag and the
         * media key are non-empty and different. For example, tag "A" and key "B" cancel the task,
         * while a null tag lets it proceed. A collected view also counts as not canceled, and
         * onPostExecute then finds no view and does nothing.
         */
        private boolean isCanceledNow() {
            if (mImageViewReference != null) {
                GalleryImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    String tag = (String) imageView.getTag();
                    String mediaKey = mMessage.getMediaKey();

                    return !ValidationUtils.isEmpty(tag) && !ValidationUtils.isEmpty(mediaKey) && !tag.equals(mediaKey);
                }
            }

            return false;
        }
    }

    /**
     * Decodes a full-size media-key image for the gallery view. It rebuilds the file path from the
     * same folder choice that loadAndSetImage checked. A null decode is dropped without any
     * broadcast.
     */
    private final class LoadAndSetMediaKeyImageTask extends AsyncTask<String, Void, Bitmap> {
        private Display mDisplay;
        private String mMediaKey;
        private WeakReference<GalleryImageView> mImageViewReference;
        private boolean mIsCanceled;
        private boolean mVolatilePath;

        public LoadAndSetMediaKeyImageTask(Display display, String mediaKey, GalleryImageView imageView, boolean volatilePath) {
            mDisplay = display;
            mMediaKey = mediaKey;
            mImageViewReference = new WeakReference<GalleryImageView>(imageView);
            mVolatilePath = volatilePath;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            mIsCanceled = isCanceledNow();
            if(mIsCanceled) {
                return null;
            }
            else {
                String path = mVolatilePath ? C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH : C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH;
                String filePath = path + FileUtils.getFullSizePhotoFileName(mMediaKey);
                return loadImage(mDisplay, filePath);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mIsCanceled || isCanceledNow())
                return;

            if(bitmap != null) {
                putInImageMemoryCache(mMediaKey, bitmap);
                if (mImageViewReference != null) {
                    GalleryImageView imageView = mImageViewReference.get();
                    if (imageView != null) {
                        imageView.setImage(bitmap);
                    }
                }
            }
        }

        private boolean isCanceledNow() {
            if (mImageViewReference != null) {
                GalleryImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    String tag = (String) imageView.getTag();
                    String mediaKey = mMediaKey;
                    return !ValidationUtils.isEmpty(tag) && !ValidationUtils.isEmpty(mediaKey) && !tag.equals(mediaKey);
                }
            }

            return false;
        }
    }

    /**
     * Called with the bitmap just before it is set on the image view, whether it came from memory
     * or from an async decode.
     */
    public interface StartViewCallback {
        public void onStartView(Bitmap bitmap);
    }

    /**
     * ImageView counterpart of LoadAndSetMediaKeyImageTask that also fires the StartViewCallback.
     * It uses the same tag-based cancellation.
     */
    private final class LoadAndSetSecretMediaKeyImageTask extends AsyncTask<String, Void, Bitmap> {
        private Display mDisplay;
        private String mMediaKey;
        private WeakReference<ImageView> mImageViewReference;
        private boolean mIsCanceled;
        private boolean mVolatilePath;
        private StartViewCallback mCallback;

        public LoadAndSetSecretMediaKeyImageTask(Display display, String mediaKey, ImageView imageView, boolean volatilePath, StartViewCallback callback) {
            mDisplay = display;
            mMediaKey = mediaKey;
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mVolatilePath = volatilePath;
            mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            mIsCanceled = isCanceledNow();
            if(mIsCanceled) {
                return null;
            }
            else {
                String path = mVolatilePath ? C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH : C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH;
                String filePath = path + FileUtils.getFullSizePhotoFileName(mMediaKey);
                return loadImage(mDisplay, filePath);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mIsCanceled || isCanceledNow())
                return;

            if(bitmap != null) {
                putInImageMemoryCache(mMediaKey, bitmap);
                if (mImageViewReference != null) {
                    ImageView imageView = mImageViewReference.get();
                    if (imageView != null) {
                        if(mCallback != null)
                            mCallback.onStartView(bitmap);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        private boolean isCanceledNow() {
            if (mImageViewReference != null) {
                ImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    String tag = (String) imageView.getTag();
                    String mediaKey = mMediaKey;
                    return !ValidationUtils.isEmpty(tag) && !ValidationUtils.isEmpty(mediaKey) && !tag.equals(mediaKey);
                }
            }

            return false;
        }
    }

    /**
     * Has no cancellation check before decoding. After decoding it always caches the result by
     * file path, but sets it on the view only when ValidationUtils.isSame reports that the view's
     * tag matches that path.
     */
    private final class LoadAndSetProfileImageToGalleryViewTask extends AsyncTask<String, Void, Bitmap> {
        private Display mDisplay;
        private String mProfileFilePath;
        private WeakReference<GalleryImageView> mImageViewReference;

        public LoadAndSetProfileImageToGalleryViewTask(Display display, String profileFilePath, GalleryImageView profileImageView) {
            mDisplay = display;
            mProfileFilePath = profileFilePath;
            mImageViewReference = new WeakReference<GalleryImageView>(profileImageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadImage(mDisplay, mProfileFilePath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            putInImageMemoryCache(mProfileFilePath, bitmap);
            if (mImageViewReference != null) {
                GalleryImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    String tag = (String)imageView.getTag();
                    if(ValidationUtils.isSame(tag, mProfileFilePath)) {
                        imageView.setImage(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Performs no tag check, so the view receives the decoded result, even a null one, whatever it
     * is showing by then. The result is cached by file path before it is set.
     */
    private final class LoadAndSetProfileImageTask extends AsyncTask<String, Void, Bitmap> {
        private Display mDisplay;
        private String mProfileFilePath;
        private WeakReference<ImageView> mImageViewReference;

        public LoadAndSetProfileImageTask(Display display, String profileFilePath, ImageView profileImageView) {
            mDisplay = display;
            mProfileFilePath = profileFilePath;
            mImageViewReference = new WeakReference<ImageView>(profileImageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadImage(mDisplay, mProfileFilePath);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            putInImageMemoryCache(mProfileFilePath, bitmap);
            if (mImageViewReference != null) {
                ImageView imageView = mImageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
