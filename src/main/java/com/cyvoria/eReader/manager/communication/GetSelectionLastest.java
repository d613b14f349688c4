/*
 * Fetches the latest items of a recommended selection, optionally narrowed by category, and
 * reports the outcome as broadcasts tagged with the ticket. run wraps getSelectionLastest between
 * START and END events. getSelectionLastest picks one of two URL templates, sends a GET that
 * accepts gzip, and parses the JSON into ServerSelectionLastest only to read its count. It logs
 * the outcome under the ticket. A 200 or 404 reports SUCCEED; other statuses and any Exception
 * report ERROR, the only event that sets isError.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerSelectionLastest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Feed selection lastest data Request class
 */
public class GetSelectionLastest extends Request {

	/** TAG */
	private static final String TAG = GetSelectionLastest.class
			.getSimpleName();
	/**
	 * category defaults to "-1", meaning no category, but the constructor always assigns it. A
	 * null category throws at the equals call, which sits before the try, so the exception leaves
	 * run before END is sent.
	 */
	private String sessionKey, userId, id, category = "-1";

	/**
	 * Constructor
	 * 
	 * @param userId
	 *            - current user id
	 * @param sessionKey
	 *            - user session key
	 * @param id
	 *            - recommend category id
	 * @param category
	 *            - category, "-1" for none
	 */
	public GetSelectionLastest(String userId, String sessionKey, String id,
			String category) {
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.id = id;
		this.category = category;
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetSelectionLastest.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getSelectionLastest();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetSelectionLastest.END, "");
	}

	/**
	 * Send event broadcast message
	 * 
	 * @param event
	 * @param msg
	 */
	public void sendEvent(RequestEvent.GetSelectionLastest event, String msg) {
		Intent intent = new Intent(RequestType.GET_SELECTION_LASTEST.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", this.ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// Only ERROR sets isError, and this request has no TIMEOUT or SESSION_FAIL path, so
		// network timeouts also arrive as ERROR.
		if (RequestEvent.GetSelectionLastest.ERROR == event) {
			isError = true;
		}
	}

	/**
	 * Get select lastest books
	 */
	private void getSelectionLastest() {
		LogSystemManager logManager = LogSystemManager.getInst();

		StringBuilder sb = new StringBuilder();
		@SuppressWarnings("resource")
		Formatter formatter = new Formatter(sb);
		// With category "-1" the template takes id and sessionKey; otherwise the by-category
		// template takes id, sessionKey and category, in that order.
		if (category.equals("-1")) {
			formatter.format(FeedApiURL.GetSelectionLastest(), id, sessionKey);
		} else {
			formatter.format(FeedApiURL.GetSelectionLatestByCategory(), id,
					sessionKey, category);
		}
		formatter.close();
		String targetURL = sb.toString();

		Log.i(TAG, "targetURL: " + targetURL);

		// No per-request timeout or stale-check parameters are set here, so the defaults of the
		// client from HttpClientHelper apply.
		HttpGet request = new HttpGet(targetURL);
		setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

		try {
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(
					request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String contentString;
				try {
					contentString = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				// The whole body goes to the debug log before parsing.
				dbgLog("getSelectionLastest",
						contentString + "");

				Gson gson = new Gson();
				Reader r = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				// Gson returns null for an empty body; getCount then throws, and the catch-all
				// reports ERROR.
				ServerSelectionLastest selectionLastest = gson.fromJson(r,
						ServerSelectionLastest.class);

				dbgLog("getSelectionLastest",
						"selectionLastest.getCount() >> "
								+ selectionLastest.getCount());

				// The count travels as the SUCCEED message text, so a count of 12 is sent as "12".
				sendEvent(RequestEvent.GetSelectionLastest.SUCCEED, ""
						+ selectionLastest.getCount());

				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, contentString);

			} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// A 404 means no data rather than failure: SUCCEED is sent with an empty message
				// instead of a count.
				dbgLog("getSelectionLastest", "404 no data");

				sendEvent(RequestEvent.GetSelectionLastest.SUCCEED, "");

				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, "no data");

			} else {
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, "StatusCode is "
						+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.GetSelectionLastest.ERROR, "Http StatusCode"
						+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException subtype, so its handler must come first.
			// All three handlers end in ERROR carrying the exception's simple class name.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetSelectionLastest.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (IOException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetSelectionLastest.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetSelectionLastest.ERROR, e.getClass().getSimpleName());
		}
	}
}
