/*
 * Posts a book order notification of a given type, with the CSRF and auth tokens as headers and
 * type, isbn, book_id and pkg_id as entities. A JSON response with code 200 sets the success flag.
 * It also builds a Subscription record from the stored fields, hands it to BookLogic, and returns
 * the caller's fromWhere tag through onSuccess. Any other code, malformed JSON or I/O error goes
 * to onFail as an EXCEPTION RequestError with a null result string. executeHttp returns the flag
 * once execute comes back.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.db.book.data.Subscription;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerOrderBookNotification;
import com.cyvoria.eReader.util.LogUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class OrderBookNotificationRequest extends FeedRequest {
    private boolean isRequestSuccess = false;
    /**
     * These empty defaults, and the one on fromWhere, are replaced by param values in the
     * constructor.
     */
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String type;
    private String isbn;
    private String bookId;
    private String pkgId;
    private String fromWhere = "";
    private String userId;
    private String bookName;
    private String uniqueId;

    public OrderBookNotificationRequest(long requestId, final OrderBookNotificationParam param) {
        super(requestId, FeedApiURL.SendOrderNotificationUrl(), FeedAccept.FEED_ACCEPT_V1);
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        userId = param.getUserId();
        type = param.getType();
        isbn = param.getIsbn();
        bookId = param.getBook_id();
        pkgId = param.getPkg_id();
        bookName = param.getBookName();
        // uniqueId is the ISBN whatever the type, even though the isbn entity below is only filled
        // for type "0".
        uniqueId = isbn;
        fromWhere = param.getFromWhere();

        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        addEntity("type", type);
        // Only type "0" sends the ISBN. Any other type sends an empty isbn entity, while the
        // Subscription built later still records the stored isbn.
        addEntity("isbn", type.equals("0") ? isbn : "");
        addEntity("book_id", bookId);
        addEntity("pkg_id", pkgId);

        setRequestMethod(HttpRequest.RequestType.POST);
    }

    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream dataStream) {
        try {
            boolean readZipStream = false;
            String header = urlConnection.getHeaderField("Content-Encoding");
            if ("gzip".equals(header)) {
                readZipStream = true;
            }
            dataStream = (readZipStream) ? new GZIPInputStream(dataStream) : dataStream;
            String recvMsg = IOUtils.toString(dataStream, "UTF-8");
            try {
                Gson gson = new Gson();
                // JSONObject parses the body first, so malformed JSON raises JSONException; the
                // re-serialized text then goes to Gson.
                JSONObject pagejson = new JSONObject(recvMsg);
                String json = pagejson.toString();

                ServerOrderBookNotification subScribeServerRes = gson.fromJson(json, ServerOrderBookNotification.class);
                // A null result or a code other than 200 throws a plain Exception. That Exception
                // passes this inner JSONException catch and is reported by the outer catch in the
                // same way.
                if (subScribeServerRes != null && subScribeServerRes.getCode() == 200) {
                    isRequestSuccess = true;
                    switch (type) {
                        case "0":
                            break;
                        case "1":
                            break;
                        case "2":
                            break;
                        default:
                            break;
                    }
                    // Filled from constructor values rather than from the response, so it records
                    // what was sent.
                    Subscription s = new Subscription();
                    s.setBookId(bookId);
                    s.setBookISBN(isbn);
                    s.setUserId(userId);
                    s.setBookName(bookName);
                    s.setType(type);
                    s.setUniqueId(uniqueId);

                    BookLogic.getInstance().subscribeBookResult(s);
                    // The callback receives the fromWhere value supplied in the param, not the
                    // server response.
                    onSuccess(fromWhere);
                } else {
                    throw new Exception("json failed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, null, e.getMessage()));
        } finally {
            // Closing the gzip wrapper also closes the underlying stream; a plain stream is left
            // open for the caller.
            if (dataStream instanceof GZIPInputStream) {
                IOUtils.closeQuietly(dataStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "OrderBookNotificationRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // fromWhere is not passed to the param, so it is copied onto the clone directly.
        OrderBookNotificationParam param = new OrderBookNotificationParam(X_CSRF_TOKEN,
                X_AUTH_TOKEN, type, isbn, bookId, pkgId, userId, bookName);
        OrderBookNotificationRequest request = new OrderBookNotificationRequest(getId(), param);
        request.fromWhere = fromWhere;
        return request;
    }
}
