/*
 * Reports a reading error for one chapter of a book by POSTing the message, book id, chapter and
 * format as form entities; response and failure handling are left to PISRequest.
 */
package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendErrorBackToServerRequest extends PISRequest {

    private String userId;
    private String bookId;
    private int chapter;
    private int format;
    private String errMessage;
    public SendErrorBackToServerRequest(long id, String userId,
            String bookId, int chapter, int format, String errMessage) {
        super(id, PisApiURL.GetSendErrorBackUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.bookId = bookId;
        this.chapter = chapter;
        this.format = format;
        this.errMessage = errMessage;
        addEntity("errMessage", errMessage);
        addEntity("bookId", bookId);
        // Chapter and format are sent as decimal strings; for example, chapter 3 becomes "3" under
        // the key chapId.
        addEntity("chapId",""+chapter);
        addEntity("bookFormat",""+format);
        setRequestMethod(HttpRequest.RequestType.POST);
    }

    @Override
    protected void onRequestFinished(InputStream stream) {
        super.onRequestFinished(stream);
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        // All five values are kept in fields so the copy's constructor rebuilds the same form
        // body.
        return new SendErrorBackToServerRequest(getId(), userId, bookId, chapter, format, errMessage);
    }
}
