/*
 * Imports PDF and EPUB books for a user, either by scanning the import directory or from a list of
 * file or content URIs, on one background worker thread. The public start methods set the shared
 * volatile isRuning flag and queue a BookImportCmd, which picks the directory scan or the URI
 * path. stopBookImport clears the pending queue and the flag, and each import loop checks the flag
 * before every file. Each book is keyed by the SHA-1 of its bytes and skipped if BookDBManager
 * already reports it downloaded for the user. Otherwise it is copied or unpacked into its
 * extraction directory, and on success its rows end at progress 100 and state 7. The remaining
 * helpers copy URI content to a file, build per-page PDF chapter rows, and render or save PDF page
 * images.
 */
package com.cyvoria.eReader.business.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.ZipUtil;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ebookdroid.EBookMuPDFCore;
import org.ebookdroid.common.bitmaps.BitmapManager;
import org.ebookdroid.common.bitmaps.ByteBufferBitmap;
import org.ebookdroid.common.bitmaps.ByteBufferManager;
import org.ebookdroid.common.bitmaps.IBitmapRef;
import org.emdev.utils.FileUtils;
import org.emdev.utils.MathUtils;

/**
 * One instance serves the whole process through getInstance, so the queue, the flag and the screen
 * size read in the constructor are shared by every caller.
 */
public class BookImportLogic {
    
    private final static String TAG = "BookImportLogic";
    
    private static BookImportLogic mLogic = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Written by the start and stop methods on the caller's thread and read by the worker between
     * files, hence volatile; clearing it stops a running import after its current file, not in the
     * middle of one.
     */
    private volatile boolean isRuning;
    
    /**
     * Starts at -1 until setDownloadManagerReuestId is called; this class only stores and returns
     * it.
     */
    private long mDownloadManagerReuestId = -1;
    
    /**
     * Application context captured when the singleton is built; used for resources, the content
     * resolver and the locale used for lowercasing file names.
     */
    private Context cxt = HBApplication.getAppContext();
    
