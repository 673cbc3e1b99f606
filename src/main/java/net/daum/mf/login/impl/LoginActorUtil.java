/*
 * Sets keep-alive on a WebClient, except on one device model, where the call is skipped.
 */
package net.daum.mf.login.impl;

import android.os.Build;

import net.daum.mf.common.net.WebClient;

public class LoginActorUtil {
	
	static void setKeepAliveIfNeeded(WebClient client, boolean value) {
		if (!Build.MODEL.equalsIgnoreCase("IM-A830S")) {
			client.setKeepAlive(value);
		}
	}
	
}
