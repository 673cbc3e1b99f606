/*
 * Settings screen for how chats look and behave, run in one of two modes chosen by the
 * INVOKE_FROM_CHAT_ACTIVITY extra: global settings, or theme settings for a single chat room whose
 * AirTopic is loaded from the "gid" extra. onCreate fixes the mode and topic, and buildItems uses
 * them to pick which rows to show. Each row's onItemClick starts another activity with a request
 * code, and onActivityResult sends each result back to this class. The background flow is the
 * longest: context menu, then either ThemeActivity or the photo picker, then cropping, then saving
 * the file. The result is stored in the topic (chat mode) or in preferences (global mode), and a
 * theme log is sent off the main thread.
 */
package net.daum.android.air.activity.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirFontManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirWallpaperSkin;
import net.daum.android.air.network.was.api.ThemeDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class TalkScreenSettingActivity extends BaseSettingsActivity {

    /**
     * Request code for ThemeActivity; it is also the base that INTENT_REQUEST_CODE_MESSAGE_POPUP
     * adds to. Its result breaks out of the switch into the shared tail of onActivityResult rather
     * than returning.
     */
    private static final int INTENT_REQUEST_CODE_START = 500;

    /**
     * Result of the CustomContextMenu that offers a theme skin or an album photo.
     */
    private static final int INTENT_REQUEST_SELECT_BACKGROUND_SKIN = 30;

    /**
     * Result of the ACTION_PICK image chooser, which feeds the crop step.
     */
    private static final int INTENT_REQUEST_CHOOSE_IMAGE_FROM_ALBUM = 41;

    /**
     * Result of ImageEditCropActivity, the last step before the wallpaper file is saved.
     */
    private static final int INTENT_REQUEST_CROP_IMAGE_FROM_ALBUM = 42;

    private static final int INTENT_REQUEST_FONT_SIZE = 501;

    private static final int INTENT_REQUEST_SCREEN_ORIENTATION = 601;

    /**
     * 500 + 102 = 602, the code the yes/no MessagePopup for applying the theme to all rooms
     * returns under.
     */
    private static final int INTENT_REQUEST_CODE_MESSAGE_POPUP = INTENT_REQUEST_CODE_START + 102;

    /**
     * Chat room being themed; set only in chat mode with a non-empty gid, and it stays null if the
     * lookup finds nothing, so every per-room path checks it for null.
     */
    private AirTopic mTopic;

    /**
     * True when opened from a chat room; it decides which rows are built, the header title, and
     * whether results go to the topic or to global preferences.
     */
    private boolean mInvokeFromChatActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Mode and topic are resolved before super.onCreate so they are already set when the base
        // class begins its setup.
        mInvokeFromChatActivity = getIntent().getBooleanExtra("INVOKE_FROM_CHAT_ACTIVITY", false);
        if (mInvokeFromChatActivity) {
            String gid = getIntent().getStringExtra("gid");
            if (!ValidationUtils.isEmpty(gid)) {
                mTopic = AirTopicDao.getInstance().selectByGid(gid);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cases that return handle their result fully; INTENT_REQUEST_CODE_START and a changed
        // orientation break out to the chat-mode tail at the end.
        switch (requestCode) {
            case INTENT_REQUEST_SELECT_BACKGROUND_SKIN:
                if (resultCode == RESULT_OK) {
                    // The id matches the ids sent in TalkroomBgSettingsItem.onItemClick: 0 opens
                    // the theme list and 1 opens the photo picker. A missing extra counts as 0.
                    int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                    if (selectedId == 0) {
                        Intent intent = new Intent(mContext, ThemeActivity.class);
                        if (mInvokeFromChatActivity) {
                            intent.putExtra("INVOKE_FROM_CHAT_ACTIVITY", true);
                            // gid and gpn are passed on so ThemeActivity gets the same room
                            // context this screen received.
                            intent.putExtra("gid", getIntent().getStringExtra("gid"));
                            intent.putExtra("gpn", getIntent().getStringExtra("gpn"));
                        }
                        startActivityForResult(intent, INTENT_REQUEST_CODE_START);
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, INTENT_REQUEST_CHOOSE_IMAGE_FROM_ALBUM);
                            AirLaunchManager.getInstance().setIgnoreKey(getIntent());
                        } catch (ActivityNotFoundException e) {
                            // Reached when no installed app handles ACTION_PICK for images.
                            AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.error_toast_no_photo_picker_apps, 0);
                        }
                    }
                }
                return;
            case INTENT_REQUEST_CHOOSE_IMAGE_FROM_ALBUM:
                // A cancelled picker or an empty result leaves the current background unchanged.
                if (data != null && data.getData() != null && resultCode == RESULT_OK) {
                    Rect rtViewRect = new Rect();
                    Window window = getWindow();
                    // The visible frame's top is the space the system bar takes above the app
                    // window; it is subtracted from the height below.
                    window.getDecorView().getWindowVisibleDisplayFrame(rtViewRect);

                    Display d = getWindowManager().getDefaultDisplay();
                    // Width and height are swapped when needed so the crop ratio is always
                    // portrait, e.g. a 1920x1080 landscape reading becomes ratioX 1080, ratioY
                    // 1920.
                    int ratioX = d.getWidth();
                    int ratioY = d.getHeight();
                    if (ratioX > ratioY) {
                        int temp = ratioX;
                        ratioX = ratioY;
                        ratioY = temp;
                    }
                    // The top inset is removed only when it lies strictly between 0 and the
                    // height, e.g. top 72 turns 1920 into 1848, giving a 1080:1848 crop that fits
                    // the chat area.
                    if (rtViewRect.top > 0 && rtViewRect.top < ratioY) {
                        ratioY -= rtViewRect.top;
                    }

                    // Copies the picked content URI into a newly generated local file so the
                    // editor works on a file path.
                    String filePath = FileUtils.convertImageContentUriToFilePath(
                            mContext, data.getData(), FileUtils.generateImageFilePath());

                    final AirMedia media = new AirMedia(filePath);
                    // The crop editor is limited to the ratioX:ratioY aspect, and its result comes
                    // back under INTENT_REQUEST_CROP_IMAGE_FROM_ALBUM.
                    ImageEditCropActivity.invokeActivity(
                            this,
                            INTENT_REQUEST_CROP_IMAGE_FROM_ALBUM,
                            media,
                            getString(net.daum.android.air.R.string.title_image_editor),
                            new float[] { ratioX, ratioY });
                }
                return;
            case INTENT_REQUEST_CROP_IMAGE_FROM_ALBUM:
                if (resultCode == RESULT_OK && data != null) {
                    // The editor returns a single AirMedia under the MEDIA_FILE_LIST key; its
                    // path, rotation and crop range are applied next.
                    AirMedia media = data.getParcelableExtra("MEDIA_FILE_LIST");
                    if (media != null) {
                        final String filePath = FileUtils.generateImageFilePath();
                        // Writes the rotated and cropped image to a fresh file path; a false
                        // result is reported to the user as an out-of-memory toast.
                        if (PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), filePath, 1024, 0.0f, 100,
                                media.getOriginFileUse(), media.getRotate(), media.getCropRange())) {
                            if (mInvokeFromChatActivity) {
                                if (mTopic != null) {
                                    // The "basic" theme name is stored along with the wallpaper
                                    // path; getSelectedItemText checks the wallpaper path first,
                                    // so the row then shows the custom label.
                                    mTopic.setThemeName("basic");
                                    mTopic.setThemeWallpaperPath(filePath);
                                    AirTopicDao.getInstance().update(mTopic);
                                }
                                // Chat mode always reopens the chat room and closes this screen,
                                // even if mTopic was null and nothing was saved.
                                TalkActivity.invokeActivity(this, getIntent().getStringExtra("gid"),
                                        getIntent().getStringExtra("gpn"));
                                finish();
                            } else {
                                mPreferenceManager.setAlbumPictureThemePath(filePath);
                                // Global mode stores the photo path and resets the skin to the
                                // first default theme, so the album picture replaces any chosen
                                // skin.
                                mPreferenceManager.setWallpaperSkin(AirWallpaperSkin.DEFAULT_THEME[0]);
                            }

                            // The log is marked global only in settings mode, and it carries a gid
                            // only when a chat-room topic exists.
                            final boolean globalTheme = (mInvokeFromChatActivity) ? false : true;
                            final String gid = (mInvokeFromChatActivity) ? ((mTopic != null) ? mTopic.getGid() : null) : null;
                            // The network log runs on a background thread and its result is
                            // ignored, so a failure there does not affect the saved wallpaper.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    ThemeDao.sendThemeLog(mPreferenceManager.getCookie(), globalTheme, "photo", gid);
                                    return null;
                                }
                            }.execute();
                            AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.theme_toast_skin_applied, 0);
                        } else {
                            AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.error_message_out_of_memory, 0);
                        }
                    }
                }
                return;
            // Falls through to the tail, which applies the chosen theme name to the room in chat
            // mode.
            case INTENT_REQUEST_CODE_START:
                break;
            case INTENT_REQUEST_FONT_SIZE:
                if (resultCode == RESULT_OK) {
                    AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.theme_toast_font_size_changed, 0);
                }
                return;

            case INTENT_REQUEST_SCREEN_ORIENTATION:
                if (resultCode == RESULT_OK && data != null) {
                    // Stored orientation values are 0 (unlocked), 1 (portrait) and 2 (landscape);
                    // any other value maps to unspecified.
                    int targetOrientation = data.getIntExtra("LOCK_SCREEN_ORIENTATION", 0);

                    int presentOrientation = mPreferenceManager.getLockedOrientation();
                    // Picking the current value returns at once, without calling setResult.
                    if (presentOrientation != targetOrientation) {
                        int deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                        if (targetOrientation == 2) {
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else if (targetOrientation == 1) {
                            deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }

                        mPreferenceManager.setLockedOrientation(targetOrientation);
                        setRequestedOrientation(deviceScreenOrientation);

                        // The main activity, if it is alive, is locked the same way so that screen
                        // matches this one straight away.
                        MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.setRequestedOrientation(deviceScreenOrientation);
                        }

                        // Reports RESULT_OK to whoever opened this settings screen so it can react
                        // to the orientation change.
                        setResult(RESULT_OK);
                    } else {
                        return;
                    }
                }
                // The tail that follows acts only in chat mode, and this row is built only in
                // global mode, so nothing further happens for it.
                break;

            // MessagePopup.BUTTON_TYPE_YES_OR_NO 에 해당하는 RequestCode는 602로 한다.
            case INTENT_REQUEST_CODE_MESSAGE_POPUP:
                if (resultCode == RESULT_OK) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Clears the theme name and wallpaper of every room that has either
                            // one set, so all rooms fall back to the global theme; rooms with
                            // neither set are not written.
                            ArrayList<AirTopic> topicList = AirTopicDao.getInstance().selectAll();
                            // All updates run between beginTransaction and endTransaction on the
                            // handle returned here.
                            SQLiteDatabase transactionDB = AirTopicDao.getInstance().beginTransaction();
                            for (AirTopic topic : topicList) {
                                if (topic != null && (!ValidationUtils.isEmpty(topic.getThemeName()) || !ValidationUtils.isEmpty(topic.getThemeWallpaperPath()))) {
                                    topic.setThemeName("");
                                    topic.setThemeWallpaperPath("");
                                    AirTopicDao.getInstance().update(topic);
                                }
                            }
                            AirTopicDao.getInstance().endTransaction(transactionDB);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // onPostExecute runs on the UI thread, so the toast appears only after
                            // the loop has finished.
                            AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.theme_toast_all_skin_changed_to_current_theme, 0);
                        }
                    }.execute();
                }
                return;
            default:
                return;
        }

        // Applies the selected theme to the chat room and returns to it
        if (resultCode == RESULT_OK && mInvokeFromChatActivity) {
            // Reads "theme_name" from ThemeActivity's result and clears the wallpaper path, since
            // a saved wallpaper would otherwise outrank the name in getSelectedItemText.
            if (mTopic != null) {
                final String themeName = data.getStringExtra("theme_name");
                final String gid = mTopic.getGid();
                mTopic.setThemeName(themeName);
                mTopic.setThemeWallpaperPath("");
                AirTopicDao.getInstance().update(mTopic);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        ThemeDao.sendThemeLog(mPreferenceManager.getCookie(), false, themeName, gid);
                        return null;
                    }
                }.execute();

            }
            // Returns to the chat room whether or not a topic was found, and closes this screen.
            TalkActivity.invokeActivity(this, getIntent().getStringExtra("gid"),
                    getIntent().getStringExtra("gpn"));
            finish();
        }
    }

    @Override
    public void initView() {
        super.initView();

        // Chat mode shows the change-theme title; global mode shows the talk-screen settings
        // title.
        setHeaderTitle((mInvokeFromChatActivity) ? net.daum.android.air.R.string.menu_change_theme : net.daum.android.air.R.string.settings_menu_talkscreen,
                1);
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        // Rows are shown in the order they are added; the background row always comes first.
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        array.add(new TalkroomBgSettingsItem());

        if (mInvokeFromChatActivity) {
            // The reset row appears only when this room has its own theme name or wallpaper, so
            // there is always something to reset.
            if (mTopic != null && (!ValidationUtils.isEmpty(mTopic.getThemeName()) || !ValidationUtils.isEmpty(mTopic.getThemeWallpaperPath()))) {
                array.add(new ResetThemeSettingsItem());
            }
        } else {
            array.add(new AdjustAllThemeSettingsItem());
            array.add(new SelectFontSizeSettingsItem());
            array.add(new StartScreenSettingsItem());
            array.add(new LockScreenOrientationSettingsItem());

            // The font-type row is added only when domestic functions are enabled or the stored
            // country code is "+62".
            if (AirLocaleManager.getInstance().isDomesticFunctionEnabled() || "+62".equals(AirPreferenceManager.getInstance().getCountryCode())) {
                array.add(new FontTypeSettingsItem());
            }

            array.add(new SendMessageByEnterSettingsItem());
        }

        return array;
    }

    /**
     * Row that opens the background chooser; it also carries the talk-screen section title.
     */
    private class TalkroomBgSettingsItem extends SettingsItem {
        public TalkroomBgSettingsItem() {
            super(getString(net.daum.android.air.R.string.settings_menu_section_talk_screen),
                    getString(net.daum.android.air.R.string.settings_menu_talkroom_bg),
                    null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // Order of precedence: room wallpaper (custom label), room theme name, global album
            // photo (custom label), global skin name. The result is an empty string when none is
            // set; e.g. a room with no theme under a global skin shows the skin name.
            String themeName = "";
            if (mTopic != null) {
                if (!ValidationUtils.isEmpty(mTopic.getThemeWallpaperPath())) {
                    themeName = getString(net.daum.android.air.R.string.custom);
                }
                if (ValidationUtils.isEmpty(themeName) && !ValidationUtils.isEmpty(mTopic.getThemeName())) {
                    themeName = mTopic.getThemeName();
                }
            }

            if (ValidationUtils.isEmpty(themeName)) {
                if (!ValidationUtils.isEmpty(mPreferenceManager.getAlbumPictureThemePath())) {
                    themeName = getString(net.daum.android.air.R.string.custom);
                }
                if (ValidationUtils.isEmpty(themeName) && !ValidationUtils.isEmpty(mPreferenceManager.getWallpaperSkin())) {
                    themeName = mPreferenceManager.getWallpaperSkin();
                }
            }

            return themeName;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent();
            intent.setClass(mContext, CustomContextMenu.class);
            intent.putExtra("context_menu_title", getString(net.daum.android.air.R.string.settings_menu_talkroom_bg));
            // Ids 0 and 1 pair with the two titles and come back as context_menu_selected_id.
            intent.putExtra("context_menu_item_id", new int[] { 0, 1 });
            intent.putExtra("context_menu_item_title", new String[] { getString(net.daum.android.air.R.string.select_background_skin), getString(net.daum.android.air.R.string.select_album_photo) });
            startActivityForResult(intent, INTENT_REQUEST_SELECT_BACKGROUND_SKIN);
        }
    }

    /**
     * Row that asks for confirmation before removing every room's own theme; a yes answer comes
     * back as RESULT_OK under code 602.
     */
    private class AdjustAllThemeSettingsItem extends SettingsItem {
        public AdjustAllThemeSettingsItem() {
            super(null, getString(net.daum.android.air.R.string.settings_menu_talkroom_bg_adjust_all), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, MessagePopup.class);
            intent.putExtra("message_popup_title", getString(net.daum.android.air.R.string.settings_menu_talkroom_bg_adjust_all));
            intent.putExtra("message_popup_message", getString(net.daum.android.air.R.string.theme_confirm_all_skin_changed));
            intent.putExtra("message_popup_buttontype", 3);
            startActivityForResult(intent, INTENT_REQUEST_CODE_MESSAGE_POPUP);
        }
    }

    private class SelectFontSizeSettingsItem extends SettingsItem {

        public SelectFontSizeSettingsItem() {
            super(null, getString(net.daum.android.air.R.string.settings_menu_font_size), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // The preference holds a font size, not an index; FontSizeMapper converts it into a
            // position in font_size_list.
            String fontSizeNames[] = getResources().getStringArray(net.daum.android.air.R.array.font_size_list);
            int sizeIndex = mPreferenceManager.getFontSize();
            return fontSizeNames[FontSizeMapper.getIndexBySize(sizeIndex)];
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, CustomListPreference.class);
            // List type 6 selects the font-size list; its result only triggers a confirmation
            // toast.
            intent.putExtra("list_preference_type", 6);
            startActivityForResult(intent, INTENT_REQUEST_FONT_SIZE);
        }
    }

    private class StartScreenSettingsItem extends SettingsItem {
        public StartScreenSettingsItem() {
            super(getString(net.daum.android.air.R.string.settings_menu_section_screen_setting),
                    getString(net.daum.android.air.R.string.settings_menu_start_screen),
                    null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // Start-screen values map to labels as 0→0, 1 and 2→1, 3→2; any other value shows the
            // first label.
            int chooseItem = 0;
            int srartScreenValue = mPreferenceManager.getStartScreen();
            switch (srartScreenValue) {
                case 0:
                    chooseItem = 0;
                    break;
                case 1:
                case 2:
                    chooseItem = 1;
                    break;
                case 3:
                    chooseItem = 2;
                    break;
            }

            String[] startScreenItemTitle = getResources().getStringArray(net.daum.android.air.R.array.start_screen);

            return startScreenItemTitle[chooseItem];
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, CustomListPreference.class);
            intent.putExtra("list_preference_type", 0);
            // Started without a request code, so onActivityResult never handles this choice.
            startActivity(intent);
        }

    }

    private class LockScreenOrientationSettingsItem extends SettingsItem {
        public LockScreenOrientationSettingsItem() {
            super(null, getString(net.daum.android.air.R.string.settings_menu_lock_screen), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // Values 0–2 map straight to screen_orientation labels; an unknown value shows the
            // first label.
            int chooseItem = 0;
            int screenOrientation = mPreferenceManager.getLockedOrientation();
            switch (screenOrientation) {
                case 0:
                    chooseItem = 0;
                    break;
                case 1:
                    chooseItem = 1;
                    break;
                case 2:
                    chooseItem = 2;
                    break;
            }

            String[] screenOrientationItemTitle = getResources().getStringArray(net.daum.android.air.R.array.screen_orientation);
            return screenOrientationItemTitle[chooseItem];
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, CustomListPreference.class);
            intent.putExtra("list_preference_type", 4);
            // The choice returns as LOCK_SCREEN_ORIENTATION under
            // INTENT_REQUEST_SCREEN_ORIENTATION.
            startActivityForResult(intent, INTENT_REQUEST_SCREEN_ORIENTATION);
        }
    }

    private class SendMessageByEnterSettingsItem extends SettingsItem {

        public SendMessageByEnterSettingsItem() {
            super(null, getString(net.daum.android.air.R.string.settings_menu_sending_by_enter_key), null);
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getSendMessageByEnter();
        }

        @Override
        public void onItemClick() {
            // Flips the stored flag, then tells the adapter to redraw so isChecked picks up the
            // new value.
            if (mPreferenceManager.getSendMessageByEnter()) {
                mPreferenceManager.setSendMessageByEnter(false);
            } else {
                mPreferenceManager.setSendMessageByEnter(true);
            }

            mSettingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Button-style row shown only in chat mode, for a room that has its own theme.
     */
    private class ResetThemeSettingsItem extends SettingsItem {
        public ResetThemeSettingsItem() {
            super(null,
                    getString(net.daum.android.air.R.string.theme_reset_skin),
                    getString(net.daum.android.air.R.string.theme_reset_skin_comment));
        }

        @Override
        public boolean isButtonLayout() {
            return true;
        }

        @Override
        public void onItemClick() {
            // Clears both theme fields so the room follows the global theme again, then reopens
            // the chat and closes this screen.
            if (mInvokeFromChatActivity) {
                if (mTopic != null) {
                    mTopic.setThemeName("");
                    mTopic.setThemeWallpaperPath("");
                    AirTopicDao.getInstance().update(mTopic);
                }

                TalkActivity.invokeActivity(mContext, getIntent().getStringExtra("gid"),
                        getIntent().getStringExtra("gpn"));

                AirToastManager.showToastMessageCustom(net.daum.android.air.R.string.theme_toast_skin_applied, 0);
                finish();
            }
        }
    }

    private class FontTypeSettingsItem extends SettingsItem {

        public FontTypeSettingsItem() {
            super(null, getString(net.daum.android.air.R.string.settings_menu_font_type), null);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // Shows the font name AirFontManager reports as current.
            return AirFontManager.getInstance().getCurrentFontName();
        }

        @Override
        public boolean isNewFlag() {
            // The "new" badge depends on a single flag stored in preferences.
            return mPreferenceManager.getFlagValue(8388608);
        }

        @Override
        public void onItemClick() {
            // Opens the font download list with no result handling here.
            startActivity(new Intent(mContext, DownloadFontListActivity.class));
        }
    }
}
