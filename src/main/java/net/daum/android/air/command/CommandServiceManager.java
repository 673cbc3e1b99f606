package net.daum.android.air.command;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.network.was.WasManager;

/**
 * Runs the commands the server hides in a push ("h":"y"). The payload is JSON naming the command
 * under "cmd": the body of a GCM/AOM push, or the JSON of a ":#SYSTEM MSG HIDDEN {...}" line.
 * Unknown commands are ignored.
 */
public class CommandServiceManager {
	/** Reload the friend list from the server. */
	static final String CMD_REFRESH_BUDDY = "refreshBuddy";
	/** The account was moved or revoked: register again. */
	static final String CMD_FORCE_REGISTRATION = "forceRegistration";

	private static final CommandServiceManager sInstance = new CommandServiceManager();

	public static CommandServiceManager getInstance() {
		return sInstance;
	}

	public void processCommandServiceGCM(String message) {
		process(message);
	}

	public void processCommandServiceDaumOn(String rawMessage) {
		int b = rawMessage.indexOf('{');
		int e = rawMessage.lastIndexOf('}');
		if (b >= 0 && b < e) {
			process(rawMessage.substring(b, e + 1));
		}
	}

	private void process(String json) {
		String cmd = JsonUtil.optString(json, "cmd", null);
		if (CMD_REFRESH_BUDDY.equals(cmd)) {
			WasManager.getInstance().processRefreshBuddyList();
		} else if (CMD_FORCE_REGISTRATION.equals(cmd)) {
			AirApplication.getInstance().forceRegistration();
		}
	}
}
