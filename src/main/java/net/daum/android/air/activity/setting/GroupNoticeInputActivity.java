/*
 * Specialises the full-screen input screen for writing or editing a group notice. The group id and
 * any existing notice arrive as intent extras. The title is fixed, and the hint and confirmation
 * texts depend on whether a notice exists. onConfirm saves the text on the server in the
 * background and returns the resulting notice to the caller.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.ui.CharacterLengthFilter;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;

public class GroupNoticeInputActivity extends FullScreenInputActivity implements View.OnClickListener {
	
	private String mGid;
	private AirGroupNotice mGroupNotice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate because that call runs initView and getHintText,
		// which depend on mGroupNotice.
		Intent intent = getIntent();
		if (intent != null) {
			mGid = intent.getStringExtra("GID");
			mGroupNotice = (AirGroupNotice) intent.getParcelableExtra("GROUP_NOTICE");
		}
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		// Replaces any input filters with a CharacterLengthFilter limited to 1000.
		mEditText.setFilters(new InputFilter[] {
				new CharacterLengthFilter(this, 1000)
		});
		// With no existing notice text, the field stays empty and mInitialText stays null.
		if (mGroupNotice == null || ValidationUtils.isEmpty(mGroupNotice.getText())) {
			return;
		}
		
		mEditText.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(mGroupNotice.getText(), true));
		mEditText.setSelection(mEditText.getText().length());
		
		// The raw notice text becomes the baseline for onBackPressed, while the field shows the
		// emoticon-rendered form.
		mInitialText = mGroupNotice.getText();
	}
	
	@Override
	protected String getTitleText() {
		return getString(R.string.setting_talkroom_menu_title_input_notice);
	}
	
	@Override
	protected String getHintText() {
		return getString(mGroupNotice == null ? R.string.setting_talkroom_menu_input_notice_hint : R.string.setting_talkroom_menu_input_notice_hint2);
	}
	
	@Override
	protected String getConfirmMessage() {
		return getString(mGroupNotice == null ? R.string.setting_talkroom_menu_input_notice_add_confirm :
				R.string.setting_talkroom_menu_input_notice_edit_confirm);
	}
	
	@Override
	protected void onConfirm() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				beginBusy(R.string.regist_notice_ing);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				ActionStatManager.getInstance().increaseActionCnt(12015);
				final String inputText = getInputText();
				// Empty input skips the server call and reports 0, so the unchanged notice is
				// returned.
				if (!ValidationUtils.isEmpty(inputText)) {
					try {
						mGroupNotice = MessageDao.setGroupNotice(AirPreferenceManager.getInstance().getCookie(), mGid, inputText);
					} catch (AirHttpException e) {
						// An HTTP failure reports 1, so a network error is shown and the screen
						// stays open.
						return 1;
					}
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				endBusy();
				if (result == 1) {
					showMessage(R.string.error_title_network, R.string.error_message_network);
					return;
				}
				
				setResult(RESULT_OK, new Intent().putExtra("GROUP_NOTICE", mGroupNotice));
				finish();
			}
		}.execute();
		
	}
}
