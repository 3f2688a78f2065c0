/*
 * Checks how OauthActivity reports failed sign-ins and how RunDetailsActivity turns its result
 * codes into error dialogs. SavedRun opens a saved run and builds the sign-in activity that the
 * export started. The WebView client is then fed redirect URLs by hand, and returnResult hands the
 * finished activity's result back to the details screen.
 */
package com.alroza.runsafe.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.alroza.runsafe.Host;
import com.alroza.runsafe.R;
import com.alroza.runsafe.history.RunDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ExportServer;

@RunWith(RobolectricTestRunner.class)
public class OauthActivityTest {
	@Test
	public void noNetworkGivesTheNetworkMessage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		RunDetailsActivity activity = SavedRun.open(true, 20);
		SavedRun.click(activity, R.id.bExportStrava);
		OauthActivity oauth = SavedRun.startedOauth(activity);
		// Without a network the sign-in finishes with RESULT_CANCELED, which the details screen
		// shows as the network message.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oauth).getResultCode());
		SavedRun.returnResult(activity, oauth);
		assertTrue(SavedRun.message(SavedRun.waitForDialog("Error")).startsWith(
			"The following error occurred: No network connection\n\nPlease enable a network connection"));
	}

	@Test
	public void backOnTheSignInPageOrRefusedAccessIsNotGranted() throws Exception {
		RunDetailsActivity activity = SavedRun.open(true, 20);
		SavedRun.click(activity, R.id.bExportDropbox);
		OauthActivity back = SavedRun.startedOauth(activity);
		back.onBackPressed();
		// Leaving with back finishes with RESULT_FIRST_USER, shown as access not granted.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(back).getResultCode());
		SavedRun.returnResult(activity, back);
		AlertDialog backError = SavedRun.waitForDialog("Error");
		assertTrue(SavedRun.message(backError).startsWith("The following error occurred: Oauth access was not granted"));

		SavedRun.click(activity, R.id.bExportDropbox);
		OauthActivity oauth = SavedRun.startedOauth(activity);
		WebView webView = (WebView) shadowOf(oauth).getContentView();
		// the service's own pages stay in the WebView; its answer comes on the plain http redirect
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.dropbox.com/login"));
		assertFalse(oauth.isFinishing());
		// A redirect carrying error=access_denied ends the same way as pressing back.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ExportApi.REDIRECT_URI + "?error=access_denied");
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(oauth).getResultCode());
		SavedRun.returnResult(activity, oauth);
		// The earlier error dialog stays the latest until a new one opens, so the test waits for a
		// different one before reading its text.
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != backError);
		assertTrue(SavedRun.message(SavedRun.waitForDialog("Error")).startsWith(
			"The following error occurred: Oauth access was not granted"));
	}

	@Test
	public void codeTheServiceNeverIssuedGetsNoToken() throws Exception {
		ExportServer.start();
		// A RunKeeper sign-in with clear_oauth false, started directly rather than from an export.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OauthActivity.class)
			.putExtra("api", RunDetailsActivity.EXPORT_RUNKEEPER).putExtra("clear_oauth", false);
		OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(oauth).getContentView();
		// A code ExportServer never issued, sent on the REDIRECT_URI_S form. The activity must
		// finish with RESULT_FIRST_USER and store no access token.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ExportApi.REDIRECT_URI_S + "?code=made-up");
		Host.idleUntil(oauth::isFinishing);
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(oauth).getResultCode());
		assertNull(PreferenceManager.getDefaultSharedPreferences(oauth).getString(new RunKeeperApi().getKeyAccessToken(), null));
	}
}
