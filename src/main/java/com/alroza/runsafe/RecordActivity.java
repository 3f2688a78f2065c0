/*
 * Drives the workout-recording screen. It binds to and starts MainService, then polls it every 200
 * ms on the main thread to refresh stats, heart rate and GPS accuracy. A three-value state (new,
 * recording, paused), changed by the two main buttons, decides whether the service is started or
 * stopped, whether the right button takes a split or ends the run, and when the save dialog opens.
 * Splits are made by hand or automatically from a duration or distance threshold, added as rows by
 * the base class, and optionally spoken by the service. Preferences read in onResume reach the
 * service only through setMainService once the connection has set mBound, and onDestroy autosaves
 * an unfinished workout.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alroza.runsafe.history.RunDetailsActivity;
import com.alroza.runsafe.service.MainService;
import com.alroza.runsafe.service.MainServiceData;
import com.alroza.runsafe.service.SpeechData;

import java.util.Date;
import java.util.Locale;

public abstract class RecordActivity extends DetailsBaseActivity implements View.OnClickListener {
    private static final int NAG_LAUNCH_COUNT = 3;	// number of times opened before showing app launch nag

	/**
	 * Values of _state: it stays NEW until the first Start, the left button then toggles RECORDING
	 * and PAUSED, and doReset returns it to NEW.
	 */
	private static final int STATE_NEW = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_PAUSED = 2;

	private Button bMainLeft,bMainRight;

	private ImageView ivGPSAccuracy;

	private TextView tvHeartRate, tvHeartRateStatus, tvDuration2, tvAutoPauseText, tvGPSAccuracy;

	/**
	 * True only between onServiceConnected and unbinding or disconnection; the polling methods and
	 * setMainService check it before touching mMainService.
	 */
	boolean mBound = false;
    protected String TAG = "MainActivity";
	private int _runnerFrame = 8;
    /**
     * Last clamped accuracy shown; the indicator is redrawn only when a new reading differs from
     * it, and a reading equal to its starting 0 leaves the views hidden.
     */
    private float _lastAccuracy;
    /**
     * Set on the first Start, so _startDate is taken once per workout and resuming after a pause
     * keeps the original start time; doReset clears both.
     */
    private boolean _runModified = false;
    private Date _startDate = null;

	private boolean _isFinished = false;
    private boolean _isUserExit = false; // set when the user ends or discards the workout, so it is not autosaved on destroy
    /**
     * Set by updateUI when the battery fraction falls to 0.02 or below; onDestroy then shows a
     * toast and does its own autosave instead of the general one.
     */
    private boolean _isLowPowerExit = false;

    private App _application;
    private SharedPreferences _prefs;
    private SharedPreferences.Editor _prefsEditor;
    private boolean prefRateNag;
    private int prefLaunchCount;

	private Handler mHandler;
	private Runnable mUpdateDisplay, mUpdateGPSAccuracy;
	private MainService mMainService;
	private int _state;
	/**
	 * While true the polling runnable skips updateUI, so the stats freeze, but heart rate and GPS
	 * accuracy keep refreshing.
	 */
	private boolean isPaused;
	private MainServiceData mData;
	/**
	 * True when the AutoPauseLimit preference parses above 0; it selects clean rather than raw
	 * step data from the service.
	 */
	private boolean mAutoPauseEnabled;
	private boolean _speakSplitCadence, _speakSplitDistance, _speakSplitDuration, _speakSplitImpact, _speakSplitPace, _speakSplitSteps;
	private boolean _speakTotalCadence, _speakTotalDistance, _speakTotalDuration, _speakTotalImpact, _speakTotalPace, _speakTotalSteps;
	/**
	 * Sign picks the auto split mode: positive is a split duration in seconds, negative a split
	 * distance. For example, 300 splits every 300 s, and -1 splits once the split distance reaches
	 * 1.
	 */
	private float mAutoSplitTimeValue;
	/**
	 * Zero means the header row has not been added yet; doReset sets it back to 0.
	 */
	private int mSplitCount;
	private LinearLayout llAllStepsDuration;
	boolean _doOnce = true;

	@Override
	public boolean getShowAnalysis() { return false; }

	/**
	 * Views are looked up before the service is bound, because onServiceConnected calls doReset
	 * and updateUI, which use the buttons and text views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("RecordActivity", "onCreate called - _isUserExit:" + (_isUserExit ? "true" : "false"));
		_application = (App) getApplication(); // Fetch a reference to the application to help perform analytics

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		TAG = "MainActivity";
		bMainLeft = (Button) findViewById(R.id.bMainLeft);
		bMainLeft.setOnClickListener (this);
		bMainRight = (Button) findViewById(R.id.bMainRight);
		bMainRight.setOnClickListener (this);

		((LinearLayout) findViewById(R.id.llHeartRateWrapper)).setVisibility(View.INVISIBLE);
		tvHeartRate = (TextView)findViewById(R.id.tvHeartRate);
		tvHeartRateStatus = (TextView)findViewById(R.id.tvHeartRateStatus);
		tvDuration2 = (TextView)findViewById(R.id.Duration2);
		tvAutoPauseText = (TextView)findViewById(R.id.AutoPauseText);
        llAllStepsDuration = (LinearLayout)findViewById(R.id.RealTime);
		tvGPSAccuracy = (TextView)findViewById(R.id.tvGPSAccuracy);
		ivGPSAccuracy = (ImageView)findViewById(R.id.ivGPSAccuracy);

		tvGPSAccuracy.setVisibility(View.INVISIBLE);
		ivGPSAccuracy.setVisibility(View.INVISIBLE);

		_isFinished = false;
		// Binding gives direct access to the service; the extra startService keeps it running
		// apart from the binding until onDestroy calls stopService.
		bindService(new Intent(this, MainService.class), mConnection, Context.BIND_AUTO_CREATE);
		this.startService(new Intent(this, MainService.class));
		// Empty snapshot until the first poll replaces it with data from the service.
		mData = new MainServiceData ();
        //set prefs
        _prefs = PreferenceManager.getDefaultSharedPreferences(this);
        _prefsEditor = _prefs.edit();
        prefRateNag = _prefs.getBoolean("prefRateNag", true);
        // The counter stops growing once it passes NAG_LAUNCH_COUNT. Launches 1 to 3 store 1 to 3;
        // launch 4 stores 4, so 4 > 3 and the nag shows, and every later launch leaves it at 4.
        prefLaunchCount = _prefs.getInt("prefLaunchCount", 0);
        if (prefLaunchCount <= NAG_LAUNCH_COUNT) {
            prefLaunchCount++;
            _prefsEditor.putInt("prefLaunchCount", prefLaunchCount); // Increment launch counter
            _prefsEditor.commit();
        }
        launchRateNag();

		mHandler = new Handler();
		// Polls the service every 200 ms. It posts itself again each run until onDestroy removes
		// it from the handler.
		mUpdateDisplay = new Runnable() {
            @Override
			public void run() {
				if(!isPaused) updateUI();
                updateHeartRate();
                updateGPSAccuracy();
                mHandler.postDelayed(this, 200);
			}
		};

		mHandler.postDelayed(mUpdateDisplay, 200);

        Activity activity = this;

        // check off the UI thread whether GPS is enabled for a GPS workout
        Thread t = new Thread() {

            // Runs on a background thread. The GPS dialog must be posted back with runOnUiThread,
            // and it appears only when NewWorkoutType is 1, which is also the default when the key
            // is unset.
            public void run() {
                LocationManager manager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );
                if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                    int workoutSource = _prefs.getInt("NewWorkoutType", 1);
                    if (workoutSource == 1) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showGPSDisabledAlertToUser(activity);
                            }
                        });
                    }
                }
            }
        };

        t.start();

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main_menu, menu);
            return true;
    }

    //Handles menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Items this menu does not know go to the base class, whose answer is returned.
            boolean handled = true;
            switch (item.getItemId()) {
            case R.id.lock:
                _application.trackEvent("Menu", "button_press", "lock", 0);
                onLock();
                break;
            case R.id.settings:
                _application.trackEvent("Menu", "button_press", "settings", 0);
                Intent intent = new Intent(this, RecordSettingsActivity.class);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
            }
            return handled;
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Cleared on every return to this screen, so a later system kill still autosaves even
        // after an earlier dialog flow set it.
        _isUserExit = false;
        Log.d("RecordActivity", "onResume called - _isUserExit:" + (_isUserExit ? "true" : "false"));

        // if migrating from old prefs
		if (_prefs.contains("AutoSplitEnabled")) {
            if (!_prefs.getBoolean("AutoSplitEnabled", true)) {
                _prefsEditor.putString("AutoSplitTimeValue", "1e32").commit();
            }
            _prefsEditor.remove("AutoSplitEnabled").commit();
        }
		if (_prefs.contains("AutoPauseEnabled")) {
			if (!_prefs.getBoolean("AutoPauseEnabled", true)) {
				_prefsEditor.putString("AutoPauseLimit","0").commit();
			}
			_prefsEditor.remove("AutoPauseEnabled").commit();
		}

		mAutoSplitTimeValue = Float.parseFloat(_prefs.getString("AutoSplitTimeValue", getResources().getString(R.string.AutoSplitTimeValueDefault)));
		_speakSplitDuration = _prefs.getBoolean("SpeakSplitDuration", getResources().getBoolean(R.bool.SpeakSplitDurationDefault));
		_speakSplitImpact = _prefs.getBoolean("SpeakSplitImpact", getResources().getBoolean(R.bool.SpeakSplitImpactDefault));
		_speakSplitSteps = _prefs.getBoolean("SpeakSplitSteps", getResources().getBoolean(R.bool.SpeakSplitStepsDefault));
		_speakSplitCadence = _prefs.getBoolean("SpeakSplitCadence", getResources().getBoolean(R.bool.SpeakSplitCadenceDefault));
		_speakSplitDistance = _prefs.getBoolean("SpeakSplitDistance", getResources().getBoolean(R.bool.SpeakSplitDistanceDefault));
		_speakSplitPace = _prefs.getBoolean("SpeakSplitPace", getResources().getBoolean(R.bool.SpeakSplitPaceDefault));
		_speakTotalDuration = _prefs.getBoolean("SpeakTotalDuration", getResources().getBoolean(R.bool.SpeakTotalDurationDefault));
		_speakTotalImpact = _prefs.getBoolean("SpeakTotalImpact", getResources().getBoolean(R.bool.SpeakTotalImpactDefault));
		_speakTotalSteps = _prefs.getBoolean("SpeakTotalSteps", getResources().getBoolean(R.bool.SpeakTotalStepsDefault));
		_speakTotalCadence = _prefs.getBoolean("SpeakTotalCadence", getResources().getBoolean(R.bool.SpeakTotalCadenceDefault));
		_speakTotalDistance = _prefs.getBoolean("SpeakTotalDistance", getResources().getBoolean(R.bool.SpeakTotalDistanceDefault));
		_speakTotalPace = _prefs.getBoolean("SpeakTotalPace", getResources().getBoolean(R.bool.SpeakTotalPaceDefault));
		// For example, a limit of "5" enables auto pause and shows "Auto Pause <5", while "0"
		// hides the label and the real-time duration row.
		mAutoPauseEnabled = Float.parseFloat(_prefs.getString("AutoPauseLimit", getResources().getString(R.string.AutoPauseLimitDefault))) > 0;
		int visibility = (mAutoPauseEnabled ? View.VISIBLE : View.GONE);
		tvAutoPauseText.setText(String.format("Auto Pause <%.0f", Float.parseFloat(_prefs.getString("AutoPauseLimit", getResources().getString(R.string.AutoPauseLimitDefault)))));
		tvAutoPauseText.setVisibility(visibility);
		llAllStepsDuration.setVisibility(visibility);

		// Does nothing until the service is bound; on first creation the connection callback calls
		// it again once mBound is set.
		setMainService();
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. The positive button opens the
	 * system location settings, and the negative one only closes the dialog so recording goes on
	 * without GPS.
	 */
	private void showGPSDisabledAlertToUser(Context context){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("GPS is currently disabled. Enable it now through settings.")
				.setCancelable(false)
				.setPositiveButton("Enable GPS",
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int id){
								Intent callGPSSettingIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton("No GPS features",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	private void setMainService(){
		// A Metronome value that does not parse as an int is rewritten to "0" first, so the
		// Integer.parseInt of it in the call below gets a number.
		try {
			Integer.parseInt(_prefs.getString("Metronome", getResources().getString(R.string.MetronomeValueDefault)));
		} catch (Exception e) {
			_prefsEditor.putString("Metronome", "0").commit();
		}
		if ( mBound) {
			mMainService.setPreferences(
					_prefs.getBoolean("AllowScreenTimeout", getResources().getBoolean(R.bool.AllowScreenTimeoutDefault)),
					Float.parseFloat(_prefs.getString("StepSensitivity", getResources().getString(R.string.StepSensitivityValueDefault))),
					Float.parseFloat(_prefs.getString("AutoPauseLimit", getResources().getString(R.string.AutoPauseLimitDefault))),
					_prefs.getString("DistanceUnits", "mi"),
					_prefs.getString("MetronomeMode", getResources().getString(R.string.MetronomeModeValueDefault)),
					Integer.parseInt(_prefs.getString("Metronome", getResources().getString(R.string.MetronomeValueDefault))),
					Integer.parseInt(_prefs.getString("MetronomeInterval1BPM", getResources().getString(R.string.MetronomeValueDefault))),
					Integer.parseInt(_prefs.getString("MetronomeInterval1Time", getResources().getString(R.string.MetronomeInterval1TimeValueDefault))),
					Integer.parseInt(_prefs.getString("MetronomeInterval2BPM", getResources().getString(R.string.MetronomeInterval2BPMValueDefault))),
					Integer.parseInt(_prefs.getString("MetronomeInterval2Time", getResources().getString(R.string.MetronomeInterval2TimeValueDefault))),
					Integer.parseInt(_prefs.getString("MetronomeIntervalsRepeat", getResources().getString(R.string.MetronomeIntervalsRepeatValueDefault))));
			// Registers this activity with the service through setMapSegmentListener.
			mMainService.setMapSegmentListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
        Log.d("RecordActivity","onDestroy called - _isUserExit:" + (_isUserExit ? "true" : "false"));
		// Autosave after a system kill: a workout has started, the user did not end or discard it,
		// and it is not a low-battery exit. updateUI(true, false) first closes the partial split,
		// so the saved data includes it.
		if(_state != STATE_NEW && !_isUserExit && !_isLowPowerExit) {
			updateUI(true, false);
			saveRunData(null, _startDate, mMainService.getStepList(), mMainService.getGPSList(), "While recording your workout, runzi was stopped by the Android operating system to free resources. This workout was autosaved at the time runzi was killed.  To prevent this in the future keep runzi in the foreground and reduce the number of apps running in parallel.");
		}
		if (_isLowPowerExit) {
			// In the new state nothing was recorded, so only the toast is shown; otherwise the
			// workout is closed out and saved with a battery note.
			if (_state == STATE_NEW) {
				Toast.makeText(this, "Battery level too low to start new workout.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Battery level too low to continue.\nSaving and exiting.", Toast.LENGTH_LONG).show();
				updateUI(true, false);
				saveRunData(null, _startDate, mMainService.getStepList(), mMainService.getGPSList(), "While recording your workout, the battery charge dropped to 2% or lower. This workout was autosaved.");
			}
		}
		// Polling is stopped before the service stops, or the runnable would keep calling into an
		// unbound service.
		mHandler.removeCallbacks(mUpdateDisplay);

		// The service started with startService ends only when stopService is called and the
		// binding is released below.
		this.stopService(new Intent(this, MainService.class));

		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
        _isFinished = true;
		finish();
	}

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		// Left button: Start or Resume moves to recording, and Stop moves to paused. Right button:
		// Split while recording, End while paused.
		if (v == bMainLeft){    // Start/Stop
			if (_state == STATE_NEW || _state == STATE_PAUSED) {
				_state = STATE_RECORDING;
                if (!_runModified) {
                    _startDate = new Date();
                    _runModified = true;
                }
                isPaused = false;
				bMainLeft.setText("Stop");
				bMainRight.setText("Split");
				bMainRight.setBackgroundResource (R.drawable.btn_blue);
                bMainRight.setVisibility (View.VISIBLE);
				// Starts or resumes tracking; Stop below pauses it through mMainService.stop()
				// without a reset.
				mMainService.start();
				_application.trackEvent("Home", "button_press", "start", 0);
			} else if (_state == STATE_RECORDING) {
				_state = STATE_PAUSED;
				isPaused = true;
				mMainService.stop();
				bMainLeft.setText("Resume");
				bMainRight.setText("End");
				bMainRight.setBackgroundResource(R.drawable.btn_orange);
				_application.trackEvent("Home", "button_press", "stop", 0);
			}
		} else if (v == bMainRight) {
			if (_state == STATE_RECORDING) { // if running
                // For workout type 2, a track distance mark is added to the service before the
                // split is taken.
                if (_prefs.getInt("NewWorkoutType", 1) == 2) { //workoutSource == typeDistance
                    mMainService.addTrackDistance();
                }
                // Forces a split and speaks it, whatever the auto split threshold is.
                updateUI(true, true);
                _application.trackEvent("Home", "button_press", "split", 0);
			} else if (_state == STATE_PAUSED) { // if paused
                updateUI(true, false); // add divider for partial split before dialog pops over it
                saveRunDataDialog(); // ask for distance etc.
            }
        }
	}

	/**
	 * Run on every service connection. It resets the service and returns the screen to the new
	 * state, with the right button hidden until Start. resetSplits clears the rows, and
	 * mSplitCount 0 makes the next split add the header again.
	 */
	private void doReset() {
        mMainService.reset();
        _runModified = false;
        _startDate = null;

		isPaused = true;
		mSplitCount = 0;
		_state = STATE_NEW;
		bMainLeft.setText("Start");
        bMainRight.setVisibility(View.GONE);
		super.resetSplits();
        _runnerFrame = 8;
		updateUI();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while locked and acted on only in the new state; while recording or
		// paused it does nothing, so a workout can only end through the End button.
		if (isLocked()) {
			return;
		}
		if (_state == STATE_NEW) {
			_application.trackEvent("Home", "button_press", "back", 0);
            if (_runModified) {
                saveRunDataDialog();
            } else {
                super.onBackPressed();
            }
		}

	}

	private void launchRateNag () {
		// Shown while the flag is still true and the counter has passed NAG_LAUNCH_COUNT. The flag
		// is cleared only after the store screen opens, so "Not Now" or a failed launch means it
		// shows again on the next launch.
		if (prefRateNag && prefLaunchCount > NAG_LAUNCH_COUNT) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Do you like runzi?");
			alert.setMessage("Please take a moment to rate this app and leave some feedback on how it can be improved.");

			alert.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
					try {
						Toast.makeText(getApplicationContext(),"Thank you! Launching Market...", Toast.LENGTH_LONG).show();
						startActivity(goToMarket);
						_prefsEditor.putBoolean("prefRateNag", false);
						_prefsEditor.commit();
						_application.trackEvent("RateNag", "button_press", "rate_app", 0);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
					}
				}
			});
			alert.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					_application.trackEvent("RateNag", "button_press", "not_now", 0);
				}
			});

			alert.show();
		}

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works because the service hands back its LocalBinder. doReset and then
			// setMainService run here, so the preferences read in onResume reach the service even
			// when onResume ran before the connection.
			MainService.LocalBinder binder = (MainService.LocalBinder) service;
			mMainService = binder.getService();
			mBound = true;
			doReset();
			setMainService();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mMainService = null;
			mBound = false;
		}
	};

	/**
	 * Plain poll: refreshes the stats without forcing a split or speech.
	 */
	private void updateUI () {
		updateUI(false, false);
	}

    private void updateHeartRate() {
        if (mBound) {
            tvHeartRate.setText(mMainService.getHeartRate());
            tvHeartRateStatus.setText(mMainService.getHeartRateStatus());
        }
    }

	private void updateGPSAccuracy() {
        if (mBound) {
            float accuracy = mMainService.getGPSAccuracy();
            // Clamped so the label never goes past two digits. For example, 150 shows "99m" in
            // red, 7.4 shows "7m" in yellow, and 3 shows "3m" in green; above 10 is red, above 4
            // up to 10 is yellow, and 4 or less is green.
            if (accuracy > 99) { accuracy = 99; }
            if (accuracy != _lastAccuracy) {

                if (accuracy > 10) // poor
                    ivGPSAccuracy.setImageDrawable(getResources().getDrawable(R.drawable.gps_red));
                else if (accuracy > 4) // fair
                    ivGPSAccuracy.setImageDrawable(getResources().getDrawable(R.drawable.gps_yellow));
                else // good
                    ivGPSAccuracy.setImageDrawable(getResources().getDrawable(R.drawable.gps_green));

                tvGPSAccuracy.setText(String.format(Locale.US, "%.0fm", accuracy));
                tvGPSAccuracy.setVisibility(View.VISIBLE);
                ivGPSAccuracy.setVisibility(View.VISIBLE);
                _lastAccuracy = accuracy;
            }
        }
	}

	/**
	 * Gets a snapshot from the service, passes it to the base class stats, decides on an auto
	 * split, adds and maybe speaks the split, and then checks the battery. Nothing happens until
	 * mBound is true.
	 */
	private void updateUI (boolean doSplit, boolean doSpeak) {
		// The service is asked for clean step data when auto pause is on, raw step data otherwise.
		int type = (mAutoPauseEnabled ? MainService.CLEAN_STEP_DATA : MainService.RAW_STEP_DATA);
		if ( mBound) {
			mData  = mMainService.getData(type);

			super.updateStats(mData);

			tvDuration2.setText(mData.globalRealTime);

			double splitDistance = 0;
			if (mData.splitDurationSeconds >= mAutoSplitTimeValue-3.1 && _doOnce && _application.getWorkoutType() != 2) {
				_doOnce = false;
			}
			try {
				// The split distance text may use a comma as decimal separator, so it is changed
				// to a dot. If parsing fails, splitDistance stays 0 and a distance auto split
				// cannot fire.
				splitDistance = Double.parseDouble(mData.splitDistance.replace(",", "."));
			} catch (Exception e) { }
			// a positive auto split value is a duration, a negative one a distance
			boolean autoSplit = (mAutoSplitTimeValue > 0 && mData.splitDurationSeconds >= mAutoSplitTimeValue) || (mAutoSplitTimeValue < 0 && splitDistance >= -1*mAutoSplitTimeValue);
			// Workout type 2 never auto-splits, but a forced split always goes ahead.
			if ((autoSplit && _application.getWorkoutType() != 2) || doSplit) {
				if (autoSplit) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern of start delay then alternating on and off times in ms; -1 plays it
					// once without repeating.
					long[] pattern = {0,300,200,100,50,100};
					v.vibrate(pattern, -1);
				}

                // check if this is the first split and if so, display the header row
                if(mSplitCount == 0) {
                    // The header is a split row of column labels with empty totals, passed with
                    // rotate true and speak false.
                    createSplit("", "", "", "", "","", "Duration", "Impact", "Steps", "Cadence", "Distance", "Pace", false, true, 0);
                }

				createSplit (mData.globalDuration, mData.globalImpact, mData.globalStepCount, mData.globalCadence, mData.globalDistance, mData.globalPace,
						mData.splitDuration, mData.splitImpact, mData.splitStepCount, mData.splitCadence, mData.splitDistance, mData.splitPace, doSpeak || autoSplit, false, autoSplit?2000:0);
                mSplitCount++;
				_doOnce = true;
			}

			// Check for low power mode
			if (mData.batteryPercent <= .02F) {
				_isLowPowerExit = true;
				finish();
			}

		}
	}

	/**
	 * The g-prefixed arguments are workout totals and the s-prefixed ones split values. Each
	 * spoken field is set to null when its preference is off, so the service gets only the chosen
	 * items.
	 */
	private void createSplit(String gDuration, String gImpact, String gStepCount, String gCadence,
		  String gDistance, String gPace, String sDuration, String sImpact, String sStepCount, String sCadence,
		  String sDistance, String sPace, boolean speak, boolean rotate, long delay) {
		if (speak) {
            SpeechData sd = new SpeechData();
			sd.splitDuration = (_speakSplitDuration ? sDuration : null);
			sd.splitSteps = (_speakSplitSteps ? sStepCount : null);
			sd.splitImpact = (_speakSplitImpact ? sImpact : null);
			sd.splitCadence = (_speakSplitCadence ? sCadence : null);
			sd.splitDistance = (_speakSplitDistance ? sDistance : null);
			sd.splitPace = (_speakSplitPace ? sPace : null);
			sd.totalDuration = (_speakTotalDuration ? gDuration : null);
			sd.totalSteps = (_speakTotalSteps ? gStepCount : null);
			sd.totalImpact = (_speakTotalImpact ? gImpact : null);
			sd.totalCadence = (_speakTotalCadence ? gCadence : null);
			sd.totalDistance = (_speakTotalDistance ? gDistance : null);
			sd.totalPace = (_speakTotalPace ? gPace : null);
			mMainService.speak(sd, delay);
		}
        // The row is added from values read before mMainService.split() is called, so it shows the
        // split being closed.
        super.addSplitRow(sDuration, sImpact, sStepCount, sCadence, sDistance, sPace, rotate);
		mMainService.split();
	}

    /**
     * The save dialog is an anonymous SaveRunDialog. Both outcomes set _isUserExit before
     * finish(), so onDestroy does not autosave a second time.
     */
    private void saveRunDataDialog() {
        new SaveRunDialog(this, this) {
            final SaveRunDialog dialog = this;
            void onSave(final String distance, final String notes) {
                (new Thread("saveRunData") {
                    public void run() {
                        saveRunData(distance, _startDate, mMainService.getStepList(), mMainService.getGPSList(), notes);
                        dialog.dismiss();

                        _isUserExit = true;
                        Intent intent = new Intent(getBaseContext(), RunDetailsActivity.class);

                        intent.putExtra("runId", 0);
                        intent.putExtra("overrideBackPressed", true);
                        startActivity(intent);
                        overridePendingTransition(0, 0);

                        finish();
                    }
                }).start();
            }
            // Discard closes the screen without saving anything.
            void onDiscard() {
                dialog.dismiss();
                _isUserExit = true;
                finish();
            }
        };
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both volume keys are consumed to open VolumeActivity instead of the system volume
		// change. The menu key is swallowed while the screen is locked.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			Intent i = new Intent(getBaseContext(), VolumeActivity.class);
			startActivity(i);
			return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Intent i = new Intent(getBaseContext(), VolumeActivity.class);
            startActivity(i);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && isLocked()) {
            return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The matching key-up events for the volume keys are consumed as well, so only onKeyDown
        // acts on them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }

		return super.onKeyUp(keyCode, event);
	}
}
