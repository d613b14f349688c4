/*
 * Fetches one page of web articles for a user from the feed server and turns the reply into events
 * and stored data. run() broadcasts START, calls getWebArticles() and then broadcasts END.
 * getWebArticles() builds the URL from sessionKey, index and category and sends a GET that accepts
 * gzip. On HTTP 200 it parses the JSON into ServerWebArticles and hands it to SyncDataLogic with
 * userId and category. Status codes and exceptions become SUCCEED, ERROR, TIMEOUT or SESSION_FAIL
 * events through sendEvent(), and the last three also mark the request as failed.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerWebArticles;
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

public class GetWebArticles extends Request{
	/**
	 * sessionKey only goes into the request URL, while userId selects whose stored web articles
	 * are deleted and parsed.
	 */
	private String sessionKey;
	private String userId;
	/** The index. */
	public int index = 0;
	/** The category. */
	public String category = "-1";
	/**
	 * Instantiates a new web articles request.
	 * 
	 * @param sessionKey
	 *            the session key
	 * @param userId
	 *            the user id
	 * @param index
	 *            the start index, 0 if not a number
	 * @param category
	 *            the category, "-1" for all categories
	 */
	public GetWebArticles(String sessionKey, String userId, String index, String category) {
		this.sessionKey = sessionKey;
		this.userId = userId;
		// A non-numeric index falls back to 0, so "20" gives 20 but "abc" gives 0. A fallback of 0
		// also makes the request behave as a first page and clear stored articles.
		try {
			this.index = Integer.valueOf(index).intValue();
		} catch (NumberFormatException e) {
			this.index = 0;
		}
		this.category = category;
	}
	/* (non-Javadoc)
	 * @see com.cyvoria.eReader.manager.communication.Request#run()
	 */
	@Override
	public void run() {
		this.sendEvent(RequestEvent.GetWebArticles.START, "");
		this.dbgLog(Request.TAG + "," + TAG, "start");
		this.getWebArticles();
		this.dbgLog(Request.TAG + "," + TAG, "end");
		this.sendEvent(RequestEvent.GetWebArticles.END, "");
	}
	
	private void getWebArticles() {
		LogSystemManager logManager = LogSystemManager.getInst();		
		try {

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			String targetURL = "";
			// Category "-1" selects the all-categories URL, filled with sessionKey and index. Any
			// other value selects the category URL, which takes the category as a third argument.
			if (this.category.equals("-1")) {
				formatter.format(FeedApiURL.GetWebArticlesUrl(), this.sessionKey, this.index);
			} else {
				formatter.format(FeedApiURL.GetWebArticlesByCategoryUrl(), this.sessionKey, this.index, this.category);
			}
			targetURL = sb.toString();
			
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			this.dbgLog("UpdateBookList", "getWebArticles: " + targetURL);
			HttpGet request = new HttpGet(targetURL);
			// The read and connect timeouts are both 60000 ms, i.e. 60 seconds. Timeouts surface
			// through the catch blocks below as TIMEOUT events.
			request.getParams().setIntParameter(
					org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT,
					60000);
			request.getParams().setIntParameter(
					org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT,
					60000);
			request.getParams().setParameter(
					org.apache.http.params.CoreConnectionPNames.STALE_CONNECTION_CHECK,
					true);
			// gzip is only requested here. The reply is unwrapped below only when its
			// Content-Encoding header contains "gzip".
			request.addHeader("Accept-Encoding", "gzip");
			this.setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(request);
			
			// check the http status code
			if (httpResponse.getStatusLine().getStatusCode() == 200) {							
				InputStream is = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")){
				  is = new GZIPInputStream(is);
				}
				String contentString;
				try {
					contentString = LogSystemManager.InputStreamTOString(is);	
				} finally {
					// This finally closes the stream only when it was wrapped in a
					// GZIPInputStream.
					if (is instanceof GZIPInputStream) {
						FileUtil.safeClose(is);
					}
				}
				
				// parse json response
				this.dbgLog(Request.TAG + "," + TAG, "data parsing");
				Gson gson = new Gson();
				// The body was read into contentString first, so the same text can be parsed here
				// and written to the log after processing.
				Reader re = new InputStreamReader(LogSystemManager.StringTOInputStream(contentString));
				ServerWebArticles sWebArticles = gson.fromJson(re,
						ServerWebArticles.class);
				// The result code is set to "0" before parseWebArticle runs, and the check below
				// reads it after that call. That check accepts "0" or "1", the values of
				// RECEIVED_DATA and NO_DATA, as success.
				sWebArticles.setResultCode("0");
								
				// A first page (index 0) replaces the user's stored web articles, while later
				// pages leave what is already stored.
				if (this.index == 0)
					BookDBManager.getInst().deleteAllWebArticlesByUser(this.userId);
				
				SyncDataLogic.getInstance().parseWebArticle(sWebArticles, this.userId, this.category);
								
				Log.v(TAG, "GetWebArticles getResultCode:"+sWebArticles.getResultCode());
				String resultCode = sWebArticles.getResultCode();
				if (!"0".equals(resultCode) && !"1".equals(resultCode)) {
					sendEvent(RequestEvent.GetWebArticles.ERROR, "UNKNOWN_ERROR, result code:" + resultCode);
				} else {
					sendEvent(RequestEvent.GetWebArticles.SUCCEED, "");
				}

				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);
			} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// A 404 means the server has no articles and counts as SUCCEED. On the first page
				// it still empties the user's stored articles.
				dbgLog(TAG, "404 , no data");
				
				if (this.index == 0)
					BookDBManager.getInst().deleteAllWebArticlesByUser(this.userId);
				
				sendEvent(RequestEvent.GetWebArticles.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"no data");
			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				String msg = this.processSessionKeyFail(httpResponse);
				// A 403 only raises SESSION_FAIL when the message mentions sessionKey; any other
				// 403 is reported as ERROR.
				if (msg.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetWebArticles.SESSION_FAIL, "-1");
					sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetWebArticles.ERROR, "Http StatusCode"
							+ httpResponse.getStatusLine().getStatusCode());
				}
			} else {
				// Any other status, e.g. 500, is logged and reported as ERROR, with the status
				// code in the message.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList", "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.GetWebArticles.ERROR, 
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}			
		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles MalformedURLException");			
			sendEvent(RequestEvent.GetWebArticles.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles SocketTimeoutException");			
			sendEvent(RequestEvent.GetWebArticles.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles JsonSyntaxException");			
			sendEvent(RequestEvent.GetWebArticles.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles SocketException");			
			sendEvent(RequestEvent.GetWebArticles.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles ConnectTimeoutException");			
			sendEvent(RequestEvent.GetWebArticles.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetWebArticles Exception");			
			sendEvent(RequestEvent.GetWebArticles.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}

	}
		
	/**
	 * Broadcasts a web articles event and marks the request as failed on errors.
	 * @param event
	 * @param msg
	 */
	public void sendEvent(RequestEvent.GetWebArticles event, String msg) {
		// The broadcast action is GET_WEB_ARTICLE, and the ticket lets receivers match each event
		// to this request.
		Intent i = new Intent(RequestType.GET_WEB_ARTICLE.toString());
		i.putExtra("ticket", this.ticket);
		i.putExtra("event", event);
		i.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(i);

		// ERROR, TIMEOUT and SESSION_FAIL set isError to true, and nothing here resets it. START,
		// END and SUCCEED leave it unchanged.
		if (RequestEvent.GetWebArticles.ERROR == event
				|| RequestEvent.GetWebArticles.TIMEOUT == event
				|| RequestEvent.GetWebArticles.SESSION_FAIL == event) {
			this.isError = true;
		}
	}
	
	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";
}
