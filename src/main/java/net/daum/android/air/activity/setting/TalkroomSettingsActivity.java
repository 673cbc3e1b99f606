/*
 * Shows the settings screen for one open talk room, group or one-to-one, as a list of setting rows
 * under a header that shows the room's photo and title (plus its notice for groups) or the
 * partner's profile. The caller hands over a TalkActionProcessor through invokeActivity; onCreate
 * reads the room's TalkState, topic and partner from it, and the processor is cleared by onDestroy
 * once no instance is left. Each row is an inner SettingsItem built by buildItems, and most rows
 * start a popup or child screen whose answer comes back through onActivityResult by request code.
 * Several results finish this screen and hand off to the talk screen or the processor; group
 * notice changes arrive through the NewGroupNoticeListener callback while the screen is resumed.
 */
package net.daum.android.air.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.GroupEditPopup;
import net.daum.android.air.activity.friends.GroupTalkEditStatusPopup;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.talk.TalkActionProcessor;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkMemberListActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.activity.talk.TalkSharedMember;
import net.daum.android.air.activity.talk.dialogs.EmailBackupWithoutDaumIdPopup;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talk.ui.SaveAllMessageBackUpTask;
import net.daum.android.air.activity.talk.ui.SendEmailAllCheckedItemsTask;
import net.daum.android.air.activity.talk.ui.SendEmailByMailClientTask;
import net.daum.android.air.activity.talk.ui.TalkEditCommandPanel;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.task.TalkRoomNotificationTask;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirRingtoneManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.ThemeDao;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirTalkRoomSettingDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.repository.dao.AirUserDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public class TalkroomSettingsActivity extends BaseSettingsActivity implements View.OnClickListener, AirGroupNoticeDao.NewGroupNoticeListener {
    private static final boolean TR_LOG = false;
    private static final String TAG = TalkroomSettingsActivity.class.getSimpleName();
    private static final String FILTER = "mypeople";
    /**
     * Static hand-off slot: set by invokeActivity before the activity starts and read in onCreate,
     * because the processor object is not put in the Intent. All item handlers that need it check
     * it for null first.
     */
    private static TalkActionProcessor mActionProcessor;
    /**
     * Static, shared by all instances: each onCreate adds one and each onDestroy takes one, so it
     * reaches 0 only when the last instance is destroyed.
     */
    private static int mRefCount;
    private TalkState mTalkState;
    private TalkSharedMember mTalkSharedMember;
    private boolean mIsGroupTalk;
    private MessageOptimizationTask mMessageOptimizationTask;
    private AirTopic mTopic;
    private AirUser mUser;
    private ImageView mPhotoImageView;
    private TextView mTitleView;
    private TextView mNoticeBy;
    private TextView mNoticeText;
    private View mNoticeLayout;
    private View mEmptyNoticeLayout;
    private ListView mListView;
    private View mSingleHeaderView;
    private View mGroupNoticePopup;
    private WindowManager.LayoutParams mGroupNoticePopupLayoutParams;

    /**
     * Stores the processor in the static slot before calling startActivity, so the new instance's
     * onCreate finds it. If the activity is later recreated after the last instance was destroyed,
     * the slot is null and onCreate finishes at once.
     */
    public static void invokeActivity(Context context, TalkActionProcessor actionProcessor) {
        mActionProcessor = actionProcessor;
        Intent intent = new Intent(context, TalkroomSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Counted for every instance, including the one that finishes straight away below, so each
        // onDestroy has a matching increment.
        mRefCount++;

        // With no processor there is no room state to show; super.onCreate is still called because
        // the platform requires it even for an activity that finishes at once.
        if (mActionProcessor == null) {
            super.onCreate(savedInstanceState);
            finish();
        } else {
            // All state that initView, initListHeader and buildItems read (talk state, topic,
            // group flag, partner) is loaded before super.onCreate.
            mTalkState = mActionProcessor.getTalkState();
            mTalkSharedMember = mTalkState.getSharedMembers();
            mTopic = mTalkSharedMember.topicDao.selectByGid(mTalkState.getGid());
            mIsGroupTalk = mTalkState.isGroupTalk();
            if (!mIsGroupTalk) {
                // mUser stays null for a one-to-one partner who is not in the friends list;
                // getProfileName and getProfileStatus then fall back to the unknown-user label and
                // a special-number lookup.
                mUser = mTalkSharedMember.userManager.getMyPeople(mTalkState.getGid());
            }

            super.onCreate(savedInstanceState);

            ActionStatManager.getInstance().increaseActionCnt(17204); // action stat
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The notice popup is added straight to the WindowManager with this activity's window
        // token, so it has to be removed here or the window would outlive its activity.
        if (mGroupNoticePopup != null && mGroupNoticePopup.isShown()) {
            getWindowManager().removeView(mGroupNoticePopup);
        }
        // The processor is shared by every open instance; it is cleared only when the last one
        // goes away. The pre-decrement means a count that reaches 0 clears it.
        if (--mRefCount <= 0) {
            mActionProcessor = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The listener is registered only while the screen is in the foreground and dropped again
        // in onPause, so onNewGroupNotice never touches views of a paused screen.
        AirGroupNoticeDao.getInstance().registerNewMessageListener(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        AirGroupNoticeDao.getInstance().unregisterNewMessageListener(this);
    }

    @Override
    public void initView() {
        // Skipped when onCreate found no processor and is already finishing, since the talk state
        // this needs was never loaded.
        if (mActionProcessor != null) {
            setContentView(R.layout.setting_list);
            mListView = (ListView) findViewById(R.id.settingsList);
            mListView.setFooterDividersEnabled(false);
            // The header must be added before setAdapter; list positions then count the header
            // first, which the click handler below subtracts.
            initListHeader();

            mItemArray = buildItems();
            mSettingsAdapter = new SettingsAdapter(this, R.layout.setting_list_row, mItemArray);
            mListView.setAdapter(mSettingsAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                    // In a one-to-one room, position 0 is the profile header and opens the
                    // partner's info dialog; a partner not in the friends list (mUser null) does
                    // nothing. Other positions map to items by subtracting the header count: with
                    // one header, position 3 is mItemArray index 2, the background row in a
                    // one-to-one room.
                    if (!mIsGroupTalk && position == 0) {
                        if (mUser != null) {
                            UserInfoDialog.invokeActivity(mContext, mUser.getPkKey());
                        }
                    } else {
                        SettingsItem item = mItemArray.get(position - mListView.getHeaderViewsCount());
                        item.onItemClick();
                    }
                }
            });

            setHeaderTitle(R.string.setting_talkroom_menu_title, 1);
        }
    }
    
    /**
     * Builds one of two headers. The group header wires the photo/title block and both notice
     * layouts to this activity's onClick, and fills them from mTopic and the current notice. The
     * single header shows the partner's name and status.
     */
    private void initListHeader() {
        if (mIsGroupTalk) {
            View layout = getLayoutInflater().inflate(R.layout.talkroom_setting_header_for_group, null);
            View groupInfo = layout.findViewById(R.id.group_info_layout);
            mPhotoImageView = (ImageView) groupInfo.findViewById(R.id.photoField);
            mTitleView = (TextView) groupInfo.findViewById(R.id.title);
            groupInfo.setOnClickListener(this);
            // mTopic must already be loaded here; refreshGroupTopicInfo reads its title and photo
            // fields without a null check.
            refreshGroupTopicInfo(mTopic);
            
            mNoticeLayout = layout.findViewById(R.id.notice_layout);
            mEmptyNoticeLayout = layout.findViewById(R.id.notice_empty_layout);
            mEmptyNoticeLayout.setOnClickListener(this);
            mNoticeBy = (TextView) mNoticeLayout.findViewById(R.id.notice_by);
            mNoticeText = (TextView) mNoticeLayout.findViewById(R.id.notice_title);
            mNoticeLayout.findViewById(R.id.notice_edit).setOnClickListener(this);
            mNoticeLayout.setOnClickListener(this);

            layout.setClickable(true);
            mListView.addHeaderView(layout);
            refreshNotice();
        } else {
            View layout = getLayoutInflater().inflate(R.layout.talkroom_setting_header_for_single, null);
            // Saved before getProfileStatus runs below, because that method looks up the photo
            // views through mSingleHeaderView.
            mSingleHeaderView = layout;
            mListView.addHeaderView(layout);
            ((TextView) layout.findViewById(R.id.title)).setText(getProfileName());
            ((TextView) layout.findViewById(R.id.summary)).setText(getProfileStatus());
        }        
    }
    
    private String getProfileName() {        
        return mUser != null ? mUser.getName() : getResources().getString(R.string.unknown_user);
    }
    
    /**
     * Besides returning the status text (null for an unknown partner), this fills the header photo
     * as a side effect: the friend's profile photo with a multi or single frame, a special-number
     * photo, or a default thumbnail.
     */
    private String getProfileStatus() {
        if (mUser != null) {
            RoundedImageView photoField = (RoundedImageView) mSingleHeaderView.findViewById(R.id.photoField);
            RoundedImageView photoFieldBG = (RoundedImageView) mSingleHeaderView.findViewById(R.id.photoImageViewBG);
            AirProfileImageLoader.getInstance().setPhotoField(photoField, photoFieldBG, mUser, AirProfileImageLoader.FLAG_USER);

            ImageView photoFrame = (ImageView) mSingleHeaderView.findViewById(R.id.photoImageViewFrame);
            // The stacked frame marks a partner with more than one profile photo: a count of 3
            // gets the multi frame, 1 or 0 the single frame.
            if (mUser.getPhotoCount() > 1) {
                photoFrame.setBackgroundResource(R.drawable.talk_img_photo_multi);
            } else {
                photoFrame.setBackgroundResource(R.drawable.talk_img_photo);
            }

        } else {
            RoundedImageView photoField = (RoundedImageView) mSingleHeaderView.findViewById(R.id.photoField);
            RoundedImageView photoFieldBG = (RoundedImageView) mSingleHeaderView.findViewById(R.id.photoImageViewBG);
            // An unknown partner is looked up as a special number keyed by the room gid.
            AirSpecialNumber specialNumber = mTalkSharedMember.specialNumberDao.selectByPkKey(
                    mTalkState.getGid());
            if (specialNumber != null) {
                AirProfileImageLoader.getInstance().setPhotoField(photoField, photoFieldBG, specialNumber, AirProfileImageLoader.FLAG_SPECIAL_NUMBER);
            } else {
                // 특수번호에 대한 처리... 서버로부터 받아자 해야 함
                TalkRecipientsInfoQueryManager.getInstance().query(mTalkState.getGid());
                photoField.setBackgroundResource(R.drawable.theme_friendtab_default_thumbnail_icon);
            }
        }
        return mUser != null ? mUser.getStatus() : null;
    }    

    /**
     * Order matters: click positions are mapped to this list by index. A group room gets 11 rows
     * (notification, bell, members, invite, add to group, background, delete messages, backup,
     * transparent background, optimization, exit); a one-to-one room gets 7 (notification, bell,
     * background, delete messages, backup, optimization, delete room).
     */
    protected ArrayList<SettingsItem> buildItems() {
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        array.add(new PushNotiSettingsItem());
        array.add(new PushBellSettingItem());

        if (mIsGroupTalk) {
            array.add(new GroupMemeberSettingsItem());
            array.add(new InviteFriendsSettingsItem());
            array.add(new AddToGroupSettingsItem());
        }

        if (mIsGroupTalk) {
            // 그룹 톡인 경우에는 버튼이 없음
            array.add(new BackgroundSettingsItem(null));
        } else {
            // header로 처리함
            array.add(new BackgroundSettingsItem(getString(R.string.button_setting)));
        }

        array.add(new DeleteMessageSettingsItem());
        array.add(new BackupSettingsItem());
        
        if (mIsGroupTalk) {
            array.add(new TransparentBgSettingsItem());    
        }
        
        array.add(new MessageOptimizationSettingsItem());         // 메시지 최적화 설정      
        if (mIsGroupTalk) {
            array.add(new ExitSettingsItem());
        } else {
            array.add(new DeleteTopicSettingsItem());
        }

        return array;
    }

    /**
     * Shows the notice block or the empty "write a notice" block; does nothing for one-to-one
     * rooms, whose header has neither view.
     */
    private void refreshNotice() {
        if (mIsGroupTalk) {
            AirGroupNotice notice = mTalkState.getGroupNotice();
            if (notice != null) {
                String writerName;
                // Writer name precedence: own name from preferences for one's own notice, then the
                // writer's current name from the friends list, then the name saved with the
                // notice.
                if (notice.isMyNotice()) {
                    writerName = mTalkSharedMember.preferenceManager.getName();
                } else {
                    AirUser writer = mTalkState.getSharedMembers().userManager.getMyPeople(notice.getWriterPkKey());
                    if (writer != null) {
                        writerName = writer.getName();
                    } else {
                        writerName = notice.getWriterName();
                    }
                }
                mEmptyNoticeLayout.setVisibility(View.GONE);
                mNoticeLayout.setVisibility(View.VISIBLE);
                mNoticeText.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(notice.getText(), true));
                // The popup built in showGroupNoticePopup copies its text from mNoticeBy and
                // mNoticeText, so it always shows what this method last set.
                mNoticeBy.setText(notice.getWriterDateForDisplay() + " by " + writerName);
            } else {
                mEmptyNoticeLayout.setVisibility(View.VISIBLE);
                mNoticeLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Answer from GroupTalkEditStatusPopup: the topic is read again from the database,
            // other screens are told by broadcast to reload the topic list, and the header title
            // and photo are redrawn.
            case 3: {
                if (resultCode == RESULT_OK) {
                    mTopic = mTalkSharedMember.topicDao.selectByGid(mTalkState.getGid());
                    // 토픽 목록 재조회
                    Intent intent = new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW");
                    sendBroadcast(intent);
                    refreshGroupTopicInfo(mTopic);
                }
                break;
            }
            // Friends were invited from PickRecipientsActivity; this screen closes.
            case 9: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }
            // The user confirmed the alert from showTurnOnPushNotificationAlert, so room
            // notifications are now switched on.
            case 6: {
                if (resultCode == RESULT_OK) {
                    new PushNotificationTask(true).execute();
                }
                break;
            }
            case 8:
            // Confirmation from the exit alert (8) or the delete-room alert (14). finish() only
            // schedules destruction, so mActionProcessor is still set when it receives the result
            // on the next line; the null check covers a processor cleared earlier.
            case 14: {
                if (resultCode == RESULT_OK) {
                    if (mActionProcessor == null) {
                        AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error, Toast.LENGTH_SHORT);
                        finish();
                        break;
                    }
                    finish();
                    mActionProcessor.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            // Result from the member list screen started by the members row.
            case 17: {
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            }
            // Choice from the background menu built in BackgroundSettingsItem; ids 0, 1 and 2 are
            // the ids that row assigned to its menu entries.
            case 30: {
                if (resultCode == RESULT_OK) {
                    final int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                    if (selectedId == 0) { // 스킨
                        Intent intent = new Intent(mContext, ThemeActivity.class);
                        intent.putExtra("INVOKE_FROM_CHAT_ACTIVITY", true);
                        intent.putExtra("gid", mTopic.getGid());
                        intent.putExtra("gpn", mTopic.getGpkKey());
                        // The theme screen answers with request code 500, handled below.
                        startActivityForResult(intent, 500);
                    } else if (selectedId == 1) { // 앨범 사진
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            // A picker app returns the image under request code 41;
                            // ActivityNotFoundException means no app on the device handles
                            // ACTION_PICK for images.
                            startActivityForResult(intent, 41);
                            AirLaunchManager.getInstance().setIgnoreKey(this.getIntent());
                        } catch (ActivityNotFoundException e) {
                            AirToastManager.showToastMessageCustom(R.string.error_toast_no_photo_picker_apps,
                                    Toast.LENGTH_SHORT);
                        }
                    } else if (selectedId == 2) { // 노테마
                        // Resetting clears both the theme name and the wallpaper path, so
                        // BackgroundSettingsItem then falls back to the global theme settings. The
                        // talk screen is reopened so it redraws with the new background.
                        if (mTopic != null) {
                            mTopic.setThemeName("");
                            mTopic.setThemeWallpaperPath("");
                            AirTopicDao.getInstance().update(mTopic);
                        }
                        TalkActivity.invokeActivity(this, mTopic.getGid(), mTopic.getGpkKey());
                        AirToastManager.showToastMessageCustom(R.string.theme_toast_skin_applied, Toast.LENGTH_SHORT);
                        finish();
                    }
                }
                break;
            }
            // Turns the picked image into a crop request whose frame has the size of the usable
            // portrait screen.
            case 41: {
                if (data != null && data.getData() != null && resultCode == RESULT_OK) {
                    Rect r = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(r);

                    Display display = getWindowManager().getDefaultDisplay();
                    int realWidth = display.getWidth();
                    int realHeight = display.getHeight();
                    // The frame is always given in portrait orientation: a 1920x1080 display is
                    // swapped to width 1080 and height 1920.
                    if (realWidth > realHeight) {
                        int temp;
                        temp = realWidth;
                        realWidth = realHeight;
                        realHeight = temp;
                    }

                    // The top inset of the visible area is taken off the height. With a 1080x1920
                    // display and r.top of 75, the crop frame becomes 1080x1845; an r.top of 0 or
                    // one at least as tall as the screen is ignored.
                    if(r.top > 0 && r.top < realHeight)
                        realHeight = realHeight - r.top;

                    String tmpPath = FileUtils.generateImageFilePath();
                    // The content Uri is copied or resolved into a local file path first, because
                    // AirMedia is built from a path.
                    tmpPath = FileUtils.convertImageContentUriToFilePath(mContext, data.getData(), tmpPath);
                    AirMedia media = new AirMedia(tmpPath);
                    ImageEditCropActivity.invokeActivity(TalkroomSettingsActivity.this, 42, media,
                            getString(R.string.title_image_editor), new float[] {realWidth, realHeight});
                }
                break;
            }
            // The cropped image is re-encoded into a new file, using the rotation, crop range and
            // original-file flag the editor put on the AirMedia, and that file becomes this room's
            // wallpaper.
            case 42: {
                if (resultCode == RESULT_OK && data != null) {
                    AirMedia media = (AirMedia) data.getParcelableExtra("MEDIA_FILE_LIST");
                    if (media != null) {
                        String path = FileUtils.generateImageFilePath();
                        boolean success = PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), path,
                                1024, 0f, 100,
                                media.getOriginFileUse(), media.getRotate(), media.getCropRange());
                        if (success) {
                            if (mTopic != null) {
                                // A photo wallpaper is stored as theme "basic" plus the wallpaper
                                // path; BackgroundSettingsItem shows any room with a wallpaper
                                // path as "custom".
                                mTopic.setThemeName("basic");
                                mTopic.setThemeWallpaperPath(path);
                                AirTopicDao.getInstance().update(mTopic);
                            }
                            TalkActivity.invokeActivity(this, mTopic.getGid(), mTopic.getGpkKey());
                            finish();
                            final String themeName = "photo";
                            final String gid = mTopic != null ? mTopic.getGid() : null;
                            // The theme log is a network call, so it runs on a background
                            // AsyncTask; themeName and gid are copied into final locals for the
                            // anonymous class.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    ThemeDao.sendThemeLog(mPreferenceManager.getCookie(), false, themeName, gid);
                                    return null;
                                }
                            }.execute();
                            AirToastManager.showToastMessageCustom(R.string.theme_toast_skin_applied, Toast.LENGTH_SHORT);
                        } else {
                            // rotateImageFileToZero reported failure; the only message shown for
                            // it is the out-of-memory toast.
                            AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
                        }
                    }
                }
                break;
            }
            // GroupEditPopup, started by the add-to-group row, created the friends group.
            case 120: {
                if (resultCode == RESULT_OK) {
                    AirToastManager.showToastMessageCustom(R.string.talkroom_settings_add_to_group_complete, Toast.LENGTH_LONG);
                }
                break;
            }
            // Theme chosen in ThemeActivity: the theme name is saved and the wallpaper path
            // cleared, so the named theme wins over any earlier photo wallpaper.
            case 500: {
                if (resultCode == RESULT_OK) {
                    if (mTopic != null) {
                        String themeName = data.getStringExtra("theme_name");
                        String gid = mTopic.getGid();
                        mTopic.setThemeName(themeName);
                        mTopic.setThemeWallpaperPath("");
                        AirTopicDao.getInstance().update(mTopic);

                        final String themeName2 = themeName;
                        final String gid2 = gid;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                ThemeDao.sendThemeLog(mPreferenceManager.getCookie(), false, themeName2, gid2);
                                return null;
                            }
                        }.execute();
                    }
                    TalkActivity.invokeActivity(this, mTopic.getGid(), mTopic.getGpkKey());
                    finish();
                }
                break;
            }            
            // The user confirmed the optimization prompt opened by the optimization row.
            case 800: {
                if (resultCode == RESULT_OK) {
                    optimizeMessage();
                }
                break;
            }
            // Mail backup menu answer: id 1 goes straight to the size-limit notice, id 2 first
            // asks to confirm a backup with many media messages. The "flag" extra is passed on to
            // that confirmation popup.
            case 801: {
                if (resultCode == RESULT_OK && data != null) {
                    int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                    boolean flag = data.getBooleanExtra("flag", false);   // 전체 선택 여부

                    switch (selectedId) {
                        case 1:
                            // 메일로 백업 선택시
                            showMailBackupSizeLimitPopup();
                            break;
                        case 2:
                            // 대량의 미디어 포함시 백업 시 알림
                            Intent intent = new Intent(mTalkState.getTalkActivity(), MessagePopup.class);
                            intent.putExtra("message_popup_title",
                                    getResources().getString(R.string.message_backup_text_media_message_confirm_title));
                            intent.putExtra("message_popup_message",
                                    getResources().getString(R.string.message_backup_text_media_message_confirm_body));
                            intent.putExtra("message_popup_buttontype", 3);
                            intent.putExtra("flag", flag);
                            startActivityForResult(intent, 802);
                            break;
                    }
                }

                break;
            }
            // Confirmed media warning: all checked messages are mailed by a
            // SendEmailAllCheckedItemsTask.
            case 802: {
                if (resultCode == RESULT_OK) {
                    new SendEmailAllCheckedItemsTask(this, mTalkState, true, false).execute();
                }

                break;
            }
            // The popup shown when the account has no id for mail backup was accepted; the flow
            // continues with the size-limit notice and then the mail client (804).
            case 803: {
                if (resultCode == RESULT_OK) {
                    showMailBackupSizeLimitPopup();
                }
                break;
            }
            // Last step of every mail-client backup path: after the size-limit notice, the
            // messages are handed to a mail client by SendEmailByMailClientTask.
            case 804: {
                if (resultCode == RESULT_OK) {
                    new SendEmailByMailClientTask(this, mTalkState, true, false).execute();
                }
                break;
            }
            // Stores the bell chosen in CustomListPreference for this room only, then redraws the
            // row text.
            case 1100: {
                if (resultCode == RESULT_OK) {
                    String pushBell = data.getExtras().getString("pushBell");
                    AirTalkRoomSettingDao.getInstance().setPushBell(mTalkState.getGid(), pushBell);
                    mSettingsAdapter.notifyDataSetChanged();
                }
                break;
            }
            // Answer from the backup menu in BackupSettingsItem (id 0 file, id 1 mail). With no
            // data, selectedId stays -1 and neither branch runs.
            case 1512: {
                // 대화 메시지 백업 메뉴 클릭 후 선택시
                int selectedId = -1;
                if (data != null) {
                    selectedId = data.getIntExtra("context_menu_selected_id", 0);
                }

                // 파일로 백업
                if (selectedId == 0) {
                    ActionStatManager.getInstance().increaseActionCnt(12049); // action
                    // File backup writes to external storage, so it is refused with a message when
                    // the SD card cannot be used.
                    if (ValidationUtils.canUseSdcard()) {
                        new SaveAllMessageBackUpTask(this, mTalkState, true).execute();
                    } else {
                        showMessage(R.string.error_title_sdcard_is_not_mounted,
                                R.string.error_message_sdcard_is_not_mounted);
                    }
                }
                // 메일로 백업
                else if (selectedId == 1) {
                    ActionStatManager.getInstance().increaseActionCnt(12049); // action
                    // 국내 버젼일때만 메일로 백업하기 가능
                    if(AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                        // 메일 백업은 다음 아이디 존재시에만 가능
                        if (AirAccountManager.getInstance().existDaumId()) {
                            // Path summary for mail backup: domestic build with an account id
                            // mails directly; domestic without an id goes 803, then 804; other
                            // builds go straight to 804.
                            TalkEditCommandPanel.performEmailBackup(this, mTalkState, null, true, false);
                        } else {
                            Intent intent = new Intent(mContext, EmailBackupWithoutDaumIdPopup.class);
                            startActivityForResult(intent, 803);
                        }
                    } else {
                        showMailBackupSizeLimitPopup();
                    }

                }

                break;
            }
            case 308: {
                if (resultCode == RESULT_OK && data!= null) {
                    // GroupNoticeInputActivity returns the saved notice; it replaces the one in
                    // TalkState, which refreshNotice and the popup read.
                    AirGroupNotice groupNotice = (AirGroupNotice) data.getParcelableExtra("GROUP_NOTICE");
                    if (groupNotice != null) {
                        mTalkState.setGroupNotice(groupNotice);
                        AirToastManager.showToastMessageCustom(R.string.regist_group_notice_success, Toast.LENGTH_SHORT);
                        refreshNotice();
                    }
                }
                break;
            }
        }
    }

    /**
     * 메일 백업 크기 제한 안내 팝업
     */
    private void showMailBackupSizeLimitPopup() {
        // Always answered with request code 804, which then starts the mail-client backup, so this
        // popup is the shared last step before SendEmailByMailClientTask.
        Intent intent = new Intent(mContext, MessagePopup.class);
        intent.putExtra("message_popup_title",
                getResources().getString(R.string.error_title_noti));
        intent.putExtra("message_popup_message",
                getResources().getString(R.string.message_backup_size_limit_noti));
        intent.putExtra("message_popup_buttontype", 0);

        startActivityForResult(intent, 804);
    }

    /**
     * Sets the group header's title and photo. The code handles both a bitmap that loadPhoto
     * returns at once and one delivered later to imageLoaded; in every other case the default
     * group thumbnail is shown.
     */
    private void refreshGroupTopicInfo(AirTopic topic) {
        mTitleView.setText(topic.getTitleOrDefault(mTalkState.getGpkKey()));
        Bitmap photo = null;
        if (!ValidationUtils.isEmpty(topic.getPhotoKey())) {
            photo = AirProfileImageLoader.getInstance().loadPhoto(topic, AirProfileImageLoader.FLAG_GROUP_TOPIC,
                    new AirProfileImageLoader.ImageLoadedListener() {
                @Override
                public boolean isVisible(String identifier) {
                    // Reports every identifier as visible, so a loaded image is always handed to
                    // imageLoaded.
                    return true;
                }

                @Override
                public void imageLoaded(String identifier, Bitmap bitmap) {
                    // The topic is re-read when the image arrives, so mTopic picks up whatever the
                    // loader stored; a null read keeps the old object.
                    AirTopic topic = mTalkSharedMember.topicDao.selectByGid(mTalkState.getGid());
                    if (topic != null) {
                        mTopic = topic;
                    }
                    if (bitmap != null) {
                        mPhotoImageView.setImageBitmap(bitmap);
                    } else {
                        mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                                R.drawable.theme_friendtab_default_group_thumbnail_icon));
                    }
                }        
            });
        } else if (!ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
            mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                    R.drawable.theme_friendtab_default_group_thumbnail_icon));
        }
        
        // Trace: no photo key and no thumbnail path means photo stays null and this last branch
        // sets the default icon. A photo key whose bitmap is not ready yet and no thumbnail path
        // gives the default now, replaced once imageLoaded runs.
        if (photo != null) {
            mPhotoImageView.setImageBitmap(photo);
        } else if (ValidationUtils.isEmpty(topic.getThumbnailLocalPath())) {
            mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                    R.drawable.theme_friendtab_default_group_thumbnail_icon));
        }
    }

    /**
     * Starts the optimization task for this room only. The field keeps a reference to the running
     * task.
     */
    private void optimizeMessage() {
        mMessageOptimizationTask = new MessageOptimizationTask(this, mTalkState.getGid()) {
            @Override
            protected void onPostExecute(Integer result) {
                // The task can finish after the user has left, so its result is ignored when this
                // screen is already finishing.
                if (TalkroomSettingsActivity.this.isFinishing()) {
                    return;
                }

                super.onPostExecute(result);
                // Result 0 reloads the open talk screen's message list and closes settings; any
                // other result leaves this screen open.
                if (result.intValue() == 0) {
                    // 현재 톡방 화면 리프레시
                    mTalkState.getTalkActivity().getUI().reloadTalkListView(null, false);
                    TalkroomSettingsActivity.this.finish();
                }
            }
        };
        mMessageOptimizationTask.execute();
    }

    /**
     * Shows the full group notice in a panel window added over this activity. The view and its
     * layout params are built once and reused; each call copies the current header text into it
     * and adds it again.
     */
    private void showGroupNoticePopup() {
        if (mGroupNoticePopup == null) {
            FrameLayout frameLayout = new FrameLayout(TalkroomSettingsActivity.this) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Key events are forwarded to the activity, so the back key reaches
                    // onBackPressed, which removes the popup.
                    return TalkroomSettingsActivity.this.dispatchKeyEvent(event);
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    boolean handled;
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // A press outside the panel's own bounds, or an ACTION_OUTSIDE event, closes
                    // it; touches inside go to the normal FrameLayout handling.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
                        getWindowManager().removeView(mGroupNoticePopup);
                        handled = true;
                    } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        getWindowManager().removeView(mGroupNoticePopup);
                        handled = true;
                    } else {
                        handled = super.onTouchEvent(event);
                    }
                    return handled;
                }
            };
            mGroupNoticePopup = getLayoutInflater().inflate(R.layout.talk_group_notice_popup_by_setting, frameLayout);
            mGroupNoticePopup.findViewById(R.id.memo_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the notice text as a new text message to the memo through the talk
                    // screen's processor, then closes the popup.
                    mTalkState.getTalkActivity().getActionProcessor().forwardMessageToMemo(AirMessage.buildTextMessageForSend(mTalkState.getOwnerPkKey(),
                            mTalkState.getGid(), mTalkState.getGroupNotice().getText(), mTalkSharedMember.preferenceManager.getClientSequence()));
                    getWindowManager().removeView(mGroupNoticePopup);
                }
            });
            mGroupNoticePopup.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the stored notice for the room, clears it from TalkState and
                    // switches the header to the empty-notice block before closing.
                    AirGroupNoticeDao.getInstance().deleteByGid(mTalkState.getGroupNotice().getGid());
                    mTalkState.setGroupNotice(null);
                    refreshNotice();
                    getWindowManager().removeView(mGroupNoticePopup);
                }
            });
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.dimAmount = .75f;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = R.style.Animation_ScaleUpDown;
            // An application panel is tied to this activity's window token, which the decor view
            // only has once the window is attached; the popup is centred, dims what is behind it
            // to 0.75 and animates with the scale style.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            layoutParams.token = getWindow().getDecorView().getWindowToken();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.packageName = getPackageName();
            mGroupNoticePopupLayoutParams = layoutParams;
        }
        TextView noticeBy = (TextView) mGroupNoticePopup.findViewById(R.id.notice_by);
        noticeBy.setText(mNoticeBy.getText());
        TextView noticeText = (TextView) mGroupNoticePopup.findViewById(R.id.notice_title);
        noticeText.setText(mNoticeText.getText());
        // The reused TextView may still be scrolled from the last showing, so it is reset to the
        // top.
        noticeText.scrollTo(0, 0);
        noticeText.computeScroll();
        // Links in the notice are made clickable; LinkMovementMethod is needed for taps on those
        // spans to work.
        AirCustomSchemeManager.addLinkfy(noticeText);
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());
        getWindowManager().addView(mGroupNoticePopup, mGroupNoticePopupLayoutParams);
    }

    /**
     * 푸시 알림 On
     */
    private void performTurnOnPushNotificationMenuClickAction() {
        // When the global group chat notification setting is off, the user is asked first; a yes
        // comes back as request 6 and runs the same task.
        if (!mTalkSharedMember.preferenceManager.getGroupChatNoti()) {
            showTurnOnPushNotificationAlert();
        } else {
            new PushNotificationTask(true).execute();
        }
    }

    /**
     * 푸시 알림 Off
     */
    private void performTurnOffPushNotificationMenuClickAction() {
        // Switching off needs no confirmation.
        new PushNotificationTask(false).execute();
    }

    /**
     * 푸시 알림 활성화 설정 Confirm Alert Message Box
     */
    private void showTurnOnPushNotificationAlert() {
        // buttontype 3 is the same popup style the media-backup confirmation uses; a positive
        // answer returns RESULT_OK under request code 6.
        Intent intent = new Intent(this, MessagePopup.class);
        intent.putExtra("message_popup_title",
                getResources().getString(R.string.menu_turn_on_push_notification));
        intent.putExtra("message_popup_message",
                getResources().getString(R.string.alert_turn_on_push_notification));
        intent.putExtra("message_popup_buttontype", 3);
        startActivityForResult(intent, 6);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open notice popup; only a second press leaves the screen.
        if (mGroupNoticePopup != null && mGroupNoticePopup.isShown()) {
            getWindowManager().removeView(mGroupNoticePopup);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles clicks on the group header views, which initListHeader routes here: the empty notice
     * block, the notice block, the photo/title block and the edit button.
     */
    @Override
    public void onClick(View v) {
        // 공지 글쓰기 동작
        if (v == mEmptyNoticeLayout) {
            ActionStatManager.getInstance().increaseActionCnt(12029);//action
            // A new notice: only the room gid is passed; the saved notice comes back under request
            // code 308.
            startActivityForResult(new Intent(this, GroupNoticeInputActivity.class).
                    putExtra("GID", mTalkState.getGid()),
                    308);
        } else {
            // 공통 메뉴 처리
            if (v == mNoticeLayout) {
                showGroupNoticePopup();
            } else {
                switch (v.getId()) {
                    // 그룹 톡 상태 변경
                    case R.id.group_info_layout:
                        ActionStatManager.getInstance().increaseActionCnt(12028); // action
                        // Request code 3 brings the answer back to onActivityResult, which reloads
                        // the topic and redraws the header.
                        GroupTalkEditStatusPopup.invokeActivity(this, mTalkState.getGid(), mTalkState.getGpkKey(), 3);
                        break;
                    case R.id.notice_edit:
                        ActionStatManager.getInstance().increaseActionCnt(12029);//action
                        // Editing passes the current notice together with the gid; the result uses
                        // the same code 308 as a new notice.
                        startActivityForResult(new Intent(this, GroupNoticeInputActivity.class).
                                        putExtra("GROUP_NOTICE", mTalkState.getGroupNotice()).
                                        putExtra("GID", mTalkState.getGid()),
                                308);
                        break;
                }
            }
        }
    }


    /**
     * The notice DAO may call this from any thread; refreshNotice touches views, so it is posted
     * to the UI thread.
     */
    @Override
    public void onNewGroupNotice(AirGroupNotice groupNotice) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshNotice();
            }
        });
    }
    
    /**
     * 푸시 알림 설정
     *
     */
    private class PushNotificationTask extends TalkRoomNotificationTask {
        public PushNotificationTask(boolean pushable) {
            super(TalkroomSettingsActivity.this, mTalkState, mTalkSharedMember, pushable);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result.intValue() == 0) {
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checkbox row whose state is read from TalkState each time it is drawn, so after
     * PushNotificationTask it shows the new value once the adapter is notified.
     */
    private class PushNotiSettingsItem extends SettingsItem {

        public PushNotiSettingsItem() {
            super(getString(R.string.settings_menu_notification), getString(R.string.setting_talkroom_menu_notification));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mTalkState.isPushNotifiedableTalk();
        }

        @Override
        public void onItemClick() {
            if (mTalkState.isPushNotifiedableTalk()) {
                performTurnOffPushNotificationMenuClickAction();
            } else {
                performTurnOnPushNotificationMenuClickAction();
            }
        }
    }

    /**
     * 알림음 설정 설정 항목
     *
     */
    private class PushBellSettingItem extends SettingsItem {

        public PushBellSettingItem() {
            super(null, getString(R.string.settings_menu_receive_sound));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        /**
         * The row is enabled only when notifications are on globally, the global ring setting is
         * not 0 and this room is absent from the notification block list.
         */
        @Override
        public boolean isRowEnable() {
            return mPreferenceManager.getPushNorification() // 전체 설정에서 알림을 켰고
                    && mPreferenceManager.getReceiveRing() != 0 // 무음으로 비활성화 시키지 않았고
                    && AirPushNotiBlockDao.getInstance().select(mTalkState.getGid()) == null; // 이 대화방의 알림을 켬
        }

        /**
         * Shows no value while the row is disabled. Otherwise the room's own bell is named,
         * falling back to the global custom ring when the room has none.
         */
        @Override
        public String getSelectedItemText() {
            if (!isRowEnable()) {
                return null;
            }

            String pushBell = AirTalkRoomSettingDao.getInstance().getPushBell(mTalkState.getGid());
            if (ValidationUtils.isEmpty(pushBell)) {
                pushBell = mPreferenceManager.getReceiveRingCustom();
            }
            return AirRingtoneManager.getInstance().getReceiveRingName(pushBell);
        }

        @Override
        public void onItemClick() {
            if (mPreferenceManager.getPushNorification()) {
                // The sound picker is not opened during a visible VoIP call; a message explains
                // why instead.
                if(AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    showMessage(R.string.voip20_message_title,
                            R.string.voip20_message_function_disable_busy);
                } else {
                    final Intent intent = new Intent(mContext, CustomListPreference.class);
                    intent.putExtra("list_preference_type", 61);

                    String pushBell = AirTalkRoomSettingDao.getInstance().getPushBell(mTalkState.getGid());
                    // Only a room-specific bell is passed on; with none, the picker starts without
                    // a "pushBell" extra.
                    if (!ValidationUtils.isEmpty(pushBell)) {
                        intent.putExtra("pushBell", pushBell);
                    }

                    startActivityForResult(intent, 1100);
                }
            }
        }
    }

    /**
     * Opens the recipient picker for this group room in invite mode (type 4); a successful invite
     * closes settings through request code 9.
     */
    private class InviteFriendsSettingsItem extends SettingsItem {

        public InviteFriendsSettingsItem() {
            super(null, getString(R.string.menu_invite_friends));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(TalkroomSettingsActivity.this, PickRecipientsActivity.class);
            intent.putExtra("GID", mTalkState.getGid());
            intent.putExtra("GPKKEY", mTalkState.getGpkKey());
            intent.putExtra("title", getString(R.string.menu_invite_friends));
            intent.putExtra("pick_recipients_type", 4);
            startActivityForResult(intent, 9);
        }
    }

    /**
     * Members row of a group room; its title carries the member count.
     */
    private class GroupMemeberSettingsItem extends SettingsItem {

        public GroupMemeberSettingsItem() {
            super(getString(R.string.button_chat_title_group), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            // Skipped when the room is not a group or has no gpkKey, since the member list is
            // keyed by it.
            if (mTalkState.isGroupTalk() && !ValidationUtils.isEmpty(mTalkState.getGpkKey())) {
                TalkMemberListActivity.invokeActivityForResult(TalkroomSettingsActivity.this, mTalkState.getGpkKey(),
                        mTalkState.getGid(), mTalkState.isQuittedTalk(), 17);
            }
        }

        @Override
        public CharSequence getTitle() {
            // The count comes from the gpkKey each time the title is drawn, so it tracks invites
            // and departures after the adapter redraws.
            return getString(R.string.setting_talkroom_menu_show_group_members,
                    ValidationUtils.getMemberCountInGroupTalk(mTalkState.getGpkKey()));
        }
    }

    /**
     * Background row: shows the current theme name and opens the background menu, whose choice
     * returns under request code 30.
     */
    private class BackgroundSettingsItem extends SettingsItem {
        public BackgroundSettingsItem(String header) {
            super(header, getString(R.string.menu_change_theme));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        /**
         * Precedence: room wallpaper path shows "custom", then the room's theme name, then a
         * global album-picture path shows "custom", then the global wallpaper skin, else the empty
         * string. A room with only theme "ocean" shows "ocean"; a room with neither and a global
         * album path shows "custom".
         */
        @Override
        public String getSelectedItemText() {
            String themeName = "";
            if (mTopic != null) {
                if (!ValidationUtils.isEmpty(mTopic.getThemeWallpaperPath())) {
                    themeName = getString(R.string.custom);
                }

                if (ValidationUtils.isEmpty(themeName)) {
                    if (!ValidationUtils.isEmpty(mTopic.getThemeName())) {
                        themeName = mTopic.getThemeName();
                    }
                }
            }

            if (ValidationUtils.isEmpty(themeName)) {
                if (!ValidationUtils.isEmpty(mPreferenceManager.getAlbumPictureThemePath())) {
                    themeName = getString(R.string.custom);
                }

                if (ValidationUtils.isEmpty(themeName)) {
                    if (!ValidationUtils.isEmpty(mPreferenceManager.getWallpaperSkin())) {
                        themeName = mPreferenceManager.getWallpaperSkin();
                    }
                }
            }
            return themeName;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent();
            intent.setClass(mContext, CustomContextMenu.class);

            int[] ids;
            String[] titles;
            // The reset entry (id 2) and its note are offered only when the room has its own theme
            // or wallpaper; ids 0 and 1 are always there and must match the ids handled in case
            // 30.
            if (mTopic != null
                    && (!ValidationUtils.isEmpty(mTopic.getThemeName()) || !ValidationUtils.isEmpty(mTopic
                            .getThemeWallpaperPath()))) {
                ids = new int[] { 0, 1, 2 };
                titles = new String[] { getString(R.string.select_background_skin),
                        getString(R.string.select_album_photo), getString(R.string.theme_reset_skin) };
                intent.putExtra("context_menu_additional_info", getString(R.string.setting_talkroom_delete_theme_info));
            } else {
                ids = new int[] { 0, 1 };
                titles = new String[] { getString(R.string.select_background_skin),
                        getString(R.string.select_album_photo) };
            }
            intent.putExtra("context_menu_title", getString(R.string.settings_menu_talkroom_bg));
            intent.putExtra("context_menu_item_id", ids);
            intent.putExtra("context_menu_item_title", titles);
            startActivityForResult(intent, 30);
        }
    }

    /**
     * Creates a friends group from the group room's members; the row carries the section header in
     * group rooms.
     */
    private class AddToGroupSettingsItem extends SettingsItem {
        public AddToGroupSettingsItem() {
            super(getString(R.string.button_setting), getString(R.string.talkroom_settings_add_to_group_title),
                    getString(R.string.talkroom_settings_add_to_group_desc));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            AirGroup group = AirGroupManager.getInstance().getGroup(mTalkState.getGpkKey());
            // A group that already exists for this gpkKey is not made again; an error popup is
            // shown.
            if (group != null) {
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.putExtra("message_popup_title", getString(R.string.error_title_group_make));
                intent.putExtra("message_popup_message", getString(R.string.error_message_group_exist));
                intent.putExtra("message_popup_buttontype", 0);
                startActivity(intent);
            } else {
                // The owner's key is removed from the gpkKey, the first character of the rest is
                // dropped, and the remainder is split on commas into member keys; empty pieces are
                // skipped.
                String gpkKey = ValidationUtils.getGpkKeyExceptOwnerPkKey(mTalkState.getGpkKey()).substring(1);
                String[] users = gpkKey.split("\\,");
                for (String pkkey : users) {
                    if (!ValidationUtils.isEmpty(pkkey)) {
                        AirUser user = AirUserDao.getInstance().selectByPkKey(pkkey);
                        // Every member must be a stored friend; the first unknown or non-friend
                        // member stops the whole action with an error popup.
                        if (user == null || user.isNotFriend()) {
                            Intent intent = new Intent(mContext, MessagePopup.class);
                            intent.putExtra("message_popup_title", getString(R.string.error_title_group_make));
                            intent.putExtra("message_popup_message",
                                    getString(R.string.talkroom_settings_add_to_group_failed_not_friend));
                            intent.putExtra("message_popup_buttontype", 0);
                            startActivity(intent);
                            return;
                        }
                    }
                }
                String thumbnailFilePath = null;
                if (!ValidationUtils.isEmpty(mTopic.getThumbnailLocalPath())
                        && !mTopic.getThumbnailLocalPath().startsWith("assets://")) {
                    thumbnailFilePath = mTopic.getThumbnailLocalPath();
                }
                GroupEditPopup.invokeActivityForResult(TalkroomSettingsActivity.this, mTalkState.getGpkKey(),
                        thumbnailFilePath, mTopic.getTitle(), 120);
            }
        }
    }

    /**
     * Puts the talk screen into message edit mode through the processor and closes settings so
     * that mode is visible.
     */
    private class DeleteMessageSettingsItem extends SettingsItem {
        public DeleteMessageSettingsItem() {
            super(null, getString(R.string.setting_talkroom_menu_delete_message));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        /**
         * Enabled only while the talk screen's message list has at least one row.
         */
        @Override
        public boolean isRowEnable() {
            return mTalkState.getTalkActivity().getUI().getListView().getCount() > 0;
        }

        @Override
        public void onItemClick() {
            if (mActionProcessor == null) {
                AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error, Toast.LENGTH_SHORT);
                finish();
            } else {
                ActionStatManager.getInstance().increaseActionCnt(12045); // action
                mActionProcessor.performEditMenuClickAction();
                finish();
            }
        }
    }

    /**
     * Offers file or mail backup in a context menu; the choice returns under request code 1512.
     */
    private class BackupSettingsItem extends SettingsItem {
        public BackupSettingsItem() {
            super(null, getString(R.string.setting_talkroom_menu_backup));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public boolean isRowEnable() {
            return mTalkState.getTalkActivity().getUI().getListView().getCount() > 0;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent();
            intent.setClass(mContext, CustomContextMenu.class);
            String[] menuList = { getString(R.string.setting_talkroom_menu_file_backup_message),
                    getString(R.string.setting_talkroom_menu_backup_message) };
            intent.putExtra("context_menu_title", getString(R.string.setting_talkroom_menu_backup));
            intent.putExtra("context_menu_item_id", new int[]{0, 1});
            intent.putExtra("context_menu_item_title", menuList);
            startActivityForResult(intent, 1512);
        }
    }
    
    /**
     * Group-only checkbox that makes the talk screen background transparent; the value lives on
     * the topic.
     */
    private class TransparentBgSettingsItem extends SettingsItem {
        public TransparentBgSettingsItem() {
            super(null, getString(R.string.setting_talkroom_menu_transparent_bg),
                    getString(R.string.setting_talkroom_menu_transparent_bg_summary));
        }
        
        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }
        
        @Override
        public boolean isChecked() {
            return mTopic.getIsTransparentBg();
        }
        
        @Override
        public void onItemClick() {
            if (mActionProcessor == null) {
                AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error, Toast.LENGTH_SHORT);
                finish();
            } else {
                // The toggle reads the stored value. Trace: stored false on SDK 7 gives true, then
                // it is forced back to false with a toast, so the action stat for "off" is counted
                // and false is saved.
                boolean newValue = !mTopic.getIsTransparentBg();

                if (AirDeviceManager.getInstance().getSDKVersion() < 8) {
                    newValue = false;
                    AirToastManager.showToastMessageCustom(R.string.error_message_available_api_8, Toast.LENGTH_LONG);
                }

                if (newValue) {
                    ActionStatManager.getInstance().increaseActionCnt(12030); // action stat
                } else {
                    ActionStatManager.getInstance().increaseActionCnt(12031); // action stat
                }

                // The value is saved to the topic, applied to the open talk screen through the
                // processor, and the checkbox is redrawn, in that order.
                mTopic.setIsTransparentBg(newValue);
                mTalkSharedMember.topicDao.update(mTopic);

                mActionProcessor.setTransparentBackground(newValue);
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Asks for confirmation with buttontype 2; a yes returns under request code 800 and runs
     * optimizeMessage.
     */
    private class MessageOptimizationSettingsItem extends SettingsItem {
        public MessageOptimizationSettingsItem() {
            super(null, getString(R.string.settings_menu_message_optimization));
        }
        
        @Override
        public boolean isArrowEnable() {
            return true;
        }
        
        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, MessagePopup.class);
            intent.putExtra("message_popup_title", getString(R.string.setting_system_message_optimization_msgbox_title));
            intent.putExtra("message_popup_message", getString(R.string.setting_system_message_optimization_msgbox_text_for_talkroom));
            intent.putExtra("message_popup_buttontype", 2);
            startActivityForResult(intent, 800);
        }
    }

    /**
     * Group rooms end with a leave button; the processor shows the leave alert, whose answer
     * returns as request code 8.
     */
    private class ExitSettingsItem extends SettingsItem {
        public ExitSettingsItem() {
            super(null, getString(R.string.menu_exit));
        }

        @Override
        public boolean isButtonLayout() {
            return true;
        }

        @Override
        public void onItemClick() {
            if (mActionProcessor == null) {
                AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error, Toast.LENGTH_SHORT);
                finish();
            } else {
                mActionProcessor.invokeExitAlert(TalkroomSettingsActivity.this, 8);
            }
        }
    }

    /**
     * One-to-one rooms end with a delete button; the processor shows the delete alert, whose
     * answer returns as request code 14 and is passed back to it from onActivityResult.
     */
    private class DeleteTopicSettingsItem extends SettingsItem {
        public DeleteTopicSettingsItem() {
            super(null, getString(R.string.setting_talkroom_menu_delete_topic));
        }

        @Override
        public boolean isButtonLayout() {
            return true;
        }

        @Override
        public void onItemClick() {
            if (mActionProcessor == null) {
                AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error, Toast.LENGTH_SHORT);
                finish();
            } else {
                ActionStatManager.getInstance().increaseActionCnt(12027); //action
                mActionProcessor.invokeDeleteTalkroomAlert(TalkroomSettingsActivity.this,
                        14);
            }
        }
    }
}
