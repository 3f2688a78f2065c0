/*
 * Reads one SpeechData report aloud on a background thread. Audio focus is taken, every present
 * item is queued behind the others, and a final tagged empty utterance is queued. The task then
 * waits for the completion callback or a timeout, releases focus and calls onSpeechDone.
 * Subclasses supply onSpeechDone.
 */
package com.alroza.runsafe.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;

import com.alroza.runsafe.App;

import java.util.HashMap;
import java.util.Locale;

abstract class LocalSpeechTask extends AsyncTask<SpeechData,Void,Void> {
    private TextToSpeech _myTTS;
    private AudioManager _am;
    /**
     * Written by the speech callback and polled by doInBackground, hence volatile. It is never
     * cleared, so one instance waits for one report.
     */
    private volatile boolean _done;
    private MainService _service;
    private Context _context;
    private final static String TAG = "SpeechTask";
    private HashMap<String, String> ttsParams;

    public LocalSpeechTask(TextToSpeech tts, Context context, MainService service, float volume)
    {
        _myTTS = tts;
        _context = context;
        _service = service;
        _am = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        _done = false;

        _myTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                _done = true;
            }
        });

        // Shared by every item of the report: the output stream and a volume formatted with two
        // decimals, such as 0.5 becoming "0.50".
        ttsParams = new HashMap<>();
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(App.RUNSAFE_STREAM));
        // Volume string uses a point decimal separator whatever the device locale.
        ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.format(Locale.US, "%.2f", volume));
    }

    /**
     * Turns a colon-separated time into spoken words and drops zero parts. Example: "01:05:00"
     * becomes " 01 hour 05 minutes", with a leading space. "00:00" becomes an empty string.
     */
    private String getTimeString(final String displayTime)
    {
        String[] time = displayTime.split(":");
        String timeString;
        // Two parts are read as minutes and seconds, three as hours, minutes and seconds. Anything
        // else, such as "---", is returned unchanged.
        if (time.length <= 3 && time.length >= 2) {
            timeString = "";

            int i = 0;
            if (time.length == 3) {
                // parse hours
                if (time[i].equals("01") || time[i].equals("1")) {
                    timeString += " " + time[i] + " hour";
                } else if (!time[i].equals("00") && !time[i].equals("0")) {
                    timeString += " " + time[i] + " hours";
                }
                i++;
            }

            // parse minutes
            if (time[i].equals("01") || time[i].equals("1")) {
                timeString += " " + time[i] + " minute";
            } else if (!time[i].equals("00") && !time[i].equals("0")){
                timeString += " " + time[i] + " minutes";
            }
            i++;

            // parse seconds
            if (time[i].equals("01") || time[i].equals("1")) {
                timeString += " " + time[i] + " second";
            } else if (!time[i].equals("00") && !time[i].equals("0")){
                timeString += " " + time[i] + " seconds";
            }
        } else {
            timeString = displayTime;
        }

        return timeString;
    }

    /**
     * Runs on the background thread after audio focus is released, whether speech finished or the
     * wait ran out.
     */
    abstract void onSpeechDone();

    @Override
    protected Void doInBackground(SpeechData... params) {
        // Discards anything still queued or playing so this report does not follow an older one.
        _myTTS.stop();

	    // Transient focus with ducking lets other playback carry on at lower volume while the
	    // report is spoken.
	    _am.requestAudioFocus(afChangeListener, App.MUSIC_STREAM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        SpeechData sd = params[0];
        // Items are queued in a fixed order: totals, then splits, then misc. Null fields are
        // skipped, and "---" marks a value with nothing to report.
        if (sd.totalDuration != null) {
            _myTTS.speak("Total duration: " + getTimeString(sd.totalDuration)
                   + ". ",  TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.totalDistance != null && !sd.totalDistance.equals("---")) {
            _myTTS.speak("Total distance: " + sd.totalDistance
                   + ". ",  TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.totalPace != null && !sd.totalPace.equals("---")) {
            _myTTS.speak("Average Pace: " + getTimeString(sd.totalPace)
                   + ". ",  TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.totalImpact != null && !sd.totalImpact.equals("---")) {
            _myTTS.speak("Average Impact: " + sd.totalImpact + ". ",
                   TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.totalSteps != null) {
            _myTTS.speak("Total Steps: " + sd.totalSteps + ". ",
                   TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.totalCadence != null && !sd.totalCadence.equals("---")) {
            _myTTS.speak("Average Cadence: " + sd.totalCadence
                    + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
        }

	    if (sd.splitDuration != null) {
            _myTTS.speak("Split duration: " + getTimeString(sd.splitDuration)
                   + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
	    }

        if (sd.splitDistance != null && !sd.splitDistance.equals("---")) {
            _myTTS.speak("Split distance: " + sd.splitDistance
                   + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.splitPace != null && !sd.splitPace.equals("---")) {
            _myTTS.speak("Split pace: " + getTimeString(sd.splitPace)
                   + ". ", TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.splitImpact != null && !sd.splitImpact.equals("---")) {
            _myTTS.speak("Split impact: " + sd.splitImpact + ". ",
                   TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.splitSteps != null) {
            _myTTS.speak("Split steps: " + sd.splitSteps + ". ",
                   TextToSpeech.QUEUE_ADD, ttsParams);
        }

        if (sd.splitCadence != null && !sd.splitCadence.equals("---")) {
            _myTTS.speak("Split cadence: " + sd.splitCadence + ". ",
                   TextToSpeech.QUEUE_ADD, ttsParams);
		}

        if (sd.misc != null) {
            _myTTS.speak(sd.misc, TextToSpeech.QUEUE_ADD, ttsParams);
        }

        // Only this empty utterance carries an utterance ID, so its completion signals that
        // everything queued before it has been spoken.
        HashMap<String, String> p = new HashMap<>();
        p.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "RunSafeTtsComplete");
        _myTTS.speak("", TextToSpeech.QUEUE_ADD, p);

	    // Polls every 200 ms at most 50 times, about 10 s in all, before releasing focus anyway.
	    // An interrupted sleep still counts as one try.
	    final int max_time = 50;
        int count = 0;
        while (!_done && count < max_time) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) { }
            count++;
        }

        _am.abandonAudioFocus(afChangeListener);

        onSpeechDone();

        return null;
    }

    /**
     * Gives up focus only on a permanent loss; transient losses are ignored.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                _am.abandonAudioFocus(afChangeListener);
        }
    };
}
