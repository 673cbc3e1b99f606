/*
 * Looks up another user by the ID typed into the field and sends the match to a follow-up screen.
 * initViews wires the ID field, the search button and the email-registration button. A search is
 * checked locally first, then runs an AsyncTask that calls UserDao.findUserById with the saved
 * cookie while a cancellable progress dialog is shown. A JSON result with an autoUserInfo that has
 * both name and pkKey opens a MessagePopup confirm; any other result opens
 * RequestFriendByIdActivity. onActivityResult closes the screen after a successful add, refreshes
 * the email line after registration, and for an accepted confirm starts WasAddMyPeopleBuddyTask
 * with the pkKey kept in mAutoUserPkKey.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.register.EmailIdCheckActivity;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

import org.json.JSONException;

/**
 * 다음아이디로 친구찾기
 *
 */
public class FindUserByIdActivity extends BaseActivity {
    private static final boolean TR_LOG = false;
    
    private ClearableEditText mDaumIdEdit;
    private View mSearchButton;
    
    private TextView mMyEmailTextView;
    private View mNoEmailView;
    private View mEmailGenBtn;
    
    
    /**
     * pkKey of the user found through autoUserInfo. It is set in onPostExecute and read when the
     * popup returns under AUTO_USER_INSERT, then cleared there whatever the result was.
     */
    private String mAutoUserPkKey;
    
