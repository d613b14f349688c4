/*
 * Fetches information for one book by formatting the device and book id into the endpoint pattern,
 * optionally asking the server to leave out chapter pictures. The body is gunzipped when marked
 * gzip, read fully as UTF-8 text, checked as JSON with org.json, then mapped to ServerBookInfos
 * with Gson. SyncDataLogic stores the result for the user and the listener receives a clone. A
 * failure in the JSON check or in any other step becomes an EXCEPTION-type RequestError with the
 * HTTP status and, when already read, the server's result code.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetBookInfoRequest extends FeedRequest {
    private String bookId;
    private String device;
    private String userId;
    /**
     * When false, getUrl appends a chapter=0 parameter; when true, the URL is the formatted
     * pattern alone.
     */
    private boolean getChapterPicture;

    public GetBookInfoRequest(long id, String userId, String bookId, String device, boolean getChapterPicture) {
        super(id, FeedApiURL.GetBookInfoUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.bookId = bookId;
        this.device = device;
        this.userId = userId;
        this.getChapterPicture = getChapterPicture;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter fmt = new Formatter(url);
        // The argument order is fixed: the pattern's first placeholder receives device and the
        // second receives bookId.
        fmt.format(mURL, device, bookId);
        fmt.close();
        String tempURL = url.toString();
        // The parameter is joined with '&', so it is added after whatever query the formatted
        // pattern already carries.
        if (!getChapterPicture) tempURL += "&chapter=0";
        return tempURL;
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        // Declared outside both try blocks so either catch can attach the result code when it was
        // read before the failure, and null otherwise.
        String respCode = null;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")))
                inputStream = new GZIPInputStream(inputStream);
            Gson gson = new Gson();            
            String inputStreamString = IOUtils.toString(inputStream, "UTF-8");
            try {
                // Building a JSONObject first makes malformed text fail with JSONException, caught
                // by the inner handler; the object is then turned back into text for Gson.
                JSONObject json = new JSONObject(inputStreamString);                                
                ServerBookInfos response = gson.fromJson(json.toString(), ServerBookInfos.class);                                
                respCode = response.getResultCode();
                if (response == null) {
                    throw new Exception("Error ResultCode =" + respCode);
                }
                SyncDataLogic.getInstance().parseBookInfos(response, userId);
                // The listener gets response.clone(), while the instance itself went to
                // parseBookInfos.
                onSuccess(response.clone());
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, respCode, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, respCode, e.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
    
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBookInfoRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        return new GetBookInfoRequest(getId(), userId, bookId, device, getChapterPicture);
    }

    public String getBookId() {
        return bookId;
    }
}
