/*
 * Builds the app's on-disk folder layout under one storage root, creates the folders and returns
 * their paths. The constructor picks a root from the context's external directories, and initDirs
 * derives every path field from that root plus the fixed project segment, then creates the
 * folders. setCacheDir can later move the whole project tree to a new root and run initDirs again,
 * so the path fields are mutable state that every getter reads. Most getters create their folder
 * before returning it. A few methods go past paths: they list book ids of a custom category from
 * the database, or check whether a book's extract folder holds files.
 */
package com.cyvoria.eReader.manager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.core.util.Pair;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Book Manager <br>
 * 處理書籤、bookCase、myBook、內部/外部書籍存放path
 *
 */

public class BookManager {
    // 每次升下載檔數上線
    public static final int DOWNLOAD_MAX_SIZE = 15;
    /**
     * Lazily created single instance, built on the first getInstance call.
     */
    private static BookManager bookMgr;
    /**
     * A relative segment ending in '/', set once in the constructor; every absolute path is built
     * as root + "/" + this segment.
     */
    private final String mProjectDir;
    private static final String TAG = "BookManager";
    //資料庫路徑
    private String mDbPath = HBApplication.getAppContext().getDatabasePath("hamibook_db4.db").getPath();
    /**
     * Root passed to the most recent initDirs call; all other path fields are built from it.
     */
    private String mSdCardPath;
    //資料夾路徑
    private String mBookBaseDir;
    private String mBookStorageDir;
    private String mBookTrashDir;
    private String mPersonalDir;
    private String mWelcomeDir;
    private String mLazyListDir;
    private String mFontsDir;
    private String mPersonalMemo;
    private String mPersonalCut;
    private String mPersonalPaint;
    private String mPersonalMark;
    private String mDumpPath;
    private String mBookCoverCacheDir;
    private String mBookCoverCacheDirRecommend;
    private String mBookExtractDir;
    private String mBookImportDir;
    private String mBookImportDirForUser;
    private String mBookImportDirName;
    private String mCollectArticleDir;
    private String mBookARModelDir;
    private String mBookARBookcaseDir;
    private String mBookARMaterialDir;
    private String mBookARTestingDir;
    private String mLBSARBookcaseDir;
    private String mBookARCPReaderDir;



    /**
     * Synchronized, so concurrent first calls build only one instance; it is bound to the
     * application context.
     */
    public static synchronized BookManager getInstance() {
        if (bookMgr == null) {
            bookMgr = new BookManager(HBApplication.getAppContext());
        }
        return bookMgr;
    }

    protected BookManager(Context context) {

        String path = getExternalDir(context);

        mProjectDir = ".hamibookEx/";
        // Placed under the project directory; initDirs() rebuilds it from the storage root, unlike
        // mBookImportDirForUser.
        mBookImportDir = mProjectDir + "HamiBook_Import/";
        // Computed once from the constructor's root and never recomputed by initDirs, so it stays
        // under this root even after setCacheDir moves the project tree.
        mBookImportDirForUser = path + "/" + "HamiBook_Import/";
        // Holds the full import path, not just a folder name.
        mBookImportDirName = mBookImportDirForUser;

        // Must run after mProjectDir and mBookImportDirForUser are set, because initDirs reads
        // both; the second is passed to new File, which throws on null.
        initDirs(path);
    }

