/*
 * Posts one client log entry to the client-log URL on an AsyncTask background thread. Instances
 * come only from the two factory methods, which reject an empty subject and can read the pk key
 * from AirPreferenceManager. execute() then runs sendLog, which joins the parameters into one
 * comma-separated content string and sends it as a POST with the subject. Exceptions from the send
 * are caught and dropped, so a failed send never reaches the caller.
 */
package net.daum.android.air.business.actionstat;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class ClientLogSendTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = ClientLogSendTask.class.getSimpleName();

	private static final boolean TR_LOG = false;
	
	private static final String CONTENT_ANDROID = "android";
	private static final String SEPARATOR = ", ";
	private static final String FILTER = "mypeople";
	
	public static final String SUBJECT_INVITE = "inviteLog";
	
	public static final String SUBJECT_ALARM_STATUS = "clog1";
	public static final String PARAM_ALARM_ONOFF = "al";

	
	private String mSubject;
	private Map<String, String> mParams;
	private String mPkKey;
	
	/****************************************************
	 * Factory Method
	 ****************************************************/
	public static ClientLogSendTask getClientLogSendTask(String subject, String key, String value,boolean includePkKey) {
		// Returns null instead of a task when any argument is empty, so callers must null-check
		// before calling execute().
		if (ValidationUtils.isEmpty(subject) || ValidationUtils.isEmpty(key) || ValidationUtils.isEmpty(value)) {
			return null;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		
		String pkKey = null;
		// When includePkKey is false, pkKey stays null and sendLog leaves it out of the content.
		if (includePkKey) {
			pkKey = AirPreferenceManager.getInstance().getPkKey();
		}
		
		return new ClientLogSendTask(subject, map, pkKey);
	}
	
	public static ClientLogSendTask getClientLogSendTask(String subject, Map<String, String> map,boolean includePkKey) {
		// Unlike the single-pair variant, an empty map is accepted; the content is then only the
		// platform marker and the optional pk key.
		if (ValidationUtils.isEmpty(subject) || map == null) {
			return null;
		}
		
		String pkKey = null;
		if (includePkKey) {
			pkKey = AirPreferenceManager.getInstance().getPkKey();
		}
		
		return new ClientLogSendTask(subject, map, pkKey);
	}
	
	private ClientLogSendTask(String subject, Map<String, String> map, String pkKey) {
		mSubject = subject;
		// The map is stored by reference, so changes the caller makes before the background send
		// show up in the posted content.
		mParams = map;
		mPkKey = pkKey;
	}
	
	/****************************************************
	 * Background operation
	 ****************************************************/
	@Override
	protected void onPreExecute() {
		;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		sendLog();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
	}
	
	/****************************************************
	 * private methods
	 ****************************************************/

	private boolean sendLog(){
		// content: android, pkKey[option], key=value, ...
		StringBuffer params = new StringBuffer(CONTENT_ANDROID);
		if (!ValidationUtils.isEmpty(mPkKey)) {
			params.append(SEPARATOR).append(mPkKey);
		}
		
		Set<Entry<String, String>> entries = mParams.entrySet();
		// Pairs follow the map's iteration order, which a HashMap does not define. Example: pkKey
		// "K" with {al=on} gives "android, K, al=on".
		for (Entry<String, String> entry : entries) {
			params.append(SEPARATOR).append(entry.getKey()).append("=").append(entry.getValue());
		}
		
		boolean result = false;
		try {
			AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
			httpClient.setParameter("subject", mSubject);
			httpClient.setParameter("content", params.toString());
			httpClient.request();

			// Set only when request() returns without throwing; any exception leaves the result
			// false.
			result = true;;
		} catch(Exception e) {
			; // 로그 전송 실패는 무시함!
		}

		return result;
	}
}
