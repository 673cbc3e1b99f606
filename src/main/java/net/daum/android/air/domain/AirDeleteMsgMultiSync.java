/*
 * Holds a parsed DEL_MSG sync command, which AirMultiSync.createByJsonObj fills in: the deleted
 * message sequence text, a data type and the last message sequence.
 */
package net.daum.android.air.domain;

public final class AirDeleteMsgMultiSync extends AirMultiSync {
    public static final String DATA_TYPE_GROUP = "GROUP";
    public static final String DATA_TYPE_MSG = "MSG";
    public static final String DATA_TYPE_ALL = "ALL";
    
    /**
     * Set to 0 by the parser when lastMsgSeq cannot be read as a long.
     */
    private long mLastMsgSeq;

    public long getLastMsgSeq() {
        return mLastMsgSeq;
    }

    public void setLastMsgSeq(long lastMsgSeq) {
        mLastMsgSeq = lastMsgSeq;
    }

    // delMsgSeq
    private String mDataDelMsgSeq; // json에서 data이름이 delMsgSeq

    public String getDataDelMsgSeq() {
        return mDataDelMsgSeq;   
    }

    public void setDataDelMsgSeq(String delMsgSeq) {
        mDataDelMsgSeq = delMsgSeq;
    }

    // type
    private String mDataType;

    public String getDataType() {
        return mDataType;
    }

    public void setDataType(String type) {
        mDataType = type;
    }
    
}
