/*
 * Fetches the popular feed with a GET request that sends the CSRF and auth tokens as headers, then
 * stores what it returns on the device. onRequestFinished reads the body, unzipping it when the
 * server marks it gzip, and parses it into ServerPopular. A valid result goes through
 * SyncDataLogic in a fixed order: books as a V5 book list, then the series count update, then
 * audiobooks, then the popular record itself. After that it sets the user's popular preference and
 * calls onSuccess. Any parse or processing error ends in onFail instead, and clone rebuilds the
 * request from the stored user, package and token fields.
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
import com.cyvoria.eReader.server.data.ServerPopular;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

@Deprecated
public class GetPopularRequest extends FeedRequest {
	
	/**
	 * These four fields let clone rebuild a TokenOnlyParam; userId and packageId also route the
	 * parsed data to the right user and package.
	 */
	private String userId = "";
	private String packageId = "";
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	
	public GetPopularRequest(long id, TokenOnlyParam tokenOnlyParam){
		super(id, FeedApiURL.GetPopular(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
		
		this.userId = tokenOnlyParam.userId;
		this.packageId = tokenOnlyParam.packageId;
		
		this.X_CSRF_TOKEN = tokenOnlyParam.getX_CSRF_TOKEN();
		addHeader("X-CSRF-TOKEN",this.X_CSRF_TOKEN);
		this.X_AUTH_TOKEN = tokenOnlyParam.getX_AUTH_TOKEN();
		addHeader("X-AUTH-TOKEN",this.X_AUTH_TOKEN);
	
		setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		return mURL;
	}
	@Override
	protected void onRequestFinished(InputStream isr) {
		InputStream inputStream = null;
		try {
			String type = urlConnection.getHeaderField("Content-Encoding");
			// Only the exact header value gzip is unwrapped; a missing or different encoding reads
			// the stream as it is.
			if (type != null && "gzip".equals(type)) {
				inputStream = new GZIPInputStream(isr);
			} else {
				inputStream = isr;
			}
			String response = IOUtils.toString(inputStream, "UTF-8");
			Log.d("###", "GetPopularRequest response:\n" + response);
			
			try {
				// Parsing with JSONObject first means malformed text raises JSONException before
				// Gson sees it; that exception is printed and reported through onFail.
				JSONObject jsonObject = new JSONObject(response);
				String result = jsonObject.toString();
				
				Gson gson = new Gson();
				ServerPopular get = gson.fromJson(result, ServerPopular.class);
				// A null result, missing data or a code other than 200 throws a plain Exception,
				// which skips the inner JSONException catch and reaches the outer one, so onFail
				// still runs and nothing is stored.
				if(null == get || null == get.data || get.code != 200) throw new Exception("json failed");

				ServerBookListV5 serverBookListV5 = new ServerBookListV5();
				serverBookListV5.setBook_lists(get.cloneBooks());
				// Books are stored before the series count is recomputed, so the count includes
				// the new books.
				SyncDataLogic.getInstance().parseBookListV5(userId, serverBookListV5, null, false);
				SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
				
				ServerAudioBookList serverAudioBookList = new ServerAudioBookList();
				ServerAudioBookList.Data data = new ServerAudioBookList.Data();
				data.setAudios(get.cloneAudios());
				serverAudioBookList.setData(data);
				SyncDataLogic.getInstance().parseAudioBookList(serverAudioBookList, packageId, "", false,true);
				
				SyncDataLogic.getInstance().parsePopular(get, userId, packageId);
				
				int count = 0;
				// The count adds audios and books and treats a missing list as zero; for example 2
				// audios and no book list give 2, which turns the popular preference on, and only
				// a total of 0 turns it off.
				if(null != get && null != get.data){
					count = (get.data.audios !=null?get.data.audios.size():0)+(get.data.books !=null?get.data.books.size():0);
				}
				UserPreferencesManager.getInstance().setPrefIsPopularOn(
						SystemManager.getInstance().getCurrentUser(), count>0);
				
				onSuccess(get);

			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
						mStatusCode, e.getMessage()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION,
					mStatusCode, e.getMessage()));
		} finally {
			// Only the GZIPInputStream created here is closed; this method does not close the raw
			// stream it was handed.
			if (inputStream instanceof GZIPInputStream) {
				IOUtils.closeQuietly(inputStream);
			}
		}

	}
	
	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		// Logs the error code and message after the base class has handled the failure.
		LogUtil.d("###", "GetPopularRequest onRequestFail:"+requestError.getErrorCode()+" msg:"+requestError.getErrorMsg());
	}

	@Override
	public Request clone() {
		// clone goes through the constructor, so the token headers are added again on the new
		// request.
		TokenOnlyParam tokenOnlyParam = new TokenOnlyParam(userId, packageId, X_CSRF_TOKEN, X_AUTH_TOKEN);
		return new GetPopularRequest(getId(), tokenOnlyParam);
	}
}
