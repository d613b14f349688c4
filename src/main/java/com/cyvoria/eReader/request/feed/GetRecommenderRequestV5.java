/*
 * Requests recommended posts for one post id. It sends the CSRF and auth tokens as headers and the
 * user's mission auth cookies. getUrl fills mURL with the post id and appends the six tuning
 * values as query parameters. When parsing yields an object, it goes to onSuccess, even with code
 * 401; in that case an auth-abnormal event is also posted on the bus. clone rebuilds the
 * parameters from the fields, including all five tuning values.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetRecommenderRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerRecommendData;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetRecommenderRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN;
	private String X_AUTH_TOKEN;
	private String userId;

	private int recommender_post_id;

	/**
	 * default 1， 文章內容的權重
	 */
	private int terms_boost;

	/**
	 * default 1， 文章標題的權重
	 */
	private int title_boost;

	/**
	 * default 2， 受歡迎程度的權重
	 */
	private int rank_feature_boost;

	/**
	 * default 7， 新鮮度的衰減天數
	 */
	private int day_boost;

	/**
	 * default 3， 一次需要取得之文章的筆數
	 */
	private int limit;



	public GetRecommenderRequestV5(long id, GetRecommenderRequestParam param) {
		super(id, FeedApiURL.GetRecommenderV5(), FeedRequest.FeedAccept.FEED_ACCEPT_V1);
		this.X_CSRF_TOKEN = "";
		this.X_AUTH_TOKEN = "";
		this.userId = "";
		this.recommender_post_id = 0;
		this.terms_boost = 1;
		this.title_boost = 1;
		this.rank_feature_boost = 2;
		this.day_boost = 7;
		this.limit = 3;

		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		this.userId = param.getUserId();
		this.recommender_post_id = param.getRecommender_post_id();
		this.terms_boost = param.getTerms_boost();
		this.title_boost = param.getTitle_boost();
		this.rank_feature_boost = param.getRank_feature_boost();
		this.day_boost = param.getDay_boost();
		this.limit = param.getLimit();

		addHeader("X-CSRF-TOKEN", this.X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN", this.X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
		// The cookies are read from SyncDataLogic when the request is built, so a clone reads them
		// again for the same user.
		setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {

		StringBuilder string = new StringBuilder();
		Formatter fmt = new Formatter(string);
		// The post id fills mURL's placeholder and is also repeated below as the first query
		// parameter.
		fmt.format(mURL, recommender_post_id);
		fmt.close();

		// For example, post id 42 with the default values gives
		// ?recommender_post_id=42&terms_boost=1&title_boost=1&rank_feature_boost=2&day_boost=7&limit=3;
		// every value is an int, so nothing needs URL encoding.
		String url = string.toString() + "?";
		url += "recommender_post_id=" + recommender_post_id;
		url += "&terms_boost=" + terms_boost;
		url += "&title_boost=" + title_boost;
		url += "&rank_feature_boost=" + rank_feature_boost;
		url += "&day_boost=" + day_boost;
		url += "&limit=" + limit;
		return url;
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

			Gson gson = new Gson();
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			ServerRecommendData otoData = gson.fromJson(inputStreamReader, ServerRecommendData.class);
			// A null parse result is turned into an exception so that onFail runs instead of
			// onSuccess.
			if (null == otoData) {
				String errorMsg = "Error <--------------------------------------> = " + null;
				throw new Exception(errorMsg);
			}

			// A 401 code is not treated as a failure: the event is posted and onSuccess still
			// receives the data, so listeners must check the code themselves.
			if (otoData.getCode() == 401) {// token 失敗
				BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
			}

			onSuccess(otoData);
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (inputStream instanceof GZIPInputStream) {
				FileUtil.safeClose(inputStream);
			}
		}

	}

	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		// Logs the error code and message after the base class has handled the failure.
		LogUtil.d("###", "GetRecommenderRequestV5 onRequestFail:"+requestError.getErrorCode()+" msg:"+requestError.getErrorMsg());
	}
	
	@Override
	public Request clone() {
		// The four-argument constructor covers the tokens, user and post id; the chained setters
		// restore the remaining tuning values so the copy sends the same query.
		GetRecommenderRequestParam param = new GetRecommenderRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, userId, recommender_post_id);
		param.setDay_boost(day_boost).setLimit(limit).setRank_feature_boost(rank_feature_boost).setTerms_boost(terms_boost).setTitle_boost(title_boost);
		return new GetRecommenderRequestV5(getId(), param);
	}

}
