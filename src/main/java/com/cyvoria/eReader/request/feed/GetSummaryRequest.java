/*
 * Requests a book's summary with a query built from a Base64 token and a timestamp rather than the
 * raw session key, then passes the parsed reply to SyncDataLogic.parseSummary. The token and
 * timestamp are fixed when the object is constructed, so clone creates a request with a fresh
 * timestamp and token. The body is read fully into a string, checked as JSON with JSONObject, then
 * mapped with Gson.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Base64;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSummary;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetSummaryRequest extends FeedRequest {
    private String sessionKey;
    private String userId;
    private String bookId;
    private String token1;
    private String token2;
    /**
     * Epoch seconds as a string, shared by token1 and token2 so the server receives the same value
     * twice.
     */
    private String timestamp;

    public GetSummaryRequest(long customId, String userId, String sessionKey, String bookId) {
        super(customId, FeedApiURL.getSummary(), FeedAccept.FEED_ACCEPT_V1);
        this.sessionKey = sessionKey;
        this.userId = userId;
        this.bookId = bookId;
        this.timestamp = Long.toString(System.currentTimeMillis() / 1000L);
        // sessionKey must have at least eight characters, or substring throws from the
        // constructor.
        String sessionKey8 = sessionKey.substring(0, 8);
        // Joins userId, the first eight characters of the session key, the timestamp and bookId
        // with underscores, e.g. u1, abcdefghij, 100 and b7 give u1_abcdefgh_100_b7, then
        // Base64-encodes the UTF-8 bytes; NO_WRAP keeps the token on one line.
        this.token1=Base64.encodeToString((userId + "_" + sessionKey8 +"_"+timestamp+"_"+bookId).getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
        this.token2=timestamp;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder finalUrl = new StringBuilder();
        Formatter formatter = new Formatter(finalUrl);
        // mURL takes the token first and the timestamp second; the token is inserted as Base64
        // produced it, with no further encoding in this method.
        formatter.format(mURL, token1, token2);
        formatter.close();
        return finalUrl.toString();
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        String resultCode = null;
        InputStream onRequestFinishedStream = null;
        try {
            onRequestFinishedStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;
            String response = IOUtils.toString(onRequestFinishedStream, "UTF-8");
            try {
                // Parsing into JSONObject first makes malformed JSON fail with JSONException,
                // reported by the inner catch; Gson then maps the re-serialized text.
                JSONObject jsonObj = new JSONObject(response);
                Gson gson = new Gson();
                ServerSummary result = gson.fromJson(jsonObj.toString(), ServerSummary.class);

                resultCode = result.getResultCode();
                if (result != null) {
                    SyncDataLogic.getInstance().parseSummary(result, this.userId, this.bookId);
                    onSuccess(result);
                } else {
                    throw new Exception("Error ResultCode =" + resultCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        } finally {
            if (onRequestFinishedStream instanceof GZIPInputStream) {
                // closeQuietly ignores close errors; only the gzip wrapper is closed.
                IOUtils.closeQuietly(onRequestFinishedStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###", "GetSummaryRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        return new GetSummaryRequest(getId(), userId, sessionKey, bookId);
    }
}
