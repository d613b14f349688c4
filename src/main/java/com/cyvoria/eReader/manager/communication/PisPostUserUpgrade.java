/*
 * Posts a user's old account name to an account-upgrade endpoint as a form field, authenticated by
 * a header built from userId. A 200 reply is buffered, parsed into ServerUserUpgrade and logged. A
 * non-empty sheId marks the upgrade as successful for that user in preferences. SUCCEED is
 * broadcast for any 200 reply, even one without a sheId. Timeout and socket failures map to
 * TIMEOUT, and other failures map to ERROR. sendEvent sets isError for both kinds, and run
 * surrounds the work with START and END.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerUserUpgrade;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class PisPostUserUpgrade extends Request {

    public static final String RECEIVED_DATA = "0";

    public static final String NO_DATA = "1";

    public int index = 0;

    private String userId;
    private String mOldAccount;

    /**
     * oldAccount must be non-empty and userId non-null, or postUserUpgrade sends nothing.
     */
    public PisPostUserUpgrade(String userId, String oldAccount) {
        this.userId = userId;
        mOldAccount = oldAccount;
    }

    @Override
    public void run() {
        sendEvent(RequestEvent.PisPostUserUpgrade.START, "");
        // No TAG field is declared in this class, so TAG here is the inherited one and the prefix
        // repeats Request.TAG.
        dbgLog(Request.TAG + "," + TAG, "start");
        this.postUserUpgrade();

        dbgLog(Request.TAG + "," + TAG, "end");

        sendEvent(RequestEvent.PisPostUserUpgrade.END, "");
    }

    private void postUserUpgrade() {
        // If userId is null or the old account is null or empty, only a debug line is written. No
        // SUCCEED, ERROR or TIMEOUT is sent and isError stays unchanged, though START and END
        // still go out from run.
        if (userId != null && mOldAccount != null && !mOldAccount.equals("")) {
            LogSystemManager logManager = LogSystemManager.getInst();

            try {
                String targetURL = PisApiURL.postUserUpgrade();
                logManager.KeepLogRecord(ticket, "Request", targetURL);
                dbgLog("PisPostUserUpgrade",
                        "PisPostUserUpgrade: " + targetURL);

                HttpPost request = new HttpPost(targetURL);

                request.getParams().setIntParameter("http.socket.timeout", 60000);
                request.getParams().setIntParameter(
                        "http.connection.timeout", 60000);
                request.getParams().setParameter("http.connection.stalecheck",
                        true);

                request.addHeader("Accept-Encoding", "gzip");

                // The V2 accept value and the userId go into the request headers; the body carries
                // only the old account name.
                setPISHeader(request, PisAccept.PIS_ACCEPT_V2, userId);

                List<NameValuePair> nameValuePairs =
                        new ArrayList<NameValuePair>();
                // The body is a single form field, oldAccount, URL-encoded as UTF-8.
                nameValuePairs.add(new BasicNameValuePair("oldAccount", mOldAccount));
                request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = HttpClientHelper.getHttpClient().execute(
                        request);

                // On a non-200 status, ERROR is broadcast with the code and the method returns,
                // which also sets isError through sendEvent.
                if (response.getStatusLine().getStatusCode() != 200) {

                    logManager.KeepLogRecord(ticket, "Response from "
                            + targetURL, "StatusCode is "
                            + response.getStatusLine().getStatusCode());
                    dbgLog("PisPostUserUpgrade",
                            "StatusCode: "
                                    + response.getStatusLine().getStatusCode());

                    sendEvent(
                            RequestEvent.PisPostUserUpgrade.ERROR,
                            "Http StatusCode"
                                    + response.getStatusLine().getStatusCode());
                    return; // fail to do something, since fail to get server
                    // response.
                }

                InputStream is  = response.getEntity().getContent();
                Header    contentEncoding = response.getFirstHeader("Content-Encoding");
                if(contentEncoding != null && contentEncoding.getValue().contains("gzip"))
                {
                    is = new GZIPInputStream(is);
                }

                String contentString;
                try {
                    // The body is buffered as a string so it can be written to the debug log,
                    // parsed, and then stored in the response log record below.
                    contentString = LogSystemManager.InputStreamTOString(is);
                } finally {
                    if (is instanceof GZIPInputStream) {
                        FileUtil.safeClose(is);
                    }
                }
                dbgLog(Request.TAG + "," + TAG, "data parsing " + contentString);

                Gson saxGson = new Gson();
                InputStream gsonInputStream = LogSystemManager.StringTOInputStream(contentString);
                InputStreamReader inputStreamReader = new InputStreamReader(gsonInputStream);

                ServerUserUpgrade serverUserUpgrade =
                        saxGson.fromJson(inputStreamReader, ServerUserUpgrade.class);

                // Gson yields null for an empty body, and that case is skipped here, so it still
                // reaches SUCCEED.
                if (serverUserUpgrade != null) {
                    dbgLog("", serverUserUpgrade.toString());
                    // The success flag is only ever set to true, and only when sheId is present
                    // and non-empty; otherwise the stored value is left as it was.
                    if (serverUserUpgrade.sheId != null &&
                            !serverUserUpgrade.sheId.equals("")) {
                        UserPreferencesManager.getInstance().setPisUpgradeSuccess(userId, true);
                    }
                }

                sendEvent(RequestEvent.PisPostUserUpgrade.SUCCEED, "");

                logManager
                        .KeepLogRecord(ticket,
                                "Response from " + targetURL,
                                contentString);

            } catch (MalformedURLException ex) {
                // Malformed URLs, JSON syntax errors and any other exception broadcast ERROR.
                // Socket timeouts, socket errors and connect timeouts broadcast TIMEOUT. Every
                // branch also logs the exception against the ticket.
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade MalformedURLException");

                sendEvent(RequestEvent.PisPostUserUpgrade.ERROR, ex.getClass().getSimpleName());
                ex.printStackTrace();
            } catch (SocketTimeoutException ex){
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade SocketTimeoutException");

                sendEvent(RequestEvent.PisPostUserUpgrade.TIMEOUT, ex.getClass().getSimpleName());
                ex.printStackTrace();
            } catch (JsonSyntaxException ex) {
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade JsonSyntaxException");

                sendEvent(RequestEvent.PisPostUserUpgrade.ERROR, ex.getClass().getSimpleName());
                ex.printStackTrace();
            }  catch (SocketException ex) {
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade SocketException");

                sendEvent(RequestEvent.PisPostUserUpgrade.TIMEOUT, ex.getClass().getSimpleName());
                ex.printStackTrace();
            } catch (ConnectTimeoutException ex) {
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade ConnectTimeoutException");

                sendEvent(RequestEvent.PisPostUserUpgrade.TIMEOUT, ex.getClass().getSimpleName());
                ex.printStackTrace();
            } catch (Exception ex) {
                logManager.KeepLogRecord(ticket, "Exception", ex.toString());
                dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade Exception");

                sendEvent(RequestEvent.PisPostUserUpgrade.ERROR, ex.getClass().getSimpleName());
                ex.printStackTrace();
            }
        } else {
            dbgLog("PisPostUserUpgrade", "PisPostUserUpgrade: date Error,"
                    + " userId = " + userId + " , mOldAccount = " + mOldAccount);
        }
    }

    /**
     * Every message is written to the error log before the broadcast. ERROR and TIMEOUT also set
     * the inherited isError flag; START, END and SUCCEED leave it unchanged.
     */
    public void sendEvent(RequestEvent.PisPostUserUpgrade event, String msg) {
        Log.e("","msg > " + msg);
        // Send event to target
        Intent msgIntent = new Intent(RequestType.PIS_POST_USER_UPGRADE.toString());
        msgIntent.putExtra("ticket", ticket);
        msgIntent.putExtra("event", event);
        msgIntent.putExtra("message", msg);

        CommunicationsManager.getInstance().sendBroadcast(msgIntent);

        // mark the request as failed
        if (RequestEvent.PisPostUserUpgrade.ERROR == event
                || RequestEvent.PisPostUserUpgrade.TIMEOUT == event) {
            isError = true;
        }
    }
}
