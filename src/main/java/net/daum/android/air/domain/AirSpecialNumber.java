/*
 * Holds one special phone number entry as a mutable bean: a phone number, display title, status
 * message, thumbnail URL, three boolean flags and a key string. It also carries string constants
 * for database column names and one fixed special number code. Callers fill and read it only
 * through paired setters and getters, and isSameSpecialNumberInfo compares two entries' displayed
 * details.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.ValidationUtils;

public final class AirSpecialNumber {
	/* Database Columns */
    public static final String COL_PK_KEY = "pk_key";
    public static final String COL_PHONE_NUMBER = "phoneNumber";
    public static final String COL_TITLE = "title";
    public static final String COL_STATUS_MESSAGE = "status";
    public static final String COL_THUMBNAIL = "thumbnail";
    public static final String COL_THUMBNAIL_URL = "thumbnailUrl";
    public static final String COL_ANSWERABLE = "answerable";
    public static final String COL_NEED_PROTECT = "protect";
    public static final String COL_INVITEABLE = "inviteable";
    
    /* Special Phone Number Code */
    public static final String PN_INVITE_FRIENDS = "01300001005";

    /**
     * All fields start at null or false until the setters run, and nothing here checks their
     * values.
     */
    private String mPhoneNumber;
    private String mTitle;
    private String mStatusMessage;
    private String mThumbnailUrl;
    private boolean mAnswerable;
    private boolean mNeedProtect;
    private boolean mInviteable;
    private String mPkKey;
    
    public void setPhoneNumber(String phoneNumber) {
    	mPhoneNumber = phoneNumber;
    }
    
    public String getPhoneNumber() {
    	return mPhoneNumber;
    }
    
    public void setTitle(String title) {
    	mTitle = title;
    }
    
    public String getTitle() {
    	return mTitle;
    }
    
    public void setStatusMessage(String statusMessage) {
    	mStatusMessage = statusMessage;
    }
    
    public String getStatusMessage() {
    	return mStatusMessage;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
    	mThumbnailUrl = thumbnailUrl;
    }
    
    public String getThumbnailUrl() {
    	return mThumbnailUrl;
    }
    
    public void setAnswerable(boolean answerable) {
    	mAnswerable = answerable;
    }
    
    public boolean getAnswerable() {
    	return mAnswerable;
    }

    public void setNeedProtect(boolean needProtect) {
    	mNeedProtect = needProtect;
    }
    
    public boolean getNeedProtect() {
    	return mNeedProtect;
    }
    

    public void setInviteable(boolean inviteable) {
    	mInviteable = inviteable;
    }
    
    public boolean getInviteable() {
    	return mInviteable;
    }

    
    public void setPkKey(String pkKey) {
    	mPkKey = pkKey;
    }
    
    public String getPkKey() {
    	return mPkKey;
    }
    
    /**
     * Returns false for a null argument; otherwise it returns true only when the title, status
     * message, thumbnail URL, key and all three flags match. The phone number is not compared, so
     * two entries for different numbers with identical details count as the same. Strings go
     * through ValidationUtils.isSame and booleans through ==, and the && chain stops at the first
     * mismatch.
     */
    public boolean isSameSpecialNumberInfo(AirSpecialNumber ain) {
        return ain != null && (
        		ValidationUtils.isSame(this.mTitle, ain.mTitle) &&
        		ValidationUtils.isSame(this.mStatusMessage, ain.mStatusMessage) &&
        		ValidationUtils.isSame(this.mThumbnailUrl, ain.mThumbnailUrl) &&
        		this.mAnswerable == ain.mAnswerable &&
        		this.mNeedProtect == ain.mNeedProtect &&
        		this.mInviteable == ain.mInviteable &&
        		ValidationUtils.isSame(this.mPkKey, ain.mPkKey)
		); 
    }
    
}
