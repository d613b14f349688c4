/*
 * Fetches a user's mission exchanges with a GET request and stores them through SyncDataLogic.
 * Through executeHttp, it also returns and broadcasts whether the call worked. The constructor
 * sets the token headers and the user's mission cookies. onRequestFinished parses the reply and
 * sets isRequestSuccess, which executeHttp reads after execute returns.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionExchanges;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionExchange;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionExchangeRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";
	/**
	 * Set only in onRequestFinished, after a 200 reply has been stored and onSuccess has returned.
	 * A fresh instance, including a clone, starts false.
	 */
	private boolean isRequestSuccess = false;

	public GetMissionExchangeRequestV5(long id, MissionExchangeRequestParam param) {
		super(id, FeedApiURL.GetMissionExchangeV5(), FeedAccept.FEED_ACCEPT_V1);

		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

    /**
     * Reads the flag once execute returns, so the posted SUCCESS or FAIL event and the return
     * value reflect the response only if it was handled within that call. An exception from
     * execute skips the event.
     */
    public boolean executeHttp() throws Exception {
        super.execute();

        BusProvider.getInstance().post(new RequestEventGetMissionExchange(
                isRequestSuccess ? RequestEventGetMissionExchange.EventType.SUCCESS : RequestEventGetMissionExchange.EventType.FAIL));

        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = null;
        try {
            is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;

            ServerMissionExchanges serverData = new Gson().fromJson(new InputStreamReader(is), ServerMissionExchanges.class);

            if (serverData != null && serverData.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionExchange(userId, serverData);
                onSuccess(serverData);
                // The flag is set after onSuccess, so if onSuccess throws, it stays false and the
                // catch reports failure instead.
                isRequestSuccess = true;
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }

        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Closes only the wrapper made here, never a plain stream passed in.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetMissionExchangeRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    @Override
	public Request clone() {
		MissionExchangeRequestParam param = new MissionExchangeRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, userId);
		// Reruns the constructor with the same id, so the headers and cookies are set again.
		GetMissionExchangeRequestV5 request = new GetMissionExchangeRequestV5(getId(), param);
		return request;
	}

}
