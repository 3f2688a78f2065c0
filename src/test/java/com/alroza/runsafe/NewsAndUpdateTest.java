/*
 * Robolectric tests of the home screen's unread-news count and update offer, and of the web pages
 * opened from it. A test that needs answers calls serve, which stops any earlier NewsServer and
 * starts a new one; the @After hook stops the last one. launchHome writes the units and the last
 * news read into the default preferences, then launch builds SplashActivity with AsyncTask work
 * sent to a private pool. It waits for that pool to drain and idles the main looper so the
 * request's result reaches the views. Pages are checked by building MoreActivity from an intent
 * and reading its WebView's last loaded URL.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.NewsServer;

/** The home screen's news count and update offer from the news server, and the news/information pages. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndUpdateTest {
	/**
	 * The running Robolectric application, cast to App; it supplies the preferences, system
	 * services and host registration for every test.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();
	/**
	 * Null until serve runs; serve and stopServer keep at most one server running.
	 */
	private NewsServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Starts the home screen with units chosen and the given news read, and lets its news request finish. */
	private SplashActivity launchHome(int lastNewsIDRead) throws Exception {
		// commit is synchronous, so both values are stored before the activity reads them in
		// setup. Calling launch without the units is the case firstLaunchMakesNoRequest checks.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DistanceUnits", "km")
			.putInt("lastNewsID", lastNewsIDRead).commit();
		return launch();
	}

	private SplashActivity launch() throws Exception {
		// Registered before buildActivity so that the host is already in place when the activity
		// is set up.
		Host.register(app, new BillingServiceStandIn());
		// the home screen's tasks run on threads of the test's own, so that it can wait for the request's end
		ExecutorService tasks = Executors.newCachedThreadPool();
		// The override lasts only while setup runs. Tasks started during create, start and resume
		// go to the pool, and clearing it afterwards returns later tasks to Robolectric's default
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// shutdown lets tasks already submitted finish, and awaitTermination blocks up to 10 s for
		// them. If that times out, the test carries on and the asserts see whatever state then
		// holds.
		tasks.shutdown();
		tasks.awaitTermination(10, TimeUnit.SECONDS);
		// An AsyncTask delivers its result through the main looper, so the views change only after
		// this idle.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void aServerThatNeverAnswersHoldsUpNoOtherTask() throws Exception {
		// A socket that is bound but never accepts or answers. Try-with-resources closes it at the
		// end, which frees the port for later tests.
		try (ServerSocket silent = new ServerSocket(80)) { // takes the request and never answers
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DistanceUnits", "km").commit();
			Host.register(app, new BillingServiceStandIn());
			// Unlike launch, this sets no executor override, so the home screen's task uses
			// AsyncTask's default executor.
			Robolectric.buildActivity(SplashActivity.class).setup();
			CountDownLatch done = new CountDownLatch(1);
			// A task on the serial executor runs only after the tasks queued ahead of it end. If
			// the news request were held on that executor, the latch would not count down and
			// await would return false after 8 s.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // as MainService's step analyzer and speech run
			assertTrue(done.await(8, TimeUnit.SECONDS));
		}
	}

	private void serve(String json) throws Exception {
		if (server != null)
			server.stop();
		// A null json selects NewsServer's no-argument answer. Any other string, even non-JSON
		// text such as the HTML in noServerOrAServerErrorChangesNothing, goes to the String
		// constructor.
		server = json == null ? new NewsServer() : new NewsServer(json);
		server.start();
	}

	private static String text(SplashActivity activity, int id) {
		View view = activity.findViewById(id);
		// Gives the text only when the view is VISIBLE and null otherwise, so one assert covers
		// both a hidden alert and its count. It assumes the id names a TextView.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void homeScreenShowsUnreadNewsAndOffersTheNewerVersionInTheStore() throws Exception {
		serve(null); // stubs/news.json: news 10 to 15, version 2.4
		SplashActivity activity = launchHome(0);
		// With nothing read, the count is taken from the first id: news 10 to 15 gives 15 − 10 =
		// 5.
		assertEquals("5", text(activity, R.id.tvNewsAlert));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llUpdate).getVisibility());
		assertEquals("Version 2.4 available", ((TextView) activity.findViewById(R.id.tvUpdateVersion)).getText().toString());

		activity.findViewById(R.id.llUpdate).performClick();
		// Clicking the update row starts an ACTION_VIEW intent with the store's market URI for
		// this package.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.alroza.runsafe", store.getDataString());
	}

	@Test
	public void unreadCountAndVersionRules() throws Exception {
		// { news read, latest_version, unread count shown, update offer shown }
		String[][] cases = {
			{"0", "2.2", "5", null}, // no news read yet: counted from first_news_id; older version
			{"12", "2.3", "3", null}, // counted from the last news read; same version
			{"15", "2.10", null, "Version 2.10 available"}}; // all read; newer by minor number
		// Worked cases: 15 − 10 = 5 when nothing is read, 15 − 12 = 3, and 15 − 15 = 0, which
		// hides the alert. "2.10" must rank above "2.3", so version parts compare as numbers;
		// compared as text, "2.10" would sort before "2.3".
		for (String[] c : cases) {
			serve("{\"first_news_id\": 10, \"last_news_id\": 15, \"latest_version\": \"" + c[1] + "\"}");
			SplashActivity activity = launchHome(Integer.parseInt(c[0]));
			// The version string is the assert's message, so a failure names its case.
			assertEquals(c[1], c[2], text(activity, R.id.tvNewsAlert));
			assertEquals(c[1], c[3], activity.findViewById(R.id.llUpdate).getVisibility() == View.VISIBLE
				? ((TextView) activity.findViewById(R.id.tvUpdateVersion)).getText().toString() : null);
		}
	}

	@Test
	public void noServerOrAServerErrorChangesNothing() throws Exception {
		// null comes first, while no server exists yet. A server started by serve keeps running
		// until the next serve or the @After hook.
		for (String answer : new String[] {null, "<html>Internal error</html>"}) {
			if (answer != null)
				serve(answer);
			SplashActivity activity = launchHome(0);
			// An empty alert is INVISIBLE and keeps its space, while the update row is GONE and
			// takes none.
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvNewsAlert).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.llUpdate).getVisibility());
		}
	}

	@Test
	public void firstLaunchMakesNoRequest() throws Exception {
		serve(null);
		// launch alone stores no DistanceUnits, and the server must then see no request at all.
		launch();
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void newsButtonMarksNewsReadAndOpensTheNewsPage() throws Exception {
		serve(null);
		// With 12 read and the default answer, clicking stores the server's last id, 15, and hides
		// the alert.
		SplashActivity activity = launchHome(12);
		activity.findViewById(R.id.bSplashVote).performClick();
		assertEquals(15, PreferenceManager.getDefaultSharedPreferences(app).getInt("lastNewsID", 0));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvNewsAlert).getVisibility());
		Intent news = shadowOf(activity).getNextStartedActivity();
		assertTrue(news.getBooleanExtra("isNews", false));
		assertEquals("http://content.example/news.php", loadedUrl(news));
	}

	@Test
	public void informationButtonOpensTheInformationPage() throws Exception {
		// No server is started, because this page's URL does not depend on the news answer.
		SplashActivity activity = launchHome(0);
		activity.findViewById(R.id.bSplashInformation).performClick();
		Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("http://content.example/list_view.php?view=more", loadedUrl(info));
	}

	@Test
	public void withoutNetworkThePageIsTheBundledNoConnectionPage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the page fall back to the bundled asset.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("file:///android_asset/html/no_connection.html", loadedUrl(new Intent(app, MoreActivity.class)));
	}

	@Test
	public void linksOutsideTheSiteOpenOutsideTheApp() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		WebView web = (WebView) more.findViewById(R.id.rec_web_view);
		// false lets the WebView load same-site pages itself. For another host the client returns
		// true and starts an ACTION_VIEW intent, which is read next.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://content.example/news.php?id=3"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
		Intent outside = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://elsewhere.example/", outside.getDataString());
	}

	/**
	 * Each call builds a fresh MoreActivity from the intent and returns the URL last loaded into
	 * its WebView.
	 */
	private static String loadedUrl(Intent intent) {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, intent).setup().get();
		return shadowOf((WebView) more.findViewById(R.id.rec_web_view)).getLastLoadedUrl();
	}
}
