package com.alroza.runsafe.oauth;

import android.content.Context;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapMyFitnessApi extends ExportApi {
	
	
	/* MapMyFitness (API v7.1) OAuth2 flow
	 * 
	 * (1) send the user to the authorization URL (GET)
	 * (2) the user logs in and authorizes the app
	 * (3) the redirect URI is called with ?code=...
	 * (4) the code is exchanged for an access token (POST to the token URL)
	 * (5) the access token is sent in the "Authorization: Bearer <token>" header,
	 *     every request also carries the client ID in the "Api-Key" header
	 */

	private static final String CLIENT_ID = "YOUR_MAPMYFITNESS_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_MAPMYFITNESS_CLIENT_SECRET";
	

	public static final String NAME = "MapMyFitness";
	private static final String AUTHORIZATION_URL = "https://www.mapmyfitness.com/v7.1/oauth2/authorize/";
	private static final String ACCESS_TOKEN_URL = "https://api.mapmyfitness.com/v7.1/oauth2/access_token/";
	
	
	private static final String WORKOUT_URL = "https://api.mapmyfitness.com/v7.1/workout/";
	private static final String ACTIVITY_TYPE_RUN = "/v7.1/activity_type/16/";
	private static final String API_KEY_PARAM = "Api-Key";
	
	@Override
	String getAuthorizationUrl() {
		return buildAuthorizationUrl(AUTHORIZATION_URL, CLIENT_ID);
	}

	@Override
	HttpPost getHttpPostForAccessToken(String authorizationToken) {
		final HttpPost httpPost = buildAccessTokenPost(ACCESS_TOKEN_URL, CLIENT_ID, CLIENT_SECRET, authorizationToken);
		httpPost.setHeader(API_KEY_PARAM, CLIENT_ID);
		return httpPost;
	}
	
	@Override
	public ExportResult postWorkout(String accessToken, Context context, RunData runData, String units ,
			String note, StatsFragment statsFragment,
			ArrayList<DetailsBaseActivity.ExportData> exportDataList, int incr, boolean isTight) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final double metersPerUnit = units.equals("mi") ? 1609.34 : 1e3;
		final int last = exportDataList.size() / (isTight ? 1 : 2) - 1; // unpaid export: first half only
		final long firstStepTime = exportDataList.get(0).stepTime;

		try {
			// time series of every incrth step, the last one always: [seconds from start, value]
			JSONArray position = new JSONArray();
			JSONArray distanceSeries = new JSONArray();
			double distance = 0;
			for (int i = 0; i <= last; i++) {
				final DetailsBaseActivity.ExportData ed = exportDataList.get(i);
				distance += ed.stepDistance * metersPerUnit;
				if (i % incr == 0 || i == last) {
					final double offset = (ed.stepTime - firstStepTime) / 1e3;
					position.put(new JSONArray().put(offset).put(new JSONObject()
							.put("lat", ed.stepLat)
							.put("lng", ed.stepLng)
							.put("elevation", 0)));
					distanceSeries.put(new JSONArray().put(offset).put(distance));
				}
			}
			final double duration = (exportDataList.get(last).stepTime - firstStepTime) / 1e3;
			
			JSONObject workout = new JSONObject()
					.put("name", "Run")
					.put("start_datetime", sdf.format(runData.getDate()))
					.put("start_locale_timezone", TimeZone.getDefault().getID())
					.put("activity_type", ACTIVITY_TYPE_RUN)
					.put("notes", note)
					.put("has_time_series", true)
					.put("aggregates", new JSONObject()
							.put("distance_total", distance)
							.put("active_time_total", duration)
							.put("elapsed_time_total", duration))
					.put("time_series", new JSONObject()
							.put("position", position)
							.put("distance", distanceSeries));
			
			final HttpPost httpPost = new HttpPost(WORKOUT_URL);
			httpPost.setHeader(API_KEY_PARAM, CLIENT_ID);
			httpPost.setHeader("Content-Type", "application/json");
			return postJson(context, httpPost, accessToken, workout.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return new ExportResult("MapMyFitness JSONException", ExportResult.EXPORT_ERROR_FATAL);
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

}
