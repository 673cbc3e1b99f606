/*
 * Lets the user set a password for the email ID passed in the intent extra "email", then registers
 * that ID and password through AirAuthManager on a background task. The activity result starts as
 * AUTHENTICATION_FAIL and becomes AUTHENTICATION_SUCCESS only when registration reports success,
 * after which the screen closes. The two password fields gate each other. The confirm field is
 * enabled only while the first field holds 4 to 16 characters, and the join button only while the
 * confirm field does. Whether the two values match is checked only on the join click.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class EmailIdRegistActivity extends BaseActivity {
    private static final boolean TR_LOG = false;

    private static final String TAG = EmailIdRegistActivity.class.getSimpleName();

    private static final String FILTER = "mypeople";

    private ClearableEditText confirmPwEdit;

    private Button joinButton;

    private ClearableEditText pwEdit;

    private AirAuthManager mAuthManager;

    private TextView mRegistEmailId;

    private String mEmailId = null;

    private String mPw = null;

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_email_id);
        setHeaderTitle(R.string.settings_button_email_login, 1);
        // Set before any user action, so backing out of the screen reports failure. Only the
        // success path in the join task replaces it.
        setResult(C.ActivityResult.AUTHENTICATION_FAIL);

        bundle = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() returns null when it has
        // none and this line would then throw.
        mEmailId = bundle.getString("email");

        mAuthManager = AirAuthManager.getInstance();

        initViews();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard from both password fields so it does not stay on screen after the
        // activity loses the foreground.
        hideSoftInput();
        super.onPause();
    }

    /**
     * Activity Layout View 초기화를 담당하는 메소드.
     */
    private void initViews() {
        mRegistEmailId = (TextView) findViewById(R.id.regist_email_id);
        mRegistEmailId.setText(mEmailId);
        mRegistEmailId.setSingleLine(true);
        // A marquee only scrolls while the view is selected, so setSelected(true) lets a long
        // address scroll instead of being cut off.
        mRegistEmailId.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        mRegistEmailId.setSelected(true);

        pwEdit = (ClearableEditText) findViewById(R.id.join_PwEdit);
        // confirmPwEdit and joinButton are assigned later in initViews. The listeners only read
        // them when events fire, which happens after setup is complete.
        pwEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    confirmPwEdit.requestFocus();
                } else {
                    // Any key event other than Enter's ACTION_UP empties a non-empty confirm
                    // field, so the confirmation must be typed again after the password is edited.
                    // Returning false lets the EditText still handle the key normally.
                    if (confirmPwEdit.getText().toString().length() > 0) {
                        confirmPwEdit.setText("");
                    }
                }
                return false;
            }
        });

        pwEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String passwd = s.toString();
                // Valid length is 4 to 16. For example, "abc" (3 characters) clears and disables
                // the confirm field and disables join, while "abcd" only re-enables the confirm
                // field. Join stays off until the confirm field's own watcher sees a valid length.
                if (passwd == null || passwd.length() < 4 || passwd.length() > 16) {
                    confirmPwEdit.setText("");
                    confirmPwEdit.setEnabled(false);
                    joinButton.setEnabled(false);
                } else {
                    confirmPwEdit.setEnabled(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPwEdit = (ClearableEditText) findViewById(R.id.join_ConfirmPwEdit);
        confirmPwEdit.setEnabled(false);

        confirmPwEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // Enter on the confirm field runs the same click handler as tapping join, so
                    // both take the same validation path.
                    joinButton.performClick();
                }
                return false;
            }
        });

        confirmPwEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String passwd = s.toString();
                // Join depends only on the confirm field's length. Equality with the first field
                // is checked at click time.
                if (passwd == null || passwd.length() < 4 || passwd.length() > 16) {
                    joinButton.setEnabled(false);
                } else {
                    joinButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        joinButton = (Button) findViewById(R.id.join_JoinButton);
        joinButton.setEnabled(false);
        joinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pw = pwEdit.getText().toString();
                String confirmPw = confirmPwEdit.getText().toString();

                // Checks run in order: missing password, then missing confirmation, then mismatch.
                // Each one shows a dialog and stops before any network call.
                if (ValidationUtils.isEmpty(pw)) {
                    showMessage(R.string.error_title_regist, R.string.error_message_daumpass_insert);
                } else if (ValidationUtils.isEmpty(confirmPw)) {
                    showMessage(R.string.error_title_regist, R.string.error_message_daumpass_confirmcheck);
                } else if (!pw.equals(confirmPw)) {
                    showMessage(R.string.error_title_regist, R.string.error_message_daumpass_confirmcheck);
                    confirmPwEdit.requestFocus();
                    // Clearing the field also disables join, because its watcher sees a length of
                    // 0, which is below 4.
                    confirmPwEdit.setText("");
                } else {
                    // The password is stored in a field so the background task reads it together
                    // with mEmailId.
                    mPw = pw;
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            beginBusy(R.string.talk_event_button_background_call_progress);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Pair<Boolean, String> result = mAuthManager.registWithEmailId(mEmailId, mPw);
                                // result.first is the success flag, and result.second is the
                                // server message shown when it is false.
                                if (result.first == true) {
                                    setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
                                    finish();
                                } else {
                                    showMessage(getResources().getString(R.string.error_title_auth), result.second);
                                }
                            } catch (AirHttpException he) {
                                // HTTP errors for which isServerHandledWasErrorCode() is true get
                                // no dialog here. All other HTTP errors, and any other exception,
                                // show the generic network error.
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
                            // Runs after doInBackground returns. Every exception is caught there,
                            // so the busy indicator is cleared on failure too.
                            endBusy();
                        }
                    }.execute();

                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child result of 2 is passed up unchanged and this screen closes.
        // EmailIdReleaseActivity sets the same code after a successful release.
        if (2 == resultCode) {
            setResult(resultCode);
            finish();
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Fields that were never bound are skipped.
        if (pwEdit != null) {
            imm.hideSoftInputFromWindow(pwEdit.getWindowToken(), 0);
        }

        if (confirmPwEdit != null) {
            imm.hideSoftInputFromWindow(confirmPwEdit.getWindowToken(), 0);
        }
    }

}
