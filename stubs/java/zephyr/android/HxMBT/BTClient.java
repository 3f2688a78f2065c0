package zephyr.android.HxMBT;

// Stands in for BTClient of the Zephyr HxM SDK (the device maker's outside code): connects to the
// bonded HxM through Android's Bluetooth (serial port profile) and reads its bytes on its own thread.

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BTClient extends Thread {
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final List<ConnectListenerImpl> _listeners = new CopyOnWriteArrayList<ConnectListenerImpl>();
	private BluetoothSocket _socket;
	ZephyrProtocol _protocol;

	public BTClient(BluetoothAdapter adapter, String macId) {
		try {
			_socket = adapter.getRemoteDevice(macId).createRfcommSocketToServiceRecord(SERIAL_PORT);
			_socket.connect();
		} catch (IOException e) {
			Close();
		}
	}

	public boolean IsConnected() {
		return _socket != null && _socket.isConnected();
	}

	public void addConnectedEventListener(ConnectListenerImpl listener) {
		_listeners.add(listener);
	}

	public void removeConnectedEventListener(ConnectListenerImpl listener) {
		_listeners.remove(listener);
	}

	/** What a ZephyrProtocol reads from: the protocol made on it gets the bytes this client reads. */
	public BTClient getComms() {
		return this;
	}

	@Override
	public void run() {
		for (ConnectListenerImpl listener : _listeners)
			listener.Connected(new ConnectedEvent<BTClient>(this));
		try {
			if (_protocol != null)
				_protocol.read(_socket.getInputStream());
		} catch (IOException e) {
			// The socket was closed or the device went away.
		}
	}

	public void Close() {
		try {
			if (_socket != null)
				_socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
