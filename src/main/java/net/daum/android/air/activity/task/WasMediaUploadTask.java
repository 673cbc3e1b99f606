/*
 * Sends a message with a media attachment in the background. An image is first copied, rotated or
 * cropped into a new file when needed, then the message is saved locally and the chat and topic
 * lists are refreshed. The file is uploaded to get a media key, and only with a key is the message
 * sent. The server reply decides the message seq, which drives the failed-message store and
 * notifications inside one database transaction. onPostExecute shows any toast and broadcasts that
 * the transfer finished, keyed by the message's upload key.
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
import net.daum.android.air.domain.User;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class WasMediaUploadTask extends WasMediaTask {
	private static final String FILTER = "mypeople";
	private static final String TAG = WasMediaUploadTask.class.getSimpleName();
	private static final boolean TR_LOG = false;

    private AirMessage mMessage;

	public WasMediaUploadTask(Context context) {
		super(context);
	}

    /**
     * Sentinels for the message seq; -1 is what checkResult gives when the send did not confirm
     * this message.
     */
    private static final long RESULT_WAS_SEND_ERROR = -1L;
    private static final long RESULT_DATABASE_INSERT_ERROR = -10L;

	/**
	 * The slim bar is also passed to the upload call, which can advance it.
	 */
	public void setProgressUpperBound(int progressBound) {
		mSlimProgressBar.setMax(progressBound);
	}
	
	public void incrementProgressBy(int diff) {
		mSlimProgressBar.incrementProgressBy(diff);
	}
	
	@Override
	protected Integer doInBackground(AirMessage... messages) {
        // Only the first message is used.
        mMessage = messages[0];

        // 1: 이미지 첨부
        if(mMessage.getAttachType().intValue() == AirMessage.ATTACH_TYPE_IMAGE) {
            String srcPath = mMessage.getAttachLocalPath();
            String destPath = srcPath;

            // && binds tighter than ||, so a new path is made when the source is outside
            // "mypeople/", or when the crop has nonzero width and height. For example,
            // "/sdcard/DCIM/a.jpg" with no crop gets a new path, and so does a cropped file
            // already under mypeople.
            if(srcPath != null && ValidationUtils.isContains(srcPath, FILTER + "/") == false || mMessage.getImageCropRange().width() != 0 && mMessage.getImageCropRange().height() != 0) {
                // mypeople 디렉토리에 있지 않거나 크롭된 경우는 새로운 파일명으로 보관한다.
                String extName = null;
                // The extension is kept only when the original file is used; for "a.png" pos is 1
                // and extName becomes "png", otherwise null goes to the path generator. A null
                // srcPath throws here, the catch swallows it, and extName stays null.
                if(mMessage.getImageOriginFileUse()) {
                    try {
                        int pos = srcPath.lastIndexOf(".");
                        if(pos != -1) {
                            extName = srcPath.substring(pos + 1);
                        }
                    } catch(Exception e) {}
                }
                destPath = FileUtils.generateImageFilePath(extName);
            }

            // The local URI is switched to destPath only when the rotate step reports true.
            if(PhotoUtils.rotateImageFileToZeroForUpload(mContext, srcPath, destPath, mMessage.getImageOriginFileUse(), mMessage.getImageRotate(), mMessage.getImageCropRange())) {
                // 파일경로가 바뀌었기 때문에 이를 파일명을 변경시켜주도록 한다.
                mMessage.setAttachLocalUri(FileUtils.convertFilePathToUri(destPath).toString());
            }
            // The rotation and the crop below are cleared because this step has applied them to
            // the file.
            mMessage.setImageRotate(-1);

            // 크롭 범위를 모두 리셋시켜주도록 한다.
            if(mMessage.getImageCropRange().width() > 0) {
                mMessage.getImageCropRange().set(0, 0, 0, 0);
            }
        }

        // 로컬에 저장 - 에러와 상관없이 일단 저장
        if(mMessageDao.safeInsertByClientSeq(mMessage) == false) {
            // uploading failed message retry, etc case
            mMessageDao.updateByClientSeq(mMessage);
        }
        // The message is shown and the topic updated before the upload, so the list shows it while
        // the transfer runs.
        refreshScreen(mMessage);
        AirTopicDao.getInstance().updateWithLatestMessage(mMessage, false, WasManager.getInstance().getCachedTopicInfo(mMessage.getGid()));
        mContext.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
		
        String mediaKey = null;
		
		try {
			// The upload name is the path after its last "/", so "/x/mypeople/123.jpg" sends
			// "123.jpg". Any exception is swallowed and leaves mediaKey null.
			mediaKey = MediaDao.uploadToMypeopleFarm(
					AirPreferenceManager.getInstance().getCookie(),
					mMessage.getAttachLocalPath().substring(mMessage.getAttachLocalPath().lastIndexOf("/") + 1),
					"N",
					"application/octet-stream",
					mMessage.getAttachLocalPath(),
					mSlimProgressBar,
					mTransmitCancelChecker
			);
		} catch (Exception e) {
		}
		
        Pair<List<User>, String> resultPair = null;
        // The key is stored as attach metadata and saved before the send. The server message id is
        // gid + ":" + clientSeq.
        if (ValidationUtils.isEmpty(mediaKey) == false) {
        	mMessage.setAttachMetadata(mediaKey);
            mMessageDao.updateByClientSeq(mMessage);

            try{
                resultPair =
                		MessageDao.sendMsg(
                		mPreferenceManager.getCookie(),
                        mMessage.getGid() + ":" + mMessage.getClientSeq(),
                        mMessage.getContentRawData(),
                        mMessage.getAttachMetadata(),
                        mMessage.getAttachTypeByString(),
                        mMessage.getFilename(),
                        mMessage.getExtraField(),
                        false
                        );
            } catch(AirHttpException e) {}
        }

        List<User> receiverArray = null;
        String sentAt = null;
        if(resultPair != null) {
            receiverArray = resultPair.first;
            sentAt = resultPair.second;
        }

        // The seq becomes the server's seq, or -1 when there was no reply or it did not match.
        mMessage.setSeq(checkResult(receiverArray));

        if(ValidationUtils.isEmpty(sentAt) == false) {
            mMessage.setSendAt(sentAt);
        }

        // 먼저 전송 성공 여부와 상관없이 messageDao를 업데트하여 로컬 정보를 갱신하고...
        boolean isCanceled = false;
        // The failed-store change, the message update and the topic update are grouped in one
        // transaction.
        SQLiteDatabase db = mMessageDao.beginTransaction();

        // When cancelled, the failed store and notifications are left alone, but the message and
        // topic are still updated below.
        isCanceled = mTransmitCancelChecker.getCancelled();
        if(isCanceled == false) {
            // A failed send is queued in the failed store, and a failure notice is raised only
            // when that chat is not active.
            if(mMessage.getSeq() == RESULT_WAS_SEND_ERROR) {
                mFailedMessageDao.insert(mMessage);
                if(AirApplication.getInstance().isActiveGroupId(mMessage.getGid()) == false) {
                    AirNotificationManager.getInstance().setFailedNotification(mMessage);
                }
            } else {
                mFailedMessageDao.deleteFromClientSeq(mMessage.getGid(), mMessage.getClientSeq());
                AirNotificationManager.getInstance().decreaseFailedNotificationCount(mMessage);
            }
        }
        mMessageDao.updateByClientSeq(mMessage);

        AirTopicDao.getInstance().updateWithLatestMessage(mMessage, false, null);

        mMessageDao.endTransaction(db);

		// The result is 4 only when no key was obtained and the flag is set; send failures still
		// return 0 and show up through seq -1.
		mContext.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));

		// 4: 취소, 0: 성공
		return mediaKey == null && mTransmitCancelChecker.getCancelled() ? 4 : 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
        // The Integer is unboxed and widened to compare with the long constant.
        if(result == RESULT_DATABASE_INSERT_ERROR) {
            AirToastManager.showToastMessageCustom(R.string.error_toast_database_insert, Toast.LENGTH_LONG);
        } else if(result == 4) {
            AirToastManager.showToastMessageCustom(R.string.media_cancel_uploading, Toast.LENGTH_LONG);
        }

        // true sets the SENT_BELL extra on this final refresh.
        refreshScreen(mMessage, true);

        Intent intent = new Intent();
        intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaUploadKey());
        mContext.sendBroadcast(intent);
	}

    /**
     * Confirms the send by matching the first receiver's cseq with this message's clientSeq. For
     * example, cseq 42 and clientSeq 42 return that receiver's seq, while a mismatch, a null
     * receiver or a null list leaves -1.
     */
    private long checkResult(List<User> receiverArray){
        long result = RESULT_WAS_SEND_ERROR;
        if(receiverArray != null){
            User r = receiverArray.get(0);
            if( r != null && r.getCseq().longValue() == mMessage.getClientSeq().longValue()){
                result = r.getSeq();
            }
        }
        return result;
    }
}
