/*
 * Builds an authenticated GET for one book's AR data and turns the JSON reply into a ServerArData.
 * The two constructors differ only in the endpoint they pass up (GetArData or GetArDataTrial) and
 * in the isVIP flag they set, and clone reads that flag to call the same constructor again. getUrl
 * fills the endpoint template with bookId, pId and zipId. onRequestFinished unzips the body when
 * the server says gzip, parses it, calls onSuccess for code 0, and sends every other outcome to
 * onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerArData;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetArDataRequestV5 extends FeedRequest {

    /**
     * Each value is copied from the param object; the two tokens go out as headers and are kept so
     * clone can rebuild an equal param.
     */
    private String X_CSRF_TOKEN = "" ;
    private String X_AUTH_TOKEN = "";
    private String bookId = "";
    private String pId = "";
    private String zipId = "";
    /**
     * Set by whichever constructor ran, not read from the param, so it always matches the endpoint
     * chosen in super.
     */
    private boolean isVIP = false;

    public GetArDataRequestV5(long id, GetArDataRequestParam getArDataRequestParam) {
        super(id, FeedApiURL.GetArData(), FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = getArDataRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = getArDataRequestParam.getX_AUTH_TOKEN();
        this.bookId = getArDataRequestParam.getBookId() ;
        this.pId = getArDataRequestParam.getpId();
        this.zipId = getArDataRequestParam.getZipId();
        this.isVIP = false;

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    /**
     * The vip argument is never read; passing any string, even "", picks the trial endpoint and
     * sets isVIP to true.
     */
    public GetArDataRequestV5(long id, GetArDataRequestParam getArDataRequestParam, String vip) {
        super(id, FeedApiURL.GetArDataTrial(), FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = getArDataRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = getArDataRequestParam.getX_AUTH_TOKEN();
        this.bookId = getArDataRequestParam.getBookId() ;
        this.pId = getArDataRequestParam.getpId();
        this.zipId = getArDataRequestParam.getZipId();
        this.isVIP = true;

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Formatter format = new Formatter(sb);
        // Arguments fill the template's specifiers in order; with "%s/%s/%s" and ids 12, 3, 7 the
        // result would be "12/3/7". Fewer specifiers leave extra arguments unused, and more
        // specifiers throw MissingFormatArgumentException.
        format.format(mURL, bookId, pId, zipId);
        format.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        InputStream is = inputStream;
        try
        {
            String contentType = urlConnection.getHeaderField("Content-Encoding");
            // Comparing from the literal keeps a missing header, which is null, from throwing.
            boolean zipped = "gzip".equals(contentType);
            if(zipped)
                is = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            InputStreamReader is_reader = new InputStreamReader(is);
            ServerArData restructFile = gson.fromJson(is_reader, ServerArData.class);
            // This endpoint uses 0 for success and 1 for a token problem, not the 200/401 used by
            // the audio requests.
            if(restructFile != null && restructFile.getCode() == 0){
                onSuccess(restructFile);
            }else if(restructFile != null && restructFile.getCode() == 1){

                // The event is posted before the throw, so a code of 1 produces both the bus event
                // and an onFail call.
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal" );
            }else
            {
                // Reached for any other code and for a null parse, which Gson returns when the
                // body is empty.
                throw new Exception("Error <--------------------------------------> = null");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // mStatusCode is the HTTP status kept by the base class; the text comes from whichever
            // exception was thrown above.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));

        }
        finally
        {
            // Closing the gzip wrapper closes the stream under it too; an unwrapped stream is not
            // closed here.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetArDataRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());

    }

    @Override
    public Request clone() {

        // The rebuilt param gets isVIP, but the branch below is what decides the endpoint.
        GetArDataRequestParam arDataRequestParam  = new GetArDataRequestParam(X_CSRF_TOKEN,X_AUTH_TOKEN,bookId,pId, zipId, isVIP);
        if (isVIP)
            return new GetArDataRequestV5(getId(),arDataRequestParam, "");
        else
            return new GetArDataRequestV5(getId(),arDataRequestParam);
    }

}
