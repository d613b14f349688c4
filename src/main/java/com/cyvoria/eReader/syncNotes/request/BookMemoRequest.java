/*
 * Uploads one book memo (a text note with an optional image) to the sync server, or deletes one by
 * its sync id. The String constructor builds a DELETE. The data constructor switches to PUT when
 * the memo already has a syncId, and it adds each non-null field as a form entity plus the image
 * file if that file exists. On success, onRequestFinished updates local state by request type:
 * POST records the server id and renames the image, PUT clears the modified mark, and DELETE
 * removes the local note. A failure stops the user's note-sync run through SyncNotesLogic, except
 * a 404 on DELETE.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncMemoData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest.RequestType;

/**
 * 上傳同步的心得.
 */
public class BookMemoRequest extends PISRequest {

	/**
	 * mSyncId is set only by the delete constructor and mData only by the data constructor, so
	 * each branch of onRequestFinished reads just the field its own constructor filled.
	 */
	private String mSyncId, mUserId;

	private SyncMemoData mData;
	
	/**
	 * Builds a delete of the memo with this syncId; both the success path and a 404 failure use
	 * mSyncId to remove the local note.
	 */
	public BookMemoRequest(String userId, long timeout, String sessionId, String syncId) {
		super(userId, timeout, sessionId);
		
		mSyncId = syncId;
		mUserId = userId;
		
		setRequestMethod(RequestType.DELETE);
	}

	public BookMemoRequest(String userId, long timeout, String sessionId, SyncMemoData data) {
		super(userId, timeout, sessionId);
		
		mData = data;
		mUserId = userId;
		
		Log.i("DeBug", "BookMemoRequest =  " + new Gson().toJson(data));
		
		// With null data no entities are added and the method stays as the superclass left it.
		if(mData != null){
			// An existing syncId means the memo is already on the server, so it is updated with
			// PUT; without one the method is not changed here, and only a POST reaches the create
			// branch in onRequestFinished.
			if(data.syncId != null)
				setRequestMethod(RequestType.PUT);
			
			if(data.bookId != null)
				addEntity("bookId", data.bookId);
			if(data.chapId != null)
				addEntity("chapId", data.chapId);
			
			if(data.lastUpdate != null)
				addEntity("lastUpdate", data.lastUpdate);

			if(data.chapPage != null)
				addEntity("chapPage", data.chapPage);
			
			if(data.bookPage != null)
				addEntity("bookPage", data.bookPage);

			if (data.chapName != null)
				addEntity("chapName", data.chapName);
			if (data.bookName != null)
				addEntity("bookName", data.bookName);
			
			if (data.note != null)
				addEntity("note", data.note);
			
			if (data.startOffset != null)
				addEntity("startOffset", data.startOffset);
			if (data.endOffset != null)
				addEntity("endOffset", data.endOffset);
			
			if (data.maskColorType != null)
				addEntity("maskColorType", data.maskColorType);
			
			if (data.format != null)
				addEntity("format", data.format);
			
			// Only true is sent, as the string "true"; false adds no entity at all.
			if (data.isImport)
				addEntity("isImport", data.isImport + "");

			// The image is attached as a file part only if the path names an existing file; a
			// missing file is dropped without notice.
			if(data.image != null && new File(data.image).exists()){
				if (BuildFlag.openLog) {
					Log.e("BookMemoRequest", "image path="+data.image);
				}
				addFileEntity("image", data.image);
			}
		}
		
	}

	@Override
	protected void onRequestFinished(InputStream inputStream) {
		super.onRequestFinished(inputStream);
		
		try {
			// The response JSON carries the new server id, which parseBookMemoData ties to the
			// local row mData._id, along with whether the server returned an image.
			if(mType == RequestType.POST){
				String contentString = LogSystemManager.InputStreamTOString(inputStream);
				
				SystemManager.dbgLog("DeBug", "BookMemoRequest onRequestFinished contentString = " + contentString);
				
				Gson gson = new Gson();
				SyncMemoData response = gson.fromJson(new InputStreamReader(LogSystemManager.StringTOInputStream(contentString)), SyncMemoData.class);
				
				SyncNotesLogic.getInstance().parseBookMemoData(mData._id ,response.id, response.image != null);
				
				// The local image path, the personal memo directory and the server id are handed
				// to reNameImage as a BookMemo note.
				SyncNotesLogic.getInstance().reNameImage(mUserId, mData.image, BookManager.getInstance().getPersonalBookMemoDir(), response.id, BookDBManager.SyncNoteType.BookMemo);
				
				SystemManager.dbgLog("DeBug", "BookMemoRequest onRequestFinished response id = " + response.id);
				SystemManager.dbgLog("DeBug", "BookMemoRequest onRequestFinished response account = " + response.account);
			}else if(mType == RequestType.PUT){
        		SyncNotesLogic.getInstance().restoreBookMemoIsModified(mData._id);
			}else if(mType == RequestType.DELETE){
				SystemManager.dbgLog("DeBug", "BookMemoRequest deleteSyncId = " + mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}
			
		} catch (Exception e) {
			// Any exception, such as an unparsable body, stops the note-sync run and returns
			// before the success toast.
			e.printStackTrace();
			SyncNotesLogic.getInstance().stopUserNotesRequest();
			return;
		}
		
		if (BuildFlag.openLog)
			HBApplication.showToastMsg("送出同步剪貼資料成功", false);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		
		// A 404 on delete is handled like success, and the local note for mSyncId is still
		// removed; any other delete failure, and every PUT or POST failure, stops the note-sync
		// run.
		if(mType == RequestType.DELETE){
			if(error.getResponseCode() == 404){
				SystemManager.dbgLog("DeBug", "BookMemoRequest 404 deleteSyncId = " + mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}else{
				SyncNotesLogic.getInstance().stopUserNotesRequest();
			}
		}else{
			SyncNotesLogic.getInstance().stopUserNotesRequest();
		}

		// In log builds only, the server's error body is read from the connection and logged;
		// errors while reading it are ignored.
		if (BuildFlag.openLog) {
			if (error != null) {
				try {
					InputStream is = urlConnection.getErrorStream();
					if (is != null) {
						String contentString = LogSystemManager
								.InputStreamTOString(is);
						Log.e("BookMemoRequest", "contentString=" + contentString.trim());
					}
				} catch (Exception ex) {
				}
				HBApplication.showToastMsg("送出同步剪貼資料失敗,Code(" + error.getResponseCode() + ")", false);
			}
		}
	}
}
