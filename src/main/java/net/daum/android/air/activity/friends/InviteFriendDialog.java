/*
 * Shows a friend-invitation dialog offering SMS and either KakaoTalk or Facebook, depending on
 * whether domestic functions are enabled, or skips the dialog and starts one channel at once. The
 * static invoke methods set shared static fields before starting the activity, and onCreate reads
 * those fields to pick the path. SMS invites go through a recipient picker whose result comes back
 * in onActivityResult. Each chosen channel is reported through sendInviteClientLog.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirKakaoTalkManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPromotionManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ClientLogSender;

public final class InviteFriendDialog extends BaseDialog implements OnClickListener {

	// request code for picking SMS recipients
	private static final int REQUEST_CODE_PICK_RECIPIENTS = 9;

	/**
	 * Button type passed in by the caller; it is sent with every invite log and compared with
	 * "initPopup" to decide whether cached promotions are shown on close or back.
	 */
	private static String mClientLogBtnType;
	/**
	 * The three direct flags are static, so they must be set before the activity starts; each
	 * invoke method sets at most one of them to true, and invokeDialog clears all three so the
	 * full dialog is shown.
	 */
	private static boolean mIsDirectSms = false;
	private static boolean mIsDirectKakao = false;
	private static boolean mIsDirectFacebook = false;

	public static void invokeDialog(Context context, String clientLogBtnType) {
		mClientLogBtnType = clientLogBtnType;
		mIsDirectSms = false;
		mIsDirectKakao = false;
		mIsDirectFacebook = false;

		final Intent intent = new Intent(context, InviteFriendDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void invokeDialogDirectSms(Context context, String clientLogBtnType) {
		mClientLogBtnType = clientLogBtnType;
		mIsDirectSms = true;
		mIsDirectKakao = false;
		mIsDirectFacebook = false;

		final Intent intent = new Intent(context, InviteFriendDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void invokeDialogDirectKakao(Context context, String clientLogBtnType) {
		mClientLogBtnType = clientLogBtnType;
		mIsDirectSms = false;
		mIsDirectKakao = true;
		mIsDirectFacebook = false;

		final Intent intent = new Intent(context, InviteFriendDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void invokeDialogDirectFacebook(Context context, String clientLogBtnType) {
		mClientLogBtnType = clientLogBtnType;
		mIsDirectSms = false;
		mIsDirectKakao = false;
		mIsDirectFacebook = true;

		final Intent intent = new Intent(context, InviteFriendDialog.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The picker starts only on a fresh create, so recreating the activity while the picker is
		// open does not log again or open a second picker.
		if (mIsDirectSms == true) {
			if (savedInstanceState == null) {
				sendInviteClientLog("sms");
				inviteBySms();
			}
		} else if (mIsDirectKakao == true) {
			// On this direct path the invite is logged and the activity finishes even when
			// KakaoTalk cannot be started; only a toast marks the failure.
			if (AirKakaoTalkManager.getInstance().inviteByKakaoTalk(this, null) == false) {
				AirToastManager.showToastMessageCustom(getString(R.string.cannot_execute_kakaotalk), Toast.LENGTH_SHORT);
			}
			sendInviteClientLog("kakao");
			finish();
		} else if (mIsDirectFacebook == true) {
			sendInviteClientLog("facebook");
			Intent intent = new Intent(InviteFriendDialog.this, FacebookLinkActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			setContentView(R.layout.invite_friend_dialog);
			initView();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The button type is static, so it is saved in the bundle to survive the process being
		// recreated; onRestoreInstanceState reads it back under the same key.
		outState.putString("initPopup", mClientLogBtnType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mClientLogBtnType = savedInstanceState.getString("initPopup");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void initView() {
		TextView inviteTextView = (TextView) findViewById(R.id.invite_text);
		inviteTextView.setText(Html.fromHtml(getString(R.string.do_send_invite_message)));

		TextView secondLinkTextView = (TextView) findViewById(R.id.invite_by_kakaotalk_or_facebook);
		secondLinkTextView.setOnClickListener(this);
		findViewById(R.id.invite_by_sms).setOnClickListener(this);

		final AirLocaleManager airLocaleManager = AirLocaleManager.getInstance();
		// The second link is reused for both channels; onClick repeats this same locale check to
		// decide which channel it runs.
		if (airLocaleManager.isDomesticFunctionEnabled()) {
			secondLinkTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
					.getDrawable(R.drawable.friend_ico_invitepop_kakao), null, null);
			secondLinkTextView.setText(R.string.invite_by_kakaotalk);
		} else {
			secondLinkTextView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(
					R.drawable.friend_ico_invitepop_facebook), null, null);
			secondLinkTextView.setText(R.string.facebook_invite_btn_text);
		}

		findViewById(R.id.close_button).setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PICK_RECIPIENTS:
			if (resultCode == Activity.RESULT_OK) {
				final AirLocaleManager airLocaleManager = AirLocaleManager.getInstance();
				if (airLocaleManager.isDomesticFunctionEnabled()) {
					// The comma-separated numbers under "pn" go unchanged to SendInvitationTask,
					// which is executed with the button type.
					new SendInvitationTask(this, data.getStringExtra("pn"),
							true).execute(mClientLogBtnType);
				} else {
					// Commas become semicolons so that several recipients fit in one smsto URI,
					// for example "0101,0102" becomes "smsto:0101;0102".
					final String phoneNumbers = data.getStringExtra("pn")
							.replace(',', ';');
					Uri smsToUri = Uri.parse("smsto:" + phoneNumbers);
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					String message = "hello";
					intent.putExtra("sms_body", message);
					startActivity(intent);
					finish();
				}
			} else
				finish();
			break;
		default:
			break;
		}
	}

	private void inviteBySms() {
		Intent intent = new Intent();
		intent.setClass(InviteFriendDialog.this, PickRecipientsActivity.class);
		// The picker is asked for type 1 and for users without the app only; the chosen numbers
		// come back as a comma-separated "pn" extra.
		intent.putExtra("pick_recipients_type", 1);
		intent.putExtra("title", getString(R.string.invite_friends));
		intent.putExtra("NONE_MYPEOPLE_USER_ONLY", true);
		startActivityForResult(intent, REQUEST_CODE_PICK_RECIPIENTS);
	}

	@Override
	public void onClick(View v) {
		String deviceType = "sms";
		Intent intent;

		switch (v.getId()) {
		case R.id.close_button:
			// The comparison is case-insensitive and is false when the button type is null.
			if ("initPopup".equalsIgnoreCase(mClientLogBtnType)) {
				//최초 팝업일 경우 팝업 캐시 보여주기
				AirPromotionManager.getInstance().showCacheingPromotion();
			}
			finish();
			break;
		case R.id.invite_by_sms:
			sendInviteClientLog("sms");
			inviteBySms();
			break;
		case R.id.invite_by_kakaotalk_or_facebook:
			final AirLocaleManager airLocaleManager = AirLocaleManager.getInstance();
			if (airLocaleManager.isDomesticFunctionEnabled()) {
				// If KakaoTalk cannot be launched, nothing is logged and the dialog stays open
				// with a toast, unlike the direct Kakao path in onCreate.
				if (AirKakaoTalkManager.getInstance().inviteByKakaoTalk(this, null)) {
					deviceType = "kakao";
					sendInviteClientLog(deviceType);
					finish();
				} else
					AirToastManager.showToastMessageCustom(getString(R.string.cannot_execute_kakaotalk), Toast.LENGTH_SHORT);
			} else {
				deviceType = "facebook";
				sendInviteClientLog(deviceType);
				intent = new Intent(InviteFriendDialog.this, FacebookLinkActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The default back handling runs first, then the cached promotion is shown, the same as
		// pressing the close button.
		if ("initPopup".equalsIgnoreCase(mClientLogBtnType)) {
			//최초 팝업일 경우 팝업 캐시 보여주기
			AirPromotionManager.getInstance().showCacheingPromotion();
		}
	}

	/**
	 * Sends an "inviteLog" event with the channel ("sms", "kakao" or "facebook") and the current
	 * button type; getClientLogSender may return null, in which case nothing is sent.
	 */
	void sendInviteClientLog(String clientLogDeviceType) {
		ClientLogSender clientLogSender = ClientLogSender.getClientLogSender("inviteLog", clientLogDeviceType,
				InviteFriendDialog.mClientLogBtnType, true);

		if (clientLogSender != null)
			clientLogSender.start();
	}
}
