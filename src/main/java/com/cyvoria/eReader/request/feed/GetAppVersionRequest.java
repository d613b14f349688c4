/*
 * Asks the server for the current app version for the Android OS and passes a good answer to
 * SyncDataLogic for the given user. getUrl fills the URL template with the os value.
 * onRequestFinished reads the reply directly into ServerAPPVersion with Gson and branches on its
 * result code. Code "0" means success, "-1" triggers notifySessionKeyFail, and any other code is
 * reported through onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAPPVersion;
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

public class GetAppVersionRequest extends FeedRequest {

	private String userId;
	private String os;
	private boolean isRequestSuccess;

	protected GetAppVersionRequest(long iId, String userId) {
		super(iId, FeedApiURL.GetCurrentVersionUrl(), FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.os = "Android";
		// Both the connect timeout and the read timeout are 10000.
		setConnectionTimeout(10000);
		setReadTimeout(10000);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		fmt.format(mURL, os);

		fmt.close();
		mURL = sb.toString();
		return mURL;
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream in) {

		String resultCode = null;
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");

			if (null != encoding && "gzip".equals(encoding)) {
				in = new GZIPInputStream(in);
			}

			Gson gson = new Gson();
			InputStreamReader reader = new InputStreamReader(in);
			ServerAPPVersion response = gson.fromJson(reader, ServerAPPVersion.class);
			resultCode = response.getResultCode();
			// A missing body or result code throws a NullPointerException here, and the catch
			// turns it into onFail.
			if (resultCode.equals("0")) {
				SyncDataLogic.getInstance().parseAppVersion(userId, response);
				onSuccess(response);
				isRequestSuccess = true;
				return;
			} else if ("-1".equals(resultCode)) {
				// A session-key failure neither succeeds nor fails the request, and
				// isRequestSuccess stays false.
				notifySessionKeyFail();
				return;
			}

			throw new Exception("Error ResultCode =" + resultCode);

		} catch (Exception e) {
			e.printStackTrace();
			// The result code, when one was read, travels in the RequestError alongside the status
			// code.
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, resultCode, e.getMessage()));
		} finally {
			if (in instanceof GZIPInputStream) {
				FileUtil.safeClose(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "GetAppVersionRequest onRequestFail:" + (error.getErrorCode()) + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		return new GetAppVersionRequest(getId(), userId);
	}
}
