/*
 * Logs a click on a push notification with a GET whose URL holds the push id, token and user id.
 * The reply is accepted only when its integer result code is 200, which leads to onSuccess. A null
 * result, another code or a parse error leads to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.SetPushClickLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPushClickLog;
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

public class SetPushClickLogRequestV5 extends FeedRequest {

	private String gcm_token = "";
	private String push_id = "";
	private String user_id = "";
	public SetPushClickLogRequestV5(long taskID, SetPushClickLogRequestParam param) {
		super(taskID, FeedApiURL.SetPushClickLogV5(), FeedAccept.FEED_ACCEPT_V1);
		gcm_token = param.getGcm_token();
		push_id = param.getPush_id();
		user_id = param.getUser_id();
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		Formatter formatter = new Formatter(out);
		// The pattern takes push id, token and user id in that order. This differs from the param
		// constructor order used in clone: token, push id, user id.
		formatter.format(mURL, push_id, gcm_token, user_id);
		formatter.close();
		// mURL is replaced by the filled URL, so later getUrl calls on this instance start from
		// that filled text. clone avoids this by building a new instance from FeedApiURL.
		mURL = out.toString();

		return mURL;
	}

	@Override
	protected void onRequestFinished(InputStream responseStream) {
		InputStream inputStream = responseStream;
		try {
			// check if the data is gzipped
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				inputStream = new GZIPInputStream(responseStream);
			}
			ServerPushClickLog LogResult= new Gson().fromJson(
					new InputStreamReader(inputStream), ServerPushClickLog.class);
			if (LogResult != null) {
				int ResultCode = LogResult.getResultCode();
				if (ResultCode==200) {
					onSuccess(LogResult);
				} else {
					// Both failure branches use the same message, so the error text does not tell
					// a bad code from a null result.
					throw new Exception("Error <--------------------------------------> = null");
				}
			} else {
				throw new Exception("Error <--------------------------------------> = null");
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
		LogUtil.d("###","SetPushClickLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		// The getters feed the constructor in its own order, so the copy keeps each value in its
		// field.
		SetPushClickLogRequestParam param = new SetPushClickLogRequestParam(gcm_token, push_id, user_id);
		return new SetPushClickLogRequestV5(getId(), param);
	}
}
