/*
 * Checks with the server, before a file attachment is downloaded, whether a notice must be shown
 * first, and then lets the download continue, asks the user to confirm it, or shows the server's
 * text. invokeAlertTask checks external storage and only then builds and executes the task. The
 * constructor opens a cancellable busy dialog right away. doInBackground posts the media key, the
 * attach type and any byte count already downloaded. onPostExecute maps the integer result to one
 * UI action. The back-key handler and onPostExecute share isCancel, so a cancelled check ends with
 * no UI action at all.
 */
package net.daum.android.air.activity.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class WasBigFileSizeAlertTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = WasBigFileSizeAlertTask.class.getSimpleName();
    private static final boolean TR_LOG  = false;
    /**
     * These are result codes from doInBackground. Besides them, 1 means show the network error, 10
     * means show the server text without a download prompt, and 11 marks an error the server
     * already handled, which onPostExecute ignores.
     */
    private static final int CONTINUE_DOWNLOAD = 88;
    private static final int CONFIRM_AND_DOWNLOAD = 77;
    private static final String FILTER = "mypeople";

    /**
     * Holds the response's contents field; it is filled on the worker thread and read in
     * onPostExecute for both the confirm popup and the plain message.
     */
    private String mServerPopupMessage;
    private IBaseActivity mActivity;
    private AirPreferenceManager mPreferenceManager;
    private AirMessage mMessage;
    private ProgressDialog mProgressDialog;
    private int mRequestCode;
    /**
     * Optional; when it is null, a CONTINUE_DOWNLOAD result does nothing.
     */
    private IWasBigFileAlertTaskCompleteListener mAlertCompleteListener = null;
    /**
     * Set by the back-key handler; once it is true, onPostExecute skips every branch, including
     * endBusy.
     */
    private boolean isCancel = false;

    /**
     * Uses no listener, so a CONTINUE_DOWNLOAD result leads to no action.
     */
    public static void invokeAlertTask(IBaseActivity activity, AirMessage message, int requestCode) {
        invokeAlertTask(activity, message, requestCode, null);
    }

    public static void invokeAlertTask(IBaseActivity activity, AirMessage message, int requestCode,
            IWasBigFileAlertTaskCompleteListener completeListener) {

        // Without usable storage no task is built, so neither the busy dialog nor the request
        // happens.
        if (!ValidationUtils.canUseSdcard()) {
            activity.showMessage(R.string.error_title_sdcard_is_not_mounted,
                    R.string.error_message_sdcard_is_not_mounted);
        } else {
            new WasBigFileSizeAlertTask(activity, message, requestCode, completeListener).execute();
        }
    }

    public WasBigFileSizeAlertTask(IBaseActivity activity ,AirMessage message, int requestCode, IWasBigFileAlertTaskCompleteListener alertCompleteListener) {
        mActivity = activity;
        mMessage = message;
        mServerPopupMessage = null;
        mRequestCode = requestCode;
        mAlertCompleteListener = alertCompleteListener;

        mPreferenceManager = AirPreferenceManager.getInstance();
        // The busy dialog is opened here rather than in onPreExecute, so it appears as soon as the
        // task is constructed, before execute is called.
        mProgressDialog = mActivity.beginBusy(R.string.popup_file_check, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;

                // Every back-key event is consumed, so the default handling never dismisses the
                // dialog; only the key release cancels it and sets isCancel.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Exceptions from cancel are swallowed so that isCancel is still set.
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
    protected Integer doInBackground(Void... params) {
        int result = CONTINUE_DOWNLOAD;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_DOWNLOAD_FILE_INFO, "POST");
            httpClient.setCookie(mPreferenceManager.getCookie());
            httpClient.setParameter("key", mMessage.getMediaKey());
            httpClient.setParameter("attach_type", mMessage.getAttachTypeByString());

            int fileSize;
            // A partial file left by an earlier download is reported as an offset: a 4096-byte
            // temporary file leads to setPartialContents(4096), while a missing or empty file
            // sends no offset.
            File getFile = FileUtils.getTemporaryDownloadFile(mMessage.getMediaKey());
            if (getFile.exists()) {
                fileSize = (int)getFile.length();
            } else {
                fileSize = 0;
            }

            if (fileSize>0) {
                httpClient.setPartialContents(fileSize);
            }

            String response = httpClient.request();

            String notice = JsonUtil.getString(response, "notice");
            String needDownload = JsonUtil.optString(response, "download", null);
            mServerPopupMessage = JsonUtil.getString(response, "contents");

            // The cases are checked in order. A notice other than Y gives CONTINUE_DOWNLOAD.
            // Notice Y with empty contents gives 1, shown as a network error. Notice Y with
            // contents and download Y gives CONFIRM_AND_DOWNLOAD. Any other download value,
            // including an absent one read as null, gives 10.
            if (!ValidationUtils.isSame(notice, "Y")){
                result = CONTINUE_DOWNLOAD;
            } else {
                if(ValidationUtils.isEmpty(mServerPopupMessage)){
                    result = 1;
                }else{
                    if(ValidationUtils.isSame(needDownload, "Y")){
                        result = CONFIRM_AND_DOWNLOAD;
                    }else{
                        result = 10;
                    }
                }
            }
        } catch (Exception e) {
            // Only an AirHttpException that the server flags as handled yields 11; any other
            // exception yields 1.
            if(e instanceof AirHttpException) {
                if(((AirHttpException)e).isServerHandledWasErrorCode()) {
                    result = 11;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(Integer result) {
        if (!isCancel) {
            // A finishing activity gets no dialog or popup, and endBusy is not called in that case
            // either.
            if (mActivity != null && !mActivity.getActivityContext().isFinishing()) {
                mActivity.endBusy();
                switch (result) {
                    case 1:
                        mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                        break;
                    case CONTINUE_DOWNLOAD:
                        if (mAlertCompleteListener != null) mAlertCompleteListener.continueDownload(mMessage);
                        break;
                    // Opens MessagePopup with confirm and cancel buttons; the answer returns to
                    // the activity's onActivityResult under mRequestCode, with the message
                    // attached as an extra.
                    case CONFIRM_AND_DOWNLOAD:
                        Intent intent = new Intent(mActivity.getActivityContext(), MessagePopup.class);
                        intent.putExtra("message_popup_title", mActivity.getActivityContext().getResources().getString(R.string.button_download));
                        intent.putExtra("message_popup_message", mServerPopupMessage);
                        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.ConfirmCancel);
                        intent.putExtra("message", mMessage);

                        mActivity.getActivityContext().startActivityForResult(intent, mRequestCode);
                        break;
                    case 10:
                        mActivity.showMessage(mActivity.getActivityContext().getResources().getString(R.string.button_download), mServerPopupMessage);
                        break;
                    // Code 11 and any unlisted code land here and show nothing.
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Receives the case where no notice stands before the download; it is called on the UI thread
     * from onPostExecute.
     */
    public interface IWasBigFileAlertTaskCompleteListener {
        public void continueDownload(AirMessage message);
    }
}
