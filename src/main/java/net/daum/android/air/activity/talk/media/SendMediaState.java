/*
 * Base class for the per-mode states of SendMediaActivity, which calls doAction from onCreate and
 * forwards every onActivityResult to processResult. The shared helpers here turn local files into
 * AirMessage objects. They check that each file exists and is under a size limit, then build
 * either a message of the requested media type or, when validation refuses it, a fallback message
 * of type 6. The messages go back under MESSAGE or MULTIPLE_MESSAGES on the activity's own
 * launching Intent, passed to setResult with RESULT_OK. Errors are reported through the activity's
 * showMessage dialogs.
 */
package net.daum.android.air.activity.talk.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSecretMessage;

/**
 * SendMediaActivity 상태별 처리 로직 정의 
 *
 */
public abstract class SendMediaState {
    private static final boolean TR_LOG = false;
    private final SendMediaActivity mActivity;
    private final String mGid;
    
    /**
     * Keeps the host activity, whose Intent, resources and result the helpers use, and the gid
     * that goes into every built message.
     */
    public SendMediaState(SendMediaActivity activity, String gid) {
        mActivity = activity;
        mGid = gid;
    }

    public SendMediaActivity getActivity() {
        return mActivity;
    }

    public String getGid() {
        return mGid;
    }

    /**
     * Called by SendMediaActivity.onCreate only when its static flag was set by an invoke method.
     */
    public abstract void doAction();
    /**
     * Receives every onActivityResult of the host activity, whatever the requestCode.
     */
    public abstract void processResult(int requestCode, int resultCode, Intent data);
    
