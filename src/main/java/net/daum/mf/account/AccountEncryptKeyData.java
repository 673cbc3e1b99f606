/*
 * Builds the key strings used to encrypt stored account data and converts between bytes and
 * lowercase hex. Each key is the MD5 hex digest of one device value: the Android ID (or a fallback
 * built from the product name), the Wi-Fi MAC address, or the literal text null. The hex helpers
 * are shared with the AES code, which hex-encodes ciphertext and decodes it before decrypting.
 */
package net.daum.mf.account;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class AccountEncryptKeyData {

	private static final Log log = LogFactory.getLog(AccountEncryptKeyData.class);

    private static String _getMacAddress(final Context context) {
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();

		if (wifiInfo != null) {
			return wifiInfo.getMacAddress();
		} else {
			return null;
		}
	}

	private static String _getMessageDigest(final String source) {
		String result = null;

		try {
			// The result is 32 lowercase hex characters, or null if MD5 is unavailable; the text
			// is converted with the platform default charset.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes(), 0, source.getBytes().length);
			result = byteArrayToHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			log.error(null, e) ;
		}

		return result;
	}

	public static String byteArrayToHex(byte[] ba) {
		StringBuffer sb = new StringBuffer(ba.length * 2);
		for (int x = 0; x < ba.length; x++) {
			// The length should always be 2
			int y = ba[x] & 0xff;
			// Pads single-digit values so each byte takes exactly two characters, e.g. byte 10
			// gives "0a" and byte -1 gives "ff".
			if (y < 16) {
				sb.append("0");
			}
			sb.append(Long.toString(y, 16));
		}
		return sb.toString();
	}

	public static String getMasterKey(final Context context) {
		StringBuilder sb = new StringBuilder();

		// A null MAC address is appended as the text "null", which yields the same key as
		// getNullMasterKey.
		sb.append(_getMacAddress(context));

		return _getMessageDigest(sb.toString());
	}

	public static String getMasterKey2(final Context context) {
		StringBuilder sb = new StringBuilder();

		String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		if (androidID == null) {
			androidID = "xxxx" + Build.PRODUCT + "a23456790112345b";
		}

		sb.append(androidID);

		return _getMessageDigest(sb.toString());
	}

	public static String getNullMasterKey() {
		return _getMessageDigest("null");
	}

	public static byte[] hexToByteArray(String hex) {
		byte[] b = null;

		if (hex == null || hex.length() == 0) {
			return null;
		}

		// An odd trailing character is dropped, e.g. "0aff" gives {10, -1} and "0af" gives {10}.
		b = new byte[hex.length() / 2];

		for (int i = 0; i < b.length; i++) {
			// A pair that is not valid hex is logged and becomes 0 through toInt's default instead
			// of failing.
			b[i] = (byte) toInt(hex.substring(i * 2, i * 2 + 2), 16, 0x00);
		}

		return b;
	}

	private static int toInt(String str, int base, int defaultValue) {
		int ret = defaultValue;

		try {
			ret = Integer.parseInt(str, base);
		} catch (Exception e) {
			log.error(null, e) ;
		}

		return ret;
	}

}
