/*
 * Shows one recorded run and computes its step analysis. onCreate starts a loader thread that
 * reads the run, fills the stats and map, and turns the stored step blocks into one ExportData
 * record per step, placed inside GPS segments when there are any. It then smooths those records
 * and passes foot symmetry and the fastest and slowest one-unit stretches to the analysis
 * fragment. doExport checks for an earlier export and the license, waits for the loader, then
 * either writes a GPX file or starts OauthActivity. onActivityResult posts the workout with the
 * chosen API, and processExportResult reports the outcome and decides whether OAuth is cleared
 * next time. _finished, set in onDestroy, lets the loader and waiting threads stop early.
 */
package com.alroza.runsafe.history;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.alroza.runsafe.AnalysisFragment;
import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.DonateActivityOld;
import com.alroza.runsafe.R;
import com.alroza.runsafe.oauth.DropboxApi;
import com.alroza.runsafe.oauth.ExportApi;
import com.alroza.runsafe.oauth.ExportResult;
import com.alroza.runsafe.oauth.ExportText;
import com.alroza.runsafe.oauth.GpxWriter;
import com.alroza.runsafe.oauth.MapMyFitnessApi;
import com.alroza.runsafe.oauth.OauthActivity;
import com.alroza.runsafe.oauth.RunKeeperApi;
import com.alroza.runsafe.oauth.StravaApi;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.LocationProcessor;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Extends the shared details screen; _runId, _application, _prefs, _overrideBackPressed and the
 * stats, analysis and map helpers used below are inherited from DetailsBaseActivity, not declared
 * here.
 */
public class RunDetailsActivity extends DetailsBaseActivity {
    /**
     * Created on the loader thread; getExportNote reads notes through it, so it must only be
     * called after loading has started.
     */
    private AllRunsData _allRunsData;
    private RunData _runData;
    /**
     * One record per accepted step in time order, assigned by iterateWithGPS or iterateWithoutGPS
     * on the loader thread. It is read by computeSymmetry, computeInstantMetrics, getExportData
     * and the export threads, and is null until one of the iterate methods assigns it.
     */
    private ArrayList<ExportData> _exportDataList;
    /**
     * Distance unit preference; "mi" selects miles and feet, and any other value is handled as
     * kilometres and metres in the calculations below.
     */
    private String _units;

    /**
     * True when the license value is nonzero; it skips the donation dialog in doExport and is
     * passed to the GPX writer and the export APIs.
     */
    private boolean _isTight;

    private Thread _loadDataThread;
    /**
     * Set in onDestroy and polled by the loader and export threads, which skip their remaining
     * steps once it is true; volatile so those threads see the write from the UI thread.
     */
    private volatile boolean _finished;
    /**
     * Set only as the last statement of the loader thread; export threads sleep until it or
     * _finished is true before reading _exportDataList.
     */
    private volatile boolean _isAllDataLoaded;

    /**
     * Sent to OauthActivity as the "clear_oauth" extra; processExportResult sets it true after an
     * OAuth error and false after each other result type it handles.
     */
    private Boolean _clearOauth = false;

    /**
     * Export targets; the same values serve as request codes for OauthActivity, which lets
     * onActivityResult map a result back to its service.
     */
    public static final int EXPORT_EMAIL = 0;
    public static final int EXPORT_MAPMYFITNESS = 1;
    public static final int EXPORT_RUNKEEPER = 2;
    public static final int EXPORT_STRAVA = 3;
    public static final int EXPORT_DROPBOX = 4;

    /**
     * 1.5 times the median gap between consecutive steps, set by the iterate methods;
     * computeSymmetry treats any longer gap as a pause and starts a new segment there.
     */
    private double _stepTimeLimit;

