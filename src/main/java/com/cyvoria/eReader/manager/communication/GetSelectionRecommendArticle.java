/*
 * Fetches a page of recommended articles from the feed server with one HTTP GET, stores them
 * locally and reports progress as broadcast Intents. run() sends START, calls
 * getSelectionRecommendArticle() and then sends END, with the fetch reporting its outcome in
 * between. The constructor parses the paging values and keeps the category, which picks one of two
 * URL templates. A 200 body is gunzipped if needed, parsed with Gson into ServerRecommendArticles
 * and handed to SyncDataLogic, after the current user's VIP articles are deleted if clearData is
 * set. sendEvent also raises the inherited isError flag for failure events.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerRecommendArticles;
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

public class GetSelectionRecommendArticle extends Request {
	private String sessionKey;
	private String device;
	private String userId;
	private boolean clearData;
	/**
	 * Paging start and page size; the constructor replaces both and falls back to 0 and 100 when
	 * its strings do not parse.
	 */
	public int index = 0;
	public int limit = 100;
	/**
	 * "-1" selects the URL template without a category; any other value is passed as the last
	 * format argument.
	 */
	public String category = "-1";
	
	/**
	 * The 200 branch treats these two result codes as success.
	 */
	public final static String RECEIVED_DATA = "0";
	public final static String NO_DATA = "1";
	
	/**
	 * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text. So
	 * index "abc" becomes 0 and limit null becomes 100, while limit "20" gives 20. category is
	 * stored as given; if it is null, the later equals call throws and the fetch's catch-all
	 * reports ERROR.
	 */
	public GetSelectionRecommendArticle(final String sessionKey,
			final String device, final String userId, final String index,
			final String limit, final boolean clearData, final String category) {

		this.sessionKey = sessionKey;
		this.device = device;
		this.userId = userId;
		this.clearData = clearData; 
		try {
			this.index = Integer.valueOf(index).intValue();
		} catch (NumberFormatException e){
			this.index = 0;
		}
		try {
			this.limit = Integer.valueOf(limit).intValue();
		} catch (NumberFormatException e){
			this.limit = 100;
		}
		
		this.category = category;
	}

	@Override
	public void run() {
		// START goes out before any network work; because getSelectionRecommendArticle catches
		// every Exception, END still follows a failed fetch.
		sendEvent(RequestEvent.GetRecommendArticle.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getSelectionRecommendArticle();
		dbgLog(Request.TAG + "," + TAG, "end");
		// 就算有錯誤，到此也代表request的工作已經結束
		sendEvent(RequestEvent.GetRecommendArticle.END, "");
	}

	/**
	 * Builds the URL, runs one GET and turns the status code into events. 200 parses and stores
	 * the body, 404 counts as success with nothing stored, 403 is checked for an expired session
	 * key, and any other status is ERROR. Each caught exception is logged under the ticket before
	 * its event is sent.
	 */
	private void getSelectionRecommendArticle() {
		LogSystemManager logManager = LogSystemManager.getInst();
		String targetURL;
		HttpGet httpRequest = null;
		String responseData = null;

		try {

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			
			// The arguments fill the template's placeholders in order: sessionKey, index, limit
			// and, for a real category, the category last.
			if(category.equals("-1")){
				formatter.format(FeedApiURL.GetRecommendChapterUrl(), sessionKey,index,limit);
			} else {
				formatter.format(FeedApiURL.GetRecommendChapterByCategoryUrl(), sessionKey,index,limit,category);
			}
			
			
			targetURL = sb.toString();

			// The request URL is logged under this request's ticket before the call, so the log
			// shows it even when the call fails.
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			dbgLog("UpdateBookList", "getSelectionRecommendArticle: " + targetURL);

			httpRequest = new HttpGet(targetURL);
			// The read and connect timeouts are both 60000 ms (60 s); when one expires it surfaces
			// as SocketTimeoutException or ConnectTimeoutException and becomes a TIMEOUT event.
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			httpRequest.getParams().setParameter(
					CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
			// gzip is only requested here; the body is unwrapped below only if the response's
			// Content-Encoding says gzip.
			httpRequest.addHeader("Accept-Encoding", "gzip");
			// 設定版本號
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V2);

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
					// Only the GZIPInputStream wrapper is closed here; a plain entity stream is
					// not closed by this code.
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG,
						"data parsing " + responseData);
				Gson gson = new Gson();
				// The body string is turned back into a stream for Gson; malformed JSON throws
				// JsonSyntaxException and becomes an ERROR event before any local data is deleted.
				InputStream stream = LogSystemManager
						.StringTOInputStream(responseData);
				Reader reader = new InputStreamReader(stream);
				ServerRecommendArticles sRecommendArticles = gson.fromJson(
						reader, ServerRecommendArticles.class);
				
				// Whatever result code the server JSON carried is replaced with RECEIVED_DATA
				// before the object goes to SyncDataLogic.
				sRecommendArticles.setResultCode(RECEIVED_DATA);

				// 先將VIP電子書刪除
				if(clearData){
					// This runs only after parsing succeeded, so a bad body never removes the
					// stored VIP articles. The delete uses the current user from SystemManager,
					// while the sync below uses the constructor's userId.
					BookDBManager.getInst().deleteAllVIPArticleByUser(
						SystemManager.getInstance().getCurrentUser());
				}
				// 將目前的電子書清單更新到本地
				SyncDataLogic.getInstance().parseRecommendArticle(sRecommendArticles,
						userId,category);
				Log.v(TAG, "getRecommendArticle getResultCode:"
						+ sRecommendArticles.getResultCode());
				// resultCode 為 0 或 1 時代表success
				
				String resultCode = sRecommendArticles.getResultCode();
				// Either code is a success; any other code sends ERROR with the code in the
				// message.
				if(RECEIVED_DATA.equals(resultCode) || NO_DATA.equals(resultCode)){
					sendEvent(RequestEvent.GetRecommendArticle.SUCCEED, "");
				} else {
					sendEvent(RequestEvent.GetRecommendArticle.ERROR, "UNKNOWN_ERROR, result code:" + resultCode);
				}
				
				// The full body is logged only after the events have been sent.
				logManager
						.KeepLogRecord(ticket, "Response from " + targetURL, responseData);

			} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// A 404 is reported as SUCCEED, and nothing is parsed, deleted or stored.
				dbgLog(TAG, "404 , no data");
				sendEvent(RequestEvent.GetRecommendArticle.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, "no data");
			} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
				// 處理sessionKey過期了(403)
				String json = processSessionKeyFail(httpResponse);
				// A 403 whose body lacks "sessionKey" is reported as ERROR.
				int errorI = json.indexOf("sessionKey");

				// A session failure sends SESSION_FAIL with "-1" and also reports "-1" through
				// sendResultCode.
				if (errorI != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetRecommendArticle.SESSION_FAIL, "-1");
					sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
				} else {
					sendEvent(RequestEvent.GetRecommendArticle.ERROR, "Http StatusCode"
							+ httpResponse.getStatusLine().getStatusCode());
				}

			} else {
				// Any other status is logged and sent as ERROR with the code; for example 500
				// gives the message "Http StatusCode500".
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is " + 
							httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: "
								+ httpResponse.getStatusLine().getStatusCode());

				sendEvent(
						RequestEvent.GetRecommendArticle.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle MalformedURLException");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList",
					"getRecommendArticle SocketTimeoutException");
			// Socket timeouts, socket errors and connect timeouts become TIMEOUT; malformed URLs,
			// JSON errors and all other exceptions become ERROR.
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle JsonSyntaxException");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle SocketException");
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList",
					"getRecommendArticle ConnectTimeoutException");
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, new String("Exception"),
					e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle Exception");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,
					e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts an Intent whose action is the GET_RECOMMEND_ARTICLE request type, carrying the
	 * ticket, event and message. ERROR, TIMEOUT and SESSION_FAIL also set isError; nothing here
	 * clears it, so one failure leaves it set.
	 */
	public void sendEvent(RequestEvent.GetRecommendArticle e, String msg) {
		Intent intent = new Intent(RequestType.GET_RECOMMEND_ARTICLE.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", e);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if (RequestEvent.GetRecommendArticle.ERROR == e
				|| RequestEvent.GetRecommendArticle.TIMEOUT == e
				|| RequestEvent.GetRecommendArticle.SESSION_FAIL == e) {
			isError = true;
		}
	}
}
