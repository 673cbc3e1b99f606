/*
 * Records a failed chat message by gid and chat client sequence; the copy constructor and copyFrom
 * duplicate both fields from another record.
 */
package net.daum.android.air.domain;

public final class AirFailedMessage {
	public static final String COL_ID = "_id";
	public static final String COL_GID = "gid";
	public static final String COL_CHAT_CLIENT_SEQ = "chat_client_seq";
	
	// === member field
	private String mGid;
	private Long mChatClientSeq;
	
	public AirFailedMessage () {
		
	}
	
	public AirFailedMessage (AirFailedMessage failedMessage) {
		copyFrom(failedMessage);
	}
	
	public String getGid() {
		return mGid;
	}
	public void setGid(String gid) {
		mGid = gid;
	}
	public Long getChatClientSeq() {
		return mChatClientSeq;
	}
	public void setChatClientSeq(Long chatClientSeq) {
		mChatClientSeq = chatClientSeq;
	}
	
	/**
	 * Returns false and leaves this record unchanged when the source is null; otherwise copies
	 * both fields and returns true.
	 */
	public boolean copyFrom(AirFailedMessage failedMessage) {
		boolean success = true;
		if (failedMessage == null) {
			success = false;
		} else {
			mGid = failedMessage.mGid;
			mChatClientSeq = failedMessage.mChatClientSeq;
		}
		return success;
	}
}
