/*
 * Opens RunDetailsActivity for runId 0, the newest saved run, after saving runs with AllRunsData
 * and registering a store with Host. With an account that owns nothing, it shows totals, notes,
 * the splits table, three tabs and a donate button. With overrideBackPressed set, back starts the
 * history list and finishes the activity. With PaidStore owning donate_5k, a fourth tab holds a
 * step analysis that the Update button recomputes from the typed cadence limit. Host.idleUntil
 * waits for the rows, tabs and views that are not ready right after setup.
 */
package com.alroza.runsafe.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.Host;
import com.alroza.runsafe.R;
import com.alroza.runsafe.VerticalTextView;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RunDetailsActivityTest {
	/** A store account that owns the 5k donation. */
	private static class PaidStore extends BillingServiceStandIn {
		@Override
		protected ArrayList<String> getOwned() {
			return new ArrayList<String>(Arrays.asList("donate_5k"));
		}
	}

	/**
	 * runId 0 selects the newest saved run; overrideBackPressed sets what back does, which the
	 * first test checks with true.
	 */
	private static RunDetailsActivity open(boolean overrideBackPressed) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailsActivity.class)
			.putExtra("runId", 0).putExtra("overrideBackPressed", overrideBackPressed);
		return Robolectric.buildActivity(RunDetailsActivity.class, intent).setup().get();
	}

	private static String text(RunDetailsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTotalsNotesAndSplitsWithoutMapAndBackGoesToTheList() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Host.register(app, new BillingServiceStandIn());
		RunData run = new RunData(new SplitData("00:30:00", "5100", "170", "3", "3.10", "9:41"), new Date());
		run.addSplit(new SplitData("Duration", "Steps", "Cadence", "Impact", "Distance", "Pace"));
		run.addSplit(new SplitData("00:10:00", "1700", "165", "4", "1.00", "10:00"));
		new AllRunsData(app, app).addRun(run, new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(), new ArrayList<GPSSegmentData>()), "tempo");

		RunDetailsActivity activity = open(true);
		TableLayout splits = (TableLayout) activity.findViewById(R.id.tSplits);
		// Waits for four table rows and three tabs, because neither is complete right after setup.
		Host.idleUntil(() -> splits.getChildCount() == 4 && activity.getSupportActionBar().getTabCount() == 3);
		assertEquals("00:30:00", text(activity, R.id.tvDuration));
		assertEquals("3.10", text(activity, R.id.tvDistance));
		assertEquals("9:41", text(activity, R.id.tvPace));
		assertEquals("5100", text(activity, R.id.tvSteps));
		assertEquals("tempo", text(activity, R.id.tvStatsNotes));
		// These views must not be shown for a saved run.
		for (int live : new int[] { R.id.RealTime, R.id.llHeartRateWrapper, R.id.ivGPSAccuracy, R.id.tvGPSAccuracy })
			assertFalse(activity.findViewById(live).isShown()); // the recorder's header, not a saved run's
		TableRow header = (TableRow) splits.getChildAt(0);
		assertTrue(header.getChildAt(1) instanceof VerticalTextView);
		// The columns run duration, distance, pace, steps, cadence, impact, which differs from the
		// order of SplitData's constructor arguments.
		String[] expected = {"00:10:00", "1.00", "10:00", "1700", "165", "4"};
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], ((TextView) ((TableRow) splits.getChildAt(2)).getChildAt(i)).getText().toString());
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		// This account owns no donation, and the donate button is present.
		assertNotNull(activity.findViewById(R.id.bAnalysisDonate));

		// With overrideBackPressed true, back must start AllRunsDisplayActivity and finish this
		// activity.
		activity.onBackPressed();
		assertEquals(AllRunsDisplayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void paidAnalysisOfAGPSRunAndUpdateWithATypedCadenceLimit() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Host.register(app, new PaidStore());
		// 1800 steps, alternately 320 and 340 ms apart, along one GPS segment of about 2.07 mi.
		SVDAnalyzerResult steps = new SVDAnalyzerResult();
		long t = 1000000;
		for (int i = 0; i < 1800; i++) {
			// From the second step on, gaps alternate 320 and 340 ms: 900 gaps of 320 and 899 of
			// 340 span 593.66 s, which fits inside the 600 s GPS segment.
			t += i == 0 ? 0 : (i % 2 == 1 ? 320 : 340);
			steps._stepTime.add(t);
			steps._stepImpact.add(0.5);
		}
		ArrayList<GPSSegmentData> gps = new ArrayList<GPSSegmentData>();
		gps.add(new GPSSegmentData(1000000, 1600000, 2.07, 0, 0, 0.03, 0));
		new AllRunsData(app, app).addRun(new RunData(new SplitData("00:10:00", "1800", "180", "4", "2.07", "4:50"), new Date()),
			new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(Arrays.asList(steps)), gps), "");

		RunDetailsActivity activity = open(false);
		Host.idleUntil(() -> activity.findViewById(R.id.aTotalSteps) != null && text(activity, R.id.aTotalSteps).equals("1800"));
		// Owning donate_5k adds a fourth tab, the analysis.
		assertEquals(4, activity.getSupportActionBar().getTabCount());
		// The two foot figures are the alternating gaps in seconds, 0.32 and 0.34.
		assertEquals("0.32", text(activity, R.id.aCadenceFootA));
		assertEquals("0.34", text(activity, R.id.aCadenceFootB));
		assertEquals("Fastest mi", text(activity, R.id.aFastestMiHeader));
		assertEquals("4:49", text(activity, R.id.aFastestMiPace));
		// 2.05 matches the segment's 2.07 mi scaled by the 593.66 s of steps out of its 600 s:
		// 2.07 × 593.66 / 600 ≈ 2.05.
		assertEquals("2.05 mi", text(activity, R.id.aTotalDistance));
		assertEquals("125", text(activity, R.id.aCadenceLimit));

		((EditText) activity.findViewById(R.id.aCadenceLimit)).setText("180");
		activity.findViewById(R.id.bAnalysisUpdate).performClick();
		// At 180 steps/min (333 ms) the 340 ms gaps count as pauses: the first step and the 900 after 320 ms gaps remain.
		assertEquals("901", text(activity, R.id.aTotalSteps));
		// The 900 remaining gaps of 320 ms make 288 s, and 2.07 × 288 / 600 ≈ 0.99.
		assertEquals("0.99 mi", text(activity, R.id.aTotalDistance));

		// a lone decimal point is no limit, like an empty field: no step is a pause
		((EditText) activity.findViewById(R.id.aCadenceLimit)).setText(".");
		activity.findViewById(R.id.bAnalysisUpdate).performClick();
		assertEquals("1800", text(activity, R.id.aTotalSteps));
	}
}
