/*
 * Tests the run history list in AllRunsDisplayActivity. Runs are saved through AllRunsData before
 * launch, and the rows inside the scroll view's inner layout are checked for the run's fields, its
 * relative age and its thumbnail. A PNG named after a run's millisecond time under
 * getRunziDetailsPath gives that row an image, and a run without one shows none. Tapping a row
 * must start RunDetailsActivity with the run's index as runId. Stopping and then restarting the
 * activity must rebuild the list, including a run saved in between.
 */
package com.alroza.runsafe.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AllRunsDisplayActivityTest {
	/**
	 * Every saved run has the same totals and differs only in time, distance and notes; its step
	 * list is empty and its GPS list is null.
	 */
	private static void addRun(App app, long time, String distance, String notes) {
		new AllRunsData(app, app).addRun(new RunData(new SplitData("00:30:00", "5100", "170", "3", distance, "9:41"), new Date(time)),
			new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(), null), notes);
	}

	private static String text(LinearLayout row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listShowsRunsNewestFirstAndOpensTheTappedRun() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// Runs three hours and five minutes back give the ages "3h" and "5m" checked below.
		long older = System.currentTimeMillis() - 3 * 60 * 60 * 1000;
		long newer = System.currentTimeMillis() - 5 * 60 * 1000;
		addRun(app, older, "2.00", "hills");
		addRun(app, newer, "3.10", "tempo");
		// Only the older run gets a thumbnail file, named after its time in milliseconds.
		FileOutputStream png = new FileOutputStream(new File(app.getRunziDetailsPath(), older + ".png"));
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();

		ActivityController<AllRunsDisplayActivity> controller = Robolectric.buildActivity(AllRunsDisplayActivity.class).setup();
		AllRunsDisplayActivity activity = controller.get();
		LinearLayout list = (LinearLayout) ((ScrollView) activity.findViewById(R.id.svHistoryWorkoutList)).getChildAt(0);
		// Two runs give three children, with the rows at 0 and 2 and another view between them;
		// three runs later give five.
		assertEquals(3, list.getChildCount());
		LinearLayout first = (LinearLayout) list.getChildAt(0);
		// The expected date comes from RunData's own formatting, so the check fixes no date format
		// of its own.
		assertEquals(new RunData(new SplitData(), new Date(newer)).getDateString(), text(first, R.id.hliDate));
		assertEquals("5m", text(first, R.id.hliAgo));
		assertEquals("00:30:00", text(first, R.id.hliDuration));
		assertEquals("5100", text(first, R.id.hliSteps));
		assertEquals("170", text(first, R.id.hliCadence));
		assertEquals("3", text(first, R.id.hliImpact));
		assertEquals("3.10", text(first, R.id.hliDistance));
		assertEquals("9:41", text(first, R.id.hliPace));
		assertEquals("tempo", text(first, R.id.hliNotes));
		assertNull(((ImageView) first.findViewById(R.id.hliThumbNailImage)).getDrawable());
		LinearLayout second = (LinearLayout) list.getChildAt(2);
		assertEquals("3h", text(second, R.id.hliAgo));
		assertEquals("hills", text(second, R.id.hliNotes));
		assertNotNull(((ImageView) second.findViewById(R.id.hliThumbNailImage)).getDrawable());

		second.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RunDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The tapped row is the older run, second in newest-first order, so its runId is 1.
		assertEquals(1, intent.getIntExtra("runId", -1));

		// A run saved while the list is in the background shows when it comes back.
		controller.pause().stop();
		addRun(app, System.currentTimeMillis(), "1.00", "");
		// Restart and resume run the lifecycle again, and the list must then pick up the run saved
		// while it was stopped.
		controller.restart().resume();
		// The inner layout is looked up again rather than reusing the old reference after the
		// rebuild.
		list = (LinearLayout) ((ScrollView) activity.findViewById(R.id.svHistoryWorkoutList)).getChildAt(0);
		assertEquals(5, list.getChildCount());
		// The run saved last is the newest, so its row comes first.
		assertEquals("1.00", text((LinearLayout) list.getChildAt(0), R.id.hliDistance));
	}
}
