/*
 * Maps font-size indices 0 to 4 to fixed sizes and back, using index 2 (size 16) for any unmapped
 * input.
 */
package net.daum.android.air.activity.setting;

import android.util.SparseArray;

public class FontSizeMapper {

	private static int DEFAULT_INDEX = 2;
	
	private static SparseArray<Integer> mFontSizeMap = null;
	
	static {
		mFontSizeMap = new SparseArray<Integer>();
		
		mFontSizeMap.put(0, 10);
		mFontSizeMap.put(1, 13);
		mFontSizeMap.put(2, 16);
		mFontSizeMap.put(3, 19);
		mFontSizeMap.put(4, 50);
	}
	
	public static int getIndexBySize(int size) {
		int index = mFontSizeMap.indexOfValue(size);
		// Reverse lookup by value, e.g. size 19 gives key 3, while size 17 is unmapped and gives
		// 2.
		return index != -1 ? mFontSizeMap.keyAt(index) : DEFAULT_INDEX;
	}
	
	public static int getSizeByIndex(int key) {
		return mFontSizeMap.indexOfKey(key) > -1 ? mFontSizeMap.get(key) : mFontSizeMap.get(DEFAULT_INDEX);
	}
}
