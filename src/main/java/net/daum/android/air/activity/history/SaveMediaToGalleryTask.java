/*
 * Copies or moves a media file into the app's external root folder in the background, then asks
 * the media scanner to index it. The constructors pick gallery mode (1) or file mode (2), which
 * changes only the progress and result texts. The move path, which also updates the message,
 * applies only when a message is supplied. The background step returns 0 for saved, 4 for a
 * duplicate name or 6 for a failure. onPostExecute turns that code into a toast or a dialog and
 * can finish the activity.
 */
package net.daum.android.air.activity.history;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.dao.AirMessageDao;

public final class SaveMediaToGalleryTask extends AsyncTask<Void, Void, Integer> {
	private static final boolean TR_LOG = false;

	/**
	 * The mode selects only the progress and result strings; it does not change how the file is
	 * saved.
	 */
	private static final int SAVE_FILE_MODE_GALLERY = 1;
	private static final int SAVE_FILE_MODE_FILE = 2;

	private IBaseActivity mActivity;
	private String mMediaFilePath;
	private String mMediaFileName;
	private boolean mUseVerticalLayout;
	private boolean mCloseActivity;
	private boolean mIsFileMove;
	private AirMessage mMessage;
	/**
	 * Assigned before connect() because both scanner callbacks read it.
	 */
	private MediaScannerConnection mMediaScannerConnection;
	private int mSaveFileMode;

	public SaveMediaToGalleryTask(IBaseActivity activity, String mediaFilePath, boolean useVerticalLayout) {
		this(activity, mediaFilePath, null, useVerticalLayout, false, false, null, 1);
	}

	public SaveMediaToGalleryTask(IBaseActivity activity, String mediaFilePath, String mediaFileName, boolean useVerticalLayout) {
		this(activity, mediaFilePath, mediaFileName, useVerticalLayout, false, false, null, 1);
	}

	/**
	 * Takes the file name from the message, so message must not be null. This constructor uses
	 * file mode and the horizontal layout.
	 */
	public SaveMediaToGalleryTask(IBaseActivity activity, String mediaFilePath, AirMessage message, boolean isFileMove) {
		this(activity, mediaFilePath, message.getFilename(), false, false, isFileMove, message, 2);
	}

	public SaveMediaToGalleryTask(IBaseActivity activity, String mediaFilePath, String mediaFileName, boolean useVerticalLayout, boolean closeActivity, boolean isFileMove, AirMessage message, int fileMode) {
		mActivity = activity;
		mMediaFilePath = mediaFilePath;
		mMediaFileName = mediaFileName;
		mCloseActivity = closeActivity;
		mUseVerticalLayout = useVerticalLayout;
		mIsFileMove = isFileMove;
		mMessage = message;
		mSaveFileMode = fileMode;
	}

	@Override
	protected void onPreExecute() {
		int progress = R.string.saving_to_gallery;
		if (mSaveFileMode == SAVE_FILE_MODE_FILE) {
			progress = R.string.saving_file;
		}
		if (mUseVerticalLayout == true) {
			mActivity.beginBusyVertical(progress);
		} else {
			mActivity.beginBusy(progress);
		}
	}

