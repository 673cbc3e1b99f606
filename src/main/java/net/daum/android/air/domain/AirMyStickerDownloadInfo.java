/*
 * Holds the fields of one sticker download entry, with the constants giving JSON key names and "Y"
 * as the yes value. Each field is a plain value set on its own, and none of the setters touch the
 * embedded AirMySticker, which callers reach through getSticker and fill in place.
 */
package net.daum.android.air.domain;

public class AirMyStickerDownloadInfo {
	public static final String YES = "Y";
	
	public static final String PACKAGE_ID = "packageId";
	public static final String PACKAGE_NAME = "packageName";
	public static final String HAS_MORE = "hasMore";
	public static final String DOWNLOAD_LIST = "downloadList";
	
	public static final String TEMPLATE = "template";
	public static final String IMAGE = "image";
	public static final String PACK = "pack";
	public static final String COUNT = "count";
	public static final String PRESENTMSG = "presentMsg";
	
	public static final String TYPE = "type";
	public static final String CONTENT = "content";
	public static final String FRAME_COUNT = "frameCount";
	public static final String DOWNLOAD = "download";
	public static final String STICKER_COUNT = "stickerCnt";
	public static final String ICON = "icon";
	public static final String PACKAGE_ICON_KEY = "packageIconKey";
	public static final String REG_USER = "regUser";
	
	/**
	 * Every string field starts as null and every int at 0 until a setter runs.
	 */
	private String mTemplate = null;
	private String mImage = null;
	private String mPack = null;
	private int mCount = 0;
	private String mPresentMsg = null;
	/**
	 * Kept as the raw type string, unlike the int code in AirMySticker.
	 */
	private String mType;
	private String mPackageName;
	private String mContent = null;
	/**
	 * Number of frames; mCount is a separate field, and neither is derived from the other.
	 */
	private int mFrameCount = 0;
	private String mDownload = null;
	private String mRegUser = null;   
	private boolean mIsExist = false;
	
	/**
	 * Created with the info object and never replaced, since there is no setter; every getSticker
	 * call returns this same instance.
	 */
	private AirMySticker mSticker = new AirMySticker();
	
	public AirMyStickerDownloadInfo() {}
	
	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}
	
	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}
	
	public boolean isExist() {
		return mIsExist;
	}
	
	public void setExist(boolean exist) {
		this.mIsExist = exist;
	}
	
	public AirMySticker getSticker() {
		return mSticker;
	}
	
	public String getRegUser() {
		return mRegUser;
	}
	
	public void setRegUser(String mRegUser) {
		this.mRegUser = mRegUser;
	}
	
	public String getTemplate() {
		return mTemplate;
	}
	
	public void setTemplate(String mTemplate) {
		this.mTemplate = mTemplate;
	}
	
	public String getImage() {
		return mImage;
	}
	
	public void setImage(String mImage) {
		this.mImage = mImage;
	}
	
	public String getPack() {
		return mPack;
	}
	
	public void setPack(String mPack) {
		this.mPack = mPack;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public void setCount(int mCount) {
		this.mCount = mCount;
	}
	
	public String getPresentMsg() {
		return mPresentMsg;
	}
	
	public void setPresentMsg(String mPresentMsg) {
		this.mPresentMsg = mPresentMsg;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public void setContent(String mContent) {
		this.mContent = mContent;
	}
	
	public int getFrameCount() {
		return mFrameCount;
	}
	
	public void setFrameCount(int mFrameCount) {
		this.mFrameCount = mFrameCount;
	}
	
	public String getDownload() {
		return mDownload;
	}
	
	public void setDownload(String mDownload) {
		this.mDownload = mDownload;
	}
	
}
