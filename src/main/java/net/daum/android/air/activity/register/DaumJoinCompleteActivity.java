/*
 * Finishes account setup after DaumJoinActivity registers an id. It greets the user by nickname,
 * and the start button runs AirTask id 5. With an auth key in the extras, that task registers
 * through AirAuthManager using the new id and password. Without a key, it maps the id through
 * AirAccountManager and stores the id and password in preferences. Only these successes set
 * AUTHENTICATION_SUCCESS and finish, and the join screen then passes that result back to its own
 * caller.
 */
package net.daum.android.air.activity.register;

import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

import org.json.JSONException;

public class DaumJoinCompleteActivity extends BaseDialog {
	private static final boolean TR_LOG = false;

	private Button startButton;
	private TextView welcomeMessageText;
	private AirTask mRegistTask = null;
	private AirAuthManager mAuthManager;

	private Bundle bundle;

    AirPreferenceManager mPreferenceManager;

	private DaumJoinCompleteActivity mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_daum_complete);
		// Failure is the default result, so closing the dialog without a successful task reports
		// failure to the caller.
		setResult(C.ActivityResult.AUTHENTICATION_FAIL);
		mContext = this;
		bundle = getIntent().getExtras();
		mAuthManager = AirAuthManager.getInstance();
		initViews();
	}

	private void initViews() {
		welcomeMessageText = (TextView) findViewById(R.id.daum_join_welcome_message);
        mPreferenceManager = AirPreferenceManager.getInstance();
        // The greeting uses the "daumname" extra when present, and otherwise the value returned by
        // getPn from preferences.
        if (bundle != null) {
            if (bundle.getString("daumname") != null) {
                welcomeMessageText.setText(Html.fromHtml(getString(R.string.daum_join_welcome_message_format, bundle.getString("daumname"))));
            } else {
                welcomeMessageText.setText(Html.fromHtml(getString(R.string.daum_join_welcome_message_format, mPreferenceManager.getPn())));
            }
        } else {
            welcomeMessageText.setText(Html.fromHtml(getString(R.string.daum_join_welcome_message_format, mPreferenceManager.getPn())));
        }

		startButton = (Button) findViewById(R.id.join_mypeoplestart);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRegistTask = new AirTask(mContext, 5);
				mRegistTask.execute();
			}
		});
	}

	@Override
	public void onPreExecute(int taskId) {
		if (taskId == 5) {
			beginBusy(R.string.message_sending);
		}
	}

	@Override
	public void doInBackground(int taskId) {
		if (taskId == 5) {
			String daumId = bundle.getString("daumid");
			String pw = bundle.getString("pw");
			String key = bundle.getString("key");
			try {

				// A non-empty "key" extra selects the registration path, and an empty or missing
				// one selects account mapping.
				if (!ValidationUtils.isEmpty(key)) {
					mAuthManager.registMyPeopleWithDaumId(bundle
							.getString("key"), bundle.getString("name"),
							daumId, pw, bundle.getString("filePath"), bundle.getString("dummy"));
					this.setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
					finish();
				} else {
					Pair<Integer, Pair<Boolean, String>> result = AirAccountManager
							.getInstance().mappingDaumId(daumId, pw);

					// A first value of 0 means mapping succeeded, and the password is stored only
					// when it is non-empty. Otherwise the nested message is shown when the flag is
					// true or the text is non-empty, and a generic network error covers the
					// remaining cases.
					if (result.first == 0) {
						mPreferenceManager.setDaumId(daumId);
						if (!ValidationUtils.isEmpty(pw)) {
							mPreferenceManager.setDaumpw(pw);
						}
						this.setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
						finish();
					} else if (result.second.first) {
						showMessage(getResources().getString(
								R.string.error_title_auth), result.second.second);
					} else if (!ValidationUtils.isEmpty(result.second.second)) {
						showMessage(getResources().getString(
								R.string.error_title_auth), result.second.second);
					} else {
						showMessage(R.string.error_title_network,
								R.string.error_message_network);
					}
				}

			} catch (AirHttpException e) {
				if (!e.isServerHandledWasErrorCode()) {
					// Codes "401" and "403" are treated as auth failures. The exact message
					// "Invalid auth key" selects the expired-number text, and any other message
					// selects the login error.
					if(e.getErrorCode() != null && ( "401".equals(e.getErrorCode()) || "403".equals(e.getErrorCode())) ) {
						if ("Invalid auth key".equals(e.getErrorMessage())) {
							showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_number_expired);
						} else {
							showMessage(R.string.error_title_auth, R.string.error_message_login);
						}
					} else {
						showMessage(R.string.error_title_network,
							R.string.error_message_network);
					}
				}
				return;
			} catch (JSONException e) {
				showMessage(R.string.error_title_network,
				R.string.error_message_network);
			} catch (Exception e) {
				showMessage(R.string.error_title_network,
				R.string.error_message_network);
			}
			
		}
	}

	@Override
	public void onPostExecute(int taskId) {
		if (taskId == 5) {
			endBusy();
		}
	}
}
