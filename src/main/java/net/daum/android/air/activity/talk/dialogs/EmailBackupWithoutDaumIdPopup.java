package net.daum.android.air.activity.talk.dialogs;

import android.os.Bundle;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.business.AirAccountManager;

/**
 * Mail backup was asked for without a portal ID, which the server backup needs. Login opens the
 * portal login page; the other button returns RESULT_OK with the launching intent (its "flag"
 * extra kept), and the caller then sends the backup through the device mail client.
 */
public class EmailBackupWithoutDaumIdPopup extends BaseDialog implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_email_backup_without_daum_id);
		setResult(RESULT_CANCELED);

		findViewByIdWithTextColorState(R.id.loginButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg)
				.setOnClickListener(this);
		findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okButton) {
			setResult(RESULT_OK, getIntent());
		} else {
			AirAccountManager.getInstance().showLoginPageIfNeeded(this);
		}
		finish();
	}
}
