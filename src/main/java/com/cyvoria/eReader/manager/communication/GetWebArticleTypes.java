/*
 * Downloads the list of web article categories, hands the parsed result to SyncDataLogic, and
 * reports progress as broadcast Intents tagged with this request's ticket. run sends START,
 * performs the fetch in getWebArticleTypes, then sends END. A 200 response leads to parsing and
 * SUCCEED, and a 404 to SUCCEED with the message "404". A 403 leads to SESSION_FAIL or ERROR, and
 * other statuses and exceptions lead to ERROR or TIMEOUT. sendEvent raises the inherited isError
 * flag on every failure event. The request takes no parameters.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerWebArticleTypes;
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
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.CoreConnectionPNames;

public class GetWebArticleTypes extends Request {
    /**
     * Result codes that count as success when the parsed response is checked.
     */
    public static final String RECEIVED_DATA = "0";
    public static final String NO_DATA = "1";
    
    /**
     * START comes before all network work. END follows every outcome, because getWebArticleTypes
     * catches every Exception itself.
     */
    @Override
    public void run() {
        sendEvent(RequestEvent.GetWebArticleTypes.START, "");
        dbgLog(TAG + "," + this.TAG, "start");
        getWebArticleTypes();
        dbgLog(TAG + "," + this.TAG, "end");
        sendEvent(RequestEvent.GetWebArticleTypes.END, "");
    }

    /**
     * Each branch below broadcasts an outcome event between START and END. Parsed data reaches
     * SyncDataLogic only on the 200 path.
     */
    @SuppressWarnings("resource")
    private void getWebArticleTypes() {
        LogSystemManager SysLog = LogSystemManager.getInst();
        try {
            // The URL is used as returned, with no formatting or session key. It is logged under
            // the ticket before the call.
            String targetURL = FeedApiURL.GetWebArticlesCategoriesUrl();
            SysLog.KeepLogRecord(ticket, "Request", targetURL);
            dbgLog("UpdateBookList", "getWebArticleTypes: " + targetURL);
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
                // The stream is wrapped only when the server reports that it compressed the body.
                // Wrapping a plain body would make the GZIPInputStream constructor throw, which
                // ends in the generic catch as ERROR.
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

                // The body is kept as a String for the log record below, then turned back into a
                // stream for Gson. An empty body makes fromJson return null, so the next line
                // throws and ERROR is broadcast.
                Reader reader = new InputStreamReader(SysLog.StringTOInputStream(contentString));
                ServerWebArticleTypes serverWebArticleTypes = gson.fromJson(reader, ServerWebArticleTypes.class);
                // The result code is set here rather than read from the server. The check below
                // therefore takes the SUCCEED branch, provided parseWebArticleTypes returns
                // normally. If it throws, the generic catch broadcasts ERROR instead.
                serverWebArticleTypes.setResultCode(RECEIVED_DATA);
                SyncDataLogic.getInstance().parseWebArticleTypes(serverWebArticleTypes);
                Log.v(TAG, "GetWebArticleTypes getResultCode:" + serverWebArticleTypes.getResultCode());

                String msgCode = serverWebArticleTypes.getResultCode();
                if (RECEIVED_DATA.equals(msgCode) ||NO_DATA.equals(msgCode))
                    sendEvent(RequestEvent.GetWebArticleTypes.SUCCEED, "");
                else
                    sendEvent(RequestEvent.GetWebArticleTypes.ERROR, "UNKNOWN_ERROR, result code:" + msgCode);

                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, contentString);
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                dbgLog(TAG, "404 , no data");
                // A 404 is reported as success. Its message "404" is what separates it from a 200
                // success, whose message is empty.
                sendEvent(RequestEvent.GetWebArticleTypes.SUCCEED, "404");
                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, "no data");
            }
            // processing session key fail
            else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                String contentString = processSessionKeyFail(httpResponse);

                // Only a 403 whose body mentions "sessionKey" produces SESSION_FAIL; any other
                // 403 is reported as ERROR. Both set isError.
                if (contentString.indexOf("sessionKey") != -1) {
                    dbgLog(TAG, "Session key fail");
                    sendEvent(RequestEvent.GetWebArticleTypes.SESSION_FAIL, "-1");
                    sendResultCode("-1", RequestType.GET_MR_PACKAGE_LIST.toString());
                } else {
                    sendEvent(RequestEvent.GetWebArticleTypes.ERROR, "Http StatusCode"
                            + httpResponse.getStatusLine().getStatusCode());
                }
            }
            else {
                // Any other status, such as 500, is logged and broadcast as ERROR with the message
                // "Http StatusCode500".
                SysLog.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is " + httpResponse.getStatusLine().getStatusCode());
                dbgLog("UpdateBookList", "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
                sendEvent(RequestEvent.GetWebArticleTypes.ERROR, "Http StatusCode" + httpResponse.getStatusLine().getStatusCode());
            }

        }
        catch (MalformedURLException e) {
            // Each catch logs the exception and broadcasts its simple class name. Socket and
            // connect-timeout failures are sent as TIMEOUT and everything else as ERROR. The
            // specific types come before Exception, which would otherwise absorb them.
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes MalformedURLException");
            sendEvent(RequestEvent.GetWebArticleTypes.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
        }
        catch (SocketTimeoutException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes SocketTimeoutException");
            sendEvent(RequestEvent.GetWebArticleTypes.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
        }
        catch (JsonSyntaxException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes JsonSyntaxException");
            sendEvent(RequestEvent.GetWebArticleTypes.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
        }
        catch (SocketException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes SocketException");
            sendEvent(RequestEvent.GetWebArticleTypes.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
        }
        catch (ConnectTimeoutException e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes ConnectTimeoutException");
            sendEvent(RequestEvent.GetWebArticleTypes.TIMEOUT, e.getClass().getSimpleName());
            e.printStackTrace();
        }
        catch (Exception e) {
            SysLog.KeepLogRecord(ticket, "Exception", e.toString());
            dbgLog("UpdateBookList", "GetWebArticleTypes Exception");
            sendEvent(RequestEvent.GetWebArticleTypes.ERROR, e.getClass().getSimpleName());
            e.printStackTrace();
        }
    }


    /**
     * Broadcasts under the GET_WEB_ARTICLE_TYPES action with ticket, event and message extras, so
     * receivers can match each broadcast to this request. ERROR, TIMEOUT and SESSION_FAIL also set
     * the inherited isError flag. Nothing here clears it, so one failure marks the whole request.
     */
    public void sendEvent(RequestEvent.GetWebArticleTypes event, String msg) {
        Intent intent = new Intent(RequestType.GET_WEB_ARTICLE_TYPES.toString());
        intent.putExtra("ticket", ticket);
        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        CommunicationsManager.getInstance().sendBroadcast(intent);
        // mark the request as failed
        if (RequestEvent.GetWebArticleTypes.ERROR == event
                        || RequestEvent.GetWebArticleTypes.TIMEOUT == event
                        || RequestEvent.GetWebArticleTypes.SESSION_FAIL == event)
            isError = true;
    }
}
