/*
 * Fetches the recommended-book feed for one device and session, hands the parsed result to
 * SyncDataLogic for the given user, and reports progress as broadcasts. run wraps getRecommendBook
 * between START and END events. getRecommendBook builds the URL, sends a GET that accepts gzip,
 * and maps the server's result code, the HTTP status or a thrown exception to one event. It also
 * records the request, the response and any exception in LogSystemManager under this request's
 * ticket. sendEvent is the only broadcast path, and it sets the inherited isError flag for ERROR,
 * TIMEOUT and SESSION_FAIL.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Recommend book data Request class
 */
public class GetRecommendBook extends Request{
	/** result code */
	public static final String RECEIVED_DATA = "0";
	/**
	 * NO_DATA counts as success like RECEIVED_DATA; "-1" maps to SESSION_FAIL, "-2" to ERROR with
	 * a PARAMETER_ERROR message, and any other code to ERROR with an UNKNOWN_ERROR message.
	 */
	public static final String NO_DATA = "1";
	public static final String SESSION_KEY_FAILURE = "-1";
	public static final String PARAMETER_ERROR = "-2";
	/**
	 * Only userId starts as the empty string and sessionKey and device start null, but the
	 * constructor assigns all three.
	 */
	private String sessionKey, device, userId = "";

	/**
	 * Constructor.
	 * 
	 * @param device
	 *            - user device
	 * @param userId
	 *            - current user id;
	 * @param sessionKey
	 *            - user session key
	 */
	public GetRecommendBook(String device, String userId, String sessionKey) {
		this.userId = userId;
		this.device = device;
		this.sessionKey = sessionKey;
	}

	/**
	 * getRecommendBook catches Exception itself, so an END broadcast still follows an ERROR or
	 * TIMEOUT event.
	 */
	@Override
	public void run() {
		sendEvent(RequestEvent.GetRecommendBook.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getRecommendBook();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetRecommendBook.END, "");
	}

