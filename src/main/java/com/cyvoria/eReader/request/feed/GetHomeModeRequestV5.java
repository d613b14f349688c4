/*
 * Fetches home-mode data with a GET and, when the JSON body carries code 200, replaces every
 * stored home-mode entry in user preferences with freshly filtered and sorted slices. The body is
 * gunzipped when marked, read fully as UTF-8 text and parsed with Gson. Three groups are stored in
 * turn: "normal" and "all_b2c" keyed by package id, then "specific_b2c" keyed by package id
 * followed by the other id. The whole parsed object then goes to onSuccess, and any failure goes
 * to onFail with the HTTP status code.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerHomeModeData;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetHomeModeRequestV5 extends FeedRequest {
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String packageId = "";
    private String userId = "";
    /**
     * Outcome of the last response handling: true only after onSuccess has returned, false after a
     * parse failure or a request failure.
     */
    private boolean isRequestSuccess = false;

    /**
     * Takes only the id; it sets the home-mode URL with the V1 accept value and a GET, and adds no
     * headers or cookies.
     */
    public GetHomeModeRequestV5(long id, HomeModeRequestParam param) {
        super(id, FeedApiURL.GetHomeModeData(), FeedAccept.FEED_ACCEPT_V1);
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        GZIPInputStream gzis = null;
        try {
            // equalsIgnoreCase also matches "GZIP". A missing header gives null, which compares
            // false, so the raw stream is read as is.
            if ("gzip".equalsIgnoreCase(urlConnection.getHeaderField("Content-Encoding"))) {
                gzis = new GZIPInputStream(is);
                is = gzis;
            }
            // Reading the whole body into a String first lets it be logged before parsing.
            String response = IOUtils.toString(is, "UTF-8");
            Log.d("###", "GetHomeModeRequestV5 response:\n" + response);
            ServerHomeModeData serverData = new Gson().fromJson(response,
                    ServerHomeModeData.class);

            // A null parse result or any code other than 200 falls to the else branch. That branch
            // throws so the catch reports the failure in one place.
            if (serverData != null
                    && serverData.getCode() == 200) {
                // Every key containing "home_mode_data" is cleared before saving. Package ids
                // missing from this response therefore keep no earlier data.
                UserPreferencesManager.getInstance().removeKeysContains("home_mode_data");
                List<String> processedPkgIds = serverData.getProcessedPkgIds("normal");
                if (processedPkgIds != null && !processedPkgIds.isEmpty()) {
                    for (String pkgId : processedPkgIds) {
                        // Each package id gets its own filtered and sorted copy of the response,
                        // with an empty second id.
                        ServerHomeModeData data = serverData.filterAndSortData("normal", pkgId, "");
                        UserPreferencesManager.getInstance().saveHomeModeData("normal", pkgId, data);
                    }
                }
                List<String> preProcessedPkgIds = serverData.getProcessedPkgIds("all_b2c");
                if (preProcessedPkgIds != null && !preProcessedPkgIds.isEmpty()) {
                    for (String pkgId : preProcessedPkgIds) {
                        ServerHomeModeData data = serverData.filterAndSortData("all_b2c", pkgId, "");
                        UserPreferencesManager.getInstance().saveHomeModeData("all_b2c", pkgId, data);
                    }
                }
                List<String> processedPreOpdids = serverData.getProcessedPkgIds("specific_b2c");
                if (processedPreOpdids != null && !processedPreOpdids.isEmpty()) {
                    for (String preOpdid : processedPreOpdids) {
                        // A limit of -1 keeps trailing empty parts. "A;B" gives opdid "A" and
                        // pkgid "B"; "A;" and "A" both give opdid "A" and pkgid "".
                        String[] partIds = preOpdid.split(";", -1);
                        String opdid = "";
                        String pkgid = "";
                        if (partIds.length > 0) {
                            opdid = partIds[0];
                        }
                        if (partIds.length > 1) {
                            pkgid = partIds[1];
                        }
                        ServerHomeModeData data = serverData.filterAndSortData("specific_b2c", pkgid, opdid);
                        // The key is pkgid then opdid with no separator, so "A;B" is stored under
                        // "BA".
                        UserPreferencesManager.getInstance().saveHomeModeData("specific_b2c", pkgid + opdid, data);
                    }
                }

                onSuccess(serverData);

                // This is set after onSuccess, so an exception thrown inside onSuccess leaves it
                // false and leads to onFail.
                isRequestSuccess = true;
            } else {
                throw new Exception("Invalid response or code != 200");
            }
        } catch (Exception e) {
            e.printStackTrace();
            isRequestSuccess = false;
            // mStatusCode is the HTTP status; the code from the JSON body is only reflected in the
            // message. The return still runs the finally block.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            return;
        } finally {
            // Only the gzip wrapper made here is closed. gzis stays null for plain responses,
            // which closeQuietly accepts.
            IOUtils.closeQuietly(gzis);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // The base class handles the failure first, then it is logged and the success flag
        // cleared.
        super.onRequestFail(error);
        LogUtil.d("###", "GetHomeModeRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
        isRequestSuccess = false;
    }

    @Override
    public Request clone() {
        // The constructor reads nothing from the param, so a blank one rebuilds an equivalent
        // request with the same id.
        HomeModeRequestParam param = new HomeModeRequestParam();
        return new GetHomeModeRequestV5(this.getId(), param);
    }
}
