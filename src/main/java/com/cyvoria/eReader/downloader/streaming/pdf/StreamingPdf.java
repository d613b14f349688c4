/*
 * Streams a PDF book from a remote URL in byte ranges and prepares its local files. startStreaming
 * builds StreamingCmd objects and runs them one at a time on a single-thread executor. Each
 * command gets offsets from the ShePDFDLHelper, either the initial ranges or one page's ranges,
 * and hands them to the shared PdfMutliPartDownloader. It then blocks until the downloader's
 * onFinish wakes it. A finished init range runs the content protector over the file, and a
 * finished page renders a quarter-size PNG of that page. initStreaming and initMetaFile write the
 * meta and metaLength_ files and rebuild the chapter and item tables from the book info service.
 */
package com.cyvoria.eReader.downloader.streaming.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.downloader.streaming.StreamingTask;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestRunnable;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.shepdflib.ShePDFDLHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader;
import com.cyvoria.eReader.viewer.purepdf.PurePdfContentProtector;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//從 server 讀取 bookInfo, chapterdetail, itemdetail，分段下載 PDF 並進行 obfuscate.

public class StreamingPdf {
	private static final String TAG = "StreamingPdf";
	/**
	 * Created lazily by getInstance and then reused for the rest of the process.
	 */
	private static StreamingPdf mStreamingPdf;
	
	/**
	 * The command whose run() started most recently; stop() uses it to halt the active download.
	 */
	private StreamingCmd executeCmd;
	
	/**
	 * The executor's own work queue, so contains() sees only commands still waiting. clear() drops
	 * those waiting commands but never the one that is running.
	 */
	private final LinkedBlockingQueue<Runnable> queue;
	private final ExecutorService executor ;
	
	/**
	 * May be null; every callback checks it before use.
	 */
	private PdfDownloaderListener mListener;
	
	/**
	 * Screen size captured once at construction; drawPdfPage fits each page to it.
	 */
	private final int screenWidth;
	private final int screenHeight;
	
	
	/**
	 * The Context is read only on the first call; later calls ignore their argument.
	 */
	public synchronized static StreamingPdf getInstance(Context c){
		if(mStreamingPdf == null){
			mStreamingPdf = new StreamingPdf(c);
		}
		return mStreamingPdf;
	}
	
	private StreamingPdf(Context c){
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		queue = new LinkedBlockingQueue<Runnable>();
		// One thread and an unbounded queue make commands run strictly in submission order.
		// Because run() waits for its download, the next command starts only after the previous
		// command's onFinish.
		executor = new ThreadPoolExecutor(1, 1, 0,TimeUnit.MILLISECONDS, queue);
	}
	
	public void setPdfDownloaderListener(PdfDownloaderListener l){
		mListener = l;
	}
	
	/**
	 * Remembers which file pdfLib was built for, so a call for the same book reuses the helper.
	 */
	public static String pdfFile;
	/**
	 * Shared with StreamingCmd, which copies it when constructed; stop() releases it and sets it
	 * to null.
	 */
	public static ShePDFDLHelper pdfLib;
	
