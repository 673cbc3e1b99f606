/*
 * Collects the phone number and country code used to register, and asks the server for an
 * authentication number. initViews picks a starting country code from the network ISO or the
 * locale, looked up in a bundled JSON list. It then pre-fills the number from the SIM and wires
 * the listeners, which keep Next disabled until both clause boxes are checked and the number
 * passes checkPhoneNumberValidation. Next sends "+82" numbers straight away; other codes go
 * through a confirmation popup whose result starts the task in onActivityResult. The task runs
 * requestAuthNumber and then, if an auth value was stored, registerMyPeopleSameDevice. The force
 * and retry flags are shared one-shot state between popups, the text watcher and the request.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.AdPOPcornTracerSDK.interfaces.TracerLauncher;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets mobile phone numbers, authorize the mobile server.
 */
public class PhoneActivity extends BaseActivity {
    private static final String TAG = PhoneActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    /**
     * Request code for the popup shown when the server answers with reRequest "Y"; its RESULT_OK
     * starts a new request with mRetryRequestAuthNumber set.
     */
    public static final int RETRY_REQUEST_AUTH = 77;
    private static final String FILTER = "mypeople";

    /**
     * Assigned in onCreate before initViews runs, because initViews reads the country asset file
     * through it.
     */
    private PhoneActivity mContext;
    private ClearableEditText mPhoneEdit = null;
    private Button mNextButton = null;
    private AirAuthManager mAuthManager = null;
    /**
     * The single outstanding auth request; every start site creates a new task only when this is
     * null or FINISHED.
     */
    private AirTask mRequestAuthNumberTask = null;
    /**
     * Number without country code, fixed when Next is pressed and read later by requestAuthNumber
     * and the error popup.
     */
    private String mPhoneNumber = null;
    /**
     * SIM line number, possibly null; initViews normalizes it, and it is sent with the request and
     * handed to AuthNumberActivity.
     */
    private String mDevicePhoneNumber = null;
    private AirPreferenceManager mPreferenceManager = null;
    /**
     * Makes showForceRegistrationAlert act only on the first onResume of this instance.
     */
    private boolean mForceRegistrationAlertShowed = false;

    private TextView mCountryCodeView;
    private String mCountryCode = null;
    /**
     * Result of the last checkPhoneNumberValidation; checkButtonEnable combines it with the clause
     * boxes.
     */
    private boolean mEnablePhoneNumber = false;
    private TextView mCountryCodeNameView;
    private TextView mPrefixCountryCodeView;
    /**
     * Preference country code captured when the picker opens, compared on return to decide whether
     * the clauses must be reset.
     */
    private String mPreCountryCodeNumber = null;

