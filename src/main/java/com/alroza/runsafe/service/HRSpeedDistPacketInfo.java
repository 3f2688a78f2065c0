package com.alroza.runsafe.service;

// SKELETON: to be written for real
public class HRSpeedDistPacketInfo {
	public int GetHeartRate(byte[] packet) { return 0; }
	public int GetBatteryChargeInd(byte[] packet) { return 0; }
}
