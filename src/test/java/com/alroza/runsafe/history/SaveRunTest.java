/*
 * Drives a recorder activity under Robolectric with a shadow accelerometer, then checks what the
 * app stores once a workout ends. recordSevenSteps writes the workout type and auto pause to
 * shared preferences, registers a billing service through Host, starts the recorder and feeds it a
 * sine wave until the step count reads 7. run advances the main looper until a condition holds.
 * One test ends a treadmill workout through the save dialog and reads the run back with
 * AllRunsData. The other destroys a GPS recorder mid-workout and expects an autosaved run.
 */
package com.alroza.runsafe.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.Host;
import com.alroza.runsafe.R;
import com.alroza.runsafe.RecordActivity;
import com.alroza.runsafe.RecordActivityGPS;
import com.alroza.runsafe.RecordActivityTreadmill;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SaveRunTest {
	/**
	 * Application shared by both helpers and the assertions, so the preferences written here and
	 * the runs read back through AllRunsData go through the same context.
	 */
	private final App _app = (App) RuntimeEnvironment.getApplication();

	/** Opens the recorder of a workout type, starts it and runs 7 steps (3 s at 2.5 bounces a second). */
	private ActivityController<? extends RecordActivity> recordSevenSteps(int type, Class<? extends RecordActivity> recorder) throws Exception {
		// With auto pause on, totals count the time between steps (2 s here), not the wall clock.
		_app.getSharedPreferences().edit().putInt("NewWorkoutType", type).putString("AutoPauseLimit", "80").commit();
		SensorManager sensors = (SensorManager) _app.getSystemService(Context.SENSOR_SERVICE);
		// The recorder needs an accelerometer to find, and registering one with the shadow
		// SensorManager lets the events sent below reach its listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Host.register(_app, new BillingServiceStandIn());
		ActivityController<? extends RecordActivity> controller = Robolectric.buildActivity(recorder).setup();
		RecordActivity activity = controller.get();
		// Waits until the right-hand button is hidden, the state in which the left button starts
		// recording.
		run(() -> activity.findViewById(R.id.bMainRight).getVisibility() == View.GONE);
		activity.findViewById(R.id.bMainLeft).performClick();
		// There are 151 samples 20 ms apart, with timestamps in nanoseconds, spanning 3 s. Since i
		// / 50.0 is the sample time in seconds, x swings 8 around 9.8 at 2.5 Hz, which gives seven
		// and a half swings, counted as 7 steps.
		for (int i = 0; i <= 150; i++) {
			float x = (float) (9.8 + 8 * Math.sin(2 * Math.PI * 2.5 * i / 50.0));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(1000000000L + i * 20000000L).setValues(new float[] {x, 0.3f, 0.1f}).build());
		}
		run(() -> ((TextView) activity.findViewById(R.id.tvSteps)).getText().toString().equals("7"));
		return controller;
	}

	/** Lets the clock run in 100 ms steps (the recorder refreshes every 200 ms) until done holds. */
	private static void run(BooleanSupplier done) throws InterruptedException {
		// Gives up without failing after 300 ticks, 30 s of looper time, so callers rely on their
		// later assertions. The 5 ms real sleep lets work on other threads move on between ticks.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	@Test
	public void treadmillSaveStoresTypedDistanceNotesSplitsAndStepsThenOpensRunZero() throws Exception {
		RecordActivity activity = recordSevenSteps(3, RecordActivityTreadmill.class).get();
		activity.findViewById(R.id.bMainLeft).performClick(); // Stop
		activity.findViewById(R.id.bMainRight).performClick(); // End
		ShadowLooper.idleMainLooper();
		// The save dialog is the newest AlertDialog. The distance is typed with a comma, and the
		// assertions below expect it stored as 0.01.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etSaveDialogDistance)).setText("0,01");
		((EditText) dialog.findViewById(R.id.etSaveDialogNotes)).setText("intervals");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Saving finishes the recorder, so waiting for that makes sure the run is written before
		// AllRunsData reads it.
		run(() -> activity.isFinishing());

		AllRunsData saved = new AllRunsData(_app, _app);
		// A fresh AllRunsData reads what was stored: one run, at index 0.
		assertEquals(1, saved.size());
		RunData run = saved.getRunData(0);
		assertEquals("0.01", run.getDistance());
		assertEquals("3:20", run.getPace()); // 2 s of steps over 0.01 mi
		assertEquals("7", run.getSteps());
		assertEquals("intervals", saved.getNotes(0));
		// The header row is kept as the first split; each cell goes back to its own field.
		assertEquals("Duration!Steps!Impact!Cadence!Distance!Pace;00:00:02!7!261!148!---!---",
			run.getRunString().split(";", 4)[3]);
		// The step times summed over every step list must match the 7 steps shown, so the saved
		// step data is complete.
		assertEquals(7, saved.getStepAndGPSData(0).stepList.stream().mapToInt(s -> s._stepTime.size()).sum());
		// A treadmill workout stores no GPS segments.
		assertEquals(0, saved.getStepAndGPSData(0).gpsList.size());
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(RunDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen opens on run 0, the one just saved, with overrideBackPressed set.
		assertEquals(0, details.getIntExtra("runId", -1));
		assertTrue(details.getBooleanExtra("overrideBackPressed", false));
	}

	@Test
	public void recorderDestroyedMidWorkoutAutosavesTheRun() throws Exception {
		ActivityController<? extends RecordActivity> controller = recordSevenSteps(1, RecordActivityGPS.class);
		// Pausing, stopping and destroying the controller while recording acts as the system
		// ending the recorder. The run must still be stored, with a note saying so.
		controller.pause().stop().destroy();

		AllRunsData saved = new AllRunsData(_app, _app);
		assertEquals(1, saved.size());
		assertEquals("7", saved.getRunData(0).getSteps());
		assertTrue(saved.getNotes(0).startsWith("While recording your workout, runzi was stopped by the Android operating system"));
		assertEquals(7, saved.getStepAndGPSData(0).stepList.stream().mapToInt(s -> s._stepTime.size()).sum());
	}
}
