package com.alroza.runsafe.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alroza.runsafe.history.RunDetailsActivity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets an access token for the export API given in the "api" extra (a RunDetailsActivity.EXPORT_*
 * type): the stored one, or a new one after the user signs in on the service's web page. Answers
 * RESULT_OK with the "accessToken" extra, RESULT_CANCELED without a network, RESULT_FIRST_USER
 * when access was not granted. With "clear_oauth" set the stored token is forgotten first.
 */
public class OauthActivity extends Activity {
	
	private ExportApi _api;
	private SharedPreferences _prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		switch (getIntent().getIntExtra("api", 0)) {
		case RunDetailsActivity.EXPORT_MAPMYFITNESS:
			_api = new MapMyFitnessApi();
			break;
		case RunDetailsActivity.EXPORT_RUNKEEPER:
			_api = new RunKeeperApi();
			break;
		case RunDetailsActivity.EXPORT_STRAVA:
			_api = new StravaApi();
			break;
		default:
			_api = new DropboxApi();
		}
		
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (getIntent().getBooleanExtra("clear_oauth", false)) {
			_prefs.edit().remove(_api.getKeyAccessToken()).commit();
		}
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		final String accessToken = _prefs.getString(_api.getKeyAccessToken(), null);
		if (accessToken != null) {
			returnAccessToken(accessToken);
			return;
		}
		
		// the service's sign-in page, until it sends the browser to the redirect URI; Back there is
		// access not granted
		setResult(RESULT_FIRST_USER);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(ExportApi.REDIRECT_URI_S) || url.startsWith(ExportApi.REDIRECT_URI)) {
					// ?code=... when the user authorized the app, ?error=... otherwise
					final String code = Uri.parse(url).getQueryParameter(ExportApi.RECV_CODE_PARAM);
					if (code == null) {
						Log.i("authorization", "" + Uri.parse(url).getQueryParameter("error"));
						setResult(RESULT_FIRST_USER);
						finish();
					} else {
						requestAccessToken(code);
					}
					return true;
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		webView.loadUrl(_api.getAuthorizationUrl());
	}
	
	// trades the authorization code for an access token, off the UI thread
	private void requestAccessToken(final String code) {
		new Thread() {
			public void run() {
				String token = null;
				try {
					HttpResponse response = new DefaultHttpClient().execute(_api.getHttpPostForAccessToken(code));
					String result = EntityUtils.toString(response.getEntity());
					Log.d("token response", response.getStatusLine().toString());
					if (response.getStatusLine().getStatusCode() == 200) {
						token = new JSONObject(result).getString("access_token");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				final String accessToken = token;
				runOnUiThread(new Runnable() {
					public void run() {
						if (accessToken == null) {
							setResult(RESULT_FIRST_USER);
							finish();
						} else {
							_prefs.edit().putString(_api.getKeyAccessToken(), accessToken).commit();
							returnAccessToken(accessToken);
						}
					}
				});
			}
		}.start();
	}
	
	private void returnAccessToken(String accessToken) {
		Intent data = new Intent();
		data.putExtra("accessToken", accessToken);
		setResult(RESULT_OK, data);
		finish();
	}
}
