/*
 * Starts background tasks that save message media to the gallery or through the cloud-save task,
 * with at most one task of each kind running at a time. Both methods are synchronized on the class
 * and keep their last task in a static field. A new task starts only if there is none yet or the
 * previous one has FINISHED, so calls made while a task is pending or running are silently
 * ignored. Only gallery saving checks the SD card, and it shows the error in portrait or normal
 * form depending on isPortrait.
 */
package net.daum.android.air.activity.multimedia;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.history.SaveMediaToCloudTask;
import net.daum.android.air.activity.history.SaveMediaToGalleryTask;
import net.daum.android.air.common.ValidationUtils;

public final class MediaManager {
	private static SaveMediaToGalleryTask mSaveMediaGalleryTask = null;
	private static SaveMediaToCloudTask mSaveMediaCloudTask = null;
	
	public static synchronized void saveToGallery(BaseActivity activity, String localPath, boolean isPortrait) {
		if (ValidationUtils.canUseSdcard()) {
			if (mSaveMediaGalleryTask == null || mSaveMediaGalleryTask.getStatus() == AsyncTask.Status.FINISHED) {
				mSaveMediaGalleryTask = new SaveMediaToGalleryTask(activity, localPath, isPortrait);
				mSaveMediaGalleryTask.execute();
			}
		} else {
			if (isPortrait) {
				activity.showMessagePortrait(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
			} else {
				activity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
			}
		}
	}
	
	public static synchronized void saveToCloud(BaseActivity activity, long msgSeq, String password, boolean isPortrait) {
		// Unlike saveToGallery, no SD card check is made before the cloud task starts.
		if (mSaveMediaCloudTask == null || mSaveMediaCloudTask.getStatus() == AsyncTask.Status.FINISHED) {
			mSaveMediaCloudTask = new SaveMediaToCloudTask(activity, msgSeq, password, isPortrait);
			mSaveMediaCloudTask.execute();
		}
	}
}
