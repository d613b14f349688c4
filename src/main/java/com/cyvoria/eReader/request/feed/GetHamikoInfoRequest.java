/*
 * Fetches per-user chatbot display info with a GET request that carries a chatbot-token header. On
 * a valid reply it stores the icon and title in user preferences and then passes the parsed object
 * to onSuccess. executeHttp() runs the request synchronously and reports whether that happened.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Base64;
import android.util.Log;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerHamikoInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetHamikoInfoRequest extends FeedRequest {


    String userId;

    String decodeToken;
    String encodeToken = "";
    /**
     * Starts false and is set only after a reply with both icon and title has been stored, so
     * executeHttp() returns false on every failure path.
     */
    private boolean isRequestSuccess;

    public GetHamikoInfoRequest(long id, String userId, String decodeToken) {
        super(id, FeedApiURL.getHamikoInfo(), FeedAccept.FEED_ACCEPT_V2);
        this.userId = userId;
        this.decodeToken = decodeToken;
        // The token is Base64-encoded without line breaks before the guest check runs, so
        // decodeToken must be non-null even for guests, who send the literal "guest" instead.
        encodeToken = Base64.encodeToString(decodeToken.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        if (userId.equalsIgnoreCase("guest"))
        {
            addHeader("chatbot-token", "guest");
        } else {
            addHeader("chatbot-token", encodeToken);
        }
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        Log.d("GetHamikoInfoRequest" ,"mURL = "+mURL);
        return mURL;
    }

    public boolean executeHttp() throws Exception
    {
        super.execute();
        return isRequestSuccess;
    }
    @Override
    protected void onRequestFinished(InputStream httpResInputStream)
    {

        try {
            String responseContent;

            // Gzip bodies are detected from the Content-Encoding header; any other body is read as
            // plain UTF-8.
            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

            if ("gzip".equals(contentEncoding))
            {
                try (GZIPInputStream gzipResponse = new GZIPInputStream(httpResInputStream)) {
                    responseContent = IOUtils.toString(gzipResponse, "UTF-8");
                }
            } else {
                responseContent = IOUtils.toString(httpResInputStream, "UTF-8");
            }

            try {
                // 使用 Gson 将 JSON 解析成对象
                JSONObject jsonObject = new JSONObject(responseContent);
                Gson gson = new Gson();
                // Parsing into a JSONObject first rejects replies that are not a JSON object
                // before Gson maps the text.
                ServerHamikoInfo hamikoInfo = gson.fromJson(jsonObject.toString(), ServerHamikoInfo.class);

                // A reply missing either the icon or the title counts as a failure. The exception
                // thrown here falls to the outer catch and is reported through onFail.
                if (hamikoInfo == null || hamikoInfo.getIcon() == null || hamikoInfo.getTitle() == null)
                {
                    throw new Exception("Error ResultCode =null");
                }
                else
                {

                    UserPreferencesManager.getInstance().setPrefHamikoIcon(userId, hamikoInfo.getIcon());
                    UserPreferencesManager.getInstance().setPrefHamikoTitle(userId, hamikoInfo.getTitle());
                    onSuccess(hamikoInfo);
                    isRequestSuccess = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, null, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, null, e.getMessage()));
        }


    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception
    {
        super.onRequestFail(error);
        LogUtil.d("###", "GetHamikoInfoRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone()
    {
        // Rebuilt from userId and the raw token, so the header value is encoded again.
        return new GetHamikoInfoRequest(this.getId(), userId, decodeToken);
    }

}
