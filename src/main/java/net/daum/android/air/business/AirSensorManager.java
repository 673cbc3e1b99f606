/*
 * Turns raw proximity-sensor events into debounced near and far states and reports each change to
 * a Handler supplied by the caller. Events pass from onSensorChanged to the internal mSensorDelay
 * handler, which keeps currentState and forwards PROXIMITY_ON or PROXIMITY_OFF only while sensing
 * is registered. Callers set the callback, call createProximity to start and
 * destroyProximitySensor to stop. Without a callback, state changes are shown as toasts instead.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import net.daum.android.air.application.AirApplication;

public class AirSensorManager implements SensorEventListener {

	private static final String TAG = AirSensorManager.class.getSimpleName();
	private static final String FILTER = "mypeople";
	/**
	 * Delay in milliseconds before a far reading is reported, so brief far readings between near
	 * ones do not flip the state.
	 */
	private static final int PROXIMITY_THRESHOLD = 200;
	private static final boolean TR_LOG = false;

	public static final int PROXIMITY_ON = 1;
	public static final int PROXIMITY_OFF = 2;

	private static final AirSensorManager mSingleton = createInstance();

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private boolean isProximitySensing = false;
	private Handler proxcimityCallback = null;
	/**
	 * Last reported state; it starts as far and is reset to far when sensing stops after a near
	 * state.
	 */
	private int currentState = PROXIMITY_OFF;

	/**
	 * Constructor
	 */
	public AirSensorManager(Context context) {
		// Takes the first proximity sensor the device lists; when there is none, proximitySensor
		// stays null.
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		if (sensorList.size() > 0) {
			proximitySensor = sensorList.get(0);
		}
	}

	/**
	 * Create singleton instance
	 */
	private static AirSensorManager createInstance() {
		return new AirSensorManager(AirApplication.getInstance().getApplicationContext());
	}

	/**
	 * Getter
	 */
	public static AirSensorManager getInstance() {
		return mSingleton;
	}

	/**
	 * Set the callback.
	 */
	public void setCallback(Handler handler) {
		proxcimityCallback = handler;
	}

	/**
	 * Implements for Android SensorEventListener
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Readings of 0 or 3 count as near and are reported at once, cancelling any pending
			// far report. Any other reading schedules far after 200 ms and restarts that wait.
			// Example: near at 0 ms, far at 50 ms, near at 120 ms removes the far message before
			// it fires, so the state stays ON.
			if (event.values[0] == 0 || event.values[0] == 3) {
				mSensorDelay.removeMessages(PROXIMITY_OFF);
				mSensorDelay.sendEmptyMessage(PROXIMITY_ON);
			} else {
				mSensorDelay.removeMessages(PROXIMITY_OFF);
				mSensorDelay.sendEmptyMessageDelayed(PROXIMITY_OFF, PROXIMITY_THRESHOLD);
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the singleton. The currentState check drops repeats, and the state still changes
	 * when nothing is forwarded.
	 */
	Handler mSensorDelay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROXIMITY_ON) {
				if (currentState != PROXIMITY_ON) {
					if (proxcimityCallback != null) {
						if (isProximitySensing) {
							proxcimityCallback.sendEmptyMessage(PROXIMITY_ON);
						}
					} else {
						AirToastManager.showToastMessageCustom("LCD OFF", 0);
					}
					currentState = PROXIMITY_ON;
				}
			} else {
				if (currentState != PROXIMITY_OFF) {
					if (proxcimityCallback != null) {
						// forward only while sensing is active
						if (isProximitySensing) {
							proxcimityCallback.sendEmptyMessage(PROXIMITY_OFF);
						}
					} else {
						AirToastManager.showToastMessageCustom("LCD ON", 0);
					}
					currentState = PROXIMITY_OFF;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Registers the proximity sensor listener.
	 */
	public void createProximity() {
		// The flag keeps the listener from being registered twice.
		if (!isProximitySensing) {
			sensorManager.registerListener(this, proximitySensor, 
					SensorManager.SENSOR_DELAY_NORMAL);
			isProximitySensing = true;
		}
	}

	public int getCurentProximityState() {
		return currentState;
	}

	/**
	 * Unregisters the proximity sensor listener and resets the state.
	 */
	public void destroyProximitySensor() {
		// Pending reports are removed first so none arrive after the stop. If the state was near,
		// the callback gets one final far report and is then cleared; otherwise the callback stays
		// set.
		if (isProximitySensing) {
			mSensorDelay.removeMessages(PROXIMITY_ON);
			mSensorDelay.removeMessages(PROXIMITY_OFF);
			if (proximitySensor != null) {
				sensorManager.unregisterListener(this, proximitySensor);
			}
			isProximitySensing = false;
				if (currentState != PROXIMITY_OFF) {
					if (proxcimityCallback != null) {
						proxcimityCallback.sendEmptyMessage(PROXIMITY_OFF);
					}
					proxcimityCallback = null;
					currentState = PROXIMITY_OFF;
				}
		}
	}
}