	// Result codes: 0 saved, 4 duplicate file name, 6 save failed
	@Override
	protected Integer doInBackground(Void... params) {
		Integer result = Integer.valueOf(0);
		try {

			// With no name given, the last path segment is used, e.g. "/sdcard/a/photo.jpg" gives
			// "photo.jpg". A path without '/' is used whole, since lastIndexOf returns -1 and the
			// substring starts at 0.
			if (ValidationUtils.isEmpty(mMediaFileName)) {
				mMediaFileName = mMediaFilePath.substring(mMediaFilePath.lastIndexOf("/") + 1, mMediaFilePath.length());
			}
			final String destinationFilePath = C.Value.EXTERNAL_ROOT_FOLDER_PATH + mMediaFileName;
			// Rejects names that resolve outside the root folder, such as names with "../"
			// segments. An IOException from canonicalization is caught below and becomes 6.
			if (isInsideFolder(C.Value.EXTERNAL_ROOT_FOLDER_PATH, destinationFilePath) == false) {
				return 6;
			}
			// Either test yields 4, but execution still falls through to the media scan below
			// instead of returning.
			if (mMediaFilePath.endsWith("mypeople/" + mMediaFileName)) {
				result = 4;
			} else if (FileUtils.isExistFile(destinationFilePath)) {
				result = 4;
			} else {
				// Move the file and point the message at its new location
				if (mIsFileMove == true && mMessage != null && mMessage.getSeq() > 0L) {
					File srcFile = new File(mMediaFilePath);
					File destFile = new File(destinationFilePath);

					if (srcFile.renameTo(destFile) == false) {
						return 6;
					}

					// The stored message must point at the new file. The broadcast asks listeners
					// to reload the talk list so they stop using the old path.
					mMessage.setAttachLocalUri(Uri.fromFile(destFile).toString());
					AirMessageDao.getInstance().updateBySeq(mMessage);

					Intent intent = new Intent();
					intent.setAction("net.daum.air.RELOAD_TALK_LISTVIEW");
					mActivity.getActivityContext().sendBroadcast(intent);

				} else { // SDCARD복사로직
					FileChannel inChannel = null;
					FileChannel outChannel = null;
					FileInputStream fis = null;
					FileOutputStream fos = null;
					try {
						fis = new FileInputStream(new File(mMediaFilePath));
						fos = new FileOutputStream(destinationFilePath);

						inChannel = fis.getChannel();
						outChannel = fos.getChannel();

						long size = inChannel.size();
						// A single transferTo call copies from offset 0 for the size read just
						// above.
						inChannel.transferTo(0, size, outChannel);
					} catch (Throwable e) {
						// fos is set only once the destination file has been opened, so only a
						// destination that this task created is deleted.
						if (fos != null) {
							new File(destinationFilePath).delete();
						}
						return 6;
					} finally {
						// Each close has its own try so that one failure cannot skip the others.
						// Closing a stream also closes its channel, which the isOpen checks allow
						// for.
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (Throwable rE) {
						}

						try {
							if (fos != null) {
								fos.close();
							}
						} catch (Throwable rE) {
						}

						try {
							if (inChannel != null && inChannel.isOpen()) {
								inChannel.close();
							}
						} catch (Throwable rE) {
						}

						try {
							if (outChannel != null && outChannel.isOpen()) {
								outChannel.close();
							}
						} catch (Throwable rE) {
						}
					}
				}
			}

			// Wait briefly before requesting a media scan of the destination file
			SystemClock.sleep(500);
			// The client scans the destination once connected and disconnects when the scan
			// completes. The connection is built on the application context, not on the activity.
			MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onScanCompleted(String path, Uri uri) {
					mMediaScannerConnection.disconnect();
				}

				public void onMediaScannerConnected() {
					mMediaScannerConnection.scanFile(destinationFilePath, null);
				}
			};
			mMediaScannerConnection = new MediaScannerConnection(mActivity.getActivityContext().getApplication(), client);
			mMediaScannerConnection.connect();
		} catch (Exception e) {
			// Any other failure, including a null source path, becomes 6.
			result = 6;
		}
		return result;
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." segments. The base gets a
	 * trailing separator so that, e.g., base "/sdcard/root" does not accept "/sdcard/rootx/a.jpg".
	 */
	private static boolean isInsideFolder(String folderPath, String filePath) throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String target = new File(filePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	@Override
	protected void onPostExecute(Integer result) {
		mActivity.endBusy();
		// Result 6 shows an error dialog, 0 shows a toast, and any other code (here only 4) shows
		// a duplicate-name dialog.
		if (result.intValue() == 6) {
			int message = R.string.saving_to_gallery_result_fail;
			if (mSaveFileMode == SAVE_FILE_MODE_FILE) {
				message = R.string.saving_file_result_fail;
			}
			if (mUseVerticalLayout == true) {
				mActivity.showMessagePortrait(R.string.label_error, message);
			} else {
				mActivity.showMessage(R.string.label_error, message);
			}
		} else if (result.intValue() == 0) {
			int message = R.string.saving_to_gallery_result_success;
			if (mSaveFileMode == SAVE_FILE_MODE_FILE) {
				message = R.string.saving_file_result_success;
			}
			AirToastManager.showToastMessageCustom(message, 1, mUseVerticalLayout);
		} else {
			int message = R.string.saving_file_result_duplicate;
			if (mUseVerticalLayout == true) {
				mActivity.showMessagePortrait(R.string.label_confirm, message);
			} else {
				mActivity.showMessage(R.string.label_confirm, message);
			}
		}

		// Runs for every result, after the message or toast has been issued.
		if (mCloseActivity == true) {
			mActivity.getActivityContext().finish();
		}
	}
}
