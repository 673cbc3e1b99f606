package net.daum.android.air.business.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One raw contact of the app's account: its data row ids (-1 when the row is missing), their
 * values, the sync update flag (1 photo, 2 status, 4 birthday, 8 email) and whether the user is
 * still a friend.
 */
public class ContactUser implements Parcelable {
    private long mRawContactId;
    private final String mPkKey;
    private long mFirstNameDataId = -1;
    private String mFirstName;
    private long mPhoneNumberDataId = -1;
    private String mPhoneNumber;
    private long mEmailDataId = -1;
    private String mEmail;
    private long mBirthdayDataId = -1;
    private String mBirthday;
    private long mPhotoDataId = -1;
    private long mStatusDataId = -1;
    private String mStatus;
    private int mUpdateFlag;
    private boolean mIsMyPeopleFriend;

    public ContactUser(long rawContactId, String pkKey) {
        mRawContactId = rawContactId;
        mPkKey = pkKey;
    }

    public long getRawContactId() {
        return mRawContactId;
    }

    public void setRawContactId(long rawContactId) {
        mRawContactId = rawContactId;
    }

    public long getFirstNameDataId() {
        return mFirstNameDataId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(long dataId, String firstName) {
        mFirstNameDataId = dataId;
        mFirstName = firstName;
    }

    public long getPhoneNumberDataId() {
        return mPhoneNumberDataId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(long dataId, String phoneNumber) {
        mPhoneNumberDataId = dataId;
        mPhoneNumber = phoneNumber;
    }

    public long getEmailDataId() {
        return mEmailDataId;
    }

    public void setEmail(long dataId, String email) {
        mEmailDataId = dataId;
        mEmail = email;
    }

    public long getBirthdayDataId() {
        return mBirthdayDataId;
    }

    public void setBirthday(long dataId, String birthday) {
        mBirthdayDataId = dataId;
        mBirthday = birthday;
    }

    public long getPhotoDataId() {
        return mPhotoDataId;
    }

    public void setPhotoDataId(long dataId) {
        mPhotoDataId = dataId;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(long dataId, String status) {
        mStatusDataId = dataId;
        mStatus = status;
    }

    public int getUpdateFlag() {
        return mUpdateFlag;
    }

    public void setUpdateFlag(int updateFlag) {
        mUpdateFlag = updateFlag;
    }

    public boolean isMyPeopleFriend() {
        return mIsMyPeopleFriend;
    }

    public void setIsMyPeopleFriend(boolean isMyPeopleFriend) {
        mIsMyPeopleFriend = isMyPeopleFriend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mRawContactId);
        dest.writeString(mPkKey);
        dest.writeLong(mFirstNameDataId);
        dest.writeString(mFirstName);
        dest.writeLong(mPhoneNumberDataId);
        dest.writeString(mPhoneNumber);
        dest.writeLong(mEmailDataId);
        dest.writeString(mEmail);
        dest.writeLong(mBirthdayDataId);
        dest.writeString(mBirthday);
        dest.writeLong(mPhotoDataId);
        dest.writeLong(mStatusDataId);
        dest.writeString(mStatus);
        dest.writeInt(mUpdateFlag);
        dest.writeInt(mIsMyPeopleFriend ? 1 : 0);
    }

    public static final Parcelable.Creator<ContactUser> CREATOR = new Parcelable.Creator<ContactUser>() {
        @Override
        public ContactUser createFromParcel(Parcel in) {
            ContactUser user = new ContactUser(in.readLong(), in.readString());
            user.setFirstName(in.readLong(), in.readString());
            user.setPhoneNumber(in.readLong(), in.readString());
            user.setEmail(in.readLong(), in.readString());
            user.setBirthday(in.readLong(), in.readString());
            user.setPhotoDataId(in.readLong());
            user.setStatus(in.readLong(), in.readString());
            user.setUpdateFlag(in.readInt());
            user.setIsMyPeopleFriend(in.readInt() != 0);
            return user;
        }

        @Override
        public ContactUser[] newArray(int size) {
            return new ContactUser[size];
        }
    };
}
