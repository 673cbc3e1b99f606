package com.igaworks.AdPOPcornTracerSDK.cores;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class ATBase64 {

	/**
	 * Base64 of the UTF-8 bytes, on one line.
	 */
	public static String encodeString(String value) {
		try {
			return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
