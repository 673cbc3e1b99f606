/*
 * Places a pn at a position within a named group; the group name is kept non-null and equality
 * compares pn only, ignoring position and group.
 */
package net.daum.android.air.domain;

public class AirFavorite {
	public static final String COL_POSITION = "position";
	public static final String COL_PN = "pn";
	public static final String COL_GROUP_NAME = "group_name";
	
  // === member field
	private int mPosition;
	private String mPn;
	private String mGroupName = ""; // NULL 이 되지 않도록 주의
	
	public int getPosition() {
		return mPosition;
	}
	public void setPosition(int position) {
		mPosition = position;
	}
	
	public String getPn() {
		return mPn;
	}
	public void setPn(String pn) {
		mPn = pn;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
	
	/**
	 * Maps null to the empty string so getGroupName never returns null, keeping the rule noted on
	 * the field.
	 */
	public void setGroupName(String groupName) {
		mGroupName = groupName;
		if (groupName == null) {
			mGroupName = "";
		}
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o != null) {
			AirFavorite favorite = (AirFavorite)o;
			if(mPn != null && mPn.equals(favorite.mPn)) {
				equal = true;
			}
		}
		return equal;
	}
	
}
