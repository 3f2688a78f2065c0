/*
 * Round-trips two runs through AllRunsData. One instance saves them, and a fresh instance built on
 * the same app reads them back, so the check covers stored data rather than one object's lists.
 * The newer Date must come first both right after addRun and after reloading. Notes with a
 * newline, step times and impacts, and GPS end points must survive the trip. A null GPS list must
 * stay null and an empty step list must stay empty.
 */
package com.alroza.runsafe.history;

import static org.junit.Assert.assertEquals;

import com.alroza.runsafe.App;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AllRunsDataTest {
	@Test
	public void savedRunsComeBackNewestFirstWithNotesStepsAndRoute() {
		App app = (App) RuntimeEnvironment.getApplication();
		RunData older = new RunData(new SplitData("00:20:00", "3000", "150", "4", "2.00", "10:00"), new Date(1000000L));
		RunData newer = new RunData(new SplitData("00:30:00", "5100", "170", "3", "3.10", "9:41"), new Date(2000000L));
		newer.addSplit(new SplitData("00:10:00", "1700", "170", "3", "1.00", "10:00"));
		SVDAnalyzerResult steps = new SVDAnalyzerResult();
		steps._stepTime.add(2000350L);
		steps._stepImpact.add(0.5);
		ArrayList<SVDAnalyzerResult> stepList = new ArrayList<SVDAnalyzerResult>();
		stepList.add(steps);
		ArrayList<GPSSegmentData> gpsList = new ArrayList<GPSSegmentData>();
		gpsList.add(new GPSSegmentData(2000000L, 2005000L, 0.01, 51.5, -0.12, 51.5001, -0.1201));

		AllRunsData saving = new AllRunsData(app, app);
		// The older run is added first, yet index 0 must then hold the newer one, so order follows
		// the run dates and not the order of the addRun calls.
		saving.addRun(older, new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(), null), "easy");
		saving.addRun(newer, new AllRunsData.StepAndGPSData(stepList, gpsList), "tempo\nwindy");
		assertEquals(newer, saving.getRunData(0));

		// A second instance has to read back what the first one saved.
		AllRunsData read = new AllRunsData(app, app);
		assertEquals(2, read.size());
		assertEquals(newer.getRunString(), read.getRunData(0).getRunString());
		assertEquals(older.getRunString(), read.getRunData(1).getRunString());
		assertEquals("tempo\nwindy", read.getNotes(0));
		assertEquals("easy", read.getNotes(1));
		AllRunsData.StepAndGPSData data = read.getStepAndGPSData(0);
		assertEquals(Long.valueOf(2000350L), data.stepList.get(0)._stepTime.get(0));
		assertEquals(Double.valueOf(0.5), data.stepList.get(0)._stepImpact.get(0));
		assertEquals(51.5001, data.gpsList.get(0).latEnd, 0);
		assertEquals(2005000L, data.gpsList.get(0).timeEnd);
		// An empty step list comes back empty and not null, while a null GPS list comes back as
		// null.
		assertEquals(0, read.getStepAndGPSData(1).stepList.size());
		assertEquals(null, read.getStepAndGPSData(1).gpsList);
	}
}
