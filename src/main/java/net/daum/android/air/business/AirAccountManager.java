/*
 * Keeps track of which outside accounts are linked (a Daum ID, an email ID, a Facebook token and
 * name) by reading and writing them through AirPreferenceManager, and opens login screens when
 * they are needed. The exist* checks depend only on ValidationUtils.isEmpty applied to the stored
 * value. Each forceUnmapping* method first clears the stored fields, then sets a preference flag
 * and sends a broadcast intent, and it does all of this only when an account was stored. Which
 * login activity opens depends on AirLocaleManager.isKorea(). The singleton is built eagerly when
 * the class loads.
 */
package net.daum.android.air.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import net.daum.android.air.R;
import net.daum.android.air.activity.register.DaumIdLoginActivity;
import net.daum.android.air.activity.register.DaumIdPasswordLoginActivity;
import net.daum.android.air.activity.register.EmailIdCheckActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;

import org.json.JSONException;

public class AirAccountManager {

	/**
	 * Created when the class initializes, so AirPreferenceManager and AirLocaleManager must
	 * already be obtainable at that point, because the field initializers below run inside this
	 * construction.
	 */
	private static final AirAccountManager mSingleton = createInstance();

	private AirPreferenceManager mPreferenceManager = AirPreferenceManager.getInstance();
	private AirLocaleManager mLocaleManager = AirLocaleManager.getInstance();

	private static AirAccountManager createInstance() {
		return new AirAccountManager();
	}

	public static AirAccountManager getInstance() {
		return mSingleton;
	}

	/**
	 * A Daum ID counts as present when ValidationUtils.isEmpty rejects the stored value;
	 * showLoginPageIfNeeded and forceUnmappingDaumId both branch on this.
	 */
	public boolean existDaumId() {
		return ( !ValidationUtils.isEmpty(getDaumId()) );
	}
	public String getDaumId() {
		return mPreferenceManager.getDaumId();
	}
	
	public boolean existEmailId() {
		return ( !ValidationUtils.isEmpty(getEmailId()) );
	}
	public String getEmailId() {
		return mPreferenceManager.getEmailId();
	}
	public void setEmailId(String emailid) {
		mPreferenceManager.setEmailId(emailid);
	}
	public boolean existFacebookAccount() {
		return ( !ValidationUtils.isEmpty(getFacebookAccount()) );
	}
	public String getFacebookAccount() {
		return mPreferenceManager.getFacebookAccount();
	}
	public void setFacebookAccount(String authtoken) {
		mPreferenceManager.setFacebookAccount(authtoken);
	}
	public boolean existFacebookName() {
		return ( !ValidationUtils.isEmpty(getFacebookName()) );
	}
	public String getFacebookName() {
		return mPreferenceManager.getFacebookName();
	}
	public void setFacebookName(String name) {
		mPreferenceManager.setFacebookName(name);
	}
	/**
	 * Returns true only when it actually started a login activity. That needs domestic functions
	 * to be enabled and no Daum ID to be stored; in every other case nothing is launched and the
	 * result is false. Korea opens DaumIdLoginActivity and any other locale opens
	 * DaumIdPasswordLoginActivity.
	 */
	public boolean showLoginPageIfNeeded(Context context) {
		boolean result = false;

		if (mLocaleManager.isDomesticFunctionEnabled() && !existDaumId()) {

			boolean isKorea = AirLocaleManager.isKorea();

			Intent intent = new Intent(context, (isKorea) ? DaumIdLoginActivity.class : DaumIdPasswordLoginActivity.class);
			// With CLEAR_TOP, if the login activity is already in the task, the activities above
			// it are finished instead of a second copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TITLE_BAR_CAPTION", context.getString(R.string.need_daum_login));
			context.startActivity(intent);
			result = true;
		}

		return result;
	}

