/*
 * Defines the app's main SQLite database, hamibook_db4.db at schema version DATABASE_VER, and
 * holds it as one shared helper that callers reach through getDatabase. For a database built from
 * scratch, initCreateTable registers every table object and initCreateFinish then adds the
 * indexes. An existing database is brought forward by initUpgradeTable, which walks the version
 * numbers one step at a time and runs the matching entry of PATCHES. Each patch is an anonymous
 * Patch that issues raw SQL, or a table object's create command, against the open database.
 * setDefaultDB swaps the file for a bundled copy: it writes the copy beside the live file, closes
 * and deletes the live one while holding the old helper's lock, renames the copy into place and
 * opens a new helper.
 */
package com.cyvoria.eReader.db.book;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.book.table.AttentBookTable;
import com.cyvoria.eReader.db.book.table.AudioBookListTable;
import com.cyvoria.eReader.db.book.table.AudioCategoriesTable;
import com.cyvoria.eReader.db.book.table.AudioTrackTable;
import com.cyvoria.eReader.db.book.table.BannerTable;
import com.cyvoria.eReader.db.book.table.BlogCategoriesTable;
import com.cyvoria.eReader.db.book.table.BlogCategoryDataTable;
import com.cyvoria.eReader.db.book.table.BookCutTable;
import com.cyvoria.eReader.db.book.table.BookDetailTable;
import com.cyvoria.eReader.db.book.table.BookDownloadedTable;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.book.table.BookLimitationTable;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.db.book.table.BookMaskTable;
import com.cyvoria.eReader.db.book.table.BookMemoTable;
import com.cyvoria.eReader.db.book.table.BookPaintTable;
import com.cyvoria.eReader.db.book.table.BookSearchTable;
import com.cyvoria.eReader.db.book.table.BookSettingTable;
import com.cyvoria.eReader.db.book.table.BuyRecommendBookTable;
import com.cyvoria.eReader.db.book.table.CPBookSettingTable;
import com.cyvoria.eReader.db.book.table.CategoriesTable;
import com.cyvoria.eReader.db.book.table.ChapterDetailTable;
import com.cyvoria.eReader.db.book.table.ChapterDownloadedTable;
import com.cyvoria.eReader.db.book.table.CloudBookListTable;
import com.cyvoria.eReader.db.book.table.CloudOrderDetailTable;
import com.cyvoria.eReader.db.book.table.CollectArticlesTable;
import com.cyvoria.eReader.db.book.table.CommonModuleDataTable;
import com.cyvoria.eReader.db.book.table.CommonModuleTable;
import com.cyvoria.eReader.db.book.table.CustomCategoriesTable;
import com.cyvoria.eReader.db.book.table.DownloadHistoryTable;
import com.cyvoria.eReader.db.book.table.DownloadQueueTable;
import com.cyvoria.eReader.db.book.table.EPubChapterListTable;
import com.cyvoria.eReader.db.book.table.EPubInfoTable;
import com.cyvoria.eReader.db.book.table.EPubPageListTable;
import com.cyvoria.eReader.db.book.table.FeedSyncTable;
import com.cyvoria.eReader.db.book.table.HomeBannerTable;
import com.cyvoria.eReader.db.book.table.ItemDetailTable;
import com.cyvoria.eReader.db.book.table.LocalReadReportTable;
import com.cyvoria.eReader.db.book.table.LogTable;
import com.cyvoria.eReader.db.book.table.MissionActivityAnswerDownloadListTable;
import com.cyvoria.eReader.db.book.table.MissionActivityAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionActivityConditionTable;
import com.cyvoria.eReader.db.book.table.MissionActivityContentTable;
import com.cyvoria.eReader.db.book.table.MissionActivityDownloadListTable;
import com.cyvoria.eReader.db.book.table.MissionActivitySearchListTable;
import com.cyvoria.eReader.db.book.table.MissionActivityTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsResourcesTable;
import com.cyvoria.eReader.db.book.table.MissionAwardsTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeRecordTable;
import com.cyvoria.eReader.db.book.table.MissionExchangeTable;
import com.cyvoria.eReader.db.book.table.MissionSignInTable;
import com.cyvoria.eReader.db.book.table.NewReleaseTable;
import com.cyvoria.eReader.db.book.table.OMIAEventArticleTable;
import com.cyvoria.eReader.db.book.table.PackagesTable;
import com.cyvoria.eReader.db.book.table.PopularTable;
import com.cyvoria.eReader.db.book.table.PreferenceTable;
import com.cyvoria.eReader.db.book.table.PushItemTable;
import com.cyvoria.eReader.db.book.table.QuestionsTable;
import com.cyvoria.eReader.db.book.table.ReadCountTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteBookTable;
import com.cyvoria.eReader.db.book.table.ReadReportFavoriteCategoryTable;
import com.cyvoria.eReader.db.book.table.ReadReportSummaryTable;
import com.cyvoria.eReader.db.book.table.ReadTimeRecordTable;
import com.cyvoria.eReader.db.book.table.ReadUsualTable;
import com.cyvoria.eReader.db.book.table.RecommendArticleTable;
import com.cyvoria.eReader.db.book.table.RecommendBookTable;
import com.cyvoria.eReader.db.book.table.SearchResultTable;
import com.cyvoria.eReader.db.book.table.SeriesBookTable;
import com.cyvoria.eReader.db.book.table.SeriesCountTable;
import com.cyvoria.eReader.db.book.table.SubCategoryTable;
import com.cyvoria.eReader.db.book.table.SubscriptionTable;
import com.cyvoria.eReader.db.book.table.SummaryTable;
import com.cyvoria.eReader.db.book.table.SyncDeletedNoteTable;
import com.cyvoria.eReader.db.book.table.TicketsTable;
import com.cyvoria.eReader.db.book.table.UserPKGTable;
import com.cyvoria.eReader.db.book.table.UserTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderDetailTable;
import com.cyvoria.eReader.db.book.table.VirtualFolderTable;
import com.cyvoria.eReader.db.book.table.WebArticlesTable;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The single instance lives in openHelper, and the constructor is private, so only getDatabase and
 * setDefaultDB create one.
 */