    /**
     * Kept as a field so stopBookImport can clear commands the executor has not started yet; it is
     * unbounded, so execute never rejects a command.
     */
    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core thread and one maximum thread, so queued imports run strictly one at a time in
     * submission order and never overlap each other.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue);

    /**
     * Resolved once when the singleton is constructed, so the directory scan lists this same path
     * for the life of the process, whichever user id is later passed in.
     */
    private final String importPath = BookManager.getInstance().getDirBookImportForUser();
    
    /**
     * Display size in pixels, read once in the constructor; drawPdfPage fits pages inside it.
     */
    private int screenWidth;
    private int screenHeight;
    
    /**
     * Lazily creates the instance; synchronized so two first callers cannot build two instances
     * with two executors.
     */
    public static synchronized BookImportLogic getInstance(){
        if( mLogic == null ){
            mLogic = new BookImportLogic();
        }
        return mLogic;
    }
    
    public void setUIHandler(Handler handler){
        mHandler = handler;
    }
    
    /**
     * Queued unit of work: a null list means scan the import directory, otherwise import the given
     * URIs.
     */
    private class BookImportCmd implements Runnable {

        private ArrayList<Uri> uriList = null;
        private String userId;
        
        BookImportCmd(String user) {
            userId = user;
        }
        
        BookImportCmd(String user, ArrayList<Uri> uri){
            userId = user;
            uriList = uri;
        }

        @Override
        public void run() {
            // Exceptions are printed and swallowed here, so a failing import does not propagate
            // out of run to the executor's worker thread.
            try{
                if( uriList == null ){
                    executeBookImport(userId);
                }else{
                    executeBookImport(userId, uriList);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Setting the flag before queuing cancels an earlier stop; it also lets a task that is still
     * running continue past its next flag check.
     */
    public synchronized void startExecuteBookImport(String userId) {
        isRuning = true;
        executor.execute(new BookImportCmd(userId));
    }
    
    /**
     * A null list is indistinguishable from the one-argument form and makes the command scan the
     * import directory; an empty list makes it import nothing.
     */
    public synchronized void startExecuteBookImport(String userId, ArrayList<Uri> fileList){
        isRuning = true;
        executor.execute(new BookImportCmd(userId,fileList));
    }

    public void setDownloadManagerReuestId(long id) {
        mDownloadManagerReuestId = id;
    }
    
    public long getDownloadManagerReuestId() {
        return mDownloadManagerReuestId;
    }

    /** 
     * 中斷匯入：清空 queue，並讓 isRuning = false
     * 
     * 如此一來等待中的工作會被移除，執行中的工作會停止處理下一個檔案。
     */
    public synchronized void stopBookImport() {
        queue.clear();
        isRuning = false;
    }

    private BookImportLogic(){
        // The screen size is taken from the application context's display metrics here and not
        // refreshed anywhere else in this class.
        DisplayMetrics metrics = cxt.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }
    
    /**
     * 匯入 import 資料夾中的 pdf 與 epub 檔案，處理完後刪除原檔。
     * @param user
     */
    private void executeBookImport(final String user) {
        // Checked once before listing and again per file below, so a stop issued before the
        // command starts skips the listing entirely.
        if(isRuning){
            File[] fileList = new File(importPath).listFiles();
            
            for( int i=0; i< fileList.length ; i++ ){
                File file = fileList[i];
                if( !isRuning ) break;
                // Directories, and entries that vanished since the listing, are skipped.
                if( file.exists() && file.isFile() ){
                    String fileName = file.getName();
                    
                    // The suffix match is case-insensitive using the configured locale, so
                    // Novel.PDF is treated as a PDF; files with other extensions are left in the
                    // directory untouched.
                    if( fileName.toLowerCase(cxt.getResources().getConfiguration().locale).endsWith(".pdf")){
                        // The SHA-1 of the file contents becomes the book id, so the same bytes
                        // under another file name count as a duplicate.
                        String hash = MD5_SHA1.calculateSha1(file);
                        
                        if( !BookDBManager.getInst().isBookDownloadedExist(user, hash)){
                            executeImportPdf(user,hash,file);
                        }
                        // A file skipped as a duplicate is removed so the next scan does not pick
                        // it up again; a file whose copy failed is kept.
                        else if(file.exists())
                            file.delete();
                    }else if( fileName.toLowerCase(cxt.getResources().getConfiguration().locale).endsWith(".epub")){
                        String hash = MD5_SHA1.calculateSha1(file);
                        
                        // Unlike the PDF branch, the EPUB source is deleted afterwards whether it
                        // was imported, was a duplicate, or failed to unpack or parse.
                        if( !BookDBManager.getInst().isBookDownloadedExist(user, hash))
                            executeImportEPub(user, hash, file);
                        
                        if(file.exists())
                            file.delete();
                    }
                }
            }
        }
    }
    
    
    /**
     * Moves one PDF from the import directory into its extraction directory and records it. The
     * base row with type 5 and the file size is inserted before the move, so it exists while
     * copying; a failed copy removes the download row again and returns. If the extraction
     * directory already has content, the source is only deleted and the rows are still marked
     * complete.
     */
    private void executeImportPdf(String user, String bookId, File file) {
        // 解壓縮路徑    
        String fileUnZipDirPath = BookManager.getInstance().getBookTractDir() + bookId;
    
        // 判斷是否解壓過，才決定要不要解壓縮
        File unzipDir = new File(fileUnZipDirPath);
        // True only when the directory exists and lists at least one entry; an existing but empty
        // directory counts as not yet extracted.
        boolean hasUnZipFile = unzipDir.exists()&&unzipDir.list().length>0?true:false;
        
        // 拿到 file 的 filename 為書名
        String fileName = file.getName();
        // indexOf finds the first occurrence, so a.pdf.pdf yields the name a; the caller's suffix
        // check means .pdf is always present here.
        int lastIndex = fileName.toLowerCase().indexOf(".pdf");
        String book_name = fileName.substring(0, lastIndex);
        // Final location of the PDF: the book's extraction directory plus bookId.pdf.
        String filePdfPathName = BookManager.getInstance().getBookExtractDirPath(bookId, false)+ "/" +bookId+".pdf"; 
        
        // 先建立 base DB
        BookDBManager.getInst().insertBaseDBInfo(user,bookId, book_name, 5, file.length());
        
        if( !hasUnZipFile ){
            File src = new File(filePdfPathName);
            
            // renameTo fails across file systems, so a byte copy is the fallback; the source is
            // kept if the copy fails, with its download row removed so the next scan retries it,
            // and deleted otherwise.
            boolean bResult=file.renameTo(src);
            if (!bResult) {
                try{
                    FileUtils.copy(file, src);
                }catch(IOException e){
                    e.printStackTrace();
                    src.delete();
                    BookDBManager.getInst().deleteBookDownloaded(user, bookId);
                    return;
                }
            }
            // After a successful rename the source path no longer exists, so this delete only has
            // an effect after the byte copy.
            file.delete();
        }else{
            file.delete(); // 就算已解過檔，也把 import 匯入的檔案刪掉。
        }
        
        // 設定已下載完成並更新db
        BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
        // Progress 100 and state 7 are the same completion values the EPUB paths write.
        BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
    }
    
    /**
     * Unpacks one EPUB from the import directory and records it. The base row is written only
     * after the parser succeeds, so an unreadable book leaves no row, and the caller still deletes
     * the source. An already populated extraction directory skips unpacking and is parsed as it
     * is.
     */
    private void executeImportEPub(String user, String bookId, File file) {
        // 解壓縮路徑    
        String fileUnZipDirPath = BookManager.getInstance().getBookTractDir() + bookId;
    
        // 判斷是否解壓縮過，才決定要不要解壓縮
        File unzipDir = new File(fileUnZipDirPath);
        boolean hasUnZipFile = unzipDir.exists()&&unzipDir.list().length>0?true:false;
    
        // 拿到 file 的 filename 為書名
        String fileName = file.getName();
        int lastIndex   = fileName.toLowerCase().indexOf(".epub");
        String book_name = fileName.substring(0, lastIndex);
        // Holds the extraction directory itself; the archive is unpacked directly into it and both
        // parsers read from it.
        String filePdfPathName = BookManager.getInstance().getBookExtractDirPath(bookId, false);
        // 解壓縮後原檔會被刪除，先記下檔案大小
        long fileLength = file.length();
        
        try {
            if (!hasUnZipFile) {
                // The source is deleted only after a successful unzip; an exception from unzipFile
                // skips both this delete and the parsing.
                ZipUtil.unzipFile( file.getAbsolutePath(), filePdfPathName);
                file.delete();
            }
            // The build flag picks the parser; both branches write the same sequence of rows, but
            // only the other branch also parses chapters through BookLogic before marking items
            // complete.
            if (BuildFlag.OPEN_CP_READER) {
                NewEPubParser epubParser = new NewEPubParser(user, bookId, filePdfPathName);
                 if (epubParser.parseCp() && epubParser.getCPEPubInfo() != null) {
                     EPubInfo epubInfo_Cp = epubParser.getCPEPubInfo();
                     String coverPath = "file://" + epubInfo_Cp.pathContents + epubInfo_Cp.cover;
                     // 6：EPUB3 固定版面，7：EPUB3 流式版面
                     int type = 0;
                     if (epubInfo_Cp.isEPub3()) {
                         if (epubInfo_Cp.isFX) {
                             type = 6;
                         }else{
                             type = 7;
                         }
                     }
                     // 先建立 base DB
                     BookDBManager.getInst().insertBaseDBInfo(user,bookId, book_name, type, fileLength);
                     // Progress is set to 50 once the base row exists and raised to 100 only after
                     // items and cover are recorded.
                     BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 50);
                     if (epubInfo_Cp.orientation != null) {
                         BookDBManager.getInst().updateBookDownloadedOrientation(user, bookId, epubInfo_Cp.orientation);
                     }
                     BookDBManager.getInst().completedAllBookItemIsDownloaded(user, bookId);
                     BookDBManager.getInst().updateBookDetailCoverURL(bookId, coverPath);
                     BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
                     BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
                     // Runs last, so the parsed title and creator replace the file-name title
                     // inserted with the base row.
                     BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookId, epubInfo_Cp.title, epubInfo_Cp.creator);
                 }
            } else {
            EPubParser epubParser = new EPubParser(filePdfPathName);
            if( epubParser.parse()){
                // 更新書本名稱
                EPubBaseStructure.EpubInfo epubInfo = epubParser.getEPubInfo();
                String coverPath = "file://"+epubParser.getContentPath() + epubInfo.cover;
                int type = 0;

                    // Only the exact string 3.0 counts as EPUB3 here; any other version, such as
                    // 2.0 or 3.1, keeps type 0.
                    if( epubInfo.version.equals("3.0")){
                        if(epubInfo.isFX){
                            type=6;
                        }else{
                            type=7;
                        }
                    }
                    
                    // 先建立 base DB
                    BookDBManager.getInst().insertBaseDBInfo(user,bookId, book_name, type, fileLength);
                    BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 50);
                    if(epubInfo != null && epubInfo.orientation != null)
                        BookDBManager.getInst().updateBookDownloadedOrientation(user, bookId, epubInfo.orientation);
                    
                    // 更新章節
                if (type == 0) {
                        BookLogic.getInstance().parseEpubMata(cxt, bookId, filePdfPathName, false, false);
                } else if (type == 6) {
                        BookLogic.getInstance().parseEpub3Mata(cxt, type, bookId, filePdfPathName);
                } else if (type == 7) {
                        BookLogic.getInstance().parseEpub3Mata(cxt, type, bookId, filePdfPathName);
                    }
                    
                    // 完成書本全部下載
                    BookDBManager.getInst().completedAllBookItemIsDownloaded(user,bookId);
                    BookDBManager.getInst().updateBookDetailCoverURL(bookId,coverPath);
                    // 設定已下載完成並更新db
                    BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
                    BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
                    if(epubInfo != null)
                        BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookId, epubInfo.title, epubInfo.creator);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged and keeps the source, while any other I/O failure
            // below also deletes it; the caller deletes a leftover file either way.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        }
    }

    /**
     * Imports the given URIs in order, checking the stop flag before each one. Unlike the
     * directory scan, the suffix test is case-sensitive, so Book.PDF is skipped, and the sources
     * are never deleted.
     */
    private void executeBookImport(final String user, final ArrayList<Uri> uriList) {
        if(isRuning && uriList != null && uriList.size() > 0 ){
            for( int i=0; i<uriList.size() ; i++ ){
                Uri uri = uriList.get(i);
                if( !isRuning ) break;
                // getFileMetaData returns null when the provider has no row, and displayName can
                // be null; either case skips this URI.
                FileMetaData metaData = getFileMetaData(cxt,uri);
                if( metaData == null || metaData.displayName == null ) continue;
                
                if( metaData.displayName.endsWith(".pdf")){
                    // The hash is computed over the URI's content, so it matches the id a file
                    // import of the same bytes would get.
                    String hash = MD5_SHA1.calculateSha1(cxt,uri);
                    if( !BookDBManager.getInst().isBookDownloadedExist(user, hash))
                        executeImportPdf(user,hash,uri);
                }else if( metaData.displayName.endsWith(".epub")){
                    String hash = MD5_SHA1.calculateSha1(cxt,uri);
                    if( !BookDBManager.getInst().isBookDownloadedExist(user, hash))
                        executeImportEPub(user, hash, uri);
                }
            }
        }
    }

    /**
     * Copies one PDF from a content URI into its extraction directory. The title is the provider's
     * display name with its extension kept, and the size comes from the _size column, read as a
     * string and parsed to a long.
     */
    private void executeImportPdf(String user, String bookId, Uri uri) {
        // 拿到 uri 的 display name 為書名
        String book_name;
        String filePdfPathName = BookManager.getInstance().getBookExtractDirPath(bookId, false)+ "/" +bookId+".pdf";

        String size = "";
        Cursor c = cxt.getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                book_name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                
                int sizeIndex = c.getColumnIndex("_size");
                // Without a size column value nothing is inserted or copied, and progress and
                // state are not set below.
                if (!c.isNull(sizeIndex)) {
                    size = c.getString(sizeIndex);
                    // 先建立 base DB
                    BookDBManager.getInst().insertBaseDBInfo(user,bookId, book_name, 5, Long.parseLong(size));
                    try {
                        File dstFile = new File(filePdfPathName);
                        
                        // If the copy throws, the base row inserted just above is removed and the
                        // method returns; the finally block still closes the cursor.
                        copy(cxt,uri,Long.parseLong(size),dstFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        BookDBManager.getInst().deleteBookDownloaded(user, bookId);
                        return;
                    }
                }
            }
        } finally {
            c.close();
        }
        if (size.isEmpty()) return;

        // 設定已下載完成並更新db
        BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
        BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
    }
    
    /**
     * Copies one EPUB from a content URI into its extraction directory, unpacks it there and
     * records it the way the file import does. fileSize stays 0 and book_name stays null when the
     * provider returns no row.
     */
    private void executeImportEPub(String user, String bookId, Uri uri) {
        // 拿到 uri 的 display name 為書名
        String book_name = null;
        String filePdfPathName = BookManager.getInstance().getBookExtractDirPath(bookId, false);
        
        long fileSize = 0;
        String size = "";
        Cursor c = cxt.getContentResolver().query(uri, null, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                book_name = c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                
                int sizeIndex = c.getColumnIndex("_size");
                if (!c.isNull(sizeIndex)) {
                    size = c.getString(sizeIndex);
                    fileSize = Long.parseLong(size);
                    try {
                        // Only the last path segment of the display name is kept, so a name like
                        // books/A.epub is written as A.epub inside the extraction directory.
                        String upZipFileName = new File(book_name).getName();
                        File upZipFile = new File(filePdfPathName+"/"+upZipFileName);

                        copy(cxt,uri,fileSize,upZipFile);
                        
                        ZipUtil.unzipFile(filePdfPathName+"/"+upZipFileName, filePdfPathName);
                    } catch (IOException e) {
                        // A failed copy or unzip is only logged; parsing below still runs on
                        // whatever the extraction directory holds.
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            c.close();
        }
        
        if (BuildFlag.OPEN_CP_READER) {
            NewEPubParser epubParser = new NewEPubParser(user, bookId, filePdfPathName);
             if (epubParser.parse() && epubParser.getEPubInfo() != null) {
                 // 更新書本名稱
                 EPubInfo epubInfo_Cp = epubParser.getCPEPubInfo();
                 String coverPath = "file://" + epubInfo_Cp.pathContents + epubInfo_Cp.cover;
                 int type = 0;
                 if (epubInfo_Cp.isEPub3()) {
                     if (epubInfo_Cp.isFX) {
                         type = 6;
                     } else {
                         type = 7;
                     }
                 }
                 // 先建立 base DB
                 BookDBManager.getInst().insertBaseDBInfo(user, bookId, book_name, type, fileSize);
                 BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 50);
                 if (epubInfo_Cp.orientation != null) {
                     BookDBManager.getInst().updateBookDownloadedOrientation(user,
                            bookId, epubInfo_Cp.orientation);
                 }
                 BookDBManager.getInst().completedAllBookItemIsDownloaded(user, bookId);
                 BookDBManager.getInst().updateBookDetailCoverURL(bookId, coverPath);
                 BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
                 BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
                 BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookId, epubInfo_Cp.title, epubInfo_Cp.creator);
             }

        } else {
        EPubParser epubParser = new EPubParser(filePdfPathName);
        if (epubParser.parse()) {
                // 更新書本名稱
            EPubBaseStructure.EpubInfo epubInfo = epubParser.getEPubInfo();
            String coverPath = "file://" + epubParser.getContentPath() + epubInfo.cover;
            int type = 0;
    
            // Same version rule as the file import: only the exact string 3.0 selects type 6 or 7.
            if (!epubInfo.version.equals("3.0")) {
                    type = 0;
            } else {
                    if (epubInfo.isFX) {
                    type = 6;
                } else {
                    type = 7;
                }
            }
    
            // 先建立 base DB
            BookDBManager.getInst().insertBaseDBInfo(user,bookId, book_name, type, fileSize);
            BookDBManager.getInst().updateBookDownloadedProgress(user,bookId, 50);
                if (epubInfo != null && epubInfo.orientation != null)
                BookDBManager.getInst().updateBookDownloadedOrientation(user, bookId, epubInfo.orientation);
    
            // 更新章節
            if (type == 0) {
                    BookLogic.getInstance().parseEpubMata(cxt, bookId, filePdfPathName, false, false);
            } else if (type == 6) {
                    BookLogic.getInstance().parseEpub3Mata(cxt, type, bookId, filePdfPathName);
            } else if (type == 7) {
                    BookLogic.getInstance().parseEpub3Mata(cxt, type, bookId, filePdfPathName);
            }
    
            // 完成書本全部下載
            BookDBManager.getInst().completedAllBookItemIsDownloaded(user, bookId);
            BookDBManager.getInst().updateBookDetailCoverURL(bookId, coverPath);
            // 設定已下載完成並更新db
            BookDBManager.getInst().updateBookDownloadedProgress(user, bookId, 100);
            BookDBManager.getInst().UpdateBookDownloadedState(user, bookId, 7);
                if (epubInfo != null)
                BookDBManager.getInst().updateBookDetailBookNameAndAuthor(bookId, epubInfo.title, epubInfo.creator);
            }
        }
    }

    /**
     * Streams the URI's content into dstFile. The buffer length is derived from srcSize, cast to
     * int, through MathUtils.adjust with the arguments 1024 and 512 * 1024. If the resolver
     * returns no stream, nothing is copied and no exception is thrown, leaving dstFile empty.
     */
    public void copy(Context cxt, Uri srcUri, long srcSize, File dstFile) throws IOException {
        
        byte[] buf=new byte[MathUtils.adjust((int) srcSize, 1024, 512 * 1024)];
        int len=0;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        InputStream inputStream=null;
        OutputStream outputStream =null;
        
        try {
            inputStream=cxt.getContentResolver().openInputStream(srcUri);
            if(inputStream != null )
                in = new BufferedInputStream(inputStream);
            // Files.newOutputStream with no options creates the file or truncates an existing one,
            // and throws if the parent directory is missing.
            outputStream = Files.newOutputStream(dstFile.toPath());
            if(outputStream != null )
                out = new BufferedOutputStream(outputStream);
            if (in != null && out != null){
                // read returns -1 only at end of stream; each chunk is written with its actual
                // length, so a short last read does not write stale buffer bytes.
                while ((len = in.read(buf)) > -1)
                    out.write(buf, 0, len);
                out.flush();
            }
        } finally {
            // Wrappers are closed before the raw streams they wrap; an IOException from the copy
            // still reaches the caller after these closes.
            FileUtil.safeClose(out);
            FileUtil.safeClose(outputStream);
            FileUtil.safeClose(in);
            FileUtil.safeClose(inputStream);
        }
    }

    /** 
     * 依頁數建立 PDF 的章節與項目資料並寫入 DB
     * 
     * @param user
     * @param bookId
     * @param chapterCount
     * @param transcodingComplete 章節與項目是否標記為已下載
     */
    public void parsePdfChapter(String user, String bookId, int chapterCount, boolean transcodingComplete){
        ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
        ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
        ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
        
        // Each page becomes its own chapter: for bookId abc and i = 3 the chapter id is abc_3, the
        // item id abc_3_3, and the name 第3頁.
        for( int i=1; i<=chapterCount ;i++) {
            
            String cId = bookId+"_"+i;
            ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
            chapterDownloaded.userId = user;
            chapterDownloaded.chapterId = cId;
            chapterDownloaded.bookId = bookId;
            chapterDownloaded.chapter = i;
            // BDId joins user and book ids with an underscore, so u1 and abc give u1_abc.
            chapterDownloaded.BDId = user+"_"+bookId;
            chapterDownloaded.isDownloaded = transcodingComplete;
            chapterDownloadedList.add(chapterDownloaded);
            
            ChapterDetail chapterDetail = new ChapterDetail();
            chapterDetail.bookId = bookId;
            chapterDetail.chapterId = cId;
            chapterDetail.chapter = i;
            chapterDetail.name= "第"+i+"頁";
            chapterDetail.fileName = "";
            chapterDetailList.add(chapterDetail);
            
            ItemDetail itemDetail = new ItemDetail();
            itemDetail.bookId = bookId;
            itemDetail.itemId = cId+"_"+i;
            itemDetail.chapterId = cId;
            itemDetail.pageNo = i;
            itemDetail.rank = itemDetail.pageNo;
            itemDetail.fileName = "";
            itemDetail.chapter = i;
            itemDetail.urlFileName = "";
            itemDetail.isDownloaded = transcodingComplete;
            itemDetailList.add(itemDetail);
        }
        
        // With chapterCount 0 or less nothing is built and the book's existing rows are kept;
        // otherwise old chapter, detail and item rows are deleted before the new set is inserted,
        // so the set is replaced rather than merged.
        if( chapterDownloadedList.size() > 0 ){
            
            BookDBManager.getInst().deleteChapterDownloaded(user, bookId);
            BookDBManager.getInst().deleteBookAllChpaterDetail(bookId);
            BookDBManager.getInst().deleteBookAllItemDetail(bookId);
            
            BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
            BookDBManager.getInst().insertChapterDetail(chapterDetailList);
            BookDBManager.getInst().insertItemDetail(itemDetailList);
        }
    }

    /**
     * 刪除舊的 metaLength_ 檔案，並寫入名為 metaLength_寬_高 的檔案（高度上限 127）。
     * @param filePath
     * @param pdfPageWH
     */
    @Deprecated
    private void saveMetaLengthFile(String filePath, int[] pdfPageWH ){
        
        File sourceDir = new File(filePath);
        
        // Every earlier metaLength_ file is removed first, so the new name replaces any earlier
        // one.
        for (File file : sourceDir.listFiles()) {
            String name = file.getName();
            if (name.startsWith("metaLength_")) {
                file.delete();
            }
        }
        
        int oldHeight = pdfPageWH[1];
        
        if (oldHeight >= 127) {
            oldHeight = 127;
        }

        // Example: pdfPageWH {600, 800} gives metaLength_600_127, while {600, 90} gives
        // metaLength_600_90.
        String fileName = "metaLength_" + pdfPageWH[0] + "_" + oldHeight;
        String pdfPath = filePath + "/" + fileName;

        File update = new File(pdfPath);
        // Reached only if a file of this name survived the deletion above; then nothing is
        // rewritten.
        if (update.exists()) return;
        
        FileOutputStream output = null;
        BufferedOutputStream out=null;

        try {
            output = new FileOutputStream(update);
            out=new BufferedOutputStream(output);
            // The file's content is its own name encoded as UTF-8.
            out.write(fileName.getBytes("UTF-8")); 
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtil.safeClose(out);
            FileUtil.safeClose(output);
        }
    }
    
    /** 
     * 以螢幕大小的四分之一繪製 PDF 頁面並存成圖片
     * @param core
     * @param filePath
     * @param pageNumber
     */
    @Deprecated
    private void drawPdfPage(EBookMuPDFCore core, String filePath, int pageNumber ) {
        
        long t = System.currentTimeMillis();
        // Calculate fitWidth to fitHeight ratio
        PointF sourceSize = core.getPageSize(pageNumber - 1);
        float ratioW = screenWidth / sourceSize.x;
        float ratioH = screenHeight / sourceSize.y;
        // Fit-inside scaling: a 612 x 792 page on a 1080 x 1920 screen gives ratioW 1.765 and
        // ratioH 2.424, so ratio 1.765 and a display size of 1080 x about 1397.6.
        float ratio = Math.min(ratioW, ratioH);
        float displayW = ratio * sourceSize.x;
        float displayH = ratio * sourceSize.y;
        
        float x = 0.0f;
        float y = 0.0f;
        float width = 1f;
        float height = 1f;
        
        // The cast binds before the division, so in the example 1397.6 becomes 1397 and then 349;
        // the bitmap is 270 x 349, a quarter of each side.
        int bitmapWidth = (int) (displayW)/4;
        int bitmapHeight = (int) (displayH)/4;
        
        // pageNumber is one-based here while the core takes a zero-based index, hence pageNumber -
        // 1.
        ByteBufferBitmap bbBitmap = core.drawPage(pageNumber - 1, bitmapWidth, bitmapHeight, x, y, width, height);

        IBitmapRef ref = bbBitmap.toBitmap();
        Bitmap bmp = ref.getBitmap();
        BitmapManager.release(ref);
        ByteBufferManager.release(bbBitmap);
        ByteBufferManager.clear("");
        BitmapManager.clear("");
        
        // savePdfBitmap gets the zero-based index, so page 1 is saved as 000, and it recycles the
        // bitmap.
        savePdfBitmap(filePath,bmp,pageNumber-1);
        System.gc();
        SystemManager.dbgLog(TAG, "render bmp time =" + (System.currentTimeMillis() - t));
    }
    
    /**
     * 儲存pdf頁面為圖片
     * @param filePath
     * @param bitmap
     * @param pageNumber
     */
    @Deprecated
    private void savePdfBitmap( String filePath , Bitmap bitmap, int pageNumber){
        long t = System.currentTimeMillis();
        // A null or already recycled bitmap writes nothing and creates no file.
        if( bitmap == null || bitmap.isRecycled() ){
            return;
        }
        File file =  null;
        FileOutputStream fout = null;
        BufferedOutputStream bos =null;
        String pdfImagePath = "";
        try {
            // Three-digit zero padding: index 7 gives 007, and index 1234 keeps all four digits.
            pdfImagePath = filePath +"/"+String.format("%1$03d",pageNumber);
            file = new File(pdfImagePath);
            fout = new FileOutputStream(file);
            bos = new BufferedOutputStream(fout);
            // PNG is lossless, so the quality argument 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bos.flush();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // The bitmap is recycled here even after a failed write, so callers must not use it
            // afterwards.
            if( bitmap != null && !bitmap.isRecycled() ){
                bitmap.recycle();
            }
            FileUtil.safeClose(bos);
            FileUtil.safeClose(fout);
        }
        SystemManager.dbgLog(TAG,"pageIndex=" + pageNumber + ", 縮圖產生時間=" + (System.currentTimeMillis()-t) + ", path=" + pdfImagePath);
    }

    /**
     * Plain holder filled by getFileMetaData; fields the source does not provide stay null or 0.
     */
    public static class FileMetaData {

        public String displayName;

        /**
         * Set to -1 when the provider reports a null size; for file URIs it is File.length, which
         * is 0 for a missing file.
         */
        public long size;

        /**
         * Taken from the provider's _data column when that column exists, or the file path for
         * file URIs; otherwise null.
         */
        public String path;

        /**
         * Only set for non-file URIs, from ContentResolver.getType, which can return null.
         */
        public String mimeType;

        @Override
        public String toString() {
            return "name : " + displayName + " ; size : " + size + " ; path : " + path + " ; mime : " + mimeType;
        }
    }

    /**
     * File URIs are described from the file system without any query. Other URIs are queried; null
     * is returned when the cursor is null or has no row, or when the display name or size column
     * is missing, since that exception is logged and falls through to the final return.
     */
    public static FileMetaData getFileMetaData(Context context, final Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            final File f = new File(uri.getPath());
            final FileMetaData metaData = new FileMetaData();
            metaData.displayName = f.getName();
            metaData.size = f.length();
            metaData.path = f.getPath();
            return metaData;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Cursor metadataCursor = resolver.query(uri, null, null, null, null);
        final FileMetaData metaData = new FileMetaData();
        // The MIME type is read before the cursor is checked, but it is discarded whenever null is
        // returned.
        metaData.mimeType = resolver.getType(uri);
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    final int sizeIndex = metadataCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                    metaData.displayName = metadataCursor.getString(
                            metadataCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                    if (!metadataCursor.isNull(sizeIndex)) {
                        metaData.size = metadataCursor.getLong(sizeIndex);
                    } else {
                        metaData.size = -1;
                    }
                    try {
                        final int dataIndex = metadataCursor.getColumnIndexOrThrow("_data");
                        metaData.path = metadataCursor.getString(dataIndex);
                    } catch (Exception iae) {
                        // path 欄位不一定存在，忽略
                    }
                    return metaData;
                }
            } catch (final Exception e) {
                Log.e("BookImportLogic", e.toString());
            } finally {
                metadataCursor.close();
            }
        }

        return null;
    }
}
