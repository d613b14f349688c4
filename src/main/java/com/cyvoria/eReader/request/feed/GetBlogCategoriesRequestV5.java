/*
 * Fetches one user's blog category list with a GET request, decodes the JSON body into
 * ServerBlogCategories with Gson (gunzipping it first when the server marks it gzip), and passes
 * an accepted response to SyncDataLogic before reporting success. executeHttp calls the inherited
 * execute and then returns the flag that onRequestFinished sets, so its result reflects the
 * callback that execute drove. Any parse or validation failure becomes an EXCEPTION-type
 * RequestError carrying the HTTP status.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetBlogCategoriesRequestV5 extends FeedRequest {

    /**
     * Kept only to hand to SyncDataLogic and to rebuild the request in clone; this class does not
     * format it into the URL.
     */
    private String                          userId = "";
    
    public GetBlogCategoriesRequestV5(long id, BlogCategoriesRequestParam param) {
        super(id, FeedApiURL.GetBlogCategoriesV5(), FeedAccept.FEED_ACCEPT_V1);        
        userId = param.getUserId();
        setRequestMethod(HttpRequest.RequestType.GET);
    }
    
    private boolean isRequestSuccess;
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")))
                inputStream = new GZIPInputStream(inputStream);
            Gson gson = new Gson();                        
            ServerBlogCategories response = gson.fromJson(new InputStreamReader(inputStream), ServerBlogCategories.class);                        
            // A response is accepted only when the body parsed, its code is 200 and its data list
            // has at least one entry; every other case is thrown into the catch below, which calls
            // onFail.
            if (response == null || response.getCode() != 200 || response.getData() == null || response.getData().size() <= 0 ) {                                
                throw new Exception("Error <--------------------------------------> = " + null);
            }            
            // The flag is set before storing, so if parseBlogCategories or onSuccess throws,
            // onFail is called and executeHttp still returns true.
            isRequestSuccess = true;
            SyncDataLogic.getInstance().parseBlogCategories(userId, response);
            onSuccess(response);            
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Only the gzip wrapper is closed here; the raw stream passed in is left open by this
            // method.
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
    }
    
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBlogCategoriesRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }
    
    @Override
    public Request clone() {
        BlogCategoriesRequestParam param = new BlogCategoriesRequestParam(userId);
        return new GetBlogCategoriesRequestV5(getId(), param);
    }
}
