package net.daum.android.air.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * App folders come from C.Value and end with "/". Media keys ("myp_moi:5305AB...") become file
 * names with every character other than letters, digits, '.', '-' and '_' turned into '_'.
 */
public class FileUtils {
	private static final String FULL_SIZE_SUFFIX = "_full";

	/**
	 * Creates every folder named in C.Value (its String fields ending in "/").
	 */
	public static void createSystemFolderIfNotExist() {
		for (Field field : C.Value.class.getFields()) {
			try {
				Object value = field.get(null);
				if (value instanceof String && ((String) value).endsWith("/")) {
					new File((String) value).mkdirs();
				}
			} catch (Exception e) {
			}
		}
	}

	public static boolean isExistFile(String path) {
		return !ValidationUtils.isEmpty(path) && new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return !ValidationUtils.isEmpty(path) && new File(path).delete();
	}

	/**
	 * Deletes everything under the folder, subfolders included, and keeps the folder.
	 */
	public static void deleteAllFilesInDirectory(String directory) {
		File[] files = new File(directory).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteAllFilesInDirectory(file.getPath());
				}
				file.delete();
			}
		}
	}

	public static boolean fileCopy(String srcPath, String destPath) {
		InputStream in = null;
		try {
			in = new FileInputStream(srcPath);
			copy(in, openOutput(destPath));
			return true;
		} catch (IOException e) {
			close(in);
			return false;
		}
	}

	/**
	 * Writes the bytes over the file, creating its folder.
	 */
	public static boolean writeBytesToFile(String path, byte[] data) {
		OutputStream out = null;
		try {
			out = openOutput(path);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Reads length bytes, or to the end of the stream when length is negative, and closes it; null
	 * when reading fails.
	 */
	public static byte[] readBytes(InputStream in, int length) {
		return readBytesAndWrite(in, null, length);
	}

	/**
	 * As readBytes, also copying the bytes to out (may be null), which is closed afterwards.
	 */
	public static byte[] readBytesAndWrite(InputStream in, OutputStream out, int length) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(length > 0 ? length : 8192);
			byte[] chunk = new byte[8192];
			int remaining = length < 0 ? Integer.MAX_VALUE : length;
			int count;
			while (remaining > 0 && (count = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
				buffer.write(chunk, 0, count);
				if (out != null) {
					out.write(chunk, 0, count);
				}
				remaining -= count;
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * UTF-8 text of the file, or null when it cannot be read.
	 */
	public static String readFile(String path) {
		try {
			return toText(readBytes(new FileInputStream(path), -1));
		} catch (IOException e) {
			return null;
		}
	}

	public static String readAssetFile(Context context, String fileName) {
		try {
			return toText(readBytes(context.getAssets().open(fileName), -1));
		} catch (IOException e) {
			return null;
		}
	}

	private static String toText(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Opens a file URI string ("file:///..."); null when no stream can be opened, e.g. for a plain
	 * path.
	 */
	public static InputStream getStreamFromFileUri(Context context, String fileUri) {
		try {
			return context.getContentResolver().openInputStream(Uri.parse(fileUri));
		} catch (Exception e) {
			return null;
		}
	}

	public static Uri convertFilePathToUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * "file://" URIs give their path; anything else is taken to be a path already.
	 */
	public static String convertFileUriToPath(String uri) {
		return uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
	}

	/**
	 * The file behind a file or media-store URI, or null.
	 */
	public static String convertImageContentUriToFilePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The file the URI names when it has one; otherwise copies the content behind the URI to
	 * destPath and returns destPath, or null on failure.
	 */
	public static String convertImageContentUriToFilePath(Context context, Uri uri, String destPath) {
		String path = convertImageContentUriToFilePath(context, uri);
		if (path != null && new File(path).isFile()) {
			return path;
		}
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			copy(in, openOutput(destPath));
			return destPath;
		} catch (Exception e) {
			close(in);
			return null;
		}
	}

	public static String removeFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > fileName.lastIndexOf('/') ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * folder + fileName, or "name(1).ext", "name(2).ext"... when that file exists.
	 */
	public static String getUniqueFilePath(String folder, String fileName) {
		String base = removeFileExtension(fileName);
		String ext = fileName.substring(base.length());
		String path = folder + fileName;
		for (int i = 1; new File(path).exists(); i++) {
			path = folder + base + "(" + i + ")" + ext;
		}
		return path;
	}

	/**
	 * A file name "prefix.ext" (or "prefix(n).ext") not yet used in directory, which is created
	 * first when makeDirectory is set; null when the directory is missing.
	 */
	public static String generateSafeFileName(String directory, String prefix, String ext, boolean makeDirectory) {
		File dir = new File(directory);
		if (makeDirectory) {
			dir.mkdirs();
		}
		if (!dir.isDirectory()) {
			return null;
		}
		String path = getUniqueFilePath(dir.getPath() + "/", prefix + "." + ext);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Time-based name; ext without the dot, null for ".jpg".
	 */
	public static String generateImageFilename(String ext) {
		return DateTimeUtils.getMilisecondFilename() + (ext == null ? C.Value.IMAGE_EXTENSION : "." + ext);
	}

	public static String generateImageFilePath() {
		return generateImageFilePath(null);
	}

	public static String generateImageFilePath(String ext) {
		return C.Value.EXTERNAL_ROOT_FOLDER_PATH + generateImageFilename(ext);
	}

	public static String generateAudioFilePath() {
		return C.Value.EXTERNAL_ROOT_FOLDER_PATH + DateTimeUtils.getMilisecondFilename() + C.Value.AUDIO_EXTENSION;
	}

	public static String generateVideoFilePath() {
		return C.Value.EXTERNAL_ROOT_FOLDER_PATH + DateTimeUtils.getMilisecondFilename() + C.Value.VIDEO_EXTENSION;
	}

	public static String generateVcardFilePath() {
		return C.Value.INVISIBLE_VCARD_FOLDER_PATH + DateTimeUtils.getMilisecondFilename() + ".vcf";
	}

	public static String generateCacheFilePath(Context context, String fileName) {
		return new File(context.getCacheDir(), fileName).getPath();
	}

	public static String generateDataFilePath(Context context, String fileName) {
		return new File(context.getFilesDir(), fileName).getPath();
	}

	public static String getMediaKeyFilename(String mediaKey) {
		return ValidationUtils.isEmpty(mediaKey) ? null : mediaKey.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * The full-size image of a media key; it shares folders with the key's thumbnail.
	 */
	public static String getFullSizePhotoFileName(String mediaKey) {
		return getMediaKeyFilename(mediaKey) + FULL_SIZE_SUFFIX + C.Value.IMAGE_EXTENSION;
	}

	/**
	 * A media key is returned as it is; a URL becomes "url_" plus the MD5 of the URL.
	 */
	public static String getMediaKeyFromUrl(String url) {
		if (url == null || !url.contains("://")) {
			return url;
		}
		try {
			StringBuilder sb = new StringBuilder("url_");
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return getMediaKeyFilename(url);
		}
	}

	public static String getProfileThumbnailPhotoFilePath(String pkKey) {
		return C.Value.INVISIBLE_PROFILE_FOLDER_PATH + getMediaKeyFilename(pkKey);
	}

	public static boolean isExistProfileThumbnailPhotoFile(String pkKey) {
		return !ValidationUtils.isEmpty(pkKey) && isExistFile(getProfileThumbnailPhotoFilePath(pkKey));
	}

	/**
	 * A null pkKey names the user's own photo.
	 */
	public static String getProfileFullSizePhotoFilePath(String pkKey) {
		return C.Value.INVISIBLE_PROFILE_FOLDER_PATH + (pkKey == null ? "my" : getMediaKeyFilename(pkKey)) + FULL_SIZE_SUFFIX
				+ C.Value.IMAGE_EXTENSION;
	}

	/**
	 * A new path on every call (millisecond name).
	 */
	public static String getGroupTalkThumbnailFilePath() {
		return C.Value.INVISIBLE_PROFILE_FOLDER_PATH + "grouptalk_" + DateTimeUtils.getMilisecondFilename() + C.Value.IMAGE_EXTENSION;
	}

	/**
	 * Thumbnail of a photo URI (media key).
	 */
	public static String getThumbnailPhotoFilePath(String photoUri) {
		return C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + "photo_" + getMediaKeyFilename(getMediaKeyFromUrl(photoUri));
	}

	public static String getFacebookThumbnailPhotoFilePath(String facebookId) {
		return C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + "fb_" + getMediaKeyFilename(facebookId);
	}

	public static String getRandomChatPhotoFilePath(String key) {
		return C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + "ranchat_" + getMediaKeyFilename(key);
	}

	public static String getRandomChatPhotoThumbFilePath(String key) {
		return C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + "ranchat_thumb_" + getMediaKeyFilename(key);
	}

	public static String getMyQRCodePhotoFilePath() {
		return C.Value.INVISIBLE_QR_CODE_FOLDER_PATH + "my_qrcode.png";
	}

	/**
	 * One cache file per pack and image index (thumbnail 1, preview 2...).
	 */
	public static String getStickerThemeCacheFilePath(String pack, int index) {
		return C.Value.INVISIBLE_STICKER_THEME_CACHE_FOLDER_PATH + getMediaKeyFilename(pack) + "_" + index;
	}

	public static String getStickerPromotionCacheFilePath(String pack) {
		return C.Value.INVISIBLE_STICKER_THEME_CACHE_FOLDER_PATH + "promotion_" + getMediaKeyFilename(pack);
	}

	public static void removeStickerThemeCacheFile() {
		deleteAllFilesInDirectory(C.Value.INVISIBLE_STICKER_THEME_CACHE_FOLDER_PATH);
	}

	public static String getCustomThemeCacheFilePath(String packageName, int index) {
		return C.Value.INVISIBLE_CUSTOM_THEME_CACHE_FOLDER_PATH + getMediaKeyFilename(packageName) + "_" + index;
	}

	public static String getFontCacheFilePath(String fileName) {
		return C.Value.INVISIBLE_FONT_CACHE_FOLDER_PATH + getMediaKeyFilename(fileName);
	}

	/**
	 * The partial download of a media key, kept between attempts so a later one resumes it.
	 */
	public static File getTemporaryDownloadFile(String mediaKey) {
		new File(C.Value.INVISIBLE_TEMPORARY_DOWNLOAD_FOLDER_PATH).mkdirs();
		return new File(C.Value.INVISIBLE_TEMPORARY_DOWNLOAD_FOLDER_PATH + getMediaKeyFilename(mediaKey));
	}

	/**
	 * Moves the finished download to destPath; null when it cannot be moved.
	 */
	public static File renameTemporaryDownloadFile(File tempFile, String destPath) {
		File dest = new File(destPath);
		dest.getParentFile().mkdirs();
		return tempFile.renameTo(dest) ? dest : null;
	}

	/**
	 * A protected media file starts with C.Media.SIGNATURE. This writes the content without it to a
	 * temporary file, which the caller deletes when done.
	 */
	public static File unlockFile(File lockedFile) throws IOException {
		InputStream in = new FileInputStream(lockedFile);
		OutputStream out = null;
		File temp;
		try {
			byte[] head = new byte[C.Media.SIGNATURE.length];
			int count = in.read(head);
			File dir = new File(C.Value.INVISIBLE_TEMPORARY_DOWNLOAD_FOLDER_PATH);
			dir.mkdirs();
			temp = File.createTempFile("unlocked", null, dir);
			out = new FileOutputStream(temp);
			if (count > 0 && !Arrays.equals(head, C.Media.SIGNATURE)) {
				out.write(head, 0, count);
			}
		} catch (IOException e) {
			close(in);
			close(out);
			throw e;
		}
		copy(in, out);
		return temp;
	}

	/**
	 * Extracts the archive into destDir; entries that would land outside it are skipped.
	 */
	public static void unzip(File zipFile, File destDir) throws IOException {
		String root = destDir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] chunk = new byte[8192];
					int count;
					while ((count = zip.read(chunk)) != -1) {
						out.write(chunk, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	/**
	 * e.g. "512 B", "12.3 KB", "4.5 MB".
	 */
	public static String getFileSizeForDisplay(long size) {
		if (size < C.Unit.KILOBYTE) {
			return size + " B";
		}
		if (size < C.Unit.MEGABYTE) {
			return String.format("%.1f KB", size / (double) C.Unit.KILOBYTE);
		}
		return String.format("%.1f MB", size / (double) C.Unit.MEGABYTE);
	}

	/**
	 * Size of a recording in progress, always in MB, e.g. "12.3MB".
	 */
	public static String getRecordingFileSizeForDisplay(long size) {
		return String.format("%.1fMB", size / (double) C.Unit.MEGABYTE);
	}

	private static OutputStream openOutput(String path) throws IOException {
		new File(path).getParentFile().mkdirs();
		return new FileOutputStream(path);
	}

	/**
	 * Copies to the end of in, then closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] chunk = new byte[8192];
			int count;
			while ((count = in.read(chunk)) != -1) {
				out.write(chunk, 0, count);
			}
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
