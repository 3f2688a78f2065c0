package com.alroza.runsafe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepDetectionTest {
	private static final long SAMPLE_NS = 20000000L; // 50 Hz

	/** Adds a bounce of 2.5 Hz (one step every 400 ms) on the first axis, on top of gravity. */
	private static LocalSVDAnalyzer batch(int from, int count) {
		LocalSVDAnalyzer analyzer = new LocalSVDAnalyzer(6);
		analyzer.start();
		for (int i = from; i < from + count; i++) {
			double t = i * SAMPLE_NS / 1e9;
			analyzer.addAccSample(1000000000L + i * SAMPLE_NS, new float[] { (float)(9.8 + 8 * Math.sin(2 * Math.PI * 2.5 * t)), 0.3f, 0.1f });
		}
		return analyzer;
	}

	@Test
	public void bounceGivesOneStepPerCycleAfterTheFirstDip() {
		// 3 s = 7.5 cycles; the first peak comes before any dip and is not a step.
		SVDAnalyzerResult result = batch(0, 150).doInBackground(new LocalSVDAnalyzerParams());

		assertEquals(7, result._stepTime.size());
		assertEquals(440000000L, (long)result._stepDeltaTime.get(0));
		for (int i = 1; i < 7; i++)
			assertEquals(400000000L, (long)result._stepDeltaTime.get(i));
		// impact: the absolute changes on the first axis since the last step, about 4 x 8 per cycle
		assertEquals(32, result._stepImpact.get(3), 1);
	}

	@Test
	public void stateCarriedBetweenBatchesKeepsTheStepRhythm() {
		SVDAnalyzerResult first = batch(0, 75).doInBackground(new LocalSVDAnalyzerParams());
		LocalSVDAnalyzerParams params = new LocalSVDAnalyzerParams();
		params._isLow = first._isLow;
		params._lastStepTime = first._lastStepTime;
		params._impactCarryOver = first._impactCarryOver;
		SVDAnalyzerResult second = batch(75, 75).doInBackground(params);

		assertEquals(7, first._stepTime.size() + second._stepTime.size());
		// the next batch restarts its clock at its first sample, one sample after the last one
		assertEquals(400000000L - SAMPLE_NS, (long)second._stepDeltaTime.get(0));
	}

	@Test
	public void stillPhoneGivesNoSteps() {
		LocalSVDAnalyzer analyzer = new LocalSVDAnalyzer(6);
		for (int i = 0; i < 150; i++)
			analyzer.addAccSample(i * SAMPLE_NS, new float[] { 9.8f + (i % 2) * 0.5f, 0, 0 });
		SVDAnalyzerResult result = analyzer.doInBackground(new LocalSVDAnalyzerParams());

		assertEquals(0, result._stepTime.size());
		assertFalse(result._isLow);
	}

	@Test
	public void trackerSeparatesRawAndCleanFigures() {
		LocalStepTracker tracker = new LocalStepTracker();
		tracker.setCadenceLimit(100); // a step interval of 0.6 s or longer is not clean
		tracker.addStepData(steps(new long[] { 400, 400 }, new double[] { 2, 2 }));
		tracker.addDistanceData(1.0);
		tracker.addStepData(steps(new long[] { 2000 }, new double[] { 5 }));
		tracker.addDistanceData(0.5); // after an unclean step: raw distance only

		assertEquals("3", tracker.getStepCount(MainService.RAW_STEP_DATA));
		assertEquals("2", tracker.getStepCount(MainService.CLEAN_STEP_DATA));
		assertEquals("00:00:02", tracker.getDuration(MainService.RAW_STEP_DATA));
		assertEquals("64", tracker.getCadence(MainService.RAW_STEP_DATA));
		assertEquals("150", tracker.getCadence(MainService.CLEAN_STEP_DATA));
		assertEquals("24", tracker.getImpact(MainService.RAW_STEP_DATA));
		assertEquals("16", tracker.getImpact(MainService.CLEAN_STEP_DATA));
		assertEquals("1.50", tracker.getDistance(MainService.RAW_STEP_DATA, "mi"));
		assertEquals("1.61", tracker.getDistance(MainService.CLEAN_STEP_DATA, "km"));
		assertEquals("0:01", tracker.getPace(MainService.RAW_STEP_DATA, "mi"));
		assertEquals("---", new LocalStepTracker().getCadence(MainService.RAW_STEP_DATA));
	}

	private static SVDAnalyzerResult steps(long[] deltaMs, double[] impacts) {
		SVDAnalyzerResult r = new SVDAnalyzerResult();
		for (int i = 0; i < deltaMs.length; i++) {
			r._stepTime.add(0L);
			r._stepDeltaTime.add(deltaMs[i] * 1000000L);
			r._stepImpact.add(impacts[i]);
		}
		return r;
	}
}
