/*
 * The constructor only stores the raw text. AnalyzeActivateResponse must run first, since until
 * then every getter returns its field's default (false, 0 or null).
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracer server's answer to an activate call.
 */
public class ATParserModel {

	private final String response;
	private boolean result;
	private int resultCode;
	private String resultMessage;
	private boolean isCPE;
	private boolean isPopup;
	private String popupTitle;
	private String popupMessage;
	private int max;
	private int current;

	public ATParserModel(String response) {
		this.response = response;
	}

	public void AnalyzeActivateResponse() throws JSONException {
		// Malformed text throws here, before any field is assigned, so values from an earlier
		// analysis stay in place.
		JSONObject json = new JSONObject(response);
		// The opt readers never throw on an absent key: a missing flag reads false, a missing
		// number 0 and a missing string "".
		result = json.optBoolean("Result");
		resultCode = json.optInt("ResultCode");
		resultMessage = json.optString("ResultMsg");
		isCPE = json.optBoolean("IsCPE");
		isPopup = json.optBoolean("IsPopup");
		popupTitle = json.optString("PopupTitle");
		popupMessage = json.optString("PopupMessage");
		max = json.optInt("Max");
		current = json.optInt("Current");
	}

	public boolean GetActivateResponseResult() {
		return result;
	}

	public int GetActivateResponseResultCode() {
		return resultCode;
	}

	public String GetActivateResponseMessage() {
		return resultMessage;
	}

	public boolean getIsCPE() {
		return isCPE;
	}

	public boolean getIsPopup() {
		return isPopup;
	}

	public String getPopup_title() {
		return popupTitle;
	}

	public String getPopup_message() {
		return popupMessage;
	}

	public int getMax() {
		return max;
	}

	public int getCurrent() {
		return current;
	}
}
