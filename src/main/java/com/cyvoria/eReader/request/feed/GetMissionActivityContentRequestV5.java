/*
 * Fetches the content of one mission activity with a GET. The URL is filled with the mission id,
 * and the request carries CSRF and auth token headers plus the user's mission auth cookies. When
 * the body code is 200, SyncDataLogic parses the response per user and mission, the conditions are
 * scanned for the sign-in condition to record its sign-in times, and the response goes to
 * onSuccess. A body code of 401 posts an auth-abnormal event and fails. When the request itself
 * fails with HTTP 401 or 403, a new mission auth token is requested on the main thread and a
 * preference flag marks the fetch as in progress.
 */
package com.cyvoria.eReader.request.feed;

import android.os.Handler;
import android.os.Looper;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivitityContent;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionActivityContentRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";
	private String missionId = "";
	private String imagePointer = "";
	private String awards_points = "";
	/**
	 * Empty until a response holds a type 2 condition; it is only written while a response is
	 * handled.
	 */
	private String sign_in_type = "";
	private MissionFragment.MissionActivityType activityType;

	/**
	 * Every field except the sign-in value comes from the param. userId is set before the cookie
	 * lookup that depends on it.
	 */
	public GetMissionActivityContentRequestV5(long id, MissionActivityContentRequestParam param) {
        super(id, FeedApiURL.GetMissionActivityContentV5(), FeedAccept.FEED_ACCEPT_V1);
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.missionId = param.getMissionId();
        this.activityType = param.getActivityType();
        this.imagePointer = param.getImagePointer();
        this.awards_points = param.getAwards_points();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));
	}

	@Override
    protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(mURL, missionId);
		formatter.close();
        return sb.toString();
    }

	@Override
	protected void onRequestFinished(InputStream is) {
		try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
			ServerMissionActivitityContent serverData = new Gson().fromJson(new InputStreamReader(is),
					ServerMissionActivitityContent.class);
			if (serverData != null
                    && serverData.getCode() == 200) {
                // Parsing runs before the conditions scan. If the data or its condition list is
                // null, the scan throws after parsing has already happened, and the catch reports
                // failure.
                SyncDataLogic.getInstance().parseMissionActivityContent(userId, missionId, serverData);
                List<ServerMissionActivitityContent.ContentData.Conditions> contentData = serverData.getData().getConditions();
                int num = contentData.size();
                ServerMissionActivitityContent.ContentData.Conditions mConditions;
                if (num > 0) {
                    for (int i = 0; i < num; i++) {
                        mConditions = contentData.get(i);
                        // type 2 is the sign-in condition
                        if (mConditions.getType() == 2) {
                            // Each type 2 match overwrites the last, so the final matching
                            // condition in list order wins.
                            sign_in_type = mConditions.getSign_in_times();
                        }
                    }
                }
                onSuccess(serverData);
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
		LogUtil.d("###", "GetMissionActivityContentRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
		// These are the HTTP response codes of the failed request, separate from the body code
		// checked when a response is handled.
		if (error.getResponseCode() == 401 || error.getResponseCode() == 403) {
			// Posting to the main looper makes the token refresh run on the main thread, whatever
			// thread reported the failure.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
                    // The refresh uses the current user from SystemManager, not the userId stored
                    // in this request.
                    String userId = SystemManager.getInstance().getCurrentUser();
                    String sessionId = UserPreferencesManager.getInstance().getSessionId();
                    SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(userId).setSessionKey(sessionId));
                    // The in-progress flag is set only after the token request has been started.
                    UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId, true);
				}
			});
		}
	}

	@Override
	public Request clone() {
        // The sign-in value is not carried over; the clone starts empty until its own response is
        // handled.
        MissionActivityContentRequestParam param = new MissionActivityContentRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, userId, activityType, missionId, imagePointer, awards_points);
        return new GetMissionActivityContentRequestV5(this.getId(), param);
	}

	public MissionFragment.MissionActivityType getActivityType() {
		return activityType;
	}
	public String getMissionId() {
		return missionId;
	}
	public String getImagePointer() {
		return imagePointer;
	}
	public String getAwards_points() {
		return awards_points;
	}
	/**
	 * Returns the last sign-in times found, or an empty string before a successful response.
	 */
	public String getSign_in_type() {
		return sign_in_type;
	}
}
