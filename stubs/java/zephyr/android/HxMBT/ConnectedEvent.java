package zephyr.android.HxMBT;

// Stands in for ConnectedEvent of the Zephyr HxM SDK (the device maker's outside code): names the
// client that connected.

public class ConnectedEvent<T> {
	private final T _source;

	public ConnectedEvent(T source) {
		_source = source;
	}

	public T getSource() {
		return _source;
	}
}
