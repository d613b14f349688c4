/*
 * Manages a user's collected articles, both paid chapter articles (type 1) and saved web pages
 * (type 2). It marks them for download in the local database and builds the DownLoadItem that the
 * download engine asks for next. It also handles that engine's progress, finish and error
 * callbacks, and removes collected articles together with their files. Shared state ties the calls
 * together: waitDownload_Article is set by syncArticleContent and used up by getDownLoadItem,
 * pendingDeleteListener is set by removeCollerctArticle and cleared by the background deletion
 * thread, and collectListeners are told of each queued collection that finishes or fails. The
 * remaining methods open articles in a reader, parse highlight strings, build CursorLoaders and
 * write reading, link and collect logs.
 */
package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.DownloadLogic.DownloadErrorType;
import com.cyvoria.eReader.data.BookChapterData;
import com.cyvoria.eReader.data.DownLoadItem;
import com.cyvoria.eReader.db.book.data.BannerArticleRelatedInfo;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.event.WebArticlesContentEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.manager.db.DownloadDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A single process-wide instance, made lazily by getInstance, coordinates every collected-article
 * operation, so all of its fields are shared by every caller.
 */
public class CollectArticleLogic {
    private static final String TAG = "CollectArticleLogic";
    private Context cxt;
    /**
     * Target for the runnables posted after a download finishes or fails. It defaults to a
     * main-looper handler and can be swapped through setUIHandler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single paid article waiting for immediate download. syncArticleContent sets it and
     * getDownLoadItem reads and clears it. While it is non-null, getDownLoadItem serves it before
     * any queued collect row.
     */
    private RecommendArticle waitDownload_Article;
    /**
     * Passed to setUpdateThrottle on every CursorLoader built here, so content changes are
     * re-delivered at most once per 10 ms.
     */
    private static final int UPDATE_THROTTLE = 10; // in milliseconds
    /**
     * Constant false, so the error branch of the batch removeCollerctArticle never calls
     * deleteCollerctArticleFileErrorForResponse.
     */
    private static final boolean isSyncCancelCollect = false;

    private static CollectArticleLogic collectLogic;

    /**
     * Synchronized lazy creation, so concurrent first callers still get one instance. The
     * application context is used, so the singleton never holds on to a caller's Activity.
     */
    public static synchronized CollectArticleLogic getInstance() {
        if (collectLogic == null) {
            collectLogic = new CollectArticleLogic(HBApplication.getAppContext());
        }
        return collectLogic;
    }

    /**
     * collectListeners must exist before the bus registration, because bus events or listener
     * calls can arrive as soon as the object is registered.
     */
    private CollectArticleLogic(Context context) {
        cxt = context;
        collectListeners = new ArrayList<CollectArticleListener>();
        BusProvider.getInstance().register(this);
    }

    /**
     * Replaces the handler used for later posts. Runnables already posted stay on the old handler.
     */
    public void setUIHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Called by the download engine to get the next item to fetch, or null when nothing is
     * waiting. A pending real-time paid article is served first. If building its item throws, the
     * error is reported and the method goes on to the queued collect rows. Each call takes at most
     * one queued row. A row is marked downloading before its item is returned.
     */
    public DownLoadItem getDownLoadItem(final String userId) {

        // This runs on every call, before either branch, so the database's waiting state is
        // refreshed before the queue is read.
        BookDBManager.getInst().updateCollectIsWaitDownload(userId);

        //立即下載收藏文章（＋推薦文章）
        if(waitDownload_Article != null) {
            DownLoadItem item = null;
            try {
                // The article's fields are copied while its monitor is held. The field itself can
                // be replaced under the instance lock by syncArticleContent, which is a different
                // lock.
                synchronized (waitDownload_Article) {
                    RecommendArticle article = waitDownload_Article;

                    item = new DownLoadItem();


                    // Real-time items always carry type 1 and isRealTime. downloadFinish and
                    // downloadError use isRealTime to post a content event instead of touching the
                    // collect tables.
                    item.articleType = 1;
                    item.userId = userId;
                    item.itemId = article.recommendId;
                    item.fileName = item.itemId;
                    item.isCollectArticle = true;
                    item.isRealTime = true; //馬上下載文章
                    item.isDownloadAll = true;
                    item.bookName = article.title;

                    item.bookId = article.bookId; //(articleBookId)
                    item.chapter = article.chapter;


                    // This path ends with a trailing slash; the path built for queued rows further
                    // down does not.
                    item.saveFilePath = BookManager.getInstance().getCollectVipArticleDir(userId, item.itemId) + "/";
                    item.urlFileName = item.chapter;
                    // Cache name is itemId + "_" + type. For example, item "A9" of type 1
                    // downloads to "<cacheDir>A9_1", the same name deleteCollerctArticleFile later
                    // looks for.
                    item.cacheFilePath = BookManager.getInstance().getBookCacheDir()+item.itemId+ "_" +item.articleType; //zip file的下載路徑
                }

                // The book lookup supplies the package id appended to the URL below.
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, item.bookId);

                //URL
                final String sessionId = UserPreferencesManager.getInstance().getSessionId();
                int resolution = SystemManager.getInstance().findWindowResolution();
                StringBuilder StrBuilder_url = new StringBuilder();
                Formatter formatter = new Formatter(StrBuilder_url);
                // Arguments fill the URL template in order: session, real book id, format, window
                // resolution, trial flag as "1" or "0", and the chapter taken from urlFileName.
                formatter.format(FeedApiURL.GetBookByPagesUrl(), sessionId, item.bookId, item.format, resolution, item.isTrial ? "1":"0", item.urlFileName);
                formatter.close();
                item.url = StrBuilder_url.toString();

                SystemManager.dbgLog(TAG, "waitDownload Article url=" + StrBuilder_url.toString());
                // The package id is appended only for non-trial items. bookInfo must be non-null
                // here, otherwise the outer catch reports the real-time request as failed.
                if(!item.isTrial) {
                    item.url += "&pkgid=" + bookInfo.getBookPackageId();
                }

                //已建立下載項目，清除待立即下載的文章
                try {
                    // The field is cleared only if it still names this item. A different article
                    // stored by syncArticleContent in the meantime is kept for the next call.
                    if(waitDownload_Article  != null
                            && item.itemId.equals(this.waitDownload_Article.recommendId)) {
                        waitDownload_Article = null;
                    }
                } catch (Exception e) {
                }

                return item;
            } catch (Exception e) {
                e.printStackTrace();
                if (item != null) {
                    if (waitDownload_Article != null && item.itemId != null
                            && item.itemId.equals(waitDownload_Article.recommendId)) {
                        waitDownload_Article = null;
                    }
                    downloadError(item, DownloadErrorType.DOWNLOAD_ERROR, e);
                }
            }
        }


