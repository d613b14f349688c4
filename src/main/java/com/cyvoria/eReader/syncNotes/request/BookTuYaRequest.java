/*
 * Uploads one doodle to the sync server, or deletes one by sync id. The doodle's path data is sent
 * as a JSON string, and up to two image files (finalImg and pathImg) are sent as file parts. As
 * with the other upload requests, a syncId in the data selects PUT, and success updates local
 * state by request type. After a create, both images are renamed with the server id. A failure
 * stops the note-sync run, except a 404 on DELETE.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncTuyaData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest.RequestType;

/**
 * 同步塗鴉. 上傳同步的塗鴉.
 */
public class BookTuYaRequest extends PISRequest {

	/**
	 * postData stays null for a delete, and mSyncId is set only by the delete constructor.
	 */
	private SyncTuyaData postData;
	
	private String mUserId;
	
	private String mSyncId;
	
	/**
	 * The delete constructor stores only the syncId; mUserId is left null on this path.
	 */
	public BookTuYaRequest(String userId,long timeout, String sessionId, String syncId) {
		super(userId, timeout, sessionId);
		mSyncId = syncId;
		setRequestMethod(RequestType.DELETE);
	}
	
	public BookTuYaRequest(String userId,long timeout, String sessionId, SyncTuyaData data) {
		super(userId, timeout, sessionId);
		mUserId = userId;
		postData = data;
		if(postData != null){
			// A doodle that already has a syncId is updated with PUT instead of being created.
			if(postData.syncId != null)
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
			// svg is an object, so Gson turns it into one JSON string and sends it as a single
			// form field.
			if (data.svg != null)
				addEntity("svg", new Gson().toJson(data.svg));
			if (data.note != null)
				addEntity("note", data.note);
			if (data.format != null)
				addEntity("format", data.format);
			if (data.isImport)
				addEntity("isImport", data.isImport + "");
			// Each image is attached only if its file exists, under the part names finalImg and
			// pathImg.
			if(data.finalImg != null && new File(data.finalImg).exists()){
				if (BuildFlag.openLog) {
					Log.e("BookTuYaRequest", "image path="+data.finalImg);
				}
				addFileEntity("finalImg", data.finalImg);
			}
			if(data.pathImg != null && new File(data.pathImg).exists()){
				if (BuildFlag.openLog) {
					Log.e("BookTuYaRequest", "image path="+data.pathImg);
				}
				addFileEntity("pathImg", data.pathImg);
			}
		}
	}
	
	@Override
	protected void onRequestFinished(InputStream inputStream) {
		super.onRequestFinished(inputStream);
		try {
			if(mType == RequestType.POST){
				String contentString = LogSystemManager.InputStreamTOString(inputStream);
				SystemManager.dbgLog("DeBug", "BookTuYaRequest contentString = " + contentString);
				Gson gson = new Gson();
				// Unlike the memo and line requests, parseBookTuyaData receives the whole response
				// object and the user id, not just ids.
				SyncTuyaData response = gson.fromJson(new InputStreamReader(LogSystemManager.StringTOInputStream(contentString)), SyncTuyaData.class);
				
				SyncNotesLogic.getInstance().parseBookTuyaData(response, mUserId);
				
				// Both images go to the personal paint directory. finalImg is renamed with
				// response.id and pathImg with response.id plus "_tuya", so an id of 42 gives
				// names based on 42 and 42_tuya.
				SyncNotesLogic.getInstance().reNameImage(mUserId, postData.finalImg, BookManager.getInstance().getPersonalBookPaintDir(), response.id, BookDBManager.SyncNoteType.BookTuYa);
				SyncNotesLogic.getInstance().reNameImage(mUserId, postData.pathImg, BookManager.getInstance().getPersonalBookPaintDir(), response.id+"_tuya", BookDBManager.SyncNoteType.BookTuYa);
				
				SystemManager.dbgLog("DeBug", "BookTuYaRequest response id = " + response.id);
				SystemManager.dbgLog("DeBug", "BookTuYaRequest response account = " + postData.finalImg + "," + 
				"syncStatus:"+(response.image != null) );
				
			}else if(mType == RequestType.PUT){
        		// PUT passes the whole uploaded object and the user id to clear the local modified
        		// state.
        		SyncNotesLogic.getInstance().restoreBookTuyaIsModified(postData, mUserId);
			}else if(mType == RequestType.DELETE){
				SystemManager.dbgLog("DeBug", "BookTuYaRequest deleteSyncId = " + mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}
			
		} catch (Exception e) {
			// Any exception stops the note-sync run and skips the success toast.
			e.printStackTrace();
			SyncNotesLogic.getInstance().stopUserNotesRequest();
			return;
		}
		
		if (BuildFlag.openLog)
			HBApplication.showToastMsg("送出同步塗鴉資料成功", false);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		
		// A 404 on delete still removes the local note for mSyncId; other failures stop the
		// note-sync run.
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
		
		// In log builds only, the error body is logged and a toast shows the response code.
		if (BuildFlag.openLog) {
			if (error != null) {
				try {
					InputStream is = urlConnection.getErrorStream();
					if (is != null) {
						String contentString = LogSystemManager
								.InputStreamTOString(is);
						Log.e("BookTuYaRequest", "contentString="+ contentString.trim());
					}
				} catch (Exception ex) {
				}
				HBApplication.showToastMsg("送出同步塗鴉資料失敗,Code(" + error.getResponseCode() + ")", false);
			}
		}
	}

}
