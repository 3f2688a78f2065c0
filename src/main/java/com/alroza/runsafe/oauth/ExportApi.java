/*
 * Shared base for the app's OAuth2 export services. A subclass supplies its name, builds the step
 * 1 authorization URL and the step 4 token POST, and uploads a workout through postWorkout. The
 * constants hold the OAuth2 parameter names and the redirect URI that both steps send, and the
 * static builders give subclasses a common form of each step. getKeyAccessToken derives each
 * service's storage key from getName, so names must differ or the stored tokens collide. postJson
 * sends a JSON body over an already built POST with the bearer token, then turns the HTTP status
 * into an ExportResult.
 */
package com.alroza.runsafe.oauth;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alroza.runsafe.DetailsBaseActivity;
import com.alroza.runsafe.StatsFragment;
import com.alroza.runsafe.history.RunData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class ExportApi {
	
	protected static final String KEY_BASE_ACCESS_TOKEN = "_oauth_access_token";
	
	
	protected static final String CLIENT_SECRET_PARAM = "client_secret";
	protected static final String CLIENT_ID_PARAM = "client_id";
	protected static final String GRANT_TYPE_PARAM = "grant_type";
	protected static final String AMPERSAND = "&";
	protected static final String QUESTION_MARK = "?";
	protected static final String EQUALS = "=";
	protected static final String RECV_CODE_PARAM = "code";
	protected static final String REDIRECT_URI_PARAM = "redirect_uri";
	
	protected static final String RESPONSE_TYPE_PARAM = "response_type";
	protected static final String RESPONSE_TYPE = "code";
	
	protected static final String STATE_PARAM = "state";
	protected static final String STATE = "E3ZYKC1T6H2yP4z";
	
	/**
	 * Sent as redirect_uri in both the authorization URL and the token POST. OAuth2 requires the
	 * token request to repeat the same value, so both builders use this constant.
	 */
	protected static final String REDIRECT_URI_S = "https://www.runner-app.example/";
	protected static final String REDIRECT_URI = "http://www.runner-app.example/";
	
	protected static final String ACCESS_PARAM = "Authorization";
	
	/**
	 * With DropboxApi, whose name is "Dropbox", the key is "Dropbox_oauth_access_token".
	 */
	public String getKeyAccessToken() {
		return getName() + ExportApi.KEY_BASE_ACCESS_TOKEN;
	}
	
	public String getStateParam() {
		return STATE_PARAM;
	}
	
	public abstract String getName();
	
	
	// for step 1 of OAuth protocol
	abstract String getAuthorizationUrl();
	
	// for step 4 of OAuth protocol:
	// needs the authorization code received after getAuthorizationUrl()
	abstract HttpPost getHttpPostForAccessToken(String authorizationToken);

	// step 1 for a service taking the client ID, the code response type and the redirect URI
	protected static String buildAuthorizationUrl(String url, String clientId) {
		// Only the redirect URI is percent-encoded, because it holds ':' and '/'. The client ID
		// and response type are appended as they are, and no state parameter is added.
		return url
				+ QUESTION_MARK + CLIENT_ID_PARAM + EQUALS + clientId
				+ AMPERSAND + RESPONSE_TYPE_PARAM + EQUALS + RESPONSE_TYPE
				+ AMPERSAND + REDIRECT_URI_PARAM + EQUALS + Uri.encode(REDIRECT_URI_S);
	}

	// step 4 as a urlencoded POST of the code and the client's credentials
	protected static HttpPost buildAccessTokenPost(String url, String clientId, String clientSecret, String authorizationToken) {
		final HttpPost httpPost = new HttpPost(url);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair(GRANT_TYPE_PARAM, "authorization_code"));
		postParameters.add(new BasicNameValuePair(RECV_CODE_PARAM, authorizationToken));
		postParameters.add(new BasicNameValuePair(CLIENT_ID_PARAM, clientId));
		postParameters.add(new BasicNameValuePair(CLIENT_SECRET_PARAM, clientSecret));
		postParameters.add(new BasicNameValuePair(REDIRECT_URI_PARAM, REDIRECT_URI_S));
		// On an encoding failure the error is only printed, and the POST is returned without a
		// body.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
		} catch (UnsupportedEncodingException uex) {
			uex.printStackTrace();
		}
		return httpPost;
	}

	// posts a workout as gzipped JSON and maps the service's answer: 201 created, 400 refused,
	// 401 token expired or revoked (the sign-in is reset), anything else unexpected
	protected ExportResult postJson(Context context, HttpPost httpPost, String accessToken, String json) {
		ExportResult r;
		httpPost.setHeader(ACCESS_PARAM, "Bearer " + accessToken);
		// Accept-Encoding lets the server answer gzipped; getIfCompressed inflates that answer
		// before it is logged and mapped.
		httpPost.setHeader("Accept-Encoding", "gzip");
		try {
			HttpGzipUtil.setCompressedEntity(context, json, httpPost);
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			String result = HttpGzipUtil.getIfCompressed(response);
			Log.d("POST response", response.getStatusLine() + " " + result);

			// Only 201 counts as success, so a service that answers 200 lands in the default
			// branch. Unexpected statuses, like the IOException below, are reported as
			// EXPORT_ERROR_OAUTH, and the default branch uses the raw body as the message.
			switch (response.getStatusLine().getStatusCode()) {
			case 201:
				r = new ExportResult("Successfully uploaded workout to " + getName(), ExportResult.EXPORT_SUCCESS);
				break;
			case 400:
				r = new ExportResult("Bad request.\n" + result, ExportResult.EXPORT_ERROR_FATAL);
				break;
			case 401:
				r = new ExportResult("Authorization is expired or was revoked.\n", ExportResult.EXPORT_ERROR_OAUTH);
				break;
			default: // unknown/ unexpected status response
				r = new ExportResult(result, ExportResult.EXPORT_ERROR_OAUTH);
			}
		} catch (IOException e) {
			e.printStackTrace();
			r = new ExportResult(getName() + " IOException", ExportResult.EXPORT_ERROR_OAUTH);
		}
		return r;
	}

	// perform export of user's data and return result
	public abstract ExportResult postWorkout(String accessToken,
			Context context, RunData runData,
			String units, String note,
			StatsFragment statsFragment,
			ArrayList<DetailsBaseActivity.ExportData> exportDataList,
			int incr, boolean isTight);

}
