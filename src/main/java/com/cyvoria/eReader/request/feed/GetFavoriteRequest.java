/*
 * Fetches the user's subscription list with a GET that carries CSRF and auth token headers, and
 * hands the list to SyncDataLogic.parseSubscription. It then collects the IDs of entries of type
 * "0", fetches those books through GetSingleBookRequestV5 with the stored session key, and passes
 * the ID list to onSuccess. isRequestSuccess is set right after the subscription parse, so
 * executeHttp returns true once the list was stored, whatever the later book fetch does.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerFavorite;
import com.cyvoria.eReader.server.data.ServerUserSeriesBook;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetFavoriteRequest extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String mUserId;
    /**
     * Set once the subscription list is parsed, and read by executeHttp.
     */
    private boolean isRequestSuccess;

    public GetFavoriteRequest(long Id, GetFavoriteParam param) {
        super(Id, FeedApiURL.MobileHomeFavorite(), FeedAccept.FEED_ACCEPT_V1);
        mUserId = param.getUserId();
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    /**
     * Runs the request and returns isRequestSuccess, which onRequestFinished sets if the reply was
     * handled during this call.
     */
    public boolean executeHttp() throws Exception{
        super.execute();
        return isRequestSuccess;
    }


    @Override
	protected void onRequestFinished(InputStream inputStream) {
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			// For gzip input stream handling
            if ("gzip".equals(encoding)) {
                inputStream = new GZIPInputStream(inputStream);
            }
            // The whole body is read into a string first. JSONObject rejects malformed text with
            // JSONException, and Gson then maps the re-serialized text.
            String jsonStr = IOUtils.toString(inputStream, "UTF-8");

            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                ServerFavorite favorite = new Gson().fromJson(jsonObject.toString(), ServerFavorite.class);
                // A null result or a code other than 200 is thrown to the outer catch and reported
                // through onFail.
                if (favorite == null || favorite.getCode() != 200)
                    throw new Exception("json failed");

                /**
                 *  解析訂閱資料
                 */
                List<ServerUserSeriesBook> bookList = favorite.getData();
                SyncDataLogic.getInstance().parseSubscription(bookList, mUserId);
                isRequestSuccess = true;

                /**
                 * 更新 BookList (單筆)
                 */
                List<String> bookIdList = new ArrayList<>();
                String bookIds = "";
                // Only type "0" entries are collected: IDs 11 (type "0"), 12 (type "1") and 13
                // (type "0") give the list [11, 13] and, after the trailing comma is trimmed,
                // bookIds "11,13".
                for (ServerUserSeriesBook item : bookList) {
                    if(item.getType().equals("0")){
                        bookIdList.add(item.book_id);
                        bookIds += item.book_id + ",";
                    }
                }
                if(bookIds.endsWith(",")){
                    bookIds = bookIds.substring(0, bookIds.length()-1);
                }
                // The follow-up fetch reuses this request's ID and the stored session key; with no
                // type "0" entries, bookIds is empty.
                String sessionKey = UserPreferencesManager.getInstance().getSessionId();
                GetSingleBookRequestV5 bookReq = new GetSingleBookRequestV5(getId(), mUserId, sessionKey, "new_home_favorite", bookIds, false);
                // Its return value is ignored, but an exception from it skips onSuccess and goes
                // to onFail.
                bookReq.executeHttp();

                onSuccess(bookIdList);

            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError requestError) throws Exception {
        super.onRequestFail(requestError);
        LogUtil.d("###", "GetFavoriteRequest onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
    }

    @Override
	public Request clone() {
        // The copy is rebuilt from the stored user ID and tokens and keeps the request ID.
        GetFavoriteParam param = new GetFavoriteParam(mUserId, X_CSRF_TOKEN, X_AUTH_TOKEN);
        return new GetFavoriteRequest(this.getId(), param);
    }

	
}
