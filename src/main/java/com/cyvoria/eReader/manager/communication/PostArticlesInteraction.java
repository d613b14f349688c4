/*
 * Posts one interaction on a web article to the server and relays the outcome as broadcasts. run
 * wraps the work in START and END events. Between them, postWebArticleInteraction fills the URL
 * template with type, id and action and sends the request. On HTTP 200 it decodes the optionally
 * gzipped body into an interaction count, which SyncDataLogic receives together with this request.
 * The result goes out as SUCCEED, ERROR or TIMEOUT, and sendEvent sets the inherited isError flag
 * for the last two.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;

public class PostArticlesInteraction extends Request {

	public static final String RECEIVED_DATA = "0";
	public static final String NO_DATA = "1";
	
	private String type;
	private String id;
	private String action;
	private String userId;
	public int index = 0;
	
	/**
	 * Only stores the values; no network work happens until run is called.
	 */
	public PostArticlesInteraction(String userId, String type, String id,
			String action) {
		this.userId = userId;
		this.type = type;
		this.id = id;
		this.action = action;
	}
	
	@Override
	public void run() {
		// START and END are sent no matter what, because postWebArticleInteraction catches every
		// Exception, so listeners can pair them even when the request fails.
		sendEvent(RequestEvent.EditWebArticleInteraction.START, "");
		dbgLog(TAG + "," + Request.TAG, "start");
		postWebArticleInteraction();
		dbgLog(TAG + "," + Request.TAG, "end");
		sendEvent(RequestEvent.EditWebArticleInteraction.END, "");
	}
	
	private void postWebArticleInteraction() {
		
		LogSystemManager logManager = LogSystemManager.getInst();
		try {
			
			StringBuilder sb = new StringBuilder();
	        Formatter formatter = new Formatter(sb);
	        // The template takes three arguments in the order type, id, action; a template with
	        // other specifiers makes format throw, and the generic catch reports that as ERROR.
	        formatter.format(PisApiURL.editWebArticleInteractionUrl(), type, id, action);
	        String targetURL = sb.toString();
	        logManager.KeepLogRecord(ticket, "Request", targetURL);
	        
	        formatter.close();
	        
	        dbgLog("UpdateBookList", "PostArticlesInteraction: " + targetURL);
	        
			//send datas by post method.
	        HttpPost httpRequest = new HttpPost(targetURL);
			
			// Both the socket read limit and the connect limit are 60000 ms, so a silent server
			// can hold this thread for up to a minute per phase before the timeout surfaces as
			// TIMEOUT.
			httpRequest.getParams().setIntParameter(
	    			HttpConnectionParams.SO_TIMEOUT, 60000);
			
	        httpRequest.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
	        // Pooled connections are checked for staleness before reuse, which costs a little time
	        // on each request.
	        httpRequest.getParams().setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
	        // Because gzip is requested, the body is later unwrapped whenever Content-Encoding
	        // names gzip.
	        httpRequest.addHeader("Accept-Encoding", "gzip");
	        setPISHeader(httpRequest, Request.PisAccept.PIS_ACCEPT_V2, userId);
	        
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			// Only 200 is parsed. A 404 counts as success with nothing to parse, and any other
			// status becomes an ERROR that carries the code.
			if (httpResponse.getStatusLine().getStatusCode() == 200) { 
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				
				String contentString;
				try {
					contentString = LogSystemManager.InputStreamTOString(instream);
				} finally {
					// Only the gzip wrapper is closed here; closing it also closes the entity
					// stream beneath it.
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				
				dbgLog(TAG + "," + Request.TAG, "data parsing " + contentString);
				
				// parse interaction count.
				Gson gson = new Gson();
				// The body is already a String, so it is turned back into a stream for Gson's
				// Reader-based fromJson.
				Reader reader = new InputStreamReader(
						LogSystemManager.StringTOInputStream(contentString) );
				
				// A malformed body raises JsonSyntaxException and yields ERROR. An empty body
				// makes Gson return null, so the toString on the next line throws and the generic
				// catch also reports ERROR.
				ServerArticleInteractionList.ServerArticleInteractionCount serverArticleInteractionCount = gson.fromJson(reader, ServerArticleInteractionList.ServerArticleInteractionCount.class);
				dbgLog("", serverArticleInteractionCount.toString());
				// The parsed count goes to SyncDataLogic with this request's fields and the
				// instance itself, so SUCCEED is broadcast only after that call returns.
				SyncDataLogic.getInstance().parseArticleInterActionCount(
						serverArticleInteractionCount, userId, id, type, action, this);
				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");
				
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, contentString);
			}else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				dbgLog(TAG, "404 , no data");
				sendEvent(RequestEvent.EditWebArticleInteraction.SUCCEED, "");
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, "no data");
			}else{
				logManager.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is " + httpResponse.getStatusLine().getStatusCode());
				dbgLog("UpdateBookList", "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, "Http StatusCode" + httpResponse.getStatusLine().getStatusCode());
			}
				
		}catch(MalformedURLException e){
			// Socket timeouts, socket errors and connect timeouts map to TIMEOUT; malformed URLs,
			// bad JSON and anything else map to ERROR.
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction MalformedURLException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
	        e.printStackTrace();
		}catch (SocketTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction SocketTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction JsonSyntaxException");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction SocketException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction ConnectTimeoutException");
			sendEvent(RequestEvent.EditWebArticleInteraction.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		}catch(Exception e){
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			dbgLog("UpdateBookList", "PostArticlesInteraction Exception");
			sendEvent(RequestEvent.EditWebArticleInteraction.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}
	}
	
	/**
	 * Every event is logged at error level with an empty tag and then broadcast under the
	 * POST_WEB_ARTICLE_INTERACTION action. The broadcast carries ticket, event and message extras,
	 * so receivers match results to requests by ticket. ERROR and TIMEOUT also set isError, after
	 * the broadcast.
	 */
	public void sendEvent(RequestEvent.EditWebArticleInteraction event, String msg) {
		Log.e("", "msg > " + msg);
		Intent intent = new Intent(RequestType.POST_WEB_ARTICLE_INTERACTION.toString());
		intent.putExtra("ticket", ticket);
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		CommunicationsManager.getInstance().sendBroadcast(intent);
		if (RequestEvent.EditWebArticleInteraction.ERROR == event 
				|| RequestEvent.EditWebArticleInteraction.TIMEOUT == event) {
			isError = true;
		}
	}
}
