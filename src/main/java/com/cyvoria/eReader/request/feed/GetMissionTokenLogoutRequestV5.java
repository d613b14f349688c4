/*
 * Logs a mission session out with a GET request whose constructor adds the two token headers.
 * Through executeHttp, it tells the caller whether the server confirmed the logout. Success is
 * judged by the reply's status flag, not by a numeric code as in the other mission requests, and
 * isRequestSuccess is set before onSuccess runs.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionTokenLogout;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionTokenLogoutRequestV5 extends FeedRequest{

	private String X_CSRF_TOKEN="";
	private String X_AUTH_TOKEN="";
	private boolean isRequestSuccess = false;

	public GetMissionTokenLogoutRequestV5(long id,MissionTokenLogoutRequestParam param) {
		super(id, FeedApiURL.GetMissionLogoutV5(),FeedAccept.FEED_ACCEPT_V1);

        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);

		setRequestMethod(HttpRequest.RequestType.GET);

	}

    /**
     * Returns the flag as it stands once execute returns; unlike the exchange request, it posts no
     * bus event.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream is = null;
		try {
			is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(
					stream) : stream;

			ServerMissionTokenLogout serverMissionTokenLogout = new Gson().fromJson(
					new InputStreamReader(is),
					ServerMissionTokenLogout.class);
			// A null body and a false status both become exceptions, so onFail receives them
			// through the catch.
			if (serverMissionTokenLogout != null) {
				if(!serverMissionTokenLogout.isStatus()){
					throw new Exception("Error GetMissionTokenLogoutRequestV5 return status false");
				}
				// Set before onSuccess, so the flag is already true even if onSuccess then throws
				// and the catch calls onFail.
				isRequestSuccess = true;
				onSuccess(serverMissionTokenLogout);
			} else {
				throw new Exception("Error GetMissionTokenLogoutRequestV5 return null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, e.getMessage()));
		} finally {
			// Only the wrapper built here is closed.
			if (is instanceof GZIPInputStream) {
				FileUtil.safeClose(is);
			}
		}
	}

    @Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
        LogUtil.d("###", "GetMissionTokenLogoutRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
	}

	@Override
	public Request clone() {
		MissionTokenLogoutRequestParam param = new MissionTokenLogoutRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN);
		// The clone starts with isRequestSuccess false and reuses the id and tokens.
		GetMissionTokenLogoutRequestV5 request = new GetMissionTokenLogoutRequestV5(getId(), param);
		return request;
	}


}
