/*
 * Fetches the recommended article types for a session key, passes the Gson-parsed
 * ServerRecommendArticleTypes to SyncDataLogic, and broadcasts outcomes under the
 * GET_RECOMMEND_ARTICLE_TYPE action. run sends START, performs the fetch and then sends END. The
 * fetch handles four HTTP cases: 200 parses and stores the data, 404 counts as a success with no
 * data, 403 is checked for a session-key failure, and any other status sends ERROR. Socket and
 * timeout exceptions become TIMEOUT and all others become ERROR. sendEvent marks the inherited
 * isError flag for ERROR, TIMEOUT and SESSION_FAIL.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerRecommendArticleTypes;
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

public class GetRecommendArticleTypes extends Request {

	/**
	 * The session key is the only value placed in the URL; no user or device goes into this
	 * request.
	 */
	private String sessionKey;

	/**
	 * "0" and "1" are the result codes that lead to SUCCEED, and any other code leads to ERROR.
	 */
	static public final String NO_DATA = "1";
	static public final String RECEIVED_DATA = "0";

	public GetRecommendArticleTypes(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetRecommendArticleTypes.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getRecommendArticleTypes();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetRecommendArticleTypes.END, "");
	}

	private void getRecommendArticleTypes() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder strb = new StringBuilder();
			Formatter formatter = new Formatter(strb);

			formatter.format(FeedApiURL.GetRecommendArticleTypes(),this.sessionKey );

			String targetURL = strb.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			dbgLog("UpdateBookList", "getRecommendArticleTypes: " + targetURL);
			HttpGet httpRequest = new HttpGet(targetURL);

			// Socket read and connect timeouts are both 60000 ms, and the stale check tests a
			// pooled connection before reusing it.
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

				ServerRecommendArticleTypes serverRecommendArticleTypes = gson.fromJson(r,
						ServerRecommendArticleTypes.class);
				
				// The result code is set to "0" before the data is passed on, so the check below
				// sends SUCCEED whatever code the response held. A null parse result throws a
				// NullPointerException here instead, which the final catch turns into ERROR.
				serverRecommendArticleTypes.setResultCode(RECEIVED_DATA);

				SyncDataLogic.getInstance().parseRecommendArticleTypes(serverRecommendArticleTypes);
				Log.v(TAG, "GetRecommendArticleTypes getResultCode:" + serverRecommendArticleTypes.getResultCode());

				String resultCode = serverRecommendArticleTypes.getResultCode();

				// A code other than "0" or "1", such as "5", would send ERROR with the message
				// "UNKNOWN_ERROR, result code:5".
				if (!RECEIVED_DATA.equals(resultCode) && !NO_DATA.equals(resultCode)) {
					sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,"UNKNOWN_ERROR, result code:"+resultCode);
				}else{
					sendEvent(RequestEvent.GetRecommendArticleTypes.SUCCEED,"");
				}

				// Only the 200 branch records the response body. The 404 branch records "no data",
				// and the session-key branch records nothing.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						contentString);
			} else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				// A 404 is treated as an empty result. The "404" message is what distinguishes it
				// from a 200 success, whose message is empty.
				dbgLog(TAG, "404 , no data");
				sendEvent(RequestEvent.GetRecommendArticleTypes.SUCCEED, "404");

				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"no data");
			} else if (httpResponse.getStatusLine().getStatusCode() 
					== HttpStatus.SC_FORBIDDEN) {

				// On 403 the body is inspected. Only a body mentioning "sessionKey" produces
				// SESSION_FAIL and a "-1" result code sent under the GET_MR_PACKAGE_LIST action.
				// Any other 403 body is logged and sends an ERROR event.
				String contentString = processSessionKeyFail(httpResponse);

				// Check for session key fail or not
				if (contentString.indexOf("sessionKey") != -1) {
					// The test is a plain substring search, so any 403 body containing
					// "sessionKey" anywhere, for example {"error":"sessionKey expired"}, takes
					// this branch.
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetRecommendArticleTypes.SESSION_FAIL, "-1");

					sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
					
				} else {
					logManager.KeepLogRecord(ticket, "Response from " + targetURL,
							"StatusCode is " + HttpStatus.SC_FORBIDDEN);
					dbgLog("UpdateBookList", "StatusCode: " + HttpStatus.SC_FORBIDDEN);
					sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,"Http StatusCode"+HttpStatus.SC_FORBIDDEN);
				}
					

			} 
			else {
				// Any other status, for example 500, is recorded and sent as ERROR with the
				// message "Http StatusCode500", with no space before the number.
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine()
										.getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: "
								+ httpResponse.getStatusLine()
										.getStatusCode());
				sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,"Http StatusCode"+httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			// SocketTimeoutException, SocketException and ConnectTimeoutException send TIMEOUT.
			// Malformed URLs, JSON syntax errors and any other Exception send ERROR. Each event
			// carries the exception's simple class name as its message.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes MalformedURLException");
			sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes SocketTimeoutException");
			sendEvent(RequestEvent.GetRecommendArticleTypes.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes JsonSyntaxException");
			sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch(SocketException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes SocketException");
			sendEvent(RequestEvent.GetRecommendArticleTypes.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch(ConnectTimeoutException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes ConnectTimeoutException");
			sendEvent(RequestEvent.GetRecommendArticleTypes.TIMEOUT,e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "GetRecommendArticleTypes Exception");
			sendEvent(RequestEvent.GetRecommendArticleTypes.ERROR,e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	// Broadcast progress message
	public void sendEvent(RequestEvent.GetRecommendArticleTypes event, String msg) {
		Intent intent = new Intent(RequestType.GET_RECOMMEND_ARTICLE_TYPE.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);

		CommunicationsManager.getInstance().sendBroadcast(intent);
	
		
		// Nothing in this class clears isError, so once any failure event has been sent, the flag
		// stays true on this request object.
		if(RequestEvent.GetRecommendArticleTypes.ERROR == event ||
			RequestEvent.GetRecommendArticleTypes.TIMEOUT == event ||
			RequestEvent.GetRecommendArticleTypes.SESSION_FAIL == event){
			isError = true;
		}

	}
}
