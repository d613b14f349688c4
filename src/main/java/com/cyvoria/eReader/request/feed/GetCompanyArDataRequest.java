/*
 * Fetches AR data for one branch with a GET request that carries CSRF and auth token headers and
 * puts the branch ID in the URL. The gzip or plain JSON reply is parsed with Gson. A result code
 * of 0 goes to onSuccess, and any other code or an empty body becomes a failure through onFail.
 * clone rebuilds the request from the stored tokens and branch ID.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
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
import zk.android.networking.request.HttpRequest;

/**
 * AR API
 * 根據分館編號取得 AR 資料
 * Method：GET
 * Request Header：X-CSRF-TOKEN, X-AUTH-TOKEN
 */
public class GetCompanyArDataRequest extends FeedRequest {
    /**
     * The tokens are kept so clone can rebuild the headers; they default to empty strings.
     */
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String branchId = "";

    public GetCompanyArDataRequest(long Id, GetCompanyArDataRequestParam param) {
        super(Id, FeedApiURL.GetCompanyArData(), FeedAccept.FEED_ACCEPT_V1);
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        branchId = param.getBranchId();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder StringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(StringBuilder);
        // The URL template has a single slot, filled with branchId.
        formatter.format(mURL, branchId);
        formatter.close();
        return StringBuilder.toString();
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        try {
            String encoding = urlConnection.getHeaderField("Content-Encoding");
            // For gzip input stream handling
            if ("gzip".equals(encoding)) {
                inputStream = new GZIPInputStream(inputStream);
            }
            ServerCompanyArData jsonObject = new Gson().fromJson(new InputStreamReader(inputStream), ServerCompanyArData.class);
            // Gson returns null for an empty body, which is reported as an error below.
            if (jsonObject != null) {
                // A non-zero result code is turned into a failure so the caller is notified.
                if (jsonObject.getResultCode() == 0) {
                    onSuccess(jsonObject);
                } else {
                    throw new Exception("Result code = " + jsonObject.getResultCode());
                }
            } else {
                throw new Exception("Error <--------------------------------------> = " + null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The error carries the HTTP status and the exception message, e.g. "Result code = 3".
            RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
            onFail(error);
        } finally {
            // Only the gzip wrapper is closed here; a plain stream is left to the caller.
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError requestError) throws Exception {
        // Runs the parent's failure handling first, then writes a debug log with the error code
        // and message.
        super.onRequestFail(requestError);
        LogUtil.d("###", "GetCompanyArData onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The copy is built from the same tokens and branch ID and keeps the request ID.
        GetCompanyArDataRequestParam param = new GetCompanyArDataRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, branchId);
        return new GetCompanyArDataRequest(this.getId(), param);
    }
}
