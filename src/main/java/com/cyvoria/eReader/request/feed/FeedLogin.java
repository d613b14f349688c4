/*
 * Performs a login request and announces the outcome as a RequestEventPostLoginDone posted on the
 * event bus. The result code is 0 for success, 1 for failure and -60 for a timeout. One
 * constructor posts email and password as entities. The other takes a login type and, for B2C,
 * issues a GET and saves the username found in the URL's query. The parsed server reply becomes
 * the success event, while parse errors and transport failures post a new event carrying only the
 * result code.
 */
package com.cyvoria.eReader.request.feed;

import android.text.TextUtils;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventPostLoginDone;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class FeedLogin extends FeedRequest {

	/**
	 * Used as the prefix of the debug log line written in onRequestFail.
	 */
	public final String RequestName = "FeedLogin";

	private String account;
	private String pwd;
	private LoginFragment.LoginType type;
	StringBuffer response;

	public FeedLogin(long requestId, String url, String account, String pwd) {
		super(requestId, url);
		this.account = account;
		this.pwd = pwd;
		addEntity("email", account);
		addEntity("password", pwd);

		setRequestMethod(HttpRequest.RequestType.POST);
	}
	
	/**
	 * For B2C the URL already carries its query, so the request is a GET and the "username" value
	 * is taken from it. Other types clear the stored username. This constructor never sets account
	 * or pwd, so clone() rebuilds it from the stored type.
	 */
	public FeedLogin(long requestId, String url, LoginFragment.LoginType type) {
		super(requestId, url);
		this.type = type;
		if (type == LoginFragment.LoginType.B2C) {
			setRequestMethod(HttpRequest.RequestType.GET);
			// For a URL ending in "a=1&username=amy&x=2" the pieces are split on "&". The first
			// piece containing "username" is split on "=" and "amy" is kept. A URL with no "&"
			// leaves the username empty.
			String[] split = TextUtils.split(url, "&");
			String username = "";
			if (split != null && split.length > 1) {
				for (String string : split) {
					if (string.contains("username")) {
						String[] split2 = TextUtils.split(string, "=");
						if (split2 != null && split2.length > 1) {
							username = split2[1];
							break;
						}
					}
				}
			}
			UserPreferencesManager.getInstance().setLBSLoginTPUUsername(username);
		} else {
			UserPreferencesManager.getInstance().setLBSLoginTPUUsername("");
		}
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
				RequestEventPostLoginDone response = gson.fromJson(json.toString(), RequestEventPostLoginDone.class);
				// The server's own JSON fields fill the event, and only the result code is set
				// here.
				response.setRequestResultCode(0);
				onSuccess(in);
				sendRequestEvent(response);

			} catch (JSONException e) {
				e.printStackTrace();

				// A failed parse still posts an event, with result code 1, before onFail, so bus
				// listeners always get an answer.
				RequestEventPostLoginDone response = new RequestEventPostLoginDone();
				response.setRequestResultCode(1);
				sendRequestEvent(response);
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode,e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			RequestEventPostLoginDone response = new RequestEventPostLoginDone();
			response.setRequestResultCode(1);
			sendRequestEvent(response);
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (in instanceof GZIPInputStream) {
				IOUtils.closeQuietly(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		RequestEventPostLoginDone response = new RequestEventPostLoginDone();
		// Timeouts are marked with code -60, and every other error type posts 1.
		if (error.getErrorType() == RequestError.ErrorType.TIMEOUT) {
			response.setRequestResultCode(-60);
		} else {
			response.setRequestResultCode(1);
		}
		sendRequestEvent(response);
		
		// Only in builds with openLog set does this log the server's error body and show a
		// login-failed toast with the response code. Errors while reading that body are ignored.
		if (BuildFlag.openLog && error != null) {
			try {
				InputStream errorStream = urlConnection.getErrorStream();
				if (errorStream != null) {
					String contentString = LogSystemManager.InputStreamTOString(errorStream);
					SystemManager.dbgLog("DeBug", RequestName + " onRequestFail contentString=" + contentString.trim());
				}
			} catch (Exception e) {
			}

			HBApplication.showToastMsg("登入失敗,Code(" + error.getResponseCode() + ")", false);
		}
	
		// The bus event and the debug output come before the base handler runs.
		super.onRequestFail(error);
	}

	protected void sendRequestEvent(Object event) {
		if (event != null) {
			BusProvider.getInstance().post(event);
		}
	}

	@Override
	public Request clone() {
		// A request made by the type constructor has a non-null type and no account or password,
		// so it is rebuilt the same way.
		if (type != null) {
			return new FeedLogin(getId(), mURL, type);
		}
		return new FeedLogin(getId(), mURL, account, pwd);
	}

}
