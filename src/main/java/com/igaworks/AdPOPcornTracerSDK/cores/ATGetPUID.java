/*
 * Key derivation, encryption and hex encoding all run in one call. Any exception, like a missing
 * ANDROID_ID, yields "", so callers always get a string.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's id, AES-encrypted with a key made from the package name, as hex.
 */
public class ATGetPUID {

	public String getAESPuid(Context context) {
		try {
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId == null) {
				return "";
			}
			// The 16-byte MD5 digest of the package name serves as an AES-128 key, the same for
			// every install of one package.
			byte[] key = MessageDigest.getInstance("MD5").digest(context.getPackageName().getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher.doFinal(deviceId.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
