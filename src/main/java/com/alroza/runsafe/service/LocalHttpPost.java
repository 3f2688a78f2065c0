package com.alroza.runsafe.service;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts to a URL off the UI thread and hands the server's JSON answer to onPostExecute on the UI
 * thread.
 */
public class LocalHttpPost extends AsyncTask<Void, Void, LocalHttpPostResult> {
	private final String _url;

	public LocalHttpPost(String url) {
		_url = url;
	}

	public void exec() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected LocalHttpPostResult doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
			connection.setRequestMethod("POST");
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return new LocalHttpPostResult(
							new String(MainService.convertStreamToByteArray(connection.getInputStream()), "UTF-8"));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new LocalHttpPostResult();
	}
}
