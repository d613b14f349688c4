/*
 * Fetches the audio book list for one or more categories changed since lastUpdate, sending tokens
 * as headers and the user's mission-auth cookies, and stores the result through
 * SyncDataLogic.parseAudioBookList. A static flag is set true when a request is built and false on
 * every success and failure path, so other code can see whether a list fetch is pending.
 * isRequestSuccess records the outcome so executeHttp can return it after execute. When isGetAll
 * is set, a successful fetch resets the stored history stamp and runs a second request for the
 * history category on the same thread before onSuccess fires.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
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

public class GetAudioBookListRequestV5 extends FeedRequest {

    private String X_CSRF_TOKEN = "" ;
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private String categoryIds ="";
    private String packageId = "";
    private String lastUpdate = "";
    private boolean isGetAll = false;


    /**
     * Static and shared by every instance, so a nested or cloned request changes the same value
     * that the outer one reads.
     */
    public static boolean isGetAudioBookListRequestRunning = false;
    /**
     * Starts false and is written only by onRequestFinished and onRequestFail.
     */
    private boolean isRequestSuccess;

    public GetAudioBookListRequestV5(long id, AudioBookListRequestParam audioBookListV5RequestParam) {
        super(id, FeedApiURL.GetAudioBookListV5(), FeedAccept.FEED_ACCEPT_V1);
        // Set at construction, not at execution, so building a request, including by clone, marks
        // the flag true even if it never runs.
        GetAudioBookListRequestV5.isGetAudioBookListRequestRunning = true;

        this.X_CSRF_TOKEN = audioBookListV5RequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = audioBookListV5RequestParam.getX_AUTH_TOKEN();
        this.userId = audioBookListV5RequestParam.getUserId();
        this.categoryIds = audioBookListV5RequestParam.getCategoryId();
        this.packageId = audioBookListV5RequestParam.getPackageId();
        this.lastUpdate = audioBookListV5RequestParam.getLastUpdate();
        this.isGetAll = audioBookListV5RequestParam.isGetAll();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        // Cookies come from SyncDataLogic for this userId and are sent in addition to the token
        // headers.
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Formatter format = new Formatter(sb);
        // The template takes categoryIds first and lastUpdate second; categoryIds may be a
        // comma-separated list.
        format.format(mURL, categoryIds,lastUpdate);
        format.close();
        return sb.toString();
    }

    /**
     * Returns whatever isRequestSuccess holds once execute returns; if execute throws, the caller
     * gets the exception and no result.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return this.isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        InputStream is = inputStream;
        try
        {
            String contentType = urlConnection.getHeaderField("Content-Encoding");
            boolean zipped = "gzip".equals(contentType);
            if(zipped)
                is = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            // Unlike most requests here, the body is decoded explicitly as UTF-8.
            ServerAudioBookList restructFile = gson.fromJson(new InputStreamReader(is, "UTF-8"), ServerAudioBookList.class);
            if(restructFile != null && restructFile.getCode() == 200){
                boolean isHistory;
                // True only when categoryIds is a single id equal to the history category,
                // ignoring case; a list that holds the history id plus another contains a comma
                // and gives false.
                isHistory = !categoryIds.contains(",") && categoryIds.equalsIgnoreCase(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
                SyncDataLogic.getInstance().parseAudioBookList(restructFile, packageId,lastUpdate,isHistory, false);

                // A full fetch also reloads the history category right away
                if(isGetAll){
                    // Clears the saved history stamp so it matches the empty lastUpdate given to
                    // the follow-up request below.
                    UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId, BookDBManager.CATEGORY_AUDIOBOOK_HISTORY,"");
                    // The follow-up is built with isGetAll false, so its own success does not
                    // start yet another history request.
                    AudioBookListRequestParam bookListRequestParam = new AudioBookListRequestParam(X_CSRF_TOKEN,X_AUTH_TOKEN,packageId,BookDBManager.CATEGORY_AUDIOBOOK_HISTORY,"",userId, false);
                    long requestId = Request.generateRequestId(GetAudioBookListRequestV5.class, true);
                    GetAudioBookListRequestV5 audioBookListRequestV5 = new GetAudioBookListRequestV5(requestId, bookListRequestParam);
                    // The new request gets its listener from CommunicationLogic before it runs.
                    CommunicationLogic.getInstance().RequestSetListener(audioBookListRequestV5);
                    try {
                        // Runs inside this request's handler; its result is ignored and exceptions
                        // are only printed, so the outer request still reports success.
                        audioBookListRequestV5.executeHttp();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The listener receives the requested category id string, not the parsed list.
                onSuccess(categoryIds);

                // Cleared after the follow-up has finished, so the flag ends false even though the
                // nested request set it true again.
                GetAudioBookListRequestV5.isGetAudioBookListRequestRunning = false;
                isRequestSuccess = true;
            }else if(restructFile != null && restructFile.getCode() == 401){
                // The event is posted before the throw, so a 401 leads to both the bus event and
                // onFail.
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
            // Reset here as well, so any exception above, a 401 included, ends the running state.
            GetAudioBookListRequestV5.isGetAudioBookListRequestRunning = false;
            isRequestSuccess = false;
        }
        finally
        {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetAudioPkgCategoryRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());
        // Failures the base class reports without reaching onRequestFinished also clear the flag
        // and the result.
        GetAudioBookListRequestV5.isGetAudioBookListRequestRunning = false;
        isRequestSuccess = false;
    }

    @Override
    public Request clone() {
        // isGetAll is carried over, so a cloned full fetch will start the history follow-up again;
        // building it also sets the running flag.
        AudioBookListRequestParam bookListRequestParam = new AudioBookListRequestParam(X_CSRF_TOKEN,X_AUTH_TOKEN,packageId,categoryIds,lastUpdate,userId, isGetAll);

        return new GetAudioBookListRequestV5(getId(), bookListRequestParam);
    }
}
