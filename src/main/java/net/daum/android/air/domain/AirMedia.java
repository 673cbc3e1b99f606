/*
 * Holds one media attachment in a form that can pass between Android components as a Parcel: a
 * file path, a file name derived from it on demand, caption text, a rotation, a crop rectangle and
 * a flag for using the original file. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, with the crop rectangle flattened to four ints and the flag to 0 or 1.
 */
package net.daum.android.air.domain;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;


public class AirMedia implements Parcelable{
	private String mFilepath;
	private String mFilename;
	private String mContent;
	private int mRotate;
	private Rect mCropRange;
	private boolean mOriginFileUse;
	
	/**
	 * Default rotation set by the path constructor, marking that no rotation has been chosen.
	 */
	public static final int IMAGE_ROTATE_NULL = -1;
	
	public static final Parcelable.Creator<AirMedia> CREATOR = new Parcelable.Creator<AirMedia>() {
		public AirMedia createFromParcel(Parcel source) {
			return new AirMedia(source);
		}

		public AirMedia[] newArray(int size) {
			return new AirMedia[size];
		}
	};

	public AirMedia(AirMedia origin){
		this.mFilepath = origin.mFilepath;
		this.mFilename = origin.mFilename;
		this.mContent = origin.mContent;
		this.mRotate = origin.mRotate;
		// Copies the rectangle instead of sharing it, because the crop setters change mCropRange
		// in place and would otherwise alter both objects.
		this.mCropRange = new Rect(origin.mCropRange);
		this.mOriginFileUse = origin.mOriginFileUse;
	}
	public AirMedia(Parcel source){
		this.mFilepath = source.readString();
		this.mFilename = source.readString();
		this.mContent = source.readString();
		this.mRotate = source.readInt();
		this.mCropRange = new Rect(source.readInt(), source.readInt(), source.readInt(), source.readInt());
		// Any nonzero int reads as true; writeToParcel only ever writes 1 or 0.
		this.mOriginFileUse = source.readInt() == 0 ? false : true;
	}
	
	public AirMedia(String filepath){
		this.setFilepath(filepath);
		this.setContent("");
		this.setRotate(IMAGE_ROTATE_NULL);
		this.mCropRange = new Rect(0, 0, 0, 0);
		this.mOriginFileUse = false;
	}
	
	public String getFilepath() {
		return mFilepath;
	}
	public void setFilepath(String filepath) {
		mFilepath = filepath;
	}
	
	public String getFilename() {
		// Derived once from the path and then kept; for "/sdcard/DCIM/a.jpg" lastIndexOf gives 12,
		// so the name is "a.jpg", and a path with no "/" yields the whole string.
		if(mFilename == null && mFilepath != null){
			mFilename = mFilepath.substring(mFilepath.lastIndexOf("/") + 1, mFilepath.length());
		}
		return mFilename;
	}
	public void setFilename(String filename) {
		if(filename != null){
			mFilename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
		}else{
			mFilename = null;
		}
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String content) {
		mContent = content;
	}
	
	public int getRotate() {
		return mRotate;
	}
	public void setRotate(int rotate) {
		this.mRotate = rotate;
	}
	
	public Rect getCropRange() {
		return mCropRange;
	}
	public void setCropRange(Rect rect) {
		// Copies the coordinates into the existing Rect, so a Rect earlier returned by
		// getCropRange sees the change.
		this.mCropRange.set(rect);
	}
	public void setCropRange(int x1, int y1, int x2, int y2) {
		this.mCropRange.set(x1, y1, x2, y2);
	}
	
	public void setOriginFileUse(boolean isOrigin) {
		mOriginFileUse = isOrigin;
	}
	
	public boolean getOriginFileUse() {
		return mOriginFileUse;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFilepath);
		dest.writeString(mFilename);
		dest.writeString(mContent);
		dest.writeInt(mRotate);
		dest.writeInt(mCropRange.left);
		dest.writeInt(mCropRange.top);
		dest.writeInt(mCropRange.right);
		dest.writeInt(mCropRange.bottom);
		dest.writeInt(mOriginFileUse ? 1 : 0);
	}

}
