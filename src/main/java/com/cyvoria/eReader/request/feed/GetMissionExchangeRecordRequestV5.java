/*
 * Fetches one kind of a user's mission exchange records with a GET request and stores the parsed
 * reply through SyncDataLogic. The constructor copies the tokens, user id and record type, then
 * sets the token headers and the user's mission cookies. getUrl fills the type into the URL
 * template, and onRequestFinished decodes the reply, stores it and reports the result.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerMissionExchangeRecord;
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

public class GetMissionExchangeRecordRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String userId = "";
	/**
	 * Chooses both the path segment that getUrl inserts and the record kind passed to
	 * parseMissionExchangeRecord.
	 */
	private MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type;

	public GetMissionExchangeRecordRequestV5(long id, MissionExchangeRecordRequestParam param) {
		super(id, FeedApiURL.GetMissionExchangeRecordV5(), FeedAccept.FEED_ACCEPT_V1);

		X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();
		type = param.getType();

		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        // Cookies are looked up when the request is built, so a clone picks up whatever cookies
        // SyncDataLogic holds at clone time.
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(userId));
	}

    public MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE getType() {
        return type;
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // mURL is used as a format template. For example, a template ending in /%s with type
        // EXCHANGES yields a URL ending in /experience. A null type makes the switch throw, and
        // closing the Formatter keeps the text already written to sb.
        StringBuilder sb = new StringBuilder();
        Formatter fmt = new Formatter(sb);
        switch (type){
            case POINTS:
                fmt.format(mURL, "points");
            break;
            case EXCHANGES:
                fmt.format(mURL, "experience");
                break;
            case COUPONS:
                fmt.format(mURL, "coupon");
                break;
        }
        fmt.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = null;
        try {
            is = "gzip".equals(urlConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(stream) : stream;

            ServerMissionExchangeRecord serverMissionExchangeRecord = new Gson().fromJson(new InputStreamReader(is), ServerMissionExchangeRecord.class);

            // As with the other mission requests, only code 200 counts as success.
            if (serverMissionExchangeRecord != null && serverMissionExchangeRecord.getCode() == 200) {
                // The data is stored before onSuccess, so listeners see the updated store. If
                // storing throws, the catch reports failure and onSuccess is never called.
                SyncDataLogic.getInstance().parseMissionExchangeRecord(userId, serverMissionExchangeRecord, type);
                onSuccess(serverMissionExchangeRecord);
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Each failure, whether from decompression, JSON parsing or a non-200 code, ends here
            // as an EXCEPTION error carrying mStatusCode.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Only the wrapper created here is closed; a plain stream passed in is not closed by
            // this method.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetMissionExchangeRecordRequestV5 onRequestFail:"+error.getErrorCode()+" msg:"+error.getErrorMsg());
    }

    @Override
	public Request clone() {

		MissionExchangeRecordRequestParam param = new MissionExchangeRecordRequestParam(
                X_CSRF_TOKEN, X_AUTH_TOKEN, userId, type);

		GetMissionExchangeRecordRequestV5 request = new GetMissionExchangeRecordRequestV5(getId(), param);
		
		return request;
	}

}
