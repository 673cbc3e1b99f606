/*
 * Supplies drawables for AirSticker, AirMySticker and AirEmoticon objects. loadSticker returns a
 * drawable at once when the object's cache has one. Otherwise, if a listener was given, it queues
 * the request and makes sure a background thread is draining the queue, and that thread later
 * reports each result through imageLoaded. The queue and the thread field are shared between
 * callers and the worker, guarded by the loader's monitor. When the queue runs dry, the worker
 * swaps in a fresh unstarted Thread, so the next miss starts it again. One shared fade-in
 * animation is also handed out.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSticker;

public class AirAttachObjectImageLoader {

	/**
	 * Static, and assigned by the constructor, so any new instance replaces the context that every
	 * instance uses.
	 */
	private static Context mContext = null;
	private static final AirAttachObjectImageLoader mSingleton = createInstance();
	
	/**
	 * Touched only while holding this loader's monitor: loadSticker is synchronized and
	 * QueueRunner locks the same object.
	 */
	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
	private QueueRunner runner = new QueueRunner();
	/**
	 * The worker is started only from the NEW or TERMINATED state; a thread in any other state is
	 * assumed to still be draining.
	 */
	private Thread thread = new Thread(runner);
	private StickerShowAnimation mStickerShowAnimation;

	public interface AttachObjectLoadedListener {
		public void imageLoaded(Object object, Drawable drawable);
		public boolean isVisible(Object object);
	}
	
	/**
	 * Fades from fully transparent to opaque over 100 ms. setFillBefore applies the alpha of 0
	 * before the animation starts, so the view never flashes fully drawn first.
	 */
	public class StickerShowAnimation extends AnimationSet {
	    public StickerShowAnimation(boolean shareInterpolator) {
			super(shareInterpolator);
			
		    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		    alphaAnimation.setFillBefore(true);
		    alphaAnimation.setDuration(100);
		    addAnimation(alphaAnimation);
			
		}

		@Override
		public AnimationSet clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}	
	
	
	public AirAttachObjectImageLoader(Context context) {
		AirAttachObjectImageLoader.mContext = context;
		mStickerShowAnimation = new StickerShowAnimation(true);
	}	
	
	private static AirAttachObjectImageLoader createInstance() {
		return new AirAttachObjectImageLoader(AirApplication.getInstance().getApplicationContext());		
	}

	public static AirAttachObjectImageLoader getInstance() {
		return mSingleton;
	}

	/**
	 * Every caller gets the same AnimationSet instance.
	 */
	public AirAttachObjectImageLoader.StickerShowAnimation getAnimation() {
		return mStickerShowAnimation;
	}
	
    /**
     * Returns a drawable only on a cache hit. It returns null for unsupported types, and for
     * misses, where the result arrives later if a listener was given. A miss without a listener
     * queues nothing, so it is simply dropped.
     */
    synchronized public Drawable loadSticker(Object object, AttachObjectLoadedListener imageLoadedListener) {
    	AirSticker sticker = null;
    	AirMySticker mysticker = null;
    	AirEmoticon emoticon = null;
    	Drawable drawable = null;
    	
    	if (object instanceof AirSticker) {
    		sticker = (AirSticker)object;
    		drawable = sticker.getDrawableFromCache(mContext);
    	} else if (object instanceof AirMySticker) {
    		mysticker = (AirMySticker)object;
    		drawable = mysticker.getDrawableFromCache(mContext);
    	} else if (object instanceof AirEmoticon) {
    		emoticon = (AirEmoticon)object;
    		drawable = emoticon.getDrawableFromCache(mContext);
    	} else {
    		//skip
    		return drawable;
    	}
    	
    		
        if (drawable != null)  {
        	
            return drawable;
        } else if (imageLoadedListener != null) {
	        // Exactly one of sticker, mysticker and emoticon is non-null, because only one branch
	        // above assigned a value.
	        QueueItem item = new QueueItem();
	        item.listener = imageLoadedListener;
	        item.mysticker = mysticker;
	        item.sticker = sticker;
	        item.emoticon = emoticon;
	        Queue.add(item);
	        // Defaults to TERMINATED, so if getState throws, a new thread is created and started
	        // instead of leaving the item unserved.
	        Thread.State threadCurrentState = Thread.State.TERMINATED;
	        try {
	        	threadCurrentState = thread.getState();
	        }
	        catch (Exception e) {	            	
	        }
	        
	        // A live worker picks this item up: it checks for an empty queue under the same
	        // monitor that loadSticker holds here, so it cannot exit between the add and this
	        // check.
	        if (threadCurrentState == Thread.State.NEW) {
	            //Start the thread if it's new
	            thread.start();
	        } else if (threadCurrentState == Thread.State.TERMINATED) {
	            //If the thread was terminated for whatever reason, create a new one and start it
	            thread = new Thread(runner);
	            thread.start();
	        }
        }

        return drawable;
    }
    
    private final class QueueItem {
		public AttachObjectLoadedListener listener;
		public AirSticker sticker;
		public AirMySticker mysticker;
		public AirEmoticon emoticon;
    }
 
    private class QueueRunner implements Runnable {
        @Override
        public void run() {
            while (true) {
                QueueItem item;
                // Only removal happens under the lock. Loading and callbacks run outside it, so
                // loadSticker callers are not blocked while a drawable loads.
                synchronized (AirAttachObjectImageLoader.this) {
                    if (Queue.size() == 0) {
                        // A fresh thread lets the next loadSticker call start a new drain.
                        thread = new Thread(runner);
                        return;
                    }
                    item = Queue.remove(0);
                }
                    // imageLoaded is called on this background thread, not the caller's thread.
                    // Each item produces exactly one callback, for its single non-null object.
                    if (item != null && item.listener != null) {
                        if (item.sticker != null) {
                            // Loads with getDrawable, not the getDrawableFromCache lookup that
                            // loadSticker already tried and missed.
                            Drawable d = item.sticker.getDrawable(mContext);
                        	item.listener.imageLoaded(item.sticker, d);
                        } 
                        if (item.mysticker != null) {
                        	Drawable d = item.mysticker.getDrawable(mContext);
                        	item.listener.imageLoaded(item.mysticker, d);
                        }
                        if (item.emoticon != null) {
                        	Drawable d = item.emoticon.getDrawable(mContext);
                        	item.listener.imageLoaded(item.emoticon, d);
                        }
                    }
            }
        }
    }	
	
	
}
