package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.adapter.MissionExchangeAdapter;
import com.cyvoria.eReader.data.BlogCategoriesRequestParam;
import com.cyvoria.eReader.data.BlogCategoryDataRequestParam;
import com.cyvoria.eReader.data.MissionActivityAnswerDownloadListRequestParam;
import com.cyvoria.eReader.data.MissionActivityContentRequestParam;
import com.cyvoria.eReader.data.MissionActivityRequestParam;
import com.cyvoria.eReader.data.MissionActivitySearchListRequestParam;
import com.cyvoria.eReader.data.MissionAuthTokenRequestParam;
import com.cyvoria.eReader.data.MissionAwardsRequestParam;
import com.cyvoria.eReader.data.MissionDoExchangeRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRecordRequestParam;
import com.cyvoria.eReader.data.MissionExchangeRequestParam;
import com.cyvoria.eReader.data.MissionOTPRequestParam;
import com.cyvoria.eReader.data.MissionPointsRequestParam;
import com.cyvoria.eReader.data.MissionSignInRequestParam;
import com.cyvoria.eReader.data.MissionTokenLogoutRequestParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.mission.MissionFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetMissionActivityRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionAwardsRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionExchangeRequestV5;
import com.cyvoria.eReader.request.feed.GetMissionTokenLogoutRequestV5;
import com.cyvoria.eReader.server.data.ServerAudioPkgCategory;
import com.cyvoria.eReader.server.data.ServerBlogCategories;
import com.cyvoria.eReader.server.data.ServerBlogCategoryData;
import com.cyvoria.eReader.server.data.ServerMissionActivityAnswerDownloadList;
import com.cyvoria.eReader.server.data.ServerMissionActivitySearchList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;

public class SyncDataLogic {

    private Context cxt;

    // mission
    public void parseMissionActivitySearchList(ServerMissionActivitySearchList rspData){
        String userId = SystemManager.getInstance().getCurrentUser();
        // The current user's earlier rows are deleted before inserting, so each call leaves
        // exactly the rows written below.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivitySearchList,
                "userId = ? ",
                new String[]{userId});

