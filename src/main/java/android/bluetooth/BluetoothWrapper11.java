/*
 * Drives a Bluetooth headset through the profile-proxy API, reached by reflection. The constructor
 * looks up the adapter and the reflected methods. onBluetoothEvent then requests the headset
 * proxy, which arrives in onServiceConnected and is stored as the object that every query and
 * voice-recognition call invokes on. All state is static, so a second instance overwrites the
 * first one's context, listener and methods, and onUnInitialize closes the proxy and clears
 * everything.
 */
package android.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.List;

import net.daum.android.air.application.AirApplication;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BluetoothWrapper11 extends BluetoothWrapper implements BluetoothProfile.ServiceListener {
	private final static String TAG = BluetoothWrapper11.class.getSimpleName();
	private final static boolean TR_LOG = false;
	private final static String FILTER = "TEST";
	
	public static BluetoothWrapperListener listener = null;
	public static BluetoothAdapter mAdapter = null;
	public static Method getProfileProxyMethod = null;
	public static Context mContext = null;
	public static Object bluetoothHeadsetClassOjbect = null;		
	public static Method getConnectedDevicesMethod = null;
	public static Method getConnectionStateMethod = null;
	public static Method startVoiceRecognitionMethod = null;
	public static Method stopVoiceRecognitionMethod = null;
	
	/**
	 * An Error during lookup, such as a missing class or method, becomes an Exception with the
	 * message "not supported"; other exceptions are rethrown. In both cases the reflected headset
	 * methods are cleared first.
	 */
	public BluetoothWrapper11(Context context, BluetoothWrapperListener wrapperListener) throws Exception {
		
		listener = wrapperListener;
		 
		try {
			mContext = context;
			mAdapter = BluetoothAdapter.getDefaultAdapter();			
		
			getProfileProxyMethod = Class.forName("android.bluetooth.BluetoothAdapter").getDeclaredMethod("getProfileProxy", Context.class, BluetoothProfile.ServiceListener.class, int.class);
			getConnectedDevicesMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("getConnectedDevices");
			getConnectionStateMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("getConnectionState", BluetoothDevice.class);
			startVoiceRecognitionMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("startVoiceRecognition", BluetoothDevice.class);
			stopVoiceRecognitionMethod = Class.forName("android.bluetooth.BluetoothHeadset").getDeclaredMethod("stopVoiceRecognition", BluetoothDevice.class);
		} catch(Error e) {
			bluetoothHeadsetClassOjbect = null;
			getConnectedDevicesMethod = null;
			getConnectionStateMethod = null;
			startVoiceRecognitionMethod = null;
			stopVoiceRecognitionMethod = null;
			throw new Exception("not supported");
		} catch(Exception e){
			bluetoothHeadsetClassOjbect = null;
			getConnectedDevicesMethod = null;
			getConnectionStateMethod = null;
			startVoiceRecognitionMethod = null;
			stopVoiceRecognitionMethod = null;
			throw e;
		}
	}
	
	@Override public boolean newInstance() {
		return true;
	}
	
	/**
	 * Returns null, not an empty list, until a proxy has connected or when the call fails, because
	 * invoking with a null method or receiver throws and the exception is swallowed.
	 */
	@Override public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> ret = null;
		
		try	{
			ret = (List<BluetoothDevice>)getConnectedDevicesMethod.invoke(bluetoothHeadsetClassOjbect);
		}catch(Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Falls back to disconnected when there is no proxy or the call fails.
	 */
	@Override public int getConnectionState(BluetoothDevice dev) {
		int ret = BluetoothProfile.STATE_DISCONNECTED;
		
		try	{
			ret = (Integer)getConnectionStateMethod.invoke(bluetoothHeadsetClassOjbect, dev);
		}catch(Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Audio is routed over SCO before recognition starts, and SCO is started and enabled only when
	 * it is not already on. The result is false if the reflected call fails.
	 */
	@Override public boolean startVoiceRecognition(BluetoothDevice dev) {
		AudioManager am = (AudioManager)AirApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		if (!am.isBluetoothScoOn()) {
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		}
					
		boolean ret = false;
		
		try	{
			ret = (Boolean)startVoiceRecognitionMethod.invoke(bluetoothHeadsetClassOjbect, dev);
		}catch(Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Runs in the reverse order of startVoiceRecognition: recognition stops first, then SCO is
	 * switched off if on, even when the stop call failed.
	 */
	@Override public boolean stopVoiceRecognition(BluetoothDevice dev) {
		boolean ret = false;
		
		try	{
			ret = (Boolean)stopVoiceRecognitionMethod.invoke(bluetoothHeadsetClassOjbect, dev);
		}catch(Exception e) {
		}
		
		AudioManager am = (AudioManager)AirApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		if (am.isBluetoothScoOn()) {
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
		
		return ret;
	}
	
	/**
	 * A different, older proxy is closed before the new one is stored, so only one headset proxy
	 * stays open; the same proxy delivered again is kept.
	 */
	@Override public void onServiceConnected(final int profile, final BluetoothProfile proxy) {
		if (mAdapter != null && bluetoothHeadsetClassOjbect != null && bluetoothHeadsetClassOjbect != proxy) {
			mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile)bluetoothHeadsetClassOjbect);
		}
		bluetoothHeadsetClassOjbect = proxy;
		
		if(listener != null) {
			listener.onServiceConnected(profile);
		}
	}

	/**
	 * Dropping the proxy makes later queries return their defaults until the service connects
	 * again.
	 */
	@Override public void onServiceDisconnected(final int profile) {
		bluetoothHeadsetClassOjbect = null;
		
		if(listener != null) {
			listener.onServiceDisconnected();
		}
	}
	
	/**
	 * Blocks the calling thread for one second, then requests the headset proxy, which is
	 * delivered later through onServiceConnected. A failure, including cleared state after
	 * onUnInitialize, leaves no proxy.
	 */
	public void onBluetoothEvent() {
		try{
			SystemClock.sleep(1000);		
			getProfileProxyMethod.invoke(mAdapter, mContext, this, BluetoothProfile.HEADSET);		
		}catch(Exception ee){
			bluetoothHeadsetClassOjbect = null;
		}
	}
	
	/**
	 * The proxy is closed while the adapter is still held, because the adapter is needed to close
	 * it; clearing the listener stops later callbacks from reaching it.
	 */
	public void onUnInitialize() {
		if (mAdapter != null && bluetoothHeadsetClassOjbect != null) {
			mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, (BluetoothProfile)bluetoothHeadsetClassOjbect);
		}
		mAdapter = null;
		getProfileProxyMethod = null;
		mContext = null;
		bluetoothHeadsetClassOjbect = null;		
		getConnectedDevicesMethod = null;
		getConnectionStateMethod = null;
		startVoiceRecognitionMethod = null;
		stopVoiceRecognitionMethod = null;
		listener = null;
	}
}
