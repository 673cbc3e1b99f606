/*
 * Maps image-state indexes to OveralyDrawable entries, and the setter and getter without an index
 * both use the default index 0. Overlay keeps one of these to hold its image for each state.
 */
package net.daum.android.map.overay;

import java.util.HashMap;

public class OveralyStateListDrawable {
	/**
	 * Suggested index keys; the map accepts any int as a key.
	 */
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT = 0;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_PRESSED = 1;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DISABLED = 2;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_SELECTED = 3;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DRAGGING = 4;
	
	/**
	 * Setting an index again replaces its drawable, and an index never set reads as null.
	 */
	private HashMap<Integer, OveralyDrawable> imageList = new HashMap<Integer, OveralyDrawable>();
	
	public OveralyStateListDrawable() {
	}

	public void setDrawable(OveralyDrawable drawable) {
		imageList.put(MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT, drawable);
	}
	
	public void setDrawable(int index, OveralyDrawable drawable) {
		imageList.put(index, drawable);
	}

	public OveralyDrawable getDrawable() {
		return imageList.get(MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT);
	}
	
	public OveralyDrawable getDrawable(int index) {
		return imageList.get(index);
	}
	
	
}