	/**
	 * Get recommend book
	 */
	private void getRecommendBook() {
		LogSystemManager logManager = LogSystemManager.getInst();

		try {
			StringBuilder sb = new StringBuilder();
			// The Formatter writes into sb, filling the FeedApiURL template with device and then
			// sessionKey, in that order.
			@SuppressWarnings("resource")
			Formatter formatter = new Formatter(sb);
			formatter.format(FeedApiURL.GetRecommendBookUrl(), device,
					sessionKey);
			String targetURL = sb.toString();

			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();
			dbgLog("UpdateBookList", "getRecommendBook: " + targetURL);
			HttpGet httpRequest = new HttpGet(targetURL);
			// Socket read and connection timeouts are both 60000 ms (60 seconds); the stale check
			// makes the client test a reused connection before sending on it.
			httpRequest.getParams().setIntParameter("http.socket.timeout",
					60000);
			httpRequest.getParams().setIntParameter(
					"http.connection.timeout", 60000);
			httpRequest.getParams().setParameter(
					"http.connection.stalecheck", true);
			// Asking for gzip means the body may come back compressed, so the Content-Encoding
			// check below decides whether to unwrap it.
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest,
					Request.FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(
					httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// contains rather than equals, so a header value such as "x-gzip" also triggers
				// decompression.
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String contentString;
				// The body is read fully into a String so the same text can be parsed and then
				// logged. Only the GZIP wrapper is closed in finally; a plain entity stream is not
				// closed here.
				try {
					contentString = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing");

				Gson gson = new Gson();
				// Gson reads from a stream rebuilt from the saved string; malformed JSON throws
				// JsonSyntaxException, which the catch below reports as ERROR.
				Reader r = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				ServerRecommendBooks sRecommendBooks = gson.fromJson(r,
						ServerRecommendBooks.class);
				// The parsed books reach SyncDataLogic before the result code is checked, so this
				// runs for every code. An empty body makes Gson return null, and the first method
				// call on it ends in the generic Exception catch as ERROR.
				SyncDataLogic.getInstance().parseRecommendBook(sRecommendBooks, userId);

				Log.v(TAG, "getRecommendBook getResultCode:"
						+ sRecommendBooks.getResultCode());

				String resultCode = sRecommendBooks.getResultCode();
				// For example, code "1" sends SUCCEED with an empty message, while "-1" sends
				// SESSION_FAIL and also forwards the code through sendResultCode.
				if (RECEIVED_DATA.equals(resultCode)
						|| NO_DATA.equals(resultCode)) {
					sendEvent(RequestEvent.GetRecommendBook.SUCCEED, "");
				}
				// Session Key Failure
				else if (SESSION_KEY_FAILURE.equals(resultCode)) {
					sendEvent(RequestEvent.GetRecommendBook.SESSION_FAIL,
							resultCode);
					sendResultCode(resultCode,
							RequestType.GET_RECOMMEND_BOOK.toString());
				}
				// Parameter Error
				else if (PARAMETER_ERROR.equals(resultCode)) {
					sendEvent(RequestEvent.GetRecommendBook.ERROR,
							"PARAMETER_ERROR, result code:" + resultCode);
				} else {
					sendEvent(RequestEvent.GetRecommendBook.ERROR,
							"UNKNOWN_ERROR, result code:" + resultCode);
				}

				// The full response body is logged only on the 200 path, after the event has gone
				// out.
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, contentString);
			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				// A 403 counts as a session failure only when the body mentions "sessionKey".
				// Otherwise it is reported as ERROR.
				String contentString = processSessionKeyFail(httpResponse);

				if (contentString.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetRecommendBook.SESSION_FAIL,
							SESSION_KEY_FAILURE);
					sendResultCode(SESSION_KEY_FAILURE,
							RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetRecommendBook.ERROR, "Http StatusCode"
							+ httpResponse.getStatusLine().getStatusCode());
				}
			} else {
				// The unread body is consumed so the connection is released back to the client; a
				// failure here is ignored because the status code alone decides the ERROR event.
				if (httpResponse.getEntity() != null) {
					try {
						httpResponse.getEntity().consumeContent();
					} catch (Exception ignored) {
					}
				}
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, "StatusCode is "
						+ httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: " + httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.GetRecommendBook.ERROR, "Http StatusCode"
						+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook MalformedURLException");
			sendEvent(RequestEvent.GetRecommendBook.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// Timeouts and socket failures map to TIMEOUT rather than ERROR. Each handler logs
			// under the ticket, broadcasts the exception's simple class name and prints the trace.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook SocketTimeoutException");
			sendEvent(RequestEvent.GetRecommendBook.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook JsonSyntaxException");
			sendEvent(RequestEvent.GetRecommendBook.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook SocketException");
			sendEvent(RequestEvent.GetRecommendBook.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook ConnectTimeoutException");
			sendEvent(RequestEvent.GetRecommendBook.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			// Catch-all for any other Exception, including a NullPointerException from a null
			// parse result, reported as ERROR.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendBook Exception");
			sendEvent(RequestEvent.GetRecommendBook.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Send event broadcast message
	 * 
	 * @param event
	 * @param msg
	 */
	public void sendEvent(RequestEvent.GetRecommendBook event, String msg) {
		// The broadcast action is the GET_RECOMMEND_BOOK request type, and the "ticket" extra
		// identifies which request sent it.
		Intent intent = new Intent(RequestType.GET_RECOMMEND_BOOK.toString());
		intent.putExtra("ticket", this.ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// isError is only ever set here, never cleared, so once a failure event is sent it stays
		// true even after END.
		if (RequestEvent.GetRecommendBook.ERROR == event
				|| RequestEvent.GetRecommendBook.TIMEOUT == event
				|| RequestEvent.GetRecommendBook.SESSION_FAIL == event) {
			isError = true;
		}
	}
}
