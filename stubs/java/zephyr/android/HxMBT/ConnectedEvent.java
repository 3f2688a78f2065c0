package zephyr.android.HxMBT;

// SKELETON: to be written for real
public class ConnectedEvent<T> {
	public T getSource() { return null; }
}
