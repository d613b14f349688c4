/*
 * Fetches reading positions changed since a saved time and passes them to SyncNotesLogic. The
 * constructor sends the stored Last-Modified value as the since parameter. onRequestFinished
 * parses the JSON array one element at a time and hands the list on, then saves the response's
 * Last-Modified header only when at least one entry came back. Failures are only logged.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncLastReadData;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest.RequestType;

/**
 * 取得所有的同步資料 ( Last Read )
 */
public class GetSyncLastReadRequest extends PISRequest {

	private String mLastModified;
	private String mUserId;

	public GetSyncLastReadRequest(String userId, long timeout, String sessionId) {
		super(userId, timeout, sessionId);
		setRequestMethod(RequestType.GET);
		mUserId = userId;

		// The since value is the header saved by an earlier fetch that returned entries.
		mLastModified = UserPreferencesManager.getInstance().getUserLastReadLastModifiedTime();
		addUrlParameter("since", mLastModified);
	}

	@Override
	protected void onRequestFinished(InputStream inputStream) {
		super.onRequestFinished(inputStream);

		String LastModifiedHeaderField = "";
		try {
			String contentString = LogSystemManager.InputStreamTOString(inputStream);

			SystemManager.dbgLog("DeBug", "GetSyncLastReadRequest onRequestFinished contentString = " + contentString);

			Gson gson = new Gson();

			List<SyncLastReadData> list = new ArrayList<SyncLastReadData>();
			// A JSONException ends parsing early but is caught here, so entries parsed before the
			// bad element are still passed on; if the body is not an array at all, the list stays
			// empty.
			try {
				JSONArray array = new JSONArray(contentString);
				for (int i=0 ; i<array.length() ; i++) {
					// Each element is read back as a JSON string and deserialized by Gson on its
					// own.
					SyncLastReadData data = gson.fromJson(new InputStreamReader(LogSystemManager.StringTOInputStream(array.getString(i))), SyncLastReadData.class);
					list.add(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			SyncNotesLogic.getInstance().parseUserLastReadData(mUserId, list);

			// With an empty list the saved time is kept, so the next request asks with the same
			// since value.
			if(list.size() > 0){
				LastModifiedHeaderField = urlConnection.getHeaderField("Last-Modified");
				UserPreferencesManager.getInstance().setUserLastReadLastModifiedTime(LastModifiedHeaderField);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// This log and the toast run even when parsing threw; in that case Save Time is empty.
		SystemManager.dbgLog("GetSyncLastReadRequest", "取得所有同步閱讀進度時間 Send Time=" + mLastModified + ", Save Time=" + LastModifiedHeaderField);
		if (BuildFlag.openLog)
			HBApplication.showToastMsg("取得所有同步閱讀進度資料成功, send time=" +mLastModified, false);
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		// Unlike the upload requests, a failure here does not call stopUserNotesRequest.
		super.onRequestFail(error);

		SystemManager.dbgLog("DeBug","GetSyncLastReadRequest requestFail error = " + error);

		if (BuildFlag.openLog) {
			if (error != null) {
				try {
					InputStream is = urlConnection.getErrorStream();
					if (is != null) {
						String contentString = LogSystemManager
								.InputStreamTOString(is);
						Log.e("GetSyncLastReadRequest", "contentString="
								+ contentString.trim());
					}
				} catch (Exception ex) {
				}
				HBApplication.showToastMsg("取得所有同步閱讀進度資料失敗,Code("+ error.getResponseCode() + ")", false);
			}
		}
	}
}
