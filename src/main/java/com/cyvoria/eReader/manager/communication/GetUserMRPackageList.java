/*
 * Downloads the user's package list for a session key, parses it into ServerPackages and passes it
 * with the user id to SyncDataLogic, reporting each stage as a broadcast intent. run brackets the
 * work with START and END broadcasts. Between them, getMRPackageList builds the URL, issues a
 * gzip-capable GET and maps the outcome to SUCCEED, SESSION_FAIL, TIMEOUT or ERROR. sendEvent also
 * sets the isError field inherited from Request whenever a failure event goes out, so the request
 * object records the failure after run returns.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class GetUserMRPackageList extends Request {
	private static final String TAG = GetUserMRPackageList.class
			.getSimpleName();

	private String sessionKey;
	private String userId;

	public GetUserMRPackageList(String sessionKey, String userId) {
		this.sessionKey = sessionKey;
		this.userId = userId;
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetMRPackageList.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getMRPackageList();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetMRPackageList.END, "");
	}

	/**
	 * Send Event to Caller
	 * 
	 * @param event
	 *            이벤트
	 * @param msg
	 *            -1: 세션 만료
	 */
	public void sendEvent(RequestEvent.GetMRPackageList event, String msg) {
		Intent intent = new Intent(RequestType.GET_MR_PACKAGE_LIST.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);

		CommunicationsManager.getInstance().sendBroadcast(intent);
		// ERROR, TIMEOUT and SESSION_FAIL mark the request as failed, while START, END and SUCCEED
		// leave isError as it is; nothing shown here resets the field to false.
		if (RequestEvent.GetMRPackageList.ERROR == event
				|| RequestEvent.GetMRPackageList.TIMEOUT == event
				|| RequestEvent.GetMRPackageList.SESSION_FAIL == event)
			isError = true;
	}

	/**
	 * Returns nothing; results reach callers only through the broadcasts and through the data
	 * handed to SyncDataLogic.
	 */
	private void getMRPackageList() {
		StringBuilder pkgsb = new StringBuilder();
		Formatter pkgformatter = new Formatter(pkgsb);

		// The session key fills the URL template's format specifier. The URL is logged before the
		// try block, so even a request that fails at once leaves a record under its ticket.
		pkgformatter.format(FeedApiURL.GetUserMRPackageListUrl(), sessionKey);
		pkgformatter.close();
		String targetURL = pkgsb.toString();
		String contentString = null;

		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", targetURL);
		dbgLog("UpdateBookList", "UserMRPackege: " + targetURL);

		// The order of the catch handlers matters. SocketTimeoutException and
		// ConnectTimeoutException are not SocketExceptions, and JsonSyntaxException is unchecked,
		// so each must come before the broader IOException or Exception handler to get its own
		// event. Timeouts and socket errors become TIMEOUT; malformed URLs, bad JSON and every
		// other failure become ERROR.
		try {
			HttpGet httpRequest = new HttpGet(targetURL);
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			// Socket read and connection timeouts are 60000 ms each, so a silent server ends in a
			// timeout exception after a minute; the stale check tests a pooled connection before
			// reuse.
			httpRequest.getParams().setIntParameter(
					"http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter(
					"http.connection.timeout",
					60000);
			httpRequest.getParams()
					.setParameter("http.connection.stalecheck", true);
			httpRequest.addHeader("Accept-Encoding", "gzip");

			HttpResponse httpResponse = HttpClientHelper
					.getHttpClient().execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// The body is decompressed only when the response declares gzip encoding; the
				// wrapper is closed in finally so it is released even when reading fails.
				if (contentEncoding != null
						&& contentEncoding.getValue().contains(
								"gzip")) {
					instream = new GZIPInputStream(instream);
				}

				try {
					contentString = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing");
				// Appending lines without separators drops every line break. For example, a body
				// of {"a":\n1}\n becomes {"a":1}, which Gson parses the same way because line
				// breaks between JSON tokens are whitespace.
				BufferedReader r = new BufferedReader(new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString)));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				String jsonStr = total.toString();
				dbgLog(TAG, "MRPackegeParse:" + jsonStr);
				Gson gson = new Gson();
				ServerPackages serverPkg = gson.fromJson(jsonStr,
						ServerPackages.class);
				// a 200 response is treated as success
				serverPkg.setResultCode("0");

				// Package data is handed to SyncDataLogic before any result event is broadcast, so
				// a listener reacting to SUCCEED sees the updated packages.
				SyncDataLogic.getInstance().parseUserPackageInfo(serverPkg,
						userId);
				String resultCode = serverPkg.getResultCode();
				if (resultCode.equals("0")) {
					sendEvent(RequestEvent.GetMRPackageList.SUCCEED, "");
				} else {
					if (resultCode.equals("-1"))
						sendEvent(RequestEvent.GetMRPackageList.SESSION_FAIL, resultCode);
					sendResultCode(resultCode,
							RequestType.GET_MR_PACKAGE_LIST.toString());
				}
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);
			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				// A 403 counts as a session failure only when the text returned by
				// processSessionKeyFail mentions sessionKey. In that case SESSION_FAIL with "-1"
				// is broadcast along with the -1 result code; otherwise the 403 is a plain ERROR.
				contentString = processSessionKeyFail(httpResponse);
				if (contentString.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetMRPackageList.SESSION_FAIL, "-1");
					sendResultCode("-1",
							RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetMRPackageList.ERROR,
							"Http StatusCode 403");
				}
			} else {
				// Any other status, for example 500, is logged and broadcast as ERROR with the
				// message "Http StatusCode 500".
				dbgLog("GetUserMRPackageList", "ERROR StatusCode is="
						+ httpResponse.getStatusLine().getStatusCode());
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(
						RequestEvent.GetMRPackageList.ERROR,
						"Http StatusCode "
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList MalformedURLException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList SocketTimeoutException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList JsonSyntaxException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList SocketException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"getMRPackageList ConnectTimeoutException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (IOException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList IOException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList Exception");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, (e.getClass().getSimpleName()));
			e.printStackTrace();
		}
	}

}
