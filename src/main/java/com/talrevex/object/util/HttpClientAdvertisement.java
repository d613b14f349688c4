/*
 * Sends one POST to the ad server for a given material type and turns the reply into a call on a
 * single AdvertisementListener. The service code comes from the ad_setting.xml asset; without it
 * no request is made and the listener is never called. Timeout, HTTP failure, exception and
 * connectivity callbacks all become onFailed, and only a success passes the raw body on. Callbacks
 * read the listener field when they fire and skip the call while it is null.
 */
package com.talrevex.object.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import com.project.util.Utils;
import com.project.util.http.HttpClientUtil;
import com.project.util.http.RequestParams;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;

public class HttpClientAdvertisement {

	/**
	 * When true, each successful response body is logged with its type under the tag WEI.
	 */
	private boolean DEBUG = true;
	
	private final String ServerDomain = "http://mobilead.example/adWeb/";
	private final String Api = "ad";
	
	/**
	 * Holds a single listener; a later setAdvertisementListener replaces it for every request this
	 * instance has pending.
	 */
	private AdvertisementListener listener;
	
	public HttpClientAdvertisement() {
		
	}
	
	public void setAdvertisementListener(AdvertisementListener listener){
        this.listener = listener;
    }
	
	public interface AdvertisementListener {
		void onSuccess(String json);
		void onFailed();
    }
	
	/**
	 * Walks the parser events until the first element named ServiceCode and returns its text. If
	 * there is no such element, or any exception occurs, including a missing asset, it returns an
	 * empty string, which callers treat as no code.
	 */
	String getAdCode(Context context) {
		XmlPullParser xpp = Xml.newPullParser();
		AssetManager assetManager = context.getAssets();
		String AD_CODE = "";
		InputStream in = null;
		try {
			in = assetManager.open("ad_setting.xml");
			xpp.setInput(in,"utf-8");
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if ("ServiceCode".equals(xpp.getName())){
					AD_CODE = xpp.nextText();
					break;
				}
				eventType = xpp.next();
			}
			return AD_CODE; 
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
	
	/**
	 * Sends the params code, materialType, os and mobile, taking the last from the device UUID
	 * helper, and posts them with a timeout of 20000.
	 */
	public void httpClientAdvertisement(final Context context, final String type) {
		
		String AD_CODE = getAdCode(context);
		if ("".equals(AD_CODE)) {
			return;
		}
		
		Utils utils = new Utils();
		RequestParams params = new RequestParams();
		params.put("code", AD_CODE);
		params.put("materialType", type);
		params.put("os", "android");
		params.put("mobile", utils.getUUID(context));

		HttpClientUtil util = new HttpClientUtil(context);
		util.setTimeout(20000);
		util.postResponse(ServerDomain + Api, params,
				new HttpClientUtil.ResponseListener() {

					@Override
					public void onTimeout() {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onSuccess(String content) {
						if (DEBUG) {
							Log.d("WEI", "ad type = " + type + " => " + content);
						}
						if (listener != null) {
							listener.onSuccess(content);
						}
					}

					// Does nothing, since each outcome is handled by its own callback.
					@Override
					public void onFinish() {
						
					}

					@Override
					public void onFailure(int statusCode) {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onException(String message) {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onCheckIntenternet() {
						if (listener != null) {
							listener.onFailed();
						}
					}
				});
	}
	
	/**
	 * Works like the other overload but also sends the width and height strings unchanged.
	 */
	public void httpClientAdvertisement(final Context context, final String type, final String width, final String height) {
		
		String AD_CODE = getAdCode(context);
		if ("".equals(AD_CODE)) {
			return;
		}
		
		Utils utils = new Utils();
		RequestParams params = new RequestParams();
		params.put("code", AD_CODE);
		params.put("materialType", type);
		params.put("os", "android");
		params.put("width", width);
		params.put("height", height);
		params.put("mobile", utils.getUUID(context));

		HttpClientUtil util = new HttpClientUtil(context);
		util.setTimeout(20000);
		util.postResponse(ServerDomain + Api, params,
				new HttpClientUtil.ResponseListener() {

					@Override
					public void onTimeout() {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onSuccess(String content) {
						if (DEBUG) {
							Log.d("WEI", "ad type = " + type + " => " + content);
						}
						if (listener != null) {
							listener.onSuccess(content);
						}
					}

					@Override
					public void onFinish() {
						
					}

					@Override
					public void onFailure(int statusCode) {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onException(String message) {
						if (listener != null) {
							listener.onFailed();
						}
					}

					@Override
					public void onCheckIntenternet() {
						if (listener != null) {
							listener.onFailed();
						}
					}
				});
	}
	
}
