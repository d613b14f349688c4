/*
 * Removes an article from a user's collection on the PIS server, then tells SyncDataLogic whether
 * the removal failed. run brackets uncollectArticles with START and END broadcasts.
 * uncollectArticles sends one PUT with the vip and rss ids as a UTF-8 form body, maps the reply to
 * SUCCEED, ERROR or TIMEOUT, and finally calls parseDeleteCollectArticles with the inherited
 * isError flag. That flag is shared state: sendEvent raises it whenever it broadcasts ERROR or
 * TIMEOUT, and no code here lowers it, so the sync step sees any failure reported earlier in the
 * run.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class UncollectArticles extends Request {

	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";

	private String userId;
	private String vipId;
	private String rssId;

	public int index = 0;

	public UncollectArticles(String userId, String vipId, String rssId) {
		this.userId = userId;
		this.vipId = vipId;
		this.rssId = rssId;
	}

	@Override
	public void run() {

		sendEvent(RequestEvent.EditWebArticleInteraction.START, "");

		dbgLog(Request.TAG + "," + TAG, "start");
		{
			uncollectArticles();
		}
		dbgLog(Request.TAG + "," + TAG, "end");

		sendEvent(RequestEvent.EditWebArticleInteraction.END, "");
	}

	private void uncollectArticles() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder url = new StringBuilder();
			Formatter mFormatter = new Formatter(url);
			// format gets no arguments, so the URL is the template with only escapes such as "%%"
			// resolved to "%".
			mFormatter.format(PisApiURL.uncollectArticleUrl());
			String targetURL = url.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);

			mFormatter.close();
			dbgLog("UpdateBookList", "UncollectArticles: " + targetURL);

			HttpPut httpRequest = new HttpPut(targetURL);
			// Both timeouts are 60000 ms; a read timeout throws SocketTimeoutException and a
			// connect timeout throws ConnectTimeoutException, and both are reported as TIMEOUT
			// below.
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 60000); // 设置最大过期时间
			httpRequest.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60000);// 设置连接超时
			httpRequest.getParams().setParameter("http.connection.stalecheck",
					true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			// setPISHeader receives userId, so the user identity goes in the headers while vip and
			// rss go in the body.
			setPISHeader(httpRequest, PisAccept.PIS_ACCEPT_V2, userId);

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("vip", vipId));
				params.add(new BasicNameValuePair("rss", rssId));

				// If encoding fails, the catch sends ERROR and raises isError, but the request is
				// still executed afterwards.
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());

				e.printStackTrace();
				isError = true;
			}

			HttpResponse httpResponse = HttpClientHelper.getHttpClient()
					.execute(httpRequest);

			// 200 and 404 both end in SUCCEED, so an article the server no longer holds counts as
			// removed. Any other status gives ERROR with the code appended directly, e.g. "Http
			// StatusCode500".
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header header = httpResponse.getFirstHeader("Content-Encoding");
				if (header != null && header.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				// The body is read only for the debug line and the log record; the SUCCEED event's
				// message stays empty.
				String strResult;
				try {
					strResult = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				dbgLog(Request.TAG + "," + TAG,
						"data parsing " + strResult);

				dbgLog("", "成功，不會有回傳值");
				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");

				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, strResult);
			} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// Consuming the entity lets HttpClient reuse the connection. Errors while doing so
				// are ignored because the outcome is already decided.
				if (httpResponse.getEntity() != null) {
					try {
						httpResponse.getEntity().consumeContent();
					} catch (Exception ignored) {
					}
				}
				dbgLog(TAG, "404 , no data");

				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, "no data");
			} else {
				if (httpResponse.getEntity() != null) {
					try {
						httpResponse.getEntity().consumeContent();
					} catch (Exception ignored) {
					}
				}
				logManager.KeepLogRecord(ticket, "Response from " + targetURL,
						"StatusCode is "
								+ httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList",
						"StatusCode: "
								+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.EditWebArticleInteraction.ERROR,
						"Http StatusCode"
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException e) {
			// SocketTimeoutException, SocketException and ConnectTimeoutException become TIMEOUT,
			// and every other exception becomes ERROR. Each handler also writes a log record and a
			// debug line.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles MalformedURLException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles SocketTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles JsonSyntaxException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}  catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles SocketException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}  catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles ConnectTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}   catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "UncollectArticles Exception");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}

		// Reached on every path (success, HTTP error or caught exception), after the outcome event
		// and before run sends END. isError is true if ERROR or TIMEOUT was broadcast during this
		// request.
		SyncDataLogic.getInstance().parseDeleteCollectArticles(userId, vipId, rssId, isError);
	}

	public void sendEvent(
			RequestEvent.EditWebArticleInteraction event, String message) {
		// Every event, including START and END, is also written to the Android log at error level
		// with an empty tag.
		Log.e("", "msg > " + message);
		Intent intent = new Intent(RequestType.UNCOLLECT_ARTICLES.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", message);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// Raising isError here keeps the flag in step with what was broadcast, so callers need not
		// set it beside each sendEvent.
		if(RequestEvent.EditWebArticleInteraction.ERROR == event
				|| RequestEvent.EditWebArticleInteraction.TIMEOUT == event) {
			isError = true;
		}
	}
}
