package com.alroza.runsafe;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alroza.runsafe.service.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Application object: shared preferences, storage locations, formatting helpers, the billing
 * connection and the licence level derived from the donations the store reports owned.
 */
public class App extends Application {
	private static final String TAG = "App";
	private static final String HISTORY_FOLDER = "com.alroza.runsafe.history";
	private static final String HISTORY_FILE = "com.alroza.runsafe.history.txt";

	// Voice and metronome share this stream; it is muted in silent mode, which is why MainService
	// sets the ringer mode to normal while it runs.
	public static final int RUNSAFE_STREAM = AudioManager.STREAM_NOTIFICATION;
	public static final int MUSIC_STREAM = AudioManager.STREAM_MUSIC;

	// Indexed by getLicense(): 0 is unpaid, then one entry per donation level.
	public static final String[] LICENSE_STRING_ARRAY = {
		"",
		"5k supporter: thank you for your donation!",
		"10k supporter: thank you for your donation!",
		"Half marathon supporter: thank you for your donation!",
		"Marathon supporter: thank you for your donation!"
	};

	private InAppBilling _billing;
	private File _debugFile;
	private Writer _debugWriter;

	@Override
	public void onCreate() {
		super.onCreate();
		_billing = new InAppBilling(this);
	}

	/**
	 * Minutes and seconds per distance unit, e.g. 1800 s over 3.0 units gives "10:00".
	 */
	public static String getPaceString(int seconds, double distance) {
		if (!(distance > 0))
			return "---";
		long pace = Math.round(seconds / distance);
		return String.format(Locale.US, "%d:%02d", pace / 60, pace % 60);
	}

	/**
	 * A short display number: fewer decimals as the value grows. NaN stays "NaN".
	 */
	public static String getHumanString(double value) {
		if (Math.abs(value) >= 100)
			return String.format("%.0f", value);
		if (Math.abs(value) >= 10)
			return String.format("%.1f", value);
		return String.format("%.2f", value);
	}

	/**
	 * "HH:MM:SS" from a tick count and the ticks per second.
	 */
	public static String getElapsedString(long elapsed, long timescale) {
		long seconds = elapsed / timescale;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public InAppBilling getBilling() {
		return _billing;
	}

	/**
	 * 0 when nothing is owned, otherwise the highest donation level the store reports owned.
	 */
	public int getLicense() {
		ArrayList<String> owned = _billing.getPurchasedItems();
		int license = 0;
		for (int i = 0; owned != null && i < InAppBilling.SKUS.length; i++) {
			if (owned.contains(InAppBilling.SKUS[i]))
				license = i + 1;
		}
		return license;
	}

	/**
	 * The user's test group, picked once at random and kept.
	 */
	public String getGroup() {
		SharedPreferences prefs = getSharedPreferences();
		if (!prefs.contains("Group"))
			prefs.edit().putString("Group", new Random().nextBoolean() ? "A" : "B").commit();
		return prefs.getString("Group", "A");
	}

	/**
	 * Starts the app again from the home screen, closing every open screen.
	 */
	public void restart() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * 1 GPS, 2 track, 3 treadmill.
	 */
	public int getWorkoutType() {
		return getSharedPreferences().getInt("NewWorkoutType", 1);
	}

	public String getDistanceUnits() {
		return getSharedPreferences().getString("DistanceUnits", "mi");
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public String getRunziPath() {
		return getFilesDir().getAbsolutePath();
	}

	public String getRunziDetailsPath() {
		File details = new File(getRunziPath(), HISTORY_FOLDER);
		details.mkdirs();
		return details.getAbsolutePath();
	}

	/**
	 * Where older versions kept the history: the external storage root, when a history file is
	 * there; "" otherwise.
	 */
	public String getRunziPathOld() {
		File old = Environment.getExternalStorageDirectory();
		if (old != null && new File(old, HISTORY_FILE).exists())
			return old.getAbsolutePath();
		return "";
	}

	public void fileCopy(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out = new FileOutputStream(destination);
		try {
			out.write(MainService.convertStreamToByteArray(in));
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Starts a debug log in the external cache, where a mail app can read it as an attachment.
	 */
	public synchronized void openDebugFile() {
		closeDebugFile();
		try {
			_debugFile = new File(getExternalCacheDir(), "runzi_debug.txt");
			_debugWriter = new FileWriter(_debugFile);
		} catch (IOException e) {
			Log.e(TAG, "openDebugFile failed", e);
			_debugWriter = null;
		}
	}

	public synchronized void writeDebugFile(String text) {
		if (_debugWriter != null) {
			try {
				_debugWriter.write(text);
			} catch (IOException e) {
				Log.e(TAG, "writeDebugFile failed", e);
			}
		}
	}

	/**
	 * Closes the debug log and returns its Uri, or null when none was open.
	 */
	public synchronized Uri closeDebugFile() {
		if (_debugWriter == null)
			return null;
		try {
			_debugWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "closeDebugFile failed", e);
		}
		_debugWriter = null;
		return Uri.fromFile(_debugFile);
	}

	// Analytics: the analytics service is not part of this build, so events are only logged.
	public void trackEvent(String category, String action, String label, long value) {
		Log.d(TAG, String.format("event %s/%s/%s/%d", category, action, label, value));
	}

	public void trackActivityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void trackActivityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}
}
