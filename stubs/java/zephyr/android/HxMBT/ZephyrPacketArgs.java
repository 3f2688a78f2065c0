package zephyr.android.HxMBT;

// SKELETON: to be written for real
public class ZephyrPacketArgs {
	public int getMsgID() { return 0; }
	public byte[] getBytes() { return null; }
}
