/*
 * Posts a coupon ticket query with the session key, type and exps in the URL, and passes the
 * Gson-parsed CouponTicket to onSuccess without checking any result code. On an HTTP failure,
 * onRequestFail reads the error body if one is present and parses it as JSON. It copies resultCode
 * and resultMessage into the RequestError before calling onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.CouponTicket;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetCouponTicketRequest extends FeedRequest {

	private String userId;
	private String sessionKey;
	private int type;
	private String exps;
	
	public GetCouponTicketRequest(long Id, String sessionKey, String userId, int type, String exps) {
		super(Id, FeedApiURL.GetTicketsUrl(), FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.type = type;
		this.exps = exps;
		setRequestMethod(HttpRequest.RequestType.POST);
	}

	@Override
    protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder StringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(StringBuilder);
		// Slots are filled in order: session key, type as an int, then exps; userId is not part of
		// the URL.
		formatter.format(mURL, sessionKey, type, exps);
		formatter.close();
		return StringBuilder.toString();
	}
	
	@Override
    protected void onRequestFinished(InputStream inputStream) {
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			// For gzip input stream handling
			if ("gzip".equals(encoding)) {
				inputStream = new GZIPInputStream(inputStream);
			}
			// Any parse or read error goes to the catch and onFail with the HTTP status and the
			// exception message.
			CouponTicket ticket = new Gson().fromJson(new InputStreamReader(inputStream), CouponTicket.class);
			onSuccess(ticket);
		}catch (Exception e) {
			e.printStackTrace();
			RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
            onFail(error);
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}
	}
	
	@Override
    protected void onRequestFail(RequestError requestError) throws Exception {
		// errorObj stays null when there is no error body, and the status branches below then keep
		// or set defaults.
		JSONObject errorObj = null;
		if (mInputStream != null) {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			InputStream errorInputStream = "gzip".equals(encoding) ? new GZIPInputStream(mInputStream) : mInputStream;
			String errorString;
			try {
				errorString = LogSystemManager.InputStreamTOString(errorInputStream);
			} finally {
				if (errorInputStream instanceof GZIPInputStream) {
					errorInputStream.close();
				}
			}
			// A body that is not valid JSON throws JSONException out of this method before onFail
			// is reached.
			errorObj = new JSONObject(errorString);
		}
		// For 404 and 500, both code and message come from the body: resultCode "E1" and
		// resultMessage "expired" give "E1,expired". A 404 with no body gets "404,Server not
		// found", and a 500 with no body is left unchanged.
		if (mStatusCode == 404 || mStatusCode == 500) {
			if (errorObj != null) {
				String resultCode = errorObj.getString("resultCode");
				requestError.setErrorMsg(resultCode + "," + errorObj.getString("resultMessage"));
				requestError.setErrorCode(resultCode);
			} else {
				if (mStatusCode == 404) {
					requestError.setErrorMsg("404,Server not found");
					requestError.setErrorCode("404");
				}
			}

		} else {
			// Other statuses replace only the message and keep the existing error code.
			if (errorObj != null) {
				requestError.setErrorMsg(errorObj.getString("resultMessage"));
			}
		}
		onFail(requestError);
	}
	
	@Override
    public Request clone(){
		// The copy keeps the request ID and all four query values.
		return new GetCouponTicketRequest(getId(), sessionKey, userId, type, exps);
	}
	
	

}
