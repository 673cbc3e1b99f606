/*
 * Shows the email ID stored in preferences, with a release button in a footer and one "allow
 * finding my ID" toggle on the settings list from BaseSettingsActivity. Tapping release opens
 * MessagePopup with request code 0. Only a RESULT_OK reply from it starts releaseWithEmailId on a
 * background task, and success sets result 2 and finishes. The result is 3 until then. The toggle
 * sends the new value to the server and updates the stored preference and the list only when the
 * save returns 0.
 */
package net.daum.android.air.activity.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.BaseSettingsActivity;
import net.daum.android.air.activity.setting.SettingsItem;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

/**
 * release email_id request
 * 
 */
public class EmailIdReleaseActivity extends BaseSettingsActivity {

    private static final boolean TR_LOG = false;

    private static final String TAG = EmailIdReleaseActivity.class.getSimpleName();

    private static final String FILTER = "mypeople";

    private AirPreferenceManager mPreferenceManager;

    private AirAccountManager mAccountManager;

    private AirAuthManager mAuthManager;

    private TextView mEmailId;

    private Button mReleaseButton;

    /**
     * Holds the activity so the click listener can build its Intent, since inside the anonymous
     * class `this` is the listener.
     */
    private EmailIdReleaseActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        mContext = this;

        // The managers are set before super.onCreate. initHeaderView and the settings item read
        // mPreferenceManager and mAccountManager, so these must be set before any of those hooks
        // run.
        mAuthManager = AirAuthManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
        mAccountManager = AirAccountManager.getInstance();

        super.onCreate(savedInstanceState);

        // Default result; it is replaced by 2 only on a successful release or when a child
        // activity returns 2.
        setResult(3);

        initView();

        wireUpControls();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    // Only the popup's RESULT_OK starts the release. Any other reply to request 0,
                    // such as cancelling, does nothing.
                    case RESULT_OK:
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPreExecute() {
                                beginBusy(R.string.talk_event_button_background_call_progress);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    Pair<Boolean, String> result = mAuthManager.releaseWithEmailId(null);
                                    if (result.first == true) {
                                        // Result 2 is the code EmailIdRegistActivity's
                                        // onActivityResult forwards when it finishes.
                                        setResult(2);
                                        finish();
                                    } else {
                                        showMessage(getResources().getString(R.string.error_title_auth), result.second);
                                    }
                                } catch (AirHttpException he) {
                                    // As in registration, HTTP errors the server already handled
                                    // show no dialog, and every other failure shows the network
                                    // error.
                                    if (!he.isServerHandledWasErrorCode()) {
                                        showMessage(R.string.error_title_network, R.string.error_message_network);
                                    }
                                } catch (Exception e) {
                                    showMessage(R.string.error_title_network, R.string.error_message_network);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                endBusy();
                            }
                        }.execute();
                        break;
                }
                break;
            default:
                // For any other request code, a child result of 2 is forwarded and this screen
                // closes.
                if (2 == resultCode) {
                    setResult(resultCode);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void initView() {
        super.initView();

        String title = getIntent().getStringExtra("TITLE_BAR_CAPTION");
        // A title supplied by the caller in "TITLE_BAR_CAPTION" replaces the default header text.
        if (ValidationUtils.isEmpty(title)) {
            setHeaderTitle(R.string.settings_menu_email, 1);
        } else {
            setHeaderTitle(title, 1);
        }

        ViewStub bottomStub = (ViewStub) findViewById(R.id.settingListStub);
        bottomStub.setLayoutResource(R.layout.register_email_id_release_footer);
        bottomStub.inflate();
        bottomStub.setVisibility(View.VISIBLE);

        // The release button lives in the footer layout, so it can only be found after the stub
        // has been inflated above.
        mReleaseButton = (Button) findViewById(R.id.unregist_email_id_Button);
    }

    @Override
    protected void initHeaderView(ListView listView) {
        // The header is inflated with no parent and attached to the list as a header row above the
        // settings items.
        View header = getLayoutInflater().inflate(R.layout.register_email_id_release, null);
        mEmailId = (TextView) header.findViewById(R.id.regist_email_id);
        // The displayed ID comes from stored preferences, not from the intent.
        mEmailId.setText(mPreferenceManager.getEmailId());
        mEmailId.setSingleLine(true);
        mEmailId.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mEmailId.setSelected(true);
        listView.addHeaderView(header);
    }

    private void wireUpControls() {
        mReleaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation popup is configured entirely through extras, with confirm on
                // the left button and cancel on the right.
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.putExtra("message_popup_title", getString(R.string.button_email_id_release));
                intent.putExtra("message_popup_message", getString(R.string.auth_email_id_release_message));
                intent.putExtra("message_popup_buttontype", 9);
                intent.putExtra("message_popup_left_btn_text", getString(R.string.button_confirm));
                intent.putExtra("message_popup_right_btn_text", getString(R.string.button_cancel));
                // Request code 0 routes the popup's reply to the release branch of
                // onActivityResult.
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        items.add(new AllowMyIdSearchSettingsItem());
        return items;
    }

    private class AllowMyIdSearchSettingsItem extends SettingsItem {
        public AllowMyIdSearchSettingsItem() {
            super(null, getString(R.string.settings_menu_allow_find_my_email_id), getString(R.string.settings_comment_allow_find_my_email_id));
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
            // The target value is computed once, as the opposite of the stored setting, and
            // captured as final so the busy text and the server call use the same value.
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
                    if (allowMyIdSearch) {
                        // Sends "Y" or "N" under "id_search_use" with the stored cookie. The
                        // returned code is handled in onPostExecute.
                        return UserDao.saveSetting(mPreferenceManager.getCookie(), "id_search_use", "Y");
                    } else {
                        return UserDao.saveSetting(mPreferenceManager.getCookie(), "id_search_use", "N");
                    }
                }

                @Override
                protected void onPostExecute(Integer result) {
                    endBusy();

                    // success
                    if (result == 0) {
                        mPreferenceManager.setAllowMyIdSearch(allowMyIdSearch);
                        // Redraws the list so the checkbox picks up the new value, since isChecked
                        // reads the preference on each bind.
                        mSettingsAdapter.notifyDataSetChanged();
                    }
                    // network error
                    else if (result == 1) {
                        showMessage(R.string.error_title_network, R.string.error_message_network);
                    }
                }
            }.execute();
        }

        @Override
        public CharSequence getHeaderTitle() {
            return getString(R.string.settings_title_exist_email_id);
        }

        @Override
        public boolean isRowEnable() {
            // The row can be used only when the account has a Daum ID or an email ID.
            return mAccountManager.existDaumId() || mAccountManager.existEmailId();
        }
    }
}
