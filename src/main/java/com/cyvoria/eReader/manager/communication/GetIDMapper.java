/*
 * Posts the book ids held by this request to the feed ID-mapping endpoint as the form field "ids"
 * and reports the reply in one of two ways. run drives the asynchronous path: it broadcasts START,
 * lets getIDMapper send SUCCEED with the raw response body or ERROR with a code and message, then
 * broadcasts END. bookIdMapper repeats the same request synchronously, broadcasts nothing and
 * returns the body as a string. Both paths read bookids set by the constructor and file their log
 * records under the inherited ticket, and any ERROR event raises the inherited isError flag.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 
 * 向服务器請求获取对应ID
 * 
 */
public class GetIDMapper extends Request {
	private static final String TAG = GetIDMapper.class.getSimpleName();
	/**
	 * Sent as the "ids" form value; the empty default is replaced by the constructor argument.
	 */
	private String bookids = "";

	public GetIDMapper(String bookids) {
		this.bookids = bookids;
		dbgLog(TAG, "bookids: " + bookids);
	}

	@Override
	public void run() {
		// START goes out before any network work and END after it, so listeners see START, then
		// SUCCEED or ERROR, then END; getIDMapper catches every Exception, so END still follows a
		// failed request.
		sendEvent(RequestEvent.GetIDMapper.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getIDMapper();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetIDMapper.END, "");
	}
	
