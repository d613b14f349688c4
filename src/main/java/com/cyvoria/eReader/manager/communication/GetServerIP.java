/*
 * Calls the feed server's server-IP endpoint with one GET and reports the outcome as broadcast
 * Intents: START, then SUCCEED or ERROR, then END. A 200 body is read, gunzipped if the response
 * says gzip, and only written to the ticket's log; nothing is parsed or stored here. Every caught
 * exception, timeouts included, is reported as ERROR.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

public class GetServerIP extends Request {

	private static final String TAG = GetServerIP.class.getSimpleName();

	@Override
	public void run() {
		sendEvent(RequestEvent.GetServerIP.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getServerIP();
		dbgLog(Request.TAG + "," + TAG, "end");
		// 就算有錯誤，到此也代表request的工作已經結束
		sendEvent(RequestEvent.GetServerIP.END, "");
	}

	private void getServerIP() {
		// The URL takes no arguments and is logged before the try, so it appears in the log even
		// if the request cannot be built.
		String targetURL = FeedApiURL.GetServerIPUrl();

		LogSystemManager.getInst().KeepLogRecord(ticket, "Request", targetURL);
		try {

			HttpGet httpRequest = new HttpGet(targetURL);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			// The read and connect timeouts are 60000 ms each; an expiry is an IOException here
			// and is reported as ERROR rather than as a separate timeout event.
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpRequest.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);

			httpRequest.getParams().setParameter(
					CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
			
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

				String responseData;
				try {
					responseData = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						// Only the gzip wrapper is closed; a plain entity stream is not closed by
						// this code.
						FileUtil.safeClose(instream);
					}
				}
				// SUCCEED is sent before the body is logged.
				sendEvent(RequestEvent.GetServerIP.SUCCEED, "");
				LogSystemManager.getInst().KeepLogRecord(ticket, 
						"Response from " + targetURL, responseData);

			} else {
				
				LogSystemManager.getInst().KeepLogRecord(ticket, 
						"Response from " + targetURL, "StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				// Any non-200 status gives ERROR; for example 404 gives the message "StatusCode:
				// 404".
				sendEvent(RequestEvent.GetServerIP.ERROR, "StatusCode: "
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			sendEvent(RequestEvent.GetServerIP.ERROR, e.getClass()
					.getSimpleName());
			LogSystemManager.getInst().KeepLogRecord(ticket, 
					new String("Exception"), e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			sendEvent(RequestEvent.GetServerIP.ERROR, e.getClass()
					.getSimpleName());
			LogSystemManager.getInst().KeepLogRecord(ticket, 
					new String("Exception"), e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			sendEvent(RequestEvent.GetServerIP.ERROR, e.getClass()
					.getSimpleName());
			LogSystemManager.getInst().KeepLogRecord(ticket, 
					new String("Exception"), e.toString());
		}
	}

	/**
	 * Broadcasts the event, message and ticket under the GET_SERVER_IP action. It never sets
	 * isError, so listeners see failures only through the broadcast.
	 */
	void sendEvent(RequestEvent.GetServerIP e, String msg) {
		Intent intent = new Intent(RequestType.GET_SERVER_IP.toString());
		intent.putExtra("event", e);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
	}

}
