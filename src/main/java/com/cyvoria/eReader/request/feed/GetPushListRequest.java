/*
 * Fetches the user's push list with a GET request whose URL carries the device, the last push sync
 * time and the session id, and hands the parsed items to SyncDataLogic. The sync time is kept per
 * user in UserPreferencesManager. getUrl reads it, and onRequestFinished overwrites it with the
 * current time in seconds once the list has been handed on. A failure is reported through onFail
 * and leaves the stored time unchanged.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.SplashActivity;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPushItems;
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

public class GetPushListRequest extends FeedRequest {
	private String sessionId;
	private String userId;
	private String device;
	/**
	 * This class reads the flag only to pass it on in clone.
	 */
	private boolean isNewPush;
	public GetPushListRequest(long id, String sessionId, String userId, String device,boolean isNewPush) {
		super(id, FeedApiURL.GetPushsUrl(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
		this.device = device;
		this.userId = userId;
		this.sessionId = sessionId;
		this.isNewPush = isNewPush;
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		UserPreferencesManager upf = UserPreferencesManager.getInstance();
		String syncTimeStamp = upf.getPushSyncTime(userId);
		// When no time is stored, the current time in whole seconds is sent; for example 5,250 ms
		// becomes "5".
		if (syncTimeStamp.length() == 0) {
			syncTimeStamp = System.currentTimeMillis() / 1000 + "";
		}

		StringBuilder string = new StringBuilder();
		Formatter fmt = new Formatter(string);
		// The values fill mURL's format placeholders in this order: device, sync time, session id,
		// so the format string must expect that order.
		fmt.format(mURL, device, syncTimeStamp, sessionId);
		fmt.close();

		return string.toString();
	}

	@Override
	protected void onRequestFinished(InputStream isr) {
		InputStream inputStream = null;
		try {
			String type = urlConnection.getHeaderField("Content-Encoding");
			if (type != null && "gzip".equals(type)) {
				inputStream = new GZIPInputStream(isr);
			} else {
				inputStream = isr;
			}

			String response = IOUtils.toString(inputStream, "UTF-8");
			try {
				JSONObject jsonObject = new JSONObject(response);
				String result = jsonObject.toString();
				Gson gson = new Gson();
				ServerPushItems get = gson.fromJson(result, ServerPushItems.class);
				SyncDataLogic.getInstance().parsePushlist(get, userId, SplashActivity.class);
				
				// The new sync time is saved only after parsePushlist returns; if handling the
				// list throws, the old time stays and the next request uses it again.
				UserPreferencesManager.getInstance().setPushSyncTime(userId, System.currentTimeMillis() / 1000 + "");
				onSuccess(get);

			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				IOUtils.closeQuietly(inputStream);
			}
		}

	}

	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
	}

	@Override
	public Request clone() {
		return new GetPushListRequest(getId(), sessionId, userId, device,isNewPush);
	}
}
