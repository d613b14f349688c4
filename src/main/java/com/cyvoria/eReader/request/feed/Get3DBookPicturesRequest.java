/*
 * Downloads a book's 3D picture archive into the book's AR 3D pictures directory and posts
 * progress events on the bus while it writes. getUrl fills the URL template with book_id, and the
 * response's Content-Disposition header supplies the file name. onRequestFinished checks free
 * storage and the content length, then streams the body into the file. It reports a
 * Server3DBookImagesZipInfo status through onSuccess: SPACE_NOT_ENOUGH, FILE_INCOMPLETE or
 * FILE_COMPLETE. A bad size or name and any I/O error go to onFail instead.
 */
package com.cyvoria.eReader.request.feed;

import android.os.SystemClock;
import android.util.Log;

import com.cyvoria.eReader.data.Get3DBookPicturesRequestParam;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.request.FeedRequest;
import com.cyvoria.eReader.server.data.Server3DBookImagesZipInfo;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.Book3DDownloadProgressEvent;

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

public class Get3DBookPicturesRequest extends FeedRequest {
	/**
	 * Minimum gap, in elapsed-realtime milliseconds, between progress events.
	 */
	private static final long UPDATE_TIME = 1000;
	private static final int BUFFER_SIZE = 1024 * 512;
	

	private String X_CSRF_TOKEN="";
	private String X_AUTH_TOKEN="";
	private String book_id="";
	private String fullURL="";
	
	public Get3DBookPicturesRequest(long iId, Get3DBookPicturesRequestParam param) {
		super(iId, FeedApiURL.Get3DBookJPG(), FeedAccept.FEED_ACCEPT_V1);
		
		this.X_CSRF_TOKEN = param.getX_CSRF_TOKEN();
		this.X_AUTH_TOKEN = param.getX_AUTH_TOKEN();
		this.book_id= param.getBook_id();
		
		
		addHeader("X-CSRF-TOKEN", X_CSRF_TOKEN);
		addHeader("X-AUTH-TOKEN", X_AUTH_TOKEN);
		// Identity encoding asks for uncompressed bytes, so the bytes read can be compared with
		// the content length for percentages.
		addHeader("Accept-Encoding", "identity");
		addHeader("Content-Type", "application/zip");
		
		setRequestMethod(HttpRequest.RequestType.GET);
		
	}

	@Override
	protected String getUrl() throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();
		Formatter fmt = new Formatter(sb);
		fmt.format(mURL,book_id);
		fmt.close();
		fullURL = sb.toString();
		return fullURL;
	}

	@Override
	protected void onRequestFinished(InputStream in) {
		RandomAccessFile raf=null;
		try {
			int total = urlConnection.getContentLength();
			
			Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
			
			String filename="";
			if(headerFields.get("Content-Disposition")!=null){
				// The header list prints as [attachment; filename="pics.zip"]. The text after the
				// first "=" has its quotes and "]" removed, which gives pics.zip, and getName
				// drops any directory part.
				String ss=headerFields.get("Content-Disposition").toString();
				if(ss.indexOf("=")!=-1){
					filename=ss.split("=")[1];
					filename=filename.replaceAll("\"", "");
					filename=filename.replaceAll("]", "");
					filename=new File(filename.trim()).getName();
					Log.d("###","downloaded filename = "+filename);
				}
			}
			
			//判斷記憶體空間是否可以下載
			int size_MB=(total/1024)/1024;
			// Sizes are rounded down to whole MB, so 1,500,000 bytes gives 1. Three times that
			// figure must not exceed the value getStorageAvailaleSize(1) returns. An unknown
			// length of -1 gives 0, passes this check, and then fails the size check below.
			if(size_MB*3>SystemManager.getInstance().getStorageAvailaleSize(1)){
				onSuccess(new Server3DBookImagesZipInfo(filename, total,Server3DBookImagesZipInfo.STATUS.SPACE_NOT_ENOUGH));
				return;
			}
			
			//超過1KB
			if (total > 1024) {

				// An unusable filename is reported as a failure.
				if (filename.isEmpty() || ".".equals(filename) || "..".equals(filename))
					throw new Exception("File name error : " + filename);

				File r3dFile = new File(BookManager.getInstance().getBookAR3DPicturesDir(book_id,false) + "/" + filename);
				// Any earlier file with the same name is removed so the new write starts empty.
				if (r3dFile.exists())
					r3dFile.delete();

				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
				raf = new RandomAccessFile(r3dFile, "rw");
				byte[] buffer = new byte[BUFFER_SIZE];
				int readCnt = 0;
				long totalSize = 0;
				int currPercentage = 0;
				int lastPercentage = 0;
				int percentage = 0;
				// startTime starts at 0, so the first chunk that changes the percentage posts an
				// event at once.
				long startTime = 0;
				long lastCompletedSize = 0;
				// Reading stops at end of stream or once the count reaches 100 percent.
				while ((readCnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1 && percentage != 100) {
					totalSize = totalSize + readCnt;
					raf.write(buffer, 0, readCnt);

					// For 300,000 of 1,200,000 bytes this gives 25. The long multiplication keeps
					// large files from overflowing int.
					percentage = (int) (totalSize * 100l / total);
					currPercentage = percentage;
					// A progress event is posted at most about once per UPDATE_TIME of elapsed real
					// time, and only when the percentage has changed.
					if (SystemClock.elapsedRealtime() - startTime > UPDATE_TIME && lastPercentage != currPercentage) {

						long downloadSpeed = totalSize - lastCompletedSize;

						if (LogUtil.openLog)
							LogUtil.i(TAG, "urlstr : " + fullURL + " | percentage : " + percentage + " | compelete : " + totalSize + " / " + total
									+ " |downloadedSize : " + (downloadSpeed / 1024) + " KB");

						startTime = SystemClock.elapsedRealtime();
						lastPercentage = percentage;
						lastCompletedSize = totalSize;

						Book3DDownloadProgressEvent event = new Book3DDownloadProgressEvent(currPercentage, total);
						BusProvider.getInstance().post(event);
					}
				}
				bis.close();
				urlConnection.disconnect();
				raf.close();
				
				
				//下載未完成則刪除檔案
				if(percentage<100){
					// A stream that ends before 100 percent leaves a partial file, which is
					// deleted and reported as incomplete rather than as a failure.
					if (r3dFile.exists())
						r3dFile.delete();
					onSuccess(new Server3DBookImagesZipInfo(filename, total,Server3DBookImagesZipInfo.STATUS.FILE_INCOMPLETE));
					return;
				}
				
				
				onSuccess(new Server3DBookImagesZipInfo(filename, total,Server3DBookImagesZipInfo.STATUS.FILE_COMPLETE));
			} else {
				// Bodies of 1024 bytes or less, including an unknown length of -1, end here.
				throw new Exception("File size error : " + total + " bytes.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			onFail(new RequestError(RequestError.ErrorType.EXCEPTION, mStatusCode, e.getMessage()));
		} finally {
			// Closes the file on every path, including when an exception cut the download short.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);
		LogUtil.d("###", "Get3DBookPicturesRequest onRequestFail:" + (error.getErrorCode()) + " msg:" + error.getErrorMsg());
	}

	@Override
	public Request clone() {

		Get3DBookPicturesRequestParam param=new Get3DBookPicturesRequestParam(X_CSRF_TOKEN,X_AUTH_TOKEN,book_id);
		return new Get3DBookPicturesRequest(getId(), param);
	}

}
