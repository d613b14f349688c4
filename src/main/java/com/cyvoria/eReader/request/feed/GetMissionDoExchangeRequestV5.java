/*
 * Submits a points exchange for a user as a POST to a URL built from the exchange's pointId,
 * sending the two mission tokens as headers along with the user's mission cookies. The
 * DoExchangeData passed in is kept, and on a body code of 200 that same object is handed to
 * onSuccess. Body codes 201 to 207 are kept in ErrorCode and ErrorMsg and reported through onFail.
 * Any other result throws and fails with the HTTP status. Callers can read getErrorCode and
 * getErrorMsg after a failure to tell these body codes apart from other failures.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionDoExchanges;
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

public class GetMissionDoExchangeRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private MissionExchangeAdapter.DoExchangeData doExchangeData;
    /**
     * Stays -1 and empty unless the body code falls in 201 to 207, so -1 after a failure means the
     * failure came from another path.
     */
    private int ErrorCode=-1;
    private String ErrorMsg="";

    public GetMissionDoExchangeRequestV5(long id, MissionDoExchangeRequestParam doExchangeRequestParam) {
        super(id, FeedApiURL.GetMissionDoExchangeV5(), FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = doExchangeRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = doExchangeRequestParam.getX_AUTH_TOKEN();
        this.userId = doExchangeRequestParam.getUserId();
        this.doExchangeData = doExchangeRequestParam.getDoExchangeData();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.POST);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        // The exchange's pointId is the only format argument, so doExchangeData must be non-null
        // by the time the URL is built.
        formatter.format(this.mURL, new Object[]{this.doExchangeData.pointId});
        formatter.close();
        return builder.toString();
    }

    /**
     * Returns the result of clone() on the stored data rather than the field itself, matching how
     * clone() below passes it on.
     */
    public MissionExchangeAdapter.DoExchangeData getDoExchangeData() {
        return this.doExchangeData.clone();
    }

    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            }

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            ServerMissionDoExchanges ServerMissionDoExchanges = gson.fromJson(reader, ServerMissionDoExchanges.class);
            if (ServerMissionDoExchanges != null && ServerMissionDoExchanges.getCode() == 200) {
                onSuccess(this.doExchangeData);
            } else if (ServerMissionDoExchanges != null && ServerMissionDoExchanges.getCode() >= 201 && ServerMissionDoExchanges.getCode() <= 207) {
                ErrorCode = ServerMissionDoExchanges.getCode();
                ErrorMsg = ServerMissionDoExchanges.getMsg();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, ServerMissionDoExchanges.getCode(), ServerMissionDoExchanges.getMsg()));
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, ex.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###","GetMissionDoExchangeRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    @Override
    public Request clone() {
        MissionDoExchangeRequestParam doExchangeRequestParam = new MissionDoExchangeRequestParam(
                this.X_CSRF_TOKEN,
                this.X_AUTH_TOKEN,
                this.userId,
                doExchangeData.clone());
        GetMissionDoExchangeRequestV5 request = new GetMissionDoExchangeRequestV5(getId(), doExchangeRequestParam);
        return request;
    }

    public int getErrorCode() {
        return ErrorCode;
    }

    public String getErrorMsg() {
        return ErrorMsg;
    }

}
