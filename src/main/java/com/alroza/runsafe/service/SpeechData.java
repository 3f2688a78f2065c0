/*
 * Plain holder of preformatted text for run totals, the current split and a misc entry; each field
 * stays null until a caller assigns it.
 */
package com.alroza.runsafe.service;

public class SpeechData {
	 public String totalDuration = null;
     public String totalDistance = null;
     public String totalPace = null;
     public String totalSteps = null;
     public String totalImpact = null;
     public String totalCadence = null;
     public String splitDuration = null;
     public String splitDistance = null;
     public String splitPace = null;
     public String splitSteps = null;
     public String splitImpact = null;
     public String splitCadence = null;
     public String misc = null;
}
