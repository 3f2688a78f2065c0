/*
 * Exercises the email export and the share menu of RunDetailsActivity on runs built by SavedRun,
 * and also the log mailer. Each test opens a saved run, paid or not, with a given number of steps,
 * and clicks an export control. It then waits through Host.idleUntil for the started chooser or a
 * dialog, and checks the intent extras and the attached GPX text. The send apps registered by
 * SavedRun.installSendApps decide which packages the chooser targets.
 */
package com.alroza.runsafe.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;

import com.alroza.runsafe.Host;
import com.alroza.runsafe.MyAppLogReader;
import com.alroza.runsafe.R;
import com.alroza.runsafe.history.RunDetailsActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmailAndShareTest {
	/**
	 * Waits until an activity start is queued, then removes it so that a later call sees the
	 * following one.
	 */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void paidEmailExportMailsTheWholeRunAsGpx() throws Exception {
		// Email export resolves apps for ACTION_SEND_MULTIPLE, so the apps are registered under
		// that action.
		SavedRun.installSendApps(Intent.ACTION_SEND_MULTIPLE);
		// the provider keeps the files folder it first saw, and each test has its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		RunDetailsActivity activity = SavedRun.open(true, 20);
		SavedRun.click(activity, R.id.bExportEmail);
		Intent chooser = nextStarted(activity);
		assertEquals("Export - Choose email app...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser holds a single target intent, addressed to the mail package, and no extra
		// initial intents.
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.mail", mail.getPackage());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("runzi results "));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Summary lines put "|" between label and value, with the split table after a blank line.
		assertTrue(text, text.startsWith("Duration|0:00:10\npace|4:10\nsteps|20\ncadence|120\nimpact|10\n\nSplits\n-------------\n#|"));

		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// the mail app is granted the private file through the app's provider
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Reads the attachment back through the ContentResolver, as the receiving app would.
		String gpx = new String(activity.getContentResolver().openInputStream(files.get(0)).readAllBytes(), StandardCharsets.UTF_8);
		// Splitting on "<trkpt " gives one piece more than there are points, so 21 pieces means 20
		// points, one per saved step.
		assertEquals(21, gpx.split("<trkpt ").length);
		assertTrue(gpx.contains("<desc>I ran 0.04mi with #runzi ! Duration:0:00:10\npace:4:10\n"));
		// The first point is the run's starting fix at 52N 13E.
		assertTrue(gpx.contains("<trkpt lat=\"52.000000\" lon=\"13.000000\">\r\n<time>2023-11-14T22:13:20.000</time>\r\n"));
		// The last point is step 19: 52 + 19 × 0.0001 = 52.0019, at 19 × 500 ms = 9.5 s after the
		// start. It carries cadence, impact and step extensions.
		assertTrue(gpx.contains("<trkpt lat=\"52.001900\" lon=\"13.001900\">\r\n<time>2023-11-14T22:13:29.500</time>\r\n"
			+ "<extensions>\r\n<runzi:cadence>126</runzi:cadence>\r\n<runzi:impact>10</runzi:impact>\r\n<runzi:steps>1</runzi:steps>\r\n"));
	}

	@Test
	public void unpaidEmailExportMailsTheFirstHalfAfterTheLimitNotice() throws Exception {
		SavedRun.installSendApps(Intent.ACTION_SEND_MULTIPLE);
		RunDetailsActivity activity = SavedRun.open(false, 20);
		SavedRun.click(activity, R.id.bExportEmail);
		// Without the donation a limit notice appears, and its negative button goes on with a
		// shortened export.
		SavedRun.press(SavedRun.waitForDialog("Limited Functionality"), DialogInterface.BUTTON_NEGATIVE);
		nextStarted(activity);
		// The attachment is read from export.gpx in the files folder, where the export writes it.
		String gpx = read(new File(activity.getFilesDir(), "export.gpx"));
		// 11 pieces is 10 points, half of the 20 steps.
		assertEquals(11, gpx.split("<trkpt ").length);
		// The last kept point is step 9, at 9 × 500 ms = 4.5 s after the start.
		assertTrue(gpx.contains("<time>2023-11-14T22:13:24.500</time>"));
	}

	@Test
	public void fewerThanFivePointsIsNotEnoughData() throws Exception {
		// Four steps end at an error dialog with no activity started, where twenty steps are
		// exported.
		RunDetailsActivity activity = SavedRun.open(true, 4);
		SavedRun.click(activity, R.id.bExportEmail);
		assertTrue(SavedRun.message(SavedRun.waitForDialog("Error")).startsWith("Not enough data."));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOffersHeaderAndSummaryToAllButFacebook() throws Exception {
		SavedRun.installSendApps(Intent.ACTION_SEND);
		RunDetailsActivity activity = SavedRun.open(true, 20);
		// Sharing goes through the options menu, and the apps are registered under ACTION_SEND for
		// it.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = nextStarted(activity);
		assertEquals("Share with...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent chat = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.chat", chat.getPackage());
		// The shared text joins the summary items with ";" and ends with a full stop.
		assertEquals("I ran 0.04mi with #runzi ! Duration:0:00:10;pace:4:10;steps:20;cadence:120;impact:10.",
			chat.getStringExtra(Intent.EXTRA_TEXT));
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Of the three send apps, chat is the main target and mail is the only other one, so
		// Facebook is left out.
		assertEquals(1, others.length);
		Intent mail = (Intent) others[0];
		assertEquals("com.example.mail", mail.getPackage());
		// The mail intent's subject is only the opening of the shared text.
		assertEquals("I ran 0.04mi with #runzi ! ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void logReaderMailsTheLogFile() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// getLog writes the log file and starts a send through a chooser, whose inner intent is
		// checked below.
		MyAppLogReader.getLog(activity);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Debug logfile", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("debug@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		File log = new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		// The log file lies in the external cache folder, and its name starts with the app's
		// prefix.
		assertEquals(activity.getExternalCacheDir(), log.getParentFile());
		assertTrue(log.getName().startsWith("runzi_") && log.exists());
	}
}
