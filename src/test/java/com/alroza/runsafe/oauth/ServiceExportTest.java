/*
 * Runs one export flow per web service, with the class built once for each row of apis.
 * ExportServer is started before each test. The test opens a paid 20-step run through SavedRun,
 * clicks the service's export button and lets OauthActivity sign in. It then hands the result back
 * and passes the last upload ExportServer received to the row's checker. A second export reuses
 * the kept token after a warning, and a recreated details screen gets the result before it starts;
 * the other test stores a refused token and expects the sign-in to be reset.
 */
package com.alroza.runsafe.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.alroza.runsafe.R;
import com.alroza.runsafe.history.RunDetailsActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import standin.ExportServer;

/** Export of a saved run to each web service, signing in through OauthActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ServiceExportTest {
	/**
	 * The service under test, its export button, the check icon shown after a successful export,
	 * and the assertions on the uploaded request.
	 */
	private final ExportApi api;
	private final int button, check;
	private final Consumer<ExportServer.Upload> checkUpload;

	public ServiceExportTest(String name, ExportApi api, int button, int check, Consumer<ExportServer.Upload> checkUpload) {
		this.api = api;
		this.button = button;
		this.check = check;
		this.checkUpload = checkUpload;
	}

	@Parameters(name = "{0}")
	public static Collection<Object[]> apis() {
		// Each row holds the display name, the ExportApi, the button id, the check icon id and the
		// upload checker.
		return Arrays.asList(new Object[][] {
			{"MapMyFitness", new MapMyFitnessApi(), R.id.bExportMapMyRun, R.id.iExportMapMyRunCheck,
				(Consumer<ExportServer.Upload>) upload -> {
					assertEquals("api.mapmyfitness.com/v7.1/workout/", upload.where);
					assertEquals("gzip", upload.headers.getFirst("Content-Encoding"));
					assertNotNull(upload.headers.getFirst("Api-Key"));
					JSONObject workout = json(upload);
					assertEquals("/v7.1/activity_type/16/", workout.optString("activity_type"));
					assertEquals("2023-11-14T22:13:20+00:00", workout.optString("start_datetime"));
					// One position per step of the 20-step run.
					assertEquals(20, workout.optJSONObject("time_series").optJSONArray("position").length());
					// Active time is the last step's time, 19 × 500 ms = 9.5 s, not the 10 s in
					// the summary.
					assertEquals(9.5, workout.optJSONObject("aggregates").optDouble("active_time_total"), 0);
				}},
			{"RunKeeper", new RunKeeperApi(), R.id.bExportRunKeeper, R.id.iExportRunKeeperCheck,
				(Consumer<ExportServer.Upload>) upload -> {
					assertEquals("api.runkeeper.com/fitnessActivities", upload.where);
					assertEquals("application/vnd.com.runkeeper.NewFitnessActivity+json", upload.headers.getFirst("Content-Type"));
					assertEquals("gzip", upload.headers.getFirst("Content-Encoding"));
					JSONObject activity = json(upload);
					assertEquals("Running", activity.optString("type"));
					assertEquals(20, activity.optJSONArray("path").length());
					// The first and last of the 20 path points are typed start and end; index 19
					// is the last.
					assertEquals("start", activity.optJSONArray("path").optJSONObject(0).optString("type"));
					assertEquals("end", activity.optJSONArray("path").optJSONObject(19).optString("type"));
					assertEquals(9.5, activity.optDouble("duration"), 0);
				}},
			{"Strava", new StravaApi(), R.id.bExportStrava, R.id.iExportStravaCheck,
				(Consumer<ExportServer.Upload>) upload -> {
					assertEquals("www.strava.com/api/v3/uploads", upload.where);
					assertTrue(upload.headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
					String body = new String(upload.body, StandardCharsets.UTF_8);
					// The multipart body sets the data type to gpx, and 21 pieces on "<trkpt"
					// means 20 points.
					assertTrue(body.contains("name=\"data_type\"\r\n\r\ngpx\r\n"));
					assertEquals(21, body.split("<trkpt").length);
				}},
			{"Dropbox", new DropboxApi(), R.id.bExportDropbox, R.id.iExportDropboxCheck,
				(Consumer<ExportServer.Upload>) upload -> {
					// Dropbox receives the file by PUT, not by a form upload.
					assertEquals("PUT", upload.method);
					assertTrue(upload.where.startsWith("api-content.dropbox.com/1/files_put/auto/2023-11-1"));
					assertEquals(21, new String(upload.body, StandardCharsets.UTF_8).split("<trkpt").length);
				}},
		});
	}

	/**
	 * Consumer.accept cannot throw checked exceptions, so a parse failure becomes an
	 * AssertionError that fails the test.
	 */
	private static JSONObject json(ExportServer.Upload upload) {
		try {
			return new JSONObject(new String(upload.body, StandardCharsets.UTF_8));
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Started before each test, so every sign-in and upload has a server to reach.
	 */
	@Before
	public void startServer() throws Exception {
		ExportServer.start();
	}

	@Test
	public void signsInUploadsKeepsTokenAndWarnsBeforeExportingAgain() throws Exception {
		RunDetailsActivity activity = SavedRun.open(true, 20);
		SavedRun.click(activity, button);
		OauthActivity oauth = SavedRun.startedOauth(activity);
		// The WebView first loads the service's authorization URL.
		assertEquals(api.getAuthorizationUrl(), shadowOf((WebView) shadowOf(oauth).getContentView()).getLastLoadedUrl());
		// Follows the authorization page's redirect to get a code, then passes that redirect to
		// the WebView client.
		SavedRun.allowAccess(oauth);
		SavedRun.returnResult(activity, oauth);
		SavedRun.waitForDialog("Success");
		// The check icon appears only after the upload succeeded.
		assertEquals(View.VISIBLE, activity.findViewById(check).getVisibility());
		checkUpload.accept(ExportServer.getLastUpload());
		String token = shadowOf(oauth).getResultIntent().getStringExtra("accessToken");
		// The upload carried the token the sign-in returned, as a Bearer header.
		assertEquals("Bearer " + token, ExportServer.getLastUpload().headers.getFirst("Authorization"));

		// again: a warning first, then the kept token without signing in
		SavedRun.click(activity, button);
		SavedRun.press(SavedRun.waitForDialog("Warning"), DialogInterface.BUTTON_POSITIVE);
		// Confirming the warning hides the check icon until the new export succeeds.
		assertEquals(View.GONE, activity.findViewById(check).getVisibility());
		oauth = SavedRun.startedOauth(activity);
		// With the token kept, the sign-in sets no content view and returns the stored token.
		assertNull(shadowOf(oauth).getContentView());
		assertEquals(token, shadowOf(oauth).getResultIntent().getStringExtra("accessToken"));
		// the screen made anew, as when the phone turns, gets the token before it has loaded the run
		ActivityController<RunDetailsActivity> turned = Robolectric.buildActivity(RunDetailsActivity.class, activity.getIntent()).create();
		// The request code is the api id taken from the sign-in intent. The result is delivered
		// right after create, before start, and the screen must still finish the export once the
		// run is loaded.
		shadowOf(turned.get()).callOnActivityResult(oauth.getIntent().getIntExtra("api", -1), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		turned.start().resume().visible();
		SavedRun.waitForDialog("Success");
		assertEquals(View.VISIBLE, turned.get().findViewById(check).getVisibility());
	}

	@Test
	public void refusedTokenResetsTheSignIn() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A stored token that the export is expected to fail with, ending in the reset notice
		// without a sign-in page.
		prefs.edit().putString(api.getKeyAccessToken(), "token-revoked").commit();
		RunDetailsActivity activity = SavedRun.open(true, 20);
		SavedRun.click(activity, button);
		SavedRun.returnResult(activity, SavedRun.startedOauth(activity));
		AlertDialog error = SavedRun.waitForDialog("Error");
		assertTrue(SavedRun.message(error).endsWith("Oauth credentials will be reset, please try again."));

		SavedRun.click(activity, button);
		OauthActivity oauth = SavedRun.startedOauth(activity);
		// The next sign-in is asked to clear credentials, the stored token is gone, and the
		// WebView loads the authorization page again.
		assertTrue(oauth.getIntent().getBooleanExtra("clear_oauth", false));
		assertNull(prefs.getString(api.getKeyAccessToken(), null));
		assertEquals(api.getAuthorizationUrl(), shadowOf((WebView) shadowOf(oauth).getContentView()).getLastLoadedUrl());
	}
}
