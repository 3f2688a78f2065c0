/*
 * Measures real elapsed time in milliseconds from SystemClock.elapsedRealtime and accumulates it
 * across start and stop pairs. stop adds the running interval only while running, so a second stop
 * adds nothing. start re-anchors the start time without clearing the total, so calling start while
 * already running drops the time since the previous start. getElapsedString formats any duration
 * in a given timescale as hh:mm:ss.
 */
package com.alroza.runsafe.service;

import android.os.SystemClock;

import java.util.Locale;

class LocalTimer {
    private boolean isPaused;
    private long startTime;
    private long elapsedTime;
    /**
     * Milliseconds per second, matching elapsedRealtime.
     */
    protected final static long TIMESCALE = 1000L;

    public LocalTimer()
    {
        reset();

        // Technically, the timer hasn't started, and this reset
        // makes us paused, which is what the timer should start as
        isPaused = true;
    }

    public void start()
    {
        startTime = sysTime();
        isPaused = false;
    }

    public void stop()
    {
        if (!isPaused) {
            elapsedTime += sysTime() - startTime;
            isPaused = true;
        }
    }

    public void reset()
    {
        elapsedTime = 0;
        startTime = sysTime();
        isPaused = true;
    }

    public long getElapsed()
    {
        return isPaused ? elapsedTime
                : elapsedTime + sysTime() - startTime;
    }

    public int getElapsedSeconds()
    {
         return ((int) (getElapsed() / TIMESCALE));
    }

    public String getElapsedString()
    {
        return getElapsedString(getElapsed(), TIMESCALE);
    }

    /**
     * Example with a timescale of 1000: 3723500 gives 1 hour, 2 minutes and 3 seconds, shown as
     * "01:02:03". Hours above 99 print with more digits.
     */
    public String getElapsedString(long elapsed, long timescale)
    {
        long formatHours = elapsed / (60L * 60L * timescale);

        long formatMinutes = (elapsed - (60L * formatHours) * 60L * timescale) /
                (60L * timescale);

        long formatSeconds = (elapsed - (60L * formatHours) * 60L * timescale -
                (60L * formatMinutes) * timescale) / timescale;

        return String.format(Locale.US, "%02d:%02d:%02d", formatHours,
                formatMinutes, formatSeconds);
    }

    private long sysTime()
    {
        return SystemClock.elapsedRealtime();
    }
}
