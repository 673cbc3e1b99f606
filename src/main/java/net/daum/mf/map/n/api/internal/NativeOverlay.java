/*
 * Wraps an Overlay so its drawable, coordinate, info-window text and draggable flag can be read
 * through plain-typed getters. Each drawable getter looks up the drawable for a selection mask and
 * returns "" or 0 when there is none. The native methods act on a view given as an int. The static
 * callbacks resolve such an int through the OverlayManager singleton and pass click, hold, drop
 * and info-window clicks to the overlay's listener or delegate. They do nothing when the view or
 * the listener is missing.
 */
package net.daum.mf.map.n.api.internal;

import net.daum.android.map.overay.InfoWindowDelegate;
import net.daum.android.map.overay.OveralyDrawable;
import net.daum.android.map.overay.OverayEventListener;
import net.daum.android.map.overay.Overlay;
import net.daum.android.map.overay.OverlayManager;
import net.daum.mf.map.n.api.NativeMapCoord;

public class NativeOverlay {

	/**
	 * Set only by the constructor and read by every instance getter, so it must be non-null for
	 * those getters to work.
	 */
	private Overlay _marker = null;

	//===========================================================================
	// Native Method
	//===========================================================================

    /**
     * 오버레이 보여주기를 설정한다.<br>
     * 
     * @param animated true면 보여주기 트랜지션(Animation)을 적용한다. 
     */
	public native void showWithAnimation(int view, boolean animated, boolean blockUserInteraction);
	public native void hideWithAnimation(int view, boolean animated, boolean blockUserInteraction);
	public native void showInfoWindowWithAnimation(int view, boolean animated, boolean blockUserInteraction);
	public native void hideInfoWindowWithAnimation(int view, boolean animated, boolean blockUserInteraction);
	
	/**
	 * Unlike the show and hide methods, these two take the view handle as their last argument, not
	 * their first.
	 */
	public native void setInfoWindowText(String text, int view);
	public native void setDraggable(boolean flag, int view);
	
	//===========================================================================
	// Constructor
	//===========================================================================
	
	public NativeOverlay(Overlay marker) {
		_marker = marker;
	}
	
	/**
	 * Use this to tell a missing drawable apart, because the getters below return "" or 0 in that
	 * case rather than failing.
	 */
	public boolean hasDrawable(int selectionMask) {
		OveralyDrawable overayDrawable = _marker.getDrawable(selectionMask);
		return overayDrawable != null;
	}
	
	public String getDrawablePath(int selectionMask) {
		OveralyDrawable overayDrawable = _marker.getDrawable(selectionMask);
		// An empty path means either no drawable for this mask or a drawable whose path is empty;
		// hasDrawable separates the two.
		return overayDrawable != null ? overayDrawable.getDrawablePath() : "";
	}
	
	public float getAnchorX(int selectionMask) {
		OveralyDrawable overayDrawable = _marker.getDrawable(selectionMask);
		// A missing drawable gives an anchor of 0, which cannot be told apart from a real anchor
		// of 0.
		return overayDrawable != null ? overayDrawable.getAnchorX() : 0;
	}
	
	public float getAnchorY(int selectionMask) {
		OveralyDrawable overayDrawable = _marker.getDrawable(selectionMask);
		return overayDrawable != null ? overayDrawable.getAnchorY() : 0;
	}
	
	public NativeMapCoord getCoord() {
		// Builds a new NativeMapCoord from the overlay's coordinate on each call.
		return new NativeMapCoord(_marker.getCoord());
	}
	
	public String getInfoWindowText() {
		return _marker.getInfoWindowText();
	}
	
	public boolean isDraggable() {
		return _marker.isDraggable();
	}

	//===========================================================================
	// callback
	//===========================================================================
	
	public static void onClickInfoWindow(int nativeView) {
		// The callbacks are static and know only the int view, so the Overlay is found through the
		// OverlayManager singleton. An unknown view gives null, and the event is dropped.
		Overlay marker = OverlayManager.getInstance().getView(nativeView);
		if (marker != null) {
			// Info-window clicks go to the delegate. Click, hold and drop go to the event
			// listener, so each one may be absent on its own.
			InfoWindowDelegate infoWindowDelegate = marker.getInfoWindowDelegate(); 
			if (infoWindowDelegate != null) {
				infoWindowDelegate.onClickInfoWindow(marker);
			}
		}
	}
	
	public static void onClick(int nativeView) {
		Overlay marker = OverlayManager.getInstance().getView(nativeView);
		if (marker != null) {
			OverayEventListener overlayEventListener = marker.getOverayEventListener();
			if (overlayEventListener != null) {
				overlayEventListener.onClick(marker);
			}
		}
	}
	
	public static void onHold(int nativeView) {
		Overlay marker = OverlayManager.getInstance().getView(nativeView);
		if (marker != null) {
			OverayEventListener overlayEventListener = marker.getOverayEventListener();
			if (overlayEventListener != null) {
				overlayEventListener.onHold(marker);
			}
		}
	}
	
	public static void onDrop(int nativeView) {
		Overlay marker = OverlayManager.getInstance().getView(nativeView);
		if (marker != null) {
			OverayEventListener overlayEventListener = marker.getOverayEventListener();
			if (overlayEventListener != null) {
				overlayEventListener.onDrop(marker);
			}
		}
	}
}
