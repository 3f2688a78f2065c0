/*
 * Serializable holder for one stretch between two position fixes: begin and end times, distance
 * covered, and the latitude and longitude at each end, all public fields filled in by the
 * constructor.
 */
package com.alroza.runsafe.service;

import java.io.Serializable;

public class GPSSegmentData implements Serializable {
    public long timeBegin, timeEnd;
    public double distance, latBegin, lngBegin, latEnd, lngEnd;

    public GPSSegmentData(final long _timeBegin, final long _timeEnd,
                          final double _distance, final double _latBegin,
                          final double _lngBegin, final double _latEnd,
                          final double _lngEnd) {

        timeBegin = _timeBegin;
        timeEnd = _timeEnd;
        distance = _distance;
        latBegin = _latBegin;
        lngBegin = _lngBegin;
        latEnd = _latEnd;
        lngEnd = _lngEnd;
    }
}
