/*
 * Shows a consent screen that lets an outside app obtain a token for the signed-in user, and
 * returns that token or an error message to the caller through setResult. onCreate sets a failure
 * result up front and stops if the user still needs registration; otherwise startAuth reads the
 * launch intent's scheme type, and one type runs AppGetAuthInfoTask to load the app's icon,
 * description, permission list and prior-agreement flag. A user who already agreed goes straight
 * to AppAuthTask; others see the view built by initAuthView, whose agree button runs AppAuthTask
 * and whose cancel button finishes. Each lifecycle step is also reported to AirExternalLockManager
 * with the task id.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirExternalLockManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;

import org.json.JSONException;

public class AuthThirdPartyActivity extends BaseActivity  {
    private static final boolean TR_LOG = false;
    private static final String TAG = AuthThirdPartyActivity.class.getSimpleName();
    /**
     * Both codes start above RESULT_FIRST_USER so they cannot clash with the platform's RESULT_OK
     * and RESULT_CANCELED.
     */
    static final int RESULT_CODE_MYPEOPLE_AGREE_SUCCESS = RESULT_FIRST_USER + 1;
    static final int RESULT_CODE_MYPEOPLE_AGREE_FAIL = RESULT_FIRST_USER + 2;
    /**
     * Extra key under which createErrorResult stores the error text for the caller.
     */
    static final String MESSAGE = "message";
    private static final String FILTER = "mypeople";
    
    private ImageView mAppIconView;
    private TextView mDescTextView;
    private TextView mUserNameTextView;
    private TextView mPhoneNumberTextView;
    private Button mAgreeButton;
    private Button mCancelButton;
    private LinearLayout mPermissionLayout;
    /**
     * mDesc, mAppBitmap, mPermissionList and mIsRegisteredUser are filled by AppGetAuthInfoTask on
     * its background thread and read in its onPostExecute and in initAuthView, so initAuthView
     * must not run before that task succeeds.
     */
    private String mDesc;
    private Bitmap mAppBitmap;
    private List<String> mPermissionList;
    private String mIsRegisteredUser;
    
    private AirPreferenceManager mPreferenceManager;
    private AirAuthManager mAuthManager;
    
    private boolean mRegistering = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Failure is the default result, so finishing by cancel, back or any path that sets
        // nothing reports failure unless a task later replaces it.
        setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL);
        
        mAuthManager = AirAuthManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
        
        setUsingLaunchManager(false);
        // Paired with the onLaunch calls in onResume, onPause, onStop and onDestroy, all keyed by
        // this task's id.
        AirExternalLockManager.getInstance().onLaunchCreate(getTaskId());
        
        // registrationWork has already called finish when it returns true, so auth starts only for
        // registered users.
        boolean registering = registrationWork();
        
        if (!registering) {
            startAuth();
        }
    }
    
    private void startAuth() {
        Intent intent = getIntent();
        // Only the pair 7/50 fetches app info and 7/51 just closes; any other pair does nothing
        // and leaves the activity open without a layout.
        Pair<Integer, Integer> type = AirCustomSchemeManager.getType(intent);
        switch (type.first) {
            case 7:
                switch (type.second) {
                    case 50:
                        new AppGetAuthInfoTask().execute();
                        break;
                    case 51:
                        finish();
                        break;
                }
        }
    }
    
    private void initAuthView() {
        setContentView(R.layout.auth_agree);
        setHeaderTitle(R.string.auth_mypeople_title, 1);
        
        mAppIconView = (ImageView)findViewById(R.id.mypeople_verification_phone_icon);
        // The bitmap is null when the icon download returned nothing, and the view then shows no
        // image.
        mAppIconView.setImageBitmap(mAppBitmap);
        
        mDescTextView = (TextView)findViewById(R.id.mypeople_verification_agree_info);
        mDescTextView.setText(mDesc);
        
        mUserNameTextView = (TextView)findViewById(R.id.mypeople_verification_user_name);
        mUserNameTextView.setText(mPreferenceManager.getName());
        
        mPhoneNumberTextView = (TextView)findViewById(R.id.mypeople_verification_phone_text);
        mPhoneNumberTextView.setText(getPhoneNumber());
        
        mPermissionLayout = (LinearLayout)findViewById(R.id.mypeople_verification_agree_permission_layout);
        
        // Each permission string becomes one row; rows are inflated without a parent, so their
        // layout params and bottom margin are set here before adding.
        if (mPermissionList != null) {
            LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            for (String permission : mPermissionList) {
                View view = mInflater.inflate(R.layout.auth_permission_row, null);
                TextView tv = (TextView)view.findViewById(R.id.mypeople_verification_permission_text);
                tv.setText(permission);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.app_auth_permission_margin);
                mPermissionLayout.addView(view, params);
            }
        }
        
        mAgreeButton = (Button)findViewById(R.id.mypeople_verification_confirm_button);
        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A new task runs on each tap; a failed attempt keeps this screen open so the user
                // can press agree again.
                new AppAuthTask().execute();
            }
        });
        
        mCancelButton = (Button)findViewById(R.id.mypeople_verification_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        switch(requestCode){
            // For request 52, result 2 logs in and reruns startAuth, which fetches the app info
            // again; result 3 closes; other results leave the activity as it is.
            case 52 :
                switch(resultCode){
                    case 2: 
                        AirAuthManager authManager = AirApplication.getInstance().getAuthManager();
                        try {
                            authManager.login();
                            startAuth();
                        } catch (Exception e) {
                            // A failed login returns its exception message to the caller instead
                            // of the default failure with no extras.
                            setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult(e.getMessage()));
                            finish();
                        }
                        break;
                    case 3:
                        finish();
                        break;
                }
                mRegistering = false;
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AirExternalLockManager.getInstance().onLaunchResume(this, getTaskId());
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AirExternalLockManager.getInstance().onLaunchPause(getTaskId());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AirExternalLockManager.getInstance().onLaunchStop(this, getTaskId());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AirExternalLockManager.getInstance().onLaunchDestroy(getTaskId());
    }
    
    /**
     * Exchanges the app id and secret key from the launch intent for a token; the extras are read
     * when the task is constructed, on the UI thread.
     */
    private class AppAuthTask extends AsyncTask<Void, Void, Integer> {
        private final String mAppId;
        private final String mSecretKey;
        
        public AppAuthTask() {
            Intent intent = getIntent();
            mAppId = intent.getStringExtra("appId");
            mSecretKey = intent.getStringExtra("secretKey");
        }
        
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                String result = mAuthManager.getTokenThirdPartyApp(mAppId, mSecretKey);
                // An empty token still returns success, so the activity finishes with the failure
                // result set in onCreate.
                if (!ValidationUtils.isEmpty(result)){
                    Intent intent = new Intent();
                    intent.putExtra("result", result);
                    setResult(RESULT_CODE_MYPEOPLE_AGREE_SUCCESS, intent);
                }
                return RESULT_CODE_MYPEOPLE_AGREE_SUCCESS;
            } catch (AirHttpException e) {
                // The caller gets the error code and message joined by a space, e.g. code 500 with
                // message Busy gives "500 Busy"; the network dialog appears only when the server
                // has not already handled the error.
                setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult(e.getErrorCode() + " " + e.getErrorMessage()));
                if (!e.isServerHandledWasErrorCode()) {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
            } catch (Exception e) {
                setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult(e.getMessage()));
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
            return RESULT_CODE_MYPEOPLE_AGREE_FAIL;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
            
            // On success the activity closes; on failure it closes only when no consent view was
            // built (the already-agreed path), otherwise the user stays on the consent screen.
            if (result == RESULT_CODE_MYPEOPLE_AGREE_SUCCESS) {
                finish();
            } else if (mAgreeButton == null) {
                finish();
            }
        }
    }
    
    /**
     * Fetches the app's details and permission list, returning 0 on success and 1 after an HTTP or
     * JSON error, which closes the activity.
     */
    private class AppGetAuthInfoTask extends AsyncTask<Void, Void, Integer> {
        private final String mAppId;

        public AppGetAuthInfoTask() {
            Intent intent = getIntent();
            mAppId = intent.getStringExtra("appId");
        }
        
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Pair<HashMap<String, String>, List<String>> appInfo = AuthDao.getInfoThirdPartyApp(mAppId);
                HashMap<String, String> appDetailInfo = appInfo.first;
                // With no detail map, the agreement flag, icon and description all stay unset.
                if (appDetailInfo != null) {
                    mIsRegisteredUser = appDetailInfo.get("agree");
                    byte[] buffer =	MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), appDetailInfo.get("icon"), null, null);
                    if (buffer != null) {
                        mAppBitmap = PhotoUtils.decodeByteArrayByDeviceDensity(AuthThirdPartyActivity.this, buffer);
                    }
                    mDesc = appDetailInfo.get("desc");
                }
                // The permission list is taken even when the detail map is null; a null list adds
                // no rows in initAuthView.
                mPermissionList = appInfo.second;
                return 0;
            } catch (AirHttpException e) {
                setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult(e.getErrorCode() + " " + e.getErrorMessage()));
                if (!e.isServerHandledWasErrorCode()) {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
            } catch (JSONException e) {
                setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult(e.getMessage()));
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
            return 1;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
            
            if (result == 0) {
                // Users who already agreed skip the consent screen
                if (ValidationUtils.isSame(mIsRegisteredUser, "Y")){
                    new AppAuthTask().execute();
                }else{
                    initAuthView();
                }
            }else{
                finish();
            }
        }
    }
    
    /**
     * Returns true after showing a toast, setting a failure result and finishing, when the user
     * must register first.
     */
    private boolean registrationWork() {
        if (mAuthManager.needRegistration()){
            AirToastManager.showThreadToastMessageCustom(R.string.common_contact_add_account_not_registered, 1);
            setResult(RESULT_CODE_MYPEOPLE_AGREE_FAIL, createErrorResult("Mypeople need Registration"));
            finish();
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Formats the stored phone number with dashes for display on the consent screen.
     */
    private String getPhoneNumber(){
        String phoneNumber = mPreferenceManager.getPn();
       return PhoneNumUtils.convertToDashedCtn(phoneNumber);
    }
    
    /**
     * Builds the result Intent carrying the error text under MESSAGE, used by every failure path
     * that reports a reason.
     */
    private static Intent createErrorResult(String message) {
        Intent intent = new Intent();
        intent.putExtra(MESSAGE, message);
        return intent;
    }
}
