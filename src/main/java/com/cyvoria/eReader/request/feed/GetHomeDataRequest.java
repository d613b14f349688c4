/*
 * Loads the home screen feed in one GET request and spreads it over local storage. Book and audio
 * lists go to SyncDataLogic, section on/off flags and the custom category order go to
 * UserPreferencesManager, and BusProvider events tell each home section that its data is ready.
 * Sections are handled in a fixed order: custom categories, banner, similar titles, new release,
 * popular, then the optional category modules. The static isGetHomeDataRequestRunning flag is
 * raised when an instance is built. It is lowered on success and on each failure path that reaches
 * onFail or onRequestFail.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.TokenOnlyParam;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyBannerDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyClearCommonModuleEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyCommonModuleDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewReleaseDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPopularDataReadyEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyReadUsualDataReadyEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetHomeDataRequest extends FeedRequest {

    private String userId = "";
    private String packageId = "";
    private String X_CSRF_TOKEN = "";
    private String X_AUTH_TOKEN = "";
    /**
     * Shared by all instances. Constructing any instance, including through clone(), sets it to
     * true, so it reflects the most recently built request and is not a count of running ones.
     */
    public static boolean isGetHomeDataRequestRunning = false;
    private String third_party_user_name = "";

    public GetHomeDataRequest(long id, TokenOnlyParam tokenOnly
    ) {
        super(id, FeedApiURL.GetHomeData(),FeedAccept.FEED_ACCEPT_V1);
        isGetHomeDataRequestRunning = true;
        this.userId = tokenOnly.userId;
        this.packageId = tokenOnly.packageId;
        // A stored third-party user name is used only when it is non-empty; otherwise the initial
        // value is kept.
        String tpuName=UserPreferencesManager.getInstance().getLBSLoginTPUUsername();
        if(tpuName!=null && !tpuName.isEmpty()){
            this.third_party_user_name=tpuName;
        }
        // Both tokens are kept in fields so that clone() can rebuild the TokenOnlyParam.
        X_CSRF_TOKEN=tokenOnly.getX_CSRF_TOKEN();
        X_AUTH_TOKEN=tokenOnly.getX_AUTH_TOKEN();
        addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
        addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
        this.setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        // URLEncoder uses form encoding, so a stored name "a b" is substituted as "a+b".
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        // The URL is a format string with one placeholder filled by the encoded third-party user
        // name, which stays empty when none is stored.
        formatter.format(mURL,URLEncoder.encode(this.third_party_user_name, "UTF-8"));
        formatter.close();
        return sb.toString();
    }

    @Override
    protected void onRequestFinished(InputStream httpResInputStream) {
        try {
            String responseContent;

            String contentEncoding = urlConnection.getHeaderField("Content-Encoding");

            // Gzip bodies are detected from the Content-Encoding header; any other body is read as
            // plain UTF-8.
            if ("gzip".equals(contentEncoding))
            {
                try (GZIPInputStream gzipResponse = new GZIPInputStream(httpResInputStream)) {
                    responseContent = IOUtils.toString(gzipResponse, "UTF-8");
                }
            } else {
                responseContent = IOUtils.toString(httpResInputStream, "UTF-8");
            }

            try {
                // 使用 Gson 将 JSON 解析成对象
                JSONObject jsonObject = new JSONObject(responseContent);
                Gson gson = new Gson();
                ServerHomeData homeData = gson.fromJson(jsonObject.toString(), ServerHomeData.class);

                // A reply counts only when it has a data block and its code field equals 200.
                // Anything else throws into the outer catch, which ends in onFail with the shared
                // flag cleared.
                if (homeData == null || homeData.data == null
                        || homeData.code != 200)

                {
                    throw new Exception("json failed");
                }
                else
                {
                    // The ordered custom category list is saved when optional categories exist and
                    // removed otherwise, so a reply without them clears any earlier list.
                    if (homeData.data.optional_categories != null && !homeData.data.optional_categories.isEmpty())
                    {
                        List<String> customCategories = getCustomCategories(homeData);
                        UserPreferencesManager.getInstance().setHomeCustomCategoriesByJSON(userId,customCategories);
                    }
                    else
                    {
                        UserPreferencesManager.getInstance().removeHomeCustomCategories(userId);
                    }

                    // The banner flag is stored for the user returned by SystemManager, not for
                    // this request's userId, and the section flags below do the same. The banner
                    // event is posted whether or not a banner arrived.
                    if (homeData.data != null && homeData.data.banner != null && homeData.data.banner.size() > 0) {
                        SyncDataLogic.getInstance().parseHomeBanner(homeData.data.banner, userId, packageId);
                        UserPreferencesManager.getInstance().setPrefIsBannerOn(SystemManager.getInstance().getCurrentUser(), true);
                    } else {
                        UserPreferencesManager.getInstance().setPrefIsBannerOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    BusProvider.getInstance().post(new NotifyBannerDataReadyEvent());


                    // Set when any section or module delivered at least one book. It is used at
                    // the end to refresh series counts once for the whole reply.
                    boolean hasBook = false;
                    // Each of the three sections follows the same steps. Books go to
                    // parseBookListV5 and audios to parseAudioBookList, and the section flag is
                    // true when either list was non-empty. The whole section object is still
                    // passed to its parse...ByHome call even when both lists are empty. A missing
                    // section only turns its flag off, and its ready event is posted either way.
                    if (homeData.data != null && homeData.data.similar_titles != null) {
                        boolean isNewData = false;
                        if (homeData.data.similar_titles.books != null && homeData.data.similar_titles.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, homeData.data.similar_titles.books);
                            isNewData = true;
                            hasBook = true;
                        }
                        if (homeData.data.similar_titles.audios != null && homeData.data.similar_titles.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(homeData.data.similar_titles.audios, packageId);
                            isNewData = true;

                        }
                        UserPreferencesManager.getInstance().setPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser(), isNewData);
                        SyncDataLogic.getInstance().parseReadUsualByHome(homeData.data.similar_titles, userId, packageId);
                    } else {
                        UserPreferencesManager.getInstance().setPrefIsReadUsualOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    BusProvider.getInstance().post(new NotifyReadUsualDataReadyEvent());


                    if (homeData.data != null && homeData.data.new_release != null) {
                        boolean isNewData = false;
                        if (homeData.data.new_release.books != null && homeData.data.new_release.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, homeData.data.new_release.books);
                            isNewData = true;
                            hasBook = true;
                        }
                        if (homeData.data.new_release.audios != null && homeData.data.new_release.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(homeData.data.new_release.audios, packageId);
                            isNewData = true;

                        }
                        UserPreferencesManager.getInstance().setPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser(), isNewData);
                        SyncDataLogic.getInstance().parseNewReleaseByHome(homeData.data.new_release, userId, packageId);
                    } else {
                        UserPreferencesManager.getInstance().setPrefIsNewArrivalOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    BusProvider.getInstance().post(new NotifyNewReleaseDataReadyEvent());


                    if (homeData.data != null && homeData.data.popular != null) {
                        boolean isNewData = false;
                        if (homeData.data.popular.books != null && homeData.data.popular.books.size() > 0) {
                            SyncDataLogic.getInstance().parseBookListV5(userId, homeData.data.popular.books);
                            isNewData = true;
                            hasBook = true;
                        }
                        if (homeData.data.popular.audios != null && homeData.data.popular.audios.size() > 0) {
                            SyncDataLogic.getInstance().parseAudioBookList(homeData.data.popular.audios, packageId);
                            isNewData = true;

                        }
                        UserPreferencesManager.getInstance().setPrefIsPopularOn(SystemManager.getInstance().getCurrentUser(), isNewData);
                        SyncDataLogic.getInstance().parsePopularByHome(homeData.data.popular, userId, packageId);
                    } else {
                        UserPreferencesManager.getInstance().setPrefIsPopularOn(SystemManager.getInstance().getCurrentUser(), false);
                    }
                    BusProvider.getInstance().post(new NotifyPopularDataReadyEvent());
                    BusProvider.getInstance().post(new NotifyNewReleaseDataReadyEvent());
                    // The common module event is posted before the optional category modules below
                    // are stored.
                    BusProvider.getInstance().post(new NotifyCommonModuleDataReadyEvent());
                    // Every module's books and audios are stored before parseModuleByHome records
                    // the module list, and null modules or modules without data are skipped.
                    // Without optional categories, the module rows and module data are cleared,
                    // observers of both content URIs are notified, and a clear event is posted.
                    if (homeData.data != null && homeData.data.optional_categories != null && !homeData.data.optional_categories.isEmpty()) {
                        for (int i = 0; i < homeData.data.optional_categories.size(); i++) {
                            ServerHomeData.ModuleData item = homeData.data.optional_categories.get(i);
                            if (item != null && item.data != null) {
                                if (item.data.books != null && !item.data.books.isEmpty()) {
                                    SyncDataLogic.getInstance().parseBookListV5(userId, item.data.books);
                                    hasBook = true;
                                }
                                if (item.data.audios != null && !item.data.audios.isEmpty()) {
                                    SyncDataLogic.getInstance().parseAudioBookList(item.data.audios, packageId);

                                }
                            }
                        }
                        SyncDataLogic.getInstance().parseModuleByHome(homeData.data.optional_categories, userId, packageId);
                    } else {
                        SyncDataLogic.getInstance().clearModule(userId, packageId, "");
                        SyncDataLogic.getInstance().clearModuleData(userId, packageId, "");
                        HBApplication.getAppContext().getContentResolver().notifyChange(BookDBProvider.URI_CommonModule, null);
                        HBApplication.getAppContext().getContentResolver().notifyChange(BookDBProvider.URI_CommonModuleData, null);
                        BusProvider.getInstance().post(new NotifyClearCommonModuleEvent());
                    }
                    if (hasBook) {
                        SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
                    }
                    // onSuccess runs before the last update time is saved and the flag is cleared.
                    // If onSuccess throws, the outer catch reports a failure and still clears the
                    // flag.
                    onSuccess(homeData);
                    UserPreferencesManager.getInstance().setHomeDataLastUpdateTime(userId,System.currentTimeMillis());
                    isGetHomeDataRequestRunning = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, e.getMessage()));
                isGetHomeDataRequestRunning = false;
            }


        }

        catch (Exception e){
            e.printStackTrace();
            this.onFail(new RequestError(RequestError.ErrorType.EXCEPTION, this.mStatusCode, e.getMessage()));
            isGetHomeDataRequestRunning = false;
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
        LogUtil.d("###", "GetHomeDataRequest onRequestFail:" + error.getErrorCode() + " msg:" + error.getErrorMsg());
        // Cleared here as well as in the catches of onRequestFinished, so failures reported
        // through the base request also reset the shared flag.
        isGetHomeDataRequestRunning = false;
    }

    @Override
    public Request clone() {
        // The third-party user name is not carried over; the new instance reads it from
        // preferences again.
        TokenOnlyParam tokenOnly=new TokenOnlyParam(userId,packageId,X_CSRF_TOKEN,X_AUTH_TOKEN);
        return new GetHomeDataRequest(getId(),tokenOnly);
    }

    /**
     * Returns null when there are no optional categories. List.sort is stable, so modules with
     * equal priority keep the server's order. For example, priorities "3", "1", "x", "1" come out
     * as 1, 1, 3, x, with the two 1s in their original order.
     */
    private List<String> getCustomCategories(ServerHomeData serverHomeData) {
        if (serverHomeData == null || serverHomeData.data == null
                || serverHomeData.data.optional_categories == null || serverHomeData.data.optional_categories.isEmpty()) {
            return null;
        }

        // 1. 拷贝一份，防止副作用
        List<ServerHomeData.ModuleData> sorted = new ArrayList<>(serverHomeData.data.optional_categories);

        // 2. 根据 priority 升序排列
        sorted.sort((a, b) -> Integer.compare(parsePriority(a.priority), parsePriority(b.priority)));

        // 3. 返回 "cat_id;name" 列表
        List<String> names = new ArrayList<>();
        for (ServerHomeData.ModuleData module : sorted) {
            // cat_id and name are joined as they are, so a null name becomes the text "null".
            names.add(module.cat_id + ";" +module.name);
        }

        return names;
    }

    // 防止 priority 是非数字值导致崩溃
    private int parsePriority(String priority) {
        try {
            // For example, "10" gives 10, while null or "high" throw NumberFormatException and map
            // to Integer.MAX_VALUE.
            return Integer.parseInt(priority);
        } catch (Exception e) {
            return Integer.MAX_VALUE; // 无效 priority 放到最后
        }
    }


}
