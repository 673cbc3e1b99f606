/*
 * Static string-keyed registry of integer resource ids, filled with setResId and read with
 * getResId, which returns -1 for an unknown key.
 */
package net.daum.mf.common;

import java.util.HashMap;

public final class ResourceMappingUtils {

	public static final int INVALID_RES_ID = -1;
	
	private static final HashMap<String, Integer> resourceMap = new HashMap<String, Integer>();

	private ResourceMappingUtils() {}
	
	public static int getResId(String keyResId) {
		Integer valueResId = resourceMap.get(keyResId);
		return (valueResId == null) ? INVALID_RES_ID : valueResId;
	}
	
	public static void setResId(String keyResId, int valueResId) {
		// A repeated key replaces the earlier id.
		resourceMap.put(keyResId, valueResId);
	}

}