public class BookDB4 extends HamiDatabase {
	/**
	 * File name only; Context.getDatabasePath and Context.deleteDatabase resolve it inside the
	 * app's private database directory.
	 */
	public final static String DATABASE_NAME = "hamibook_db4.db";
	/**
	 * Must stay equal to PATCHES.length + 1: PATCHES holds PATCH_V_2 through PATCH_V_45, which is
	 * 44 entries, and 44 + 1 = 45. Raising this without appending a patch makes initUpgradeTable
	 * reach index 44, which is past the end of the array.
	 */
	public final static int DATABASE_VER = 45;
    /**
     * Shared by getDatabase and setDefaultDB; setDefaultDB replaces it with a new instance after
     * swapping the file.
     */
    private static HamiDatabase openHelper;
    /**
     * The static synchronized modifier locks on the BookDB4 class, so two threads making the first
     * call together still build only one helper.
     */
    public final synchronized static HamiDatabase getDatabase(Context context) {
    	 if (openHelper == null) {
    		 openHelper = new BookDB4(context);
    		 // Opening the database at once means any create or upgrade work runs inside this
    		 // first call, not at the caller's first query.
    		 openHelper.getReadableDatabase();
         }
         // Every later call returns the stored instance without reopening it.
         return openHelper;
    }
    //以內建的預設DB覆蓋目前的DB，並重新開啟
    public static void setDefaultDB(Context context) {
    	// Absolute path of the live database file, which is the target of the final rename.
    	File dstDBPath = context.getDatabasePath(DATABASE_NAME);
    	// The copy is written under the same name plus ".default" in the same directory, so the
    	// live file is untouched until the copy is complete.
    	File copyPath = new File(dstDBPath.getPath() + ".default");
		// Both streams start as null so the failure path can close whichever of them was actually
		// opened.
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			// The bundled database is copied beside the current file byte for byte. Its schema
			// version is whatever it stores, so when it is reopened, an older copy is brought up
			// to DATABASE_VER through the upgrade path.
			inputStream = context.getResources().openRawResource(R.raw.db_1788745336);
			// FileOutputStream truncates any file already at this path, so a copy left over from
			// an earlier attempt is overwritten rather than appended to.
			outputStream = new FileOutputStream(copyPath);
			// 64 KiB per read; the resource is streamed in chunks and never loaded whole into
			// memory.
			byte[] buffer = new byte[65536];
			int count;
			// read returns -1 only at end of stream, and may return fewer bytes than the buffer
			// holds, so each write uses count rather than buffer.length; for example, a final read
			// of 1200 bytes writes just those 1200.
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			// Pushes any buffered bytes to the file before it is closed and later renamed.
			outputStream.flush();
		} catch (Exception e) {
			// Any failure while opening or copying ends up here, including a missing resource or a
			// full disk.
			e.printStackTrace();
			FileUtil.safeClose(inputStream);
			FileUtil.safeClose(outputStream);
			// The partial copy is removed and the method returns before touching the live
			// database, so the current file and helper stay in use unchanged.
			copyPath.delete();
			return;
		}

		// Reached only after a complete copy; the streams are closed before the file is renamed.
		FileUtil.safeClose(inputStream);
		FileUtil.safeClose(outputStream);

		// The providers keep the old helper and reopen it at their next call: it is closed, and held
		// while the copy takes the file's place, so no call meets a half-copied file. A call already
		// running in the old database keeps it open, able to open connections by the file's name,
		// until it returns, so the loop waits for the old database to close; then the old file goes
		// with its write-ahead log, which would otherwise be played onto the copy. getDatabase
		// returns the new helper from here on.
		synchronized (openHelper) {
			// The SQLiteDatabase handle is taken before the helper is closed, so the loop below
			// can keep polling isOpen on that same object after the helper releases it.
			SQLiteDatabase old = openHelper.getReadableDatabase();
			// Closing the helper releases its reference to the database; the handle fetched above
			// reports closed only once every remaining user has let it go.
			openHelper.close();
			while (old.isOpen()) Thread.yield();
			// Runs only after the wait loop has seen the old handle close, so the file is not
			// deleted while it is still open.
			context.deleteDatabase(DATABASE_NAME);
			// Both paths are in the same directory, so this moves the finished copy under
			// DATABASE_NAME by renaming it rather than copying it a second time.
			copyPath.renameTo(dstDBPath);
		}

