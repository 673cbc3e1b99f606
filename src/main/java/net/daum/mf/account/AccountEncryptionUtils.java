/*
 * Encrypts and decrypts account data with AES and stores the ciphertext as hex. The AES key comes
 * from getRawKey, which is seeded with a key string from AccountEncryptKeyData. Encryption always
 * uses the Android-ID-based key. Decryption tries that key first and then two older key forms.
 * Every failure is logged and returned as null instead of thrown.
 */
package net.daum.mf.account;

import android.content.Context;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AccountEncryptionUtils {
	
	private static final Log log = LogFactory.getLog(AccountEncryptionUtils.class);
	
	private AccountEncryptionUtils() {
		
	}
	
	public static String decryptAes(String encryptedString, String packKey) {
		String decrypt = null;
		try {
			// If getRawKey fails, it returns an empty array, which makes SecretKeySpec throw; a
			// wrong key can surface as BadPaddingException. Both cases end in a null result.
			SecretKeySpec sks = new SecretKeySpec(getRawKey(packKey.getBytes()), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, sks);
			
			// The text is recovered only if packKey produces the same raw key it produced at
			// encryption time.
			decrypt = new String(cipher.doFinal(AccountEncryptKeyData.hexToByteArray(encryptedString)));
		} catch (BadPaddingException e) {
			log.error(null, e) ;
		} catch (Exception e) {
			log.error(null, e) ;
		}
		
		return decrypt;
	}
	
	public static String encryptAes(String plainString, String packKey) {
        String encrypted = null;
		try {
			SecretKeySpec sks = new SecretKeySpec(getRawKey(packKey.getBytes()), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sks);
            encrypted = AccountEncryptKeyData.byteArrayToHex(cipher.doFinal(plainString.getBytes()));
        } catch(Exception e) {
        	log.error(null, e) ;
        }

        return encrypted;
    }

	public static String getDecryptedData(final Context context, final String encryptedData) {
		String originString = null;
		
		// Null or empty input returns null without trying any key.
		if (TextUtils.isEmpty(encryptedData)) {
			return originString;
		}
		
		// Try the current key first, then the older key forms
		originString = decryptAes(encryptedData, AccountEncryptKeyData.getMasterKey2(context));

		// A null result from the first key lets data stored under the MAC-based or "null" key
		// still be read.
		if (originString == null) {
			originString = decryptAes(encryptedData, AccountEncryptKeyData.getMasterKey(context));
			if (originString == null) {
				originString = decryptAes(encryptedData, AccountEncryptKeyData.getNullMasterKey());
			}
		}

		if (originString == null) {
			log.error("can`t decrypt password.");
		}

		return originString;
	}

	public static String getEncryptedData(final Context context, final String originData) {
		if (TextUtils.isEmpty(originData)) {
			return null;
		}
		
		// Only the Android-ID-based key is used here, so freshly stored data decrypts on the first
		// attempt in getDecryptedData.
		String encryptedString = encryptAes(originData, AccountEncryptKeyData.getMasterKey2(context));

		return encryptedString;
	}

    // Derives a 128-bit AES key from the seed; returns an empty array on failure
    private static byte[] getRawKey(byte[] seed) {
        byte[] rawKey = new byte[0];
		try {
	        KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// decryptAes can reverse encryptAes only if this seeded generator yields the same
			// 128-bit key for the same seed bytes. A missing "Crypto" provider falls into the
			// catch below.
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto"); 
	        sr.setSeed(seed);        
	        kgen.init(128, sr);
	        SecretKey skey = kgen.generateKey();
	        rawKey = skey.getEncoded();
	        
		} catch (NoSuchAlgorithmException e) {
			log.error(null, e) ;
		} catch (NoSuchProviderException e) {
			log.error(null, e) ;
		}
        return rawKey;
    }
}
