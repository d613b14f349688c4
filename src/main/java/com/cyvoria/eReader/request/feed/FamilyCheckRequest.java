/*
 * Posts a family-membership check built from a family id, member id, session key and check code,
 * and records the answer in UserPreferencesManager. getUrl fills the URL template with those four
 * values in that order. A response with code 200 marks a family member as available, sets
 * isRequestSuccess and passes the parsed response to onSuccess. A null response or any other code
 * marks it unavailable and fails through onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerFamilyCheck;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class FamilyCheckRequest extends FeedRequest {

	private String X_CSRF_TOKEN="";
	private String X_AUTH_TOKEN="";

	private final String family_id;
	private final String member_id;
	private final String session_key;
	private final String check_code;
	private boolean isRequestSuccess;

	public FamilyCheckRequest(long iId, FamilyCheckParam param) {

		super(iId, FeedApiURL.FamilyCheck(), FeedAccept.FEED_ACCEPT_V1);
		this.family_id = param.getFamilyId();
		this.member_id = param.getMemberId();
		this.session_key = param.getSessionKey();
		this.check_code = param.getCheckCode();
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.POST);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		fmt.format(mURL, family_id, member_id, session_key, check_code);

		fmt.close();
		return sb.toString();
	}

	/**
	 * Returns true only when onRequestFinished saw code 200. A parse error or any other code
	 * leaves it false.
	 */
	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream in) {
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			if (null != encoding && "gzip".equals(encoding)) {
				in = new GZIPInputStream(in);
			}
			
			String value = IOUtils.toString(in, "UTF-8");
			try {
				JSONObject json = new JSONObject(value);

				Gson gson = new Gson();
				ServerFamilyCheck response = gson.fromJson(json.toString(), ServerFamilyCheck.class);
				if (null != response && response.getCode() == 200) {
					
					UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(true);
					
					isRequestSuccess=true;

					onSuccess(response);

					return;
				}
				
				// This runs for a null response or a non-200 code. A body that is not valid JSON
				// skips it and leaves the stored flag unchanged.
				UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
				
				// The exception carries control to the outer catch, which reports the failure
				// through onFail.
				throw new Exception("json failed");

			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode,e.getMessage()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			// Closing only the gzip wrapper leaves a plain stream for the caller to close.
			if (in instanceof GZIPInputStream) {
				IOUtils.closeQuietly(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "FamilyCheckRequest onRequestFail:" + (error.getErrorCode()) + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
		// The copy is built from the same four values, so it formats the same URL and sends the
		// same POST.
		FamilyCheckParam param = new FamilyCheckParam(family_id, member_id, session_key, check_code);
		return new FamilyCheckRequest(getId(), param);
	}
}
