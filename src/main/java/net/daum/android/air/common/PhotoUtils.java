/*
 * Wraps BitmapFactory and Bitmap creation, then builds photo decoding for display and upload on
 * top of those wrappers. Decoding runs in two passes. A bounds-only decode reads the raw size, and
 * a power-of-two inSampleSize is chosen from it. The real decode is then turned by its EXIF
 * orientation, cropped and scaled. rotate, crop and scale all pass through replace, which recycles
 * the bitmap handed in once a new one exists, so a caller must use only the returned bitmap
 * afterwards. The density decodes set inDensity and inTargetDensity so the platform rescales
 * stored pixels to the screen.
 */
package net.daum.android.air.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.domain.AirUser;

/**
 * Bitmap helpers. The decode and create wrappers return null instead of throwing
 * OutOfMemoryError; decodeFileWithExceptionThrow lets it through so the caller can retry.
 */
public class PhotoUtils {
	/** Density the server's fixed-size thumbnails are made for (hdpi, as in UIHelper). */
	private static final int THUMBNAIL_DENSITY = 240;
	/** Density of sticker and my-sticker art (xhdpi). */
	private static final int HIGH_DENSITY = 320;
	/**
	 * Widest upload output in pixels when the original is not kept, and the quality handed to
	 * Bitmap.compress.
	 */
	private static final int UPLOAD_MAX_WIDTH = 1280;
	private static final int UPLOAD_QUALITY = 90;

	/**
	 * Passes straight through to UIHelper; hdpiSize is a size given for an hdpi screen.
	 */
	public static int computeImageSizeByDeviceDensity(Context context, int hdpiSize) {
		return UIHelper.computePixelSizeByDeviceDensity(context, hdpiSize);
	}

