/*
 * Uploads a batch of reading-log entries and updates local records from the reply.
 * sendReadLogToServer posts the array as the form field data. The sync flag switches the header
 * version, adds sync=1 and changes how a 200 reply is read. On success the logs are marked sent
 * with the server's updateTime and the local read report is recounted through BookDBManager; any
 * failure calls updatePISLogFail for the user instead. run wraps this in START and END broadcasts,
 * and SUCCEED is sent only when nothing failed.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendLogToServer extends Request  {
	private static final String TAG = SendLogToServer.class.getSimpleName();
    private JSONArray jsonArray;
    private String userId;
    private boolean isSync;
	
    /**
     * jsonArray must not be null, because its toString runs before any check or try in
     * sendReadLogToServer.
     */
    public SendLogToServer(JSONArray json, String userId, boolean isSync){
        this.jsonArray = json;
        this.userId = userId;
        this.isSync = isSync;
    }
    
    @Override
    public void run() {
        sendEvent(RequestEvent.SendReadLogToServer.START,"");
        dbgLog(Request.TAG + "," + TAG, "start");
        sendReadLogToServer();
        dbgLog(Request.TAG + "," + TAG, "end");
        sendEvent(RequestEvent.SendReadLogToServer.END,"");
    }
    
    /**
     * Only broadcasts; whether the upload failed is tracked by the local flag in
     * sendReadLogToServer.
     */
    private void sendEvent(RequestEvent.SendReadLogToServer event,String msg){
        Intent intent = new Intent(RequestType.SEND_LOG_TO_SERVER.toString());
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        intent.putExtra("ticket", ticket);
        CommunicationsManager.getInstance().sendBroadcast(intent);
    }
    
    private void sendReadLogToServer(){
        // This local flag chooses between updatePISLogFail and SUCCEED at the end. It is separate
        // from the inherited isError field, which this method does not set.
        boolean isError = false;
        String JsonArrayStr = this.jsonArray.toString();
        
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        
        // Formatted with no arguments, so the template may contain no conversion specifier other
        // than %% or %n.
        formatter.format(PisApiURL.GetSendReadingLogUrl());
        formatter.close();
        String targetURL = sb.toString(); 
        
        dbgLog(TAG, "targetURL: " + targetURL);

        HttpPost request = new HttpPost(targetURL);
        request.setHeader("Content-Type","application/json");
        // Non-sync uploads use header version V1 and sync uploads use V2, and each gets a
        // differently shaped reply below.
        Request.PisAccept pisAccept = Request.PisAccept.PIS_ACCEPT_V1;
        
        if(isSync)pisAccept = Request.PisAccept.PIS_ACCEPT_V2;
        setPISHeader(request, pisAccept, userId);
        
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            // An empty array is sent as the literal [], so the data field is always present.
            if(this.jsonArray != null && this.jsonArray.length() >= 1){
                params.add(new BasicNameValuePair("data",this.jsonArray.toString()));
            }else{
                params.add(new BasicNameValuePair("data","[]"));
            }
            
            if(isSync){
                params.add(new BasicNameValuePair("sync","1"));
            }
            
            dbgLog(TAG, "isSync="+isSync+", JsonArrayStr: " + JsonArrayStr);
            
            request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
       
        }catch(UnsupportedEncodingException e){
            // After a failed encoding the request still runs without a body; since isError is set,
            // the logs are marked failed even if the server answers 200.
            isError = true;
            sendEvent(RequestEvent.SendReadLogToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        }
        
        HttpResponse httpResponse;
        try {
            httpResponse = HttpClientHelper.getHttpClient().execute(request);
            // A non-200 status only sets isError: no ERROR event is sent, but the logs are still
            // marked failed.
            if(httpResponse.getStatusLine().getStatusCode() == 200){
                String contentString;
                // A sync reply may be gzipped. It carries updateTime at the top level and a stat
                // value that Gson maps to ServerPisReading.
                if(isSync){
                    InputStream instream = httpResponse.getEntity().getContent();
                    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }
                    try {
                        contentString = LogSystemManager.InputStreamTOString(instream);
                    } finally {
                        if (instream instanceof GZIPInputStream) {
                            FileUtil.safeClose(instream);
                        }
                    }
                    
                    // A missing updateTime or stat key throws JSONException, which the catch below
                    // reports as ERROR.
                    JSONObject jsonObject = new JSONObject(contentString);
                    String responseSyncTime = jsonObject.getString("updateTime");
                    // getString yields the stat value as text, which is then fed back through a
                    // stream so Gson can parse it.
                    contentString = jsonObject.getString("stat").toString();
                    
                    dbgLog(TAG, "response isSync="+isSync+", contentString: " + contentString);
                    
                    Gson gson = new Gson();
                    Reader reader = new InputStreamReader(
                            LogSystemManager.StringTOInputStream(contentString));
                    ServerPisReading sPisReading = gson.fromJson(reader, ServerPisReading.class);
                    
                    // The order is: mark the logs sent with the server time, recount the local
                    // read report, then apply the server's report. A throw at any later step sets
                    // isError and marks the logs failed, although the earlier steps have already
                    // run.
                    int count = BookDBManager.getInst().updatePISLogSuccess(userId, responseSyncTime);
                    dbgLog(TAG, "responseSyncTime: "+responseSyncTime+", updatePISLog count="+count);
                    BookDBManager.getInst().countReadLogToLocalReadReport(userId);
                    SyncDataLogic.getInstance().parsePisReadingReport(sPisReading, userId);
                    
                }else{
                    // A non-sync reply is read as plain text with no gzip handling, and it must
                    // hold returnCode and a reading object containing updateTime.
                    contentString = EntityUtils.toString(httpResponse.getEntity());
                    dbgLog(TAG, httpResponse.getStatusLine().getStatusCode()+",retSrc: " + contentString);
                    
                    JSONObject jsonObject = new JSONObject(contentString);
                    String returnCode = jsonObject.getString("returnCode");
                    // Only returnCode "0" counts as success; any other code sets isError without
                    // sending an ERROR event.
                    if(returnCode.equals("0")){
                        JSONObject child = jsonObject.getJSONObject("reading");
                        String responseSyncTime = child.getString("updateTime");
                        
                        int count = BookDBManager.getInst().updatePISLogSuccess(userId, responseSyncTime);
                        dbgLog(TAG, "responseSyncTime: "+responseSyncTime+", updatePISLog count="+count);
                        BookDBManager.getInst().countReadLogToLocalReadReport(userId);
                    }else{
                        isError = true;
                    }
                }
            }else{
                isError = true;
            }
        } catch (ClientProtocolException e) {
            isError = true;
            sendEvent(RequestEvent.SendReadLogToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        } catch (IOException e) {
            isError = true;
            sendEvent(RequestEvent.SendReadLogToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        } catch (JSONException e) {
            isError = true;
            sendEvent(RequestEvent.SendReadLogToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        } catch (Exception e) {
            isError = true;
            sendEvent(RequestEvent.SendReadLogToServer.ERROR,e.getClass().getSimpleName());
            e.printStackTrace();
        }
        
        // Any kind of failure marks the user's pending logs failed in the database, and success
        // broadcasts SUCCEED; either way run then sends END.
        if(isError){
            BookDBManager.getInst().updatePISLogFail(userId);
        }else{
            sendEvent(RequestEvent.SendReadLogToServer.SUCCEED,"");
        }
        
    }
}
