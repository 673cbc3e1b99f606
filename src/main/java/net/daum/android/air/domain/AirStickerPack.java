/*
 * Models one sticker pack: its column names, type letters and status codes, its metadata, and an
 * icon. The icon's bytes are loaded lazily from AirStickerDao and decoded into a bitmap kept
 * behind a weak reference. getDrawable calls getBitmap, which calls createBitmap, which calls
 * getIcon, so the first draw may query the database and decode. Later draws reuse the bitmap until
 * it is reclaimed, and packs compare equal by pack name.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.repository.dao.AirStickerDao;

public final class AirStickerPack {
    /* Database Columns */
    public static final String COL_ID = "_id";
    public static final String COL_ORDERS = "orders";
    public static final String COL_STATUS = "status";
    public static final String COL_PACK = "pack";
    public static final String COL_TITLE = "title";
    public static final String COL_ICON = "icon";
    public static final String COL_LIST_IMAGE = "listImage";
    public static final String COL_DOWNLOAD_AT = "downloadAt";
    public static final String COL_EXPIRE_DATE = "expireDate";
    public static final String COL_TYPE = "type";
    public static final String COL_LOCALE = "locale";
    
    /* type of StickerPack */
    public interface TYPE {
    	String NORMAL = "N";
    	String EVENT = "E";
    	String GAME = "G";
    }
    
    /**
     * Codes held in mStatus; isDownloadable is false only for DEFAULT.
     */
    public interface STATUS {
    	int DEFAULT = 0;
    	int NO_DOWNLOADED = 1;
    	int DOWNLOADED = 2;
    }
    /**
     * 기타 항목 관련 상수
     */
    public static final String ETC_PACKAGE_PACK_NAME = "_etc";
    public static final String ETC_PACKAGE_LIST_ICON_URL = "http://cdn.example/sticker/top_img/120_120_4.PNG";
    public static final String ETC_PACK_ICON_PATH = "sticker_pack/and_ico_sticker_4.png";
    
    private static final boolean TR_LOG = false;
  
    private int mOrders = 0;
    private String mPack;
    private String mLocale;
    private String mTitle;
    private String mListImage;
    /**
     * Starts as DOWNLOADED, so a pack whose status is never set counts as downloadable.
     */
    private int mStatus = AirStickerPack.STATUS.DOWNLOADED;  // 0=비활성화, !=0=활성화
    /**
     * Null means the bytes are not loaded yet, and getIcon fills them from the DB on demand.
     */
    private byte[] mIcon = null;
    private WeakReference<Bitmap> mBitmapCache;
    private long mDownloadAt = 0;
    private long mExpireDate = 0;
    private String mType; // N=일반, E=이벤트
    /**
     * A plain counter set by callers; nothing in this class updates it.
     */
    private int mDownloadedStickerCount = 0;
    
    /**
     * Queries the DB by pack name only while the cached bytes are null. If the DB returns null,
     * every later call queries again, and setIcon(null) likewise forces a reload.
     */
    public byte[] getIcon() {
    	if(mIcon == null) {
    		mIcon = AirStickerDao.getInstance().getStickerPackageIconFromDB(mPack);
    	}
        return mIcon;
    }

    public void setIcon(byte[] value) {
        this.mIcon = value;
    }
    
    public int getOrders() {
        return mOrders;
    }

    public void setOrders(int value) {
        this.mOrders = value;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int value) {
        this.mStatus = value;
    }

    public String getPack() {
        return mPack;
    }

    public void setPack(String value) {
        this.mPack = value;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }
    
    public long getDownloadAt() {
        return mDownloadAt;
    }

    public void setDownloadAt(long value) {
        this.mDownloadAt = value;
    }

    public long getExpireDate() {
        return mExpireDate;
    }

    public void setExpireDate(long value) {
        this.mExpireDate = value;
    }
    
    public String getListImage(){
    	return mListImage;
    }
    
    public void setListImage(String value){
    	this.mListImage = value;
    }
    
    public String getType(){
    	return mType;
    }
    
    public void setType(String value){
    	this.mType = value;
    }
    
    /**
     * Status 1 or 2 returns true, and status 0 returns false.
     */
    public boolean isDownloadable(){
    	return mStatus != STATUS.DEFAULT;
    }
    
    public String getLocale(){
    	return mLocale;
    }
    
    public void setLocale(String value){
    	this.mLocale = value;
    }
    
    public int getDownloadedStickerCount(){
    	return mDownloadedStickerCount;
    }
    
    public void setDownloadedStickerCount(int value){
    	this.mDownloadedStickerCount = value;
    }
    
    public Drawable getDrawable(Context context) {
        Bitmap bitmap = getBitmap(context);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }
    
    /**
     * Decodes again when the bitmap was reclaimed or an earlier decode returned null; otherwise it
     * reuses the cached one.
     */
    public Bitmap getBitmap(Context context) {
        if (mBitmapCache == null || mBitmapCache.get() == null) {
            mBitmapCache = new WeakReference<Bitmap>(createBitmap(context));
        }
        return mBitmapCache.get();
    }
    
    /**
     * Returns null when there are no icon bytes or decoding throws; otherwise it decodes the whole
     * array with null options.
     */
    private Bitmap createBitmap(Context context) {
    	Bitmap result = null;
    	byte[] icon = getIcon();
    	if(icon != null) {
    		try {
    			result = PhotoUtils.decodeByteArray(icon, 0, icon.length, null);
    		} catch (Exception e) {}
    	}
    	return result;
    }
    
    /**
     * Matches on pack name only, and a null pack name is never equal to anything, not even the
     * same object.
     */
    @Override
	public boolean equals(Object o) {
    	boolean result = false;
    	if(o instanceof AirStickerPack) {
	    	AirStickerPack pack = (AirStickerPack)o;
	    	result = (mPack != null && mPack.equals(pack.mPack));
    	}
		return result;
	}
 
 }
