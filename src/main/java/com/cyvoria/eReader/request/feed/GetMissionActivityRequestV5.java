/*
 * Fetches a user's mission activities with a GET carrying CSRF and auth token headers and the
 * user's mission auth cookies. When the body code is 200, SyncDataLogic parses the response for
 * the user, onSuccess receives it, and isRequestSuccess is set; a body code of 401 posts an
 * auth-abnormal event before failing. When the request fails with HTTP 401 or 403, a new mission
 * auth token is requested on the main thread. executeHttp reads isRequestSuccess right after
 * execute returns, so its result reflects the response only when handling finished inside execute.
 */
package com.cyvoria.eReader.request.feed;

import android.os.Handler;
import android.os.Looper;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionActivity;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionActivityRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";
	/**
	 * Starts false and becomes true only once a 200 response has been parsed and passed to
	 * onSuccess.
	 */
	private boolean isRequestSuccess = false;

	/**
	 * userId is set before the cookie lookup below, which is keyed by it.
	 */
	public GetMissionActivityRequestV5(long id, MissionActivityRequestParam param) {
        super(id, FeedApiURL.GetMissionActivityV5(), FeedAccept.FEED_ACCEPT_V1);
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

	@Override
	protected void onRequestFinished(InputStream is) {
		try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
			ServerMissionActivities serverData = new Gson().fromJson(new InputStreamReader(is),
					ServerMissionActivities.class);
			if (serverData != null
                    && serverData.getCode() == 200) {
                // Parsing runs before onSuccess, so the stored activities are already updated when
                // consumers are notified.
                SyncDataLogic.getInstance().parseMissionActivity(userId, serverData);
				onSuccess(serverData);
                // Set after onSuccess; if onSuccess throws, the catch calls onFail and the flag
                // keeps its earlier value.
                isRequestSuccess = true;
            } else if (serverData != null && serverData.getCode() == 401) {
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal");
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			return;
		} finally {
			if (is instanceof GZIPInputStream) {
				FileUtil.safeClose(is);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "GetMissionActivityRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
		// Unlike the body check, this tests the HTTP response code of the failed request.
		if (error.getResponseCode() == 401 || error.getResponseCode() == 403) {
			// The refresh is posted to the main looper and uses the current user from
			// SystemManager, not this request's stored userId.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(userId).setSessionKey(sessionId));
                    UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
				}
			});
		}
	}

    /**
     * Runs the request, then posts a SUCCESS or FAIL event based on the flag and returns that same
     * flag. A 200 response posts SUCCESS and returns true; anything else posts FAIL and returns
     * false.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        BusProvider.getInstance().post(new RequestEventGetMissionActivity(isRequestSuccess ? RequestEventGetMissionActivity.EventType.SUCCESS : RequestEventGetMissionActivity.EventType.FAIL));
        return isRequestSuccess;
    }

	@Override
	public Request clone() {
        // The param is rebuilt from the stored tokens and user id so the clone sends the same
        // headers and cookies.
        MissionActivityRequestParam param = new MissionActivityRequestParam(this.X_CSRF_TOKEN, this.X_AUTH_TOKEN, this.userId);
        return new GetMissionActivityRequestV5(this.getId(), param);
	}

}
