/*
 * Fetches the user's rent history for a session key and date, reports progress as broadcast
 * intents, and delivers the parsed history or an error code as a UserRentHistoryEvent on the
 * BusProvider bus. run registers this object on the bus, sends START, performs the request, sends
 * END and then unregisters. getUserRentHistory issues a gzip-capable GET, turns the status or
 * exception into SUCCEED, SESSION_FAIL, TIMEOUT or ERROR broadcasts, and then posts a bus event
 * once the try block is done. Requests, responses and exceptions are logged per ticket through
 * LogSystemManager.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.event.UserRentHistoryEvent;
import com.cyvoria.eReader.server.data.ServerUserRentHistory;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.BusProvider;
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

public class GetUserRentHistory extends Request {
	public int index = 0;

	private String sessionKey;
	private String userId;
	private String date;

	public GetUserRentHistory(String sessionKey, String userId, String date) {
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.date = date;
	}
	
	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";

	@Override
	public void run() {
		// Registration happens before the request and unregistration after END, so this object
		// stays on the bus for the whole time its own UserRentHistoryEvent is posted.
		BusProvider.getInstance().register(this);
		sendEvent(RequestEvent.GetUserRentHistory.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getUserRentHistory();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetUserRentHistory.END, "");
		BusProvider.getInstance().unregister(this);
	}

	private void getUserRentHistory() {
		LogSystemManager logManager = LogSystemManager.getInst();
		String targetURL = "";

		// This local flag is separate from the isError field that sendEvent sets, and it alone
		// decides which UserRentHistoryEvent is posted. errorCode stays -1 for a 404 and for every
		// exception, and takes the HTTP status for a 403 and for other failed statuses.
		boolean isError = false;
		ServerUserRentHistory sUserRentHistory = null;
		int errorCode = -1;

		// SocketTimeoutException, ConnectTimeoutException and SocketException map to TIMEOUT.
		// Malformed URLs, JSON syntax errors and anything else map to ERROR. The specific handlers
		// sit before the catch-all Exception handler so each keeps its own event.
		try {
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// The session key and date fill the URL template's format specifiers in that order.
			formatter.format(FeedApiURL.GetUserRentHistoryUrl(), sessionKey,
					date);

			targetURL = sb.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			dbgLog("GetUserRentHistory", "GetUserRentHistory: " + targetURL);

			HttpGet httpRequest = new HttpGet(targetURL);

			// Socket read and connection timeouts are 60000 ms each; the stale check tests a
			// pooled connection before it is reused.
			httpRequest.getParams().setIntParameter(
					"http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter(
					"http.connection.timeout",
					60000);
			httpRequest.getParams()
					.setParameter("http.connection.stalecheck", true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper
					.getHttpClient().execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// The body is decompressed only when the response declares gzip encoding, and only
				// that wrapper is closed, in finally, so it is released even when reading fails.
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
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing > "
						+ contentString);
				Gson gson = new Gson();
				Reader reader = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				// Gson returns null for an empty body. The getMsisdn call then throws, the
				// catch-all handler broadcasts ERROR, and the bus event carries errorCode -1.
				sUserRentHistory = gson.fromJson(reader,
						ServerUserRentHistory.class);

				SystemManager
						.dbgLog("", "acount >> " + sUserRentHistory.getMsisdn());

				// SUCCEED is broadcast here, before the bus event that carries the parsed history
				// is posted after the try block.
				sendEvent(RequestEvent.GetUserRentHistory.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);
			}
			// 404 means there is no rent history
			else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// A 404 is broadcast as SUCCEED, yet it still takes the error path for the bus
				// event, which then carries errorCode -1 and no history.
				dbgLog(TAG, "404 , no data");
				sendEvent(RequestEvent.GetUserRentHistory.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"no data");
				isError = true;
				
			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				// The SESSION_FAIL broadcast and the -1 result code go out only when the text from
				// processSessionKeyFail mentions sessionKey. Otherwise no broadcast is sent for
				// the 403, and only the bus event reports it, with errorCode 403.
				String contentString = processSessionKeyFail(httpResponse);
				if (contentString.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetUserRentHistory.SESSION_FAIL, "-1");
					sendResultCode("-1",
							RequestType.GET_MR_PACKAGE_LIST.toString());
				}
				isError = true;
				errorCode = httpResponse.getStatusLine().getStatusCode();
			} else {
				// Any other status, for example 500, is broadcast as ERROR with the message "Http
				// StatusCode500" and posted on the bus with errorCode 500.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList", "StatusCode: "
						+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(
						RequestEvent.GetUserRentHistory.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
				isError = true;
				errorCode = httpResponse.getStatusLine().getStatusCode();
			}
		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetUserRentHistory MalformedURLException");
			sendEvent(RequestEvent.GetUserRentHistory.ERROR, 
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetUserRentHistory SocketTimeoutException");
			sendEvent(RequestEvent.GetUserRentHistory.TIMEOUT, 
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetUserRentHistory JsonSyntaxException");
			sendEvent(RequestEvent.GetUserRentHistory.ERROR, 
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetUserRentHistory SocketException");
			sendEvent(RequestEvent.GetUserRentHistory.TIMEOUT, 
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetUserRentHistory ConnectTimeoutException");
			sendEvent(RequestEvent.GetUserRentHistory.TIMEOUT,
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetUserRentHistory Exception");
			sendEvent(RequestEvent.GetUserRentHistory.ERROR,
					(e.getClass().getSimpleName()));
			e.printStackTrace();
			isError = true;
		}

		// The bus event is posted once the request has been classified and before run sends END,
		// carrying either the parsed history or the error code.
		if (!isError) {
			BusProvider.getInstance().post(new UserRentHistoryEvent(userId, sUserRentHistory));
		} else {
			BusProvider.getInstance().post(new UserRentHistoryEvent(userId, errorCode));
		}
	}

	/**
	 * Send Event to Caller
	 * 
	 * @param event
	 *            이벤트
	 * @param msg
	 *            -1: 세션 만료
	 */
	public void sendEvent(RequestEvent.GetUserRentHistory event, String msg) {
		// Each message is also written to the Android error log. ERROR, TIMEOUT and SESSION_FAIL
		// set the isError field inherited from Request, not the local flag in getUserRentHistory.
		Log.e("", "msg > " + msg);
		Intent intent = new Intent(RequestType.GET_USER_RENT_HISTOY.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if (RequestEvent.GetUserRentHistory.ERROR == event
				|| RequestEvent.GetUserRentHistory.TIMEOUT == event
				|| RequestEvent.GetUserRentHistory.SESSION_FAIL == event)
			isError = true;
	}

}
