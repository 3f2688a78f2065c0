package com.alroza.runsafe.service;

/**
 * Reads fields of the payload of a Zephyr HxM heart-rate/speed/distance packet (message id 0x26,
 * 55 bytes). The fields are unsigned bytes.
 */
public class HRSpeedDistPacketInfo {
	private static final int BATTERY_CHARGE_INDICATOR = 8;
	private static final int HEART_RATE = 9;

	/** Heart rate in beats per minute. */
	public int GetHeartRate(byte[] payload) {
		return payload[HEART_RATE] & 0xff;
	}

	/** Battery charge in percent. */
	public int GetBatteryChargeInd(byte[] payload) {
		return payload[BATTERY_CHARGE_INDICATOR] & 0xff;
	}
}
