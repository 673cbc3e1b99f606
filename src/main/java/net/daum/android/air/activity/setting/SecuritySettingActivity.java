/*
 * Builds the security settings list (password lock, password change, auto-restart and, in some
 * locales, a privacy-policy link) from inner SettingsItem subclasses. Each row reads
 * mPreferenceManager from the enclosing activity, so its state is current on every adapter rebind.
 * Clicking the lock row opens LockPasswordActivity with request code 54 (set) or 55 (delete). The
 * lock preference changes only in onActivityResult, when that screen returns RESULT_OK, and
 * notifyDataSetChanged then redraws the checkbox and the dependent change-password row.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.business.AirExternalLockManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.actionstat.ActionStatManager;

public class SecuritySettingActivity extends BaseSettingsActivity {

    private static String PRIVACY_INFO_URL = null;

    static {
        PRIVACY_INFO_URL = "https://portal.example/mweb/personalInfo.do";
    }

    @Override
    protected void initView() {
        super.initView();
        setHeaderTitle(R.string.settings_menu_security, 1);
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        // Insertion order is display order, and it matters: the change-password row has a null
        // header, so it appears inside the password section opened by the row before it.
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
        
        array.add( new PasswordSupportSettingsItem());
        array.add( new PasswordChangeSettingsItem());
        array.add( new AutoReStartSettingsItem());
        
        // The privacy row is added only when the locale manager reports domestic functions
        // enabled; otherwise the list has three rows.
        if ( AirLocaleManager.getInstance().isDomesticFunctionEnabled() ) { // 개인정보 처리방침
            array.add( new PersonalInfoSettingsItem() );
        }
        
        return array;
    }

    /**
     * Checkbox row whose checked state mirrors getPasswordLocked; clicking never flips the
     * preference itself but opens LockPasswordActivity, and only its OK result (request code 54 or
     * 55) changes the flag.
     */
    private class PasswordSupportSettingsItem extends SettingsItem {
        public PasswordSupportSettingsItem() {
            super( getString(R.string.settings_menu_section_password_setting)
                 , getString(R.string.settings_menu_password_lock)
                 , getString(R.string.settings_comment_password_lock) );
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getPasswordLocked();
        }

        @Override
        public void onItemClick() {
            // Already locked means the click asks to remove the password (code 55); unlocked means
            // it asks to set one (code 54).
            if ( mPreferenceManager.getPasswordLocked() ) {
                LockPasswordActivity.invokeActivityForResult(SecuritySettingActivity.this, LockPasswordActivity.TYPE_LOCK_PASSWORD_DELETE, 55);
            } else {
                LockPasswordActivity.invokeActivityForResult(SecuritySettingActivity.this, LockPasswordActivity.TYPE_LOCK_PASSWORD_SET, 54);
            }
        }
    }

    /**
     * Checkbox row that, unlike the password row, toggles its preference directly on click with no
     * confirmation screen.
     */
    private class AutoReStartSettingsItem extends SettingsItem {
        public AutoReStartSettingsItem() {
            super(getString(R.string.settings_menu_section_system_setting)
                    , getString(R.string.settings_menu_auto_restart)
                    , getString(R.string.settings_comment_auto_restart));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getAutoRestart();
        }

        @Override
        public void onItemClick() {
            // The action counter is increased on every click, before toggling, whichever way the
            // value goes.
            ActionStatManager.getInstance().increaseActionCnt(13010);
            // Both branches refresh the adapter, because the checkbox is redrawn from isChecked,
            // which rereads the preference.
            if ( mPreferenceManager.getAutoRestart() == true ) {
                mPreferenceManager.setAutoRestart(false);
                mSettingsAdapter.notifyDataSetChanged();
            } else {
                mPreferenceManager.setAutoRestart(true);
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Row with a null header, so no section title is drawn for it. isRowEnable follows the lock
     * flag, so without a password the adapter dims it and hides its arrow.
     */
    private class PasswordChangeSettingsItem extends SettingsItem {
        public PasswordChangeSettingsItem() {
            super( null
                 , getString(R.string.settings_menu_change_password)
                 , getString(R.string.settings_comment_change_password) );
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }
        
		@Override
		public boolean isRowEnable() {
			return mPreferenceManager.getPasswordLocked();
		}

        @Override
        public void onItemClick() {
            // This repeats the isRowEnable condition, so a click does nothing while no password is
            // set.
            if ( mPreferenceManager.getPasswordLocked()) {
                // Request code -1 matches no case in onActivityResult, so finishing the change
                // screen leaves the preferences here untouched.
                LockPasswordActivity.invokeActivityForResult(SecuritySettingActivity.this, LockPasswordActivity.TYPE_LOCK_PASSWORD_CHANGE, -1);
            }
        }
    }
    
    /**
     * The same string serves as header and title; with no summary, the adapter hides the summary
     * view.
     */
    private class PersonalInfoSettingsItem extends SettingsItem {
        public PersonalInfoSettingsItem() {
            super( getString(R.string.settings_menu_privacy_info)
                 , getString(R.string.settings_menu_privacy_info)
                 , null );
        }

        @Override
        public void onItemClick() {
            // Opens the privacy page through the browser wrapper, passing the row title,
            // PRIVACY_INFO_URL and a host string.
            LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck( SecuritySettingActivity.this
                                                                        , getString(R.string.settings_menu_privacy_info)
                                                                        , PRIVACY_INFO_URL
                                                                        , "portal.example"
                                                                        , 11
                                                                        , 0 );
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Results that are not RESULT_OK fall through both cases, so cancelling the password
        // screen leaves every preference unchanged.
        switch ( requestCode ) {
            case 54:
                if ( resultCode == Activity.RESULT_OK ) {
                    mPreferenceManager.setPasswordLocked(true);
                    // Turning the lock on also flags all external lock states, and switches
                    // receive preview off.
                    AirExternalLockManager.getInstance().setAllNeedLock(true);
                    mPreferenceManager.setReceivePreview(false);
                    mSettingsAdapter.notifyDataSetChanged();
                }
                break;

            case 55:
                if ( resultCode == Activity.RESULT_OK ) {
                    // Unlocking clears the lock and the external lock flags, but does not turn
                    // receive preview back on.
                    mPreferenceManager.setPasswordLocked(false);
                    AirExternalLockManager.getInstance().setAllNeedLock(false);
                    mSettingsAdapter.notifyDataSetChanged();
                }
                break;
                
        }
    }
}
