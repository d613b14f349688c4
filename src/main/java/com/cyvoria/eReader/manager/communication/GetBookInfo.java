/*
 * Fetches one book's details from the feed API and reports the outcome by broadcast. run brackets
 * the work with START and END. getBookInfo builds the URL from device and bookId, sends a GET that
 * accepts gzip with the v1 feed headers, parses the body into ServerBookInfos and passes it to
 * SyncDataLogic together with userId. When the first returned book has a description, that text
 * goes out as a DESCRIPTION event before SUCCEED. A non-200 status or an exception yields ERROR,
 * and every event carries the request ticket.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class GetBookInfo extends Request {
    private static final String TAG = GetBookInfo.class.getSimpleName();

    private String bookId;
    private String device;
    private String userId;

    /**
     * The argument order is device, bookId, userId, which is not the field order; the URL template
     * later receives device then bookId.
     */
    GetBookInfo(String device, String bookId, String userId) {
        super();
        this.bookId = bookId;
        this.device = device;
        this.userId = userId;
    }

    public void run() {
        sendEvent(RequestEvent.GetBookInfo.START, "");
        dbgLog(Request.TAG + "," + TAG, "start");
        getBookInfo();
        dbgLog(Request.TAG + "," + TAG, "end");
        sendEvent(RequestEvent.GetBookInfo.END, "");
    }

    @SuppressWarnings("deprecation")
    // setParameter
    private void getBookInfo() {
        final LogSystemManager logManager = LogSystemManager.getInst();
        String targetURL = null;

        try {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);

            // The template receives device then bookId; no optional parameters are appended,
            // unlike the article interaction request.
            formatter.format(FeedApiURL.GetBookInfoUrl(), device, bookId);

            formatter.close();

            targetURL = sb.toString();
            dbgLog("hamibook2", "getBookInfo: " + targetURL);
            logManager.KeepLogRecord(ticket, "Request", targetURL);

            HttpClient httpClient = HttpClientHelper.getHttpClient();
            HttpGet httpRequest = new HttpGet(targetURL);
            httpRequest.getParams().setIntParameter("http.socket.timeout", 60000);
            httpRequest.getParams().setIntParameter("http.connection.timeout", 60000);
            httpRequest.getParams().setParameter("http.connection.stalecheck", true);
            httpRequest.addHeader("Accept-Encoding", "gzip");
            setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            // Only 200 counts as success; there is no special case for 404, so every other status
            // gives ERROR with the status code in the message.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream instream = httpResponse.getEntity().getContent();

                Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
                    instream = new GZIPInputStream(instream);
                }

                String contentString;
                try {
                    contentString = LogSystemManager
                            .InputStreamTOString( instream);
                } finally {
                    if (instream instanceof GZIPInputStream) {
                        FileUtil.safeClose(instream);
                    }
                }

                // The whole body was read into contentString so it can be logged after parsing;
                // Gson reads it again from a stream rebuilt from that string.
                Gson gson = new Gson();
                Reader reader3 = new java.io.InputStreamReader(LogSystemManager
						.StringTOInputStream(contentString));

                ServerBookInfos serverBookInfos = gson.fromJson(
                        reader3, ServerBookInfos.class);

                // The parsed result is handed to SyncDataLogic whatever the server's result code;
                // the checks below decide only whether a DESCRIPTION event is sent.
                SyncDataLogic.getInstance().parseBookInfos(
                        serverBookInfos, userId);

                // Each step to the first book's description is guarded; a missing list, an empty
                // list or a null description skips DESCRIPTION, but SUCCEED is still sent.
                if (serverBookInfos != null && serverBookInfos.getBooks() != null
                        && !serverBookInfos.getBooks().isEmpty()
                        && serverBookInfos.getBooks().get(0).getDesc() != null
                        ) {
                    sendEvent(RequestEvent.GetBookInfo.DESCRIPTION, serverBookInfos.getBooks()
                            .get(0).getDesc());
                }

                sendEvent(RequestEvent.GetBookInfo.SUCCEED, "");
                logManager.KeepLogRecord(ticket, "Response from " + targetURL, contentString);
            } else {
                logManager.KeepLogRecord(ticket, "Response from " + targetURL, "StatusCode is "
                        + httpResponse.getStatusLine().getStatusCode());
                sendEvent(RequestEvent.GetBookInfo.ERROR,
                        "StatusCode: " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            sendEvent(RequestEvent.GetBookInfo.ERROR, e.getClass().getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            sendEvent(RequestEvent.GetBookInfo.ERROR, e.getClass().getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            sendEvent(RequestEvent.GetBookInfo.ERROR, e.getClass().getSimpleName());
            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        }
    }

    /**
     * Unlike the sendEvent in GetArticlesInteraction, this one only broadcasts and leaves isError
     * unchanged.
     */
    private void sendEvent(RequestEvent.GetBookInfo event, String msg) {
        Intent it = new Intent(RequestType.GET_BOOK_INFO.toString());
        it.putExtra("event", event);
        it.putExtra("message", msg);
        it.putExtra("ticket", ticket);

        CommunicationsManager.getInstance().sendBroadcast(it);
    }
}
