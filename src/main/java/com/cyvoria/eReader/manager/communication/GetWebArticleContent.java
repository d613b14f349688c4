/*
 * Fetches one web article's content from the feed server and reports the outcome two ways: as
 * broadcast Intents tagged with this request's ticket, and as a WebArticlesContentEvent on the
 * shared bus. run wraps the work in START and END broadcasts. getWebArticleContent builds the URL
 * from id and sessionKey, issues a GET that accepts gzip, and maps each HTTP status or exception
 * to a broadcast. sendEvent raises the inherited isError flag on failure events, while the local
 * isErrorTemp and statusCodeTemp decide whether the bus event carries the content or a status
 * code.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.event.WebArticlesContentEvent;
import com.cyvoria.eReader.server.data.ServerArticleContent;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.BusProvider;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.CoreConnectionPNames;

public class GetWebArticleContent extends Request {
    /**
     * Result codes that count as success when the parsed response is checked.
     */
    public static final String RECEIVED_DATA = "0";
    public static final String NO_DATA = "1";
    
    public int index = 0;
    private String sessionKey;
    /**
     * The only constructor overwrites both defaults. id is the first URL format argument, and id
     * and userId are both echoed back in the bus event.
     */
    private String id = "";
    private String userId = "";

    public GetWebArticleContent(String sessionKey, String userId, String id) {
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.id = id;
    }

    /**
     * Order matters here. START is broadcast before any network work, the bus event is posted
     * inside getWebArticleContent, and END follows it. A receiver that sees END has therefore
     * already been sent the outcome. The bus registration spans all three steps.
     */
    public void run() {
        // register to bus
        BusProvider.getInstance().register(this);

        sendEvent(RequestEvent.GetArticleContent.START, "");
        dbgLog(TAG + "," + this.TAG, "start");
        getWebArticleContent();
        dbgLog(TAG + "," + this.TAG, "end");
        sendEvent(RequestEvent.GetArticleContent.END, "");

        // unregister to bus
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The outcome is gathered in two locals. isErrorTemp stays false only on the 200 and 404
     * paths. statusCodeTemp keeps -1 unless a 403 or another non-200/404 status sets it, so a
     * failure caused by an exception posts a status of -1.
     */
    @SuppressWarnings("resource")
    private void getWebArticleContent() {
        LogSystemManager SysLog = LogSystemManager.getInst();
        String articleContent = "";
        boolean isErrorTemp = false;
        int statusCodeTemp = -1;
        try {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            // Fills the template's format specifiers in order, id first and then sessionKey. The
            // formatter writes into sb, so sb is read before the formatter is closed.
            formatter.format(FeedApiURL.GetWebArticleContentUrl(), id, sessionKey);
            String targetURL = sb.toString();
            SysLog.KeepLogRecord(ticket, "Request", targetURL);
            formatter.close();

            dbgLog("UpdateBookList", "getWebArticleContent: " + targetURL);
            HttpGet httpRequest = new HttpGet(targetURL);
            // set connection timeout and socket timeout
            httpRequest.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            httpRequest.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
            httpRequest.getParams().setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK , true);
            // apply GZIP
            httpRequest.addHeader("Accept-Encoding", "gzip");

            setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);

            HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream instream = httpResponse.getEntity().getContent();

                // 如果取的資料有做GZIP壓縮，要下GZIP的API給GSON
                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                // Accept-Encoding only asks for gzip, and the server decides. The stream is
                // therefore wrapped only when Content-Encoding says the body was compressed.
                // Wrapping a plain body would make the GZIPInputStream constructor throw, which
                // ends in the generic catch.
                if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                    instream = new GZIPInputStream(instream);
                }

                String contentString;
                try {
                    contentString = SysLog.InputStreamTOString(instream);
                } finally {
                    // Closing the GZIP wrapper also closes the entity stream beneath it.
                    if (instream instanceof GZIPInputStream) {
                        FileUtil.safeClose(instream);
                    }
                }

                dbgLog(TAG + "," + this.TAG, "data parsing");

                // Use Gson parse response data
                Gson gson = new Gson();

                // The body is read into a String first so it can be logged after parsing, then
                // turned back into a stream for Gson. An empty body makes fromJson return null, so
                // the next line throws and the generic catch reports ERROR. Malformed JSON reports
                // ERROR through JsonSyntaxException.
                Reader reader = new InputStreamReader(SysLog.StringTOInputStream(contentString));
                ServerArticleContent sArticleContent = gson.fromJson(reader, ServerArticleContent.class);
                // The result code is set here rather than read from the server, so the check below
                // takes the SUCCEED branch. articleContent is kept for the bus event posted at the
                // end.
                sArticleContent.setResultCode(RECEIVED_DATA);
                articleContent = sArticleContent.getArticle().content; 
                SystemManager.dbgLog("", sArticleContent.getArticle().content);
                
                Log.v(TAG, "GetArticleContent getResultCode:" + sArticleContent.getResultCode());

                String msgCode = sArticleContent.getResultCode();
                if (RECEIVED_DATA.equals(msgCode) || NO_DATA.equals(msgCode)){
                    sendEvent(RequestEvent.GetArticleContent.SUCCEED, sArticleContent.getArticle().content);
                }
                else{
                    sendEvent(RequestEvent.GetArticleContent.ERROR, "UNKNOWN_ERROR, result code:" + msgCode);
                }

                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, contentString);
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                // A 404 counts as success with empty content. SUCCEED is broadcast with an empty
                // message, and because isErrorTemp stays false, the bus event carries an empty
                // articleContent.
                dbgLog(TAG, "404 , no data");
                sendEvent(RequestEvent.GetArticleContent.SUCCEED, "");
                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, "no data");
            }
            // processing session key fail
            else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                String contentString = processSessionKeyFail(httpResponse);

                // Only a body that mentions sessionKey produces SESSION_FAIL and the extra
                // result-code broadcast. In every 403 case the bus event carries the status 403.
                if (contentString.indexOf("sessionKey") != -1) {
                    dbgLog(TAG, "Session key fail");
                    sendEvent(RequestEvent.GetArticleContent.SESSION_FAIL, "-1");
                    sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
                }
                
                isErrorTemp = true;
                statusCodeTemp= httpResponse.getStatusLine().getStatusCode();
            }
            else {
                // Any other status, such as 500, is broadcast as ERROR with the message "Http
                // StatusCode500" and posted to the bus as status 500.
                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is " + httpResponse.getStatusLine().getStatusCode());
                dbgLog("UpdateBookList", "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
                sendEvent(RequestEvent.GetArticleContent.ERROR, "Http StatusCode" + httpResponse.getStatusLine().getStatusCode());
                
                isErrorTemp = true;
                statusCodeTemp = httpResponse.getStatusLine().getStatusCode();
            }

        }
        catch (MalformedURLException e) {
            // Each catch logs the exception and broadcasts its simple class name. Socket and
            // connect-timeout failures are sent as TIMEOUT and everything else as ERROR.
            // statusCodeTemp stays -1. The specific types come before Exception, which would
            // otherwise absorb them.
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent MalformedURLException");
            sendEvent(RequestEvent.GetArticleContent.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        catch (SocketTimeoutException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent SocketTimeoutException");
            sendEvent(RequestEvent.GetArticleContent.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        catch (JsonSyntaxException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent JsonSyntaxException");
            sendEvent(RequestEvent.GetArticleContent.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        catch (SocketException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent SocketException");
            sendEvent(RequestEvent.GetArticleContent.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        catch (ConnectTimeoutException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent ConnectTimeoutException");
            sendEvent(RequestEvent.GetArticleContent.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        catch (Exception e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetArticleContent Exception");
            sendEvent(RequestEvent.GetArticleContent.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
            
            isErrorTemp = true;
        }
        
        // One bus event is posted per call: the content form on success, the status-code form on
        // failure. For example, a timeout posts -1 and a rejected session key posts 403.
        if(isErrorTemp == false){
            BusProvider.getInstance().post(new WebArticlesContentEvent(userId, id, articleContent));
        }else{
            BusProvider.getInstance().post(new WebArticlesContentEvent(userId, id, statusCodeTemp));
        }
    }


    /**
     * Broadcasts under the GET_WEB_ARTICLE_CONTENT action with ticket, event and message extras,
     * so receivers can match each broadcast to this request. ERROR, TIMEOUT and SESSION_FAIL also
     * set the inherited isError flag. Nothing here clears it, so a single failure marks the whole
     * request.
     */
    public void sendEvent(RequestEvent.GetArticleContent event, String msg) {
        Intent intent = new Intent(RequestType.GET_WEB_ARTICLE_CONTENT.toString());
        intent.putExtra("ticket", ticket);
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        CommunicationsManager.getInstance().sendBroadcast(intent);
        // mark the request as failed
        if (RequestEvent.GetArticleContent.ERROR == event
                        || RequestEvent.GetArticleContent.TIMEOUT == event
                        || RequestEvent.GetArticleContent.SESSION_FAIL == event)
            isError = true;
    }

}
