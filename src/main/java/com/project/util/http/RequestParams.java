/*
 * Collects form fields and renders them as a URL-encoded request body.
 */
package com.project.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields for HttpClientUtil, kept in the order they were put.
 */
public class RequestParams {
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	/** application/x-www-form-urlencoded body, UTF-8. */
	String toFormString() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// The separator goes before every pair except the first. For example, a=1 then b=2
			// gives a=1&b=2.
			if (sb.length() > 0) sb.append('&');
			// A null value is sent as key= with nothing after it. Putting the same key again
			// replaces its value but keeps its first position.
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
