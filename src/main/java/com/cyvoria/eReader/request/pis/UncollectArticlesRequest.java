/*
 * Removes articles from the user's collection with a PUT that carries the vip and rss id strings
 * as form entities. The raw response text, unzipped if needed, is passed to onSuccess without
 * parsing. A 404 reply is treated as success with "No Data", so callers receive a string either
 * way.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class UncollectArticlesRequest extends PISRequest {

    private String userId;
    private String vipIds;
    private String rssIds;

    public UncollectArticlesRequest(long id, String userId, String vipIds, String rssIds) {
        super(id, PisApiURL.uncollectArticleUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.vipIds = vipIds;
        this.rssIds = rssIds;
        // Both id strings are sent exactly as given; this class does no splitting or checking.
        addEntity("vip", vipIds);
        addEntity("rss", rssIds);
        setRequestMethod(HttpRequest.RequestType.PUT);
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = stream;

        try {

            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }

            String result = LogSystemManager.InputStreamTOString(is);
            // The body is not inspected, so any response that reads without an exception counts as
            // success.
            onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // A 404 is reported as a success with "No Data" instead of going to the superclass failure
        // path.
        if (mStatusCode == 404) {
            onSuccess("No Data");
            return;
        }
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        // The copy re-adds both id strings as entities in its constructor.
        return new UncollectArticlesRequest(getId(), userId, vipIds, rssIds);
    }

}