    /**
     * These request codes share the switch in onActivityResult with
     * C.ActivityRequest.AUTO_USER_INSERT, so all three values must differ.
     */
    private static final int REQUEST_CODE_ADD_BUDDY = 0;
    private static final int REQUEST_EMAIL_REGIST = 1;
    
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_find_user_by_id);
        setHeaderTitle(R.string.find_friends, 1);
        
        // The keyboard opens whenever the window gets focus, so the ID can be typed at once;
        // onPause hides it again.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        initViews();
    };
    

    @Override
    protected void onPause() {
        // Hides the keyboard before another screen, such as the popup or the request screen, comes
        // to the front, since onCreate asked for it always visible.
        hideSoftInput();
        super.onPause();
    }
    
    private void initViews() {
        mDaumIdEdit = (ClearableEditText) findViewById(R.id.daumIdEdit);
        mSearchButton = findViewById(R.id.search);
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(Html.fromHtml(getResources().getString(R.string.find_friend_by_id_description)));
        mMyEmailTextView = (TextView)findViewById(R.id.my_email_id);
        mNoEmailView = findViewById(R.id.no_email_id);
        mEmailGenBtn = findViewById(R.id.make_id);
        
        // Must run after the three email views are looked up, because updateMyEmailInfo uses them
        // without null checks.
        updateMyEmailInfo();
        
        mEmailGenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EmailIdCheckActivity.class);
                // With CLEAR_TOP, an EmailIdCheckActivity already in the task is brought to the
                // front and the activities above it are cleared, instead of a second copy being
                // stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_EMAIL_REGIST );
            }
        });
        
        mDaumIdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done key runs the same search as the button. Returning false
                // leaves the action unconsumed, so the editor's default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    mSearchButton.performClick();
                }
                return false;
            }
        });
        
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                hideSoftInput();
                
                // The ID is trimmed before both checks, so "  abc " is searched as "abc" and input
                // of only spaces counts as empty.
                String daumId = mDaumIdEdit.getText().toString().trim();
                if(ValidationUtils.isEmpty(daumId)) {
                    showMessage(R.string.error_title_find_user_fail, R.string.error_message_daumid_insert);
                } else if(daumId.equals(AirPreferenceManager.getInstance().getDaumId())) {
                    showMessage(R.string.error_title_find_user, R.string.error_message_my_id_block);
                } else {
                    new AsyncTask<Void, Void, String>() {
                        private ProgressDialog mProgressDialog;
                        // Both flags are guarded by the lock on mProgressDialog. enableCancel
                        // turns false once the request has returned. isCancel turns true when back
                        // is pressed while cancelling is still allowed.
                        private boolean enableCancel = true;
                        private boolean isCancel = false;
                        @Override
                        protected void onPreExecute() {
                            // Blocks a second search while one runs. The button is enabled again
                            // in onPostExecute, or by the back handler on cancel.
                            mSearchButton.setEnabled(false);
                            
                            mProgressDialog = beginBusy(R.string.message_sending, new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        // Only ACTION_UP cancels, so one press cancels once. Back
                                        // is consumed on both down and up, so the dialog's own
                                        // back handling never runs.
                                        if (event.getAction() == KeyEvent.ACTION_UP) {
                                            // The back handler and doInBackground take the same
                                            // lock, so whichever comes first wins. A back press
                                            // after the request returned is ignored, and a result
                                            // that arrives after a cancel is dropped.
                                            synchronized (mProgressDialog) {
                                                if (enableCancel) {
                                                    try {
                                                        mProgressDialog.cancel();
                                                        mSearchButton.setEnabled(true);
                                                    } catch (Exception ignore) {
                                                    }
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
                        protected String doInBackground(Void... params) {
                            try {
                                String result = UserDao.findUserById(
                                        AirPreferenceManager.getInstance().getCookie(),
                                        mDaumIdEdit.getText().toString().trim());
                                // From here on, back can no longer cancel. If a cancel already
                                // happened, null is returned so onPostExecute opens nothing.
                                synchronized (mProgressDialog) {
                                    enableCancel = false;
                                    if (isCancel) {
                                        return null;
                                    } else {
                                        return result;
                                    }
                                }
                            } catch (AirHttpException e) {
                                // Errors are shown only when the user has not cancelled. Each
                                // listed server code maps to its own title and message pair. For
                                // "933", a non-empty autoUserInfo becomes the task result, so
                                // onPostExecute treats it like a found user; an empty one is shown
                                // as a network error. Unlisted codes are shown as network errors
                                // only when isServerHandledWasErrorCode is false.
                                if (!isCancel) {
                                    if ("930".equals(e.getErrorCode())) {
                                        showMessage(R.string.error_title_find_user_fail, R.string.error_message_no_user);
                                    } else if ("931".equals(e.getErrorCode())) {
                                        showMessage(R.string.error_title_find_user, R.string.error_message_already_request_buddy);
                                    } else if ("932".equals(e.getErrorCode())) {
                                        showMessage(R.string.error_title_find_user, R.string.error_message_my_already_buddy);
                                    } else if ("933".equals(e.getErrorCode())) {
                                        if(!ValidationUtils.isEmpty(e.getAutoUserInfo())) {
                                            return e.getAutoUserInfo();
                                        } else {
                                            showMessage(R.string.error_title_network, R.string.error_message_network);
                                        }
                                    } else if ("400".equals(e.getErrorCode())) {
                                        showMessage(R.string.error_title_find_user, R.string.error_message_no_user);
                                    } else if(!e.isServerHandledWasErrorCode()) {
                                        showMessage(R.string.error_title_network, R.string.error_message_network);
                                    }
                                    
                                }
                            } catch (JSONException e) {
                                if (!isCancel) {
                                    showMessage(R.string.error_title_network, R.string.error_message_network);
                                }
                            }
                            // Every error path ends here with null, so onPostExecute opens no
                            // screen.
                            return null;
                        }
                        
                        
                        @Override
                        protected void onPostExecute(String result) {
                            // endBusy is skipped after a cancel because the back handler has
                            // already closed the dialog.
                            mSearchButton.setEnabled(true);
                            if (!isCancel) {
                                endBusy();
                                if (result != null) {
                                    String autoUserName = null;
                                    // autoUserInfo is read out of the result as a string, and name
                                    // and pkKey are then read from that nested string. The popup
                                    // path is taken only when both are non-null.
                                    String autoUserInfo = JsonUtil.optString(result, "autoUserInfo", null);
                                    autoUserName = JsonUtil.optString(autoUserInfo, "name", null);
                                    // The key is overwritten on every result, even when the name
                                    // is missing, and is kept for the popup's return.
                                    mAutoUserPkKey = JsonUtil.optString(autoUserInfo, "pkKey", null);
                                    
                                    if (autoUserName != null && mAutoUserPkKey != null) {
                                        Intent intent = new Intent(FindUserByIdActivity.this, MessagePopup.class);
                                        intent.putExtra("message_popup_title", getString(R.string.add_friend));
                                        // One fixed pkKey gets its own confirm text without the
                                        // name. Every other key gets text formatted with
                                        // autoUserName.
                                        if (ValidationUtils.isSame(mAutoUserPkKey, "PU_RXqa9Xkc_HI0")) {
                                            intent.putExtra("message_popup_message", getString(R.string.confirm_add_recommend_security_bot));
                                        } else {
                                            intent.putExtra("message_popup_message", getString(R.string.confirm_add_friend_for_event, autoUserName));
                                        }
                                        intent.putExtra("message_popup_buttontype", 2);
                                        
                                        // The user's choice comes back through onActivityResult
                                        // under AUTO_USER_INSERT.
                                        startActivityForResult(intent, C.ActivityRequest.AUTO_USER_INSERT);
                                    } else {
                                        Intent intent = new Intent(FindUserByIdActivity.this, RequestFriendByIdActivity.class);
                                        // Passes the typed ID and the raw JSON result. A RESULT_OK
                                        // from that screen closes this one.
                                        intent.putExtra("daumid", mDaumIdEdit.getText().toString().trim());
                                        intent.putExtra("userInfo", result);
                                        startActivityForResult(intent, REQUEST_CODE_ADD_BUDDY);
                                    };
                                }
                            }
                        }
                    }.execute();
                }
            }
        });
    }
    
    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The edit field supplies the window token. The call is skipped until initViews has looked
        // the field up.
        if (mDaumIdEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(mDaumIdEdit.getWindowToken(), 0);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_BUDDY :
                // Only a successful add closes this screen. A cancel leaves it open for another
                // search.
                if(resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_EMAIL_REGIST :
                // Refreshed whatever the result code, by reading the stored email ID again.
                updateMyEmailInfo();
                break;
            case C.ActivityRequest.AUTO_USER_INSERT:
                if (resultCode == Activity.RESULT_OK) {
                    // The add runs in the background, and this screen finishes at once without
                    // waiting for the task.
                    WasAddMyPeopleBuddyTask task = new WasAddMyPeopleBuddyTask(this, mAutoUserPkKey, null, true, -1,
                            "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1);
                    task.execute();
                    finish();
                }
                // Cleared after both accept and dismiss, so a later popup result cannot reuse a
                // stale key.
                mAutoUserPkKey = null;
                break;
            default:
                break;
        }
    }
    
    private void updateMyEmailInfo() {
        // In Korea both email views are hidden. Elsewhere an empty stored email shows
        // mNoEmailView; otherwise my_email_id is formatted with the email and rendered as HTML.
        if(AirLocaleManager.isKorea()) {
            mMyEmailTextView.setVisibility(View.GONE);
            mNoEmailView.setVisibility(View.GONE);
        } else {
            final AirPreferenceManager mAirPref = AirPreferenceManager.getInstance();
            String email = mAirPref.getEmailId();
            if(ValidationUtils.isEmpty(email)) {
                mMyEmailTextView.setVisibility(View.GONE);
                mNoEmailView.setVisibility(View.VISIBLE);
            } else {
                mMyEmailTextView.setText(Html.fromHtml(getString(R.string.my_email_id, email)));
                mMyEmailTextView.setVisibility(View.VISIBLE);
                mNoEmailView.setVisibility(View.GONE);
            }
        }
    }
}