    private CheckBox[] mCheckBoxs;
    private LinearLayout mCountryCodeButton;
    /**
     * Set only when the number-error popup returns RESULT_NO; cleared by any edit and after one
     * successful request, so it applies to a single call.
     */
    private boolean mForceRequestAuthNumber = false;
    private TextView mPrivateInfoProtectionNumber1;
    private TextView mPrivateInfoProtectionNumber1Text;
    /**
     * Set when the retry popup returns RESULT_OK; cleared by any edit and once it has been passed
     * to AuthNumberActivity.
     */
    private boolean mRetryRequestAuthNumber = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_phone);
        setHeaderTitle(R.string.button_daum_join);
        // Default result is failure; it is replaced only when authentication succeeds, in
        // onActivityResult or doInBackground.
        setResult(C.ActivityResult.AUTHENTICATION_FAIL);
        mAuthManager = AirAuthManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
        // Must precede initViews, which uses mContext to read the asset file.
        mContext = this;
        mForceRegistrationAlertShowed = false;
        
        mForceRequestAuthNumber = false;
        mRetryRequestAuthNumber = false;
        
        initViews();
        
     // AdPOPcorn Tracer Launch
        if (!mPreferenceManager.getAdPopcornTraceLog()) {
            // The flag is written before the conditions are tested, so the check below runs at
            // most once even when the conditions fail.
            mPreferenceManager.setAdPopcornTraceLog(true);
            // Tracing starts only for installs whose market referrer contains "smartBanner" and
            // whose previous version is "0.0.0".
            if (ValidationUtils.isContains(AirPreferenceManager.getInstance().getMarketReferrer(), "smartBanner")
                    && ValidationUtils.isSame(AirLaunchManager.getInstance().getOldVersion(), "0.0.0")) {
                mPreferenceManager.setFlagValue(2097152, true);
                TracerLauncher.init(this);
                TracerLauncher.activity("cpi", this);
            }
        }
    }
    
    @Override
    protected void onPause() {
        hideSoftInput();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Any pending forced-registration message is shown here, after the layout exists.
        showForceRegistrationAlert();
        
    }

    private void initViews() {
        TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // May be null, which is checked before the number is pre-filled.
        mDevicePhoneNumber = systemService.getLine1Number();
        mNextButton = (Button) findViewById(R.id.nextButton);
        // Stays disabled until checkButtonEnable finds every box checked and a valid number.
        mNextButton.setEnabled(false);

        // Both clause boxes share this listener, so toggling either one re-evaluates the Next
        // button.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkButtonEnable();
            }
        };
        mCheckBoxs = new CheckBox[2];
        mCheckBoxs[0] = (CheckBox) findViewById(R.id.checkbox1);
        mCheckBoxs[0].setOnCheckedChangeListener(checkedChangeListener);
        mCheckBoxs[1] = (CheckBox) findViewById(R.id.checkbox2);
        mCheckBoxs[1].setOnCheckedChangeListener(checkedChangeListener);

        mCountryCodeView = (TextView) findViewById(R.id.countryCode);
        mCountryCodeNameView = (TextView) findViewById(R.id.countryCodeName);
        mPrefixCountryCodeView = (TextView) findViewById(R.id.prefixCountryCode);

        String countryCodeNumber = null;
        

        Locale defaultLocale = Locale.getDefault();

        String countryCodeString = null;

        // Country resolution order: network ISO, then the locale country, then a lookup in the
        // bundled list; "KR"/"+82" is the fallback.
        TelephonyManager tm = (TelephonyManager) AirApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            countryCodeString = tm.getNetworkCountryIso();
        }

        if (ValidationUtils.isEmpty(countryCodeString)) {
            countryCodeString = defaultLocale.getCountry();
        }

        if (!ValidationUtils.isEmpty(countryCodeString)) {
            try {
                // The comparison is case-sensitive, so the code is uppercased first, e.g. "kr"
                // becomes "KR".
                countryCodeString = countryCodeString.toUpperCase();
                // Each entry in countryCodeList has "code" and "number"; the first entry whose
                // code matches wins.
                String readAssetFile = FileUtils.readAssetFile(mContext, "AirCountryCodeDao.json");
                JSONArray responseJSONArray = JsonUtil.getJSONArray(readAssetFile, "countryCodeList");
                for (int index = 0; index < responseJSONArray.length(); index++) {
                    try {
                        JSONObject unitJSONObject = responseJSONArray.getJSONObject(index);
                        String code = JsonUtil.getString(unitJSONObject, "code");
                        if (ValidationUtils.isSame(countryCodeString, code)) {
                            countryCodeNumber = JsonUtil.getString(unitJSONObject, "number");
                            break;
                        }
                    } catch (Exception e) {
                        // Eat exception
                    }
                }

            } catch (Exception e) {
                // Eat exception
            }
        }

        if (ValidationUtils.isEmpty(countryCodeNumber)) {
            // Both the ISO code and the number are replaced so the displayed name matches the dial
            // code.
            countryCodeString = "KR";
            countryCodeNumber = "+82";
        }

        // Gives the country name in the user's language, e.g. language "en" with "KR" gives "South
        // Korea".
        Locale countryLocale = new Locale(defaultLocale.getLanguage(), countryCodeString);
        String countryCodeNameString = countryLocale.getDisplayCountry();

        setCountryCodeText(countryCodeNumber);
        mCountryCodeNameView.setText(countryCodeNameString);
        // The preference copy is what the text watcher and validation read; the view copy is what
        // Next reads. Both are set together here and in onActivityResult.
        mPreferenceManager.setCountryCode(countryCodeNumber);
        AirLocaleManager.getInstance().updateCountryFunctionCode(countryCodeNumber);
        
        mPrivateInfoProtectionNumber1 = (TextView) findViewById(R.id.private_info_protection_number1);
        mPrivateInfoProtectionNumber1Text = (TextView) findViewById(R.id.private_info_protection_number1_text);
        // Both calls depend on the domestic setting, so they must follow updateCountryFunctionCode
        // above.
        refreshPrivateInfoProtection();
        presetClauseCheckbox();

        mCountryCodeButton = (LinearLayout) findViewById(R.id.countryCodeButton);
        mCountryCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before the picker opens, so the result handler can tell whether the
                // country really changed.
                mPreCountryCodeNumber = mPreferenceManager.getCountryCode();
                Intent intent = new Intent(mContext, CountryCodeListActivity.class);
                intent.putExtra("countryCodeNumber", getCountryCodeText());
                intent.putExtra("countryName", mCountryCodeNameView.getText());
                
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                startActivityForResult(intent, C.ActivityRequest.SELECT_COUNTRY_CODE);
            }
        });

        mPhoneEdit = (ClearableEditText) findViewById(R.id.phoneEdit);
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Releasing Enter acts like tapping Next. Returning false lets the field keep
                // handling the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Perform action on key press
                    mNextButton.performClick();
                }

                return false;
            }
        });

        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit drops the force and retry flags, so they never carry over to a
                // different number.
                mForceRequestAuthNumber = false;
                mRetryRequestAuthNumber = false;
                String phoneNumber = s.toString();
                // For "+82", a two-character entry without a leading zero gets one, e.g. "10"
                // becomes "010" with the cursor at 3. The setText fires this watcher again with
                // three characters, which then goes to validation.
                if (ValidationUtils.isSame(mPreferenceManager.getCountryCode(), "+82") && phoneNumber != null
                        && phoneNumber.length() == 2 && !phoneNumber.startsWith("0")) {
                    mPhoneEdit.setText("0" + phoneNumber);
                    mPhoneEdit.setSelection(phoneNumber.length() + 1);
                } else {
                    checkPhoneNumberValidation(phoneNumber);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }

        });

        // Setting or appending text fires the watcher, so the pre-filled number is validated right
        // away.
        if (mDevicePhoneNumber != null) {
            if (!mDevicePhoneNumber.startsWith("+")) {
                // Delete character "-" (except for Country Code)
                mDevicePhoneNumber = mDevicePhoneNumber.replace("-", "");
                mPhoneEdit.setText(mDevicePhoneNumber);
            } else {
                if (mDevicePhoneNumber.startsWith("+82")) {
                    // "+821012345678" becomes "01012345678"; other international numbers are
                    // appended unchanged.
                    mDevicePhoneNumber = mDevicePhoneNumber.replace("+82", "0");
                    mDevicePhoneNumber = mDevicePhoneNumber.replace("-", "");
                }
                mPhoneEdit.getText().append(mDevicePhoneNumber);
            }
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against Enter triggering performClick while the button is disabled.
                if (mNextButton.isEnabled()) {
                    String pn = mPhoneEdit.getText().toString();
                    String countryCode = getCountryCodeText();
                    // A number typed with the selected code in front, e.g. "+821012345678" under
                    // "+82", is reduced to "1012345678".
                    if (pn.startsWith(countryCode)) {
                        pn = pn.substring(countryCode.length());
                    }
                    // Any character other than 0-9, including "+", "-" or a space, rejects the
                    // number; an empty string passes this loop and is caught just below.
                    for (int i = 0; i < pn.length(); i++) {
                        char pnChar = pn.charAt(i);
                        if (('0' <= pnChar) && (pnChar <= '9')) {
                            // Valid number
                        } else {
                            showMessage(R.string.error_title_regist, R.string.error_message_phonenumber_invalid);
                            return;
                        }
                    }
                    if (ValidationUtils.isEmpty(pn)) {
                        showMessage(R.string.error_title_regist, R.string.error_message_phonenumber_insert);
                    }
                    else {
                        if (ValidationUtils.isSame(countryCode, "+82")) {
                            String pnStr = pn;
                            mPhoneNumber = pnStr;
                            mCountryCode = countryCode;
                            // A task that has not reached FINISHED is left running, so repeated
                            // taps never start a second request. "+82" numbers are sent without
                            // confirmation. Other codes first show a popup under request REGIST_CONFIRM, and
                            // its RESULT_OK starts the task in onActivityResult.
                            if (mRequestAuthNumberTask != null && mRequestAuthNumberTask.getStatus() != AsyncTask.Status.FINISHED) {
                                // Back button flicking...
                            } else {
                                mRequestAuthNumberTask = new AirTask(mContext, 3);
                                mRequestAuthNumberTask.execute();
                            }
                        }
                        else {
                            mPhoneNumber = pn;
                            mCountryCode = countryCode;
                            
                            // Strips a country prefix typed without "+"; when the number changes,
                            // the field is rewritten, which also re-runs validation.
                            String modifiedPn = checkPhoneNumber(mCountryCode, mPhoneNumber);
                            if (!modifiedPn.equals(mPhoneNumber)) {
                                mPhoneNumber = modifiedPn;
                                mPhoneEdit.setText(mPhoneNumber);
                            }
                            String stripPn = formattingPhoneNumber(mCountryCode, mPhoneNumber);
                            // Builds text such as "(+62) 812 345 6789" for the confirmation
                            // message.
                            String formattedPn = String.format("(%s) %s", mCountryCode, stripPn);
                            
                            String authnumReqMsg = getString(R.string.authnum_request_message, formattedPn);
                            
                            Intent intent = new Intent(mContext, MessagePopup.class);
                            intent.putExtra("message_popup_message", authnumReqMsg);
                            intent.putExtra("message_popup_message_html", true);
                            // Button type 9 shows two buttons: confirm on the left and re-input on
                            // the right.
                            intent.putExtra("message_popup_buttontype", 9);
                            intent.putExtra("message_popup_left_btn_text", getString(R.string.button_confirm));
                            intent.putExtra("message_popup_right_btn_text", getString(R.string.button_reinput));
                            
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            
                            startActivityForResult(intent, C.ActivityRequest.REGIST_CONFIRM);
                        }
                    }

                }
            }
        });

        findViewById(R.id.show_all_content_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the service terms page for the first clause box.
                WebViewActivity.invokeActivityForPROVISION_MYPEOPLE(mContext, R.string.title_clause_mypeople);
            }
        });
        findViewById(R.id.show_all_content_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the personal information terms page for the second clause box.
                WebViewActivity.invokeActivityForMPPROVISION(mContext, R.string.title_personalclause_mypeople);
            }
        });
    }

    private void refreshPrivateInfoProtection() {
        // The domestic setting comes from the country code most recently passed to
        // updateCountryFunctionCode.
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            mPrivateInfoProtectionNumber1.setText(R.string.private_info_protection_number1_ko);
            mPrivateInfoProtectionNumber1Text.setText(R.string.private_info_protection_number1_text_ko);
        } else {
            mPrivateInfoProtectionNumber1.setText(R.string.private_info_protection_number1_en);
            mPrivateInfoProtectionNumber1Text.setText(R.string.private_info_protection_number1_text_en);
        }
    }

    /**
     * Runs inside doInBackground. It either stores the returned auth value for doInBackground to
     * act on, or opens the next screen or popup.
     */
    private void requestAuthNumber() {
        String deviceAuthCode = "";
        String retryRequestAuth = "";
        String popupMessages = "";
        String smsTimeout = "";
        String authSkip = "";
        try {
            // The response map supplies the keys auth, reRequest, message, resendSec and authSkip.
            // The retry and force flags tell the server how this request was reached.
            HashMap<String, String> result = mAuthManager.requestAuthNumber(mCountryCode, mPhoneNumber, mDevicePhoneNumber,
                mAuthManager.getDeviceId(), mRetryRequestAuthNumber, mForceRequestAuthNumber);
            deviceAuthCode = result.get("auth");
            retryRequestAuth = result.get("reRequest");
            popupMessages = result.get("message");
            smsTimeout = result.get("resendSec");
            authSkip = result.get("authSkip");
            if (mForceRequestAuthNumber) {
                // The force flag is one-shot and is cleared only after a call that succeeded.
                mForceRequestAuthNumber = false;
            }
        } catch (AirHttpException e) {
            if (!e.isServerHandledWasErrorCode()) {
                // "412" shows the server's own message. "953" shows the formatted number followed
                // by the server message, under request REGIST_PHONENUM_ERROR. There the left button is re-input, the
                // reverse of the REGIST_CONFIRM popup, and RESULT_NO reruns the request with the force flag.
                // Errors the server has already handled show nothing here.
                if ("412".equals(e.getErrorCode()) ) {
                    showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
                }
                else if ("953".equals(e.getErrorCode()) ) {
                    String stripPn = formattingPhoneNumber(mCountryCode, mPhoneNumber);
                    String formattedPn = String.format("(%s) %s", mCountryCode, stripPn);
                    String authnumErrorPn = getString(R.string.authnum_error_message, formattedPn);
                    String authnumErrorPnMsg = String.format("%s%s", authnumErrorPn, e.getErrorMessage());

                    Intent intent = new Intent(mContext, MessagePopup.class);
                    intent.putExtra("message_popup_message_html", true);
                    intent.putExtra("message_popup_message", authnumErrorPnMsg);
                    intent.putExtra("message_popup_buttontype", 9);
                    intent.putExtra("message_popup_left_btn_text", getString(R.string.button_reinput));
                    intent.putExtra("message_popup_right_btn_text", getString(R.string.button_confirm));
                    
                    startActivityForResult(intent, C.ActivityRequest.REGIST_PHONENUM_ERROR);
                } 
                else {
                    showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_fail);
                }
            }
            // On any error the stored auth value is left as it was.
            return;
        } catch (Exception e) {
            // Any failure other than an AirHttpException is reported as a network error.
            showMessage(R.string.error_title_network, R.string.error_message_network);
            return;
        }

        // The result is stored even when empty or missing. doInBackground reads it right after
        // this method to decide whether to register the device.
        mPreferenceManager.setAuth(deviceAuthCode);
        // With no auth value there are three outcomes: a retry popup when reRequest is "Y",
        // profile registration when authSkip is set, and otherwise the auth-number entry screen.
        // With an auth value, nothing is opened here.
        if (ValidationUtils.isEmpty(deviceAuthCode)) {
            
            if (ValidationUtils.isSame(retryRequestAuth, "Y")) {
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.putExtra("message_popup_message", popupMessages);
                intent.putExtra("message_popup_buttontype", 0);
                startActivityForResult(intent, RETRY_REQUEST_AUTH);
            } else if (!ValidationUtils.isEmpty(authSkip)) {
                Intent intent = new Intent(getApplicationContext(), ProfileRegistActivity.class);
                intent.putExtra("key", authSkip);
                intent.putExtra("pnExist", false);
                intent.putExtra("fbExist", false);
                intent.putExtra("status", "log");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);                
            } else {
                Intent authActivity = new Intent(getApplicationContext(), AuthNumberActivity.class);
                if (mDevicePhoneNumber != null)
                    authActivity.putExtra("devicePn", mDevicePhoneNumber);

                // A numeric resendSec such as "180" is passed as 180. A non-numeric value is
                // dropped, and the screen gets no value.
                if (!ValidationUtils.isEmpty(smsTimeout)) {
                    try {
                        authActivity.putExtra("resendSec", Integer.parseInt(smsTimeout));
                    } catch (Exception e2) {
                    }
                }

                // The retry state is handed to the next screen once and then cleared.
                if (mRetryRequestAuthNumber) {
                    authActivity.putExtra("reRequest", true);
                    mRetryRequestAuthNumber = false;
                }

                authActivity.putExtra("dummy", Calendar.getInstance().getTimeInMillis());
                
                authActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // Started with request code 0, so its AUTHENTICATION_SUCCESS result reaches the
                // final branch of onActivityResult.
                startActivityForResult(authActivity, 0);
            }
        }
    }

    /**
     * Returns true only when the registration call with the stored auth value completes without an
     * exception. Errors the server handled itself return false without a message.
     */
    private boolean registMyPeopleSameDevice() {
        boolean resultCode = false;
        // Try to regist mypeople same device.
        try {
            String dummy = Long.toString(Calendar.getInstance().getTimeInMillis());
            mAuthManager.registMyPeopleSameDevice(mPreferenceManager.getAuth(), dummy);
            resultCode = true;
        } catch (AirHttpException e) {
            if (!e.isServerHandledWasErrorCode()) {
                // No error code is treated as a network failure. 401 or 403 with "Invalid device"
                // means the auth number expired; any other 401 or 403 is a login error.
                if (e.getErrorCode() == null) {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                } else if ("401".equals(e.getErrorCode()) || "403".equals(e.getErrorCode())) {
                    if ("Invalid device".equals(e.getErrorMessage())) {
                        showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_number_expired);
                    } else {
                        showMessage(R.string.error_title_auth, R.string.error_message_login);
                    }
                } else {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
            }
        } catch (Exception e) {
            showMessage(R.string.error_title_network, R.string.error_message_network);
        }
        return resultCode;
    }

    /**
     * Decides mEnablePhoneNumber. For "+82" the number is checked with a leading zero added, e.g.
     * "1012345678" becomes "01012345678", 11 digits, and is accepted if it is a cell number. Other
     * codes need only a non-empty cell number. A null number is always rejected.
     */
    private void checkPhoneNumberValidation(String pn) {
        boolean bValidateLength = false;
        if (ValidationUtils.isSame(mPreferenceManager.getCountryCode(), "+82")) {
            if (pn != null && !pn.startsWith("0")) {
                pn = "0" + pn;
            }
            if (pn != null && (pn.length() == 10 || pn.length() == 11)) {
                bValidateLength = true;
            }
        } else {
            if (pn != null && pn.length() > 0) {
                bValidateLength = true;
            }
        }
        if (bValidateLength) {
            if (ValidationUtils.isCellPhoneNumber(pn)) {
                mEnablePhoneNumber = true;
            } else {
                mEnablePhoneNumber = false;
            }
        } else {
            mEnablePhoneNumber = false;
        }

        // The button state is refreshed after every check, even when the result did not change.
        checkButtonEnable();
    }

    private void checkButtonEnable() {
        boolean isEnable = true;
        for (CheckBox checkBox : mCheckBoxs) {
            if (!checkBox.isChecked()) {
                isEnable = false;
                break;
            }
        }
        // Next is enabled only when every clause box is checked and the number is valid.
        mNextButton.setEnabled(isEnable && mEnablePhoneNumber);
    }

    private void clearCheckButton() {
        for (CheckBox checkBox : mCheckBoxs) {
            // Each box that actually changes fires the shared listener, which re-runs
            // checkButtonEnable.
            checkBox.setChecked(false);
        }

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == C.ActivityRequest.SELECT_COUNTRY_CODE) {
            if (resultCode == RESULT_OK) {

                // Extras are read only on RESULT_OK, where the picker returns both values.
                String countryCodeString = data.getStringExtra("countryCodeNumber");
                String countryCodeNameString = data.getStringExtra("countryName");

                setCountryCodeText(countryCodeString);
                mCountryCodeNameView.setText(countryCodeNameString);
                mPreferenceManager.setCountryCode(countryCodeString);
                AirLocaleManager.getInstance().updateCountryFunctionCode(countryCodeString);
                // The clauses are reset and re-preset only when the country really changed, so a
                // re-picked identical country keeps the user's checks.
                if (mPreCountryCodeNumber == null || !mPreCountryCodeNumber.equals(countryCodeString)) {
                    refreshPrivateInfoProtection();
                    clearCheckButton();
                    presetClauseCheckbox();
                }

                String phoneNumber = mPhoneEdit.getEditableText().toString();
                // The validation rules depend on the country code, so the current text is checked
                // again.
                checkPhoneNumberValidation(phoneNumber);
            }
        } else if ((requestCode == C.ActivityRequest.REGIST_CONFIRM)
                || (requestCode == RETRY_REQUEST_AUTH)) {
            if (resultCode == RESULT_OK) {
                // A request already running is never duplicated by a late popup result.
                if (mRequestAuthNumberTask == null || mRequestAuthNumberTask.getStatus() == AsyncTask.Status.FINISHED) {
                    if (requestCode == RETRY_REQUEST_AUTH) {
                        mRetryRequestAuthNumber = true;
                    }
                    mRequestAuthNumberTask = new AirTask(mContext, 3);
                    mRequestAuthNumberTask.execute();
                }
            }

        } else if (requestCode == C.ActivityRequest.REGIST_PHONENUM_ERROR) {
            if (resultCode == C.ActivityResult.RESULT_NO) {
                if (mRequestAuthNumberTask == null || mRequestAuthNumberTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // The error popup's RESULT_NO re-sends the same number with the force flag.
                    mForceRequestAuthNumber = true;
                    mRequestAuthNumberTask = new AirTask(mContext, 3);
                    mRequestAuthNumberTask.execute();
                }
            }
        } else if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
            WasManager.getInstance().setEnablePendingMessage();
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onPreExecute(int taskType) {
        // The busy indicator stays up until onPostExecute calls endBusy.
        beginBusy(R.string.message_sending);
    }

    @Override
    public void doInBackground(int taskType) {

        // Type 3 is the only type created in this class.
        if (taskType == 3) {
            requestAuthNumber();

            // A non-empty stored auth value leads straight to device registration, with no
            // auth-number screen.
            if (!ValidationUtils.isEmpty(mPreferenceManager.getAuth())) {
                if (registMyPeopleSameDevice()) {
                    setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
                    finish();
                } else {
                    // If registration fails, this screen is started again with CLEAR_TOP, and its
                    // result returns through request code 0.
                    Intent intent = new Intent(getApplicationContext(), PhoneActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 0);

                }

            }
        }
    }

    @Override
    public void onPostExecute(int taskType) {
        endBusy();
    }
    
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mPhoneEdit != null) {
            // Skipped when the field was never created.
            imm.hideSoftInputFromWindow(mPhoneEdit.getWindowToken(), 0);
        }
    }

    
    /**
     * Reads the forced-registration error type from preferences and shows the matching message
     * once. The type is reset to 0 so later screens do not repeat it. A dormant user also has the
     * stored Daum id cleared.
     */
    private void showForceRegistrationAlert() {
        if (!mForceRegistrationAlertShowed) {
            if (mPreferenceManager.getForceRegistrationErrorType() == C.ForceRegistrationErrorType.MULTI_USER_REGISTRATION) {
                mPreferenceManager.setForceRegistrationErrorType(0);
                showMessage(R.string.error_title_noti, R.string.error_message_duplicated_pn_olduser);
            } else if (mPreferenceManager.getForceRegistrationErrorType() == C.ForceRegistrationErrorType.INVALID_PASSWORD) {
                mPreferenceManager.setForceRegistrationErrorType(0);
                showMessage(R.string.error_title_invalid_password, R.string.error_message_invalid_password);
            } else if (mPreferenceManager.getForceRegistrationErrorType() == C.ForceRegistrationErrorType.DORMANT_USER) {
                mPreferenceManager.setForceRegistrationErrorType(0);
                showMessage(R.string.error_dormant_user_title, R.string.error_dormant_user_message);
                mPreferenceManager.setDaumId(null);
            }
            // Set even when no message was shown, so the preference is checked only once per
            // instance.
            mForceRegistrationAlertShowed = true;
        }
    }

    private void setCountryCodeText(String countryCode) {
        // Both labels always show the same code; getCountryCodeText reads the first.
        mCountryCodeView.setText(countryCode);
        mPrefixCountryCodeView.setText(countryCode);
    }
    
    private String getCountryCodeText() {
        return mCountryCodeView.getText().toString();
    }
    
    /**
     * This is common phone number check method.<br>
     * If there is country code in the phone number, this method will remove.<br>
     * 
     * @param countryCode
     * @param phoneNumber
     * @return phone number
     */
    private String checkPhoneNumber(String countryCode, String phoneNumber) {
        // Codes whose digits are stripped when the number starts with them without "+", e.g. "+44"
        // with "447700900123" gives "7700900123". At most one entry can match.
        final String[] checkCountryCodeList = {
                "+968",
                "+20",
                "+971",
                "+964",
                "+966",
                "+1",
                "+962",
                "+91",
                "+965",
                "+963",
                "+92",
                "+249",
                "+60",
                "+44",
                "+55"
        };
        // For "+62", a leading "62" is removed first and then the zero of a leading "08", e.g.
        // "628123" becomes "8123" and "08123" becomes "8123".
        if (countryCode.equals("+62")) {
            if (phoneNumber.startsWith("62")) {
                phoneNumber = phoneNumber.substring(2);
            }

            if (phoneNumber.startsWith("08")) {
                phoneNumber = phoneNumber.substring(1);
            }
        } else {
            for (String checkCountryCode : checkCountryCodeList) {
                if (countryCode.equals(checkCountryCode)) {
                    String realCountryCode = countryCode.substring(1);
                    if (phoneNumber.startsWith(realCountryCode)) {
                        phoneNumber =  phoneNumber.substring(realCountryCode.length());
                    }
                }
            }
        }
        
        return phoneNumber;
    }

    /**
     * This is common number formatting for phone number.<br>
     * If the country code is "+62", format the number. 
     * @param countryCode
     * @param phoneNumber
     */
    public static String formattingPhoneNumber(String countryCode, String phoneNumber) {
        PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
        String stripPn = phoneNumber;
        // Only "+62" numbers are reformatted. A 10-digit number such as "8123456789" becomes
        // "812-345-6789" and then "812 345 6789". Other codes, or a null code, return the number
        // unchanged.
        if (countryCode != null && countryCode.equals("+62")) {
            Editable edPn = new SpannableStringBuilder(phoneNumber);
            PhoneNumberUtils.formatNanpNumber(edPn);
            stripPn = edPn.toString().replace("-", " ");
        }

        return stripPn;
    }
    
    private void presetClauseCheckbox() {
        // Outside the domestic setting, both clause boxes start checked and the button is
        // re-evaluated. In the domestic setting the user must check them.
        if (!AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            for (CheckBox box : mCheckBoxs) {
                box.setChecked(true);
            }
            checkButtonEnable();
        }
    }
}
