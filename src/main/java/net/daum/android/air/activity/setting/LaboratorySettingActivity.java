/*
 * Settings screen for experimental features that shows a join popup until preference flag 128 is
 * set, then the list of rows that buildItems returns. Each row class reads and flips its own value
 * through mPreferenceManager, then calls notifyDataSetChanged so the list redraws. The splash
 * image is chosen in two steps: a gallery pick (request 41) leads to the crop editor (request 42),
 * and the rotated result becomes the stored splash path. On destroy, the usage strings of the
 * LoggableSettingsItem rows are collected and handed to LaboratoryLogSendingTask. ReLaunchTask
 * tears the application down, starts MainActivity and kills the current process.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.InputBoxEditPopup;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.setting.laboratory.AirAutoReplyManager;
import net.daum.android.air.activity.setting.laboratory.AutoReplySetActivity;
import net.daum.android.air.activity.setting.laboratory.MyFortuneView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;

public class LaboratorySettingActivity extends BaseSettingsActivity {
	private int popupTestCnt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Guarded because the join-popup branch of initView never calls super.initView, so the
		// list and its adapter may not exist yet.
		if (mSettingsAdapter != null) {
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, so the usage log reflects row values as the user leaves the
		// screen; false is passed as the appRestart argument.
		sendLaboratoryLog(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void initView() {
		// Until flag 128 is true, only the join popup layout is shown and no settings rows are
		// built.
		if (!AirPreferenceManager.getInstance().getFlagValue(128)) {
			setContentView(R.layout.laboratory_join_popup);
			// The popup is locked to portrait; the else branch resets this to UNSPECIFIED so the
			// list follows device rotation again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setHeaderTitle(R.string.settings_menu_laboratory, 1);
			findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AirPreferenceManager.getInstance().setFlagValue(128, true);
					AirToastManager.showToastMessageCustom(R.string.laboratory_join_toast, Toast.LENGTH_SHORT);
					// Calling initView again now takes the else branch because the flag was just
					// set, so the popup is replaced by the settings list without restarting the
					// activity.
					initView();
				}
			});
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			super.initView();
			setHeaderTitle(R.string.settings_menu_laboratory, 1);
		}
	}

	@Override
	protected void initHeaderView(ListView listView) {
		// Inflated with a null parent, so the header takes no layout params from the ListView.
		View header = getLayoutInflater().inflate(R.layout.laboratory_item_header, null);
		listView.addHeaderView(header);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled here; every result, handled or not, still reaches
		// super.onActivityResult afterwards.
		if (resultCode == Activity.RESULT_OK)
			switch (requestCode) {

				// 그룹톡 오픈 채팅, 단체채팅방 알림 예외 입력
				case 110:
					if (data != null) {
						// InputBoxEditPopup returns the typed text in the EDIT_TEXT_DEFAULT extra;
						// this is the popup opened with request 110 by
						// GroupNotiBlockExceptionSettingsItem.
						mPreferenceManager.setGroupNotiExceptionString(data.getStringExtra("EDIT_TEXT_DEFAULT"));
						mSettingsAdapter.notifyDataSetChanged();
					}

					break;
				// 웹뷰 테마 URL 입력

				case 12:
					// Result of the popup opened with request 12 by TalkWebViewThemeItem; the
					// returned URL is stored as-is.
					String themeUrl = data.getStringExtra("EDIT_TEXT_DEFAULT");
					mPreferenceManager.setTalkWebViewThemeUrl(themeUrl);
					mSettingsAdapter.notifyDataSetChanged();

					break;

				case 41:
					if (data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {
						Rect contentRect = new Rect();
						Window window = LaboratorySettingActivity.this.getWindow();
						// The visible display frame's top edge is the space taken by the status
						// bar, and it is subtracted from the height below.
						window.getDecorView().getWindowVisibleDisplayFrame(contentRect);
						Display display = getWindowManager().getDefaultDisplay();
						int orientation = display.getOrientation();
						int screenWidth, screenHeight;
						// When the display is rotated, width and height are swapped so the values
						// passed on are in natural orientation. For example, a 1280x720 display at
						// ROTATION_90 gives width 720 and height 1280, and a frame top of 50 then
						// leaves a height of 1230.
						if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
							screenWidth  = display.getHeight();
							screenHeight = display.getWidth();
						} else {
							screenWidth  = display.getWidth();
							screenHeight = display.getHeight();
						}
						// The top is subtracted only when it lies strictly between 0 and the
						// height, so a zero or out-of-range frame leaves the height unchanged.
						if (contentRect.top > 0 && contentRect.top < screenHeight)
							screenHeight -= contentRect.top;

						String filePath = FileUtils.generateImageFilePath();
						// The picked content URI is resolved to a file at a newly generated path,
						// and that file is wrapped as AirMedia for the editor.
						filePath = FileUtils.convertImageContentUriToFilePath(mContext, data.getData(), filePath);
						AirMedia media = new AirMedia(filePath);

						// Request code 42 routes the edited image back to the next case; the
						// screen size is passed as a float array.
						ImageEditCropActivity.invokeActivity(this, 42, media, getString(R.string.title_image_editor), new float[]{screenWidth, screenHeight});
					}
					break;
				case 42:
					if (resultCode == Activity.RESULT_OK && data != null) {
						AirMedia media = data.getParcelableExtra("MEDIA_FILE_LIST");
						if (media != null) {
							String filePath = FileUtils.generateImageFilePath();
							// The edited image is written to a fresh file using the rotation and
							// crop range chosen in the editor. If this returns false, no path is
							// stored and the out-of-memory toast is shown.
							if (PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), filePath, 1024, 0, 100, media.getOriginFileUse(), media.getRotate(), media.getCropRange())) {
								mPreferenceManager.setSplashImagePath(filePath);
								AirToastManager.showToastMessageCustom(R.string.splash_setting_complete, Toast.LENGTH_SHORT);
							} else {
								AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
							}
						}
					}
					break;
				case 602:
					if (resultCode == Activity.RESULT_OK) {
						// Request 602 clears the splash path by storing null.
						mPreferenceManager.setSplashImagePath(null);
					}
					break;

			}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected ArrayList<SettingsItem> buildItems() {
		// List order sets row order on screen. It also sets the order of the usage log, because
		// getLaboratoryLogParamList walks mItemArray.
		ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();
		array.add(new SplashScreenSettingsItem());
		array.add(new SplashScreenResetItem());
		array.add(new SkipNotificationSettingsItem());
		array.add(new BlueAndWhiteItem());
		array.add(new AutoMainTabHideItem());
		return array;
	}

	private class FortuneTestItem extends SettingsItem {

		public FortuneTestItem() {
			super(getString(R.string.my_fortune_setting_title), getString(R.string.my_fortune_title), getString(R.string.my_fortune_setting_summary));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			// Flag 256 is shared with the two fortune rows below, whose isRowEnable returns the
			// same flag, so turning this off disables those rows.
			return mPreferenceManager.getFlagValue(256);
		}

		@Override
		public void onItemClick() {
			mPreferenceManager.setFlagValue(256, !mPreferenceManager.getFlagValue(256));
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	private class FortuneProfileSettingItem extends SettingsItem {
		public FortuneProfileSettingItem() {
			super(null, getString(R.string.my_fortune_label_edit_user_info), getString(R.string.my_fortune_label_edit_user_info_summary));
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public boolean isRowEnable() {
			return mPreferenceManager.getFlagValue(256);
		}

		@Override
		public void onItemClick() {
			LinkifyWrappingActivity.invokeActivity(mContext, getString(R.string.my_fortune_title), "http://fortune.example/user/info");
			// Opens the web page for editing user info, then removes MyFortuneView's cached data.
			MyFortuneView.removeCacheData(mContext);
		}
	}

	private class FortuneAutoRefreshItem extends SettingsItem {
		public FortuneAutoRefreshItem() {
			super(null, getString(R.string.my_fortune_auto_update), null);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return MyFortuneView.isAutoUpdate(mContext);
		}

		@Override
		public boolean isRowEnable() {
			return mPreferenceManager.getFlagValue(256);
		}

		@Override
		public void onItemClick() {
			MyFortuneView.setAutoUpdate(mContext, !MyFortuneView.isAutoUpdate(mContext));
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	private class MobileWebSearchItem extends SettingsItem {
		public MobileWebSearchItem() {
			super(mContext, R.string.lab_search_header_title, R.string.lab_search_on_web_title, NO_RES_ID);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getMobileWebSearchEnable();
		}

		@Override
		public void onItemClick() {
			mPreferenceManager.setMobileWebSearchEnable(!mPreferenceManager.getMobileWebSearchEnable());
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	private class SkipNotificationSettingsItem extends LoggableSettingsItem {

		public SkipNotificationSettingsItem() {
			super(mContext, R.string.settings_title_skip_notification, R.string.settings_menu_skip_notification, R.string.settings_comment_skip_notification);
		}
		
		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			startActivity(new Intent(LaboratorySettingActivity.this, AutoReplySetActivity.class));
		}

		@Override
		public String getUsingLog() {
			// Logs the number of auto-reply entries instead of a checked state, for example
			// "autore=3".
			return getType() + '=' + AirAutoReplyManager.getInstance().getItemSize();
		}
		
		@Override
		public String getType() {
			return "autore";
		}
	}

	private class BlueAndWhiteItem extends LoggableSettingsItem {
		public BlueAndWhiteItem() {
			super(mContext, R.string.settings_lab_grouptalk_header_title, R.string.settings_lab_blueandwhite_enable_title, R.string.settings_lab_blueandwhite_enable_summary);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getLabBlueAndWhiteEnabled();
		}

		@Override
		public void onItemClick() {
			mPreferenceManager.setLabBlueAndWhiteEnabled(!mPreferenceManager.getLabBlueAndWhiteEnabled());
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
		public String getType() {
			return "bnw";
		}
	}

	private class AutoMainTabHideItem extends LoggableSettingsItem {
		public AutoMainTabHideItem() {
			super(mContext, R.string.screen_action, R.string.auto_main_tab_hide_title, R.string.auto_main_tab_hide_summary);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mPreferenceManager.getAutoMainTabHideEnable();
		}

		@Override
		public void onItemClick() {
			// If the option is on and about to be turned off, the tab widget is shown first, so
			// the tabs do not stay hidden once hiding is disabled.
			if (mPreferenceManager.getAutoMainTabHideEnable()) {
				AirApplication.getInstance().showTabWidget(true);
			}
			mPreferenceManager.setAutoMainTabHideEnable(!mPreferenceManager.getAutoMainTabHideEnable());
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
		public String getType() {
			return "mtabhide";
		}
	}

	private class GroupNotiBlockExceptionSettingsItem extends SettingsItem {

		public GroupNotiBlockExceptionSettingsItem() {
			super(mContext, R.string.settings_lab_grouptalk_header_title, R.string.lab_group_alarm_title, NO_RES_ID);
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			// No separate flag exists: the row counts as checked exactly when an exception string
			// is stored.
			return !ValidationUtils.isEmpty(mPreferenceManager.getGroupNotiExceptionString());
		}

		@Override
		public CharSequence getSummary() {
			CharSequence summary;
			if (!ValidationUtils.isEmpty(mPreferenceManager.getGroupNotiExceptionString())) {
				summary = getString(R.string.lab_group_alarm_enabled_summary_format, mPreferenceManager.getGroupNotiExceptionString());
			} else {
				summary = getString(R.string.lab_group_alarm_disabled_summary);
			}
			return summary;
		}

		@Override
		public void onItemClick() {
			// Clicking a checked row clears the string; clicking an unchecked row opens the input
			// popup with request 110, and the typed text is saved in onActivityResult.
			if (!ValidationUtils.isEmpty(mPreferenceManager.getGroupNotiExceptionString())) {
				mPreferenceManager.setGroupNotiExceptionString(null);
				mSettingsAdapter.notifyDataSetChanged();
			} else {
				InputBoxEditPopup.invokeActivityForResult(LaboratorySettingActivity.this, getString(R.string.lab_group_alarm_regist_title),
						getString(R.string.lab_group_alarm_regist_body), null, null, -1, false, null, null, 110);
			}
		}
	}

	private class TalkWebViewThemeItem extends SettingsItem {
		public TalkWebViewThemeItem() {
			super(getResources().getString(R.string.talk_webview_theme_title), getResources().getString(R.string.talk_webview_theme_title));
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public String getSelectedItemText() {
			return mPreferenceManager.getTalkWebViewThemeUrl();
		}

		@Override
		public void onItemClick() {
			String defaultText = "http://";
			if (!ValidationUtils.isEmpty(mPreferenceManager.getTalkWebViewThemeUrl())) {
				defaultText = mPreferenceManager.getTalkWebViewThemeUrl();
			}

			InputBoxEditPopup.invokeActivityForResult(LaboratorySettingActivity.this, getResources().getString(R.string.talk_webview_theme_url_title),
				getResources().getString(R.string.talk_webview_theme_message), defaultText, getResources().getString(R.string.talk_webview_theme_edit_hint), -1, false, null, null,
				12);
		}
	}

	private abstract class LoggableSettingsItem extends SettingsItem {
		public LoggableSettingsItem(CharSequence headerTitle, CharSequence title, CharSequence summary) {
			super(headerTitle, title, summary);
		}

		public LoggableSettingsItem(Context context, int headerTitleId, int titleId, int summaryId) {
			super(context, headerTitleId, titleId, summaryId);
		}

		public String getUsingLog() {
			// Checkbox rows log "type=checked", for example "bnw=true". Other rows return null,
			// and getLaboratoryLogParamList skips null or empty values, unless a subclass
			// overrides this as SkipNotificationSettingsItem and SplashScreenSettingsItem do.
			return isCheckBoxEnable() ? (getType() + '=' + isChecked()) : null;
		}
		
		public abstract String getType();
	}

	private class SplashScreenSettingsItem extends LoggableSettingsItem {
		public SplashScreenSettingsItem() {
			super(getString(R.string.splash_setting_title), getString(R.string.splash_select_album), getString(R.string.splash_select_album_summary));
		}

		@Override
		public boolean isArrowEnable() {
			return true;
		}

		@Override
		public void onItemClick() {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				// The picker result returns as request 41 in onActivityResult and starts the crop
				// flow.
				startActivityForResult(intent, 41);
				AirLaunchManager.getInstance().setIgnoreKey(getIntent());
			} catch (ActivityNotFoundException e) {
				AirToastManager.showToastMessageCustom(R.string.error_toast_no_photo_picker_apps, Toast.LENGTH_SHORT);
			}
		}
		
		@Override
		public String getUsingLog() {
			// Logs whether a splash image path is stored, for example "Spl=true".
			return getType() + '=' + (!ValidationUtils.isEmpty(mPreferenceManager.getSplashImagePath()));
		}
		
		@Override
		public String getType() {
			return "Spl";
		}
		
	}



	// 스플래쉬 이미지 리셋
	private class SplashScreenResetItem extends SettingsItem {
		public SplashScreenResetItem() {
			super(null, getString(R.string.splash_reset), null);
		}

		@Override
		public boolean isRowEnable() {
			// The row is enabled only while a non-empty splash path is stored.
			return !ValidationUtils.isEmpty(mPreferenceManager.getSplashImagePath());
		}

		@Override
		public void onItemClick() {
			// Resetting stores an empty string, which disables this row on the redraw that
			// follows.
			mPreferenceManager.setSplashImagePath("");
			AirToastManager.showToastMessageCustom(R.string.splash_reset_complete, Toast.LENGTH_SHORT);
			mSettingsAdapter.notifyDataSetChanged();
		}
		
		@Override
		public boolean isArrowEnable() {
			return true;
		}
	}

	private void sendLaboratoryLog(boolean appRestart) {
		if (mItemArray != null) {
			// mItemArray stays null while only the join popup was shown, and in that case nothing
			// is sent.
			new LaboratoryLogSendingTask(this, getLaboratoryLogParamList(), appRestart).execute();
		}
	}

	/**
	 * Restarts the app. onPreExecute shows a busy indicator, doInBackground uninitializes
	 * AirApplication and waits 500 ms, and onPostExecute ends the busy state, starts MainActivity
	 * with CLEAR_TOP, finishes the given activity and kills the process.
	 */
	public static class ReLaunchTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The task keeps a strong reference to the activity, which it uses for the busy UI and for
		 * starting MainActivity.
		 */
		private BaseActivity mActivity;

		public ReLaunchTask(BaseActivity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			mActivity.beginBusy(R.string.setting_saving);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AirApplication.getInstance().unInitialize();
			SystemClock.sleep(500);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mActivity.endBusy();
			Intent intent = new Intent(mActivity.getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			mActivity.finish();
			// Ends the current process right after MainActivity has been requested and the
			// activity finished, so nothing from this process keeps running after the restart.
			Process.killProcess(Process.myPid());
		}
	}

	private List<String> getLaboratoryLogParamList() {
		List<String> paramList = new ArrayList<String>();
		// Only LoggableSettingsItem rows contribute. With the current rows, the list could be
		// ["Spl=false", "autore=0", "bnw=true", "mtabhide=false"]; SplashScreenResetItem never
		// appears because it is not loggable.
		for (SettingsItem item : mItemArray) {
			if (item instanceof LoggableSettingsItem) {
				LoggableSettingsItem loggableItem = (LoggableSettingsItem) item;
				String using = loggableItem.getUsingLog();
				if(!ValidationUtils.isEmpty(using)) {
					paramList.add(using);
				}
			}
		}

		return paramList;
	}

}
