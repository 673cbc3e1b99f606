/*
 * A popup activity that lets the user rename a group talk and change its image, then saves the
 * change to the server and to the local topic table. onCreate reads the gid and key from mBundle,
 * loads the stored topic or builds an empty one, and initView fills the name field and the image.
 * The inherited photo picker sets mLastPhotoPath, mPhotoAvailable and mPhotoDeleted. onConfirm
 * reads these in a background task that uploads any picked file, sends the new title and photo
 * key, and updates the local row. It then returns the title, thumbnail path and photo key as the
 * activity result, while mConfirmClicked blocks a second save until the first one fails.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.GetPhotoAndNamePopup;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

/**
 * 그룹톡 이름,이미지 편집 팝업
 *
 */
public class GroupTalkEditStatusPopup extends GetPhotoAndNamePopup {

	private static final String TAG = GroupTalkEditStatusPopup.class.getSimpleName();
    private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	//Extra
	//Input
    private String mGid;

    private String mGpkKey; //기본 제목을 만들기 위해 필요.
	private String mInitialTitle;

	/**
	 * Thumbnail path for the default-image case; onConfirm stores it as the local path when no
	 * picked file replaces it.
	 */
	private String mDefaultImagePath;
	/**
	 * Guards onConfirm against repeated taps; it is reset to false after an empty title or a
	 * network error so the user can retry, and stays true on success because the activity
	 * finishes.
	 */
	private boolean mConfirmClicked = false;

	private AirTopic mTopic;

    /**
     * Starts the popup for a result; the extras go under "gid" and "pkKey", the same keys onCreate
     * reads back.
     */
    public static void invokeActivity(Activity context, String gid,String gpkKey, int requestCode)
    {
        Intent intent = new Intent(context.getApplicationContext(), GroupTalkEditStatusPopup.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gid",gid);
        intent.putExtra("pkKey",gpkKey);
        context.startActivityForResult(intent, requestCode);
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_group_talk_edit);

		// Parse input extras
		mGid = mBundle.getString("gid");
        mGpkKey = mBundle.getString("pkKey");

		//타이틀
		TextView titleTv = (TextView) findViewById(R.id.title);
		titleTv.setText(R.string.setting_edit_group_topic_info);

		// 확인 버튼
		Button confirmButton = (Button) findViewById(R.id.group_confirmButton);
		confirmButton.setText(R.string.save);

        // Without a gid there is no topic to edit, so the popup closes and initView is never run.
        if (ValidationUtils.isEmpty(mGid))
        {
            finish();
        }
        else
        {
            this.mTopic = AirTopicDao.getInstance().selectByGid(mGid);
            if(this.mTopic != null) {
                if (ValidationUtils.isEmpty(mTopic.getPhotoKey())
                        && ValidationUtils.isEmpty(mTopic.getThumbnailLocalPath()))
                    this.mDefaultImagePath = mTopic.getThumbnailLocalPath();
            }
            // A topic missing from the local DB is replaced by an empty one built from the gid and
            // key, so mTopic is set before initView reads it.
            if(this.mTopic == null)
                this.mTopic = AirTopic.createEmptyTopic(mGid,mGpkKey,null,null,null,null);

            initView();
        }

	}

    @Override
    protected void initView()
    {
        super.initView();

        // 그룹톡 이름
		mInitialTitle = this.mTopic.getTitleOrDefault(mGpkKey);
        mNameEdit.setText(mInitialTitle);
        // Moves the cursor after the last character of the prefilled title.
        mNameEdit.setSelection(mNameEdit.getText().length());
        mNameEdit.setHint(getString(R.string.setting_edit_group_topic_name, 15));
        // 그룹톡 이미지
        initForGroupTalkInfoEdit();
    }



	//그룹톡 이미지 초기화
	private void initForGroupTalkInfoEdit()
	{
        // Three cases: a server photo key loads the photo; otherwise a local thumbnail path is
        // recorded in mDefaultImagePath and the default icon is shown; otherwise nothing here
        // changes the image view.
        if (!ValidationUtils.isEmpty(this.mTopic.getPhotoKey()))
        {
            // load image from server
			Bitmap bitmap = AirProfileImageLoader.getInstance().loadPhoto(this.mTopic,  AirProfileImageLoader.FLAG_GROUP_TOPIC, new AirProfileImageLoader.ImageLoadedListener() {

                @Override
                public boolean isVisible(String key) {
                    return true;
                }

                @Override
                public void imageLoaded(String key, Bitmap bitmap)
                {
                    if (bitmap != null) {
                        mPhotoAvailable = true;
                        mPhotoImageView.setImageBitmap(bitmap);
                    } else {
                        mPhotoAvailable = false;
                        mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
                    }
                }

            } );
            // A null immediate result shows the default icon and leaves mPhotoAvailable as it was,
            // and the listener may still set the real photo later.
            if(bitmap != null)
            {
                mPhotoAvailable = true;
				mPhotoImageView.setImageBitmap(bitmap);
            }
            else
            {
				mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
            }
        }
        else if (!ValidationUtils.isEmpty(this.mTopic.getThumbnailLocalPath()))
        {
            this.mDefaultImagePath = mTopic.getThumbnailLocalPath();

			mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
            mPhotoAvailable = false;
        }
	}



	@Override
	protected void onPhotoDeleted() {
		if (ValidationUtils.isEmpty(this.mDefaultImagePath))
			mDefaultImagePath = null;

		// Showing the default icon and clearing mPhotoAvailable sends onConfirm down its
		// default-image branch.
		mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
		mPhotoAvailable = false;
	}

