/*
 * Reads optional keys from a JSONObject, so that a missing key gives an empty string from
 * checkValue or null from checkArrayValue instead of an exception.
 */
package com.project.util.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public String checkValue(JSONObject json, String key) throws JSONException {
        if (json.has(key)) return json.getString(key);
        return "";
    }

    public JSONArray checkArrayValue(JSONObject json, String key) throws JSONException {
        if (json.has(key)) return json.getJSONArray(key);
        return null;
    }
}