	/**
	 * pageNo is 1-based. The whole body runs under the instance lock, so the duplicate check and
	 * the queueing of the init and page commands happen as one step.
	 */
	public void startStreaming(String userId,String bookId,int pageNo,
			String pdfUrl,String savePath){
		synchronized (StreamingPdf.this) {
			try
			{
				SystemManager.dbgLog(TAG, "startStreaming pageNo=" + pageNo);
				
				long startTime = System.currentTimeMillis();
				
				String meta = savePath + "/" + bookId + "_meta";
				String _pdfFile = savePath + "/" + bookId + ".pdf";  
				// For example, pageNo 5 becomes page index 4 for both the page command and its
				// reporting index.
				int nowPageIndex = pageNo - 1;
				
				// The helper is rebuilt only when none exists or the book path changed. For
				// example, switching from book A to book B parses B's header from B's meta file.
				if (pdfLib == null || !_pdfFile.equals(pdfFile)) {
					pdfFile = _pdfFile;
					pdfLib = new ShePDFDLHelper(pdfUrl, meta, pdfFile);
					SystemManager.dbgLog("PPDF", "parse header time =" + (System.currentTimeMillis() - startTime));
				}
				
				boolean isMetaFinish = DownloadLogic.getInstance().bookMetaIsFinish(bookId);
				
				// While the meta is unfinished, the temp file is deleted and an init command
				// (pageIndex -1) is queued ahead of the page command. Its realPageIndex is still
				// the requested page, so its errors report that page number.
				if(!isMetaFinish){
					pdfLib.deletePdfTmpFile();
					StreamingCmd cmd = new StreamingCmd(userId,bookId,meta,pdfUrl,pdfFile,savePath,-1,nowPageIndex);
					// contains() relies on StreamingCmd.equals, which compares bookId and pageIndex, so
					// a page already waiting in the queue is not queued twice for the same book.
					if(!queue.contains(cmd)){
						executor.execute(cmd);
					}
				}

				StreamingCmd cmd = new StreamingCmd(userId,bookId,meta,pdfUrl,pdfFile,savePath, nowPageIndex, nowPageIndex);
				if(!queue.contains(cmd)){
					executor.execute(cmd);
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
				if(mListener != null){
					// The message "INIT" marks an init failure; any other exception is reported as
					// a download error. Either way the listener then gets onPdfDownloadFinish for
					// the page.
					if ("INIT".equals(e.getMessage())) {
						mListener.onPdfError(bookId, pageNo, StreamingTask.ErrorType.ERROR_INIT,e);
					}else{
						mListener.onPdfError(bookId, pageNo, StreamingTask.ErrorType.ERROR_DOWNLOADING,e);
					}

					mListener.onPdfDownloadFinish(bookId, pageNo);
				}
				
				// Drops every waiting command so nothing else runs after a failed setup.
				queue.clear();
			}
		}
	}
	
	public void stop(){
		SystemManager.dbgLog(TAG, "stop");
		// The queue is cleared first so no waiting command can start once the helper is released.
		queue.clear();
		if(pdfLib != null){
			pdfLib.clear();
			pdfLib = null;
		}
		// Marks the running command stopped so its later callbacks stop reporting progress and
		// errors. executeCmd is not reset, so calling stop again reaches the same command.
		if(executeCmd != null){
			executeCmd.stopCommand();
		}
		
		System.gc();
	}
	
	/**
	 * 更新書籍的資料庫(bookInfo, chapterDetail, itemDetail)
	 * 並且產生 meta 檔案與 metaLength 檔案
	 * 
	 */
	public void initStreaming(String userId,String bookId,String savePath) throws Exception
	{
		SystemManager.dbgLog(TAG, "initStreaming bookId=" + bookId);
		
		// Steps run in order and any failure throws. Chapters come first, then the objects file
		// becomes the meta file, then the xref range is read. A meta file with no xref line yields
		// {0,0} and is rejected below.
		String metaFile = savePath + "/" + bookId + "_meta";
		// get bookInfo_API
        getPdfChapers(userId, bookId);
		
		saveMetaFile(savePath, metaFile);
		
		int[] xrefRange = getXrefRange(metaFile);		//讀出 xrefRange
		
		if(xrefRange == null ||	xrefRange[0] == 0 || xrefRange[1] == 0){
			throw new Exception("getPdf XrefRange Error");
		}
		
		// The length in the written file name is capped at 127.
		saveMetaLengthFile(savePath, xrefRange);
	}	
	
	
	/**
	 * 初始化，產生 BookDetail 與 ItemDetail 資料
	 * 移除舊的 DAT 與 PDF 檔案
	 */
	//isSkipGetChapter ， 是否不進行重取 chapter 的動作
	public void initMetaFile(String userId,String bookId,String downPath,
			boolean isSkipGetChapter) throws Exception {
		SystemManager.dbgLog(TAG, "initMetaFile bookId=" + bookId);
		
		String metaFile = downPath + "/" + bookId + "_meta";
		String pdfFile = downPath + "/" + bookId + ".pdf";
		String datFile = pdfFile + ".dat" ;
		
		/** 刪除舊的檔案*/
		File f = new File(pdfFile);
		// Removes the old PDF and its .dat companion before any new PDF in the folder is adopted.
		if(f.exists()) f.delete();
		
		f = new File(datFile);
		if(f.exists()) f.delete();
		
		f = new File(downPath);
		// The first .pdf name returned by the directory listing is renamed to bookId.pdf. If none
		// is found, no book PDF exists after this step.
		for(File df : f.listFiles())
		{
			if(df.getName().endsWith(".pdf")){
				df.renameTo(new File(pdfFile));
				break;
			}
		}
		
		/** parse 報紙，書籍的方向 */
		f = new File(f , "meta.xml");
		// Reading direction comes from meta.xml. Text "0" stores "0", any other text stores "1",
		// and a missing element stores "0". Without meta.xml the stored direction is left as it
		// was.
		if(f.exists())
		{
			Document doc = Jsoup.parse(f, "UTF-8");
			Elements ele = doc.select("direction");
			if(ele != null && ele.size() > 0)
			{
				Element eeee = ele.first();
				if(eeee != null && eeee.ownText() != null)
				{
					String val = eeee.ownText().equalsIgnoreCase("0") ? "0" : "1";
					BookDBManager.getInst().updateBookDirection(bookId, val);
				}
				else
				{
					/** 預設為 0*/
					BookDBManager.getInst().updateBookDirection(bookId, "0");
				}
			}else
			{
				/** 預設為 0*/
				BookDBManager.getInst().updateBookDirection(bookId, "0");
			}
		}
	
		if(!isSkipGetChapter)
		{
			// get bookInfo_API
			getPdfChapers(userId, bookId);
		}
		// 刪除舊的 _meta
		int[] xrefRange = {0,127};
		// An existing meta file's range replaces the {0,127} default, and the file is then
		// deleted. For example, a line "xref,1024,300" gives {1024,300} and produces
		// metaLength_1024_127.
		f = new File(metaFile);
		if(f.exists()){
			int[] oldRange = getXrefRange(metaFile);		//讀出舊的 xrefRange
			if(oldRange != null) xrefRange = oldRange;
			f.delete();
		}
		saveMetaLengthFile(downPath, xrefRange);
		
		PurePdfContentProtector ppcp = (PurePdfContentProtector) PurePdfContentProtector.getInstance(pdfFile,false);
		if(!ppcp.createDefuscateKeyFile()){
			throw new Exception("CreateDefuscateKeyFile Error");
		}
		
		//進行 Obfuscate
		ppcp.obfuscate();
	}
	
	/**
	 * Returns {start, length} from the first line containing "xref,", split on commas. For
	 * example, "xref,5120,88" gives {5120,88}. A file without such a line returns {0,0}. An
	 * unreadable file or a non-numeric field returns null.
	 */
	private int[] getXrefRange(String metaFile)
	{
		BufferedReader br = null;
		int[] xrefRange = new int[2];
		try
        {
                //讀取 META，找到 xref 那一行為止
                br = new BufferedReader(new FileReader(metaFile));
                String tmpReadLine = br.readLine();
                while(tmpReadLine != null) {
                        // indexOf matches anywhere in the line, and the field positions are
                        // counted from the line's start.
                        if(tmpReadLine.indexOf("xref,")>-1) {
                                String xref[] = tmpReadLine.split(",");
                                int start = Integer.parseInt(xref[1]);
                                int length = Integer.parseInt(xref[2]);
                               
                                xrefRange[0] = start;
                                xrefRange[1] = length;
                               
                                break;
                        }
                        tmpReadLine = br.readLine();
                }
               
        }  catch (Exception e)
        {
                e.printStackTrace();
                return null;
        }finally{
           	 if (br != null) {
	   			try {
	   				br.close();
	   			} catch (IOException e) {
	   				
	   			}
   			} 
        }	       
		
		return xrefRange;
	}
	
	
	/**
	 * Fetches book info and rewrites the chapter and item tables. Every failure except an
	 * invalid session is rethrown with the same message.
	 */
	private void getPdfChapers(String userId, String bookId) throws Exception{
		InputStreamReader is = null; 
		Response response = null;
		try{
			long startTime = System.currentTimeMillis();
			
			String url = null;
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// The book info URL template takes two format arguments, the device parameter and the
			// bookId.
			formatter.format(FeedApiURL.GetBookInfoUrl(),SystemManager.getInstance().getDeviceParam(),bookId);
			formatter.close();
			url = sb.toString();
			
			// A client derived from the shared one, with 30-second connect and read timeouts; the
			// call below blocks the calling thread.
			OkHttpClient okHttpClient = HttpClientHelper.getOkHttpClient().newBuilder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS).build();
			Request request = new Request.Builder().url(url).get()
					.addHeader("Os", "Android")
					.addHeader("Accept", "Application/json-v1")
					.addHeader("Ver", RequestRunnable.VER_VALUE)
					.addHeader("App", RequestRunnable.APP_VALUE)
					.addHeader("Vendor", SystemManager.getInstance().getBrand())
					.addHeader("Model", SystemManager.getInstance().getModel())
					.addHeader("OsVer",SystemManager.getInstance().getOSVersion())
					.build();

			response = okHttpClient.newCall(request).execute();

			if(response.isSuccessful())
			{
				SystemManager.dbgLog("PPDF", "get bookInfo response time =" + (System.currentTimeMillis() - startTime));
				is = new InputStreamReader(response.body().byteStream());
			}else{
				throw new Exception("getPdfChapers Error");
			}
			
			ServerBookInfos serverBookInfos = new Gson().fromJson(is, ServerBookInfos.class);
			
			// Result code "0" means success, and only the first book in the list is used. Code
			// "-1" means an invalid session. Any other code, or an unparsable body, is a generic
			// error.
			if(serverBookInfos != null && "0".equals(serverBookInfos.getResultCode())){
				ServerBookInfo serverBookInfo = serverBookInfos.getBooks().get(0);  //取第一本
				parseChapter(userId,bookId,serverBookInfo);
				
			}else if(serverBookInfos != null && "-1".equals(serverBookInfos.getResultCode())){
				//Invalid session
				throw new Exception(StreamingTask.ErrorType.ERROR_SESSION_FAIL.toString());
			}else{
				throw new Exception("getPdfChapers Error");
			}
			
		}catch(Exception e){
			e.printStackTrace();
			if(StreamingTask.ErrorType.ERROR_SESSION_FAIL.toString().equals(e.getMessage())) throw e;
			throw new Exception("getPdfChapers Error");
		}finally{
			// Closing the reader and the response is done quietly; exceptions from either close
			// are swallowed.
			try{
				is.close();
			}catch(Exception e){}
			
			try{
				response.close();
			}catch(Exception e){}
			
			SystemManager.dbgLog("PPDF", "getPdfChapers close ");
			
			System.gc();
		}
	}
	
