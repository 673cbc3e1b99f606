/*
 * Turns a referrer's query string into a campaign footsteps URL. resolveRefererParameters decodes
 * each name=value pair into an insertion-ordered map, and build re-encodes the pairs after the
 * fixed base URL. Call resolveRefererParameters before build. Pairs pile up across calls; a
 * repeated name replaces the earlier value but keeps its first position.
 */
package net.daum.mf.tiara;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the footsteps URL of a campaign (install referrer) from the referrer's query parameters.
 */
public class TiaraCampaignTrackParamsBuilder {

	private static final String TIARA_CAMPAIGN_URL = "https://track.tiara.daum.net/queen/footsteps";

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Reads "name=value&..." pairs; values may arrive URL-encoded.
	 */
	public void resolveRefererParameters(String referer) {
		if (TiaraParams.isEmptyString(referer)) {
			throw new IllegalArgumentException("empty referer");
		}
		for (String pair : referer.split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no '=' or with an empty name, such as "=x", is skipped.
			if (eq <= 0) {
				continue;
			}
			try {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public String getRuid() {
		return params.get("ruid");
	}

	public String build() {
		// Null rather than a bare base URL when no pair was read.
		if (params.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder(TIARA_CAMPAIGN_URL);
		// The first pair follows '?' and each later one '&': a=1 and b=2 give
		// ...footsteps?a=1&b=2.
		char separator = '?';
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				builder.append(separator).append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "utf-8"));
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		return builder.toString();
	}
}
