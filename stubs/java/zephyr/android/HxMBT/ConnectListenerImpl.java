package zephyr.android.HxMBT;

import android.os.Handler;

// SKELETON: to be written for real
public class ConnectListenerImpl {
	public ConnectListenerImpl(Handler handler, Object unused) { }
	public void Connected(ConnectedEvent<BTClient> eventArgs) { }
}
