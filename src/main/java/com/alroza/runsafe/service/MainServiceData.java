/*
 * Holds one snapshot of workout figures that MainService.getData fills: global and split stats as
 * display strings, durations in whole seconds, heart rate, analyzer progress and battery fraction.
 */
package com.alroza.runsafe.service;

public class MainServiceData {
    public int heartRate = 0;
	public String globalRealTime = "";
	public int globalDurationSeconds = 0;
	public String globalDuration = "";
	public String globalImpact = "";
	public String globalStepCount = "";
	public String globalCadence = "";
	public String globalDistance = "";
	public String globalPace = "";
	public int splitDurationSeconds = 0;
	public String splitDuration = "";
	public String splitImpact = "";
	public String splitStepCount = "";
	public String splitCadence = "";
	public String splitDistance = "";
	public String splitPace = "";
	public int progressAccCollect = 0;
	public float batteryPercent = 0.0f;
}
