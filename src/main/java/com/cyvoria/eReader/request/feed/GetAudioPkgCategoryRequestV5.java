/*
 * Fetches the user's audio package and category data, with tokens as headers and the user's
 * mission-auth cookies, and stores it through SyncDataLogic.parseAudioPkgCategory. On a 200 reply,
 * onSuccess gets a Pair of one package id and the getAllAlbums flag taken from the param, so the
 * listener can choose what to load next. The package id is the first key in the reply's package
 * map, or the BookShelfLogic default package when the map is absent or empty. There is no getUrl
 * override, so the URL is the one the base class builds from FeedApiURL.GetAudioPkgCategoryV5.
 */
package com.cyvoria.eReader.request.feed;

import androidx.core.util.Pair;

import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetAudioPkgCategoryRequestV5 extends FeedRequest {

    private String X_CSRF_TOKEN = "" ;
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    /**
     * Not sent to the server; it is only passed back in the success Pair and carried over by
     * clone.
     */
    private boolean getAllAlbums = false;

    public GetAudioPkgCategoryRequestV5(long id, AudioPkgCategoryRequestParam audioPkgCategoryRequestParam) {
        super(id, FeedApiURL.GetAudioPkgCategoryV5(), FeedAccept.FEED_ACCEPT_V1);

        this.X_CSRF_TOKEN = audioPkgCategoryRequestParam.getX_CSRF_TOKEN();
        this.X_AUTH_TOKEN = audioPkgCategoryRequestParam.getX_AUTH_TOKEN();
        this.userId = audioPkgCategoryRequestParam.getUserId();
        this.getAllAlbums = audioPkgCategoryRequestParam.isGetAllAlbums();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN",X_AUTH_TOKEN);
        setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
    }

    @Override
    protected void execute() throws Exception {
        // Only delegates, so the behavior is exactly the base class's.
        super.execute();
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        try
        {
            String contentType = urlConnection.getHeaderField("Content-Encoding");
            boolean zipped = "gzip".equals(contentType);
            InputStream is = inputStream;
            if(zipped)
                is = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            ServerAudioPkgCategory restructFile;
            // try-with-resources closes the reader, and with it the gzip wrapper and the raw
            // stream, right after parsing, even when fromJson throws.
            try (InputStreamReader is_reader = new InputStreamReader(is)) {
                restructFile = gson.fromJson(is_reader, ServerAudioPkgCategory.class);
            }
            if(restructFile != null && restructFile.getCode() == 200){
                SyncDataLogic.getInstance().parseAudioPkgCategory(restructFile);
                // Runs after parseAudioPkgCategory, so the data is stored before the package id is
                // chosen and reported.
                String packageId = getPackageId(restructFile);
                // First is the chosen package id, second is the caller's getAllAlbums flag passed
                // through unchanged.
                onSuccess(new Pair<String, Boolean>(packageId, getAllAlbums));
            }else if(restructFile != null && restructFile.getCode() == 401){
                // The event is posted before the throw, so a 401 also ends in onFail.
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
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetAudioPkgCategoryRequestV5 onRequestFail:" +
                error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {

        // The param takes both tokens, then userId, then getAllAlbums.
        AudioPkgCategoryRequestParam audioPkgCategoryRequestParam  = new AudioPkgCategoryRequestParam(
                  X_CSRF_TOKEN
                , X_AUTH_TOKEN
                , userId
                , getAllAlbums);

        return new GetAudioPkgCategoryRequestV5(getId(), audioPkgCategoryRequestParam);

    }

    // First package key in the response, or the default package if there is none
    private String getPackageId(final ServerAudioPkgCategory restructFile)
    {
        // getData may return null, which is checked below before pkg is read.
        ServerAudioPkgCategory.Data data =  restructFile.getData();
        // The default is fetched first, so getDefaultPackage runs even when the reply has
        // packages.
        String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
        if(data != null && data.pkg != null && data.pkg.size() > 0){
            // The loop ends after one entry; which key counts as first depends on the iteration
            // order of the map type pkg holds.
            Iterator iterator = data.pkg.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Raw types mean a non-String key throws ClassCastException here; the call sits
                // inside onRequestFinished's try, so that ends in onFail.
                packageId = (String) entry.getKey();
                break;
            }
        }
        return packageId;
    }
}
