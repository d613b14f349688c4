/*
 * Fetches recommended articles for a session key and device, and passes the Gson-parsed
 * ServerRecommendArticles to SyncDataLogic with userId. Outcomes are broadcast under the
 * GET_RECOMMEND_ARTICLE action. run sends START, performs the fetch and then sends END. The fetch
 * chooses between SUCCEED, ERROR and TIMEOUT based on the HTTP status, the server's result code
 * and the kind of exception thrown. sendEvent also sets the inherited isError flag for ERROR,
 * TIMEOUT and SESSION_FAIL, and this class only ever sets it to true.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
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
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class GetRecommendArticle extends Request {

	/**
	 * sessionKey and device fill the URL template, while userId is used only when handing the
	 * parsed data to SyncDataLogic.
	 */
	public GetRecommendArticle(String sessionKey, String device, String userId) {
		this.sessionKey = sessionKey;
		this.device = device;
		this.userId = userId;
	}

	private String sessionKey;
	private String device;
	private String userId;

	/**
	 * The server result codes treated as success are "0", meaning data came back, and "1", meaning
	 * none did; any other code is reported as ERROR.
	 */
	static public final String NO_DATA = "1";
	static public final String RECEIVED_DATA = "0";
	
	

	@Override
	public void run() {
		sendEvent(RequestEvent.GetRecommendArticle.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getRecommendArticle();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetRecommendArticle.END, "");
	}

	private void getRecommendArticle() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder strb = new StringBuilder();
			Formatter formatter = new Formatter(strb);

			// sessionKey is supplied first and device second, in the order the template's
			// placeholders consume them.
			formatter.format(FeedApiURL.GetRecommendChapterUrl(), this.sessionKey, this.device);

			String targetURL = strb.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			dbgLog("UpdateBookList", "getRecommendArticle: " + targetURL);
			HttpGet httpRequest = new HttpGet(targetURL);

			// Socket read and connect timeouts are both 60000 ms. A stalled read raises
			// SocketTimeoutException and a slow connect raises ConnectTimeoutException, and the
			// catch blocks below report both as TIMEOUT.
			httpRequest.getParams().setIntParameter("http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter("http.connection.timeout", 60000);
			httpRequest.getParams().setParameter("http.connection.stalecheck",
					true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				String contentString;
				try {
					contentString = LogSystemManager.InputStreamTOString(instream);
				} finally {
					// Only the gzip wrapper is handed to FileUtil.safeClose, and this finally
					// block runs even if reading the body throws.
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing");

				Gson gson = new Gson();
				Reader r = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString));

				ServerRecommendArticles sRecommendArticles = gson.fromJson(r, ServerRecommendArticles.class);

				// The data is handed on before its result code is checked, so SyncDataLogic
				// receives it even when the code turns out to be unknown.
				SyncDataLogic.getInstance().parseRecommendArticle(sRecommendArticles,this.userId, "-1");

				// If Gson returned null, this getResultCode call throws a NullPointerException,
				// which the final catch turns into ERROR.
				Log.v(TAG, "getRecommendArticle getResultCode:" + sRecommendArticles.getResultCode());

				String resultCode = sRecommendArticles.getResultCode();

				// For example, a code of "2" sends ERROR with the message "UNKNOWN_ERROR, result
				// code:2", while "0" or "1" sends SUCCEED with an empty message.
				if (!RECEIVED_DATA.equals(resultCode) && !NO_DATA.equals(resultCode)) {
					sendEvent(RequestEvent.GetRecommendArticle.ERROR,"UNKNOWN_ERROR, result code:"+resultCode);
				}else{
					sendEvent(RequestEvent.GetRecommendArticle.SUCCEED,"");
				}

				// Only a 200 response writes its body to the log record; other statuses record
				// just the status code.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);

			} else {
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine()
										.getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: "
								+ httpResponse.getStatusLine()
										.getStatusCode());
				sendEvent(RequestEvent.GetRecommendArticle.ERROR,"Http StatusCode"+httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle MalformedURLException");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException, SocketException and ConnectTimeoutException are reported as
			// TIMEOUT. Malformed URLs, JSON syntax errors and any other Exception are reported as
			// ERROR. In every case the message is the exception's simple class name, such as
			// "SocketException".
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle SocketTimeoutException");
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle JsonSyntaxException");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch(SocketException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle SocketException");
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch(ConnectTimeoutException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle ConnectTimeoutException");
			sendEvent(RequestEvent.GetRecommendArticle.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "getRecommendArticle Exception");
			sendEvent(RequestEvent.GetRecommendArticle.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	// Broadcast progress message
	public void sendEvent(RequestEvent.GetRecommendArticle event, String msg) {
		Intent intent = new Intent(RequestType.GET_RECOMMEND_ARTICLE.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);

		CommunicationsManager.getInstance().sendBroadcast(intent);
		
		// Failure events also set isError, while START, END and SUCCEED leave it unchanged, so the
		// flag reflects whether any failure event was sent during run.
		if(RequestEvent.GetRecommendArticle.ERROR == event ||
			RequestEvent.GetRecommendArticle.TIMEOUT == event ||
			RequestEvent.GetRecommendArticle.SESSION_FAIL == event){
			isError = true;
		}
	}
}