        // Queued path: only the first row of the waiting cursor is turned into an item.
        DownLoadItem item = null;
        //uniquely filter not downloaded elements from collect articles
        Cursor c = BookDBManager.getInst().getCollectArticlesWaittingDownload(userId);
        if (c != null) {
            if (c.moveToFirst()) {
                item = new DownLoadItem();


                // Column values are read with getColumnIndexOrThrow, so a missing column throws
                // out of this method instead of yielding a default.
                item.articleType = c.getInt(c.getColumnIndexOrThrow("type"));
                item._id = c.getInt(c.getColumnIndexOrThrow(CollectArticlesTable._id));
                item.userId = c.getString(c.getColumnIndexOrThrow("userId"));
                item.itemId = c.getString(c.getColumnIndexOrThrow("articleId"));
                item.downloadState = c.getInt(c.getColumnIndexOrThrow("downloadState"));
                item.fileName = item.itemId;
                item.isCollectArticle = true;
                item.isDownloadAll = true;
                item.bookName = c.getString(c.getColumnIndexOrThrow("title"));
                // The logType column becomes shelftype, which downloadFinish and downloadError
                // pass on to the collect log and the listeners.
                item.shelftype = c.getInt(c.getColumnIndexOrThrow("logType"));
                final String sessionId = UserPreferencesManager.getInstance().getSessionId();

                if (item.articleType == 1) { //文章

                    // For paid articles this column holds the real book id. It is kept in
                    // articleBookId for the URL and extraction, while item.bookId becomes the
                    // composite key.
                    String bookId = c.getString(c.getColumnIndexOrThrow("bookId"));

                    item.chapter = c.getString(c.getColumnIndexOrThrow("chapter"));
                    item.saveFilePath = BookManager.getInstance().getCollectVipArticleDir(userId, item.itemId);
                    item.urlFileName = "" + item.chapter;

                    BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                    // Composite key itemId + "_" + type. For example, article "A9" of type 1
                    // becomes "A9_1", the key pauseCollect and removeCollerctArticle use for the
                    // download record.
                    item.bookId = item.itemId + "_" + item.articleType;
                    item.format = bookInfo.getFormat();
                    item.articleBookId = bookId;
                    item.orderType = 1;
                    // The URL covers only the single chapter, in the book's own format and with
                    // its package id.
                    item.url = DownloadLogic.getInstance().getPdfOnlyChapterDownloadUrl(item.articleBookId, item.chapter, item.format, bookInfo.getBookPackageId());
                    SystemManager.dbgLog(TAG, "url=" + item.url);
                } else if (item.articleType == 2) { //收藏網頁

                    // Web pages are stored under a per-user web article directory and fetched by
                    // article id plus the current session.
                    item.saveFilePath = BookManager.getInstance().getCollectWebArticleDir(userId, item.itemId);

                    StringBuilder StrBuilder_url = new StringBuilder();
                    Formatter formatter = new Formatter(StrBuilder_url);
                    formatter.format(FeedApiURL.GetWebArticleDownloadUrl(), item.itemId, sessionId);
                    formatter.close();
                    item.url = StrBuilder_url.toString();
                } else {
                    // Any type other than 1 or 2 yields no item, and the row is not marked
                    // downloading.
                    return null;
                }

                item.cacheFilePath = BookManager.getInstance().getBookCacheDir()+item.itemId+ "_" +item.articleType; //zip file的下載路徑
                // Marking the row as downloading happens only after the item is fully built, so a
                // failure above leaves the row's state unchanged.
                BookDBManager.getInst().updateCollectDownloading(userId, item.itemId, item.articleType);

                SystemManager.dbgLog(TAG, "url=" + item.url);
            }
            c.close();
        }

