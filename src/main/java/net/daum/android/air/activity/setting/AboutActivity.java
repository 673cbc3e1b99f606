/*
 * Shows an about screen with the installed and the latest known app version, and sends its buttons
 * to the store listing or to in-app web pages. initView runs once from onCreate, after the layout
 * is set. It reads the latest version from preferences and the installed one from the package
 * manager, then fills two text views. It hooks one shared click listener to six buttons and hides
 * three of them outside the domestic locale. The update button is enabled only when the two
 * versions differ and the version check reports an update.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * 1. 현재 버전
 * 2. 최신 버전
 * 3. 업데이트 받으러가기
 * 4. 다른 어플리캐이션
 * 5. FAQ
 * 6. 서비스 약관
 * 7. 개인정보처리방침
 */
public class AboutActivity extends BaseActivity {

	private static final String FILTER = "mypeople";	
	private static final boolean TR_LOG = false;
    private static final String TAG = AboutActivity.class.getSimpleName();
	
	/**
	 * Set in onCreate and passed as the context for every WebViewActivity launch.
	 */
	private Context mContext;
	/**
	 * Installed version name, valid only after initView has run.
	 */
	private String currentVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_about);
		setHeaderTitle(R.string.title_about, 1);

		mContext = this;
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		
		String newVersion = AirPreferenceManager.getInstance().getNewVersion();
		TextView appVersionView = (TextView) findViewById(R.id.about_app_version);
		// Seeded with the stored latest version, so a failed package lookup leaves both versions
		// equal, which later disables the update button.
		currentVersion = newVersion;
		try {
			PackageManager manager = getPackageManager();
			// Flags 0 asks for no extra package data; only versionName is read.
			PackageInfo info = manager.getPackageInfo(getPackageName(),	0);
			currentVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		String primaryFullyActivated = "";
		if(AirPushManager.isPrimaryFullyActivated()) {
			primaryFullyActivated = "@";
		}
		
		// For example, versionName "4.0" with primary activation gives "<label> : 4.0.5A191@"; the
		// suffix is appended verbatim, and "@" only when isPrimaryFullyActivated returns true.
		String currentVersionText = getText(R.string.settings_about_current_version) + " : " + currentVersion + ".5A191"+primaryFullyActivated;
		
		appVersionView.setText(currentVersionText);
		
		TextView newVersionView = (TextView) findViewById(R.id.about_new_version);
		// When no latest version is stored, newVersion is null and string concatenation prints it
		// as "null".
		String latestVersionText = getText(R.string.settings_about_latest_version) + " : " + newVersion;
		newVersionView.setText(latestVersionText);

		View.OnClickListener btnOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.about_minor_update:
					{
						// Opening the store is refused while a VoIP call is connected with its UI
						// visible; a message is shown instead.
						if(AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
							showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
						} else {
							//시장 이동.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// NEW_TASK starts the store app in its own task rather than on this
							// activity's stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							intent.setData(Uri.parse("market://details?id=net.daum.android.air")); 
							startActivity(intent);
						}
						break;
					}
					case R.id.about_daum_web:
						WebViewActivity.invokeActivity(mContext, R.string.title_daum, "http://m.daum.net", null, 0, 0L);
						break;
					case R.id.about_another_app:
						WebViewActivity.invokeActivity(mContext, R.string.title_daum, "http://m.daum.net/androidapp.daum", null, 0, 0L);
						break;
					case R.id.about_faq:
						WebViewActivity.invokeActivityForFAQ(mContext, R.string.settings_menu_help);
						break;
					case R.id.about_clause:
						WebViewActivity.invokeActivityForPROVISION(mContext, R.string.title_clause_mypeople);
						break;
					case R.id.about_info:
						WebViewActivity.invokeActivityForMPPROVISION(mContext, R.string.settings_about_private_data_policy);
						break;
				}
			}
		};

		findViewById(R.id.about_minor_update).setOnClickListener(btnOnClickListener);
		findViewById(R.id.about_daum_web).setOnClickListener(btnOnClickListener);
		findViewById(R.id.about_another_app).setOnClickListener(btnOnClickListener);
		findViewById(R.id.about_faq).setOnClickListener(btnOnClickListener);
		findViewById(R.id.about_clause).setOnClickListener(btnOnClickListener);
		findViewById(R.id.about_info).setOnClickListener(btnOnClickListener);
		
		//IF not Domestic version, invisible buttons
		if (!AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {			
			// Hidden buttons keep their listener but cannot be tapped while GONE.
			findViewById(R.id.about_daum_web).setVisibility(View.GONE);
			findViewById(R.id.about_another_app).setVisibility(View.GONE);
			findViewById(R.id.about_faq).setVisibility(View.GONE);
		}
		
		Button minorUpdate = (Button) findViewById(R.id.about_minor_update);
		// For example, a stored "2.1" against an installed "2.0" is non-null and different, so the
		// button follows isVersionUpdated; a null or identical stored version disables it.
		if(newVersion != null && !newVersion.equals(currentVersion)) {
			minorUpdate.setEnabled(ValidationUtils.isVersionUpdated(newVersion, currentVersion));
		} else {
			minorUpdate.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
