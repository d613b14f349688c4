/*
 * Fetches a user's rent history from a given date. Besides the usual onSuccess or onFail callback,
 * it posts a UserRentHistoryEvent on the event bus for every outcome. A parsed body produces an
 * event with the data. A 404 response counts as an empty history and gives a null-data event. Any
 * other failure produces an event carrying the HTTP status code.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.event.UserRentHistoryEvent;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerUserRentHistory;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetUserRentHistoryRequest extends FeedRequest {

	private String sessionKey;
	private String userId;
	private String date;

	private final String RECEIVED_DATA = "0";
	private final String NO_DATA = "1";

	public GetUserRentHistoryRequest(long id, String sessionKey,
			String userId, String date) {
		super(id, FeedApiURL.GetUserRentHistoryUrl(),
				FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.date = date;
		setRequestMethod(RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		// The template takes the session key, then the date. userId is not part of the URL and
		// only tags the events.
		formatter.format(mURL, sessionKey, date);
		formatter.close();
		return sb.toString();
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		InputStream input = result;
		try {

			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}

			Gson gson = new Gson();
			// Gson reads straight from the stream; a null result is still passed to onSuccess and
			// posted as the event's data.
			ServerUserRentHistory serverResult = gson.fromJson(
					new InputStreamReader(input), ServerUserRentHistory.class);
			onSuccess(serverResult);

			// Posted after onSuccess returns; if onSuccess throws, the catch posts a status-code
			// event instead.
			sendRequestEvent(new UserRentHistoryEvent(userId, serverResult));
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e
					.getMessage()));

			// Failure events carry mStatusCode rather than the exception, so subscribers see only
			// the HTTP status.
			sendRequestEvent(new UserRentHistoryEvent(userId, mStatusCode));
		} finally {
			if (input instanceof GZIPInputStream) {
				FileUtil.safeClose(input);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {

		// 404 means the user has no rent history
		if (mStatusCode == 404) {
			// Instead of the superclass handler, a 404 is reported as success with the string "No
			// Data" and an event whose data is null.
			onSuccess("No Data");
			sendRequestEvent(new UserRentHistoryEvent(userId, null));
		} else {
			onFail(error);
			sendRequestEvent(new UserRentHistoryEvent(userId, mStatusCode));
		}
	}

	@Override
	public Request clone() {
		return new GetUserRentHistoryRequest(getId(), sessionKey,
				userId, date);
	}

	public String getUserId() {
		return userId;
	}

	protected void sendRequestEvent(Object event) {
		// A null event is ignored rather than posted to the shared bus.
		if (event != null) {
			BusProvider.getInstance().post(event);
		}
	}

}
