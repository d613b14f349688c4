/*
 * Fetches the push list for one user and device over HTTP and passes the Gson-parsed
 * ServerPushItems to SyncDataLogic together with userId and SplashActivity. run sends a START
 * event, performs the fetch and then sends END. Each outcome of the fetch is broadcast under the
 * GET_PUSH_LIST action with the inherited ticket, including HTTP errors and exceptions. Request
 * and response text are recorded through LogSystemManager under that same ticket.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerPushItems;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

class GetPushList extends Request{
	
	private final static String TAG = GetPushList.class.getSimpleName();
	
	/**
	 * device, msisdn and sessionId are substituted into the URL template; userId is not part of
	 * the URL and is only passed to parsePushlist.
	 */
	private String device;
	private String msisdn;
	private String userId;
	private String sessionId;
	
	public GetPushList(String device,String msisdn,String userId,String sessionId){
		super();
		this.device = device;
		this.msisdn = msisdn;
		this.userId = userId;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		// getPushlist catches every Exception, so END is still broadcast after START when the
		// fetch fails.
		sendEvent(RequestEvent.GetPushList.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getPushlist();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetPushList.END, "");
	}

	private void getPushlist() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder strb = new StringBuilder();
			Formatter formatter = new Formatter(strb);
			// Arguments fill the template in order: device, msisdn, the current time in whole
			// seconds as a string, and then sessionId. For example, 12345678 ms becomes "12345".
			formatter.format(FeedApiURL.GetPushsUrl(),device,msisdn,System.currentTimeMillis() / 1000L + "",sessionId);

			formatter.close();
			String targetURL = strb.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);

			dbgLog(TAG, "PushList: " + targetURL);
			HttpGet httpRequest = new HttpGet(targetURL);
			// Socket read and connect timeouts are both 60000 ms (60 s), and the stale check makes
			// the client test a pooled connection before reusing it.
			httpRequest.getParams().setIntParameter("http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter("http.connection.timeout", 60000);
			httpRequest.getParams().setParameter("http.connection.stalecheck",true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest,FeedAccept.FEED_ACCEPT_V1);
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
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

				Gson gson = new Gson();
				Reader r = new InputStreamReader(LogSystemManager.StringTOInputStream(contentString));
				ServerPushItems sPushItems = gson.fromJson(r, ServerPushItems.class);

				// Parsing runs before SUCCEED is sent, so an exception in Gson or parsePushlist
				// skips SUCCEED and sends ERROR from a catch block instead.
				SyncDataLogic.getInstance().parsePushlist(sPushItems, userId,SplashActivity.class);
				sendEvent(RequestEvent.GetPushList.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, contentString);				
			} else {
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is " + httpResponse.getStatusLine().getStatusCode());
				// The status is appended with no space, for example "Http StatusCode500".
				sendEvent(RequestEvent.GetPushList.ERROR, "Http StatusCode" + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so Java requires it to be caught
			// first. All three handlers log the exception, print its trace and send ERROR with the
			// exception's simple class name as the message.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetPushList.ERROR,e.getClass().getSimpleName());
		} catch (IOException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetPushList.ERROR,e.getClass().getSimpleName());
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetPushList.ERROR,e.getClass().getSimpleName());
		}
	}
	
	/**
	 * This sender broadcasts through CommunicationsManager and never touches the isError flag.
	 */
	private void sendEvent(RequestEvent.GetPushList event, String msg) {
		Intent intent = new Intent(RequestType.GET_PUSH_LIST.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
	}

}
