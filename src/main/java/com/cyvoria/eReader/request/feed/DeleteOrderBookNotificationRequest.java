/*
 * Sends a DELETE that cancels an order-book notification and, when the server answers with code
 * 200, clears the matching subscription through BookLogic. The constructor copies the tokens and
 * book values out of the param and sets the two token headers. getUrl later fills the URL template
 * from bookId, type and isbn. onRequestFinished decodes the body, then either sets
 * isRequestSuccess and calls onSuccess with fromWhere or routes the problem to onFail, and
 * executeHttp runs the request and returns that flag.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerDeleteOrderBookNotification;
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

public class DeleteOrderBookNotificationRequest extends FeedRequest {

	private String X_CSRF_TOKEN="";
	private String X_AUTH_TOKEN="";
	private String type;
	private String isbn;
	private String pkgId;
	private String bookId;
	private String userId;
	/**
	 * Holds the isbn and is the key passed to BookLogic.unsubscribeResult on success.
	 */
	private String uniqueId;
	private boolean isRequestSuccess;
	private String bookName;
	private String fromWhere="";
	
	public DeleteOrderBookNotificationRequest(long iId, OrderBookNotificationParam param) {
		super(iId, FeedApiURL.SendCancelOrderNotificationUrl(), FeedAccept.FEED_ACCEPT_V1);
		
		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		
		this.type = param.getType();
		this.isbn = param.getIsbn();
		this.bookId=param.getBook_id();
		this.pkgId=param.getPkg_id();
		this.userId=param.getUserId();
		this.uniqueId=isbn;
		this.fromWhere=param.getFromWhere();
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.DELETE);
		
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		// The template gets three values in order: bookId, type, and the isbn only when type is
		// "0", otherwise an empty string. For type "1" and bookId "b7" the arguments are "b7",
		// "1", "".
		fmt.format(mURL,bookId,type,type.equals("0")?isbn:"");

		
		fmt.close();
		return sb.toString();
	}

	public boolean executeHttp() throws Exception {
		super.execute();
		// The flag becomes true only on a 200 response in onRequestFinished, so every other
		// outcome returns false.
		return isRequestSuccess;
	}

	@Override
	protected void onRequestFinished(InputStream in) {
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			// Only an exact "gzip" Content-Encoding wraps the stream, and any other encoding is
			// read as is.
			if (null != encoding && "gzip".equals(encoding)) {
				in = new GZIPInputStream(in);
			}
			
			String value = IOUtils.toString(in, "UTF-8");
			try {
				// Building a JSONObject first makes malformed text fail here with a JSONException,
				// before Gson runs.
				JSONObject json = new JSONObject(value);
				Gson gson = new Gson();
				ServerDeleteOrderBookNotification response = gson.fromJson(json.toString(), ServerDeleteOrderBookNotification.class);
				if (null != response && response.getCode() == 200) {

					switch(type){
					case "0":break;
					case "1":break;
					case "2":break;
					}
					
					
					isRequestSuccess=true;
					// The subscription is cleared before onSuccess runs, so success handlers
					// already see it removed.
					BookLogic.getInstance().unsubscribeResult(userId,uniqueId);
					
					onSuccess(fromWhere);
					return;
				}
				// A null response or any code other than 200 reaches the outer catch and is
				// reported through onFail.
				throw new Exception("json failed");
			} catch (JSONException e) {
				e.printStackTrace();
				onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
		} finally {
			// Only the gzip wrapper made here is closed, and a plain stream is left to the caller.
			if (in instanceof GZIPInputStream) {
				IOUtils.closeQuietly(in);
			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "DeleteOrderBookNotificationRequest onRequestFail:" + (error.getErrorCode()) + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {

	
		// The copy carries over fromWhere, so onSuccess on a cloned request gets the caller's
		// value.
		OrderBookNotificationParam param=new OrderBookNotificationParam(X_CSRF_TOKEN,X_AUTH_TOKEN,type,isbn,bookId,pkgId,userId,"");
		param.setFromWhere(fromWhere);
		return new DeleteOrderBookNotificationRequest(getId(), param);
	}
}
