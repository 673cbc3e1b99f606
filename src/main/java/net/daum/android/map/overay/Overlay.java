/*
 * Represents one map overlay on the Java side: its coordinate, state images, info window text,
 * tag, listeners and a NativeOverlay bridge. Its id is assigned by OverlayManager's queued add
 * task. The show, hide and info-window methods send that id to the native side through tasks
 * queued on MapTaskManager, so they read the id when the task runs rather than when they are
 * called. Draggable changes, by contrast, go to the native side at once.
 */
package net.daum.android.map.overay;

import android.text.TextUtils;

import net.daum.android.map.MapEngineManager;
import net.daum.android.map.coord.MapCoord;
import net.daum.mf.map.n.api.internal.NativeOverlay;
import net.daum.mf.map.task.MapTaskManager;

public class Overlay {
	private MapCoord coord;
	private Object tag;

	/**
	 * Index returned by the native manager when the overlay is added; it stays 0 until then.
	 */
	private int id;
	private String infoWindowText;
	private InfoWindowDelegate infoWindowDelegate;
	private OveralyStateListDrawable stateListDrawable = new OveralyStateListDrawable();
	private OverayEventListener eventListener;

	private boolean isDraggable;

	/**
	 * Bridge created in the constructor; OverlayManager.addDynamicOverlay registers a separate
	 * NativeOverlay that wraps this same overlay.
	 */
	private NativeOverlay nativeOverlay = null;

	public Overlay() {
		nativeOverlay = new NativeOverlay(this);
	}

	public MapCoord getCoord() {
		return coord;
	}

	public void setCoord(MapCoord coord) {
		this.coord = coord;
	}

	/**
	 * Sets the image for the default state, index 0.
	 */
	public void setImage(OveralyDrawable imageRes) {
		stateListDrawable.setDrawable(imageRes);
	}

	public void setDrawable(int index, OveralyDrawable imageRes) {
		stateListDrawable.setDrawable(index, imageRes);
	}

	public OveralyDrawable getDrawable(int index) {
		return stateListDrawable.getDrawable(index);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public String getInfoWindowText() {
		return infoWindowText;
	}

	/**
	 * The field changes at once, but the native text is set in a queued task that reads id when it
	 * runs.
	 */
	public void setInfoWindowText(final String infoWindowText) {
		this.infoWindowText = infoWindowText;
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				nativeOverlay.setInfoWindowText(infoWindowText, id);
			}
		};
		
		MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());

	}

	public boolean isDraggable() {
		return isDraggable;
	}

	public void setDraggable(boolean isDraggable) {
		// Only a real change reaches the native side, and it is sent straight away rather than
		// queued, using the id as it is now.
		if (this.isDraggable != isDraggable) {
			this.isDraggable = isDraggable;
			nativeOverlay.setDraggable(isDraggable, id);
		}
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public InfoWindowDelegate getInfoWindowDelegate() {
		return infoWindowDelegate;
	}

	public void setInfoWindowDelegate(InfoWindowDelegate infoWindowDelegate) {
		this.infoWindowDelegate = infoWindowDelegate;
	}

	public OverayEventListener getOverayEventListener() {
		return eventListener;
	}

	public void setOverayEventListener(OverayEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	/**
	 * The animate and resetAnimation flags pass unchanged to the native call.
	 */
	public void showWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				nativeOverlay.showWithAnimation(id, animate, resetAnimation);
			}
		};
		
		MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
	}
	
	public void hideWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				nativeOverlay.hideWithAnimation(id, animate, resetAnimation);
			}
		};
		
		MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
	}
	
	public void showInfoWindowWithAnimation(final boolean animate, final boolean resetAnimation) {
		// Nothing is queued when the text is null or empty, so an overlay without text never asks
		// to show a window; hiding has no such check.
		if(!TextUtils.isEmpty(infoWindowText)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					nativeOverlay.showInfoWindowWithAnimation(id, animate, resetAnimation);
				}
			};
			
			MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
		}
	}
	
	public void hideInfoWindowWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				nativeOverlay.hideInfoWindowWithAnimation(id, animate, resetAnimation);
			}
		};
		
		MapTaskManager.getInstance().queueTask(r, MapEngineManager.getInstance().getStopGlSwap());
	}
}
