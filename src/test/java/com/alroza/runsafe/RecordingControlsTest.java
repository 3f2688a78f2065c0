/*
 * Robolectric tests of the workout recorder's controls, run against the MainService that
 * Host.register returns. They cover auto splits by time and by GPS distance, the metronome's
 * looped AudioTrack, the settings and volume screens, ending or discarding a run, and the
 * low-battery stop. setUp gives each test a fresh cached pool for AsyncTask work. record stores
 * the workout type, registers the host, keeps the returned service and builds the given recorder,
 * and stopService destroys that service afterwards. The service works on other threads, so
 * tickUntil advances the main looper's clock in 200 ms steps with short real sleeps until a
 * condition holds. LoopingAudioTrack records loop points and is installed only through the
 * metronome test's @Config.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.service.MainService;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordingControlsTest {
	private App app;
	private SharedPreferences prefs;
	/**
	 * The MainService from the latest record call; stopService destroys it after the test.
	 */
	private MainService service;

	@After
	public void stopService() {
		if (service != null)
			service.onDestroy();	// ends its polling threads, as Android does when the service goes
	}

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		// Read through App's own accessor, and used to seed values before the recorder or settings
		// screen reads them.
		prefs = app.getSharedPreferences();
		// a speech task waits up to 10 s for its last utterance: one left from an earlier test must not hold up this one's tasks
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
	}

	/** Registers the host and opens the recorder for the workout type; the service binds during setup. */
	private <T extends RecordActivity> ActivityController<T> record(Class<T> type, int workoutType) {
		// commit stores the type synchronously, before setup reads it.
		prefs.edit().putInt("NewWorkoutType", workoutType).commit();
		service = Host.register(app, new BillingServiceStandIn());
		// Robolectric's setup drives the activity through create, start, post-create, resume and
		// visible, so the service binding starts here.
		return Robolectric.buildActivity(type).setup();
	}

	/** Lets the recorder's 200 ms display timer run (the main looper's clock moves) until cond holds. */
	private static void tickUntil(BooleanSupplier cond) throws InterruptedException {
		// At most 250 rounds, or 50 s of looper time. If the condition never holds the loop just
		// ends, and the asserts that follow fail.
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The real sleep gives the service's other threads time to post their work between
			// clock steps.
			Thread.sleep(20);
		}
	}

	private static String cell(RecordActivity a, int row, int col) {
		// Rows come in pairs: a header or split, then its divider line. Row 2 is therefore the
		// first split.
		return ((TextView) ((TableRow) a._splitsFragment.getRow(row)).getChildAt(col)).getText().toString();
	}

	@Test
	public void autoSplitByTimeVibratesAndSpeaksChosenFiguresThenSplitButtonAddsRows() throws Exception {
		// A 2 s split time with only total steps, split duration and split pace chosen for speech.
		// The asserts check that the figures that are off stay silent.
		prefs.edit().putString("AutoSplitTimeValue", "2").putBoolean("SpeakTotalDuration", false)
			.putBoolean("SpeakTotalDistance", false).putBoolean("SpeakTotalSteps", true)
			.putBoolean("SpeakSplitDuration", true).putBoolean("SpeakSplitPace", true).commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Without a registered accelerometer the service has no sensor to listen to, and no steps
		// or splits would come.
		shadowOf(sensors).addSensor(accelerometer);
		// Workout type 3 goes with the treadmill recorder.
		RecordActivity activity = record(RecordActivityTreadmill.class, 3).get();
		// The left button starts the workout.
		activity.findViewById(R.id.bMainLeft).performClick();

		// 3 s of running at 2.5 steps a second, sampled at 50 Hz: one batch for the step analyzer
		for (int i = 0; i <= 150; i++) {
			// The phase advances 2π·2.5/50 per sample, so one bounce takes 20 samples, or 400 ms.
			// 151 samples 20 ms apart cover 3 s, with z swinging 9.8 ± 8 around gravity.
			double phase = 2 * Math.PI * 2.5 * i / 50.0;
			float[] values = { (float) (2 * Math.sin(phase)), 0f, (float) (9.8 + 8 * Math.sin(phase)) };
			// Timestamps are in nanoseconds: 1 s plus i × 20 ms.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values)
				.setTimestamp(1_000_000_000L + i * 20_000_000L).build());
		}
		tickUntil(() -> activity._splitsFragment.getRowCount() >= 4);

		assertEquals(4, activity._splitsFragment.getRowCount());	// header and its line, split and its line
		assertEquals("Duration", cell(activity, 0, 0));
		// The first split row's duration column shows the chosen 2 s.
		assertEquals("00:00:02", cell(activity, 2, 0));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 300, 200, 100, 50, 100 }, shadowOf(vibrator).getPattern());

		// The step count is read from the table so the expected sentence matches whatever count
		// the analyzer produced.
		String steps = cell(activity, 2, 3);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The run of utterances ends with an empty one, so waiting for "" waits for the whole
		// announcement.
		Host.idleUntil(() -> shadowOf(tts).getSpokenTextList().contains(""));
		// the split pace is chosen but "---" (no distance) is never spoken; unchosen figures are not spoken
		assertEquals(Arrays.asList("Total Steps: " + steps + ". ", "Split duration:  02 seconds. ", ""),
			shadowOf(tts).getSpokenTextList());

		// Each click adds a split and its line: 4 + 2 × 2 = 8 rows.
		activity.findViewById(R.id.bMainRight).performClick();
		activity.findViewById(R.id.bMainRight).performClick();
		assertEquals(8, activity._splitsFragment.getRowCount());	// the header is not added again
		assertEquals("Duration", cell(activity, 0, 0));
	}

	@Test
	public void autoSplitByDistanceFiresOnGpsDistance() throws Exception {
		// A time value of "-1" with km units is the setup under which the asserts below expect a
		// split on distance.
		prefs.edit().putString("AutoSplitTimeValue", "-1").putString("DistanceUnits", "km").commit();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled so the GPS recorder receives the simulated fixes.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		RecordActivity activity = record(RecordActivityGPS.class, 1).get();
		activity.findViewById(R.id.bMainLeft).performClick();

		// 13 fixes a second apart, 0.0009 degrees (100 m) north each: 4 segments of 300 m
		for (int i = 0; i < 13; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(48.0 + i * 0.0009);
			fix.setLongitude(11.0);
			fix.setAccuracy(5);
			fix.setTime(1_000_000L + i * 1000L);
			shadowOf(locations).simulateLocation(fix);
		}
		// 13 fixes give 12 gaps of about 100 m, or 1.2 km, shown as "1.20" in the first split's
		// distance column.
		tickUntil(() -> activity._splitsFragment.getRowCount() >= 4);

		assertEquals(4, activity._splitsFragment.getRowCount());
		assertEquals("Distance", cell(activity, 0, 1));
		assertEquals("1.20", cell(activity, 2, 1));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 300, 200, 100, 50, 100 }, shadowOf(vibrator).getPattern());
	}

	/** Records the loop points the metronome sets on its tracks (AudioTrack keeps them in native code). */
	@Implements(AudioTrack.class)
	public static class LoopingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static so the test can read what the shadow saw. The CopyOnWriteArrayList lets the test
		 * thread read while other threads add entries.
		 */
		static final List<Object[]> loops = new CopyOnWriteArrayList<>();
		/**
		 * The track this shadow belongs to, kept with each entry so the test can check that
		 * track's state.
		 */
		@RealObject private AudioTrack track;

		@Implementation
		protected int native_set_loop(int start, int end, int loopCount) {
			// Stores the track, start frame, end frame and loop count, and reports SUCCESS without
			// touching native code.
			loops.add(new Object[] { track, start, end, loopCount });
			return AudioTrack.SUCCESS;
		}
	}

	@Test
	@Config(shadows = LoopingAudioTrack.class)
	public void metronomeLoopsOneBeatAtTheChosenBpmSwitchesIntervalsAndStopsWithTheWorkout() throws Exception {
		// The list is static and lives across tests, so it is emptied before use.
		LoopingAudioTrack.loops.clear();
		prefs.edit().putString("MetronomeMode", "Continuous").putString("Metronome", "60").commit();
		ActivityController<RecordActivityTreadmill> recorder = record(RecordActivityTreadmill.class, 3);
		RecordActivity activity = recorder.get();
		// Counts frames in the raw beat as two bytes each.
		int frames = MainService.convertStreamToByteArray(app.getResources().openRawResource(R.raw.mt70_lo_hi_30bpm)).length / 2;
		activity.findViewById(R.id.bMainLeft).performClick();

		// the whole sound is one beat at 30 BPM, so 60 BPM loops its first half, forever
		assertEquals(1, LoopingAudioTrack.loops.size());
		Object[] loop = LoopingAudioTrack.loops.get(0);
		// The end frame is frames × 30/60 rounded half up. For example, 1001 frames give (int)
		// (500.5 + 0.5) = 501. A loop count of -1 is AudioTrack's loop-forever value.
		assertEquals(Arrays.asList(0, (int) (frames * 0.5f + 0.5), -1), Arrays.asList(loop).subList(1, 4));
		AudioTrack track = (AudioTrack) loop[0];
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		activity.findViewById(R.id.bMainLeft).performClick();	// Stop
		// STATE_UNINITIALIZED after Stop shows the track was released, not just paused.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

		// back from the settings with Intervals: 1 s at 60 BPM, then 1 s at 90 BPM, then 60 again
		prefs.edit().putString("MetronomeMode", "Intervals").putString("MetronomeInterval1BPM", "60")
			.putString("MetronomeInterval1Time", "1").putString("MetronomeInterval2BPM", "90")
			.putString("MetronomeInterval2Time", "1").putString("MetronomeIntervalsRepeat", "0").commit();
		LoopingAudioTrack.loops.clear();
		// Pausing and resuming the recorder makes it take up the new Intervals preferences before
		// Resume.
		recorder.pause().resume();
		activity.findViewById(R.id.bMainLeft).performClick();	// Resume
		// Waits for three tracks, at 60, 90 and 60 BPM, with the third playing.
		tickUntil(() -> LoopingAudioTrack.loops.size() >= 3
			&& ((AudioTrack) LoopingAudioTrack.loops.get(2)[0]).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		assertEquals((int) (frames * 0.5f + 0.5), LoopingAudioTrack.loops.get(0)[2]);
		// At 90 BPM the loop covers 30/90, a third of the beat's frames.
		assertEquals((int) (frames * (30f / 90) + 0.5), LoopingAudioTrack.loops.get(1)[2]);
		assertEquals((int) (frames * 0.5f + 0.5), LoopingAudioTrack.loops.get(2)[2]);
		// intervals starting silent, applied twice in a row while playing: one timer goes on, not two
		for (int i = 0; i < 2; i++)
			service.setPreferences(false, 6, 0, "mi", "Intervals", 0, 0, 1, 90, 1, 0);
		// Half a second lets any timer threads started by the two calls appear before they are
		// counted.
		Thread.sleep(500);
		// Counts live threads by the name "metronomeInterval".
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("metronomeInterval")).count());
		activity.findViewById(R.id.bMainLeft).performClick();	// Stop
		int played = LoopingAudioTrack.loops.size();
		AudioTrack last = (AudioTrack) LoopingAudioTrack.loops.get(played - 1)[0];
		// After Stop, the last track that played has been released as well.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, last.getState());
	}

	@Test
	public void settingsMenuSavesEverySpinnerAndCheckBoxReadsThemBackAndOpensVolume() {
		// Only the boolean is stored. Opening the recorder below is expected to turn it into an
		// AutoSplitTimeValue of "1e32".
		prefs.edit().putBoolean("AutoSplitEnabled", false).commit(); // an older version's "auto split off"
		ActivityController<RecordActivityTreadmill> recorderController = record(RecordActivityTreadmill.class, 3);
		RecordActivity recorder = recorderController.get();
		assertEquals("1e32", prefs.getString("AutoSplitTimeValue", null));
		prefs.edit().putString("MetronomeMode", "Intervals").commit(); // a hidden spinner is not chosen: intervals first
		shadowOf(recorder).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(recorder).getNextStartedActivity();
		assertEquals(RecordSettingsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<RecordSettingsActivity> controller = Robolectric.buildActivity(RecordSettingsActivity.class, intent).setup();
		RecordSettingsActivity settings = controller.get();

		// Each pair holds a spinner id and the array whose entry at the chosen position should be
		// saved under the matching spinnerKeys name.
		int[][] spinners = { { R.id.spAutoPause, R.array.CadenceLimitValues }, { R.id.spAutoSplit, R.array.AutoSplitTimeValues },
			{ R.id.spMetronomeInterval1BPM, R.array.MetronomeBPMValues }, { R.id.spMetronomeInterval1Time, R.array.MetronomeIntervalTimeValues },
			{ R.id.spMetronomeInterval2BPM, R.array.MetronomeBPMValues }, { R.id.spMetronomeInterval2Time, R.array.MetronomeIntervalTimeValues },
			{ R.id.spMetronomeIntervalsRepeat, R.array.MetronomeIntervalsRepeatValues }, { R.id.spMetronomeMode, R.array.MetronomeModeValues },
			{ R.id.spMetronomeContinuousBPM, R.array.MetronomeBPMValues }, { R.id.spStepSensitivity, R.array.StepSensitivityValues } };
		String[] spinnerKeys = { "AutoPauseLimit", "AutoSplitTimeValue", "MetronomeInterval1BPM", "MetronomeInterval1Time",
			"MetronomeInterval2BPM", "MetronomeInterval2Time", "MetronomeIntervalsRepeat", "MetronomeMode", "Metronome", "StepSensitivity" };
		int[] boxes = { R.id.cbSpeakTotalDuration, R.id.cbSpeakTotalDistance, R.id.cbSpeakTotalPace, R.id.cbSpeakTotalSteps,
			R.id.cbSpeakTotalCadence, R.id.cbSpeakTotalImpact, R.id.cbSpeakSplitDuration, R.id.cbSpeakSplitDistance,
			R.id.cbSpeakSplitPace, R.id.cbSpeakSplitSteps, R.id.cbSpeakSplitCadence, R.id.cbSpeakSplitImpact, R.id.cbAllowScreenTimeout };
		String[] boxKeys = { "SpeakTotalDuration", "SpeakTotalDistance", "SpeakTotalPace", "SpeakTotalSteps", "SpeakTotalCadence",
			"SpeakTotalImpact", "SpeakSplitDuration", "SpeakSplitDistance", "SpeakSplitPace", "SpeakSplitSteps", "SpeakSplitCadence",
			"SpeakSplitImpact", "AllowScreenTimeout" };
		int[] chosen = new int[spinners.length];
		boolean[] checked = new boolean[boxes.length];
		for (int i = 0; i < spinners.length; i++) {
			Spinner spinner = settings.findViewById(spinners[i][0]);
			// Picks 0 if the current position is 1 and 1 otherwise, so the selection always
			// changes and the listener has something to save.
			chosen[i] = spinner.getSelectedItemPosition() == 1 ? 0 : 1;
			spinner.setSelection(chosen[i]);
			// The selection listener runs from the main looper, so the value is saved only after
			// this idle.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(spinnerKeys[i], app.getResources().getStringArray(spinners[i][1])[chosen[i]], prefs.getString(spinnerKeys[i], null));
		}
		for (int i = 0; i < boxes.length; i++) {
			CheckBox box = settings.findViewById(boxes[i]);
			box.performClick();
			checked[i] = box.isChecked();
			// The default is the opposite of the expected value, so a missing key fails the
			// assert.
			assertEquals(boxKeys[i], checked[i], prefs.getBoolean(boxKeys[i], !checked[i]));
		}
		settings.findViewById(R.id.bVolumeSettings).performClick();
		assertEquals(VolumeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		// Resuming the recorder after the settings screen closes must leave the chosen split time
		// in place.
		recorderController.pause().resume(); // back on the recorder, which keeps the split time chosen

		// Built without an intent, the reopened screen has only the stored preferences to show.
		RecordSettingsActivity reopened = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		for (int i = 0; i < spinners.length; i++)
			assertEquals(spinnerKeys[i], chosen[i], ((Spinner) reopened.findViewById(spinners[i][0])).getSelectedItemPosition());
		for (int i = 0; i < boxes.length; i++)
			assertEquals(boxKeys[i], checked[i], ((CheckBox) reopened.findViewById(boxes[i])).isChecked());
	}

	@Test
	public void volumeKeyOpensVolumeScreenWhoseSlidersSetStreamsVoiceTestSpeaksAndHoldStopsAutoClose() throws Exception {
		RecordActivity recorder = record(RecordActivityTreadmill.class, 3).get();
		recorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Intent intent = shadowOf(recorder).getNextStartedActivity();
		assertEquals(VolumeActivity.class.getName(), intent.getComponent().getClassName());
		// Two screens from one intent: held gets the hold button pressed, unheld is left to close
		// by itself.
		VolumeActivity held = Robolectric.buildActivity(VolumeActivity.class, intent).setup().get();
		VolumeActivity unheld = Robolectric.buildActivity(VolumeActivity.class, intent).setup().get();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar music = held.findViewById(R.id.sbMusic), voice = held.findViewById(R.id.sbVoice),
			metronome = held.findViewById(R.id.sbMetronome);
		assertTrue(music.isEnabled());	// bound to MainService

		int musicBefore = audio.getStreamVolume(App.MUSIC_STREAM);
		held.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// On this screen, volume up raises the music stream by one step.
		assertEquals(musicBefore + 1, audio.getStreamVolume(App.MUSIC_STREAM));
		voice.setProgress(3);
		metronome.setProgress(6);
		music.setProgress(4);
		// The music volume reaches the stream only when tracking stops, as the next assert checks.
		held.onStopTrackingTouch(music);	// the finger leaves a slider
		assertEquals(4, audio.getStreamVolume(App.MUSIC_STREAM));
		// Voice 3 and metronome 6 give max(3, 6) = 6 on the app's own stream.
		assertEquals(6, audio.getStreamVolume(App.RUNSAFE_STREAM));	// voice and metronome share the louder one

		held.findViewById(R.id.bVoiceTest).performClick();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Host.idleUntil(() -> shadowOf(tts).getSpokenTextList().contains("I'm ready! Let's go for a run!"));
		assertTrue(shadowOf(tts).getSpokenTextList().contains("I'm ready! Let's go for a run!"));

		held.findViewById(R.id.bHoldClose).performClick();
		assertEquals("Close", ((TextView) held.findViewById(R.id.bHoldClose)).getText().toString());
		Host.idleUntil(unheld::isFinishing);	// its countdown runs from 4 once a second
		assertTrue(unheld.isFinishing());
		assertFalse(held.isFinishing());
	}

	@Test
	public void backBeforeStartLeavesAndEndAfterStopAsksToSaveWhereDiscardDropsTheRun() {
		RecordActivity fresh = record(RecordActivityTreadmill.class, 3).get();
		// Before Start, back simply finishes the recorder.
		fresh.onBackPressed();
		assertTrue(fresh.isFinishing());

		// Built without record, this recorder reuses the host already registered above.
		ActivityController<RecordActivityTreadmill> controller = Robolectric.buildActivity(RecordActivityTreadmill.class).setup();
		RecordActivity activity = controller.get();
		Button left = (Button) activity.findViewById(R.id.bMainLeft), right = (Button) activity.findViewById(R.id.bMainRight);
		left.performClick();
		// Start, then Stop: the buttons become Resume and End.
		left.performClick();
		assertEquals("Resume", left.getText().toString());
		assertEquals("End", right.getText().toString());
		right.performClick();
		shadowOf(Looper.getMainLooper()).idle();	// the dialog's buttons get their listeners once shown
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Save workout?", shadowOf(dialog).getTitle().toString());
		// The negative button discards the run. The dialog closes and the recorder finishes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// A fresh AllRunsData over the app's storage finds no saved run.
		assertEquals(0, new AllRunsData(app, app).size());
	}

	@Test
	public void batteryAtTwoPercentEndsAndSavesTheRun() throws Exception {
		ActivityController<RecordActivityTreadmill> controller = record(RecordActivityTreadmill.class, 3);
		RecordActivity activity = controller.get();
		activity.findViewById(R.id.bMainLeft).performClick();
		// Level 2 on a scale of 100 is 2%, the level the run's notes mention.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, 2).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// MainService reads the sticky battery status every 30 s: end its threads' sleep instead of waiting
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(MainService.class.getName() + "$"))
				thread.interrupt();
		tickUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		assertEquals("Battery level too low to continue.\nSaving and exiting.", ShadowToast.getTextOfLatestToast());
		AllRunsData runs = new AllRunsData(app, app);
		// The run is saved, not dropped, and its notes give the battery as the reason.
		assertEquals(1, runs.size());
		assertTrue(runs.getNotes(0).contains("the battery charge dropped to 2% or lower"));
	}
}
