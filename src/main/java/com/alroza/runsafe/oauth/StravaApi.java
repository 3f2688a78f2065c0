package com.alroza.runsafe.oauth;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StravaApi extends ExportApi {
	
	
	/* Strava (API v3) OAuth2 flow
	 * 
	 * (1) send the user to the authorization URL (GET), asking for write access
	 * (2) the user logs in and authorizes the app
	 * (3) the redirect URI is called with ?code=...
	 * (4) the code is exchanged for an access token (POST to the token URL)
	 * (5) the access token is sent in the "Authorization: Bearer <token>" header
	 */

	private static final String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
	

	public static final String NAME = "Strava";
	private static final String AUTHORIZATION_URL = "https://www.strava.com/oauth/authorize";
	private static final String ACCESS_TOKEN_URL = "https://www.strava.com/oauth/token";
	private static final String SCOPE = "activity:write";
	
	
	private static final String UPLOAD_URL = "https://www.strava.com/api/v3/uploads";
	private static final String BOUNDARY = "----runziGpxUpload";
	
	@Override
	String getAuthorizationUrl() {
		return buildAuthorizationUrl(AUTHORIZATION_URL, CLIENT_ID)
				+ AMPERSAND + "scope" + EQUALS + Uri.encode(SCOPE);
	}

	@Override
	HttpPost getHttpPostForAccessToken(String authorizationToken) {
		return buildAccessTokenPost(ACCESS_TOKEN_URL, CLIENT_ID, CLIENT_SECRET, authorizationToken);
	}
	
	// one multipart/form-data part; a file part when fileName is given
	private static void addPart(ByteArrayOutputStream body, String name, String fileName, byte[] data)
			throws IOException {
		body.write(("--" + BOUNDARY + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/gpx+xml")
				+ "\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write("\r\n".getBytes("UTF-8"));
	}
	
	@Override
	public ExportResult postWorkout(String accessToken, Context context, RunData runData, String units ,
			String note, StatsFragment statsFragment,
			ArrayList<DetailsBaseActivity.ExportData> exportDataList, int incr, boolean isTight) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
		final String saveAs = String.format("%s.gpx", sdf.format(runData.getDate()));

		ExportResult r;
		
		// Strava reads the workout from a .gpx file
		GpxWriter gw = new GpxWriter(exportDataList, statsFragment, runData, note);
		
		File gpxFile = gw.writeFile(context, incr, isTight);
		if (gpxFile == null) {
			return new ExportResult("writing gpx file failed", ExportResult.EXPORT_ERROR_FATAL);
		}
		
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			addPart(body, "activity_type", null, "run".getBytes("UTF-8"));
			addPart(body, "data_type", null, "gpx".getBytes("UTF-8"));
			addPart(body, "external_id", null, saveAs.getBytes("UTF-8"));
			addPart(body, "description", null, note.getBytes("UTF-8"));
			addPart(body, "file", saveAs, DropboxApi.convertFileToByteArray(gpxFile));
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			
			final HttpPost httpPost = new HttpPost(UPLOAD_URL);
			httpPost.setHeader(ACCESS_PARAM, "Bearer " + accessToken);
			ByteArrayEntity reqEntity = new ByteArrayEntity(body.toByteArray());
			reqEntity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
			httpPost.setEntity(reqEntity);
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			
			Log.d("POST response", response.getStatusLine().toString());
			String result = EntityUtils.toString(response.getEntity());
			Log.d("POST response", result);
			
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			
			case 201: // Created, Strava goes on processing the file after answering
				r = new ExportResult(
						"Successfully uploaded " + saveAs + " to Strava",
						ExportResult.EXPORT_SUCCESS);
				break;
				
			case 400: // Bad request, the file or a parameter was refused
				r = new ExportResult(
						"Bad request.\n"
						+ result,
						ExportResult.EXPORT_ERROR_FATAL);
				break;
				
			case 401: // Token revoked by the user or unknown
				r = new ExportResult(
						"Authorization is expired or was revoked.\n",
						ExportResult.EXPORT_ERROR_OAUTH);
				break;
				
			case 429: // Rate limiting
				r = new ExportResult(
						"runzi users have exceeded the Strava upload limit. Please try again later.\n"
						+ result,
						ExportResult.EXPORT_ERROR_KNOWN);
				break;
				
			default: // unknown/ unexpected status response
				r = new ExportResult(result, ExportResult.EXPORT_ERROR_OAUTH);
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			r = new ExportResult("Strava IOException", ExportResult.EXPORT_ERROR_OAUTH);
		}
		return r;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
