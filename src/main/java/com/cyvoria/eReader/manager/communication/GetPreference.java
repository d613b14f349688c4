/*
 * Fetches preference settings from the PIS server with one HTTP GET, parses the JSON reply and
 * stores the parts the app keeps. run() wraps the fetch in START and END broadcasts on
 * GET_PREFERENCE. Between them, getPreference sends SUCCEED with the parsed object or ERROR with a
 * short message. Requests, responses and exceptions are recorded under this request's ticket
 * through LogSystemManager. The non-200 branch and each catch save the JSA open flag as false.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetPreference extends Request {
	
	private static final String TAG = GetPreference.class.getSimpleName();
	
	private String pisAcct;
	private String pisVendor;
	private String pisModel;
	
	public GetPreference(String pisAcct, String pisVendor, String pisModel){
		this.pisAcct   = pisAcct;
		this.pisVendor = pisVendor;
		this.pisModel  = pisModel;
	}
	
	@Override
	public void run() {
		
		sendEvent(RequestEvent.GetPreference.START, "");
		
		dbgLog(Request.TAG + "," + TAG, "start");
		
		getPreference();
		
		dbgLog(Request.TAG + "," + TAG, "end");
		
		sendEvent(RequestEvent.GetPreference.END, "");
	}
	
	private void getPreference() {
		
		LogSystemManager logManager = LogSystemManager.getInst();
		
		try {
			String targetURL = PisApiURL.GetPreferenceUrl();
			
			dbgLog(Request.TAG + "," + TAG, "getPreference: " + targetURL);
			
			// PISサーバー アクセス-Keep Log
			logManager.KeepLogRecord(ticket, "Request", targetURL);
			
			HttpGet httpRequest = new HttpGet(targetURL);
			
			HttpParams httpParam = httpRequest.getParams();

			// Both the read and connect timeouts are 60000 ms, i.e. 60 seconds, and
			// stale-connection checking is enabled before the request is sent.
			httpParam.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 60000);
			httpParam.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60000);
			httpParam.setParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, true);
			
			setPISHeader(httpRequest, Request.PisAccept.PIS_ACCEPT_V1, this.pisAcct);
			
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			
			// Only status 200 counts as success; any other status, including other 2xx codes, goes
			// to the ERROR branch.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				
                HttpEntity httpEntity = httpResponse.getEntity();
				
				InputStream instream = httpEntity.getContent();
				
				// The body is read into a string once so it can be both parsed and logged. The
				// stream is then rebuilt from that string for Gson.
				String contentString = LogSystemManager.InputStreamTOString(instream);
				
				Gson gson = new Gson();
				
				dbgLog(Request.TAG + "," + TAG, "data parsing");
				
				Reader reader = new InputStreamReader(LogSystemManager.StringTOInputStream(contentString));
				
				ServerPisPreference serverPisPreference = gson.fromJson(reader, ServerPisPreference.class);
				
				dbgLog(Request.TAG + "," + TAG, "contentString:" + contentString);
				
				// If Gson yields null, as for an empty body, this call throws and the general
				// catch below reports ERROR.
				dbgLog(Request.TAG + "," + TAG, "LatestVersion:" + serverPisPreference.getPreference().getLatest()
						+ ",MinimalVersion" + serverPisPreference.getPreference().getMin());
				
				SyncDataLogic.getInstance().parsePreference(serverPisPreference);
                
                // SUCCEED is broadcast before the response is logged and the video URL and JSA
                // flag are saved, so listeners may see it first. An exception in those later steps
                // would also send ERROR.
                sendEvent(RequestEvent.GetPreference.SUCCEED, serverPisPreference);
                
                // PISサーバー レスポンス-Keep Log
    			logManager.KeepLogRecord(ticket, "Response from " + targetURL, contentString);
    			
    			// デモビデオのURLを保存する
        		UserPreferencesManager.getInstance().saveDemoVideoUrl(serverPisPreference.getPreference().getIntrovid());
        		
        		// JSAオープンフラグを保存する
        		UserPreferencesManager.getInstance().saveJSAOpenFlag(serverPisPreference.getPreference().isJsa());
                
            } else {
            	
                // PISサーバー レスポンス-Keep Log
            	logManager.KeepLogRecord(ticket, "Response from " + targetURL, 
            			"StatusCode is " + httpResponse.getStatusLine().getStatusCode());
            	
            	// The error message carries the numeric status, for example "StatusCode: 404".
            	sendEvent(RequestEvent.GetPreference.ERROR, "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
            	
            	// JSAオープンフラグを保存する
        		UserPreferencesManager.getInstance().saveJSAOpenFlag(false);
            }
		} catch (MalformedURLException e) {
			e.printStackTrace();
			
			// The message is only the exception's simple class name, such as
			// "MalformedURLException".
			sendEvent(RequestEvent.GetPreference.ERROR, e.getClass().getSimpleName());
			
			// 例外 Keep Log
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			// JSAオープンフラグを保存する
    		UserPreferencesManager.getInstance().saveJSAOpenFlag(false);
		} catch (IOException e) {
			e.printStackTrace();

			sendEvent(RequestEvent.GetPreference.ERROR, e.getClass().getSimpleName());
			
            // 例外 Keep Log
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			// JSAオープンフラグを保存する
    		UserPreferencesManager.getInstance().saveJSAOpenFlag(false);
		} catch (Exception e) {
			e.printStackTrace();
			
			sendEvent(RequestEvent.GetPreference.ERROR, e.getClass().getSimpleName());
			
			// 例外 Keep Log
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			
			// JSAオープンフラグを保存する
    		UserPreferencesManager.getInstance().saveJSAOpenFlag(false);
		}
	}

    /**
     * Broadcasts an event with a text message; run() and getPreference use it for START, END and
     * ERROR.
     */
    private void sendEvent(RequestEvent.GetPreference event, String msg) {
        Intent intent = new Intent(RequestType.GET_PREFERENCE.toString());
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
    }

    /**
     * Overload used for SUCCEED that puts the parsed preference object under "data" instead of a
     * message.
     */
    private void sendEvent(RequestEvent.GetPreference event, ServerPisPreference data) {
        Intent intent = new Intent(RequestType.GET_PREFERENCE.toString());
        intent.putExtra("event", event);
        intent.putExtra("data", data);
        intent.putExtra("ticket", ticket);
		CommunicationsManager.getInstance().sendBroadcast(intent);
    }
}
