/*
 * Sends an in-app purchase receipt to the feed server by POST, with the session key, item id and
 * receipt as entities. A result code of "0" hands the item id and receipt back through onSuccess
 * as an IapUnSendData. Every failure path also hands them back inside the RequestError's extend
 * object. That covers a non-zero code, a null parse result or an exception, and the server's error
 * message is added when the response carries one.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.data.IapUnSendData;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerSendIapReceipt;
import com.cyvoria.eReader.util.FileUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SendIapReceiptRequest extends FeedRequest {
    private String sessionKey;
    private String itemId;
    private String token;

    public SendIapReceiptRequest(long requestId, String sessionKey, String itemId, String receipt) {
        super(requestId, FeedApiURL.SendIapReceipt(), FeedAccept.FEED_ACCEPT_V1);
        setRequestMethod(HttpRequest.RequestType.POST);
        addEntity("sessionKey", sessionKey);
        addEntity("iap_item_id", itemId);
        addEntity("receipt", receipt);

        this.sessionKey = sessionKey;
        this.itemId = itemId;
        // The receipt is kept as token so that clone and every callback can return it.
        this.token = receipt;
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // Logs the URL and returns it unchanged, since the entities travel in the POST body.
        Log.d("SendIapReceiptRequest", "mURL = " + mURL);

        return mURL;
    }

    @Override
    protected void onRequestFinished(InputStream dataStream) {
        Log.d("SendIapReceiptRequest", "onRequestFinished");

        try {
            // 判斷是否需要解壓縮，再解析回傳的資料
            boolean readZipStream = false;
            String header = urlConnection.getHeaderField("Content-Encoding");
            if ("gzip".equals(header)) {
                readZipStream = true;
            }

            Reader reader = null;
            Gson gson = new Gson();

            dataStream = (readZipStream) ? new GZIPInputStream(dataStream) : dataStream;
            reader = new InputStreamReader(dataStream);
            ServerSendIapReceipt data = gson.fromJson(reader, ServerSendIapReceipt.class);

            if (data != null) {
                // Only "0" counts as success; any other code attaches the server's error message
                // to the extend object.
                if (data.getResultCode().equals("0")) {
                    onSuccess(new IapUnSendData(this.itemId, this.token));
                } else {
                    RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode);
                    error.setExtendObject(new IapUnSendData(this.itemId, this.token, data.getErrorMessage()));
                    onFail(error);
                }
            } else {
                // A null parse result, such as from an empty body, fails with only the item id and
                // receipt attached.
                RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode);
                error.setExtendObject(new IapUnSendData(this.itemId, this.token));
                onFail(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode);
            error.setExtendObject(new IapUnSendData(itemId, token));
            onFail(error);
        } finally {
            if (dataStream instanceof GZIPInputStream) {
                FileUtil.safeClose(dataStream);
            }
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        // Logs the HTTP response code and message after the base class has handled the failure.
        Log.d("SendIapReceiptRequest", "onRequestFail:" + error.getResponseCode() + " msg:" + error.getErrorMsg());
    }

    @Override
    public Request clone() {
        // Rebuilds with the same id; the new object's constructor re-adds the three entities and
        // POST.
        return new SendIapReceiptRequest(getId(), sessionKey, itemId, token);
    }
}