	/**
	 * Drops the cached group-topic image before the inherited cancel handling runs.
	 */
	@Override
	protected void onCancel() {
		//캐시 삭제
		AirProfileImageLoader.getInstance().deleteCache(this.mTopic, AirProfileImageLoader.FLAG_GROUP_TOPIC);
		super.onCancel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same cache cleanup as cancel, then falls through to the default
		// key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCancel();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onConfirm()
	{
		if (mConfirmClicked == false)
		{
			mConfirmClicked = true;
		} else {
			return;
		}


		//캐시 제거
		AirProfileImageLoader.getInstance().deleteCache(this.mTopic, AirProfileImageLoader.FLAG_GROUP_TOPIC);

		// The title is trimmed, so a title of only spaces counts as empty.
		final String newTitle = mNameEdit.getText().toString().trim();

		// An empty title shows an error and re-enables confirm without starting the save task.
		if (ValidationUtils.isEmpty(newTitle))
		{
			showMessage(R.string.error_message_talkroom_name_empty_title, R.string.error_message_talkroom_name_empty);
			mConfirmClicked = false;
		}
		else
		{
			//업로드(데이터 + 사진)
			new AsyncTask<Void, Void, Integer>()
			{
				@Override
				protected void onPreExecute()
				{
					// beginBusy shows the saving message; onPostExecute ends it with endBusy on
					// both outcomes.
					beginBusy(R.string.setting_edit_group_topic_info_saving);
				}

				@Override
				protected Integer doInBackground(Void... params)
				{
					AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
                    // With these defaults, no server key and no local path are sent unless a
                    // branch below sets them.
                    String photoUri = "";
                    String photoLocalPath = "";
                    boolean photoUpdated = false;

					// 그룹톡 이미지
					if (mPhotoAvailable) // Bitmap
					{
						// A picked file is copied to the group thumbnail path; if the copy fails,
						// photoLocalPath stays empty but photoUpdated is still true, so the server
						// is still updated.
						if (ValidationUtils.isEmpty(mLastPhotoPath) == false) //새로 선택한 파일이 있을 경우
                        {
							String photoPath = FileUtils.getGroupTalkThumbnailFilePath();
							if(FileUtils.fileCopy(mLastPhotoPath,photoPath))
                              photoLocalPath = photoPath;

                            photoUpdated = true;
                        }
						else if(mPhotoDeleted) { //기존 사진을 삭제했을 경우
                            photoLocalPath = mDefaultImagePath;
                            photoUpdated = true;
                        }
						else //새로 선택한 파일 없음, 기존사진 수정안함
                        {
                            // Photo unchanged: the existing key and path are kept, so
                            // setGroupStatus resends the same key.
                            photoUri = mTopic.getPhotoKey();
                            photoLocalPath = mTopic.getThumbnailLocalPath();
                        }
					}
					else { //default image
                        // Default image: photoUpdated is set only after a delete, and an existing
                        // key is kept otherwise, so a title-only change does not clear the server
                        // photo.
                        photoLocalPath = mDefaultImagePath;
						if(mPhotoDeleted)
							photoUpdated = true;
						else if (!ValidationUtils.isEmpty(mTopic.getPhotoKey()))
							photoUri = mTopic.getPhotoKey();
					}

					// A picked file is uploaded whatever the branches above chose. Its key then
					// replaces photoUri, and a failed upload ends the save with a network error.
					if (mLastPhotoPath != null)
					{
                            // Takes the text after the last slash, so "/a/b.jpg" gives "b.jpg";
                            // with no slash, lastIndexOf returns -1 and the whole path is used.
                            String photoName = mLastPhotoPath.substring(mLastPhotoPath.lastIndexOf("/") + 1);
                            try
                            {
                                photoUri = MediaDao.uploadToMypeopleFarm(
                                        preferenceManager.getCookie(),
                                        photoName,
                                        "Y",
                                        "application/octet-stream",
                                        mLastPhotoPath,
                                        null, null);
                            }
                            catch (Exception e)
                            {
                                return 1; // ERROR
                            }
                            if (ValidationUtils.isEmpty(photoUri))
                                return 1; // ERROR
					}

                    //서버 업로드
					if (!newTitle.equals(mInitialTitle) || photoUpdated)
					{
						try
						{
                            MessageDao.setGroupStatus(preferenceManager.getCookie(),mGid, newTitle, photoUri, /*mStatusShouldBeOpened*/ false);
						}
						catch (AirHttpException e)
						{
							return 1; // ERROR
						}

                        // The local topic changes only after the server call succeeds; an empty
                        // photoLocalPath keeps the old thumbnail path.
                        mTopic.setTitle(newTitle);
                        mTopic.setPhotoKey(photoUri);
                        if(!ValidationUtils.isEmpty(photoLocalPath))
                           mTopic.setThumbnailLocalPath(photoLocalPath);

                        AirTopicDao.getInstance().update(mTopic); //Local DB Update
					}

                    // Reached only on success; each error return above skips this call.
                    deleteTemporaryPhotoFile();
					return 0; // OK
				}

				@Override
				protected void onPostExecute(Integer messageResId)
				{
					endBusy();

					// The value is the code from doInBackground: 0 for success, 1 for a network or
					// upload error.
					if (messageResId == 0)
					{
						// The result extras are added to the intent that started this activity and
						// returned with RESULT_OK.
						final Intent data = getIntent();
                        data.putExtra("TALK_TITLE",mTopic.getTitle());
                        data.putExtra("TALK_IMAGE_LOCAL_PATH",mTopic.getThumbnailLocalPath());
                        data.putExtra("TALK_ROOM_IMAGE_URI",mTopic.getPhotoKey());

						setResult(RESULT_OK, data);
						finish();
					}
					else if (messageResId == 1)
					{
						showMessage(R.string.error_title_network, R.string.error_message_network);
						mConfirmClicked = false;
					}
				}
			}.execute();
		}
	}

}
