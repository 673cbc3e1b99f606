/*
 * Forwards the title and coordinates it was started with to RoadviewActivity and finishes at once,
 * showing nothing of its own.
 */
package net.daum.android.air.activity.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * <pre>
 * 로드뷰 프록시 엑티비티.
 * </pre>
 *
 */

public final class RoadviewProxyActivity extends Activity {
	/**
	 * Default for missing coordinate extras; a coordinate passed as exactly -1.0 is treated as
	 * missing too.
	 */
	private static final double INVALID_LOCATION = -1.0;

	public static void invokeActivity(Activity activity, String title, double xInWcongnamul, double yInWcongnamul) {
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), RoadviewProxyActivity.class);
		intent.putExtra("ROADVIEW_X", xInWcongnamul);
		intent.putExtra("ROADVIEW_Y", yInWcongnamul);
		intent.putExtra("ROADVIEW_ADDRESS", title);
        activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		invokeRoadviewRealActivity(getIntent());
		finish();
	}
	
	private void invokeRoadviewRealActivity(Intent intent) {
	    String address = intent.getStringExtra("ROADVIEW_ADDRESS");
	    double wxX = intent.getDoubleExtra("ROADVIEW_X", INVALID_LOCATION);
	    double wxY = intent.getDoubleExtra("ROADVIEW_Y", INVALID_LOCATION);
	    // RoadviewActivity is started only when both coordinates are present; otherwise the proxy
	    // just finishes.
	    if( wxX != INVALID_LOCATION && wxY != INVALID_LOCATION ) {
	        RoadviewActivity.invokeActivity(this, address, wxX, wxY);
	    }
	}
}
