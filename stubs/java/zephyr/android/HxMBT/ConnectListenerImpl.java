package zephyr.android.HxMBT;

// Stands in for ConnectListenerImpl of the Zephyr HxM SDK (the device maker's outside code): the
// listener a BTClient tells once it is connected.

import android.os.Handler;

public abstract class ConnectListenerImpl {
	public ConnectListenerImpl(Handler handler, Object data) {
	}

	public abstract void Connected(ConnectedEvent<BTClient> eventArgs);
}
