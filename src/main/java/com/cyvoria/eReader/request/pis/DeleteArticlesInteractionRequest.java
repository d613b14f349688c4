/*
 * Deletes a user's interaction of a given type and action on one article with an HTTP DELETE to a
 * URL built from a template. It parses the returned interaction count and passes it to
 * SyncDataLogic together with the request's arguments and this class. It then reports the count
 * through onSuccess. A 404 reply becomes a success carrying "No Data" instead of an error. It
 * shares its URL template, parsing and 404 handling with PostArticlesInteractionRequest; the two
 * differ only in HTTP method and in the class they pass to the sync logic.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;
import com.cyvoria.eReader.server.data.ServerArticleInteractionList;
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

public class DeleteArticlesInteractionRequest extends PISRequest {

    private String userId;
    private String type;
    private String articleId;
    private String action;

    public DeleteArticlesInteractionRequest(long id, String userId, String type,
            String articleId, String action) {
        super(id, PisApiURL.editWebArticleInteractionUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.type = type;
        this.articleId = articleId;
        this.action = action;
        // DELETE is what separates this request from the POST request that uses the same URL
        // template.
        setRequestMethod(HttpRequest.RequestType.DELETE);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter f = new Formatter(url);
        // The template is filled with type, articleId and action in that order; userId goes to the
        // superclass instead.
        f.format(mURL, type, articleId, action);
        f.close();
        return url.toString();
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        InputStream is = stream;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }

            ServerArticleInteractionList.ServerArticleInteractionCount serverArticleInfoList = new Gson().fromJson(
                    new InputStreamReader(is), ServerArticleInteractionList.ServerArticleInteractionCount.class);

            // The class literal is the only argument that differs from the POST request's call, so
            // the sync logic receives which request produced the count.
            SyncDataLogic.getInstance().parseArticleInterActionCount(serverArticleInfoList, userId,
                    articleId, type, action, DeleteArticlesInteractionRequest.class);

            onSuccess(serverArticleInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from decoding, parsing or syncing ends here, reported with the HTTP
            // status and no server result code.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // A 404 is reported as a success with the string "No Data", so onSuccess listeners receive
        // either that string or a count object.
        if (mStatusCode == 404) {
            onSuccess("No Data");
            return;
        }
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new DeleteArticlesInteractionRequest(getId(), userId, type, articleId, action);
    }
}
