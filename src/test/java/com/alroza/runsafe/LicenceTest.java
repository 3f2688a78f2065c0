/*
 * Checks how the store's answer about owned donations shapes the app: the home banner, both donate
 * screens, and the paid-only parts of run analysis and record settings. Each of these tests first
 * calls Host.register with either the plain BillingServiceStandIn or PaidStore, which reports
 * owning "donate_10k". It then builds screens with Robolectric and waits with Host.idleUntil until
 * the store's answer shows. Other tests cover moving run history from its old folder, App's number
 * and time formatting, and how InAppBilling counts its users when no store is registered.
 */
package com.alroza.runsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.history.RunData;
import com.alroza.runsafe.history.RunDetailsActivity;
import com.alroza.runsafe.history.SplitData;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/** The store answering for an account that owns the 10k donation. */
	static class PaidStore extends BillingServiceStandIn {
		@Override
		protected ArrayList<String> getOwned() {
			// Each entry is a product id; one owned id is enough to move the licence off 0.
			return new ArrayList<String>(Arrays.asList("donate_10k"));
		}
	}

	private final App _app = (App) RuntimeEnvironment.getApplication();

	/**
	 * idleUntil never fails on its own, so a banner that never appears shows up as a failed
	 * assertion in the caller.
	 */
	private SplashActivity home(BillingServiceStandIn store) throws InterruptedException {
		_app.getSharedPreferences().edit().putString("DistanceUnits", "km").commit();
		Host.register(_app, store);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View banner = activity.findViewById(R.id.llBanner);
		Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void unpaidBannerKeepsDonateButtonWhichOpensDonateScreen() throws Exception {
		SplashActivity activity = home(new BillingServiceStandIn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llBanner).getVisibility());
		View donate = activity.findViewById(R.id.bSplashDonate);
		assertEquals(View.VISIBLE, donate.getVisibility());
		donate.performClick();
		// getNextStartedActivity removes the intent it returns, so the check after the banner
		// click sees only that click's intent.
		assertEquals(DonateActivityOld.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.llBanner).performClick();
		assertEquals(DonateActivityOld.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paidBannerShowsLicenceText() throws Exception {
		SplashActivity activity = home(new PaidStore());
		// Owning donate_10k gives licence 2, whose text comes from the same index of
		// LICENSE_STRING_ARRAY.
		assertEquals(2, _app.getLicense());
		assertEquals(View.GONE, activity.findViewById(R.id.bSplashDonate).getVisibility());
		assertEquals(App.LICENSE_STRING_ARRAY[2], ((TextView) activity.findViewById(R.id.tvDonateText)).getText().toString());
	}

	private DonateActivityOld donateScreen(BillingServiceStandIn store) throws InterruptedException {
		Host.register(_app, store);
		DonateActivityOld activity = Robolectric.buildActivity(DonateActivityOld.class).setup().get();
		// In each tier button, child 0 holds the tier name and child 1 the price; a price
		// beginning with "$" means the store's prices have arrived.
		TextView price = (TextView) ((FrameLayout) activity.findViewById(R.id.b5k)).getChildAt(1);
		Host.idleUntil(() -> price.getText().toString().startsWith("$"));
		return activity;
	}

	@Test
	public void donateScreenShowsPricesAndBuyingUnpaidFails() throws Exception {
		DonateActivityOld activity = donateScreen(new BillingServiceStandIn());
		FrameLayout marathon = (FrameLayout) activity.findViewById(R.id.bMarathon);
		assertEquals("Marathon", ((TextView) marathon.getChildAt(0)).getText().toString());
		assertEquals("$9.99", ((TextView) marathon.getChildAt(1)).getText().toString());
		marathon.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With the plain store a purchase does not go through, and the screen answers with the
		// "Oops!" dialog.
		assertEquals("Oops!", shadowOf(dialog).getTitle().toString());

		activity.findViewById(R.id.bDonateReference1).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.bDonateReference2).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://www.coach-blog.example/"));
		activity.findViewById(R.id.llDonateGift).performClick();
		Intent gift = shadowOf(activity).getNextStartedActivity();
		// The intent from the gift row is used to build the UpgradeInfoActivity it targets, so the
		// test checks the screen that row leads to.
		UpgradeInfoActivity info = Robolectric.buildActivity(UpgradeInfoActivity.class, gift).setup().get();
		assertEquals(View.GONE, info.findViewById(R.id.bAnalysisDonate).getVisibility());
	}

	@Test
	public void ownedTierIsDisabledWithThanks() throws Exception {
		DonateActivityOld activity = donateScreen(new PaidStore());
		FrameLayout owned = (FrameLayout) activity.findViewById(R.id.b10k);
		// The owned tier becomes unclickable only after the store's answer arrives, which is why
		// this waits; unowned tiers such as 5k stay clickable.
		Host.idleUntil(() -> !owned.isClickable());
		assertEquals("Thank you!", ((TextView) owned.getChildAt(1)).getText().toString());
		assertTrue(activity.findViewById(R.id.b5k).isClickable());
	}

	@Test
	public void webDonatePageLinksAskTheStore() throws Exception {
		Host.register(_app, new BillingServiceStandIn());
		DonateActivityB activity = Robolectric.buildActivity(DonateActivityB.class).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) activity.findViewById(R.id.rec_web_view);
		Host.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// Each tier is passed to the page as id=name,price,flag with commas and "$"
		// percent-encoded; with the plain store the marathon's flag is false.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("donate_marathon=Marathon%2C%249.99%2Cfalse"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "donate://donate_5k"));
		assertEquals("Oops!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Opens the analysis and settings gates while the home screen holds the store's connection. */
	private void checkGates(BillingServiceStandIn store, boolean paid) throws Exception {
		home(store);
		RunData run = new RunData(new SplitData("00:10:00", "1500", "150", "40", "1.50", "6:40"), new Date());
		// A run with empty step and GPS lists is enough for RunDetailsActivity to open it by runId
		// 0.
		new AllRunsData(_app, _app).addRun(run, new AllRunsData.StepAndGPSData(new ArrayList<>(), new ArrayList<>()), "");
		RunDetailsActivity details = Robolectric.buildActivity(RunDetailsActivity.class,
			new Intent(_app, RunDetailsActivity.class).putExtra("runId", 0)).setup().get();
		ShadowLooper.idleMainLooper();
		// Paid and unpaid each show their own button and lack the other's, so both assertions
		// together tell the two states apart.
		assertEquals(paid, details.findViewById(R.id.bAnalysisUpdate) != null);
		assertEquals(!paid, details.findViewById(R.id.bAnalysisDonate) != null);

		_app.getSharedPreferences().edit().putString("MetronomeMode", "Intervals").commit(); // shows the repeat spinner
		RecordSettingsActivity settings = Robolectric.buildActivity(RecordSettingsActivity.class).setup().get();
		Spinner repeat = (Spinner) settings.findViewById(R.id.spMetronomeIntervalsRepeat);
		repeat.setSelection(3);
		ShadowLooper.idleMainLooper();
		// For an unpaid licence, choosing position 3 is undone back to 1 and the "Members Only"
		// dialog appears; when paid the choice stays and no such dialog is expected.
		assertEquals(paid ? 3 : 1, repeat.getSelectedItemPosition());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The null check covers the paid case, where there may be no dialog at all.
		assertEquals(!paid, dialog != null && "Members Only".equals(shadowOf(dialog).getTitle().toString()));
	}

	@Test
	public void gatesStayClosedWhenUnpaid() throws Exception {
		checkGates(new BillingServiceStandIn(), false);
	}

	@Test
	public void gatesOpenWhenPaid() throws Exception {
		checkGates(new PaidStore(), true);
	}

	@Test
	public void homeScreenMovesHistoryFromOldLocationOnce() throws Exception {
		// Robolectric's external storage directory plays the old history location.
		File old = Environment.getExternalStorageDirectory();
		File oldDetails = new File(old, "com.alroza.runsafe.history");
		oldDetails.mkdirs();
		write(new File(old, "com.alroza.runsafe.history.txt"), "runs");
		write(new File(oldDetails, "1.notes"), "notes");
		File moved = new File(_app.getRunziPath(), "com.alroza.runsafe.history.txt");

		home(new BillingServiceStandIn());
		// The move finishes after the activity is set up, so the test waits for the last file to
		// arrive before reading both.
		Host.idleUntil(() -> new File(_app.getRunziDetailsPath(), "1.notes").exists());
		assertEquals("runs", new String(Files.readAllBytes(moved.toPath())));
		assertEquals("notes", new String(Files.readAllBytes(new File(_app.getRunziDetailsPath(), "1.notes").toPath())));

		write(new File(old, "com.alroza.runsafe.history.txt"), "changed");
		Robolectric.buildActivity(SplashActivity.class).setup();
		Thread.sleep(200);
		// After the old file is rewritten and a second home screen starts, the moved copy still
		// reads "runs", so the move is not repeated.
		assertEquals("runs", new String(Files.readAllBytes(moved.toPath())));
	}

	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void formatsPaceNumbersAndElapsedTime() {
		// 1800 s over 3.0 units is 600 s per unit, shown as "10:00"; a distance of 0 gives "---"
		// instead of a division result.
		assertEquals("10:00", App.getPaceString(1800, 3.0));
		assertEquals("---", App.getPaceString(600, 0));
		assertEquals("NaN", App.getHumanString(0.0 / 0.0));
		// 1000 and above is rounded to a whole number, while smaller values keep three significant
		// digits: 12.34 gives "12.3" and 1.234 gives "1.23".
		assertEquals("1235", App.getHumanString(1234.5));
		assertEquals("12.3", App.getHumanString(12.34));
		assertEquals("1.23", App.getHumanString(1.234));
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s.
		assertEquals("01:02:05", App.getElapsedString(3725000, 1000));
	}

	@Test
	public void billingSettlesWithoutStoreAndReleasesAfterLastUser() throws Exception {
		InAppBilling billing = _app.getBilling();
		// Before any acquire the connection state is unknown (null); no store is registered in
		// this test, so after acquire it settles to false with no prices and licence 0.
		assertNull(billing.isConnected());
		billing.acquire();
		billing.acquire();
		ShadowLooper.idleMainLooper();
		assertFalse(billing.isConnected());
		assertNull(billing.getSkuPrices());
		assertEquals(0, _app.getLicense());
		billing.release();
		// Two acquires count two users, so the first release keeps the state known and only the
		// second brings it back to null.
		assertNotNull(billing.isConnected());
		billing.release();
		assertNull(billing.isConnected());
	}
}
