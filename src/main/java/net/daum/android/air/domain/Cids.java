/*
 * Plain mutable pairing of a message recipient's pk key with its cid; both start null.
 */
package net.daum.android.air.domain;

/**
 * 메시지 수신자 정보 (pkKey, cid)
 */
public class Cids {
	private String mPkKey;
	private String mCid;
	
	public String getPkKey() {
		return mPkKey;
	}
	public void setPkKey(String pkKey) {
		this.mPkKey = pkKey;
	}
	public String getCid() {
		return mCid;
	}
	public void setCid(String cid) {
		this.mCid = cid;
	}

}
