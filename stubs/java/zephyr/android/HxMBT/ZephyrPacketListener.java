package zephyr.android.HxMBT;

// SKELETON: to be written for real
public interface ZephyrPacketListener {
	void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
