/*
 * Holds a pn and pk key pair with named column constants; equality rests on the pk key alone, and
 * a block whose pk key is null equals no other block.
 */
package net.daum.android.air.domain;

public final class AirBlock {
	public	static final String COL_PN = "pn";
	public	static final String COL_PK_KEY = "pk_key";

	private String mPn;
	private String mPkKey;
	
	public void setPn(String pn) {
		mPn = pn;
	}

	public String getPn() {
		return mPn;
	}

	public void setPkKey(String pkKey) {
		mPkKey = pkKey;
	}

	public String getPkKey() {
		return mPkKey;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o != null) {
			AirBlock blockuser = (AirBlock)o;
			if(mPkKey != null && mPkKey.equals(blockuser.mPkKey)) {
				equal = true;
			}
		}
		return equal;
	}
}