	//取得書籍資訊，需要存 DB
	private void parseChapter(String userId, String bookId, ServerBookInfo serverBookInfo){
		long startTime = System.currentTimeMillis();
		
		// The description and modified date are updated even when the chapter list is empty.
		BookDBManager.getInst().updateBookDetailDescription(bookId, serverBookInfo.getDesc(), serverBookInfo.getModified_date_t());
		
		ArrayList<ChapterDownloaded> downloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemList = new ArrayList<ItemDetail>();
		
		List<ServerBookChapter> _chapterList = serverBookInfo.getBook_chapter();

		if(_chapterList != null &&_chapterList.size()>0){
			for(ServerBookChapter chapter : _chapterList){
				// A chapter id joins the book id and serial number. For example, book "B1" with
				// serial "3" gives "B1_3".
				String chapterId = bookId + "_" +chapter.getSerial_no();

				ChapterDownloaded down = new ChapterDownloaded();
				down.userId = userId;
				down.chapterId = chapterId;
				down.bookId = bookId;
				down.chapter = Integer.valueOf(chapter.getSerial_no());
				down.BDId = userId + "_" + bookId;
				downloadedList.add(down);
				
				ChapterDetail ele = new ChapterDetail();
				ele.bookId = bookId;
				ele.chapterId = chapterId;
				ele.chapter = Integer.valueOf(chapter.getSerial_no());
				ele.name = chapter.getChapter_name();
				ele.fileName = "";
				
				chapterList.add(ele);
				
				
				// Pages come as a comma-separated list. For example, "1,2,10" under chapter B1_3
				// gives items B1_3_1, B1_3_2 and B1_3_10. A non-numeric entry throws
				// NumberFormatException, which getPdfChapers turns into its generic error.
				String[] page_in_chapter = chapter.getChapter_page_in_chapter().split(",");
				for(int i=0;i<page_in_chapter.length;i++){
					ItemDetail item = new ItemDetail();
					item.bookId = bookId;
					item.itemId = chapterId +"_"+ Integer.valueOf(page_in_chapter[i]);
					item.chapterId = chapterId;
					item.pageNo = Integer.valueOf(page_in_chapter[i]);
					item.rank = item.pageNo;
					item.fileName = "";
					item.chapter = Integer.valueOf(chapter.getSerial_no());
					item.urlFileName = "";

					itemList.add(item);
				}
			}
			
			// Old rows are deleted only when at least one chapter arrived, so an empty list keeps
			// the previous tables intact.
			if(downloadedList.size()>0){
				BookDBManager.getInst().deleteChapterDownloaded(userId,bookId);
				BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
				BookDBManager.getInst().deleteBookAllItemDetail(bookId);				
				
				BookDBManager.getInst().insertChapterDownloaded(downloadedList);
				BookDBManager.getInst().insertChapterDetail(chapterList);
				BookDBManager.getInst().insertItemDetail(itemList);
				
				Log.w(TAG,"parseChapter chapterList size=" + chapterList.size()); 
			}
		}

		SystemManager.dbgLog("PPDF", "get bookInfo insert DB time =" + (System.currentTimeMillis() - startTime));
	}
	
