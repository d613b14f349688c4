/*
 * Fetches the data of one blog category with a GET request whose URL comes from formatting the
 * category id into the endpoint pattern, then parses the JSON body, gunzipped when the server
 * marks it gzip, into ServerBlogCategoryData. In the normal mode the response is stored through
 * SyncDataLogic and reported at once. When isRunningHTTPOnly is set, storing is deferred to a
 * SaveBlogCategoryDataRequest queued on CommunicationLogic that reports through this request's
 * listener. executeHttp returns whether validation passed, while executeHttpOnly returns the
 * parsed object itself, both after the inherited execute has run the callbacks.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.request.RequestCloneable;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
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
import zk.android.networking.request.HttpRequest;

public class GetBlogCategoryDataRequestV5 extends FeedRequest {

    private String                          userId = "";
    private String                          categoryId = "";
    /**
     * Taken from the request parameter and copied by clone; it decides whether onRequestFinished
     * stores and reports the data itself or hands it to the save queue.
     */
    private boolean                         isRunningHTTPOnly = false;
    
    public GetBlogCategoryDataRequestV5(long id, BlogCategoryDataRequestParam param) {
        super(id, FeedApiURL.GetBlogCategoryDataV5(), FeedAccept.FEED_ACCEPT_V1);
        userId = param.getUserId();
        categoryId = param.getCategoryId();
        isRunningHTTPOnly = param.isRunningHTTPOnly();
        setRequestMethod(HttpRequest.RequestType.GET);
    }
    
    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter fmt = new Formatter(url);
        // mURL serves as a Formatter pattern with categoryId as its only argument, so the pattern
        // needs exactly one placeholder that accepts a string, such as %s.
        fmt.format(mURL, categoryId);
        fmt.close();
        return url.toString();
    }
    
    private boolean isRequestSuccess;
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }
    
    /**
     * Holds whatever Gson produced even when validation then fails, so executeHttpOnly can return
     * an object with a non-200 code; it stays null if decoding threw before the assignment.
     */
    private ServerBlogCategoryData serverBlogCategoryData;
    public ServerBlogCategoryData executeHttpOnly() throws Exception {
        super.execute();
        return serverBlogCategoryData;
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")))
                inputStream = new GZIPInputStream(inputStream);
            Gson gson = new Gson();                                    
            serverBlogCategoryData = gson.fromJson(new InputStreamReader(inputStream), ServerBlogCategoryData.class);
            // Same acceptance rule as the category list: a parsed body with code 200 and a
            // non-empty data list, otherwise the exception sends control to onFail.
            if (serverBlogCategoryData == null || serverBlogCategoryData.getCode() != 200 || serverBlogCategoryData.getData() == null || serverBlogCategoryData.getData().isEmpty() ) {
                throw new Exception("Error <--------------------------------------> = " + null);
            }                                    
            isRequestSuccess = true;
            // In HTTP-only mode onSuccess is not called here; the queued save request calls it
            // after parseBlogCategoryData, so listeners hear of success only once the data has
            // been stored.
            if (!isRunningHTTPOnly) {                
                SyncDataLogic.getInstance().parseBlogCategoryData(userId, categoryId, serverBlogCategoryData);
                onSuccess(serverBlogCategoryData);
            } else {
                // The save request gets its own id from generateRequestId and its priority from
                // CommunicationLogic, and it reuses mRequestListener, so this request's listener
                // receives the save's onSuccess.
                long id = generateRequestId(SaveBlogCategoryDataRequest.class, true);
                SaveBlogCategoryDataRequest saveRequest = new SaveBlogCategoryDataRequest(id, userId, categoryId, serverBlogCategoryData.clone());
                saveRequest.setRequestListener(mRequestListener);            
                long priority = CommunicationLogic.getInstance().getPriority(saveRequest);
                CommunicationLogic.getInstance().addRequest(saveRequest, priority);   
            }                                      
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
        }
        
    }
    
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetBlogCategoryDataRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }
    
    @Override
    public Request clone() {        
        BlogCategoryDataRequestParam param = new BlogCategoryDataRequestParam(userId, categoryId, isRunningHTTPOnly);
        return new GetBlogCategoryDataRequestV5(getId(), param);
    }
    
    /**
     * A queued item that does no network work: execute only stores the data it was given and
     * reports it, and with no connection held, stopRequest and stopQueueItem have nothing to do.
     */
    public static class SaveBlogCategoryDataRequest extends Request implements RequestCloneable {
        private String                          userId;
        private String                          categoryId;
        private ServerBlogCategoryData          serverBlogCategoryData;

        protected SaveBlogCategoryDataRequest(long id, String userId, String categoryId, ServerBlogCategoryData serverBlogCategoryData) {
            super(id);
            this.userId = userId;
            this.categoryId = categoryId;
            this.serverBlogCategoryData = serverBlogCategoryData;
        }

        @Override
        public Request clone() {
            return new SaveBlogCategoryDataRequest(this.getId(), userId, categoryId, serverBlogCategoryData.clone());
        }

        @Override
        protected void stopRequest() throws Exception {
         // do nothing

        }

        @Override
        protected void stopQueueItem() throws Exception {
         // do nothing

        }

        @Override
        protected void execute() throws Exception {
            SyncDataLogic.getInstance().parseBlogCategoryData(userId, categoryId, serverBlogCategoryData);
            onSuccess(serverBlogCategoryData);            
        }
    }
    
}
