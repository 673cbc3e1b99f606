/*
 * Wrappers around URL percent-decoding and percent-encoding that return null for null input, and
 * log and return an empty string if the encoding is unsupported.
 */
package net.daum.mf.common.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UrlUtils {
	
	private static Log log = LogFactory.getLog(UrlUtils.class);
	
	private UrlUtils() {
	}
	
	public static String decode(String target) {
		
		if (target == null) {
			return null;
		}
		
		String result = "";
		
		try {
			// Decoding turns + back into a space.
			result = URLDecoder.decode(target, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(null, e);
		}
		
		return result;
	}
	
	public static String encode(String target) {
		return encode(target, "UTF-8");
	}
	
	public static String encode(String target, String enc) {
		
		if (target == null) {
			return null;
		}
		
		String result = "";
		
		try {
			// URLEncoder writes spaces as +, which is rewritten here to %20, so "a b" becomes
			// "a%20b". A literal plus is already encoded as %2B, so it is unaffected.
			result = URLEncoder.encode(target, enc).replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			log.error(null, e);
		}
		
		return result;
	}
	
}
