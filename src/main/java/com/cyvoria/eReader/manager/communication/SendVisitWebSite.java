/*
 * Requests a URL once and broadcasts START, then SUCCEED or ERROR, then END. Success means only
 * that a response code was obtained.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens a connection to the given URL to record a visit; only the response code is read, the body never.
 */
public class SendVisitWebSite extends Request {
    
    private String url;

    public SendVisitWebSite(String url){
        this.url = url;
    }
    @Override
    public void run() {
        sendEvent(RequestEvent.SendVisitWebSite.START,"");
        dbgLog(TAG + "," + Request.TAG, "start");
        send();
        dbgLog(TAG + "," + Request.TAG, "end");
        sendEvent(RequestEvent.SendVisitWebSite.END,"");
    }
    
    private void send(){
        try{
            URL mUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            // Each limit is 5000 ms, so an unresponsive host fails within about 5 s per phase and
            // is reported as ERROR.
            conn.setConnectTimeout( 5000 );
            conn.setReadTimeout( 5000 );
            conn.connect();
            // Reading the response code forces the request to complete. Any status, including
            // error codes, still counts as SUCCEED.
            conn.getResponseCode();
            // The connection stays open one more second before disconnect, which holds this thread
            // for 1000 ms on every visit.
            Thread.sleep(1000);
            conn.disconnect();
            
            sendEvent(RequestEvent.SendVisitWebSite.SUCCEED,"");
            
        }catch(Exception e){
            e.printStackTrace();
            isError = true;
            // getMessage may return null, in which case the message extra is null.
            sendEvent(RequestEvent.SendVisitWebSite.ERROR,e.getMessage());
        }
        
    }
    
    private void sendEvent(RequestEvent.SendVisitWebSite event,String msg){
        Intent intent = new Intent(RequestType.SEND_VISIT_WEB_SITE.toString());
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        intent.putExtra("ticket", ticket);
        CommunicationsManager.getInstance().sendBroadcast(intent);
    }

}
