package zephyr.android.HxMBT;

// Stands in for ZephyrPacketListener of the Zephyr HxM SDK (the device maker's outside code): told
// of each packet a ZephyrProtocol receives.

public interface ZephyrPacketListener {
	void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
