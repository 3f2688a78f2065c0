package com.alroza.runsafe;

import android.app.Activity;
import android.content.Context;

// SKELETON: to be written for real
public class WorkoutChooserDialog {
	public WorkoutChooserDialog(Context context, Activity activity) { }
}
