/*
 * Uploads the user's reading log as a JSON array in the "data" form field. After a successful
 * reply it records the server's update time through updatePISLogSuccess and recounts the local
 * read report. Sync mode switches to accept version 2, adds "sync"="1", and expects a reply with
 * "updateTime" and a "stat" object, which is also applied as the reading report. Plain mode
 * expects returnCode "0" and a nested reading.updateTime. Any exception marks the upload as failed
 * in BookDBManager before onFail.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendLogToServerRequest extends PISRequest {
    protected final String TAG = this.getClass().getSimpleName();
    private String userId;
    private JSONArray jsonArray;
    private boolean isSync;

    public SendLogToServerRequest(long id, String userId, JSONArray jsonArray, boolean isSync) {
        // Sync uploads use accept version 2 and plain uploads version 1, the same flag that later
        // picks which reply shape is parsed.
        super(id, PisApiURL.GetSendReadingLogUrl(), userId,
                isSync ? PisAccept.PIS_ACCEPT_V2 : PisAccept.PIS_ACCEPT_V1);
        this.userId = userId;
        this.jsonArray = jsonArray;
        this.isSync = isSync;
        // A null or empty array still sends "data" as "[]", so the field is present in every
        // upload.
        if (jsonArray == null || jsonArray.length() < 1) {
            addEntity("data", "[]");
        } else {
            addEntity("data", jsonArray.toString());
        }

        if (isSync) {
            addEntity("sync", "1");
        }

        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = stream;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }

            String contentString = LogSystemManager.InputStreamTOString(is);
            JSONObject responseObj = new JSONObject(contentString);

            // A sync response also carries the updated reading statistics
            if (isSync) {
                // getString throws JSONException when the key is missing, which leads to the catch
                // and marks the upload as failed.
                String responseSyncTime = responseObj.getString("updateTime");

                // The stat value is taken as text and turned back into a stream so Gson can map it
                // to ServerPisReading.
                String contentReading = responseObj.getString("stat").toString();

                ServerPisReading serverPisReading = new Gson().fromJson
                        (new InputStreamReader(LogSystemManager.StringTOInputStream(contentReading)),
                                ServerPisReading.class);
                // The server's update time is recorded and the local report is recounted before
                // the server's reading report is applied; the returned count is used only in the
                // debug line.
                int pisLogCount = BookDBManager.getInst().updatePISLogSuccess(userId,
                        responseSyncTime);
                BookDBManager.getInst().countReadLogToLocalReadReport(userId);
                SyncDataLogic.getInstance().parsePisReadingReport(serverPisReading, userId);
                onSuccess(responseObj);

                DEBUG(TAG, "response isSync=" + isSync + ", updatePISLog count=" + pisLogCount
                        + ", contentString: " + contentReading);
            }

            else {
                String resultCode = responseObj.getString("returnCode");
                // Only "0" is success; any other code throws, so the catch marks the upload
                // failed.
                if (resultCode.equals("0")) {
                    String responseSyncTime = responseObj.getJSONObject("reading").
                            getString("updateTime");

                    int pisLogCount = BookDBManager.getInst().updatePISLogSuccess(userId,
                            responseSyncTime);
                    BookDBManager.getInst().countReadLogToLocalReadReport(userId);
                    onSuccess(responseObj);

                    DEBUG(TAG, "responseSyncTime: " + responseSyncTime
                            + ", updatePISLog count=" + pisLogCount);
                    getRequestType();
                } else {
                    throw new Exception("Error ResultCode =" + resultCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Both modes share this path: a bad body, a missing key or a non-zero code all call
            // updatePISLogFail for the user before the error is reported.
            BookDBManager.getInst().updatePISLogFail(userId);
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    public Request clone() {
        return new SendLogToServerRequest(getId(), userId, jsonArray, isSync);
    }

}
