/*
 * Confirmation dialog shown before a voice or video call is placed on a mobile data connection. It
 * reads the title, message and mode from the intent extras, shows two buttons with a
 * do-not-show-again checkbox, and sets its result to canceled by default. Confirm marks that a
 * call was requested, can turn off the matching 3G alarm preference, starts the voice or video
 * call and returns OK. Cancel can turn off the preference and, in voice mode, resets the call
 * state to waiting. Leaving a voice dialog without confirming also resets that state in onStop.
 */
package net.daum.android.air.activity.call_v2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipFlowManager;

public class VoipPopup3gAlarmActivity extends BaseDialog {

	private static final String TAG = VoipPopup3gAlarmActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "TEST";

	private String mTitle = null;
	private String mMessage = null;
	/**
	 * Set only by the confirm button; onStop reads it to tell a started call from a dismissed
	 * dialog.
	 */
	private boolean bCallRequested = false;
	/**
	 * Mode 1 is voice and any other value takes the video branches; a missing extra falls back to
	 * 1.
	 */
	private int mMode = 1;

	public static final int MODE_VOICE_CALL_3G_ALARM = 1;
	public static final int MODE_VIDEO_CALL_3G_ALARM = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_message);

		Bundle extras = this.getIntent().getExtras();

		mTitle = extras.getString("message_popup_title");
		mMessage = extras.getString("message_popup_message");
		mMode = extras.getInt("type", 1);

		// Any close other than confirm, including the back key, reports RESULT_CANCELED along with
		// the launching intent.
		setResult(RESULT_CANCELED, getIntent());
		initView();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// 통화 요청 없이 닫히면 음성통화 상태를 초기화
		if(bCallRequested == false){
			if(mMode == 1){
				AirVoipCallManager.setCurrentCallState(AirVoipCallManager.CALL_STATE_WAIT);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		TextView title = (TextView)super.findViewById(R.id.messagePopup_title);
		TextView message = (TextView)super.findViewById(R.id.messagePopup_message);
		LinearLayout reshowCheckLayout = (LinearLayout)super.findViewById(R.id.messagePopup_reshowCheckLayout);
		final CheckBox reshowCheckBox = (CheckBox)super.findViewById(R.id.messagePopup_Check);
		Button singleButton = (Button)super.findViewById(R.id.messagePopup_singleButton);
		LinearLayout dualLayout = (LinearLayout)super.findViewById(R.id.messagePopup_dualButtonLayout);
		Button leftButton = (Button)super.findViewById(R.id.messagePopup_leftButton);
		Button rightButton = (Button)super.findViewById(R.id.messagePopup_rightButton);

		title.setText(mTitle);
		message.setText(mMessage);

		singleButton.setVisibility(View.GONE);
		dualLayout.setVisibility(View.VISIBLE);

		leftButton.setText(R.string.label_confirm);
		rightButton.setText(R.string.button_cancel);

		reshowCheckLayout.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)singleButton.getLayoutParams();
		param.topMargin = 0;

		param = (LinearLayout.LayoutParams)dualLayout.getLayoutParams();
		param.topMargin = 0;

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the call starts, so the onStop that follows finish() leaves the call
				// state alone.
				bCallRequested = true;
				if(mMode == 1){
					// A ticked checkbox turns off the voice-call 3G alarm preference before the
					// call is started.
					if(reshowCheckBox.isChecked()) {
						AirPreferenceManager.getInstance().setCall3GAlarm(false);
					}
					AirVoipFlowManager.requestStartVoiceCallActivity(null);
					AirVoipCallManager.reqeustInitializeCall(true);
				}else{
					if(reshowCheckBox.isChecked()) {
						AirPreferenceManager.getInstance().setVideoCall3GAlarm(false);
					}
					AirVoipCallManager.requestVideoCall(true);
				}
				// Only this path replaces the default canceled result with RESULT_OK.
				setResult(RESULT_OK,getIntent());
				finish();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mMode == 1){
					if(reshowCheckBox.isChecked()) {
						AirPreferenceManager.getInstance().setCall3GAlarm(false);
					}
					// Cancel resets the voice call state right away; video mode changes no call
					// state here.
					AirVoipCallManager.setCurrentCallState(AirVoipCallManager.CALL_STATE_WAIT);
				}else{
					if(reshowCheckBox.isChecked()) {
						AirPreferenceManager.getInstance().setVideoCall3GAlarm(false);
					}
				}
				finish();
			}
		});
	}
}
