/*
 * Base for POST requests to a feed service: the constructor picks an Accept header from a
 * FeedAccept version, adds app, OS and device headers and sets 30-second timeouts, while
 * subclasses supply clone. On failure, a 404 becomes a success carrying "No Data", and a 403 whose
 * body mentions sessionKey becomes a session-key failure with code -1. Other errors take the
 * response body, gunzipped when Content-Encoding is gzip, as their message. Two inner classes
 * collect book-list response summaries for logging.
 */
package com.cyvoria.eReader.request;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerDefault;
import com.cyvoria.eReader.server.data.ServerPkg;
import com.cyvoria.log.LogSystemManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public abstract class FeedRequest extends HttpRequest implements RequestCloneable {
	/**
	 * Error code that notifySessionKeyFail sets, telling an expired session apart from other
	 * failures.
	 */
	public static final String SESSION_KEY_FAILURE = "-1";
	/**
	 * The concrete subclass's simple name, used as the log tag in execute.
	 */
	protected final String TAG = this.getClass().getSimpleName();
	protected static final String APP_NAME = "App";
	/**
	 * Read from app resources when the class is first loaded, so the application context must
	 * already exist by then.
	 */
	protected static final String APP_VALUE = HBApplication.getAppContext().getString(R.string.app_name_hami);
	protected static final String VER_NAME = "Ver";
	protected static final String VER_VALUE = HBApplication.getAppContext().getString(R.string.preference_app_version);
	protected static final String OS_NAME = "Os";
	protected static final String OS_VALUE = "Android";
	protected static final String VENDOR_NAME = "Vendor";
	protected static final String MODEL_NAME = "Model";
	protected static final String OS_VER_NAME = "OsVer";
	protected static final String ACCEPT_NAME = "Accept";
	protected static final String ACCEPT_V1_VALUE = "Application/json-v1";
	protected static final String ACCEPT_V2_VALUE = "Application/json-v2";
	protected static final String ACCEPT_V3_VALUE = "application/zip";
	protected static final String DOWNLOAD_FINISH_CONTENT_EXTRA = "Context-Extra";
	protected static final String DOWNLOAD_CONTENT_EXTRA = "Content-Extra";


	/**
	 * Selects the Accept header: V1 and V2 ask for JSON variants, V3 for a zip body.
	 */
	public enum FeedAccept {
		FEED_ACCEPT_V1,
		FEED_ACCEPT_V2,
		FEED_ACCEPT_V3
	}

	protected FeedRequest(long failRequestId, String url,FeedAccept feedAccept) {
		super(failRequestId, url);

		setRequestMethod(RequestType.POST);
		// Null or V1 keeps the V1 value, while FEED_ACCEPT_V3, for example, sends
		// "application/zip".
		String feedAcceptStr = ACCEPT_V1_VALUE;
		if (feedAccept != null && feedAccept != FeedAccept.FEED_ACCEPT_V1) {
			if (feedAccept == FeedAccept.FEED_ACCEPT_V2) {
				feedAcceptStr = ACCEPT_V2_VALUE;
			} else if(feedAccept == FeedAccept.FEED_ACCEPT_V3) {
				feedAcceptStr = ACCEPT_V3_VALUE;
			}
		}
		addHeader(ACCEPT_NAME, feedAcceptStr);
		addHeader(APP_NAME, APP_VALUE);
		addHeader(VER_NAME, VER_VALUE);
		addHeader(OS_NAME, OS_VALUE);
		addHeader(VENDOR_NAME, SystemManager.getInstance().getBrand());
		addHeader(MODEL_NAME, SystemManager.getInstance().getModel());
		addHeader(OS_VER_NAME, SystemManager.getInstance().getOSVersion());

		// Both connecting and reading time out after 30,000 ms.
		setConnectionTimeout(30 * 1000);
        setReadTimeout(30 * 1000);
	}


	/**
	 * Uses the V1 Accept header.
	 */
	protected FeedRequest(long failRequestId, String url) {
		this(failRequestId, url, FeedAccept.FEED_ACCEPT_V1);
	}


	@Override
	protected HttpURLConnection getHttpsURLConnection(String urlStr) throws Exception {
		URL url = new URL(urlStr);
		return (HttpURLConnection) url.openConnection();
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		InputStream in;
		// A 404 ends as a success with the text "No Data", so base failure handling is skipped.
		if (mStatusCode == 404) {
			onSuccess("No Data");
			return;
		} else if (mStatusCode == 403) {
			// 403: a body mentioning the session key means the session expired
			if (mInputStream != null) {
				String encodeding = urlConnection.getHeaderField("Content-Encoding");
				in = mInputStream;
				// The body is decoded as gzip only when Content-Encoding is exactly "gzip". The
				// text is searched rather than parsed, so any occurrence of "sessionKey" matches.
				String s = "gzip".equals(encodeding) ? LogSystemManager.InputStreamTOString(new GZIPInputStream(in)) :LogSystemManager.InputStreamTOString(in);
				int index = s.indexOf("sessionKey");
				if (index != -1) {
					// Returning here keeps the generic failure from being reported as well.
					notifySessionKeyFail();
					return;
				}
			}
			// A 403 with no body, or with a body lacking the marker, goes through normal failure
			// handling.
			super.onRequestFail(error);
			return ;
		} else {
			if (mInputStream != null) {
				String encodeding = urlConnection.getHeaderField("Content-Encoding");
				in = mInputStream;
				String msg = "gzip".equals(encodeding) ? LogSystemManager.InputStreamTOString(new GZIPInputStream(in)) :LogSystemManager.InputStreamTOString(in);
				// Other codes keep the error but replace its message with the raw body text.
				error.setErrorMsg(msg);
			}
		}

		super.onRequestFail(error);
	}

	@Override
	public abstract Request clone();

	@Override
	protected void execute() throws Exception {
		// The URL is logged before and after the base call only when debug messages are enabled.
		String url = getUrl();
		DEBUG(TAG, "Request START =" + url);
		super.execute();
		DEBUG(TAG, "Request END =" + url);
	}

	protected void notifySessionKeyFail() throws Exception {
		// Builds an EXCEPTION-type error carrying the current status code and passes it straight
		// to onFail, so onRequestFail is not involved.
		RequestError error = new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, "SESSION_KEY_FAILURE");
		error.setErrorCode(SESSION_KEY_FAILURE);
		onFail(error);

	}
	/**
	 * A no-op here; since it is protected, subclasses can override it.
	 */
	protected void recordErrorLogToFile(String code, Object url) {
	}

	protected static void DEBUG(String msgTag, String msg) {
		if (SystemManager.DBG_MSG) {

			SystemManager.dbgLog(msgTag, msg);
		}
	}

	/**
	 * Captures a ServerBookList response for a log entry: result code, totals and first book of
	 * both the default and package sections, plus URL, start index and elapsed time.
	 */
	protected class BookListLogMsg {
		private long executeTime;
		private String respCode;
		private String defaultTotalSize;
		private String defaultTotalPage;
		private int defaultExecuteBookSize;
		private ServerBook defaultBook;

		private String pkgTotalPage;
		private String pkgTotalSize;
		private int pkgExecuteBookSize;
		private ServerBook pkgBook;
		private String mUrl, startIndex;

		public BookListLogMsg(String url, String startIndex, ServerBookList resultObj, long executeTime) {
			mUrl = url;
			this.startIndex = startIndex;
			this.executeTime = executeTime;
			// A null result leaves every field except URL, start index and time unset, and the
			// book counts stay 0.
			if(resultObj != null) {
				respCode = resultObj.getResultCode();

				ServerDefault serverDefault = resultObj.getDefault();
				if(serverDefault != null) {
					defaultTotalPage = serverDefault.getTotalPage();
					defaultTotalSize = serverDefault.getTotalBook();

					List<ServerBook> bookList = serverDefault.getBook();
					if(bookList != null) {
						defaultExecuteBookSize = bookList.size();
						// An empty book list leaves the first book unset.
						defaultBook = bookList.isEmpty() ? null : bookList.get(0);
					}
				}

				ServerPkg serverPkg = resultObj.getPkg();
				if(serverPkg != null) {
					pkgTotalPage = serverPkg.getTotalPage();
					pkgTotalSize = serverPkg.getTotalBook();

					List<ServerBook> bookList = serverPkg.getBook();
					if(bookList != null) {
						pkgExecuteBookSize = bookList.size();
						pkgBook = bookList.isEmpty() ? null : bookList.get(0);
					}
				}
			}
		}
	}

	/**
	 * Same capture for a V5 response, which has a single set of totals and one book list.
	 */
	protected class BookListLogMsgV5 {
		private long executeTime;
		private String respCode;
		private String totalSize;
		private String totalPage;
		private int executeBookSize;
		private ServerBook book;
		private String mUrl, startIndex;

		public BookListLogMsgV5(String url, String startIndex, ServerBookListV5 resultObj, long executeTime) {
			mUrl = url;
			this.startIndex = startIndex;
			this.executeTime = executeTime;
			if(resultObj != null) {
				respCode = resultObj.getResultCode();

				// When pkg equals "books", the totals come from the default section, otherwise
				// from the result's top-level fields.
				if(resultObj.getPkg() != null && resultObj.getPkg().equals("books")) {
					if(resultObj.getDefault() != null) {
						totalPage = resultObj.getDefault().totalPage;
						totalSize = resultObj.getDefault().totalBook;
					}
				} else {
					totalPage = resultObj.getTotalPage();
					totalSize = resultObj.getTotalBook();
				}

				List<ServerBook> bookList = resultObj.getBook_lists();
				if(bookList != null) {
					executeBookSize = bookList.size();
					book = bookList.isEmpty() ? null : bookList.get(0);
				}
			}
		}
	}
}
