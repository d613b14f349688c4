/*
 * Downloads the user's cloud book list page by page, stores each page through SyncDataLogic, and
 * collects timing and counts for a book update log. executeHttp copies the query values into
 * logObject, runs the inherited execute, then adds the response details and saves the log only on
 * success. For each response, onRequestFinished checks the result code. On the first page of a
 * full download (lastUpdate "0") it resets local order times, sub-categories and series counts,
 * and while AllResult is "0" it re-runs execute with the next start index until the last page. The
 * first page's time becomes the user's last update once paging ends, and onFail reports failures
 * to Firebase.
 */
package com.cyvoria.eReader.request.feed;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

/**
 *
 * URL parameters:
 * {SessionKey} : Your Session Key (Required)
 * {ListType} : all, books, monthly (Required)
 * {AllResult} : 1 or 0 (Required)
 * {StartIndex} : Your start index(Required)
 * {MaxResult} : 10000 (Required)
 * {Device} : Your device information (Required)
 * {LastUpdate} : LastUpdate=0: get all list(Required)
 */
public class GetBookListRequest extends FeedRequest {

    protected final String TAG = getClass().getSimpleName();

    //-------------------------------------------------------------------------------
    public static enum ListType {
        /**
         * Each constant overrides toString to give the text sent as the ListType query value; only
         * ALL is used in this class.
         */
        ALL {
            public String toString() {
                return "all";
            }
        },
        BOOKS {
            public String toString() {
                return "books";
            }
        },
        MONTHLY {
            public String toString() {
                return "monthly";
            }
        }
    }

    /**
     * Gives the AllResult query value; the constructor always sends NOT's text, which leads
     * onRequestFinished into its paging branch when it equals SyncDataLogic's NOT text.
     */
    public static enum ALLRESULT {
        ALL {
            public String toString() {
                return "1";
            }
        },
        NOT {
            public String toString() {
                return "0";
            }
        }
    }

    private String sessionKey;
    private String listType;
    private String allResult;
    /**
     * The 1-based page index sent as StartIndex; it starts at 1 and is raised before each further
     * page, so mStartIndex == 1 marks the first page of a run.
     */
    private int mStartIndex;
    private String maxResult;
    private String device;
    private String userId;

    /**
     * Seconds taken from the clock when the first page is accepted, for example 1234567 ms gives
     * "1234"; it is saved as the user's last update only after the final page.
     */
    private String lastModifiedTime;
    private boolean isRequestSuccess;

    /**
     * Codes "0" to "3" mean a usable response; any other code is an error, with "-1" handled as a
     * session key failure and PARAMETER_ERROR given its own message.
     */
    private static final String RECEIVED_DATA_ALL = "0";
    private static final String RECEIVED_DATA_BOOKS = "1";
    private static final String RECEIVED_DATA_MONTHLY = "2";
    private static final String NO_DATA = "3";
    private static final String PARAMETER_ERROR = "-2";
    private static final String MAX_RESULT = "10000";

    /**
     * Log data for executeHttp; logRespTime is overwritten by every response and again by onFail,
     * and the count strings have the form "defaultCount,packageCount".
     */
    private long logStartTime;
    private long logEndTime;
    private long logRespTime;
    private String logRespCode;
    private String lastUpdate;
    private JSONObject logObject;
    private String logRespCount = "0,0";
    private String logExecuteCount = "0,0";
    
