/*
 * Fetches the new-release list for one package, stores its books and audio books locally, and sets
 * the user's new-arrival preference. getUrl fills packageId into the URL pattern.
 * onRequestFinished decodes optional gzip and parses the JSON into ServerNewRelease. It then
 * stores the books, series counts, audio books and the release record through SyncDataLogic in
 * that order before calling onSuccess. Any parse or storage failure ends in onFail.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerNewRelease;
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

@Deprecated
public class GetNewReleaseRequest extends FeedRequest {
	private String userId = "";
	private String packageId = "";
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";

	public GetNewReleaseRequest(long l, TokenOnlyParam param) {
		super(l, FeedApiURL.GetNewRelease(), FeedAccept.FEED_ACCEPT_V1);

		// userId and packageId are read as public fields of TokenOnlyParam; both tokens are sent
		// as headers.
		this.userId = param.userId;
		this.packageId = param.packageId;
		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		this.addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		this.addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		this.setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder urlString = new StringBuilder();
		Formatter urlStr = new Formatter(urlString);
		urlStr.format(mURL, this.packageId);
		urlStr.close();
		return urlString.toString();
	}

	@Override
	protected void onRequestFinished(InputStream response) {
		InputStream in = null;
		String line = null;

		try {
			// Only an exact "gzip" Content-Encoding value triggers decompression.
			boolean isGzip = "gzip".equals(urlConnection.getHeaderField("Content-Encoding"));
			in = isGzip ? new GZIPInputStream(response) : response;
			line = IOUtils.toString(in, "UTF-8");
			Log.d("###", "GetNewReleaseRequest response:\n" + line);
			JSONObject srvResult = null;
			ServerNewRelease result = null;

			try {
				// Parsing with JSONObject first makes malformed text raise JSONException; the
				// object is then re-serialised for Gson.
				srvResult = new JSONObject(line);
				result = new Gson().fromJson(srvResult.toString(), ServerNewRelease.class);
				// Missing data or a code other than 200 throws a plain Exception, which the outer
				// catch turns into onFail.
				if (result == null || result.data == null || result.code != 200) {
					throw new Exception("json failed");
				}

				// 比照 ServerBookListV5 作法
				ServerBookListV5 booklist = new ServerBookListV5();
				// The cloned books go into an otherwise empty ServerBookListV5 so the full-list
				// parser can store them.
				booklist.setBook_lists(result.cloneBooks());
				SyncDataLogic.getInstance().parseBookListV5(this.userId, booklist, null, false);
				// Series counts are recomputed only after the books are stored.
				SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
				
				ServerAudioBookList audioBooklist = new ServerAudioBookList();
				ServerAudioBookList.Data data = new ServerAudioBookList.Data();
				data.setAudios(result.cloneAudios());
				audioBooklist.setData(data);
				// Audio books are wrapped the same way; the "", false, true arguments are passed
				// as they stand.
				SyncDataLogic.getInstance().parseAudioBookList(audioBooklist, this.packageId, "", false, true);
				SyncDataLogic.getInstance().parseNewRelease(result, this.userId, this.packageId);
				// count adds books and audios; e.g. 2 books and no audios gives 2 and turns the
				// flag on, while both empty turns it off.
				int count = 0;
				if (result != null && result.data != null && result.data.audios != null) {
					count += result.data.audios.size();
				}
				if (result != null && result.data != null && result.data.books != null) {
					count += result.data.books.size();
				}
				// 有新上架書時，設flag
				UserPreferencesManager.getInstance().setPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser(), (count > 0) ? true : false);
				onSuccess(result);
			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			// Only the gzip wrapper is closed here; the response stream is left to its owner.
			if (in != null && in != response) {
				IOUtils.closeQuietly(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		LogUtil.d("###", "GetNewReleaseRequest onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
	}

	@Override
	public Request clone() {
		TokenOnlyParam param = new TokenOnlyParam(this.userId, this.packageId, this.X_CSRF_TOKEN, this.X_AUTH_TOKEN);
		return new GetNewReleaseRequest(getId(), param);
	}
}
