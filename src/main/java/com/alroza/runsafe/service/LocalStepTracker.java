/*
 * Accumulates step statistics from analyzer results in two sets. The raw set counts every step.
 * The clean set counts only steps whose interval is positive and short enough for the cadence
 * limit. Distances added later go to the clean total only if the last step seen was clean. Getters
 * turn the totals into display strings or whole seconds, while the inherited timer separately
 * measures real elapsed time.
 */
package com.alroza.runsafe.service;

import com.alroza.runsafe.App;

// type RAW_STEP_DATA selects the raw totals, CLEAN_STEP_DATA the clean totals
class LocalStepTracker extends LocalTimer {
    private final static String TAG = "StepTracker";
    private final static long TIMESCALE = 1000000000L;  // implies seconds

    private long _rawStepCount, _cleanStepCount;
    private long _rawDuration, _cleanDuration;
    private double _rawImpact, _cleanImpact;
    private double _rawDistance, _cleanDistance;
    private boolean _isClean;
    private float _cadenceLimit = 0.0f;

    public LocalStepTracker()
    {
        reset();
    }

    public void addStepData(final SVDAnalyzerResult data)
    {
        for(int i = 0; i < data._stepDeltaTime.size(); i++) {
            long dT = data._stepDeltaTime.get(i);
            double impact = data._stepImpact.get(i);
            _rawStepCount++;
            _rawImpact += impact;
            _rawDuration += dT;

            // The limit is in steps per minute, and 60e9 divided by it gives the longest interval
            // allowed. Example: a limit of 120 allows 0.5e9 ns, so a 0.6e9 interval counts only as
            // raw. A limit of 0 gives infinity, which casts to Long.MAX_VALUE, so every positive
            // interval is clean.
            _isClean = (dT > 0) && (dT < (long) (60000000000.0f / _cadenceLimit));
            if (_isClean) {
                _cleanDuration += dT;
                _cleanStepCount++;
                _cleanImpact += impact;
            }
        }
    }

    /**
     * Uses the verdict of the most recent step. After an empty result it keeps the previous
     * verdict, and before any step it is false.
     */
    public void addDistanceData(final double distance)
    {
        _rawDistance += distance;
        if (_isClean) {
            _cleanDistance += distance;
        }
    }

    public void start()
    {
        super.start();
    }

    public void stop()
    {
        super.stop();
    }

    /**
     * Clears both totals and the timer, but keeps the cadence limit and the last clean verdict.
     */
    public void reset()
    {
        super.reset();
        _rawDuration = _rawStepCount = 0;
        _rawImpact= _rawDistance = 0.0f;

        _cleanDuration = _cleanStepCount = 0;
        _cleanImpact = _cleanDistance = 0.0f;
    }

    public void setCadenceLimit(final float cadenceLimit) {
        _cadenceLimit = cadenceLimit;
    }

    /**
     * An unknown type yields "0".
     */
    public String getStepCount(final int type)
    {
        long stepCount = 0;
        if (type == MainService.RAW_STEP_DATA) { stepCount = _rawStepCount; }
        else if (type == MainService.CLEAN_STEP_DATA) { stepCount = _cleanStepCount; }
        return String.format("%d", stepCount);
    }

    public String getRealTimeDuration()
    {
        return super.getElapsedString();
    }

    public int getRealTimeDurationSeconds()
    {
        return super.getElapsedSeconds();
    }

    /**
     * Step time is in nanoseconds, so the division truncates to whole seconds; for example, 90.7e9
     * becomes 90.
     */
    public int getDurationSeconds(final int type)
    {
        if (type == MainService.RAW_STEP_DATA) {
            return (int)(_rawDuration / TIMESCALE);
        } else if (type == MainService.CLEAN_STEP_DATA) {
            return (int)(_cleanDuration / TIMESCALE);
        }
        return 0;
    }

    /**
     * Formats the nanosecond total as hh:mm:ss through the parent, and returns an empty string for
     * an unknown type.
     */
    public String getDuration(final int type)
    {
        if (type == MainService.RAW_STEP_DATA) {
            return super.getElapsedString(_rawDuration, TIMESCALE);
        } else if (type == MainService.CLEAN_STEP_DATA) {
            return super.getElapsedString(_cleanDuration, TIMESCALE);
        }
        return "";
    }

    /**
     * Mean impact per step, scaled by 8. Example: a total of 50 over 100 steps gives 4. No steps
     * gives "---".
     */
    public String getImpact(final int type)
    {
        double impact = 0.0;

        if (type == MainService.RAW_STEP_DATA) {
            impact = safeDivision(_rawImpact * 8.0, (double) _rawStepCount);
        } else if (type == MainService.CLEAN_STEP_DATA) {
            impact = safeDivision(_cleanImpact * 8.0, (double) _cleanStepCount);
        }
        return (impact <= 0) ? "---" : String.format("%.0f", impact);
    }

    /**
     * Steps per minute. Example: 150 steps over 60e9 ns give 150 × 60 / 60 = 150. A zero duration
     * shows "---".
     */
    public String getCadence(final int type)
    {
        double cadence = 0;

        if (type == MainService.RAW_STEP_DATA) {
            cadence = safeDivision(_rawStepCount * 60.0,
                (double) _rawDuration / TIMESCALE);
        } else if (type == MainService.CLEAN_STEP_DATA) {
            cadence = safeDivision(_cleanStepCount * 60.0,
                (double) _cleanDuration / TIMESCALE);
        }
        return (cadence <= 0) ? "---" : String.format("%.0f", cadence);
    }

    /**
     * Passes whole seconds and the distance in the requested unit to the shared pace formatter.
     */
    public String getPace(final int type, final String units)
    {
        int durInSeconds = getDurationSeconds(type);
        double distance = 0.0;

        if (type == MainService.RAW_STEP_DATA) {
            distance = _rawDistance;
        } else if (type == MainService.CLEAN_STEP_DATA) {
            distance = _cleanDistance;
        }

        // Distances are stored in miles; dividing by MILES_PER_KM converts to kilometres.
        if (units.equals("km")) {
            distance /= LocationProcessor.MILES_PER_KM;
        }

        return App.getPaceString(durInSeconds, distance);
    }

    public String getDistance(final int type, final String units)
    {
        double distance = 0.0;

        if (type == MainService.RAW_STEP_DATA) {
            distance = _rawDistance;
        } else if (type == MainService.CLEAN_STEP_DATA) {
            distance = _cleanDistance;
        }

        if (units.equals("km")) {
            distance /= LocationProcessor.MILES_PER_KM;
        }

        // Anything below 0.01 in the chosen unit shows "---".
        return (distance < 0.01) ? "---" : String.format("%.2f", distance);
    }

    /**
     * Returns 0 when the denominator is zero, which impact and cadence then display as "---".
     */
    private double safeDivision(double num, double denom)
    {
        return (denom != 0.0) ? num / denom : 0.0;
    }
}
