/*
 * Robolectric tests of recording itself: choosing the workout type, counting steps from
 * accelerometer samples, track laps, GPS distance and the live route, saved run details with their
 * thumbnail, the GPS-off prompt, the screen lock and the rate prompt. host stores the workout type
 * and registers the host. open builds a recorder and runs the looper until End is hidden. run
 * advances the main looper 100 ms at a time, up to 300 steps, until a condition holds. bounce
 * feeds 151 accelerometer samples and fix feeds one GPS location, while drawnPixels counts
 * non-transparent pixels to tell whether a view or saved image drew anything.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.history.RunData;
import com.alroza.runsafe.history.RunDetailsActivity;
import com.alroza.runsafe.history.SplitData;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private final App _app = (App) RuntimeEnvironment.getApplication();
	private final SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(_app);
	private final SensorManager _sensors = (SensorManager) _app.getSystemService(Context.SENSOR_SERVICE);
	private final LocationManager _locations = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
	private final Sensor _accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Sample time in nanoseconds. It grows 20 ms per sample and carries across bounce calls, so
	 * later bursts continue in time rather than restart.
	 */
	private long _sampleTime = 1000000000L;

	@Before
	public void setUp() {
		// Registered before each test so every recorder finds an accelerometer.
		shadowOf(_sensors).addSensor(_accelerometer);
	}

	private void host(int workoutType) {
		_prefs.edit().putInt("NewWorkoutType", workoutType).commit();
		Host.register(_app, new BillingServiceStandIn());
	}

	/** Opens the recorder and waits for the service binding (which resets it: End is hidden). */
	private static RecordActivity open(Class<? extends RecordActivity> type) throws InterruptedException {
		RecordActivity activity = Robolectric.buildActivity(type).setup().get();
		run(() -> activity.findViewById(R.id.bMainRight).getVisibility() == View.GONE);
		return activity;
	}

	/** Lets the clock run in 100 ms steps (the screen refreshes every 200 ms) until done holds. */
	private static void run(BooleanSupplier done) throws InterruptedException {
		// At most 300 steps, or 30 s of looper time. If the condition never holds, the loop ends
		// quietly and the asserts fail.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}

	private static String text(RecordActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 3 s of running at 50 Hz: the phone bounces 2.5 times a second (one step per 400 ms). */
	private void bounce() {
		for (int i = 0; i <= 150; i++) {
			// Here the bounce is on x, 9.8 ± 8 at 2.5 Hz, with small constants on y and z.
			float x = (float) (9.8 + 8 * Math.sin(2 * Math.PI * 2.5 * i / 50.0));
			shadowOf(_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(_accelerometer)
				.setTimestamp(_sampleTime).setValues(new float[] { x, 0.3f, 0.1f }).build());
			_sampleTime += 20000000L;
		}
	}

	@Test
	public void typeButtonChoosesWorkoutAndTrainOpensItsRecorder() {
		Host.register(_app, new BillingServiceStandIn());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Class<?>[] recorders = { RecordActivityGPS.class, RecordActivityTrack.class, RecordActivityTreadmill.class };

		// Each type in this order differs from the one chosen before it, so a stale stored value
		// cannot pass.
		for (int type : new int[] { 2, 3, 1 }) {
			splash.findViewById(R.id.bNewWorkoutType).performClick();
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			assertArrayEquals(new CharSequence[] { "GPS", "Track", "Treadmill" }, shadowOf(chooser).getItems());
			// Items are listed GPS, Track, Treadmill, so the item index is type − 1.
			shadowOf(chooser).clickOnItem(type - 1);
			assertEquals(type, _prefs.getInt("NewWorkoutType", 0));

			splash.findViewById(R.id.bSplashTrain).performClick();
			assertEquals(recorders[type - 1].getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void startStopResumeCountsStepsOnTheTotalsTab() throws Exception {
		_prefs.edit().putString("AutoPauseLimit", "80").commit();
		host(3);
		RecordActivity activity = open(RecordActivityTreadmill.class);
		// The stored limit "80" is shown as "Auto Pause <80".
		assertEquals("Auto Pause <80", text(activity, R.id.AutoPauseText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AutoPauseText).getVisibility());

		activity.findViewById(R.id.bMainLeft).performClick(); // Start
		bounce();
		run(() -> text(activity, R.id.tvSteps).equals("7"));
		assertEquals("7", text(activity, R.id.tvSteps));
		assertEquals("00:00:02", text(activity, R.id.tvDuration));
		assertEquals("148", text(activity, R.id.tvCadence));
		assertEquals("261", text(activity, R.id.tvImpact));

		activity.findViewById(R.id.bMainLeft).performClick(); // Stop
		assertEquals("Resume", text(activity, R.id.bMainLeft));
		// These samples arrive while stopped and are not counted. The resumed burst makes 7 + 7 =
		// 14.
		bounce(); // not counted while stopped
		activity.findViewById(R.id.bMainLeft).performClick(); // Resume
		bounce();
		run(() -> !text(activity, R.id.tvSteps).equals("7"));
		assertEquals("14", text(activity, R.id.tvSteps));
		assertEquals("00:00:05", text(activity, R.id.tvDuration));
		assertEquals("Stop", text(activity, R.id.bMainLeft));
	}

	@Test
	public void trackSplitsAddAQuarterUnitLapEach() throws Exception {
		host(2);
		RecordActivity activity = open(RecordActivityTrack.class);
		activity.findViewById(R.id.bMainLeft).performClick(); // Start
		bounce();
		run(() -> text(activity, R.id.tvSteps).equals("7"));
		// Each Split adds a quarter unit, and pace is 2 s over the total: 2 / 0.25 = 8 s, 2 / 0.5
		// = 4 s, and 2 / 0.75 ≈ 2.7 s, shown as "0:03".
		String[] totals = { "0.25", "0.50", "0.75" }, paces = { "0:08", "0:04", "0:03" }; // 2 whole seconds of steps, rounded
		for (int lap = 0; lap < 3; lap++) {
			activity.findViewById(R.id.bMainRight).performClick(); // Split
			String total = totals[lap];
			run(() -> text(activity, R.id.tvDistance).equals(total));
			assertEquals(totals[lap], text(activity, R.id.tvDistance));
			assertEquals(paces[lap], text(activity, R.id.tvPace));
			// Rows 0 and 1 are the header and its line, and each lap adds a row and its line, so
			// lap n is at row 2 + 2n.
			TableRow row = (TableRow) activity._splitsFragment.getRow(2 + 2 * lap);
			assertEquals("0.25", ((TextView) row.getChildAt(1)).getText().toString());
		}
	}

	private void fix(long timeMs, double lat, float accuracy) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(timeMs);
		location.setLatitude(lat);
		location.setLongitude(-122.0);
		location.setAccuracy(accuracy);
		shadowOf(_locations).simulateLocation(location);
		// Idling after each fix lets the recorder's main-thread handling of the location run
		// before the next one.
		ShadowLooper.idleMainLooper();
	}

	private static int drawnPixels(View view) {
		// A bitmap the size of the view is drawn into and then counted; real pixels need the
		// NATIVE graphics mode the drawing tests declare.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return drawnPixels(bitmap);
	}

	private static int drawnPixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		int count = 0;
		for (int pixel : pixels)
			if (pixel != 0)
				count++;
		return count;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gpsFixesBecomeDistancePaceAccuracyAndLiveRoute() throws Exception {
		shadowOf(_locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host(1);
		RecordActivity activity = open(RecordActivityGPS.class);
		ImageView accuracyIcon = (ImageView) activity.findViewById(R.id.ivGPSAccuracy);
		// Before any fix the accuracy shows "99m" with the red icon, and the map draws nothing.
		run(() -> text(activity, R.id.tvGPSAccuracy).equals("99m")); // no fix yet
		assertEquals(R.drawable.gps_red, shadowOf(accuracyIcon.getDrawable()).getCreatedFromResId());
		View map = activity._mapFragment.getView();
		assertEquals(0, drawnPixels(map));

		activity.findViewById(R.id.bMainLeft).performClick();
		bounce(); // 7 steps over 2.84 s
		run(() -> text(activity, R.id.tvSteps).equals("7"));
		// Worked: 6 gaps of 0.0001° latitude are about 6 × 11.1 m = 66.7 m ≈ 0.0415 mi, shown as
		// "0.04" with no units stored. Pace is 2 s / 0.0415 ≈ 48 s, shown as "0:48".
		for (int i = 0; i <= 6; i++) // north at 0.0001 degrees a second, two segments
			fix(i * 1000, 37.0 + i * 0.0001, 3);
		run(() -> text(activity, R.id.tvDistance).equals("0.04"));
		assertEquals("0.04", text(activity, R.id.tvDistance));
		assertEquals("0:48", text(activity, R.id.tvPace)); // 2 whole seconds of steps over 0.0415 mi
		// A 3 m fix shows the green icon and a 7 m fix the yellow one.
		assertEquals("3m", text(activity, R.id.tvGPSAccuracy));
		assertEquals(R.drawable.gps_green, shadowOf(accuracyIcon.getDrawable()).getCreatedFromResId());
		assertTrue(drawnPixels(map) > 0);

		fix(7000, 37.0007, 7);
		run(() -> text(activity, R.id.tvGPSAccuracy).equals("7m"));
		assertEquals(R.drawable.gps_yellow, shadowOf(accuracyIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedRunDetailsDrawRouteAndChartAndSaveTheThumbnail() throws Exception {
		host(1);
		ArrayList<GPSSegmentData> gps = new ArrayList<GPSSegmentData>();
		double[][] route = { { 37, -122 }, { 37, -121.9997 }, { 37, -121.9994 }, { 37.0003, -121.9994 }, { 37.0006, -121.9994 } };
		for (int i = 0; i < 4; i++) // east, then north, a little faster each leg
			gps.add(new GPSSegmentData(i * 3000, i * 3000 + 3000, 0.02 + i * 0.01, route[i][0], route[i][1], route[i + 1][0], route[i + 1][1]));
		// The run's Date in milliseconds becomes the thumbnail's file name, as checked below.
		new AllRunsData(_app, _app).addRun(new RunData(new SplitData("0:00:12", "30", "150", "10", "0.14", "1:26"), new Date(1700000000000L)),
			new AllRunsData.StepAndGPSData(new ArrayList<SVDAnalyzerResult>(), gps), "");

		RunDetailsActivity details = Robolectric.buildActivity(RunDetailsActivity.class,
			new Intent(_app, RunDetailsActivity.class).putExtra("runId", 0)).setup().get();
		File thumbnail = new File(_app.getRunziDetailsPath(), "1700000000000.png");
		// The fragment's first child is the page holding the route (child 0) and the speed chart
		// (child 1).
		ViewGroup page = (ViewGroup) ((ViewGroup) details._mapFragment.getView()).getChildAt(0);
		// The thumbnail and both drawings may finish after setup, so the test waits for all three.
		run(() -> thumbnail.exists() && drawnPixels(page.getChildAt(0)) > 0 && drawnPixels(page.getChildAt(1)) > 0);
		assertTrue(drawnPixels(page.getChildAt(0)) > 0); // route
		assertTrue(drawnPixels(page.getChildAt(1)) > 0); // speed chart
		// 128 px square, 8 px margin: the L fills the height and 0.8 of it across (longitude at 37N)
		Bitmap png = BitmapFactory.decodeStream(new FileInputStream(thumbnail));
		assertTrue(png.getPixel(21, 120) != 0); // start, south-west
		assertTrue(png.getPixel(108, 10) != 0); // end, north-east
		assertEquals(0, png.getPixel(21, 10));
	}

	@Test
	public void gpsWorkoutWithGpsOffOffersTheLocationSettings() throws Exception {
		shadowOf(_locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		host(1);
		RecordActivity activity = open(RecordActivityGPS.class);
		run(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS is currently disabled. Enable it now through settings.", shadowOf(alert).getMessage().toString());

		// The positive button sends the user to the system's location source settings.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/** A finger dragging from right to left over most of the pager. */
	private static void swipeLeft(View pager) {
		// Down at 90% of the width, eight moves 10% each 20 ms apart, and up at 10% after 180 ms.
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, pager.getWidth() * (0.9f - i * 0.1f), y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void lockHidesControlsAndStopsSwipingUntilSlidFully() throws Exception {
		host(3);
		RecordActivity activity = open(RecordActivityTreadmill.class);
		CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.pager);
		UnlockSeekBar unlocker = (UnlockSeekBar) activity.findViewById(R.id.UnlockerSeekBar);

		shadowOf(activity).clickMenuItem(R.id.lock);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.controls).getVisibility());
		assertEquals(View.VISIBLE, unlocker.getVisibility());
		swipeLeft(pager);
		// While locked, the swipe leaves the pager on page 0.
		assertEquals(0, pager.getCurrentItem());

		unlocker.setProgress(60); // let go half way: still locked
		unlocker.onStopTrackingTouch(unlocker);
		assertFalse(activity.getSupportActionBar().isShowing());

		unlocker.setProgress(100);
		unlocker.onStopTrackingTouch(unlocker);
		// One second of looper time lets the action bar's slide-in finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the bar slides back in
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
		assertEquals(View.INVISIBLE, unlocker.getVisibility());
		swipeLeft(pager);
		// Once unlocked, the same swipe moves the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void ratePromptShowsFromTheFourthOpeningUntilRated() throws Exception {
		// Two earlier openings stored, so the first open here is the third and shows no prompt,
		// and the next is the fourth and does.
		_prefs.edit().putInt("prefLaunchCount", 2).commit(); // opened twice before
		host(3);
		open(RecordActivityTreadmill.class);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		RecordActivity fourth = open(RecordActivityTreadmill.class);
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like runzi?", shadowOf(nag).getTitle().toString());
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Choosing to rate clears prefRateNag and opens the store page.
		assertFalse(_prefs.getBoolean("prefRateNag", true));
		assertEquals("market://details?id=com.alroza.runsafe", shadowOf(fourth).getNextStartedActivity().getDataString());

		open(RecordActivityTreadmill.class);
		// The latest dialog is still the same object, so the fifth opening shows no new prompt.
		assertSame(nag, ShadowAlertDialog.getLatestAlertDialog());
	}
}
