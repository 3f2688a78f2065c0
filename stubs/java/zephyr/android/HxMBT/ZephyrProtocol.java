package zephyr.android.HxMBT;

// SKELETON: to be written for real
public class ZephyrProtocol {
	public ZephyrProtocol(Object comms) { }
	public void addZephyrPacketEventListener(ZephyrPacketListener listener) { }
}
