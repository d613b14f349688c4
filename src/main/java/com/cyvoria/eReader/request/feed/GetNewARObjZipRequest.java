/*
 * Downloads one zip, chosen by zipId, into that id's reader directory and posts progress events on
 * the bus while the body streams to disk. The constructor stores the tokens and id and sends the
 * tokens as headers. getUrl builds the address and keeps it in fullURL for the progress log.
 * onRequestFinished reads the length and file name from the response headers and checks free
 * storage before writing the file. It then reports a ServerNewArObjZipInfo status (not enough
 * space, incomplete or complete) through onSuccess, or any exception through onFail.
 */
package com.cyvoria.eReader.request.feed;

import android.os.SystemClock;
import android.util.Log;

import com.cyvoria.eReader.data.GetNewARObjZipRequestParam;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.ServerNewArObjZipInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.ArObjDownloadProgressEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import zk.android.networking.Request;
import zk.android.networking.RequestError;
import zk.android.networking.request.HttpRequest;

public class GetNewARObjZipRequest extends FeedRequest {

	private String X_CSRF_TOKEN = "";
	private String X_AUTH_TOKEN = "";
	private String zipId = "";
	private String fullURL = "";

	public GetNewARObjZipRequest(long l, GetNewARObjZipRequestParam param) {
		super(l, FeedApiURL.GetNewARObjZip(), FeedAccept.FEED_ACCEPT_V1);

		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		this.zipId = param.getZipId();
		this.addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		this.addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		this.setRequestMethod(HttpRequest.RequestType.GET);
	}
	
	@Override
	protected String getUrl() throws UnsupportedEncodingException {
		StringBuilder urlString = new StringBuilder();
		Formatter urlStr = new Formatter(urlString);
		// mURL is used as a Formatter pattern whose only argument is zipId.
		urlStr.format(mURL, this.zipId);
		urlStr.close();
		fullURL = urlString.toString();
		return fullURL;
	}
	
	/**
	 * Each read asks for up to 512 * 1024 = 524288 bytes.
	 */
	private final static int BUFFER_SIZE = 512 * 1024;
	/**
	 * Minimum milliseconds between two progress events.
	 */
	private final static long UPDATE_TIME = 1000; // 進度 update 頻率

	@Override
	protected void onRequestFinished(InputStream response) {
		RandomAccessFile output = null; 
		
		try {
			int contentLength = urlConnection.getContentLength();
			String fileName = "";
			Map<String, List<String>> headerFields = this.urlConnection.getHeaderFields();
			
			if (headerFields.get("Content-Disposition") != null) {
				// Header values come back as a List, so toString gives a bracketed form such as
				// [attachment; filename="a.zip"]; taking the text after the first '=' and
				// stripping quotes and ']' leaves a.zip.
				String disposition =  (headerFields.get("Content-Disposition").toString());
				
				if (disposition != null && disposition.indexOf("=") != -1) {
					fileName = disposition.split("=")[1].replaceAll("\"", "").replaceAll("]", "");
					Log.d("###", "downloaded filename = " + fileName);
				}				
			}
		    
			//3倍檔案大小
			if (((contentLength/(1024 * 1024)) * 3 > SystemManager.getInstance().getStorageAvailaleSize(1))) {
				onSuccess(new ServerNewArObjZipInfo(fileName, contentLength, ServerNewArObjZipInfo.STATUS.SPACE_NOT_ENOUGH));
				return;
			}
		    
			// A length of 1024 bytes or less, an unknown length, or no file name from the header
			// falls to the else branch and ends in onFail.
			if (contentLength > 1024 && !fileName.isEmpty()) {
				String baseDir = BookManager.getInstance().getBookARCPReaderDir(zipId);
				File tempFile = new File(baseDir + "/" + fileName);
				// Canonical paths resolve ".." and links, so a name like "../x.zip" that would
				// land outside baseDir is rejected; the added separator stops a sibling directory
				// sharing the same prefix from passing.
				String basePath = new File(baseDir).getCanonicalPath();
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				if (!tempFile.getCanonicalPath().startsWith(basePath)) {
					throw new Exception("File name error : " + fileName);
				}
				
				// RandomAccessFile in "rw" mode does not truncate, so an older, longer file would
				// keep stale bytes past the new end.
				if (tempFile.exists()) {
					tempFile.delete();
				}
				
				BufferedInputStream bin = null;
				bin = new BufferedInputStream(urlConnection.getInputStream());
				output = new RandomAccessFile(tempFile, "rw");
				
				byte[] buffer = new byte[BUFFER_SIZE];
				int completeSize = 0;
				long buff = 0;
				long lastBuff = 0;
				int progress = 0, temp = 0, per = 0;
				long time = 0;
				
				// The loop ends at end of stream or once progress hits 100, that is once buff
				// reaches contentLength; e.g. 5,000,000 of 10,000,000 bytes gives 50, and the 100L
				// keeps the product in long range.
				while (((completeSize = bin.read(buffer, 0, buffer.length)) != -1) && progress != 100) {
					buff += completeSize;
				    //寫入暫存
				    output.write(buffer, 0, completeSize);
				    //計算進度
				    progress = (int) ((buff * 100L) / contentLength);
				    //每1000ms更新一次進度 (downloadedSize)
				    if ((SystemClock.elapsedRealtime() - time) > UPDATE_TIME && temp != progress) {
				    	if(progress != per) {
				    		per = progress;
				    	}
				    	// Bytes received since the previous event, logged in KB.
				    	long downloadedSize = buff - lastBuff;
				    	if (LogUtil.openLog) LogUtil.i(TAG, "urlstr : " + fullURL + " | percentage : " + per + " | compelete : " + buff + " / " + contentLength + " |downloadedSize : " + (downloadedSize / 1024) + " KB");
				    	temp = progress;
				    	lastBuff = buff;
				    	time = SystemClock.elapsedRealtime();
				    	BusProvider.getInstance().post(new ArObjDownloadProgressEvent(per, contentLength));
				    }
				}
				bin.close();
				urlConnection.disconnect();
				
				output.close();
				// A stream that ends before contentLength bytes leaves progress under 100; the
				// partial file is deleted and FILE_INCOMPLETE goes out through onSuccess, not
				// onFail.
				if (progress < 100) {
					if(tempFile.exists()) {
						tempFile.delete();
					}
					onSuccess(new ServerNewArObjZipInfo(fileName, contentLength, ServerNewArObjZipInfo.STATUS.FILE_INCOMPLETE));
					return;
				}
				
				onSuccess(new ServerNewArObjZipInfo(fileName, contentLength, ServerNewArObjZipInfo.STATUS.FILE_COMPLETE));
				return;
			} else {
				throw new Exception("File size error : " + contentLength + " bytes.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			// Closes the file on the early exits that skip the close above.
			if(output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onRequestFail(RequestError requestError) throws Exception {
		super.onRequestFail(requestError);
		LogUtil.d("###", "GetNewARObjZipRequest onRequestFail:" + requestError.getErrorCode() + " msg:" + requestError.getErrorMsg());
	}

	@Override
	public Request clone() {
		// Rebuilds from the stored tokens and zipId with the same id; fullURL is recomputed when
		// getUrl runs.
		GetNewARObjZipRequestParam param = new GetNewARObjZipRequestParam(X_CSRF_TOKEN, X_AUTH_TOKEN, zipId);
		return new GetNewARObjZipRequest(getId(), param);
	}
}
