/*
 * Loads a user's mission awards with a GET that carries the X-CSRF-TOKEN and X-AUTH-TOKEN headers
 * and the user's mission cookies from SyncDataLogic. onRequestFinished treats a body code of 200
 * as success, handing the data to SyncDataLogic and setting isRequestSuccess. A body code of 401
 * posts RequestEventAuthMissionAbnormal and fails. executeHttp runs the request and then posts
 * RequestEventGetMissionAwards with SUCCESS or FAIL from that flag, so bus listeners hear the
 * outcome as well as the caller. HTTP 401 and 403 failures trigger the same main-thread token
 * refresh as GetMissionAwardsContentRequestV5.
 */
package com.cyvoria.eReader.request.feed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAwards;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAwards;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAwardsRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    /**
     * Set only on the 200 path, after onSuccess; executeHttp turns it into both the event type and
     * its return value.
     */
    private boolean isRequestSuccess = false;

    public GetMissionAwardsRequestV5(long id, MissionAwardsRequestParam missionAwardsRequestParam) {
        super(id, FeedApiURL.GetMissionAwardsV5(), FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = missionAwardsRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = missionAwardsRequestParam.getX_AUTH_TOKEN();
        this.userId = missionAwardsRequestParam.getUserId();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    /**
     * The event is posted once execute() returns without throwing. If execute throws, neither the
     * event nor a return value is produced.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        BusProvider.getInstance().post(new RequestEventGetMissionAwards(isRequestSuccess ?
                RequestEventGetMissionAwards.EventType.SUCCESS:
                RequestEventGetMissionAwards.EventType.FAIL));
        return isRequestSuccess;
    }

    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            }

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            ServerMissionAwards serverMissionAwards = gson.fromJson(reader, ServerMissionAwards.class);
            // Success requires a parsed body whose own code is 200. For example, an HTTP 200 reply
            // whose body code is 500 ends in the final else and fails.
            if (serverMissionAwards != null && serverMissionAwards.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionAwards(userId, serverMissionAwards.getData());
                onSuccess(serverMissionAwards);
                isRequestSuccess = true;
            } else if (serverMissionAwards != null && serverMissionAwards.getCode() == 401) {
                // Posting before the throw lets listeners react to the token problem; the throw
                // then routes the request to onFail like any other error.
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal");
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // mStatusCode is the HTTP status, not the body code, so a body-level 401 is reported
            // with the HTTP status of the reply.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, ex.getMessage()));

        } finally {
            // Only the gzip wrapper created above is closed; an unwrapped stream is left open for
            // its supplier.
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        Log.d("DeBug","GetMissionAwardsRequestV5 onRequestFail:"+error.getResponseCode()+" msg:"+error.getErrorMsg());
        // An HTTP 401 or 403 is handled on the main looper. It asks for a new token for the
        // current user from SystemManager, using the stored session id, and marks the fetch as
        // running until GetMissionAuthTokenRequestV5 clears the flag.
        if (error.getResponseCode() == 401 || error.getResponseCode() == 403) {
            new Handler(Looper.getMainLooper()).post(() -> {
                //request a new mission auth token for the current user
                String displayUserId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();
                SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(displayUserId).setSessionKey(sessionId));
                UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(displayUserId,true);
            });
        }
    }

    @Override
    public Request clone() {
        // The three-argument parameter constructor is enough because this request uses only the
        // two tokens and the user id.
        MissionAwardsRequestParam missionAwardsRequestParam = new MissionAwardsRequestParam(
                this.X_CSRF_TOKEN,
                this.X_AUTH_TOKEN,
                this.userId);
        GetMissionAwardsRequestV5 request = new GetMissionAwardsRequestV5(getId(), missionAwardsRequestParam);
        return request;
    }
}
