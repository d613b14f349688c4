/*
 * Sends the user's last-read positions to the sync server and passes the server's reply to
 * SyncNotesLogic. One constructor builds a batch request whose data field is a JSON array of
 * books, optionally flagged for reset. The other constructor switches to PUT and sends one book's
 * position as separate fields. onRequestFinished branches on the method: a POST reply goes to
 * parseUserLastReadData, and a PUT reply goes to parseBookLastReadData followed by
 * restoreBookLastReadIsModified. Any failure calls stopUserLastReadRequest, and toasts and
 * error-body logging appear only when BuildFlag.openLog is set.
 */
package com.cyvoria.eReader.syncNotes.request;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncLastReadData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * 最後閱讀進度Request
 */
public class BookLastReadRequest extends PISRequest {

    /**
     * Set only by the PUT constructor, which passes it back to restoreBookLastReadIsModified; it
     * stays null for the batch request.
     */
    private SyncLastReadData mData;
    private String mUserId;

    /**
     * POST (會帶多筆進來)
     */
    public BookLastReadRequest(String userID, long application, String modifiedTime, List<SyncLastReadData> dataList, boolean isResetPost, boolean isForceSync) {
        super(userID, application, modifiedTime);

        mUserId = userID;
        // With a null or empty list, no entity is added at all, not even reset, and the request
        // keeps the method set by the base class.
        if (dataList != null && dataList.size() > 0) {
            JSONArray jsonArray = new JSONArray();

            for (SyncLastReadData item : dataList) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Every item becomes one array element. When isForceSync is true, bookId is
                    // the only field sent. Otherwise, progress fields are added only for items
                    // whose isModify is exactly "1"; for example, an item with isModify "0" is
                    // sent as just its bookId.
                    if (item.bookId != null) {
                        jsonObject.put("bookId", item.bookId);
                    }
                    if (!isForceSync) {
                        if ((item.isModify != null) && item.isModify.equals("1")) {
                            if (item.chapId != null) {
                                jsonObject.put("chapId", item.chapId);
                            }
                            if (item.chapPercent != null) {
                                jsonObject.put("chapPercent", item.chapPercent);
                            }
                            if (item.bookPercent != null) {
                                jsonObject.put("bookPercent", item.bookPercent);
                            }
                            if (item.chapPage != null) {
                                jsonObject.put("chapPage", item.chapPage);
                            }
                            if (item.bookPage != null) {
                                jsonObject.put("bookPage", item.bookPage);
                            }
                            if (item.accPercent != null) {
                                jsonObject.put("accPercent", item.accPercent);
                            }
                        }
                    }
                    // If a put throws JSONException, this line is skipped, so that item is left
                    // out of the array rather than failing the whole batch.
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // reset is sent as "1" only when asked for, and the whole array goes into data as one
            // JSON string.
            if (isResetPost) {
                addEntity("reset", "1");
            }
            addEntity("data", jsonArray.toString());
            SystemManager.dbgLog("DeBug", "BookLastReadRequest POST data = " + jsonArray.toString());
            if (BuildFlag.openLog) {
                HBApplication.showToastMsg("送出同步閱讀進度中(POST)", false);
            }
        }
    }

    /**
     * PUT (會帶單筆進來)
     */
    public BookLastReadRequest(String userID, long application, String modifiedTime, SyncLastReadData data) {
        super(userID, application, modifiedTime);

        mUserId = userID;
        mData = data;
        // PUT sends each non-null field as its own entity rather than as a JSON array; a null data
        // adds no fields of its own.
        setRequestMethod(HttpRequest.RequestType.PUT);
        SystemManager.dbgLog("DeBug", "BookLastReadRequest onRequestFinished puting = " + modifiedTime);
        if (data != null) {
            if (data.bookId != null) {
                addEntity("bookId", data.bookId);
            }
            if (data.chapId != null) {
                addEntity("chapId", data.chapId);
            }
            if (data.chapPercent != null) {
                addEntity("chapPercent", data.chapPercent);
            }
            if (data.bookPercent != null) {
                addEntity("bookPercent", data.bookPercent);
            }
            if (data.chapPage != null) {
                addEntity("chapPage", data.chapPage);
            }
            if (data.bookPage != null) {
                addEntity("bookPage", data.bookPage);
            }
            if (data.accPercent != null) {
                addEntity("accPercent", data.accPercent);
            }
        }
        if (BuildFlag.openLog) {
            HBApplication.showToastMsg("送出同步閱讀進度中(PUT)", false);
        }
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        super.onRequestFinished(inputStream);

        // Response body
        try {
            if (mType == HttpRequest.RequestType.POST) {
                // A POST reply is a JSON array. Each element is turned back into a string and
                // parsed by Gson into a SyncLastReadData.
                String contentString = LogSystemManager.InputStreamTOString(inputStream);
                SystemManager.dbgLog("DeBug", "BookLastReadRequest onRequestFinished POST contentString = " + contentString);
                Gson myGson = new Gson();

                List<SyncLastReadData> dataList = new ArrayList<>();
                JSONArray contentJsonArray = null;
                try {
                    contentJsonArray = new JSONArray(contentString);
                    for (int i = 0; i < contentJsonArray.length(); i++) {
                        SyncLastReadData item =
                                myGson.fromJson(
                                        new InputStreamReader(
                                                LogSystemManager.StringTOInputStream(contentJsonArray.getString(i))), SyncLastReadData.class);
                        dataList.add(item);
                    }
                } catch (JSONException e) {
                    // A JSONException stops parsing at the bad element. Items parsed before it are
                    // still passed on, so parseUserLastReadData may receive a partial or empty
                    // list.
                    e.printStackTrace();
                }
                SyncNotesLogic.getInstance().parseUserLastReadData(mUserId, dataList);
                SystemManager.dbgLog("DeBug", "BookLastReadRequest onRequestFinished POST response size = " + dataList.size());


            } else if (mType == HttpRequest.RequestType.PUT) {
                String contentString = LogSystemManager.InputStreamTOString(inputStream);

                SyncLastReadData responseData =
                        new Gson().fromJson(
                                new InputStreamReader(
                                        LogSystemManager.StringTOInputStream(contentString)), SyncLastReadData.class);
                SyncNotesLogic.getInstance().parseBookLastReadData(responseData);
                SystemManager.dbgLog("DeBug", "BookLastReadRequest onRequestFinished PUT contentString = " + contentString);
                // Runs after the reply has been applied, and it uses the data that was sent, not
                // the reply.
                SyncNotesLogic.getInstance().restoreBookLastReadIsModified(mData, mUserId);
            }
        } catch (Exception e) {
            // Any other exception, including one thrown from SyncNotesLogic, is only printed, and
            // the success toast still shows when logging is on.
            e.printStackTrace();
        }
        if (BuildFlag.openLog) {
            HBApplication.showToastMsg("送出同步閱讀進度成功", false);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        // Any failure stops further last-read syncing, before the optional logging runs.
        SyncNotesLogic.getInstance().stopUserLastReadRequest();
        if (BuildFlag.openLog) {
            if (error != null) {
                try {
                    // Reads the HTTP error body from the connection only for the debug log; errors
                    // while reading it are ignored.
                    InputStream inputStream = urlConnection.getErrorStream();
                    if (inputStream != null) {
                        SystemManager.dbgLog("DeBug", "BookLastReadRequest onRequestFail contentString=" + LogSystemManager.InputStreamTOString(inputStream).trim());
                    }
                } catch (Exception ignored) {
                }

                HBApplication.showToastMsg("送出同步閱讀進度失敗,Code(" + error.getResponseCode() + ")", false);
            }
        }
    }

}
