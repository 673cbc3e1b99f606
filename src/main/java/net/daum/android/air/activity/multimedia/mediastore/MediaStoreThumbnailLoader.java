/*
 * Loads thumbnails for MediaStore images and videos on one background worker thread, and caches
 * each result by file path as a weak reference. loadPhoto answers from the cache at once when the
 * bitmap is still alive; otherwise it queues the request with its listener and starts the worker
 * if it is not running. The worker drains the queue through takeQueueItem, skips requests whose
 * listener reports the file as not visible, serves cache hits or decodes through
 * readPhotoFromContact, stores the result, and posts it to the main handler. Cache, Queue and
 * thread are guarded by the loader's own monitor, which loadPhoto, deleteCache and takeQueueItem
 * all hold.
 */
package net.daum.android.air.activity.multimedia.mediastore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;

public class MediaStoreThumbnailLoader {
    private static final String TAG = MediaStoreThumbnailLoader.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    
    /**
     * Keyed by file path; values are weak references, so the garbage collector may clear a bitmap
     * while its entry stays, and an entry may also hold a null bitmap when decoding failed.
     */
    private final HashMap<String, BitmapCustomReference> Cache;
    /**
     * Pending requests, taken from index 0 so they are served first in, first out.
     */
    private final ArrayList<QueueItem> Queue;
    /**
     * One QueueRunner instance is shared by every worker thread created, including replacements
     * made in loadPhoto and takeQueueItem.
     */
    private Runnable runner;
    private Thread thread;
    /**
     * Static because readPhotoFromContact is static; it is set from the constructor, so it holds
     * the application context passed to the singleton.
     */
    private static Context mContext = null;
    /**
     * Set by the reflective probe in the constructor and checked before the last video fallback.
     */
    private static boolean enableVideoThumbnailMethod;
    
    public static final String[] PROJECTION = new String[] {
        MediaStore.Images.Thumbnails.DATA,
        MediaStore.Images.Thumbnails.WIDTH,
        MediaStore.Images.Thumbnails.HEIGHT
        };
    
    /**
     * Built during class initialization, so AirApplication.getInstance() must already return the
     * application when this class is first touched.
     */
    private final static MediaStoreThumbnailLoader mSingleton = createInstance();
    
    /**
     * The worker thread is created here but not started; the first loadPhoto that queues an item
     * starts it.
     */
    public MediaStoreThumbnailLoader(Context context) {
        this.Cache = new HashMap<String, BitmapCustomReference>();
        this.Queue = new ArrayList<QueueItem>();
        
        mContext = context;
        this.runner = new QueueRunner();
        this.thread = new Thread(runner);
        try {
            
            // Looks the method up by reflection so that any failure only clears the flag instead
            // of failing construction.
            Class.forName("android.media.ThumbnailUtils").getMethod("createVideoThumbnail", String.class, int.class);
            enableVideoThumbnailMethod = true;
            
        } catch (ClassNotFoundException e) {
            enableVideoThumbnailMethod = false;
        } catch (NoSuchMethodException e) {
            enableVideoThumbnailMethod = false;
        } catch (Exception ex) {
            enableVideoThumbnailMethod = false;
        }
    }
    
    private static MediaStoreThumbnailLoader createInstance () {
        return new MediaStoreThumbnailLoader(AirApplication.getInstance().getApplicationContext());
    }
    
    public static MediaStoreThumbnailLoader getInstance() {
        return mSingleton;
    }
    
    /**
     * <p>선택된 컨텐츠의 썸네일 이미지를 가져옴</p>
     * 
     * @param fileInfo - 파일 정보
     * @return Bitmap - 성공시 컨텐츠 이미지, 실패시 null
     */
    @SuppressLint("NewApi")
    private static Bitmap readPhotoFromContact(MediaStoreFileInfo fileInfo) {
        // Returns null at once for a null info or an empty id, since the id is parsed as a long
        // for the MediaStore queries.
        Bitmap bitmap = null;
        if ( fileInfo == null || ValidationUtils.isEmpty(fileInfo.getId()) ) return bitmap;
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This single options object is reused by every fallback below, so a sample size raised in
        // getThumbnailFromCursor also applies to those decodes.
        opt.inSampleSize = 1;
        
        // Media type 0 takes the image path; any other value is treated as video.
        if (fileInfo.getMediaType() == 0) {
            Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), Long.valueOf(fileInfo.getId()), MediaStore.Images.Thumbnails.MINI_KIND, PROJECTION);
            
            bitmap = getThumbnailFromCursor(cursor, opt);
            if ( bitmap == null ) {
                try {
                    // Second try when the thumbnail row is missing or its file cannot be decoded;
                    // the Error catch below also absorbs OutOfMemoryError, turning it into a null
                    // result.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), Long.valueOf(fileInfo.getId()), MediaStore.Images.Thumbnails.MINI_KIND , opt);
                    if ( bitmap == null ) {
                        // Last resort decodes the original file with the same options.
                        bitmap = PhotoUtils.decodeFile(fileInfo.getFilePath(), opt);
                    }
                } catch (Exception e) {
                    bitmap = null;
                } catch (Error e) {
                    bitmap = null;
                }
            }
            
