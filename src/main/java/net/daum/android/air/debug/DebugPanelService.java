/*
 * Shows a translucent system-overlay text panel listing the most recent strings sent by broadcasts
 * with the DEBUG_PANEL_DATA action. onCreate builds the TextView, adds it through the
 * WindowManager and then registers the receiver. The receiver keeps listLogs as a rolling window
 * and redraws the panel on each broadcast. onDestroy undoes both steps.
 */
package net.daum.android.air.debug;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

public class DebugPanelService extends Service {

	public static final boolean DEBUG_PANEL_USE = false;
	public static final String DEBUG_PANEL_DATA = "DEBUG_PANEL_DATA";
	public static final int MAX_LINE = 10;

	private TextView tv;
	public ArrayList<String> listLogs = new ArrayList<String>();
	BroadcastReceiver br;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		tv = new TextView(this);
		// A fixed height of MAX_LINE lines matches the size cap on listLogs, so every kept entry
		// fits.
		tv.setLines(MAX_LINE);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setBackgroundColor(Color.argb(100, 255, 255, 255));
		tv.setTextColor(Color.RED);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH ,
				PixelFormat.TRANSLUCENT);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.addView(tv, params);
		
		if(br ==null){
			br = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					String s = intent.getStringExtra("data");
					listLogs.add(s);
					// Each broadcast appends its "data" extra, so the eleventh entry pushes out
					// the first and ten remain.
					if(listLogs.size()>MAX_LINE){
						listLogs.remove(0);
					}
					// The panel text is rebuilt from the whole list each time, one log per line.
					StringBuffer sb = new StringBuffer();
					for (String log : listLogs) {
						sb.append(log).append('\n');
					}
					try{
					tv.setText(sb.toString());
					}catch (Throwable e) {
						e.printStackTrace();
					}
				}
			};
		}
		
		registerReceiver(br, new IntentFilter(DEBUG_PANEL_DATA));
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting br and tv to null afterwards stops a repeated call from unregistering or
		// removing them again.
		if(br!=null){
			unregisterReceiver(br);
			br=null;
		}
		if(tv!=null){
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(tv);
			tv=null;
		}
	}

	public static void startDebugService(Context context) {
	}
	
	public static void stopDebugService(Context context) {
	}

	public static void log(String log) {
	}

}