    public boolean getShowAnalysis() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Stores the run id and sets "_overrideBackPressed", the key matching the flag
        // onBackPressed checks, so a rebuilt screen can send back to the run list.
        outState.putInt("_runId", _runId);
        outState.putBoolean("_overrideBackPressed", true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        android.util.Log.d("CRASH","PRE SAVED INSTANCE");

        super.onCreate(savedInstanceState);
        android.util.Log.d("CRASH","POST SAVED INSTANCE");

        super.setHistoryView();
        android.util.Log.d("CRASH","POST HISTORY VIEW");

        _application.openDebugFile();

        // Any nonzero license value counts as full access; zero leaves export in its limited mode.
        _isTight = _application.getLicense() != 0;

        _finished = false;
        _isAllDataLoaded = false;

        final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; every later distance conversion uses this value, so a preference change
        // needs the screen to be reopened.
        _units = sPref.getString("DistanceUnits", "mi");

        // Kept as the base type so the anonymous thread can hand the activity to AllRunsData.
        final DetailsBaseActivity activity = this;


        // All database reads and number crunching run here, off the UI thread. Each step is
        // guarded by _finished so a destroyed screen stops early. The order matters: iterateSteps
        // sets _exportDataList and _stepTimeLimit, which computeSymmetry reads right after.
        _loadDataThread = new Thread("loadData") {
            @Override
            public void run() {
                _allRunsData = new AllRunsData(activity, _application);
                _runData = _allRunsData.getRunData(_runId);
                final String notes = _allRunsData.getNotes(_runId);

                if (!_finished) waitForFragments();
                if (!_finished) showMapProgressBar();

                if (!_finished) showStatsExportButton();
                if (!_finished) setExportCheck();
                if (!_finished) updateStatsAndSplits(_runData, notes);

                // Step blocks and GPS segments are fetched only after the stats are shown, so the
                // summary appears before the slower per-step work begins.
                final AllRunsData.StepAndGPSData sgd = _allRunsData.getStepAndGPSData(_runId);
                Date date = _runData.getDate();
                // The map thumbnail is named by the run start time in milliseconds, for example a
                // time of 1234 gives "1234.png".
                String filenameMapThumb = String.format("%d.png", date.getTime());

                if (!_finished) updateMap(sgd, filenameMapThumb);

                if (!_finished) iterateSteps(sgd);
                if (!_finished) computeSymmetry(_stepTimeLimit);

                // Set whether or not the guarded steps ran, which releases the export threads that
                // wait on it.
                _isAllDataLoaded = true;
            }
        };
        _loadDataThread.start();
    }

