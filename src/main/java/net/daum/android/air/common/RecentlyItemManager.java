/*
 * Keeps a fixed-size, most-recent-first list of strings, loaded from and saved to one preference
 * value as text joined by ";". Non-null entries stay packed at the front, and the later methods
 * depend on this. addHistory and removeHistory change only memory until commitHistory writes the
 * list. removeAllHistory writes an empty value at once.
 */
package net.daum.android.air.common;

import net.daum.android.air.business.AirPreferenceManager;

public class RecentlyItemManager {

	private String[] mHistory;
	private int mPreferenceKey;

	public RecentlyItemManager(int key, int size) {
		mPreferenceKey = key;
		mHistory = new String[size];
		String recentTitle = AirPreferenceManager.getInstance().getLastestHistory(key);
		if (!ValidationUtils.isEmpty(recentTitle)) {
			// Entries beyond the array size are dropped, and an item containing ';' would come
			// back as two items.
			String[] titles = recentTitle.split(";");
			if (null != titles && titles.length > 0)
				System.arraycopy(titles, 0, mHistory, 0, Math.min(titles.length, mHistory.length));
		}
	}
	
	public void addHistory(String line) {
		
		// For example, with [a,b,c], adding b shifts the entries before b down one place, giving
		// [b,a,c]. In a full array with no duplicate, the last entry is pushed out.
		if (line.equals(mHistory[0]))
			return;

		for (int i = 1; i < mHistory.length; ++i) {
			if (null == mHistory[i] || line.equals(mHistory[i])) {
				System.arraycopy(mHistory, 0, mHistory, 1, i);
				mHistory[0] = line;
				return;
			}
		}

		System.arraycopy(mHistory, 0, mHistory, 1, mHistory.length - 1);
		mHistory[0] = line;
	}

	/**
	 * 지정된 인덱스에 항목을 삭제하고 삭제 후의 데이터를 앞으로 당겨주는 함수
	 * 
	 * @param i
	 *            삭제할 항목의 인덱스
	 */
	public void removeHistory(int i) {
		// For example, with [a,b,c], removing index 0 gives [b,c,null]. An index at or beyond the
		// size is ignored.
		if (i < mHistory.length) {

			if (i < mHistory.length - 1) {
				System.arraycopy(mHistory, i + 1, mHistory, i, mHistory.length - 1 - i);
			}

			mHistory[mHistory.length - 1] = null;
		}
	}

	/**
	 * 현재 가지고 있는 히스토리를 프리펀스에 저장하는 함수
	 */
	public void commitHistory() {
		StringBuffer result = new StringBuffer("");
		// Stops at the first null, which relies on the entries being packed at the front.
		for (int i = 0; i < mHistory.length && null != mHistory[i]; i++) {
			if (i > 0)
				result.append(";");
			result.append(mHistory[i]);
		}
		AirPreferenceManager.getInstance().setLastestHistory(mPreferenceKey, result.toString());
	}

	/**
	 * 데이터 모두 비우는 함수 Just Initialize Method
	 */
	public void removeAllHistory() {
		int length = mHistory.length;
		mHistory = new String[length];
		AirPreferenceManager.getInstance().setLastestHistory(mPreferenceKey, "");
	}

	public String[] getHistory() {
		// Returns the internal array itself, so changes the caller makes to it alter this
		// manager's state.
		return mHistory;
	}

	public int getHistoryCount() {
		int count = 0;
		for (; count < mHistory.length && null != mHistory[count]; count++);
		return count;
	}
}
