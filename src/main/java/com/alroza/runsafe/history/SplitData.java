/*
 * Holds one split, or a run's totals, as six display strings, and converts them to and from a
 * "!"-separated line. In that line the field order is duration, steps, impact, cadence, distance,
 * pace, which differs from the order of the six-argument constructor. The parser and
 * getSplitString must keep the same order.
 */
package com.alroza.runsafe.history;

public class SplitData {
    public static final String DELIMITER = "!";

    private String _duration;
    private String _steps;
    private String _cadence;
    private String _impact;
    private String _distance;
    private String _pace;

    public SplitData() {
    }

    public SplitData(String line, int version) {
        String[] fields;
        // Version 0 lines use commas and have only four fields, so they get a blank distance and
        // pace. Only version 1 reads fields 4 and 5.
        String delimiter = DELIMITER;  // This is the normal case

        if (version == 0) delimiter = ",";

        fields = line.split(delimiter);

        // A line with fewer fields than expected throws ArrayIndexOutOfBoundsException.
        _duration = fields[0];
        _steps = fields[1];
        _impact = fields[2];
        _cadence = fields[3];
        if (version == 1) {
            _distance = fields[4];
            _pace = fields[5];
        } else {
            _distance = " ";
            _pace = " ";
        }
    }

    /**
     * Cadence comes before impact here, unlike in the serialized order.
     */
    public SplitData(String duration, String steps, String cadence, String impact, String distance, String pace) {
        _duration = duration;
        _steps = steps;
        _cadence = cadence;
        _impact = impact;
        _distance = distance;
        _pace = pace;
    }

    public String getDuration() {
        return _duration;
    }

    public String getSteps() {
        return _steps;
    }

    public String getImpact() {
        return _impact;
    }

    public String getCadence() {
        return _cadence;
    }

    public String getDistance() {
        return _distance;
    }

    public String getPace() {
        return _pace;
    }

    /**
     * Example: duration "19:14", steps "2130", impact "3.8", cadence "131", distance "1.92" and
     * pace "8:34" give "19:14!2130!3.8!131!1.92!8:34". A null field is written as "null".
     */
    public String getSplitString() {
        String splitString = "";

        splitString += _duration + DELIMITER;
        splitString += _steps + DELIMITER;
        splitString += _impact + DELIMITER;
        splitString += _cadence + DELIMITER;
        splitString += _distance + DELIMITER;
        splitString += _pace;
        return splitString;
    }


}
