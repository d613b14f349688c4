/*
 * Logs a cookie click by POSTing uuid, user agent, member id and a login device value, with the
 * CSRF and auth tokens in headers. The response is gunzipped when marked and read straight into
 * ServerCookieClickLog by Gson. A string code of "200" sets the success flag and passes the parsed
 * object to onSuccess. Anything else reaches onFail as an EXCEPTION RequestError, and executeHttp
 * returns the flag after execute.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.CookieClickLogRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerCookieClickLog;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendCookieClickLogRequestV5 extends FeedRequest {
    private boolean isRequestSuccess = false;
    private String X_CSRF_TOKEN;
    private String X_AUTH_TOKEN;
    private String uuid;
    private String user_agent;
    private String member_id;

    public SendCookieClickLogRequestV5(long requestId, final CookieClickLogRequestParam param) {
        super(requestId, FeedApiURL.SendCookieClickLog(), FeedAccept.FEED_ACCEPT_V1);

        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        uuid = param.getUuid();
        user_agent = param.getUser_agent();
        member_id = param.getMember_id();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        addEntity("uuid", uuid);
        addEntity("user_agent", user_agent);
        addEntity("member_id", member_id);
        // Taken from SyncDataLogic when the request is built and not kept in a field, so clone
        // asks for it again.
        addEntity("device", SyncDataLogic.getInstance().getLoginDeviceParam());
        setRequestMethod(HttpRequest.RequestType.POST);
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

            Reader reader = null;
            Gson gson = new Gson();

            dataStream = (readZipStream) ? new GZIPInputStream(dataStream) : dataStream;
            reader = new InputStreamReader(dataStream);
            // Gson returns null when the body is empty, and the check below turns that into "Json
            // Null Error".
            ServerCookieClickLog data = gson.fromJson(reader, ServerCookieClickLog.class);
            if (data != null) {
                // This is a string comparison: "200" succeeds, while a code such as "500" throws
                // "Error resultCode = 500".
                if (data.code.equals("200")) {
                    isRequestSuccess = true;
                    onSuccess(data);
                } else {
                    throw new Exception("Error resultCode = " + data.code);
                }
            } else {
                throw new Exception("Json Null Error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (dataStream instanceof GZIPInputStream) {
                // Closing the gzip wrapper also closes the stream beneath it; a plain stream is
                // left for the caller.
                FileUtil.safeClose(dataStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "SendCookieClickLogRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        CookieClickLogRequestParam param = new CookieClickLogRequestParam(X_CSRF_TOKEN,
                X_AUTH_TOKEN, uuid, user_agent, member_id);
        return new SendCookieClickLogRequestV5(getId(), param);
    }
}
