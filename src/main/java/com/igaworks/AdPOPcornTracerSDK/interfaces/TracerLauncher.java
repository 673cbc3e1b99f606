/*
 * Builds one shared tracer from the app's manifest meta-data on first use and sends a tracking
 * request for each named activity. init creates the tracer and reports an "init" event. activity()
 * reuses the tracer with the latest context, sets the activity id and connects, then sends a
 * request carrying the app key and market info. The three keys are read only when the tracer is
 * first created, and later calls reuse them.
 */
package com.igaworks.AdPOPcornTracerSDK.interfaces;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.igaworks.AdPOPcornTracerSDK.cores.ATRequestParameter;
import com.igaworks.AdPOPcornTracerSDK.cores.AdPOPcornTracer2;

public class TracerLauncher {

	private static AdPOPcornTracer2 tracerInstance = null;

	private static String appkey = "";
	private static String hashkey = "";
	private static String marketInfo = "";
	
	public static void init(Context context) {
		createTracerInstance(context);
		activity("init", context);
	}

	/**
	 * A missing meta-data key becomes the text "null" through String.valueOf, while a null
	 * metaData bundle or a failed package lookup is rethrown as a RuntimeException.
	 */
	private static AdPOPcornTracer2 createTracerInstance(Context context) {
		if (tracerInstance != null) {
			tracerInstance.setContext(context);
			return tracerInstance;
		} else {

			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Bundle aBundle = ai.metaData;

				appkey = String.valueOf(aBundle.get("tracer_app_key"));
				hashkey = String.valueOf(aBundle.get("tracer_hash_key"));
				marketInfo = String.valueOf(aBundle.get("tracer_market_info"));

				tracerInstance = new AdPOPcornTracer2(appkey, hashkey, marketInfo, context);

				return tracerInstance;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static void activity(String activityName, Context context) {
		
		AdPOPcornTracer2 tracer = createTracerInstance(context);
		
		tracer.setActivityId(activityName);
		tracer.connect();
		ATRequestParameter tracerParam = new ATRequestParameter(context);

		tracerParam.setAppKey(appkey);
		tracerParam.setMc(appkey);
		tracerParam.setActivityName(activityName);
	
		tracerParam.setMarketPlace(marketInfo);
		tracer.tracking(activityName,"default",tracerParam,context);
	}
	
}
