/*
 * Sends an HTTP DELETE that removes one article interaction for a user and reports each stage as a
 * broadcast. run brackets the work with START and END events. deleteWebArticleInteraction builds
 * the URL from type, id and action, sends the request, and on a 200 parses the returned count JSON
 * and hands it to SyncDataLogic. Each ERROR or TIMEOUT passes through sendEvent, which also raises
 * the isError flag. After the request, whatever its outcome, a "later" action on a "vip" or "rss"
 * item is passed on to SyncDataLogic with that flag, so the flag must be set before that final
 * step runs.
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
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;

public class DeleteArticlesInteraction extends Request
{
	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";

	/**
	 * Fixed at construction. type, id and action fill the URL pattern in that order, and userId
	 * goes into the PIS header and the SyncDataLogic calls.
	 */
	private String userId;
	private String type;
	private String id;
	private String action;
	public int index = 0;

	public DeleteArticlesInteraction(String userId, String type, String id, String action)
	{
		this.userId = userId;
		this.type = type;
		this.id = id;
		this.action = action;
	}

	/**
	 * START is broadcast before any network work and END after deleteWebArticleInteraction
	 * returns, so END follows START both on success and on the failures that method catches.
	 */
	@Override
	public void run()
	{
		sendEvent(RequestEvent.EditWebArticleInteraction.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		deleteWebArticleInteraction();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.EditWebArticleInteraction.END, "");
	}

	private void deleteWebArticleInteraction() {
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			StringBuilder sb = new StringBuilder();
			@SuppressWarnings("resource")
			Formatter formatter = new Formatter(sb); 
			// The URL pattern receives type, id and action as its three format arguments, in that
			// order.
			formatter.format(PisApiURL.editWebArticleInteractionUrl(), type, id, action);
			String targetURL = sb.toString();

			logManager.KeepLogRecord(ticket, "Request", targetURL);
			formatter.close();

			dbgLog("UpdateBookList", "DeleteArticlesInteraction: "+ targetURL);
			
			HttpDelete httpRequest = new HttpDelete(targetURL);
			// Socket read and connect timeouts are both 60000 ms, i.e. 60 seconds, and the
			// stale-connection check is turned on.
			httpRequest.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
			httpRequest.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
			httpRequest.getParams().setParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
			// Asks for gzip. The body is only unwrapped below when the response's Content-Encoding
			// value actually contains gzip.
			httpRequest.addHeader("Accept-Encoding", "gzip");
			setPISHeader(httpRequest, PisAccept.PIS_ACCEPT_V2, userId);

			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String content;
				// The body is read fully into a string first so the same text can be debug-logged,
				// parsed by Gson and kept in the log record at the end.
				try {
					content = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				dbgLog(Request.TAG + "," + TAG, "data parsing " +content);
				
	            Gson gson = new Gson();
	            // Gson reads from a stream rebuilt from the saved string, because the network
	            // stream has already been consumed. Malformed JSON raises JsonSyntaxException,
	            // which is caught below and reported as ERROR.
	            Reader tReader = new InputStreamReader(LogSystemManager.StringTOInputStream(content));
	            ServerArticleInteractionList.ServerArticleInteractionCount count = gson.fromJson(tReader,
	                    ServerArticleInteractionList.ServerArticleInteractionCount.class);
				dbgLog("", count.toString());
				// The parsed count goes to SyncDataLogic together with the request's arguments and
				// this request object, before SUCCEED is broadcast.
				SyncDataLogic.getInstance().parseArticleInterActionCount(count,userId,id,type,action,this);
				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");
				
				logManager.KeepLogRecord(ticket, "Response from "+targetURL, content);
			} 
			else if (httpResponse.getStatusLine().getStatusCode() == 404){
				dbgLog(TAG, "404 , no data");
				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from "+targetURL, "no data");
				
			} else {
				// Any other status is an ERROR whose message carries the code, e.g. a 500 gives
				// "Http StatusCode500".
				logManager.KeepLogRecord(ticket, "Response from "+targetURL, 
						"StatusCode is "+ httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList", "StatusCode: "+httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, "Http StatusCode"+httpResponse.getStatusLine().getStatusCode());
			}
		} catch (MalformedURLException mue){
			logManager.KeepLogRecord(ticket, "Exception", mue.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction MalformedURLException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, mue.getClass().getSimpleName());
			mue.printStackTrace();
		} catch (SocketTimeoutException ste) {
			// Socket timeouts, socket errors and connect timeouts are reported as TIMEOUT.
			// Malformed URLs, bad JSON and any other exception are reported as ERROR.
			logManager.KeepLogRecord(ticket, "Exception", ste.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction SocketTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, ste.getClass().getSimpleName());
			
			ste.printStackTrace();
		} catch (JsonSyntaxException jse) {
			logManager.KeepLogRecord(ticket, "Exception", jse.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction JsonSyntaxException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, jse.getClass().getSimpleName());
			jse.printStackTrace();
		}catch(SocketException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction SocketException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}
		catch(ConnectTimeoutException e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction ConnectTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}
		catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			dbgLog("UpdateBookList", "DeleteArticlesInteraction Exception");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} 
		// Runs after the try/catch on every outcome, when sendEvent has already set isError for
		// any ERROR or TIMEOUT. For a "later" action the id goes in the second argument for "vip"
		// and in the third for "rss". For example, type "rss" with id "42" gives
		// parseDeleteCollectArticles(userId, "", "42", isError). Other types or actions skip this
		// step.
		if("vip".equals(this.type)){
			if("later".equals(this.action)){
				SyncDataLogic.getInstance().parseDeleteCollectArticles(this.userId,this.id,"",isError);
			}
		}else if("rss".equals(this.type)){
			if("later".equals(this.action)){
				SyncDataLogic.getInstance().parseDeleteCollectArticles(this.userId,"",this.id,isError);
			}
		}
		

	}

	/**
	 * Broadcasts through CommunicationsManager an intent whose action is the
	 * POST_WEB_ARTICLE_INTERACTION request type, carrying the ticket, the event and the message.
	 * Only ERROR and TIMEOUT set isError; START, END and SUCCEED leave it as it is, so it is never
	 * cleared here.
	 */
	public void sendEvent(RequestEvent.EditWebArticleInteraction event, String msg) {
		// Every message is logged at error level with an empty tag, including the empty START and
		// END messages.
		Log.e("","msg > "+msg);
		Intent intent = new Intent(RequestType.POST_WEB_ARTICLE_INTERACTION.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if(RequestEvent.EditWebArticleInteraction.ERROR==event ||
				RequestEvent.EditWebArticleInteraction.TIMEOUT==event){			
			isError=true;
		}
	}
}
