/*
 * Describes an emoticon pack by its pack name and icon image name, loading the icon from the
 * emoticon asset folder on demand. The decoded bitmap sits behind a weak reference: getBitmap
 * reloads it when cleared, while getDrawableFromCache only reads what is still held. Packs are
 * equal when their image names match.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.daum.android.air.common.PhotoUtils;

public final class AirEmoticonPack {
	private static final boolean TR_LOG 					= false;

	public final static String COL_ID						= "_id";
	public final static String COL_IMAGE					= "image";
	public final static String COL_PACK						= "pack";

	private String mImage									= "";
	private String mPack									= "";

	private WeakReference<Bitmap> mBitmapCache; 

	public String getPack() {
		return mPack;
	}

	public void setPack(String pack) {
		mPack = pack;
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

	/**
	 * A null result from createBitmap is still wrapped, so the next call sees an empty reference
	 * and retries the load.
	 */
	public Bitmap getBitmap(Context context) {
		if (mBitmapCache == null || mBitmapCache.get() == null) {
			mBitmapCache = new WeakReference<Bitmap>(createBitmap(context));
		}

		return mBitmapCache.get();
	}
	
	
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
	 * Any exception while opening or decoding, such as a missing asset, gives null instead of
	 * propagating; the finally block closes the stream either way.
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
		if(o != null && (o instanceof AirEmoticonPack)) {
			AirEmoticonPack pack = (AirEmoticonPack)o;
			if(mImage != null && mImage.equals(pack.mImage)) {
				equal = true;
			}
		}

		return equal;
	}
}
