/*
 * Holds one random-chat profile. The COL_ constants name the table columns that the DAO uses for
 * this profile, and Parcelable carries the profile between Android components. Profile images are
 * kept as a list in memory and stored as one comma-joined string, converted by
 * getProfileImagesString and setProfileImagesString. The Parcel constructor must read fields in
 * the same order that writeToParcel writes them.
 */
package net.daum.android.air.activity.random_chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AirRandomChatUser implements Parcelable {

	/**
	 * The DAO uses these strings as the actual column names, so renaming one changes which column
	 * is queried or written.
	 */
	public static final String COL_PK_KEY = "pkkey";
	public static final String COL_NAME = "name";	
	public static final String COL_AGE = "age";
	public static final String COL_BIRTH_YEAR = "birth_year";
	public static final String COL_ISMALE = "isMale";
	public static final String COL_INTRODUCTION = "introduction";
	public static final String COL_LOC_LATITUDE = "latitude";
	public static final String COL_LOC_LONGITUDE = "logitude";
	public static final String COL_PHOTOS = "photos";
	public static final String COL_MAIN_PHOTO = "mainPhoto";
	public static final String COL_DISTANCE = "distance";
	public static final String COL_MATCH_DATE = "match_date";
	public static final String COL_IS_READ = "isRead";
	
	public AirRandomChatUser(){}
	
	public AirRandomChatUser(Parcel in) {		
		mPkKey = in.readString();
		mName = in.readString();
		mAge = in.readInt();
		mBirthYear = in.readInt();
		// Booleans travel as a single byte, where 1 means true, matching writeByte in
		// writeToParcel.
		mIsMale = in.readByte() == 1;
		mIntroduction = in.readString();
		mLocationLatitude = in.readDouble();
		mLocationLongitude = in.readDouble();
		mMainPhoto = in.readString();
		mDistance = in.readString();	
		mMatchDate = in.readString();
		mIsRead = (in.readByte() == 1) ? true : false;
		// A fresh list is allocated before readStringList fills it, so the image list is non-null
		// after unparceling.
		mProfileImages = new ArrayList<String>();		
		in.readStringList(mProfileImages);
	}
	
	private String mPkKey;
	private String mName;	
	private int mAge;
	private int mBirthYear;
	private boolean mIsMale;
	private String mIntroduction;
	private double mLocationLatitude;
	private double mLocationLongitude; 
	private String mMainPhoto;
	private String mDistance;
	private String mMatchDate;
	private boolean mIsRead;
	
	/**
	 * This may be null until it is set, so getProfileImagesCount guards against null and gives 0.
	 */
	private ArrayList<String> mProfileImages;

	public String getPkKey() {
		return mPkKey;
	}

	public void setPkKey(String pkKey) {
		this.mPkKey = pkKey;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int getAge() {
		return mAge;
	}

	public void setAge(int age) {
		this.mAge = age;
	}

	public boolean isMale() {
		return mIsMale;
	}

	public void setIsMale(boolean isMale) {
		this.mIsMale = isMale;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		this.mIntroduction = introduction;
	}

	public double getLocationLatitude() {
		return mLocationLatitude;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.mLocationLatitude = locationLatitude;
	}

	public double getLocationLongitude() {
		return mLocationLongitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.mLocationLongitude = locationLongitude;
	}

	public ArrayList<String> getProfileImages() {
		return mProfileImages;
	}
	
	public int getProfileImagesCount() {
		return (mProfileImages != null) ? mProfileImages.size() : 0;
	}

	/**
	 * For example, ["a.jpg","b.jpg"] gives "a.jpg,b.jpg". A null or empty list gives null rather
	 * than an empty string.
	 */
	public String getProfileImagesString() {
		String ret = null;
		
		if(mProfileImages != null && mProfileImages.size() > 0) {
			StringBuffer buff = new StringBuffer();			
			
			for(int i = 0; i < mProfileImages.size(); i++) {
				if(i != 0) buff.append(","); 
				buff.append(mProfileImages.get(i));
			}
			
			ret = buff.toString();
		}
		
		return ret;
	}
	
	public void setProfileImages(ArrayList<String> profileImages) {
		this.mProfileImages = profileImages;
	}
	
	/**
	 * A null input leaves the current list untouched. Otherwise the string is split on commas and
	 * each token is trimmed, so "a.jpg, b.jpg" gives ["a.jpg","b.jpg"]. StringTokenizer skips
	 * empty fields, so "a,,b" gives two entries. An image name that contains a comma does not come
	 * back as one entry.
	 */
	public void setProfileImagesString(String profileImagesStr) {
		
		if(profileImagesStr != null) {
			StringTokenizer tok = new StringTokenizer(profileImagesStr, ",");
			ArrayList<String> arrayList = new ArrayList<String>();
			
			while(tok.hasMoreTokens()) {
				arrayList.add(tok.nextToken().trim());
			}
			
			setProfileImages(arrayList);
		}		
	}
		
	public String getMainPhoto() {
		return mMainPhoto;
	}

	public void setMainPhoto(String photo) {
		this.mMainPhoto = photo;
	}
	
	public String getDistance() {
		return mDistance;
	}

	public void setDistance(String distance) {
		this.mDistance = distance;
	}
	
	public int getBirthYear() {
		return mBirthYear;
	}

	public void setBirthYear(int mBirthYear) {
		this.mBirthYear = mBirthYear;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mPkKey);
		dest.writeString(mName);
		dest.writeInt(mAge);
		dest.writeInt(mBirthYear);
		dest.writeByte((byte) (mIsMale ? 1 : 0));
		dest.writeString(mIntroduction);
		dest.writeDouble(mLocationLatitude);
		dest.writeDouble(mLocationLongitude);
		dest.writeString(mMainPhoto);
		dest.writeString(mDistance);
		dest.writeString(mMatchDate);
		dest.writeByte((byte) (mIsRead ? 1 : 0));
		dest.writeStringList(mProfileImages);
	}
	
	/**
	 * Parcelable needs this creator to rebuild instances, and it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<AirRandomChatUser> CREATOR 
		= new Parcelable.Creator<AirRandomChatUser>() {
		@Override
		public AirRandomChatUser createFromParcel(Parcel in) {
			return new AirRandomChatUser(in);
		}

		@Override
		public AirRandomChatUser[] newArray(int size) {
			return new AirRandomChatUser[size];
		}
	};

	public String getMatchDate() {
		return mMatchDate;
	}

	public void setMatchDate(String mMatchDate) {
		this.mMatchDate = mMatchDate;
	}

	public boolean isRead() {
		return mIsRead;
	}

	public void setRead(boolean isRead) {
		this.mIsRead = isRead;
	}
}
