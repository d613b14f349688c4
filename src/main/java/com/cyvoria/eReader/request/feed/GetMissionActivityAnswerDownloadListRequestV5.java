/*
 * Requests the mission activity answer download list from the current-version URL, with its
 * placeholder filled by "Android". On completion it wraps the stream in gzip when marked and
 * constructs a new ServerMissionActivityAnswerDownloadList. That instance goes first to
 * SyncDataLogic's parse method and then to onSuccess, and any exception goes to onFail with the
 * HTTP status.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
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

public class GetMissionActivityAnswerDownloadListRequestV5 extends FeedRequest {

	/**
	 * Only the id and the URL are used; no headers, cookies or request method are set here.
	 */
	public GetMissionActivityAnswerDownloadListRequestV5(long id, MissionActivityAnswerDownloadListRequestParam param) {
        super(id, FeedApiURL.GetCurrentVersionUrl(), FeedAccept.FEED_ACCEPT_V1);
	}
	
	@Override
    protected String getUrl() throws UnsupportedEncodingException {
		// mURL is used as a java.util.Formatter pattern, with "Android" as its first argument. A
		// pattern such as "base/%s/version" becomes "base/Android/version", and the result is
		// stored back into mURL.
		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		formatter.format(mURL, "Android");
		formatter.close();
		mURL = sb.toString();
        return mURL;
    }
	
	@Override
	protected void onRequestFinished(InputStream is) {
		try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
			Gson gson = new Gson();
			InputStreamReader inputStreamReader = new InputStreamReader(is);
			ServerMissionActivityAnswerDownloadList serverData = new ServerMissionActivityAnswerDownloadList();
            // The same instance is parsed first and then handed to onSuccess, so the consumer
            // receives whatever the parse step filled in.
            SyncDataLogic.getInstance().parseMissionActivityAnswerDownloadList(serverData);
			onSuccess(serverData);
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			return;
		} finally {
			// Only the gzip wrapper is closed, never the raw stream passed in.
			if (is instanceof GZIPInputStream) {
				FileUtil.safeClose(is);
			}
		}
	}
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "GetMissionActivityAnswerDownloadListRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}
	
	@Override
	public Request clone() {
        // A blank param is enough because the constructor reads nothing from it.
        MissionActivityAnswerDownloadListRequestParam param = new MissionActivityAnswerDownloadListRequestParam();
        return new GetMissionActivityAnswerDownloadListRequestV5(this.getId(), param);
	}

}
