/*
 * Exchanges a session key for an OTP with a GET that has short timeouts. getUrl puts the key into
 * the FeedApiURL pattern, and onRequestFinished stores the OTP when the result code is "0".
 * Callers run executeHttp and then read getOTP, which stays "" unless that code arrived.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSessionKey2OTP;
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

public class SessionKey2OTPRequest extends FeedRequest {
	/**
	 * This is the result code that means the OTP was returned.
	 */
	private final String RECEIVED_DATA = "0";
	private String sessionKey = "";
	private String OTP = "";
	private boolean isRequestSuccess;

	public SessionKey2OTPRequest(long taskID, String sessionKey) {
		super(taskID, FeedApiURL.GetSessionKey2OTP(), FeedAccept.FEED_ACCEPT_V1);
		this.sessionKey = sessionKey;
		setRequestMethod(HttpRequest.RequestType.GET);
		
		// 5 * 1000 = 5000, the same value for the connect and read limits.
		setConnectionTimeout(5*1000);
		setReadTimeout(5*1000);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		Formatter formatter = new Formatter(out);
		formatter.format(mURL,  sessionKey);
		formatter.close();
		return out.toString();
	}

	/**
	 * Returns "" until a "0" reply has been handled.
	 */
	public String getOTP() {
		return OTP;
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream responseStream) {
		InputStream inputStream = responseStream;
		try {
			// check if the data is gzipped
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				inputStream = new GZIPInputStream(responseStream);
			}
			
			ServerSessionKey2OTP LogResult= new Gson().fromJson(
					new InputStreamReader(inputStream), ServerSessionKey2OTP.class);
			// A null parse result throws NullPointerException here, which is caught and reported
			// through onFail.
			String OTPResult = LogResult.getResultCode();
			if (RECEIVED_DATA.equals(OTPResult)) {
				// The OTP is stored before onSuccess, so a listener that reads getOTP during the
				// callback sees the new value.
				OTP = LogResult.getOTP();	
				onSuccess(LogResult);
				// The flag is set after onSuccess, so if that callback throws, the catch reports
				// onFail and executeHttp returns false.
				isRequestSuccess = true;
			}
			else {
				throw new Exception("Error ResultCode =" + OTPResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
			RequestError requestError = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
			onFail(requestError);
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###","SessionKey2OTPRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		return new SessionKey2OTPRequest(getId(), sessionKey);
	}

}
