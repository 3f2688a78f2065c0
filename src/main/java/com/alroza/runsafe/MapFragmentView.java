package com.alroza.runsafe;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.alroza.runsafe.history.AllRunsData;
import com.alroza.runsafe.service.GPSSegmentData;

// SKELETON: to be written for real
public class MapFragmentView extends Fragment {
	public boolean isReady() { return false; }
	public void showProgressBar(Activity activity) { }
	public void drawRoute(AllRunsData.StepAndGPSData data, String thumbnailName, Activity activity) { }
	public void drawLineChart(AllRunsData.StepAndGPSData data, Context context, Activity activity) { }
	public void addSegment(GPSSegmentData segment, Activity activity) { }
}
