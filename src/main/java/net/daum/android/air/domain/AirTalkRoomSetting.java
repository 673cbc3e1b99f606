/*
 * Holds one talk-room setting row as three strings, a reference type, key and value, together with
 * the matching column names and the pushbell type constant.
 */
package net.daum.android.air.domain;

public class AirTalkRoomSetting {
	/* Database Columns */
	public static final String COL_ID = "_id";
	public static final String COL_REFERENCE_TYPE = "referenceType";
	public static final String COL_REFERENCE_KEY = "referenceKey";
	public static final String COL_REFERENCE_VALUE = "referenceValue";

	/** TALKROOM_SETTING 설정키 **/
	/* 알림설정 */
	public static final String TALKROOM_SETTING_REFERENCE_TYPE_PUSHBELL = "pushbell";
	
	private String mReferenceType;
	private String mReferenceKey;
	private String mReferenceValue;
	
	/**
	 * Sets all three fields at once; the no-argument constructor below leaves them null for the
	 * setters to fill.
	 */
	public AirTalkRoomSetting(String referencyType, String referenceKey, String referenceValue) {
		mReferenceType = referencyType;
		mReferenceKey = referenceKey;
		mReferenceValue = referenceValue;
	}
	
	public AirTalkRoomSetting() {
		
	}
	
	public String getReferenceType() {
		return mReferenceType;
	}
	
	public void setReferenceType(String referenceType) {
		mReferenceType = referenceType;
	}
	
	public String getReferenceKey() {
		return mReferenceKey;
	}
	
	public void setReferenceKey(String referenceKey) {
		mReferenceKey = referenceKey;
	}
	
	public String getReferenceValue() {
		return mReferenceValue;
	}
	
	public void setReferenceValue(String referenceValue) {
		mReferenceValue = referenceValue;
	}
}
