/*
 * Holds one gpn string, and two blocks are equal only when this block's gpn is non-null and
 * matches the other's.
 */
package net.daum.android.air.domain;

public final class AirPushNotiBlock {
	
	public static final String COL_GPN = "gpn";
	
	private String mGpn;

	public void setGpn(String gpn) {
		mGpn = gpn;
	}
	
	public String getGpn() {
		return mGpn;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			final AirPushNotiBlock other = (AirPushNotiBlock)o;
			if (mGpn != null && mGpn.equals(other.mGpn)) {
				return true;
			}
		}
		return false;
	}
}
