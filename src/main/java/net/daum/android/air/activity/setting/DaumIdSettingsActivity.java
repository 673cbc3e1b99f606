/*
 * Runs the account settings screen. A list header shows either a login button or the logged-in ID,
 * and three checkbox rows toggle cloud backup, contact auto-backup and ID search. Each toggle
 * first computes the opposite of the stored preference. It then calls the server in an AsyncTask
 * behind a busy dialog and stores the new value locally only when the server reports success.
 * Cloud backup also needs an auth cookie fetched with a password. Its RETRY_LOGIN outcome opens a
 * password popup with request code 10, and that result comes back through onActivityResult to
 * retry the same toggle.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.register.DaumIdPasswordLoginPopup;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;

public class DaumIdSettingsActivity extends BaseSettingsActivity implements View.OnClickListener {
    private View mLoginLayout;
    private View mLogoutLayout;
    private TextView mIdTextView;

    private AirAccountManager mAccountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that it is ready if the base setup calls initHeaderView,
        // because updateHeaderView reads it.
        mAccountManager = AirAccountManager.getInstance();
        super.onCreate(savedInstanceState);
    }

    public void initView() {
        super.initView();
        setHeaderTitle(R.string.daum_id, 1);
    }

    @Override
    protected void initHeaderView(ListView listView) {
        // The login and logout layouts both live in one header view; updateHeaderView shows
        // exactly one of them.
        View headerView = getLayoutInflater().inflate(R.layout.daum_id_setting_header, null);
        mLoginLayout = headerView.findViewById(R.id.daum_id_login_layout);
        mLogoutLayout = headerView.findViewById(R.id.daum_id_logout_layout);

        mLoginLayout.findViewById(R.id.loginButton).setOnClickListener(this);

        mIdTextView = (TextView) mLogoutLayout.findViewById(R.id.daumId);

        listView.addHeaderView(headerView);

        // Sets the initial visibility right away so the header matches the account state before
        // the first resume.
        updateHeaderView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login happens in another activity, so the header is refreshed each time the screen
        // returns to the front.
        updateHeaderView();
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        // The order added here is the row order shown in the list.
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        array.add(new CloudBackupSettingsItem());
        array.add(new DaumContactAutoBackupSettingsItem());
        array.add(new AllowMyIdSearchSettingsItem());
        return array;
    }

    /**
     * Only request 10 is handled, and only with RESULT_OK. The target value is recomputed from the
     * stored preference, which the failed attempt did not change, so the retry aims at the same
     * on/off value. A null data gives a null password, and the task then falls back to the stored
     * one.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // result of the Daum ID password login popup
            case 10:
                if (resultCode == RESULT_OK) {
                    String pw = null;
                    if (data != null) {
                        pw = data.getStringExtra("PASSWORD");
                    }
                    setCloudBackupTask(!mPreferenceManager.getCloudBackup(), pw);
                }
                break;
        }
    }

    /**
     * Shows the logged-in ID and hides the login button when an ID exists, and shows the reverse
     * otherwise.
     */
    private void updateHeaderView() {
        if (mAccountManager.existDaumId()) {
            mIdTextView.setText(mAccountManager.getDaumId());

            mLoginLayout.setVisibility(View.GONE);
            mLogoutLayout.setVisibility(View.VISIBLE);
        } else {
            mLoginLayout.setVisibility(View.VISIBLE);
            mLogoutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginButton:
                mAccountManager.invokeLoginPage(this);
                break;
        }
    }

    /**
     * cloudBackup is the value to set on the server. A null or empty daumComPassword makes the
     * task use the stored password.
     */
    private void setCloudBackupTask(final boolean cloudBackup, final String daumComPassword) {
        new AsyncTask<Void, Void, Boolean>() {
            // isCancel and enableCancel are shared between the back-key listener and the worker
            // thread, always under a lock on the dialog. Back can cancel only until the worker
            // clears enableCancel after the cookie request. After that the key is still consumed
            // but has no effect.
            private boolean isCancel = false;
            private boolean enableCancel = true;
            private ProgressDialog mProgressDialog;
            @Override
            protected void onPreExecute() {
                int resId = R.string.setting_cloud_backup_on_message;
                if(!cloudBackup) {
                    resId = R.string.setting_cloud_backup_off_message;
                }
                mProgressDialog = beginBusy(resId, new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Back is consumed on both key down and key up, but it cancels only on key
                        // up; other keys pass through.
                        if(keyCode == KeyEvent.KEYCODE_BACK) {
                            if(event.getAction() == KeyEvent.ACTION_UP) {
                                synchronized(mProgressDialog) {
                                    if(enableCancel) {
                                        try {
                                            mProgressDialog.cancel();
                                        } catch(Exception e) {}
                                        isCancel = true;
                                    }
                                }
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = true;
                // The country code, when present, is prefixed to the stored phone number. For
                // example, "1" and "5550100" give "15550100".
                String pn = mPreferenceManager.getPn();
                String countryCode = mPreferenceManager.getCountryCode();
                if (!ValidationUtils.isEmpty(countryCode)) {
                    pn = countryCode + pn;
                }

                String pw;
                if (!ValidationUtils.isEmpty(daumComPassword)) {
                    // 새로운 패스워드(다음 인증 사용)
                    pw = daumComPassword;
                } else {
                    // 이전 패스워드(다음 인증 미사용)
                    pw = mPreferenceManager.getDaumpw();
                }

                // No auth request is sent in this case; the task only shows the error and returns
                // false.
                if(pw != null && pw.equals("DecryptionFailed")) {
                    // 저장된 패스워드를 복호화하지 못한 상태
                    showMessage(R.string.error_title_network, R.string.error_message_cloud_backup);
                    result = false;
                } else {
                    String daumCookie = AuthDao.getDaumCookie(mPreferenceManager.getCookie(), pw, pn);

                    // From here on cancelling is disabled. If the user already cancelled, the task
                    // returns at once, and onPostExecute then ignores the result because isCancel
                    // is set.
                    synchronized(mProgressDialog) {
                        enableCancel = false;
                        if(isCancel) return result;
                    }

                    // An empty cookie and each named sentinel are error outcomes. Every one of
                    // them returns false, so the stored preference stays unchanged.
                    if(ValidationUtils.isEmpty(daumCookie)) {
                        // UNKOWN_ERROR
                        showMessage(R.string.error_title_network, R.string.error_message_cloud_backup);
                        result = false;
                    } else if (ValidationUtils.isSame(daumCookie, "NETWORK_ERROR")) {
                        // NETWORK_ERROR
                        showMessage(R.string.error_title_network, R.string.error_message_network);
                        result = false;
                    } else if(ValidationUtils.isSame(daumCookie, "RETRY_LOGIN")) {
                        // The busy dialog is closed before the password popup opens. That popup's
                        // result arrives as request 10 and retries the toggle with the new
                        // password.
                        endBusy();

                        Intent intent = new Intent(mContext.getApplicationContext(), DaumIdPasswordLoginPopup.class);
                        startActivityForResult(intent, 10);

                        AirToastManager.showThreadToastMessageCustom(R.string.setting_cloud_backup_auth_fail_message, Toast.LENGTH_SHORT);

                        result = false;
                    } else if(ValidationUtils.isSame(daumCookie, "BLOCK_LOGIN")) {
                        endBusy();

                        // BLOCK_LOGIN
                        showMessage(R.string.error_title_auth, R.string.error_message_daum_login_block);
                        result = false;
                    } else if(ValidationUtils.isSame(daumCookie,"SERVER_ERROR_MESSAGE_HANDLED")){
                        result = false;
                    } else {
                    	// This sentinel lets the request go ahead without a cookie, with null
                    	// passed to setCloudBackup.
                    	if(ValidationUtils.isSame(daumCookie, "IGNORE_DAUM_COOKIE")) {
                            daumCookie = null;
                        }

                        // A newly typed password is stored only after the cookie step has passed
                        // every error check.
                        if(!ValidationUtils.isEmpty(daumComPassword)) {
                            mPreferenceManager.setDaumpw(daumComPassword);
                        }

                        String resString;
                        if(cloudBackup) {
                            resString = UserDao.setCloudBackup(mPreferenceManager.getCookie(), daumCookie, "Y");
                        } else {
                            resString = UserDao.setCloudBackup(mPreferenceManager.getCookie(), daumCookie, "N");
                        }

                        // A reply starting with "OK" counts as success. One starting with "URL"
                        // opens a web view on the rest of the string, with the first six
                        // characters removed. A null reply or any other reply is an error.
                        if(resString != null && resString.startsWith("OK"))
                            result = true;
                        else if(resString != null && resString.startsWith("URL")) {

                            result = false;
                            WebViewActivity.invokeActivity(mContext, R.string.setting_cloud_backup, resString.substring(6), daumCookie, 0, 0);
                        } else {
                            // OK, URL 둘다 아닌 경우
                            result = false;
                            showMessage(R.string.error_title_network, R.string.error_message_cloud_backup);
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // After a cancel the dialog is already gone, and neither the preference nor the
                // list changes.
                if(isCancel) return;

                endBusy();

                if(result) {
                    // 성공
                    mPreferenceManager.setCloudBackup(cloudBackup);
                    mSettingsAdapter.notifyDataSetChanged();

                    if(cloudBackup) {
                        // 활성화 성공한 경우, 무슨 시간에 활성화 되었는지 기록을 팝업으로 보여준다.
                        Date current = new Date();
                        current.setTime(System.currentTimeMillis());
                        // The current time is formatted with a pattern taken from resources and
                        // inserted into the success message.
                        String formattedDate = DateTimeUtils.convertDateToString(current, getResources().getString(R.string.setting_cloud_backup_ok_date_format));
                        String message = getResources().getString(R.string.setting_cloud_backup_ok_message, formattedDate);

                        Intent intent = new Intent(mContext, MessagePopup.class);
                        intent.putExtra("message_popup_title", getResources().getString(R.string.setting_cloud_backup));
                        intent.putExtra("message_popup_message", message);
                        intent.putExtra("message_popup_buttontype", 0);
                        startActivity(intent);

                    }
                }
            }
        }.execute();
    }

    /**
     * Row for cloud backup. Its header text changes with whether an ID exists, and the row is
     * enabled only when one does. A click passes a null password, so the stored password is tried
     * first.
     */
    private class CloudBackupSettingsItem extends SettingsItem {
        public CloudBackupSettingsItem() {
            super(null,
                    getString(R.string.setting_cloud_backup),
                    Html.fromHtml(getString(R.string.setting_cloud_backup_message)));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getCloudBackup();
        }

        @Override
        public void onItemClick() {
            setCloudBackupTask(!mPreferenceManager.getCloudBackup(), null);
        }

        @Override
        public CharSequence getHeaderTitle() {
            return getString(mAccountManager.existDaumId() ? R.string.settings_title_exist_daum_id : R.string.settings_title_none_daum_id);
        }

        @Override
        public boolean isRowEnable() {
            return mAccountManager.existDaumId();
        }
    }

    private class DaumContactAutoBackupSettingsItem extends SettingsItem {
        public DaumContactAutoBackupSettingsItem() {
            super(null, getString(R.string.settings_menu_contact_auto_backup), getString(R.string.settings_comment_contact_auto_backup));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getDaumAddrBookAutoBackup();
        }

        @Override
        public void onItemClick() {
            // The target is the opposite of the stored value. It is sent to the server first and
            // stored locally only when the result is 0.
            final Boolean daumAddrAutoBackup = !mPreferenceManager.getDaumAddrBookAutoBackup();
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    if (daumAddrAutoBackup) {
                        beginBusy(R.string.settings_address_auto_backup_on_message);
                    } else {
                        beginBusy(R.string.settings_address_auto_backup_off_message);
                    }
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    int result;
                    if (!daumAddrAutoBackup) {
                        result = UserDao.saveSetting(mPreferenceManager.getCookie(),"upload_address", "N");
                    } else {
                        result = UserDao.saveSetting(mPreferenceManager.getCookie(),"upload_address", "Y");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    endBusy();
                    // 0 means success and 1 shows a network error; any other code changes nothing
                    // and shows nothing.
                    if (result == 0) {
                        mPreferenceManager.setDaumAddrBookAutoBackup(daumAddrAutoBackup);
                        mSettingsAdapter.notifyDataSetChanged();
                    } else if (result == 1) {
                        showMessage(R.string.error_title_network,R.string.error_message_network);
                    }
                }
            }.execute();
        }

        @Override
        public boolean isRowEnable() {
            return mAccountManager.existDaumId();
        }
    }

    private class AllowMyIdSearchSettingsItem extends SettingsItem {
        public AllowMyIdSearchSettingsItem() {
            super(null, getString(R.string.settings_menu_allow_find_my_id), getString(R.string.settings_comment_allow_find_my_id));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            return mPreferenceManager.getAllowMyIdSearch();
        }

        @Override
        public void onItemClick() {
            // Same toggle flow as contact auto-backup, using the server key for ID search and its
            // own busy messages.
            final Boolean allowMyIdSearch = !mPreferenceManager.getAllowMyIdSearch();
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    if (allowMyIdSearch) {
                        beginBusy(R.string.settings_allow_my_id_search_on);
                    } else {
                        beginBusy(R.string.settings_allow_my_id_search_off);
                    }
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    int result;
                    if (allowMyIdSearch) {
                        result = UserDao.saveSetting(mPreferenceManager.getCookie(), "id_search_use", "Y");
                    } else {
                        result = UserDao.saveSetting(mPreferenceManager.getCookie(), "id_search_use", "N");
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    endBusy();
                    // The same result codes apply: 0 stores the value and redraws the list, 1
                    // shows a network error, and any other code is ignored.
                    if (result == 0) {
                        mPreferenceManager.setAllowMyIdSearch(allowMyIdSearch);
                        mSettingsAdapter.notifyDataSetChanged();
                    } else if (result == 1) {
                        showMessage(R.string.error_title_network,R.string.error_message_network);
                    }
                }
            }.execute();
        }

        @Override
        public boolean isRowEnable() {
            // The row is usable only while an ID exists, which matches the other two rows.
            return mAccountManager.existDaumId();
        }
    }
}