	private void saveMetaFile(String rootDir,String metaFile)throws Exception{
		File tmpMetaFile = new File(metaFile);
		File obj = new File(rootDir + "/objects");
		
		// An objects file in rootDir becomes the meta file. Without one, a meta file left from an
		// earlier run is accepted. If neither exists, this throws.
		if(obj.exists()){
			obj.renameTo(tmpMetaFile);
			obj.delete();
		}else{
			if(!tmpMetaFile.exists()) throw new Exception("SaveMetaFile ERROR");
		}
	}
	
	
	/**
	 * 刪除舊的 metaLength_ 檔案，再依 xref 範圍存一份新的
	 */
	private void saveMetaLengthFile(String downloadPath,int[] xreftable){
		// Only the first metaLength_ file in the listing is deleted.
		File[] fs = new File(downloadPath).listFiles();
		for(File f : fs){
			if(f.getName().startsWith("metaLength_")){
				f.delete();
				break;
			}
		}
		
		//長度上限為 127
		int length = xreftable[1] >= 127 ? 127 : xreftable[1];
        // For example, range {2048,300} gives "metaLength_2048_127". The file's content is its own
        // name in UTF-8.
        String physicalLengthFileName = "metaLength_"+xreftable[0]+"_"+length;
        File f = new File(downloadPath +"/"+ physicalLengthFileName);
        
        // A file with exactly this name is kept as is.
        if(f.exists()) return;
        
		FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
            os.write(physicalLengthFileName.getBytes("UTF-8"));
        } catch (IOException e) {
        	e.printStackTrace();
		}finally {
            FileUtil.safeClose(os);
        }
	}
	
	/**
	 * Progress arrives as a percentage from 0 to 100. Completed follows a page being rendered or
	 * found already on disk. Finish follows every page command and every failed command.
	 * PPDFMetaIsFinish follows a successful init range.
	 */
	public interface PdfDownloaderListener{
		void onPdfDownloadProgress(String bookId,int pageNo, float run);
		
		void onPdfError(String bookId,int pageNo,StreamingTask.ErrorType state,Exception e);
		
		void onPdfDownloadCompleted(String bookId,int pageNo);

		void onPdfDownloadFinish(String bookId,int pageNo);
		
		void PPDFMetaIsFinish(String bookId);
	}
	
	/**
	 * One queued unit of download work. pageIndex -1 means the initial ranges; any other value is
	 * a 0-based page. realPageIndex is the page the user asked for and is used in reports. The
	 * command also serves as its own downloader listener.
	 */
	private class StreamingCmd implements Runnable,PdfMutliPartDownloader.PdfMulitPartListener{
		private String userId;
		private String bookId;
		private int pageIndex ;
		private int realPageIndex ;
		private String pdfUrl;
		private String savePath;
		private String pdfFile;
		/**
		 * A snapshot taken at construction, so nulling the static field in stop() does not clear
		 * this reference.
		 */
		private ShePDFDLHelper pdfLib;
		
		public boolean isError;
		public boolean isStop;
		
		/**
		 * Monitor on which run() waits and startTask notifies.
		 */
		private final Object syncObj = new Object();
		
		private PdfMutliPartDownloader downloader;
		
		public StreamingCmd(String userId,String bookId,String meta,String pdfUrl,String pdfFile,String savePath,int pageIndex,int realPageIndex) throws Exception{
			this.userId = userId;
			this.bookId = bookId;
			this.pageIndex = pageIndex;
			this.pdfUrl = pdfUrl;
			this.savePath = savePath;
			this.realPageIndex = realPageIndex;
			this.pdfFile = pdfFile;
			this.pdfLib = StreamingPdf.pdfLib;
			
			// The downloader is a shared instance; setPdfMutliPartListener in run() points its
			// callbacks at the current command.
			downloader = PdfMutliPartDownloader.getInstance();
		}
		
		/**
		 * Equality uses bookId and pageIndex, which the queue de-duplication depends on; no other field
		 * is compared.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof StreamingCmd){
				StreamingCmd cmd = (StreamingCmd)o;
				return cmd.pageIndex == this.pageIndex && TextUtils.equals(cmd.bookId, this.bookId);
			}
			return false;
		}

		@Override
		public void run() {
			try{
				// The monitor is held from registering the listener until wait() releases it, so a
				// startTask call from another thread cannot notify before this thread is waiting.
				synchronized (syncObj) {
					SystemManager.dbgLog("PPDF",
							"START ========= 第 " + (pageIndex + 1)+ " 頁 =========");
					
					executeCmd = this;
					//get the offsets
					List<SheMutliPartDownloader.MultiPartOffset> offsets = null;
					if (pageIndex == -1) {
						// init
						offsets = pdfLib.getInitOffsets();
					} else {
						// download specific page
						offsets = pdfLib.getPDFAtPageOffsets(pageIndex);
					}
					
					downloader.setPdfMutliPartListener(this);
					downloader.addDownloadItem(offsets, pdfUrl, pdfFile);
					
					// Blocks the single executor thread until startTask, which keeps downloads
					// serialized.
					syncObj.wait();
				}
			}catch (Exception e) {
				e.printStackTrace();
				
				// Setup failures go through the same path as download failures, with code -2, and
				// onFinish then frees the thread.
				onDownloadFail(-2, e.getMessage());
				onFinish();
			}
		}
		
		@Override
		public void onDownloadProgress(int progress,int max){
			if(mListener != null){
				if(!isStop){
					// For example, 3 of 12 parts gives 25.0. The reported page is pageIndex + 1,
					// so an init command reports page 0.
					mListener.onPdfDownloadProgress(bookId,(pageIndex + 1), progress / (max * 1.0f) * 100);
				}
			}
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadProgress nowPageIndex=" + pageIndex + 
					", index=" + progress + ", total=" + max + ", Progress=" + progress / (max * 1.0f) * 100);
		}
		
		@Override
		public void onDownloadFinish(){
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadFinish nowPageIndex=" + pageIndex);
			
			PurePdfContentProtector ppcp = (PurePdfContentProtector) PurePdfContentProtector.getInstance(pdfFile);
			
			int pageNo = realPageIndex + 1 ;
			
			// A failed key file is thrown into the catch below and reported as ERROR_INIT with the
			// message "INIT". startStreaming checks for that same message.
			if (pageIndex == -1) {	//处理 Init 範圍
				try {
					if(ppcp.createDefuscateKeyFile()){
						ppcp.obfuscate();
						if(mListener != null){
							if(!isStop){
								mListener.PPDFMetaIsFinish(bookId);
							}
						}
					}else{
						throw new Exception();
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					if (pageIndex == -1) {
						queue.clear();
					}
					if(mListener != null){
						if(!isStop){
							mListener.onPdfError(bookId, pageNo, StreamingTask.ErrorType.ERROR_INIT,new Exception("INIT"));
						}
					}
				}
				
			} else {
				// only render pdf Pic

				String pdfPicPath = savePath +"/"
										+String.format("%1$03d", pageIndex);
				// The thumbnail name is pageIndex padded to three digits, so index 4 gives "004",
				// matching saveBitmap. An existing file skips rendering but still reports
				// completion.
				File f = new File(pdfPicPath);
				if(!f.exists()){
					EBookMuPDFCore mCore = ppcp.getPdfCore();
					drawPdfPage(mCore, savePath, pageNo);
						
					if(mListener != null){
						if(!isStop){
							mListener.onPdfDownloadCompleted(bookId,pageNo);
						}
					}
					SystemManager.dbgLog("PPDF",
							"Render Pic END ========= 第 " + (this.pageIndex + 1)+ " 頁 =========");
				}else{
					if(mListener != null){
						if(!isStop){
							mListener.onPdfDownloadCompleted(bookId,pageNo);
						}
					}
				}
			}
			
			SystemManager.dbgLog("PPDF",
					"END ========= 第 " + (pageIndex + 1)+ " 頁 =========");
		}
		
		@Override
		public void onDownloadFail(int responseCode, String msg){
			isError = true;
			
			SystemManager.dbgLog(TAG, "StreamingPdf onDownloadFail nowPageIndex=" + pageIndex + ", reason=" + msg);
			int no = realPageIndex+1;
			
			// A failed init removes the temp file and drops waiting commands, including the page
			// command queued behind it.
			if (pageIndex == -1) {
				pdfLib.deletePdfTmpFile();
				queue.clear();
			}
			if(mListener != null){
				if(!isStop){
					// A timeout is recognized only by its class name appearing in the message.
					if(msg != null && msg.indexOf("TimeoutException")>-1){
						mListener.onPdfError(bookId, no, StreamingTask.ErrorType.ERROR_TIMEOUT,new Exception(msg));
					}else{
						mListener.onPdfError(bookId, no, StreamingTask.ErrorType.ERROR_DOWNLOADING,new Exception(msg));
					}
				}
			}
		}
		
		@Override
		public void onFinish(){
			// Page commands always report finish. An init command reports it only after an error,
			// since its success goes through PPDFMetaIsFinish.
			if(pageIndex != -1 || isError){
				int pageNo = realPageIndex+1;
				
				if(mListener != null){
					mListener.onPdfDownloadFinish(bookId,pageNo);
				}
			}
			startTask();
		}
		
		/**
		 * Stops the downloads before setting isStop.
		 */
		public synchronized void stopCommand(){
			if(downloader != null){
				downloader.stopAllDownload();
			}
			isStop = true;
		}
		
		/**
		 * Releases the downloader reference so a later stopCommand does not reach it, then wakes
		 * the thread waiting in run().
		 */
		public void startTask() {
			if (downloader != null) {
				downloader = null;
			}
			// 喚醒在 run() 中等待的執行緒
			synchronized (syncObj) {
				syncObj.notify();
			}
		}
	}
	
	/**
	 * 以 1/4 大小渲染頁面並存成圖檔
	 * 渲圖完成後，釋放 MuPDFLib 暫存的記憶體 :  ByteBufferManager.clear("");  BitmapManager.clear("");
	 * 存成圖檔並把 bitmap recycle 後，再呼叫一次 GC
	 * 
	 */
	private void drawPdfPage(final EBookMuPDFCore mCore,final String destDir,final int p){
		final long drawPageTime = System.currentTimeMillis();
		// p is 1-based.
		final int pageIndex = p - 1; // EBookMupdfCore is starting from 0

		PointF pageSize = mCore.getPageSize(pageIndex);
		float logPageZoom = 1.0f;
		
		float factorX = screenWidth / pageSize.x;
		float factorY = screenHeight / pageSize.y;
		// The smaller factor fits the whole page on screen. For example, a 612x792 page on a
		// 1080x1920 screen gives factors 1.765 and 2.424. Using 1.765 gives 1080x1397, rendered at
		// 270x349.
		float fitToWidthZoom = Math.min(factorX, factorY);
		
		int logRenderWidth = (int) (pageSize.x * fitToWidthZoom);
		int logRenderHeight = (int) (pageSize.y * fitToWidthZoom);
		
		ByteBufferBitmap rendered = mCore.drawPage(pageIndex, logRenderWidth
				/ 4, logRenderHeight / 4, 0.0f, 0.0f, logPageZoom,
				logPageZoom);

		// The Bitmap is taken from the ref before both buffers are released, and saveBitmap still
		// writes it afterwards.
		IBitmapRef ref = rendered.toBitmap();
        Bitmap bitmap = ref.getBitmap();
        
        // 釋放 bitmap ref
       	BitmapManager.release(ref);
       	// 清空 bitmap buffer 
       	ByteBufferManager.release(rendered);
       	ByteBufferManager.clear("");
   		BitmapManager.clear("");
		
		saveBitmap(destDir, bitmap, pageIndex);	//儲存圖片
		
		System.gc();
		
		SystemManager.dbgLog("PPDF", "render bmp time =" + (System.currentTimeMillis() - drawPageTime));
	}
	
	private void saveBitmap(String savePath,Bitmap bmp,int pageIndex){
		long savePicTimer = System.currentTimeMillis();
		
		// A null or recycled bitmap writes no file.
		if (bmp == null || bmp.isRecycled())
		{
			return;
		}
		
		FileOutputStream fos = null;
		String path = "";
		try
		{
			path = savePath + "/" + String.format("%1$03d", pageIndex);
			
			File f = new File(path);
			fos = new FileOutputStream(f);
			// Android ignores the quality value for lossless PNG output.
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The bitmap is always recycled here, so callers must not use it afterwards.
			if (bmp != null && !bmp.isRecycled())
			{
				bmp.recycle();
			}
			FileUtil.safeClose(fos);
		}
		SystemManager.dbgLog(TAG, "pageIndex=" + pageIndex +
				", 縮圖產生時間=" +	(System.currentTimeMillis() - savePicTimer) + ", path=" + path);
	}
}
