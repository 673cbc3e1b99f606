package net.daum.android.air.activity.register;

import android.os.Bundle;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;

/**
 * Shown on profile registration when the phone number or Facebook account is already registered:
 * logging in with the portal ID keeps the existing profile. Login returns RESULT_OK (the caller
 * then opens the login page), Later returns RESULT_CANCELED.
 */
public class DaumIdLoginWarningPopup extends BaseDialog implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daum_id_login_warning_popup);
		setResult(RESULT_CANCELED);

		findViewByIdWithTextColorState(R.id.loginButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg)
				.setOnClickListener(this);
		findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.loginButton) {
			setResult(RESULT_OK);
		}
		finish();
	}
}
