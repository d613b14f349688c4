/*
 * Asks the server to upgrade a user from an old account by POSTing oldAccount as a form entity.
 * The JSON reply, unzipped if needed, is decoded into ServerUserUpgrade, and the upgrade counts as
 * done only when that reply carries a non-empty sheId. On success the upgrade is recorded for the
 * user in UserPreferencesManager before onSuccess is called; otherwise an exception is thrown and
 * routed to onFail.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerUserUpgrade;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class PisPostUserUpgradeRequest extends PISRequest {

    private String userId;
    private String oldAccount;

    public PisPostUserUpgradeRequest(long id, String userId, String oldAccount) {
        super(id, PisApiURL.postUserUpgrade(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.oldAccount = oldAccount;
        // The old account goes in the request body; the user id goes to the superclass.
        addEntity("oldAccount", oldAccount);
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = stream;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }

            ServerUserUpgrade serverUserUpgrade = new Gson().fromJson(new InputStreamReader(is), ServerUserUpgrade.class);

            // A null reply, a null sheId and an empty sheId all count as failure; for example,
            // {"sheId":""} throws and the upgrade flag stays unset.
            if (serverUserUpgrade != null && serverUserUpgrade.sheId != null && !serverUserUpgrade.sheId.equals("")) {
                UserPreferencesManager.getInstance().setPisUpgradeSuccess(userId, true);
                onSuccess(serverUserUpgrade);
            } else {
                // The message holds the reply object's string form, or "null" when the body
                // decoded to nothing.
                throw new Exception("Error ResultCode =" + serverUserUpgrade);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    public Request clone() {
        // The constructor adds the oldAccount entity again, so the copy sends the same body.
        return new PisPostUserUpgradeRequest(getId(),userId,oldAccount);
    }
}