		// A new instance is needed because the old helper was closed above; getDatabase sees this
		// field and returns the new helper from now on.
		openHelper = new BookDB4(context);
		// Opening now runs any upgrade of the bundled copy on the calling thread, before
		// setDefaultDB returns.
		openHelper.getReadableDatabase();
    }
    /**
     * The null factory argument leaves cursor creation to the default SQLite cursor factory.
     */
    private BookDB4(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VER);
    }
    /**
     * Registers one table object per table through addCreateTable, each built with this helper.
     * Any table a patch creates also has to appear in this list, or a database built from scratch
     * will lack it; the Mission, EPub, Audio and later tables are registered here for that reason.
     */
    protected void initCreateTable(SQLiteDatabase db) {
    	addCreateTable(new AttentBookTable(this));
		addCreateTable(new BookDetailTable(this));
		addCreateTable(new BookDownloadedTable(this));
		addCreateTable(new BookDrawLineTable(this));
		addCreateTable(new BookLimitationTable(this));
		addCreateTable(new BookMarkTable(this));
		addCreateTable(new BookMemoTable(this));
		addCreateTable(new BookPaintTable(this));
		addCreateTable(new BookSearchTable(this));
		addCreateTable(new BookSettingTable(this));
		addCreateTable(new CategoriesTable(this));
		addCreateTable(new ChapterDetailTable(this));
		addCreateTable(new ChapterDownloadedTable(this));
		addCreateTable(new CloudBookListTable(this));
		addCreateTable(new CustomCategoriesTable(this));
		addCreateTable(new DownloadQueueTable(this));
		addCreateTable(new FeedSyncTable(this));
		addCreateTable(new ItemDetailTable(this));
		addCreateTable(new LogTable(this));
		addCreateTable(new SubscriptionTable(this));
		addCreateTable(new PackagesTable(this));
		addCreateTable(new PushItemTable(this));
		addCreateTable(new ReadCountTable(this));
		addCreateTable(new ReadTimeRecordTable(this));
		addCreateTable(new RecommendArticleTable(this));
		addCreateTable(new RecommendBookTable(this));
		addCreateTable(new BookCutTable(this));
		addCreateTable(new UserPKGTable(this));
		addCreateTable(new UserTable(this));
		addCreateTable(new VirtualFolderDetailTable(this));
		addCreateTable(new VirtualFolderTable(this));
		addCreateTable(new SeriesBookTable(this));
		addCreateTable(new CloudOrderDetailTable(this));
    	addCreateTable(new LocalReadReportTable(this));
    	addCreateTable(new BookMaskTable(this));
    	addCreateTable(new ReadReportFavoriteBookTable(this));
    	addCreateTable(new ReadReportFavoriteCategoryTable(this));
    	addCreateTable(new ReadReportSummaryTable(this));
    	addCreateTable(new TicketsTable(this));
    	addCreateTable(new CollectArticlesTable(this));
    	addCreateTable(new WebArticlesTable(this));
    	addCreateTable(new QuestionsTable(this));
    	addCreateTable(new SeriesCountTable(this));
    	addCreateTable(new SubCategoryTable(this));
    	addCreateTable(new SyncDeletedNoteTable(this));
    	addCreateTable(new BannerTable(this));
    	addCreateTable(new PreferenceTable(this));
    	addCreateTable(new BuyRecommendBookTable(this));
    	// The eleven Mission tables registered from here down match the tables PATCH_V_23 creates
    	// on an upgrade.
    	addCreateTable(new MissionActivityTable(this));
    	addCreateTable(new MissionActivityAwardsTable(this));
    	addCreateTable(new MissionActivityContentTable(this));
    	addCreateTable(new MissionActivityConditionTable(this));
    	addCreateTable(new MissionAwardsTable(this));
    	addCreateTable(new MissionAwardsResourcesTable(this));
    	addCreateTable(new MissionExchangeTable(this));
    	addCreateTable(new MissionExchangeRecordTable(this));
    	addCreateTable(new MissionActivityDownloadListTable(this));
    	addCreateTable(new MissionActivitySearchListTable(this));
    	addCreateTable(new MissionActivityAnswerDownloadListTable(this));
    	addCreateTable(new MissionSignInTable(this));
    	addCreateTable(new BlogCategoriesTable(this));
    	addCreateTable(new BlogCategoryDataTable(this));
    	addCreateTable(new EPubInfoTable(this));
    	addCreateTable(new EPubChapterListTable(this));
    	addCreateTable(new EPubPageListTable(this));
    	addCreateTable(new AudioCategoriesTable(this));
    	addCreateTable(new AudioBookListTable(this));
    	addCreateTable(new AudioTrackTable(this));
    	addCreateTable(new CPBookSettingTable(this));
    	addCreateTable(new OMIAEventArticleTable(this));
    	addCreateTable(new NewReleaseTable(this));
    	addCreateTable(new PopularTable(this));
    	addCreateTable(new ReadUsualTable(this));
    	addCreateTable(new HomeBannerTable(this));
    	addCreateTable(new CommonModuleTable(this));
    	addCreateTable(new CommonModuleDataTable(this));
		addCreateTable(new SearchResultTable(this));
		addCreateTable(new DownloadHistoryTable(this));
		// Summary is the newest table and matches the one PATCH_V_43 creates.
		addCreateTable(new SummaryTable(this));
    }
    /**
     * Adds the lookup indexes for a database built from scratch; each statement needs its table to
     * exist already, since SQLite rejects CREATE INDEX on a missing table. Most statements lack IF
     * NOT EXISTS, so running them against a database that already has that index name throws an
     * SQLException.
     */
    protected void initCreateFinish(SQLiteDatabase db) {
    	// BookDetail is indexed on its three lookup keys: bookId, categoryId and ISBNId.
    	db.execSQL("Create Index BookDetail_bookId_idx ON BookDetail(bookId);");
    	db.execSQL("Create Index BookDetail_categoryId_idx ON BookDetail(categoryId);");
    	db.execSQL("Create Index BookDetail_ISBNId_idx ON BookDetail(ISBNId);");
    	db.execSQL("Create Index BookDownloaded_bookId_idx ON BookDownloaded(bookId);");
    	db.execSQL("Create Index BookDownloaded_customCategoryId_idx ON BookDownloaded(customCategoryId);");
    	db.execSQL("Create Index LocalReadReport_userId_idx ON LocalReadReport(userId);");
    	
    	
    	// The annotation tables BookCut, BookMark, BookMemo, BookPaint and BookDrawLine are
    	// indexed by userId, so each user's notes can be looked up without a full scan.
    	db.execSQL("Create Index BookCut_userId_idx ON  BookCut(userId);");
    	db.execSQL("Create Index BookMark_userId_idx ON BookMark(userId);");
    	db.execSQL("Create Index BookMemo_userId_idx ON BookMemo(userId);");
    	db.execSQL("Create Index BookPaint_userId_idx ON BookPaint(userId);");
    	db.execSQL("Create Index BookDrawLine_userId_idx ON BookDrawLine(userId);");
    	
    	// The book-keyed tables here are indexed on bookId, so per-book lookups can use the index.
    	db.execSQL("Create Index RecommendArticle_bookId_idx ON RecommendArticle(bookId);");
    	db.execSQL("Create Index RecommendBook_bookId_idx ON RecommendBook(bookId);");
    	db.execSQL("Create Index ChapterDetail_bookId_idx ON ChapterDetail(bookId);");
    	db.execSQL("Create Index AttentBook_bookId_idx ON AttentBook(bookId);");
    	db.execSQL("Create Index CloudBookList_bookId_idx ON CloudBookList(bookId);");
    	db.execSQL("Create Index CloudOrderDetail_bookId_idx ON CloudOrderDetail(bookId);");
    	db.execSQL("Create Index ChapterDownloaded_bookId_idx ON ChapterDownloaded(bookId);");
    	
    	// Subscription carries two indexes, one on userId and one on bookId, so both kinds of
    	// lookup can use an index.
    	db.execSQL("Create Index Subscription_userId_idx ON Subscription(userId);");
    	db.execSQL("Create Index Subscription_bookId_idx ON Subscription(bookId);");
    	
    	db.execSQL("Create Index ItemDetail_bookId_idx ON ItemDetail(bookId);");
    	db.execSQL("Create Index CustomCategories_customCategoryId_idx ON CustomCategories(customCategoryId);");
    	db.execSQL("Create Index CustomCategories_userId_idx ON CustomCategories(userId);");
    	// DownloadQueue is keyed on itemId rather than bookId.
    	db.execSQL("Create Index DownloadQueue_itemId_idx ON DownloadQueue(itemId);");
    	
    	db.execSQL("Create Index BookLimitation_bookId_idx ON BookLimitation(bookId);");
    	db.execSQL("Create Index BookMask_bookId_idx ON BookMask(bookId);");
    	
    	db.execSQL("Create Index BookSetting_userId_idx ON BookSetting(userId);");
    	
    	
    	
    	db.execSQL("Create Index FeedSync_userId_idx ON FeedSync(userId);");
    	db.execSQL("Create Index User_userId_idx ON User(userId);");
    	db.execSQL("Create Index UserPKG_userId_idx ON UserPKG(userId);");
    	db.execSQL("Create Index ReadTimeRecord_userId_idx ON ReadTimeRecord(userId);");
    	db.execSQL("Create Index PushItem_userId_idx ON PushItem(userId);");
    	db.execSQL("Create Index ReadCount_userId_idx ON ReadCount(userId);");
    	
    	db.execSQL("Create Index VirtualFolder_userId_idx ON VirtualFolder(userId);");
    	// VirtualFolderDetail is indexed on folderId, the column that links its rows to a folder.
    	db.execSQL("Create Index VirtualFolderDetail_folderId_idx ON VirtualFolderDetail(folderId);");
    	db.execSQL("Create Index Packages_packageId_idx ON Packages(packageId);");
    	db.execSQL("Create Index Categories_categoryId_idx ON Categories(categoryId);");
    	
    	db.execSQL("Create Index ReadReportFavoriteBook_userId_idx ON ReadReportFavoriteBook(userId);");
    	db.execSQL("Create Index ReadReportFavoriteCategory_userId_idx ON ReadReportFavoriteCategory(userId);");
    	db.execSQL("Create Index ReadReportSummary_userId_idx ON ReadReportSummary(userId);");
    	db.execSQL("Create Index Tickets_userId_idx ON Tickets(userId);");
    	db.execSQL("Create Index CollectArticles_userId_idx ON CollectArticles(userId);");
    	db.execSQL("Create Index WebArticles_userId_idx ON WebArticles(userId);");
    	db.execSQL("Create Index SyncDeletedNote_userId_idx ON SyncDeletedNote(userId);");
    	// SeriesCount is indexed on bookVersion, matching the index PATCH_V_13 creates when it
    	// adds the table.
    	db.execSQL("Create Index SeriesCount_bookVersion_idx ON SeriesCount(bookVersion);");
    	db.execSQL("Create Index BuyRecommendBook_book_Id_idx ON BuyRecommendBook(book_Id);");
    	// Each Mission table is indexed on its dataId column.
    	db.execSQL("Create Index MissionActivity_dataId_idx ON MissionActivity(dataId);");
    	db.execSQL("Create Index MissionActivityAwards_dataId_idx ON MissionActivityAwards(dataId);");
    	db.execSQL("Create Index MissionActivityContent_dataId_idx ON MissionActivityContent(dataId);");
    	db.execSQL("Create Index MissionActivityCondition_dataId_idx ON MissionActivityCondition(dataId);");
    	db.execSQL("Create Index MissionAwards_dataId_idx ON MissionAwards(dataId);");
    	db.execSQL("Create Index MissionAwardsResources_dataId_idx ON MissionAwardsResources(dataId);");
    	db.execSQL("Create Index MissionExchange_dataId_idx ON MissionExchange(dataId);");
    	db.execSQL("Create Index MissionExchangeRecord_dataId_idx ON MissionExchangeRecord(dataId);");
    	db.execSQL("Create Index MissionActivityDownloadListTable_dataId_idx ON MissionActivityDownloadListTable(dataId);");
    	db.execSQL("Create Index MissionSignIn_dataId_idx ON MissionSignIn(dataId);");

    	// BlogCategoryData gets three indexes; the categoryId and articleId ones also reach
    	// upgraded databases through PATCH_V_45.
    	db.execSQL("Create Index BlogCategories_userId_idx ON BlogCategories(userId);");
    	db.execSQL("Create Index BlogCategoryData_userId_idx ON BlogCategoryData(userId);");
    	db.execSQL("Create Index BlogCategoryData_categoryId_idx ON BlogCategoryData(categoryId);");
    	db.execSQL("Create Index BlogCategoryData_articleId_idx ON BlogCategoryData(articleId);");
    	db.execSQL("Create Index EPubInfo_bookId_idx ON EPubInfo(bookId);");
    	db.execSQL("Create Index EPubChapterList_bookId_idx ON EPubChapterList(bookId);");
    	db.execSQL("Create Index EPubPageList_bookId_idx ON EPubPageList(bookId);");
		db.execSQL("Create Index AudioCategories_categoryId_idx ON AudioCategories(categoryId);");
		db.execSQL("Create Index AudioBookList_uniqueId_idx ON AudioBookList(uniqueId);");
		db.execSQL("Create Index AudioTrack_uniqueId_idx ON AudioTrack(uniqueId);");
		db.execSQL("Create Index CPBookSetting_userId_idx ON CPBookSetting(userId);");
		db.execSQL("Create Index OMIAEventArticle_userId_idx ON OMIAEventArticle(userId);");
		db.execSQL("Create Index NewRelease_userId_idx ON NewRelease(userId);");
		db.execSQL("Create Index Popular_userId_idx ON Popular(userId);");
		db.execSQL("Create Index ReadUsual_userId_idx ON ReadUsual(userId);");
		db.execSQL("Create Index HomeBanner_userId_idx ON HomeBanner(userId);");
		db.execSQL("Create Index CommonModule_userId_idx ON CommonModule(userId);");
		db.execSQL("Create Index CommonModuleData_userId_idx ON CommonModuleData(userId);");
		// These two use IF NOT EXISTS, the same form PATCH_V_43 uses for them, so they succeed
		// even if the index is already present.
		db.execSQL("CREATE INDEX IF NOT EXISTS DownloadHistory_userId_idx ON DownloadHistory(userId);");
		db.execSQL("CREATE INDEX IF NOT EXISTS SearchResult_userId_idx ON SearchResult(userId);");
		// Index on Summary's userId column, the last table registered in initCreateTable.
		db.execSQL("Create Index Summary_userId_idx ON Summary(userId);");
    }
    /**
     * Runs one patch for each version step from oldVersion up to newVersion, in ascending order; a
     * later patch may depend on columns or tables added by an earlier one.
     */
    protected void initUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
    		 // If oldVersion is not below newVersion the loop body never runs and no patch is
    		 // applied.
    		 for (int i = oldVersion; i < newVersion; ++i) {
                 int toVersion = i + 1;
                 //PATCHES[0] 對應版本2
                 int index = toVersion - 2;
                 // Worked example: upgrading from 42 to 45 runs i = 42, 43 and 44, giving
                 // toVersion 43, 44 and 45 and indexes 41, 42 and 43, which are PATCH_V_43,
                 // PATCH_V_44 and PATCH_V_45. Starting from version 1 begins at index 0,
                 // PATCH_V_2.
                 PATCHES[index].apply(this, db);
             }
    	} catch(Exception e) {
    		// Any SQL error or array index error from a patch lands here; patches already applied
    		// earlier in the loop are not undone by this method.
    		e.printStackTrace();
    		// The error is rethrown unchecked, so the open that triggered the upgrade fails
    		// instead of carrying on with a partly upgraded schema.
    		throw new RuntimeException(e);
    	}
    	
    }
    /**
     * Nothing runs after the patch loop; the body is empty.
     */
    protected void initUpgradeFinish(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}
    /**
     * Base type for the per-version patches; apply receives the helper, which table constructors
     * need, and the raw SQLiteDatabase, which executes the SQL. Table creates in the patches call
     * getCreateTableCMD when the upgrade runs, so they build the schema the table class defines at
     * that moment, and later ALTERs in this list run against that schema.
     */
    private static class Patch {
        /**
         * The default apply does nothing; each PATCH_V_n overrides it.
         */
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        }
    }
    /**
     * Version 2 gives UserPKG two date columns as text; existing rows read NULL in both.
     */
    private static Patch PATCH_V_2 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE UserPKG ADD COLUMN startDate text;");
        	database.execSQL("ALTER TABLE UserPKG ADD COLUMN endDate text;");
        	
        }
    };
    /**
     * Version 3 adds Log.categoryId, derives BookMark.bookId, adds the three read-report summary
     * tables and rebuilds LocalReadReport.
     */
    private static Patch PATCH_V_3 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE Log ADD COLUMN categoryId text;");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN bookId text;");
        	// substr starting at length - 9 keeps the last ten characters: a 15-character BDId
        	// starts at position 6 and keeps characters 6 through 15. A NULL BDId leaves bookId
        	// NULL.
        	database.execSQL("UPDATE BookMark SET bookId = substr(BookMark.BDId, length(BookMark.BDId)-9);");
        	// The three read-report tables are created before the old tables are dropped; each
        	// gets a userId index at the end of this patch.
        	database.execSQL(new ReadReportFavoriteBookTable(db).getCreateTableCMD());
        	database.execSQL(new ReadReportFavoriteCategoryTable(db).getCreateTableCMD());
        	database.execSQL(new ReadReportSummaryTable(db).getCreateTableCMD());
        	// DROP TABLE without IF EXISTS needs ReadReportSync and LocalReadReport to exist at
        	// version 2, or the statement throws and the upgrade fails.
        	database.execSQL("DROP TABLE ReadReportSync;");
        	database.execSQL("DROP TABLE LocalReadReport;");
        	// LocalReadReport is recreated empty from its current table definition, so rows it
        	// held before this version are discarded.
        	database.execSQL(new LocalReadReportTable(db).getCreateTableCMD());
        	database.execSQL("Create Index ReadReportFavoriteBook_userId_idx ON ReadReportFavoriteBook(userId);");
        	database.execSQL("Create Index ReadReportFavoriteCategory_userId_idx ON ReadReportFavoriteCategory(userId);");
        	database.execSQL("Create Index ReadReportSummary_userId_idx ON ReadReportSummary(userId);");
        	database.execSQL("Create Index LocalReadReport_userId_idx ON LocalReadReport(userId);");
        }
    };
    /**
     * Version 4 adds Log.syncTime and chapter-position columns to the five annotation tables.
     */
    private static Patch PATCH_V_4 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE Log ADD COLUMN syncTime text;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN pageInChapter Integer;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN percentInChapter Real;");
        	// BookMark and BookMemo gain only pageInChapter here, so their UPDATEs below rely on a
        	// percentInChapter column already being there.
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN pageInChapter Integer;");
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN pageInChapter Integer;");
        	
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN pageInChapter Integer;");
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN percentInChapter Real;");
        	
        	database.execSQL("ALTER TABLE BookCut ADD COLUMN pageInChapter Integer;");
        	database.execSQL("ALTER TABLE BookCut ADD COLUMN percentInChapter Real;");
        	
        	// Rows written before this version get -1 rather than NULL in both position columns.
        	database.execSQL("UPDATE BookDrawLine SET pageInChapter = -1, percentInChapter = -1;");
        	database.execSQL("UPDATE BookMark SET pageInChapter = -1, percentInChapter = -1;");
        	database.execSQL("UPDATE BookMemo SET pageInChapter = -1, percentInChapter = -1;");
        	database.execSQL("UPDATE BookPaint SET pageInChapter = -1, percentInChapter = -1;");
        	database.execSQL("UPDATE BookCut SET pageInChapter = -1, percentInChapter = -1;");
        }
    };
    /**
     * Version 5 adds the Tickets table together with its userId index.
     */
    private static Patch PATCH_V_5 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL(new TicketsTable(db).getCreateTableCMD());
        	database.execSQL("Create Index Tickets_userId_idx ON Tickets(userId);");
        }
    };
    /**
     * Version 6 adds RecommendArticle.priority.
     */
    private static Patch PATCH_V_6 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN priority text;");
        	// Deleting every RecommendArticle row leaves no existing row with a NULL priority.
        	database.execSQL("DELETE FROM RecommendArticle");
        }
    };
    /**
     * Version 7 widens RecommendArticle, BookDrawLine, BookSetting and Log, and adds the
     * CollectArticles and WebArticles tables.
     */
    private static Patch PATCH_V_7 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN likeCount Integer;");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN readCount Integer;");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN collectCount Integer;");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN isLike tinyint(1);");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN isRead tinyint(1);");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN isCollected tinyint(1);");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN pdfBookId text;");
        	// As in version 6, RecommendArticle is emptied after its columns change, so no old row
        	// keeps NULLs in the new columns.
        	database.execSQL("DELETE FROM RecommendArticle");
        	
        	
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN type Integer;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN articleId text;");
        	
        	database.execSQL("ALTER TABLE BookSetting ADD COLUMN type Integer;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN articleType text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN articleId text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN articleAuthor text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN articleSource text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN articleLink text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN isLater text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN isSource text;");
        	
        	// Each new table gets its userId index right after creation, matching the indexes
        	// initCreateFinish creates.
        	database.execSQL(new CollectArticlesTable(db).getCreateTableCMD());
        	database.execSQL("Create Index CollectArticles_userId_idx ON CollectArticles(userId);");
        	database.execSQL(new WebArticlesTable(db).getCreateTableCMD());
        	database.execSQL("Create Index WebArticles_userId_idx ON WebArticles(userId);");
        }
    };
    /**
     * Version 8 adds more Log columns and a categoryId column to Categories' article tables.
     */
    private static Patch PATCH_V_8 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE Log ADD COLUMN isImport tinyint(1);");
        	database.execSQL("ALTER TABLE Log ADD COLUMN mainItem text;");
        	database.execSQL("ALTER TABLE Log ADD COLUMN subItem text;");
        	
        	database.execSQL("ALTER TABLE Categories ADD COLUMN priority text;");
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN categoryId text;");
        	// WebArticles and CollectArticles were created by PATCH_V_7, so these two ALTERs run
        	// against whatever schema getCreateTableCMD produced for them then.
        	database.execSQL("ALTER TABLE WebArticles ADD COLUMN categoryId text;");
        	database.execSQL("ALTER TABLE CollectArticles ADD COLUMN categoryId text;");
        	
        	// BookDownloaded gains a password column; existing rows read NULL.
        	database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN password text;");
        }
    };
    /**
     * Version 9 adds UserPKG.email as text.
     */
    private static Patch PATCH_V_9 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE UserPKG ADD COLUMN email text;");
        }
    };
    /**
     * Version 10 adds zoom and offset columns to CloudBookList.
     */
    private static Patch PATCH_V_10 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	// With DEFAULT 0, existing rows read 0 for scaleRatioLock, while the three Real
        	// columns below read NULL.
        	database.execSQL("ALTER TABLE CloudBookList ADD COLUMN scaleRatioLock tinyint(1) DEFAULT 0;");
        	database.execSQL("ALTER TABLE CloudBookList ADD COLUMN scaleRatio Real;");
        	database.execSQL("ALTER TABLE CloudBookList ADD COLUMN offsetX Real;");
        	database.execSQL("ALTER TABLE CloudBookList ADD COLUMN offsetY Real;");
        }
    };
    /**
     * Version 11 adds accumulationRate and orientation to BookDownloaded, bookVersion to
     * BookDetail, and creates Questions.
     */
    private static Patch PATCH_V_11 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN accumulationRate Double;");
            database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN orientation text;");
            // Each existing row starts with accumulationRate equal to its rate value, so the new
            // column is populated from the start.
            database.execSQL("UPDATE BookDownloaded SET accumulationRate = rate;");
            database.execSQL("ALTER TABLE BookDetail ADD COLUMN bookVersion text;");
            // Questions is created without an index; later patches only empty it.
            database.execSQL(new QuestionsTable(db).getCreateTableCMD());
        }
    };
    /**
     * Version 12 adds sync-tracking columns to the four note tables and creates SyncDeletedNote.
     */
    private static Patch PATCH_V_12 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN syncId text;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN isModified tinyint(1);");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN syncStatus Integer;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN syncBookName text;");
        	database.execSQL("ALTER TABLE BookDrawLine ADD COLUMN syncChapterName text;");
        	
        	// BookMark also gains fileName, which the other three tables do not get.
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN fileName text;");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN syncId text;");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN isModified tinyint(1);");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN syncStatus Integer;");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN syncBookName text;");
        	database.execSQL("ALTER TABLE BookMark ADD COLUMN syncChapterName text;");
        	
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN syncId text;");
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN isModified tinyint(1);");
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN syncStatus Integer;");
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN syncBookName text;");
        	database.execSQL("ALTER TABLE BookMemo ADD COLUMN syncChapterName text;");
        	
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN syncId text;");
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN isModified tinyint(1);");
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN syncStatus Integer;");
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN syncBookName text;");
        	database.execSQL("ALTER TABLE BookPaint ADD COLUMN syncChapterName text;");
        	
        	database.execSQL(new SyncDeletedNoteTable(db).getCreateTableCMD());
        	database.execSQL("Create Index SyncDeletedNote_userId_idx ON SyncDeletedNote(userId);");
        	// Questions is emptied here and again in versions 13 and 14.
        	database.execSQL("DELETE FROM Questions");
        	// Both offsets are cast to integers and reduced by 2: a startOffset of '25' becomes
        	// 23. Text that does not start with a number casts to 0 and ends up as -2.
        	database.execSQL("UPDATE BookDrawLine SET startOffset = (CAST(startOffset AS INTEGER) - 2) , endOffset = (CAST(endOffset AS INTEGER) - 2);");
        }
    };
    /**
     * Version 13 adds SeriesCount with its bookVersion index and empties Questions again.
     */
    private static Patch PATCH_V_13 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL(new SeriesCountTable(db).getCreateTableCMD());
        	database.execSQL("Create Index SeriesCount_bookVersion_idx ON SeriesCount(bookVersion);");
        	database.execSQL("DELETE FROM Questions");
        }
    };
    /**
     * Version 14 adds sync columns to BookDownloaded and CPPublishTime to CloudOrderDetail.
     */
    private static Patch PATCH_V_14 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN syncId text;");
        	database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN isModified tinyint(1);");
        	database.execSQL("ALTER TABLE BookDownloaded ADD COLUMN syncStatus Integer;");
        		
        	database.execSQL("ALTER TABLE CloudOrderDetail ADD COLUMN CPPublishTime text;");
        	// CPPublishTime starts as a copy of each row's publishTime.
        	database.execSQL("UPDATE CloudOrderDetail SET CPPublishTime = publishTime;");
        	
        	database.execSQL("DELETE FROM Questions");
        	// Must follow the ALTER that adds isModified. A row with accumulationRate '0.5' gets
        	// isModified = 1; rows at 0 or NULL are not matched, because NULL > 0 is not true, and
        	// keep isModified NULL.
        	database.execSQL("UPDATE BookDownloaded SET isModified = 1 WHERE CAST(accumulationRate AS DOUBLE) > 0;");
        }
    };
    /**
     * Version 15 adds two text time columns to CloudOrderDetail.
     */
    private static Patch PATCH_V_15 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE CloudOrderDetail ADD COLUMN serverOrderTime text;");
        	database.execSQL("ALTER TABLE CloudOrderDetail ADD COLUMN modifiedTime text;");
        }
    };
    /**
     * Version 16 adds display flags to UserPKG and two columns to BookDetail, then creates and
     * seeds SubCategory.
     */
    private static Patch PATCH_V_16 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE UserPKG ADD COLUMN showSubCategory tinyint(1);");
        	database.execSQL("ALTER TABLE UserPKG ADD COLUMN showPublishTime tinyint(1);");
        	database.execSQL("ALTER TABLE BookDetail ADD COLUMN subCategoryId text;");
        	database.execSQL("ALTER TABLE BookDetail ADD COLUMN multiMedia tinyint(1);");
        	database.execSQL(new SubCategoryTable(db).getCreateTableCMD());
        	// Seeds one SubCategory row per Categories row, using the category's own id as
        	// subCategoryId and copying its name and type.
        	database.execSQL("INSERT INTO SubCategory(categoryId, subCategoryId, subCategoryName,subCategoryType) SELECT Categories.categoryId, Categories.categoryId, Categories.categoryName, Categories.categoryType FROM Categories ");
        	// Only books in the two listed categories get multiMedia = 1; all others keep NULL.
        	database.execSQL("UPDATE BookDetail SET multiMedia = 1 WHERE categoryId = '150000' OR categoryId = '130000'");
        	// These type changes run after the SubCategory copy above, so the seeded SubCategory
        	// rows keep the types the two categories had before this patch.
        	database.execSQL("UPDATE Categories SET categoryType = 1  WHERE categoryId = '150000'");
        	database.execSQL("UPDATE Categories SET categoryType = 2  WHERE categoryId = '130000'");
        }
    };
    /**
     * Version 17 adds logType to CollectArticles.
     */
    private static Patch PATCH_V_17 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE CollectArticles ADD COLUMN logType text;");
        }
    };
    /**
     * Version 18 adds Banner and Preference tables and new columns to CustomCategories,
     * ChapterDetail and Packages.
     */
    private static Patch PATCH_V_18 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	//Banner
        	database.execSQL(new BannerTable(db).getCreateTableCMD());
        	//自訂書櫃，來源類別type
        	database.execSQL("ALTER TABLE CustomCategories ADD COLUMN categorySourceType tinyint(1) DEFAULT 0;");
        	// packageId has no default, so existing rows read NULL, while the tinyint columns
        	// around it give existing rows 0 and 1.
        	database.execSQL("ALTER TABLE CustomCategories ADD COLUMN packageId text;");
        	// Existing custom categories read categoryType 1 from the DEFAULT.
        	database.execSQL("ALTER TABLE CustomCategories ADD COLUMN categoryType tinyint(1) DEFAULT 1;");
        	
        	//支援PDF單張封面
        	database.execSQL("ALTER TABLE ChapterDetail ADD COLUMN pdfImg text;");
        	
        	// Six text columns are added to Packages; existing rows read NULL in all of them.
        	database.execSQL("ALTER TABLE Packages ADD COLUMN planId text;");
        	database.execSQL("ALTER TABLE Packages ADD COLUMN planName text;");
        	database.execSQL("ALTER TABLE Packages ADD COLUMN mainTitle text;");
        	database.execSQL("ALTER TABLE Packages ADD COLUMN subTitle text;");
        	database.execSQL("ALTER TABLE Packages ADD COLUMN backgroundPhone text;");
        	database.execSQL("ALTER TABLE Packages ADD COLUMN backgroundPad text;");
        	
        	// Replaces NULL lastReadTime with 0, so every downloaded book row holds a number
        	// there.
        	database.execSQL("UPDATE BookDownloaded SET lastReadTime = 0  WHERE lastReadTime is null;");
        	//新增一個偏好儲存用的資料表
        	database.execSQL(new PreferenceTable(db).getCreateTableCMD());
        }
    };
    /**
     * Version 19 creates BuyRecommendBook; its book_Id index is created only by initCreateFinish.
     */
    private static Patch PATCH_V_19 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL(new BuyRecommendBookTable(db).getCreateTableCMD());
        }
    };

    /**
     * Version 20 adds six text columns to RecommendArticle; existing rows read NULL.
     */
    private static Patch PATCH_V_20 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN banner_id text;");
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN trial_pages text;");
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN order_url text;");
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN ISBN text;");
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN button_name text;");
            database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN theme_description text;");
        }
    };
    /**
     * Version 21 adds extraCategoryId to BookDetail.
     */
    private static Patch PATCH_V_21 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL("ALTER TABLE BookDetail ADD COLUMN extraCategoryId text;");
        }
    };

    /**
     * Version 22 adds isBookChapter; existing rows read 0.
     */
    private static Patch PATCH_V_22 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE RecommendArticle ADD COLUMN isBookChapter tinyint(1) DEFAULT 0;");
        }
    };
    /**
     * Version 23 creates the eleven Mission tables. No dataId indexes are created here, unlike in
     * initCreateFinish.
     */
    private static Patch PATCH_V_23 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL(new MissionActivityTable(db).getCreateTableCMD());
            database.execSQL(new MissionActivityAwardsTable(db).getCreateTableCMD());
            database.execSQL(new MissionActivityContentTable(db).getCreateTableCMD());
            database.execSQL(new MissionActivityConditionTable(db).getCreateTableCMD());
            database.execSQL(new MissionAwardsTable(db).getCreateTableCMD());
            database.execSQL(new MissionAwardsResourcesTable(db).getCreateTableCMD());
            database.execSQL(new MissionSignInTable(db).getCreateTableCMD());
            database.execSQL(new MissionExchangeTable(db).getCreateTableCMD());
            database.execSQL(new MissionExchangeRecordTable(db).getCreateTableCMD());
            database.execSQL(new MissionActivityDownloadListTable(db).getCreateTableCMD());
            // initCreateTable also registers these two tables, so a fresh install gets them
            // too.
            database.execSQL(new MissionActivitySearchListTable(db).getCreateTableCMD());
            database.execSQL(new MissionActivityAnswerDownloadListTable(db).getCreateTableCMD());
        }
    };
    /**
     * Version 24 creates the two blog tables.
     */
    private static Patch PATCH_V_24 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL(new BlogCategoriesTable(db).getCreateTableCMD());
            database.execSQL(new BlogCategoryDataTable(db).getCreateTableCMD());
        }
    };
    /**
     * Version 25 adds ttsflag to BookDetail; existing rows read 2 from the DEFAULT.
     */
    private static Patch PATCH_V_25 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL("ALTER TABLE BookDetail ADD COLUMN ttsflag tinyint(1) DEFAULT 2;");
        }
    };
    /**
     * Version 26 adds isNewRentPkg to UserPKG with a default of 0.
     */
    private static Patch PATCH_V_26 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL("ALTER TABLE UserPKG ADD COLUMN isNewRentPkg tinyint(1) DEFAULT 0;");
        }
    };

    /**
     * Version 27 adds book_id to BlogCategoryData.
     */
    private static Patch PATCH_V_27 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
            database.execSQL("ALTER TABLE BlogCategoryData ADD COLUMN book_id text;");
        }
    };

    /**
     * Version 28 creates the three EPub tables.
     */
    private static Patch PATCH_V_28 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL(new EPubInfoTable(db).getCreateTableCMD());
        	database.execSQL(new EPubChapterListTable(db).getCreateTableCMD());
        	database.execSQL(new EPubPageListTable(db).getCreateTableCMD());
        }
    };
    
    /**
     * Version 29 creates the three audio tables.
     */
    private static Patch PATCH_V_29 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL(new AudioCategoriesTable(db).getCreateTableCMD());
           	database.execSQL(new AudioBookListTable(db).getCreateTableCMD());
           	database.execSQL(new AudioTrackTable(db).getCreateTableCMD());
        }
    };    

    /**
     * Version 30 adds ori_categoryId to AudioBookList.
     */
    private static Patch PATCH_V_30 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL("ALTER TABLE AudioBookList ADD COLUMN ori_categoryId text;");
        }
    };
    
    /**
     * Version 31 adds special_reader to BookDetail; existing rows read 0.
     */
    private static Patch PATCH_V_31 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL("ALTER TABLE BookDetail ADD COLUMN special_reader tinyint(1) DEFAULT 0;");
        }
    };
    
    /**
     * Version 32 adds showInCatalog to EPubChapterList; existing rows read 1.
     */
    private static Patch PATCH_V_32 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL("ALTER TABLE EPubChapterList ADD COLUMN showInCatalog tinyint(1) DEFAULT 1;");
        }
    };   
    
    /**
     * Version 33 creates CPBookSetting.
     */
    private static Patch PATCH_V_33 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL(new CPBookSettingTable(db).getCreateTableCMD());
        }
    };
    
    /**
     * Version 34 adds two UserPKG columns; existing rows read 0 and 90 from their defaults.
     */
    private static Patch PATCH_V_34 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
           	database.execSQL("ALTER TABLE UserPKG ADD COLUMN last_time_bought_book char(10) DEFAULT 0;");
           	database.execSQL("ALTER TABLE UserPKG ADD COLUMN days_show_new_book tinyint DEFAULT 90;");
        }
    };
    
    /**
     * Version 35 creates OMIAEventArticle and adds item_type to UserPKG.
     */
    private static Patch PATCH_V_35 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL(new OMIAEventArticleTable(db).getCreateTableCMD());
			database.execSQL("ALTER TABLE UserPKG ADD COLUMN item_type text;");
        }
    };
    
    /**
     * Version 36 adds two text columns to BookDetail; existing rows read NULL.
     */
    private static Patch PATCH_V_36 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE BookDetail ADD COLUMN has_ar_images text;");
        	database.execSQL("ALTER TABLE BookDetail ADD COLUMN direction text;");
        }
    };
    
    /**
     * Version 37 adds isBLVertical to BookSetting and showInCatalog to ChapterDetail, both
     * defaulting to 1.
     */
    private static Patch PATCH_V_37 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE BookSetting ADD COLUMN isBLVertical tinyint(1) DEFAULT 1;");
        	database.execSQL("ALTER TABLE ChapterDetail ADD COLUMN showInCatalog tinyint(1) DEFAULT 1;");
        }
    };
    
    /**
     * Version 38 adds catalogOrder, with existing rows at -1, and blFontLevel, with existing rows
     * NULL.
     */
    private static Patch PATCH_V_38 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE EPubChapterList ADD COLUMN catalogOrder Integer DEFAULT -1;");
        	database.execSQL("ALTER TABLE BookSetting ADD COLUMN blFontLevel Integer;");
        }
    };
    
    /**
     * Version 39 creates five home-screen tables and adds columns to CustomCategories,
     * Subscription, OMIAEventArticle and AudioBookList.
     */
    private static Patch PATCH_V_39 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
        	database.execSQL("ALTER TABLE CustomCategories ADD COLUMN selectedTimes Integer DEFAULT 0;");
        	database.execSQL(new ReadUsualTable(db).getCreateTableCMD());
        	database.execSQL(new NewReleaseTable(db).getCreateTableCMD());
        	database.execSQL(new PopularTable(db).getCreateTableCMD());
        	// ReadCount is created here, so before version 39 no ReadCount table may exist, or the
        	// create command fails.
        	database.execSQL(new ReadCountTable(db).getCreateTableCMD());
        	database.execSQL(new HomeBannerTable(db).getCreateTableCMD());
        	// Existing Subscription rows read type -1 and createDate 0; uniqueId and article_id
        	// read NULL.
        	database.execSQL("ALTER TABLE Subscription ADD COLUMN type Integer DEFAULT -1;");
        	database.execSQL("ALTER TABLE Subscription ADD COLUMN uniqueId text;");
        	database.execSQL("ALTER TABLE Subscription ADD COLUMN createDate Integer DEFAULT 0;");
        	database.execSQL("ALTER TABLE Subscription ADD COLUMN article_id text;");
        	database.execSQL("ALTER TABLE OMIAEventArticle ADD COLUMN uniqueId text;");
        	database.execSQL("ALTER TABLE AudioBookList ADD COLUMN uniqueId2 text;");
        }
    };
    
    /**
     * Version 40 creates the two common-module tables.
     */
    private static Patch PATCH_V_40 = new Patch() {
        @Override
        public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL(new CommonModuleTable(db).getCreateTableCMD());
			database.execSQL(new CommonModuleDataTable(db).getCreateTableCMD());
        }
    };
    
	/**
	 * Version 41 creates SearchResult; its index is added by PATCH_V_43.
	 */
	private static Patch PATCH_V_41 = new Patch() {
		@Override
		public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL(new SearchResultTable(db).getCreateTableCMD());
		}
	};

	/**
	 * Version 42 creates DownloadHistory; its index is rebuilt by PATCH_V_43.
	 */
	private static Patch PATCH_V_42 = new Patch() {
		@Override
		public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL(new DownloadHistoryTable(db).getCreateTableCMD());
		}
	};

	/**
	 * Version 43 settles the two indexes, adds font columns to BookSetting and flag columns to
	 * BookDetail, and creates Summary.
	 */
	private static Patch PATCH_V_43 = new Patch() {
		@Override
		public void apply(HamiDatabase db, SQLiteDatabase database) {
			// Dropping first and recreating means the index ends up as defined here whether or not
			// an older index of that name existed; IF EXISTS and IF NOT EXISTS keep both
			// statements from throwing.
			database.execSQL("DROP INDEX IF EXISTS DownloadHistory_userId_idx");
			database.execSQL("CREATE INDEX IF NOT EXISTS DownloadHistory_userId_idx ON DownloadHistory(userId)");

			// IF NOT EXISTS lets this succeed whether or not the SearchResult index is already
			// present.
			database.execSQL("CREATE INDEX IF NOT EXISTS SearchResult_userId_idx ON SearchResult(userId)");

			database.execSQL("ALTER TABLE BookSetting ADD COLUMN font Integer;");
			database.execSQL("ALTER TABLE BookSetting ADD COLUMN blFont Integer;");
			database.execSQL("ALTER TABLE BookSetting ADD COLUMN blLineHeight Real;");

			// Existing books read 0 in both new flags.
			database.execSQL("ALTER TABLE BookDetail ADD COLUMN summary_flag Integer DEFAULT 0;");
			database.execSQL("ALTER TABLE BookDetail ADD COLUMN tts_audio_flag Integer DEFAULT 0;");

			// Summary is created without its userId index here; initCreateFinish adds that index
			// only when the database is built from scratch.
			database.execSQL(new SummaryTable(db).getCreateTableCMD());
		}
	};

	/**
	 * Version 44 adds realOrder to ChapterDetail; existing rows read -1.
	 */
	private static Patch PATCH_V_44 = new Patch() {
		@Override
		public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL("ALTER TABLE ChapterDetail ADD COLUMN realOrder Integer DEFAULT -1;");
		}
	};

	/**
	 * Version 45 adds the two BlogCategoryData indexes; IF NOT EXISTS lets this succeed on
	 * databases that already have them.
	 */
	private static Patch PATCH_V_45 = new Patch() {
		@Override
		public void apply(HamiDatabase db, SQLiteDatabase database) {
			database.execSQL("CREATE INDEX IF NOT EXISTS BlogCategoryData_categoryId_idx ON BlogCategoryData(categoryId);");
			database.execSQL("CREATE INDEX IF NOT EXISTS BlogCategoryData_articleId_idx ON BlogCategoryData(articleId);");
		}
	};

    /**
     * Element k is the patch for version k + 2. Java runs static initializers in text order, so
     * this array must stay below every PATCH_V_n field; placed above them, it would capture nulls.
     * A new version appends its patch at the end, and DATABASE_VER rises by one to match.
     */
    private static final Patch[] PATCHES = new Patch[]{
    	PATCH_V_2,
        PATCH_V_3,
        PATCH_V_4,
    	PATCH_V_5,
    	PATCH_V_6,
    	PATCH_V_7,
    	PATCH_V_8,
    	PATCH_V_9,
    	PATCH_V_10,
        PATCH_V_11,
    	PATCH_V_12,
    	PATCH_V_13,
    	PATCH_V_14,
    	PATCH_V_15,
    	PATCH_V_16,
    	PATCH_V_17,
    	PATCH_V_18,
    	PATCH_V_19,
    	PATCH_V_20,
    	PATCH_V_21,
    	PATCH_V_22,
    	PATCH_V_23,
    	PATCH_V_24,
    	PATCH_V_25,
    	PATCH_V_26,
    	PATCH_V_27,
    	PATCH_V_28,
    	PATCH_V_29,
    	PATCH_V_30,
    	PATCH_V_31,
    	PATCH_V_32,
    	PATCH_V_33,
    	PATCH_V_34,
    	PATCH_V_35,
    	PATCH_V_36,
    	PATCH_V_37,
    	PATCH_V_38,
    	PATCH_V_39,
		PATCH_V_40,
		PATCH_V_41,
		PATCH_V_42,
		PATCH_V_43,
		PATCH_V_44,
		PATCH_V_45,
    	
    };
}
