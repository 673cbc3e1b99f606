/*
 * Holds a user's pk key and two sequence numbers, mSeq and mCseq. All three stay null until their
 * setters are called.
 */
package net.daum.android.air.domain;

public class User {
    private String mPkKey;
    private Long mSeq;
    private Long mCseq;

    public User() {

    }

    public String getPkKey() {
        return mPkKey;
    }

    public void setPkKey(String pkKey) {
        this.mPkKey = pkKey;
    }

    public Long getSeq() {
        return mSeq;
    }

    public void setSeq(Long seq) {
        this.mSeq = seq;
    }

    public Long getCseq() {
        return mCseq;
    }

    public void setCseq(Long cseq) {
        this.mCseq = cseq;
    }

}
