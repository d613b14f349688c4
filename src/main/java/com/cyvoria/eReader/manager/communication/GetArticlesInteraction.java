/*
 * Fetches a user's article interaction records from the server in a background request and reports
 * progress as broadcasts. run brackets the work with START and END events.
 * getWebArticleInteraction builds the URL, sends a GET that accepts gzip, turns the JSON array
 * body into a ServerArticleInteractionList and hands it to SyncDataLogic, then sends an outcome
 * event. sendEvent puts the shared ticket on each broadcast and sets the inherited isError flag on
 * ERROR or TIMEOUT, so failure can be read after run returns.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class GetArticlesInteraction extends Request {

	private String userId;
	private String type;
	private String idList;
	private int limit;
	private int offset;
	public int index = 0;
	/**
	 * Result codes that count as success; the list built below starts out with RECEIVED_DATA.
	 */
	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";

	/**
	 * limit and offset arrive as strings; anything Integer.parseInt rejects, including null,
	 * becomes 0, and 0 later means the parameter is left out of the URL.
	 */
	public GetArticlesInteraction(String userId, String type, String idList,
			String limit, String offset) {
		this.userId = userId;
		this.type = type;
		this.idList = idList;
		try {
			this.limit = Integer.parseInt(limit);
		} catch (NumberFormatException e) {
			this.limit = 0;
		}
		try {
			this.offset = Integer.parseInt(offset);
		} catch (NumberFormatException e) {
			this.offset = 0;
		}
	}

	@Override
	public void run() {
		sendEvent(RequestEvent.GetWebArticleInteraction.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		getWebArticleInteraction();
		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetWebArticleInteraction.END, "");
	}

	@SuppressWarnings("deprecation") // setParameter
	private void getWebArticleInteraction() {
		final LogSystemManager logManager = LogSystemManager.getInst();
		String targetURL = null;
		try {

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);

			// The template receives type then idList; limit and offset are appended only when
			// non-zero, e.g. limit "20" and offset "abc" append just "&limit=20".
			formatter.format(PisApiURL.GetWebArticleInteractionUrl(), this.type,
					this.idList);

			if (limit != 0) {
				sb.append("&limit=" + this.limit);
			}
			if (offset != 0) {
				sb.append("&offset=" + this.offset);
			}
			targetURL = sb.toString();
			logManager.KeepLogRecord(ticket, "Request", targetURL);

			formatter.close();

			dbgLog("UpdateBookList", "GetWebArticleInteraction: " + targetURL);
			HttpClient client = HttpClientHelper.getHttpClient();
			HttpGet httpRequest = new HttpGet(targetURL);
			// Socket and connection timeouts are both 60000 ms (60 s); hitting one surfaces as one
			// of the exceptions mapped to TIMEOUT below.
			httpRequest.getParams().setIntParameter("http.socket.timeout",
					60000);
			httpRequest.getParams().setIntParameter(
					"http.connection.timeout", 60000);
			httpRequest.getParams().setParameter(
					"http.connection.stalecheck", true);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setPISHeader(httpRequest, PisAccept.PIS_ACCEPT_V2, userId);
			HttpResponse httpResponse = client.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream instream = httpResponse.getEntity().getContent();

				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// Decompress only when the response says the body is gzip; the Accept-Encoding
				// header asks for gzip but the server may still send plain content.
				if (contentEncoding != null
						&& contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				String contentString;
				// The body is read into a string because it is logged twice below as well as
				// parsed; the finally block closes the gzip wrapper even if reading throws.
				try {
					contentString = LogSystemManager
							.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				dbgLog(Request.TAG + "," + TAG,
						"data parsing " + contentString);
				
				Gson gson = new Gson();
				Reader reader3 = new java.io.InputStreamReader(LogSystemManager.StringTOInputStream(contentString));

				// Malformed JSON throws JsonSyntaxException, and a body that is valid JSON but not
				// an array makes getAsJsonArray throw IllegalStateException; both end in an ERROR
				// event.
				JsonArray Jarray = new JsonParser().parse(reader3).getAsJsonArray();
				
				List <ServerArticleInteractionList.ServerArticleInteraction> results = new ArrayList<ServerArticleInteractionList.ServerArticleInteraction>();
				ServerArticleInteractionList.ServerArticleInteraction interaction = null;
				// Each element is mapped on its own; a JSON null element yields a null
				// interaction, its toString call then throws, and the generic catch turns that
				// into ERROR.
				for(Iterator iter = Jarray.iterator(); iter.hasNext();){
					interaction = gson.fromJson((JsonElement)iter.next(), ServerArticleInteractionList.ServerArticleInteraction.class);
					results.add(interaction);
					dbgLog("", interaction.toString());
				}				
				ServerArticleInteractionList sArticleActions= new ServerArticleInteractionList();
				// The code is set to RECEIVED_DATA before SyncDataLogic sees the list, so the
				// event below reflects whatever code remains after parseArticleInterAction
				// returns.
				sArticleActions.setResultCode("0");
				sArticleActions.setList(results);
				
				SyncDataLogic.getInstance().parseArticleInterAction(sArticleActions, userId, type);

				Log.v(TAG, "GetWebArticleInteraction getResultCode:"
						+ sArticleActions.getResultCode());

				String resultCode = sArticleActions.getResultCode();

				if (RECEIVED_DATA.equals(resultCode)
						|| NO_DATA.equals(resultCode)) {

					sendEvent(
							RequestEvent.GetWebArticleInteraction.SUCCEED, "");

				} else {

					sendEvent(
							RequestEvent.GetWebArticleInteraction.ERROR,
							"UNKNOWN_ERROR, result code:" + resultCode);
				}
				
				logManager.KeepLogRecord(ticket, "Response from "
						+ targetURL, contentString);

			} else {

				// A 404 is read as the server having no interactions for this request and is
				// reported as SUCCEED, not ERROR.
				if (httpResponse.getStatusLine().getStatusCode() == 404) {
					dbgLog(TAG, "404 , no data");

					sendEvent(RequestEvent.GetWebArticleInteraction.SUCCEED, "");
					logManager.KeepLogRecord(ticket, "Response from "
							+ targetURL, "no data");
				} else {
					logManager
							.KeepLogRecord(ticket, "Response from "
									+ targetURL, "StatusCode is "
									+ httpResponse.getStatusLine()
											.getStatusCode());
					dbgLog("UpdateBookList",
							"StatusCode: "
									+ httpResponse.getStatusLine()
											.getStatusCode());
					sendEvent(
							RequestEvent.GetWebArticleInteraction.ERROR,
							"Http StatusCode"
									+ httpResponse.getStatusLine()
											.getStatusCode());

				}

			}

		} catch (MalformedURLException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction MalformedURLException");
			sendEvent(RequestEvent.GetWebArticleInteraction.ERROR, e
					.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction SocketTimeoutException");
			sendEvent(RequestEvent.GetWebArticleInteraction.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction JsonSyntaxException");
			sendEvent(RequestEvent.GetWebArticleInteraction.ERROR, e
					.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction SocketException");
			sendEvent(RequestEvent.GetWebArticleInteraction.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction ConnectTimeoutException");
			sendEvent(RequestEvent.GetWebArticleInteraction.TIMEOUT,
					e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList",
					"GetWebArticleInteraction Exception");
			sendEvent(RequestEvent.GetWebArticleInteraction.ERROR, e
					.getClass().getSimpleName());
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts an intent whose action is the GET_WEB_ARTICLE_INTERACTION type name, with ticket,
	 * event and message extras, so receivers can match each reply to its request by ticket.
	 */
	public void sendEvent(RequestEvent.GetWebArticleInteraction event, String msg) {
		Log.e( "", "msg > " + msg );
		Intent it = new Intent(
				RequestType.GET_WEB_ARTICLE_INTERACTION
						.toString());
		it.putExtra("ticket", ticket);
		it.putExtra("event", event);
		it.putExtra("message", msg);

		CommunicationsManager.getInstance().sendBroadcast(it);

		// Only ERROR and TIMEOUT set the inherited isError flag; SUCCEED, START and END leave it
		// unchanged.
		if (RequestEvent.GetWebArticleInteraction.ERROR == event
				|| RequestEvent.GetWebArticleInteraction.TIMEOUT == event) {
			isError = true;
		}
	}
}
