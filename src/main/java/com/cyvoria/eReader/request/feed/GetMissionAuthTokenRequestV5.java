/*
 * Obtains mission auth tokens for one user from the feed server with a GET whose URL carries the
 * session key. onRequestFinished parses the JSON body into ServerMissionAuthToken. When a token is
 * present, the app-wide cookie store is cleared, the XSRF-TOKEN and mission session cookie values
 * from the response are saved per user in UserPreferencesManager, and then both tokens are stored,
 * with the value returned by setMissionAuthToken passed to onSuccess. The success path, a caught
 * exception and onRequestFail each clear the user's is-getting-token flag, which the awards
 * requests set when they ask for a token. executeHttp lets callers run the request and learn
 * whether the success path was reached.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionAuthToken;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetMissionAuthTokenRequestV5 extends FeedRequest {
    /**
     * Starts false and is set true only after onSuccess on the parse path; executeHttp reports it.
     */
    private boolean isRequestSuccess;
    /**
     * Both constructors overwrite these defaults. The values are then used by getUrl, as the
     * per-user preference keys and by clone.
     */
    String userId="";
    String sessionKey="guest";

    public GetMissionAuthTokenRequestV5(long tag, MissionAuthTokenRequestParam missionAuthTokenRequestParam) {
        super(tag, FeedApiURL.GetMissionAuthTokenV5() , FeedAccept.FEED_ACCEPT_V1);
        this.userId = missionAuthTokenRequestParam.getUserId();
        this.sessionKey = missionAuthTokenRequestParam.getSessionKey();
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }
    public GetMissionAuthTokenRequestV5(long tag, String userId,String sessionKey) {
        super(tag, FeedApiURL.GetMissionAuthTokenV5() , FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        // The session key is the only format argument, so it fills the template's placeholder; the
        // formatted URL replaces mURL.
        formatter.format(this.mURL, new Object[]{ this.sessionKey});
        formatter.close();
        this.mURL = builder.toString();
        return this.mURL;
    }

    /**
     * Returns isRequestSuccess as it stands when execute() returns. It is true only if
     * onRequestFinished reached the end of its success path.
     */
    public boolean executeHttp() throws Exception {
        super.execute();

        return isRequestSuccess;
    }

    protected void onRequestFinished(InputStream inputStream) {
        try {
            if ("gzip".equals(this.urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(inputStream);
            }

            Gson gson = new Gson();
            InputStreamReader reader = new InputStreamReader(inputStream);
            ServerMissionAuthToken token = gson.fromJson(reader, ServerMissionAuthToken.class);
            // A null result, as Gson gives for an empty body, is turned into an exception so the
            // catch block reports it through onFail.
            if (token != null) {

                //store the mission cookies of this response in the user preferences
                if (responseCookies != null && responseCookies.size() > 0) {
                    //reset cookie
                    HBApplication.mCookieManager.getCookieStore().removeAll();

                    // The cookie store is emptied only when the response carried cookies, so a
                    // token reply without cookies leaves earlier cookies in place. Each cookie is
                    // first matched on its whole string form and then on its name, so a cookie
                    // that matches only through its value passes the first check but stores
                    // nothing.
                    for(HttpCookie cookie:responseCookies) {
                        if (cookie.toString().contains("XSRF-TOKEN") ||
                                cookie.toString().contains("hami_missions")) {
                            //match each cookie by its name
                            if (cookie.getName().contains("XSRF-TOKEN"))
                            UserPreferencesManager.getInstance().setMissionXSRFTOKEN(userId,cookie.getValue());
                            if (cookie.getName().contains("hami_missions"))
                            UserPreferencesManager.getInstance().setMissionHamiSessions(userId,cookie.getValue());
                        }
                    }
                }

                Log.d("###","ServerMissionAuthToken X-CSRF-TOKEN and X-AUTH-TOKEN received");
            } else {
                throw new Exception("Error GetMissionAuthTokenRequestV5 return null");
            }

            // Reached only with a non-null token. onSuccess receives whatever setMissionAuthToken
            // returns, and the success flag is set after it, so an exception thrown inside
            // onSuccess leaves the flag false and goes to onFail.
            this.onSuccess(UserPreferencesManager.getInstance().setMissionAuthToken(userId,token.get_token(), token.getAuth_token()));
            isRequestSuccess = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, ex.getMessage()));
        }finally {
            if (inputStream instanceof GZIPInputStream) {
                FileUtil.safeClose(inputStream);
            }
            // Clearing the flag in finally resets it after success and after a caught exception
            // alike; onRequestFail clears it again for failures reported there.
            UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId,false);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        UserPreferencesManager.getInstance().setIsGettingMissionAuthToken(userId,false);
        LogUtil.d("###","GetMissionAuthTokenRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // Rebuilds the parameter object from the stored user id and session key and keeps the same
        // id, so the copy requests the same user's token.
        MissionAuthTokenRequestParam missionAuthTokenRequestParam = new MissionAuthTokenRequestParam();
        missionAuthTokenRequestParam.setUserId(userId).setSessionKey(sessionKey);
        GetMissionAuthTokenRequestV5 request = new GetMissionAuthTokenRequestV5(getId(),missionAuthTokenRequestParam);
        return request;
    }

}
