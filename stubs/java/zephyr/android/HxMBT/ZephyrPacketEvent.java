package zephyr.android.HxMBT;

// SKELETON: to be written for real
public class ZephyrPacketEvent {
	public ZephyrPacketArgs getPacket() { return null; }
}
