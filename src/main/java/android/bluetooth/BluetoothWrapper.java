/*
 * Contract for version-specific headset wrappers: connect, list devices, read connection state,
 * start or stop voice recognition, handle Bluetooth events and release resources, reporting
 * service connection changes to a listener.
 */
package android.bluetooth;

import java.util.List;

public abstract class BluetoothWrapper {
	public abstract boolean newInstance();
	public abstract List<BluetoothDevice> getConnectedDevices();
	public abstract int getConnectionState(BluetoothDevice dev);
	public abstract boolean startVoiceRecognition(BluetoothDevice dev);
	public abstract boolean stopVoiceRecognition(BluetoothDevice dev);
	public abstract void onBluetoothEvent();
	public abstract void onUnInitialize();
	
	public interface BluetoothWrapperListener {
		public abstract void onServiceConnected(final int profile);
		public abstract void onServiceDisconnected();
	}
}
