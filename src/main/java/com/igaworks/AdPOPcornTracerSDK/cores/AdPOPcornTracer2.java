/*
 * Adds event tracking to the tracer. tracking() joins the caller's parameters with the category
 * and track code, Base64-encodes them onto a tracking endpoint and sends the request on the
 * inherited HttpThread.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public class AdPOPcornTracer2 extends AdPOPcornTracer {

		private final String TRACKING_REQUEST_URL = "http://api.tracker.example/media/tracking?q=";
		
		
		public AdPOPcornTracer2(String appkey, String AppSecret, String vendor, Context ctx){
			super(appkey, AppSecret, vendor, ctx);			
		}
		
		public void tracking(String category, String track_code, ATRequestParameter parameter, Context ctx){			
			String url = TRACKING_REQUEST_URL;
			
			String param = parameter.getTrackingParameter() + "&category=" + category + "&track_code=" + track_code;
			String log = "category=" + category + " track_code=" + track_code;
			
			url += ATBase64.encodeString(param);
			// Request type 3 equals TRACKING_DES; failures reach threadHandler as GET_ERROR_DES
			// with arg1 set to 3.
			Thread thread = new HttpThread(url, 3);
			WeakReference<Thread> threadW = new WeakReference<Thread>(thread);
			thread.start();
					
			logger.Logging("[TRACER]", "  ", Log.VERBOSE);
			logger.Logging("[TRACER]", "TRACKING START!!", Log.VERBOSE);
			logger.Logging("[TRACER]", "tracking check, log = " + log, Log.VERBOSE);
			logger.Logging("[TRACER]", "tracking url = " + url, Log.VERBOSE);
			logger.Logging("[TRACER]", "tracking param = " + param, Log.VERBOSE);
			
		}
		
		/**
		 * Replaces the context used for toasts, popups and the token and id lookups in later
		 * requests.
		 */
		public void setContext(Context ctx) {
			this.context = ctx;
		}
}
