/*
 * Shows one shared-file entry from a chat room's history. Each row holds an icon for its
 * attachment kind, a file name, the sender's name, an optional download deadline, the send time
 * and a download mark. The constructor inflates the layout and caches the views, and bind fills
 * them from a message. getSmallIconResourceId maps an attachment type to a small icon and is also
 * used for the PC file sub-categories.
 */
package net.daum.android.air.activity.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;

public final class HistoryTalkRoomFileListRow extends LinearLayout {
	private Activity mParentActivity;
	
    private AirMessage mMessage;

    private ImageView mIconField;

    private TextView mFileNameField;
    private TextView mPeerNameField;
    private TextView mDownloadPeriodField;
    private TextView mDateField;
    
    private ImageView mDownloadYesField;
    private ImageView mDownloadNoField;
    
    private AirUserManager mUserManager;

    public HistoryTalkRoomFileListRow(Activity parent) {
        // Built on the application context; the activity is kept for string lookups in bind.
        super(parent.getApplicationContext());
        mParentActivity = parent;

        inflate(mParentActivity.getApplicationContext());
        initialize(mParentActivity.getApplicationContext());

        wireUpControls();
    }

    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_talkroom_file_list_row, this);
    }

    private void initialize(Context context) {
        mUserManager = AirUserManager.getInstance();

        mIconField = (ImageView) findViewById(R.id.iconField);
        mFileNameField = (TextView) findViewById(R.id.fileNameField);
        mPeerNameField = (TextView) findViewById(R.id.peerNameField);
        mDownloadPeriodField = (TextView) findViewById(R.id.downdloadPeriodField);
        mDateField = (TextView) findViewById(R.id.dateField);
        
        mDownloadYesField = (ImageView) findViewById(R.id.downloadYesField);
        mDownloadNoField = (ImageView) findViewById(R.id.downloadNoField);
    }

    /**
     * These are the icons that getSmallIconResourceId returns for the PC, video and audio
     * attachment types.
     */
    private static final int CATEGORY_ICON_PC_SMALL = R.drawable.setting_ico_history_file;
    private static final int CATEGORY_ICON_VIDEO_SMALL = R.drawable.setting_ico_history_video;
    private static final int CATEGORY_ICON_AUDIO_SMALL = R.drawable.setting_ico_history_voice;
    
    private void wireUpControls() {

    }

    public void bind(AirMessage message) {
        mMessage = message;

        // Setting Icon
        if(mMessage.getAttachType() == AirMessage.ATTACH_TYPE_PC) {
            // PC attachments are refined by their file category: the three listed values select
            // the PC, audio and video icons in that order, and any other value uses the PC icon.
            switch(message.getPcFileCategory()) {
	            case 33554432:
	            	mIconField.setImageResource(getSmallIconResourceId(AirMessage.ATTACH_TYPE_PC));
	        	break;
	        	case 67108864:
	            	mIconField.setImageResource(getSmallIconResourceId(AirMessage.ATTACH_TYPE_AUDIO));
	        	break;
	        	case 134217728:
	            	mIconField.setImageResource(getSmallIconResourceId(AirMessage.ATTACH_TYPE_VIDEO));
	        	break;
	        	default:
	        		mIconField.setImageResource(getSmallIconResourceId(AirMessage.ATTACH_TYPE_PC));
	        	break;
            }
        }
        else { 
        	// Attachments that are not PC files are mapped directly by their attachment type.
        	mIconField.setImageResource(getSmallIconResourceId(mMessage.getAttachType()));
        }

        // 1. file name 이 존재하는 경우
        // 2. 파일이 이미 받아져 있지만 file name 이 없는 경우는 실제 파일명을 가져와서 처리
        // 3. 파일이 없는 상태로써, file name 이 없는 경우
        String fileName = mMessage.getFilename();
        if (fileName != null && fileName.length() != 0) {
            mFileNameField.setText(fileName);
        } else if (mMessage.isExistLocalFile()) {
            String localPath = mMessage.getAttachLocalPath();

            if (localPath != null) {
                fileName = localPath.substring(localPath.lastIndexOf("/") + 1, localPath.length());
                mFileNameField.setText(fileName);
            }
        }else if(mMessage.getAttachType() == AirMessage.ATTACH_TYPE_AUDIO){
        	mFileNameField.setText(mParentActivity.getString(R.string.message_content_audio));
        } else if (mMessage.getAttachType() == AirMessage.ATTACH_TYPE_VIDEO) {
        	mFileNameField.setText(mParentActivity.getString(R.string.message_content_video));
        } else {
        	mFileNameField.setText("");
        }

        // The sender is looked up among the contacts; an unknown sender leaves the name empty.
        AirUser user = mUserManager.getMyPeople(mMessage.getSenderPkKey());

        if (user != null) {
            mPeerNameField.setText(user.getName());
        } else {
            mPeerNameField.setText("");
        }

        // Expires Time 세팅
        String endAt = mMessage.getMediaDownloadEndAt();

        if (!ValidationUtils.isEmpty(endAt)) {
            try {
	            // The deadline is stored in seconds and converted to milliseconds, so "1000"
	            // becomes 1,000,000, which is then shown as month.day after a tilde.
	            long epochTime = Long.parseLong(endAt) * 1000l;
	
	            String expiredDate = DateTimeUtils.convertFormattedTimeFromSystemTime("MM.dd", epochTime);
	            mDownloadPeriodField.setText("~ " + expiredDate);
	
	            mDownloadPeriodField.setVisibility(VISIBLE);
            } catch (Exception e) {
                // A deadline that fails to parse hides the field instead of failing the whole
                // bind.
                mDownloadPeriodField.setVisibility(GONE);
            }

        } else {
            mDownloadPeriodField.setVisibility(GONE);
        }

        mDateField.setText(DateTimeUtils.displayTime(getContext(), mMessage.getSendAt()));
        
        // 아이콘설정 Y/N
        if (!mMessage.isExistLocalFile()) {
        	// Files not yet on the device show the download mark; once a file is downloaded the
        	// mark is made invisible but keeps its layout space, and bind leaves the other mark
        	// gone in both cases.
        	mDownloadYesField.setVisibility(View.VISIBLE);
        	mDownloadNoField.setVisibility(View.GONE);	
        }
        else{
        	mDownloadYesField.setVisibility(View.INVISIBLE);
        	mDownloadNoField.setVisibility(View.GONE);
        }
    }

    public int getSmallIconResourceId(int attachType) {
        // Starts from the video icon, which is what any attachment type not listed below receives.
        int resId = R.drawable.setting_ico_history_video;

        switch (attachType) {
            case AirMessage.ATTACH_TYPE_VIDEO:
                resId = CATEGORY_ICON_VIDEO_SMALL;
                break;
            case AirMessage.ATTACH_TYPE_AUDIO:
                resId = CATEGORY_ICON_AUDIO_SMALL;
                break;
            case AirMessage.ATTACH_TYPE_PC:
            	resId = CATEGORY_ICON_PC_SMALL;
            	break;
            default:
                break;
        }

        return resId;
    }
}
