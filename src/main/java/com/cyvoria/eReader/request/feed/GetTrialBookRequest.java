/*
 * Fetches the book information for a trial book by device id and book id, then passes the parsed
 * ServerBookInfos to SyncDataLogic.parseTrialBook and reports success. No result code or null
 * check is made, so the parsed object is passed on as is, while a parse or storage exception goes
 * to onFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetTrialBookRequest extends FeedRequest {
	private String device;
	private String bookId;
	private String userId;

	public GetTrialBookRequest(long customId, String userId, String bookId, String deviceId) {
		super(customId, FeedApiURL.GetBookInfoUrl(), FeedAccept.FEED_ACCEPT_V1);
		this.device = deviceId;
		this.bookId = bookId;
		this.userId = userId;
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder finalUrl = new StringBuilder();
		Formatter formatter = new Formatter(finalUrl);
		// mURL takes the device id first and the book id second; no session key is sent.
		formatter.format(mURL, device, bookId);
		formatter.close();
		return finalUrl.toString();
	}

	@Override
	protected void onRequestFinished(InputStream stream) {
		InputStream onRequestFinishedStream = null;
		try {
            onRequestFinishedStream = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;
			Gson gson = new Gson();
			ServerBookInfos result = gson.fromJson(new InputStreamReader(onRequestFinishedStream), ServerBookInfos.class);

			SyncDataLogic.getInstance().parseTrialBook(result, userId);
			onSuccess(result);

		} catch (Exception e) {
			e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (onRequestFinishedStream instanceof GZIPInputStream) {
				FileUtil.safeClose(onRequestFinishedStream);
			}
		}
	}

	@Override
	public Request clone() {
		// Arguments go back in constructor order, userId before bookId and the device id.
		return new GetTrialBookRequest(getId(), userId, bookId, device);
	}
}
