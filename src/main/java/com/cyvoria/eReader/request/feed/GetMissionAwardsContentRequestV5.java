/*
 * Loads the award content of one mission for a user with a GET to a URL that carries the mission
 * id. The constructor copies the parameter object's tokens, user id and mission and image details.
 * It sends the two tokens as X-CSRF-TOKEN and X-AUTH-TOKEN headers and attaches the user's mission
 * cookies from SyncDataLogic. A body code of 200 hands the data to SyncDataLogic and reports
 * success, while a body code of 401 posts RequestEventAuthMissionAbnormal on the bus before
 * failing. An HTTP 401 or 403 in onRequestFail asks for a new auth token on the main thread and
 * flags that fetch as running, a flag GetMissionAuthTokenRequestV5 clears. The getters expose the
 * stored mission details to whoever handles the result.
 */
package com.cyvoria.eReader.request.feed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAwardsContent;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAwardsContentRequestV5 extends FeedRequest {
    /**
     * The constructor replaces these defaults with values from the parameter object; the same
     * values are sent as headers and reused by clone.
     */
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private String missionId = "";
    private String imageType = "";
    private String imagePointer = "";
    private String awards_points = "";
    /**
     * Passed into the parameter object built by clone and returned by getAwardsType.
     */
    private MissionFragment.MissionAwardsType awardsType;

    public GetMissionAwardsContentRequestV5(long id, MissionAwardsRequestParam missionAwardsRequestParam) {
        super(id, FeedApiURL.GetMissionAwardsContentV5(), FeedAccept.FEED_ACCEPT_V1);
        this.X_CSRF_TOKEN = missionAwardsRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = missionAwardsRequestParam.getX_AUTH_TOKEN();
        this.userId = missionAwardsRequestParam.getUserId();
        this.missionId = missionAwardsRequestParam.getMissionId();
        this.imageType = missionAwardsRequestParam.getImageType();
        this.imagePointer = missionAwardsRequestParam.getImagePointer();
        this.awards_points = missionAwardsRequestParam.getAwards_points();
        addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        // Cookies are read from SyncDataLogic for this user at construction time, so a clone picks
        // up cookies saved since then, while its header tokens are copied from this request.
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format(this.mURL, new Object[]{this.missionId});
        formatter.close();
        return builder.toString();
    }

    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            }

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            ServerMissionAwardsContent serverMissionAwardsContent = gson.fromJson(reader, ServerMissionAwardsContent.class);
            // The body's own code decides the outcome rather than the HTTP status: 200 is success,
            // and a 401 inside the body is handled as a token problem.
            if (serverMissionAwardsContent != null && serverMissionAwardsContent.getCode() == 200) {
                SyncDataLogic.getInstance().parseMissionAwardsContent(userId,serverMissionAwardsContent.getData());
                onSuccess(serverMissionAwardsContent);
            } else if (serverMissionAwardsContent != null && serverMissionAwardsContent.getCode() == 401) {
                // The bus event goes out before the throw, so listeners learn of the token problem
                // even though the request then ends through the catch block and onFail.
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal");
            } else {
                // Reached for a null body and for any body code other than 200 or 401.
                throw new Exception("Error <--------------------------------------> = null");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, ex.getMessage()));
        } finally {
            // Unlike the other requests here, this one closes the stream whether or not it was
            // wrapped for gzip.
            FileUtil.safeClose(inputStream);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        Log.d("DeBug","GetMissionAwardsRequestV5 onRequestFail:"+error.getResponseCode()+" msg:"+error.getErrorMsg());
        // Only HTTP 401 and 403 start a token refresh; other failures are just logged. The refresh
        // runs on the main looper and uses the current user from SystemManager and the stored
        // session id, not this request's userId.
        if (error.getResponseCode() == 401 || error.getResponseCode() == 403) {
            new Handler(Looper.getMainLooper()).post(() -> {
                //request a new mission auth token for the current user
                String displayUserId = SystemManager.getInstance().getCurrentUser();
                String sessionId = UserPreferencesManager.getInstance().getSessionId();
                SyncDataLogic.getInstance().getMissionAuthTokenV5(new MissionAuthTokenRequestParam().setUserId(displayUserId).setSessionKey(sessionId));
                // Marks the fetch as running for that user; GetMissionAuthTokenRequestV5 sets the
                // flag back to false when it finishes or fails.
                UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(displayUserId,true);
            });
        }
    }

    @Override
    public Request clone() {
        // Rebuilds the full parameter object from the stored fields with the same id, and the
        // constructor then sets the headers and reads the cookies again from it.
        MissionAwardsRequestParam missionAwardsRequestParam = new MissionAwardsRequestParam(
                    X_CSRF_TOKEN,
                    X_AUTH_TOKEN,
                    userId,
                    awardsType,
                    missionId,
                    imageType,
                    imagePointer,
                    awards_points);
        GetMissionAwardsContentRequestV5 request = new GetMissionAwardsContentRequestV5(getId(), missionAwardsRequestParam);
        return request;
    }

    public MissionFragment.MissionAwardsType getAwardsType() {
        return awardsType;
    }

    public String getMissionId() {
        return missionId;
    }

    public String getImageType() {
        return imageType;
    }

    public String getImagePointer() {
        return imagePointer;
    }

    public String getAwards_points() {
        return awards_points;
    }
}
