/*
 * Asks the feed server, by POST, to issue a coupon ticket of a given type for a session, and
 * reports the outcome as broadcast events. run() wraps getCouponTicket() with START and END. A 200
 * response is read into a string, parsed by Gson into CouponTicket and reported as SUCCEED with
 * the item name. Any other status reads a JSON error body and reports ERROR, and ERROR events set
 * the inherited isError flag.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.CouponTicket;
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
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class GetCouponTicket  extends Request {
	
	
	private final static String TAG = GetCouponTicket.class.getSimpleName();

	private String userId;
	private String sessionKey;
	private String type;
	private String exps;

	public GetCouponTicket (String userId, String sessionKey ,String type ,String exps){
		super() ;
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.type = type;
		this.exps = exps;
	}
	
	
	@Override
	public void run() {
		sendEvent(RequestEvent.GetCouponTicket.START, "");	
		dbgLog(Request.TAG + "," + TAG, "start");
	
		getCouponTicket();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetCouponTicket.END, "");
	}
	public void sendEvent(RequestEvent.GetCouponTicket event, String msg) {

		Intent intent = new Intent(RequestType.GET_COUPON_TICKET.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);

		CommunicationsManager.getInstance().sendBroadcast(intent);
		// Only ERROR marks the request as failed; SUCCEED, START and END leave isError unchanged.
		if(RequestEvent.GetCouponTicket.ERROR == event){
			this.isError = true;
		} 
	}	
	
	// requests a coupon ticket of the given type and reports the result as an event
	private void getCouponTicket() {
		// Declared before the try so that both branches and the error debug log can show whatever
		// body was read.
		String contentStrings = "";
		LogSystemManager logManager = LogSystemManager.getInst();
		HttpResponse httpResponse;
		
	
		try {

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// Three values fill the template in this order: session key, type and exps.
			formatter.format(FeedApiURL.GetTicketsUrl(), sessionKey , type, exps);
	    	formatter.close();
	    		
	    	String targetURL = sb.toString();
	    	// the session key is masked before the URL is logged
	    	String logURL = (sessionKey == null || sessionKey.length() == 0)
	    			? targetURL : targetURL.replace(sessionKey, "***");
	    	dbgLog(TAG, "targetURL: " + logURL);
			// The parameters travel in the URL and the POST has no body. gzip is still handled
			// below if the server chooses to send it.
			HttpPost request = new HttpPost(targetURL);
			
			setFeedHeader(request ,FeedAccept.FEED_ACCEPT_V1);
								
			httpResponse = HttpClientHelper.getHttpClient().execute(request);

			if (httpResponse.getStatusLine().getStatusCode() == 200) { // statusCode = 200
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		    	if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
		    		instream = new GZIPInputStream(instream);
		    	} 

				try {
					// The body is read fully into a string first so it can be debug-logged and
					// kept with KeepLogRecord. It is then turned back into a stream for Gson.
					contentStrings = LogSystemManager.InputStreamTOString(instream);
				} finally {
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				
				dbgLog(TAG, "contentString="+ contentStrings);
				
				 /* 1. get Coupon Ticket */
				Gson gson = new Gson();
	            Reader reader = new InputStreamReader(LogSystemManager.StringTOInputStream(contentStrings));
	           
	            /* 2. parse gson */
				CouponTicket couponTicket = gson.fromJson(reader, CouponTicket.class);
		    	
				 // Gson returns null for an empty body. getItem_name would then throw, and the
				 // final catch turns that into ERROR with the exception name.
				 sendEvent(RequestEvent.GetCouponTicket.SUCCEED , couponTicket.getItem_name());

				logManager.KeepLogRecord(ticket, "Response from " + logURL, contentStrings);
			}//statusCode = 200
			else { // statusCode = 404 or other

				int errorCode = httpResponse.getStatusLine().getStatusCode();
				InputStream instream = httpResponse.getEntity().getContent();
				
				// For statuses other than 404 and 500 the body must be JSON with a resultMessage,
				// for example 401 with resultMessage "x" sends "401,x". A body that is not JSON
				// throws JSONException, which the final catch reports as ERROR, so the status log
				// below is skipped.
				if(errorCode != 404 && errorCode != 500 ){
					 contentStrings = LogSystemManager.InputStreamTOString(instream);
					JSONObject obj = new JSONObject(contentStrings);
					 String resultMessage = obj.getString("resultMessage");
					 sendEvent(RequestEvent.GetCouponTicket.ERROR, errorCode +"," + resultMessage);
				}
				else{
					// For 404 and 500 the message carries the server's resultCode instead of the
					// HTTP status. If the body cannot be read or parsed, the message falls back to
					// the status alone, for example "500".
					try {
						contentStrings = LogSystemManager.InputStreamTOString(instream);
						JSONObject obj = new JSONObject(contentStrings);
						String resultCode =obj.getString("resultCode");
						String resultMessage = obj.getString("resultMessage");
						sendEvent(RequestEvent.GetCouponTicket.ERROR, resultCode +"," +resultMessage );
					} catch (Exception e) {
						e.printStackTrace();
						sendEvent(RequestEvent.GetCouponTicket.ERROR, errorCode +"");
					}
						
				}
				dbgLog(TAG, "ERROR contentStrings="+ contentStrings);
				
				// The status is logged with the masked URL, so the session key does not reach the
				// log record.
				logManager.KeepLogRecord(ticket, "Response from " + logURL, "StatusCode is "	+ errorCode);
			} 		
		
		} 
		catch (ClientProtocolException e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetCouponTicket.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (IOException e) {
			
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetCouponTicket.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}catch (Exception e) {
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetCouponTicket.ERROR, e.getClass().getSimpleName());

		}
	}
}
