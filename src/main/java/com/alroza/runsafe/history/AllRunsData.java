package com.alroza.runsafe.history;

import android.content.Context;
import android.widget.LinearLayout;

import com.alroza.runsafe.App;
import com.alroza.runsafe.service.GPSSegmentData;
import com.alroza.runsafe.service.SVDAnalyzerResult;

import java.util.ArrayList;

// SKELETON: to be written for real
public class AllRunsData {
    public AllRunsData(Context context, App application) { }
    public int size() { return 0; }
    public RunData getRunData(int runId) { return null; }
    public String getNotes(int runId) { return null; }
    public StepAndGPSData getStepAndGPSData(int runId) { return null; }
    public void addRun(RunData runData, StepAndGPSData stepAndGPSData, String notes) { }
    public LinearLayout getAllRunsView(int separatorDrawable, AllRunsDisplayActivity activity) { return null; }

    public static class StepAndGPSData {
        public ArrayList<SVDAnalyzerResult> stepList;
        public ArrayList<GPSSegmentData> gpsList;
        public StepAndGPSData(ArrayList<SVDAnalyzerResult> stepList, ArrayList<GPSSegmentData> gpsList) {
            this.stepList = stepList;
            this.gpsList = gpsList;
        }
    }
}
