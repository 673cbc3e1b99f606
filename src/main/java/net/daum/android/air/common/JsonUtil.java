/*
 * Static helpers over org.json. Each typed accessor comes in two forms: one takes a JSONObject,
 * and the other parses raw JSON text and delegates to the first. The opt forms treat a field whose
 * text reads "null" as absent and return the fallback. The text-taking opt forms also swallow
 * parse errors, returning the fallback or null. The builders emit JSON text through JSONStringer,
 * and getStringArray turns a named array into a list of strings.
 */
package net.daum.android.air.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.daum.android.air.business.AirDeviceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {
	private static final boolean TR_LOG = false;

	public static String getString(JSONObject json, String name)
			throws JSONException {
		// optString gives "null" both for a JSON null value and for the literal string "null", so
		// both throw here. A missing key gives "" and then fails in getString below.
		String value = json.optString(name);
		if ("null".equals(value)) {
			throw new JSONException(
					"Value null at string of type org.json.JSONObject");
		}
		// On this SDK level the value is copied into a new String built from its characters; the
		// content is the same on every branch.
		if (AirDeviceManager.getInstance().getSDKVersion() == AirDeviceManager.SDK.FROYO_2_2)
			return new String(json.getString(name).toCharArray());
		else
			return json.getString(name);
	}

	public static String optString(JSONObject json, String name,
			String fallback) {
		String value = json.optString(name);
		// A missing key passes this check, and the optString call below then returns the fallback.
		if (!"null".equals(value)){
			if (AirDeviceManager.getInstance().getSDKVersion() == AirDeviceManager.SDK.FROYO_2_2){
				String temp =  json.optString(name, fallback);
				if(temp != null)
					return new String(temp.toCharArray());
				return fallback;
			}
			else
				return json.optString(name, fallback);
		}
		return fallback;
	}
	
	public static String getString(String UserJsonInfo, String name) throws JSONException{
		JSONObject json = new JSONObject(UserJsonInfo);
		
		return getString(json, name);
	}

	/**
	 * A null or malformed input is caught, so the fallback comes back instead of an exception.
	 */
	public static String optString(String UserJsonInfo, String name, String fallback){
		String replyStr = fallback;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			replyStr = JsonUtil.optString(json, name, replyStr);
		}
		catch(Exception e){
		}

		return replyStr;
	}
	

	public static int getInt(JSONObject json, String name)
			throws JSONException {
		return json.getInt(name);
	}

	public static int optInt(JSONObject json, String name, int fallback) {
		String value = json.optString(name);
		// For example, {"n":null} with a fallback of 5 returns 5, and a missing "n" also returns 5
		// through optInt.
		if (!"null".equals(value)) {
			return json.optInt(name, fallback);
		}
		return fallback;
	}

	public static int getInt(String UserJsonInfo, String name) throws JSONException{
		JSONObject json = new JSONObject(UserJsonInfo);
		
		return getInt(json, name);
	}

	public static int optInt(String UserJsonInfo, String name, int fallback){
		int intValue = fallback;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			intValue = JsonUtil.optInt(json, name, intValue);
		}
		catch(Exception e){
		}
		
		return intValue;
	}
	
	public static long getLong(JSONObject json, String name)
			throws JSONException {
		return json.getLong(name);
	}

	public static long optLong(JSONObject json, String name, long fallback) {
		String value = json.optString(name);
		if (!"null".equals(value)) {
			return json.optLong(name, fallback);
		}
		return fallback;
	}

	public static long optLong(String UserJsonInfo, String name, long fallback){
		long longValue = fallback;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			longValue = JsonUtil.optLong(json, name, longValue);
		}
		catch(Exception e){
		}
		
		return longValue;
	}
	
	public static boolean getBoolean(JSONObject json, String name)
			throws JSONException {
		return json.getBoolean(name);
	}

	public static boolean optBoolean(JSONObject json, String name,
			boolean fallback) {
		String value = json.optString(name);
		if (!"null".equals(value)) {
			return json.optBoolean(name, fallback);
		}
		return fallback;
	}
	
	public static boolean getBoolean(String UserJsonInfo, String name) throws JSONException{
		JSONObject json = new JSONObject(UserJsonInfo);
		
		return getBoolean(json, name);
	}

	public static boolean optBoolean(String UserJsonInfo, String name, boolean fallback){
		boolean booleanValue = fallback;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			booleanValue = JsonUtil.optBoolean(json, name, booleanValue);
		}
		catch(Exception e){
		}
		
		return booleanValue;
	}
	
	public static JSONArray getJSONArray(JSONObject json, String name)
			throws JSONException {
		return json.getJSONArray(name);
	}

	public static JSONArray optJSONArray(JSONObject json, String name) {
		return json.optJSONArray(name);
	}

	public static JSONArray getJSONArray(String UserJsonInfo, String name) throws JSONException{
		JSONObject json = new JSONObject(UserJsonInfo);
		
		return getJSONArray(json, name);
	}

	/**
	 * Returns null when the text does not parse or the field is missing or not an array.
	 */
	public static JSONArray optJSONArray(String UserJsonInfo, String name){
		JSONArray jsonArray = null;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			jsonArray = JsonUtil.optJSONArray(json, name);
		}
		catch(Exception e){
		}
		
		return jsonArray;
	}
	
	public static JSONObject getJSONObject(JSONObject json, String name)
			throws JSONException {
		return json.getJSONObject(name);
	}

	public static JSONObject optJSONObject(JSONObject json, String name) {
		return json.optJSONObject(name);
	}

	public static JSONObject getJSONObject(String UserJsonInfo, String name) throws JSONException{
		JSONObject json = new JSONObject(UserJsonInfo);
		
		return getJSONObject(json, name);
	}

	public static JSONObject optJSONObject(String UserJsonInfo, String name){
		JSONObject jsonObject = null;
		try{
			JSONObject json = new JSONObject(UserJsonInfo);
			jsonObject = JsonUtil.optJSONObject(json, name);
		}
		catch(Exception e){
		}
		
		return jsonObject;
	}
	
	/**
	 * Comment	: 주어진 문자열로 부터 JSONObject를 확보
	 */
	public static JSONObject optJsonObject(String UserJsonInfo){
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject(UserJsonInfo);
		}
		catch(Exception e){
		}
		return jsonObject;
	}

	
	
	/**
	 * For example, data ["a","b"] with rootName "ids" gives {"ids":["a","b"]}. Any exception,
	 * including a null list, gives "{}".
	 */
	public static String makeJsonString(ArrayList<String> data, String rootName){
		JSONStringer jsonStringer = new JSONStringer();
		String jsonStr = "{}";
		try {
			jsonStringer.object();
			jsonStringer.key(rootName);
			jsonStringer.array();
			for (String datum : data) {
				jsonStringer.value(datum);
			}

			jsonStringer.endArray();
    		jsonStringer.endObject();
		} catch (Exception e) {
			return jsonStr;
		}
		jsonStr = jsonStringer.toString();
		return jsonStr;
	}
	
	/**
	 * Keys are written in the map's iteration order. Builder errors propagate to the caller rather
	 * than being caught.
	 */
	public static String makeJsonString(Map<String, Long> data) throws JSONException{
		JSONStringer jsonStringer = new JSONStringer();
		jsonStringer.object();
		for(Map.Entry<String, Long> datum : data.entrySet()){
			jsonStringer.key(datum.getKey());
			jsonStringer.value(datum.getValue());
		}
		jsonStringer.endObject();
		return jsonStringer.toString();
	}
	
	/**
	 * Each non-empty map becomes one object, with keys written in keyList order and empty values
	 * skipped. For example, keys [name, phone] and the map {name:"A", phone:""} give
	 * [{"name":"A"}]. A null list, or null or empty maps, give "[]" or omit those objects.
	 */
	public static String makeJsonArrayString(List<String> keyList, List<Map<String, String>> contactDataList) throws JSONException{
		JSONStringer jsonStringer = new JSONStringer();
		jsonStringer.array();
		
		if(null != keyList && null != contactDataList){
			
			for (Map<String, String> dataMap : contactDataList) {
				if(null != dataMap && dataMap.size() != 0){
					jsonStringer.object();		
					
					for(String keyName : keyList){
						String value = dataMap.get(keyName); 
						if(!ValidationUtils.isEmpty(value)){
							jsonStringer.key(keyName);
							jsonStringer.value(value);
						}
					}
													
					jsonStringer.endObject();
				}
			}
		}
		jsonStringer.endArray();
		return jsonStringer.toString();
	}
	
	public static ArrayList<String> getStringArray(String srcData, String name) {
		ArrayList<String> ret = null;
		JSONArray jsonArray;

		try {
			jsonArray = getJSONArray(srcData, name);

			// ret is created only for a non-empty array, so an empty array returns null. A missing
			// field or bad text also returns null, through the outer catch.
			if (jsonArray != null) {
				if (jsonArray.length() > 0) {
					ret = new ArrayList<String>();
				}

				for (int idx = 0; idx < jsonArray.length(); ++idx) {
					// An element whose getString throws is skipped, so the list can be shorter
					// than the array.
					try {
						String current = jsonArray.getString(idx);
						ret.add(current);
					} catch (JSONException e) {
						// Do Nothing
					}

				}
			}

		} catch (JSONException e) {
			return null;
		}

		return ret;
	}

}
