/*
 * Asks the user for a Daum ID and, on login, runs a background task that links that ID to the
 * account in one of two ways. If the launching intent carries a non-empty "key" extra, it
 * registers with the ID and then shows a success popup. Otherwise it maps the ID directly. The
 * activity result starts as AUTHENTICATION_FAIL and becomes AUTHENTICATION_SUCCESS in three cases:
 * a mapping succeeds, the success popup (request 58) closes, or a launched activity reports
 * success. The login button is enabled only while the trimmed input is non-empty, and a text
 * watcher keeps it in step. A 401 or 403 from the server hands the same extras on to
 * DaumIdPasswordLoginActivity, and its result comes back through onActivityResult.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class DaumIdLoginActivity extends BaseActivity {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = DaumIdLoginActivity.class.getSimpleName();

    // task
    private RegistrationTask mRegistTask = null;
    // manager
    private AirAuthManager mAuthManager;
    /**
     * Both managers are process-wide instances fetched in initialize(), and the background task
     * reads them, so initialize() must run before any login click.
     */
    private AirPreferenceManager mPreferenceManager;

    // daumId input field
    private ClearableEditText mIdInputField;

    // buttons
    private Button mLoginButton;
    /**
     * Its only job is to open the join page; it never starts the registration task.
     */
    private Button mSignUpButton;

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ACTIVITY LIFE-CYCLE
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onCreate()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // always portrait
        setOrientationLock();

        super.onCreate(savedInstanceState);

        // soft keypad hidden on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The layout must be set before initialize(), because initialize() looks up the views with
        // findViewById and would otherwise get nulls.
        setContentView(R.layout.register_daum_id_login);

        // (1) title
        String title = getIntent().getStringExtra("TITLE_BAR_CAPTION");
        // A missing or empty TITLE_BAR_CAPTION extra falls back to the default login label; the
        // same extra is later forwarded to the password login screen.
        if (ValidationUtils.isEmpty(title)) {
            setHeaderTitle(R.string.label_login, 1);
        } else {
            setHeaderTitle(title, 1);
        }

        // return value.
        setResult(C.ActivityResult.AUTHENTICATION_FAIL);

        // init members.
        initialize();
        // action control.
        wireUpControls();
        // set UI.
        decorate();

    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onStart()
    // ---------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onResume()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onPause()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Hiding the keypad here stops it from lingering while another activity, such as the popup
        // or the password screen, comes to the front.
        super.onPause();
        // In pause, we do not allow input.
        hideKeypad();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onStop()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // onActivityResult()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 58 is the request code the task uses for the success popup, and 0 is the one it uses for
        // the password login screen, which falls to default.
        switch (requestCode) {
            // Any return from the popup, whatever its result code or even a back press, counts as
            // success, because the mapping was already attempted before the popup was launched.
            case 58:
                /*
                 * 성공 팝업이 닫히면 결과를 올려보내고 종료한다.
                 */
                setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
                finish();
                break;

            // Only an AUTHENTICATION_SUCCESS result is passed up. Any other result leaves this
            // screen open with its earlier result (FAIL unless changed) so the user can retry.
            default:
                if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
                    setResult(resultCode);
                    finish();
                }
                break;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS FOR INITIALIZING
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // initialize()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void initialize() {
        // auth manager
        mAuthManager = AirAuthManager.getInstance();
        // preference manager
        mPreferenceManager = AirPreferenceManager.getInstance();

        // daumId input field
        mIdInputField = (ClearableEditText) findViewById(R.id.idInputField);

        // buttons.
        mLoginButton = (Button) findViewById(R.id.loginButton);
        // wireUpControls() and decorate() dereference these fields, so the order initialize,
        // wireUpControls, decorate in onCreate must be kept.
        mSignUpButton = (Button) findViewById(R.id.signUpButton);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // wireUpControls()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void wireUpControls() {
        // enter key -> login.
        mIdInputField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Matching only ACTION_UP makes one Enter press trigger one click, not two for
                // down and up. False is returned in both branches, so the field still gets its
                // default key handling.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    mLoginButton.performClick();
                    return false;
                }
                return false;
            }
        });
        // add watcher to controlling login button.
        mIdInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            // 매 글자가 수정될때마다 이 메소드가 호출되므로, 이때마다 버튼을 갱신시킨다.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state is recomputed on every edit, including clears done by the field
                // itself, so it always reflects the current trimmed text.
                enableOrDisableLoginButton();
            }
        });
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 다음 회원가입 페이지로 링크한다.
                DaumJoinLinker.openDaumJoinPage(DaumIdLoginActivity.this);
            }
        });

        // login button.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // (1) is inable?
                if (mLoginButton.isEnabled() == false) {
                    // This guard matters for the Enter-key path, because performClick() runs this
                    // listener even when the button is disabled.
                    return;
                }
                // (2) get Id and validate.
                final String daumId = mIdInputField.getText().toString().trim();
                // Trimming means input of only spaces, such as "   ", counts as empty;
                // enableOrDisableLoginButton already disables the button in that case, so this
                // branch is a fallback.
                if (ValidationUtils.isEmpty(daumId)) {
                    // Alert error. 앞에서 Disable 되었으므로 실행되지 않는다.
                    showMessage(R.string.error_title_auth, R.string.error_message_daumid_insert);
                    return;
                }
                // (3) do regist
                if ((null == mRegistTask) || (AsyncTask.Status.FINISHED == mRegistTask.getStatus())) {
                    // create and run task.
                    mRegistTask = new RegistrationTask(daumId);
                    // An AsyncTask can execute only once, so a fresh task is created per attempt.
                    // Clicks while a task is pending or running are ignored, which prevents
                    // parallel registrations.
                    mRegistTask.execute();
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // decorate()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void decorate() {
        // Set button state.
        enableOrDisableLoginButton();
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // enableOrDisableLoginButton()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void enableOrDisableLoginButton() {
        // The same trim rule as the click handler applies: "  ab " gives a length of 2 and enables
        // the button, while "   " gives 0 and disables it.
        int dummy_len = mIdInputField.getText()
                                     .toString()
                                     .trim()
                                     .length();
        if (dummy_len <= 0) {
            mLoginButton.setEnabled(false);
        } else {
            mLoginButton.setEnabled(true);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // hideKeypad()
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input field's window token identifies this window to the input method manager; a
        // flag of 0 hides the keypad unconditionally.
        imm.hideSoftInputFromWindow(mIdInputField.getWindowToken(), 0);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // INNER CLASSES
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    // INNER CLASS - RegistrationTask for regist mapping and reAuth.
    //
    // - 여기에서는 매핑 작업도 수행한다.
    // - 401/403 응답이면 패스워드 로그인 화면으로 넘긴다.
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    private class RegistrationTask extends AsyncTask<Void, Void, Void> {
        private final String mDaumId;
        // extras from launching intent.
        private final String mKey;
        private final String mName;
        private final String mFilePath;
        /**
         * Like the other extras, this is null when the launching intent does not supply it; it is
         * passed through unchanged to registration and to the password screen.
         */
        private final String mDummy; // maybe null.

        // constructor
        public RegistrationTask(String daumId) {
            // The extras are read from the launching intent when the task is built on the UI
            // thread, so each attempt uses the intent's current values.
            Intent starter = getIntent(); // start by invoker.
            mDaumId = daumId;
            mKey = starter.getStringExtra("key");
            mName = starter.getStringExtra("name");
            mFilePath = starter.getStringExtra("filePath");
            mDummy = starter.getStringExtra("dummy"); // maybe null
        }

        @Override
        protected void onPreExecute() {
            // 타이틀바 프로그레스 켬
            beginBusy(R.string.doing_register_id);
        }

        /**
         * Three outcomes are possible here: register and show the popup, map and finish, or fall
         * to the handlers below. No value is returned; the UI work is started from within this
         * method.
         */
        @Override
        protected Void doInBackground(Void... params) {
            //////////////////////////////////
            // REMOTE REQUESTS.
            //////////////////////////////////
            try {
                ////////////////////////////////////////////
                // CASE 1. key 가 있으면 다음 아이디로 등록하는 경우.
                ////////////////////////////////////////////
                if (ValidationUtils.isEmpty(mKey) == false) {
                    // 다음 아이디로 매핑한다.
                    final boolean isApplyAccountWasSuccess = mAuthManager.registMyPeopleWithDaumId(mKey, mName, mDaumId, null, mFilePath,
                                                                                                   mDummy);

                    // A false result only adds a toast. The success popup below is still launched,
                    // and closing it still finishes with AUTHENTICATION_SUCCESS through request
                    // 58.
                    if (isApplyAccountWasSuccess == false) {
                        // The account is in use.
                        // 사용중이라고 토스트 뿌린다..
                        AirToastManager.showThreadToastMessageCustom(R.string.alert_using_account_again, Toast.LENGTH_SHORT);
                    }

                    // 성공 팝업을 띄운다.
                    final Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
                    intent.putExtra("message_popup_title", getResources().getString(R.string.auth_success_dialog_title));
                    intent.putExtra("message_popup_message", getResources().getString(R.string.auth_success_dialog_body));
                    intent.putExtra("message_popup_buttontype", 0);
                    // onActivityResult matches request 58 whatever the popup returns, so finishing
                    // this screen is deferred until the popup closes.
                    startActivityForResult(intent, 58);
                }
                ////////////////////////////////////////////
                // CASE 2. (일반적인)단순 매핑하는 경우.
                ////////////////////////////////////////////
                else {
                    // Request map to daum.
                    final Pair<Integer, Pair<Boolean, String>> mapStateWithMsg = AirAccountManager.getInstance()
                                                                                                  .mappingDaumId(mDaumId, null);

                    // A first value of 0 means the mapping succeeded. The ID is saved to
                    // preferences before finishing, so the caller sees it once it receives
                    // AUTHENTICATION_SUCCESS.
                    if (mapStateWithMsg.first == 0) {
                        // Let's go to the next!
                        mPreferenceManager.setDaumId(mDaumId);
                        setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
                        finish();
                    } else {
                        // When the flag in second.first is true, the server text is shown as is,
                        // even if empty. When it is false, that text is shown only if non-empty,
                        // otherwise a generic network error is shown. For example, (1, (false,
                        // "")) shows the network error and (1, (false, "msg")) shows "msg".
                        if (mapStateWithMsg.second.first.booleanValue() == true) {
                            showMessage(getResources().getString(R.string.error_title_auth), mapStateWithMsg.second.second);
                        } else {
                            if (ValidationUtils.isEmpty(mapStateWithMsg.second.second) == false) {
                                showMessage(getResources().getString(R.string.error_title_auth), mapStateWithMsg.second.second);
                            } else {
                                showMessage(R.string.error_title_network, R.string.error_message_network);
                            }
                        }
                    }
                }

            } catch (AirHttpException e) {
                //////////////////////////////
                // Server responded error code.
                //////////////////////////////
                if (e.isServerHandledWasErrorCode() == false) {
                    // The null check comes first so equals() is never called on a null code. Codes
                    // are compared as strings, so only exactly "401" or "403" lead to the password
                    // screen. When the server has already handled the error, nothing is shown
                    // here.
                    if (e.getErrorCode() != null && (e.getErrorCode()
                                                       .equals("401") == true || e.getErrorCode()
                                                                                  .equals("403") == true)) {
                        // 401/403 이면 재로그인을 위해 패스워드 로그인 화면을 띄운다.
                        // Request daumId to password login activity.
                        // extras -> daumId
                        final Intent intent = new Intent(getApplicationContext(), DaumIdPasswordLoginActivity.class);
                        intent.putExtra("key", mKey);
                        intent.putExtra("name", mName);
                        intent.putExtra("filePath", mFilePath);
                        intent.putExtra("daumid", mDaumId);
                        intent.putExtra("dummy", mDummy);
                        // Pass title name.
                        intent.putExtra("TITLE_BAR_CAPTION", getIntent().getStringExtra("TITLE_BAR_CAPTION"));
                        // Pass flag for show soft keypad.
                        intent.putExtra("SHOW_SOFT_INPUT", true);

                        // Request 0 reaches the default branch of onActivityResult, which finishes
                        // this screen with success only if the password login reports
                        // AUTHENTICATION_SUCCESS.
                        startActivityForResult(intent, 0);
                    } else {
                        // It's other reason.
                        showMessage(R.string.error_title_network, R.string.error_message_network);
                    }
                }

            } catch (Exception e) {
                ////////////////////
                // Exception!!!!!!!!!
                ////////////////////
                // Try later.
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }

            // The result is unused. onPostExecute calls endBusy() on every path, including after
            // exceptions, so the progress started in onPreExecute is always cleared.
            return null;
        }

        // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Functions of Run UI Thread
        //
        // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        protected void onPostExecute(Void result) {
            // 정상적이던, 예외상황이던 프로그레스를 끈다.
            endBusy();
        }
    }

    // END OF DaumIdLoginActivity
}
