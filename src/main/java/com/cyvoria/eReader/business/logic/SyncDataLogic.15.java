package com.cyvoria.eReader.business.logic;

import android.util.Pair;
import com.cyvoria.eReader.data.AudioBookListRequestParam;
import com.cyvoria.eReader.data.AudioDownloadLogRequestParam;
import com.cyvoria.eReader.data.AudioInfoRequestParam;
import com.cyvoria.eReader.data.AudioPkgCategoryRequestParam;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.data.GetArDataRequestParam;
import com.cyvoria.eReader.data.GetBookSearchResultParam;
import com.cyvoria.eReader.data.GetCompanyArDataRequestParam;
import com.cyvoria.eReader.data.GetFavoriteParam;
import com.cyvoria.eReader.data.GetNewARObjZipRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRecommendRequestParam;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.GetRecommenderRequestParam;
import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.data.ListenBooklistRequestParam;
import com.cyvoria.eReader.data.PrivacyStatementConfirmLogRequestParam;
import com.cyvoria.eReader.data.SummaryData;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.data.WorldBookDayUserLocationParam;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetHomeDataRequest;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetMissionAuthToken;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.List;

public class SyncDataLogic {

    /**
     * Returns -1 without queueing when the current user has no mission token.
     */
    public long getAudioPkgCategoryV5(boolean showProgress) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        Object[] params = new Object[] {
                new AudioPkgCategoryRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        currentUser,
                        showProgress
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_PKGCATEGORY_V5, params);
    }

    /**
     * Wraps one ID in a list and never shows progress.
     */
    public long getAudioBookListV5(String srcBookId, String pkgId, boolean isUpate) {
        List<String> srcBookIDList = new ArrayList<String>();
        srcBookIDList.add(srcBookId);
        return getAudioBookListV5(srcBookIDList, pkgId, isUpate, false);
    }

    /**
     * Returns -1 and queues nothing when there is no mission token for the current user, the ID
     * list is null or empty, or pkgId is null or empty. Otherwise it returns the value from
     * addRequestTask.
     */
    public long getAudioBookListV5(List<String> srcBookIDList, String pkgId, boolean isUpate, boolean showProgress) {
        // get local audio booklist last update time
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        if (srcBookIDList == null || srcBookIDList.size() == 0) {
            return -1;
        }
        if (pkgId == null || pkgId.length() == 0) {
            return -1;
        }

        // Stays "" unless a single ID is being updated, and is sent as the last-update value.
        String lastUpdateStr = "";

        // A single ID being updated sends its stored last-update time, so the server can return
        // only changes. Otherwise the stored time is cleared to "" and an empty last-update is
        // sent. With several IDs, every stored time is cleared, so the isUpate flag has no effect.
        if (srcBookIDList.size() == 1) {   // only one item to get
            if (isUpate) {
                lastUpdateStr = UserPreferencesManager.getInstance().getAudioBookListLastUpdate(currentUser, pkgId, srcBookIDList.get(0));
            } else {
                UserPreferencesManager.getInstance().setAudioBookListLastUpdate(currentUser, pkgId, srcBookIDList.get(0), "");
            }
        } else {    // multiple items to get at one time
            for (String item : srcBookIDList) {
                UserPreferencesManager.getInstance().setAudioBookListLastUpdate(currentUser, pkgId, item, "");
            }
        }

        // Joins the IDs with commas. For example, ["A", "B"] becomes "A,B,", and the trailing
        // comma is removed below. An ID that is itself empty still adds a comma.
        StringBuilder pkgIds = new StringBuilder();
        for (String id : srcBookIDList) {
            pkgIds.append(id).append(",");
        }
        String id_value = pkgIds.toString();

        // drop the trailing comma
        int tempIndex = id_value.lastIndexOf(",");
        if (tempIndex != -1) {
            id_value = id_value.substring(0, tempIndex);
        }
        Object[] params = new Object[] {
                new AudioBookListRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        pkgId,
                        id_value,
                        lastUpdateStr,
                        currentUser,
                        showProgress
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_BOOKLIST_V5, params);
    }

    /**
     * Wraps one ID in a list. A null srcBookId still makes a one-element list and passes the
     * empty-list check.
     */
    public long getAudioInfoV5(String srcBookId, String srcId, String srcBookIDType) {
        List<String> srcBookIDList = new ArrayList<String>();
        srcBookIDList.add(srcBookId);
        return getAudioInfoV5(srcBookIDList, srcId, srcBookIDType);
    }

    /**
     * Returns -1 when the token is missing or the list, srcId or srcBookIDType is null or empty.
     * The IDs are sent as one comma-joined string.
     */
    public long getAudioInfoV5(List<String> srcBookIDList, String srcId, String srcBookIDType) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        if (srcBookIDList == null || srcBookIDList.isEmpty()) {
            return -1;
        }
        if (srcId == null || srcId.isEmpty()) {
            return -1;
        }
        if (srcBookIDType == null || srcBookIDType.isEmpty()) {
            return -1;
        }
        // Same joining as the book list: ["A", "B"] is sent as "A,B".
        StringBuilder pkgIds = new StringBuilder();
        for (String id : srcBookIDList) {
            pkgIds.append(id).append(",");
        }
        String id_value = pkgIds.toString();

        // drop the trailing comma
        int tempIndex = id_value.lastIndexOf(",");
        if (tempIndex != -1) {
            id_value = id_value.substring(0, tempIndex);
        }
        Object[] params = new Object[] {
                new AudioInfoRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        srcId,
                        srcBookIDType,
                        id_value,
                        currentUser
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AUDIO_INFO_V5, params);
    }

    /**
     * Returns -1 when the current user has no mission token.
     */
    public long getListenBooklist() {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }
        // This package ID is always sent, whatever package is currently selected.
        String pkgid = "PKG_10001";
        Object[] params = new Object[] {
                new ListenBooklistRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        pkgid,
                        currentUser
                )
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_LISTEN_BOOKLIST, params);
    }

    //send user's ar/audio download log
    public long sendUserAudioDownloadLogV5(String packageId, String audioInfoList, String arInfoList, String arDataList, int status) {
        String currentUser = SystemManager.getInstance().getCurrentUser();

        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        Object[] params = new Object[] {
                new AudioDownloadLogRequestParam(
                        token.getX_CSRF_TOKEN(),
                        token.getX_AUTH_TOKEN(),
                        packageId,
                        audioInfoList,
                        arInfoList,
                        arDataList,
                        status
                )
        };

        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_AUDIO_DOWNLOAD_LOG_V5, params);
    }

    /**
     * The methods below that take a prepared parameter object queue it as is, with no token check,
     * and return the value from addRequestTask.
     */
    public long sendWorldBookDayUserLocation(WorldBookDayUserLocationParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SEND_WORLD_BOOK_DAY_USER_LOCATION_V5, param);
    }

    public long getArDataV5(GetArDataRequestParam getArDataRequestParam) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_AR_DATA_V5, getArDataRequestParam);
    }

    /**
     * Returns 0, not -1, when the user is not logged in. The session ID is sent in the slot named
     * lastUpdateStr.
     */
    public long getSummary(String pkgId) {
        if (!PersonalLogic.getInstance().isLogin()) {
            return 0;
        }
        String currentUser = SystemManager.getInstance().getCurrentUser();
        String lastUpdateStr = UserPreferencesManager.getInstance().getSessionId();

        Object[] params = new Object[] {
                currentUser,
                lastUpdateStr,
                pkgId
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_SUMMARY, params);
    }

    /**
     * Returns -1 when there is no token. cache_id is passed to setLimit, while max_length goes to
     * the constructor.
     */
    public long getRecommenderV5(int max_length, int cache_id) {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        UserPreferencesManager mgr = UserPreferencesManager.getInstance();
        UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);
        if (token == null) {
            return -1;
        }

        GetRecommenderRequestParam getRecommenderRequestParam =
                new GetRecommenderRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), currentUser, max_length);
        getRecommenderRequestParam.setLimit(cache_id);

        Object[] params = new Object[] {
                getRecommenderRequestParam
        };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_RECOMMENDER_V5, params);
    }

    public long getCompanyArData(GetCompanyArDataRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_COMPANY_AR_DATA, param);
    }

    public long get3DBookPictures(Get3DBookPicturesRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_3D_BOOK_JPG, param);
    }

    public long getNewARObjZip(GetNewARObjZipRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_AR_OBJ_ZIP, param);
    }

    public long getOMIAEventArticle(GetOMIAEventArticleRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE, param);
    }

    public long getOMIAEventArticleRecommend(GetOMIAEventArticleRecommendRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_OMIA_EVENT_ARTICLE_RECOMMEND, param);
    }

    public long familyCheck(FamilyCheckParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.FAMILY_CHECK, param);
    }

    public long GetPopular(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_POPULAR, param);
    }

    public long GetNewRelease(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_NEW_RELEASE, param);
    }

    public long getTtsAudio(GetTtsAudioRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_TTS_AUDIO, param);
    }

    /**
     * No token or login check is made here. The Hamiko service token is built from the current
     * user and the session ID.
     */
    public long getHamikoInfo() {
        String currentUser = SystemManager.getInstance().getCurrentUser();
        Object[] params = new Object[]
                {
                        currentUser,
                        PersonalLogic.getInstance().getHamikoServiceToken(
                                currentUser,
                                UserPreferencesManager.getInstance().getSessionId())
                };
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HAMIKO_INFO, params);
    }

    /**
     * ISBNs that is18xCategoryOrIsbn matches are never written, and the method returns 0 for them.
     */
    public int updateCategorySelectedTimes(String userId, String pkgId, String bookIsbn, long selectedTimes)
    {
        if(BookDBManager.is18xCategoryOrIsbn(bookIsbn))
            return 0;

        return BookDBManager.getInst().updateCategorySelectedTimes(userId, pkgId, bookIsbn, selectedTimes);
    }

    /**
     * Reports 0 for ISBNs that is18xCategoryOrIsbn matches, without reading the database.
     */
    public long getCategorySelectedTimes(String userId, String pkgId, String bookIsbn)
    {
        if(BookDBManager.is18xCategoryOrIsbn(bookIsbn))
            return 0;

        return BookDBManager.getInst().getCategorySelectedTimes(userId, pkgId, bookIsbn);
    }

    /**
     * Categories that is18xCategoryOrIsbn matches are left untouched.
     */
    public void refreshCategorySelectedTimes(String userId, String pkgId, String category)
    {
        if(BookDBManager.is18xCategoryOrIsbn(category))
            return;

        BookDBManager.getInst().refreshCategorySelectedTimes(userId, pkgId, category);
    }

    public List<Pair<String, String>> getTop6CategorySelectedTimes(String userId, String pkgId)
    {
        return BookDBManager.getInst().getTop6CategorySelectedTimes(userId, pkgId);
    }

    public int getAudioCategoryDataCount(String userId, String pkgId, String category) {
        return BookDBManager.getInst().getAudioCategoryDataCount(userId, pkgId, category);
    }

    public long getFavorite(GetFavoriteParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_FAVORITE, param);
    }

    public long GetReadUsual(TokenOnlyParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_READ_USUAL, param);
    }

    /**
     * The forced and unforced paths queue the same request. The only difference is the running
     * check.
     */
    public long GetHomeData(TokenOnlyParam param, boolean forceUpdate) {
        boolean isCurrentRunning;
        if (forceUpdate == true) {
            return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
        } else {
            // Without forceUpdate, a home data request that is already running causes this call to
            // return -1 instead of queueing a duplicate.
            isCurrentRunning = GetHomeDataRequest.isGetHomeDataRequestRunning;
            if (isCurrentRunning) {
                return -1;
            } else {
                return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_DATA, param);
            }
        }

    }

    public long GetBookSearchResult(GetBookSearchResultParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_BOOK_SEARCH_RESULT, param);
    }

    public long sendPrivacyStatementConfirmLog(final PrivacyStatementConfirmLogRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.SET_PRIVACY_STATEMENT_CONFIRM_LOG, param);
    }

    public long getHomeModeData(final HomeModeRequestParam param) {
        return HamiBookTaskLogic.getInstance().addRequestTask(RequestType.GET_HOME_MODE_DATA, param);
    }

    /**
     * Runs when the mission auth token request finishes. Only SUCCESS events are handled, and the
     * follow-up requests below read the token that was just stored for the current user.
     */
    @Subscribe
    public void onGetMissionAuthTokenDone(RequestEventGetMissionAuthToken event) {
        if (event.type == RequestEventGetMissionAuthToken.EventType.SUCCESS) {

            String currentUser = SystemManager.getInstance().getCurrentUser();
            UserPreferencesManager mgr = UserPreferencesManager.getInstance();

            UserPreferencesManager.MissionToken token = mgr.getMissionAuthToken(currentUser);


            if (token != null) {
                String x_auth_key = token.getX_AUTH_TOKEN();
                String x_csrf_key = token.getX_CSRF_TOKEN();

                // Home data and favorites need a non-empty auth token. A token that exists but has
                // an empty auth value skips them, yet the mission, audio and listen requests below
                // are still sent.
                if (x_auth_key != null && !(x_auth_key.isEmpty())) {
                    String pkgID = BookShelfLogic.getInstance().getDefaultPackage().first;
                    long current_time = System.currentTimeMillis();
                    long home_data_time = UserPreferencesManager.getInstance().getHomeDataLastUpdateTime(currentUser);

                    long difference = current_time - home_data_time;
                    final long TEN_MINUTES_IN_MILLISECONDS = 10 * 60 * 1000;
                    // Home data is refetched only when it has never been stored (time 0) or is at
                    // least ten minutes old. For example, a stored time of 1,000,000 and a current
                    // time of 1,600,000 gives a difference of 600,000 ms, which is exactly ten
                    // minutes and triggers a refetch.
                    if(home_data_time == 0 || (difference >= TEN_MINUTES_IN_MILLISECONDS)) {
                        TokenOnlyParam param = new TokenOnlyParam(currentUser, pkgID, x_csrf_key, x_auth_key);
                        // Passes forceUpdate as true, so the request is queued even while another
                        // home data request is marked as running.
                        GetHomeData(param, true);
                    }

                    // Favorites are fetched only for a logged-in user who is not in experience
                    // mode.
                    if (PersonalLogic.getInstance().isLogin() && (!PersonalLogic.getInstance().isExperience())) {
                        GetFavoriteParam param = new GetFavoriteParam(currentUser, x_csrf_key, x_auth_key);
                        getFavorite(param);
                    }
                }
            }

            // These requests run whenever the event succeeds. Each one checks the token again and
            // returns -1 on its own if it is still missing.
            syncMissionPointsV5();
            getAudioPkgCategoryV5(true);
            getListenBooklist();

            // Company AR data is requested only for logged-in users in experience mode. The branch
            // ID stored in preferences is used as the company ID.
            if (PersonalLogic.getInstance().isLogin()) {
                if (PersonalLogic.getInstance().isExperience()) {
                    String companyID = UserPreferencesManager.getInstance().getExperienceBranchID();

                    if (token != null) {
                        GetCompanyArDataRequestParam getCompanyArDataRequestParam = new GetCompanyArDataRequestParam(token.getX_CSRF_TOKEN(), token.getX_AUTH_TOKEN(), companyID);
                        getCompanyArData(getCompanyArDataRequestParam);
                    }
                }
            }


            sendMissionRequest(true);
        }
    }

    public interface SyncBookListListener {
        void onSyncBookListFinish(String message, long event_id);
    }

    public interface SyncBookInfoListener {
        void onSyncBookInfoFinish(String requestId, String message);
    }

    public interface SyncTrialBookListener {
        void onSyncBookInfoFinish(String message);
    }

    /**
     * toString gives the value sent for the flag: "1" for ALL and "0" for NOT.
     */
    public enum ALLRESULT {
        ALL() {
            public String toString() {
                return "1";
            }
        },

        NOT() {
            public String toString() {
                return "0";
            }
        }
    }

    public enum AppUpdateState {
        APP_UPDATE_FAIL,
        APP_UPDATEING,
        APP_UPDATE_SUCCESS,
        APP_UPDATE_TIMEOUT,
        APP_SESSION_KEY_FAIL,
    }

    /**
     * toString gives the lowercase value used for each list type.
     */
    public enum ListType {
        ALL() {
            public String toString() {
                return "all";
            }
        },

        BOOKS() {
            public String toString() {
                return "books";
            }
        },

        MONTHLY() {
            public String toString() {
                return "monthly";
            }
        }
    }

    /**
     * The package IDs are passed to the database manager as the given builder.
     */
    public int removeDownloadRecord(String currentUser, StringBuilder sbPkgIDTemp) {
        return BookDBManager.getInst().removeDownloadRecord(currentUser, sbPkgIDTemp);
    }

    public void saveGcmLog(String gcmLog) {
    }

    /**
     * Reads summaries from the local database. The other getSummary overload queues a network
     * request instead.
     */
    public List<SummaryData> getSummary(String currentUser, String pkgId) {
        return BookDBManager.getInst().getSummary(currentUser, pkgId);
    }
}
