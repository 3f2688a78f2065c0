package com.alroza.runsafe.service;

/**
 * Passed in as the first task parameter and filled from the previous result.
 */
class LocalSVDAnalyzerParams {
    // these params are to retain state between calls to the async task
    public Boolean _isLow = null;
    public long _lastStepTime = 0;
    public double _impactCarryOver = 0.0;
    public double[] _lastA = null;
}
