package com.alroza.runsafe.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's answer to a LocalHttpPost: the values of its JSON object, or _serverError when there
 * was no server, an answer other than 200, or an answer that is not a JSON object.
 */
public class LocalHttpPostResult {
	public boolean _serverError;
	private JSONObject _json = new JSONObject();

	LocalHttpPostResult() {
		_serverError = true;
	}

	LocalHttpPostResult(String answer) {
		try {
			_json = new JSONObject(answer);
		} catch (JSONException e) {
			_serverError = true;
		}
	}

	public int getInt(String name, int defaultValue) {
		return _json.optInt(name, defaultValue);
	}

	public String getString(String name, String defaultValue) {
		return _json.optString(name, defaultValue);
	}
}
