/*
 * Checks that HRSpeedDistPacketInfo reads payload bytes 8 and 9 as unsigned: 200, stored as byte
 * -56, must come back as 200.
 */
package com.alroza.runsafe.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HRSpeedDistPacketInfoTest {
	@Test
	public void readsBatteryAndHeartRateAsUnsignedBytes() {
		byte[] payload = new byte[55];
		payload[8] = 100;
		payload[9] = (byte) 200;
		HRSpeedDistPacketInfo packet = new HRSpeedDistPacketInfo();
		assertEquals(100, packet.GetBatteryChargeInd(payload));
		assertEquals(200, packet.GetHeartRate(payload));
	}
}
