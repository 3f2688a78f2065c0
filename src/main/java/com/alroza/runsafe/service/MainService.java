/*
 * Runs a workout as a foreground Android service that clients bind to through LocalBinder. While
 * started, accelerometer events are batched into a LocalSVDAnalyzer. Each finished batch feeds
 * step results into a whole-workout tracker and a split tracker, and carries context into the next
 * batch through _svdAnalyzerParams. GPS segments arriving through onDistanceGenerated add distance
 * to the same trackers, and getData copies the trackers' figures into one shared MainServiceData.
 * Two background threads keep a wake lock and a battery reading current until onDestroy sets
 * _finished. reset must run before start, since only initializeSVDAnalyzer creates the analyzer,
 * and setPreferences must run before start, since startMetronome reads the metronome mode it sets.
 */
package com.alroza.runsafe.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.alroza.runsafe.App;
import com.alroza.runsafe.R;
import com.alroza.runsafe.SplashActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainService extends Service
	implements SensorEventListener, TextToSpeech.OnInitListener, LocationProcessor.DistanceListener {
	
	private static final String TAG = "MainService";
	/**
	 * Zero is the value of SensorManager.SENSOR_DELAY_FASTEST, so accelerometer events arrive as
	 * fast as the device delivers them.
	 */
	private static final int SENSOR_DELAY = 0;
	/**
	 * Exponent of the loudness curve in setVolume.
	 */
	private static final double VOLUME_EXP = 4.3;
	private static final int NOTIFICATION_ID = 1234;
    public static final int RAW_STEP_DATA = 0; // step data without removing steps recorded at low cadence (long time between steps)
    public static final int CLEAN_STEP_DATA = 1; // step data with steps at low cadence removed
    
    public final static int MUSIC_ID = 0;
    public final static int VOICE_ID = 1;
    public final static int METRONOME_ID = 2;
    
	private SensorManager _sensorManager;
	private Sensor _accelerometer;
	private final IBinder _binder = new LocalBinder();
	private boolean _sleepAllowed = false;
	private PowerManager _powerManager;
	private PowerManager.WakeLock _wakeLock;
	/**
	 * Read by both loops started in onCreate; setting it ends each loop after its current sleep.
	 */
	volatile boolean _finished = false;
	private float _cadenceLimit;
	private Intent _batteryStatus;
	
	// State related to collecting samples for future analysis.
	private boolean _accSampleEnabled = false; 	// Is collecting accelerometer samples enabled?
	private int _accSampleStepsModulo = -1; 	// Take 1 of every X samples, where X is _accSampleStepsModulo.
	private int _accSampleStepsToRecord = -1;	// Maximum number of samples to collect.
	private int _runSafeID = -1;

    // Parameters carried over between step detection batches.
	private LocalSVDAnalyzerParams _svdAnalyzerParams = new LocalSVDAnalyzerParams();

    // Algorithm related members
	private int _baseRate;
	/**
	 * Replaced by a fresh instance after every batch it executes, and by reset.
	 */
	private LocalSVDAnalyzer _svdAnalyzer;
	/**
	 * Read only when initializeSVDAnalyzer creates an analyzer, so a new value applies from the
	 * next batch.
	 */
	private float _sensitivity = 6;	// Detection sensitivity.
	private float[] _accelerometerValues = new float[3];
	
	// Stats and their collection vars
	private LocalStepTracker _globalStepTracker = new LocalStepTracker();
	/**
	 * Reset by split, while _globalStepTracker keeps counting over the whole workout.
	 */
	private LocalStepTracker _splitStepTracker = new LocalStepTracker();
	
	// Current state.
	private boolean _isPaused = true;
	/**
	 * Latest value returned by the analyzer's addAccSample; set back to 0 whenever a new analyzer
	 * is created.
	 */
	private int _progressAccCollect;
    /**
     * A single instance, overwritten by every getData call.
     */
    private MainServiceData _serviceData;
    /**
     * Every batch result in arrival order; cleared by reset.
     */
    private ArrayList<SVDAnalyzerResult> _stepList;

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
    	/* It functions as a bridge between Java IPC APIs and native IPC implementation, providing the following methods:
		 * void linkToDeath(DeathRecipient recipient, int flags)
		 * IInterface queryLocalInterface(String descriptor)
		 * boolean transact(int code, Parcel data, Parcel reply, int flags)
    	 */
        return _binder;
    }
    private SharedPreferences _prefs;
    private SharedPreferences.Editor _prefsEditor;
    /**
     * Distance that one lap adds, in the user's distance units.
     */
    private double _lapDistance;
    
    private Metronome _metronome;
    private int _metronomeInterval1BPM;
    private int _metronomeInterval1Time;
    private int _metronomeInterval2BPM;
    private int _metronomeInterval2Time;
    private int _metronomeIntervalsRepeat;
    private String _metronomeMode;
    private int _metronomeContinuousBPM = 0;
    
    // gps data
    private ArrayList<GPSSegmentData> _gpsList;
    private LocalGPSTracker _gpsTracker;
    private MapSegmentListener _mapSegmentListener;
    
	// Since this runs on main thread, thread-off heavy lifting.
	@Override
	public void onCreate() {
		super.onCreate();
	
		// App parameters.
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_prefsEditor = _prefs.edit();
		_stepList = new ArrayList<SVDAnalyzerResult>();
		_gpsList = new ArrayList<GPSSegmentData>();
		// Must be set before the workout type check below, which reads it.
		_application = (App)getApplication();
		
		// Create a GPS tracker if this is a GPS workout.
		if (_application.getWorkoutType() == 1) {
            LocationManager locationManager = (LocationManager)
            		getSystemService(Context.LOCATION_SERVICE);
			_gpsTracker  = new LocalGPSTracker(locationManager, this);	
		}
		else {
			_gpsTracker = null;
		}
	
		// Behaviour config for audio manager.
		_audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		_audioManagerMode = _audioManager.getRingerMode();  // Save current value for later restoration.
		_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		_streamVolumeRestore = _audioManager.getStreamVolume(App.RUNSAFE_STREAM); // Save for restoration.
		
		_textToSpeech = new TextToSpeech(this, this);
		_powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		_wakeLock = _powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "My wakelook"); 
		
        // Make this a foreground service.
		/*
		 * Provide a Notification so the user is aware that the service is still running,
		 * with both a contentIntent and a contentTitle.
		 */
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
        nBuilder.setContentIntent(pendIntent).setSmallIcon(R.drawable.icon_launch)
        .setWhen(System.currentTimeMillis()).setAutoCancel(false)
        .setContentTitle("runzi").setContentText("Tap to see current status"); 
        
        Notification notification = nBuilder.build();
        // Promotes the service to the foreground with this notification; tapping it opens
        // SplashActivity as a launcher entry.
        startForeground(NOTIFICATION_ID, notification);
		
		// Initialize the sensor manager and get the default accelerometer.
		_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		_accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		_serviceData = new MainServiceData();
		
		_handler = new Handler();
		_zephyr = new ZephyrHRM() {
			@Override
			void onZephyrStatusReceived(String status) {
				_heartRateStatus = status;
				// Heart rate counts as active only while the status string is exactly "OK", and
				// getHeartRate shows dashes otherwise.
				_heartRateActive = status.equals("OK");
			}
			@Override
			void onZephyrDataReceived(String heartRate, String battery) {
				// parseInt throws NumberFormatException if the text is not a whole number.
				_heartRate = Integer.parseInt(heartRate);
			}
		};

		final Service service = this;
		
		// Wake-lock loop, every 100 ms: while running with the screen off and sleep not allowed,
		// it releases any held lock and acquires a new screen-dim lock that also turns the screen
		// on.
		new Thread() {
			@Override
			public void run() {
				while (!_finished) {
					if (!_powerManager.isScreenOn() && !_sleepAllowed && !_isPaused) {
						if (_wakeLock.isHeld())
							_wakeLock.release();
						_wakeLock = _powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                                "My wakelook"); 
						_wakeLock.acquire();
					}
					else if (_wakeLock.isHeld()) {
						// && binds tighter than ||, so the lock is released when the screen is on
						// and sleep is allowed, or whenever the workout is paused.
						if (_powerManager.isScreenOn() && _sleepAllowed || _isPaused)
							_wakeLock.release();
					}
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						
					}
				}
				// Releases the lock on exit so it is not held after the service ends.
				if (_wakeLock.isHeld()) {
					_wakeLock.release();
				}
			}
		}.start();
		new Thread() {
			@Override
			public void run() {
				while (!_finished) {
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					// Read the sticky battery status.
					_batteryStatus = service.registerReceiver(null, ifilter);
					int level = _batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = _batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Stored as a fraction, refreshed every 30 seconds: level 45 of scale 100
					// gives 0.45.
					_batteryPercent = ((float)level / (float)scale);
					try {
						Thread.sleep(30000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
    	// The default of 4 laps per unit gives 0.25 units per lap.
    	_lapDistance = 1.0 / Double.parseDouble(_prefs.getString("LapsPerUnitDistance", "4"));
    	InputStream in1 = getResources().openRawResource(R.raw.mt70_lo_hi_30bpm);
    	byte[] music1 = null;
    	try {
    		// If reading throws IOException, music1 is still this empty array and not null when
    		// Metronome receives it.
    		music1 = new byte[0];
    		music1 = convertStreamToByteArray(in1);
			in1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	_metronome = new Metronome(music1, _application);
		
		// -1 for both restores the saved volumes; this must follow the metronome's creation
		// because setVolume calls _metronome.setVolume.
		setVolume(-1, -1);
	}
	
	private static final int BUFFER_SIZE = 16384;
	
	/**
	 * Reads in 16 KB chunks until read returns 0 or less (-1 at end of stream), and leaves the
	 * stream open for the caller to close.
	 */
	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[BUFFER_SIZE];
		while (true) {
			int read = is.read(buff, 0, buff.length); //read next bytes to buffer
            if (read <= 0) {
            	break;
            }
			baos.write(buff, 0, read); //write the bytes read to outputstream
		}
		baos.flush();
		return baos.toByteArray(); //return resulting byte array
	}

	private float _speechVolume;
    Handler _handler;
    private boolean _heartRateActive = false;
    private String _heartRateStatus = "";
    private int _heartRate = 0;
    private float _batteryPercent = 100;
    private String _distanceUnits = "mi";
    private int _streamVolumeRestore;
    @Override
	public void onInit(int initStatus) {
		// this is called when _textToSpeech has been initialized
		if (initStatus == TextToSpeech.ERROR) {
			// A null engine makes speak ignore every later request.
			_textToSpeech = null;
		}
	}
	
    private AudioManager _audioManager;
	private int _audioManagerMode;
	private App _application;
	private TextToSpeech _textToSpeech;
	Handler _processSensorDataHandler;
	private boolean _speechBusy = false;
	private MyAudioTrack _audioTrack;
	private float _metroFactor;
	private ZephyrHRM _zephyr;

	@Override
	public int onStartCommand(Intent i, int f, int id) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return(START_STICKY);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Puts back the stream volume saved in onCreate, before setVolume changed it.
		_audioManager.setStreamVolume(App.RUNSAFE_STREAM, _streamVolumeRestore, 0);
		_finished = true;
		_sensorManager.unregisterListener(this);
		//to release system resources: engine and input stream
		if (_textToSpeech != null)
			_textToSpeech.shutdown();
		stopMetronome();
		
		if (_audioManager != null)
			_audioManager.setRingerMode(_audioManagerMode);
		
		if (_gpsTracker != null)
			_gpsTracker.shutdown();
		_zephyr.signalStop();
	}

	/**
	 * Creates the analyzer for the next batch with the current sensitivity and zeroes progress.
	 * Its onPostExecute copies the carry-over values into _svdAnalyzerParams, which the next
	 * execute receives, and adds the result to both trackers and _stepList.
	 */
	private void initializeSVDAnalyzer () {
		_progressAccCollect = 0;
		_svdAnalyzer = new LocalSVDAnalyzer(_sensitivity) {
        		
        			@Override
        			protected void onPostExecute(SVDAnalyzerResult svdResult) {
        				
        				// Update results container with step data calculated.
        				_svdAnalyzerParams._isLow = svdResult._isLow;
        				_svdAnalyzerParams._lastStepTime = svdResult._lastStepTime;
        				_svdAnalyzerParams._impactCarryOver = svdResult._impactCarryOver;

        				_globalStepTracker.addStepData(svdResult);
                        _splitStepTracker.addStepData(svdResult);
                        _stepList.add(svdResult);
        			}

        		};
	}
	
	@Override
	public void onSensorChanged (SensorEvent se) {

		synchronized (this) {
			switch (se.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					System.arraycopy(se.values, 0, _accelerometerValues, 0, 3);
					_progressAccCollect = _svdAnalyzer.addAccSample(se.timestamp, se.values);
					// Once the analyzer reports 100 or more, its batch is executed and the
					// instance is replaced, so each analyzer executes once.
					if (_progressAccCollect >= 100) {
						_svdAnalyzer.execute(_svdAnalyzerParams);

						// Create a new analyzer for the next step analysis batch, keeping context (carry over impacts).
						initializeSVDAnalyzer();
					}
					break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	public void start() {
		_isPaused = false;
		_globalStepTracker.start();
		_splitStepTracker.start();
		_svdAnalyzer.start();
		if (_gpsTracker != null)
			_gpsTracker.start();
		startMetronome();
		// Listening is registered last, after the trackers and analyzer are started; with no
		// accelerometer the workout runs without step data.
		if (_accelerometer != null)
			_sensorManager.registerListener(this, _accelerometer, SENSOR_DELAY);	
	}
	
	public void stop() {
		// Sensor updates stop first so no sample reaches the analyzer after it stops.
		_sensorManager.unregisterListener(this);
		if (_gpsTracker != null)
			_gpsTracker.stop();
		_svdAnalyzer.stop();
		_splitStepTracker.stop();
		_globalStepTracker.stop();
		_isPaused = true;
		stopMetronome();
	}
	
	public void reset() {
		// A new analyzer comes first because stop calls _svdAnalyzer.stop, and the field is null
		// until the first reset.
		initializeSVDAnalyzer();
		stop();
		_globalStepTracker.reset();
		_splitStepTracker.reset();
		if (_gpsTracker != null)
			_gpsTracker.reset();
		_stepList.clear();
		_gpsList.clear();
	}
	
	public void addTrackDistance() {
        // Each call adds exactly one lap's distance, derived from LapsPerUnitDistance, to both
        // trackers.
        _globalStepTracker.addDistanceData(_lapDistance);
        _splitStepTracker.addDistanceData(_lapDistance);
	}
	
	public void split() {
		// Restarting the split tracker makes split figures count from now, while global figures
		// continue.
		_splitStepTracker.reset();
		_splitStepTracker.start();
	}
	
	public String getHeartRate() {
		String result = "---";
		// Shows "---" until a positive rate has arrived while the heart-rate status is "OK".
		if (_heartRate > 0 && _heartRateActive) {
			result = String.format("%d", _heartRate);
		}
		return result;
	}
	
	public String getHeartRateStatus() {
		return _heartRateStatus;
	}
	
	/**
	 * Returns the same object on every call, so a caller keeping it sees it overwritten. With
	 * RAW_STEP_DATA the global duration comes from the tracker's real-time clock; other types use
	 * the tracker's duration for that type.
	 */
	public MainServiceData getData(int dataType) {
		_serviceData.progressAccCollect = _progressAccCollect;
		_serviceData.heartRate = _heartRate;
		_serviceData.globalRealTime = _globalStepTracker.getRealTimeDuration();
		if (dataType == RAW_STEP_DATA) {
			_serviceData.globalDuration = _globalStepTracker.getRealTimeDuration();
			_serviceData.globalDurationSeconds = _globalStepTracker.getRealTimeDurationSeconds();
		} else {
			_serviceData.globalDuration = _globalStepTracker.getDuration(dataType); 
			_serviceData.globalDurationSeconds = _globalStepTracker.getDurationSeconds(dataType);
		}
		_serviceData.globalImpact = _globalStepTracker.getImpact(dataType);
        _serviceData.globalStepCount = _globalStepTracker.getStepCount(dataType);
        _serviceData.globalCadence = _globalStepTracker.getCadence(dataType);
        _serviceData.globalDistance = _globalStepTracker.getDistance(dataType, _distanceUnits);
        _serviceData.globalPace = _globalStepTracker.getPace(dataType, _distanceUnits);
        _serviceData.splitDuration = _splitStepTracker.getDuration(dataType);
        _serviceData.splitDurationSeconds = _splitStepTracker.getDurationSeconds(dataType);
        _serviceData.splitImpact = _splitStepTracker.getImpact(dataType);
        _serviceData.splitStepCount = _splitStepTracker.getStepCount(dataType);
        _serviceData.splitCadence = _splitStepTracker.getCadence(dataType);
        _serviceData.splitDistance = _splitStepTracker.getDistance(dataType, _distanceUnits);
        _serviceData.splitPace = _splitStepTracker.getPace(dataType, _distanceUnits);
        _serviceData.batteryPercent = _batteryPercent;
		return _serviceData;
	}

	public float getGPSAccuracy() {
		// 1000 is returned when the workout has no GPS tracker.
		float gpsAccuracy = 1000;
		if (_gpsTracker != null) {
			gpsAccuracy = _gpsTracker.getCurrentAccuracy();
		}
		return gpsAccuracy;
	}
	
	public int getProgress() {
		return _progressAccCollect;
	}
	
	public void setPreferences(boolean sleepAllowed, float sensitivity, float cadenceLimit, String distanceUnits,
               String metronomeMode, int metronomeContinuousBPM, 
               int metronomeInterval1BPM, int metronomeInterval1Time, 
               int metronomeInterval2BPM, int metronomeInterval2Time, int metronomeIntervalsRepeat) {
		_cadenceLimit = cadenceLimit;
		_sleepAllowed = sleepAllowed;
		_sensitivity = sensitivity;
		_distanceUnits = distanceUnits;

		_globalStepTracker.setCadenceLimit(_cadenceLimit);
		_splitStepTracker.setCadenceLimit(_cadenceLimit);
		_metronomeMode = metronomeMode;
		_metronomeContinuousBPM = metronomeContinuousBPM;
		_metronomeInterval1BPM = metronomeInterval1BPM;
		_metronomeInterval1Time = metronomeInterval1Time;
		_metronomeInterval2BPM = metronomeInterval2BPM;
		_metronomeInterval2Time = metronomeInterval2Time;
		_metronomeIntervalsRepeat = metronomeIntervalsRepeat;
		// A running metronome is restarted so new settings take effect at once; a paused one picks
		// them up on start.
		if (!_isPaused) {
			startMetronome();
		}
	}
	private void startMetronome() {
		// Stopping first means any mode other than "Continuous" or "Intervals" leaves the
		// metronome silent.
		stopMetronome();
		if(_metronomeMode.equals("Continuous")) {
			_metronome.start(_metronomeContinuousBPM, 300, 0, 0, 0, _metroFactor);
		}
		else if(_metronomeMode.equals("Intervals")) {
			_metronome.start(_metronomeInterval1BPM, _metronomeInterval1Time,
					         _metronomeInterval2BPM, _metronomeInterval2Time, _metronomeIntervalsRepeat,
					         _metroFactor);
		}
	
	}
	
	private void stopMetronome() {
		_metronome.stop();
	}


    public interface MapSegmentListener
    {
        public abstract void onSegmentGenerated(GPSSegmentData gpsSegmentData);
    }

    public void setMapSegmentListener(MapSegmentListener mapSegmentListener) {
        _mapSegmentListener = mapSegmentListener;
    }

	public void speak(SpeechData sd, long delay) {
		// Requests made while one is pending are dropped, not queued.
		if ((_textToSpeech != null) && !_speechBusy) {
			_speechBusy  = true;
			final MainService me = this;
			final long sleep = delay;
        	new Thread() {
        		@Override
        		public void run() {
    				try {
						// The delay is spent on a separate thread so the caller is not blocked; an
						// interrupt cuts the wait short.
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
					}
        			// gets executed in a new thread
        			new LocalSpeechTask(_textToSpeech, me, me, _speechVolume) {
        				@Override
        				void onSpeechDone() {
        					// Clears the busy flag so the next speak call is accepted.
        					_speechBusy = false;
        				}
        			}.execute(sd);
        		}
        	}.start();
        }
	}
	
    @Override
    public void onDistanceGenerated(final GPSSegmentData gpsSegmentData)
    {
        // Called on the LocationProcessor worker thread, so the trackers and _gpsList are modified
        // on the main thread, like every other use of them.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _globalStepTracker.addDistanceData(gpsSegmentData.distance);
                _splitStepTracker.addDistanceData(gpsSegmentData.distance);
                _gpsList.add(gpsSegmentData);
                // Null until setMapSegmentListener is called; segments still reach the trackers
                // and _gpsList without it.
                if (_mapSegmentListener != null)
                {
                    _mapSegmentListener.onSegmentGenerated(gpsSegmentData);
                }
            }
        });
    }

    // Set the stream volume for speech and metronome, independently.
    // Applies to voice (speech) and metronome playback.
	public void setVolume(int volVoice, int volMetronome) {
		int voiceCurrent;
		int metronomeCurrent;
		int streamCurrent;
		int streamMax;
		if (volVoice == -1) {
			// -1 means use the saved preference, falling back to the current stream volume.
			voiceCurrent = _prefs.getInt("keyVolumeVoice2", _audioManager.getStreamVolume(App.RUNSAFE_STREAM)); 
		}
		else {
			voiceCurrent = volVoice;
		}
		if (volMetronome == -1) {
			metronomeCurrent = _prefs.getInt("keyVolumeMetronome2", _audioManager.getStreamVolume(App.RUNSAFE_STREAM)); 
		}
		else {
			metronomeCurrent = volMetronome;
		}
		
		// The stream is set to the louder of the two settings, and each part is scaled relative to
		// it.
		streamCurrent =  Math.max(voiceCurrent, metronomeCurrent);
		streamMax = _audioManager.getStreamMaxVolume(App.RUNSAFE_STREAM);
		// Logarithmic scale.
		double a = 1.0/Math.exp(VOLUME_EXP);
		double x_streamCurrent = (double)streamCurrent/(double)streamMax;
		// a makes the curve equal 1 at full scale. Example: max 15, voice 15 and metronome 10 give
		// a stream value of 1 and a voice ratio of 1. The metronome gets e^(4.3*(10/15-1)), about
		// 0.24, and the stream is set to 15.
		double v_streamCurrent = a*Math.exp(VOLUME_EXP*x_streamCurrent);
		// speech
		double x_voiceCurrent = (double)voiceCurrent/(double)streamMax;
		double v_voiceCurrent = a*Math.exp(VOLUME_EXP*x_voiceCurrent);
		// The speech fraction below is relative to the common stream value - so, for zero, clamp it.
		if (x_voiceCurrent == 0)
			_speechVolume = 0;
		else {
			_speechVolume = (float)(v_voiceCurrent/v_streamCurrent);
		}
		// metronome
		double x_metroCurrent = (double)metronomeCurrent/(double)streamMax;
		double v_metroCurrent = a*Math.exp(VOLUME_EXP*x_metroCurrent);
		// The metronome fraction below is relative to the common stream value - so, for zero, clamp it.
		if (x_metroCurrent == 0)
			_metroFactor = 0;
		else {
			_metroFactor= (float)(v_metroCurrent/v_streamCurrent);
		}	
		
		// If both are 0, keep the stream above 0 and silence speech and metronome.
		if (streamCurrent == 0) {
			// The stream is never set below 1; the silence comes from the zero factors.
			streamCurrent = 1;
			_speechVolume = 0;
			_metroFactor = 0;
		}
		_audioManager.setStreamVolume(App.RUNSAFE_STREAM, streamCurrent, 0);
		// The metronome gets its factor now, while _speechVolume is passed to each later speech
		// task.
		_metronome.setVolume(_metroFactor);
	}

    public ArrayList<SVDAnalyzerResult> getStepList() {
        // Returns the live list, not a copy, so a caller sees later additions and the clear in
        // reset.
        return _stepList;
    }
    
    public ArrayList<GPSSegmentData> getGPSList() {
        return _gpsList;
    }
}
