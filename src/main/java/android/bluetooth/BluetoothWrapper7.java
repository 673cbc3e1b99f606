/*
 * Drives a Bluetooth headset through the older BluetoothHeadset API, where the headset object is
 * built directly from a context and a service listener. The constructor finds that constructor and
 * the methods by reflection, and newInstance creates the headset object, whose connection callback
 * notifies the listener. Queries and voice-recognition calls then invoke on that object. State is
 * static and shared between instances, and onUnInitialize clears it.
 */
package android.bluetooth;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothWrapper7 extends BluetoothWrapper implements BluetoothHeadset.ServiceListener {
	private final static String TAG = BluetoothWrapper7.class.getSimpleName();
	private final static boolean TR_LOG = false;
	private final static String FILTER = "TEST";
	
	public static BluetoothWrapperListener listener = null;
	public static Object bluetoothHeadsetClassOjbect = null;	
	public static Context mContext = null;
	public static Constructor<Class> newInstanceBluetoothHeadset = null;
	public static Method getConnectedDevicesMethod = null;
	public static Method getConnectionStateMethod = null;
	public static Method startVoiceRecognitionMethod = null;
	public static Method stopVoiceRecognitionMethod = null;

	public BluetoothWrapper7(Context context, BluetoothWrapperListener wrapperListener) throws Exception {
		
		listener = wrapperListener;
		
		try {
			mContext = context;
			newInstanceBluetoothHeadset = (Constructor<Class>)Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredConstructor(Context.class, BluetoothHeadset.ServiceListener.class);
			// This API exposes only the current headset, so the device list maps to
			// getCurrentHeadset and the voice-recognition methods take no device; no
			// connection-state method is looked up.
			getConnectedDevicesMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("getCurrentHeadset");			
			startVoiceRecognitionMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("startVoiceRecognition");
			stopVoiceRecognitionMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("stopVoiceRecognition");
		} catch(Error e) {
			newInstanceBluetoothHeadset = null;			
			getConnectedDevicesMethod = null;
			getConnectionStateMethod = null;
			startVoiceRecognitionMethod = null;
			stopVoiceRecognitionMethod = null;
			throw new Exception("not supported");
		} catch(Exception e){
			newInstanceBluetoothHeadset = null;			
			getConnectedDevicesMethod = null;
			getConnectionStateMethod = null;
			startVoiceRecognitionMethod = null;
			stopVoiceRecognitionMethod = null;
			throw e;
		}
	}
	
	/**
	 * The headset is built under a lock on the constructor object, the same lock
	 * onServiceConnected takes, so a connection callback on another thread waits until the new
	 * object is stored. Returns false, leaving no headset, when construction fails or the
	 * constructor reference was cleared.
	 */
	@Override public boolean newInstance() {
		boolean ret = true;
		
		try	{
			synchronized(newInstanceBluetoothHeadset) {
			
				bluetoothHeadsetClassOjbect = newInstanceBluetoothHeadset.newInstance(mContext, this);
			}
		} catch(Exception e){
			bluetoothHeadsetClassOjbect = null;
			
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Wraps the single current headset in a one-element list; returns null when there is none or
	 * the call fails.
	 */
	@Override public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> ret = null;
		BluetoothDevice current = null;
		
		try	{
			current = (BluetoothDevice)getConnectedDevicesMethod.invoke(bluetoothHeadsetClassOjbect);
		}catch(Exception e){
		}
		
		if(current != null) {
			ArrayList<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
			list.add(current);
			ret = list;
		}
		
		return ret;
	}
	
	/**
	 * Always reports connected for any device, without querying the headset.
	 */
	@Override public int getConnectionState(BluetoothDevice dev) {
		int ret = BluetoothHeadset.STATE_CONNECTED;
		
		return ret;
	}
	
	/**
	 * The device argument is ignored, and false is returned if the reflected call fails.
	 */
	@Override public boolean startVoiceRecognition(BluetoothDevice dev) {
		boolean ret = false;
		
		try	{
			ret = (Boolean)startVoiceRecognitionMethod.invoke(bluetoothHeadsetClassOjbect);
		}catch(Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Works like startVoiceRecognition with the device ignored; unlike the profile-proxy wrapper,
	 * SCO routing is left unchanged.
	 */
	@Override public boolean stopVoiceRecognition(BluetoothDevice dev) {
		boolean ret = false;
		
		try	{
			ret = (Boolean)stopVoiceRecognitionMethod.invoke(bluetoothHeadsetClassOjbect);
		}catch(Exception e) {
		}
		
		return ret;
	}

	// The headset API of this generation calls back without arguments; the current listener
	// interface passes the profile, which is always the headset here.
	@Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
		onServiceConnected();
	}

	@Override public void onServiceDisconnected(int profile) {
		onServiceDisconnected();
	}

	/**
	 * Passes profile 0 because this API reports no profile. Nothing happens once onUnInitialize
	 * has cleared the constructor, which also serves as the lock.
	 */
	public void onServiceConnected() {
		if(newInstanceBluetoothHeadset != null) {
			synchronized(newInstanceBluetoothHeadset) {
			
				if(listener != null) {
					listener.onServiceConnected(0);
				}
			}
		}
	}

	public void onServiceDisconnected() {
		if(listener != null) {
			listener.onServiceDisconnected();
		}
	}
	
	/**
	 * Does not rebuild the headset: after a one-second wait on a background thread it tells the
	 * listener the service is connected again, with profile 0.
	 */
	public void onBluetoothEvent() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				if (listener != null) {
					listener.onServiceConnected(0);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Nothing is closed here; references are only dropped, after which newInstance fails and
	 * queries return their defaults.
	 */
	public void onUnInitialize() {
		bluetoothHeadsetClassOjbect = null;
		newInstanceBluetoothHeadset = null;
		getConnectedDevicesMethod = null;
		getConnectionStateMethod = null;
		startVoiceRecognitionMethod = null;
		stopVoiceRecognitionMethod = null;
		listener = null;
	}
}
