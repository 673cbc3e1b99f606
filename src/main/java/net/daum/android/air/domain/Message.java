/*
 * Holds one chat message: attachment fields, file name, content, topic, sender key, sent time and
 * status as strings, plus mSeq, mPseq and a client sequence as Long values. Some fields start with
 * defaults rather than null. The client sequence starts at -1, mPseq gets a fixed negative value
 * in the constructor, and notification permission starts at "Y". Callers that test whether these
 * were set must compare against those defaults and not against null.
 */
package net.daum.android.air.domain;

public class Message {
    private String mAttach;
    private String mAttachType;
    private String mFilename;
    private String mContent;
    private String mTopic;
    private String mSenderKey;
    private String mSentAt;
    private Long mSeq;
    private Long mPseq;
    /**
     * Starts at -1 instead of null, so getClientSeq returns a number even before setClientSeq is
     * called.
     */
    private Long mClientSeq = -1l;
    private String mStatus;
    private Boolean mIsMpUser;
    private String mAllowNoti = "Y"; // Y:수신, N:수신안함

    public Message() {
        // mPseq 기본값
        mPseq = -1280L;
    }

    public String getAttach() {
        return mAttach;
    }

    public void setAttach(String attach) {
        mAttach = attach;
    }

    public String getAttachType() {
        return mAttachType;
    }

    public void setAttachType(String attachType) {
        mAttachType = attachType;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public String getSenderKey() {
        return mSenderKey;
    }

    public void setSenderKey(String senderKey) {
        mSenderKey = senderKey;
    }

    public String getSentAt() {
        return mSentAt;
    }

    public void setSentAt(String sentAt) {
        mSentAt = sentAt;
    }

    public Long getSeq() {
        return mSeq;
    }

    public void setSeq(Long seq) {
        mSeq = seq;
    }

    public Long getClientSeq() {
        return mClientSeq;
    }

    public void setClientSeq(Long clientSeq) {
        mClientSeq = clientSeq;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Unboxes mIsMpUser to a primitive, so setMpUser must have been given a non-null value first;
     * otherwise this throws NullPointerException.
     */
    public boolean isMpUser() {
        return mIsMpUser;
    }

    public void setMpUser(Boolean isMpUser) {
        mIsMpUser = isMpUser;
    }

    public String getAllowNoti() {
        return mAllowNoti;
    }

    /**
     * Stores any string as given. Only "Y" and "N" carry the meanings noted on the field.
     */
    public void setAllowNoti(String allowNoti) {
        mAllowNoti = allowNoti;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public Long getPseq() {
        return mPseq;
    }

    public void setPseq(Long pseq) {
        mPseq = pseq;
    }

}
