/*
 * Reports a book reading error to the server as a form-encoded POST and broadcasts the outcome.
 * run sends START, then sendReadLogToServer builds the request from the constructor's fields and
 * executes it. An ERROR goes out for a failed encoding, a non-200 status or a thrown exception,
 * and END follows. SUCCEED is added only when the inherited isError flag is still false at the
 * end.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.util.net.HttpClientHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SendErrorBackToServer extends Request {
    private static final String TAG = SendErrorBackToServer.class.getSimpleName();
    /**
     * The fixed errType value sent with every report.
     */
    private static final String ERROR_TYPE_1 = "1";
    private String userId;
    private String bookId;
    private String chapter;
    private String format;
    private String errMessage;
    
    public SendErrorBackToServer(String userId, String bookId, String chapter,
            String format, String errMessage){
        this.userId = userId;
        this.bookId = bookId;
        this.chapter = chapter;
        this.format = format;
        this.errMessage = errMessage;
    }
    
    @Override
    public void run() {
        sendEvent(RequestEvent.SendErrorBackToServer.START,"");
        dbgLog(Request.TAG + "," + TAG, "start");
        sendReadLogToServer();
        dbgLog(Request.TAG + "," + TAG, "end");
        sendEvent(RequestEvent.SendErrorBackToServer.END,"");
    }

    /**
     * This sendEvent leaves isError alone, so each failure path below sets the flag itself; the
     * final SUCCEED check depends on that.
     */
    private void sendEvent(RequestEvent.SendErrorBackToServer event,String msg){
        Intent intent = new Intent(RequestType.SEND_ERROR_BACK_TO_SERVER.toString());
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        intent.putExtra("ticket", ticket);
        CommunicationsManager.getInstance().sendBroadcast(intent);
    }
    
    private void sendReadLogToServer(){
        
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        
        // The template goes through format with no arguments, so it may hold no conversion
        // specifier other than %% or %n. Anything else throws here, outside any try, and escapes
        // run before END is sent.
        formatter.format(PisApiURL.GetSendErrorBackUrl());
        formatter.close();
        String targetURL = sb.toString(); 
        
        dbgLog(TAG, "targetURL: " + targetURL);

        HttpPost request = new HttpPost(targetURL);
        request.setHeader("Content-Type","application/json");
        setPISHeader(request, Request.PisAccept.PIS_ACCEPT_V2, userId);
        
        try {
            // The five form fields go out in this order: errType, errMessage, bookId, chapId
            // (taken from chapter) and bookFormat (taken from format).
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("errType", ERROR_TYPE_1));
            params.add(new BasicNameValuePair("errMessage", errMessage));
            params.add(new BasicNameValuePair("bookId", bookId));
            params.add(new BasicNameValuePair("chapId", chapter));
            params.add(new BasicNameValuePair("bookFormat", format));
            
            request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
       
        }catch(UnsupportedEncodingException e){
            // If encoding fails, ERROR is sent and the request below still goes out, without a
            // body.
            sendEvent(RequestEvent.SendErrorBackToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
            isError = true;
        }
        
        HttpResponse httpResponse;
        try {
            httpResponse = HttpClientHelper.getHttpClient().execute(request);
            // A 200 needs no action; the response body is never read.
            if(httpResponse.getStatusLine().getStatusCode() == 200){
            }else{
                isError = true;
                sendEvent(RequestEvent.SendErrorBackToServer.ERROR,"StatusCode=" + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException e) {
            isError = true;
            sendEvent(RequestEvent.SendErrorBackToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        } catch (IOException e) {
            isError = true;
            sendEvent(RequestEvent.SendErrorBackToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        } catch (Exception e) {
            isError = true;
            sendEvent(RequestEvent.SendErrorBackToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        }

        // SUCCEED is sent only when no ERROR was reported for this ticket.
        if(!isError){
            sendEvent(RequestEvent.SendErrorBackToServer.SUCCEED,"");
        }
    }
}