    /**
     * Labels for the Firebase failure event; category and action are fixed from string resources
     * in the constructor, and ga_label is filled when a failure is reported.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";

    public GetBookListRequest(long id, String sessionKey, String userId, String device, String lastUpdate) {
        super(id, FeedApiURL.GetListsUrl(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        listType = ListType.ALL.toString();
        allResult = ALLRESULT.NOT.toString();
        mStartIndex = 1;
        maxResult = MAX_RESULT;
        this.device = device;
        this.lastUpdate = lastUpdate;
        setConnectionTimeout(60 * 1000);
        setReadTimeout(60 * 1000);
        logObject = new JSONObject();
        ga_category = HBApplication.getInstance().getString(R.string.category_booklist40_api);
        ga_action = HBApplication.getInstance().getString(R.string.action_booklist_api_fail);
    }

    protected String getUrl() throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder();
        Formatter fmt = new Formatter(url);
        // The arguments follow the URL parameters listed above in order; mStartIndex is an int, so
        // its placeholder must accept a number, for example %d or %s.
        fmt.format(mURL, sessionKey, listType, allResult, mStartIndex, maxResult, device, lastUpdate);
        fmt.close();
        return url.toString();
    }

    public boolean executeHttp() throws Exception {
        logStartTime = System.currentTimeMillis();
        //put get booklist info to logobject.
        try {
            logObject.put("ListType", listType);
            logObject.put("AllResult", allResult);
            logObject.put("StartIndex", mStartIndex);
            logObject.put("MaxResult", maxResult);
            logObject.put("LastUpdate", lastUpdate);
        } catch (JSONException e) {
            //do nothing when exception.
        }
        // May cover several pages, because onRequestFinished calls execute again on this same
        // instance, so the values logged below come from the last page that was handled.
        super.execute();

        //put end log info to logobject.
        try {
            logObject.put("RespCode", logRespCode);
            logObject.put("RespStatus", mStatusCode);
            logObject.put("RespTime", logRespTime);
            logObject.put("RespCount", logRespCount);
            logObject.put("ExecuteCount", logExecuteCount);
        } catch (JSONException e) {
            //do nothing when exception.
        }

        logEndTime = System.currentTimeMillis();

        //save update log only when request is success
        if (isRequestSuccess)
            BookLogManager.getInstance().saveBookUpdateLog(logStartTime, logEndTime, logObject);

        return isRequestSuccess;
    }

    @Override
    protected void onRequestFinished(InputStream inputStream) {
        logRespTime = System.currentTimeMillis();

        String respCode = null;
        try {
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")))
                inputStream = new GZIPInputStream(inputStream);
            Gson gson = new Gson();
            InputStreamReader isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            ServerBookList response;
            try {
                response = gson.fromJson(isReader, ServerBookList.class);
            } finally {
                isReader.close();
            }
            respCode = response.getResultCode();
            logRespCode = respCode;
            if (!RECEIVED_DATA_ALL.equals(respCode) && !RECEIVED_DATA_BOOKS.equals(respCode)
                    && !RECEIVED_DATA_MONTHLY.equals(respCode) && !NO_DATA.equals(respCode)) {
                // A rejected session key calls notifySessionKeyFail and returns without onFail or
                // onSuccess, and it leaves isRequestSuccess unset, so executeHttp returns false
                // and saves no log.
                if ("-1".equals(respCode)) {
                    notifySessionKeyFail();
                    return;
                } else if (PARAMETER_ERROR.equals(respCode)) {
                    throw new Exception("PARAMETER_ERROR Error ResultCode =" + respCode);
                } else {
                    throw new Exception("Error ResultCode =" + respCode);
                }
            }
            //set lastModifiedTime value when response success first time
            if (mStartIndex == 1)
                lastModifiedTime = "" + System.currentTimeMillis() / 1000;

            //when lastUpdate is 0 (full list), and startindex is first time
            //1.check no data then save book information local error
            //2.delete all exist information
            if ("0".equals(lastUpdate) && mStartIndex == 1) {
                // An empty package list calls recordErrorLogToFile with "Local ERROR", and the
                // same handler then catches that exception and calls it again with "Local
                // EXCEPTION ERROR"; a missing package or book list gives only the second call.
                // Either way a SocketTimeoutException reaches the outer catch before any local
                // data is deleted.
                try {
                    if (response.getPkg().getBook().isEmpty()) {
                        recordErrorLogToFile("Local ERROR",response);
                        throw new SocketTimeoutException();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recordErrorLogToFile("Local EXCEPTION ERROR",response);
                    throw new SocketTimeoutException();
                }
                // Reached only when the first page of a full list holds books, so local data is
                // reset only when replacement data has arrived.
                BookDBManager.getInst().updateCloudOrderDetialOrderTimeByUserId(userId);
                BookDBManager.getInst().deleteAllSubCategory();
                SyncDataLogic.getInstance().deleteAllSeriesCount(userId);
            }
            // A missing default or package section leaves its count at 0 instead of failing the
            // page.
            int defaultCount = 0;
            int pkgCount = 0;
            try {
                defaultCount = response.getDefault().getBook().size();
            } catch (Exception e) {
                //no default
            }
            try {
                pkgCount = response.getPkg().getBook().size();
            } catch (Exception e) {
                //no package
            }
            logRespCount = defaultCount + "," + pkgCount;
            SyncDataLogic.getInstance().parseCloudBookList(userId, response);
            logExecuteCount = defaultCount + "," + pkgCount;
            if (SyncDataLogic.ALLRESULT.NOT.toString().equals(allResult)) {
                int localStartIndex = 1;
                int defaultStartIndex = 1;
                int pkdStartIndex = 1;
                int totalPage = 1;
                try {
                    localStartIndex = Integer.parseInt(response.getStartIndex());
                } catch (Exception e) {
                   //keep default on parse failure.
                }
                try {
                    defaultStartIndex = Integer.parseInt(response.getDefault().getTotalPage());
                } catch (Exception e) {
                   //keep default on parse failure.
                }
                try {
                    pkdStartIndex = Integer.parseInt(response.getPkg().getTotalPage());
                } catch (Exception e) {
                   //keep default on parse failure.
                }
                // The page count is the larger of the two totals; for example a default total of
                // "3", a package total of "5" and StartIndex "2" give 5, so page 3 is requested
                // next, and unparsable values fall back to 1.
                totalPage = defaultStartIndex > pkdStartIndex ? defaultStartIndex : pkdStartIndex;
                try {
                    // Code "3" ends paging at once and saves the last update regardless of the
                    // page counts.
                    if (NO_DATA.equals(respCode)) {
                        setLastUpdateTime();
                    } else if (localStartIndex < totalPage) {
                        mStartIndex = localStartIndex + 1;
                        // The same instance is stopped, its flag cleared and execute run again, so
                        // the next page's onRequestFinished runs nested inside this call.
                        stopRequest();
                        isRequestSuccess = false;
                        execute();
                        // A failed nested page has already done its own reporting, so this level
                        // returns without updating series counts or calling onSuccess.
                        if (!isRequestSuccess) return;
                    } else {
                        setLastUpdateTime();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from this block, such as one thrown by the nested execute or
                    // by setLastUpdateTime, is reported through onFail as a
                    // SocketTimeoutException.
                    throw new SocketTimeoutException();
                }
            } else {
                setLastUpdateTime();
            }

            // As the nested calls return, each page runs this tail in turn, last page first, so
            // onSuccess fires once per page.
            SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
            onSuccess(response);
            // Set after onSuccess, so an exception from onSuccess leads to onFail with the flag
            // still false.
            isRequestSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
            // The label prefers the server's result code and falls back to the exception message
            // when no code was read.
            if (respCode != null) ga_label = respCode;
            else ga_label = e.getLocalizedMessage();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, respCode, e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            if (respCode != null) ga_label = respCode;
            else ga_label = e.getLocalizedMessage();
            onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, respCode, e.getMessage()));
        }
    }
    
    @Override
    protected void onFail(RequestError error) {
        logRespTime = System.currentTimeMillis();
        // Response codes of 500 and above also post NotifyServerAPIErrorEvent on the bus before
        // the failure is logged.
        if (error.getResponseCode() >= 500) {
            BusProvider.getInstance().post(new NotifyServerAPIErrorEvent());
        }
        // When no label was set earlier, the response code is used, for example 404 gives "404".
        if (ga_label == null || ga_label.isEmpty()) ga_label = error.getResponseCode()+"";
        HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        super.onFail(error);
    }

    private void setLastUpdateTime() {
        PersonalLogic.getInstance().setLastUpdate(userId, lastModifiedTime);
    }

    /**
     * Replaces the LastUpdate value used by getUrl and by the full-list check; "0" makes the next
     * run a full download that resets local data on its first page.
     */
    public void resetLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public Request clone() {
        // The copy starts again at page 1 with default list settings and fresh log fields, keeping
        // only the id, session, user, device and lastUpdate.
        return new GetBookListRequest(getId(), sessionKey, userId, device, lastUpdate);
    }
}