	/**
	 * Same conditions and target as the Context version, but it uses startActivityForResult, so
	 * the caller gets the outcome in onActivityResult under requestCode.
	 */
	public boolean showLoginPageIfNeeded(Activity caller, int requestCode) {
		boolean result = false;

		if (mLocaleManager.isDomesticFunctionEnabled() && !existDaumId()) {

			boolean isKorea = AirLocaleManager.isKorea();

			Intent intent = new Intent(caller, (isKorea) ? DaumIdLoginActivity.class : DaumIdPasswordLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TITLE_BAR_CAPTION", caller.getString(R.string.need_daum_login));
			caller.startActivityForResult(intent, requestCode);
			result = true;
		}

		return result;
	}
	
	/**
	 * Unlike showLoginPageIfNeeded, this does not check for an existing Daum ID and adds no title
	 * caption; it still does nothing unless domestic functions are enabled.
	 */
	public void invokeLoginPage(Context context) {

		if (mLocaleManager.isDomesticFunctionEnabled()) {

			boolean isKorea = AirLocaleManager.isKorea();

			Intent intent = new Intent(context, (isKorea) ? DaumIdLoginActivity.class : DaumIdPasswordLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}
	

	/**
	 * Launches with no domestic-function check. Outside Korea it opens EmailIdCheckActivity, not
	 * the password login. The key, name and filePath extras are each attached only when they are
	 * non-empty, so the receiving activity has to cope with any of them being absent.
	 */
	public void invokeLoginPage(Activity caller, int requestCode, String key, String name, String filePath) {

		Intent intent = new Intent(caller.getApplicationContext(), (AirLocaleManager.isKorea()) ? DaumIdLoginActivity.class : EmailIdCheckActivity.class);

		if (!ValidationUtils.isEmpty(key)) {
			intent.putExtra("key", key);
		}

		if (!ValidationUtils.isEmpty(name)) {
			intent.putExtra("name", name);
		}
		if (!ValidationUtils.isEmpty(filePath)) {
			intent.putExtra("filePath", filePath);
		}


		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		caller.startActivityForResult(intent, requestCode);
	}
	
	
	/******************************************************
	 * DAUM 계정 관련
	 ******************************************************/

	public boolean forceUnmappingDaumId() {
		// Returns false and changes nothing when no Daum ID is stored. Otherwise it clears the ID,
		// password and cookie together, and the broadcast is sent only after those values and the
		// flag have been written.
		boolean result = true;
		if (!existDaumId()) {
			result = false;
		} else {
			mPreferenceManager.setDaumId(null);
			mPreferenceManager.setDaumpw(null);
			mPreferenceManager.setDaumCookie(null);
			mPreferenceManager.setFlagValue(65536, true);		

			AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.DAUM_ID_UNREGIST"));
		}
		return result;
	}

	/**
	 * Only forwards to AuthDao and stores nothing locally; network and parse failures reach the
	 * caller as AirHttpException or JSONException.
	 */
	public Pair<Integer, Pair<Boolean, String>> mappingDaumId(String daumid, String pw) throws AirHttpException, JSONException {
		return AuthDao.mappingDaumId(daumid, pw);
	}

	/******************************************************
	 * EMAIL 계정 관련
	 ******************************************************/
	synchronized public boolean forceUnmappingEmaiId() {
		// Synchronized on the singleton, so two concurrent calls cannot both see the email ID as
		// present and both broadcast the removal.
		boolean result = true;
		if (!existEmailId()) {
			result = false;
		} else {
			mPreferenceManager.setEmailId(null);
			mPreferenceManager.setFlagValue(16777216, true);	
			AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.EMAIL_ID_UNREGIST"));		
		}
		return result;
	}

	/******************************************************
	 * FACEBOOK 계정 관련
	 ******************************************************/
	synchronized public boolean forceUnmappingFacebook() {
		// Clears the token and the display name together, so existFacebookName turns false along
		// with existFacebookAccount.
		boolean result = true;
		if (!existFacebookAccount()) {
			result = false;
		} else {
			mPreferenceManager.setFacebookAccount(null);
			mPreferenceManager.setFacebookName(null);
			mPreferenceManager.setFlagValue(134217728, true);	
			AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.FACEBOOK_UNREGIST"));		
		}
		return result;
	}
	
}
