/*
 * Uploads one highlighted line to the sync server, or deletes one by sync id. Unlike memos and
 * doodles, a line has no file part: text offsets, chapter percent, color, note and highlighted
 * content are all sent as form fields. A syncId in the data selects PUT. On success, POST links
 * the server id to the local row, PUT clears the modified mark, and DELETE removes the local note.
 * A failure stops the note-sync run, except a 404 on DELETE.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncDrawlineData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest.RequestType;

/**
 * 同步劃線. 上傳同步的劃線.
 */
public class DrawLineRequest extends PISRequest {

	/**
	 * Only the delete constructor sets mSyncId; only the data constructor sets mData.
	 */
	private String mSyncId;
	
	private SyncDrawlineData mData;
	
	/**
	 * Builds a delete for the line with this syncId.
	 */
	public DrawLineRequest(String userId, long timeout, String sessionId, String syncId) {
		super(userId, timeout, sessionId);
		
		mSyncId = syncId;
		
		setRequestMethod(RequestType.DELETE);
	}

	/**
	 * The data is logged as JSON before any entity is added, even when it is null.
	 */
	public DrawLineRequest(String userId, long timeout, String sessionId, SyncDrawlineData data) {
		super(userId, timeout, sessionId);
		
		mData = data;
		
		Log.i("DeBug", "DrawLineRequest =  " + new Gson().toJson(data));

		if(mData != null){
			// A line already synced once carries a syncId and is sent with PUT.
			if(data.syncId != null)
				setRequestMethod(RequestType.PUT);
			
			if(data.bookId != null)
				addEntity("bookId", data.bookId);
			if(data.chapId != null)
				addEntity("chapId", data.chapId);
			
			if(data.chapPercent != null)
				addEntity("chapPercent", data.chapPercent);
			if (data.startOffset != null)
				addEntity("startOffset", data.startOffset);
			if (data.endOffset != null)
				addEntity("endOffset", data.endOffset);
			
			if(data.lastUpdate != null)
				addEntity("lastUpdate", data.lastUpdate);

			if (data.color != null)
				addEntity("color", data.color);
			if (data.note != null)
				addEntity("note", data.note);
			if (data.content != null)
				addEntity("content", data.content);
			
			if (data.chapName != null)
				addEntity("chapName", data.chapName);
			if (data.bookName != null)
				addEntity("bookName", data.bookName);			
			if (data.format != null)
				addEntity("format", data.format);
			// Only true is sent, as "true"; false adds nothing.
			if (data.isImport)
				addEntity("isImport", data.isImport + "");
			
		}
	}

	@Override
	protected void onRequestFinished(InputStream inputStream) {
		super.onRequestFinished(inputStream);
		
		try {
			if(mType == RequestType.POST){
				String contentString = LogSystemManager.InputStreamTOString(inputStream);
				
				SystemManager.dbgLog("DeBug", "DrawLineRequest onRequestFinished contentString = " + contentString);
				
				Gson gson = new Gson();
				SyncDrawlineData response = gson.fromJson(new InputStreamReader(LogSystemManager.StringTOInputStream(contentString)), SyncDrawlineData.class);
				
				// The image flag is always false here, and no image rename follows, because a line
				// is sent without a file part.
				SyncNotesLogic.getInstance().parseBookDrawLineData(mData._id ,response.id, false);
				
				SystemManager.dbgLog("DeBug", "DrawLineRequest onRequestFinished response id = " + response.id);
				SystemManager.dbgLog("DeBug", "DrawLineRequest onRequestFinished response account = " + response.account);
			}else if(mType == RequestType.PUT){
        		// PUT clears the modified mark on the local row mData._id.
        		SyncNotesLogic.getInstance().restoreDrawLineIsModified(mData._id);
			}else if(mType == RequestType.DELETE){
				SystemManager.dbgLog("DeBug", "DrawLineRequest deleteSyncId = " + mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}
			
		} catch (Exception e) {
			// Any exception stops the note-sync run and returns before the success toast.
			e.printStackTrace();
			SyncNotesLogic.getInstance().stopUserNotesRequest();
			return;
		}
		
		if (BuildFlag.openLog)
			HBApplication.showToastMsg("送出同步畫線資料成功", false);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		
		// A 404 on delete still removes the local note; other failures stop the note-sync run.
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
		
		// In log builds only, the server error body is logged and a toast shows the response code.
		if (BuildFlag.openLog) {
			if (error != null) {
				try {
					InputStream is = urlConnection.getErrorStream();
					if (is != null) {
						String contentString = LogSystemManager
								.InputStreamTOString(is);
						Log.e("DrawLineRequest", "contentString=" + contentString.trim());
					}
				} catch (Exception ex) {
				}
				HBApplication.showToastMsg("送出同步畫線資料失敗,Code("
						+ error.getResponseCode() + ")", false);
			}
		}
	}
}
