/*
 * Builds and sends the book-list feed request in one of three forms: by package and category, by
 * ISBN, or by a list of book IDs. It parses the gzip or plain JSON reply with Gson and hands the
 * books to SyncDataLogic. The constructor picks the URL template, page size and lastUpdate mode,
 * and getUrl fills the template in the order that template expects. execute wraps the HTTP call
 * with timing and count fields that onRequestFinished writes, and saves a log only after a
 * success. Result code "0" leads to parsing and onSuccess, "-1" to a session-key notice, and other
 * codes to onFail with an analytics label.
 */
package com.cyvoria.eReader.request.feed;

import android.util.Log;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.FlagsPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyServerAPIErrorEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

public class GetBookListRequestV5 extends FeedRequest {
	/**
	 * Package value used when the category ID is "0"; onRequestFinished counts books in this
	 * package as e-books and maps it back to "0" when refreshing order times.
	 */
	public static final String PKG_BUY_BOOK = "books";
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Page size used when no smaller limit applies; since mStartIndex stays 1, only the first page
	 * of up to this many books is requested.
	 */
	private static final String MAX_RESULT = "10000";



	/**
	 * Set only after a result code of "0" has been fully handled; execute uses it to decide
	 * whether to save the update log, and executeHttp returns it.
	 */
	private boolean isRequestSuccess;

	/**
	 * Either bookIds is set (book-ID form) or pkg, category and isbn are set (category form);
	 * getUrl and clone branch on which one is present.
	 */
	private String userId, sessionKey, pkg, category, isbn, bookIds, lastUpdate;
	private String maxResult;
	/**
	 * Set to 1 by both constructors and not changed in this class, so onRequestFinished records
	 * lastModifiedTime on every success.
	 */
	private int mStartIndex;
	private long logStartTime, logEndTime, logRespTime;



	/**
	 * Client clock time in whole seconds kept as a string, e.g. 12345678 ms becomes "12345";
	 * setLastUpdateTime stores it as the list's last-update value.
	 */
	private String lastModifiedTime;
	private String viewId;
	private String logRespCode;
	/**
	 * Counts are logged as "e-books,audio books"; both stay "0,0" unless the reply is a success.
	 */
	private String logRespCount = "0,0";
	private String logExecuteCount = "0,0";
	private JSONObject logObject;
    /**
     * Analytics category, action and label sent by onFail; the label holds the result code or,
     * when that is empty, the HTTP status.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
	private String modeCategory = "";
	private boolean needRefreshBookTime = false;	// lastUpdate 為 "-1" 時，成功後將 Local 上的書本時間全部刷新
	/**
	 * Server result codes: "0" success, "-1" session-key failure, "-2" bad parameters; any other
	 * code is handled as an error.
	 */
	private static final String RESULT_CODE_SUCCESS = "0";
	private static final String RESULT_CODE_SESSION_KEY_FAILURE = "-1";
	private static final String RESULT_CODE_PARAMETER_ERROR = "-2";


