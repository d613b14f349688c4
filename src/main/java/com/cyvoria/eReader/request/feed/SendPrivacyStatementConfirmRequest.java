/*
 * Sends a POST that confirms the privacy statement for a session. The constructor copies the CSRF
 * token, auth token and session key from the param object, puts both tokens in headers and the key
 * in the body, and getUrl also puts the key into the URL pattern. onRequestFinished parses the
 * JSON reply and sets isRequestSuccess, which executeHttp returns after execute.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPrivacyStatementConfirmLog;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendPrivacyStatementConfirmRequest extends FeedRequest{
	
	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String sessionKey;
	private boolean isRequestSuccess;
	
	public SendPrivacyStatementConfirmRequest(long taskID, PrivacyStatementConfirmLogRequestParam param) {
		super(
				taskID,
				FeedApiURL.SendPrivacyStatementConfirmLog(), FeedAccept.FEED_ACCEPT_V1);
		
		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		sessionKey = param.getSessionKey();
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		addEntity("sessionKey", sessionKey);
		setRequestMethod(HttpRequest.RequestType.POST);
	}

	/**
	 * Returns the flag set in onRequestFinished: true only after a "200" code was parsed, false
	 * after "404" or any failure.
	 */
	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}
	
	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder out = new StringBuilder();
		Formatter formatter = new Formatter(out);
		// mURL is a format pattern whose only argument is the session key; for example "a/%s" with
		// key "k" gives "a/k". mURL itself is left unchanged.
		formatter.format(mURL, sessionKey);
		formatter.close();
		return out.toString();
	}

	@Override
	protected void onRequestFinished(InputStream responseStream) {
		InputStream inputStream = responseStream;
		try {
			// check if the data is gzipped
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				inputStream = new GZIPInputStream(responseStream);
			}
			// The whole body is read as UTF-8 and parsed by JSONObject first, so malformed JSON
			// throws here and reaches onFail before Gson runs.
			String jsonBody = IOUtils.toString(inputStream, "UTF-8");
			
			JSONObject json = new JSONObject(jsonBody);
			ServerPrivacyStatementConfirmLog LogResult = new Gson().fromJson(
					json.toString(), ServerPrivacyStatementConfirmLog.class);

			if (LogResult != null) {
				String code = LogResult.getCode();
				if (code.equals("200")) {
					isRequestSuccess = true;
					onSuccess(LogResult);
				} else if(code.equals("404")){
					notifySessionKeyFail();
				} else {
					throw new Exception("Error ResultCode =" + code);
				}	
			} else {
				throw new Exception("Json Null Error");
			}
		} catch (Exception e) {
			e.printStackTrace();
			RequestError requestError = new RequestError(
					RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
			onFail(requestError);
		} finally {
			// Only the gzip wrapper opened here is closed; the raw response stream is not closed
			// by this method.
			if (inputStream instanceof GZIPInputStream) {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###","SendPrivacyStatementConfirmRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		PrivacyStatementConfirmLogRequestParam param = new PrivacyStatementConfirmLogRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, sessionKey);
		return new SendPrivacyStatementConfirmRequest(getId(), param);
	}
}
