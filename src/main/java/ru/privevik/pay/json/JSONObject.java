package ru.privevik.pay.json;

import java.util.Iterator;

import org.json.JSONException;

/**
 * A JSON object read from text, keys in their order in the text.
 */
public class JSONObject {
	private final org.json.JSONObject object;

	public JSONObject(String source) throws JSONException {
		object = new org.json.JSONObject(source);
	}

	public Iterator<String> keys() {
		return object.keys();
	}

	public String getString(String key) throws JSONException {
		return object.getString(key);
	}
}
