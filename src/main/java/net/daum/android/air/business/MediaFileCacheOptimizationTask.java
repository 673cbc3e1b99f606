/*
 * Deletes files from a single folder on a background thread, in one of two modes. The static entry
 * points throttle runs by storing a completion time in preferences before starting a thread:
 * thumbnail files last modified over 30 days ago are checked weekly, volatile thumbnails over 3
 * days old every 3 days, and every 11 days the media folder's file list goes to AirMessageDao,
 * which picks the paths to delete. In both modes the thread sleeps 50 ms after every 11 deletions.
 */
package net.daum.android.air.business;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.repository.dao.AirMessageDao;

public class MediaFileCacheOptimizationTask extends Thread {
    private static final String TAG = MediaFileCacheOptimizationTask.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = (1000L * 60 * 60 * 24);

    // 1주일에 한번씩 체크.
    private static final long THUMBNAIL_CACHE_OPTIMIZATION_TASK_PERIOD = (DAY * 7);
    // 30일 미사용시 제거.
    private static final long THUMBNAIL_CACHE_TIME_DIFF_FOR_DELETE = (DAY * 30);


    // 3일에 한번씩 체크.
    private static final long VOLATILE_CACHE_OPTIMIZATION_TASK_PERIOD = (DAY * 3);
    // 3일 미사용시 제거.
    private static final long VOLATILE_CACHE_TIME_DIFF_FOR_DELETE = (DAY * 3);

    // 11일에 한번씩 체크.
    private static final long MEDIA_FILE_REFERENCE_OPTIMIZATION_TASK_PERIOD = (DAY * 11);

    /**
     * mBaseTime is an epoch-millisecond cutoff for the age-based mode; when mMessageReferenceCheck
     * is true, the DAO-driven mode runs instead and mBaseTime is ignored.
     */
    private String mTargetFolder;
    private long mBaseTime;
    private boolean mMessageReferenceCheck;

    /**
     * thumbnail cache 는 7일에 한번씩만 체크하고, 30일 이상 사용되지 않은 파일을 제거한다.
     */
    public static void optimizeMediaFileCacheAsync() {
        long lastCompleteTime = AirPreferenceManager.getInstance().getFileCacheOptimizationCompleteTime();
        long currentTime = System.currentTimeMillis();
        // The time is stored when the thread starts, not when it finishes, so a run that stops
        // early is not retried until the period passes again. E.g. with the last run on day 0, a
        // call on day 6 does nothing and a call on day 7 starts a run.
        if ((currentTime - lastCompleteTime) >= THUMBNAIL_CACHE_OPTIMIZATION_TASK_PERIOD) {
            AirPreferenceManager.getInstance().setFileCacheOptimizationCompleteTime(currentTime);
            // Files last modified before now minus 30 days are deleted.
            long baseTime = (currentTime - THUMBNAIL_CACHE_TIME_DIFF_FOR_DELETE);
            new MediaFileCacheOptimizationTask(C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH, baseTime, false).start();
        }
    }

    /**
     * volatile thumbnail cache 는 3일에 한번씩만 체크하고, 3일 이상 사용되지 않은 파일을 제거한다.
     */
    public static void optimizeVolatileFileCacheAsync() {
        long lastCompleteTime = AirPreferenceManager.getInstance().getVolatileCacheOptimizationCompleteTime();
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastCompleteTime) >= VOLATILE_CACHE_OPTIMIZATION_TASK_PERIOD) {
            AirPreferenceManager.getInstance().setVolatileCacheOptimizationCompleteTime(currentTime);
            long baseTime = (currentTime - VOLATILE_CACHE_TIME_DIFF_FOR_DELETE);
            new MediaFileCacheOptimizationTask(C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH, baseTime, false).start();
        }
    }

    /**
     * 11일에 한번씩 체크하면서, DB 에서 삭제 대상으로 조회된 첨부파일 (Media File) 을 삭제한다.
     */
    public static void optimizeMediaFileReferenceAsync() {

        long lastCompleteTime = AirPreferenceManager.getInstance().getMediaFileReferenceOptimizationCompleteTime();
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastCompleteTime) >= MEDIA_FILE_REFERENCE_OPTIMIZATION_TASK_PERIOD) {
            AirPreferenceManager.getInstance().setMediaFileReferenceOptimizationCompleteTime(currentTime);
            // A base time of 0 is passed because this mode never compares modification times.
            new MediaFileCacheOptimizationTask(C.Value.INVISIBLE_MEDIA_FOLDER_PATH, 0, true).start();
        }
    }

    public MediaFileCacheOptimizationTask(String targetFolder, long baseTime, boolean aMessageReferenceCheck) {
        mTargetFolder = targetFolder;
        mBaseTime = baseTime;
        mMessageReferenceCheck = aMessageReferenceCheck;
    }

    @Override
    public void run() {
        // When ValidationUtils.canUseSdcard reports false nothing is deleted, although the
        // completion time was already stored.
        if (ValidationUtils.canUseSdcard() == false) return;

        File root = new File(mTargetFolder);
        // Only regular files directly inside the folder are considered; subfolders are neither
        // deleted nor searched.
        if (root != null && root.exists() && root.isDirectory()) {
            File[] allFiles = root.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                int fileDeleteSleepCount = 0;

                if (mMessageReferenceCheck) {
                    // file reference optimization

                    // find and delete orphan files
                    ArrayList<String> targetFileList = new ArrayList<String>();
                    for (File file : allFiles) {
                        if (file.isDirectory()) {
                            continue;
                        }
                        targetFileList.add(file.getAbsolutePath());
                    }

                    // The DAO receives the folder and its file paths and returns the subset to
                    // delete.
                    ArrayList<String> deleteFileList = AirMessageDao.getInstance().getDeleteCandidatedFiles(mTargetFolder, targetFileList);
                    for (String filePath : deleteFileList) {
                        FileUtils.deleteFile(filePath);
                        fileDeleteSleepCount++;

                        // The counter resets once it passes 10, so the thread sleeps 50 ms after
                        // the 11th, 22nd and each later 11th deletion.
                        if (fileDeleteSleepCount > 10) {
                            fileDeleteSleepCount = 0;
                            SystemClock.sleep(50L);
                        }
                    }
                } else {
                    // general file optimization

                    for (File file : allFiles) {
                        if (file.isDirectory()) {
                            continue;
                        }
                        long lastModifiedTime = file.lastModified();
                        // E.g. with a 3-day cutoff, a file last modified 4 days ago is deleted and
                        // one modified 2 days ago is kept.
                        if (lastModifiedTime < mBaseTime) {
                            file.delete();
                            // A failed delete is not checked and still counts toward the sleep.
                            fileDeleteSleepCount++;

                            if (fileDeleteSleepCount > 10) {
                                fileDeleteSleepCount = 0;
                                SystemClock.sleep(50L);
                            }
                        }
                    }
                }
            }
        }
    }
}
