/*
 * Fetches an OTP for a session key from the feed API and reports the outcome as broadcasts. run
 * sends START, then getBookInfo performs one GET, then run sends END. The GET's URL is the
 * FeedApiURL.GetSessionKey2OTP template with the key formatted in. getBookInfo turns a 200
 * response with result code "0" into SUCCEED carrying the OTP, and turns any other response or
 * caught exception into ERROR, so one of the two falls between START and END. Each request and
 * response is also recorded in LogSystemManager under the inherited ticket.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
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
import org.apache.http.params.HttpConnectionParams;

class SessionKey2OTP extends Request {
	private static final String TAG = SessionKey2OTP.class.getSimpleName();

	/**
	 * Result code meaning success; it is compared as "0".equals(resultCode), so a missing code
	 * counts as failure rather than throwing.
	 */
	public static final String RECEIVED_DATA = "0";

	private String sessionKey;

	SessionKey2OTP(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	@Override
	public void run() {

		sendEvent(RequestEvent.SessionKey2OTP.START, "");

		dbgLog(Request.TAG + "," + TAG, "start");
		{
			getBookInfo();
		}
		dbgLog(Request.TAG + "," + TAG, "end");

		sendEvent(RequestEvent.SessionKey2OTP.END, "");
	}

	private void getBookInfo() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder url = new StringBuilder();
			Formatter mFormatter = new Formatter(url);
			// The template's format specifier receives sessionKey; closing the Formatter
			// afterwards leaves the StringBuilder's text in place.
			mFormatter.format(FeedApiURL.GetSessionKey2OTP(), sessionKey);
			mFormatter.close();

			String targetURL = url.toString();
			dbgLog("hamibook2", "SessionKey2OTP: " + targetURL);
			logManager.KeepLogRecord(ticket, "Request", targetURL);

			HttpGet httpRequest = new HttpGet(targetURL);
			// Both the read and connect timeouts are 5000 ms, shorter than the 60000 ms used by
			// the other two requests here.
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 5000); // 设置最大过期时间
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 5000);// 设置连接超时
			httpRequest.getParams().setParameter("http.connection.stalecheck",
					true);
			// Gzip is only requested; the body is unwrapped only when the Content-Encoding header
			// says gzip, and a plain body is read as it is.
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header header = httpResponse.getFirstHeader("Content-Encoding");
				if(header != null && header.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				// The body is read into a string first and then parsed.
				String strResult;
				try {
					strResult = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				Gson gson = new Gson();
				Reader reader = new InputStreamReader(
						LogSystemManager.StringTOInputStream(strResult));
				ServerSessionKey2OTP sessionKey2OTP = gson.fromJson(reader,
						ServerSessionKey2OTP.class);
				// For an empty body Gson returns null, and this call then throws
				// NullPointerException, which the last catch reports as ERROR with that class
				// name.
				String resultCode = sessionKey2OTP.getResultCode();
				String OTP = sessionKey2OTP.getOTP();
				Log.v(TAG, "SessionKey2OTP getResultCode:" + resultCode);
				// Only whether an OTP arrived is logged, never its value, both here and in the log
				// record below.
				Log.v(TAG, "SessionKey2OTP OTP received:" + (OTP != null));
				if (RECEIVED_DATA.equals(resultCode)) {
					// The OTP travels as the broadcast's message extra and can be null if the JSON
					// had no OTP field.
					sendEvent(RequestEvent.SessionKey2OTP.SUCCEED, OTP);
				} else {
					sendEvent(
							RequestEvent.SessionKey2OTP.ERROR,
							"UNKNOWN_ERROR, result code:"
									+ resultCode);
				}

				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"result code:" + resultCode + ", OTP received:" + (OTP != null));
			} else {
				logManager.KeepLogRecord(
						ticket,
						"Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.SessionKey2OTP.ERROR,
						"StatusCode: "
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			// MalformedURLException must be caught before IOException because it is a subclass;
			// the reverse order would not compile. All three handlers act alike: ERROR with the
			// exception's simple name, then a log record.
			e.printStackTrace();
			sendEvent(RequestEvent.SessionKey2OTP.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			sendEvent(RequestEvent.SessionKey2OTP.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			sendEvent(RequestEvent.SessionKey2OTP.ERROR, e.getClass()
					.getSimpleName());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
		}

	}

	private void sendEvent(RequestEvent.SessionKey2OTP event, String data) {
		// Receivers filter on the string of RequestType.SESSION_KEY_2_OTP and read the event,
		// message and ticket extras; the ticket lets a listener match the broadcast to its
		// request.
		Intent intent = new Intent(RequestType.SESSION_KEY_2_OTP.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", data);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
	}
}
