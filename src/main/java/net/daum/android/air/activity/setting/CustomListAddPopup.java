/*
 * Popup that collects one custom server entry for a development setting, with the fields chosen by
 * the "list_preference_type" extra: type 10 asks for domain, IP and port, while type 20 asks for
 * type and domain and hides the third row. Confirm checks each shown field in order; on the first
 * empty one it shows a message and keeps the popup open. When all fields are filled it adds them
 * as extras to the launching intent, returns that intent with RESULT_OK and finishes. Cancel,
 * back, or any other type leaves the RESULT_CANCELED set during creation.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

public class CustomListAddPopup extends BaseActivity {

    // Members
    private int mPreferenceType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_list_add_popup);

        // The launching intent must carry extras, because getExtras() is dereferenced directly.
        mPreferenceType = getIntent().getExtras().getInt("list_preference_type");

        // Set before anything else so every exit other than a valid confirm reports a cancel.
        setResult(RESULT_CANCELED);
        
        initView();
    }

    public void initView() {
        // View
        LinearLayout layout3 = (LinearLayout) findViewById(R.id.layout3);
        final TextView label1 = (TextView) findViewById(R.id.label1);
        final TextView label2 = (TextView) findViewById(R.id.label2);
        final TextView label3 = (TextView) findViewById(R.id.label3);
        final ClearableEditText edit1 = (ClearableEditText) findViewById(R.id.edit1);
        final ClearableEditText edit2 = (ClearableEditText) findViewById(R.id.edit2);
        final ClearableEditText edit3 = (ClearableEditText) findViewById(R.id.edit3);

        // 10: custom VoIP server, 20: custom WAS server
        if (mPreferenceType == 10) {
            setHeaderTitle(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_VOIP);

            label1.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_F_DOMAIN);
            edit1.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_C_DOMAIN);

            label2.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_F_IP);

            label3.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_F_PORT);
            edit3.setText(Integer.toString(39001));
        } else if (mPreferenceType == 20) {
            setHeaderTitle(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_WAS);

            label1.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_F_TYPE);
            edit1.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_C_TYPE);

            label2.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_F_DOMAIN);
            edit2.setText(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_C_HTTP);

            // The WAS form uses only two fields, so the third row is hidden and never validated.
            layout3.setVisibility(View.GONE);
        }

        // Cancel Button
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        // Confirm Button
        Button buttonConfirm = (Button) findViewById(R.id.buttonConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Validation runs domain, IP, port in that order; returning before finish() keeps
                // the popup open so the user can correct the field.
                if (mPreferenceType == 10) {
                        /* Check Value */
                        if (ValidationUtils.isEmpty(edit1.getEditableText().toString())) {
                            showMessage(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_CONFIRM,
                                    AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_INPUT_DOMAIN);
                            return;
                        }

                        if (ValidationUtils.isEmpty(edit2.getEditableText().toString())) {
                            showMessage(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_CONFIRM,
                                    AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_INPUT_IP);
                            return;
                        }

                        if (ValidationUtils.isEmpty(edit3.getEditableText().toString())) {
                            showMessage(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_CONFIRM,
                                    AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_INPUT_PORT);
                            return;
                        }

                    /* Add to List */
                    Intent intent = getIntent();
                    intent.putExtra("domain", edit1.getEditableText().toString());
                    intent.putExtra("ip", edit2.getEditableText().toString());
                    intent.putExtra("port", edit3.getEditableText().toString());
                    setResult(RESULT_OK, intent);
                } else if (mPreferenceType == 20) {
                        /* Check Value */
                        if (ValidationUtils.isEmpty(edit1.getEditableText().toString())) {
                            showMessage(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_CONFIRM,
                                    AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_INPUT_TYPE);
                            return;
                        }

                        if (ValidationUtils.isEmpty(edit2.getEditableText().toString()) || ValidationUtils.isSame(edit2.getEditableText().toString(), "http://")) {
                            showMessage(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_CONFIRM,
                                    AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_POP_INPUT_DOMAIN);
                            return;
                        }

                    /* Add to List */
                    Intent intent = getIntent();
                    intent.putExtra("type", edit1.getEditableText().toString());
                    intent.putExtra("domain", edit2.getEditableText().toString());
                    setResult(RESULT_OK, intent);
                }
                // Reached after a valid entry, or at once for an unknown type, in which case the
                // result is still RESULT_CANCELED.
                finish();
            }
        });
    }
}
