/*
 * Fetches the user's reading report with a GET and decodes the JSON, gzip-compressed when the
 * header says so, into ServerPisReading. The report is handed to SyncDataLogic for this user, and
 * the same object is then delivered through onSuccess; any exception goes to onFail with the HTTP
 * status.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerPisReading;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetPisReadingRequest extends PISRequest {

    private String userId;

    public GetPisReadingRequest(long id, String userId) {
        super(id, PisApiURL.GetReadingUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        addHeader("Content-Type", "application/json");
        this.userId = userId;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = stream;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }

            ServerPisReading serverPisReading = new Gson().fromJson(new InputStreamReader(is),
                    ServerPisReading.class
            );

            // Syncing runs before onSuccess, so listeners are notified after the report has been
            // applied; if syncing throws, onSuccess is skipped and a failure is reported instead.
            SyncDataLogic.getInstance().parsePisReadingReport(serverPisReading, userId);

            onSuccess(serverPisReading);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            // Only the GZIP wrapper created above is closed, not the stream passed in.
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    public Request clone() {
        return new GetPisReadingRequest(getId(), userId);
    }
}