	public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeFileWithExceptionThrow(String path, BitmapFactory.Options options) {
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeStream(InputStream in, Rect padding, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(in, padding, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeByteArray(data, offset, length, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeResource(Resources resources, int resId) {
		try {
			return BitmapFactory.decodeResource(resources, resId);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		try {
			return Bitmap.createBitmap(width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
		try {
			return Bitmap.createBitmap(colors, width, height, config);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		try {
			return Bitmap.createBitmap(source, x, y, width, height, m, filter);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * A null or already recycled bitmap is ignored, so calling this twice on the same bitmap does
	 * no harm.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Scales an hdpi-sized server thumbnail to the device density.
	 */
	public static Bitmap decodeFileByDeviceDensity(Context context, String path) {
		return decodeFile(path, densityOptions(context, THUMBNAIL_DENSITY));
	}

	public static Bitmap decodeByteArrayByDeviceDensity(Context context, byte[] data) {
		return data == null ? null : decodeByteArray(data, 0, data.length, densityOptions(context, THUMBNAIL_DENSITY));
	}

	public static Bitmap decodeStreamByDeviceDensity(Context context, InputStream in) {
		return decodeStream(in, null, densityOptions(context, THUMBNAIL_DENSITY));
	}

	public static Bitmap decodeStreamForHighDensity(Context context, InputStream in) {
		return decodeStream(in, null, densityOptions(context, HIGH_DENSITY));
	}

	/**
	 * BitmapFactory rescales when the two densities differ. For example, inDensity 240 on a 480
	 * dpi screen doubles the stored width and height, and on a 160 dpi screen gives two thirds.
	 */
	private static BitmapFactory.Options densityOptions(Context context, int density) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = density;
		options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
		return options;
	}

	/**
	 * Clockwise degrees (0, 90, 180, 270) from the file's EXIF orientation.
	 */
	public static int getMediaOrientation(Context context, String path) {
		try {
			// A missing tag, flips and any other value give 0. The catch also turns an unreadable
			// path into 0. context is not used.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Turns the bitmap clockwise; the source is recycled once the turned copy exists. On failure
	 * the source comes back unturned.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// 0, 360 and -360 return the same object untouched. A negative angle such as -90 still
		// goes through setRotate.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// For 90 or 270 the matrix swaps the result's width and height. If allocation fails,
		// createBitmap gives null and replace hands back the unturned source.
		return replace(bitmap, createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
	}

	/**
	 * cropRange is in full-size coordinates; the bitmap is the image shrunk by shrinkRate.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, Rect cropRange, int shrinkRate) {
		// Example: shrinkRate 4 maps cropRange (400,200,800,600) to (100,50,200,150) in the
		// bitmap. A shrinkRate of 0 or less is treated as 1.
		return crop(bitmap, cropRange, 1f / Math.max(shrinkRate, 1));
	}

	private static Bitmap crop(Bitmap bitmap, Rect range, float scale) {
		// The casts truncate. intersect clips r to the bitmap in place, and a range lying wholly
		// outside leaves the bitmap uncropped.
		Rect r = new Rect((int) (range.left * scale), (int) (range.top * scale), (int) (range.right * scale), (int) (range.bottom * scale));
		if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return bitmap;
		}
		return replace(bitmap, createBitmap(bitmap, r.left, r.top, r.width(), r.height(), null, false));
	}

	private static Bitmap scale(Bitmap bitmap, int width, int height) {
		try {
			// Both sizes are held at 1 or more because createScaledBitmap throws on zero. An
			// out-of-memory failure here keeps the unscaled bitmap.
			return replace(bitmap, Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true));
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
	}

	/**
	 * The new bitmap in place of the old one, which is recycled; the old one when there is none.
	 */
	private static Bitmap replace(Bitmap old, Bitmap made) {
		// A null result means the allocation failed, so the caller keeps working with the old
		// bitmap.
		if (made == null) {
			return old;
		}
		// Bitmap.createBitmap and createScaledBitmap may return the source itself when nothing
		// changes. Recycling it then would destroy the result.
		if (made != old) {
			old.recycle();
		}
		return made;
	}

	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		return bitmap == null ? null : getRoundedBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
	}

	/**
	 * A new bitmap of the source's part with rounded corners; the source is left as it is.
	 */
	public static Bitmap getRoundedBitmap(Bitmap source, Rect part) {
		// part must have a positive width and height, since only OutOfMemoryError is caught.
		// ARGB_8888 is used so the corners can stay transparent.
		Bitmap output = createBitmap(part.width(), part.height(), Bitmap.Config.ARGB_8888);
		if (output == null) {
			return null;
		}
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF bounds = new RectF(0, 0, part.width(), part.height());
		// The corner radius is a tenth of the shorter side; a 200x100 part gets 10 px corners.
		float radius = Math.min(part.width(), part.height()) / 10f;
		canvas.drawRoundRect(bounds, radius, radius, paint);
		// The mask must be drawn first. SRC_IN then keeps the photo's pixels only where the
		// rounded rectangle set alpha, which leaves the corners clear.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, part, bounds, paint);
		return output;
	}

	public static Drawable getDefaultForSingle(Context context) {
		// context is not used; the drawable comes from the current theme.
		return AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon);
	}

	public static Drawable getUserPhoto(Context context, AirUser user) {
		Bitmap bitmap = AirProfileImageLoader.getInstance().loadPhoto(user, AirProfileImageLoader.FLAG_USER);
		// Falls back to the theme's default thumbnail when the loader returns no bitmap.
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : getDefaultForSingle(context);
	}

	/**
	 * The photo upright (EXIF) at exactly width x height.
	 */
	public static Bitmap resizePhoto(Context context, String path, int width, int height) {
		// The scales are not capped here, so a small photo is enlarged, and the aspect ratio may
		// change.
		return decodeUpright(path, width, height, false);
	}

	public static Bitmap resizePhotoWithSameRatio(Context context, String path, int maxSize) {
		return decodeUpright(path, maxSize, maxSize, true);
	}

	/**
	 * The photo upright (EXIF), shrunk with its ratio kept to fit maxWidth x maxHeight.
	 */
	public static Bitmap resizePhotoWithSameRatio(Context context, String path, int maxWidth, int maxHeight) {
		return decodeUpright(path, maxWidth, maxHeight, true);
	}

	/**
	 * Example: raw 4000x3000 with EXIF 90 gives an upright w=3000, h=4000. With a 600x600 box and
	 * keepRatio, the scales are 0.2 and 0.15, so both become 0.15. The loop then stops at
	 * inSampleSize 4, because 8×0.15 exceeds 1. The decode gives 1000x750, the turn gives
	 * 750x1000, and the final scale is to 450x600.
	 */
	private static Bitmap decodeUpright(String path, int width, int height, boolean keepRatio) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(path, options);
		// A bounds-only decode sets outWidth and outHeight without allocating pixels. Zero or
		// negative means the file cannot be decoded.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int orientation = getMediaOrientation(null, path);
		// w and h are the upright size, so the targets apply to the image as it will be shown.
		boolean turned = orientation % 180 != 0;
		float w = turned ? options.outHeight : options.outWidth;
		float h = turned ? options.outWidth : options.outHeight;
		float scaleX = width / w;
		float scaleY = height / h;
		if (keepRatio) {
			// Capping at 1 means a ratio-kept photo is only ever shrunk.
			scaleX = scaleY = Math.min(1f, Math.min(scaleX, scaleY));
		}
		// Subsample in powers of two while the decoded image stays at least the final size.
		options.inSampleSize = 1;
		// The larger scale governs, so the axis that is shrunk least still has at least as many
		// pixels as it needs.
		while (options.inSampleSize * 2 * Math.max(scaleX, scaleY) <= 1f) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = rotate(decodeFile(path, options), orientation);
		// The final size comes from the upright full size times the scale, not from the subsampled
		// size, so the output does not depend on inSampleSize.
		return bitmap == null ? null : scale(bitmap, Math.round(w * scaleX), Math.round(h * scaleY));
	}

	public static boolean rotateImageFileToZeroForUpload(Context context, String srcPath, String destPath) {
		// Uses the EXIF orientation, no crop, and a narrowed copy rather than the original.
		return rotateImageFileToZeroForUpload(context, srcPath, destPath, false, -1, null);
	}

	public static boolean rotateImageFileToZeroForUpload(Context context, String srcPath, String destPath, boolean originFileUse,
			int rotate, Rect cropRange) {
		return rotateImageFileToZero(context, srcPath, destPath, UPLOAD_MAX_WIDTH, 0f, UPLOAD_QUALITY, originFileUse, rotate, cropRange);
	}

	/**
	 * Writes srcPath to destPath upright: turned by rotate (degrees from the raw file, -1 for its
	 * EXIF orientation), cropped to cropRange (upright full-size coordinates; empty for none) and,
	 * unless the original is kept, narrowed to maxWidth. An untouched original is copied as it
	 * is. Every caller passes 0 for the float argument, which has no effect.
	 */
	public static boolean rotateImageFileToZero(Context context, String srcPath, String destPath, int maxWidth, float unused,
			int quality, boolean originFileUse, int rotate, Rect cropRange) {
		// An explicit rotate of 0 skips EXIF and keeps the raw orientation.
		int orientation = rotate == -1 ? getMediaOrientation(context, srcPath) : rotate;
		boolean cropped = cropRange != null && cropRange.width() != 0 && cropRange.height() != 0;
		if (originFileUse && orientation % 360 == 0 && !cropped) {
			// When the source and destination paths are the same, this returns true without
			// copying.
			return srcPath.equals(destPath) || FileUtils.fileCopy(srcPath, destPath);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		// Keeping the original, or a maxWidth of 0 or less, turns off both subsampling and
		// narrowing.
		boolean limit = !originFileUse && maxWidth > 0;
		int fullWidth = orientation % 180 != 0 ? options.outHeight : options.outWidth;
		int partWidth = cropped ? cropRange.width() : fullWidth;
		options.inSampleSize = 1;
		// Example: a 5000 px wide part with maxWidth 1280 stops at inSampleSize 2, because 5000/4
		// = 1250 is below 1280. The decoded width of 2500 never drops below maxWidth.
		while (limit && partWidth / (options.inSampleSize * 2) >= maxWidth) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = rotate(decodeFile(srcPath, options), orientation);
		if (bitmap == null) {
			return false;
		}
		if (cropped) {
			// The crop range is in upright full-size pixels, and rotation has already been
			// applied. Scaling by decoded width over fullWidth maps it onto the subsampled bitmap;
			// 2000/4000 gives 0.5.
			bitmap = crop(bitmap, cropRange, bitmap.getWidth() / (float) fullWidth);
		}
		if (limit && bitmap.getWidth() > maxWidth) {
			// The height keeps the ratio. For example, 2500x1800 becomes 1280 by round(921.6) =
			// 922.
			bitmap = scale(bitmap, maxWidth, Math.round(bitmap.getHeight() * maxWidth / (float) bitmap.getWidth()));
		}
		OutputStream out = null;
		try {
			// The result of mkdirs is not checked; if the directory still cannot be written, the
			// FileOutputStream fails and the catch returns false.
			new File(destPath).getParentFile().mkdirs();
			out = new FileOutputStream(destPath);
			// Any name not ending in .png, in any letter case, is written as JPEG.
			Bitmap.CompressFormat format = destPath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			return bitmap.compress(format, quality, out);
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			// The bitmap is recycled on every path after decoding, including success, so the
			// boolean is the only result.
			bitmap.recycle();
		}
	}
}
