/*
 * Fetches recommended books for a package, device and session key and passes them to SyncDataLogic
 * for the given user. The package is chosen once, in the constructor: the default bookshelf
 * package when the user is logged in, otherwise a fixed id. onRequestFinished parses the body
 * straight from the stream with Gson and branches on the result code. executeHttp reports whether
 * the success branch ran.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendBooks;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetRecommendBookRequest extends FeedRequest {
    private String sessionKey;
    private String userId;
    private String device;
    private String pkgId;
    private boolean isRequestSuccess;

    private static final String NO_DATA = "1";
    private static final String RECEIVED_DATA = "0";
    private static final String PARAMETER_ERROR = "-2";

    public GetRecommendBookRequest(long id, String sessionKey, String userId, String device) {
        super(id, FeedApiURL.GetRecommendBookUrl(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.device = device;
        this.sessionKey = sessionKey;
        if (PersonalLogic.getInstance().isLogin()){
            // The package is chosen at construction, so a later login or logout does not change
            // this request; clone calls the constructor and so chooses again.
            pkgId = BookShelfLogic.getInstance().getDefaultPackage().first;
        }
        else {
            pkgId = "PKG_10001";
        }
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {

        StringBuilder string = new StringBuilder();
        Formatter fmt = new Formatter(string);
        // Fills mURL's placeholders in the order package, device, session key.
        fmt.format(mURL, pkgId, device, sessionKey);
        fmt.close();

        return string.toString();
    }

    /**
     * Returns the flag as it stands when execute returns; onRequestFinished sets it to true only
     * for result code 0 or 1, and nothing here sets it back to false.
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
            ServerRecommendBooks recommendBook = gson.fromJson(inputStreamReader, ServerRecommendBooks.class);
            // If parsing gives null, this line throws a NullPointerException, which the catch
            // reports through onFail with a null result code.
            resultCode = recommendBook.getResultCode();

            // Both 0 and 1 count as success, so both are stored and passed to onSuccess.
            if ("0".equals(resultCode) || "1".equals(resultCode)) {//Received data successfully
                SyncDataLogic.getInstance().parseRecommendBook(recommendBook, userId);
                onSuccess(recommendBook);

                isRequestSuccess = true;
            } else if ("-1".equals(resultCode)){
                // Code -1 only signals that the session key failed; neither onSuccess nor onFail
                // is called and the flag stays false.
                notifySessionKeyFail();
            } else if ("-2".equals(resultCode)){
                String errorMsg = "PARAMETER Error ResultCode =" + resultCode;
                throw new Exception(errorMsg);
            } else {
                String errorMsg = "Error ResultCode =" + resultCode;
                throw new Exception(errorMsg);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // The result code read so far travels in the error, so callers can tell -2 from other
            // codes.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }

    }

    @Override
    public Request clone() {
        return new GetRecommendBookRequest(getId(), sessionKey, userId, device);
    }
}
