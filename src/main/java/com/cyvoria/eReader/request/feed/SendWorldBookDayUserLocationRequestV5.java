/*
 * Sends a PUT with the user's latitude and longitude and an auth token header. The URL is left to
 * FeedRequest because getUrl is not overridden. The reply counts as accepted when its code is 200;
 * any other reply or parse error is passed to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSendWorldBookDayUserLocation;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendWorldBookDayUserLocationRequestV5 extends FeedRequest {
	private String  X_AUTH_TOKEN = "";	
	private double lat = 0;
	private double lng = 0;
	
	public SendWorldBookDayUserLocationRequestV5(long taskID, WorldBookDayUserLocationParam param) {
		super(taskID, FeedApiURL.SendWorldBookDayUserLocation(), FeedAccept.FEED_ACCEPT_V1);
		X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		lat = param.getLat();
		lng = param.getLng();
		addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
		// Coordinates are sent as String.valueOf text; for example, 25.03 becomes "25.03".
		addEntity("lat", String.valueOf(lat));
		addEntity("lng", String.valueOf(lng));
		setRequestMethod(HttpRequest.RequestType.PUT);
	}
	
	@Override
	protected void onRequestFinished(InputStream responseStream) {
		InputStream inputStream = responseStream;
		try {
			// check if the data is gzipped
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				inputStream = new GZIPInputStream(responseStream);
			}
			ServerSendWorldBookDayUserLocation Product = new Gson().fromJson(
					new InputStreamReader(inputStream), ServerSendWorldBookDayUserLocation.class);
			// A 200 reply just returns, so no onSuccess call is made on this path. Callers can
			// tell success only by the absence of onFail.
			if ( Product != null && Product.getCode() == 200) {
				return;
			} else {
				// The message includes the parsed object's toString, or " null result" when Gson
				// produced nothing.
				throw new Exception("Exception : "+(Product == null ? " null result" : Product.toString()));
			}
		} catch (Exception e) {
			e.printStackTrace();

			RequestError requestError = new RequestError(
					RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
			onFail(requestError);
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}

	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###","SendWorldBookDayUserLocationRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		WorldBookDayUserLocationParam param = new WorldBookDayUserLocationParam(X_AUTH_TOKEN, lat, lng);
		return new SendWorldBookDayUserLocationRequestV5(getId(), param);
	}
}
