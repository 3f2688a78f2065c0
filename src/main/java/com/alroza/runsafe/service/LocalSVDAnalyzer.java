/*
 * Buffers one batch of three-axis accelerometer samples and, when run as a background task, finds
 * steps in that batch. Samples are projected onto the dominant singular direction of the batch. A
 * step is counted when the projection drops below its mean minus half the sensitivity and later
 * rises above the mean plus half. State that spans batches comes in through LocalSVDAnalyzerParams
 * and leaves through SVDAnalyzerResult and the same params object. Samples must be added through
 * addAccSample before the task executes.
 */
package com.alroza.runsafe.service;

import android.os.AsyncTask;

import java.util.Date;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

class LocalSVDAnalyzer extends AsyncTask<LocalSVDAnalyzerParams,Void,SVDAnalyzerResult> {
    private final static int SENSOR_COLUMNS = 3;
    private final static String TAG = "SVDAnalyzer";
    /**
     * A batch counts as full at 1000 rows or at 3e9 time units (3 s in nanoseconds), whichever
     * comes first in the progress that addAccSample reports.
     */
    private final static int ROWLIMIT = 1000;
    private final static long TIMELIMIT = 3000000000L;

    private double[][] _a = new double[ROWLIMIT][SENSOR_COLUMNS];
    private SingularValueDecomposition _svd;
    private long[] _time = new long[ROWLIMIT];
    private long[] _timeStamp = new long[ROWLIMIT];
    private int _currentRow = 0;
    private long _startTime = 0, _elapsedTime = 0;
    private boolean _firstSample = true;
    private float _sensitivity = 6.0f;
    /**
     * Both clocks are read together so that a timestamp on the System.nanoTime scale can later be
     * converted to epoch milliseconds.
     */
    private long _nowUTC, _nowNano;

    public LocalSVDAnalyzer(final float sensitivity)
    {
        _sensitivity = sensitivity;
        _nowUTC = new Date().getTime();
        _nowNano = System.nanoTime();
    }

    /**
     * Stores the last row's time so that, after start, times resume from that point and the pause
     * is left out. Example: stop at 1.0e9, then the first sample after start gets time 1.0e9
     * again.
     */
    public void stop()
    {
        if (_currentRow > 0) {
            _elapsedTime = _time[_currentRow - 1];
        } else {
            _elapsedTime = 0;
        }
    }

    public void start()
    {
        _firstSample = true;
    }

    /**
     * Returns progress as a percentage, the larger of row fill and elapsed time. Example: 500 rows
     * at time 1.2e9 give max(50, 40) = 50. The arrays hold only ROWLIMIT rows, so adding more than
     * 1000 indexes past their end.
     */
    public int addAccSample(long ts, float[] f)
    {
        if (_firstSample) {
            _startTime = ts;
            _firstSample = false;
        }
        long time = ts - _startTime + _elapsedTime;

        for(int col = 0; col < SENSOR_COLUMNS; col++)
        {
            _a[_currentRow][col] = (double)f[col];
        }

        _time[_currentRow] = time;
        _timeStamp[_currentRow] = ts;
        _currentRow += 1;

        int pRow = _currentRow * 100 / ROWLIMIT;
        int pTime = (int)(100 * time / TIMELIMIT);

        return (pRow > pTime) ? pRow : pTime;
    }

    @Override
    protected SVDAnalyzerResult doInBackground(LocalSVDAnalyzerParams... params) {

        SVDAnalyzerResult returnVal = new SVDAnalyzerResult();

        // Copies only the filled rows. arraycopy copies row references, and passing false makes
        // the matrix use that array without copying it.
        double[][] a_filtered = new double[_currentRow][SENSOR_COLUMNS];
        System.arraycopy(_a, 0, a_filtered, 0, _currentRow);
        RealMatrix rm = new Array2DRowRealMatrix(a_filtered, false);

        _svd = new SingularValueDecomposition(rm);
        // Commons Math orders singular values largest first. Column 0 of A·V is therefore each
        // sample's component along the batch's dominant direction.
        RealMatrix v = _svd.getV();

        // apply V to A
        RealMatrix acc_on_v = rm.multiply(v);

        double meanV = 0.0;
        for (int row = 0; row < _currentRow; row++)
        {
            meanV += acc_on_v.getEntry(row, 0);
        }
        meanV /= (double)_currentRow;

        // The sign of a singular vector is arbitrary. Multiplying by signV makes the thresholds
        // behave as if the mean were non-negative.
        double signV = 1.0f;
        if (meanV < 0.0)
        {
            signV = -1.0;
        }

        Boolean isLow = params[0]._isLow;
        if (isLow == null) { isLow = false; }
        long lastStepTime = params[0]._lastStepTime;
        double impact = params[0]._impactCarryOver;
        double[] lastA = params[0]._lastA;

        // Impact adds the absolute change of the raw first axis between consecutive samples,
        // including across batches through lastA. The very first sample has no predecessor, so it
        // adds nothing.
        for(int row = 0; row < _currentRow; row++) {
            if (lastA != null)
            {
                impact += Math.abs(_a[row][0] - lastA[0]);
            } else {
                lastA = new double[SENSOR_COLUMNS];
            }
            System.arraycopy(_a[row], 0, lastA, 0, SENSOR_COLUMNS);

            double acc_value = acc_on_v.getEntry(row, 0);

            // Hysteresis with sensitivity 6 uses thresholds of mean plus 3 and mean minus 3. A
            // step is recorded only if a low excursion armed isLow earlier.
            if ((acc_value * signV) > (meanV * signV + _sensitivity / 2.0f)) {
                if (isLow)
                {
                    long stepTime = (_timeStamp[row] - _nowNano);
                    // Offset from the nanoTime reading at construction, converted to milliseconds
                    // and added to the epoch time taken at the same moment.
                    returnVal._stepTime.add(_nowUTC + (stepTime / 1000000));
                    returnVal._stepDeltaTime.add(_time[row] - lastStepTime);
                    returnVal._stepImpact.add(impact);
                    lastStepTime = _time[row];
                    isLow = false;
                    impact = 0.0f;
                }
            }

            // Arming is allowed only more than 200 ms (2e8 ns) after the last step, which stops a
            // single swing from counting twice.
            if ((acc_value * signV) < (meanV * signV - _sensitivity / 2.0f)
                    && (_time[row] - lastStepTime) > 200000000) {

                isLow = true;
            }
        }

        returnVal._isLow = isLow;
        // Stored relative to the end of this batch, because the next batch's times start near
        // zero. Example: last step at 2.5e9 and last row at 2.9e9 carry -0.4e9. A row at 0.1e9 in
        // the next batch is then 0.5e9 after that step. This needs at least one row in the batch.
        returnVal._lastStepTime = lastStepTime - _time[_currentRow - 1];
        returnVal._impactCarryOver = impact;
        // The caller's parameters keep the last sample for the next batch's first impact.
        params[0]._lastA = lastA;

        return returnVal;
    }
}
