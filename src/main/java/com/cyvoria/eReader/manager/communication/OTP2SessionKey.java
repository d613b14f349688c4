/*
 * Exchanges a one-time password and device details for a login session through an HTTP GET to a
 * formatted feed URL, then applies the JSON result. When resultCode is "0" it stops running book
 * tasks, stores the returned user and session fields, resets the saved book list version, records
 * a login log and starts push-message reception. Any other code clears stored user data, reports a
 * limited or failed login to PersonalLogic, and throws so the shared catch can broadcast ERROR.
 * run surrounds the work with START and END broadcasts, so END follows SUCCEED or ERROR once the
 * work returns.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.server.data.ServerLoginFromWeb;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class OTP2SessionKey extends Request {

    public static final String RECEIVED_DATA = "0";

    private static final String TAG = OTP2SessionKey.class.getSimpleName();

    private String otp;

    private String device;

    private String uuid;

    private String vendor;

    private String model;

    private String os_ver;

    /**
     * Values are kept in the order the URL template consumes them: otp, device, uuid, vendor,
     * model, os_ver.
     */
    OTP2SessionKey(String otp, String device, String uuid,
                   String vendor, String model, String os_ver) {
        this.otp = otp;
        this.device = device;
        this.uuid = uuid;
        this.vendor = vendor;
        this.model = model;
        this.os_ver = os_ver;
    }

    @Override
    public void run() {

        // START goes out before any network work, so a listener sees START, then SUCCEED or ERROR,
        // then END.
        sendEvent(RequestEvent.OTP2SessionKey.START, "");

        dbgLog(Request.TAG + "," + TAG, "start");

        this.getOtp2SessionKey();

        dbgLog(Request.TAG + "," + TAG, "end");

        sendEvent(RequestEvent.OTP2SessionKey.END, "");
    }

    private void getOtp2SessionKey() {
        LogSystemManager logManager = LogSystemManager.getInst();

        try {
            StringBuilder urlBuilder = new StringBuilder();
            Formatter urlFormatter = new Formatter(urlBuilder);
            urlFormatter.format(FeedApiURL.GetOTP2SessionKey(),
                    otp, device, uuid, vendor, model, os_ver);
            // StringBuilder is not Closeable, so closing the Formatter leaves the builder intact
            // and toString below still returns the URL.
            urlFormatter.close();

            String targetURL = urlBuilder.toString();
            dbgLog("hamibook2", "OTP2SessionKey: " + targetURL);
            logManager.KeepLogRecord(ticket, "Request", targetURL);

            HttpGet request = new HttpGet(targetURL);

            // Read and connect timeouts are both 5000 ms. The stale check tests a pooled
            // connection before it is reused.
            request.getParams().setIntParameter("http.socket.timeout", 5000);
            request.getParams().setIntParameter(
                    "http.connection.timeout", 5000);
            request.getParams().setParameter("http.connection.stalecheck",
                    true);
            // Gzip is only requested here; the body is unwrapped below only if the response's
            // Content-Encoding mentions gzip.
            request.addHeader("Accept-Encoding", "gzip");
            setFeedHeader(request, FeedAccept.FEED_ACCEPT_V1);

            HttpResponse response = HttpClientHelper.getHttpClient().execute(
                    request);

            // Any status other than 200, such as 204 or 302, ends the request here with ERROR
            // carrying the numeric code. The entity is drained first so its connection can be
            // released.
            if (response.getStatusLine().getStatusCode() != 200) {
                logManager
                        .KeepLogRecord(ticket,
                                "Response from " + targetURL,
                                "StatusCode is "
                                        + response.getStatusLine()
                                        .getStatusCode());
                if (response.getEntity() != null) {
                    try {
                        response.getEntity().consumeContent();
                    } catch (Exception ignored) {
                    }
                }
                sendEvent(RequestEvent.OTP2SessionKey.ERROR, "StatusCode: " + response.getStatusLine().getStatusCode());
                return; // fail to do something, since fail to get server
                // response.
            }

            InputStream is = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().contains("gzip")){
                is = new GZIPInputStream(is);
            }

            String contentString;
            try {
                contentString = LogSystemManager.InputStreamTOString(is);
            } finally {
                // Only the gzip wrapper is closed here, and closing it also closes the response
                // stream it wraps.
                if (is instanceof GZIPInputStream) {
                    FileUtil.safeClose(is);
                }
            }

            //用Gson 解析
            Gson saxGson = new Gson();

            // The whole body is buffered as a string first and then streamed back into Gson.
            InputStream gsonInputStream = LogSystemManager.StringTOInputStream(contentString);
            InputStreamReader inputStreamReader = new InputStreamReader(gsonInputStream);

            // Gson returns null for an empty body, so the next line then throws
            // NullPointerException, which the outer catch reports as ERROR.
            ServerLoginFromWeb loginFromWeb = saxGson.fromJson(inputStreamReader, ServerLoginFromWeb.class);
            
            if(loginFromWeb.getExperience() != null){
            	SystemManager.dbgLog(TAG, "首登");
            	String msg;
            	// A code of "000" keeps the message alone; any other code is appended, so message
            	// "X" with code "123" becomes "X (123)".
            	if(loginFromWeb.getExperience().getResultCode().equals("000")){
            		msg = loginFromWeb.getExperience().getMessage();
            	}else{
            		msg = loginFromWeb.getExperience().getMessage() + " (" + loginFromWeb.getExperience().getResultCode() +")";
            	}
            }else{
            	SystemManager.dbgLog(TAG, "非首登");
            }
            
            Log.d("","loginFromWeb.resultCode: " + loginFromWeb.resultCode);
            
            // Comparing with "0".equals handles a null resultCode, which falls through to the
            // final else and is treated as LOGIN_FAIL.
            if ("0".equals(loginFromWeb.resultCode)) {
	            //登入成功
	            //Clear下載, 待更新清單
	            HamiBookTaskLogic.getInstance().stopAllTask();
	
	            // The session fields are saved after all tasks are stopped, so no task keeps
	            // running under the previous session.
	            UserPreferencesManager.getInstance().saveData(
	                    loginFromWeb.getUser_id(),
	                    loginFromWeb.getSessionKey(), "", "",
	                    loginFromWeb.getAccount(), loginFromWeb.getTpa_id(), loginFromWeb.getMsisdn(),
	                    loginFromWeb.getChtsn(), loginFromWeb.getSubno());
	
	            // The current user is read after saveData has stored the new login, and that
	            // user's book list version is reset to empty.
	            UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
	
	            BookLogManager.getInstance().saveLoginLog();
	            PersonalLogic.getInstance().startReceivePushListMsg();
            } else if("2".equals(loginFromWeb.resultCode)){
            	// For resultCode "2", stored data is cleared and LOGIN_LIMITED is reported, then
            	// the throw sends control to the shared ERROR path.
            	UserPreferencesManager.getInstance().clearData();
                //登入失敗
                try {
                    // Failures inside processLoginResult are swallowed so the throw below still
                    // runs.
                    PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_LIMITED);
                } catch (Exception e) {
                }
                // The outer catch broadcasts only the simple class name "Exception". The
                // resultCode text reaches only the log record, through toString.
                throw new Exception("resultCode=" + loginFromWeb.resultCode);
            } else {
            	UserPreferencesManager.getInstance().clearData();
                //登入失敗
                try {
                    PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_FAIL);
                } catch (Exception e) {
                }
                throw new Exception("resultCode=" + loginFromWeb.resultCode);
            }


            try {
                // SUCCEED is broadcast before LOGIN_SUCCESS is processed. Exceptions from either
                // call are swallowed, so neither can turn a stored login into ERROR.
                sendEvent(RequestEvent.OTP2SessionKey.SUCCEED, "");
                //Tag 完成登入
                PersonalLogic.getInstance().processLoginResult(PersonalLogic.LoginEvent.LOGIN_SUCCESS);
            } catch (Exception e) {
            }

        } catch (Exception e) {
            // This catch covers URL, network, decoding and parsing failures as well as the
            // result-code throws above, and each one broadcasts ERROR with the exception's simple
            // class name.
            e.printStackTrace();

            sendEvent(RequestEvent.OTP2SessionKey.ERROR, e.getClass()
                    .getSimpleName());

            logManager.KeepLogRecord(ticket, "Exception", e.toString());
        }
    }
    
    /**
     * The broadcast action is this request type's name. The extras carry the event enum, a text
     * message and the ticket, which lets receivers match the broadcast to its request.
     */
    private void sendEvent(RequestEvent.OTP2SessionKey event, String msg) {
        // Send event to target
        Intent msgIntent = new Intent(RequestType.OTP_2_SESSION_KEY.toString());
        msgIntent.putExtra("event", event);
        msgIntent.putExtra("message", msg);
        msgIntent.putExtra("ticket", ticket);

        CommunicationsManager.getInstance().sendBroadcast(msgIntent);
    }
}