        return item;
    }

    /**
     * When the item's downloadState is 1, control goes straight to downloadFinish. Any other state
     * does nothing here.
     */
    public void startDownload(DownLoadItem item) {
        if(item == null) {
            return;
        }

        if(item.downloadState == 1) {
            downloadFinish(item);
        }
    }

    /**
     * Stores progress for a queued item. Values over 1000 are treated as a byte count and scaled
     * by fileSize: 5000 of a 20000-byte file gives 25. Only values below 99 are written, so
     * completion is recorded solely by downloadFinish.
     */
    public void downloading(DownLoadItem item, int percentage) {
        if(item == null) {
            return;
        }

        if(percentage > 1000) {
            percentage  = (percentage * 100) / item.fileSize;
        }

        if(percentage < 99)
            BookDBManager.getInst().updateCollectDownloadrogress(item.userId, item.itemId, item.articleType, percentage);
    }

    /**
     * Completes a downloaded item. Real-time items are unpacked and their content posted as an
     * event, with no table changes. Queued items are unpacked and synced, their zip is removed,
     * the row is marked downloaded, and listeners and the log are notified. Any exception rolls
     * the collection back completely.
     */
    public void downloadFinish(final DownLoadItem item) {
        if(item == null) {
            return;
        }

        String cacheFilePath = item.cacheFilePath;
        String saveFilePath = item.saveFilePath;
        final int shelftype = item.shelftype;

        if(item.isRealTime) { //立即下載文章
            try {
                // Real-time extraction uses articleBookId and never marks extraction in the
                // database. Errors are only printed, so the content event is simply not posted.
                DownloadLogic.extractZipFile(item.articleBookId, saveFilePath, cacheFilePath);

                String content = getArticleContent(item.userId, item.itemId, item.articleType);
                SystemManager.dbgLog(TAG, "content=" + content);

                // The posted content is the body HTML from getArticleContent, which is an empty
                // string when no readable page was unpacked.
                BusProvider.getInstance().post(new WebArticlesContentEvent(item.url, item.itemId, content));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            if (item.articleType == 1) {
                BookDBManager.getInst().updateCollectIsExtract(item.userId, item.itemId, item.articleType);
                DownloadLogic.extractZipFile(item.articleBookId, saveFilePath, cacheFilePath);
                DownloadLogic.getInstance().obfuscateBook(item);
                DownloadDBManager.getInst().deleteByBookId(item.bookId);
                SyncDataLogic.getInstance().laterVipArticle(item.itemId);
            } else if (item.articleType == 2) {

                // Web articles are not extracted here; only the server is told about the
                // collection.
                SyncDataLogic.getInstance().laterWebArticle(item.itemId);

            }

            // The zip is deleted and the row marked downloaded only after the type-specific steps
            // succeed. A throw above skips both and goes to the rollback.
            removeCacheFile(item.cacheFilePath); //delete the original zip file
            BookDBManager.getInst().updateCollectIsDownloaded(item.userId, item.itemId, item.articleType);

            // Listeners are called directly on the thread that called downloadFinish, not through
            // mHandler.
            notifyCollectedFinish(item.itemId, item.bookId, item.userId,item.shelftype);
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (item.userId != null && item.userId.equals(SystemManager.getInstance().getCurrentUser())) {

                    }
                }
            });

            //收藏完成後，紀錄log
            saveCollectStateLog(item.userId, item.itemId, item.articleType, true, true, shelftype);
        } catch (Exception e) {
            e.printStackTrace();

            // Rollback target: a trash subfolder named by the current time in milliseconds.
            String delPath = BookManager.getInstance().getBookTrashDir()+"/"+System.currentTimeMillis();

            DownloadDBManager.getInst().deleteByBookId(item.bookId);
            // removeArticleById passes a null listener. It deletes the collect row, resets the
            // article's collect state and moves its folder into delPath.
            removeArticleById(item.userId, item.itemId, item.articleType, delPath, null);
            removeCacheFile(item.cacheFilePath); //delete the original zip file
            downloadError(item, DownloadErrorType.DOWNLOAD_ERROR, e);
        }
    }

    /**
     * Reports a failed download. Real-time items only get a content event carrying -1. Queued
     * items are paused in the database and the download engine, and listeners are then told of the
     * error.
     */
    public void downloadError(DownLoadItem item, DownloadErrorType error, Exception e) {
        if(item == null) {
            return;
        }

        if(item.isRealTime) { //immediate article download状態
            try {
                BusProvider.getInstance().post(new WebArticlesContentEvent(item.url, item.itemId, -1));
            } catch (Exception ex) {
                e.printStackTrace();
            }
            return;
        }

        // Pausing goes through pauseCollect, which only pauses the engine task when a row actually
        // changed state.
        pauseCollect(item.userId, item.itemId, item.articleType);
        notifyCollectedError(item.itemId, item.bookId, item.userId, error, item.shelftype);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (item.userId != null && item.userId.equals(SystemManager.getInstance().getCurrentUser())) {

                }
            }
        });
    }

    /**
     * Removes one file and ignores failures. File.delete returns false for a missing file, and the
     * catch absorbs the exception a null path raises.
     */
    private void removeCacheFile(String cacheFilePath) {
        try {
            new File(cacheFilePath).delete();
        } catch (Exception e) {

        }
    }

    /**
     * Returns the body element's HTML, including its body tag, for a collected article, or an
     * empty string when nothing can be parsed. Type 1 uses the first .html or .htm name returned
     * by File.list in OEBPS, which has no guaranteed order. Type 2 always reads
     * OEBPS/content.html.
     */
    public String getArticleContent(String userId, String itemId, int articleType) {
        String contentHtml = "";

        String path = "";
        if(articleType == 1) {
            path =BookManager.getInstance().getCollectVipArticleDir(userId, itemId)+"/OEBPS/";
            try {
                File file = new File(path);
                // If the folder is missing or holds no HTML file, path stays a directory or folder
                // path, parsing throws, and the empty string is returned.
                if(file.exists()) {
                    String[] files = file.list();
                    for(int index=0; index<files.length; index++) {
                        if(files[index].endsWith(".html") || files[index].endsWith(".htm")) {
                            path+=files[index];
                            break;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else if(articleType == 2) {
            path = BookManager.getInstance().getCollectWebArticleDir(userId, itemId)+"/OEBPS/content.html";
        }

        try {
            File file = new File(path);

            // Jsoup reads the file as UTF-8. Any other type leaves path empty, which also fails
            // here and returns "".
            Document doc = Jsoup.parse(file, "UTF-8");
            Element body = doc.body();
            contentHtml = body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contentHtml;
    }

    public boolean hasCollectArticles(String userId) {
        // True only when the user's collected-article count is positive.
        int collectArticleCnt = BookDBManager.getInst().getCollectArticlesCount(userId);
        return collectArticleCnt > 0;
    }

    public boolean isCollectArticleExist(String userId, String articleId, int type) {
        return BookDBManager.getInst().isCollectArticleExist(userId, articleId, type);
    }

    public boolean
    isCollectArticleByBookId(String userId, String articleId, String bookId, CollectArticle article) {
        return BookDBManager.getInst().isCollectArticleByBookId(userId, articleId, bookId, article);
    }

    public CollectArticle getArticleByBookId(String userId, String bookId, String chapter) {
        return BookDBManager.getInst().getArticleByBookId(userId, bookId, chapter);
    }

    public boolean isArticleCollecting(String userId, String articleId, int articleType) {
        return BookDBManager.getInst().isArticleCollecting(userId, articleId, articleType);
    }

    public boolean isArticleCollected(String userId, String articleId, int articleType) {
        return BookDBManager.getInst().isArticleCollected(userId, articleId, articleType);
    }

    /**
     * Pauses one collected article. The engine task, keyed "articleId_type" (for example "A9_1"),
     * is paused only if the database update changed at least one row.
     */
    public void pauseCollect(String userId, String articleId, int articleType) {
        String totalBookId = articleId+ "_" +articleType;
        int count = BookDBManager.getInst().updateCollectIsDownloadStatePause(userId, articleId, articleType);
        if(count > 0) {
            DownloadLogic.getInstance().pauseDownload(userId, totalBookId);
        }
    }

    /**
     * Moves the row back to waiting. The download task is started only when a row actually
     * changed.
     */
    public void startCollect(String userId, String articleId, int articleType) {
        int count = BookDBManager.getInst().updateCollectIsDownloadStateWait(userId, articleId, articleType);
        if(count > 0) {
            DownloadLogic.getInstance().startDownloadTask();
        }
    }

    //網頁文章
    public synchronized void startCollectWebArticle(String userId, String articleId, BookSelfType fromType) {
        if(isArticleCollecting(userId, articleId, 2)) {
            return;
        }

        int fromLogType = BookLogic.getInstance().convertLogShelfType(fromType);

        BookDBManager.getInst().updateWebArticleCollectStateAutoPlus(userId, articleId);
        BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId, 2,fromLogType);
        DownloadLogic.getInstance().startDownloadTask();

    }

    //付費文章
    public synchronized void startCollectVIPArticle(String userId, String articleId, BookSelfType fromType) {

        // Same early return as for web pages: a paid article already collecting is left as it is.
        if(isArticleCollecting(userId, articleId, 1)) {
            return;
        }

        int fromLogType = BookLogic.getInstance().convertLogShelfType(fromType);

        BookDBManager.getInst().updateVIPArticleCollectStateAutoPlus(userId, articleId);
        BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId, 1,fromLogType);
        // Unlike web pages, paid articles pause every other download of this user before the task
        // starts.
        DownloadLogic.getInstance().pauseAllDownload(userId); //先暫停其他下載中的元素 進行優先下載文章
        DownloadLogic.getInstance().startDownloadTask();
    }

    //付費文章
    public synchronized void startCollectVIPArticle(String userId, String articleId, BookSelfType fromType, String from) {

        if(isArticleCollecting(userId, articleId, 1)) {
            return;
        }

        int fromLogType = BookLogic.getInstance().convertLogShelfType(fromType);

        BookDBManager.getInst().updateVIPArticleCollectStateAutoPlus(userId, articleId);
        BookDBManager.getInst().insertOrUpdateCollectArticle(userId, articleId, 1,fromLogType);
        DownloadLogic.getInstance().pauseAllDownload(userId); //先暫停其他下載中的元素 進行優先下載文章
        DownloadLogic.getInstance().startDownloadTask(from);
    }

    /**
     * Returns false, after showing the free-article limit dialog, only for trial or fiction-only
     * users whose setArticleFreeRead call reports no allowance. Every other user gets true with no
     * side effect. The call records the article as a free read while holding the instance lock.
     */
    public boolean isVIPFree(final Activity activity, String articleId) {
        boolean isNowlLimitArticleRead = false;
        synchronized (this) {
            if(PersonalLogic.getInstance().isTrialUser() || PersonalLogic.getInstance().isFictionOnlyUser()) {
                isNowlLimitArticleRead = UserPreferencesManager.getInstance().setArticleFreeRead(articleId);
                if(!isNowlLimitArticleRead) {
                    //show 付費文章可閱讀篇數限制dialog
                    BookLogic.getInstance().showArticleFreeLimit(activity, "PKG_10001");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requests an article's content immediately. Type 1 stores the article in waitDownload_Article
     * and starts the task, so the next getDownLoadItem call returns it as a real-time item. Type 2
     * clears any pending paid article and lets SyncDataLogic fetch the page. Other types do
     * nothing.
     */
    public synchronized void syncArticleContent(String userId, String articleId, int articleType) {
        if(articleType == 1) {
            waitDownload_Article = BookDBManager.getInst().getVIPArticleById(userId, articleId);
            //立即執行文章的下載
            DownloadLogic.getInstance().startDownloadTask();
        } else if(articleType == 2) {
            waitDownload_Article = null;
            SyncDataLogic.getInstance().syncWebArticleContent(articleId);
        }
    }

    //喜歡
    public void pressLikeArticle(String userId, String articleId, int articleType) {
        // Toggles the like state from the stored isLike flag, adjusting the local count before
        // sending the matching like or unlike call.
        if(articleType == 1) {
            RecommendArticle article = BookDBManager.getInst().getVIPArticleById(userId, articleId);
            if(article.isLike) {
                BookDBManager.getInst().updateVIPArticleLikeStateAutoMinus(userId, articleId);
                SyncDataLogic.getInstance().unLikeVipArticle(articleId);
            } else {
                BookDBManager.getInst().updateVIPArticleLikeStateAutoPlus(userId, articleId);
                SyncDataLogic.getInstance().likeVipArticle(articleId);
            }
        } else if(articleType == 2) {
            WebArticle article = BookDBManager.getInst().getWebArticleById(userId, articleId);
            if(article.isLike) {
                BookDBManager.getInst().updateWebArticleLikeStateAutoMinus(userId, articleId);
                SyncDataLogic.getInstance().unLikeWebArticle(articleId);
            } else {
                BookDBManager.getInst().updateWebArticleLikeStateAutoPlus(userId, articleId);
                SyncDataLogic.getInstance().likeWebArticle(articleId);
            }
        }
    }

    //刪除收藏文章
    public void removeCollerctArticle(final String userId, final String articleId, int articleType, Context context, DeleteArticlesListener listener) {
        ArrayList<String> articleIds = new ArrayList<String>();
        ArrayList<Integer> articleTypes = new ArrayList<Integer>();
        articleIds.add(articleId);
        articleTypes.add(articleType);

        removeCollerctArticle(userId, articleIds, articleTypes, context, listener);
    }

    //刪除收藏文章
    synchronized public void removeCollerctArticle(final String userId, final List<String> articleIds, final List<Integer> articleTypes, Context context, DeleteArticlesListener listener) {
        if(articleIds == null || articleTypes == null) {
            return;
        }


        if(articleIds.size() < 1 || articleTypes.size() < 1) {
            return;
        }

        // The listener is stored for the background deletion thread, which reports per-article
        // results to it and clears the field when done.
        pendingDeleteListener = listener;


        String unAnalysisVipArticleIds = "";
        String unAnalysisWebArticleIds = "";

        try {

            // For each article, its download record is deleted by composite key and its collect
            // state lowered. The id is then added to a comma list for its type, so "A" and "B" of
            // type 1 give "A,B,".
            for(int index = 0; index<articleIds.size(); index++) {
                final String articleId = articleIds.get(index);
                int articleType = articleTypes.get(index);


                //優先先進行暫停下載
                DownloadDBManager.getInst().deleteByBookId(articleId+ "_" +articleType);

                if(articleType == 1) {
                    //remove the collect book info


                    unAnalysisVipArticleIds += articleId+",";
                    BookDBManager.getInst().updateVIPArticleCollectStateAutoMinus(userId, articleId);
                } else if(articleType == 2) {
                    //remove the collect book info


                    unAnalysisWebArticleIds += articleId+",";
                    BookDBManager.getInst().updateWebArticleCollectStateAutoMinus(userId, articleId);
                }
            }

            // The trailing comma is dropped, turning "A,B," into "A,B". An empty list stays "".
            if(!"".equals(unAnalysisVipArticleIds)) {
                if(unAnalysisVipArticleIds.charAt(unAnalysisVipArticleIds.length()-1) == ',') {
                    unAnalysisVipArticleIds = unAnalysisVipArticleIds.substring(0, unAnalysisVipArticleIds.length()-1);
                }
            }

            if(!"".equals(unAnalysisWebArticleIds)) {
                if(unAnalysisWebArticleIds.charAt(unAnalysisWebArticleIds.length()-1) == ',') {
                    unAnalysisWebArticleIds = unAnalysisWebArticleIds.substring(0, unAnalysisWebArticleIds.length()-1);
                }
            }


            // A single article uses the per-type server call. Several articles use one combined
            // call with both lists, either of which may be "".
            if(articleIds.size() == 1) {
                int articleType = articleTypes.get(0);
                if (articleType == 1) {
                    SyncDataLogic.getInstance().unLaterVipArticle(unAnalysisVipArticleIds);
                } else if(articleType == 2) {
                    SyncDataLogic.getInstance().unLaterWebArticle(unAnalysisWebArticleIds);
                }
            } else {
                SyncDataLogic.getInstance().unCollectArticles(unAnalysisVipArticleIds, unAnalysisWebArticleIds);
            }



            // Reached only when the server calls do not throw. On an exception the listener is
            // cleared and no files are touched.
            deleteCollerctArticleFile(userId, articleIds, articleTypes);
        } catch (Exception e) {
            e.printStackTrace();

            if(isSyncCancelCollect)
                deleteCollerctArticleFileErrorForResponse(userId, articleIds, articleTypes);

            pendingDeleteListener = null;
        }
    }

    /**
     * Written by removeCollerctArticle and read on the background deletion thread. A second
     * removal started before the first thread ends replaces it, and that thread's final reset
     * clears it for both.
     */
    private DeleteArticlesListener pendingDeleteListener;
    /**
     * Ignores its arguments and only drops the pending delete listener.
     */
    public void deleteCollerctArticleFileErrorForResponse(final String userId, final List<String> articleIds, final List<Integer> articleTypes) {
        pendingDeleteListener = null;
        return;
    }

    /**
     * Deletes files on a new thread. Each article's collect row is removed, and its folder is
     * moved to a timestamped trash folder unless another collection still points at the same
     * article. The whole trash directory is then emptied.
     */
    public void deleteCollerctArticleFile(final String userId, final List<String> articleIds, final List<Integer> articleTypes) {
        //利用非同步執行進行刪除
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread; the loop itself is never started.
                Looper.prepare();
                try {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String now = sdf2.format(c.getTime());
                    // Trash subfolder named yyyyMMdd_HHmmss under the trash directory. All
                    // articles of one call share it.
                    String trashBase = BookManager.getInstance().getBookTrashDir() + "/" + now;

                    boolean isDeleteRealPath;

                    for (int i=0;i<articleIds.size(); i++) {
                        final String articleId = articleIds.get(i);
                        final int articleType = articleTypes.get(i);

                        // The user id is re-read from the current user here, hiding the method's
                        // userId parameter inside the loop.
                        String userId = SystemManager.getInstance().getCurrentUser();
                        //文章收藏狀態(判斷文章是否重複收藏)
                        long collectedCount = BookDBManager.getInst().getArticleCollectedCountByOtherID(userId, articleId, articleType+"");
                        // isDeleteRealPath is true when other collect entries still reference the
                        // article. The negated value goes to removeArticleByIdV2, so files are
                        // moved only when the count is 0.
                        isDeleteRealPath = collectedCount > 0 ? true : false;

                        removeArticleByIdV2(userId, articleId, articleType, trashBase, pendingDeleteListener, !isDeleteRealPath);

                        if(!isDeleteRealPath) {
                            //刪除在cache與已下載xxx.zip(因為下載完成會自動解壓縮到目錄，所以將沒用到的xxx.zip進行清除)
                            String cachePath = BookManager.getInstance().getBookCacheDir();
                            File cacheDir = new File(cachePath);
                            File[] cachelist = cacheDir.listFiles();
                            if(cachelist != null && cachelist.length > 0) {
                                for(File futuraFile : cachelist) {
                                    // This deletes the cache file whose name is exactly
                                    // "articleId_type".
                                    if(futuraFile != null && articleId != null && futuraFile.getName().equals(articleId+ "_" +articleType)) {
                                        futuraFile.delete();
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //統一實體檔案的刪除 = TMP目錄
                    File trashBaseDir = new File(BookManager.getInstance().getBookTrashDir());
                    File[] rootlist = trashBaseDir.listFiles();
                    int delCount = 0;
                    for (File file : rootlist) {
                        if(file == null|| !file.exists())
                            continue;

                        try {
                            if(FileUtil.deleteTree(file))
                                delCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    SystemManager.dbgLog(TAG, "moveCollerctArticle 實際trash資料夾刪除:" + delCount + "/" + rootlist.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared whether or not deletion succeeded, so later listener calls from
                // removeArticleById paths see null.
                pendingDeleteListener = null;
            }
        }).start();

    }

    /**
     * Always moves the files to trash; used by the download rollback.
     */
    private void removeArticleById(String userId, String articleId, int articleType, String trashBase, DeleteArticlesListener listener) {
        _removeArticleById(userId, articleId, articleType, trashBase, listener, true);
    }

    private void removeArticleByIdV2(String userId, String articleId, int articleType, String trashBase, DeleteArticlesListener listener, boolean isDeleteRealPath) {
        _removeArticleById(userId, articleId, articleType, trashBase, listener, isDeleteRealPath);
    }

    /**
     * Removes one collected article: logs the un-collect, deletes the collect row, resets the
     * article's collect state, and moves its folder to trashBase when isDeleteRealPath is true.
     * Listener callbacks fire only for the move, success or failure by FileUtil.moveFile's result.
     * No file move means no callback.
     */
    private void _removeArticleById(String userId, String articleId, int articleType, String trashBase, DeleteArticlesListener listener, boolean isDeleteRealPath) {
        //文章收藏取消，紀錄log
        int fromLogType;
        if(listener != null) {
            // The listener's shelf type takes priority for the log.
            fromLogType = listener.getBookLogShelf();
        } else {
            //無listener時，依articleId格式決定log書架類型
            fromLogType = articleId.contains("_") ? 23 : 2;
        }
        // The log is written before deleteCollectArticle, because saveCollectStateLog reads the
        // collect row and logs nothing once it is gone.
        saveCollectStateLog(userId, articleId, articleType, true, false, fromLogType);

        BookDBManager.getInst().deleteCollectArticle(userId, articleId, articleType);

        String realPath = "";

        if(articleType == 1) {
            realPath = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
            BookDBManager.getInst().removeVIPArticleCollectState(userId, articleId); //將收藏紀錄恢復預設
        } else if(articleType == 2) {
            realPath = BookManager.getInstance().getCollectWebArticleDir(userId, articleId);
            BookDBManager.getInst().removeWebArticleCollectState(userId, articleId);
        }

        if(isDeleteRealPath) {
            File file = new File(realPath);
            //將原本的實體路徑移至trash目錄
            BookManager.getInstance().createDir(trashBase);
            if(FileUtil.moveFile(file, trashBase)) {
                if(listener != null) {
                    listener.deleteSuccess(articleId, articleType);
                }
            } else {
                if(listener != null) {
                    listener.deleteFail(articleId, articleType);
                }
            }
        }
    }

    /**
     * Single-id wrapper around the list version.
     */
    public void deleteVIPArticleTempFile(String userId, String articleId) {
        ArrayList<String> articleIds = new ArrayList<String>();
        articleIds.add(articleId);
        deleteVIPArticleTempFile(userId, articleIds);
    }

    /**
     * Moves the listed paid-article folders into a timestamped trash folder on a new thread, then
     * deletes everything under the trash directory. No database rows change. Null or empty lists
     * return before any thread starts.
     */
    public synchronized void deleteVIPArticleTempFile(final String userId, final List<String> articleIds) {
        if(articleIds == null || articleIds.size() < 1) {
            return;
        }

        //利用非同步執行進行刪除
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String now = sdf2.format(c.getTime());
                    String trashBase = BookManager.getInstance().getBookTrashDir() + "/" + now;

                    for (int i=0;i<articleIds.size(); i++) {
                        final String articleId = articleIds.get(i);

                        String realPath = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
                        File f = new File(realPath);
                        //將原本的實體路徑移至trash目錄
                        BookManager.getInstance().createDir(trashBase);
                        FileUtil.moveFile(f, trashBase);
                    }

                    File trashBaseDir = new File(BookManager.getInstance().getBookTrashDir());
                    File[] list = trashBaseDir.listFiles();
                    for (File file : list) {
                        if(file == null|| !file.exists())
                            continue;

                        try {
                            FileUtil.deleteTree(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Loader over the web-article multi-command query for the current user. The provider
     * interprets the selection arguments; no selection string is passed.
     */
    public CursorLoader getWebArticlesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),  BookMutliCmdProvider.URI_GetWebArticles,
                null, null, new String[] { userId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getVIPArticlesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),  BookMutliCmdProvider.URI_GetVIPArticles,
                null, null, new String[] { userId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Same query, but with three selection arguments: user id, null and the article id, which the
     * provider reads by position.
     */
    public CursorLoader getWebArticlesLoader(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),  BookMutliCmdProvider.URI_GetWebArticles,
                null, null, new String[] { userId, null, articleId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getVIPArticlesLoader(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),  BookMutliCmdProvider.URI_GetVIPArticles,
                null, null, new String[] { userId, null, articleId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Banner article query keyed by user and article id in that order.
     */
    public CursorLoader getBannerArticlePackageLoader(String articleId) {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(),  BookMutliCmdProvider.URI_GetBannerArticles,
                null, null, new String[] { userId, articleId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Banners active now for the current user. startTime and endTime are compared as integers to
     * the current Unix time in seconds. The platform filter excludes 2 or 1, depending on whether
     * the app-name resource equals a fixed string. LIMIT 8 rides inside the sort argument, so at
     * most eight rows come back, lowest numeric priority first.
     */
    public CursorLoader getBannerInfoLoader(){
        boolean isHamibook = HBApplication.getAppContext().getString(R.string.app_name_hami).equals("HamiBook");

        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_BannerInfo, null,
                "userId = ? AND CAST(startTime as integer) < strftime('%s','now') AND CAST(endTime as integer) > strftime('%s','now') AND platform <> ? ",
                new String[] { userId, String.valueOf(isHamibook ? 2 : 1)}, "CAST(priority AS INTEGER)  ASC LIMIT 8 ");
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Home banners for one user and package, restricted to rows whose device column is 2.
     */
    public CursorLoader getHomeBannerLoader(String userId, String packageId){
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookDBProvider.URI_HomeBanner, null,
                "userId = ? AND packageId = ? AND device = 2 ", new String[] { userId, packageId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    public CursorLoader getCollectArticlesLoader() {
        String userId = SystemManager.getInstance().getCurrentUser();
        CursorLoader loader = new CursorLoader(HBApplication.getAppContext(), BookMutliCmdProvider.URI_GetCollectArticles,
                null, null, new String[] { userId }, null);
        loader.setUpdateThrottle(UPDATE_THROTTLE);
        return loader;
    }

    /**
     * Public overloads fill in defaults: -1 for page and width scale, false for reader origin and
     * list reload. Only the reader variants pass true.
     */
    public void openArticle(final String userId, final String articleId, final int articleType, final BookSelfType type, final Activity activity) {
        openArticle(userId, articleId, articleType, -1, -1, type, activity, false);
    }

    public void openArticle(final String userId, final String articleId, final int articleType, final int pageNo, final double widthScale, final BookSelfType type, final Activity activity) {
        openArticle(userId, articleId, articleType, pageNo, widthScale, type, activity, false);
    }

    /**
     * Used from inside the reader. It reuses the article list and index saved earlier in
     * preferences instead of rebuilding them.
     */
    public void openCollectedArticleByReader(final String collectedArticleId, final Activity activity) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final int articleType = 1;
        openArticle(userId, collectedArticleId, articleType, -1, -1, BookSelfType.Collect_Article, activity, true, true);
    }

    public void openArticle(final String userId, final String articleId, final int articleType, final BookSelfType type, final Activity activity, boolean isReloadCollectArticleList) {
        openArticle(userId, articleId, articleType, -1, -1, type, activity, false,isReloadCollectArticleList);
    }

    public void openArticle(final String userId, final String articleId, final int articleType, final int pageNo, final double widthScale, final BookSelfType type, final Activity activity, boolean isReloadCollectArticleList) {
        openArticle(userId, articleId, articleType, pageNo, widthScale, type, activity, false,isReloadCollectArticleList);
    }

    public void openCollectedArticleByReader(final String collectedArticleId, final Activity activity, boolean isReloadCollectArticleList) {
        final String userId = SystemManager.getInstance().getCurrentUser();
        final int articleType = 1;
        openArticle(userId, collectedArticleId, articleType, -1, -1, BookSelfType.Collect_Article, activity, true,isReloadCollectArticleList);
    }

    /**
     * Opens a paid article; other types do nothing. A collected article launches the PDF reader
     * (format 5) or the EPUB3 reader (format 6) with its extracted folder. An article that is not
     * collected opens through BookLogic as a recommended chapter. In both cases the read state may
     * be updated, and the last-opened time always is.
     */
    private void openArticle(final String userId, final String articleId, final int articleType, final int pageNo, final double widthScale, final BookSelfType type, final Activity activity, boolean isCollectedByReader, boolean isReloadCollectArticleList) {
        if (articleType == 1) {
            // The free-read gate runs first, so a blocked user never reaches the lookup or the
            // reader.
            if(isVIPFree(activity, articleId) == false) {
                return;
            }

            CollectArticle article = BookDBManager.getInst().getCollectArticleById(userId, articleId, articleType);
            if (article != null) {
                String bookId = article.bookId;
                int chapter = article.chapter;
                BookInfo bookInfo = BookLogic.getInstance().getBookInfo(userId, bookId);
                // Missing book info stops the open with a toast, before any preference or read
                // state changes.
                if (bookInfo == null) {
                    LogUtil.w(TAG, "BookInfo is null!");
                    Toast.makeText(HBApplication.getAppContext(), "查無此書籍相關訊息!", Toast.LENGTH_LONG).show();
                    return;
                }

                int articleBookDataType = bookInfo.getFormat();
                String bookDirPath = BookManager.getInstance().getCollectVipArticleDir(userId, articleId);
                final int fromLogType = BookLogic.getInstance().convertLogShelfType(type);

                int articleIndex;
                ArrayList<String> articles;
                // When opened from a list, the full collected-id list is rebuilt and this
                // article's position found, defaulting to 0 if absent. For [X, Y, Z] and Y the
                // index is 1. The list is saved so later reader-origin opens can reuse it.
                if (!isCollectedByReader) {
                    articles = getInstance().getCollectedArticleIds(userId);
                    articleIndex = 0;
                    for (int index = 0; index < articles.size(); index++) {
                        if (articleId.equals(articles.get(index))) {
                            articleIndex = index;
                            break;
                        }
                    }
                    UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleList(articles);
                } else {
                    //由閱讀器開啟時，沿用已記錄的文章列表與位置
                    articleIndex = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleIdIndex();
                    articles = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleList();
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Format 5 receives chapter as a String extra, while format 6 below receives it as
                // an int under the same key. A chapter of -1 is not sent in either case.
                if (articleBookDataType == 5) {
                    bundle.putInt("BookLogShelfType", fromLogType);
                    bundle.putString("bookid", bookId);
                    bundle.putBoolean("isEDM", false);
                    bundle.putString("collectedPath", bookDirPath);
                    bundle.putBoolean("isImportBook", false);
                    bundle.putBoolean("isCatalog", false);
                    bundle.putBoolean("isSingleChapter", true);
                    bundle.putBoolean("isRecommenBook", false);
                    bundle.putString("articleID", article.articleId);
                    bundle.putInt("articleType", article.type);
                    bundle.putStringArrayList("collect_article_ids", articles);
                    bundle.putInt("collect_article_id_index", articleIndex);
                    bundle.putString("collect_article_pic", article.pic);
                    bundle.putString("collect_artile_title", article.title);
                    bundle.putString("package", bookInfo.getBookPackageId());
                    if(chapter != -1) {
                        bundle.putString("chapter", chapter+"");
                    }
                    if(pageNo != -1) {
                        bundle.putInt("pageNo", pageNo);
                    }

                    intent.putExtras(bundle);
                    if (!BuildFlag.OPEN_NEW_PDF_READER) {
                        intent.setClass(activity, NewPurePdfActivity.class);
                    }
                    // NEW_TASK lets startActivity run even when the context passed is not a
                    // foreground Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    activity.startActivity(intent);
                } else if (articleBookDataType == 6) {
                    bundle.putInt("BookLogShelfType", fromLogType);
                    bundle.putString("bookid", bookId);
                    bundle.putBoolean("isEDM", false);
                    bundle.putBoolean("isCollected", true);
                    bundle.putString("collectedPath", bookDirPath);
                    bundle.putBoolean("isImportBook", false);
                    bundle.putBoolean("isCatalog", false);
                    bundle.putBoolean("isSingleChapter", true);
                    bundle.putBoolean("isRecommenBook", false);
                    bundle.putString("articleID", article.articleId);
                    bundle.putInt("articleType", article.type);
                    bundle.putStringArrayList("collect_article_ids", articles);
                    bundle.putInt("collect_article_id_index", articleIndex);
                    bundle.putString("collect_article_pic", article.pic);
                    bundle.putString("collect_artile_title", article.title);
                    if(chapter != -1) {
                        bundle.putInt("chapter", chapter);
                    }
                    if(pageNo != -1) {
                        bundle.putInt("pageNo", pageNo);
                    }

                    intent.putExtras(bundle);
                    intent.setClass(activity, NewEPub3ReaderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    activity.startActivity(intent);
                }

                // Read state is updated after the reader is launched, and only for unread rows,
                // even if the format matched neither reader.
                if (!article.isRead) {
                    updateCollectArticleReadState(userId, articleId, articleType);
                }
            } else {
                // Not collected: the recommended copy opens through BookLogic, and it is marked
                // read only when that open succeeds.
                RecommendArticle recommendArticle = getVIPArticleById(userId, articleId);
                boolean isOpenSuccess = false;

                if(recommendArticle != null) {
                    isOpenSuccess = BookLogic.getInstance().openBook(recommendArticle.bookId, recommendArticle.chapter,
                            BookSelfType.Recommend_Article, true, activity);
                }

                if (recommendArticle != null && !recommendArticle.isRead
                        && isOpenSuccess) {
                    updateCollectArticleReadState(userId, articleId, articleType);
                }
            }

            // Runs on every type-1 path that gets past the free-read gate and the book-info check.
            BookDBManager.getInst().updateCollectArticleLastTime(userId, articleId, articleType);
        }
    }

    /**
     * Sends the read mark to the server for the article's type first, then updates the local
     * collect row.
     */
    private void updateCollectArticleReadState(String userId, String articleId,
            int articleType) {
        if (articleType == 1) {
            SyncDataLogic.getInstance().readedVipArticle(articleId);
        } else if (articleType == 2) {
            SyncDataLogic.getInstance().readedWebArticle(articleId);
        }

        BookDBManager.getInst().updateCollectArticleReadState(userId, articleId, articleType);
    }

    // ************ Interface for Highlight and Overlapping content in Article
    public BookDrawLine parseArticleHightLightContent(String userId, String articleId, int articleType, String startOffsetEndOffsetContentColor) {
        BookDrawLine drawLine = new BookDrawLine(userId, "");
        drawLine.articleId = articleId;
        drawLine.type = articleType;

        String[] drawLineContent = startOffsetEndOffsetContentColor.split(";;");
        int lastIndex = ((drawLineContent.length/4)-1) *  4;
        String startOffset = drawLineContent[lastIndex];
        if (startOffset != null) {
            try {
                // A start that is not a number becomes 0.
                drawLine.setStartOffset(Integer.valueOf(startOffset));
            } catch (NumberFormatException e) {
                drawLine.setStartOffset(0);
            }
        }

        String endOffset = drawLineContent[lastIndex + 1];
        // An empty end or the literal "undifined" leaves the end offset unset, while a non-numeric
        // end becomes 0.
        if (endOffset != null && !endOffset.equals("") && !drawLineContent[lastIndex + 1].equals("undifined")) {
            try {
                drawLine.setEndOffset(Integer.valueOf(drawLineContent[lastIndex + 1]));
            } catch (NumberFormatException e) {
                drawLine.setEndOffset(0);
            }
        }

        String lineContent = drawLineContent[lastIndex + 2];
        // Empty content or color fields leave the default values of BookDrawLine.
        if (lineContent != null && !lineContent.equals("")) {
            drawLine.setContent(drawLineContent[lastIndex + 2]);
        }

        String colorContent = drawLineContent[lastIndex + 3];
        if (colorContent != null && !colorContent.equals("")) {
            drawLine.setColor(drawLineContent[lastIndex + 3]);
        }

        return drawLine;
    }

    /**
     * Returns one BookDrawLine per complete four-field group. It returns null when there are four
     * fields or fewer, so a single highlight is not treated as an overlap. With 9 fields,
     * lastIndex is 1, giving two lines, and the ninth field is ignored.
     */
    public List<BookDrawLine> parseArticleOverLapContent(String userId, String articleId, int articleType, String startOffsetEndOffsetContentColor) {
        List<BookDrawLine> mergeDrawLines = new ArrayList<BookDrawLine>();
        String[] drawLineContent = startOffsetEndOffsetContentColor.split(";;");
        if (drawLineContent.length <= 4)
            return null;

        int lastIndex = (drawLineContent.length/4)-1;
        for (int index = 0; index <= lastIndex; index++) {
            int arrayIndex = index * 4;

            BookDrawLine drawLine = new BookDrawLine(userId, "");
            drawLine.articleId = articleId;
            drawLine.type = articleType;
            // start offset
            String startOffset = drawLineContent[arrayIndex];
            if (startOffset != null) {
                try {
                    drawLine.setStartOffset(Integer.valueOf(startOffset));
                } catch (NumberFormatException e) {
                    drawLine.setStartOffset(0);
                }
            }

            // end offset
            String endOffset = drawLineContent[arrayIndex + 1];
            if (endOffset != null && !endOffset.equals("") && !drawLineContent[arrayIndex + 1].equals("undifined")) {
                try {
                    drawLine.setEndOffset(Integer.valueOf(drawLineContent[arrayIndex + 1]));
                } catch (NumberFormatException e) {
                    drawLine.setEndOffset(0);
                }
            }

            // content
            String lineContent = drawLineContent[arrayIndex + 2];
            if (lineContent != null && !lineContent.equals("")) {
                drawLine.setContent(drawLineContent[arrayIndex + 2]);
            }

            // color content
            String colorContent = drawLineContent[arrayIndex + 3];
            if (colorContent != null && !colorContent.equals("")) {
                drawLine.setColor(drawLineContent[arrayIndex + 3]);
            }
            mergeDrawLines.add(drawLine);
        }

        return mergeDrawLines;
    }

    /**
     * Saves a highlight and, when the database reports a positive result, inserts or updates the
     * article's collect entry for highlights with -1 as its last argument. The database result is
     * returned unchanged.
     */
    public int saveDrawLineByObj(BookDrawLine aBookDrawLine, String articleId, int articleType) {
        String userId = aBookDrawLine.getUserId();
        int result = BookDBManager.getInst().insertOrUpdateArticleDrawLine(userId, articleId, articleType, aBookDrawLine);
        if(result > 0) {
            BookDBManager.getInst().insertOrUpdateCollectArticleForDrawLine(userId, articleId, articleType, -1);
        }
        return result;
    }

    /**
     * Returns -1 for null. A saved line (id above 0) updates only its note. An unsaved one goes
     * through saveDrawLineByObj, which also creates the collect entry.
     */
    public int updateArticleDrawLineNote(BookDrawLine bookDrawLine) {
        if(bookDrawLine == null) {
            return -1;
        }

        if(bookDrawLine._id > 0) {
            return BookDBManager.getInst().updateArticleDrawLineNote(String.valueOf(bookDrawLine._id), bookDrawLine.note);
        } else {
            return saveDrawLineByObj(bookDrawLine, bookDrawLine.articleId, bookDrawLine.type);
        }
    }

    /**
     * After a successful delete, the article's highlight collect entry is removed only if no
     * highlight remains for that user, article and type.
     */
    public int deleteDrawLine(BookDrawLine bookDrawLine) {
        String userId = bookDrawLine.getUserId();
        String articleId = bookDrawLine.articleId;
        int type = bookDrawLine.type;
        int result = BookDBManager.getInst().deleteArticleDrawLine(userId, articleId, bookDrawLine);
        if(result > 0) {
            if(BookDBManager.getInst().isBookDrawLineExist(userId, articleId, type) == false) {
                BookDBManager.getInst().deleteCollectArticleForDrawLine(userId, articleId, type);
            }
        }
        return result;
    }


    // Article Setting
    public BookSetting getArticleSetting(String userId) {
        BookSetting aBookSetting = null;
        Cursor cursor = BookDBManager.getInst().getArticleSetting(userId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                aBookSetting = new BookSetting(userId);

                final String fontSize = cursor.getString(cursor
                        .getColumnIndexOrThrow("fontSize"));
                aBookSetting.setFontSize(fontSize);

                final String backgroundColor = cursor.getString(cursor
                        .getColumnIndexOrThrow("backgroundColor"));
                aBookSetting.setBackgroundColor(backgroundColor);

                final String fontColor = cursor.getString(cursor
                        .getColumnIndexOrThrow("fontColor"));
                aBookSetting.setFontColor(fontColor);

                final String isVertical = cursor.getString(cursor
                        .getColumnIndexOrThrow("isVertical"));
                aBookSetting.setVertical("1".equals(isVertical)); // value used as true/false

                final String isBLVertical = cursor.getString(cursor
                        .getColumnIndexOrThrow("isBLVertical"));
                aBookSetting.setBLVertical("1".equals(isBLVertical)); // value used as true/false

                final float lineHeight = cursor.getFloat(cursor
                        .getColumnIndexOrThrow("lineHeight"));
                aBookSetting.setLineHeight(lineHeight);

                final int margin = cursor.getInt(cursor
                        .getColumnIndexOrThrow("margin"));
                aBookSetting.setMargin(margin);

                final int fontLevel = cursor.getInt(cursor
                        .getColumnIndexOrThrow("fontLevel"));
                aBookSetting.setFontLevel(fontLevel);


                final int blFontLevel = cursor.getInt(cursor
                        .getColumnIndexOrThrow("blFontLevel"));
                aBookSetting.setBlFontLevel(blFontLevel);
            }
            cursor.close();
        }

        return aBookSetting;
    }

    public int insertOrUpdateArticleSetting(String userId, BookSetting setting, int articleType) {
        return BookDBManager.getInst().insertOrUpdateArticleSetting(userId, setting, articleType);
    }

    public List<RecommendArticle> getVIPArticles(String userId) {
        return BookDBManager.getInst().getVIPArticles(userId);
    }

    public RecommendArticle getVIPArticleById(String userId, String articleId) {
        return BookDBManager.getInst().getVIPArticleById(userId, articleId);
    }

    public List<CollectArticle> getCollectArticles(String userId) {
        return BookDBManager.getInst().getCollectArticles(userId);
    }

    public CollectArticle getCollectArticleById(String userId, String articleId, int type) {
        return BookDBManager.getInst().getCollectArticleById(userId, articleId, type);
    }

    public List<WebArticle> getWebArticles(String userId) {
        return BookDBManager.getInst().getWebArticles(userId);
    }

    public WebArticle getWebArticleById(String userId, String articleId) {
        return BookDBManager.getInst().getWebArticleById(userId, articleId);
    }

    /**
     * Logs reading time. Source and category come from the collect row when the article is
     * collected, and otherwise from the paid or web article record. A missing record returns
     * without logging. An unread article is marked read first. The URL is always logged as "".
     */
    public void saveReadTimeLog(String userId, String articleId, int articleType, final boolean isCollectedArticle, long startTime, int readTime) {
        boolean isRead = true;

        // 付費文章為 bookId_chapter，網頁文章為來源名稱
        String articleSource = "";
        String categoryId = "";

        if (isCollectedArticle) {
            // collected
            CollectArticle aCollectArticle = getCollectArticleById(userId, articleId, articleType);
            if (aCollectArticle == null)
                return;

            if (articleType == 1) {
                // Paid source is bookId + "_" + chapter, so book "B1" chapter 3 gives "B1_3".
                articleSource = aCollectArticle.bookId + "_" + aCollectArticle.chapter;
            } else if (articleType == 2) {
                articleSource = aCollectArticle.sourceName;
            }

            isRead = aCollectArticle.isRead;
            categoryId = aCollectArticle.categoryId;
        } else {
            if (articleType == 1) {
                RecommendArticle aRecommendArticle = getVIPArticleById(userId, articleId);
                if (aRecommendArticle == null)
                    return;

                articleSource = aRecommendArticle.bookId + "_"
                        + aRecommendArticle.chapter;
                isRead = aRecommendArticle.isRead;
                categoryId = aRecommendArticle.categoryId;
            } else if (articleType == 2) {
                WebArticle aWebArticle = getWebArticleById(userId, articleId);
                if (aWebArticle == null)
                    return;

                articleSource = aWebArticle.sourceName;
                isRead = aWebArticle.isRead;
                categoryId = aWebArticle.categoryId;
            }
        }

        if (!isRead) {
            updateCollectArticleReadState(userId, articleId, articleType);
        }

        final String articleUrl = "";
        BookLogManager.getInstance().saveArticleReadingLog(articleType,
                articleId, articleUrl, articleSource, categoryId, isCollectedArticle,
                startTime, readTime);
    }

    /**
     * Logs a link press using the same source lookup. isFavoriteUrl becomes true only when the
     * pressed link equals the collect row's or web article's stored link; uncollected paid
     * articles never set it.
     */
    public void saveLinkUrlLog(final String userId, final String articleId, final int articleType, final boolean isCollectedArticle, String linkUrl) {
        boolean isFavoriteUrl = false;

        // 付費文章為 bookId_chapter，網頁文章為來源名稱
        String articleSource = "";
        String categoryId = "";

        if (isCollectedArticle) {
            // collected
            CollectArticle aCollectArticle = getCollectArticleById(userId, articleId, articleType);
            if (aCollectArticle == null)
                return;

            if (articleType == 1) {
                articleSource = aCollectArticle.bookId + "_" + aCollectArticle.chapter;
            } else if (articleType == 2) {
                articleSource = aCollectArticle.sourceName;
            }

            if (linkUrl != null && linkUrl.equals(aCollectArticle.link))
                isFavoriteUrl = true;

            categoryId = aCollectArticle.categoryId;
        } else {
            if (articleType == 1) {
                RecommendArticle aRecommendArticle = getVIPArticleById(userId, articleId);
                if (aRecommendArticle == null)
                    return;

                articleSource = aRecommendArticle.bookId + "_"
                        + aRecommendArticle.chapter;
                categoryId = aRecommendArticle.categoryId;
            } else if (articleType == 2) {
                WebArticle aWebArticle = getWebArticleById(userId, articleId);
                if (aWebArticle == null)
                    return;

                articleSource = aWebArticle.sourceName;
                categoryId = aWebArticle.categoryId;

                if (linkUrl != null && linkUrl.equals(aWebArticle.link))
                    isFavoriteUrl = true;
            }
        }

        final String articleUrl = "";
        BookLogManager.getInstance().saveArticlePressLinkLog(articleType, articleId, articleUrl,
                articleSource, linkUrl, categoryId, isCollectedArticle, isFavoriteUrl);
    }

    /**
     * Writes a collect or un-collect log with the same source lookup. It skips the log when
     * shelftype equals the converted Book_Chapter shelf type. Any exception is printed and
     * ignored, so logging never breaks the collect or remove flows that call it.
     */
    public void saveCollectStateLog(String userId, String articleId, int articleType, boolean isCollectedArticle, boolean isCollect,int shelftype) {
        try {
            // 付費文章為 bookId_chapter，網頁文章為來源名稱
            String articleSource = "";
            String categoryId = "";

            if (isCollectedArticle) {
                // collected
                CollectArticle aCollectArticle = getCollectArticleById(userId, articleId, articleType);
                if (aCollectArticle == null)
                    return;

                if (articleType == 1) {
                    articleSource = aCollectArticle.bookId + "_" + aCollectArticle.chapter;
                } else if (articleType == 2) {
                    articleSource = aCollectArticle.sourceName;
                }

                categoryId = aCollectArticle.categoryId;
            } else {
                if (articleType == 1) {
                    RecommendArticle aRecommendArticle = getVIPArticleById(userId, articleId);
                    if (aRecommendArticle == null)
                        return;

                    articleSource = aRecommendArticle.bookId + "_" + aRecommendArticle.chapter;
                    categoryId = aRecommendArticle.categoryId;
                } else if (articleType == 2) {
                    WebArticle aWebArticle = getWebArticleById(userId, articleId);
                    if (aWebArticle == null)
                        return;

                    articleSource = aWebArticle.sourceName;
                    categoryId = aWebArticle.categoryId;
                }
            }

            //存書不在此紀錄
            if(shelftype != BookLogic.getInstance().convertLogShelfType(BookSelfType.Book_Chapter))
                BookLogManager.getInstance().saveCollectStateLog(articleType, articleId, "", articleSource, categoryId, isCollect,shelftype);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendVisitWebSite(String url) {
        SyncDataLogic.getInstance().sendVisitWebSite(url);
    }

    /**
     * Base URL for loading a collected article's HTML, so relative resources resolve inside its
     * OEBPS folder. Any type other than 1 or 2 gives "".
     */
    public String getArticleBasePathForWebView(String userId, String articleId, int articleType) {
        String baseUrl = "";

        if (articleType == 1) {
            baseUrl = "file:///" + BookManager.getInstance().getCollectVipArticleDir(userId, articleId)+"/OEBPS/";
        } else if (articleType == 2) {
            baseUrl = "file:///" + BookManager.getInstance().getCollectWebArticleDir(userId, articleId)+"/OEBPS/";
        }

        return baseUrl;
    }

    /**
     * Collected article ids in the cursor's order. If the articleId column is missing, each row
     * adds "" instead.
     */
    public ArrayList<String> getCollectedArticleIds(String userId) {
        ArrayList<String> result = new ArrayList<String>();
        Cursor mCursor = BookDBManager.getInst().getCollectedArticle(userId);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    String articleId = "";
                    int idx = mCursor
                            .getColumnIndex("articleId");
                    if (idx > -1) {
                        articleId = mCursor.getString(idx);
                    }
                    result.add(articleId);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }

        return result;
    }

//**********************Collect Article Listener

    private ArrayList<CollectArticleListener> collectListeners;

    public void registerCollectArticleListener(CollectArticleListener aListener) {
        collectListeners.add(aListener);
    }

    public void unRegisterCollectArticleListener(CollectArticleListener aListener) {
        collectListeners.remove(aListener);
    }

    /**
     * Calls listeners synchronously on the caller's thread, in registration order.
     */
    private void notifyCollectedFinish(String itemId, String bookId, String userId, final int logShelfType) {
        if (collectListeners.size() > 0) {
            for (CollectArticleListener aListenter : collectListeners) {
                aListenter.onCollectArticleFinish(itemId, bookId, userId, logShelfType);
            }
        }
    }


    private void notifyCollectedError(String itemId, String bookId, String userId, DownloadErrorType error, final int BookLogShelftype) {
        if (collectListeners.size() > 0) {
            for (CollectArticleListener aListenter : collectListeners) {
                aListenter.onCollectArticleError(itemId, bookId, userId, error,BookLogShelftype);
            }
        }
    }
    /**
     * Receives the outcome of each queued collection download. Real-time downloads never reach it.
     * bookId is the composite id plus type key for queued rows.
     */
    public interface CollectArticleListener {
        void onCollectArticleFinish(String itemId, String bookId, String userId, final int BookLogShelftype);
        void onCollectArticleError(String itemId, String bookId, String userId, DownloadErrorType downloadErrorType, final int BookLogShelftype);
    }

//**********************

    public BannerArticleRelatedInfo getBannerArticleRelatedInfo(final String userId, final String packageId) {
        final Cursor aCursor = BookDBManager.getInst().getBannerArticleRelatedInfo(userId, packageId);
        final BannerArticleRelatedInfo anInfo = new BannerArticleRelatedInfo();
        if (aCursor != null) {
            if (aCursor.moveToFirst()) {
                final int order_url_idx = aCursor.getColumnIndex("order_url");
                final int theme_description_idx = aCursor.getColumnIndex("theme_description");
                final int button_name_idx = aCursor.getColumnIndex("button_name");

                String order_url = aCursor.getString(order_url_idx);
                String theme_description = aCursor.getString(theme_description_idx);
                String button_name = aCursor.getString(button_name_idx);
                anInfo.setOrderUrl(order_url);
                anInfo.setThemeDescription(theme_description);
                anInfo.setButtonName(button_name);
            }
            aCursor.close();
        }
        return anInfo;
    }

    /**
     * Thin pass-through to the database manager; the inserted row's meaning is defined there.
     */
    public int insertBookChapterInVIPArticleTable(BookChapterData abookData) {
        return BookDBManager.getInst().insertBookChapterInVIPArticleTable(abookData);
    }

    public int deleteBookChapterRecord(String userId, String bookId) {
        return BookDBManager.getInst().deleteBookChapterRecord(userId, bookId);
    }

    public void deleteCollerctArticleFileForResponse(String userId, List<String> articleIds, List<Integer> articleTypes) {
    }

    /**
     * Receives per-article file deletion results from the background deletion thread, so its
     * methods run off the main thread. getBookLogShelf supplies the shelf type for the un-collect
     * log. deleteSuccess and deleteFail fire only when a folder move is attempted.
     */
    public interface DeleteArticlesListener {
        //刪除文章所在書架的log類型
        int getBookLogShelf();
        void deleteSuccess(String articleId, int articleType);
        void deleteFail(String articleId, int articleType);
    }
}
