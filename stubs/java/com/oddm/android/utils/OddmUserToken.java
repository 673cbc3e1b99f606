package com.oddm.android.utils;

import android.content.Context;

/**
 * Stand-in for an ad network's user-token library, which is not available here: no token is ever issued.
 */
public class OddmUserToken {

	private static final OddmUserToken instance = new OddmUserToken();

	public static OddmUserToken getInstance(Context context) {
		return instance;
	}

	public String getUserToken() {
		return null;
	}
}
