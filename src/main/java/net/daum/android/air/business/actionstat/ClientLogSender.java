/*
 * Builds and posts a one-shot client log entry on a background thread. A caller gets an instance
 * from one of the two static factories, which return null when the input is rejected, and then
 * starts the thread. run hands off to sendLog. sendLog builds a comma-separated content string
 * from fixed device fields, an optional key and the supplied parameters, then posts it with the
 * subject. Nothing is retried or reported back: exceptions are swallowed and run discards the
 * boolean result.
 */
package net.daum.android.air.business.actionstat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class ClientLogSender extends Thread {
	private static final boolean TR_LOG = false;
	private static final String TAG = ClientLogSender.class.getSimpleName();
	
	public static final String SUBJECT_ALARM_STATUS = "clog1";
	public static final String SUBJECT_INVITE = "inviteLog";
	public static final String PARAM_ALARM_ONOFF = "al";
	
	private static final String FILTER = "mypeople";
	private static final String SEPARATOR = ", ";
	private static final String CONTENT_ANDROID = "android";
	
	private String mSubject;
	private String mPkKey;
	private Map<String, String> mParams;
	
	/**
	 * Returns null unless subject, name and value are all non-empty, so callers must null-check
	 * before start(). The key is read from preferences when the instance is built, not when the
	 * thread runs.
	 */
	public static ClientLogSender getClientLogSender(String subject, String paramName, String paramValue, boolean includePkKey) {
		ClientLogSender clientLogSender = null;
		
		if(!ValidationUtils.isEmpty(subject) && !ValidationUtils.isEmpty(paramName) && !ValidationUtils.isEmpty(paramValue)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(paramName, paramValue);
			
			String pkKey = null;
			if(includePkKey) {
				pkKey = AirPreferenceManager.getInstance().getPkKey();
			}
			
			clientLogSender = new ClientLogSender(subject, params, pkKey);
		}
		
		return clientLogSender;
	}
	
	/**
	 * Only the subject is checked here. A null map is accepted, and sendLog then adds no parameter
	 * pairs.
	 */
	public static ClientLogSender getClientLogSender(String subject, Map<String, String> params, boolean includePkKey) {
		ClientLogSender clientLogSender = null;
		
		if(ValidationUtils.isEmpty(subject)) {
			clientLogSender = null;
		} else {
			String pkKey = null;
			if(includePkKey) {
				pkKey = AirPreferenceManager.getInstance().getPkKey();
			}
			clientLogSender = new ClientLogSender(subject, params, pkKey);
		}
		
		return clientLogSender;
	}

	private ClientLogSender(String subject, Map<String, String> params, String pkKey) {
		this.mSubject = subject;
		this.mParams = params;
		this.mPkKey = pkKey;
	}
	
	@Override
	public void run() {
		sendLog();
	}

	private boolean sendLog() {
		boolean result = false;
		
		AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
		
		// Content always begins with the android marker. For example, with a key and one parameter
		// it reads "android, KEY, cVersion=V, pn=P, cCode=C, al=1". The key segment is left out
		// when empty and carries no name prefix.
		StringBuffer contents = new StringBuffer(CONTENT_ANDROID);
		if(!ValidationUtils.isEmpty(mPkKey)) {
			contents.append(SEPARATOR).append(mPkKey);
		}
		contents.append(SEPARATOR).append("cVersion=").append(preferenceManager.getAppVersion());
		contents.append(SEPARATOR).append("pn=").append(preferenceManager.getPn());
		contents.append(SEPARATOR).append("cCode=").append(preferenceManager.getCountryCode());
		
		if(mParams != null) {
			// Pairs follow the map's iteration order, which for the HashMap built by the first
			// factory is not insertion order.
			Iterator<Map.Entry<String, String>> iterator = mParams.entrySet().iterator();
			Map.Entry<String, String> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				contents.append(SEPARATOR).append(entry.getKey()).append("=").append(entry.getValue()); 
			}
		}
		
		
		try {
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
			httpClient.setParameter("subject", mSubject);
			httpClient.setParameter("content", contents.toString());
			
			httpClient.request();
			
			// True only means that obtaining the client and request() did not throw. Any exception
			// leaves result false and is ignored.
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	
}
