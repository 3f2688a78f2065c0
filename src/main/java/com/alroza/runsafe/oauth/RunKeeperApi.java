package com.alroza.runsafe.oauth;

import android.content.Context;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunKeeperApi extends ExportApi {
	
	
	/* RunKeeper (Health Graph) OAuth2 flow
	 * 
	 * (1) send the user to the authorization URL (GET)
	 * (2) the user logs in and authorizes the app
	 * (3) the redirect URI is called with ?code=...
	 * (4) the code is exchanged for an access token (POST to the token URL)
	 * (5) the access token is sent in the "Authorization: Bearer <token>" header
	 */

	private static final String CLIENT_ID = "YOUR_RUNKEEPER_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_RUNKEEPER_CLIENT_SECRET";
	

	public static final String NAME = "RunKeeper";
	private static final String AUTHORIZATION_URL = "https://runkeeper.com/apps/authorize";
	private static final String ACCESS_TOKEN_URL = "https://runkeeper.com/apps/token";
	
	
	private static final String WORKOUT_URL = "https://api.runkeeper.com/fitnessActivities";
	private static final String WORKOUT_TYPE = "application/vnd.com.runkeeper.NewFitnessActivity+json";
	
	@Override
	String getAuthorizationUrl() {
		return buildAuthorizationUrl(AUTHORIZATION_URL, CLIENT_ID);
	}

	@Override
	HttpPost getHttpPostForAccessToken(String authorizationToken) {
		return buildAccessTokenPost(ACCESS_TOKEN_URL, CLIENT_ID, CLIENT_SECRET, authorizationToken);
	}
	
	@Override
	public ExportResult postWorkout(String accessToken, Context context, RunData runData, String units ,
			String note, StatsFragment statsFragment,
			ArrayList<DetailsBaseActivity.ExportData> exportDataList, int incr, boolean isTight) {
		
		// RunKeeper reads the start time as the user's local time
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
		final double metersPerUnit = units.equals("mi") ? 1609.34 : 1e3;
		final int last = exportDataList.size() / (isTight ? 1 : 2) - 1; // unpaid export: first half only
		final long firstStepTime = exportDataList.get(0).stepTime;

		try {
			// every incrth step, the last one always, with the distance of all steps up to it
			JSONArray path = new JSONArray();
			double distance = 0;
			for (int i = 0; i <= last; i++) {
				final DetailsBaseActivity.ExportData ed = exportDataList.get(i);
				distance += ed.stepDistance * metersPerUnit;
				if (i % incr == 0 || i == last) {
					path.put(new JSONObject()
							.put("timestamp", (ed.stepTime - firstStepTime) / 1e3)
							.put("latitude", ed.stepLat)
							.put("longitude", ed.stepLng)
							.put("altitude", 0)
							.put("type", i == 0 ? "start" : (i == last ? "end" : "gps")));
				}
			}
			
			JSONObject activity = new JSONObject()
					.put("type", "Running")
					.put("equipment", "None")
					.put("start_time", sdf.format(runData.getDate()))
					.put("total_distance", distance)
					.put("duration", (exportDataList.get(last).stepTime - firstStepTime) / 1e3)
					.put("notes", note)
					.put("path", path)
					.put("post_to_facebook", false)
					.put("post_to_twitter", false);
			
			final HttpPost httpPost = new HttpPost(WORKOUT_URL);
			httpPost.setHeader("Content-Type", WORKOUT_TYPE);
			return postJson(context, httpPost, accessToken, activity.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return new ExportResult("RunKeeper JSONException", ExportResult.EXPORT_ERROR_FATAL);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

}
