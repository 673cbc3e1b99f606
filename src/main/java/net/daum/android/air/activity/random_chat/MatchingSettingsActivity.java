/*
 * Lets the user edit random-chat matching preferences (matching on or off, own sex, wanted partner
 * sex, an age range and notifications) on a working copy, and sends them to the server only when
 * confirmed. initView loads the stored string, or a default, into mSettingInfo and keeps a second
 * object in mPrevSettingInfo. The inner SettingsItem rows read and change mSettingInfo directly,
 * and the range seek bar writes ages into it through onRangeSeekBarValuesChanged. save and cancel
 * compare the working copy with that second object to decide whether to finish at once or to go
 * through a yes/no MessagePopup, whose answer comes back through onActivityResult.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.BaseSettingsActivity;
import net.daum.android.air.activity.setting.SettingsItem;
import net.daum.android.air.activity.view.RangeSeekBar;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;

public class MatchingSettingsActivity extends BaseSettingsActivity implements RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {
	private static final int REQUEST_CODE_CONFIRM_OFF = 0;

	/**
	 * Working copy that every row and the seek bar read and change; mPrevSettingInfo is built from
	 * it before any edit, so equals can detect changes.
	 */
	private RandomChatSettingInfo mSettingInfo;
	private RandomChatSettingInfo mPrevSettingInfo;
	public static final int MIN_AGE = 18;
	public static final int MAX_AGE = 70;
	/**
	 * Smallest accepted gap between the upper and lower age, checked in
	 * onRangeSeekBarValuesChanged; for example 20 to 23 (gap 3) is rejected and 20 to 24 is
	 * accepted.
	 */
	public static final int MIN_RANGE = 4;

	private RangeSeekBar<Integer> mSeekBar;


	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
    }

	@Override
	public void initView() {
		// Stored preferences are a string that the RandomChatSettingInfo constructor parses; an
		// empty value falls back to the defaults below.
		String strData = AirPreferenceManager.getInstance().getRandomChatSetting();
		if (!ValidationUtils.isEmpty(strData)) {
			mSettingInfo = new RandomChatSettingInfo(strData);
		} else {
			// Default Setting
			mSettingInfo = new RandomChatSettingInfo(true, "M", "F", MIN_AGE, MAX_AGE, true);
		}
		// Separate object built before any row exists, so that later edits to mSettingInfo show up
		// as a difference in save and cancel.
		mPrevSettingInfo = new RandomChatSettingInfo(mSettingInfo);

		super.initView();
		setHeaderTitle(R.string.tab_setting, 268435473);
		setHeaderButtonText(16, R.string.label_confirm);

		// popupConfirmed is false here, so switching random chat off still raises the confirmation
		// popup first.
		findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(false);
			}
		});
		ListView listView = (ListView)findViewById(R.id.settingsList);
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(Color.WHITE);
		listView.setSelector(R.drawable.selector_setting_list_row_background_for_white_bg);
	}

	@Override
    protected ArrayList<SettingsItem> buildItems() {
		// Order matters: the on/off row must stay first, because when random chat is disabled the
		// adapter reports a count of 1 and shows only the first item.
		ArrayList<SettingsItem> arrayItems = new ArrayList<SettingsItem>();

		arrayItems.add(new RandomChatSettingsItem());
		arrayItems.add(new MyProfileMaleSettingsItem());
		arrayItems.add(new MyProfileFemaleSettingsItem());
		arrayItems.add(new OtherMaleOnlySettingsItem());
		arrayItems.add(new OtherFemaleOnlySettingsItem());
		arrayItems.add(new OtherAllManSettingsItem());
		arrayItems.add(new AgeLimitsSettingsItem());
		arrayItems.add(new NotificationSettingsItem());
		return arrayItems;
	}

	/**
	 * popupConfirmed is true only when called from onActivityResult after the user accepted the
	 * turn-off prompt.
	 */
	private void save(boolean popupConfirmed) {
		// Unchanged settings need no network call, so the screen just closes.
		if (mPrevSettingInfo.equals(mSettingInfo)) {
			finish();
		} else {

			// Switching random chat off asks first; a RESULT_OK from that popup re-enters here as
			// save(true).
			if (!popupConfirmed && !mSettingInfo.isUsing()) {
				Intent intent = new Intent(this, MessagePopup.class);
				intent.putExtra("message_popup_message", getResources().getString(R.string.setting_matching_use_random_chat_off_toast));
				intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
				startActivityForResult(intent, REQUEST_CODE_CONFIRM_OFF);
			} else {
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						beginBusy(R.string.regist_profile_saving);
					}

					@Override
					protected Boolean doInBackground(Void... params) {
						// When turning off, only deActiveRandomChatService is called and nothing
						// is written to preferences; when on, the settings are cached locally only
						// after setRandomChatSetting succeeds, so a failure leaves the stored copy
						// unchanged.
						boolean isSucceed = true;

						if (!mSettingInfo.isUsing()) {
							isSucceed = RandomChatManager.getInstance().deActiveRandomChatService();
						} else if (RandomChatDao.getInstance().setRandomChatSetting(mSettingInfo)) {
							AirPreferenceManager.getInstance().setRandomChatSetting(mSettingInfo.getJsonData());
						} else {
							isSucceed = false;
						}
						
						return isSucceed;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The activity may already be closing when the task ends; then the busy
						// state and result are left untouched.
						if (!isFinishing()) {
							endBusy();
							if (result) {

								// A separate result code tells the caller that random chat was
								// switched off, while RESULT_OK reports updated settings.
								if (!mSettingInfo.isUsing()) {
									setResult(C.ActivityResult.RESULT_RANDOM_CHAT_DEACTIVE);
								} else {
									setResult(RESULT_OK);
								}
								finish();
							} else {
								// On failure the screen stays open with the edits kept, so the
								// confirm button can be pressed again.
								AirToastManager.showToastMessageCustom(R.string.error_message_network, Toast.LENGTH_SHORT);
							}
						}
					}
				}.execute();
			}
		}
	}

	private void cancel(boolean popupConfirmed) {
		// Unchanged settings close at once; otherwise a discard prompt is shown, and its RESULT_OK
		// is handled in onActivityResult.
		if (popupConfirmed || mPrevSettingInfo.equals(mSettingInfo)) {
			finish();
		} else {
			Intent intent = new Intent(this, MessagePopup.class);
			intent.putExtra("message_popup_message", getResources().getString(R.string.confirm_cancel_profile_edit));
			intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
			startActivityForResult(intent, C.ActivityRequest.ACTIVITY_FINISH);
		}
	}

	@Override
    public void onBackPressed() {
		cancel(false);
    }

	@Override
	protected ArrayAdapter<SettingsItem> createAdapter(ArrayList<SettingsItem> itemArray) {

		// One seek bar instance is created here and handed to the adapter, which moves it into
		// whichever row shows the age item.
		mSeekBar = new RangeSeekBar<Integer>(MIN_AGE, MAX_AGE, this);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Places the bar left of the seekInfo label, so the row layout must contain a view with
		// that id.
		params.addRule(RelativeLayout.LEFT_OF, R.id.seekInfo);

		mSeekBar.setLayoutParams(params);
		// Callbacks fire during the drag, so the range check and the label update run
		// continuously.
		mSeekBar.setNotifyWhileDragging(true);
		mSeekBar.setOnRangeSeekBarChangeListener(this);

		// Thumbs start at the loaded or default ages.
		mSeekBar.setSelectedMinValue(mSettingInfo.getMinAge());
		mSeekBar.setSelectedMaxValue(mSettingInfo.getMaxAge());

		return new MatchingSettingsAdapter(this, R.layout.setting_list_row, itemArray, mSeekBar);
	}



	/**
	 * Master on/off row; its value drives isRowEnable of every other row and how many rows the
	 * adapter exposes.
	 */
	private class RandomChatSettingsItem extends SettingsItem {
		public RandomChatSettingsItem() {
			super(null, getString(R.string.setting_matching_use_random_chat), getString(R.string.setting_matching_use_random_chat_summary));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mSettingInfo.isUsing();
		}

		@Override
		public void onItemClick() {
			final boolean checked = !mSettingInfo.isUsing();
			mSettingInfo.setUsing(checked);
			((MatchingSettingsAdapter)mSettingsAdapter).setDisableRandomChat(!checked);
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The sex rows act like radio buttons: each writes one code ("M" or "F" for own sex, "M", "F"
	 * or "A" for partner) and shows as checked when the stored value equals it.
	 */
	private class MyProfileMaleSettingsItem extends SettingsItem {
		public MyProfileMaleSettingsItem() {
			super(getString(R.string.setting_matching_group_title_my_sex), getString(R.string.setting_matching_label_male));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return ValidationUtils.isSame(mSettingInfo.getMySex(), "M");
		}

		@Override
		public void onItemClick() {
			mSettingInfo.setMySex("M");
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	private class MyProfileFemaleSettingsItem extends SettingsItem {
		public MyProfileFemaleSettingsItem() {
			super(null, getString(R.string.setting_matching_label_female));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return ValidationUtils.isSame(mSettingInfo.getMySex(), "F");
		}

		@Override
		public void onItemClick() {
			mSettingInfo.setMySex("F");
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	private class OtherMaleOnlySettingsItem extends SettingsItem {
		public OtherMaleOnlySettingsItem() {
			super(getString(R.string.setting_matching_group_title_other_sex), getString(R.string.setting_matching_label_male_only));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return ValidationUtils.isSame(mSettingInfo.getOtherSex(), "M");
		}

		@Override
		public void onItemClick() {
			mSettingInfo.setOtherSex("M");
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	private class OtherFemaleOnlySettingsItem extends SettingsItem {
		public OtherFemaleOnlySettingsItem() {
			super(null, getString(R.string.setting_matching_label_female_only));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return ValidationUtils.isSame(mSettingInfo.getOtherSex(), "F");
		}

		@Override
		public void onItemClick() {
			mSettingInfo.setOtherSex("F");
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	private class OtherAllManSettingsItem extends SettingsItem {
		public OtherAllManSettingsItem() {
			super(null, getString(R.string.setting_matching_label_all_man));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return ValidationUtils.isSame(mSettingInfo.getOtherSex(), "A");
		}

		@Override
		public void onItemClick() {
			mSettingInfo.setOtherSex("A");
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	/**
	 * Uses the seek bar layout in the adapter instead of a checkbox; its text shows the current
	 * minimum and maximum ages.
	 */
	private class AgeLimitsSettingsItem extends SettingsItem {
		public AgeLimitsSettingsItem() {
			super(getString(R.string.setting_matching_group_title_age), getString(R.string.setting_matching_label_all_man));
		}

		@Override
		public boolean isButtonLayout(){
			return true;
		}

		@Override
        public String getSelectedItemText() {
			return getString(R.string.setting_matching_label_age_limits, mSettingInfo.getMinAge(), mSettingInfo.getMaxAge());
	    }

	    @Override
	    public boolean isRowEnable() {
			return mSettingInfo.isUsing();
		}

	}

	/**
	 * Toggles match notifications; the row is dimmed and its checkbox hidden while random chat is
	 * off.
	 */
	private class NotificationSettingsItem extends SettingsItem {
		public NotificationSettingsItem() {
			super(getString(R.string.settings_menu_notification), getString(R.string.setting_matching_label_matching_notification));
		}

		@Override
		public boolean isCheckBoxEnable() {
			return true;
		}

		@Override
		public boolean isChecked() {
			return mSettingInfo.isNotification();
		}

		@Override
		public void onItemClick() {
			final boolean checked = !mSettingInfo.isNotification();
			mSettingInfo.setNotification(checked);
			mSettingsAdapter.notifyDataSetChanged();
		}

		@Override
        public boolean isRowEnable() {
			return mSettingInfo.isUsing();
	    }
	}

	/**
	 * Routes popup answers: accepting the turn-off resumes the save and accepting the discard
	 * closes the screen. Any other answer keeps the user here, and other request codes go to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CONFIRM_OFF:
			if (resultCode == RESULT_OK) {
				save(true);
			}
			break;
		case C.ActivityRequest.ACTIVITY_FINISH:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue)
    {
		// A range narrower than MIN_RANGE is reverted to the last accepted one
		if((maxValue - minValue) < MIN_RANGE)
		{
			// Pushes the thumbs back to the last accepted ages; for example, moving the minimum
			// from 20 to 38 while the maximum is 40 (gap 2) snaps back to 20 to 40.
			mSeekBar.setSelectedMinValue(mSettingInfo.getMinAge());
			mSeekBar.setSelectedMaxValue(mSettingInfo.getMaxAge());
		}
		else
		{
			// Only ranges at least MIN_RANGE wide are written into the working copy.
			mSettingInfo.setMinAge(minValue);
			mSettingInfo.setMaxAge(maxValue);
		}

		// The adapter tags the bar with its row's seekInfo label; before the bar is bound to a row
		// the tag is null and only the settings are updated.
		TextView tagView = (TextView)bar.getTag();
		if (tagView != null) {
			tagView.setText(getString(R.string.setting_matching_label_age_limits, mSettingInfo.getMinAge(), mSettingInfo.getMaxAge()));
		}
    }
}
