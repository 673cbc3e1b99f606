/*
 * A parcelable record of one recommended user: string identifiers, name, photo, message and
 * status, plus a recommend type that defaults to buddy. writeToParcel and the Parcel constructor
 * move the ten fields in one fixed order, and CREATOR lets Android rebuild instances from a
 * Parcel.
 */
package net.daum.android.air.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class AirRecommendUser implements Parcelable {
	
    /**
     * Values for mRecommendType. setRecommendType does no range check, so any int can be stored.
     */
    public static final int RECOMMEND_TYPE_BUDDY = 0;
    public static final int RECOMMEND_TYPE_BOT = 1;
    public static final int RECOMMEND_TYPE_CHANNEL = 2;
    public static final int RECOMMEND_TYPE_FACEBOOK = 3;
    
	private String mDaumId;
	private String mFacebookId;
	private String mInviteKey;
	private String mMsg;
	private String mName;
	private String mPhoto;
	private String mPkKey;
	private String mPn;
	private String mUserStatus;
	private int mRecommendType = RECOMMEND_TYPE_BUDDY;
	
    public AirRecommendUser() {
    }
    
	/**
	 * Reads must follow the exact order of writeToParcel: nine strings, then the type int. A new
	 * field must go in the same position in both places.
	 */
	public AirRecommendUser(Parcel in) {
		mDaumId = in.readString();
        mFacebookId = in.readString();
        mInviteKey = in.readString();
        mMsg = in.readString();
        mName = in.readString();
        mPhoto = in.readString();
        mPkKey = in.readString();
        mPn = in.readString();
        mUserStatus = in.readString();
        mRecommendType = in.readInt();
	}

	public String getDaumId() {
		return mDaumId;
	}

	public void setDaumId(String mDaumId) {
		this.mDaumId = mDaumId;
	}
	
	public String getFacebookId() {
		return mFacebookId;
	}

	public void setFacebookId(String mFacebookId) {
		this.mFacebookId = mFacebookId;
	}
	
	public String getInviteKey() {
		return mInviteKey;
	}

	public void setInviteKey(String mInviteKey) {
		this.mInviteKey = mInviteKey;
	}

	public String getMsg() {
		return mMsg;
	}

	public void setMsg(String mMsg) {
		this.mMsg = mMsg;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String mPhoto) {
		this.mPhoto = mPhoto;
	}

	public String getPkKey() {
		return mPkKey;
	}

	public void setPkKey(String mPkKey) {
		this.mPkKey = mPkKey;
	}

	public String getPn() {
		return mPn;
	}

	public void setPn(String mPn) {
		this.mPn = mPn;
	}

	public String getUserStatus() {
		return mUserStatus;
	}

	public void setUserStatus(String mUserStatus) {
		this.mUserStatus = mUserStatus;
	}
	
	public int getRecommendType() {
	    return mRecommendType;
	}
	
	public void setRecommendType(int type) {
	    mRecommendType = type;
	}

	/**
	 * 0 because no file descriptors or special objects are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(mDaumId);
	    dest.writeString(mFacebookId);
	    dest.writeString(mInviteKey);
	    dest.writeString(mMsg);
	    dest.writeString(mName);
	    dest.writeString(mPhoto);
	    dest.writeString(mPkKey);
	    dest.writeString(mPn);
	    dest.writeString(mUserStatus);
	    dest.writeInt(mRecommendType);
	}
	
	/**
	 * Required by the Parcelable contract. newArray returns an array of nulls of the requested
	 * size.
	 */
	public static final Parcelable.Creator<AirRecommendUser> CREATOR = new Parcelable.Creator<AirRecommendUser>() {
        @Override
		public AirRecommendUser createFromParcel(Parcel in) {
            return new AirRecommendUser(in);
        }

        @Override
		public AirRecommendUser[] newArray(int size) {
            return new AirRecommendUser[size];
        }
    };



}
