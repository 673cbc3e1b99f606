/*
 * Shows a detail screen for one history message: onCreate reads the message and its category from
 * the launching intent, looks up the views, attaches click handlers and fills the fields, in that
 * order. The category type decides whether a thumbnail or a big icon is shown and whether a local
 * file path is used at all. That path then decides whether the contact-photo, gallery and cloud
 * buttons appear. Button actions either hand off to shared media helpers or start other screens.
 * onActivityResult finishes the contact-photo and cloud flows when those screens come back with
 * RESULT_OK.
 */
package net.daum.android.air.activity.history;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.multimedia.MediaManager;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class HistoryItemInfoActivity extends BaseActivity {
    private AirMessage mMessage;
    private HistoryCategory mCategory;
    private AirUserManager mUserManager;
    /**
     * Local attachment path; populate and the gallery action test it for emptiness before using
     * it, and it stays null for Location and Call entries.
     */
    private String mFilePath;
    
    // {{ controls
    private ImageView mIconImageField;
    private TextView mUserNameField;
    private RoundedImageView mThumbnailField;
    private TextView mSizeOrRunningTimeColon;
    private TextView mSizeOrRunningTimeField;
    private TextView mSizeOrRunningTimeLabel;
    private TextView mDateField;
    private Button mForwardButton;
    private Button mUseAsContactPhotoButton;
    private Button mSaveToGalleryButton;
    private TextView mSentOrReceivedField;
    private TextView mSentOrReceivedLabel;
    private TextView mSentOrReceivedTimeLabel;
    private Button mSaveToCloudButton;
    // }} controls
    
    public static void invokeActivity(Activity srcActivity,
            HistoryCategory category, AirMessage message) {
        // Returns quietly without starting anything when either argument is null, so callers get
        // no error and no screen.
        if (category == null || message == null)
            return;
        
        Intent intent = new Intent();
        intent.setClass(srcActivity.getApplicationContext(), HistoryItemInfoActivity.class);
        // initialize reads both extras back under these same keys, so the two sides must use
        // matching names.
        intent.putExtra("MESSAGE", message);
        intent.putExtra("HISTORY_CATEGORY", category);
        srcActivity.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionStatManager.getInstance().increaseActionCnt(17303);
        setContentView(R.layout.history_item_info_main);
        
        // The order matters: initialize fills mMessage, mCategory and every view field, and both
        // wireUpControls and populate dereference them.
        initialize();
        wireUpControls();
        populate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code, so cancelling the
        // contact picker or any other started screen changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case C.ActivityRequest.MEDIA_SAVE_TO_CONTACT: // contact picked for contact photo
                if (mMessage != null) {
                    if (!ValidationUtils.isEmpty(mMessage.getAttachLocalUri())) {
                        // Scales the attachment while keeping its aspect ratio, passing 250 as the
                        // size argument, before it is stored as a contact photo.
                        Bitmap bitmap = PhotoUtils.resizePhotoWithSameRatio(
                                getApplicationContext(), mMessage.getAttachLocalPath(),
                                250);
                        if (bitmap != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Encodes the scaled bitmap as JPEG at quality 100 into memory; the
                            // bitmap is recycled immediately afterwards, so only the byte array is
                            // used below.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            PhotoUtils.recycleBitmap(bitmap);
                            // pkKey and pn are the extras returned by the contact list screen;
                            // only a non-empty phone number and non-empty image bytes are
                            // required, while pkKey only selects a cached profile image to drop.
                            String pkKey = data.getStringExtra("pkKey");
                            String phoneNumber = data.getStringExtra("pn");
                            if (!ValidationUtils.isEmpty(phoneNumber)
                                    && !ValidationUtils.isEmpty(baos.toByteArray())) {
                                AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
                                if (user != null) {
                                    // Drops the matching user's cached profile image so that later
                                    // loads do not show the old cached picture in place of the new
                                    // contact photo.
                                    AirProfileImageLoader.getInstance().deleteCache(user, AirProfileImageLoader.FLAG_USER);
                                }
                                ContactManager.getInstance().setPhoto(phoneNumber, baos.toByteArray());
                                showMessage(R.string.label_confirm, R.string.register_contact_photo_success);
                            } else {
                                showMessage(R.string.label_confirm, R.string.register_contact_photo_fail);
                            }
                        } else {
                            showMessage(R.string.label_confirm, R.string.register_contact_photo_fail);
                        }
                    }
                }
                break;
                
           // Coming back under this code re-runs the whole cloud save click action, including its
           // login check.
           case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD: // retry saving to cloud
                performSaveToCloudButtonClickAction();
                break;
                
           case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD_PASSWORD_CHECKED: // password entered
               // Passes the password returned by the finished screen into the cloud save for this
               // message's sequence number.
               String password = data.getStringExtra("PASSWORD");
               MediaManager.saveToCloud(HistoryItemInfoActivity.this, mMessage.getSeq(), password, false);
                break;

            default:
                // do nothing
                break;
            }
        }
    }
    
    private void initialize() {
        // Both extras are expected to be present because invokeActivity always sets them, and
        // mCategory is dereferenced immediately afterwards.
        this.mMessage = getIntent().getExtras().getParcelable("MESSAGE");
        this.mCategory = getIntent().getExtras().getParcelable("HISTORY_CATEGORY");
        
        // Location and Call entries have no local file, so the path is forced to null; the
        // contact-photo, gallery and cloud buttons then stay hidden for them in populate.
        if (mCategory.getType() == HistoryCategory.Type.Location || mCategory.getType() == HistoryCategory.Type.Call) {
            mFilePath = null;
        } else {
            mFilePath = mMessage.getAttachLocalPath();
        }
        
        this.mUserManager = AirUserManager.getInstance();
        
        // Only Image entries keep the thumbnail view visible; every other type shows the
        // category's big icon in a separate view and hides the thumbnail. The thumbnail view is
        // looked up in both branches because populate sets an image on it whatever the type.
        if (mCategory.getType() == HistoryCategory.Type.Image) {
            mThumbnailField = (RoundedImageView) findViewById(R.id.thumbnailField);
        } else {
            mIconImageField = (ImageView) findViewById(R.id.iconImageField);
            mIconImageField.setImageResource(mCategory.getBigIconResourceId());
            
            mThumbnailField = (RoundedImageView) findViewById(R.id.thumbnailField);
            mThumbnailField.setVisibility(View.GONE);
        }
        
        this.mSentOrReceivedField = (TextView) findViewById(R.id.sentOrReceivedField);
        this.mUserNameField = (TextView) findViewById(R.id.userNameField);
        this.mSentOrReceivedLabel = (TextView) findViewById(R.id.sentOrReceivedLabel);
        this.mSizeOrRunningTimeLabel = (TextView) findViewById(R.id.sizeOrRunningTimeLabel);
        this.mSizeOrRunningTimeColon = (TextView) findViewById(R.id.sizeOrRunningTimeColon);
        this.mSizeOrRunningTimeField = (TextView) findViewById(R.id.sizeOrRunningTimeField);
        this.mSentOrReceivedTimeLabel = (TextView) findViewById(R.id.sentOrReceivedTimeLabel);
        this.mDateField = (TextView) findViewById(R.id.dateField);
        this.mForwardButton = (Button) findViewById(R.id.forwardButton);
        this.mUseAsContactPhotoButton = (Button) findViewById(R.id.useAsContactPhotoButton);
        this.mSaveToGalleryButton = (Button) findViewById(R.id.saveToGalleryButton);
        this.mSaveToCloudButton = (Button) findViewById(R.id.saveToCloudButton);
    }
    
    private void wireUpControls() {
        // Each listener only forwards to the matching perform…ClickAction method, so all click
        // behavior lives in those methods.
        this.mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performForwardButtonClickAction();
            }
        });
        
        this.mUseAsContactPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUseAsContactPhotoButtonClickAction();
            }
        });
        
        this.mSaveToGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSaveToGalleryButtonClickAction();
            }
        });
        
        this.mSaveToCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSaveToCloudButtonClickAction();
            }
        });
    }

    private void populate() {
        setHeaderTitle(getResources().getString(R.string.label_information_with,
                getResources().getString(mCategory.getTitleId())), 1);

        if (mCategory.getType() == HistoryCategory.Type.Image) {
            // Falls back to the category's big icon when no thumbnail can be obtained for the
            // message.
            Bitmap thumbnail = WasMediaManager.getInstance().getThumbnail(mMessage);
            if (thumbnail != null) {
                mThumbnailField.setImageBitmap(thumbnail);
            } else {
                mThumbnailField.setImageResource(mCategory.getBigIconResourceId());
            }
        } else {
            // For non-image types the thumbnail view is already hidden, but it still receives the
            // icon.
            mThumbnailField.setImageResource(mCategory.getBigIconResourceId());
        }

        // Chooses the "to" or "from" wording by the send flag; any flag other than SEND_FLAG_SENT
        // is treated as received.
        mSentOrReceivedField.setText(getString(mMessage.getSendFlag() == AirMessage.SEND_FLAG_SENT ? R.string.media_to_file_with
                : R.string.media_from_file_with, getResources().getString(mCategory.getTitleId())));

        // sender or receiver
        if (mMessage.getSendFlag() == AirMessage.SEND_FLAG_SENT) { // sent: show the receiver
            mSentOrReceivedLabel.setText(R.string.receive_user);
            
            // group talk room or single talk room
            if (mMessage.isGroupMessage()) {
                String groupName = null;
                AirTopic group = AirTopicDao.getInstance().selectByGid(mMessage.getGid());
                if (group != null && !ValidationUtils.isEmpty(group.getGpkKey())) {
                    AirGroupManager groupManager = AirGroupManager.getInstance();
                    AirGroup tempGroup = groupManager.getGroup(group.getGpkKey());
                    if (tempGroup != null) {
                        groupName = tempGroup.getName();
                    } else {
                        groupName = AirGroupManager.getInstance().getGroupMembersFormatName(group.getGpkKey());
                    }
                }
                
                if (!ValidationUtils.isEmpty(groupName)) {
                    mUserNameField.setText(groupName);    
                } else {
                    mUserNameField.setText(R.string.label_group_talk);
                }
            } else {
                // For a sent one-to-one message the gid is passed as the user key, so the
                // recipient is resolved through the same lookup that is used for senders.
                mUserNameField.setText(getSingleUserName(mMessage.getGid()));
            }
        } else {
            mSentOrReceivedLabel.setText(R.string.send_user);
            // For a received message the sender's key is resolved instead, and the label switches
            // to sender.
            mUserNameField.setText(getSingleUserName(mMessage.getSenderPkKey()));
        }

        // size or running time
        if (mCategory.getType() == HistoryCategory.Type.Location) {
            mSizeOrRunningTimeLabel.setVisibility(View.GONE);
            mSizeOrRunningTimeColon.setVisibility(View.GONE);
            mSizeOrRunningTimeField.setVisibility(View.GONE);
        } else {
            if (mCategory.getType() == HistoryCategory.Type.Audio) {
                // Audio shows a play time instead of a size. The file is opened, going through
                // FileUtils.unlockFile first when isMediaProtectionNeeded is true for this gid,
                // and handed to MediaPlayer by file descriptor so that prepare can report the
                // duration.
                MediaPlayer player = null;
                FileInputStream fis = null;
                try {
                    player = new MediaPlayer();
                    if (ValidationUtils.isMediaProtectionNeeded(mMessage.getGid())) {
                        File tempFile = FileUtils.unlockFile(new File(mFilePath));
                        fis = new FileInputStream(tempFile);
                    } else {
                        fis = new FileInputStream(mFilePath);
                    }
                    player.setDataSource(fis.getFD());
                    player.prepare();
                    mSizeOrRunningTimeField.setText(DateTimeUtils.convertToPlayTime(player.getDuration()));
                } catch (Exception e) {
                    if (ValidationUtils.isEmpty(mFilePath)) {
                        mSizeOrRunningTimeField.setText(R.string.media_unknown_incomplete_file);
                    } else {
                        mSizeOrRunningTimeField.setText(R.string.media_unknown_file);
                    }
                } finally {
                    if (player != null) {
                        player.release();
                    }
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                mSizeOrRunningTimeLabel.setText(R.string.media_play_time);
            } else {
                try {
                    // Size is the file length formatted for display. A missing file gives a length
                    // of 0 rather than an exception, so in practice only a null path reaches the
                    // catch.
                    File file = new File(mFilePath);
                    mSizeOrRunningTimeField.setText(FileUtils.getFileSizeForDisplay(file.length()));
                } catch (Exception e) {
                    if (ValidationUtils.isEmpty(mFilePath)) {
                        mSizeOrRunningTimeField.setText(R.string.media_unknown_incomplete_file);
                    } else {
                        mSizeOrRunningTimeField.setText(R.string.media_unknown_file);
                    }
                }
                mSizeOrRunningTimeLabel.setText(R.string.media_size);
            }
        }

        // send or receive time
        if (mMessage.getSendFlag() == AirMessage.SEND_FLAG_SENT) { // send
            mSentOrReceivedTimeLabel.setText(R.string.media_send_time);
        } else {
            mSentOrReceivedTimeLabel.setText(R.string.media_receive_time);
        }
        // The same sendAt timestamp is shown for both directions; only the label above it changes.
        mDateField.setText(DateTimeUtils.convertToTimeWithYear(mMessage.getSendAt()));

        // forward button
        if (mCategory.needForwardButton()) {
            mForwardButton.setVisibility(View.VISIBLE);
        } else {
            mForwardButton.setVisibility(View.GONE);
        }

        // use as contact photo button
        if (!ValidationUtils.isEmpty(mFilePath) && mCategory.needUseAsContactPhotoButton()) {
            mUseAsContactPhotoButton.setVisibility(View.VISIBLE);
        } else {
            mUseAsContactPhotoButton.setVisibility(View.GONE);
        }

        // save to gallery button
        if (!ValidationUtils.isEmpty(mFilePath) && mCategory.needSaveToGalleryButton()) {
            mSaveToGalleryButton.setVisibility(View.VISIBLE);
        } else {
            mSaveToGalleryButton.setVisibility(View.GONE);
        }

        // save to cloud button
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled() &&
                !ValidationUtils.isEmpty(mFilePath) && mCategory.needSaveToCloudButton()) {
            mSaveToCloudButton.setVisibility(View.VISIBLE);
        } else {
            mSaveToCloudButton.setVisibility(View.GONE);
        }

        // server media deleted message
        if (mMessage.isServerMediaDeletedMessage()) {
            mForwardButton.setVisibility(View.GONE);
            mSaveToCloudButton.setVisibility(View.GONE);
            if (ValidationUtils.isEmpty(mMessage.getAttachLocalUri())) {
                mSaveToGalleryButton.setVisibility(View.GONE);
                mUseAsContactPhotoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves a display name in this order: a contact known to the user manager, then a
     * special-number entry with the same key, and finally the unknown-user text.
     */
    private String getSingleUserName(String pkKey) {
        AirUser user = mUserManager.getMyPeople(pkKey);
        String name;
        if (user != null) {
            name = user.getName();
        } else {
            AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(pkKey);
            if (specialNumber != null) {
                name = specialNumber.getTitle();
            } else {
                name = getString(R.string.unknown_user);
            }
        }
        return name;
    }

    private void performForwardButtonClickAction() {
        // This check is repeated even though populate hides the button for such messages; it shows
        // an error instead of opening the recipient picker.
        if (mMessage.isServerMediaDeletedMessage()) {
            showMessage(R.string.error_title_agree, R.string.error_message_old_message_forward);
        } else {
            PickRecipientsActivity.invokeActivityToForwardMedia(this, mMessage, -1);
        }
    }
    
    private void performUseAsContactPhotoButtonClickAction() {
        // The result arrives in onActivityResult under MEDIA_SAVE_TO_CONTACT, carrying the chosen
        // contact's pkKey and pn extras.
        Intent intent = new Intent(getApplicationContext(), HistoryContactListActivity.class);
        startActivityForResult(intent, C.ActivityRequest.MEDIA_SAVE_TO_CONTACT);
    }
    
    private void performSaveToGalleryButtonClickAction() {
        // Does nothing without a path, matching the rule that hides this button when the path is
        // empty.
        if (!ValidationUtils.isEmpty(mFilePath)) {
            MediaManager.saveToGallery(HistoryItemInfoActivity.this, mFilePath, false);
        }
    }
    
    private void performSaveToCloudButtonClickAction() {
        // When showLoginPageIfNeeded reports that it showed a login page, nothing is saved now.
        // Otherwise the save starts with a null password; results that carry an entered password
        // are handled separately in onActivityResult.
        boolean tryLogin = AirAccountManager.getInstance()
                .showLoginPageIfNeeded(HistoryItemInfoActivity.this);
        if (!tryLogin) {
            MediaManager.saveToCloud(HistoryItemInfoActivity.this, mMessage.getSeq(), null, false);
        }
    }
}