	/**
	 * categoryId "0" selects the purchased-books package, and a non-empty isbn switches to the
	 * ISBN URL template, which getUrl fills with isbn in place of category.
	 */
	public GetBookListRequestV5(long requestId, String userId, String sessionKey, String categoryId, String categoryName, String isbn,
                              String lastUpdate, String viewName, String modeCategory) {
		super(requestId, isbn != null && isbn.length() > 0 ? FeedApiURL.GetBookListByISBNUrlV6() : FeedApiURL.GetBookListUrlV5(), FeedAccept.FEED_ACCEPT_V1);
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.pkg = categoryId.equals("0") ? PKG_BUY_BOOK : categoryId;
		this.category = categoryName;
		this.isbn = isbn;

		if ( lastUpdate.equalsIgnoreCase("0") ) {
			// 全新下載書本
			this.lastUpdate = lastUpdate;
		} else if ( lastUpdate.equalsIgnoreCase("-1") ) {
			// 從頭下載，並於成功後刷新書本時間
			this.lastUpdate = "0";
			// The "-1" request is sent as "0" so the server returns everything; this flag lets
			// onRequestFinished and clone tell it apart from a plain "0".
			needRefreshBookTime = true;
		} else {
			// 更新書本
			this.lastUpdate = lastUpdate;
		}
		this.mStartIndex = 1;
		this.viewId = viewName;
		this.modeCategory = modeCategory;

		// Page size example: the category name "A,B" with view "HOME" gets "30", "A,B" with view
		// "TOP6" gets MAX_RESULT, and a recent-purchase category gets "100" whatever the view.
		if (BookLogic.isRecentBuyCategoryId(categoryName)) {
			// 最近購買 max 設定為100
			this.maxResult = "100";
		} else {
			if ( categoryName.contains(",") &&
					!viewName.equalsIgnoreCase("TOP6") ) {
				// 多個分類時 max 設定為30; TOP6例外
				this.maxResult = "30";
			} else {
				// 設定最大值，不分頁
				this.maxResult = MAX_RESULT;
			}
		}

		this.setConnectionTimeout(60 * 1000);
		this.setReadTimeout(60 * 1000);
		logObject = new JSONObject();

		// The analytics category is the buy prefix for categoryId "0" and the rent prefix
		// otherwise, followed by the category name.
		if ( categoryId.equals("0") ) {
			ga_category = HBApplication.getInstance().getString(R.string.category_booklist50_buy_api) + "_" + categoryName;
		} else {
			ga_category = HBApplication.getInstance().getString(R.string.category_booklist50_rent_api) + "_" + categoryName;
		}
		ga_action = HBApplication.getInstance().getString(R.string.action_booklist_api_fail);
	}

    /**
     * Book-ID form: pkg and category stay null, so onRequestFinished skips setLastUpdateTime, and
     * ga_category stays empty, so onFail sends no analytics event.
     */
    public GetBookListRequestV5(long requestId, String userId, String sessionKey, String bookIds, String viewId) {
        super(requestId, FeedApiURL.GetBookListFromBookIdUrlV5(), FeedAccept.FEED_ACCEPT_V1);
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.bookIds = bookIds;
        this.lastUpdate = "0";
        this.mStartIndex = 1;
        this.viewId = viewId;
        this.maxResult = MAX_RESULT;
        this.setConnectionTimeout(60 * 1000);
        this.setReadTimeout(60 * 1000);
        logObject = new JSONObject();
    }

	@Override
    protected String getUrl() throws UnsupportedEncodingException {
		String appName = HBApplication.getAppContext().getString(R.string.app_name_hami);
		String DeviceCode = SyncDataLogic.getInstance().getLoginDeviceParam();
		StringBuilder StringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(StringBuilder);

		// The argument order must match the chosen template: bookIds for the book-ID form, pkg
		// then isbn for ISBN, and pkg then category otherwise, followed by the shared start index,
		// page size, device code and app name.
		if (bookIds != null && !"".equals(bookIds)) {
			formatter.format(mURL, sessionKey, bookIds, lastUpdate, mStartIndex, maxResult, DeviceCode, appName);
		} else {
			if (isbn != null && isbn.length() > 0) {
				formatter.format(mURL, sessionKey, pkg, isbn, lastUpdate, mStartIndex, maxResult, DeviceCode, appName);
			} else {
				formatter.format(mURL, sessionKey, pkg, category, lastUpdate, mStartIndex, maxResult, DeviceCode, appName);
			}
		}
		formatter.close();
		return StringBuilder.toString();
	}

	@Override
	protected void execute() throws Exception {
		// Request parameters are recorded before the call and response fields after it; JSON
		// errors are swallowed, so a logging problem does not stop the request.
		logStartTime = System.currentTimeMillis();
		try {
			logObject.put("StartIndex", mStartIndex);
			logObject.put("MaxResult", maxResult);
			logObject.put("LastUpdate", lastUpdate);
		} catch (JSONException e) {
		}
		// onRequestFinished writes logRespCode, logRespTime and the count strings that are read
		// after this returns.
		super.execute();

		try {
			logObject.put("RespCode", logRespCode);
			logObject.put("RespStatus", this.mStatusCode);
			logObject.put("RespTime", logRespTime);
			logObject.put("RespCount", logRespCount);
			logObject.put("ExecuteCount", logExecuteCount);
		} catch (JSONException e) {
		}
		logEndTime = System.currentTimeMillis();
		// Failed fetches leave no book-update log entry.
		if(isRequestSuccess)
			BookLogManager.getInstance().saveBookUpdateLog(logStartTime, logEndTime, logObject);
	}

