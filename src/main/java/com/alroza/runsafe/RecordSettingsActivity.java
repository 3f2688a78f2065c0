/*
 * Edits run-recording settings held in the default SharedPreferences. onCreate restores every
 * spinner and check box from stored values or resource defaults, then makes this activity the
 * listener for all of them. Each spinner position indexes a parallel string-array resource, so the
 * stored values are array strings, and getSpinnerPosition maps them back to positions. Every
 * selection change, every check change and onPause calls savePreferences, which rewrites the whole
 * set in one commit. Picking a metronome mode switches which option block is shown. A repeat count
 * above the second entry is refused unless the app reports a nonzero license.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public class RecordSettingsActivity extends Activity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Each spinner's selected position is an index into a matching string-array resource (paired
	 * up in savePreferences), so the shown entries and that value array must keep the same count
	 * and order.
	 */
	private Spinner			_spAutoPause;
	private Spinner			_spAutoSplit;
	private Spinner 		_spMetronomeMode;
	private Spinner 		_spMetronomeContinuousBPM;
	private Spinner 		_spMetronomeInterval1BPM;
	private Spinner 		_spMetronomeInterval1Time;
	private Spinner 		_spMetronomeInterval2BPM;
	private Spinner 		_spMetronomeInterval2Time;
	private Spinner 		_spMetronomeIntervalsRepeat;
	private Spinner 		_spStepSensitivity;
	private LinearLayout	_llMetronomeContinuous;
	private LinearLayout	_llMetronomeIntervals;
	/**
	 * Each check box mirrors the boolean preference named like the field without its _cb prefix,
	 * with defaults taken from bool resources.
	 */
	private CheckBox 		_cbSpeakTotalDuration;
	private CheckBox 		_cbSpeakTotalDistance;
	private CheckBox 		_cbSpeakTotalPace;
	private CheckBox 		_cbSpeakTotalSteps;
	private CheckBox 		_cbSpeakTotalCadence;
	private CheckBox 		_cbSpeakTotalImpact;
	private CheckBox 		_cbSpeakSplitDuration;
	private CheckBox 		_cbSpeakSplitDistance;
	private CheckBox 		_cbSpeakSplitPace;
	private CheckBox 		_cbSpeakSplitSteps;
	private CheckBox 		_cbSpeakSplitCadence;
	private CheckBox 		_cbSpeakSplitImpact;
	private CheckBox		_cbAllowScreenTimeout;
	private Button			_bVolumeSettings;
	/**
	 * True when App.getLicense() is nonzero; when false, onItemSelected rejects repeat-count
	 * positions above 1.
	 */
	private boolean			_isTight;
	private SharedPreferences	_prefs;
	private Resources			_resources;
	private App					_application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_resources = getResources();
		_application = (App)getApplication();
		_isTight = _application.getLicense() != 0;
		
		setContentView(R.layout.record_preferences);
		
		_spAutoPause = (Spinner)findViewById(R.id.spAutoPause);
		// Shows whichever position of CadenceLimitValues holds the stored auto-pause value, or
		// position 0 if none matches.
		_spAutoPause.setSelection(getSpinnerPosition("AutoPauseLimit", R.string.AutoPauseLimitDefault, R.array.CadenceLimitValues));
		
		_spAutoSplit = (Spinner)findViewById(R.id.spAutoSplit);
		
		//in case imperial is set up (just replace km with mi for integrity)
		if (_application.getDistanceUnits().equals("mi")) {
			// The replacement adapter copies every label in the same order and count, so positions
			// still line up with AutoSplitTimeValues; only the shown text changes, e.g. a label
			// containing km is shown with mi.
			SpinnerAdapter sa = _spAutoSplit.getAdapter();
			// The new adapter uses the platform's spinner item and drop-down layouts, so these set
			// the look of this spinner from now on.
			ArrayAdapter<String> nsa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			
			for (int i = 0; i < sa.getCount(); i++) {
				String s = ((String)sa.getItem(i)).replace("km", "mi");
				nsa.add(s);
			}
			
			nsa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			_spAutoSplit.setAdapter(nsa);
		}
		
		// The saved selection is restored only after the adapter swap, because setAdapter moves
		// the selection back to the first item.
		_spAutoSplit.setSelection(getSpinnerPosition("AutoSplitTimeValue", R.string.AutoSplitTimeValueDefault, R.array.AutoSplitTimeValues));
		
		_spMetronomeMode = (Spinner)findViewById(R.id.spMetronomeMode);
		_spMetronomeMode.setSelection(getSpinnerPosition("MetronomeMode", R.string.MetronomeModeValueDefault, R.array.MetronomeModeValues));

		_spMetronomeContinuousBPM = (Spinner)findViewById(R.id.spMetronomeContinuousBPM);
		// The continuous-mode BPM is stored under the plain Metronome key.
		_spMetronomeContinuousBPM.setSelection(getSpinnerPosition("Metronome", R.string.MetronomeValueDefault, R.array.MetronomeBPMValues));
		
		_spMetronomeInterval1BPM = (Spinner)findViewById(R.id.spMetronomeInterval1BPM);
		// Interval 1 reuses MetronomeValueDefault, the continuous-mode default, while interval 2
		// below has its own default resource; both share MetronomeBPMValues.
		_spMetronomeInterval1BPM.setSelection(getSpinnerPosition("MetronomeInterval1BPM", R.string.MetronomeValueDefault, R.array.MetronomeBPMValues));
	
		_spMetronomeInterval1Time = (Spinner)findViewById(R.id.spMetronomeInterval1Time);
		_spMetronomeInterval1Time.setSelection(getSpinnerPosition("MetronomeInterval1Time", R.string.MetronomeInterval1TimeValueDefault, R.array.MetronomeIntervalTimeValues));

		_spMetronomeInterval2BPM = (Spinner)findViewById(R.id.spMetronomeInterval2BPM);
		_spMetronomeInterval2BPM.setSelection(getSpinnerPosition("MetronomeInterval2BPM", R.string.MetronomeInterval2BPMValueDefault, R.array.MetronomeBPMValues));

		_spMetronomeInterval2Time = (Spinner)findViewById(R.id.spMetronomeInterval2Time);
		_spMetronomeInterval2Time.setSelection(getSpinnerPosition("MetronomeInterval2Time", R.string.MetronomeInterval2TimeValueDefault, R.array.MetronomeIntervalTimeValues));

		_spMetronomeIntervalsRepeat = (Spinner)findViewById(R.id.spMetronomeIntervalsRepeat);
		_spMetronomeIntervalsRepeat.setSelection(getSpinnerPosition("MetronomeIntervalsRepeat", R.string.MetronomeIntervalsRepeatValueDefault, R.array.MetronomeIntervalsRepeatValues));
	
		_spStepSensitivity = (Spinner)findViewById(R.id.spStepSensitivity);
		_spStepSensitivity.setSelection(getSpinnerPosition("StepSensitivity", R.string.StepSensitivityValueDefault, R.array.StepSensitivityValues));

		_cbSpeakTotalDuration = (CheckBox)findViewById(R.id.cbSpeakTotalDuration);
		// Check boxes read their state straight from a boolean key; there is no array lookup as
		// with the spinners.
		_cbSpeakTotalDuration.setChecked(_prefs.getBoolean("SpeakTotalDuration", _resources.getBoolean(R.bool.SpeakTotalDurationDefault)));
		
		_cbSpeakTotalDistance = (CheckBox)findViewById(R.id.cbSpeakTotalDistance);
		_cbSpeakTotalDistance.setChecked(_prefs.getBoolean("SpeakTotalDistance", _resources.getBoolean(R.bool.SpeakTotalDistanceDefault)));
		
		_cbSpeakTotalPace = (CheckBox)findViewById(R.id.cbSpeakTotalPace);
		_cbSpeakTotalPace.setChecked(_prefs.getBoolean("SpeakTotalPace", _resources.getBoolean(R.bool.SpeakTotalPaceDefault)));
		
		_cbSpeakTotalSteps = (CheckBox)findViewById(R.id.cbSpeakTotalSteps);
		_cbSpeakTotalSteps.setChecked(_prefs.getBoolean("SpeakTotalSteps", _resources.getBoolean(R.bool.SpeakTotalStepsDefault)));
		
		_cbSpeakTotalImpact = (CheckBox)findViewById(R.id.cbSpeakTotalImpact);
		_cbSpeakTotalImpact.setChecked(_prefs.getBoolean("SpeakTotalImpact", _resources.getBoolean(R.bool.SpeakTotalImpactDefault)));
		
		_cbSpeakTotalCadence = (CheckBox)findViewById(R.id.cbSpeakTotalCadence);
		_cbSpeakTotalCadence.setChecked(_prefs.getBoolean("SpeakTotalCadence", _resources.getBoolean(R.bool.SpeakTotalCadenceDefault)));
		
		_cbSpeakSplitDuration = (CheckBox)findViewById(R.id.cbSpeakSplitDuration);
		_cbSpeakSplitDuration.setChecked(_prefs.getBoolean("SpeakSplitDuration", _resources.getBoolean(R.bool.SpeakSplitDurationDefault)));
		
		_cbSpeakSplitDistance = (CheckBox)findViewById(R.id.cbSpeakSplitDistance);
		_cbSpeakSplitDistance.setChecked(_prefs.getBoolean("SpeakSplitDistance", _resources.getBoolean(R.bool.SpeakSplitDistanceDefault)));
		
		_cbSpeakSplitPace = (CheckBox)findViewById(R.id.cbSpeakSplitPace);
		_cbSpeakSplitPace.setChecked(_prefs.getBoolean("SpeakSplitPace", _resources.getBoolean(R.bool.SpeakSplitPaceDefault)));
		
		_cbSpeakSplitSteps = (CheckBox)findViewById(R.id.cbSpeakSplitSteps);
		_cbSpeakSplitSteps.setChecked(_prefs.getBoolean("SpeakSplitSteps", _resources.getBoolean(R.bool.SpeakSplitStepsDefault)));
		
		_cbSpeakSplitImpact = (CheckBox)findViewById(R.id.cbSpeakSplitImpact);
		_cbSpeakSplitImpact.setChecked(_prefs.getBoolean("SpeakSplitImpact", _resources.getBoolean(R.bool.SpeakSplitImpactDefault)));
		
		_cbSpeakSplitCadence = (CheckBox)findViewById(R.id.cbSpeakSplitCadence);
		_cbSpeakSplitCadence.setChecked(_prefs.getBoolean("SpeakSplitCadence", _resources.getBoolean(R.bool.SpeakSplitCadenceDefault)));
		
		_bVolumeSettings = (Button)findViewById(R.id.bVolumeSettings);
		
		_cbAllowScreenTimeout = (CheckBox)findViewById(R.id.cbAllowScreenTimeout);
		_cbAllowScreenTimeout.setChecked(_prefs.getBoolean("AllowScreenTimeout", _resources.getBoolean(R.bool.AllowScreenTimeoutDefault)));

		_llMetronomeContinuous = (LinearLayout)findViewById(R.id.llMetronomeContinuous);
		_llMetronomeIntervals = (LinearLayout)findViewById(R.id.llMetronomeIntervals);
		
		// This must run after the mode spinner is restored and both layouts are looked up, since
		// it reads all three.
		setMetronomeVisibility();

		// Listeners are attached only after every control is restored. A CheckBox calls its
		// listener from setChecked, so registering earlier would make savePreferences write
		// not-yet-restored controls over their stored values.
		_spAutoPause.setOnItemSelectedListener(this);
		_spAutoSplit.setOnItemSelectedListener(this);
		_spMetronomeMode.setOnItemSelectedListener(this);
		_spMetronomeContinuousBPM.setOnItemSelectedListener(this);
		_spMetronomeInterval1BPM.setOnItemSelectedListener(this);
		_spMetronomeInterval1Time.setOnItemSelectedListener(this);
		_spMetronomeInterval2BPM.setOnItemSelectedListener(this);
		_spMetronomeInterval2Time.setOnItemSelectedListener(this);
		_spMetronomeIntervalsRepeat.setOnItemSelectedListener(this);
		_spStepSensitivity.setOnItemSelectedListener(this);
		
		_cbSpeakTotalDuration.setOnCheckedChangeListener(this);
		_cbSpeakTotalDistance.setOnCheckedChangeListener(this);
		_cbSpeakTotalPace.setOnCheckedChangeListener(this);
		_cbSpeakTotalSteps.setOnCheckedChangeListener(this);
		_cbSpeakTotalImpact.setOnCheckedChangeListener(this);
		_cbSpeakTotalCadence.setOnCheckedChangeListener(this);
		_cbSpeakSplitDuration.setOnCheckedChangeListener(this);
		_cbSpeakSplitDistance.setOnCheckedChangeListener(this);
		_cbSpeakSplitPace.setOnCheckedChangeListener(this);
		_cbSpeakSplitSteps.setOnCheckedChangeListener(this);
		_cbSpeakSplitImpact.setOnCheckedChangeListener(this);
		_cbSpeakSplitCadence.setOnCheckedChangeListener(this);
		_cbAllowScreenTimeout.setOnCheckedChangeListener(this);

		_bVolumeSettings.setOnClickListener(this);
	}
	
	private void setMetronomeVisibility() {
		// Maps the selected position back to its value string, not the shown label, before
		// comparing.
		String mode = _resources.getStringArray(R.array.MetronomeModeValues)[_spMetronomeMode.getSelectedItemPosition()];
		
		if (mode.equals("Intervals")) {
			_llMetronomeContinuous.setVisibility(View.GONE);
			_llMetronomeIntervals.setVisibility(View.VISIBLE);
		} else if (mode.equals("Continuous")) {
			_llMetronomeContinuous.setVisibility(View.VISIBLE);
			_llMetronomeIntervals.setVisibility(View.GONE);
		} else {
			_llMetronomeContinuous.setVisibility(View.GONE);			
			_llMetronomeIntervals.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Returns the index of the stored value in the array, or 0 when the array lacks it. With
	 * values {"A","B","C"}, a stored "B" gives 1 and a stored "Z" gives 0. The default resource
	 * string is used only when the key is absent.
	 */
	private int getSpinnerPosition(String key, int defaultResource, int arrayResource) {
		String value = _prefs.getString(key, _resources.getString(defaultResource));
		String[] stringArray = _resources.getStringArray(arrayResource);
		int position = 0;
		
		for (int i = 0; i < stringArray.length; i++) {
			if (stringArray[i].equals(value)) {
				position = i;
				break;
			}
		}
		
		return position;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Paired with trackActivityStop in onStop, so App is told each time this screen starts and
		// stops.
		_application.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_application.trackActivityStop(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Writes the current state once more whenever the screen leaves the foreground, on top of
		// the per-change saves.
		savePreferences();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void savePreferences() {
		// Every setting goes into one editor, so all keys are written together. Each spinner key
		// stores the value-array string at its selected position, with the same key and array
		// pairs that onCreate restores from.
		SharedPreferences.Editor e = _prefs.edit();
		e.putString("AutoPauseLimit", _resources.getStringArray(R.array.CadenceLimitValues)[_spAutoPause.getSelectedItemPosition()]);
		e.putString("AutoSplitTimeValue", _resources.getStringArray(R.array.AutoSplitTimeValues)[_spAutoSplit.getSelectedItemPosition()]);
		e.putString("MetronomeMode", _resources.getStringArray(R.array.MetronomeModeValues)[_spMetronomeMode.getSelectedItemPosition()]);
		e.putString("Metronome", _resources.getStringArray(R.array.MetronomeBPMValues)[_spMetronomeContinuousBPM.getSelectedItemPosition()]);
		e.putString("MetronomeInterval1BPM", _resources.getStringArray(R.array.MetronomeBPMValues)[_spMetronomeInterval1BPM.getSelectedItemPosition()]);
		e.putString("MetronomeInterval1Time", _resources.getStringArray(R.array.MetronomeIntervalTimeValues)[_spMetronomeInterval1Time.getSelectedItemPosition()]);
		e.putString("MetronomeInterval2BPM", _resources.getStringArray(R.array.MetronomeBPMValues)[_spMetronomeInterval2BPM.getSelectedItemPosition()]);
		e.putString("MetronomeInterval2Time", _resources.getStringArray(R.array.MetronomeIntervalTimeValues)[_spMetronomeInterval2Time.getSelectedItemPosition()]);
		e.putString("MetronomeIntervalsRepeat", _resources.getStringArray(R.array.MetronomeIntervalsRepeatValues)[_spMetronomeIntervalsRepeat.getSelectedItemPosition()]);
		e.putString("StepSensitivity", _resources.getStringArray(R.array.StepSensitivityValues)[_spStepSensitivity.getSelectedItemPosition()]);
		
		e.putBoolean("SpeakTotalDuration", _cbSpeakTotalDuration.isChecked());
		e.putBoolean("SpeakTotalDistance", _cbSpeakTotalDistance.isChecked());
		e.putBoolean("SpeakTotalPace", _cbSpeakTotalPace.isChecked());
		e.putBoolean("SpeakTotalImpact", _cbSpeakTotalImpact.isChecked());
		e.putBoolean("SpeakTotalCadence", _cbSpeakTotalCadence.isChecked());
		e.putBoolean("SpeakTotalSteps", _cbSpeakTotalSteps.isChecked());
		e.putBoolean("SpeakSplitDuration", _cbSpeakSplitDuration.isChecked());
		e.putBoolean("SpeakSplitDistance", _cbSpeakSplitDistance.isChecked());
		e.putBoolean("SpeakSplitPace", _cbSpeakSplitPace.isChecked());
		e.putBoolean("SpeakSplitImpact", _cbSpeakSplitImpact.isChecked());
		e.putBoolean("SpeakSplitCadence", _cbSpeakSplitCadence.isChecked());
		e.putBoolean("SpeakSplitSteps", _cbSpeakSplitSteps.isChecked());
		e.putBoolean("AllowScreenTimeout", _cbAllowScreenTimeout.isChecked());
		
		// commit writes synchronously on the UI thread, so each change and each pause waits for
		// the write.
		e.commit();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any check box change rewrites the full set rather than just the key that changed.
		savePreferences();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// A mode change only toggles the layouts here; the save at the end still runs.
		if (parent == _spMetronomeMode) {
			setMetronomeVisibility();
		} else if (parent == _spMetronomeIntervalsRepeat && pos > 1 && !_isTight) {
			_spMetronomeIntervalsRepeat.setSelection(1);
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			
			dialogBuilder.setTitle("Members Only");
			dialogBuilder.setMessage("This feature is reserved for those who have made a donation to the continued development of runzi.");
			// Learn more opens DonateActivityOld and logs a learn_more event for metronome
			// intervals.
			dialogBuilder.setPositiveButton("Learn more", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(RecordSettingsActivity.this, DonateActivityOld.class);
					startActivity(intent);

					_application.trackEvent("learn_more", "metronome_intervals", "null", 1L);
				}
			});
			// A null listener lets Cancel simply close the dialog with the selection already
			// reset.
			dialogBuilder.setNegativeButton("Cancel", null);
			dialogBuilder.show();
		}
		
		savePreferences();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onClick(View v) {
		// Only the volume button registers this listener, and it just opens VolumeActivity; it has
		// no stored setting.
		if (v == _bVolumeSettings) {
			Intent i = new Intent(getBaseContext(), VolumeActivity.class);
			startActivity(i);
		}
	}
}
