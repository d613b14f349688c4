/*
 * Fetches a requested amount of recommended search keywords for a device and passes them to
 * SyncDataLogic as the given user's search keywords. getUrl fills mURL with the device and amount.
 * The body is parsed straight from the stream into ServerRecommendKeyword and handled by its
 * result code. executeHttp tells the caller whether that handling reached the success branch.
 * onRequestFail logs the error code and message after the base handling.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendKeyword;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetRecommendKeywordRequest extends FeedRequest {
    public static final int DEFAULT_MAX_LIMIT = 10;
    private String userId;
    private String device;
    private int amount;
    private boolean isRequestSuccess;

    private static final String NO_DATA = "1";
    private static final String RECEIVED_DATA = "0";

    public GetRecommendKeywordRequest(long id, String userId, String device, int amount) {
        super(id, FeedApiURL.GetRecommendKeywordUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.device = device;
        this.amount = amount;
        this.userId = userId;
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder string = new StringBuilder();
        Formatter fmt = new Formatter(string);
        // amount is formatted as an int after device, so mURL's second placeholder must accept an
        // integer, such as %d or %s.
        fmt.format(mURL, device, amount);
        fmt.close();

        return string.toString();
    }

    /**
     * The returned flag is true only if onRequestFinished hit result code 0 or 1 by the time
     * execute returned.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream isr) {

        String resultCode = null;
        InputStream inputStream = null;
        try {
            String type = urlConnection.getHeaderField("Content-Encoding");
            if (type != null && "gzip".equals(type)) {
                inputStream = new GZIPInputStream(isr);
            } else {
                inputStream = isr;
            }
            
            Gson gson = new Gson();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            ServerRecommendKeyword recommendKeyword = gson.fromJson(inputStreamReader, ServerRecommendKeyword.class);
            // A null parse result throws a NullPointerException here, which ends in onFail with a
            // null result code.
            resultCode = recommendKeyword.getResultCode();

            // Codes 0 and 1 are both treated as success: the keywords are stored, onSuccess runs
            // and the flag is set.
            if ("0".equals(resultCode) || "1".equals(resultCode)) {//Received data successfully
                SyncDataLogic.getInstance().parseSearchKeywords(recommendKeyword, userId);
                onSuccess(recommendKeyword);
                isRequestSuccess = true;
            } else if ("-1".equals(resultCode)){
                // Code -1 only signals the session key failure; no success or failure callback
                // runs and the flag stays false.
                notifySessionKeyFail();
            } else {
                // Every other code, -2 included, becomes an exception that is reported through
                // onFail with that code attached.
                String errorMsg = "Error ResultCode =" + resultCode;
                throw new Exception(errorMsg);
            }


        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        } finally {
            // Closes only the GZIPInputStream created above, never a stream used as it was passed
            // in.
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }

    }

    @Override
    protected void onRequestFail(RequestError requestError) throws Exception {
        super.onRequestFail(requestError);
        LogUtil.d("###", "GetRecommendKeywordRequest onRequestFail:"+requestError.getErrorCode()+" msg:"+requestError.getErrorMsg());
    }

    @Override
    public Request clone() {
        return new GetRecommendKeywordRequest(getId(), userId, device, amount);
    }
}