    /**
     * Moves the project tree from its current location to the external files root and repoints all
     * paths. If the saved preference already equals the target, only the paths are rebuilt.
     * Otherwise there are three cases: the target tree already exists, so only the paths are
     * rebuilt; there is no project tree under the cache folder, so the current base folder is
     * renamed; or the cache copy is renamed. After a successful rename, the new root is saved and
     * imported cover paths in the database are rewritten to the new prefix.
     */
    public void setCacheDir(Context context) {
        String desCacheDirPath = getExternalCacheDir(context);//desPath cacheDir
        String desFilesDirPath = getExternalDir(context);//desPath fileDir
        //路徑是否有被修改 => 保存路徑為 desFilesDirPath 則跳出
        if(desFilesDirPath.equals(
                UserPreferencesManager.getInstance().getAndroidFileCachePath())){
            initDirs(desFilesDirPath);
            return ;
        }

        // Same path as desCacheDir below; both names refer to the project tree under the cache
        // folder.
        File oriCacheDir = new File(desCacheDirPath + "/" + mProjectDir);// source path
        // Read before any initDirs call below replaces mBookBaseDir, so it still names the current
        // base folder.
        File oriFileDir = new File(mBookBaseDir);


        File desFileDir = new File(desFilesDirPath + "/" + mProjectDir);
        File desCacheDir = new File(desCacheDirPath + "/" + mProjectDir);


        //若FileDir新路徑已被建立 => 僅初始化路徑
        if (desFileDir.exists()) {
            // The preference is not saved on this branch, so later calls repeat the existence
            // check instead of returning early.
            initDirs(desFilesDirPath);

        } else if (!oriCacheDir.exists()) {//若沒有／project file
            //搬移FileDir中檔案到FileDir中的欲修改路徑
            if (oriFileDir.renameTo(desFileDir)) {
                //保存 Android File Path
                UserPreferencesManager.getInstance().saveAndroidFileCachePath(desFilesDirPath);
                //修改缺圖路徑
                BookDBManager.getInst().turnImportBookCoverPath(mBookBaseDir,
                        desFilesDirPath + "/" + mProjectDir);

                //修改路徑
                initDirs(desFilesDirPath);
            }
        } else {//若有／project cache
            // renameTo returns false when the move cannot be done; then the preference, the
            // database and the path fields all stay unchanged.
            if (desCacheDir.renameTo(desFileDir)) {
                //保存 Android File Path
                UserPreferencesManager.getInstance().saveAndroidFileCachePath(desFilesDirPath);

                //修改缺圖路徑
                BookDBManager.getInst().turnImportBookCoverPath(desCacheDirPath + "/" + mProjectDir,
                        desFilesDirPath + "/" + mProjectDir);
                //修改路徑
                initDirs(desFilesDirPath);
            }
        }

    }

