/*
 * Activates a tracer service for an app and, when the reply asks for it, shows a progress popup.
 * connect() builds a query from the shared parameters, a device token, an id from ATGetPUID and an
 * HmacMD5 signature. It Base64-encodes that query into a GET URL and fetches it on a background
 * HttpThread. The thread posts the body or the exception to threadHandler, which runs
 * callbackActivateAdPOPcorn to parse the reply and pass it through ConnectResult to makePopup. The
 * app key, vendor, hash key and activity settings live in a static field, so every instance shares
 * them.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oddm.android.utils.OddmUserToken;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class AdPOPcornTracer  {

	
	private static ATLogger adv_Log = new ATLogger();
	private static ATGetPUID adv_getPUID = new ATGetPUID();
	
	/**
	 * Static, so each constructor call overwrites the app key, vendor and hash key seen by all
	 * instances; setActivity and setActivityId write here too.
	 */
	private static ATParameter param = new ATParameter();
	
	private static final String ADPOPCORNHTTP_TAG = "ADPOPCORNHTTP_TAG";
	private static final int   GET_ERROR_DES = 0;
	private static final int   GET_SUCCESS_DES =1;
	/**
	 * threadHandler matches no case for this type, so a successful reply of this type gets no
	 * handling; its failures still arrive as GET_ERROR_DES.
	 */
	static final int TRACKING_DES = 3;
	
	
	protected ATLogger logger = new ATLogger();
	
	protected Context context = null;
	
	private static final String CALL_MOBILE_SERVICE_URL = "http://api.tracker.example/mobile/tracer?querystring=";
	
	
	public AdPOPcornTracer(String appkey, String hashkey, String vendor , Context ctx){
		context = ctx;
		
		param.setAppkey(appkey);
		param.setVendor(vendor);
		param.setHashKey(hashkey);
	}
	
	
	private ATParserModel ParsingActivateJSON(String Response) throws Exception, JSONException {
		ATParserModel activity_Json = new ATParserModel(Response);
		activity_Json.AnalyzeActivateResponse();
		return activity_Json;

	}
	
	/**
	 * Runs on threadHandler's thread with the raw body. Any exception from parsing, ConnectResult
	 * or makePopup lands in the catch and is reported as deactivation; the result toasts appear
	 * only after the popup step returns.
	 */
	private void callbackActivateAdPOPcorn(String response) {
		
		try {
			ToastLog("activate AdPOPCorn Serivce");
			ATParserModel result = ParsingActivateJSON(response);
			adv_Log.Logging("[TRACER]", "JSON STRING " +response, Log.DEBUG);
			
			String RESULT = String.valueOf(result.GetActivateResponseResult());
			String RESULT_CODE = String.valueOf(result.GetActivateResponseResultCode());
			
			ConnectResult(result.GetActivateResponseResult(),result.GetActivateResponseMessage(),result.GetActivateResponseResultCode(),result.getIsCPE(),result.getIsPopup(),result.getPopup_title(),result.getPopup_message(),result.getMax(),result.getCurrent());
			
			ToastLog("RESULT : " +RESULT);
			ToastLog("RESULT CODE : " +RESULT_CODE);
			ToastLog("MESSAGE : " +result.GetActivateResponseMessage());
			
		} catch (Exception ex) {
			ToastLog("deactivate AdPOPcorn Service");
			
			ex.printStackTrace();
			
            StackTraceElement[] Trace = new Throwable().getStackTrace();
            adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, ex.getMessage(), 0);
			
		}
	}
	
	
	/**
	 * Builds the URL on the calling thread and returns at once; the reply arrives later through
	 * threadHandler. getRequestParam runs three times here, so the token lookup, id step and
	 * signing are repeated each time.
	 */
	public void connect() {
		ToastLog("call adPopcorn service");
		
		try {
			if(getRequestParam() == null) {
				throw new Exception("requestUrl Error");
			}
			String actionUrl = CALL_MOBILE_SERVICE_URL + ATBase64.encodeString(getRequestParam());
			
				logger.Logging("[TRACER]", "  ", Log.DEBUG);
				logger.Logging("[TRACER]", "TRACER Ver. " + ATUpdateLog.VERSION, Log.DEBUG);
				logger.Logging("[TRACER]", "TRACER connect url " + actionUrl, Log.DEBUG);
				logger.Logging("[TRACER]", "TRACER connect param " + getRequestParam(), Log.DEBUG);
			
			HttpThread httpTH = new HttpThread(actionUrl,GET_SUCCESS_DES);
			httpTH.setDaemon(true);
			httpTH.start();
			
		} catch (Exception ex) {
			ToastLog("ERROR : CONNECTION URL");
			
			ex.printStackTrace();
			
            StackTraceElement[] Trace = new Throwable().getStackTrace();
            adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, ex.getMessage(), 0);
		}
	}
	
	/**
	 * A null user token becomes an empty string, and a missing hash key leaves signedValue empty
	 * rather than failing. Values go into the query unescaped; connect then Base64-encodes the
	 * whole string.
	 */
	public String getRequestParam() {
		String puid = "";
		
		String pudid = OddmUserToken.getInstance(context).getUserToken();
		puid = adv_getPUID.getAESPuid(context);
		
		String appkey = param.getAppKey();
		String vendor = param.getVendor();
		
		if(pudid==null) pudid = "";
		
		
		String signedValue = "";
		String key = param.getHashKey();
		String ActivityId = param.getActivityId();
		String ptype = "android";
		String model = "";
		
		if((Build.MODEL == null) || (Build.MODEL.equalsIgnoreCase(""))){
			model ="";
		}else{
			model=Build.MODEL;
		}
		
		try {
			// The signature covers puid, app key, vendor and user token joined with no separator,
			// in that order; on an error the request goes out with an empty signature.
			signedValue = calcHmac(key, puid+appkey+vendor+pudid);
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		
		String requestParam = String.format("puid=%s&appKey=%s&vendor=%s&pudid=%s&signedValue=%s&version=%s&activityId=%s&ptype=%s&model=%s",
								puid, 
								appkey,
								vendor,
								pudid,
								signedValue,
								ATUpdateLog.VERSION,
								ActivityId,
								ptype,
								model
								);
		
		if(requestParam == null) {
			return null;
		} else {
			return requestParam;
		}
	}
	
	public void setLog(boolean log) {
		if(log == true) {
			ATLogger.EnableToastLog();
		} else {
			ATLogger.DisableToastLog();
		}
	}
	
	private void ToastLog(String message) {
		ATLogger.ToastLog(message, context);
	}
	
	/**
	 * Only isCPE and the popup arguments are used; result, Message and p2 are ignored.
	 */
	public void ConnectResult(boolean result,String Message,int p2, boolean isCPE,boolean isPopup,String popup_title,String popup_message,int max,int current) {
		if(isCPE) {
			makePopup(isPopup,popup_title,popup_message,max,current);
		}
	}
	
	// Hex-encoded HmacMD5 of src; empty when no key is set
	private String calcHmac(String key,String src) throws Exception {
		String strRet = "";
		
		if(key == null || key.equalsIgnoreCase("")){
			Log.d("[TRACER]","SECRET KEY ERROR");
		}else {
			SecretKeySpec sk = new SecretKeySpec(key.getBytes(), "HmacMD5");
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(sk);
			final byte[] result = mac.doFinal(src.getBytes());
			strRet = byteToString(result);
		}
		return strRet;
	}

	/**
	 * Each byte becomes two lowercase hex digits. Java bytes are signed, so 256 is added to
	 * negatives: byte -1 becomes 255 and prints "ff", while byte 10 is under 16 and gets a leading
	 * zero, giving "0a". A 16-byte MD5 MAC thus yields 32 characters.
	 */
	private String byteToString(byte[] b) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int d = b[i];
			d += (d < 0) ? 256 : 0;
			if (d < 16) {
				s.append("0");
			}
			s.append(Integer.toString(d, 16));
		}
		return s.toString();
	}
	
	
	/**
	 * Performs one GET and reports through threadHandler. On success, what is the request type and
	 * obj the body string; on failure, what is GET_ERROR_DES, arg1 the request type and obj the
	 * exception.
	 */
	class HttpThread extends Thread {
		private String url = "";
		private int requestType = GET_SUCCESS_DES;
		public HttpThread(String url_,int requestType) {
			url = url_;
			this.requestType = requestType;
		}
		
		@Override
		public void run() {
			
			HttpClient httpClient = new DefaultHttpClient();
			try {
				
				HttpGet httpGet = new HttpGet(url);
				
				
				HttpParams params = httpClient.getParams();
				// 3000 ms limit for connecting and for each socket read.
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 3000);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
		
				final String httpResponseString = EntityUtils.toString(httpEntity);
				
				Message message = new Message();
				message.what = requestType;
				message.obj = httpResponseString;
				threadHandler.sendMessage(message);
				
			}catch(Exception e) {
				
				Message message = new Message();
				message.what = GET_ERROR_DES;
				message.arg1 = requestType;
				message.obj = e;
				threadHandler.sendMessage(message);
			} finally {
				// Runs on both paths, so the client's connections are released after every
				// request.
				httpClient.getConnectionManager().shutdown();
			}
		
			
			
		}
	}
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the tracer, which must have one; replies, toasts and popups therefore run on that thread.
	 */
	Handler threadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case GET_ERROR_DES:
				ToastLog("connection error");
				requestErrorHandler((Exception)msg.obj, msg.arg1);
				break;
			case GET_SUCCESS_DES:
				ToastLog("connection success "+msg);
				callbackActivateAdPOPcorn((String)msg.obj);
				break;
			}
		}
	};
	
	private void requestErrorHandler(Exception e,int requestType){
		StackTraceElement[] Trace = new Throwable().getStackTrace();
		adv_Log.Logging(ADPOPCORNHTTP_TAG, Trace, e.toString(), 0);
	}

	public void setActivity(int val) {
		param.setActivity(Integer.toString(val));
		
	}
	
	public void setActivityId(String val) {
		param.setActivityId(val);

	}
	
	
	public void setCompleteId(int val) {
		param.setCompleteId(val);
	}
	
	/**
	 * Does nothing unless isPopup is true. The progress bar and percentage line are added only
	 * when bar_max is above 1, which also keeps the division below from using zero.
	 */
	public void makePopup(boolean isPopup, String title, String message, int bar_max, int process_val) {
		if(isPopup){
			try{
				ATConstant atc = new ATConstant();
				AlertDialog.Builder cpe_popup = new AlertDialog.Builder(context);
				
				cpe_popup.setTitle(title);
				cpe_popup.setMessage(message);
				
				if(bar_max > 1) {
					LinearLayout layout = new LinearLayout(context);
					layout.setPadding(15, 0, 15, 0);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					ProgressBar pBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
			        pBar.setMax(bar_max);
			        pBar.setProgress(process_val);
			        
			        
			        TextView tv2 = new TextView(context);
			        // Integer percent: process_val 3 of bar_max 4 gives 300/4 = 75; multiplying
			        // first matters, since 3/4*100 would give 0.
			        tv2.setText(atc.process +(process_val * 100)/bar_max + " %" +atc.complete);
			        tv2.setGravity(Gravity.RIGHT);
			        
			        layout.addView(pBar);
			        layout.addView(tv2);

			        cpe_popup.setView(layout);
				}
				
				cpe_popup.setPositiveButton(atc.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				
				// The dialog is built even when the title or message is null or empty, but it is
				// shown only when both have text.
				if((title!=null && message!=null && !title.equals("") && !message.equals(""))) { 		
					cpe_popup.show();
				}
			} catch(Exception ex) {
	        	 // Any failure building or showing the dialog becomes a short toast instead of
	        	 // being thrown.
	        	 Toast.makeText(context, "Exception\n"+ex.getMessage(), Toast.LENGTH_SHORT).show();
	         }

		}
		
	}
}
