package zephyr.android.HxMBT;

// Stands in for ZephyrProtocol of the Zephyr HxM SDK (the device maker's outside code): turns the
// bytes the HxM sends into packets. A frame is STX (0x02), message id, DLC (payload length), payload,
// CRC-8 of the payload (polynomial 0x8C, starting at 0), ETX (0x03); frames that fail are dropped.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZephyrProtocol {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;

	private final List<ZephyrPacketListener> _listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();

	public ZephyrProtocol(BTClient comms) {
		comms._protocol = this;
	}

	public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
		_listeners.add(listener);
	}

	/** Reads frames until the stream ends, firing ReceivedPacket for each good one. */
	void read(InputStream comms) throws IOException {
		DataInputStream in = new DataInputStream(comms);
		while (true) {
			if (in.readUnsignedByte() != STX)
				continue;
			int msgID = in.readUnsignedByte();
			byte[] payload = new byte[in.readUnsignedByte()];
			in.readFully(payload);
			int crc = in.readUnsignedByte();
			if (in.readUnsignedByte() != ETX || crc != crc8(payload))
				continue;
			ZephyrPacketEvent event = new ZephyrPacketEvent(new ZephyrPacketArgs(msgID, payload));
			for (ZephyrPacketListener listener : _listeners)
				listener.ReceivedPacket(event);
		}
	}

	private static int crc8(byte[] bytes) {
		int crc = 0;
		for (byte b : bytes) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
		}
		return crc;
	}
}
