/*
 * Wraps a native library's encrypt and decrypt calls around a key kept in the default shared
 * preferences. The static block records whether the library loaded, and the constructor throws
 * when it did not, so the native methods are reached only through a constructed instance. The
 * constructor reads the stored key; if there is none, it derives one from telephony identifiers
 * and stores it through setEncryptionKey. Encryt returns Base64 text of the native output and
 * Decryt reverses that. Both return their input unchanged when no key is held or the conversion
 * fails.
 */
package net.daum.android.air.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import net.daum.android.air.R;

public class DaumEncryption {
	private static final String TAG = DaumEncryption.class.getSimpleName();

	private static final boolean TR_LOG = false;

	private Context mContext;
	String mEncryptionKey = null;

	private SharedPreferences mSharedPreference;
	private SharedPreferences.Editor mEditor;

	private static boolean mDaumEncryptionLibLoaded = false;

	private static final String FILTER = "mypeople";

	static {
		try{
			 System.loadLibrary("DaumEncryption");
			 mDaumEncryptionLibLoaded = true;
		} catch (UnsatisfiedLinkError ex){
			mDaumEncryptionLibLoaded = false;
		}
    }

	public DaumEncryption(Context context) {
		if(mDaumEncryptionLibLoaded){
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
			mEditor = mSharedPreference.edit();
			mContext = context;
			// mContext must be assigned before this call, because getEncryptionKey resolves the
			// preference name through its resources.
			mEncryptionKey = getEncryptionKey();
			// The fallback order is line number, then device id, then SIM serial number, then a
			// fixed constant, so the key is never empty after this block.
			if (ValidationUtils.isEmpty(mEncryptionKey)) {
				mEncryptionKey = telephonyManager.getLine1Number();
				if (ValidationUtils.isEmpty(mEncryptionKey))
					mEncryptionKey = telephonyManager.getDeviceId();
				if (ValidationUtils.isEmpty(mEncryptionKey))
					mEncryptionKey = telephonyManager.getSimSerialNumber();
				if (ValidationUtils.isEmpty(mEncryptionKey))
					mEncryptionKey = "01000000000";
				setEncryptionKey(mEncryptionKey);
			}

		}
		else{
			throw new UnsatisfiedLinkError("DaumEncryption load fail.");
		}
	}

	public void setEncryptionKey(final String encryptionKey) {
		mEncryptionKey = encryptionKey;
		// The field is updated at once, so later Encryt and Decryt calls use the new key while the
		// preference write is still running in the background.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String encryptionKeyKey = mContext.getResources().getString(R.string.preference_key_encryption_key);
				mEditor.putString(encryptionKeyKey, encryptionKey);
				mEditor.commit();
				return null;
			}
		}.execute();
	}

	public String getEncryptionKey() {
		String encryptionKeyKey = mContext.getResources().getString(R.string.preference_key_encryption_key);
		return mSharedPreference.getString(encryptionKeyKey, null);
	}

	public String Encryt(String a_strPlainText){
		String a_strEncryptedText = null;
		if(mEncryptionKey != null){
			byte[] aryEncryptedResult = nativeEncrypt(mEncryptionKey, a_strPlainText);
			if (aryEncryptedResult != null)
				a_strEncryptedText = Base64.encodeBytes(aryEncryptedResult);
		}

		// When native encryption yields null, the plain text is returned as is.
		return a_strEncryptedText != null ? a_strEncryptedText : a_strPlainText;
	}

	public String Decryt(String a_strDecryptedText){
		if(mEncryptionKey != null){
			byte[] myByteArray;
			String a_strDecryptText = null;
			// A Base64 decoding error, a native failure or a null result all give back the input
			// unchanged, so text that was never encrypted passes through.
			try{
				myByteArray = Base64.decode(a_strDecryptedText);
				a_strDecryptText = nativeDecrypt(mEncryptionKey, myByteArray);
				if (a_strDecryptText == null) {
					a_strDecryptText = a_strDecryptedText;
				}
			}
			catch(Exception ex){
				a_strDecryptText = a_strDecryptedText;
			}
			return a_strDecryptText;
		}
		else{
			return a_strDecryptedText;
		}
	}

	private native byte[] nativeEncrypt(String a_strKey, String a_strPlainText);
	private native String nativeDecrypt(String  a_strKey, byte[]  a_aryEncrypted);

}
