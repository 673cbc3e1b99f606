/*
 * Models one sticker: its database columns, a type that is either multi-frame (UMZZAL) or single
 * (ZZALBANG), and the image key used both on the server and to form local file names. download()
 * fetches the image into the sticker folder, cuts the first frame of a multi-frame strip into a
 * separate thumbnail file, and inserts the row through AirMyStickerDao when the sticker was
 * flagged for insertion. fromAirMessage rebuilds a sticker from a chat attachment's JSON, and
 * buildAttachMetaData produces that JSON. Decoded bitmaps are held only through weak references,
 * so getDrawable may decode the thumbnail again after garbage collection.
 */
package net.daum.android.air.domain;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirMyStickerDao;

import org.json.JSONException;
import org.json.JSONObject;

public final class AirMySticker implements IDownloadable {
	private static final String TAG = AirMySticker.class.getSimpleName();
	private static final boolean TR_LOG = false;

	public static final String COL_ID = "_id";
	public static final String COL_ORDERS = "orders";
	public static final String COL_CONTENT = "content";
	public static final String COL_IMAGE = "image";
	public static final String COL_TYPE = "type";
	public static final String COL_PACK = "pack";
	public static final String COL_DOWNLOADABLE = "downloadable";
	public static final String COL_COUNT = "count";
	
	/**
	 * Int codes stored in mType, and the one-letter strings used for them in attachment metadata.
	 */
	public interface TYPE {
		String UMZZAL_PARAM_STRING = "M";
		String ZZALBANG_PARAM_STRING = "P";

		int ZZALBANG = 2;
		int UMZZAL = 1;
	}
	public interface JSON_KEY {
		String TYPE = "type";
		String IMAGE = "image";
		String DOWNLOAD = "download";
		String FRAME_COUNT = "frameCount";
	}
	
	private static final String FILTER = "mypeople";
	private int mOrder = -1;
	private String mContent = "";
	private String mImage = "";
	private int mType = TYPE.ZZALBANG;
	private String mPack = "";
	private String mPackName = "";
	private int mCount = 0;
	private int mDownloadable = 0;
	/**
	 * Set by fromAirMessage for stickers not yet known locally; download() then writes the row
	 * after a successful fetch.
	 */
	private boolean mNeedDBInsert = false;
	private String mImportedFileName;
	
	public String getPackName() {
		return mPackName;
	}
	public void setPackName(String pack_name) {
		this.mPackName = pack_name;
	}
	
	public boolean isNeedDBInsert() {
		return mNeedDBInsert;
	}
	public void setNeedDBInsert(boolean need_db_insert) {
		mNeedDBInsert = need_db_insert;
	}
	public String getImportedFileName() {
		return mImportedFileName;
	}
	public void setImportedFileName(String file_name) {
		mImportedFileName = file_name;
	}
	
	public int getCount() {
		return mCount;
	}
	public void setCount(int count) {
		this.mCount = count;
		// More than one frame forces the multi-frame type, but a count of 0 or 1 leaves the
		// current type unchanged.
		if (this.mCount > 1) {
			this.setType(TYPE.UMZZAL);
		}
	}
	public int getOrder() {
		return mOrder;
	}
	public void setOrder(int mOrder) {
		this.mOrder = mOrder;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String mContent) {
		this.mContent = mContent;
	}
	public String getImage() {
		return mImage;
	}
	public void setImage(String mImage) {
		this.mImage = mImage;
	}
	public int getType() {
		return mType;
	}
	public void setType(int mType) {
		this.mType = mType;
	}
	public String getPack() {
		return mPack;
	}
	public void setPack(String mPack) {
		this.mPack = mPack;
	}
	
	public int getDownloadable() {
		return mDownloadable;
	}
	public void setDownloadable(int mDownloadable) {
		this.mDownloadable = mDownloadable;
	}
	public String getTypeByString() {
		// Every type other than UMZZAL, including unknown codes, maps to "P".
		return (this.getType() == TYPE.UMZZAL) ? TYPE.UMZZAL_PARAM_STRING
				: TYPE.ZZALBANG_PARAM_STRING;
	}
	public boolean isUmzzal() {
		return mType == TYPE.UMZZAL;
	}

