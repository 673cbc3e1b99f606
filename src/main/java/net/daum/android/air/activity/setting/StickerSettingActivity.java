/*
 * Runs the sticker settings screen, built from three list items: a checkbox that toggles the
 * sticker-suggestion preference, and two reset rows. Each reset row opens a MessagePopup
 * confirmation with startActivityForResult. onActivityResult uses the request code to tell the two
 * confirmations apart, and only on RESULT_OK runs the matching reset and marks this screen's
 * result as OK. As an AirStickerDownloadManager.CompleteListener, the screen also sets RESULT_OK
 * when a download manager operation reports success.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.actionstat.ActionStatManager;

public class StickerSettingActivity extends BaseSettingsActivity implements AirStickerDownloadManager.CompleteListener {

    /**
     * Both confirmation popups show the same title and message, so these codes are the only way
     * onActivityResult can tell which reset was confirmed.
     */
    private static final int REQUEST_CODE_INITIALIZE_STICKER = 0;
    private static final int REQUEST_CODE_INITIALIZE_MYSTICKER = 1;

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(R.string.settings_menu_section_sticker, 1);
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
        array.add(new UseSuggestStickerSettingsItem());
        array.add(new InitializeStickerSettingsItem());
        array.add(new InitializeMyStickerSettingsItem());
        return array;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or dismissed popup leaves stickers untouched and this screen's result
        // unchanged.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_INITIALIZE_STICKER :
                    AirStickerDownloadManager.getInstance().initilizeStickerTheme(StickerSettingActivity.this, null, null);
                    // Sets an OK result so that whoever started this screen for a result sees that
                    // a reset took place.
                    setResult(Activity.RESULT_OK);
                    break;
                case REQUEST_CODE_INITIALIZE_MYSTICKER :
                    setResult(Activity.RESULT_OK);
                    AirMyStickerManager.getInstance().initilizeMySticker(this);
                    break;

            }
        }
    }

    @Override
    public void onComplete(boolean isSuccess) {
        // A failure leaves whatever result was set before.
        if(isSuccess){
            setResult(Activity.RESULT_OK);
        }
    }

    private class UseSuggestStickerSettingsItem extends SettingsItem {
        public UseSuggestStickerSettingsItem() {
            super(getString(R.string.settings_menu_section_talk_screen),
                    getString(R.string.settings_menu_sticker_suggest),
                    getString(R.string.settings_comment_sticker_suggest));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            // Reads the preference on every call, so the checkbox reflects a toggle once the
            // adapter is refreshed.
            return  mPreferenceManager.getSuggestStickerEnable();
        }

        @Override
        public void onItemClick() {
            // Flips the stored preference and records a different action-stat code for turning it
            // off and for turning it on.
            if(mPreferenceManager.getSuggestStickerEnable()){
                ActionStatManager.getInstance().increaseActionCnt(13005);
                mPreferenceManager.setSuggestStickerEnable(false);
            }else{
                ActionStatManager.getInstance().increaseActionCnt(13004);
                mPreferenceManager.setSuggestStickerEnable(true);
            }
            // Makes the list redraw, which calls isChecked again and shows the new state.
            mSettingsAdapter.notifyDataSetChanged();
        }
    }

    private class InitializeStickerSettingsItem extends SettingsItem {
        public InitializeStickerSettingsItem(){
            super(getString(R.string.app_name), getString(R.string.menu_text_initialize_sticker));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return false;
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            // Records an action stat before asking for confirmation; the my-sticker reset row
            // records none.
            ActionStatManager.getInstance().increaseActionCnt(13024);
            Intent intent = new Intent(StickerSettingActivity.this, MessagePopup.class);
            intent.putExtra("message_popup_title", getString(R.string.button_reset));
            intent.putExtra("message_popup_message", getString(R.string.confirm_initialize_all_sticker));
            intent.putExtra("message_popup_buttontype", 2);
            // The user's answer comes back through onActivityResult under
            // REQUEST_CODE_INITIALIZE_STICKER.
            startActivityForResult(intent, REQUEST_CODE_INITIALIZE_STICKER);

        }
    }

    private class InitializeMyStickerSettingsItem extends SettingsItem {
        public InitializeMyStickerSettingsItem(){
            super(getString(R.string.mysticker), getString(R.string.menu_text_initialize_sticker));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return false;
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(StickerSettingActivity.this, MessagePopup.class);
            intent.putExtra("message_popup_title", getString(R.string.button_reset));
            intent.putExtra("message_popup_message", getString(R.string.confirm_initialize_all_sticker));
            intent.putExtra("message_popup_buttontype", 2);
            // The answer comes back under REQUEST_CODE_INITIALIZE_MYSTICKER, which triggers
            // AirMyStickerManager's reset.
            startActivityForResult(intent, REQUEST_CODE_INITIALIZE_MYSTICKER);
        }
    }
}