	/**
	 * Blocking request that turns the outcome into a broadcast: a 200 reply gives SUCCEED, and
	 * other statuses and caught exceptions give ERROR.
	 */
	private void getIDMapper(){
		 LogSystemManager logManager = LogSystemManager.getInst();
		 try {
				StringBuilder sb = new StringBuilder();
				Formatter formatter = new Formatter(sb);
				// The URL passes through Formatter with no arguments, so its text comes out
				// unchanged as long as it holds no % format specifiers.
				formatter.format(FeedApiURL.GetIDMapper());
				formatter.close();
				String targetURL = sb.toString();
				dbgLog(TAG, "targetURL: " + targetURL);

				HttpPost request = new HttpPost(targetURL);
				// Read and connect timeouts are both 60000 ms, so a stalled server fails after
				// about a minute with an IOException handled below.
				request.getParams().setIntParameter(
						HttpConnectionParams.SO_TIMEOUT, 60000);
				request.getParams().setIntParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
				request.getParams().setParameter("http.connection.stalecheck",
						true);

				// Lets the server compress the reply; the Content-Encoding check in the 200 branch
				// unwraps it.
				request.addHeader("Accept-Encoding", "gzip");
				setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

				HttpResponse httpResponse = null;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("ids", this.bookids));
				// The body is the single pair ids=<bookids>, URL-encoded as UTF-8, so separators
				// or non-ASCII characters in the ids are escaped.
				request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				httpResponse = HttpClientHelper.getHttpClient().execute(request);

				String contentString = "";
				InputStream instream;
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					instream = httpResponse.getEntity().getContent();
					Header contentEncoding = httpResponse
							.getFirstHeader("Content-Encoding");
					// contains("gzip") also matches values such as "x-gzip"; any other encoding,
					// or none, is read as plain text.
					if (contentEncoding != null
							&& contentEncoding.getValue().contains("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					// 取得jason内容为字串
					try {
						contentString = LogSystemManager
								.InputStreamTOString(instream);
					} finally {
						// Only the gzip wrapper is closed here; closing it also closes the entity
						// stream beneath it.
						if (instream instanceof GZIPInputStream) {
							FileUtil.safeClose(instream);
						}
					}
					dbgLog(TAG, "contentString=" + contentString);
					// The success message is the raw, unparsed body.
					sendEvent(RequestEvent.GetIDMapper.SUCCEED, contentString);
					logManager.KeepLogRecord(ticket,
							"Response from " + targetURL, contentString);
				} else {
					int errorCode = 0;
					String contentStrings = "";
					instream = httpResponse.getEntity().getContent();
					errorCode = httpResponse.getStatusLine().getStatusCode();
					// FEED_API回传错误讯息
					if (errorCode == 404 || errorCode == 500) {
						// For 404 and 500 the body is read as JSON with resultCode and
						// resultMessage, sent as "resultCode,resultMessage"; e.g.
						// {"resultCode":"-1","resultMessage":"x"} yields "-1,x". A body without
						// those keys lands in the catch, which sends just the status, e.g. "500".
						try {
							contentStrings = LogSystemManager
									.InputStreamTOString(instream);
							JSONObject jobj2 = new JSONObject(contentStrings);
							String resultCode = jobj2.getString("resultCode");
							String resultMessage = jobj2
									.getString("resultMessage");
							sendEvent(RequestEvent.GetIDMapper.ERROR, resultCode
									+ "," + resultMessage);
						} catch (Exception e) {
							e.printStackTrace();
							sendEvent(RequestEvent.GetIDMapper.ERROR, errorCode
									+ "");
						}
					} else { // 其他错误讯息
						// Other statuses send "status,resultMessage", e.g. "403,x"; a body that is
						// not JSON or lacks resultMessage throws to the outer catch, so ERROR
						// carries a name such as "JSONException" and the status record below is
						// skipped.
						contentStrings = LogSystemManager
								.InputStreamTOString(instream);
						JSONObject jobj2 = new JSONObject(contentStrings);
						String resultMseage = jobj2.getString("resultMessage");

						sendEvent(RequestEvent.GetIDMapper.ERROR, errorCode
								+ "," + resultMseage);
					}
					// The log record keeps only the status code; the body goes to the debug log.
					dbgLog(TAG, "ERROR contentStrings=" + contentStrings);
					logManager.KeepLogRecord(ticket,
							"Response from " + targetURL, "StatusCode is "
									+ errorCode);
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is an IOException, so its clause must stay first; each
				// clause sends ERROR with the exception's simple class name, such as
				// "SocketTimeoutException".
				dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
				logManager.KeepLogRecord(ticket, "Exception", e.toString());
				sendEvent(RequestEvent.GetIDMapper.ERROR,
						e.getClass().getSimpleName());
				e.printStackTrace();
			} catch (IOException e) {
				dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
				logManager.KeepLogRecord(ticket, "Exception", e.toString());
				sendEvent(RequestEvent.GetIDMapper.ERROR,
						e.getClass().getSimpleName());
				e.printStackTrace();
			} catch (Exception e) {
				dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
				logManager.KeepLogRecord(ticket, "Exception", e.toString());
				e.printStackTrace();
				sendEvent(RequestEvent.GetIDMapper.ERROR,
						e.getClass().getSimpleName());
			}
	}
	/**
	 * 取得对应ID
	 */
	public String bookIdMapper(){
		// Stays empty unless the 200 branch reads the body, so the caller gets "" for every other
		// status and every caught exception.
		String contentString = "";
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			formatter.format(FeedApiURL.GetIDMapper());
			formatter.close();
			String targetURL = sb.toString();
			dbgLog(TAG, "targetURL: " + targetURL);

			HttpPost request = new HttpPost(targetURL);
			request.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 60000);
			request.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
			request.getParams().setParameter("http.connection.stalecheck",
					true);

			request.addHeader("Accept-Encoding", "gzip");
			setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

			HttpResponse httpResponse = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("ids", this.bookids));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			httpResponse = HttpClientHelper.getHttpClient().execute(request);

			
			InputStream instream;
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				// 取得jason内容为字串
				try {
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				dbgLog(TAG, "contentString=" + contentString);
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, contentString);
			} else {
				int errorCode = 0;
				String contentStrings = "";
				instream = httpResponse.getEntity().getContent();
				errorCode = httpResponse.getStatusLine().getStatusCode();
				// FEED_API回传错误讯息
				if (errorCode == 404 || errorCode == 500) {
					// On 404 or 500 the body is only read for the debug log; nothing is parsed.
					try {
						contentStrings = LogSystemManager
								.InputStreamTOString(instream);
					} catch (Exception e) {
						e.printStackTrace();
						
					}
				} else { // 其他错误讯息
					contentStrings = LogSystemManager
							.InputStreamTOString(instream);
					JSONObject jobj2 = new JSONObject(contentStrings);
					// The message value is not kept; a body that is not JSON or lacks
					// resultMessage throws into the final catch and skips the status record below.
					jobj2.getString("resultMessage");

				}
				dbgLog(TAG, "ERROR contentStrings=" + contentStrings);
				logManager.KeepLogRecord(ticket,
						"Response from " + targetURL, "StatusCode is "
								+ errorCode);
			}
		} catch (ClientProtocolException e) {
			// Exceptions are logged and swallowed, and the method still returns contentString.
			dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			dbgLog(TAG, "ERROR Exception=" + e.getLocalizedMessage());
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
		}
		return contentString;
	}
	/**
	 * 
	 * 送出事件資料
	 * 
	 * @param event
	 * @param msg
	 */
	public void sendEvent(RequestEvent.GetIDMapper event, String msg) {
		// Extras "event", "message" and "ticket" let receivers of the GET_ID_MAPPER action match
		// the broadcast to the request that sent it.
		Intent intent = new Intent(RequestType.GET_ID_MAPPER.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		// START, END and SUCCEED leave isError untouched.
		if (RequestEvent.GetIDMapper.ERROR == event) {
			this.isError = true;
		}
	}
}