    private String getExternalCacheDir(Context context) {

        if (context == null) {
            Log.e(TAG, "Context is null");
            // With an empty result, setCacheDir builds paths such as "" + "/" + mProjectDir, which
            // start at the file system root.
            return "";
        }
        // 獲取外部儲存快取目錄，若無法訪問則回退到內部快取目錄
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir != null) {
            return cacheDir.getAbsolutePath();
        } else {
            Log.w(TAG, "External cache unavailable, fallback to internal cache");
            // getCacheDir is used only when external storage is unavailable.
            return context.getCacheDir().getAbsolutePath();
        }
    }

    /**
     * Returns the parent of the app's external cache or files folder (the app's own folder on
     * shared storage). Only the final fallback returns the internal files folder itself rather
     * than its parent.
     */
    private String getExternalDir(Context context) {

        // 首先嘗試取得外部快取目錄，並獲取其父目錄
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            File sdDir = externalCacheDir.getParentFile();
            if (sdDir != null) {
                return sdDir.getAbsolutePath();
            }
        }

        // 嘗試用 getExternalFilesDir() 取得外部檔案目錄的父目錄
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            File sdDir = externalFilesDir.getParentFile();
            if (sdDir != null) {
                return sdDir.getAbsolutePath();
            }
        }

        // 若皆無法取得，回退到內部檔案目錄
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Recomputes every derived path from sdcardPath and creates the folders with mkdirs. Example:
     * a root of "/r" gives a base of "/r/" + mProjectDir and books at that base + "books/".
     */
    private void initDirs(String sdcardPath) {
        mSdCardPath = sdcardPath;
        mBookBaseDir = mSdCardPath + "/" + mProjectDir;

        mBookStorageDir = mBookBaseDir + "books/";
        mBookExtractDir = mBookBaseDir + "extracts/";
        mBookCoverCacheDir = mBookBaseDir + "cache/cover/";
        // Unlike its siblings, this path has no trailing '/', so callers must add a separator
        // before a file name.
        mBookCoverCacheDirRecommend = mBookBaseDir + "cache/cover/recommend";

        mBookTrashDir = mBookBaseDir + "trash/";
        mPersonalDir = mBookBaseDir + "personal/";
        mWelcomeDir = mBookBaseDir + "welcome/";
        mLazyListDir = mBookBaseDir + "cache/LazyList/";
        mFontsDir = mBookBaseDir + "fonts/";
        // A file path with the same prefix as mBookBaseDir; no folder is created for it.
        mDumpPath = mSdCardPath + "/" + mProjectDir + "hamibook_db4";
        //收藏
        mCollectArticleDir = mBookBaseDir + "collect/";

        // CPReader AR
        mBookARModelDir = mBookBaseDir + "ar_models/";
        mBookARBookcaseDir = mBookBaseDir + "ar_models/bookcases/";
        mBookARMaterialDir = mBookBaseDir + "ar_models/materials/";
        mBookARTestingDir = mBookBaseDir + "ar_models/testing/";

        //LBS
        mLBSARBookcaseDir = mBookBaseDir + "ar_models/lbsbookcases/";
        // CP BookId
        mBookARCPReaderDir = mBookBaseDir + "ar_models/cpreader/";

        // Bare names without a separator; the personal getters join them as mPersonalDir + name +
        // "/".
        mPersonalMemo = "memo";
        mPersonalCut = "cut";
        mPersonalPaint = "paint";
        mPersonalMark = "mark";
        String tmpUrl = mBookBaseDir + "tmp/";
        String cacheUrl = mBookBaseDir + "cache/";
        String strCacheActionUrl = mBookBaseDir + "cache/actions/";

        // createDir uses mkdirs, which also creates missing parents, so the AR folders can be made
        // before mBookBaseDir.
        createDir(mBookARModelDir);
        createDir(mBookARBookcaseDir);
        createDir(mBookARMaterialDir);
        createDir(mBookARTestingDir);
        createDir(mLBSARBookcaseDir);
        createDir(mBookARCPReaderDir);

        createDir(mBookBaseDir);
        createDir(mBookStorageDir);
        createDir(mBookExtractDir);
        createDir(mBookCoverCacheDir);
        createDir(mBookCoverCacheDirRecommend);
        createDir(mBookTrashDir);
        createDir(mPersonalDir);
        createDir(mWelcomeDir);
        createDir(mLazyListDir);
        createDir(mCollectArticleDir);
        // Replaces the relative value set in the constructor with an absolute path under the
        // current base.
        mBookImportDir = mBookBaseDir + "HamiBook_Import/";
        createDir(mBookImportDir);
        createDir(mFontsDir);
        createDir(tmpUrl);
        createDir(cacheUrl);
        createDir(strCacheActionUrl);
        // Uses the constructor's root, not sdcardPath.
        createDir(mBookImportDirForUser);
    }

    /**
     * @return the storage root path that holds the project directory.
     */
    public String getSDCardPath() {
        return mSdCardPath;
    }

    public File getSDCardPathFile() {
        return new File(mSdCardPath);
    }

    /**
     * The result of mkdirs is not checked, so callers get the path back even if the folder could
     * not be made.
     */
    public void createDir(String uriDir) {
        File dir = new File(uriDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public String getBasePath() {
        return mBookBaseDir;
    }

    /**
     * Set when the field is initialized, from the context's database folder; initDirs and
     * setCacheDir do not change it.
     */
    public String getDBPath() {
        return mDbPath;
    }

    public String getDumpPath() {
        return mDumpPath;
    }

    public String getDumpBookListPath(String dumpBookList) {
        // mBookBaseDir ends with '/', so the name is appended directly.
        return mBookBaseDir + dumpBookList;
    }

    /**
     * Get the extracted directory path of a book. The directory is created
     * if it does not exist yet.
     */
    public String getBookExtractDirPath(String strBookId, boolean isTrial) {
        // Trial copies live under extracts/trial/<id>, separate from full copies under
        // extracts/<id>.
        if (isTrial) {
            return getBookExtractTrialDirPath(strBookId);
        }
        // No trailing separator; for example, id "123" gives base + "extracts/123".
        String path = mBookExtractDir + strBookId;
        createDir(path);
        return path;
    }

    private String getBookExtractTrialDirPath(String strBookId) {
        String path = mBookExtractDir + "trial/" + strBookId;
        createDir(path);
        return path;
    }


    public String getBookARModelDir() {
        String path = mBookARModelDir;
        createDir(path);
        return path;
    }

    public String getBookARBookcaseDir() {
        String path = mBookARBookcaseDir;
        createDir(path);
        return path;
    }

    public String getLBSARBookcaseDir() {
        String path = mLBSARBookcaseDir;
        createDir(path);
        return path;
    }


    public String getBookARCPReaderDir(String cpBookId) {

        // No trailing '/', so callers must add a separator before a file name.
        String path = mBookARCPReaderDir + cpBookId;
        createDir(path);
        return path;
    }

    public String getBookARMaterialDir() {
        String path = mBookARMaterialDir;
        createDir(path);
        return path;
    }

    public String getBookARTestingDir() {
        String path = mBookARTestingDir;
        createDir(path);
        return path;
    }

    /**
     * Gives <extract folder of the book>/book3d; for a trial this also creates the trial extract
     * folder first.
     */
    public String getBookAR3DPicturesDir(String bookId, boolean isTrial) {
        String path;
        if (isTrial) {
            path = getBookExtractTrialDirPath(bookId) + "/" + "book3d";
        } else {
            path = mBookExtractDir + bookId + "/" + "book3d";
        }
        createDir(path);
        return path;
    }

    public String getBookTractDir() {
        String path = mBookExtractDir;
        createDir(path);
        return path;
    }

    public String getBookTrashDir() {
        String path = mBookTrashDir;
        createDir(path);
        return path;
    }

    public String getCollectVipArticleDir(String bookTitle, String articleTitle) {
        // The path is collect/vip/<articleTitle> under the base; a different bookTitle does not
        // change it.
        String path = mCollectArticleDir + "vip" + "/" + articleTitle;
        createDir(path);
        return path;
    }

    public String getCollectWebArticleDir(String bookTitle, String articleTitle) {
        // The path is collect/web/<articleTitle> under the base.
        String path = mCollectArticleDir + "web" + "/" + articleTitle;
        createDir(path);
        return path;
    }

    public String getDirBookImportForUser() {
        String path = mBookImportDirForUser;
        createDir(path);
        return path;
    }

    public String getBookImportDir() {
        String path = mBookImportDir;
        createDir(path);
        return path;
    }

    public String getBookImportDirName() {
        return mBookImportDirName;
    }

    public String getPersonalDir() {
        String path = mPersonalDir;
        createDir(path);
        return path;
    }

    public String getPersonalBookCutDir() {
        String path = mPersonalDir + mPersonalCut + "/";
        createDir(path);
        return path;
    }

    public String getPersonalBookMemoDir() {
        String path = mPersonalDir + mPersonalMemo + "/";
        createDir(path);
        return path;
    }

    public String getPersonalBookPaintDir() {
        String path = mPersonalDir + mPersonalPaint + "/";
        createDir(path);
        return path;
    }

    public String getPersonalBookMarkDir() {
        String path = mPersonalDir + mPersonalMark + "/";
        createDir(path);
        return path;
    }

    public String getBookCacheDir() {
        String path = mBookStorageDir;
        createDir(path);
        return path;
    }

    public String getBookCoverCacheDir() {
        String path = mBookCoverCacheDir;
        createDir(path);
        return path;
    }

    public String getRecommendBookCoverCacheDir() {
        String path = mBookCoverCacheDirRecommend;
        createDir(path);
        return path;
    }

    public String getEPubBookVerticalImageDir(String bookId) {
        // Built under the internal files folder, not the project base, so setCacheDir does not
        // move it; the result is <filesDir>/<bookId>/pi.
        String bookPath =
                HBApplication.getAppContext().getFilesDir().getPath() + File.separator + bookId;
        createDir(bookPath);
        String epubImagePath = bookPath + File.separator + "pi";
        createDir(epubImagePath);
        return epubImagePath;
    }

    @Deprecated
    public String getWelcomeDir() {
        String path = mWelcomeDir;
        createDir(path);
        return path;
    }

    public String getLazyListDir() {
        String path = mLazyListDir;
        createDir(path);
        return path;
    }

    public String getFontsDir() {
        String path = mFontsDir;
        createDir(path);
        return path;
    }

    public String getPersonalCut() {
        return mPersonalCut;
    }

    public String getPersonalMemo() {
        return mPersonalMemo;
    }

    public String getPersonalPaint() {
        return mPersonalPaint;
    }

    public String checkLastUpdateTime(int iPrefKey) {
        return "";
    }

    /**
     * Reads the current user's book ids for a category from the database cursor, skipping null and
     * empty ids, then closes the cursor.
     */
    public List<String> getBookIdsByCustomCategoryId(String customCategoryId) {
        List<String> borrowedBookInfos = new ArrayList<>();
        //get current user from system manager
        String currentUser = SystemManager.getInstance().getCurrentUser();
        Cursor cursor = BookDBManager.getInst()
                .getBookIdsByCustomCategoryId(currentUser, customCategoryId);
        // moveToFirst is false on an empty cursor, which yields an empty list.
        if (cursor.moveToFirst()) {
            while (true) {
                String bookId = cursor
                        .getString(cursor.getColumnIndexOrThrow("bookId"));
                if (bookId != null && !"".equals(bookId)) {
                    borrowedBookInfos.add(bookId);
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();

        return borrowedBookInfos;
    }

    public String getSeriesBookNameByISBN(String isbn) {
        return null;
    }

    /**
     * 給外部工具使用，不需建立資料夾
     */
    public String getBookExtractDirPathNoCreate(String bookId, boolean isTrial) {
        // The same paths that getBookExtractDirPath and its trial variant return, but nothing is
        // created.
        String dirPath = "";
        if (isTrial) {
            dirPath = mBookExtractDir + "trial/" + bookId;
        } else {
            dirPath = mBookExtractDir + bookId;
        }
        return dirPath;
    }

    /**
     * True only if the book's extract folder exists and FileUtil.getFileFromForder collects at
     * least one entry from its listing; nothing is created here.
     */
    public boolean isBookFileExist(String bookid, boolean isTrial) {
        boolean value = false;

        String bookPath = getBookExtractDirPathNoCreate(bookid, isTrial);

        File bookFileFloder = new File(bookPath);

        if (!bookFileFloder.exists()) {
            value = false;
        } else {
            int fileNumber = 0;
            ArrayList<Pair<String, String>> filemap = new ArrayList<Pair<String, String>>();
            fileNumber = FileUtil.getFileFromForder(bookFileFloder.listFiles(), filemap).size();

            if (fileNumber > 0) {
                value = true;
            } else {
                value = false;
            }
        }

        return value;
    }

    public void deleteBookById(String userId, final String deletedBookId) {
    }

    public void deleteBookList(final List<String> bookList, final String userId) {
    }

    public void moveAndDeleteBookList(final List<String> bookList, final String folerPath) {
    }

    public BookInfo getBookInfo(String bookId, String libraryId) {
        return null;
    }

}
