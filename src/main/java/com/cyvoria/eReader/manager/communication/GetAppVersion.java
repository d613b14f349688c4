/*
 * Fetches the current app version for a given OS from the feed server and broadcasts the outcome.
 * run wraps getAPPVersion between START and END events. getAPPVersion builds the URL from the OS
 * string and sends a GET. On a 200 it buffers the reply, parses it into ServerAPPVersion, hands it
 * to SyncDataLogic and then reports by result code. A 403 is checked for a session-key failure,
 * and timeouts and socket errors are reported separately from other errors. sendEvent broadcasts
 * each event and raises isError on ERROR, TIMEOUT and SESSION_FAIL.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerAPPVersion;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class GetAppVersion extends Request {

    /**
     * userId is only passed to SyncDataLogic along with the result. os is the only URL argument.
     */
    private String userId;
    private String os;
    private static final String TAG = GetAppVersion.class.getSimpleName();

    public GetAppVersion(String userId, String os) {
        this.userId = userId;
        this.os = os;
    }

    public void run() {
        sendEvent(RequestEvent.GetAppVersion.START, "");
        dbgLog(Request.TAG + "," + TAG, "start");

        getAPPVersion();

        dbgLog(Request.TAG + "," + TAG, "end");
        sendEvent(RequestEvent.GetAppVersion.END, "");
    }

    private void getAPPVersion() {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        // The version URL pattern takes the OS string as its single format argument.
        formatter.format(FeedApiURL.GetCurrentVersionUrl(), this.os);
        formatter.close();

        String targetURL = sb.toString();
        LogSystemManager logManager = LogSystemManager.getInst();
        logManager.KeepLogRecord(ticket, "Request", targetURL);

        dbgLog("UpdateBookList", "Get Current Version:" + targetURL);

        try {

            HttpGet request = new HttpGet(targetURL);
            // 60-second socket and connect timeouts with stale-connection checking, set by their
            // raw HttpClient parameter names.
            request.getParams().setIntParameter("http.socket.timeout", 60000);
            request.getParams().setIntParameter("http.connection.timeout", 60000);
            request.getParams().setParameter("http.connection.stalecheck", true);
            request.addHeader("Accept-Encoding", "gzip");

            setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

            HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(
                    request);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream instream = httpResponse.getEntity().getContent();
                Header contentEncoding = httpResponse
                        .getFirstHeader("Content-Encoding");
                if (contentEncoding != null
                        && contentEncoding.getValue().contains("gzip")) {
                    instream = new GZIPInputStream(instream);
                }

                String content;
                // Reading the body into a string lets the same text be parsed now and logged
                // later. The finally block closes the gzip wrapper even if reading fails.
                try {
                    content = LogSystemManager.InputStreamTOString(instream);
                } finally {
                    if (instream instanceof GZIPInputStream) {
                        FileUtil.safeClose(instream);
                    }
                }
                Gson gson = new Gson();
                // Gson parses from a stream rebuilt from the saved string, because the response
                // stream has already been consumed.
                Reader reader = new InputStreamReader(
                        LogSystemManager.StringTOInputStream(content));
                ServerAPPVersion serverObj = gson.fromJson(reader,
                        ServerAPPVersion.class);

                // SyncDataLogic gets the parsed version before the result code is checked, so it
                // sees every reply that parses, successful or not.
                SyncDataLogic.getInstance().parseAppVersion(userId, serverObj);

                String resultCode = serverObj.getResultCode();
                // "0" sends SUCCEED. "-1" sends SESSION_FAIL with message "-1", which sets
                // isError, and is then also passed to sendResultCode. Any other code, e.g. "5",
                // goes only to sendResultCode.
                if (resultCode.equals("0")) {
                    sendEvent(RequestEvent.GetAppVersion.SUCCEED, "");
                } else {
                    if (resultCode.equals("-1")) {
                        sendEvent(RequestEvent.GetAppVersion.SESSION_FAIL,
                                resultCode);
                    }
                    sendResultCode(resultCode,
                            RequestType.GET_APP_VERSION.toString());
                }
                logManager.KeepLogRecord(ticket, "Response from " + targetURL,
                        content);
            } else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                // On a 403 the response goes to processSessionKeyFail. If the returned text
                // contains "sessionKey", the failure is reported the same way as result code -1;
                // otherwise it is a plain ERROR. This branch writes no log record.
                String result = processSessionKeyFail(httpResponse);
                if (result.indexOf("sessionKey") != -1) {
                    dbgLog(TAG, "Session key fail");
                    sendEvent(RequestEvent.GetAppVersion.SESSION_FAIL, "-1");
                    sendResultCode("-1", RequestType.GET_APP_VERSION.toString());
                } else {
                    sendEvent(
                            RequestEvent.GetAppVersion.ERROR,
                            "Http StatusCode"
                                    + httpResponse.getStatusLine().getStatusCode());
                }
            } else {
                // Any other status is an ERROR whose message carries the code, e.g. "Http
                // StatusCode500".
                logManager.KeepLogRecord(ticket, "Response from " + targetURL,
                        "StatusCode is "
                                + httpResponse.getStatusLine().getStatusCode());
                sendEvent(
                        RequestEvent.GetAppVersion.ERROR,
                        "Http StatusCode"
                                + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException, SocketTimeoutException, SocketException and
            // ConnectTimeoutException are all IOException subclasses, so they must be caught
            // before IOException for the code to compile. The socket and connect cases become
            // TIMEOUT, and the rest become ERROR.
            cpe.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.ERROR, cpe.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", cpe.toString());
        } catch (SocketTimeoutException ste) {
            dbgLog("UpdateBookList", "getAPPVersion SocketTimeoutException");

            ste.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.TIMEOUT, ste.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", ste.toString());
        } catch (SocketException e) {
            dbgLog("UpdateBookList", "getAPPVersion SocketException");
            e.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.TIMEOUT, e.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        } catch (ConnectTimeoutException e) {
            dbgLog("UpdateBookList", "getAPPVersion ConnectTimeoutException");
            e.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.TIMEOUT, e.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.ERROR, ioe.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", ioe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            sendEvent(RequestEvent.GetAppVersion.ERROR, e.getClass()
                    .getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        }
    }

    /**
     * Broadcasts an intent whose action is the GET_APP_VERSION request type with the event,
     * message and ticket. ERROR, TIMEOUT and SESSION_FAIL set isError to true, and no event here
     * resets it.
     */
    public void sendEvent(RequestEvent.GetAppVersion event, String msg) {

        Intent intent = new Intent(RequestType.GET_APP_VERSION.toString());

        intent.putExtra("event", event);
        intent.putExtra("message", msg);
        intent.putExtra("ticket", ticket);

        CommunicationsManager.getInstance().sendBroadcast(intent);
        if (RequestEvent.GetAppVersion.ERROR == event
                || RequestEvent.GetAppVersion.TIMEOUT == event
                || RequestEvent.GetAppVersion.SESSION_FAIL == event) {
            isError = true;
        }
    }
}
