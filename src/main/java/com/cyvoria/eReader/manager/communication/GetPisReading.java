/*
 * Downloads a user's reading report with a GET to the PIS reading URL using PIS version 2 headers
 * for userId, parses the JSON body into ServerPisReading with Gson and passes it to
 * SyncDataLogic.parsePisReadingReport. run brackets the work with START and END broadcasts; in
 * between it sends SUCCEED once the report is handed over, or ERROR for a non-200 status or any
 * caught exception. Only ERROR raises the inherited isError flag. No timeouts or Accept-Encoding
 * header are set on this request, yet a gzip-encoded reply is still unwrapped.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerPisReading;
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

public class GetPisReading extends Request {
	private static final String TAG = GetPisReading.class.getSimpleName();
	private String userId;

	public GetPisReading(String userId) {
		this.userId = userId;
	}
	@Override
	public void run() {
		// getPisReading catches every Exception, so END follows START even after a failure.
		sendEvent(RequestEvent.GetPisReading.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getPisReading();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetPisReading.END, "");

	}

	public void sendEvent(RequestEvent.GetPisReading event, String msg) {
		Intent intent = new Intent(RequestType.GET_PIS_READING.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if (RequestEvent.GetPisReading.ERROR == event) {
			this.isError = true;
		}
	}

	private void getPisReading() {
		LogSystemManager logManager = LogSystemManager.getInst();
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(PisApiURL.GetReadingUrl());
		formatter.close();

		String targetURL = sb.toString();
		dbgLog(TAG, "targetURL: " + targetURL);
		HttpGet request = new HttpGet(targetURL);
		request.setHeader("Content-Type", "application/json");
		setPISHeader(request, PisAccept.PIS_ACCEPT_V2, userId);
		try {
			HttpResponse httpResponse = null;
			httpResponse = HttpClientHelper.getHttpClient().execute(request);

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
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				Gson gson = new Gson();
				// Gson reads from a reader over the already-decoded string, so the response is
				// fully read before parsing begins.
				Reader reader = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				ServerPisReading sPisReading = gson.fromJson(reader,
						ServerPisReading.class);

				SyncDataLogic.getInstance().parsePisReadingReport(
						sPisReading, userId);

				// SUCCEED is sent only if parsePisReadingReport returns normally; an exception
				// there becomes ERROR instead and the body is not logged.
				sendEvent(RequestEvent.GetPisReading.SUCCEED, "");
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, contentString);
			} else {
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				// No space separates text and number, e.g. "Http StatusCode404".
				sendEvent(RequestEvent.GetPisReading.ERROR, "Http StatusCode"
						+ httpResponse.getStatusLine().getStatusCode());

			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException must precede its superclass IOException; every clause sends
			// ERROR with the exception's simple class name.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetPisReading.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (IOException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetPisReading.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			// Covers runtime failures such as Gson's JsonSyntaxException on a malformed body.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetPisReading.ERROR, e.getClass()
					.getSimpleName());
		}
	}

}
