package com.alroza.runsafe.service;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.alroza.runsafe.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a short PCM sound looped at a set BPM, switching between two intervals of BPM and period,
 * each running until its period ends.
 */
public class Metronome {
	private int _sampleRate;
	private int _channelConfig;
	private int _audioFormat;
	private MyAudioTrack _audioTrack;
	private App _application;
	
	/// <summary>
	/// The sound waveform.
	/// </summary>
	byte[] _music1;
	
	/// <summary>
	/// Stops the interval timer.
	/// </summary>
	private volatile boolean _killTimer;
	
	public Metronome(byte[] sound, App application)
	{
		_application = application;
		// metronome setup
		_sampleRate = 11025 * 4; // 44100;
		_channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		_audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		
		_music1 = sound;
	}

	private volatile boolean _intervalThreadActive = false;
	/// The latest interval timer; one that start() has replaced ends as if killed.
	private volatile Thread _intervalThread;

	/// <summary>
	/// Starts the metronome interval timer.  When the interval period expires, the next interval will start (since the periods and BPMs alternate).
	/// </summary>
	/// <param name="currentBPM">Beats Per Minute.</param>
	/// <param name="currentPeriod">Length of interval in seconds.</param>
	public synchronized void start(final int currentBPM, final int currentPeriod, final int nextBPM, final int nextPeriod, final int intervalsRepeat, final float metroVolume)
	{
		audioTrackStop();

		// Each half of a current/next pair counts as one interval, so intervalsRepeat = 3 stops
		// after 6 intervals; 0 or less repeats forever.
		_currentInterval += 1;
		if(intervalsRepeat > 0 && _currentInterval > 2 * intervalsRepeat)
			return; 
		
		if(_music1 == null)
			return;
		if(currentBPM < 1 && nextBPM < 1)
			return;
		if(currentPeriod < 1 && nextPeriod < 1)
			return;
		
		// A zero-length period is skipped by swapping in the next one; the checks above ensure at
		// least one period is positive, so this recursion ends.
		if(currentPeriod < 1) {
			start(nextBPM, nextPeriod, currentBPM, currentPeriod, intervalsRepeat, metroVolume);
			return;
		}

		final long startTime = System.currentTimeMillis();
		// A BPM below 1 gives a silent interval; only the timer runs.
		if(currentBPM > 0)
		{
			// The buffer is twice the sound length, so a loop end past the sound (BPM below 30)
			// still stays inside the static buffer.
			_audioTrack = new MyAudioTrack(App.RUNSAFE_STREAM, _sampleRate, _channelConfig, _audioFormat, _music1.length * 2, MyAudioTrack.MODE_STATIC);
			int error1 = _audioTrack.write(_music1, 0, _music1.length);
			// Loop points count 16-bit frames, hence bytes / 2. The full sound is one beat at 30
			// BPM; at 60 BPM the loop is half as long, e.g. 8000 frames * 30/60 = 4000.
			int maxLoopPoint = _music1.length / 2;
			float loopPointFactor = 30.0f/currentBPM;
			// A loop count of -1 loops without end until the track is released.
			int error2 = _audioTrack.setLoopPoints(0, (int)(maxLoopPoint * loopPointFactor + 0.5), -1);
			_application.trackEvent("debug", "audioTrack", String.format("%d,%d,%d,%d,%d", AudioTrack.getMinBufferSize(_sampleRate, _channelConfig, _audioFormat), _music1.length, _audioTrack.getState(), error1, error2), 0);
			
			setVolume(metroVolume);
			_audioTrack.play();
		}

		// Start timer.  When it finishes, start the next interval.
		_killTimer = false;
		// Polls every 50 ms so stop() or a new start() can end the interval quickly through
		// _killTimer or by replacing _intervalThread.
		Thread t = new Thread("metronomeInterval") {
			public void run() {
				while(System.currentTimeMillis() - startTime < currentPeriod * 1000 && _killTimer == false && _intervalThread == this) {
					try {
						sleep(50);
					} catch(Exception e) { }
				}
				synchronized(Metronome.this) {
					if(_killTimer == false && _intervalThread == this) {
						audioTrackStop();
						// Swaps current and next so the two intervals alternate; with no next period
						// the same interval runs again.
						if(nextPeriod > 0)
							Metronome.this.start(nextBPM, nextPeriod, currentBPM, currentPeriod, intervalsRepeat, metroVolume);
						else
							Metronome.this.start(currentBPM, currentPeriod, nextBPM, nextPeriod, intervalsRepeat, metroVolume);
					}
					// stop() waits on this flag, so it is cleared only after any chained start() has run,
					// and only when that start() made no newer timer.
					if(_intervalThread == this)
						_intervalThreadActive = false;
				}
			}
		};
		_intervalThread = t;
		_intervalThreadActive = true;
		t.start();
		
		

	}
	
	private int _currentInterval = 0;
	
	/// <summary>
	/// Stops the interval timer and the audioTrack (which is playing the beat).
	/// </summary>
	public void stop()
	{
		synchronized(this) {
			audioTrackStop();
			// Resets the repeat count so the next start() begins from the first interval.
			_currentInterval = 0;
		}
		// Blocks until the interval thread has exited, so no late restart follows stop().
		while(_intervalThreadActive) {
		 	 try {
		 		 Thread.sleep(50);
		 	 } catch(Exception e) {}
		}
	}
	
	/// <summary>
	/// Stops the audioTrack (which is playing the beat).
	/// </summary>
	private void audioTrackStop()
	{
		// Ends the running interval timer before the track goes away, so the timer does not chain
		// into the next interval.
		_killTimer = true;
		if(_audioTrack != null)
			_audioTrack.release();
		_audioTrack = null;
	}
	
	public void setVolume(float volume) {
		if(_audioTrack != null) _audioTrack.setStereoVolume(volume, volume);
	}
	
	/// <summary>Reads a stream fully into a byte[].</summary>
	private static byte[] convertStreamToByteArray(InputStream is) throws IOException {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buff = new byte[16 * 1024];
	    int i = 0;
	    while ((i = is.read(buff, 0, buff.length)) > 0) {
	        baos.write(buff, 0, i);
	    }
	    baos.flush();
	    return baos.toByteArray();
	}
	
}
