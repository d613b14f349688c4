/*
 * Either signs a user in to a mission or reads the sign-in state, choosing POST or GET from the
 * parameter's isSignIn flag. getUrl puts missionId into the URL template, and onRequestFinished
 * accepts a reply with code 200. Only the GET form stores the reply through
 * SyncDataLogic.parseMissionSignIn, while both forms then call onSuccess.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSignInData;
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

public class GetMissionSignInRequestV5 extends FeedRequest {

	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";
	private String missionId = "";
	/**
	 * Fixed at construction. It picks the HTTP method here and decides whether the reply is stored
	 * in onRequestFinished; clone passes it on unchanged.
	 */
	private boolean isSignIn;

	public GetMissionSignInRequestV5(long id, MissionSignInRequestParam param) {
		super(id, FeedApiURL.GetMissionSignInV5(), FeedAccept.FEED_ACCEPT_V1);

		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();
        missionId = param.getMissionId();
		isSignIn = param.isSignIn();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        setRequestMethod(isSignIn?HttpRequest.RequestType.POST:HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

	public boolean isSignIn() {
		return isSignIn;
	}

    public String getUserId() {
        return userId;
    }

    public String getMissionId() {
        return missionId;
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);
        // mURL is the format template and missionId fills its placeholder. For example, a template
        // ending in /%s with missionId 42 gives a URL ending in /42.
        fmt.format(mURL, missionId);
        fmt.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = null;
        try {
            is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;

            ServerSignInData serverSignInData = new Gson().fromJson(new InputStreamReader(is), ServerSignInData.class);

            if (serverSignInData != null && serverSignInData.getCode() == 200) {
				// A POST reply is not stored locally; only the GET result updates SyncDataLogic
				// before listeners are told.
				if(!isSignIn){
					SyncDataLogic.getInstance().parseMissionSignIn(userId, missionId, serverSignInData);
				}
                onSuccess(serverSignInData);
            } else {
				String msg = "Error <--------------------------------------> = null";
				throw new Exception(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A non-200 code, a null body and any parse or storage error all end here as an
            // EXCEPTION error.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetMissionSignInRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    @Override
	public Request clone() {
		MissionSignInRequestParam param = new MissionSignInRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, userId, missionId, isSignIn);
		// isSignIn and missionId are copied, so the clone repeats the same method and URL.
		GetMissionSignInRequestV5 request = new GetMissionSignInRequestV5(getId(), param);
		return request;
	}

}
