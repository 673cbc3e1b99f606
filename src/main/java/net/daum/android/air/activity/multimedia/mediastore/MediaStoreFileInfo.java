/*
 * Holds one media entry's id, file path, media type and a selection flag, and carries it between
 * components as a Parcelable. The Parcel constructor reads id, path and type in the same order
 * that writeToParcel writes them. The selection flag is not written, so a copy rebuilt from a
 * parcel starts unselected.
 */
package net.daum.android.air.activity.multimedia.mediastore;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaStoreFileInfo implements Parcelable {
    private String mId;
    private String mFilePath;
    private int mMediaType;
    /**
     * In-memory UI state only. The picker counts selections itself and keeps that count in step
     * with this flag.
     */
    private boolean mSelected = false;

    public MediaStoreFileInfo() {
    }

    public MediaStoreFileInfo(Parcel in) {
        mId = in.readString();
        mFilePath = in.readString();
        mMediaType = in.readInt();
    }

    public MediaStoreFileInfo(String id, String filePath, int mediaType) {
        mId = id;
        mFilePath = filePath;
        mMediaType = mediaType;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setPath(String filePath) {
        mFilePath = filePath;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    /**
     * Flips the flag. The picker uses it both to select an entry and to clear a previous
     * selection.
     */
    public void toggleSelection() {
        mSelected = !mSelected;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mFilePath);
        out.writeInt(mMediaType);
    }

    /**
     * Lets Android rebuild single instances and arrays from a parcel, as Parcelable types placed
     * in intents require.
     */
    public static final Parcelable.Creator<MediaStoreFileInfo> CREATOR = new Parcelable.Creator<MediaStoreFileInfo>() {
        public MediaStoreFileInfo createFromParcel(Parcel in) {
            return new MediaStoreFileInfo(in);
        }

        public MediaStoreFileInfo[] newArray(int size) {
            return new MediaStoreFileInfo[size];
        }
    };
}
