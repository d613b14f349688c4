/*
 * Fetches all memos, lines and doodles changed since a saved time. The whole body is read as one
 * SyncNotesData object and passed to SyncNotesLogic. The Last-Modified header is saved only when
 * data.isListNotNull() is true. Afterwards a download of doodle images not yet fetched is started.
 * Failures are only logged.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncNotesData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest.RequestType;

/**
 * 取得所有的同步資料 ( 心得. 劃線. 塗鴉 )
 */
public class GetSyncNotesRequest extends PISRequest {

	private String mLastModified;
	private String mUserId;

	public GetSyncNotesRequest(String userId, long timeout, String sessionId) {
		super(userId, timeout, sessionId);
		setRequestMethod(RequestType.GET);
		mUserId = userId;

		//取得所有 同步心得/同步劃線資料
		mLastModified = UserPreferencesManager.getInstance().getUserNotesLastModifiedTime();
		// The stored notes time is sent as since, kept apart from the reading-position time.
		addUrlParameter("since", mLastModified);

	}

	@Override
	protected void onRequestFinished(InputStream inputStream) {
		super.onRequestFinished(inputStream);

		String LastModifiedHeaderField = "";

		try {
			String contentString = LogSystemManager.InputStreamTOString(inputStream);

			SystemManager.dbgLog("DeBug", "GetSyncNotesRequest onRequestFinished contentString = " + contentString);

			Gson gson = new Gson();

			// The body is one JSON object rather than an array, parsed in a single Gson call.
			SyncNotesData data = gson.fromJson(new InputStreamReader(LogSystemManager.StringTOInputStream(contentString)), SyncNotesData.class);

			SyncNotesLogic.getInstance().parseUserNotesData(mUserId , data);

			// Only when data.isListNotNull() is true is the header saved, so an unchanged result
			// keeps the old since value.
			if(data.isListNotNull()){
				LastModifiedHeaderField = urlConnection.getHeaderField("Last-Modified");
				UserPreferencesManager.getInstance().setUserNotesLastModifiedTime(LastModifiedHeaderField);
			}
			
			// This runs after every parse that does not throw, even with no changed notes; an
			// earlier exception skips it.
			SyncNotesLogic.getInstance().executeGetBookTuYaNotYetDownloadImages(mUserId);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Logged, with the success toast, even if parsing threw.
		SystemManager.dbgLog("GetSyncNotesRequest", "取得所有同步筆記時間 Send Time=" + mLastModified + ", Save Time=" + LastModifiedHeaderField);

		if (BuildFlag.openLog)
			HBApplication.showToastMsg("取得所有同步筆記資料成功, send time=" +mLastModified, false);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		// A failure does not stop the note-sync run here.
		super.onRequestFail(error);

		SystemManager.dbgLog("DeBug","GetSyncNotesRequest requestFail error = " + error);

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
				HBApplication.showToastMsg("取得所有同步筆記資料失敗,Code("+ error.getResponseCode() + ")", false);
			}
		}
	}
}
