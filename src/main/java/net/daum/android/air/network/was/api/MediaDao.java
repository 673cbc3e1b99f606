/*
 * Downloads media from the messaging server and from plain URLs into local files or byte arrays,
 * and uploads files to an upload farm. The resumable download methods write into a temporary file
 * named from the media key, which is renamed into the media folder once the whole body has
 * arrived. A partial transfer leaves that file in place for the next call to resume. The server
 * download methods retry error code 204 up to 20 times, and each read loop can step a progress bar
 * and stop on a cancel checker.
 */
package net.daum.android.air.network.was.api;

import android.content.Context;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.Locale;

import net.daum.android.air.activity.task.WasPcFileDownloadTask;
import net.daum.android.air.business.mediaUpload.MediaUploadFarm;
import net.daum.android.air.business.mediaUpload.MediaUploadFarmException;
import net.daum.android.air.business.mediaUpload.MediaUploadFarmService;
import net.daum.android.air.common.AirLog;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.Media;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no state between calls, so each download builds its
 * own HTTP client.
 */
public class MediaDao {
	/**
	 * Tag passed to AirLog when a URL download fails.
	 */
	private static final String TAG = MediaDao.class.getSimpleName();
	private static final boolean TR_LOG = false;
	/**
	 * Log filter name used together with TAG in the failure log of downloadFileFromUrl.
	 */
	private static final String FILTER = "mypeople";
	
	/**
	 * Size of each read from a response stream, so one progress step always covers at least one
	 * 1024-byte read.
	 */
	private static final int DOWNLOAD_BUFFER_LENGTH = 1024;
	
