/*
 * Asks the server for a viewer URL that renders an attached document, then opens it in
 * WebViewActivity. onPreExecute opens a busy dialog whose back key sets isCancel. doInBackground
 * posts the media key and file name and reads fileviewUrl into file_url. onPostExecute uses
 * file_url and the integer result to open the viewer or show an error. isCancel is read on both
 * threads, and once it is set, no dialog or viewer follows.
 */
package net.daum.android.air.activity.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class WasFileViewerTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = WasFileViewerTask.class.getSimpleName();
    private static final boolean TR_LOG  = false;
    private static final String FILTER = "mypeople";

    /**
     * Held so that the back-key listener can cancel its own dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Written on the worker thread and read in onPostExecute; it is null after any exception.
     */
    private String file_url = null;;
    private IBaseActivity mActivity;
    private AirPreferenceManager mPreferenceManager;
    private AirMessage mMessage;
    /**
     * Chooses between the two request codes passed to WebViewActivity.
     */
    private boolean mIsRetry;
    private boolean isCancel = false;


    public WasFileViewerTask(IBaseActivity activity, AirMessage message, boolean isRetry) {
        mActivity = activity;
        mMessage = message;
        mIsRetry = isRetry;

        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = mActivity.beginBusy(R.string.media_file_loading_progress, new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;

                // All back-key events are consumed; only the release cancels the dialog and sets
                // isCancel, so the key press alone does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        try {
                            mProgressDialog.cancel();
                        } catch (Exception e) {
                        }

                        isCancel = true;
                    }
                }

                return result;
            }
        });
    }

    @Override
    protected Integer doInBackground(Void... message) {
        int result;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_FILE_VIEW_URL, "POST");
            httpClient.setCookie(mPreferenceManager.getCookie());
            httpClient.setParameter("key", mMessage.getMediaKey());
            httpClient.setParameter("file_name", mMessage.getFilename());

            String response = httpClient.request();
            // A cancel during the request skips the parsing, and onPostExecute ignores the result
            // anyway.
            if(isCancel) return 6;
            file_url = JsonUtil.getString(response, "fileviewUrl");

            result = 0;
        }catch (Exception e){
            file_url = null;
            result = 1;
        }

        // a successful request without a viewer url means the conversion failed
        if (result == 0 && ValidationUtils.isEmpty(file_url)) result = 6;

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A cancelled task leaves everything to the back-key handler, which has already cancelled
        // the dialog; endBusy is not called.
        if (!isCancel) {
            mActivity.endBusy();
            switch (result) {
            case 0:
                // Both calls pass the same file name, URL, seq and message; only the request code
                // differs, 16 on a retry and 15 otherwise.
                if (mIsRetry) {
                    WebViewActivity.invokeActivityForResult(mActivity.getActivityContext(), mMessage.getFilename(), file_url, null, 2, mMessage.getSeq(), mMessage, 16, true);
                } else {
                    WebViewActivity.invokeActivityForResult(mActivity.getActivityContext(), mMessage.getFilename(), file_url, null, 2, mMessage.getSeq(), mMessage, 15, true);
                }

                break;
            case 1:
                mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                break;
            // Code 6 can only mean an empty URL here, because a cancelled task never reaches the
            // switch.
            case 6:
                mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_document_converting_fail);
                break;
            }
        }
    }
}
