/*
 * Downloads the package list for a user and stores it through SyncDataLogic. It then reads three
 * per-user flags from the book database (paid, trial and default package) and saves them in
 * UserPreferencesManager. The database is queried only after parseUserPackageInfo has run on this
 * response, so that order must be kept. executeHttp runs the request and returns isRequestSuccess,
 * which is set only after onSuccess has returned.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPackages;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetUserMRPackageListRequest extends FeedRequest {
	private String sessionKey;
	private String userId;

	/**
	 * Becomes true only after the preference flags are saved and onSuccess returns; if any step
	 * throws, it stays false.
	 */
	private boolean isRequestSuccess;

	public GetUserMRPackageListRequest(long id, String sessionKey, String userId) {
		super(id, FeedApiURL.GetUserMRPackageListUrl(),
				FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.sessionKey = sessionKey;
		setRequestMethod(RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		final StringBuilder sb = new StringBuilder();
		final Formatter formatter = new Formatter(sb);
		formatter.format(mURL, sessionKey);
		formatter.close();
		// The formatted URL replaces mURL, so later reads of mURL see the full URL with the
		// session key filled in.
		mURL = sb.toString();
		return mURL;
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream result) {
		InputStream input = result;
		try {
			String response = null;
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				input = new GZIPInputStream(result);
			}
			response = IOUtils.toString(input, "UTF-8");
			// A malformed body throws JSONException here; it lands in the catch below and is
			// reported through onFail.
			JSONObject json = new JSONObject(response);
			ServerPackages serverPackages = new Gson().fromJson(json.toString(),
					ServerPackages.class);

			serverPackages.setResultCode("0");
			String resultCode = serverPackages.getResultCode();

			if (resultCode.equals("0")) {

				// Package info is stored under the userId given to the constructor, not the
				// session's current user.
				SyncDataLogic.getInstance().parseUserPackageInfo(serverPackages,
						userId);

				boolean isPaidUser = BookDBManager.getInst().isPaidUser(userId);
				UserPreferencesManager.getInstance().setPaidUser(userId,
						isPaidUser);

				// check whether user is trial user or not
				boolean isTrial = BookDBManager.getInst().isTrialUser(userId);
				UserPreferencesManager.getInstance().setTrialUser(userId,
						isTrial);

				// check whether user has default pkg
				boolean hasDefaultPKG = BookDBManager.getInst().hasDefaultPKG(
						userId);
				UserPreferencesManager.getInstance().setHasDefaultPkg(userId,
						hasDefaultPKG);

				onSuccess(serverPackages);

				// Raised after onSuccess, so it stays false if onSuccess throws.
				isRequestSuccess = true;

			} else if ("-1".equals(resultCode)) {
				// current session key is invalid, need refresh session key
				notifySessionKeyFail();
			} else {
				throw new Exception("Error ResultCode =" + resultCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e
					.getMessage()));
		} finally {
			// Only the gzip wrapper created above is closed here.
			if (input instanceof GZIPInputStream) {
				IOUtils.closeQuietly(input);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
	}

	@Override
	public Request clone() {
		return new GetUserMRPackageListRequest(getId(), sessionKey,
				userId);
	}
}
