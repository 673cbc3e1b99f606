package net.daum.android.air.business;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import net.daum.android.air.R;
import net.daum.android.air.common.ValidationUtils;

/**
 * Sends an invitation text through the KakaoTalk app, when it is installed.
 */
public class AirKakaoTalkManager {
	private static final String KAKAOTALK_PACKAGE_NAME = "com.kakao.talk";

	private static final AirKakaoTalkManager sInstance = new AirKakaoTalkManager();

	public static AirKakaoTalkManager getInstance() {
		return sInstance;
	}

	/**
	 * A null message sends the default invitation. False when the app is not installed or does
	 * not take the text.
	 */
	public boolean inviteByKakaoTalk(Activity activity, String message) {
		try {
			activity.getPackageManager().getApplicationInfo(KAKAOTALK_PACKAGE_NAME, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(KAKAOTALK_PACKAGE_NAME);
		intent.putExtra(Intent.EXTRA_TEXT, ValidationUtils.isEmpty(message) ? activity.getString(R.string.invite_message_by_share) : message);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
