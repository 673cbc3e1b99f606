/*
 * Collects the results of one sync pass: delivered and failed sequence numbers, received and sent
 * messages, a map of missed sequences, and multi-sync commands, along with a flag for all-message
 * notification and recovery state. Every collection is public and created at construction. Getters
 * therefore return the same live objects that callers fill, and they never return null unless a
 * caller reassigns a field.
 */
package net.daum.android.air.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.domain.multisync.AirMultiSync;

public class Messages {
    public List<Long> mDeliveredSeqList = new ArrayList<Long>();
    public List<Long> mFailMessageSeqList = new ArrayList<Long>();
    public List<Message> mMessageList = new ArrayList<Message>();
    public List<Message> mSentMessageList = new ArrayList<Message>();
    public HashMap<Long, Long> mMissedSeqMap = new HashMap<Long, Long>();
    public List<AirMultiSync> mMultiSyncList = new ArrayList<AirMultiSync>();
    public boolean mAllowNotiAllMsg = true;
    // true 면 전체 메시지 수신, false 면 1:1 메시지만 수신

    private long recoverylastSyncSeq;
    private String recoveryDone;

    public List<Long> getDeliveredSeqList() {
        return mDeliveredSeqList;
    }

    public List<Long> getFailMessageSeqList() {
        return mFailMessageSeqList;
    }

    public HashMap<Long, Long> getMissedSeqMap() {
        return mMissedSeqMap;
    }

    public List<Message> getMessageList() {
        return mMessageList;
    }

    public List<Message> getSentMessageList() {
        return mSentMessageList;
    }

    public List<AirMultiSync> getMultiSyncList() {
        return mMultiSyncList;
    }

    /**
     * Counts only received messages, sent messages and multi-sync commands. For example, 2
     * received, 1 sent, 3 multi-sync entries and 5 delivered sequences give 6, because the
     * sequence lists and the missed map are not counted.
     */
    public int size() {
        int deliverMsgCount = mMessageList.size();
        int sentMsgCount = mSentMessageList.size();
        int multiSyncCount = mMultiSyncList.size();
        return deliverMsgCount + sentMsgCount + multiSyncCount;
    }

    public void setAllowNotiAllMsg(boolean allowNotiAllMessage) {
        mAllowNotiAllMsg = allowNotiAllMessage;
    }

    public void setRecoveryLastSyncSeq(long seq) {
        recoverylastSyncSeq = seq;
    }

    public long getRecoveryLastSyncSeq() {
        return recoverylastSyncSeq;
    }

    public void setRecoveryDone(String done) {
        recoveryDone = done;
    }

    public String getRecoveryDone() {
        return recoveryDone;
    }
}
