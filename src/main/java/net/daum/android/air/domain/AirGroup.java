/*
 * Holds a group's sequence, pn, name, photo uri, local photo path and gpk key. equals treats two
 * groups as the same group when their sequences match, while isSameGroupInfo also compares every
 * other field, so it can tell whether a group with the same sequence has changed.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.ValidationUtils;

public class AirGroup {
	// === static field
	public	static final String COL_SEQ = "seq";
	public	static final String COL_PN = "pn";
	public static final String COL_NAME = "name";
	public static final String COL_PHOTO_URI = "photo_uri";
	public static final String COL_PHOTO_LOCALPATH = "photo_localpath";
	public static final String COL_GPK_KEY = "gpk_key";
	
	public static final String COL_NEED_PHOTOUPDATE = "need_photoupdate";
	public static final String COL_THUMBNAIL = "thumbnail";
	
  // === member field
	private Long mSeq = -1L;
	private String mPn = "";
	private String mName = "";
	private String mPhotoUri = "";
	private String mPhotoLocalPath;
	private String mGpkKey;
	
	public Long getSeq() {
		return mSeq;
	}
	public void setSeq(Long seq) {
		mSeq = seq;
	}
	public String getPn() {
		return mPn;
	}
	public void setPn(String pn) {
		mPn = pn;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		mName = name;
		// name as NULL 이 되지 않도록 주의해주길 바랍니다.
		if (name == null) {
			mName = "";
		}
	}
	public String getPhotoUri() {
		return mPhotoUri;
	}
	public void setPhotoUri(String photoUri) {
		mPhotoUri = photoUri;
	}
	public String getPhotoLocalPath() {
		return mPhotoLocalPath;
	}

	public void setPhotoLocalPath(String localPath) {
		mPhotoLocalPath = localPath;
	}
	
	public String getGpkKey() {
    return mGpkKey;
  }

  public void setGpkKey(String gpkKey) {
    mGpkKey = gpkKey;
  }

  @Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o != null) {
			AirGroup group = (AirGroup)o;
			// Only the sequence is compared, so two groups both at -1 count as equal regardless of
			// their other fields.
			if(mSeq.longValue() == group.mSeq.longValue()) {
				equal = true;
			}
		}
		return equal;
	}
	
	/**
     * 해당 그룹의 field가 파라미터(group) field와 완전히 일치하는지 확인한다.
     * @param group
     * @return 완전히 일치하면 true, 그렇지 않으면 false
     */
    public boolean isSameGroupInfo(AirGroup group) {
        boolean sameGroup = false;
        
        if (group != null) {
            // All six fields must match; a group with an equal sequence but a changed name or
            // photo path returns false here while equals still returns true.
            if (mSeq.longValue() == group.mSeq.longValue()
                    && ValidationUtils.isSame(mPn, group.mPn)
                    && ValidationUtils.isSame(mName, group.mName)
                    && ValidationUtils.isSame(mPhotoUri, group.mPhotoUri)
                    && ValidationUtils.isSame(mPhotoLocalPath, group.mPhotoLocalPath)
                    && ValidationUtils.isSame(mGpkKey, group.mGpkKey)) {
                sameGroup = true;
            }
        }
        
        return sameGroup;
    }
}
