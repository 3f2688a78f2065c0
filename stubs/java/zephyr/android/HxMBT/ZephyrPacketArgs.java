package zephyr.android.HxMBT;

// Stands in for ZephyrPacketArgs of the Zephyr HxM SDK (the device maker's outside code): one packet,
// its message id and its payload.

public class ZephyrPacketArgs {
	private final int _msgID;
	private final byte[] _bytes;

	public ZephyrPacketArgs(int msgID, byte[] bytes) {
		_msgID = msgID;
		_bytes = bytes;
	}

	public int getMsgID() {
		return _msgID;
	}

	public byte[] getBytes() {
		return _bytes;
	}
}
