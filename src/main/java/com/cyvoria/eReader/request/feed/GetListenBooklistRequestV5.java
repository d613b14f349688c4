/*
 * Loads a user's listen booklists with a GET that carries CSRF and auth token headers plus the
 * user's mission auth cookies. When the body code is 200, SyncDataLogic parses the whole response
 * against the package id. The newest, commute and bedtime lists are then saved to user preferences
 * as sets of "category;product" strings, and the data section goes to onSuccess. A body code of
 * 401 posts an auth-abnormal event on the bus before failing, and every failure ends in onFail
 * with the HTTP status.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.ListenBooklistRequestParam;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerAudioInfo;
import com.cyvoria.eReader.server.data.ServerListenBooklist;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventAuthMissionAbnormal;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetListenBooklistRequestV5 extends FeedRequest {
	private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    private String userId = "";
    private String categoryId = "";
    private String packageId = "";
    private String productId = "";
	
	/**
	 * The param values are kept in fields so clone can rebuild the request. userId must be
	 * assigned before the cookie lookup below, which is keyed by it.
	 */
	public GetListenBooklistRequestV5(long id, ListenBooklistRequestParam param) {
		super(id, FeedApiURL.GetListenBooklist(), FeedAccept.FEED_ACCEPT_V1);
        X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
        X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
        this.userId = param.getUserId();
        this.packageId = param.getPackageId();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		setRequestMethod(HttpRequest.RequestType.GET);
        setCookiesHeader(SyncDataLogic.getInstance().getMissionAuthCookies(this.userId));
	}
	
	@Override
	protected void onRequestFinished(InputStream is) {
		try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                is = new GZIPInputStream(is);
            }
			ServerListenBooklist serverData = new Gson().fromJson(new InputStreamReader(is),
					ServerListenBooklist.class);
			if (serverData != null
                    && serverData.getCode() == 200) {
                // Parsing runs before the preferences are written and before onSuccess, so both
                // see the same response.
                SyncDataLogic.getInstance().parseListenBooklist(serverData, packageId);
                ServerListenBooklist.BooklistData data = serverData.getData();
                // With no data section the stored lists stay as they were, and onSuccess still
                // receives null.
                if (data != null) {
                    saveListenBooklistToPref(UserPreferencesManager.LISTEN_TYPE.NEW_RELEASE, data.getNewest());
                    saveListenBooklistToPref(UserPreferencesManager.LISTEN_TYPE.COMMUTE, data.getCommute());
                    saveListenBooklistToPref(UserPreferencesManager.LISTEN_TYPE.BEDTIME, data.getBedtime());
                }
                onSuccess(serverData.getData());
            } else if (serverData != null && serverData.getCode() == 401) {
                BusProvider.getInstance().post(new RequestEventAuthMissionAbnormal());
                throw new Exception("Error <--------------------------------------> Token abnormal");
            } else {
                throw new Exception("Error <--------------------------------------> = null");
            }
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
			return;
		} finally {
			if (is instanceof GZIPInputStream) {
				FileUtil.safeClose(is);
			}
		}
	}
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "GetListenBooklistRequestV5 onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {
        // The param is rebuilt from the stored tokens and ids, in the order its constructor takes
        // them.
        ListenBooklistRequestParam param = new ListenBooklistRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, packageId, userId);
		return new GetListenBooklistRequestV5(this.getId(), param); 
	}

    /**
     * A null list leaves that type's stored set untouched, while an empty list stores an empty
     * set. Duplicates collapse in the set: two entries with cat_id "12" and product_id "34" both
     * become "12;34", so one string is stored.
     */
    private void saveListenBooklistToPref(UserPreferencesManager.LISTEN_TYPE type, List<ServerAudioInfo.AudioInfo> list) {
        if (list == null) {
            return;
        }
        Set<String> audioBookSet = new HashSet<String>();
        for (ServerAudioInfo.AudioInfo info : list) {
            audioBookSet.add(info.getCat_id() + ";" + info.getProduct_id());
        }
        UserPreferencesManager.getInstance().setPrefListenBooklist(userId, type, audioBookSet);
    }
}
