/*
 * Trades a one-time password for a login session over GET, with the OTP and five device values
 * written into the URL template. On result "0" it reports the welcome text through onSuccess and
 * stops other pending requests. It then stores the returned user, session and account fields,
 * clears the saved book list version, logs the login and starts push message reception before
 * signalling LOGIN_SUCCESS. On "2" or any other code it clears stored user data and signals
 * LOGIN_LIMITED or LOGIN_FAIL. It then throws, so onFail also receives the result code.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerLoginFromWeb;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class OTP2SessionKeyRequest extends FeedRequest {

    /**
     * Result code for a successful exchange; it is compared with equals, so a null code never
     * matches.
     */
    private static final String RECEIVED_DATA = "0";
    /**
     * Result code that leads to LOGIN_LIMITED rather than LOGIN_FAIL.
     */
    private static final String LOGIN_OVER_LIMITED = "2";

    private String otp;
    private String vendor;
    private String model;
    private String os_ver;
    private String device;
    private String uuid;

    public OTP2SessionKeyRequest(long id, String otp, String device, String uuid,
                                 String vendor, String model, String os_ver) {
        super(id, FeedApiURL.GetOTP2SessionKey(), FeedAccept.FEED_ACCEPT_V1);

        this.otp = otp;
        this.device = device;
        this.uuid = uuid;
        this.vendor = vendor;
        this.model = model;
        this.os_ver = os_ver;

        setRequestMethod(HttpRequest.RequestType.GET);
        // Both timeouts are five seconds (5 * 1000 ms).
        setConnectionTimeout(5 * 1000);
        setReadTimeout(5 * 1000);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Formatter formObj = new Formatter(sb);
        // mURL is used as a Formatter pattern, so its placeholders are filled in this fixed order:
        // otp, device, uuid, vendor, model, os_ver. The values go in as given, with no URL
        // encoding in this method.
        formObj.format(this.mURL, this.otp, this.device, this.uuid, this.vendor, this.model,
                this.os_ver);
        formObj.close();

        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream dataStream) {
        // Declared outside the try so the catch can put the code into the RequestError; it is
        // still null if parsing failed before it was assigned.
        String result = null;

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
            ServerLoginFromWeb webLoginResult = gson.fromJson(reader, ServerLoginFromWeb.class);
            result = webLoginResult.getResultCode();

            if (RECEIVED_DATA.equals(result)) {
                // 登入成功
                String showMessage = "";
                // The experience object appears only on some logins, and the log tags which case
                // applies. A code of "000" shows the message alone, while a message "Welcome" with
                // code "105" becomes "Welcome (105)". Without an experience object the message
                // stays empty.
                if (webLoginResult.getExperience() != null) {
                    SystemManager.dbgLog(TAG, "首登");
                    if (webLoginResult.getExperience().getResultCode().equals("000")) {
                        showMessage = webLoginResult.getExperience().getMessage();
                    } else {
                        showMessage = webLoginResult.getExperience().getMessage() + " (" +
                                webLoginResult.getExperience().getResultCode() + ")";
                    }
                } else {
                    SystemManager.dbgLog(TAG, "非首登");

                }

                onSuccess(showMessage);

                CommunicationLogic.getInstance().stopAllRequests();

                UserPreferencesManager.getInstance().saveData(webLoginResult.getUser_id(),
                        webLoginResult.getSessionKey(), "", "", webLoginResult.getAccount(),
                        webLoginResult.getTpa_id(), webLoginResult.getMsisdn(),
                        webLoginResult.getChtsn(), webLoginResult.getSubno());

                // Runs after saveData, and saves an empty version string under whatever
                // getCurrentUser returns at that point.
                UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");

                // 在 Login 之後去記錄一次 Bookself Log
                BookLogManager.getInstance().saveLoginLog();
                PersonalLogic.getInstance().startReceivePushListMsg();
                PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_SUCCESS);
                // Returning inside the try skips the catch, but the finally block still closes a
                // gzip wrapper.
                return;
            } else if (LOGIN_OVER_LIMITED.equals(result)) {
                UserPreferencesManager.getInstance().clearData();
                PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_LIMITED);
                throw new Exception("LOGIN_OVER_LIMITED Error ResultCode =" + result);
            } else {
                UserPreferencesManager.getInstance().clearData();
                PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                throw new Exception("LOGIN_FAIL Error ResultCode =" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, result, e.getMessage()));
        } finally {
            if (dataStream instanceof GZIPInputStream) {
                FileUtil.safeClose(dataStream);
            }
        }
    }

    @Override
    public Request clone() {
        // Rebuilds from the six stored values with the same id; the new object's constructor
        // reapplies GET and the five-second timeouts.
        return new OTP2SessionKeyRequest(getId(), otp, device, uuid, vendor, model, os_ver);
    }

}
