/*
 * Fetches a user's mission point wallet with a GET request. It saves the newest entry's balance,
 * expiring points and expiration date to UserPreferencesManager under that user id. Replies are
 * checked in order: a null body, a code other than 200, then a missing or empty points list. Each
 * of these raises an exception that becomes onFail, and onSuccess runs only after all three values
 * are saved.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionPoints;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionPointsRequestV5 extends FeedRequest {

	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";

	public GetMissionPointsRequestV5(long id, MissionPointsRequestParam param) {
		super(id, FeedApiURL.GetMissionPointsV5(), FeedAccept.FEED_ACCEPT_V1);

		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();

		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream is = null;
		try {
			is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;

			ServerMissionPoints serverMissionPoints = new Gson().fromJson(new InputStreamReader(is), ServerMissionPoints.class);

			if (serverMissionPoints != null) {
				// The thrown message carries the server code and msg. For example, code 401 gives
				// a message starting with "Error GetMissionPointsRequestV5 code:401", which then
				// becomes the RequestError message.
				if(serverMissionPoints.getCode() != 200) {
					throw new Exception("Error GetMissionPointsRequestV5 code:"+serverMissionPoints.getCode()+" msg:"+serverMissionPoints.getMsg());
				}
				// Each link is checked in turn, so a missing data object, a null list or an empty
				// list all fail here rather than at get(0).
				if(serverMissionPoints.getData()!=null && serverMissionPoints.getData().getPoints()!=null && serverMissionPoints.getData().getPoints().size()>0) {
					//只取得最新錢包資訊
					ServerMissionPoints.MissionPointData.PointData latestPointData=serverMissionPoints.getData().getPoints().get(0);
					//存檔
					UserPreferencesManager.getInstance().setMissionPoints(userId, latestPointData.getSettlement());
					// The three saves are separate calls, so an exception partway through leaves
					// the earlier values saved while onSuccess is skipped.
					UserPreferencesManager.getInstance().setMissionExpiringPoints(userId, latestPointData.getExpiring_points());
					UserPreferencesManager.getInstance().setPrefMissionPointsExpirationDate(userId, latestPointData.getExpiration_date());
                    onSuccess(serverMissionPoints);
				}else{
					throw new Exception("Error GetMissionPointsRequestV5 without PointData code:"+serverMissionPoints.getCode()+" msg:"+serverMissionPoints.getMsg());
				}
            } else {
				throw new Exception("Error GetMissionPointsRequestV5 return null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// All exceptions above, plus decompression and JSON errors, end here as an EXCEPTION
			// error.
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
        LogUtil.d("###", "GetMissionPointsRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
	}

	@Override
	public Request clone() {

		MissionPointsRequestParam param = new MissionPointsRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, userId);

		// Keeps the same id and rebuilds the headers; cookies are read again for userId.
		GetMissionPointsRequestV5 request = new GetMissionPointsRequestV5(getId(), param);
		return request;
	}

}
