/*
 * Sends the session id, token, msisdn and device to the feed server as a GET request. The values
 * are written into a URL template. The JSON reply counts as success only when its resultCode is
 * "0". Callers can rely on the asynchronous callbacks, or call executeHttp, which runs the request
 * and returns the flag set while the response was handled.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.SheBaseApiReturnGsonClass;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class UploadGCMTokenRequest extends FeedRequest {

    private boolean isRequestSuccess;
    /**
     * The resultCode that marks a successful upload; any other value, including null, is treated
     * as a failure.
     */
    private static final String RECEIVED_DATA = "0";

	private String sessionId;
	private String token;
	private String msisdn;
	private String device;
	public UploadGCMTokenRequest(long id,String sessionId, String token, String msisdn,
			String device) {
		super(id, FeedApiURL.UploadGCMToken(), FeedAccept.FEED_ACCEPT_V1);
		this.sessionId = sessionId;
		this.token = token;
		this.msisdn = msisdn;
		this.device = device;
		setRequestMethod(HttpRequest.RequestType.GET);
	}
	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder();
		Formatter formatter = new Formatter(url);
		// The template's format specifiers are filled in this fixed order: token, msisdn, device,
		// sessionId; changing the order puts values in the wrong query slots.
		formatter.format(mURL, token, msisdn,device,sessionId);
		formatter.close();
		return url.toString();
	}

    /**
     * Returns false unless onRequestFinished saw resultCode "0" while this call ran.
     */
    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream is) {
        String result = null;
        InputStream content = is;
        try {
            // The body is unzipped only when the Content-Encoding header says gzip; otherwise the
            // raw stream is parsed as it is.
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                content = new GZIPInputStream(is);
            }

            SheBaseApiReturnGsonClass baseReturn = new Gson().fromJson(
                    new InputStreamReader(content), SheBaseApiReturnGsonClass.class);
           // Stored before the check so the failure error carries the server's code; if parsing
           // gives null, this line throws and the error is built with a null result.
           result = baseReturn.resultCode;
            if (RECEIVED_DATA.equals(baseReturn.resultCode)) {
                isRequestSuccess = true;
                onSuccess(content);
            }
            else {
                throw new Exception("Error ResultCode ="+baseReturn.resultCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, result,
                    e.getMessage()));
        } finally {
            // Only the GZIP wrapper created here is closed; the stream passed in is left open.
            if (content instanceof GZIPInputStream) {
                FileUtil.safeClose(content);
            }
        }
    }


    @Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
	}

    @Override
    public Request clone() {
        // The copy is rebuilt from the same id and arguments, so its success flag starts at false.
        return new UploadGCMTokenRequest(getId(), sessionId, token, msisdn, device);
    }
}
