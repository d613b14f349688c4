/*
 * Fetches a mission activity search list from the feed server. The constructor passes the tag, the
 * URL from FeedApiURL.GetCurrentVersionUrl() and the V1 accept type to FeedRequest, and getUrl
 * fills that URL template with the platform string Android. When the response arrives,
 * onRequestFinished wraps gzip bodies, passes a new ServerMissionActivitySearchList to
 * SyncDataLogic's parseMissionActivitySearchList and reports that same object through onSuccess.
 * Any exception on that path becomes a call to onFail carrying the stored status code.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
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

public class GetMissionActivitySearchListRequestV5 extends FeedRequest {

    public GetMissionActivitySearchListRequestV5(long tag, MissionActivitySearchListRequestParam missionActivitySearchListRequestParam) {
        super(tag, FeedApiURL.GetCurrentVersionUrl(), FeedAccept.FEED_ACCEPT_V1);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format(this.mURL, "Android");
        formatter.close();
        this.mURL = builder.toString();
        return this.mURL;
    }

    /**
     * The Content-Encoding header decides whether the raw stream is wrapped in a GZIPInputStream.
     * The finally block closes only that wrapper, so a plain stream is left to whatever supplied
     * it.
     */
    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            }

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            ServerMissionActivitySearchList serverMissionAwards = new ServerMissionActivitySearchList();
            SyncDataLogic.getInstance().parseMissionActivitySearchList(serverMissionAwards);
            this.onSuccess(serverMissionAwards);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception, including one raised while reading the gzip header, becomes an
            // EXCEPTION-typed RequestError carrying the HTTP status held in mStatusCode.
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, ex.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);

        LogUtil.d("###","GetMissionActivitySearchListRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    /**
     * Builds a fresh request with the same id from getId() and a new empty parameter object, so
     * the copy can be executed again on its own.
     */
    @Override
    public Request clone() {
        MissionActivitySearchListRequestParam missionActivitySearchListRequestParam  = new MissionActivitySearchListRequestParam();
        GetMissionActivitySearchListRequestV5 request = new GetMissionActivitySearchListRequestV5(getId(),missionActivitySearchListRequestParam );
        return request;
    }
}