            // Orientation is applied to whatever bitmap the image path produced, whichever source
            // it came from.
            bitmap = PhotoUtils.rotate(bitmap, PhotoUtils.getMediaOrientation(mContext, fileInfo.getFilePath()));
            
        } else {
            
            // Video thumbnails are looked up by VIDEO_ID with the id as a bound argument, using
            // the same three-column PROJECTION.
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, PROJECTION, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] {fileInfo.getId()}, null);
            bitmap = getThumbnailFromCursor(cursor, opt);
            if ( bitmap == null ) {
                try {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), Long.valueOf(fileInfo.getId()), MediaStore.Video.Thumbnails.MINI_KIND, opt);
                    
                    if ( bitmap == null ) {
                        // ThumbnailUtils.createVideoThumbnail 사용이 가능한 경우 비디오 파일에서 직접 미리보기 이미지 생성
                        if ( enableVideoThumbnailMethod) {
                            // Only reached when both the thumbnail row and the MediaStore lookup
                            // give no bitmap, and only if the probe found the method.
                            bitmap = ThumbnailUtils.createVideoThumbnail(fileInfo.getFilePath(), MediaStore.Video.Thumbnails.MICRO_KIND);
                        }
                    }
                } catch (Exception e) {
                    bitmap = null;
                } catch (Error e) {
                    bitmap = null;
                }
            }
        }
        
        return bitmap;
    }
    
    /**
     * Reads the first row's path, width and height, raises opt.inSampleSize to shrink the decode,
     * and closes the cursor in every case; it returns null for a null cursor or an empty result.
     */
    private static Bitmap getThumbnailFromCursor(Cursor cursor, BitmapFactory.Options opt) {
        if ( cursor == null ) return null;
        
        try {
            if (cursor.moveToFirst()) {
                // 썸네일 이미지 경로와 크기 (PROJECTION 순서)
                int thumbSize = 96;
                String thumbPath = cursor.getString(0);
                int photoWidth = cursor.getInt(1);
                int photoHeight= cursor.getInt(2);
                
                int contentsSize = photoWidth;
                if (photoWidth > photoHeight) contentsSize = photoHeight;
                // 짧은 변이 thumbSize 이하가 될 때까지 샘플 크기를 두 배씩 늘린다
                while (contentsSize / 2 > thumbSize) {
                    contentsSize /= 2;
                    opt.inSampleSize *= 2;
                }
                return PhotoUtils.decodeFile(thumbPath, opt);
                
            }
        } finally {
            cursor.close();
        }
        
        return null;
    }
    
    /**
     * A null argument clears the whole cache; otherwise only the entry for that file path is
     * dropped.
     */
    public synchronized void deleteCache(MediaStoreFileInfo fileInfo) {
        if ( fileInfo == null ) {
            Cache.clear();
        } else {
            String strKey = fileInfo.getFilePath();
            if ( Cache.containsKey(strKey) ) {
                Cache.remove(strKey);
            }
        }
    }
    
    /**
     * fileInfo must not be null. A drawable is returned only on a cache hit with a live bitmap;
     * otherwise the result is null and any image arrives later through listener.imageLoaded on the
     * main thread.
     */
    public synchronized Drawable loadPhoto(MediaStoreFileInfo fileInfo, ImageLoadedListener listener) {
        Drawable temp = null;
        
        if (ValidationUtils.isEmpty(fileInfo.getFilePath()) ) return temp;
        
        String strKey= fileInfo.getFilePath();
        
        
        if (Cache.containsKey(strKey)) {
            // 캐시에 해당 컨텐츠의 경로가 존재함
            BitmapCustomReference bitmapCustomReference = Cache.get(strKey);
            // A null value is removed so the request falls through to a fresh load.
            if ( bitmapCustomReference == null ) {       //use the custom reference object to check if the current thumbnail is null
                Cache.remove(strKey); //if it is null, remove it from cache; it will be reloaded later
            } else if ( bitmapCustomReference.get() != null ) {
                // WeakReference 에 있는 Bitmap
                temp = new BitmapDrawable(mContext.getResources(), bitmapCustomReference.get());
                return temp;
            } else {
                // WeakReference 에 있는 Bitmap을 GC가 제거한 경우 다시 로딩하기 위해..
                Cache.remove(strKey);
            }
        }
        
        // Without a listener nothing is queued, since there would be no one to deliver the result
        // to.
        if (listener != null) {
            
            QueueItem item = new QueueItem();
            item.fileInfo = fileInfo;
            item.listener = listener;
            
            // 이미지를 로딩해오기 위한 QueueRunner 을 동작시킨다.
            Queue.add(item);
            // If the state cannot be read it is treated as TERMINATED, which creates and starts a
            // new thread.
            Thread.State t = Thread.State.TERMINATED;
            try {t = thread.getState();} catch (Exception ex) {}
            // NEW covers the first call and the unstarted thread left by takeQueueItem; for any
            // running state the live worker will take the item, because it reads the queue under
            // this same lock.
            if (t == Thread.State.NEW) {
                thread.start();
            } else if (t == Thread.State.TERMINATED) {
                this.thread = new Thread(runner);
                thread.start();
            }
            
        }
        
        return temp;
        
    }
    
    /**
     * Every override only delegates to WeakReference, so behaviour is that of a plain weak
     * reference to the bitmap.
     */
    private class BitmapCustomReference extends WeakReference<Bitmap>{
        public BitmapCustomReference(Bitmap r) {
            super(r);
        }
        @Override
        public void clear() {
            super.clear();
        }
        @Override
        public boolean enqueue() {
            return super.enqueue();
        }
        @Override
        public Bitmap get() {
            return super.get();
        }
        @Override
        public boolean isEnqueued() {
            return super.isEnqueued();
        }
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }
    
    /**
     * Both this method and loadPhoto hold the loader's lock, so an item is either added before the
     * empty check and taken, or added after the thread is replaced and then starts that new
     * thread.
     */
    private synchronized QueueItem takeQueueItem() {
        if (Queue.isEmpty()) {
            // Leaves an unstarted thread in place so the next loadPhoto sees NEW and starts it.
            thread = new Thread(runner);
            return null;
        }
        return Queue.remove(0);
    }
    
    private class QueueRunner implements Runnable {
        public void run() {
            synchronized (this) {
                QueueItem next;
                while ((next = takeQueueItem()) != null) {
                    final QueueItem item = next;
                    
                    if (item != null) {
                        // 화면에 보이지 않는 파일은 로딩하지 않고 Queue에서 제거한다.
                        if (item.listener != null && item.listener.isVisible(item.fileInfo)) {
    
                            final String finalCacheKey = item.fileInfo.getFilePath();
                            
                            // The cache is checked under the loader's lock because loadPhoto and
                            // deleteCache change it from other threads.
                            synchronized (MediaStoreThumbnailLoader.this) {
                                // 캐시에 이미지가 존재하는 경우
                                final BitmapCustomReference cachedReference = MediaStoreThumbnailLoader.this.Cache.get(finalCacheKey);
                                final Bitmap cachedBitmap = cachedReference != null ? cachedReference.get() : null;
                                if (cachedBitmap != null) {
                                    // NULL이 아닌 경우 메인스레드에 넣어줌
                                    Handler handler = AirApplication.getInstance().getMainHandler();
                                    if (handler!= null){
                                        // cachedBitmap is held strongly by this closure, so the
                                        // delivered bitmap cannot be collected before the post
                                        // runs.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                BitmapCustomReference bitmapCustomReference;
                                                if (item.listener != null) {
                                                    // The entry is read again when the post runs, since
                                                    // it may have been removed after posting.
                                                    synchronized (MediaStoreThumbnailLoader.this) {
                                                        bitmapCustomReference = Cache.get(finalCacheKey);
                                                    }
                                                    if ( bitmapCustomReference != null && item.listener != null) 
                                                        item.listener.imageLoaded(item.fileInfo,
                                                                new BitmapDrawable(mContext.getResources(), cachedBitmap));
                                                }
                                            }
                                        });
                                    }
                                    // A cache hit skips decoding and moves on to the next item.
                                    continue;
                                }
                            }
                            
                            // 캐시에 없는 경우 새롭게 이미지 읽기
                            Bitmap bitmap = readPhotoFromContact(item.fileInfo);
                            synchronized (MediaStoreThumbnailLoader.this) {
                                // A null result is stored too; a later loadPhoto finds the empty
                                // reference, removes it and queues a retry.
                                MediaStoreThumbnailLoader.this.Cache.put(finalCacheKey, new BitmapCustomReference(bitmap));
                            }
                            
                            // Listeners are called only when a bitmap was produced; a failed load
                            // gives no callback.
                            if (bitmap != null) {
                                // 읽어온 이미지가 있는 경우
                                final BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                                Handler handler = AirApplication.getInstance().getMainHandler();
                                if (handler!= null){
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (item.listener != null) {
                                                item.listener.imageLoaded(item.fileInfo, drawable);
                                            }
                                        }
                                    });
                                }
                            }
                            
                        }
                    }
                }
            }
        }
    }
    
    /**
     * <p>MediaStoreFileInfo 파일 로딩이 완료되었을 때 호출되는 Listener</p>
     */
    public interface ImageLoadedListener {   
        /**
         * <p>이미지 로딩이 완료되었을때 </p>
         */
        public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable drawable);
    
        /**
         * <p>현재 MediaStoreFileInfo가 화면에 보여지고 있는지를 확인합니다. </p>
         */
        public boolean isVisible(MediaStoreFileInfo fileInfo);
    }
    
    private final class QueueItem {
        public MediaStoreFileInfo fileInfo;
        public ImageLoadedListener listener;
    }
}
