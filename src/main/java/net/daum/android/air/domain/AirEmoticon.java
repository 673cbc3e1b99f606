/*
 * Describes one emoticon: an asset image name, a pack, and its text in Korean, English, German and
 * Indonesian. getContent picks the text for the current app locale and getContentWithBracket wraps
 * it in slash markers. The image is decoded from assets on demand and held through a weak
 * reference, so memory pressure can drop it and the next getBitmap reloads it. Equality compares
 * image names.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;

public final class AirEmoticon {
	private static final boolean TR_LOG						= false;
	/**
	 * Markers put around the text by getContentWithBracket; the language setters strip the same
	 * '/' character so the text never contains its own markers.
	 */
	public static char START_BRACKET						= '/';
	public static char END_BRACKET							= '/';
	
	public final static String COL_ID 						= "_id";
	public final static String COL_IMAGE 					= "image";
	public final static String COL_PACK 					= "pack";
	public final static String COL_KO 					= "ko";
	public final static String COL_EN 					= "en";
	public final static String COL_DE 					= "de";
	public final static String COL_IN 					= "id";

	private String mImage									= "";
	private String mPack									= "";
	private String mKoContents								= "";
	private String mEnContents								= "";
	private String mDeContents								= "";
	private String mInContents								= "";
	
	private WeakReference<Bitmap> mBitmapCache; 
	
	public String getPack() {
		return mPack;
	}

	public void setPack(String pack) {
		this.mPack = pack;
	}
	public String getKo() {
		return mKoContents;
	}

	public void setKo(String ko) {
		// Removes every '/' so that, say, "a/b" is stored as "ab"; the argument must be non-null
		// because replace is called on it.
		ko = ko.replace("/", "");
		mKoContents = ko;
	}
	
	public String getEn() {
		return mEnContents;
	}

	public void setEn(String en) {
		en = en.replace("/", "");
		mEnContents = en;
	}
	
	public String getDe() {
		return mDeContents;
	}

	public void setDe(String de) {
		de = de.replace("/", "");
		mDeContents = de;
	}
	
	public String getIn() {
		return mInContents;
	}

	public void setIn(String in) {
		in = in.replace("/", "");
		mInContents = in;
	}
	
	public String getContent() {
	    // Chooses by the current locale's language code: ko gives the Korean text, de the German,
	    // in or id (both used for Indonesian) the Indonesian, and anything else falls back to
	    // English.
	    return Locale.KOREA.getLanguage().equals(AirLocaleManager.getInstance().getCurrentLocale()) ? getKo() : Locale.GERMAN.getLanguage().equals(AirLocaleManager.getInstance().getCurrentLocale()) ? getDe() : (ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "in") || ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "id")) ? getIn() : getEn();
	}
	
	public String getContentWithBracket() {
		return START_BRACKET+getContent()+END_BRACKET;
	}

	
	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}
	
	public Drawable getDrawable(Context context) {
		return new BitmapDrawable(context.getResources(), getBitmap(context));
	}

	public Bitmap getBitmap(Context context) {
		// Reloads when nothing was cached yet or the weak reference was cleared; a failed load
		// caches null, so the next call tries again.
		if (mBitmapCache == null || mBitmapCache.get() == null) {
			mBitmapCache = new WeakReference<Bitmap>(createBitmap(context));
		}

		return mBitmapCache.get();
	}
	
	/**
	 * Returns the cached image without touching assets, or null when it was never loaded or has
	 * been collected.
	 */
	public Drawable getDrawableFromCache(Context context) {
		Bitmap bitmap = null;
		if (mBitmapCache != null) {
			bitmap = mBitmapCache.get();
		}

		if (bitmap != null) {
			return new BitmapDrawable(context.getResources(), bitmap);
		}

		return null;
	}
	
	/**
	 * Opens "emoticon/" plus the image name from assets and decodes it for the screen density; any
	 * failure yields null, and the stream is closed in every case.
	 */
	private Bitmap createBitmap(Context context) {
		Bitmap bitmap = null;

		InputStream is = null;
		try {
			is = context.getAssets().open("emoticon/" + mImage);
			bitmap = PhotoUtils.decodeStreamByDeviceDensity(context, is);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}

		return bitmap;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o != null && (o instanceof AirEmoticon)) {
			AirEmoticon emoticon = (AirEmoticon)o;
			if(mImage != null && mImage.equals(emoticon.mImage)) {
				equal = true;
			}
		}

		return equal;
	}
}
