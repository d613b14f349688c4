/*
 * Fetches the details of one audio product, named by productId in the URL, with tokens as headers
 * and the user's mission-auth cookies. A 200 reply is stored through SyncDataLogic.parseAudioInfo
 * under the given package and category, and the first audio entry goes to onSuccess. A 401 posts
 * the auth-abnormal event and fails; any other result also fails through onFail. clone rebuilds an
 * equal request from the stored fields.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetAudioInfoRequestV5  extends FeedRequest {

    private String X_CSRF_TOKEN = "" ;
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    /**
     * categoryId and packageId are not sent to the server; they only tell parseAudioInfo where to
     * file the result.
     */
    private String categoryId = "";
    private String packageId = "";
    private String productId = "";

    public GetAudioInfoRequestV5(long id, AudioInfoRequestParam audioInfoRequestParam) {
        super(id, FeedApiURL.GetAudioInfoV5(), FeedAccept.FEED_ACCEPT_V1);



        this.X_CSRF_TOKEN = audioInfoRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = audioInfoRequestParam.getX_AUTH_TOKEN();
        this.userId = audioInfoRequestParam.getUserId();
        this.categoryId = audioInfoRequestParam.getCategoryId();
        this.packageId = audioInfoRequestParam.getPackageId();
        this.productId = audioInfoRequestParam.getProductId();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        // Cookies are looked up for userId, which is otherwise not sent.
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Formatter format = new Formatter(sb);
        // Only productId fills the template.
        format.format(mURL, productId);
        format.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        // Declared outside the try so the finally can close it; it stays null if a failure comes
        // first, such as a body that is not valid gzip.
        InputStreamReader is_reader = null;
        try
        {
            String contentType = urlConnection.getHeaderField("Content-Encoding");
            boolean zipped = "gzip".equals(contentType);
            InputStream is = inputStream;
            if(zipped)
                is = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            // No charset is given, so the platform default is used for decoding.
            is_reader = new InputStreamReader(is);
            ServerAudioInfo restructFile = gson.fromJson(is_reader, ServerAudioInfo.class);
            if(restructFile != null && restructFile.getCode() == 200){
                SyncDataLogic.getInstance().parseAudioInfo(restructFile, packageId, categoryId);
                // Assumes data holds at least one audio; a null data or an empty list throws after
                // parseAudioInfo has already stored the reply, and the request then ends in
                // onFail.
                onSuccess(restructFile.getData().getAudios().get(0));
            }else if(restructFile != null && restructFile.getCode() == 401){
                // The event is posted before the throw, so a 401 also reaches onFail through the
                // catch.
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal" );
            }else{
                throw new Exception("Error <--------------------------------------> = null");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        }
        finally
        {
            if (is_reader != null) {
                // Closing the reader also closes the gzip wrapper and the raw stream under it; a
                // close error is dropped so it cannot replace the result already reported.
                try { is_reader.close(); } catch (IOException ignored) { }
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetAudioInfoRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {

        // Arguments go in the param constructor's order, packageId before categoryId, which
        // differs from the order of the fields above.
        AudioInfoRequestParam audioPkgCategoryRequestParam  = new AudioInfoRequestParam(
                X_CSRF_TOKEN,
                X_AUTH_TOKEN,
                packageId,
                categoryId,
                productId,
                userId);

        return new GetAudioInfoRequestV5(getId(), audioPkgCategoryRequestParam);

    }
}
