/*
 * Fetches banner info for one device value and stores it for the user through
 * SyncDataLogic.parseBannerInfo, then passes the parsed object to onSuccess. No result code is
 * checked: any reply Gson can parse to a non-null object counts as success, and only a null parse,
 * as from an empty body, or an exception leads to onFail. The request sends no token headers or
 * cookies.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBannerInfos;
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

public class GetBannerRequestV5 extends FeedRequest {

    private String userId;
    private String device;

    /**
     * userId is not sent to the server; it is only passed to parseBannerInfo.
     */
    public GetBannerRequestV5(long id, String userId, String device) {

        super(id, FeedApiURL.getBannerUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.device = device;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {

        StringBuilder sb = new StringBuilder();
        Formatter format = new Formatter(sb);
        // Only device fills the template.
        format.format(mURL, device);
        format.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        InputStream is = inputStream;
        try {
            boolean zipped = "gzip".equals(urlConnection.getHeaderField("Content-Encoding"));
            if (zipped)
                is = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            InputStreamReader dr = new InputStreamReader(is);
            ServerBannerInfos sinfo = gson.fromJson(dr, ServerBannerInfos.class);
            // resultCode is used only in the error text; that text is built only when sinfo is
            // null, so it always reads "Error ResultCode =null".
            String resultCode = sinfo != null ? sinfo.getResultCode() : null;
            if (sinfo != null) {
                // Runs before onSuccess, so listeners see data that has already been stored.
                SyncDataLogic.getInstance().parseBannerInfo(sinfo,userId);
            } else {
                throw new Exception("Error ResultCode =" + resultCode);
            }
            onSuccess(sinfo);

        } catch (Exception e) {

            e.printStackTrace();
            // mStatusCode is the HTTP status kept by the base class; the text comes from the
            // caught exception.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Closing the gzip wrapper also closes the raw stream; an unwrapped stream is not
            // closed here.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBannerRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // Builds a new request with the same id, user and device, so a retry hits the same URL.
        return new GetBannerRequestV5(getId(), userId,device);
    }
}
