/*
 * Asks the feed server to cancel a user's order notification for one book and broadcasts the
 * progress. run sends START, performs the request and then sends END. The URL is built from the
 * session key and ISBN and sent as a gzip-accepting GET with feed V1 headers. On a 200 the JSON
 * reply is parsed straight from the response stream and handed to BookLogic, and its result code
 * chooses between SUCCEED and a report through sendResultCode. Any other status and every caught
 * exception are broadcast as ERROR.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerDeleteOrderBookNotification;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Package-private, so only classes in this package can refer to it.
 */
class DeleteOrderBookNotification extends Request {
	private String sessionKey;
	private String isbn;
	private String userId;
	private final static String TAG = DeleteOrderBookNotification.class
			.getSimpleName();

	DeleteOrderBookNotification(String sessionKey, String isbn, String userId) {
		this.sessionKey = sessionKey;
		this.isbn = isbn;
		this.userId = userId;
	}

	public void run() {
		sendEvent(RequestEvent.DeleteOrderBookNotification.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		deleteOrderBookNotification();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.DeleteOrderBookNotification.END, "");
	}

	private void deleteOrderBookNotification() {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// The URL pattern takes the session key and the ISBN as its two format arguments, in that
		// order.
		formatter.format(FeedApiURL.SendCancelOrderNotificationUrl(),
				this.sessionKey, this.isbn);
		formatter.close();

		String targetURL = sb.toString();
		LogSystemManager logManager = LogSystemManager.getInst();
		logManager.KeepLogRecord(ticket, "Request", targetURL);

		dbgLog(TAG, "URL: " + targetURL);
		HttpGet request = new HttpGet(targetURL);
		request.addHeader("Accept-Encoding", "gzip");
		// These are the same 60-second socket and connect timeouts and stale check as elsewhere,
		// set by their raw HttpClient parameter names.
		request.getParams().setIntParameter("http.socket.timeout", 60000);
		request.getParams().setIntParameter("http.connection.timeout", 60000);
		request.getParams().setParameter("http.connection.stalecheck", true);

		setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

		// Declared outside the try so the finally block can see it. It stays null unless a 200
		// response arrives.
		InputStream instream = null;
		try {
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				dbgLog(Request.TAG + "," + TAG, "data parsing");
				Gson gson = new Gson();
				// Gson reads the reply directly from the network stream rather than from a
				// buffered string.
				Reader reader = new InputStreamReader(instream);
				ServerDeleteOrderBookNotification bookObjs = gson.fromJson(reader,
						ServerDeleteOrderBookNotification.class);
				String resultCode = bookObjs.getResultCode();

				// BookLogic receives the parsed reply before the result code is checked, so it is
				// called for every 200 reply that parses, whatever the code.
				BookLogic.getInstance().unsubscribeResult(bookObjs, userId,
						this.isbn);

				// Result code "0" means success. Any other value, e.g. "-1", is passed to
				// sendResultCode under this request type, and no SUCCEED is sent.
				if (resultCode.equals("0")) {
					sendEvent(RequestEvent.DeleteOrderBookNotification.SUCCEED,
							"");
					dbgLog(Request.TAG + "," + TAG, "succeed");
				} else {
					sendResultCode(resultCode,
							RequestType.DELETE_ORDER_BOOK_NOTIFICATION
									.toString());
				}

				logManager.KeepLogRecord(System.currentTimeMillis(),
						"Response from " + targetURL,
						LogSystemManager.convertStreamToString(instream));
			} else {
				logManager.KeepLogRecord(System.currentTimeMillis(),
						"Response from " + targetURL, "StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.DeleteOrderBookNotification.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (ClientProtocolException cpe) {
			// ClientProtocolException is a subclass of IOException, so its catch has to come first
			// for the code to compile. Both, like any other exception, end as ERROR, with no
			// separate timeout event.
			sendEvent(RequestEvent.DeleteOrderBookNotification.ERROR, cpe
					.getClass().getSimpleName());
			logManager.KeepLogRecord(System.currentTimeMillis(), "Exception",
					cpe.toString());
			cpe.printStackTrace();
		} catch (IOException ioe) {
			sendEvent(RequestEvent.DeleteOrderBookNotification.ERROR, ioe
					.getClass().getSimpleName());
			logManager.KeepLogRecord(System.currentTimeMillis(), "Exception",
					ioe.toString());
			ioe.printStackTrace();
		} catch (Exception e) {
			sendEvent(RequestEvent.DeleteOrderBookNotification.ERROR, e
					.getClass().getSimpleName());
			logManager.KeepLogRecord(System.currentTimeMillis(), "Exception",
					e.toString());
			e.printStackTrace();
		} finally {
			// Runs on every path, including exceptions. When instream is still null, instanceof is
			// false and nothing is closed.
			if (instream instanceof GZIPInputStream) {
				FileUtil.safeClose(instream);
			}
		}
	}

	/**
	 * Broadcasts an intent whose action is the DELETE_ORDER_BOOK_NOTIFICATION request type with
	 * the event, message and ticket. This sendEvent never touches isError.
	 */
	private void sendEvent(RequestEvent.DeleteOrderBookNotification event,
			String msg) {
		Intent intent = new Intent(
				RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());

		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);

		CommunicationsManager.getInstance().sendBroadcast(intent);
	}

}
