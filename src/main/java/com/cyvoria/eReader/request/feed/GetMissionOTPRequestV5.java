/*
 * Requests a mission one-time password with a GET request and keeps the value for callers of
 * getOtp. Unlike the user-keyed mission requests, it takes cookies from the current user in
 * SystemManager rather than from the parameter object.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionOTP;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionOTPRequestV5 extends FeedRequest {
	
	/**
	 * Stays empty until a reply with code 200 and a non-null data part arrives, so getOtp returns
	 * an empty string after any failure or before the request finishes.
	 */
	private String otp="";
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";

	public GetMissionOTPRequestV5(long id, MissionOTPRequestParam param) {
		super(id, FeedApiURL.GetMissionOTPV5(), FeedAccept.FEED_ACCEPT_V1);

		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		X_AUTH_TOKEN = param.getX_AUTH_TOKEN();

		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(SystemManager.getInstance().getCurrentUser()));
	}
	
	public String getOtp() {
		return otp;
	}
	
	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream is = null;
		try {
			is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;

			ServerMissionOTP serverMissionOTP = new Gson().fromJson(new InputStreamReader(is), ServerMissionOTP.class);
			
			// A 200 reply without data counts as a failure, so otp is assigned only from a data
			// part that is present.
			if (serverMissionOTP != null && serverMissionOTP.getCode() == 200 && serverMissionOTP.getData()!=null) {
				otp = serverMissionOTP.getData().getOTP();
				onSuccess(serverMissionOTP);
			} else {
				throw new Exception("Error <--------------------------------------> = null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including decompression or JSON errors, becomes an EXCEPTION error
			// with mStatusCode.
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (is instanceof GZIPInputStream) {
				// Only the gzip wrapper created here is closed.
				FileUtil.safeClose(is);
			}
		}
	}

    @Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
        LogUtil.d("###", "GetMissionOTPRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
	}

	@Override
	public Request clone() {

		MissionOTPRequestParam param = new MissionOTPRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN);

		// The clone starts with an empty otp and reads cookies for whoever is the current user at
		// clone time.
		GetMissionOTPRequestV5 request = new GetMissionOTPRequestV5(getId(), param);
		
		return request;
	}

}
