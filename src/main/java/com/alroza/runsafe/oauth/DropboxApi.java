package com.alroza.runsafe.oauth;

import android.content.Context;
import android.util.Log;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DropboxApi extends ExportApi {
	
	
	/* Dropbox OAuth2 flow
	 * 
	 * (1) send the user to the authorization URL (GET)
	 * (2) the user logs in and authorizes the app
	 * (3) the redirect URI is called with ?code=...&state=...
	 * (4) the code is exchanged for an access token (POST to the token URL)
	 * (5) the access token is sent in the "Authorization: Bearer <token>" header
	 */

	private static final String CLIENT_ID = "YOUR_DROPBOX_APP_KEY";
	private static final String CLIENT_SECRET = "YOUR_DROPBOX_APP_SECRET";
	

	public static final String NAME = "Dropbox";
	private static final String AUTHORIZATION_URL = "https://www.dropbox.com/1/oauth2/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.dropbox.com/1/oauth2/token";
	
	
	private static final String WORKOUT_URL = "https://api-content.dropbox.com/1/files_put/auto/";
	
	@Override
	public String getAuthorizationUrl() {
		// send user to authorization page
		// by building authorize URL
		
		String rUri = REDIRECT_URI_S;
		rUri = rUri.replace("/", "%2F");
		rUri = rUri.replace(":", "%3A");
		
		
		final String URL = new String( AUTHORIZATION_URL
				+ QUESTION_MARK
				
				// dropbox parameter specifying client ID
				+ CLIENT_ID_PARAM
				+ EQUALS
				+ CLIENT_ID
				
				+ AMPERSAND
				
				// dropbox parameter for generating redirect URI
				+ REDIRECT_URI_PARAM
				+ EQUALS
				+ rUri
				
				+ AMPERSAND
				
				// oauth2 parameter for requesting code response
				+ RESPONSE_TYPE_PARAM
				+ EQUALS
				+ RESPONSE_TYPE
				
				+ AMPERSAND
				
				// parameter for CSRF protection
				// TODO could verify this parameter in callback
				+ STATE_PARAM
				+ EQUALS
				+ STATE
				
				+ "" );
		
		Log.i("authorization URL", ""+URL);
		return URL;
	}

	@Override
	public HttpPost getHttpPostForAccessToken(String authorizationToken) {
		// When the user authorizes the app, the callback URL is visited
		// with the authorization code; a POST must be sent to the
		// Dropbox token URL to exchange the authorization code for an access
		// token
		final HttpPost httpPost = new HttpPost(ACCESS_TOKEN_URL);
		
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		// urlencoded POST parameters
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
      	postParameters.add(new BasicNameValuePair(CLIENT_ID_PARAM, CLIENT_ID));
      	postParameters.add(new BasicNameValuePair(CLIENT_SECRET_PARAM, CLIENT_SECRET));
      	postParameters.add(new BasicNameValuePair(REDIRECT_URI_PARAM, REDIRECT_URI_S));
     	postParameters.add(new BasicNameValuePair(GRANT_TYPE_PARAM, "authorization_code"));
      	postParameters.add(new BasicNameValuePair(RECV_CODE_PARAM, authorizationToken));
      	
		try {
			final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);
		} catch (UnsupportedEncodingException uex) {
			uex.printStackTrace();
		}
		
		return httpPost;
	}
	
	public static byte[] convertFileToByteArray(File f)
	{
	  byte[] byteArray = null;
	  try (InputStream inputStream = new FileInputStream(f))
	  {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    byte[] b = new byte[8192];
	    int bytesRead =0;

	    while ((bytesRead = inputStream.read(b)) != -1)
	    {
	      bos.write(b, 0, bytesRead);
	    }

	    byteArray = bos.toByteArray();
	  }
	  catch (IOException e)
	  {
	    e.printStackTrace();
	  }
	  return byteArray;
	}
	
	
	@Override
	public ExportResult postWorkout(String accessToken, Context context, RunData runData, String units ,
			String note, StatsFragment statsFragment,
			ArrayList<DetailsBaseActivity.ExportData> exportDataList, int incr, boolean isTight) {
			
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH.mm.ss", Locale.US);
		String runDateISO = sdf.format(new java.util.Date(runData.getDate().getTime()));

		ExportResult r;
		
		// write .gpx to file to allow streaming 
		GpxWriter gw = new GpxWriter(exportDataList, statsFragment, runData, note);
		
		File gpxFile = gw.writeFile(context, incr, isTight);
		if (gpxFile == null) {
			return new ExportResult("writing gpx file failed", ExportResult.EXPORT_ERROR_FATAL);
		} else {
			final String saveAs = String.format("%s.gpx", runDateISO);
			final String uploadUrl = WORKOUT_URL + saveAs + "?overwrite=true";
			
			
			final HttpPut httpPut = new HttpPut(uploadUrl);
			
			httpPut.setHeader(ACCESS_PARAM, "Bearer " + accessToken);
			
			
			try {
				
				InputStreamEntity reqEntity = new InputStreamEntity(
				        new FileInputStream(gpxFile), -1 );
				reqEntity.setContentType("text/plain");
				httpPut.setEntity(reqEntity);
				
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpPut);
				
				Log.d("GET response",  response.getStatusLine().toString());
				
				Log.d("Status Code", String.format("%d",response.getStatusLine().getStatusCode()));
				
				String result = EntityUtils.toString(response.getEntity());
				Log.d("GET response", result);
				
				
				int statusCode = response.getStatusLine().getStatusCode();
				switch (statusCode) {
				
				case 200:
					r = new ExportResult(
							"Successfully uploaded " + saveAs + " to Dropbox",
							ExportResult.EXPORT_SUCCESS);
					break;
					
				case 400: // Bad input parameter.
					r = new ExportResult(
							"Bad input parameter.\n"
							+ result,
							ExportResult.EXPORT_ERROR_FATAL);
					break;
					
				case 401: // Bad, expired or revoked token.
					r = new ExportResult(
							"Authorization is expired or was revoked.\n",
							ExportResult.EXPORT_ERROR_OAUTH);
					break;
					
				case 403: // Bad oauth request.
					r = new ExportResult(
							"Bad Oauth request.\n"
							+ result,
							ExportResult.EXPORT_ERROR_FATAL);
					break;
					
				case 404: // File or folder not found at the specified path.
					r = new ExportResult(
							"File or folder not found.\n"
							+ result,
							ExportResult.EXPORT_ERROR_FATAL);
					break;
					
				case 405: // Request method not expected.
					r = new ExportResult(
							"Request method not expected.\n"
							+ result,
							ExportResult.EXPORT_ERROR_FATAL );
					break;
					
				case 507: // User over quota.
					r = new ExportResult(
							"You are over your Dropbox storage quota. Please free some space and try again.\n"
							+ result,
							ExportResult.EXPORT_ERROR_KNOWN );
					break;
					
				case 429: // Rate limiting
					r = new ExportResult(
							"runzi users have exceeded the Dropbox export quota. Please try again tomorrow.\n"
							+ result,
							ExportResult.EXPORT_ERROR_KNOWN);
					break;
					
					
				default: // unknown/ unexpected status response
					r = new ExportResult(result, ExportResult.EXPORT_ERROR_OAUTH);
					
				}
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				r = new ExportResult("Dropbox ClientProtocolException",
						ExportResult.EXPORT_ERROR_OAUTH);
			} catch (IOException e) {
				e.printStackTrace();
				r = new ExportResult("Dropbox IOException",
						ExportResult.EXPORT_ERROR_OAUTH);
			}
		}
		return r;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
