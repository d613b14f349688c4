/*
 * Sends one bookmark to the sync server to create, update or delete it, and applies the server's
 * reply through SyncNotesLogic. The data constructor sends each non-null field, plus the image
 * file when it exists and decodes. It switches to PUT when the bookmark already has a sync ID,
 * while the sync-ID constructor issues a DELETE. onRequestFinished branches on the method: POST
 * links the local record to the new server id and renames its image, PUT clears the modified flag,
 * and DELETE removes local data. Failures, and exceptions while handling a reply, stop the notes
 * request run.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

/**
 * 書籤Request
 */
public class BookMarkRequest extends PISRequest {

    /**
     * mData and mUserId stay null for DELETE requests, and mSyncId is set only for DELETE.
     */
    private SyncMarkData mData;
    private String mUserId;
    private String mSyncId;

    /**
     * DELETE
     */
    public BookMarkRequest(String userID, long application, String modifiedTime, String syncID) {
        super(userID, application, modifiedTime);
        this.mSyncId = syncID;
        setRequestMethod(HttpRequest.RequestType.DELETE);
    }

    /**
     * POST、PUT
     */
    public BookMarkRequest(String userID, long application, String modifiedTime, SyncMarkData data) {
        super(userID, application, modifiedTime);
        mUserId = userID;
        mData = data;
        if (mData != null) {
            // A bookmark that already has a sync ID is sent with PUT; without one, the method set
            // by the base class is kept.
            if (data.syncId != null) {
                setRequestMethod(HttpRequest.RequestType.PUT);
            }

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
            if (data.chapName != null) {
                addEntity("chapName", data.chapName);
            }
            if (data.bookName != null) {
                addEntity("bookName", data.bookName);
            }

            if (data.lastUpdate != null) {
                addEntity("lastUpdate", data.lastUpdate);
            }
            if (data.format != null) {
                addEntity("format", data.format);
            }
            // isImport is sent only when it is true, as the string "true".
            if (data.isImport) {
                addEntity("isImport", data.isImport + "");
            }
            if (data.image != null) {
                File imageFile = new File(data.image);
                if (imageFile.exists()) {
                    if (BuildFlag.openLog) {
                        Log.e("BookMarkRequest", "image path=" + data.image);
                    }

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, only the size is read and no bitmap is
                        // allocated. A file that cannot be decoded leaves outWidth and outHeight
                        // at -1, so it is not attached.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(data.image, options);

                        // 只上傳可解碼的圖片
                        if (options.outWidth != -1 && options.outHeight != -1) {
                            addFileEntity("image", data.image);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        super.onRequestFinished(inputStream);

        // Response body
        try {
            if (mType == HttpRequest.RequestType.POST) {
                String contentString = LogSystemManager.InputStreamTOString(inputStream);
                SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished contentString = " + contentString);
                SyncMarkData data =
                        new Gson().fromJson(
                                new InputStreamReader(
                                        LogSystemManager.StringTOInputStream(contentString)), SyncMarkData.class);
                // The server assigns the id. The local record _id is linked to data.id, with a
                // flag for whether the reply carries an image, and the uploaded image file is
                // renamed in the bookmark directory to match that id.
                SyncNotesLogic.getInstance().parseBookMarkData(mData._id, data.id, data.image != null);
                SyncNotesLogic.getInstance().reNameImage(mUserId, mData.image, BookManager.getInstance().getPersonalBookMarkDir(), data.id, BookDBManager.SyncNoteType.BookMark);
                SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished response id = " + data.id);
                SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished response account = " + data.account);


            } else if (mType == HttpRequest.RequestType.PUT) {
                // An update only needs the local modified flag cleared, so the reply body is not
                // read.
                SyncNotesLogic.getInstance().restoreBookMarkIsModified(mData._id);
            } else if (mType == HttpRequest.RequestType.DELETE) {
                SystemManager.dbgLog("DeBug", "BookMarkRequest deleteSyncId = " + mSyncId);
                SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
            }
        } catch (Exception e) {
            // Any exception stops the remaining notes requests and returns before the success
            // toast.
            e.printStackTrace();
            SyncNotesLogic.getInstance().stopUserNotesRequest();
            return;
        }
        if (BuildFlag.openLog) {
            HBApplication.showToastMsg("送出同步書籤資料成功", false);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        // A DELETE that gets 404 means the server no longer has the bookmark, so the local record
        // is removed as if the delete had succeeded. Any other failure stops the notes request
        // run.
        if(mType == HttpRequest.RequestType.DELETE){
            if(error.getResponseCode() == 404) {
                SystemManager.dbgLog("DeBug", "BookMemoRequest 404 deleteSyncId = " + mSyncId);
                SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
            }else {
                SyncNotesLogic.getInstance().stopUserNotesRequest();
            }
        }else {
            SyncNotesLogic.getInstance().stopUserNotesRequest();
        }
        if (BuildFlag.openLog) {
            if (error != null) {
                try {
                    // Reads the error body only for the debug log; failures while reading it are
                    // ignored.
                    InputStream inputStream = urlConnection.getErrorStream();
                    if (inputStream != null) {
                        Log.e("BookMarkRequest", "contentString=" + LogSystemManager.InputStreamTOString(inputStream).trim());
                    }
                } catch (Exception ignored) {
                }

                HBApplication.showToastMsg("送出同步書籤資料失敗,Code(" + error.getResponseCode() + ")", false);
            }
        }
    }

}
