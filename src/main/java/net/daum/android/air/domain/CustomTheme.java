/*
 * Describes a chat-room theme whose mType code marks it as the default, a built-in theme or an
 * externally added one. Local themes are built from package name, title, image, version and update
 * time, and getDefaultTheme fills these from app resources and the preference manager. External
 * themes carry the mw-prefixed store fields plus price and policy. Only the package name and those
 * external fields travel through the Parcelable path, so writeToParcel and the Parcel constructor
 * must keep the exact same order of sixteen strings.
 */
package net.daum.android.air.domain;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;

/**
 * 대화방 커스터마이징 객체
 * 
 */
public class CustomTheme implements Parcelable {
	public interface CustomThemeType {
		int DEFAULT = 0; // 기본
		int AIR = 1;     // 에어 테마
		int WEB = 2;     // 외부 추가 테마
	}

	/**
	 * One of the CustomThemeType codes; getType and getmType both return it.
	 */
	private int mType;
	private String mPackageName;
	private String mTitle;
	private String mVersion;
	/**
	 * Not parcelled, so it is null on any instance created from a Parcel.
	 */
	private Drawable mImage;
	private long mLastUpdateTime;

	// 외부추가 테마 공통 사용 
	private String mwPackName; // 패키지명
	private String mwTitle;
	private String mwVersion;
	private String mwThumbImageUrl;
	private String mwPreviewImageUrl;
	private String mwPermission;
	private String mwPuchased;
	private String mwRunningEvent;
	private String mwEventScheme;
	private String mwTag;
	
	private String mwMent;

	private String mwDescription;
	private String mwDownloadUrl;
	private String mPolicy;
	private String mPrice;

	public CustomTheme(int type) {
		mType = type;
	}

	// 생성자 외부추가 테마에서 사용
	public CustomTheme(Parcel source) {
		// Reads the sixteen strings in writeToParcel's order; reordering either side shifts every
		// later field. Title, version, image and update time are not in the parcel and stay null
		// or 0.
		mPackageName = source.readString();
		mwDescription = source.readString();

		mwDownloadUrl = source.readString();
		mwMent = source.readString();
		mwPreviewImageUrl = source.readString();

		mwThumbImageUrl = source.readString();
		mwTitle = source.readString();

		mwVersion = source.readString();
		mwPermission = source.readString();

		mwPuchased = source.readString();
		mwRunningEvent = source.readString();
		mwEventScheme = source.readString();

		mwTag = source.readString();

		mPolicy = source.readString();
		mPrice = source.readString();
		
		mwPackName = source.readString();

		// The type is fixed to WEB (2) whatever mType was before writing.
		mType = 2;
	}

	public CustomTheme(String packageName, String title, Drawable image, String version, int type, long lastUpdateTime) {
		mPackageName = packageName;
		mTitle = title;
		mImage = image;
		mVersion = version;
		mType = type;
		mLastUpdateTime = lastUpdateTime;
	}
	
	/**
	 * 기본 테마 리턴
	 * 
	 * @return CustomTheme
	 */
	public static CustomTheme getDefaultTheme() {
		// Uses an empty package name, the DEFAULT type and update time 0. The version is the
		// preference manager's new-version value, so getDownloadFileName here gives "_" followed
		// by that version.
		return new CustomTheme("", AirApplication.getInstance().getResources().getString(R.string.default_theme),
				AirApplication.getInstance().getResources().getDrawable(R.drawable.setting_img_theme_thumb),
				AirPreferenceManager.getInstance().getNewVersion(),
				CustomThemeType.DEFAULT, 0);
	}

	public String getTag() {
		return mwTag;
	}

	public void setTag(String tag) {
		this.mwTag = tag;
	}

	public String getEventScheme() {
		return mwEventScheme;
	}

	public void setEventScheme(String eventScheme) {
		this.mwEventScheme = eventScheme;
	}

	public String getPermission() {
		return mwPermission;
	}

	public void setPermission(String permission) {
		this.mwPermission = permission;
	}

	public String getPuchased() {
		return mwPuchased;
	}

	public void setPuchased(String puchased) {
		this.mwPuchased = puchased;
	}

	public String getRunningEvent() {
		return mwRunningEvent;
	}

	public void setRunningEvent(String runningEvent) {
		this.mwRunningEvent = runningEvent;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getDownloadFileName() {
		// Joins package name and version with an underscore; for example, "theme.pack" and "3"
		// give "theme.pack_3". A null part appears as the text "null".
		return mPackageName + "_" + getVersion();
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return mType;
	}

	public String getVersion() {
		return mVersion;
	}

	public Drawable getImage() {
		return mImage;
	}

	public boolean isDefault() {
		// Only type 0 counts as default; AIR and WEB themes return false.
		return mType == CustomThemeType.DEFAULT;
	}

	public String getMwDescription() {
		return mwDescription;
	}

	public void setMwDescription(String mwDescription) {
		this.mwDescription = mwDescription;
	}

	public String getMwDownloadUrl() {
		return mwDownloadUrl;
	}

	public void setMwDownloadUrl(String mwDownloadUrl) {
		this.mwDownloadUrl = mwDownloadUrl;
	}

	public String getMwMent() {
		return mwMent;
	}

	public void setMwMent(String mwMent) {
		this.mwMent = mwMent;
	}

	public String getMwPreviewImageUrl() {
		return mwPreviewImageUrl;
	}

	public void setMwPreviewImageUrl(String mwPreviewImageUrl) {
		this.mwPreviewImageUrl = mwPreviewImageUrl;
	}

	public String getMwThumbImageUrl() {
		return mwThumbImageUrl;
	}

	public void setMwThumbImageUrl(String mwThumbImageUrl) {
		this.mwThumbImageUrl = mwThumbImageUrl;
	}

	public String getMwTitle() {
		return mwTitle;
	}

	public void setMwTitle(String mwTitle) {
		this.mwTitle = mwTitle;
	}

	public String getMwVersion() {
		return mwVersion;
	}

	public void setMwVersion(String mwVersion) {
		this.mwVersion = mwVersion;
	}
	
	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime(long mLastUpdateTime) {
		this.mLastUpdateTime = mLastUpdateTime;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		this.mPrice = price;
	}
	
	public String getPricePolicy() {
		return mPolicy;
	}
	
	public void setPricePolicy(String policy) {
		this.mPolicy = policy;
	}
	
	public String getPackName() {
		return mwPackName;
	}
	
	public void setPackName(String packName) {
		this.mwPackName = packName;
	}

	public static final Parcelable.Creator<CustomTheme> CREATOR = new Parcelable.Creator<CustomTheme>() {
		@Override
		public CustomTheme createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, so every unparcelled theme has the WEB type.
			return new CustomTheme(source);
		}

		@Override
		public CustomTheme[] newArray(int size) {
			return new CustomTheme[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	// 외부 테마추가시
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes sixteen strings in the order the Parcel constructor reads them; mType and flags
		// are not used.
		dest.writeString(mPackageName);

		dest.writeString(mwDescription);
		dest.writeString(mwDownloadUrl);
		dest.writeString(mwMent);

		dest.writeString(mwPreviewImageUrl);
		dest.writeString(mwThumbImageUrl);
		dest.writeString(mwTitle);

		dest.writeString(mwVersion);
		dest.writeString(mwPermission);
		dest.writeString(mwPuchased);

		dest.writeString(mwRunningEvent);
		dest.writeString(mwEventScheme);
		dest.writeString(mwTag);

		dest.writeString(mPolicy);
		dest.writeString(mPrice);

		dest.writeString(mwPackName);
	}

}
