/*
 * Models one sticker: its database column names, type and animation codes, and its image file
 * name, pack, keywords and timestamps, along with the logic to load and fetch its image. getBitmap
 * and getDrawable decode the image once and keep it behind a weak reference. BASIC stickers come
 * from the app assets and all others from a sticker folder on storage. When that file is missing
 * or flagged for redownload, openInputStream hands the sticker to AirStickerDownloadManager.
 * download() then fetches the image, plus a zip of extra resources for play animations, and stores
 * or updates the row through AirStickerDao.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONException;
import org.json.JSONObject;

public final class AirSticker implements IDownloadable {
	/* Database Columns */
    public static final String COL_ID = "_id";
    public static final String COL_PROPERTY_FLAG = "property_flag";
    public static final String COL_ORDERS = "orders";
    public static final String COL_TYPE = "type";
    public static final String COL_CONTENT = "content";
    public static final String COL_IMAGE = "image";
    public static final String COL_ANIMATION = "animation";
    public static final String COL_PACK = "pack";
    public static final String COL_DOWNLOAD_AT = "downloadAt";
    public static final String COL_EXPIRE_DATE = "expireDate";
    public static final String COL_KEYWORD = "keyword";
    public static final String COL_KEYWORD_GLOBAL = "keywordGlobal";
    public static final String COL_REPLY_KEYWORD = "replyKeyword";
    public static final String COL_LOCALE = "locale";
    public static final String COL_PTIME = "ptime";

    /* property flag */
    private static final int FLAG_NEED_REDOWNLOAD_IMAGE = 0x0001;

    
    private static final String FILTER = "mypeople";
    private static final String TAG = AirSticker.class.getSimpleName();
    private static final boolean TR_LOG = false;
    
    /**
     * Integer codes kept in mType; in this class only BASIC changes behaviour, by switching image
     * loading to the app assets.
     */
    public interface TYPE {
        	/* 타입 */
    	 	int BASIC 			= 0;
        	int STANDARD 		= 1;
            int DEPRECATED 		= 2;
        	int AFFILIATE 		= 3;
        	int EVENT 			= 4;
        	int UNKNOWN 		= 5;
    }
       
    public interface ANIMATION {
    		/* 애니메이션 */
            String DROPLEFT = "dropleft";
            String SHAKE = "shake";
            String DROP = "drop";
            String BLINK = "blink";
            String WOBBLE = "wobble";
            String PLAY = "play";
    }
    
    /**
     * A weak reference, so the decoded bitmap can be reclaimed; getBitmap then decodes it again on
     * the next call.
     */
    private WeakReference<Bitmap> mBitmapCache;
    private int mOrder = -1;
    private String mContent = "";
    private String mImage = "";
    /**
     * Defaults to 0, TYPE.BASIC, so a sticker whose type is never set loads its image from assets.
     */
    private int mType = 0;
    private String mAnimation = ANIMATION.WOBBLE;
    private String mCategory = "";
    private String mPack = "";
    private String mKeyword = null;
    private String mKeywordGlobal = null;
    private String mReplyKeyword = null;
    private long mDownloadAt = 0;
    private long mExpireDate = 0;
    /**
     * A bit set read and written by the flag helpers; setPropertyFlag replaces all of its bits at
     * once.
     */
    private int mPropertyFlag;
    private boolean mDownloading = false;
    private String mLocale = null;
    /**
     * When true, a successful download() inserts or replaces the DB row instead of updating it.
     */
    private boolean mNeedDBInsert = false;
    private String mPtime = "0";

    public boolean isNeedDBInsert() {
        return mNeedDBInsert;
    }

    public void setNeedDBInsert(boolean value) {
        this.mNeedDBInsert = value;
    }
    /**
     * The flag helpers treat mPropertyFlag as a bit set. With flag 0x0001, setFlag turns 0 into 1
     * and clearFlag turns 1 back into 0 without touching other bits. testFlag is true only when
     * every bit of the mask is set.
     */
    private void setFlag(int value) {
    	mPropertyFlag |= value;
    }
    
    private void clearFlag(int value) {
    	mPropertyFlag &= ~value;
    }
    
    private boolean testFlag(int value) {
    	return (mPropertyFlag & value) == value;
    }
    
    public int getOrders() {
        return mOrder;
    }

    public void setOrders(int value) {
        this.mOrder = value;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String name) {
        this.mContent = name;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String md5) {
        this.mImage = md5;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getAnimation() {
        return mAnimation;
    }

    public void setAnimation(String ani) {
        this.mAnimation = ani;
    }

    @Deprecated
    public String getCategory() {
        return mCategory;
    }

    @Deprecated
    public void setCategory(String category) {
        this.mCategory = category;
    }

    public String getPack() {
        return mPack;
    }

    public void setPack(String pack) {
        this.mPack = pack;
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
    
    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }
    
    public String getKeywordGlobal() {
        return mKeywordGlobal;
    }

    public void setKeywordGlobal(String keywordGlobal) {
        this.mKeywordGlobal = keywordGlobal;
    }
    
    public String getReplyKeyword() {
        return mReplyKeyword;
    }
    
    /**
     * Splits on commas with no trimming, so "hi, bye" yields "hi" and " bye". Returns null rather
     * than an empty array when ValidationUtils.isEmpty reports the stored value as empty.
     */
    public String[] getReplyKeywords() {
    	if(!ValidationUtils.isEmpty(mReplyKeyword)) {
    		return mReplyKeyword.split(",");
    	}
    	return null;
    }
    
    public void setReplyKeyword(String replyKeyword) {
        this.mReplyKeyword = replyKeyword;
    }
    
    public String getLocale() {
        return mLocale;
    }
    
    public void setLocale(String locale) {
        this.mLocale = locale;
    }
    
    public int getPropertyFlag() {
    	return mPropertyFlag;
    }
    
    public void setPropertyFlag(int value) {
    	mPropertyFlag = value;
    }
    
    public String getPtime() {
        return mPtime;
    }

    public void setPtime(String value) {
        this.mPtime = value;
    }
    
    public boolean getNeedRedownloadImage() {
    	return testFlag(FLAG_NEED_REDOWNLOAD_IMAGE);
    }
    
    public void setNeedRedownloadImage(boolean value) {
    	if(value) {
    		setFlag(FLAG_NEED_REDOWNLOAD_IMAGE);
    	} else {
    		clearFlag(FLAG_NEED_REDOWNLOAD_IMAGE);
    	}
    }
    
    public Drawable getDrawable(Context context) {
        Bitmap bitmap = getBitmap(context);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * Unlike getDrawable, this never decodes; it returns null if no bitmap was loaded yet or the
     * bitmap has been reclaimed.
     */
    public Drawable getDrawableFromCache(Context context) {
    	Bitmap bitmap = mBitmapCache != null ? mBitmapCache.get() : null;
    	return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }
    
    /**
     * Decodes when there is no reference yet or its bitmap was reclaimed. If decoding fails the
     * reference holds null, so the next call tries again.
     */
    public Bitmap getBitmap(Context context) {
        if (mBitmapCache == null || mBitmapCache.get() == null) {
            mBitmapCache = new WeakReference<Bitmap>(createBitmap(context));
        }
        return mBitmapCache.get();
    }
    
    /**
     * Clears only the weak reference, so the next getBitmap decodes afresh from the file.
     */
    public void clearBitmapCache() {
    	if(mBitmapCache != null) {
    		mBitmapCache.clear();
    	}
    }
    
    /**
     * Any exception while opening or decoding yields null, and the stream is closed in finally
     * either way.
     */
    private Bitmap createBitmap(Context context) {
        InputStream input = null;
        try {
            input = openInputStream(context);
            if(input != null) {
                return PhotoUtils.decodeStreamForHighDensity(context, input);
            }   		
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }
    
    /**
     * For BASIC stickers, returns a stream from the "sticker/" asset folder. Otherwise it opens
     * the file in the sticker folder, and returns null when the path resolves outside that folder
     * or the file is absent.
     */
    private InputStream openInputStream(Context context) throws IOException {
    	InputStream input = null; 
    	if(mType == TYPE.BASIC) {
            input = context.getAssets().open("sticker/" + mImage);
    	} else {
    	    String stickerFolderString = C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH;
    	    // Rejects an image name that leaves the folder after canonicalizing, such as one
    	    // containing "../", before any file is opened.
    	    if(!isInsideFolder(stickerFolderString, stickerFolderString + mImage)) {
    	        return null;
    	    }
            try {
                input = context.getContentResolver().openInputStream(FileUtils.convertFilePathToUri(stickerFolderString + mImage));
                
                // The existing file is still returned for display while a new copy is requested.
                if(getNeedRedownloadImage()) {
                	AirStickerDownloadManager.getInstance().downloadSingleSticker(this);
                }
            } catch (FileNotFoundException e) {
                // image not on disk yet: fetch it
                AirStickerDownloadManager.getInstance().downloadSingleSticker(this);
            }
    	}
		return input;
    }
 
    public void setDownloading(boolean downloading) {
    	mDownloading = downloading;
    }
    
    public boolean isDownloading() {
    	return mDownloading;
    }

    /**
     * True only for the play animation, compared ignoring case, on ICE_CREAM_SANDWICH or later;
     * downloadStickerImage uses it to decide whether to fetch the extra zip.
     */
    public boolean isPlayAnimation(){
    	return AirSticker.ANIMATION.PLAY.equalsIgnoreCase(getAnimation()) && AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

	@Override
	public boolean download() {
		boolean result = false;
		// Captured before the network call. For a redownload the downloading flag is left
		// unchanged; otherwise it is set first.
		boolean redownload = getNeedRedownloadImage();
		if(!redownload) {
			setDownloading(true);
		}
		int httpStatus = downloadStickerImage();
        // Only status 0 counts as success. For any other code the method returns false, and a
        // downloading flag set above stays true.
        if (httpStatus == 0) {
            result = true;
            
        	// A new sticker is inserted or replaced, and that DB result becomes the return value.
        	// A redownload instead clears its flag and the cached bitmap so that the next
        	// getBitmap decodes the new file, then updates the row without checking the update's
        	// result.
        	if(isNeedDBInsert()) {
                result = AirStickerDao.getInstance().insertOrReplace(AirSticker.this);
        	}else if(redownload){
        		setNeedRedownloadImage(false);
        		clearBitmapCache();
        		AirStickerDao.getInstance().update(AirSticker.this); 
        	}
        	if(result) { //db에 저장이 성공해야 변경
        		setDownloading(false);
        	}
        }
        return result;
	}
	
	/**
	 * Returns the MediaDao status of the image download, or 6 when a path check fails or any
	 * exception is thrown; download() treats only 0 as success.
	 */
	public int downloadStickerImage(){
		int resultCode = 6;
		String stickerName = this.getImage();
		String playStickerDownloadPath;

		try {
			String stickerFolderString = C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH;
			File stickerFolder = new File(stickerFolderString);
			if(stickerFolder != null && !stickerFolder.exists()){
				stickerFolder.mkdirs();
			}
			
			if(!isInsideFolder(stickerFolderString, stickerFolderString + "/" + stickerName)) {
				return 6;
			}
			
			// 플레이 resource 처리 
			if(this.isPlayAnimation()){
				// For image "abc.png", the zip "abc.zip" is fetched from the play-sticker prefix
				// into the sticker folder, unzipped there and then deleted. The zip download's
				// status is ignored, so only the image download below sets the result.
				playStickerDownloadPath = stickerFolderString + "/" + FileUtils.removeFileExtension(stickerName)	+ ".zip";
				if(!isInsideFolder(stickerFolderString, playStickerDownloadPath)) {
					return 6;
				}
				MediaDao.downloadFileFromUrl(AirPreferenceManager.getInstance().getPlayStickerDownPrefix() + FileUtils.removeFileExtension(stickerName) + ".zip", playStickerDownloadPath);
				FileUtils.unzip(new File(playStickerDownloadPath), new File(C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH));
				FileUtils.deleteFile(playStickerDownloadPath);
			}
		
			// sticker image 처리 
			resultCode = MediaDao.downloadFileFromUrl(AirPreferenceManager.getInstance().getStickerDownPrefix() + stickerName,	stickerFolderString + "/" + stickerName);

		} catch (Exception e) {
			resultCode = 6;
		}
		return resultCode;
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved. With folder /x/st, the
	 * path /x/st/a.png passes, while /x/st/../a.png becomes /x/a.png and fails. Adding the
	 * separator to the base also stops /x/stx/a.png from matching the prefix /x/st.
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	  /**
	   * Serializes the fields a message needs to show the sticker. org.json drops a key whose
	   * value is null, so replyKeyword is left out when it is unset. A JSONException yields an
	   * empty string.
	   */
	  public String buildAttachMetaData() {
	        JSONObject json = new JSONObject();
	        try {
	            json.put("type", "sticker");
	            json.put("content", mContent);
	            json.put("animation", mAnimation);
	            json.put("image", mImage);
	            json.put("replyKeyword", mReplyKeyword);
	            json.put("ptime", mPtime);
	            
	            return json.toString();
	        } catch (JSONException e) {
	            return "";
	        }
	 }
	  
	/**
	 * Two stickers are equal when their image names match, and a null image makes equals false
	 * even against the same object. hashCode uses the same field, so equal stickers hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof AirSticker)) {
			return false;
		}
		
		AirSticker sticker = (AirSticker)o;
		return (mImage != null && mImage.equals(sticker.mImage));
	}

	@Override
	public int hashCode() {
		return mImage != null ? mImage.hashCode() : 0;
	}

	
}