	public String getThumbPath() {
		// Colons are removed from the image key to form the file name; a multi-frame key "ab:cd"
		// gives the folder path plus "abcd_UMZZAL", a single-frame one just "abcd", which is the
		// same file downloadStickerImage stores.
		String newImage = this.mImage.replace(":", "");
		String extraString = this.isUmzzal() ? "_UMZZAL" : "";
		return String.format("%s%s%s",
				C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH, newImage,
				extraString);
	}

	public String getUmzzalFilePath() {
		// Path of the full multi-frame strip, or null for single-frame stickers.
		return this.isUmzzal() ? String.format("%s%s",
				C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH, 
						mImage.replace(":", "")) : null;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj == null) {
			return isEquals;
		}
		if (obj instanceof AirMySticker) {
			AirMySticker oSticker = (AirMySticker) obj;
			// Equality rests on the image key alone; a sticker with a null key equals nothing, not
			// even itself.
			if (mImage != null) {
				isEquals = mImage.equals(oSticker.mImage);
			}
		}
		return isEquals;
	}
	
	private WeakReference<Bitmap> mBitmapCache;
	/**
	 * Returns only an already cached bitmap and never reads the file, giving null if nothing is
	 * cached.
	 */
	public Drawable getDrawableFromCache(Context context) {
		Drawable drawable = null;
		Bitmap cache = mBitmapCache != null ? mBitmapCache.get() : null;
		if (cache != null) {
			drawable = new BitmapDrawable(context.getResources(), cache);
		}
		return drawable;
	}
	public Drawable getDrawable(Context context) {
		Drawable drawable = null;
		Bitmap cache = mBitmapCache != null ? mBitmapCache.get() : null;
		if (cache != null) {
			drawable = new BitmapDrawable(context.getResources(), cache);
		} else {
			InputStream is = null;
			try {
				is = context.getContentResolver().openInputStream(FileUtils.convertFilePathToUri(getThumbPath()));
				Bitmap bitmap = PhotoUtils.decodeStreamForHighDensity(context, is);
				bitmap = PhotoUtils.getRoundedBitmap(bitmap);
				if (bitmap != null) {
					mBitmapCache = new WeakReference<Bitmap>(bitmap);
					drawable = new BitmapDrawable(context.getResources(), bitmap);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) { }
				}
			}
		}
		return drawable;
	}
	
	private boolean mDownloading;
	public void setDownloading(boolean downloading) {
		mDownloading = downloading;
	}
	public boolean isDownloading() {
		return mDownloading;
	}
	
	public boolean downloadStickerImage() {
		String image_name = this.getImage();
		String filePath = C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH
				+ image_name.replace(":", "");
		// Both the stored file and its thumbnail path must resolve inside the sticker folder, so
		// an image key whose canonical path leaves that folder is refused before any network call.
		if (!isInStickerFolder(filePath) || !isInStickerFolder(this.getThumbPath())) {
			return false;
		}

		boolean bResult = MediaDao.download(AirPreferenceManager.getInstance()
				.getCookie(), filePath, image_name, "img", null);
		
		// For a single-frame sticker the thumbnail path equals filePath, so only multi-frame
		// stickers need a separate thumbnail written.
		if (bResult && this.isUmzzal()) {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap != null) {
				// Frames sit side by side in the strip; with a 600 px wide image and mCount 5, the
				// first 120 px wide slice becomes the thumbnail.
				int nWidth = this.mCount > 0 ? bitmap.getWidth()/this.mCount : 0;
				if (bitmap.getHeight() != 0 && bitmap.getWidth() != 0 && this.mCount > 0) {
					try{
						Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, nWidth, bitmap.getHeight());
						FileOutputStream out = new FileOutputStream(this.getThumbPath());
						try {
							newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} finally {
							try {
								out.close();
							} catch (IOException e) {
								bResult = false;
							}
						}
						
					} catch (FileNotFoundException e) {
						bResult = false;
						e.printStackTrace();
					}
				} else {
					bResult = false;
				} 
			} else {
				bResult = false;
			}
		}
		
		return bResult;
	}
	
	private static boolean isInStickerFolder(String path) {
		try {
			String base = new File(C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator stops a sibling folder whose name merely starts with the
			// base name from matching, and excludes the base folder itself.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean download() {
		boolean bResult = false;
		// The downloading flag is cleared only after a successful download; on failure it stays
		// set.
		this.setDownloading(true);
		if (this.downloadStickerImage()) {
			bResult = true;
			
			if (this.isNeedDBInsert()) {
				AirMyStickerDao.getInstance().insertOrReplace(this);
			}
			this.setDownloading(false);
		}
		return bResult;
	}
	
	public String buildAttachMetaData() {
		JSONObject obj = new JSONObject();
		String strRet = "";
		try {
			obj.put(AirMySticker.JSON_KEY.TYPE, this.getTypeByString());
			obj.put(AirMySticker.JSON_KEY.IMAGE, this.getImage());
			obj.put(AirMySticker.JSON_KEY.DOWNLOAD,
					mDownloadable == AirMySticker.DOWNLOADABLE.TRUE ? "Y" : "N");
			obj.put(AirMySticker.JSON_KEY.FRAME_COUNT, this.mCount);

			strRet = obj.toString();
		} catch (JSONException e) {
		}
		return strRet;
	}
	
	/**
	 * Weakly held frame bitmaps of a multi-frame sticker; getUmzzalCache returns null once they
	 * are collected or if none were set.
	 */
	private WeakReference<Bitmap[]> mUmzzalCache;
	public void setUmzzalCache(Bitmap[] bitmap) {
		mUmzzalCache = new WeakReference<Bitmap[]>(bitmap);
	}
	
	public Bitmap[] getUmzzalCache() {
		return mUmzzalCache == null ? null : mUmzzalCache.get();
	}
	
	public static class Keyword {
		public static final String COL_ID = "_id";
		public static final String COL_KEYWORD = "keyword";
		public static final String COL_STICKER_IMAGE = "sticker_image";
		public static final String SEPARATER_STRING = ",";
		
		/**
		 * Builds a row linking one keyword to a sticker image key.
		 */
		public static ContentValues buildContentValues(String image, String keyword) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(Keyword.COL_KEYWORD, keyword);
			initialValues.put(Keyword.COL_STICKER_IMAGE, image);
			return initialValues;
		}
	} 
	
	public static AirMySticker fromAirMessage(AirMessage item) {
		AirMySticker sticker = null;
		// Only sticker attachments are parsed; any other attachment type returns null.
		if (item.getAttachType().intValue() != AirMessage.ATTACH_TYPE_MYSTICKER) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(item.getAttachMetadata());
			if (obj != null) {
				String image = JsonUtil.getString(obj,
						AirMySticker.JSON_KEY.IMAGE);

				// A sticker already known to AirMyStickerManager is reused as is; only unknown
				// images are built from the JSON, with frameCount defaulting to 1 and download to
				// "N".
				sticker = AirMyStickerManager.getInstance().getSticker(image);
				if (sticker == null) {
					String rawType = JsonUtil.getString(obj,
							AirMySticker.JSON_KEY.TYPE);
					int frameCount = JsonUtil.optInt(obj,
							AirMySticker.JSON_KEY.FRAME_COUNT, 1);
					boolean isDownload = "Y"
							.equals(JsonUtil.optString(obj,
									AirMySticker.JSON_KEY.DOWNLOAD, "N"));

					sticker = new AirMySticker();
					sticker.setImage(image);
					if (AirMySticker.TYPE.UMZZAL_PARAM_STRING.equals(rawType)) {
						sticker.setType(AirMySticker.TYPE.UMZZAL);
					} else {
						sticker.setType(AirMySticker.TYPE.ZZALBANG);
					}
					// Called after setType, so a frame count above 1 turns even a "P" sticker into
					// a multi-frame one.
					sticker.setCount(frameCount);
					sticker.setDownloadable(isDownload ? AirMySticker.DOWNLOADABLE.TRUE
							: AirMySticker.DOWNLOADABLE.FALSE);
					sticker.setNeedDBInsert(true);
				}
			}
		} catch (JSONException e) {
			sticker = null;
		}
		return sticker;
	}
	
	/**
	 * Values of mDownloadable; only TRUE is written as "Y" in attachment metadata.
	 */
	public interface DOWNLOADABLE {
		int FALSE = 0;
		int TRUE = 1;
	}
	
}