	/**
	 * Returns null for a null file or when the file cannot be opened, and callers treat null as
	 * "give up and return null". With append set to true, bytes already in a partial download are
	 * kept and new ones are added after them.
	 */
	private static FileOutputStream openFileOutputStream(File file, boolean append) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = (file == null) ? null : new FileOutputStream(file, append);
		} catch (FileNotFoundException e) {
		}
		return fileOutputStream;
	}
	
	/**
	 * Opens a fresh (truncating) stream on the path, or returns null for an empty path or an open
	 * failure.
	 */
	private static FileOutputStream openFileOutputStream(String filePath) {
		FileOutputStream fileOutputStream = null;
		
		if (!ValidationUtils.isEmpty(filePath)) {
			try {
				fileOutputStream = new FileOutputStream(filePath);
			} catch (FileNotFoundException e) {
			}
		}
		
		return fileOutputStream;
	}
	
	/**
	 * A null stream or a size of zero or less is skipped. Each chunk is flushed at once, and
	 * exceptions from write or flush are caught here and not passed on to the read loops.
	 */
	private static void writeFileOutputStream(FileOutputStream fileOutputStream, byte[] buffer, int byteOffset, int byteSize) {
		if (fileOutputStream != null && byteSize > 0) {
			try {
				fileOutputStream.write(buffer, byteOffset, byteSize);
				fileOutputStream.flush();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Null-tolerant close that discards close errors, so it can be called twice on the same stream
	 * without harm.
	 */
	private static void closeFileOutputStream(FileOutputStream fileOutputStream) {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Builds the destination for a finished download from a server-supplied name. Only the last
	 * path component is kept, so "a/b/photo.jpg" becomes "photo.jpg", and "." or ".." yield null.
	 * The media folder is made canonical with a trailing slash when it exists; otherwise the
	 * constant path is used as is. The result comes from FileUtils.getUniqueFilePath.
	 */
	private static String getMediaFilePath(String saveFileName) {
		if (ValidationUtils.isEmpty(saveFileName))
			return null;
		
		String fileName = new File(saveFileName).getName();
		if (ValidationUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName))
			return null;
		
		File folder = new File(C.Value.INVISIBLE_MEDIA_FOLDER_PATH);
		String prefixFilePath = C.Value.INVISIBLE_MEDIA_FOLDER_PATH;
		
		if (folder != null && folder.exists()) {
			try {
				prefixFilePath = folder.getCanonicalPath() + "/";
			} catch (IOException e) {
			}
		}
		
		return FileUtils.getUniqueFilePath(prefixFilePath, fileName);
	}

	/**
	 * When targetPath exists, its canonical form plus "/" is used as the prefix. Otherwise
	 * targetPath is used unchanged, so the name from FileUtils.getFullSizePhotoFileName is
	 * appended directly to it.
	 */
	private static String getMediaFilePath(String targetPath, String mediaKey) {
		
		if (ValidationUtils.isEmpty(targetPath) || ValidationUtils.isEmpty(targetPath))
			return null;
		
		File folder = new File(targetPath);
		String prefixFilePath = targetPath;
		
		if (folder != null && folder.exists()) {
			try {
				prefixFilePath = folder.getCanonicalPath() + "/";
			} catch (IOException e) {
			}
		}
		
		return prefixFilePath + FileUtils.getFullSizePhotoFileName(mediaKey);
	}
	
	/**
	 * Returns null when the cookie or key is empty, when the client throws AirHttpException, or
	 * when no Media comes back. Otherwise it reads exactly the number of bytes given by the Media
	 * length string.
	 */
	public static byte[] downloadThumbNail(String cookie, String key, String width, String height) {
		
		byte[] retData = null;
		if (!ValidationUtils.isEmpty(cookie) && !ValidationUtils.isEmpty(key)) {
			AirHttpClient httpClient = new AirHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD, "POST");
			httpClient.setCookie(cookie);
			httpClient.setParameter("key", key);
			
			// The size parameter is sent only when both sides are given. For example, width 100
			// and height 80 give "T100x80".
			if (!ValidationUtils.isEmpty(width) && !ValidationUtils.isEmpty(height)) {
				httpClient.setParameter("size", "T" + width + "x" + height);
			}
			Media media = null;
			try {
				media = httpClient.download(true);
			} catch (AirHttpException e) {
				media = null;
				e.printStackTrace();
			}
			if (media != null) {
				// The length is a string, so a non-numeric value throws NumberFormatException out
				// of this method.
				int convertedLength = Integer.parseInt(media.getLength());
				retData = FileUtils.readBytes(media.getData(), convertedLength);
			}
		}
		return retData;
	}
	
	/**
	 * Works in two requests. It first GETs the profile JSON for uid with fields=picture, then
	 * takes picture.data.url from it and fetches those bytes through downloadImageByUrl. It
	 * returns null for an empty uid, a non-200 reply, any request error, or JSON without those
	 * keys.
	 */
	public static byte[] downloadFacebookPictureByUrl(String uid) {
		byte[] imgBytes = null;
		
		if (!ValidationUtils.isEmpty(uid)) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("https://graph.facebook.com/" + uid + "?fields=picture");
			String profileJSON = null;
			HttpResponse response = null;
			try {
				response = client.execute(request);
				if (response != null && response.getEntity() != null) {
					
					String line = "";
					StringBuffer buffer = new StringBuffer();
					
					if(response.getStatusLine() != null){
						// The body is read only on status 200, and profileJSON stays null
						// otherwise, which skips the JSON step below.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							BufferedReader br = null;
							try {
								br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
								while ((line = br.readLine()) != null) {
									buffer.append(line); 
								}
							} catch (IOException e) {
								throw e;
							} finally {
								if (br != null) {
									try {
										br.close();
									} catch (IOException e) {
										throw e;
									}
								}
							}
							
							if (buffer != null) {
								profileJSON = buffer.toString();
							}
						}
					}
				}
			} catch (Exception e) {
				request.abort();
			} finally {
				// Runs on both the success and failure paths so the response entity is always
				// consumed once a response exists.
				if (response != null && response.getEntity() != null) {
					try {
						response.getEntity().consumeContent();
					} catch (IOException e) {
					}
				}
			}
			
			if (!ValidationUtils.isEmpty(profileJSON)) {
				JSONObject profileJsonObject = null;
				try {
					profileJsonObject = new JSONObject(profileJSON);
					
					if (profileJsonObject != null) {
						JSONObject dataJSON = profileJsonObject.optJSONObject("picture");
						if (dataJSON != null) {
							JSONObject innerDataJSON = dataJSON.optJSONObject("data");
							if (innerDataJSON != null) {
								// getString throws JSONException when "url" is missing. The catch
								// below turns that into a null result.
								imgBytes = downloadImageByUrl(innerDataJSON.getString("url"));
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} 
		
		return imgBytes;
	}
	
	/**
	 * Returns the body of a 200 response as bytes, or null for any other status, an HTML reply, or
	 * any Exception or Error. Each Exception or Error also aborts the request.
	 */
	public static byte[] downloadImageByUrl(String url) {
		
		byte[] imgBytes = null;

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Header[] headers = response.getAllHeaders();
				for(Header header : headers){
					// An HTML page in place of an image is rejected by its Content-Type header
					// before the body is read.
					if("Content-Type".equalsIgnoreCase(header.getName().trim()) && header.getValue().trim().toLowerCase(Locale.US).startsWith("text/html")){
						return imgBytes;
					}
				}
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						// The content length is cast to int and passed as the expected byte count.
						// The finally block consumes the entity even if reading throws.
						imgBytes = FileUtils.readBytes(entity.getContent(), (int) entity.getContentLength());
					} finally {
						entity.consumeContent();
					}
				}
			}
		} catch (Exception | Error e) {
			request.abort();
		}
		
		return imgBytes;
	}
	
	/**
	 * Same as the full overload with slimMode false and no second progress bar.
	 */
	public static String download(Context context, String cookie, String key, String type, ProgressBar progressBar, boolean isLocked,
			TransmitCancelChecker checker) throws Exception {
		return download(context, cookie, key, type, progressBar, isLocked, checker, false);
	}
	
	/**
	 * Same as the full overload with no second progress bar.
	 */
	public static String download(Context context, String cookie, String key, String type, ProgressBar progressBar, boolean isLocked,
			TransmitCancelChecker checker, boolean slimMode) throws Exception {
		return download(context, cookie, key, type, progressBar, isLocked, checker, slimMode, null);
	}
	
	/**
	 * Resumable download to the media folder. Returns the file URI string, null when inputs are
	 * empty, no Media arrives, the temp file cannot be opened or the body ended early, or
	 * "CONVERTING_FAILED" after 20 attempts. AirHttpExceptions other than 204 and I/O errors are
	 * thrown, and a cancel throws InterruptedIOException.
	 */
	public static String download(Context context, String cookie, String key, String type, ProgressBar progressBar, boolean isLocked,
			TransmitCancelChecker checker, boolean slimMode, ProgressBar extendProgressBar) throws Exception {
		
		if (ValidationUtils.isEmpty(cookie) || ValidationUtils.isEmpty(key)) {
			return null;
		}
		
		Media media = null;
		
		int retryCount = 0;
		// The temporary file is keyed by the media key, so bytes left by an earlier attempt at the
		// same key are resumed: their length, less the signature of locked media, becomes the
		// offset requested from the server.
		File tempFile = FileUtils.getTemporaryDownloadFile(key);
		int copyCount = 0;
		
		if (tempFile.exists()) {
			copyCount = (int) tempFile.length();
		}
		
		boolean isRetry;
		// Each attempt builds a new client with the same cookie, offset and parameters. Only error
		// code 204 loops, after sleeping for the client's delay. All other AirHttpExceptions leave
		// the method.
		do {
			isRetry = false;
			
			retryCount++;
			
			AirHttpClient httpClient = new AirHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MEDIA, "POST");
			httpClient.setCookie(cookie);
			int partialCount = isLocked ? copyCount - C.Media.SIGNATURE.length : copyCount;
			// The offset is sent only when positive. A new file, or locked media whose temp file
			// holds no more than the signature, asks for the whole content.
			if (partialCount > 0) {
				httpClient.setPartialContents(partialCount);
			}
			httpClient.setParameter("key", key);
			httpClient.setParameter("attach_type", type);
			
			try {
				media = httpClient.download(slimMode);
			} catch (AirHttpException e) {
				if (e.getErrorCode().equals("204")) {
					isRetry = true;
					try {
						Thread.sleep(httpClient.getDelay());
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} else {
					throw e;
				}
			}

		} while (isRetry && retryCount < 20);
		
		// Both conditions are needed because the twentieth attempt may still have succeeded.
		if (retryCount == 20 && media == null) {
			return "CONVERTING_FAILED";
		}
		
		if (media == null)
			return null;
		
		FileOutputStream fileOutputStream = openFileOutputStream(tempFile, true);
		if (fileOutputStream == null) {
			return null;
		}
		
		// The cancel check happens before any byte is read. The temp file is left as it was, so a
		// later call resumes from its length.
		if (checker != null && checker.getCancelled()) {
			closeFileOutputStream(fileOutputStream);
			throw new InterruptedIOException("download media cancelled.");
		}
		
		File file = null;
		InputStream inputStream = media.getData();
		
		if (fileOutputStream != null) {
			
			int maxCount = 0;
			// bytes already in the temporary file count towards the first progress step
			int uintCount = copyCount;
			int progress_max = 0;
			int remaining_count = 0;
			
			try {
				// The bar's maximum is the total length, while maxCount is 1% of this response's
				// length. Progress is therefore stepped in chunks of roughly that size.
				// extendProgressBar mirrors the same maximum and steps.
				if (progressBar != null && Integer.parseInt(media.getLength()) > 0) {
					int limit = progress_max = Integer.valueOf(media.getLength());
					maxCount = progress_max / 100;
					remaining_count = limit;
					progressBar.setMax(Integer.valueOf(media.getTotalLength()));
					
					if (extendProgressBar != null) {
						extendProgressBar.setMax(progressBar.getMax());
					}
				} else if (!media.isChunked()) {
					remaining_count = Integer.parseInt(media.getLength());
				}
				
				if (isLocked && copyCount == 0) {
					// For locked media, C.Media.SIGNATURE is written to a new temporary file before
					// the content of this response.
					writeFileOutputStream(fileOutputStream, C.Media.SIGNATURE, 0, C.Media.SIGNATURE.length);
				}
				
				byte[] buffer = new byte[DOWNLOAD_BUFFER_LENGTH];
				int count = 0;
				
				while ((count = inputStream.read(buffer, 0, DOWNLOAD_BUFFER_LENGTH)) != -1) {
					
					if (checker != null && checker.getCancelled()) {
						closeFileOutputStream(fileOutputStream);
						throw new InterruptedIOException("download media cancelled.");
					}
					
					writeFileOutputStream(fileOutputStream, buffer, 0, count);
					
					remaining_count -= count;
					if (progressBar != null) {
						uintCount += count;
						// Increments are batched until at least 1% has built up or the body is
						// finished. For example, a length of 250,000 gives maxCount 2,500, so the
						// bar moves once every three 1024-byte reads, and the last partial batch
						// is sent when remaining_count reaches 0.
						if (uintCount < maxCount && remaining_count > 0) {
							continue;
						} else {
							progressBar.incrementProgressBy(uintCount);
							
							if (extendProgressBar != null) {
								extendProgressBar.incrementProgressBy(uintCount);
							}
							uintCount = 0;
						}
					}
				}
				
				// The temp file is moved into place only when every expected byte arrived or the
				// body was chunked. Otherwise file stays null, the method returns null, and the
				// partial temp file is kept for resuming.
				if ((remaining_count <= 0) || media.isChunked()) {
					file = FileUtils.renameTemporaryDownloadFile(tempFile, getMediaFilePath(media.getFileName()));
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Closes the stream whether the loop finished or threw. A second close after a
				// cancel is harmless.
				closeFileOutputStream(fileOutputStream);
			} 
		}
		
		return file != null && file.exists() ? FileUtils.convertFilePathToUri(file.getPath()).toString() : null;
	}
	
	/**
	 * Resumable download like the main download method, but the offset is always the full temp
	 * file length with no signature. Progress goes to a listener, and a missing extension is added
	 * to the saved name.
	 */
	public static String downloadPcFile(Context context, String cookie, String key, String type, WasPcFileDownloadTask.IFileDownloadProgressListener progressBar,
			String fileExt, TransmitCancelChecker checker) throws Exception {
		
		if (ValidationUtils.isEmpty(cookie) || ValidationUtils.isEmpty(key)) {
			return null;
		}
		
		File tempFile = FileUtils.getTemporaryDownloadFile(key);
		int copyCount = 0;
		
		if (tempFile.exists()) {
			copyCount = (int) tempFile.length();
		}
		
		Media media = null;
		
		int retryCount = 0;
		boolean isRetry;
		do {
			isRetry = false;
			
			retryCount++;
			
			AirHttpClient httpClient = new AirHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MEDIA, "POST");
			httpClient.setCookie(cookie);
			if (copyCount > 0) {
				httpClient.setPartialContents(copyCount);
			}
			httpClient.setParameter("key", key);
			httpClient.setParameter("attach_type", type);
			
			try {
				media = httpClient.download(false);
			} catch (AirHttpException e) {
				if (e.getErrorCode().equals("204")) {
					isRetry = true;
					try {
						Thread.sleep(httpClient.getDelay());
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} else {
					throw e;
				}
			}

		} while (isRetry && retryCount < 20);
		
		if (retryCount == 20 && media == null) {
			return "CONVERTING_FAILED";
		}
		
		if (media == null)
			return null;
		
		FileOutputStream fileOutputStream = openFileOutputStream(tempFile, true);
		if (fileOutputStream == null) {
			return null;
		}
		
		if (checker != null && checker.getCancelled()) {
			closeFileOutputStream(fileOutputStream);
			throw new InterruptedIOException("download office file cancelled.");
		}
		
		File file = null;
		InputStream inputStream = media.getData();
		
		// Caps one progress step at 204,800 bytes. A 50,000,000-byte body gives 1% = 500,000,
		// which is capped to 204,800, so the listener is called after each 200 reads of 1024
		// bytes.
		int maxCount = 204800;
		int uintCount = 0;
		int progress_max = 0;
		int remaining_count = 0;
		
		try {
			// Without a listener, remaining_count stays 0, so the rename below always happens once
			// the stream ends.
			if (progressBar != null) {
				int limit = progress_max = Integer.valueOf(media.getLength());
				uintCount = progress_max / 100;
				uintCount = uintCount > maxCount ? maxCount : uintCount;
				remaining_count = limit;
				progressBar.setFileSize(Integer.valueOf(media.getTotalLength()));
			}
			
			byte[] buffer = new byte[DOWNLOAD_BUFFER_LENGTH];
			int count = 0;
			// bytes already in the temporary file count towards the first progress step
			int seekCount = copyCount;
			
			while ((count = inputStream.read(buffer, 0, DOWNLOAD_BUFFER_LENGTH)) != -1) {
				
				if (checker != null && checker.getCancelled()) {
					closeFileOutputStream(fileOutputStream);
					throw new InterruptedIOException("download office file cancelled.");
				}
				
				writeFileOutputStream(fileOutputStream, buffer, 0, count);
				
				if (progressBar != null) {
					seekCount += count;
					remaining_count -= count;
					if (seekCount < uintCount && remaining_count > 0) {
						continue;
					} else {
						progressBar.increaseProgress(seekCount);
						seekCount = 0;
					}
				}
			}
			
			if ((remaining_count <= 0) || media.isChunked()) {
				String saveFileName = media.getFileName();
				// The extension is added only when the server name contains no dot. For example,
				// "report" with fileExt "docx" is saved as "report.docx".
				if( (saveFileName.lastIndexOf(".") < 0) && (!ValidationUtils.isEmpty(fileExt)) ) {
					saveFileName += "." + fileExt;
				}
				file = FileUtils.renameTemporaryDownloadFile(tempFile, getMediaFilePath(saveFileName));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeFileOutputStream(fileOutputStream);
		} 
		
		return file != null && file.exists() ? FileUtils.convertFilePathToUri(file.getPath()).toString() : null;
	}
	
	/**
	 * Non-resumable download straight to targetPath, with the file named from the key. It returns
	 * that path's URI string on success, null on empty inputs, no Media or an open failure, and
	 * "CONVERTING_FAILED" after 20 attempts.
	 */
	public static String download(Context context, String cookie, String key, String type, ProgressBar progressBar, String targetPath, boolean slimMode) throws Exception {
		
		if (ValidationUtils.isEmpty(cookie) || ValidationUtils.isEmpty(key)) {
			return null;
		}
		
		Media media = null;
		
		int retryCount = 0;
		boolean isRetry;
		do {
			isRetry = false;
			
			retryCount++;
			
			AirHttpClient httpClient = new AirHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MEDIA, "POST");
			httpClient.setCookie(cookie);
			
			httpClient.setParameter("key", key);
			httpClient.setParameter("attach_type", type);
			
			try {
				media = httpClient.download(slimMode);
			} catch (AirHttpException e) {
				if (e.getErrorCode().equals("204")) {
					isRetry = true;
					try {
						Thread.sleep(httpClient.getDelay());
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				} else {
					throw e;
				}
			}

		} while (isRetry && retryCount < 20);
		
		if (retryCount == 20 && media == null) {
			return "CONVERTING_FAILED";
		}
		
		if (media == null)
			return null;
		
		// This path is opened with truncation, so any earlier content there is replaced rather
		// than resumed.
		String mediaFilePath = getMediaFilePath(targetPath, key);
		
		FileOutputStream fileOutputStream = openFileOutputStream(mediaFilePath);
		if (fileOutputStream == null) {
			// The path is deleted when it cannot be opened, so nothing from this call remains
			// there.
			FileUtils.deleteFile(mediaFilePath);
			return null;
		}
		
		InputStream inputStream = media.getData();
		
		if (fileOutputStream != null) {
			int maxCount = 0, uintCount = 0, progress_max = 0, remaining_count = 0;
			
			try {
				if (progressBar != null) {
					int limit = progress_max = Integer.valueOf(media.getLength());
					maxCount = progress_max / 100;
					remaining_count = limit;
					progressBar.setMax(limit);
				}
				
				byte[] buffer = new byte[DOWNLOAD_BUFFER_LENGTH];
				int count = 0;
				
				// This loop has no cancel checker, and the whole body is read unless an exception
				// stops it.
				while ((count = inputStream.read(buffer, 0, DOWNLOAD_BUFFER_LENGTH)) != -1) {
					writeFileOutputStream(fileOutputStream, buffer, 0, count);
					
					if (progressBar != null) {
						uintCount += count;
						remaining_count -= count;
						if (uintCount < maxCount && remaining_count > 0) {
							continue;
						} else {
							progressBar.incrementProgressBy(uintCount);
							uintCount = 0;
						}
					}
				}
			} catch (Exception e) {
				// On any read error the partial file is closed and deleted before the exception is
				// passed on.
				closeFileOutputStream(fileOutputStream);
				FileUtils.deleteFile(mediaFilePath);
				throw e;
			}
			closeFileOutputStream(fileOutputStream);
		}
		
		// The URI is returned whenever the loop ends without an exception. No length check is made
		// here.
		return FileUtils.convertFilePathToUri(mediaFilePath).toString();
	}
	
	/**
	 * Single-attempt download to filePath with no retry and no resume. It returns true once the
	 * file is open and the body was read without an IOException. An AirHttpException, no Media or
	 * an open failure returns false.
	 */
	public static boolean download(String cookie, String filePath, String key, String type, ProgressBar progressBar) {
		
		boolean result = false;
		
		if (ValidationUtils.isEmpty(cookie) || ValidationUtils.isEmpty(key)) {
			return result;
		}

		AirHttpClient httpClient = new AirHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MEDIA, "POST");
		httpClient.setCookie(cookie);
		httpClient.setParameter("key", key);
		httpClient.setParameter("attach_type", type);

		Media media = null;
		try {
			media = httpClient.download();
		} catch (AirHttpException e) {
			return result;
		}
		
		if (media == null) {
			return result;
		}
		
		FileOutputStream fileOutputStream = null;
		
		int maxCount = 0, uintCount = 0, progress_max = 0, remaining_count = 0;


		// The bar is set up before the file is opened, so an open failure still leaves its maximum
		// changed.
		if (progressBar != null) {
			int limit = progress_max = Integer.valueOf(media.getLength());
			maxCount = progress_max / 100;
			remaining_count = limit;
			progressBar.setMax(limit);
		}
		
		fileOutputStream = openFileOutputStream(filePath);
		if (fileOutputStream == null) {
			return result;
		}

		InputStream inputStream = media.getData();
		result = true;
		
		try {
			byte[] buffer = new byte[DOWNLOAD_BUFFER_LENGTH];
			int count = 0;
			
			while ((count = inputStream.read(buffer, 0, DOWNLOAD_BUFFER_LENGTH)) != -1) {
				writeFileOutputStream(fileOutputStream, buffer, 0, count);
				
				if (progressBar != null) {
					uintCount += count;
					remaining_count -= count;
					if (uintCount < maxCount && remaining_count > 0) {
						continue;
					} else {
						progressBar.incrementProgressBy(uintCount);
						uintCount = 0;
					}
				}
			}
		} catch (IOException e) {
			result = false;
		} finally {
			closeFileOutputStream(fileOutputStream);
		}
		
		return result;
	}
	
	/**
	 * Full download from the start with no progress bar and no cancel checker.
	 */
	public static int downloadFileFromUrl(String downloadUrl, String targetPath) throws Exception {
		return downloadFileFromUrl(downloadUrl, 0, targetPath, null, null);
	}
	
	/**
	 * Returns 0 on success, 6 when the range cannot be satisfied or an HTML page comes back, and 1
	 * on any other failure. A cancel through cancelChecker throws InterruptedIOException.
	 */
	public static int downloadFileFromUrl(String downloadUrl, long realCopySize, String targetPath,
				ProgressBar progressBar, TransmitCancelChecker cancelChecker) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(downloadUrl);
		
		boolean realPartial = false;
		
		if (realCopySize > 0) {
			// Requests the rest of the file from the given offset. For example, 4096 sends
			// "bytes=4096-".
			request.setHeader("Range", String.format("bytes=%s-", String.valueOf(realCopySize)));
			realPartial = true;
		}

		try {
			HttpResponse response = client.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();
			
			if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
				return 6;
			} else if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				return 1;
			}
			
			// A 200 reply carries the whole file, so the offset is dropped and the target is
			// rewritten from the start.
			if (statusCode == HttpStatus.SC_OK) {
				realCopySize = 0;
			}
			
			boolean adjustPartial = false;
			
			Header[] headers = response.getAllHeaders();
			if (headers != null) {
				for(Header header : headers){
					if (header.getName() == null || header.getValue() == null) {
						continue;
					}
					
					// an HTML page was returned instead of the file
					if("Content-Type".equalsIgnoreCase(header.getName()) && header.getValue().trim().toLowerCase(Locale.US).startsWith("text/html")){
						return 6;
					}
					
					if (header.getName().equals("Content-Range")) {
						adjustPartial = true;
					}
				}
			}
			
			// A partial request answered without a Content-Range header is also treated as a full
			// body. The header name is matched case-sensitively here.
			if (realPartial && realCopySize > 0 && !adjustPartial) {
				realCopySize = 0;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) {

				// Before a fresh write, the parent folders are created from the text before the
				// last '/'. For example, "/sdcard/app/file.bin" creates "/sdcard/app". The old
				// target is then deleted.
				if (realCopySize <= 0) {
					int folderExtraPos = targetPath.lastIndexOf((int)'/');
					if (folderExtraPos > 0) {
						String createFolder = targetPath.substring(0, folderExtraPos);
						File folder = new File(createFolder);
						if (folder != null && !folder.exists()) {
							folder.mkdirs();
						}
					}
					
					FileUtils.deleteFile(targetPath);
					realCopySize = 0;
				}
				
				if (cancelChecker != null && cancelChecker.getCancelled()) {
					throw new InterruptedIOException("download cancelled.");
				}
				
				// Appends only when a confirmed partial reply continues an existing file, and
				// otherwise starts a new file.
				FileOutputStream fileOutputStream = new FileOutputStream(targetPath, realCopySize > 0);
				InputStream inputStream = null;

				try {
					inputStream = entity.getContent();
					long totalLength = entity.getContentLength();
					// An unknown content length (zero or less) disables progress, since the
					// percentage below divides by totalLength.
					if (totalLength > 0) {
						totalLength += realCopySize;
					}

					byte[] buffer = new byte[1024];
					int count = 0;
					long sum = realCopySize;

					while ((count = inputStream.read(buffer, 0, 1024)) != -1) {
						
						if (cancelChecker != null && cancelChecker.getCancelled()) {
							throw new InterruptedIOException("download media cancelled.");
						}
						
						sum += count;
						if (progressBar != null && totalLength > 0) {
							// The percentage counts bytes already on disk. For example, an offset
							// of 4096 and a content length of 6144 give a total of 10240, so after
							// the first 1024-byte read sum is 5120, which is 50%.
							progressBar.setProgress((int) (sum * 100 / totalLength));
						}
						fileOutputStream.write(buffer, 0, count);
						fileOutputStream.flush();
					}
					
					// The finally block below still closes both streams and consumes the entity
					// before this return takes effect.
					return 0;
				} catch (InterruptedIOException e) {
					throw e;
				} catch (IOException e) {
					// reported as a failure below
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
						}
					}
					
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Every failure, including a cancel, aborts the request. Only an
			// InterruptedIOException raised while the checker reports cancel is passed on, and
			// everything else ends in the failure log and a return of 1.
			request.abort();
			if (e instanceof InterruptedIOException && cancelChecker != null && cancelChecker.getCancelled()) {
				throw e;
			}
		}
		
		AirLog.printFilterLog(FILTER, TAG, "downloadFile(" + downloadUrl + ") end fail");
		
		return 1;
	}

	/**
	 * @param cookie 업로드하는 계정의 cookie
	 * @param filename 업로드 되는 파일의 이름
	 * @param isProfile 업로드 되는 파일이 프로파일인지 아닌지 여부(예, 아니요) default 는 아니요 이다
	 * @param contentType image/jpeg 등
	 * @param filepath 업로드 되는 파일의 path
	 * @param progress 업로드되고 있는 프로그레스바
	 */
	
	public static String uploadToMypeopleFarm(String cookie, String filename, String isProfile, String contentType, String filepath, 
			ProgressBar progress, TransmitCancelChecker cancelChecker) throws Exception {
		// Fetched outside the try block, so a failure to get auth info is thrown to the caller.
		String authInfo = MediaUploadFarm.getAuthInfo(cookie, filename, isProfile, cancelChecker);
		String res = null;
		String serviceId = "myp_pub";
		
		try {
			// Profile uploads keep the "myp_pub" service id. Any other upload, including one with
			// an empty flag, takes its id from the file name.
			if ( ValidationUtils.isEmpty(isProfile) || isProfile.equalsIgnoreCase("N") ) {
				serviceId = MediaUploadFarmService.getFileServiceId(filename);
			}
			
			res = MediaUploadFarm.uploadMedia(authInfo, filename, filepath, serviceId, progress, cancelChecker);
		} catch (Exception e) {
			// Any MediaUploadFarmException clears the stored auth info. With error code 403, new
			// auth info is fetched and the upload is tried once more, and that result or its
			// exception goes straight to the caller. Other exceptions are not passed on and leave
			// res null.
			if ( (e instanceof MediaUploadFarmException)) {
				MediaUploadFarmException ufe = (MediaUploadFarmException) e;
				MediaUploadFarm.clearAuthInfo();
				if ( ufe.getErrorCode().equals("403") ) {
					authInfo = MediaUploadFarm.getAuthInfo(cookie, filename, isProfile, cancelChecker);
					res = MediaUploadFarm.uploadMedia(authInfo, filename, filepath, serviceId, progress, cancelChecker);
					return res;
				}
			}
		}
		
		// A null result clears the stored auth info, so the next upload starts by fetching it
		// again.
		if ( res == null ) {
			MediaUploadFarm.clearAuthInfo();
		}
		return res;
	}
	
	
}
