/*
 * Setters fill fields that start as "", and getTrackingParameter joins them with a device id and a
 * version into one query string, inserting each value as given.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import android.content.Context;

/**
 * Query parameters of one tracking call.
 */
public class ATRequestParameter {

	private final Context context;
	private String appKey = "";
	private String mc = "";
	private String activityName = "";
	private String marketPlace = "";

	public ATRequestParameter(Context context) {
		this.context = context;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setMc(String mc) {
		this.mc = mc;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setMarketPlace(String marketPlace) {
		this.marketPlace = marketPlace;
	}

	public String getTrackingParameter() {
		// The device id is recomputed on every call and is "" when it cannot be made, which leaves
		// "puid=" empty.
		return String.format("appkey=%s&mc=%s&activity=%s&market=%s&puid=%s&ptype=android&version=%s",
				appKey, mc, activityName, marketPlace, new ATGetPUID().getAESPuid(context), ATUpdateLog.VERSION);
	}
}
