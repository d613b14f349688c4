/*
 * Requests a book's structure from the feed server using the fixed identifiers set in
 * getBookStructure, and broadcasts START and END events around the call. On a 200 response the
 * body is decompressed when the server reports gzip, then read into a string through
 * LogSystemManager. The result is not passed on, no result or error event is sent, and any
 * exception is only printed.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetBookStructure extends Request {

	@Override
	public void run() {
		sendEvent(RequestEvent.GetBookStructure.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");
		
		getBookStructure();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetBookStructure.END, "");
	}

	/**
	 * Unlike the other requests' sendEvent, this one never sets isError.
	 */
	void sendEvent(RequestEvent.GetBookStructure event, String msg) {

		Intent intent = new Intent(RequestType.GET_BOOK_STRUCTURE.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);
		
		CommunicationsManager.getInstance().sendBroadcast(intent);
	}

	void getBookStructure() {
		// TEST DATA
		final String sessionKey = "YOUR_SESSION_KEY";
		final String cId 		= "0100023049";
		final String bookId  	= "3";
		final String type 		= "320";
		final String version	= "0";
		
		
		
		try {
			String GET_BOOK_STRUCT_URL = FeedApiURL.GetBookStructUrl();
			
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// Five values fill the template in order: session key, cId, bookId, type and version.
			formatter.format(GET_BOOK_STRUCT_URL,sessionKey,cId,bookId,type,version);
			formatter.close();
	    	String targetURL = sb.toString();
	    	
			HttpGet httpRequest = new HttpGet(targetURL);  
			  
			// Socket and connect timeouts here are 10 seconds.
			httpRequest.getParams().setIntParameter("http.socket.timeout", 10000);
			httpRequest.getParams().setIntParameter("http.connection.timeout", 10000);
			httpRequest.getParams().setParameter("http.connection.stalecheck", true);
			//Requesting gzip data
	    	httpRequest.addHeader("Accept-Encoding", "gzip");
	    			
			this.setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);
			   
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);  
			
			// Any other status code ends the method quietly, so the caller sees only START and
			// END.
			if(httpResponse.getStatusLine().getStatusCode() == 200) {
				
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		    	if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
		    		instream = new GZIPInputStream(instream);
		    	} 
				
				try {
					LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
			}

		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
}
