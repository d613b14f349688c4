/*
 * Fetches event article data in one of two modes, chosen by isRunningHTTPOnly. In normal mode the
 * parsed article is stored through parseOMIAEventArticle, and onSuccess then receives an extra
 * parameter holding eventId and pair. In HTTP-only mode storage is handed to a
 * SaveOMIAEventArticleRequest queued on CommunicationLogic with the same listener, and that
 * request reports the success. executeHttp and executeHttpOnly both call execute, then return the
 * success flag or the parsed article.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Pair;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.request.RequestCloneable;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetOMIAEventArticleRequest extends FeedRequest {

	private String userId = "";
	private String sessionKey = "";
	private boolean isRented = false;
	private boolean isRunningHTTPOnly = false;
	private int eventId = 0;
	private Pair<String, String> pair;
	
	private boolean isRequestSuccess; // for HTTP only
	private ServerOMIAEventArticle eventArticle; // for HTTP only

	public GetOMIAEventArticleRequest(long l, GetOMIAEventArticleRequestParam param) {
		super(l, FeedApiURL.GetOMIAEventArticle(), FeedAccept.FEED_ACCEPT_V1);

		this.userId = param.getUserId();
		this.sessionKey = param.getSessionKey();
		this.isRented = param.isRented();
		this.eventId = param.getExtraParam().getEventId();
		this.pair = param.getExtraParam().getPair();
		this.isRunningHTTPOnly = param.isRunningHTTPOnly();
		
		// The "order" header carries isRented as the text "true" or "false".
		this.addHeader("order", (this.isRented ? "true" : "false"));
		this.addHeader("omiapass", "YOUR_OMIA_PASS");
		this.setRequestMethod(HttpRequest.RequestType.GET);
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		// mURL is used unchanged, with no formatting arguments.
		return mURL;
	}
	
	public boolean executeHttp() throws Exception {
		super.execute();
		return isRequestSuccess;
	}
	
	/**
	 * eventArticle is assigned before the success check, so it can be non-null even after a
	 * failure; it stays null if reading or parsing threw first.
	 */
	public ServerOMIAEventArticle executeHttpOnly() throws Exception {
		super.execute();
		return eventArticle;
	}

	@Override
	protected void onRequestFinished(InputStream response) {
		InputStream in = null;
		String line = null;
		
		try {
			boolean isGzip = "gzip".equals(urlConnection.getHeaderField("Content-Encoding"));
			in = isGzip ? new GZIPInputStream(response) : response;
			line = IOUtils.toString(in, "UTF-8");

			JSONObject srvResult = new JSONObject(line);
			eventArticle = new Gson().fromJson(srvResult.toString(), ServerOMIAEventArticle.class);
			
			// A null code also throws here and reaches onFail.
			if (eventArticle != null && eventArticle.getCode().equalsIgnoreCase("200") && eventArticle.getResultCode() == 0) {
				this.isRequestSuccess = true;
				
				// 把資料 parse 完再 post 給 UI
				if (!isRunningHTTPOnly) {
					// Storing before onSuccess means listeners run after the data is saved.
					SyncDataLogic.getInstance().parseOMIAEventArticle(this.userId, eventArticle);
					onSuccess(new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(this.eventId, new Pair<String, String>(this.pair.first, this.pair.second)));
				} else {
					//使用儲存請求來處理資料儲存
					long requestId = generateRequestId(SaveOMIAEventArticleRequest.class, true);
					// The save request gets its own id and a clone of eventArticle.
					SaveOMIAEventArticleRequest request = new SaveOMIAEventArticleRequest(requestId, this.userId, this.eventId, new Pair<String, String>(this.pair.first, this.pair.second), eventArticle.clone());
					request.setRequestListener(mRequestListener);
					// Priority is looked up by CommunicationLogic for the new request before it is
					// queued.
					long priority = CommunicationLogic.getInstance().getPriority(request);
					CommunicationLogic.getInstance().addRequest(request, priority);
				}
			} else {
				throw new Exception("json failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			if (in instanceof GZIPInputStream) {
				IOUtils.closeQuietly(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		LogUtil.d("###", "GetOMIAEventArticleRequest onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
	}

	@Override
	public Request clone() {
		GetOMIAEventArticleRequestParam param = new GetOMIAEventArticleRequestParam(this.sessionKey, this.userId, this.isRented, new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(this.eventId, new Pair<String, String>(this.pair.first, this.pair.second)), this.isRunningHTTPOnly);
		return new GetOMIAEventArticleRequest(getId(), param);
	}
	
	
	/**
	 * Queued request that only performs the storage step; execute does no network work and reports
	 * the same extra parameter as normal mode.
	 */
	public static class SaveOMIAEventArticleRequest extends Request implements RequestCloneable{

		private String userId;
		private int eventId;
		private Pair<String, String> pair;
		private ServerOMIAEventArticle eventArticle;
		
		protected SaveOMIAEventArticleRequest(long l, String userId, int eventId, Pair<String, String> pair, ServerOMIAEventArticle eventArticle) {
			super(l);
			this.userId = userId;
			this.eventId = eventId;
			this.pair = pair;
			this.eventArticle = eventArticle;
		}

		@Override
		public Request clone() {
			// The clone shares the same pair but takes a clone of the article.
			return new SaveOMIAEventArticleRequest(getId(), this.userId, this.eventId, this.pair, this.eventArticle.clone());
		}

		@Override
		protected void execute() throws Exception {
			SyncDataLogic.getInstance().parseOMIAEventArticle(this.userId, eventArticle);
			this.onSuccess(new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(this.eventId, new Pair<String, String>(this.pair.first, this.pair.second)));
		}

		@Override
		protected void stopQueueItem() throws Exception {
		}

		@Override
		protected void stopRequest() throws Exception {
		}
	}
}
