/*
 * Callback interface for click, drop and hold events on an overlay.
 */
package net.daum.android.map.overay;

public  interface OverayEventListener {
	public void onClick(Overlay marker);
	public void onDrop(Overlay marker);
	public void onHold(Overlay marker);

}
