/*
 * Builds a recommended-keyword feed request for one device and keyword amount, and reports through
 * broadcasts tagged with a ticket. run broadcasts START and then END. getRecommendKeyword sends a
 * GET with 60-second timeouts and gzip support, parses the JSON into ServerRecommendKeyword, and
 * passes it with userId to SyncDataLogic. It then maps the result code, the HTTP status or an
 * exception to a RequestEvent. sendEvent sets the inherited isError flag for ERROR, TIMEOUT and
 * SESSION_FAIL.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Recommend Keyword data Request class
 */
public class GetRecommendKeyword extends Request {
	/** TAG */
	private static final String TAG = GetRecommendKeyword.class
			.getSimpleName();
	/** local usage string */
	public static final String BOOKS = "BOOKS";
	/**
	 * amount defaults to "1" and userId to empty, but the constructor overwrites both; amount
	 * stays a String because it is only substituted into the URL.
	 */
	private String amount = "1", device, userId = "";

	/**
	 * Constructor
	 * 
	 * @param device
	 *            - user device
	 * @param amount
	 *            - keyword amount
	 * @param userId
	 *            - current user id
	 */
	public GetRecommendKeyword(String device, String amount,
			String userId) {
		this.device = device;
		this.amount = amount;
		this.userId = userId;
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetRecommendKeyword.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetRecommendKeyword.END, "");
	}

	/**
	 * Get recommend keyword
	 */
	private void getRecommendKeyword() {
		StringBuilder sb = new StringBuilder();
		@SuppressWarnings("resource")
		Formatter formatter = new Formatter(sb);
		// The template receives device and then amount. Closing the Formatter does not clear sb,
		// so the URL can still be read from it afterwards.
		formatter.format(FeedApiURL.GetRecommendKeywordUrl(), device, amount);
		formatter.close();
		String targetURL = sb.toString();

		// The logger is fetched before the try so every catch below can record its exception under
		// the same ticket.
		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", targetURL);
		dbgLog("UpdateBookList", "get keyword:" + targetURL);

		try {
			HttpGet request = new HttpGet(targetURL);
			// Both timeouts are 60000 ms; the stale check makes a reused connection get tested
			// before the request is sent on it.
			request.getParams().setIntParameter("http.socket.timeout", 60000);
			request.getParams().setIntParameter("http.connection.timeout", 60000);
			request.getParams().setParameter("http.connection.stalecheck", true);
			request.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse response = HttpClientHelper.getHttpClient().execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					is = new GZIPInputStream(is);
				}
				String contentString;
				// The body is buffered as a String so it can be parsed and later logged; only a
				// GZIP wrapper is closed in finally.
				try {
					contentString = LogSystemManager.InputStreamTOString(is);
				} finally {
					if (is instanceof GZIPInputStream) {
						FileUtil.safeClose(is);
					}
				}

				Gson gson = new Gson();
				Reader r = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));
				ServerRecommendKeyword recommendKeyword = gson.fromJson(r,
						ServerRecommendKeyword.class);
				// resultCode is read before parseSearchKeywords, so a null parse result from an
				// empty body throws here, SyncDataLogic is not called, and the generic catch
				// reports ERROR.
				String resultCode = recommendKeyword.getResultCode();
				SyncDataLogic.getInstance().parseSearchKeywords(
						recommendKeyword, userId);
				dbgLog(Request.TAG + "," + TAG, "result code:"
						+ resultCode);
				// Codes "0" and "1" are success. Every other code is passed to sendResultCode, and
				// only "-1" also broadcasts SESSION_FAIL, so for example "-2" goes to
				// sendResultCode with no event from this method.
				if (resultCode.equals("0") || resultCode.equals("1")) {
					sendEvent(RequestEvent.GetRecommendKeyword.SUCCEED, "");
				} else {
					if (resultCode.equals("-1")) {// session key failure
						sendEvent(RequestEvent.GetRecommendKeyword.SESSION_FAIL,
								resultCode);
					}
					sendResultCode(resultCode, RequestType.GET_RECOMMEND_KEYWORD.toString());
				}

				// The raw body is logged only after a 200 response has been parsed and its event
				// sent.
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, contentString);
			} else if (response.getStatusLine().getStatusCode() == 403) {
				String contentString = processSessionKeyFail(response);

				// A 403 without "sessionKey" in the body is reported as ERROR.
				if (contentString.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetRecommendKeyword.SESSION_FAIL, "-1");
					sendResultCode("-1",
							RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetRecommendKeyword.ERROR, "Http StatusCode"
							+ response.getStatusLine().getStatusCode());
				}
			} else {
				// Any status other than 200 or 403, for example 500, gives ERROR with the message
				// "Http StatusCode500", with no space before the number.
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, "StatusCode is "
						+ response.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.GetRecommendKeyword.ERROR, "Http StatusCode"
						+ response.getStatusLine().getStatusCode());
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException are IOException subtypes, so Java
			// requires them ahead of the IOException handler; only the socket timeout becomes
			// TIMEOUT.
			e.printStackTrace();
			sendEvent(RequestEvent.GetRecommendKeyword.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		} catch (SocketTimeoutException e) {
			dbgLog(Request.TAG + "," + TAG,
					"SocketTimeoutException");
			e.printStackTrace();
			sendEvent(RequestEvent.GetRecommendKeyword.TIMEOUT, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			sendEvent(RequestEvent.GetRecommendKeyword.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			sendEvent(RequestEvent.GetRecommendKeyword.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		}
	}

	/**
	 * Send event broadcast message
	 * 
	 * @param event
	 * @param msg
	 */
	public void sendEvent(RequestEvent.GetRecommendKeyword event, String msg) {
		// The broadcast action is the GET_RECOMMEND_KEYWORD request type; the "ticket" extra tells
		// receivers which request sent it.
		Intent intent = new Intent(RequestType.GET_RECOMMEND_KEYWORD.toString());
		intent.putExtra("ticket", this.ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// isError is set for the three failure events and never cleared here.
		if (RequestEvent.GetRecommendKeyword.ERROR == event
				|| RequestEvent.GetRecommendKeyword.TIMEOUT == event
				|| RequestEvent.GetRecommendKeyword.SESSION_FAIL == event) {
			isError = true;
		}
	}
}
