/*
 * Serializable holder for per-step time, interval and impact lists plus carry-over values; it has
 * no methods.
 */
package com.alroza.runsafe.service;

import java.io.Serializable;
import java.util.ArrayList;

public class SVDAnalyzerResult implements Serializable{

	public ArrayList<Long> _stepTime = new ArrayList<Long>();
	public ArrayList<Long> _stepDeltaTime = new ArrayList<Long>();
	public ArrayList<Double> _stepImpact = new ArrayList<Double>();
	public double _impactCarryOver;
	/**
	 * A Boolean rather than boolean, so null means not yet decided.
	 */
	public Boolean _isLow = null;
	public long _lastStepTime = 0;
}