    /**
     * 이미지 및 기타 선택된 파일을 전송한다.
     * 이벤트를 반환받는 Activity에서 전송프로세스를 진행할 수 있도록
     * MULTIPLE_MESSAGES를 세팅해 결과를 전달한다.
     *
     * @param gid
     * @param mediaType 미디어 유형
     * @param mediaFileList 파일 리스트
     */
    protected void sendMediaList(String gid, int mediaType, ArrayList<AirMedia> mediaFileList) {
        // Builds one message per usable file and counts skipped files, so a single error dialog is
        // shown after the loop rather than one per file.
        ArrayList<AirMessage> messageList = new ArrayList<AirMessage>();
        File mediaFile;
        int maxFileSizeCnt = 0;
        int notExistFileCnt = 0;
        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
        for (AirMedia media : mediaFileList) {
        	// Reset on each pass so that a failed File construction for this entry cannot reuse
        	// the previous entry's file.
        	mediaFile = null;
        	
            // An exception here, such as the NullPointerException File throws for a null path,
            // leaves mediaFile null and the entry counts as missing.
            try {
                mediaFile = new File(media.getFilepath());
            } catch (Exception e) {}

            AirMessage message;
            String contents = media.getContent();
            
            if (mediaFile != null && mediaFile.isFile()) {
	            // 209715200 is 200 × 1024 × 1024 bytes; because the test is >=, a file of exactly
	            // that length is already rejected.
	            if (mediaFile.length() >= 209715200L) {
	                maxFileSizeCnt++;
	                continue;
	            }
                // When the file name is refused for this media type, the message is built as type
                // 6 with the file name and a fixed string as content, and the media's own caption
                // is not used.
                if (!ValidationUtils.isEnableDefaultMedia(mediaType, media.getFilename())) {
	            	// 기본 미디어로 보낼 수 없는 경우 파일로 보낸다.
	                message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(), mGid
	                        , Uri.fromFile(mediaFile).toString(), 6, preferenceManager.getClientSequence(), media.getFilename()); 	                     	
	            	message.setContent(mActivity.getResources().getString(R.string.message_view_pc_only));
                }
                else {
                    // Otherwise the requested mediaType is kept, and the caption replaces the
                    // default content only when it is not empty.
                    message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(), mGid
                            , Uri.fromFile(mediaFile).toString(), mediaType, preferenceManager.getClientSequence()); 
                    if (!ValidationUtils.isEmpty(contents)) {
                        message.setContent(contents);
                    }
                }
                
            	// Image options are copied in both branches, so every message in MULTIPLE_MESSAGES
            	// carries original-file use, rotation and crop range.
            	message.setImageOriginFileUse(media.getOriginFileUse());
            	message.setImageRotate(media.getRotate());
            	message.setImageCropRange(media.getCropRange());

	            // add to list
	            messageList.add(message);
            } else {
                notExistFileCnt++;
            }
        }
        
        // Only one dialog is shown, and the size error wins. Example: three files, one too large
        // and one missing, give the size dialog and a list holding the one good message.
        if (maxFileSizeCnt > 0) {
            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_size_exceeded);
        } else if (notExistFileCnt > 0) {
            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_does_not_exist);
        }

        // When no message was built, no result is set here, so the caller gets RESULT_CANCELED
        // unless a result was set earlier.
        if (messageList.size() > 0) {
            // The launching Intent is reused as the result, so its extras such as SEND_MEDIA_MODE
            // and gid go back along with the messages.
            Intent intent = mActivity.getIntent();
            intent.putExtra("MULTIPLE_MESSAGES", messageList);
            mActivity.setResult(Activity.RESULT_OK, intent);
        }
    }
    
    /**
     * 이미지 및 기타 선택된 파일을 전송한다.
     * 이벤트를 반환받는 Activity에서 전송프로세스를 진행할 수 있도록
     * MESSAGE를 세팅해 결과를 전달한다.
     *
     * @param gid
     * @param mediaType 미디어 유형
     * @param filePath 파일 경로
     * @param contents 내용	 
     */
    protected void sendMedia(String gid, int mediaType, String filePath, String contents) {
    	// Single-file variant with the same existence and size checks, but each failure shows its
    	// dialog at once and leaves without setting a result.
    	File mediaFile = null;
    	
        try {
            mediaFile = new File(filePath);
        } catch (Exception e) {
        }

        if (mediaFile != null && mediaFile.isFile()) {
	        if (mediaFile.length() >= 209715200L) {
	            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_size_exceeded);
	            return;
	        }
	        
	        AirMessage message;
	        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            // The check runs on the full path here, while sendMediaList checks only the file name.
            // The name given to the message is the text after the last '/', so "/dir/a.mp4" gives
            // "a.mp4".
            if (!ValidationUtils.isEnableDefaultMedia(mediaType, filePath)) {
            	// 기본 미디어로 보낼 수 없는 경우 파일로 보낸다.
                message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(), mGid, 
                        Uri.fromFile(mediaFile).toString(), 6, preferenceManager.getClientSequence(),
                        filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length())); 	                     	
            	message.setContent(mActivity.getResources().getString(R.string.message_view_pc_only));
            }
            else {
                message = AirMessage.buildMediaMessageForSend(preferenceManager.getPkKey(), mGid, 
                        Uri.fromFile(mediaFile).toString(), mediaType, preferenceManager.getClientSequence(),
                        filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length())); 
                if (!ValidationUtils.isEmpty(contents)) {
                    message.setContent(contents);
                }
            }
            
            // Rotation is set to -1 for every single-file message, whatever its type.
            message.setImageRotate(-1);
        	Intent intent = mActivity.getIntent();
        	intent.putExtra("MESSAGE", message);
        	mActivity.setResult(Activity.RESULT_OK, intent);
        } else {
            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_does_not_exist);
        }
    }
    
    
    /**
     * 비밀글 기능
     */
    protected void sendSecretMediaList(String gid, int mediaType, ArrayList<AirMedia> mediaFileList, int showTime) {
        // Like sendMediaList, but each file becomes a secret message whose attach metadata is
        // built from showTime, whatever the mediaType, and there is no type-6 fallback.
        ArrayList<AirMessage> messageList = new ArrayList<AirMessage>();
        File mediaFile;
        int maxFileSizeCnt = 0;
        int notExistFileCnt = 0;
        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
        for (AirMedia media : mediaFileList) {
            mediaFile = null;
            
            try {
                mediaFile = new File(media.getFilepath());
            } catch (Exception e) {}

            AirMessage message;
            String contents = media.getContent();

            if (mediaFile != null && mediaFile.isFile()) {
                // Same 209715200-byte limit as the other helpers, counted so that one dialog can
                // be shown after the loop.
                if (mediaFile.length() >= 209715200L) {
                    maxFileSizeCnt++;
                    continue;
                }
               
                // 비밀글 기능: attach_metadata 를 이미지 여부 구분없이 모두 세팅한다.
                message = AirMessage.buildSecretMessageForSend(preferenceManager.getPkKey(), mGid
                		, Uri.fromFile(mediaFile).toString()
                		, AirSecretMessage.buildImageAttachMetaData(showTime, null)
                		, preferenceManager.getClientSequence(), null);
                if (!ValidationUtils.isEmpty(contents)) {
                    message.setContent(contents);
                }

                // Only rotation and crop range are copied here; original-file use is not set on
                // secret messages.
                message.setImageRotate(media.getRotate());
                message.setImageCropRange(media.getCropRange());

                // add to list
                messageList.add(message);
            } else {
                notExistFileCnt++;
            }
        }
        
        // Same precedence as sendMediaList: size error first, missing file second, and a result
        // only when at least one message was built.
        if (maxFileSizeCnt > 0) {
            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_size_exceeded);
        } else if (notExistFileCnt > 0) {
            mActivity.showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_does_not_exist);
        }

        if (messageList.size() > 0) {
            Intent intent = mActivity.getIntent();
            intent.putExtra("MULTIPLE_MESSAGES", messageList);
            mActivity.setResult(Activity.RESULT_OK, intent);
        }
    }
}
