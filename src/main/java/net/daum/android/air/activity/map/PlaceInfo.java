/*
 * Holds one place's details for display: name, image URL, category path, homepage, address, phone
 * number, rating, a pair of long coordinates and whether road view is available. It is a plain
 * bean filled through setters and passed between activities as a Parcelable extra. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, or values land in
 * the wrong fields.
 */
package net.daum.android.air.activity.map;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaceInfo implements Parcelable {
	private String mName;
	private String mImageUrl;
	private String mCategory;
	/**
	 * Number of ":"-separated levels in mCategory; PlaceInfoViewActivity uses it to pick the last
	 * two levels for display.
	 */
	private int mCategoryDepth;
	private String mHomepageUrl;
	private String mAddress;
	private String mPhoneNumber;
	private float mRate;
	private long mX;
	private long mY;
	private boolean mRoadviewAvailability;

	public PlaceInfo() {
		
	}
	
	/**
	 * Rebuilds an instance from a Parcel; the read order mirrors writeToParcel field for field, so
	 * a new field must be added at the same position in both.
	 */
	public PlaceInfo(Parcel in) {
		mName = in.readString();
		mImageUrl = in.readString();
		mCategory = in.readString();
		mCategoryDepth = in.readInt();
		mHomepageUrl = in.readString();
		mAddress = in.readString();
		mPhoneNumber = in.readString();
		mRate = in.readFloat();
		mX = in.readLong();
		mY = in.readLong();
		// The flag travels as an int, 1 for true and 0 for false, because writeToParcel writes it
		// with writeInt.
		mRoadviewAvailability = (in.readInt() == 1);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		this.mCategory = category;
	}

	public int getCategoryDepth() {
		return mCategoryDepth;
	}
	
	public void setCategoryDepth(int depth) {
		mCategoryDepth = depth;
	}

	public String getHompageUrl() {
		return mHomepageUrl;
	}

	public void setHomepageUrl(String homepageUrl) {
		this.mHomepageUrl = homepageUrl;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public float getRate() {
		return mRate;
	}

	public void setRate(float rate) {
		this.mRate = rate;
	}

	public long getX() {
		return mX;
	}

	public void setX(long x) {
		this.mX = x;
	}

	public long getY() {
		return mY;
	}

	public void setY(long y) {
		this.mY = y;
	}
	
	public boolean getRoadviewAvailability() {
		return mRoadviewAvailability;
	}
	
	public void setRoadviewAvailability(boolean availability) {
		mRoadviewAvailability = availability;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mName);
		out.writeString(mImageUrl);
		out.writeString(mCategory);
		out.writeInt(mCategoryDepth);
		out.writeString(mHomepageUrl);
		out.writeString(mAddress);
		out.writeString(mPhoneNumber);
		out.writeFloat(mRate);
		out.writeLong(mX);
		out.writeLong(mY);
		out.writeInt(mRoadviewAvailability ? 1 : 0);
	}
	
	public static final Parcelable.Creator<PlaceInfo> CREATOR = new Parcelable.Creator<PlaceInfo>() {
		public PlaceInfo createFromParcel(Parcel in) {
			return new PlaceInfo(in);
		}

		public PlaceInfo[] newArray(int size) {
			return new PlaceInfo[size];
		}
	};
}
