package net.daum.android.air.common;

import java.nio.charset.StandardCharsets;

/**
 * Payload cipher of the TCP channel: each byte is XORed with the UTF-8 bytes of the session token,
 * repeated, and the result is UTF-8 text. XOR is its own inverse, so the sender applies the same
 * step to encode. An empty token leaves the payload as plain UTF-8.
 */
public class MypEncriptionUtil {
	public static String decode(byte[] data, String key) {
		byte[] out = data.clone();
		if (!ValidationUtils.isEmpty(key)) {
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < out.length; i++) {
				out[i] ^= k[i % k.length];
			}
		}
		return new String(out, StandardCharsets.UTF_8);
	}

	public static byte[] encode(String text, String key) {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		if (!ValidationUtils.isEmpty(key)) {
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < out.length; i++) {
				out[i] ^= k[i % k.length];
			}
		}
		return out;
	}
}
