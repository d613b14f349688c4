/*
 * Asks the feed server, by POST, to hide one book's download log entry. The CSRF and auth tokens
 * go in headers and the book id goes in as a form entity. The response body is gunzipped when the
 * server marks it so, then read as JSON. Only a code of 200 passes the code and msg to onSuccess.
 * Anything else becomes an EXCEPTION RequestError through onFail.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.data.HideBookDownloadLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookDownloadLog;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class HideBookDownloadLogRequestV5 extends FeedRequest {
    /**
     * Set to true only after a response with code 200 has been parsed; executeHttp reads it back.
     */
    private boolean isRequestSuccess = false;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private String book_id;

    public HideBookDownloadLogRequestV5(long requestId, final HideBookDownloadLogRequestParam param) {
        super(requestId, FeedApiURL.HideBookDownloadLog(), FeedAccept.FEED_ACCEPT_V1);

        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        book_id = param.getBook_id();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        addEntity("book_id", book_id);
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    /**
     * Returns true only if execute ran onRequestFinished through to a code of 200 before
     * returning; otherwise the flag stays false.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream dataStream) {

        try {
            boolean readZipStream = false;
            String header = urlConnection.getHeaderField("Content-Encoding");
            // This is an exact, case-sensitive match, so any other Content-Encoding value leaves
            // the body read as plain bytes.
            if ("gzip".equals(header)) {
                readZipStream = true;
            }
            Reader reader = null;
            dataStream = (readZipStream) ? new GZIPInputStream(dataStream) : dataStream;
            String recvMsg = IOUtils.toString(dataStream, "UTF-8");

            Log.d("###", "HideBookDownloadLogRequestV5 response:\n" + recvMsg);

            Gson gson = new Gson();
            reader = new InputStreamReader(dataStream);
            JSONObject jsonObject = new JSONObject(recvMsg);
            // getInt and getString throw JSONException when a key is missing, which lands in the
            // catch below. A body such as {"code":403,"msg":"x"} reaches the throw instead and
            // fails with "Error resultCode = 403".
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            if (code != 200) {
                throw new Exception("Error resultCode = " + code);
            }
            isRequestSuccess = true;
            onSuccess(new ServerBookDownloadLog(code,msg));

        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Only the gzip wrapper made here is closed, and closing it also closes the stream
            // beneath; an unwrapped stream is left for the caller.
            if (dataStream instanceof GZIPInputStream) {
                IOUtils.closeQuietly(dataStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "HideBookDownloadLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // Rebuilds the param from the stored fields, so the copy re-adds the same headers and
        // book_id entity under the same request id.
        HideBookDownloadLogRequestParam param = new HideBookDownloadLogRequestParam(X_CSRF_TOKEN,
                X_AUTH_TOKEN, book_id);
        return new HideBookDownloadLogRequestV5(getId(), param);
    }
}
