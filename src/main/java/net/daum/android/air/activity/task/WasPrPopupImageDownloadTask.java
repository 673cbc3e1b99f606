/*
 * Downloads the promotion popup image in the background and records the outcome in preferences. If
 * the locale manager gives a connection-assist URL for the old version, a POST to it returns JSON
 * whose "url" field becomes the image URL; otherwise the URL is built from a format and the
 * current app version. A result of 0 turns the popup on and clears the check request, 6 and 14
 * only clear the request, and any other code leaves both preferences as they were, so the check
 * stays requested.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.MediaDao;

public class WasPrPopupImageDownloadTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = WasPrPopupImageDownloadTask.class.getSimpleName();
    private final static String FILTER = "mypeople";
    private final static boolean TR_LOG = false;

    protected Context mContext;
    protected AirPreferenceManager mPreferenceManager;
    protected String mOldVersion;

    public WasPrPopupImageDownloadTask(final Context context, final String oldVersion) {
        mContext = context;
        mOldVersion = oldVersion;
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // version expect check
        if (ValidationUtils.isEmpty(mOldVersion)) {
            return 6;
        }

        String curVersion = AirPreferenceManager.getInstance().getAppVersion();

        String imageUrl = AirLocaleManager.getInstance().getConnectionAssistUrl("PROMOTION", null, null, mOldVersion);

        if (!ValidationUtils.isEmpty(imageUrl)) {
            try {

                AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(imageUrl, "POST");

                String url;

                url = JsonUtil.getString(client.request(), "url");
                // A reply with no "url" value gives 14, which also clears the check.
                if (ValidationUtils.isEmpty(url)) {
                    return 14;

                }

                imageUrl = url;

            } catch (Exception e) {
                // Any request or parse failure gives 1, which leaves the preferences unchanged.
                return 1;
            }
        } else {
            // The current version is used only in this fallback URL.
            imageUrl = String.format(C.PRPopup.ImageUrlFormat, curVersion);
        }

        // destination path set
        String destPath = C.PRPopup.ImageFileLocalPath;
        try {

            // The download's own result code is returned unchanged to onPostExecute.
            return MediaDao.downloadFileFromUrl(imageUrl, destPath);

        } catch (Exception e) {

            return 1;

        }
    }

    @Override
    protected void onPostExecute(Integer result) {

        switch(result) {
        case 0:
            mPreferenceManager.setPrPopupActivated(true);
            mPreferenceManager.setPrPopupCheckRequested(false);
            break;
        case 6:
        case 14:
            mPreferenceManager.setPrPopupCheckRequested(false);
            break;

        }

    }

}
