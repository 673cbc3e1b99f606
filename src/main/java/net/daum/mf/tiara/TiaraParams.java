package net.daum.mf.tiara;

/**
 * Parameters of one footsteps log. An empty service name makes TiaraManager use the app name.
 */
public class TiaraParams {

	private String serviceName = "";
	private String url = "";

	public static TiaraParams getDefaultTiaraParams() {
		return new TiaraParams();
	}

	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getUrl() {
		return url;
	}
}