    public void onBackPressed() {
        // When the flag is set, back opens the run list without animation and closes this screen
        // rather than returning to whatever was below it.
        if (_overrideBackPressed) {
            Intent intent = new Intent(getBaseContext(), AllRunsDisplayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Splits the steps into segments at pauses and counts alternate steps as foot A and foot B. It
     * also slides a window of just over one distance unit to find the fastest and slowest stretch,
     * then fills an AnalysisFragmentData and waits for the fragment to be ready before updating
     * it.
     */
    public void computeSymmetry(double stepTimeLimit) {
        if (_exportDataList != null) {
            // Per-segment sums for each foot: summed step times, impacts, distances and step
            // counts.
            class Data {
                long timeFootA = 0;
                long timeFootB = 0;
                double impactFootA = 0;
                double impactFootB = 0;
                double distanceFootA = 0;
                double distanceFootB = 0;
                int countFootA = 0;
                int countFootB = 0;
            }

            ArrayList<Data> segments = new ArrayList<Data>();
            int last = _exportDataList.size();

            // Alternates on every accepted step over the whole run; a pause does not reset it, so
            // which physical foot is A can flip between segments.
            boolean footA = true;
            Data segmentData = new Data();

            double totalDistance = 0;
            long totalDuration = 0;
            double totalImpact = 0;
            int totalSteps = 0;

            int trailingPointer = 0;
            double mileTracker = 0;
            long mileTrackerTime = 0;
            int mileTrackerSteps = 0;
            double mileTrackerImpact = 0;

            // Starts above any real pace so the first full window always becomes the best;
            // worstPace starts at zero for the same reason.
            double bestPace = 1e99;
            double bestPaceEndDistance = 0;
            long bestPaceEndTime = 0;
            int bestPaceSteps = 0;
            double bestPaceImpact = 0;

            double worstPace = 0;
            double worstPaceEndDistance = 0;
            long worstPaceEndTime = 0;
            int worstPaceSteps = 0;
            double worstPaceImpact = 0;

            ArrayList<Integer> mileTrackerIndexList = new ArrayList<Integer>();
            for (int i = 0; i < last; i++) {
                long stepTime = _exportDataList.get(i).stepDeltaTime;
                double impact = _exportDataList.get(i).stepImpact;
                double distance = _exportDataList.get(i).stepDistance;

                // Skip long pauses (timer stops and restarts) and (possible) missed step blocks
                if (stepTime > stepTimeLimit) {
                    // A segment needs at least two steps to hold one of each foot; shorter ones
                    // are dropped. The pause step itself counts toward no segment, total or
                    // window.
                    if (segmentData.countFootA + segmentData.countFootB > 1) segments.add(segmentData);
                    segmentData = new Data();
                    continue;
                }

                if (footA) {
                    segmentData.countFootA += 1;
                    segmentData.timeFootA += stepTime;
                    segmentData.impactFootA += impact;
                    segmentData.distanceFootA += distance;
                } else {
                    segmentData.countFootB += 1;
                    segmentData.timeFootB += stepTime;
                    segmentData.impactFootB += impact;
                    segmentData.distanceFootB += distance;
                }

                // Flips the foot for the next step.
                if (footA == false) {
                    footA = true;
                } else {
                    footA = false;
                }

                totalDistance += distance;
                totalDuration += stepTime;
                totalSteps += 1;
                totalImpact += impact;

                // Records which steps are in the window, in order, so the trailing pointer can
                // take them out oldest first.
                mileTrackerIndexList.add(i);

                // Sliding window over roughly one distance unit to find the fastest and slowest stretch
                mileTracker += _exportDataList.get(i).stepDistance;
                mileTrackerTime += _exportDataList.get(i).stepDeltaTime;
                mileTrackerSteps++;
                mileTrackerImpact += _exportDataList.get(i).stepImpact;

                // Pace is milliseconds per unit. For example, 1001 steps of 0.001 unit and 500 ms
                // each give 500500 / 1.001 = 500000 ms per unit. End distance and time mark where
                // the window finished in the run.
                if (mileTracker > 1) {
                    double pace = (double)mileTrackerTime / mileTracker;
                    if (pace < bestPace) {
                        bestPace = pace;
                        bestPaceEndDistance = totalDistance;
                        bestPaceEndTime = totalDuration;
                        bestPaceSteps = mileTrackerSteps;
                        bestPaceImpact = mileTrackerImpact;
                    }
                    if (pace > worstPace) {
                        worstPace = pace;
                        worstPaceEndDistance = totalDistance;
                        worstPaceEndTime = totalDuration;
                        worstPaceSteps = mileTrackerSteps;
                        worstPaceImpact = mileTrackerImpact;
                    }
                    // Drops the oldest steps until the window covers at most one unit again, so
                    // the next pace is measured over a fresh stretch just over one unit long.
                    while (mileTracker > 1 && trailingPointer < last) {
                        mileTracker -= _exportDataList.get(mileTrackerIndexList.get(trailingPointer)).stepDistance;
                        mileTrackerTime -= _exportDataList.get(mileTrackerIndexList.get(trailingPointer)).stepDeltaTime;
                        mileTrackerSteps -= 1;
                        mileTrackerImpact -= _exportDataList.get(mileTrackerIndexList.get(trailingPointer)).stepImpact;
                        trailingPointer++;
                    }
                }
            }
            // Flushes the last open segment, which no pause closed.
            if (segmentData.countFootA + segmentData.countFootB > 1) segments.add(segmentData);

            // In every segment the foot with the shorter average step time is counted as foot A
            Data finalData = new Data();
            for (int i = 0; i < segments.size(); i++) {
                Data d = segments.get(i);
                // If foot A averages 520 ms and foot B 480 ms in a segment, the sums are swapped
                // so that B's totals land in finalData's A fields.
                Double averageTimeA = ((double)d.timeFootA / d.countFootA);
                Double averageTimeB = ((double)d.timeFootB / d.countFootB);

                if (averageTimeA < averageTimeB) {
                    finalData.countFootA += d.countFootA;
                    finalData.timeFootA += d.timeFootA;
                    finalData.impactFootA += d.impactFootA;
                    finalData.distanceFootA += d.distanceFootA;
                    finalData.countFootB += d.countFootB;
                    finalData.timeFootB += d.timeFootB;
                    finalData.impactFootB += d.impactFootB;
                    finalData.distanceFootB += d.distanceFootB;
                } else {
                    finalData.countFootA += d.countFootB;
                    finalData.timeFootA += d.timeFootB;
                    finalData.impactFootA += d.impactFootB;
                    finalData.distanceFootA += d.distanceFootB;
                    finalData.countFootB += d.countFootA;
                    finalData.timeFootB += d.timeFootA;
                    finalData.impactFootB += d.impactFootA;
                    finalData.distanceFootB += d.distanceFootA;
                }
            }

            // Converts summed distance per step into feet for miles or metres otherwise; 0.0005 mi
            // per step gives 0.0005 * 5280 = 2.64 ft.
            double strideMultiplier;
            if (_units.equals("mi")) {
                strideMultiplier = 5280;
            } else {
                strideMultiplier = 1e3;
            }

            // AnalysisFragmentData is an inner class, so each instance is created through the
            // fragment.
            AnalysisFragment.AnalysisFragmentData ad = Objects.requireNonNull(_analysisFragment).new AnalysisFragmentData();

            ad.totalTimeA = finalData.timeFootA;
            ad.totalTimeB = finalData.timeFootB;
            ad.averageTimeA = (double)finalData.timeFootA / (double)finalData.countFootA;
            ad.averageTimeB = (double)finalData.timeFootB / (double)finalData.countFootB;
            ad.averageImpactA = finalData.impactFootA / (double)finalData.countFootA;
            ad.averageImpactB = finalData.impactFootB / (double)finalData.countFootB;
            ad.averageStrideA = finalData.distanceFootA * strideMultiplier / (double)finalData.countFootA;
            ad.averageStrideB = finalData.distanceFootB * strideMultiplier / (double)finalData.countFootB;


            ad.totalDistance = totalDistance;
            ad.totalDuration = totalDuration;
            ad.totalImpact = totalImpact;
            ad.totalSteps = totalSteps;

            // The fastest and slowest "durations" hold the pace in milliseconds per unit, not a
            // measured lap time.
            ad.fastestMiDuration = bestPace;
            ad.fastestMiEndDistance = bestPaceEndDistance;
            ad.fastestMiEndTime = bestPaceEndTime;
            ad.fastestMiSteps = bestPaceSteps;
            // Dividing the pace by 60000 gives minutes per unit; for example 1001 steps at 500000
            // ms (8.33 min) give about 120 steps per minute.
            ad.fastestMiCadence = (double)bestPaceSteps / (bestPace / 60e3);
            ad.fastestMiImpact = bestPaceImpact;

            ad.slowestMiDuration = worstPace;
            ad.slowestMiEndDistance = worstPaceEndDistance;
            ad.slowestMiEndTime = worstPaceEndTime;
            ad.slowestMiSteps = worstPaceSteps;
            ad.slowestMiCadence = (double)worstPaceSteps / (worstPace / 60e3);
            ad.slowestMiImpact = worstPaceImpact;

            // The fragment may not have finished setting up when the loader gets here; this polls
            // every half second, and gives up waiting once the screen is finishing.
            while (_analysisFragment.isReady() == false && _finished == false) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _analysisFragment.update(ad, stepTimeLimit);

        } else {
            // Reached when no step list was processed, so the fragment shows its empty state.
            _analysisFragment.setNoData();
        }

    }

    /**
     * Chooses the GPS path only when the GPS list exists and is non-empty, logs the sizes it
     * finds, then smooths the records. Returns true only when a step list existed, and smoothing
     * runs only in that case.
     */
    private boolean iterateSteps(AllRunsData.StepAndGPSData sgd) {
        boolean processed = false;
        if(sgd == null){
            _application.writeDebugFile(String.format("sgd == null\n"));
        } else if ( sgd.stepList == null){
            _application.writeDebugFile(String.format("sgd.stepList == null\n"));
        } else {
            _application.writeDebugFile(String.format("sgd.stepList.size(): %d\n", sgd.stepList.size()));
            if(sgd.gpsList != null){
                _application.writeDebugFile(String.format("sgd.gpsList.size(): %d\n", sgd.gpsList.size()));
                if(sgd.gpsList.size() > 0){
                    iterateWithGPS(sgd);
                } else {
                    iterateWithoutGPS(sgd);
                }
            } else {
                _application.writeDebugFile(String.format("sgd.gpsList == null\n"));
                iterateWithoutGPS(sgd);
            }

            computeInstantMetrics();
            processed = true;
        }
        return processed;

    }

    /**
     * Writes raw data to the debug file: each empty step block, then time and impact for roughly
     * the first 200 steps, then the first 50 GPS segments.
     */
    private void doDebugIterate(AllRunsData.StepAndGPSData sgd) {
        //debug stepList
        for (SVDAnalyzerResult stepData : sgd.stepList) {
            if (stepData._stepTime.size() == 0) {
                _application.writeDebugFile(String.format("stepData._stepTime.size() == 0\n" ));
            }
        }

        int stepCount = 0;
        for (SVDAnalyzerResult stepData : sgd.stepList) {
            // The limit is checked only between blocks, so the output can pass 200 steps by up to
            // one block.
            if (stepCount >= 200) {
                break;
            }

            for (int i = 0; i < stepData._stepTime.size(); i++) {
                stepCount += 1;
                long stepTime = stepData._stepTime.get(i);
                double stepImpact = stepData._stepImpact.get(i);
                _application.writeDebugFile(String.format("%d,%.2f\n", stepTime, stepImpact));
            }
        }

        stepCount = 0;
        for (GPSSegmentData gps : sgd.gpsList) {
            if (stepCount >= 50) {
                break;
            }
            stepCount += 1;
            _application.writeDebugFile(String.format("%d,%d,%f\n", gps.timeBegin, gps.timeEnd, gps.distance));
        }
    }

    /**
     * Step blocks and GPS segments are paired by position. A first pass drops empty blocks along
     * with their paired segments and takes the clock offset from the first non-empty pair. A
     * second pass places each step inside a GPS segment and builds _exportDataList.
     */
    private void iterateWithGPS(AllRunsData.StepAndGPSData sgd) {
        Iterator<SVDAnalyzerResult> stepIt = sgd.stepList.iterator();
        Iterator<GPSSegmentData> gpsIt = sgd.gpsList.iterator();
        GPSSegmentData gpsData = null;
        Log.d("here", "here1");

        boolean isFirst = true;
        long timeOffset = 0;
        while (stepIt.hasNext()) {
            SVDAnalyzerResult stepData = stepIt.next();

            boolean gpsValid;
            // Once GPS segments run out, gpsData keeps the last one, but gpsValid stops removals
            // and the offset from using it.
            if (gpsIt.hasNext()) {
                gpsData = gpsIt.next();
                gpsValid = true;
            } else {
                gpsValid = false;
            }

            if (stepData._stepTime.size() == 0) {
                // Removing through the iterators edits sgd's lists in place, so the second pass
                // and doDebugIterate see the cleaned lists.
                stepIt.remove();
                if (gpsValid) {
                    gpsIt.remove();
                }
                continue;
            }

            // Offset = first step time minus the start of its paired segment; subtracting it moves
            // step times onto the GPS clock.
            if (isFirst && gpsValid) {
                timeOffset = stepData._stepTime.get(0) - gpsData.timeBegin;
                isFirst = false;
            }
        }
        _application.writeDebugFile(String.format("sgd.stepList.size(): %d\n", sgd.stepList.size()));
        _application.writeDebugFile(String.format("sgd.gpsList.size(): %d\n", sgd.gpsList.size()));
        int validStepCount = 0;
        int stepCount = 0;
        int outOfBoundsStepCount = 0;
        int preGPSStepCount = 0;

        // The second pass starts again from the first segment of the cleaned list.
        gpsIt = sgd.gpsList.iterator();
        if (gpsIt.hasNext()) {
            gpsData = gpsIt.next();
            ArrayList<ExportData> exportDataList = new ArrayList<>();

            stepIt = sgd.stepList.iterator();
            ArrayList<Double> stepTimes = new ArrayList<>();
            ExportData lastExportData = null;
            Log.d("here", "here2");
            while (stepIt.hasNext()) {
                SVDAnalyzerResult stepData = stepIt.next();
                for (int i = 0; i < stepData._stepTime.size(); i++) {
                    long stepTime = stepData._stepTime.get(i) - timeOffset;
                    double stepImpact = stepData._stepImpact.get(i);
                    stepCount += 1;

                    // Steps before the first GPS segment have no position and are only counted.
                    if (stepTime < gpsData.timeBegin) {
                        if (preGPSStepCount < 10) {
                            _application.writeDebugFile(String.format("preGPSStepCount occured at step: %d\n", stepCount));
                        }
                        preGPSStepCount++;
                        continue;
                    }

                    // Advances to the segment that contains the step; segments are taken as
                    // time-ordered, so the pointer only moves forward.
                    while (stepTime > gpsData.timeEnd && gpsIt.hasNext()) {
                        gpsData = gpsIt.next();
                    }

                    // A step that falls in a gap between segments, or after the last one, is
                    // skipped.
                    if (stepTime < gpsData.timeBegin || stepTime > gpsData.timeEnd) {
                        if (outOfBoundsStepCount < 10) {
                            _application.writeDebugFile(String.format("outOfBoundsStepCount occured at step: %d\n", stepCount));
                        }
                        outOfBoundsStepCount++;
                        continue;
                    }
                    validStepCount += 1;

                    // Interpolate the step position linearly within the GPS segment
                    double timeFactor = (double) (gpsData.timeEnd - stepTime) / (double) (gpsData.timeEnd - gpsData.timeBegin);
                    // timeFactor is 1 at the segment start and 0 at its end; for a segment from 0
                    // to 1000 ms and a step at 250 it is 0.75, giving latBegin plus a quarter of
                    // the change.
                    double stepLat = gpsData.latEnd - (gpsData.latEnd - gpsData.latBegin) * timeFactor;
                    double stepLng = gpsData.lngEnd - (gpsData.lngEnd - gpsData.lngBegin) * timeFactor;

                    double distance = 0;
                    long deltaTime = 0;
                    // The first placed step has no predecessor, so its distance and time gap stay
                    // zero.
                    if (lastExportData != null) {
                        distance = LocationProcessor.getDistance(lastExportData.stepLat, stepLat,
                                lastExportData.stepLng, stepLng, _units);
                        deltaTime = stepTime - lastExportData.stepTime;
                    }

                    // Impact is stored as 8.0 times the raw value here and in iterateWithoutGPS,
                    // so both paths give the same scale.
                    lastExportData = new ExportData(stepTime, deltaTime, 8.0 * stepImpact, stepLat, stepLng, distance);
                    // The zero gap of the first step is part of the sample for the median.
                    stepTimes.add((double) deltaTime);

                    exportDataList.add(lastExportData);
                }
            }

            _exportDataList = exportDataList;
            Log.d("here", "here3");

            Percentile p = new Percentile();
            double[] x = new double[stepTimes.size()];
            for (int i = 0; i < stepTimes.size(); i++) x[i] = stepTimes.get(i);
            // Median via commons-math Percentile; gaps 0, 500, 510, 520 give 505 ms by its default
            // interpolation, so the pause limit becomes 757.5 ms.
            _stepTimeLimit = 1.5 * p.evaluate(x, 50.0);

            _application.writeDebugFile(String.format("timeOffset: %d\nvalidStepCount: %d\nstepCount: %d\noutOfBoundsStepCount: %d\npreGPSStepCount: %d\n",
                    timeOffset, validStepCount, stepCount, outOfBoundsStepCount, preGPSStepCount));
        }
    }

    /**
     * Used when there is no GPS: step times are kept as recorded, and position and distance are
     * zero, so only time and impact figures mean anything in the analysis.
     */
    private void iterateWithoutGPS(AllRunsData.StepAndGPSData sgd) {
        Iterator<SVDAnalyzerResult> stepIt = sgd.stepList.iterator();
        while (stepIt.hasNext()) {
            SVDAnalyzerResult stepData = stepIt.next();
            if (stepData._stepTime.size() == 0) {
                // Empty blocks are removed from sgd's list itself, matching the GPS path.
                stepIt.remove();
            }
        }

        int validStepCount = 0;
        int stepCount = 0;
        ArrayList<ExportData> exportDataList = new ArrayList<>();

        stepIt = sgd.stepList.iterator();
        ArrayList<Double> stepTimes = new ArrayList<>();
        ExportData lastExportData = null;
        while (stepIt.hasNext()) {
            SVDAnalyzerResult stepData = stepIt.next();
            for (int i = 0; i < stepData._stepTime.size(); i++) {
                long stepTime = stepData._stepTime.get(i);
                double stepImpact = stepData._stepImpact.get(i);
                stepCount += 1;
                validStepCount += 1;

                long deltaTime = 0;
                if (lastExportData != null) {
                    deltaTime = stepTime - lastExportData.stepTime;
                }

                lastExportData = new ExportData(stepTime, deltaTime, 8.0 * stepImpact, 0, 0, 0);
                stepTimes.add((double) deltaTime);

                exportDataList.add(lastExportData);
            }
        }
        _exportDataList = exportDataList;

        Percentile p = new Percentile();
        double[] x = new double[stepTimes.size()];
        for (int i = 0; i < stepTimes.size(); i++) x[i] = stepTimes.get(i);
        _stepTimeLimit = 1.5 * p.evaluate(x, 50.0);
    }

    /**
     * Returns an inclusive index range of up to 2 * window + 1 entries around i, shifted inward at
     * the ends. With window 100 and size 1000, i = 500 gives 400 to 600 and i = 990 gives 799 to
     * 999; with size 50, i = 10 gives 0 to 49.
     */
    private Pair<Integer, Integer> getWindow(int i, int window, int size) {
        int begin = i - window;
        if (begin < 0) begin = 0;

        int end = begin + window * 2;
        if (end >= size) {
            end = size-1;
            begin = end - window * 2;
            if (begin < 0) begin = 0;
        }
        return new Pair<Integer, Integer>(begin, end);
    }

    /**
     * Gives each record a centred moving average over about 201 steps: cadence in steps per
     * minute, speed in metres per second and mean impact.
     */
    private void computeInstantMetrics() {
        if (_exportDataList != null) {
            // Metres per unit: 1000 for kilometres, 1609.34 for miles, so speed is always in
            // metres per second.
            double distance_factor = 1e3;
            if (_units.equals("mi")) distance_factor = 1609.34;

            for (int i = 0; i < _exportDataList.size(); i++) {
                Pair<Integer, Integer> w = getWindow(i, 100, _exportDataList.size());
                double sum_time = 0;
                double sum_distance = 0;
                double sum_impact = 0;
                double sum_steps = 0;
                for (int j = w.first; j <= w.second; j++) {
                    ExportData ed = _exportDataList.get(j);
                    sum_time += ed.stepDeltaTime / 1e3;
                    sum_distance += ed.stepDistance * distance_factor;
                    sum_impact += ed.stepImpact;
                    sum_steps += 1;
                }
                // A window whose gaps sum to zero, such as a single first step, leaves cadence and
                // speed unset instead of dividing by zero.
                if (sum_time > 0) {
                    _exportDataList.get(i).stepSmoothCadence = sum_steps / (sum_time / 60.0);
                    _exportDataList.get(i).stepSmoothSpeed = sum_distance / sum_time;
                }
                if (sum_steps > 0) {
                    _exportDataList.get(i).stepSmoothImpact = sum_impact / sum_steps;
                }
            }
        }
    }

    /**
     * Gives the base class and helpers the per-step records; null until loading has built them.
     */
    protected ArrayList<ExportData> getExportData() {
        return _exportDataList;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _finished = true; // Will cause thread computing expensive operations to finish early
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RunDetailsActivity", "onResume()");
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu holds the share item handled below; other items go to the base class.
        inflater.inflate(R.menu.run_details_menu, menu);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                _application.trackEvent("Menu", "button_press", "share", 0);
                // The run is loaded off the UI thread; until it is there, there is nothing to share.
                if (_runData != null) doShare(_runData.getDate(), false);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Reads the four per-service success flags for this run and shows them as check marks in the
     * stats fragment; called from the loader thread and after exports.
     */
    public void setExportCheck() {
        boolean mmr = _prefs.getBoolean(getExportSuccessKey("MapMyFitness"), false);
        boolean rk = _prefs.getBoolean(getExportSuccessKey("RunKeeper"), false);
        boolean s = _prefs.getBoolean(getExportSuccessKey("Strava"), false);
        boolean db = _prefs.getBoolean(getExportSuccessKey("Dropbox"), false);
        _statsFragment.setExportCheck(mmr, rk, s, db);
    }

    /**
     * Starts an export with the donation notice enabled.
     */
    public void doExport(int type) {
        doExport(type, false);
    }

    /**
     * Has three outcomes. A run already exported to this target asks for confirmation. An
     * unlicensed user first sees the donation notice. Otherwise the data is gathered on a
     * background thread and written or sent.
     */
    public void doExport(final int type, final boolean skipDonateDialog) {
        _application.trackEvent("Menu", "button_press", "export", 0);

        String exportName="";
        String warningMessage = "";
        switch (type) {
            case EXPORT_EMAIL: {
                exportName = "GPX";
                break;
            }
            case EXPORT_MAPMYFITNESS: {
                exportName = "MapMyFitness";
                warningMessage = "This workout was previously exported to "+exportName+
                        ". Exporting again may cause a duplicate workout on "+exportName+".";
                break;
            }
            case EXPORT_RUNKEEPER: {
                exportName = "RunKeeper";
                warningMessage = "This workout was previously exported to "+exportName+
                        ". Exporting again may cause a duplicate workout on "+exportName+".";

                break;
            }
            case EXPORT_STRAVA: {
                exportName = "Strava";

                warningMessage = "This workout was previously exported to "+exportName+
                        ". If you have not deleted this workout on "+exportName+" then export will fail.";
                break;
            }
            case EXPORT_DROPBOX: {
                exportName = "Dropbox";
                warningMessage = "This workout was previously exported to "+exportName+
                        ". Exporting again will overwrite the existing file";
                break;
            }
        }

        // For email the key uses "GPX", which setExportCheck never reads, so email exports never
        // show a warning.
        final String keyName = getExportSuccessKey(exportName);
        final String s = exportName;

        boolean exportSuccess = _prefs.getBoolean(keyName, false);
        if (exportSuccess) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage(warningMessage)
                    .setPositiveButton("Export Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag before calling again makes the second call skip
                            // this branch and continue to the license check.
                            _prefs.edit().putBoolean(keyName, false).commit();
                            setExportCheck();
                            doExport(type, skipDonateDialog);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();


        } else if ( !_isTight && !skipDonateDialog) {
            new AlertDialog.Builder(this)
                    .setTitle("Limited Functionality")
                    .setMessage("The full export functionality is reserved for those who have made a donation to the continued development of runzi. You will be able to try this feature but export is limited to 1/2 of your workout.")
                    .setPositiveButton("Learn more about donating", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RunDetailsActivity.this, DonateActivityOld.class);
                            startActivity(intent);
                            _application.trackEvent("learn_more", "export", s, 1);
                        }
                    })
                    .setNegativeButton("Export 1/2 my workout", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calling again with skipDonateDialog true goes straight to the export
                            // branch.
                            doExport(type, true);
                        }

                    })
                    .show();
        } else {

            final ProgressDialog pd = new ProgressDialog(this);
            pd.setTitle("Export - gathering data...");
            pd.setMessage("Please wait");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

            final Intent intent = new Intent(this, OauthActivity.class);
            // Carries the result of the previous attempt; true only after an OAuth error.
            intent.putExtra("clear_oauth", _clearOauth);

            new Thread() {
                public void run() {
                    // Export may be pressed before the loader finishes; this polls every 200 ms
                    // until the data is ready or the screen is finishing.
                    while (_isAllDataLoaded == false && _finished == false) {
                        try { Thread.sleep(200); } catch (InterruptedException ie) { }
                    }
                    // Fewer than five records is rejected; pd.dismiss comes before the dialog,
                    // which has to be shown on the UI thread.
                    if (_exportDataList == null || _exportDataList.size() < 5) {
                        pd.dismiss();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(RunDetailsActivity.this)
                                        .setTitle("Error")
                                        .setMessage("Not enough data. You need to record at least 50 steps with GPS for export.")
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        });
                        return;
                    }

                    switch (type) {
                        case EXPORT_EMAIL: {
                            // Runs with fewer than 30 records use an increment of 1 instead of 10;
                            // the same rule is applied in onActivityResult.
                            int incr = 10;
                            if (_exportDataList.size() < 30) incr = 1;
                            GpxWriter gpxWriter = new GpxWriter(_exportDataList, _statsFragment, _runData, getExportNote());
                            gpxWriter.writeFile(RunDetailsActivity.this, incr, _isTight);
                            // The GPX file is written first, then shared.
                            doShare(_runData.getDate(), true);

                            break;
                        }
                        case EXPORT_MAPMYFITNESS:
                        case EXPORT_RUNKEEPER:
                        case EXPORT_STRAVA:
                        case EXPORT_DROPBOX: {
                            intent.putExtra("api", type);
                            // The request code is the export type, which onActivityResult uses to
                            // pick the API.
                            startActivityForResult(intent, type);
                            break;
                        }
                    }
                    _application.trackEvent("export_attempt", _isTight ? "pro" : "free", s, 1);
                    pd.dismiss();
                }
            }.start();


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EXPORT_MAPMYFITNESS:
            case EXPORT_RUNKEEPER:
            case EXPORT_STRAVA:
            case EXPORT_DROPBOX: {
                if (resultCode == RESULT_OK) {
                    final String accessToken = data.getStringExtra("accessToken");
                    final ExportApi api;
                    // The API object is chosen by request code and kept final for use on the
                    // posting thread.
                    if (requestCode == EXPORT_MAPMYFITNESS) {
                        api = new MapMyFitnessApi();
                    } else if (requestCode == EXPORT_RUNKEEPER) {
                        api = new RunKeeperApi();
                    } else if (requestCode == EXPORT_STRAVA) {
                        api = new StravaApi();
                    } else if (requestCode == EXPORT_DROPBOX) {
                        api = new DropboxApi();
                    } else {
                        break;
                    }
                    final ProgressDialog pd = ProgressDialog.show(this, api.getName(), "Posting workout..", true);
                    new Thread() {
                        public void run() {
                            // A screen made anew while signing in gets the token before it has
                            // loaded the run, so this waits for the loader like doExport does.
                            while (_isAllDataLoaded == false && _finished == false) {
                                try { Thread.sleep(200); } catch (InterruptedException ie) { }
                            }
                            // Same increment rule as the email export.
                            int incr = 10;
                            if (_exportDataList.size() < 30) incr = 1;

                            final ExportResult result = api.postWorkout(
                                    accessToken,
                                    RunDetailsActivity.this, _runData, _units,
                                    getExportNote(), _statsFragment, _exportDataList, incr, _isTight);
                            if (result.getType() == ExportResult.EXPORT_SUCCESS) {
                                // Only a success marks the run as exported to this service.
                                // The key is made from the run date and the service name.
                                _prefs.edit().putBoolean(getExportSuccessKey(api.getName()), true).commit();
                                _application.trackEvent("export_success", _isTight ? "pro" : "free", api.getName(), 1);
                            }
                            pd.dismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    processExportResult(result);
                                }
                            });
                        }
                    }.start();
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled auth is reported as a network error. Any other result is
                    // reported as an OAuth error, which clears stored OAuth on the next export.
                    processExportResult(new ExportResult("No network connection", ExportResult.EXPORT_ERROR_NETWORK));
                } else {
                    processExportResult(new ExportResult("Oauth access was not granted", ExportResult.EXPORT_ERROR_OAUTH));
                }
                break;
            }
        }
    }

    /**
     * The note is the ExportText header and summary followed by the user's own note for this run
     * when there is one.
     */
    private String getExportNote() {
        ExportText et = new ExportText(ExportText.TYPE_NOTE, this, _statsFragment);
        String note = et.getHeader() + et.getSummary();
        String user_note = _allRunsData.getNotes(_runId);
        if (user_note != null) note += user_note;
        return note;
    }

    /**
     * Success flags are stored per run and per service; a run started at 1234 ms exported to
     * Strava uses "1234_Strava_export_success".
     */
    private String getExportSuccessKey(String name) {
        return String.format("%d_%s_export_success", _runData.getDate().getTime(), name);
    }

    /**
     * Turns a result into a dialog and sets _clearOauth for the next OauthActivity launch; only a
     * success refreshes the check marks, and a type not listed here shows nothing.
     */
    private void processExportResult(ExportResult er) {
        String msg = er.getMessage();
        if (er.getType() == ExportResult.EXPORT_SUCCESS) {
            _clearOauth = false;
            setExportCheck();
            new AlertDialog.Builder(this)
                    .setTitle("Success")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if (er.getType() == ExportResult.EXPORT_ERROR_KNOWN) {
            _clearOauth = false;
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if (er.getType() == ExportResult.EXPORT_ERROR_NETWORK) {
            _clearOauth = false;
            // Network and OAuth errors add a hint; the OAuth case also sets the flag so stored
            // credentials are reset on the next try.
            msg = "The following error occurred: " + msg + "\n\nPlease enable a network connection and try again.";
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if (er.getType() == ExportResult.EXPORT_ERROR_OAUTH) {
            _clearOauth = true;
            msg = "The following error occurred: " + msg + "\n\nOauth credentials will be reset, please try again.";
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        } else if (er.getType() == ExportResult.EXPORT_ERROR_FATAL) {
            _clearOauth = false;
            msg = "The following error occurred: " + msg + "\n\nPlease contact developer.";
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(msg)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }
}
