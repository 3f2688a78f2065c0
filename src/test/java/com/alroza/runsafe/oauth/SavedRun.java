package com.alroza.runsafe.oauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;

import com.alroza.runsafe.App;
import com.alroza.runsafe.Host;
import com.alroza.runsafe.R;
import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.history.RunData;
import com.alroza.runsafe.history.RunDetailsActivity;
import com.alroza.runsafe.history.SplitData;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;
import com.android.vending.billing.BillingServiceStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A saved run opened on its details screen, and the user's part in exporting it. */
final class SavedRun {
	static final Date DATE = new Date(1700000000000L); // 2023-11-14T22:13:20Z

	private SavedRun() {}

	/** A store account owning the marathon donation. */
	static class PaidStore extends BillingServiceStandIn {
		@Override
		protected ArrayList<String> getOwned() {
			ArrayList<String> owned = new ArrayList<String>();
			owned.add("donate_marathon");
			return owned;
		}
	}

	/**
	 * Saves a run of `steps` steps 500 ms apart along GPS legs of one second heading north-east from
	 * 52N 13E, with impacts alternating 1 and 1.5, and opens it once its data is shown.
	 */
	static RunDetailsActivity open(boolean paid, int steps) throws InterruptedException {
		App app = (App) RuntimeEnvironment.getApplication();
		Host.register(app, paid ? new PaidStore() : new BillingServiceStandIn());
		SVDAnalyzerResult stepData = new SVDAnalyzerResult();
		ArrayList<GPSSegmentData> gps = new ArrayList<GPSSegmentData>();
		for (int i = 0; i < steps; i++) {
			stepData._stepTime.add(i * 500L);
			stepData._stepImpact.add(i % 2 == 0 ? 1.0 : 1.5);
			if (i % 2 == 0)
				gps.add(new GPSSegmentData(i * 500L, i * 500L + 1000, 0.002, 52 + i * 1e-4, 13 + i * 1e-4, 52 + (i + 2) * 1e-4, 13 + (i + 2) * 1e-4));
		}
		ArrayList<SVDAnalyzerResult> stepList = new ArrayList<SVDAnalyzerResult>();
		stepList.add(stepData);
		RunData rd = new RunData(new SplitData("0:00:10", "" + steps, "120", "10", "0.04", "4:10"), DATE);
		rd.addSplit(new SplitData("0:00:10", "" + steps, "120", "10", "0.04", "4:10"));
		new AllRunsData(app, app).addRun(rd, new AllRunsData.StepAndGPSData(stepList, gps), "easy run");

		if (paid) { // the runs list, which opens this screen, holds the store already
			app.getBilling().acquire();
			ShadowLooper.idleMainLooper();
		}
		RunDetailsActivity activity = Robolectric.buildActivity(RunDetailsActivity.class,
			new Intent(app, RunDetailsActivity.class).putExtra("runId", 0)).setup().get();
		Host.idleUntil(() -> activity.findViewById(R.id.llExportWrapper).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Installed apps answering text/plain sends: a mail app, a chat app and Facebook. */
	static void installSendApps(String action) {
		for (String pkg : new String[] {"com.example.mail", "com.example.chat", "com.facebook.katana"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Send";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = pkg;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(action).setType("text/plain"), info);
		}
	}

	static void click(RunDetailsActivity activity, int button) {
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog waitForDialog(String title) throws InterruptedException {
		Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message(dialog), title, String.valueOf(shadowOf(dialog).getTitle()));
		return dialog;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The sign-in screen the export started, created as Android would. */
	static OauthActivity startedOauth(RunDetailsActivity activity) throws InterruptedException {
		Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return Robolectric.buildActivity(OauthActivity.class, started.intent).setup().get();
	}

	/** Hands the sign-in screen's result back to the details screen once it has finished. */
	static void returnResult(RunDetailsActivity activity, OauthActivity oauth) throws InterruptedException {
		Host.idleUntil(oauth::isFinishing);
		shadowOf(activity).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	/** The user allows access: the service's page sends the WebView to the redirect URI with a code. */
	static void allowAccess(OauthActivity oauth) throws Exception {
		WebView webView = (WebView) shadowOf(oauth).getContentView();
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}
}
