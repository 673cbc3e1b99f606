/*
 * Downloads the thumbnail at the first special number's thumbnail URL and saves it as the
 * thumbnail stored under that number's pkKey. A null download saves nothing, further parameters
 * are ignored, and the constructor's context is never kept.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.network.was.api.MediaDao;

public class WasSpecialNumberThumbnailDownloadTask extends AsyncTask<AirSpecialNumber, Void, Void> {

    private final static String TAG = WasSpecialNumberThumbnailDownloadTask.class.getSimpleName();
    private final static String FILTER = "mypeople";
    private final static boolean TR_LOG = false;

    public WasSpecialNumberThumbnailDownloadTask(Context context) {
    }

    @Override
    protected Void doInBackground(AirSpecialNumber... params) {
        byte[] buffer = MediaDao.downloadImageByUrl(params[0].getThumbnailUrl());
        if (buffer != null) {
            AirUserManager.getInstance().saveThumbnailPhotoByPkKey(params[0].getPkKey(), buffer);
        }
        return null;
    }
}
