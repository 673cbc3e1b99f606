/*
 * Carries a GRP_MEMBER sync command: the group id read from the data's topic field, and the
 * prefixed, sorted gpk key or null.
 */
package net.daum.android.air.domain;

public class AirGroupMemberMultiSync extends AirMultiSync {
    private String mGid;
    /**
     * setSeq and getSeq override the base versions, so the sequence lives in this field rather
     * than the base one.
     */
    private long mSeq;
    private String mGpkKey;

    public void setGid(String gid) {
        mGid = gid;
    }

    public String getGid() {
        return mGid;
    }

    public void setSeq(long seq) {
        mSeq = seq;
    }

    public long getSeq() {
        return mSeq;
    }

    public void setGpkKey(String gpkKey) {
        mGpkKey = gpkKey;
    }

    public String getGpkKey() {
        return mGpkKey;
    }
}
