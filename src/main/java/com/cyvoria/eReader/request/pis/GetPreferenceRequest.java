/*
 * Fetches the user's preference settings with a GET using PIS accept version 1. It reads the whole
 * body, unzipped if needed, as UTF-8 text, checks that the text parses as a JSON object, and maps
 * it to ServerPisPreference. The result goes to SyncDataLogic and then to onSuccess. JSON errors
 * and all other exceptions each end in onFail with the HTTP status.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerPisPreference;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetPreferenceRequest extends PISRequest {

    private String userId;

    public GetPreferenceRequest(long id, String userId) {
        super(id, PisApiURL.GetPreferenceUrl(), userId, PISRequest.PisAccept.PIS_ACCEPT_V1);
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

            // The body is read into a string first so it can be checked as a JSON object; text
            // that is a JSON array or not JSON fails here with JSONException before Gson sees it.
            String result = IOUtils.toString(is, "UTF-8");
            try {
                JSONObject json = new JSONObject(result);

                // Gson maps the re-serialized object text, so only keys present in the parsed
                // object reach ServerPisPreference.
                ServerPisPreference preference = new Gson().fromJson(
                        json.toString(), ServerPisPreference.class);

                SyncDataLogic.getInstance().parsePreference(preference);

                onSuccess(preference);
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                // Closes only the GZIP wrapper, using IOUtils.closeQuietly so a close error does
                // not escape the finally block.
                IOUtils.closeQuietly(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new GetPreferenceRequest(getId(), userId);
    }
}
