/*
 * Keeps one ring-back audio record: a source URI, a file name cut from the URI's last path
 * segment, and an update time, all seeded from preferences by initialize. check compares a
 * server-given URI and time with the held pair. When they differ, or the local file is missing, it
 * replaces them and starts downloadFile. getFilePath turns the held name into a path under the
 * media folder. initialize must run first, since until then check does nothing and getFilePath
 * returns null. Preferences are written only after a download returns 0, so a failed download
 * leaves the stored values as they were.
 */
package net.daum.android.air.voip20;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MediaDao;

/**
 * (주의)
 * 
 * 서버에서 컬러링 음악 받을 때 먼저 check세팅한 후에 getFilePath로 받아 사용한다.
 * 
 */
public class AirVoipColorRingManager {
    private static final String TAG = AirVoipColorRingManager.class.getSimpleName();
    private static final boolean DBG_LOG = false;
    private static final boolean TR_LOG = false;
    private static final String FILTER = "TEST";

    /**
     * Set once by initialize; check and getFilePath test it so they stay inert before then.
     */
    private static boolean bInitialized = false; 
    private static AirVoipColorRingManager instance = null;
    
    private String fileUri;
    private String filename;
    private long lastUpdateTime;
    
    public static void initialize(Context context) {
        if (!bInitialized) {
            instance = new AirVoipColorRingManager();

            AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            // Only the URI is kept in preferences; the file name is rebuilt from it by setFilename
            // below.
            instance.fileUri = preferenceManager.getVoipColorRingFilename();
            instance.lastUpdateTime = preferenceManager.getVoipColorRingLastUpdateTime();
            
            instance.setFilename();
            
            bInitialized = true;
        }
    }
    
    public static void check(String filename, long lastUpdate) {
        if (bInitialized) {
            boolean bUpdate = false;
            // The same URI and time mean nothing new unless the file never arrived. For example, a
            // held time of 100 and a call with 200 go straight to the else branch and download.
            if (ValidationUtils.isSame(instance.fileUri, filename) && instance.lastUpdateTime == lastUpdate) {
            	
                // Null when the held name is empty, in which case no download is triggered.
                String sdcardPathOrigin = getFilePath();
                // 파일 이름이 없으면 받을 파일도 없다.
                if (sdcardPathOrigin != null) {
                    File file = new File(sdcardPathOrigin);
                    // URI는 같지만 파일이 다운로드 되지 않은 경우
                    if (!file.exists()) {
                        bUpdate = true;
                    }
                }
            }
            else {
                bUpdate = true;
            }

            if (bUpdate) {
                // downloadFile reads the same three fields under this lock, so it never sees a new
                // URI paired with an old name or time.
                synchronized (AirVoipColorRingManager.class) {
                    instance.fileUri = filename;
                    instance.lastUpdateTime = lastUpdate;
                    instance.setFilename();
                }
                // Called outside the lock; the download itself runs on a background thread.
                downloadFile();
            }
        }
    }
    
    private void setFilename() {
        if (ValidationUtils.isEmpty(fileUri)) {
            filename = "";
        }
        else {
            try {
                // For "a/b/ring.mp3" the last '/' is at index 3 and the name becomes "ring.mp3";
                // with no '/' the index is -1 and the whole URI is kept.
                int index = fileUri.lastIndexOf('/');
                filename = fileUri.substring(index+1);
            }
            catch (Exception e) {
                filename = "";
            }
        }
    }

    public static String getFilePath() {
        String file = null;
        if (bInitialized) {
            if (!ValidationUtils.isEmpty(instance.filename)) {
                file = C.Value.INVISIBLE_MEDIA_FOLDER_PATH + instance.filename;
            }
        }
        
        return file;
    }
    
    public static void downloadFile() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String filePath;
                    String uri;
                    long updateTime;
                    synchronized (AirVoipColorRingManager.class) {
                        filePath = getFilePath();
                        // No name means no target path, so the task ends without a request.
                        if (ValidationUtils.isEmpty(filePath)) {
                            return true;
                        }
                        uri = instance.fileUri;
                        updateTime = instance.lastUpdateTime;
                    }
                    int result = MediaDao.downloadFileFromUrl(uri, filePath);
                    // Only a result of 0 persists the URI and time. Any other result or an
                    // exception leaves preferences unchanged, and a later check with the same
                    // values downloads again if no file exists at the path.
                    if (result == 0) {
                        //파일 다운로드 성공 후에 파일이름과 시간 설정한다.
                        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
                        preferenceManager.setVoipColorRingFilename(uri);
                        preferenceManager.setVoipColorRingLastUpdateTime(updateTime);
                    }
                }
                catch (Exception e) {
                }
                return true;
            }
        };
        
        task.execute();
    }
}
