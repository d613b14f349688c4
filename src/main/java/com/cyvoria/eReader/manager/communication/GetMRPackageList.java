/*
 * Fetches the user's package list with a GET whose URL embeds the session key, parses the JSON
 * reply into ServerPackages with Gson and hands it with userId to
 * SyncDataLogic.parseUserPackageInfo before checking the result code. run brackets the work with
 * START and END broadcasts; in between, resultCode "0" gives SUCCEED and "-1" gives SESSION_FAIL.
 * Non-200 statuses and most exceptions give ERROR, while socket and timeout exceptions give
 * TIMEOUT. ERROR, TIMEOUT and SESSION_FAIL all raise the inherited isError flag.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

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
import org.apache.http.params.HttpConnectionParams;

public class GetMRPackageList extends Request {
	private static final String TAG = GetMRPackageList.class.getSimpleName();
	private String sessionKey;
	private String userId;

	public GetMRPackageList(String sessionKey, String userId) {
		this.sessionKey = sessionKey;
		this.userId = userId;
	}

	@Override
	public void run() {
		// getMRPackageList catches every Exception, so END follows a failed request too.
		sendEvent(RequestEvent.GetMRPackageList.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getMRPackageList();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetMRPackageList.END, "");
	}

	public void sendEvent(RequestEvent.GetMRPackageList event, String msg) {
		Intent intent = new Intent(RequestType.GET_MR_PACKAGE_LIST.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// SESSION_FAIL and TIMEOUT mark the request as failed just as ERROR does.
		if (RequestEvent.GetMRPackageList.ERROR == event
				|| RequestEvent.GetMRPackageList.TIMEOUT == event
				|| RequestEvent.GetMRPackageList.SESSION_FAIL == event) {
			this.isError = true;
		}
	}

	private void getMRPackageList() {
		StringBuilder pkgsb = new StringBuilder();
		Formatter pkgformatter = new Formatter(pkgsb);
		// GetPKGUrl is a format pattern whose specifier receives sessionKey, so the built URL
		// carries the session key and is logged in full below.
		pkgformatter.format(FeedApiURL.GetPKGUrl(), sessionKey);
		pkgformatter.close();
		String targetURL = pkgsb.toString();
		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", targetURL);
		dbgLog("UpdateBookList", "MRPackege: " + targetURL);
		try {
			HttpGet httpRequest = new HttpGet(targetURL);
			// Read and connect timeouts are both 60000 ms; expiry surfaces as
			// SocketTimeoutException or ConnectTimeoutException, both reported as TIMEOUT.
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 60000);
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
			httpRequest.getParams().setParameter("http.connection.stalecheck",
					true);

			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				// 取得jason内容为字串
				String contentString;
				try {
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing");
				// Re-reads the body line by line and joins the lines with no separator, so
				// "{\n\"a\":1\n}" becomes "{\"a\":1}"; the JSON stays valid because line breaks
				// between tokens carry no meaning.
				BufferedReader r = new BufferedReader(new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString)));
				StringBuilder total = new StringBuilder();
				for (String line = r.readLine(); line != null; line = r
						.readLine()) {
					total.append(line);
				}

				Log.v(TAG, "MRPackegeParse:" + total.toString());
				Gson gson = new Gson();

				ServerPackages serverPkg = gson.fromJson(total.toString(),
						ServerPackages.class);
				// Package data is passed on before resultCode is checked, so it reaches
				// SyncDataLogic even when the code is not "0". An empty body makes Gson return
				// null, and a null report or result code ends as a NullPointerException in the
				// final catch, sent as ERROR.
				SyncDataLogic.getInstance()
						.parseUserPackageInfo(serverPkg, userId);
				String resultCode = serverPkg.getResultCode();
				if (resultCode.equals("0")) {
					sendEvent(RequestEvent.GetMRPackageList.SUCCEED, "");
				} else if (resultCode.equals("-1")) {
					// "-1" both broadcasts SESSION_FAIL with the code and passes it to
					// sendResultCode.
					sendEvent(RequestEvent.GetMRPackageList.SESSION_FAIL,
							resultCode);
					sendResultCode(resultCode,
							RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					// Codes other than "0" and "-1" go only to sendResultCode, with no SUCCEED or
					// ERROR broadcast from here.
					sendResultCode(resultCode,
							RequestType.GET_MR_PACKAGE_LIST.toString());
				}
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, contentString);
			} else {
				// Non-200 responses are logged and reported with the status only, and the body is
				// discarded without being parsed.
				if (httpResponse.getEntity() != null) {
					try {
						// consumeContent releases what the entity holds; an IOException there is
						// ignored because the status is still logged and reported.
						httpResponse.getEntity().consumeContent();
					} catch (IOException ignored) {
					}
				}
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				// The message is "Http StatusCode " plus the number, e.g. "Http StatusCode 503".
				sendEvent(
						RequestEvent.GetMRPackageList.ERROR,
						"Http StatusCode "
								+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList MalformedURLException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList SocketTimeoutException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			// Gson throws this unchecked exception when the body is not valid JSON for
			// ServerPackages.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList JsonSyntaxException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList SocketException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList ConnectTimeoutException");
			sendEvent(RequestEvent.GetMRPackageList.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (IOException e) {
			// Java rejects a subclass clause after its superclass, so the socket, timeout and URL
			// clauses stay above this one; remaining IOExceptions give ERROR.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList IOException");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getMRPackageList Exception");
			sendEvent(RequestEvent.GetMRPackageList.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		}
	}
}
