/*
 * Declares native calls that add a NativeOverlay, returning an int, and remove a view by int.
 */
package net.daum.mf.map.n.api.internal;

public class NativeOverayManager {
	
	public native int addDynamicOverlay(NativeOverlay nativeOverlay);
	public native void removeView(int nativeView);
	
}
