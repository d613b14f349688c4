/*
 * Registers a GCM token for a subscriber and device with the feed API and reports the result as
 * broadcasts. The constructor stores the four values; run sends START, calls uploadGCMToken, then
 * sends END. uploadGCMToken issues one GET whose URL comes from FeedApiURL.UploadGCMToken with
 * token, msisdn, device and sessionId formatted in, in that order. A 200 reply whose JSON result
 * code is "0" yields SUCCEED. Other statuses, other codes and caught exceptions yield ERROR, or
 * TIMEOUT for socket and connect timeouts. sendEvent sets the inherited isError flag for ERROR and
 * TIMEOUT.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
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
import org.apache.http.params.HttpConnectionParams;

public class UploadGCMToken extends Request {
	private static final String TAG = UploadGCMToken.class.getSimpleName();
	
	private String token;
	private String msisdn;
	private String device;
	private String sessionId;
	
	public UploadGCMToken(String token, String msisdn, String device, String sessionId) {
		this.token = token;
		this.msisdn = msisdn;
		this.device = device;
		this.sessionId = sessionId;
		// sessionId is left out of this log line, while the other three values are written.
		LogUtil.i(TAG, String.format("token : %s, msisdn : %s, device : %s", token, msisdn, device));		
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.UploadGCMToken.START, "");

		dbgLog(Request.TAG + "," + TAG, "start");
		{
			uploadGCMToken();
		}
		dbgLog(Request.TAG + "," + TAG, "end");

		sendEvent(RequestEvent.UploadGCMToken.END, "");		
	}

	public void sendEvent(RequestEvent.UploadGCMToken event, String message) {
		// The intent action is the string of RequestType.GET_RECOMMEND_BOOK, so receivers must
		// register for that action to get these events; the ticket extra tells them which request
		// sent each one.
		Intent intent = new Intent(RequestType.GET_RECOMMEND_BOOK.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", message);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if(RequestEvent.UploadGCMToken.ERROR == event
				|| RequestEvent.UploadGCMToken.TIMEOUT == event) {
			isError = true;
		}
	}	

	private void uploadGCMToken() {
		LogSystemManager logManager = LogSystemManager.getInst();

		try {
			StringBuilder url = new StringBuilder();
			Formatter mFormatter = new Formatter(url);
			// Argument order must match the specifiers in the template: token, msisdn, device,
			// sessionId.
			mFormatter.format(FeedApiURL.UploadGCMToken(), token, msisdn, device, sessionId);
			mFormatter.close();
			String targetURL = url.toString();
			LogUtil.i(TAG, "targetURL: " + targetURL);

			HttpGet httpRequest = new HttpGet(targetURL);
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 60000); // 设置最大过期时间
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60000);// 设置连接超时
			httpRequest.getParams().setParameter("http.connection.stalecheck",	true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);
			
			HttpResponse httpResponse = HttpClientHelper.getHttpClient()
					.execute(httpRequest);

			// A status other than 200 sends ERROR between START and END.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The finally below closes whichever stream is current. When a gzip wrapper was
				// made, closing it also closes the stream it wraps; if the wrapper's constructor
				// throws, the raw stream is closed instead.
				InputStream instream = httpResponse.getEntity().getContent();
				try {

				Header header = httpResponse.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				dbgLog(Request.TAG + "," + TAG, "data parsing");
				Gson gson = new Gson();
				// Gson reads straight from the response stream, without an intermediate string.
				// InputStreamReader uses the platform default charset.
				Reader reader = new InputStreamReader(instream);
				SheBaseApiReturnGsonClass sheGCMUploadGSONClass = gson.fromJson(reader, SheBaseApiReturnGsonClass.class);
				// A body without resultCode leaves the field null, so equals throws
				// NullPointerException and the last catch reports ERROR. Gson returning null for
				// an empty body ends the same way.
				if(sheGCMUploadGSONClass.resultCode.equals("0")) {
					LogUtil.i(TAG, "uploadGCMToken SUCCEED");
					sendEvent(RequestEvent.UploadGCMToken.SUCCEED, "");
				} else {
					LogUtil.i(TAG, "uploadGCMToken ERROR");
					// A non-zero code sends ERROR with an empty message, so listeners cannot tell
					// it from a bad HTTP status by the message alone.
					sendEvent(RequestEvent.UploadGCMToken.ERROR, "");
				}
				} finally {
					FileUtil.safeClose(instream);
				}
			} else {
				// Draining the entity lets the connection be reused; errors while draining are
				// ignored.
				if (httpResponse.getEntity() != null) {
					try {
						httpResponse.getEntity().consumeContent();
					} catch (Exception ignored) {
					}
				}
				LogUtil.i(TAG, "uploadGCMToken ERROR status " + httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.UploadGCMToken.ERROR, "");
			}
		} catch (MalformedURLException e) {
			// Catches match UncollectArticles: timeouts and socket errors become TIMEOUT,
			// everything else becomes ERROR with the exception's simple name, and each handler
			// writes a log record.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken MalformedURLException");
			sendEvent(RequestEvent.UploadGCMToken.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();

		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken SocketTimeoutException");
			sendEvent(RequestEvent.UploadGCMToken.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken JsonSyntaxException");
			sendEvent(RequestEvent.UploadGCMToken.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();

		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken SocketException");
			sendEvent(RequestEvent.UploadGCMToken.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}  catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken ConnectTimeoutException");
			sendEvent(RequestEvent.UploadGCMToken.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}   catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog(TAG, "uploadGCMToken Exception");
			sendEvent(RequestEvent.UploadGCMToken.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}
}