	/**
	 * Runs the request without the timing log and returns whether the reply was handled as a
	 * success.
	 */
	public boolean executeHttp() throws Exception{
		super.execute();
		return isRequestSuccess;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRequestFinished(InputStream mInputStream) {

		// Stamped when the reply arrives; onFail overwrites it on failure.
		logRespTime = System.currentTimeMillis();
	    String result = null;
		try {
			String encoding = urlConnection.getHeaderField("Content-Encoding");
			if ("gzip".equals(encoding)) {
				mInputStream = new GZIPInputStream(mInputStream);
			}
			// An empty body makes Gson return null, so getResultCode throws and the generic catch
			// reports it through onFail.
			ServerBookListV5 bookListObj = new Gson().fromJson(new InputStreamReader(mInputStream, "UTF-8"), ServerBookListV5.class);
			result = bookListObj.getResultCode();
			logRespCode = result;
			if (RESULT_CODE_SUCCESS.equals(result)) {
				// A mode category takes its own path: the list is parsed as a module and the
				// method returns early. This skips the ISBN timestamp, the time refresh, the
				// counts and the last-update save.
				if (modeCategory != null && !modeCategory.isEmpty()) {
					SyncDataLogic.getInstance().parseModuleByModeCategory(bookListObj, userId, pkg, modeCategory);
					onSuccess(viewId);
					isRequestSuccess = true;
					return;
				}

				// Records when this user's list for this ISBN was last fetched.
				if (isbn != null && !isbn.isEmpty()) {
					FlagsPreferencesManager.getInstance().setPrefTimeToGetBooksByIsbn(userId, isbn, System.currentTimeMillis());
				}

				// For a "-1" request, every stored book ID for this user, package and category
				// gets its cloud order time updated; "books" is mapped back to "0" for the
				// database lookup.
				if (lastUpdate.equalsIgnoreCase("0") && needRefreshBookTime) {
					String updatePkg = pkg.equalsIgnoreCase("books") ? "0" : pkg;
					List<String> allBookIdList = BookDBManager.getInst().getAllBookIdsByUserIdPackageIdCategoryId(userId, updatePkg, category);
					Log.d("###", "books size = " + allBookIdList.size());
					BookDBManager.getInst().updateCloudOrderDetialOrderTimeMultiBooks(userId, updatePkg, allBookIdList);
				}

				if ( mStartIndex == 1 ) {
					// 只有在第一頁時才記錄 lastModifiedTime
					lastModifiedTime = System.currentTimeMillis() / 1000 + "";
				}

				// 書本解析開始
				int totalEbooks = 0;
				try {
					totalEbooks = bookListObj.getBook_lists().size();
				}catch (Exception e){
					// 沒有書單時維持 0
				}
				int totalAudioBooks = 0;
				// Package "books" counts as e-books; any other package counts as audio books, giving a
				// log such as "12,0" or "0,12".
				if ( pkg != null && pkg.equals(PKG_BUY_BOOK) ) {
					totalAudioBooks = 0;
				} else {
					totalAudioBooks = totalEbooks;
					totalEbooks = 0;
				}

				logRespCount = totalEbooks + "," + totalAudioBooks;	// 紀錄原始回傳幾本書

				// parseBookListV5 stores the books, and logExecuteCount is then set to the same
				// counts as logRespCount.
				SyncDataLogic.getInstance().parseBookListV5(userId, bookListObj, category, false);
				logExecuteCount = totalEbooks + "," + totalAudioBooks;

				// 有 pkg / category 時，下載完成後更新「更新時間」欄位
				if ( this.pkg != null && this.category != null ) {
					setLastUpdateTime();
				}

                // Series counts are recomputed after the books are stored.
                SyncDataLogic.getInstance().insertOrUpdateSeriesCount();

                if (viewId != null && viewId.equalsIgnoreCase("-1")) {
                    // viewId 為 "-1" 時不回呼 onSuccess
                } else {
                    onSuccess(viewId);
                }
				isRequestSuccess = true;
			}else if (RESULT_CODE_SESSION_KEY_FAILURE.equals(result)) {
				// A session-key failure goes to notifySessionKeyFail rather than onFail here, and
				// isRequestSuccess stays false.
				notifySessionKeyFail();
			} else if (RESULT_CODE_PARAMETER_ERROR.equals(result)) {
				// Error codes are thrown so the catch below reports them through onFail, with the
				// code as the analytics label.
				throw new Exception("PARAMETER_ERROR Error ResultCode =" + result);
			} else {
				throw new Exception("Error ResultCode =" + result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ga_label = result;
            // Failures are not reported when viewId is "-1", matching the success path that skips
            // onSuccess for that view.
            if (viewId == null || !viewId.equalsIgnoreCase("-1")) {
                RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, result, e.getMessage());
                error.setRandomViewID(viewId);
                onFail(error);
            }
		} catch (Exception e) {
			e.printStackTrace();
			ga_label = result;
			if (viewId == null || !viewId.equalsIgnoreCase("-1")) {
				RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, result, e.getMessage());
                error.setRandomViewID(viewId);
                onFail(error);
            }
		}
	}

    @Override
    protected void onFail(RequestError requestError) {
		logRespTime = System.currentTimeMillis();
		// Statuses of 500 and above, except 501, post a server-error event; e.g. 503 posts one,
		// while 501 and 404 do not.
		if (requestError.getResponseCode() >= 500 && requestError.getResponseCode() != 501) {
            // 501 不算是維護中的錯誤
            BusProvider.getInstance().post(new NotifyServerAPIErrorEvent());
        }
        // The label falls back to the HTTP status when no result code was read, e.g. a timeout
        // before parsing gives the status code as the label.
        if (ga_category != null && ga_category.length() > 0) {
			if (ga_label == null || ga_label.isEmpty()) {
				ga_label = requestError.getResponseCode() + "";
			}
            HBApplication.setFirebaseLogEvent(ga_category, ga_action, ga_label, "");
        }
		requestError.setRandomViewID(viewId);
		super.onFail(requestError);
	}

	/**
	 * set bookList lastUpdate time.
	 */
	private void setLastUpdateTime() {
        // lastModifiedTime must already be set earlier in the same success path, which the
        // first-page check guarantees because mStartIndex is 1.
        PersonalLogic.getInstance().setBookListLastUpdate(userId, pkg, category, lastModifiedTime);
    }

    /**
     * 重新設定 lastUpdate
     *
     * @param lastUpdate
     */
    public void resetLastUpdate(String lastUpdate) {
        // Changes only lastUpdate; needRefreshBookTime is kept, and clone turns the value back
        // into "-1" only if it is "0".
        this.lastUpdate = lastUpdate;
    }

	@Override
	public Request clone() {
		// The copy is built through the matching constructor, and a "0" lastUpdate that came from
		// "-1" is passed as "-1" again so the copy also refreshes book times.
		if (bookIds != null){
			return new GetBookListRequestV5(getId(), userId, sessionKey, bookIds, viewId);
		} else if (isbn != null && isbn.length() != 0){
			return new GetBookListRequestV5(getId(), userId, sessionKey, pkg, "", isbn, needRefreshBookTime && "0".equals(lastUpdate) ? "-1" : lastUpdate, viewId, modeCategory);
		} else{
			return new GetBookListRequestV5(getId(), userId, sessionKey, pkg, category, "", needRefreshBookTime && "0".equals(lastUpdate) ? "-1" : lastUpdate, viewId, modeCategory);
		}
	}
}
