package zephyr.android.HxMBT;

// Stands in for ZephyrPacketEvent of the Zephyr HxM SDK (the device maker's outside code): carries a
// received packet to the listeners.

public class ZephyrPacketEvent {
	private final ZephyrPacketArgs _packet;

	public ZephyrPacketEvent(ZephyrPacketArgs packet) {
		_packet = packet;
	}

	public ZephyrPacketArgs getPacket() {
		return _packet;
	}
}
