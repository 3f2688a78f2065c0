/*
 * Drives the summary tab (tab 1) of AllRunsDisplayActivity over runs saved with AllRunsData and a
 * stored HistorySummaryRange. One test shows that each period button moves the range spinner, the
 * select indicators and the titles, and that the range and bar count come back in a freshly opened
 * activity. The others check calendar-month sums, bar heights, and how a click or a long click on
 * a figure picks the charted series. A bar's height is read from the layout weight of its fill
 * bar, where 1 is a full bar.
 */
package com.alroza.runsafe.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistorySummaryFragmentTest {
	private App _app;

	@Before
	public void setUp() {
		_app = (App) RuntimeEnvironment.getApplication();
	}

	private AllRunsDisplayActivity openSummary() {
		AllRunsDisplayActivity activity = Robolectric.buildActivity(AllRunsDisplayActivity.class).setup().get();
		// Selecting tab 1 shows the summary; idling the looper lets the tab's posted work finish
		// before any view is read.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private void addRun(Calendar when, String distance, String duration, String steps, String impact) {
		// Cadence and pace are saved as "0" and "0:00", yet the summary shows real values, so it
		// derives them. For example, 3000 steps in 20 minutes gives cadence 150, and 20 minutes
		// over 2.00 gives pace 10:00.
		new AllRunsData(_app, _app).addRun(new RunData(new SplitData(duration, steps, "0", impact, distance, "0:00"), when.getTime()),
			new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(), null), "");
	}

	/** Runs 15th of two months back; 23:30 on last month's last day; 00:30 and 00:40 on this month's first. */
	private Calendar addRunsAroundMonthStart() {
		// Runs at 00:30 on the 1st put a run one hour earlier into the previous month, which tests
		// the month boundary.
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		first.set(Calendar.HOUR_OF_DAY, 0);
		first.set(Calendar.MINUTE, 30);
		Calendar twoBack = (Calendar) first.clone();
		twoBack.add(Calendar.MONTH, -2);
		twoBack.set(Calendar.DAY_OF_MONTH, 15);
		Calendar lastOfPrevious = (Calendar) first.clone();
		// One hour before 00:30 on the 1st, Calendar rolls back to 23:30 on the last day of the
		// previous month.
		lastOfPrevious.add(Calendar.HOUR_OF_DAY, -1);
		addRun(twoBack, "5.00", "00:50:00", "8000", "2");
		addRun(lastOfPrevious, "2.00", "00:20:00", "3000", "4");
		addRun(first, "3.00", "00:30:00", "5100", "3");
		// The fourth run comes ten minutes after the third, on the same day and month.
		first.add(Calendar.MINUTE, 10);
		addRun(first, "1.00", "00:15:00", "2550", "3");
		// Makes the summary open on the range that the first test shows Months saves.
		_app.getSharedPreferences().edit().putString("HistorySummaryRange", "Current month to date").commit();
		return lastOfPrevious;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void assertFigure(View activity, int id, String data, String previous) {
		View item = activity.findViewById(id);
		assertEquals(data, text(item, R.id.hsiData));
		assertEquals(previous, text(item, R.id.hsiDataPrevious));
	}

	private static float barHeight(LinearLayout chart, int child) {
		return ((LinearLayout.LayoutParams) chart.getChildAt(child).findViewById(R.id.hsciFillBar).getLayoutParams()).weight;
	}

	private static int series(View activity, int id) {
		return activity.findViewById(id).findViewById(R.id.hsiSeriesIndicator).getVisibility();
	}

	@Test
	public void periodButtonsAndSpinnersSelectTheirPeriodAndAreKept() {
		AllRunsDisplayActivity activity = openSummary();
		View root = activity.getWindow().getDecorView();
		Spinner range = (Spinner) activity.findViewById(R.id.hsTimePeriod);
		int[] buttons = {R.id.historySummaryButtonDay, R.id.historySummaryButtonWeek, R.id.historySummaryButtonMonth, R.id.historySummaryButtonYear};
		int[] indicators = {R.id.historySummaryButtonDaySelect, R.id.historySummaryButtonWeekSelect, R.id.historySummaryButtonMonthSelect, R.id.historySummaryButtonYearSelect};
		String[] periods = {"Days", "Weeks", "Months", "Years"};
		// Button b must select spinner item b, so the four arrays follow the spinner's order:
		// Days, Weeks, Months, Years.
		for (int b = 0; b < 4; b++) {
			activity.findViewById(buttons[b]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(b, range.getSelectedItemPosition());
			assertEquals(periods[b], text(root, R.id.hsPeriodText));
			assertEquals("Last 10 " + periods[b], text(root, R.id.hsChartXAxisTitle));
			for (int i = 0; i < 4; i++)
				assertEquals(i == b ? View.VISIBLE : View.INVISIBLE, activity.findViewById(indicators[i]).getVisibility());
		}

		// Range item 2 is Months and bar count item 3 is 20, which gives twenty bars.
		range.setSelection(2);
		((Spinner) activity.findViewById(R.id.hsBarCount)).setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals("Last 20 Months", text(root, R.id.hsChartXAxisTitle));
		assertEquals(20, ((LinearLayout) activity.findViewById(R.id.historySummaryChart)).getChildCount());
		// Choosing Months through the spinner saves "Current month to date" under
		// HistorySummaryRange.
		assertEquals("Current month to date", _app.getSharedPreferences().getString("HistorySummaryRange", null));

		// A new activity has to restore both stored choices.
		activity = openSummary();
		assertEquals("Last 20 Months", text(activity.getWindow().getDecorView(), R.id.hsChartXAxisTitle));
		assertEquals("20", ((Spinner) activity.findViewById(R.id.hsBarCount)).getSelectedItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.historySummaryButtonMonthSelect).getVisibility());
	}

	@Test
	public void clickingAFigureChartsItAndLongClickingAnotherAddsASecondSeries() {
		addRunsAroundMonthStart();
		AllRunsDisplayActivity activity = openSummary();
		View root = activity.getWindow().getDecorView();
		LinearLayout chart = (LinearLayout) activity.findViewById(R.id.historySummaryChart);
		// Ten bars, oldest first: distances 4, 2 and 5 for this month and the two before.
		assertEquals(10, chart.getChildCount());
		// This month's 3 + 1 = 4 and last month's 2 are measured against the 5 from two months
		// back: 4/5 = 0.8 and 2/5 = 0.4.
		assertEquals(0.8f, barHeight(chart, 9), 0.001);
		assertEquals(0.4f, barHeight(chart, 8), 0.001);

		// A plain click charts only the clicked figure and hides the distance series.
		activity.findViewById(R.id.hsPace).performClick();
		assertEquals(View.VISIBLE, series(root, R.id.hsPace));
		assertEquals(View.INVISIBLE, series(root, R.id.hsDistance));
		// Paces 675 and 600 s are close, so the bars are stretched: the slower is full, the faster ~0.7.
		assertEquals(1f, barHeight(chart, 9), 0.001);
		assertEquals(0.7f, barHeight(chart, 8), 0.001);

		// A long click adds steps as a second series, so each of the ten periods gets two bars and
		// the chart has 20 children.
		activity.findViewById(R.id.hsSteps).performLongClick();
		assertEquals(View.VISIBLE, series(root, R.id.hsSteps));
		assertEquals(View.VISIBLE, series(root, R.id.hsPace));
		assertEquals(20, chart.getChildCount());
		// The last period's pair holds steps first, 5100 + 2550 = 7650 against the largest, 8000,
		// and then pace, which is full because 675 s is the slowest.
		assertEquals(7650f / 8000, barHeight(chart, 18), 0.001);
		assertEquals(1f, barHeight(chart, 19), 0.001);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes
	public void sumsFallIntoCalendarMonthsAndABarSelectsItsMonth() {
		Calendar lastOfPrevious = addRunsAroundMonthStart();
		AllRunsDisplayActivity activity = openSummary();
		View root = activity.getWindow().getDecorView();
		// Two runs fall in this month to date; the 23:30 run counts for the month before.
		assertEquals("2", text(root, R.id.hsWorkoutCount));
		assertFigure(root, R.id.hsDistance, "4.00", "2.00");
		// Pace is duration over distance: 45 minutes over 4.00 is 11:15, and 20 minutes over 2.00
		// is 10:00.
		assertFigure(root, R.id.hsPace, "11:15", "10:00");
		// Durations are summed in minutes: 30 + 15 = 45.0 this month, against 20.0 last month.
		assertFigure(root, R.id.hsDuration, "45.0", "20.0");
		assertEquals("minutes", text(activity.findViewById(R.id.hsDuration), R.id.hsiUnits));
		TextView paceUnits = (TextView) activity.findViewById(R.id.hsPace).findViewById(R.id.hsiUnits);
		assertEquals("min\n/mi", paceUnits.getText().toString());
		assertTrue(paceUnits.getBottom() <= ((View) paceUnits.getParent()).getHeight()); // both lines show
		// Steps sum 5100 + 2550 = 7650 this month, against 3000 last month.
		assertFigure(root, R.id.hsSteps, "7650", "3000");
		// Cadence is steps over minutes: 7650 / 45 = 170 and 3000 / 20 = 150.
		assertFigure(root, R.id.hsCadence, "170", "150");
		assertFigure(root, R.id.hsImpact, "5738", "6000");

		LinearLayout chart = (LinearLayout) activity.findViewById(R.id.historySummaryChart);
		// Bar 8 is last month, so clicking it makes that month current and two months back the
		// previous one.
		chart.getChildAt(8).performClick();
		assertEquals(View.VISIBLE, chart.getChildAt(8).findViewById(R.id.hsciSelectedBar).getVisibility());
		assertEquals(View.INVISIBLE, chart.getChildAt(9).findViewById(R.id.hsciSelectedBar).getVisibility());
		// The period ends on the last day of the previous month, the day of the 23:30 run.
		assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(lastOfPrevious.getTime()), text(root, R.id.hsEnd));
		assertEquals("1", text(root, R.id.hsWorkoutCount));
		assertFigure(root, R.id.hsDistance, "2.00", "5.00");
		assertFigure(root, R.id.hsDuration, "20.0", "50.0");
		// Two months back, 8000 steps in 50 minutes gives the previous cadence of 160.
		assertFigure(root, R.id.hsCadence, "150", "160");
	}
}
