/*
 * Sends a secret image message. It first prepares the image, rotating or cropping into a new file
 * when needed, and stores the message locally. It then uploads the file to get a media key,
 * attaches the key and sends the message. The message's seq becomes the server seq, or -1 when the
 * upload or send fails. Inside one database transaction a failed message goes into the failed
 * table, and a sent one is removed from it, with the failed notification count adjusted.
 * onPostExecute refreshes the screen and broadcasts that the transfer with this upload key has
 * finished.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.widget.Toast;

import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSecretMessage;
import net.daum.android.air.domain.User;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class WasSecretMediaUploadTask extends WasMediaTask {

    private final static String TAG = WasSecretMediaUploadTask.class.getSimpleName();
    private final static String FILTER = "mypeople";
    private final static boolean TR_LOG = false;

    /**
     * Used as the message seq when no matching server seq comes back.
     */
    private final static long RESULT_WAS_SEND_ERROR = -1;
    private final static long RESULT_DATABASE_INSERT_ERROR = -10;
    private AirMessage mMessage;

    public WasSecretMediaUploadTask(Context context) {
        super(context);
    }

    /**
     * Sets the maximum of the progress bar inherited from WasMediaTask, which the upload also
     * receives.
     */
    public void setProgressUpperBound(int bound) {
        mSlimProgressBar.setMax(bound);
    }

    public void incrementProgressBy(int diff) {
        mSlimProgressBar.incrementProgressBy(diff);
    }

    @Override
    protected Integer doInBackground(AirMessage... args) {

        mMessage = args[0];
        // Only secret images get the rotate and crop step; any other message goes straight to
        // storage and upload.
        if (AirSecretMessage.isSecretImage(mMessage)) {

            String attachLocalPath = mMessage.getAttachLocalPath();
            String filePath = attachLocalPath; // default;

            // && binds before ||, so a new path is used when the path is outside "mypeople/" or
            // both crop sides are nonzero; "/sdcard/DCIM/a.jpg" with no crop gets a new file, a
            // "mypeople/" path with no crop keeps its own.
            if (attachLocalPath != null
                    && !ValidationUtils.isContains(attachLocalPath, "mypeople/")
                    || mMessage.getImageCropRange().width() != 0 && mMessage.getImageCropRange().height() != 0) {
                filePath = FileUtils.generateImageFilePath(null) ;
            }

            // The attach URI is switched to the prepared file only when rotation succeeds;
            // otherwise the original path stays.
            if (PhotoUtils.rotateImageFileToZeroForUpload(mContext, attachLocalPath, filePath,
                    mMessage.getImageOriginFileUse(), mMessage.getImageRotate(), mMessage.getImageCropRange())) {
                mMessage.setAttachLocalUri(FileUtils.convertFilePathToUri(filePath).toString());
            }
            // 한번 전송 되면서 회전값은 재설정 됨.
            mMessage.setImageRotate(-1);
            // 이미지 전송전에 크롭된 데이터가 있으면 삭제
            if (mMessage.getImageCropRange().width() > 0) {
                // Clearing the crop after preparing the image means a resend of this message does
                // not crop it again.
                mMessage.getImageCropRange().set(0, 0, 0, 0);
            }
        }

        // When the insert by client seq fails, as for a resend, the existing row is updated
        // instead.
        boolean success = mMessageDao.safeInsertByClientSeq(mMessage);
        if (!success) {
            mMessageDao.updateByClientSeq(mMessage);
        }
        refreshScreen(mMessage);
        // The topic gets this message as its latest before the upload starts, then the topic list
        // is told to reload.
        AirTopicDao.getInstance().updateWithLatestMessage(mMessage, false, WasManager.getInstance().getCachedTopicInfo(mMessage.getGid()));
        mContext.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));

        // 1. 파일 전송 => returns mediaKey
        String mediaKey = null;
        try {
            // The upload file name is the text after the last '/'; any exception leaves mediaKey
            // null, so sending is skipped and the seq becomes -1.
            mediaKey = MediaDao.uploadToMypeopleFarm(AirPreferenceManager.getInstance().getCookie(),
                mMessage.getAttachLocalPath().substring(mMessage.getAttachLocalPath().lastIndexOf("/") + 1), "N",
                "application/octet-stream", mMessage.getAttachLocalPath(), mSlimProgressBar, mTransmitCancelChecker);
        } catch (Exception e) {
        }

        // 2. 전송 결과 확인
        Pair<List<User>, String> result = null;

        // The message is sent only after its media key is stored locally.
        if (!ValidationUtils.isEmpty(mediaKey)) {
            // 3. 파일 전송이 성공했으면 MediaKey 넣어서 메시지 전송
            AirSecretMessage.addSecretPhotoKey(mMessage, mediaKey);
            mMessageDao.updateByClientSeq(mMessage);
            try {
                // 4. sendMsg
                result = MessageDao.sendMsg(mPreferenceManager.getCookie(), mMessage.getGid() + ":" + mMessage.getClientSeq(),
                    mMessage.getContentRawData(), mMessage.getAttachMetadata(), mMessage.getAttachTypeByString(),
                    mMessage.getFilename(), mMessage.getExtraField(), false);
            } catch (AirHttpException e) {
            }
        }

        List<User> returnValue = null;
        String serverTime = null;

        // Both parts stay null when sending failed or was skipped.
        if (result != null) {
            returnValue = result.first;
        }

        if (result != null) {
            serverTime = result.second;
        }

        // *** 동기화하여 메시지 송신 처리 시작 ***
        mMessage.setSeq(checkResult(returnValue));

        // The server time replaces the local send time only when one came back.
        if (!ValidationUtils.isEmpty(serverTime)) {
            mMessage.setSendAt(serverTime);
        }

        // The failed-table change, message update and topic update below share this transaction.
        SQLiteDatabase db = mMessageDao.beginTransaction();

        // After a user cancel the failed table and notifications are left alone, but the message
        // row is still updated.
        if (!mTransmitCancelChecker.getCancelled()) {
            // 5. db update
            if (mMessage.getSeq() == RESULT_WAS_SEND_ERROR) {
                // 5.1. (실패) failed table 아이템으로 삽입
                mFailedMessageDao.insert(mMessage);
                // The failure notification is skipped while the user has this group open.
                if (!AirApplication.getInstance().isActiveGroupId(mMessage.getGid()))
                    AirNotificationManager.getInstance().setFailedNotification(mMessage);
            } else {
                // 5.2. (성공) failed table 에 있을 수 있으므로 삭제
                mFailedMessageDao.deleteFromClientSeq(mMessage.getGid(), mMessage.getClientSeq());
                // 5.3 failed 메세지 노티 제거
                AirNotificationManager.getInstance().decreaseFailedNotificationCount(mMessage);
            }
        }
        // 6. update message
        mMessageDao.updateByClientSeq(mMessage);
        AirTopicDao.getInstance().updateWithLatestMessage(mMessage, false, null);

        mMessageDao.endTransaction(db);
        mContext.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
        // *** 동기화하여 메시지 송신 처리 끝 ***

        if (mediaKey == null && mTransmitCancelChecker.getCancelled()) {
            // 4 is returned only when no media key came back and the transfer was cancelled; a
            // cancel after a finished upload still gives 0.
            return 4;
        } else {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == RESULT_DATABASE_INSERT_ERROR) {
            AirToastManager.showToastMessageCustom(R.string.error_toast_database_insert, Toast.LENGTH_LONG);
        } else if (result == 4) {
            AirToastManager.showToastMessageCustom(R.string.media_cancel_uploading, Toast.LENGTH_LONG);
        }

        // The final refresh and the finished broadcast happen for every result.
        refreshScreen(mMessage, true);
        Intent intent = new Intent();
        intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaUploadKey());
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns the server seq when the first returned user's cseq equals the message's client seq,
     * else -1; client seq 57 with a returned cseq 57 and seq 1200 gives 1200.
     */
    private long checkResult(List<User> result) {

        long errorCheck = WasSecretMediaUploadTask.RESULT_WAS_SEND_ERROR;

        if (result != null) {
            User sendingOkCheckResultUser = result.get(0);
            if (sendingOkCheckResultUser != null) {
                if (sendingOkCheckResultUser.getCseq().longValue() == mMessage.getClientSeq().longValue()) {
                    errorCheck = sendingOkCheckResultUser.getSeq();
                }
            }
        }

        return errorCheck;
    }
}
