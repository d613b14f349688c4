/*
 * Fetches book information for a trial book over HTTP and passes the parsed result with the user
 * id to SyncDataLogic. Progress is reported as broadcast intents: run sends START, performs the
 * request, then sends END, and the request step broadcasts SUCCEED or ERROR in between. The
 * request URL, the response body and any exception are logged through LogSystemManager under the
 * ticket inherited from Request, so log records can be matched with the broadcasts that carry the
 * same ticket.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class GetTrialBook extends Request {
	private String device;
	private String bookId;
	private String userId;

	GetTrialBook(String device, String bookId, String userId) {
		this.device = device;
		this.bookId = bookId;
		this.userId = userId;
	}

	/**
	 * Returns true on every path, so the outcome reaches callers only through the SUCCEED or ERROR
	 * broadcast. Any exception is caught and becomes ERROR with the exception's simple class name
	 * as message, including one thrown while parsing or storing the book.
	 */
	private boolean getTrialBook() {
		LogSystemManager logManager = LogSystemManager.getInst();
		String targetURL = "";

		try {
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// The URL template's format specifiers are filled in order with device, then bookId;
			// the formatter writes into sb, so the URL is read from sb after closing.
			formatter.format(FeedApiURL.GetBookInfoUrl(), device, bookId);
			formatter.close();
			targetURL = sb.toString();

			Log.d("hamibook2", "getTrailBookInfo: " + targetURL);
			logManager.KeepLogRecord(ticket, "Request", targetURL);

			HttpGet httpRequest = new HttpGet(targetURL);
			httpRequest.addHeader("Accept-Encoding", "gzip");

			// Socket read and connection timeouts are both 60000 ms, so a stalled server ends in
			// an exception after a minute instead of holding this thread; the stale check tests a
			// pooled connection before it is reused.
			httpRequest.getParams().setIntParameter(
					"http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter(
					"http.connection.timeout",
					60000);
			httpRequest.getParams()
					.setParameter("http.connection.stalecheck", true);

			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = (HttpResponse) HttpClientHelper
					.getHttpClient().execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				// The body is decompressed only when the response's Content-Encoding mentions
				// gzip, since sending Accept-Encoding does not oblige the server to compress.
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains(
								"gzip")) {
					instream = new GZIPInputStream(instream);
				}

				String contentString;
				try {
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					// Only the wrapper created here is closed, and in finally, so it is released
					// even when reading the body fails.
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				Gson gson = new Gson();
				// The body is kept as a string so the same text can be parsed here and logged
				// after the SUCCEED broadcast; Gson reads it back through a stream.
				Reader reader = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				ServerBookInfos sBook = gson.fromJson(reader,
						ServerBookInfos.class);

				// The book is stored before SUCCEED is broadcast, so a listener reacting to
				// SUCCEED can read it; if storing throws, the catch-all handler sends ERROR
				// instead.
				SyncDataLogic.getInstance().parseTrialBook(sBook, userId);
				sendEvent(RequestEvent.GetTrialBook.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);
			} else {
				// Any status other than 200, for example 404, is reported as ERROR with the
				// message "Http StatusCode404", with no space before the number.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(
						RequestEvent.GetTrialBook.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetTrialBook.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (IOException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetTrialBook.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetTrialBook.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetTrialBook.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getTrialBook();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetTrialBook.END, "");
	}

	/**
	 * Every event goes out as an intent whose action is the GET_TRAIL_BOOK request type, with the
	 * event, message and ticket as extras.
	 */
	private void sendEvent(RequestEvent.GetTrialBook event, String msg) {
		Intent intent = new Intent(RequestType.GET_TRAIL_BOOK.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);

		CommunicationsManager.getInstance().sendBroadcast(intent);
	}
}
