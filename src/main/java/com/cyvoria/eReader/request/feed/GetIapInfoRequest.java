/*
 * Fetches in-app purchase info with a GET and passes only the data part of the parsed response to
 * onSuccess when the result code is the string "0". The body is gunzipped when marked, streamed
 * straight into Gson, and a null result, any other code or any exception is reported through
 * onFail with the HTTP status.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerIapInfo;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetIapInfoRequest extends FeedRequest {
	
	public GetIapInfoRequest(long id) {
		super(id, FeedApiURL.GetIapInfo(), FeedAccept.FEED_ACCEPT_V1);
		setRequestMethod(HttpRequest.RequestType.GET);
	}
	
	@Override
    protected String getUrl() throws UnsupportedEncodingException {
        Log.d("GetIapInfoRequest", "mURL = " + mURL);
        return mURL;
    }
	
    
	@Override
	protected void onRequestFinished(InputStream is) {
		Log.d("GetIapInfoRequest", "onRequestFinished");
		try {
            // Unlike a case-insensitive check, this matches only the exact lowercase "gzip".
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
			ServerIapInfo serverData = new Gson().fromJson(new InputStreamReader(is),
					ServerIapInfo.class);
			if (serverData != null
					&& serverData.getResultCode().equals("0")) {
				onSuccess(serverData.getData());
			} else {
				throw new Exception("Error serverData = null");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			return;
		} finally {
			// Only the gzip wrapper created here is closed; the raw stream passed in is left to
			// the caller.
			if (is instanceof GZIPInputStream) {
				FileUtil.safeClose(is);
			}
		}
	}
	
	@Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        Log.d("GetIapInfoRequest", "onRequestFail:" + error.getResponseCode() + " msg:" + error.getErrorMsg());
    }
	
	@Override
	public Request clone() {
		// Only the id is needed to rebuild this request.
		return new GetIapInfoRequest(this.getId()); 
	}
}
