/*
 * Adds a user's interaction of a given type and action on one article with an HTTP POST to a URL
 * built from a template. It parses the returned interaction count, hands it to SyncDataLogic with
 * the request's arguments and this class, and then reports it through onSuccess. A 404 reply
 * becomes a success carrying "No Data". Apart from the method and the class passed to the sync
 * logic, it matches DeleteArticlesInteractionRequest.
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

public class PostArticlesInteractionRequest extends PISRequest {

    private String userId;
    private String type;
    private String articleId;
    private String action;

    public PostArticlesInteractionRequest(long id, String userId, String type,
            String articleId, String action) {
        // Uses the same URL template as the delete request; only the POST method set below marks
        // this as adding an interaction.
        super(id, PisApiURL.editWebArticleInteractionUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.type = type;
        this.articleId = articleId;
        this.action = action;
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter f = new Formatter(url);
        // The template is filled with type, articleId and action in that order; the user id is
        // passed to the superclass, not put in this URL.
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

            // Passing PostArticlesInteractionRequest.class is the only difference from the delete
            // request's call, so the sync logic receives which request produced the count.
            SyncDataLogic.getInstance().parseArticleInterActionCount(serverArticleInfoList, userId,
                    articleId, type, action, PostArticlesInteractionRequest.class);

            onSuccess(serverArticleInfoList);
        } catch (Exception e) {
            e.printStackTrace();
            // Decoding, parsing and sync errors all end here with the HTTP status and the
            // exception's message.
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
        } finally {
            if (is instanceof GZIPInputStream) {
                FileUtil.safeClose(is);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        // A 404 becomes a success with "No Data", so onSuccess listeners must handle either that
        // string or a count object.
        if (mStatusCode == 404) {
            onSuccess("No Data");
            return;
        }
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new PostArticlesInteractionRequest(getId(), userId, type, articleId, action);
    }
}
