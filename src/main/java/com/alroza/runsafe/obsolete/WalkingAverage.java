/*
 * Keeps a sliding-window sum so the mean of the last sampleLimit samples can be read without
 * summing again. addSample writes into a circular array and subtracts the overwritten value from
 * the running sum. isValid becomes true the first time the write position wraps.
 */
package com.alroza.runsafe.obsolete;

import java.util.LinkedList;
import java.util.Queue;

class WalkingAverage {
    private final String TAG = "WalkingAverage";

    private Queue<Double> mSampleFIFO = new LinkedList<>();
    private double[] mSampleArray;
    private int mSamplePointer;
    private int mSampleLimit;
    private boolean mIsValid;
    private double mSampleSum;
    private double mRemoved;

    public WalkingAverage(final int sampleLimit) {
        mSampleLimit = sampleLimit;
        reset();
    }

    public void reset() {
        mSampleFIFO.clear();
        mSampleArray = new double[mSampleLimit];
        mSamplePointer = 0;
        mIsValid = false;
        mSampleSum = 0.0;
    }

    /**
     * Queue-based variant. It becomes valid only once the queue exceeds mSampleLimit, so with a
     * limit of 3 the fourth sample sets it, and the oldest sample is then dropped from the sum.
     */
    public void addSample_old(final double sample) {
        mSampleFIFO.add(sample);

        mRemoved = 0.0;
        if (mSampleFIFO.size() > mSampleLimit) {
            mIsValid = true;
            mRemoved = mSampleFIFO.remove();
        } else {
            mIsValid = false;
        }

        mSampleSum += (sample - mRemoved);
    }

    /**
     * reset leaves every slot at 0.0, so the first pass subtracts nothing. Example with limit 3:
     * samples 1, 2, 3 give sum 6 and mark the window valid. A fourth sample 4 replaces the 1, so
     * the sum becomes 9.
     */
    public void addSample(final double sample) {
        mRemoved = mSampleArray[mSamplePointer];
        mSampleArray[mSamplePointer] = sample;

        mSampleSum += (sample - mRemoved);

        mSamplePointer++;
        if (mSamplePointer == mSampleLimit) {
            mSamplePointer = 0;
            mIsValid = true;
        }
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Always divides by the full window size. Before the window is valid, the result is therefore
     * what it would be if the empty slots held zero.
     */
    public double getAverage() {
        return mSampleSum / (double) mSampleLimit;
    }
}
