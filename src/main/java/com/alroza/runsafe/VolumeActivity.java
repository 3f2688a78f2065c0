/*
 * Short-lived volume panel with seek bars for the music stream and for the voice and metronome
 * levels kept by MainService. The bars stay disabled until the service binds; the connection
 * callback then loads their ranges and values and enables them. A background thread counts down
 * from four and closes the panel, unless slider moves, key presses or taps reset the count or the
 * hold button stops it. Changes are applied through setVolume. onPause saves the levels and
 * finishes, so the panel never outlives leaving the foreground.
 */
package com.alroza.runsafe;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alroza.runsafe.service.MainService;
import com.alroza.runsafe.service.SpeechData;

public class VolumeActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	/**
	 * Preference keys written in onPause; the voice and metronome values are read back as seek bar
	 * positions when the service connects.
	 */
	public static final String KEY_VOLUME_VOICE = "keyVolumeVoice2";
	public static final String KEY_VOLUME_METRONOME = "keyVolumeMetronome2";
	public static final String KEY_VOLUME_AT_STARTUP = "keyVolumeAtStartup";

	private SharedPreferences _myPrefs;

	private static final double VOLUME_EXP = 4.3;
	private AudioManager _audioManager;
	private SeekBar _sbMusic, _sbVoice, _sbMetronome;
	private TextView _tvMusic, _tvVoice, _tvMetronome, _tvClosing;
	private CheckBox _cbVolumeRecall;
	private Button _bHoldClose, _bVoiceTest;
	private App _application;

	private static final int SELF_CLOSE_DELAY = 3000;
	/**
	 * Shared between the countdown thread and the UI thread, hence volatile.
	 */
	private volatile boolean _isSelfCloseActive;
	private volatile int _countDown;

	/**
	 * Created on the main thread when the activity is instantiated, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler _handler = new Handler();

	/**
	 * Starts as the bindService result and is set again on connection; it gates volume-key
	 * handling and the unbind in onDestroy.
	 */
	private boolean _serviceBound;

	private MainService _mainService;
	private ServiceConnection _serviceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_application = (App)getApplication();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.volume_control);
		_sbMusic = (SeekBar)findViewById(R.id.sbMusic);
		_tvMusic = (TextView)findViewById(R.id.tvMusic);
		_sbVoice = (SeekBar)findViewById(R.id.sbVoice);
		_tvVoice = (TextView)findViewById(R.id.tvVoice);
		_sbMetronome = (SeekBar)findViewById(R.id.sbMetronome);
		_tvMetronome = (TextView)findViewById(R.id.tvMetronome);
		_cbVolumeRecall = (CheckBox)findViewById(R.id.cbVolumeRecall);
		_bHoldClose = (Button)findViewById(R.id.bHoldClose);
		_tvClosing = (TextView)findViewById(R.id.tvClosing);
		_bVoiceTest = (Button)findViewById(R.id.bVoiceTest);

		// Before API 11 the voice row is hidden and the metronome row is relabelled; the voice bar
		// is later set to 0.
		if (Build.VERSION.SDK_INT < 11)
		{
			_tvVoice.setVisibility(View.GONE);
			_sbVoice.setVisibility(View.GONE);
			_tvMetronome.setText("runzi");
		}

		_cbVolumeRecall.setVisibility(View.GONE);
		_serviceBound = false;

		_bVoiceTest.setVisibility(View.GONE);

		// Controls stay disabled until the service is bound
		_sbMusic.setEnabled(false);
		_sbVoice.setEnabled(false);
		_sbMetronome.setEnabled(false);

		_myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent;
		intent = new Intent(this, MainService.class);
		_serviceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder)
			{
				// The LocalBinder cast requires the service to run in this process.
				_mainService = ((MainService.LocalBinder)iBinder).getService();
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						_bVoiceTest.setVisibility(View.VISIBLE);

						_sbMusic.setEnabled(true);
						_sbVoice.setEnabled(true);
						_sbMetronome.setEnabled(true);

						// A value of -1 means use the stream's current system volume; saved voice
						// and metronome values fall back to -1 when they were never stored.
						setSeekBar(_sbMusic, App.MUSIC_STREAM, -1);
						if (Build.VERSION.SDK_INT < 11)
							setSeekBar(_sbVoice, App.RUNSAFE_STREAM, 0);
						else
							setSeekBar(_sbVoice, App.RUNSAFE_STREAM, _myPrefs.getInt(KEY_VOLUME_VOICE, -1));
						setSeekBar(_sbMetronome, App.RUNSAFE_STREAM, _myPrefs.getInt(KEY_VOLUME_METRONOME, -1));
						_serviceBound = true;
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				_handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						_bVoiceTest.setVisibility(View.GONE);
					}
				});
			}
		};

		// Records whether binding started; the bars only become usable once onServiceConnected has
		// run.
		_serviceBound = bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);

		_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		_cbVolumeRecall.setChecked(_myPrefs.getBoolean(KEY_VOLUME_AT_STARTUP, true));

		_sbMusic.setOnSeekBarChangeListener(this);
		_sbVoice.setOnSeekBarChangeListener(this);
		_sbMetronome.setOnSeekBarChangeListener(this);

		_bHoldClose.setOnClickListener(this);
		_cbVolumeRecall.setOnClickListener(this);
		_bVoiceTest.setOnClickListener(this);

		_isSelfCloseActive = true;

		resetCountDown();

		// Counts down once per second and closes the activity when it reaches zero
		Thread t = new Thread("countdownTimer")
		{
			@Override
			public void run()
			{
				// Starting from 4, the panel shows 4, 3, 2 and 1 about a second apart, then calls
				// onBackPressed roughly four seconds after the last reset. The decrement runs on
				// the UI thread, so the value read here can trail the posted updates. Clearing
				// _isSelfCloseActive ends the loop.
				while (_isSelfCloseActive)
				{

					if (_countDown > 0)
					{
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								_tvClosing.setText(String.format("Closing in... %d", _countDown));
								_countDown--;
							}
						});

						try
						{
							Thread.sleep(1000);
						} catch (InterruptedException e)
						{}
					} else
					{
						_handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Leaving through the back path triggers onPause, which saves the
								// levels and finishes.
								onBackPressed();
							}
						});
						break;
					}
				}
			}
		};
		t.start();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_application.trackActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_application.trackActivityStop(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		SharedPreferences.Editor e = _myPrefs.edit();
		e.putInt(KEY_VOLUME_VOICE, _sbVoice.getProgress());
		e.putInt(KEY_VOLUME_METRONOME, _sbMetronome.getProgress());
		e.putBoolean(KEY_VOLUME_AT_STARTUP, _cbVolumeRecall.isChecked());
		e.commit();

		// Finishing here means the panel closes whenever it leaves the foreground.
		finish();
	}

	@Override
	protected void onDestroy()
	{
		// Stops the countdown loop at its next check.
		_isSelfCloseActive = false;
		// Unbinds whenever bindService succeeded, as tracked by _serviceBound.
		if (_serviceBound)
			unbindService(_serviceConnection);
		super.onDestroy();
	}

	private void resetCountDown()
	{
		_countDown = 4;
	}

	private void setSeekBar(SeekBar sb, int stream, int volume)
	{
		// For example, a stream maximum of 15 gives a bar range of 0 to 15; a saved value is used
		// as it is, otherwise the current system volume.
		sb.setMax(_audioManager.getStreamMaxVolume(stream));
		if (volume == -1)
			sb.setProgress(_audioManager.getStreamVolume(stream));
		else
			sb.setProgress(volume);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Any progress change, including one made in code, restarts the countdown.
		resetCountDown();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		resetCountDown();
		setVolume();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		resetCountDown();
		setVolume();
	}

	private void setVolume()
	{
		// Flag 0 changes the music volume without showing the system volume UI; the voice and
		// metronome levels go to the service, which must already be bound.
		_audioManager.setStreamVolume(App.MUSIC_STREAM, _sbMusic.getProgress(), 0);
		_mainService.setVolume(_sbVoice.getProgress(), _sbMetronome.getProgress());
	}

	@Override
	public void onClick(View v)
	{
		if (v == _bHoldClose)
		{
			// The first tap cancels the self-close and turns the button into Close; a second tap
			// finishes.
			if (_isSelfCloseActive)
			{
				_isSelfCloseActive = false;
				_tvClosing.setText("");
				_bHoldClose.setText("Close");
			} else
				finish();
		} else if (v == _bVoiceTest)
		{
			resetCountDown();
			// Speaks a sample phrase through the service so the voice level can be heard.
			SpeechData sd = new SpeechData();
			sd.misc = "I'm ready! Let's go for a run!";
			_mainService.speak(sd, 0);
		} else
			resetCountDown();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the service is unbound, b stays true, so every key press is consumed, not only the
		// volume keys.
		boolean b = true;
		if (_serviceBound)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				// Each bar steps by one, clamped to its stream maximum, and then the levels are
				// applied together.
				incrementVolume(_sbMusic, App.MUSIC_STREAM);
				incrementVolume(_sbVoice, App.RUNSAFE_STREAM);
				incrementVolume(_sbMetronome, App.RUNSAFE_STREAM);
				setVolume();
				resetCountDown();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				decrementVolume(_sbMusic);
				decrementVolume(_sbVoice);
				decrementVolume(_sbMetronome);
				resetCountDown();
				setVolume();
			} else
				b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Volume key releases are consumed as well, so the system does not also act on them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			return true;
		} else
		{
			return super.onKeyUp(keyCode, event);
		}
	}

	private void incrementVolume(SeekBar seekBar, int stream)
	{
		// For example, progress 7 with a maximum of 7 stays at 7.
		int v = seekBar.getProgress() + 1;
		int m = _audioManager.getStreamMaxVolume(stream);
		if (v > m)
			v = m;
		seekBar.setProgress(v);
	}

	private void decrementVolume(SeekBar seekBar)
	{
		// don't decrement the seekbar if already at 0
		int v = seekBar.getProgress() - 1;
		if (v < 0)
			v = 0;
		seekBar.setProgress(v);
	}

}
