/*
 * Reports an audio download to the feed server as a POST with a JSON content type. The tokens go
 * in headers, and pkg_id, audio_id, an encoded user agent, sessionKey and type go in the body. A
 * non-empty rent string adds its own type entity and is also appended to the URL as a query. The
 * third-party user name is sent only when one is stored. The response is gunzipped if marked, then
 * parsed, and succeeds only when its string code equals "200".
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioDownloadLog;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendAudioDownloadLogRequestV5 extends FeedRequest {
    private boolean isRequestSuccess = false;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private String audioId;
    private String sessionId;
    private String pkgid;
    private String rent;
    private String userAgent;
    /**
     * Integer type from the param, always added as an int entity; rent may add a string type
     * entity after it.
     */
    private int type = 0;
    public SendAudioDownloadLogRequestV5(long requestId, final AudioDownloadLogRequestParam param) {
        super(requestId, FeedApiURL.SendAudioDownloadLog(), FeedAccept.FEED_ACCEPT_V1);
        setRequestContentType("application/json");
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        audioId = param.getAudioId();
        sessionId = param.getSessionId();
        pkgid = param.getPkgid();
        rent = param.getRent();
        type = param.getType();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        try {
            // The device user agent is URL-encoded as UTF-8; if that throws, the trace is printed
            // and userAgent stays null when it is added below.
            userAgent = URLEncoder.encode(SystemManager.getInstance().getUserAgent(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        addEntity("pkg_id", pkgid);
        addEntity("audio_id", audioId);
        addEntity("user_agent", userAgent);
        addEntity("sessionKey", sessionId);
        addIntEntity("type", type);
        // For example, rent "&rent=1" loses its "&rent=" prefix, leaving "1", which is added under
        // "type" after the int entity.
        if (rent != null && rent.length() > 0) {
            String rentType = rent.replace("&rent=", "");
            if (rentType != null && rentType.length() > 0 ) {
                // 以 rent 參數的值作為 type
                addEntity("type", rentType);
            }

        }
        // Read when the request is built, so a clone picks up whatever name is stored at that
        // moment.
        String thirdParty = UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
        if (thirdParty != null && !thirdParty.isEmpty()) {
            addEntity("third_party_user_name", thirdParty);
        }

        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        String url = mURL;

        // The raw rent string follows a "?", so "&rent=1" gives mURL + "?&rent=1"; without rent
        // the URL is returned unchanged.
        if (rent != null && rent.length() > 0) {
            url = url + "?";
            url += rent;
        }
        return url;
    }

    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream dataStream) {
        try {
            boolean readZipStream = false;
            String header = urlConnection.getHeaderField("Content-Encoding");
            if ("gzip".equals(header)) {
                readZipStream = true;
            }

            dataStream = (readZipStream) ? new GZIPInputStream(dataStream) : dataStream;
            String recvMsg = IOUtils.toString(dataStream, "UTF-8");
            Log.d("###", "SendAudioDownloadLogRequestV5 response:\n" + recvMsg);

            try {
                Gson gson = new Gson();
                JSONObject pagejson = new JSONObject(recvMsg);
                String json = pagejson.toString();

                ServerAudioDownloadLog data = gson.fromJson(json, ServerAudioDownloadLog.class);
                if (data != null) {
                    // The code is a string here, so it must be exactly "200"; any other value
                    // throws and reaches the outer catch.
                    if (data.code.equals("200")) {
                        isRequestSuccess = true;
                        onSuccess(data);
                    } else {
                        throw new Exception("Error resultCode = " + data.code);
                    }
                } else {
                    throw new Exception("Json Null Error");
                }

            } catch (JSONException e) {
                // Only malformed JSON from JSONObject is caught here; the Exceptions thrown above
                // fall through to the outer catch, which reports them the same way.
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (dataStream instanceof GZIPInputStream) {
                IOUtils.closeQuietly(dataStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "SendAudioDownloadLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // The user agent and third-party name are not in the param, so the clone's constructor
        // reads them again.
        AudioDownloadLogRequestParam param = new AudioDownloadLogRequestParam(X_CSRF_TOKEN,
                X_AUTH_TOKEN, audioId, sessionId, pkgid, rent, type);
        return new SendAudioDownloadLogRequestV5(getId(), param);
    }
}
