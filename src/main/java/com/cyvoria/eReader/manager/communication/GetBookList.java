/*
 * Fetches the user's cloud book list from the feed server one page at a time, reports progress as
 * broadcast Intents and stores the results through SyncDataLogic and PersonalLogic. run() sends
 * START, calls getBookList() and then sends END. getBookList() fills the URL from the constructor
 * strings, sends a GET that accepts gzip, parses the JSON into ServerBookList and passes it to
 * parseCloudBookList. For paged requests it compares the returned start index with the larger
 * total page count to choose CONTINUE or FINISH, and the last-update time is saved only after
 * FINISH.
 */
package com.cyvoria.eReader.manager.communication;

import android.content.Intent;
import android.util.Log;

import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.log.LogSystemManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class GetBookList extends Request {

	private final static String TAG = GetBookList.class.getSimpleName();
	public final static String RECEIVED_DATA_ALL = "0";
	public final static String RECEIVED_DATA_BOOKS = "1";
	public final static String RECEIVED_DATA_MONTHLY = "2";
	public final static String NO_DATA = "3";
	public final static String PARAMETER_ERROR = "-2";
	private String userId;
	private String sessionKey ;
	private String listType ;
	private String allResult ;
	private String startIndex ;
	private String maxResult ;
	private String device ;
	private String lastUpdate ;
	private String lastModifiedTime ;

	/**
	 * Needs at least nine strings in this fixed order: userId, sessionKey, listType, allResult,
	 * startIndex, maxResult, device, lastUpdate, lastModifiedTime. Fewer throws
	 * ArrayIndexOutOfBoundsException. lastModifiedTime may be replaced during the request and is
	 * the value sent with CONTINUE and FINISH.
	 */
	public GetBookList(String... objects) {
		super();
		userId = objects[0];
		sessionKey = objects[1];
		listType = objects[2];
		allResult = objects[3];
		startIndex = objects[4];
		maxResult = objects[5];
		device = objects[6];
		lastUpdate = objects[7];
		lastModifiedTime = objects[8];
	}



	public void run() {
		sendEvent(RequestEvent.GetBookList.START, "");
		dbgLog(Request.TAG + "," + TAG, "start");

		getBookList();

		dbgLog(Request.TAG + "," + TAG, "end");
		sendEvent(RequestEvent.GetBookList.END, "");
	}

	public void sendEvent(RequestEvent.GetBookList event, String msg) {

		Intent intent = new Intent(RequestType.GET_BOOK_LIST.toString());
		intent.putExtra("event", event);
		intent.putExtra("message", msg);
		intent.putExtra("ticket", ticket);

		CommunicationsManager.getInstance().sendBroadcast(intent);
		// Only these three events mark the request as failed. START, CONTINUE, FINISH and END
		// leave isError unchanged, and the broadcast goes out before the flag is set.
		if(RequestEvent.GetBookList.ERROR == event || RequestEvent.GetBookList.TIMEOUT == event 
				||  RequestEvent.GetBookList.SESSION_FAIL == event){
			this.isError = true;
		} 
	}

	private void getBookList() {

		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// Seven values fill the template in this order. userId and lastModifiedTime are not part
		// of the URL.
		formatter.format(FeedApiURL.GetListsUrl(), sessionKey, listType,
				allResult, startIndex, maxResult, device, lastUpdate);
		formatter.close();

		String targetURL = sb.toString();
		// the session key is masked before the URL is logged
		String logURL = (sessionKey == null || sessionKey.length() == 0)
				? targetURL : targetURL.replace(sessionKey, "***");
		dbgLog("UpdateBookList", "bookList: " + logURL);
		LogSystemManager logManager = LogSystemManager.getInst();
		// Only the masked URL goes to the log record kept under this request's ticket.
		logManager.KeepLogRecord(ticket, "Request", logURL);

		try {
			HttpGet httpRequest = new HttpGet(targetURL);
			httpRequest.addHeader("Accept-Encoding", "gzip");
			
			// Socket and connect timeouts are 60 seconds. When either expires, the exception is
			// caught below and reported as TIMEOUT, not ERROR.
			httpRequest.getParams().setIntParameter("http.socket.timeout", 60000);
			httpRequest.getParams().setIntParameter("http.connection.timeout", 60000);
			httpRequest.getParams().setParameter("http.connection.stalecheck", true);

			this.setFeedHeader(httpRequest, FeedAccept.FEED_ACCEPT_V1);
			
			HttpResponse httpResponse = HttpClientHelper.getHttpClient().execute(httpRequest);
			int statuscode = httpResponse.getStatusLine().getStatusCode();

			if (statuscode == 200) { // getBookList == 200

				InputStream instream = httpResponse.getEntity().getContent();

				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The stream is wrapped for decompression only when the server's Content-Encoding
				// says gzip, because the Accept-Encoding header is a request and not a guarantee.
				if (contentEncoding != null && contentEncoding.getValue().contains("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				dbgLog(Request.TAG + "," + TAG, "data parsing");
				//-- 若lastUpdate是0且是第一包,更新訂單時間並刪除所有連載數量
				if("0".equals(lastUpdate) && "1".equals(startIndex)){
					// These two steps run before the body is parsed, so a JSON error on the first
					// page still leaves order times updated and series counts deleted.
					BookDBManager.getInst().updateCloudOrderDetialOrderTimeByUserId(userId);
					SyncDataLogic.getInstance().deleteAllSeriesCount(userId);
				}
				
				Gson gson = new Gson();
				Reader reader = new InputStreamReader(instream);
				ServerBookList sBookList;
				try {
					sBookList = gson.fromJson(reader, ServerBookList.class);
				} finally {
					// Only the gzip wrapper is closed here. The plain entity stream is not closed
					// in this method.
					if (instream instanceof GZIPInputStream) {
						FileUtil.safeClose(instream);
					}
				}
				// Gson returns null for an empty body. The getResultCode call after this would
				// then throw, the general Exception handler catches it and the result is an ERROR
				// event.
				SyncDataLogic.getInstance().parseCloudBookList(userId ,sBookList);
				String resultCode = sBookList.getResultCode();
				// 0、1、2、3 皆為成功, 3:無資料
				if ("0".equals(resultCode) || "1".equals(resultCode)
						|| "2".equals(resultCode) || "3".equals(resultCode)) {
					// Paging logic applies only when allResult equals ALLRESULT.NOT. Any other
					// allResult value finishes after this single response.
					if(SyncDataLogic.ALLRESULT.NOT.toString().equals(allResult)){
						int tempStartIndex=1;
						int tempMaxIndex  =1;
						int defaultTotalPage=1;
						int pkgTotalPage=1;
						try{
							// A missing or non-numeric start index or total page count keeps its
							// default of 1.
							tempStartIndex=Integer.parseInt(sBookList.getStartIndex());
						}catch(Exception e){
						}

						try{
							defaultTotalPage=Integer.parseInt(sBookList.getDefault().getTotalPage());
						}catch(Exception e){
						}
						try{
							pkgTotalPage=Integer.parseInt(sBookList.getPkg().getTotalPage());
						}catch(Exception e){
						}
						
						// The page limit is the larger of the two lists' page counts. Example:
						// default total 3 and pkg total 5 give 5, so startIndex 2 sends CONTINUE
						// and startIndex 5 sends FINISH.
						if(defaultTotalPage>pkgTotalPage){
							tempMaxIndex=defaultTotalPage;
						}else{
							tempMaxIndex=pkgTotalPage;
						}
						// Only the first page stamps the current time in epoch seconds. On later
						// pages the value passed to the constructor is kept and sent on unchanged.
						if(tempStartIndex ==1){
							lastModifiedTime=((Long)(System.currentTimeMillis()/1000)).toString();
						}

						try{
							Log.v(TAG,"pkg size:"+ sBookList.getPkg().getBook().size());
						}catch(Exception e ){
						}
						
						try{
							Log.v(TAG," default size:"+ sBookList.getDefault().getBook().size());
						}catch(Exception e ){
						}

						Log.v(TAG,"startIndex:"+tempStartIndex+","+"maxIndex:"+tempMaxIndex+","+"lastModifiedTime:"+lastModifiedTime);

						try {
							// Result code 3 sends "0" as the FINISH message, but setLastUpdateTime
							// still stores lastModifiedTime.
							if("3".equals(resultCode)){
								// server無資料時使用0
								sendEvent(RequestEvent.GetBookList.FINISH, "0");
								// 更新時間必須放在最後
								setLastUpdateTime();
							}else if(tempStartIndex < tempMaxIndex){
								sendEvent(RequestEvent.GetBookList.CONTINUE, lastModifiedTime);
							}else{
								sendEvent(RequestEvent.GetBookList.FINISH, lastModifiedTime);	
								// 更新時間必須放在最後
								setLastUpdateTime();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}else{
						sendEvent(RequestEvent.GetBookList.FINISH, lastModifiedTime);
						// 更新時間必須放在最後
						setLastUpdateTime();
					}

				} else if("-1".equals(resultCode)){
					// A session failure from the server is also forwarded through sendResultCode,
					// as is the 403 case below.
					sendEvent(RequestEvent.GetBookList.SESSION_FAIL, resultCode);
					sendResultCode(resultCode, RequestType.GET_BOOK_LIST.toString());
				
				} else if("-2".equals(resultCode)){
					sendEvent(RequestEvent.GetBookList.ERROR, "PARAMETER_ERROR, result code:"+ resultCode);
					
				}else {
					sendEvent(RequestEvent.GetBookList.ERROR, "UNKNOWN_ERROR, result code:"+ resultCode);
				}
				
			} // getBookList == 200
			else if (statuscode == 403) {

				// A 403 counts as a session failure only when its body mentions "sessionKey". Any
				// other 403 is reported as a plain HTTP error.
				String contentString = processSessionKeyFail(httpResponse);

				if (contentString.indexOf("sessionKey") != -1) {
					dbgLog(TAG, "Session key fail");
					sendEvent(RequestEvent.GetBookList.SESSION_FAIL, "-1");
					sendResultCode("-1", RequestType.GET_BOOK_LIST.toString());
				} else {
					logManager.KeepLogRecord(ticket, "Response from " + logURL,
							"StatusCode is " + statuscode);
					sendEvent(RequestEvent.GetBookList.ERROR, "Http StatusCode" + statuscode);
				}
			} else {
				logManager.KeepLogRecord(ticket, "Response from " + logURL,
						"StatusCode is " + statuscode);
				dbgLog("UpdateBookList", "StatusCode: "
						+ httpResponse.getStatusLine().getStatusCode());
				sendEvent(RequestEvent.GetBookList.ERROR, "Http StatusCode"
						+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (MalformedURLException e) {
			dbgLog("UpdateBookList", "getBookList MalformedURLException");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetBookList.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			dbgLog("UpdateBookList", "getBookList SocketTimeoutException");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetBookList.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (JsonSyntaxException e) {

			dbgLog("UpdateBookList", "getBookList JsonSyntaxException");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			// JsonSyntaxException：傳進來的json格式錯誤導致轉譯失敗
			sendEvent(RequestEvent.GetBookList.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (SocketException e) {
			dbgLog("UpdateBookList", "getBookList SocketException");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetBookList.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			dbgLog("UpdateBookList", "getBookList ConnectTimeoutException");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			sendEvent(RequestEvent.GetBookList.TIMEOUT, e.getClass().getSimpleName());
			e.printStackTrace();
		} catch (Exception e) {
			dbgLog("UpdateBookList", "getBookList Exception");
			logManager.KeepLogRecord(ticket, "Exception", e.toString());
			e.printStackTrace();
			sendEvent(RequestEvent.GetBookList.ERROR, e.getClass().getSimpleName());
			e.printStackTrace();
		}
		// Runs after success and after any caught exception, so series counts are written even
		// when the request fails.
		SyncDataLogic.getInstance().insertOrUpdateSeriesCount();
	}
	/**
	 * Stores lastModifiedTime as the user's last update. It is called only after FINISH has been
	 * broadcast.
	 */
	private void setLastUpdateTime() {
		PersonalLogic.getInstance().setLastUpdate(userId, lastModifiedTime);
	}
}
