package com.alroza.runsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Workout type choice from the home screen; shown as soon as it is constructed. The chosen item
 * is stored as NewWorkoutType: 1 GPS, 2 track, 3 treadmill.
 */
public class WorkoutChooserDialog {
	private static final String[] WORKOUT_TYPES = { "GPS", "Track", "Treadmill" };

	public WorkoutChooserDialog(Context context, Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Choose workout type");
		ad.setItems(WORKOUT_TYPES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putInt("NewWorkoutType", which + 1).commit();
			}
		});
		ad.show();
	}
}
