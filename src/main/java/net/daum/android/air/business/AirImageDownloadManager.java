/*
 * Loads an image for a photo URI in three stages: a map of weak bitmap references, then decoding
 * the local file at the given path, and failing both, a queued HTTP download on a background
 * worker. The worker writes the downloaded bytes to that path and posts the decoded drawable to
 * the listener through the application's main handler. loadPhoto and the worker share mQueue,
 * mCache and mThread under the instance lock. loadPhoto returns a drawable only when the cache or
 * the local file answers at once, and returns null when the result can only come later through the
 * callback. The worker exits when the queue is empty and leaves a fresh unstarted thread in
 * mThread, which the next queued request starts.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AirImageDownloadManager {

    private static final boolean TR_LOG = false;
    private static final String TAG = AirImageDownloadManager.class.getSimpleName();
    private static final String FILTER = "mypeople";

    /**
     * Built during class initialisation from the application context, so
     * AirApplication.getInstance() must already return a usable instance when this class is first
     * touched.
     */
    private final static AirImageDownloadManager mSingleton = createInstance();
    private Context mContext = null;

    /**
     * Keyed by photo URI. Weak references let the collector reclaim bitmaps, so a present key can
     * hold a cleared reference; readers check get() and loadPhoto drops such entries.
     */
    private final HashMap<String, WeakReference<Bitmap>> mCache = new HashMap<String, WeakReference<Bitmap>>();
    /**
     * Pending downloads in first-in, first-out order; the worker takes index 0. QueueItem equality
     * compares only the photo URI, so contains() lets at most one request per URI wait here.
     */
    private final ArrayList<QueueItem> mQueue = new ArrayList<QueueItem>();

    private Thread mThread = null;
    /**
     * One runner is shared by every worker thread created, so all of them drain the same queue.
     */
    private QueueRunner mRunner = new QueueRunner();

    private static AirImageDownloadManager createInstance() {
        return new AirImageDownloadManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirImageDownloadManager getInstance() {
        return mSingleton;
    }

    public AirImageDownloadManager(Context context) {
        mContext = context;
        mThread = new Thread(mRunner);
    }

    /**
     * Returns null on a non-200 status, a missing entity or any exception. Otherwise it returns
     * the bytes read by FileUtils.readBytesAndWrite, which also receives the stream opened on
     * filePath. A new client is made per call and its connection manager is shut down in the
     * finally block on every path.
     */
    private byte[] getDownloadIcon(String photoURI, String filePath) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet getRequest = null;
        byte[] data = null;

        try {
            getRequest = new HttpGet(photoURI);
            HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                return data;
            }
            HttpEntity getResponseEntity = getResponse.getEntity();

            if (getResponseEntity == null) {
                return data;
            }
            OutputStream out = null;
            try {
                // If the output stream cannot be opened, the exception is swallowed and out stays
                // null; it is still passed on to the read below.
                out = mContext.getContentResolver().openOutputStream(FileUtils.convertFilePathToUri(filePath));
            } catch (Exception e) {
            }

            try {
                // getContentLength is negative when the server sends no length, and that value is
                // passed through the int cast unchanged.
                data = FileUtils.readBytesAndWrite(getResponseEntity.getContent(), out, (int) getResponseEntity.getContentLength());
            } finally {
                if (getResponseEntity != null) {
                    // Consuming the entity releases the connection even when reading threw.
                    getResponseEntity.consumeContent();
                }
            }
        } catch (Exception e) {
            if (getRequest != null) {
                try {
                    // Aborting releases the connection before the finally block shuts the manager
                    // down.
                    getRequest.abort();
                } catch (Exception ignore) {
                }
            }
            data = null;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return data;
    }

    /**
     * An empty or null URI clears every cached bitmap; any other value removes only that one key.
     */
    public void deleteCache(String photoUri) {
        if (ValidationUtils.isEmpty(photoUri)) {
            mCache.clear();
        } else {
            String key = photoUri;

            if (mCache.containsKey(key)) {
                mCache.remove(key);
            }
        }
    }

    public Drawable loadPhoto(String photoUri, String filePath, ImageLoadedListener callback) {
        return loadPhoto(photoUri, filePath, callback, false);
    }

    /**
     * Order of lookups: cache if enabled, then local file, then a queued download. Null or empty
     * path or URI returns null without queuing anything.
     */
    public synchronized Drawable loadPhoto(String photoUri, String filePath, ImageLoadedListener callback, boolean cacheEnable) {
        if (ValidationUtils.isEmpty(filePath) || ValidationUtils.isEmpty(photoUri)) {
            return null;
        }

        Bitmap photoData;
        String key = photoUri;

        // The cache is consulted only when cacheEnable is set. A cleared reference is removed so
        // that later calls go straight to the file.
        if (cacheEnable && mCache.containsKey(key)) {
            WeakReference<Bitmap> softReference = mCache.get(key);

            if (softReference != null) {
                photoData = softReference.get();

                if (photoData != null) {
                    return new BitmapDrawable(photoData);
                } else {
                    mCache.remove(key);
                }
            }
        }

        InputStream is = null;
        try {
            File f = null;

            f = new File(filePath);
            is = mContext.getContentResolver().openInputStream(Uri.fromFile(f));
            if (is != null) {
                Bitmap data = BitmapFactory.decodeStream(is);

                if (data != null) {
                    if (cacheEnable) {
                        mCache.put(photoUri, new WeakReference<Bitmap>(data));
                    }
                    return new BitmapDrawable(data);
                } else {
                    // A file that exists but does not decode is deleted, so the download below can
                    // write a fresh copy to the same path.
                    f.delete();
                }
            }
        } catch (Exception e) {
            // local file unreadable: fall through to downloading it
        } catch (Error e) {
            // e.g. out of memory while decoding: fall through to downloading it
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
        }

        // Without a callback nothing is queued; the call just returns null.
        if (callback != null) {
            QueueItem item = new QueueItem();

            item.photoUri = photoUri;
            item.filePath = filePath;
            item.listener = callback;
            item.cacheEnable = cacheEnable;
            // A second request for a URI that is already waiting is dropped, even with another
            // listener or path. That listener gets no callback for this request.
            if (mQueue.contains(item)) {
                return null;
            } else {
                mQueue.add(item);
            }

            // Starts as TERMINATED so that if getState throws, a new thread is created and
            // started.
            Thread.State threadState = Thread.State.TERMINATED;

            try {
                threadState = mThread.getState();
            } catch (Exception e) {
            }

            // NEW is the unstarted thread left by the constructor or by a worker that emptied the
            // queue. Any other live state means a running worker will reach this item.
            if (threadState == Thread.State.NEW) {
                mThread.start();
            } else if (threadState == Thread.State.TERMINATED) {
                mThread = new Thread(mRunner);
                mThread.start();
            }
        }

        return null;
    }

    /**
     * Requests compare equal by photoUri alone; listener, path and cacheEnable play no part.
     */
    private final class QueueItem {
        public String photoUri;
        public String filePath;
        public ImageLoadedListener listener;
        public boolean cacheEnable;

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof QueueItem)) return false;
            return this.photoUri.equals(((QueueItem) o).photoUri);
        }
    }

    private class QueueRunner implements Runnable {
        @Override
        public void run() {
            while (true) {
                    final QueueItem item;
                    WeakReference<Bitmap> cachedReference;
                    // The lock covers only the dequeue and the cache read. The download runs
                    // outside it so loadPhoto callers are not blocked during network I/O.
                    synchronized (AirImageDownloadManager.this) {
                        if (mQueue.size() == 0) {
                            // A fresh worker is left in place so an item queued after this point
                            // starts it.
                            mThread = new Thread(mRunner);
                            return;
                        }
                        item = mQueue.remove(0);
                        cachedReference = (item == null) ? null : mCache.get(item.photoUri);
                    }

                    if (item == null) continue;

                    final String key = item.photoUri;
                    // A live cached bitmap for this URI, for example from an earlier download, is
                    // delivered without downloading. This check runs even when the item's
                    // cacheEnable is false.
                    if (cachedReference != null) {
                        WeakReference<Bitmap> softReference = cachedReference;
                        if (softReference != null && softReference.get() != null) {
                            Handler h = AirApplication.getInstance().getMainHandler();
                            if (h != null) {
                                h.post(new Runnable() {
                                    public void run() {
                                        if (item.listener != null) {
                                            WeakReference<Bitmap> softReference;
                                            synchronized (AirImageDownloadManager.this) {
                                                // The cache is read again on the main thread at
                                                // delivery time, not taken from the reference
                                                // captured above.
                                                softReference = mCache.get(key);
                                            }
                                            if (softReference != null) {
                                                item.listener.imageLoaded(item.photoUri, item.filePath, new BitmapDrawable(mContext.getResources(), softReference.get()));
                                            }
                                        }
                                    }
                                });
                            }
                            continue;
                        }
                    }

                    Bitmap data = null;
                    byte[] result = null;

                    // getDownloadIcon both saves the bytes to item.filePath and returns them.
                    // Decoding goes through PhotoUtils using the device density.
                    if (!ValidationUtils.isEmpty(item.photoUri)) {
                        result = getDownloadIcon(item.photoUri, item.filePath);
                        if (result != null) {
                            data = PhotoUtils.decodeByteArrayByDeviceDensity(mContext, result);
                        }
                    }

                    // When the download or the decode fails, nothing is posted and the listener is
                    // never called for this item.
                    if (data != null) {
                        if (item.cacheEnable) {
                            synchronized (AirImageDownloadManager.this) {
                                mCache.put(key, new WeakReference<Bitmap>(data));
                            }
                        }

                        Handler h = AirApplication.getInstance().getMainHandler();
                        if (h != null) {
                            // The final copy lets the posted runnable capture the bitmap, and it
                            // keeps the bitmap strongly reachable until delivery even if the cache
                            // entry is cleared.
                            final Bitmap imageData = data;

                            h.post(new Runnable() {
                                public void run() {
                                    if (item.listener != null) {
                                        item.listener.imageLoaded(item.photoUri, item.filePath,
                                                new BitmapDrawable(mContext.getResources(), imageData));
                                    }
                                }
                            });
                        }
                    }
            }
        }
    }

    /**
     * Called on the main handler's thread with the request's URI, its path and the decoded image.
     */
    public interface ImageLoadedListener {
        public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable);
    }
}
