package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;

// SKELETON: to be written for real
public class BTClient extends Thread {
	public BTClient(BluetoothAdapter adapter, String macId) { }
	public boolean IsConnected() { return false; }
	public void addConnectedEventListener(ConnectListenerImpl listener) { }
	public void removeConnectedEventListener(ConnectListenerImpl listener) { }
	public void Close() { }
	public Object getComms() { return null; }
}
