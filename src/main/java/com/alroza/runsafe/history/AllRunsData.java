/*
 * The saved runs, newest first. Each run is one RunData.getRunString() line in the history file;
 * a new run is appended, so the file's last line is run 0. A run's notes and its step and GPS lists
 * are kept in the details folder, in files named after the run's start time in milliseconds, beside
 * the "<ms>.png" route thumbnail.
 */
package com.alroza.runsafe.history;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.alroza.runsafe.App;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.MainService;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AllRunsData {
    private static final String TAG = "AllRunsData";
    private static final String HISTORY_FILE = "com.alroza.runsafe.history.txt";

    private App _application;
    private File _historyFile;
    private ArrayList<RunData> _runs = new ArrayList<RunData>();

    public AllRunsData(Context context, App application) {
        _application = application;
        _historyFile = new File(application.getRunziPath(), HISTORY_FILE);

        if (_historyFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(_historyFile));
                String line;
                while ((line = reader.readLine()) != null)
                    _runs.add(0, new RunData(line));
                reader.close();
            } catch (IOException e) {
                Log.e(TAG, "reading the history failed", e);
            }
        }
    }

    public int size() {
        return _runs.size();
    }

    public RunData getRunData(int runId) {
        return _runs.get(runId);
    }

    /**
     * Null when the run has no notes file.
     */
    public String getNotes(int runId) {
        File file = getDetailsFile(runId, ".notes");
        String notes = null;

        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                notes = new String(MainService.convertStreamToByteArray(in), "UTF-8");
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "reading notes failed", e);
            }
        }
        return notes;
    }

    /**
     * Null when the run has no step and GPS file.
     */
    @SuppressWarnings("unchecked")
    public StepAndGPSData getStepAndGPSData(int runId) {
        File file = getDetailsFile(runId, ".data");
        StepAndGPSData data = null;

        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                ArrayList<SVDAnalyzerResult> stepList = (ArrayList<SVDAnalyzerResult>)in.readObject();
                ArrayList<GPSSegmentData> gpsList = (ArrayList<GPSSegmentData>)in.readObject();
                in.close();
                data = new StepAndGPSData(stepList, gpsList);
            } catch (IOException | ClassNotFoundException e) {
                Log.e(TAG, "reading step and GPS data failed", e);
            }
        }
        return data;
    }

    /**
     * The run becomes run 0.
     */
    public void addRun(RunData runData, StepAndGPSData stepAndGPSData, String notes) {
        _runs.add(0, runData);

        try {
            FileWriter writer = new FileWriter(_historyFile, true);
            writer.write(runData.getRunString() + "\n");
            writer.close();

            FileOutputStream notesOut = new FileOutputStream(getDetailsFile(0, ".notes"));
            notesOut.write(notes.getBytes("UTF-8"));
            notesOut.close();

            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getDetailsFile(0, ".data")));
            out.writeObject(stepAndGPSData.stepList);
            out.writeObject(stepAndGPSData.gpsList);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "saving the run failed", e);
        }
    }

    /**
     * One row per run, newest first, with a separator between rows. Each row is tagged with its
     * run index, so the activity it reports clicks to knows which run was picked.
     */
    public LinearLayout getAllRunsView(int separatorDrawable, AllRunsDisplayActivity activity) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < _runs.size(); i++) {
            if (i > 0) {
                View separator = new View(activity);
                separator.setBackgroundResource(separatorDrawable);
                ll.addView(separator, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout row = _runs.get(i).getAllRunsView(activity, activity, getNotes(i));
            row.setTag(i);
            ll.addView(row);
        }
        return ll;
    }

    private File getDetailsFile(int runId, String extension) {
        return new File(_application.getRunziDetailsPath(), String.format("%d%s", _runs.get(runId).getDate().getTime(), extension));
    }

    public static class StepAndGPSData {
        public ArrayList<SVDAnalyzerResult> stepList;
        public ArrayList<GPSSegmentData> gpsList;
        public StepAndGPSData(ArrayList<SVDAnalyzerResult> stepList, ArrayList<GPSSegmentData> gpsList) {
            this.stepList = stepList;
            this.gpsList = gpsList;
        }
    }
}
