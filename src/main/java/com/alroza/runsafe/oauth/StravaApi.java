package com.alroza.runsafe.oauth;

import android.content.Context;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;

// SKELETON: to be written for real
public class StravaApi extends ExportApi {
	@Override
	public String getName() { return "Strava"; }
	@Override
	String getAuthorizationUrl() { return null; }
	@Override
	HttpPost getHttpPostForAccessToken(String authorizationToken) { return null; }
	@Override
	public ExportResult postWorkout(String accessToken, Context context, RunData runData, String units, String note,
			StatsFragment statsFragment, ArrayList<DetailsBaseActivity.ExportData> exportDataList, int incr, boolean isTight) { return null; }
}
