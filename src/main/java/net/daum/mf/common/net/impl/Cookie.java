/*
 * Parses one Set-Cookie value. The first ';'-separated part is the name=value pair; of the
 * remaining attributes only domain, secure, max-age and expires are kept. A max-age that parses
 * wins over expires in either order, and other attributes such as path are skipped.
 */
package net.daum.mf.common.net.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One cookie read from a Set-Cookie header value. Expires is in milliseconds, 0 for a session cookie.
 */
public class Cookie {

	private static final String[] DATE_PATTERNS = {
		"EEE, dd-MMM-yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz"
	};

	private String name;
	private String value;
	private String domain;
	private long expires;
	private boolean secure;

	/**
	 * Returns null when the header holds no name=value pair.
	 */
	public static Cookie parseCookie(String header) {
		if (header == null) {
			return null;
		}
		String[] parts = header.split(";");
		int eq = parts[0].indexOf('=');
		// eq of 0 means an empty name, as in "=abc", and -1 means no '=' at all; both give null.
		// An empty value, as in "a=", is accepted.
		if (eq <= 0) {
			return null;
		}
		Cookie cookie = new Cookie();
		cookie.name = parts[0].substring(0, eq).trim();
		cookie.value = parts[0].substring(eq + 1).trim();
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i].trim();
			int at = part.indexOf('=');
			String key = (at < 0 ? part : part.substring(0, at)).trim();
			String attr = at < 0 ? "" : part.substring(at + 1).trim();
			if (key.equalsIgnoreCase("domain")) {
				cookie.domain = attr;
			} else if (key.equalsIgnoreCase("secure")) {
				cookie.secure = true;
			} else if (key.equalsIgnoreCase("max-age")) {
				try {
					// Converts seconds to an absolute time in ms: max-age 3600 read at time T
					// gives T + 3,600,000. A non-numeric value leaves expires unchanged.
					cookie.expires = System.currentTimeMillis() + Long.parseLong(attr) * 1000L;
				} catch (NumberFormatException e) {
					// ignored
				}
			} else if (key.equalsIgnoreCase("expires") && cookie.expires == 0) {
				// Runs only while no expiry is set yet, so expires cannot overwrite an earlier
				// max-age.
				cookie.expires = parseDate(attr);
			}
		}
		return cookie;
	}

	private static long parseDate(String date) {
		// Tries the three date shapes in turn, in US English and GMT; the first that parses wins.
		// If none parses, the result is 0, which makes a session cookie. A new formatter is made
		// per try because SimpleDateFormat is not thread-safe.
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return format.parse(date).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		}
		return 0;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}

	public long getExpires() {
		return expires;
	}

	public boolean isSecure() {
		return secure;
	}
}
