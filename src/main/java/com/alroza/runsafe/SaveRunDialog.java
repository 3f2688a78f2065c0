/*
 * Builds and at once shows a non-cancelable save-or-discard prompt, leaving the actual work to a
 * subclass through onSave and onDiscard. The button handlers are replaced once the dialog is
 * shown, so neither button closes it by itself, and the subclass ends it with dismiss. Save
 * switches the dialog to its saving view and forwards the notes text. The distance text is
 * forwarded only for the hand-entered-distance workout type.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class SaveRunDialog {
	
	private TextView					_tvUnits;
	private EditText					_etDistance;
	private EditText					_etNotes;
	private LinearLayout				_llShowDistance;
	private LinearLayout				_llSaving;
	private LinearLayout				_llMain;
	private SharedPreferences			_prefs;
	private AlertDialog					_alertDialog;
	private boolean						_saveDistance;

	public SaveRunDialog(Context context, Activity activity) {
		View dialogLayout = activity.getLayoutInflater().inflate(R.layout.save_dialog, null);

		_prefs = PreferenceManager.getDefaultSharedPreferences(context);

		_tvUnits = (TextView)dialogLayout.findViewById(R.id.tvSaveDialogUnitDistance);
		_etDistance = (EditText)dialogLayout.findViewById(R.id.etSaveDialogDistance);
		_etNotes = (EditText)dialogLayout.findViewById(R.id.etSaveDialogNotes);
		_llShowDistance = (LinearLayout)dialogLayout.findViewById(R.id.llSaveDialogDistance);
		_llSaving = (LinearLayout)dialogLayout.findViewById(R.id.llSaveDialogSaving);
		_llMain = (LinearLayout)dialogLayout.findViewById(R.id.llSaveDialogMain);
		
		// The saving view stays hidden until Save is pressed.
		_llSaving.setVisibility(View.GONE);

		// workout type 3 asks for the distance to be entered by hand
		_saveDistance = _prefs.getInt("NewWorkoutType", 1) == 3;

		// The unit label falls back to mi when no DistanceUnits preference is stored.
		if (_saveDistance)
			_tvUnits.setText(_prefs.getString("DistanceUnits", "mi"));
		else
			_llShowDistance.setVisibility(View.GONE);

		AlertDialog.Builder ad = new AlertDialog.Builder(context);

		ad.setTitle("Save workout?");
		ad.setView(dialogLayout);
		ad.setCancelable(false);
		// These empty listeners only make the builder create the buttons; onShow later gives them
		// their real handlers.
		ad.setPositiveButton("Save", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		ad.setNegativeButton("Discard", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		_alertDialog = ad.create();

		// getButton only returns the buttons once the dialog is showing, so the handlers are
		// swapped in here.
		_alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button b = _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabling both buttons stops a second save or a discard while onSave
						// runs.
						_alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						_alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
						_alertDialog.setTitle("Saving");
						_llMain.setVisibility(View.GONE);
						_llSaving.setVisibility(View.VISIBLE);
						// distance is null whenever the entry row is hidden; both strings are
						// passed as typed, unparsed.
						onSave(_saveDistance ? _etDistance.getText().toString() : null, _etNotes.getText().toString());
					}
				});
				
				b = _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog stays open after this; closing it is left to the subclass via
						// dismiss.
						onDiscard();
					}
				});
			}
		});

		_alertDialog.show();
	}
	
	protected void dismiss() {
		_alertDialog.dismiss();
	}

	abstract void onSave(String distance, String notes);
	abstract void onDiscard();
}
