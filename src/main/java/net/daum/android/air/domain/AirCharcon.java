/*
 * Parcelable value with an id, text content and a fixed type from TYPE; equality compares only the
 * id, and the parcel constructor and writeToParcel must keep the same long, string, int order.
 */
package net.daum.android.air.domain;

import android.os.Parcel;
import android.os.Parcelable;

public final class AirCharcon implements Parcelable {
	public	static final String COL_ID 		= "_id";
	public	static final String COL_CONTENT 	= "content";
	public	static final String COL_TYPE 	= "type";
	public	interface TYPE{
		int DEFAULT				= 0;
		int CUSTOM				= 1;
		int COMMAND_ADD			= 2;
		int COMMAND_MANAGE		= 3;
	}
	/**
	 * -1 marks an id not yet set; since equals compares ids only, two charcons both left at -1
	 * count as equal.
	 */
	private long mId = -1;
	private String mContent = "";
	private final int mType;

	public AirCharcon(int type) {
		mType = type;
	}

	public AirCharcon(){
		// Type 0 is TYPE.DEFAULT.
		this(0);
	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	public AirCharcon(Parcel in) {
		mId = in.readLong();
		mContent = in.readString();
		mType = in.readInt();
	}

	public long getId() {
		return mId;
	}


	public void setId(long id) {
		mId = id;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String charcon) {
		mContent = charcon;
	}

	public int getType(){
		return mType;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o != null) {
			AirCharcon charcon = (AirCharcon)o;
			if(mId == charcon.mId) {
				equal = true; 
			}
		}
		return equal;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mContent);
		dest.writeInt(mType);
	}

	public static final Parcelable.Creator<AirCharcon> CREATOR
	= new Parcelable.Creator<AirCharcon>() {
		public AirCharcon createFromParcel(Parcel in) {
			return new AirCharcon(in);
		}

		public AirCharcon[] newArray(int size) {
			return new AirCharcon[size];
		}
	};
	
	
}