        ContentValues cv = null;
        List<ContentValues> values = new ArrayList<>();
        String dataId = System.currentTimeMillis()/1000L + "";
        // Three placeholder rows are written, each with a dataId one higher than the last,
        // starting at the current time in seconds. For example, 1700000000 gives 1700000000,
        // 1700000001 and 1700000002. The response content is not stored.
        for (int i=0; i<3; i++) {
            cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("dataId", dataId);
            values.add(cv);
            dataId = (Long.parseLong(dataId)+1)+"";
        }
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];

            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivitySearchList, _cv);
        }

        values.clear();
    }

    public void parseMissionActivityAnswerDownloadList(ServerMissionActivityAnswerDownloadList rspData){
        String userId = SystemManager.getInstance().getCurrentUser();
        // The current user's rows are deleted first, so only the row written by this call remains.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAnswerDownloadList,
                "userId = ? ",
                new String[]{userId});

        ContentValues cv = null;
        List<ContentValues> values = new ArrayList<>();
        // Only one placeholder row is stored. Its dataId is the current time in whole seconds, and
        // the response content is not copied.
        String dataId = System.currentTimeMillis()/1000L + "";
        cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("dataId", dataId);
        values.add(cv);
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];

            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAnswerDownloadList, _cv);
        }

        values.clear();
    }

    //任務Log-in
    public long getMissionAuthTokenV5(MissionAuthTokenRequestParam requestParam) {
        // The task number returned by addRequestTask is passed back so that callers can match its
        // later result. Each sync and get method below returns the number the same way.
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AUTH_TOKEN_v5, requestParam);
        return taskNo;
    }
    //任務Logout
    public boolean clearMissionAuthTokenV5(MissionTokenLogoutRequestParam requestParam) {
        // A null parameter returns false without any network call.
        if (requestParam == null) return false;
        boolean bReturn = true;
        long requestId = Request.generateRequestId(GetMissionTokenLogoutRequestV5.class, true);
        GetMissionTokenLogoutRequestV5 request = new GetMissionTokenLogoutRequestV5(requestId, requestParam);
        try {
            // The result of executeHttp is returned as it is. Any exception becomes false.
            bReturn = request.executeHttp();
        } catch (Exception e) {
            bReturn = false;
            e.printStackTrace();
        }
        return bReturn;
    }
    //任務點數
    public long getMissionPointsV5(MissionPointsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_POINTS_v5, requestParam);
        return taskNo;
    }
    public boolean syncMissionPointsV5() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        // With no stored token for the current user, nothing is queued and false is returned. The
        // send and get methods below follow the same rule.
        if (token == null) return false;
        MissionPointsRequestParam requestParam = new MissionPointsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        // The request goes through the singleton instance rather than this object.
        SyncDataLogic.getInstance().getMissionPointsV5(requestParam);
        return true;
    }
    //任務列表
    public long syncMissionActivityV5(MissionActivityRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_V5, requestParam);
        return taskNo;
    }
    //任務內容
    public long syncMissionActivityContentV5(MissionActivityContentRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_CONTENT_V5, requestParam);
        return taskNo;
    }
    //簽到獎勵
    public long syncMissionSignInV5(MissionSignInRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_SIGNIN_V5, requestParam);
        return taskNo;
    }
    //得獎紀錄列表
    public long syncMissionAwardsV5(MissionAwardsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_V5, requestParam);
        return taskNo;
    }
    //得獎記錄檢視
    public long syncMissionAwardsContentV5(MissionAwardsRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_AWARDS_CONTENT_V5, requestParam);
        return taskNo;
    }
    //點數兌換
    public long syncMissionExchangeV5(MissionExchangeRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_V5, requestParam);
        return taskNo;
    }
    //開始兌換
    public long syncMissionDoExchangeV5(MissionDoExchangeRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_DOEXCHANGE_V5, requestParam);
        return taskNo;
    }
    //兌換紀錄
    public long syncMissionExchangeRecordV5(MissionExchangeRecordRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_EXCHANGE_RECORD_V5, requestParam);
        return taskNo;
    }
    //答題帳號列表
    public long syncMissionActivitySearchListV5(MissionActivitySearchListRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_SEARCH_LIST_V5, requestParam);
        return taskNo;
    }
    //答題帳號使用
    public long syncMissionActivityAnswerDownloadListV5(MissionActivityAnswerDownloadListRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_ACTIVITY_ANSWER_DOWNLOAD_LIST_V5, requestParam);
        return taskNo;
    }
    public boolean sendMissionRequest(boolean isSyncCurrentPage) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // The tab stored as "0", "1" or "2" is refreshed first. The other two tabs are queued only
        // when isSyncCurrentPage is true. Any other stored value queues nothing but still returns
        // true.
        if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("0")) {
            sendMissionActivityRequest();
            if (isSyncCurrentPage) {
                // The awards request is queued only for a logged-in user, in every branch.
                if (PersonalLogic.getInstance().isLogin())
                    sendMissionAwardsRequest();
                sendMissionExchangeRequest();
            }
        } else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("1")) {
            if (PersonalLogic.getInstance().isLogin())
                sendMissionAwardsRequest();
            if (isSyncCurrentPage) {
                sendMissionActivityRequest();
                sendMissionExchangeRequest();
            }
        } else if (UserPreferencesManager.getInstance().getMissionCategoryLastSelected(userId).equals("2")) {
            sendMissionExchangeRequest();
            if (isSyncCurrentPage) {
                sendMissionActivityRequest();
                if (PersonalLogic.getInstance().isLogin())
                    sendMissionAwardsRequest();
            }
        }
        return true;
    }

    /**
     * Unlike sendMissionRequest, this always covers all three tabs, regardless of the tab last
     * selected.
     */
    public boolean sendMissionRequestV2() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // Runs the activity, awards and exchange requests synchronously
        try {
            MissionActivityRequestParam requestParam = new MissionActivityRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
            long taskNo = Request.generateRequestId(GetMissionActivityRequestV5.class, true);
            GetMissionActivityRequestV5 request = new GetMissionActivityRequestV5(taskNo, requestParam);
            // executeHttp runs on the calling thread, so this method must not be called on the
            // main thread.
            request.executeHttp();

            // For a logged-in user the awards task is queued and the awards request is also run
            // directly. Both paths reach the server.
            if (PersonalLogic.getInstance().isLogin()) {
                sendMissionAwardsRequest();

                MissionAwardsRequestParam vRequestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
                long _taskNo = Request.generateRequestId(GetMissionAwardsRequestV5.class, true);
                GetMissionAwardsRequestV5 _request = new GetMissionAwardsRequestV5(_taskNo, vRequestParam);
                _request.executeHttp();
            }

            // The exchange request is queued as well as run inline below.
            sendMissionExchangeRequest();
            MissionExchangeRequestParam eRequestParam = new MissionExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
            long eTaskNo = Request.generateRequestId(GetMissionExchangeRequestV5.class, true);
            GetMissionExchangeRequestV5 eRequest = new GetMissionExchangeRequestV5(eTaskNo, eRequestParam);
            eRequest.executeHttp();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean sendMissionActivityRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionActivityRequestParam requestParam = new MissionActivityRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionActivityV5(requestParam);
        return true;
    }

    public boolean getMissionActivityContent(MissionFragment.MissionActivityType type, String book_list_id, String book_id, String book_name) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionActivityContentRequestParam requestParam = new MissionActivityContentRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId,
                type, book_list_id, book_id, book_name);
        SyncDataLogic.getInstance().syncMissionActivityContentV5(requestParam);
        return true;
    }

    public boolean sendMissionAwardsRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionAwardsRequestParam requestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionAwardsV5(requestParam);
        return true;
    }

    public boolean getMissionAwardsContent(MissionFragment.MissionAwardsType type, String HamiBook_book_id, String book_id, String book_name, String book_list_id) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionAwardsRequestParam requestParam = new MissionAwardsRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, type,
                HamiBook_book_id, book_id, book_name, book_list_id);
        SyncDataLogic.getInstance().syncMissionAwardsContentV5(requestParam);
        return true;
    }

    public boolean sendMissionExchangeRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionExchangeRequestParam requestParam = new MissionExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId);
        SyncDataLogic.getInstance().syncMissionExchangeV5(requestParam);
        return true;
    }

    public boolean sendMissionDoExchangeRequest(MissionExchangeAdapter.DoExchangeData doExchangeData) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        // The request takes doExchangeData.clone() rather than the caller's instance. A null
        // doExchangeData throws before anything is queued.
        MissionDoExchangeRequestParam requestParam = new MissionDoExchangeRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, doExchangeData.clone());
        SyncDataLogic.getInstance().syncMissionDoExchangeV5(requestParam);
        return true;
    }

    public boolean sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE type) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionExchangeRecordRequestParam requestParam = new MissionExchangeRecordRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, type);
        SyncDataLogic.getInstance().syncMissionExchangeRecordV5(requestParam);
        return true;
    }
    /**
     * No token check is made here. Without a token, the call below returns false and nothing is
     * queued.
     */
    public void sendMissionAllTypeExchangeRecordRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();

        // Stored value "0" selects POINTS and "1" selects EXCHANGES. Any other value, including an
        // unexpected one, selects COUPONS.
        if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("0")) {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.POINTS);
        } else if (UserPreferencesManager.getInstance().getMissionExchangeRecord(userId).equals("1")) {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.EXCHANGES);
        } else {
            sendMissionExchangeRecordRequest(MissionExchangeRecordRequestParam.EXCHANGE_RECORD_TYPE.COUPONS);
        }
    }

    public boolean syncMissionSignInRecord(String nowdate, boolean isAdd) {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        if (token == null) return false;

        MissionSignInRequestParam requestParam = new MissionSignInRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), userId, nowdate, isAdd);
        SyncDataLogic.getInstance().syncMissionSignInV5(requestParam);
        return true;
    }

    public long getMissionOTPRequest() {
        String userId = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager.MissionToken token = UserPreferencesManager.getInstance().getMissionAuthToken(userId);
        // -1 signals that there is no token, in place of a task number.
        if (token == null) return -1;

        // The OTP parameter carries only the two tokens, with no user id.
        Object requestParam = new MissionOTPRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN());
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_MISSION_OTP_V5, requestParam);
        return taskNo;
    }

    /**
     * The value is whatever BookDBManager returns for the click update.
     */
    public int setMissionBookDownloadListClicked(String isbn, String bookId, String bookName) {
        int bReturn = 0;
        bReturn = BookDBManager.getInst().setMissionBookDownloadListClicked(isbn, bookId, bookName);
        return bReturn;
    }

    /**
     * Builds a Cookie header value from the two stored values for dataName. For example, values
     * "a" and "b" give "XSRF-TOKEN=a;hami_missions=b".
     */
    public String getMissionAuthCookies(String dataName) {
        return String.format("XSRF-TOKEN=%s;hami_missions=%s",
                UserPreferencesManager.getInstance().getMissionXSRFTOKEN(dataName),
                UserPreferencesManager.getInstance().getMissionHamiSessions(dataName));
    }

	public long getBlogCategoriesV5(BlogCategoriesRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORIES_V5, requestParam);
        return taskNo;
    }

    public long getBlogCategoryDataV5(BlogCategoryDataRequestParam requestParam) {
        long taskNo = HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BLOG_CATEGORY_DATA_V5, requestParam);
        return taskNo;
    }

    public void parseBlogCategories(String userId, ServerBlogCategories rspData) {
        // Whole seconds are used as the stamp that marks rows written by this call, for the
        // cleanup delete below.
        long lastModified = System.currentTimeMillis() / 1000L;

        List<ServerBlogCategories.Category> data = rspData.getData();
        int size = data.size();
        List<ContentValues> values = new ArrayList<>();
        for (int i = 0 ; i<size; i++) {
            ServerBlogCategories.Category category = data.get(i);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("categoryId", category.getId());
            cv.put("categoryName", category.getName());
            cv.put("lastModified", lastModified);
            // listorder is 1-based and follows the server's list order.
            cv.put("listorder", i + 1);
            values.add(cv);
        }

        // The new rows are inserted before the old ones are deleted, so this user always has
        // category rows in the table during a refresh.
        if (values.size() > 0) {
            ContentValues[] _cv = new ContentValues[values.size()];
            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BlogCategories, _cv);
        }

        values.clear();

        // Every row for this user not stamped with this call's lastModified is removed, leaving
        // only this response's categories. If the response list is empty, nothing is inserted and
        // all of this user's categories are deleted. Two calls within the same second share a
        // stamp, so both sets of rows would survive.
        cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategories,
                "userId = ? AND lastModified <> ?",
                new String[]{userId, lastModified + ""});
    }

    public void parseBlogCategoryData(String userId, String categoryId, ServerBlogCategoryData rspData) {
        // The stamp is the same seconds value as in parseBlogCategories, cast to int. The delete
        // compares it as a string, so insert and delete must use the same value.
        int lastModified = (int) (System.currentTimeMillis() / 1000L);
        List<ServerBlogCategoryData.CategoryData> data = rspData.getData();

        List<ContentValues> values = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            ServerBlogCategoryData.CategoryData categoryData = data.get(i);
            ContentValues cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("categoryId", categoryId);
            cv.put("articleId", categoryData.getId());
            cv.put("post_excerpt", categoryData.getPost_excerpt());
            cv.put("guid", categoryData.getGuid());
            cv.put("pic", categoryData.getPic());
            cv.put("post_title", categoryData.getPost_title());
            cv.put("listorder", i + 1);
            cv.put("book_id", categoryData.getBook_id());
            cv.put("lastModified", lastModified);
            values.add(cv);
        }

        if (!values.isEmpty()) {
            ContentValues[] _cv = new ContentValues[values.size()];
            values.toArray(_cv);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_BlogCategoryData, _cv);
        }

        values.clear();

        // The cleanup is limited to one user and one category, so other categories' articles are
        // kept. An empty response clears this category entirely.
        cxt.getContentResolver().delete(BookDBProvider.URI_BlogCategoryData,
                "userId = ? AND categoryId = ? AND lastModified != ?",
                new String[]{userId, categoryId, String.valueOf(lastModified)});
    }

    // set audio category
    public int parseAudioPkgCategory(ServerAudioPkgCategory response){
        // A null response returns -1 before anything is cleared, so existing rows stay in place.
        if (response == null )
            return -1;
        String userId = SystemManager.getInstance().getCurrentUser();
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();
        ContentValues cv = null;
        ServerAudioPkgCategory.Data data = response.getData();
        if (data != null) {
            Map<String, Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj>> pkg = data.pkg;
            if (pkg != null && pkg.size() > 0) {
                for (Map.Entry<String, Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj>> entry : pkg.entrySet()) {
                    String packageId = entry.getKey();
                    Map<String, ServerAudioPkgCategory.ServerPkgCategoryObj> value = entry.getValue();
                    if (value != null && value.size() > 0) {
                        for (Map.Entry<String, ServerAudioPkgCategory.ServerPkgCategoryObj> e : value.entrySet()) {
                            String id = e.getKey();
                            ServerAudioPkgCategory.ServerPkgCategoryObj obj = e.getValue();
                            cv = new ContentValues();
                            cv.put("userId", userId);
                            cv.put("packageId", packageId);
                            cv.put("categoryId", id);
                            cv.put("categoryName", obj.name);
                            // priority comes from the object's id parsed as an integer. A
                            // non-numeric id throws NumberFormatException before the old rows are
                            // cleared.
                            cv.put("priority", Integer.valueOf(obj.id));
                            values.add(cv);
                        }
                    }
                }
            }
        }
        // The existing categories are cleared even when the response gave no rows, so an empty or
        // missing data section leaves the table empty and returns -1.
        clearAudioPkgCategory();
        if (values.size() > 0) {
            ContentValues[] cvArray = new ContentValues[values.size()];
            values.toArray(cvArray);
            // The return value is the count reported by bulkInsert. Empty input returns -1 instead
            // of 0.
            return cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioCategories, cvArray);
        }else
            return -1;
    }

}
