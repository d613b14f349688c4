/*
 * Downloads the user's package categories and refreshes the stored category preferences. getUrl
 * fills the pattern with the session key, device, app name and recommendation flag.
 * onRequestFinished parses the reply, prunes redundant package keys with filterPkg, and checks the
 * result code. On "0" it hands the data to SyncDataLogic and then rewrites, for each package key
 * and for user books, the category set and JSON list from BookDBManager. On "-1" it sends the
 * session-key failure notice.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerPkgCategory;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class SyncPkgCategoryRequest extends FeedRequest {
    private String userId;
    private String sessionKey;
    private String device;
    private String recomd;
    private boolean isRequestSuccess;



    public SyncPkgCategoryRequest(long taskID, String sessionKey, String userId, String device, String recomd) {
        super(taskID, FeedApiURL.getSyncPkgCategory(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.device = device;
        this.recomd = recomd;
        setRequestMethod(HttpRequest.RequestType.GET);
    }

    @Override
    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder();
        Formatter formatter = new Formatter(out);

        // The third argument is the localized app name from string resources; the order matches
        // the pattern from FeedApiURL.
        formatter.format(mURL, sessionKey, device, HBApplication.getAppContext().getString(R.string.app_name_hami), recomd);
        formatter.close();
        // mURL is overwritten with the filled URL, as in the other GET requests; clone starts
        // again from FeedApiURL.
        mURL = out.toString();

        return mURL;
    }

    public boolean executeHttp() throws Exception {
        super.execute();
        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream responseStream) {
        try {
            InputStream inputStream = responseStream;
            // check if the data is gzipped
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                inputStream = new GZIPInputStream(responseStream);
            }

            // parse the JSON response
            ServerPkgCategory LogResult;
            try {
                LogResult = new Gson().fromJson(
                        new InputStreamReader(inputStream), ServerPkgCategory.class);
            } finally {
                // The stream is closed right after parsing, whether or not it was wrapped, and
                // before any database or preference work.
                inputStream.close();
            }

            // Pruning runs before the code check. A null parse result fails here with
            // NullPointerException and reaches onFail.
            filterPkg(LogResult);

            String errorCode = LogResult.getResultCode();
            if (errorCode.equals("0")) {
                // The database reads below run after parsePkgCategory, so they come after whatever
                // that call stores.
                SyncDataLogic.getInstance().parsePkgCategory(LogResult, userId);
                if(LogResult.getPkg()!=null && !LogResult.getPkg().isEmpty()){
                    for (Map.Entry<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkg_result : LogResult.getPkg().entrySet()) {
                        String pkg = pkg_result.getKey();

                        //For special handling `PKG_10001_`
                        if (pkg.toLowerCase().contains("pkg_10001_")) {
                            // Every key containing "pkg_10001_", in any case, maps to the single
                            // key "PKG_10001", so several such keys rewrite the same preference.
                            pkg = "PKG_10001";
                        }

                        List pkg_cates_list = BookDBManager.getInst().getCustomCategoriesListByPackage(userId, pkg);
                        // LinkedHashSet keeps the database order and drops repeats, while the JSON
                        // variant below gets the list as returned.
                        LinkedHashSet pkg_cates_set = new LinkedHashSet<>(pkg_cates_list);
                        UserPreferencesManager.getInstance().setUserPkgCategories(userId, pkg, pkg_cates_set);

                        UserPreferencesManager.getInstance().setUserPkgCategoriesByJSON(userId, pkg, pkg_cates_list);
                    }
                }

                if(LogResult.getUserBook()!=null && !LogResult.getUserBook().isEmpty()){
                    // User books, outside any package, are stored under the package key "-1".
                    String userBookPkg = "-1";
                    List pkg_cates_list = BookDBManager.getInst().getCustomCategoriesListByPackage(userId, userBookPkg);
                    LinkedHashSet pkg_cates_set = new LinkedHashSet<>(pkg_cates_list);
                    UserPreferencesManager.getInstance().setUserPkgCategories(userId, userBookPkg, pkg_cates_set);

                    UserPreferencesManager.getInstance().setUserPkgCategoriesByJSON(userId, userBookPkg, pkg_cates_list);
                }

                onSuccess(LogResult);
                isRequestSuccess = true;
            } else if (errorCode.equals("-1")) {
                notifySessionKeyFail();
            } else {
                throw new Exception("Error ResultCode =" + errorCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RequestError requestError = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage());
            onFail(requestError);
        }
    }

    @Override
    protected void onRequestFail(RequestError error) throws Exception {
        super.onRequestFail(error);
    }

    @Override
    public Request clone() {
        return new SyncPkgCategoryRequest(getId(), sessionKey, userId, device, recomd);
    }

    // Removes a bare "A_B" package key when more than one key starts with that prefix
    private void filterPkg(ServerPkgCategory pkgCategory) {
        // For example, keys {"PKG_1", "PKG_1_A", "PKG_10"} give prefix "PKG_1" with two matches,
        // so "PKG_1" is removed. "PKG_10" matches only itself and stays.
        Map<String, Map<String, ServerPkgCategory.ServerPkgCategoryObj>> pkg = pkgCategory.getPkg();
        if (pkg == null || pkg.isEmpty()) {
            return;
        }

        // The keys are iterated over a copy because entries are removed from the map inside the
        // loop.
        Set<String> pkgSet = new HashSet<>(pkg.keySet());
        Set<String> prefixSet = new HashSet<>();

        for (String key : pkgSet) {
            String[] split = key.split("_");
            // Keys with no inner underscore, such as "ALL" or "A_", split into fewer than two
            // parts and are skipped.
            if (split.length < 2) {
                continue;
            }

            String prefix = split[0] + "_" + split[1];
            // Each prefix is counted once, even when several keys share it.
            if (prefixSet.contains(prefix)) {
                continue;
            }

            prefixSet.add(prefix);

            int subPkgCount = 0;
            for (String otherKey : pkgSet) {
                // Only the bare prefix or keys continuing with "_" count, so "PKG_10" is not under "PKG_1".
                if (otherKey.equals(prefix) || otherKey.startsWith(prefix + "_")) {
                    ++subPkgCount;
                }
            }

            if (subPkgCount <= 1) {
                continue;
            }

            if (pkg.containsKey(prefix)) {
                pkg.remove(prefix);
            }
        }
    }
}
