/*
 * Fetches the user's series-book list with one GET, stores it through SyncDataLogic and reports
 * progress as broadcast Intents. run() sends START, calls getSubscription() and then sends END. A
 * 200 body is gunzipped if needed, parsed with Gson into ServerUserSeriesBooks and handed to
 * parseSubscription before its result code is judged. A 403 is checked for an expired session key,
 * and other statuses are errors. sendEvent raises the inherited isError flag for ERROR, TIMEOUT
 * and SESSION_FAIL.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerUserSeriesBooks;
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
import org.apache.http.params.CoreConnectionPNames;

/**
 * 取得現有訂閱清單
 */

public class GetSubscription extends Request {

	private static final String TAG = GetSubscription.class.getSimpleName();
	
	/**
	 * Only sessionKey goes into the URL; userId is passed on to SyncDataLogic.
	 */
	private String sessionKey;
	private String userId;
	
	public GetSubscription(final String sessionKey, final String userId){

		this.sessionKey = sessionKey;
		this.userId = userId;
	}
	

	@Override
	public void run() {
		// START goes out before the network call; because getSubscription catches every Exception,
		// END is still sent after a failure.
		sendEvent(RequestEvent.GetSubscription.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getSubscription();
		dbgLog(Request.TAG + "," + TAG, "end");
		// 就算有錯誤，到此也代表request的工作已經結束
		sendEvent(RequestEvent.GetSubscription.END, "");		
		
	}

	/**
	 * Broadcasts under the GET_SUBSCRIPTION action with event, message and ticket extras. ERROR,
	 * TIMEOUT and SESSION_FAIL set isError, which this class never clears.
	 */
	public void sendEvent(RequestEvent.GetSubscription e, String msg) {
		Intent intent = new Intent(RequestType.GET_SUBSCRIPTION.toString());
		intent.putExtra("event", e);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if (RequestEvent.GetSubscription.ERROR == e
				|| RequestEvent.GetSubscription.TIMEOUT == e
				|| RequestEvent.GetSubscription.SESSION_FAIL == e) {
			isError = true;
		}
	}

	/**
	 * Builds the URL from sessionKey, runs one GET with 60 s read and connect timeouts, and turns
	 * the status and result code into events. Socket timeouts, socket errors and connect timeouts
	 * become TIMEOUT; malformed URLs, JSON errors and every other exception become ERROR.
	 */
	private void getSubscription() {

		LogSystemManager logManager = LogSystemManager.getInst();
		String targetURL;
		HttpGet httpRequest = null;
		String responseData = null;

		try {

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			formatter.format(FeedApiURL.GetUserSeriesBookUrl(), sessionKey);
			targetURL = sb.toString();
			// The URL is logged under the ticket before the call, so it stays in the log even if
			// the request fails.
			logManager.KeepLogRecord(ticket,"Request", targetURL);
			formatter.close();

			dbgLog("UpdateBookList", "GetSubscription: " + targetURL);

			httpRequest = new HttpGet(targetURL);
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			httpRequest.getParams().setParameter(
					CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
			// gzip is only requested; unwrapping below depends on the response's Content-Encoding,
			// not on this header.
			httpRequest.addHeader("Accept-Encoding", "gzip");
			// 設定版本號
			setFeedHeader(httpRequest,FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient()
					.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				try {
					responseData = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						// Only the gzip wrapper is closed here; a plain entity stream is not.
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG,
						"data parsing");
				Gson gson = new Gson();
				InputStream stream = LogSystemManager
						.StringTOInputStream(responseData);
				Reader reader = new InputStreamReader(stream);
				// Malformed JSON throws JsonSyntaxException here, before parseSubscription, so
				// nothing is stored and an ERROR event is sent.
				ServerUserSeriesBooks sSeriesBooks = gson.fromJson(reader,
						ServerUserSeriesBooks.class);
				
				// The data goes to SyncDataLogic before the result code is checked, so it is
				// handed over whatever code the server returned.
				SyncDataLogic.getInstance().parseSubscription(sSeriesBooks,userId);
				Log.v(TAG, "GetSubscription getResultCode:" + sSeriesBooks.getResultCode());
				// resultCode 為 0 或 -3 時代表success
				String resultCode = sSeriesBooks.getResultCode();
				// A null result code would throw here and end up as ERROR through the catch-all.
				if (resultCode.equals("0") || resultCode.equals("-3")) {
					sendEvent(RequestEvent.GetSubscription.SUCCEED, "");
				} else {
					// For "-1" the listener gets SESSION_FAIL and then sendResultCode. Any other
					// failure code, for example "-2", sends only sendResultCode, with no SUCCEED
					// or ERROR event.
					if (resultCode.equals("-1")) {
						sendEvent(RequestEvent.GetSubscription.SESSION_FAIL, resultCode);
					}
					sendResultCode(resultCode, RequestType.GET_SUBSCRIPTION.toString());
				}

				// The body is logged after the events have gone out.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, 
						responseData);

			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				// 處理sessionKey過期了(403)
				String json = processSessionKeyFail(httpResponse);
				// A 403 counts as a session failure only when its body mentions "sessionKey".
				// Otherwise it is reported as ERROR.
				int errorI = json.indexOf("sessionKey");

				// A session failure sends SESSION_FAIL with "-1" and also reports "-1" through
				// sendResultCode.
				if (errorI != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetSubscription.SESSION_FAIL, "-1");
					sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetSubscription.ERROR, "Http StatusCode"
							+ httpResponse.getStatusLine().getStatusCode());
				}

			} else {
				// Any other status is logged and sent as ERROR; for example 500 gives the message
				// "Http StatusCode500".
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is " + 
			httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: "
								+ httpResponse.getStatusLine().getStatusCode());

				sendEvent(
						RequestEvent.GetSubscription.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket,new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "GetSubscription MalformedURLException");
			sendEvent(RequestEvent.GetSubscription.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket,new String("Exception"), 
					e.toString());
			dbgLog("UpdateBookList", "GetSubscription SocketTimeoutException");
			// SocketTimeoutException, SocketException and ConnectTimeoutException are all reported
			// as TIMEOUT.
			sendEvent(RequestEvent.GetSubscription.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket,new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "GetSubscription JsonSyntaxException");
			sendEvent(RequestEvent.GetSubscription.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket,new String("Exception"), 
					e.toString());
			dbgLog("UpdateBookList", "GetSubscription SocketException");
			sendEvent(RequestEvent.GetSubscription.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket,new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList",
					"GetSubscription ConnectTimeoutException");
			sendEvent(RequestEvent.GetSubscription.TIMEOUT, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket,new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "GetSubscription Exception");
			sendEvent(RequestEvent.GetSubscription.ERROR, e.getClass()
					.getSimpleName());
			e.printStackTrace();
		}
	}

}
