/*
 * Opens a downloaded or imported EPUB from its extract directory. It parses the book on a worker
 * thread into one chapter entry per readable spine file, then builds the pager on the main thread
 * at the requested place or where the book was left. Page fragments report loads, taps, page
 * turns, selections and read-aloud requests through the listeners that mReaderListener hands out.
 * The activity answers by moving the pager, storing the position, bookmarks and highlights through
 * BookLogic, and showing menus. toPosition and getChapterData convert between pager positions and
 * chapter indexes, reversing the order for right-to-left books. The callbacks share a pending
 * start percent, the current selection and a pending read-aloud position.
 */
package com.cyvoria.eReader.activity.epub;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.actionbar.HighLightQuickAction;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CommunicationLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.GetTtsAudioRequestParam;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.service.TTSBaseService;
import com.cyvoria.eReader.service.TTSinReaderService;
import com.cyvoria.eReader.util.dictionary.DictionaryHelper;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyTTSButtonShowHideEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetTtsLinkResult;
import com.cyvoria.eReader.util.translate.TranslationHelper;
import com.cyvoria.eReader.util.wiki.WikiHelper;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.newepub.SelectionObj;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.Preference;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.util.KVStore;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.PagingEnableViewPager;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewAdapter;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.newepub.NewEPubRenderView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reader for reflowable EPUB books (formats 0 and 7). Each spine file of the book is one pager
 * item (EPubPreviewPageFragment); the pages inside a file are turned by its render view, and the
 * pager moves on at the file's edge. The last pager item is the read-finish page. Vertical books
 * (and right-to-left book-life books) run from right to left, so their first file is the last item.
 */
public class NewEpubReaderActivity extends BaseReaderActivity implements
        EPubPreviewAdapter.EPubPreviewListener, EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 {

    /**
     * Request code of the system write-settings screen opened by askSettingPermission.
     */
    private static final int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    /** What the page fragments ask of their reader. */
    public interface NewEPubReaderListener {
        NewEPubRenderView.PageEventListener getPageEventListener();

        NewEPubRenderView.DataProcessListener getDataProcessListener();

        NewEPubRenderView.SelectionListener getSelectionListener();

        NewEPubRenderView.TTSListener getTTSListener();
    }

    /** The highlight colours of the selection menu, in its colour item order (3 to 6). */
    private static final String[] HIGHLIGHT_COLORS = {"rgba(82,209,246,0.3)", "rgba(255,222,0,0.3)",
            "rgba(255,121,249,0.3)", "rgba(199,237,108,0.3)"};

    /** The page colours of the tool bar's colour modes (ReaderToolViewV6.ReaderColorMode order). */
    private static final String[] READER_COLORS = {"#FFFFFF", "#ECE1CB", "#CCDDED", "#D3D3D3", "#4A4A4A"};

    /**
     * Main-thread handler; the worker in initReader and any other caller post UI work through it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUserID;
    private String mBookID;
    private String mBookName;
    /**
     * Table-of-contents id from the extras, "-1" when absent; getStartChapterIndex matches it, and
     * the error dialogs get it back.
     */
    private String mChapter;
    private boolean mIsImportBook;
    private boolean mIsBookLife;
    private boolean mIsEDMBook;
    private boolean mIsRecommendBook;
    /**
     * True only for a trial book whose limitation list is non-empty; mChapterList then holds only
     * the files it may read.
     */
    private boolean mIsRecommendBookHaveReadLimit = false;
    /**
     * Makes the finish page the article page, and is also given to the tool view as its
     * recommend-book answer.
     */
    private boolean mIsSingleChapter;
    /**
     * Compared with the reflowable EPUB format constant when the adapter is built, and passed on
     * to the quick menu.
     */
    private int mFormat;

    /**
     * Loaded on the worker before the pager is built, because isReverse needs it for books that
     * are not book-life books; updateBookSetting replaces it.
     */
    private BookSetting mBookSetting;
    /**
     * Page direction from the package, empty when the book gives none; only book-life books use it
     * in isReverse.
     */
    private String mDirection = "";
    private String mContentPath;
    /**
     * Chapter entries in reading order. Index i is chapter index i, and its chapter id is the
     * 1-based spine number, so the ids skip numbers when a read limit drops files.
     */
    private final ArrayList<NewEPubChapterData> mChapterList = new ArrayList<NewEPubChapterData>();
    private ArrayList<EPubChapterItem> mTocList = new ArrayList<EPubChapterItem>();

    private PagingEnableViewPager mViewPager;
    private EPubPreviewAdapter mAdapter;
    private FrameLayout popLayout;
    private ReaderLoadingView loadingView;
    /**
     * Non-null while the write-settings prompt is up.
     */
    private KollectDialogFragment permissionAskingDialogFragment;
    private ReaderToolViewV6 mToolView;
    private ReaderQuickMenuFragment mQuickMenuFragment;
    /**
     * The selection menu on screen, or null; showHighLightMenu closes any earlier one first.
     */
    private HighLightQuickAction mHighLightMenu;
    /**
     * The selection or stored highlight the menu acts on; each new selection or highlight tap
     * replaces it.
     */
    private SelectionObj mSelection;
    /** The position the book was left at, applied once its file has loaded; -1 when none is due. */
    private double mStartPercent = -1;
    /**
     * Pager position opened first; selecting any other page cancels the pending start percent.
     */
    private int mStartPosition = -1;
    /**
     * Set once the read-aloud service has been given a stream, so that finish stops it.
     */
    private boolean mIsTTSStarted = false;
    /** The book has streamed read-aloud (its tts_audio_flag, with TTS on in the settings): the play button shows. */
    private boolean mHasTTSAudio = false;
    /** The pager position whose chapter's stream address was asked of books/tts_link; -1 when none is due. */
    private int mTTSPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the extras check, so the unregister in onDestroy has a matching
        // register even when the reader closes at once.
        BusProvider.getInstance().register(mEventBusHandler);

        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        // Without extras there is no book to open, so the reader closes.
        if (extras == null) {
            finish();
            return;
        }
        mBookID = extras.getString(BookLogic.EXTRAS_BOOKID_STRING);
        mBookName = extras.getString("bookname", "");
        // The default "-1" matches no table-of-contents id, so the book opens where it was left.
        mChapter = extras.getString(BookLogic.EXTRAS_CHAPTER_INT, "-1");
        mFormat = extras.getInt("format", 0);
        mIsImportBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_IMPORT, false);
        mIsBookLife = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_BOOKLIFE, false);
        mIsEDMBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_EDM, false);
        mIsRecommendBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_RECOMMEND, false);
        mIsSingleChapter = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_SINGLE_CHAPTER, false);

        // 螢幕截圖防護
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            // With the capture preference off, FLAG_SECURE keeps this window out of screenshots
            // and screen recordings.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mUserID = SystemManager.getInstance().getCurrentUser();
        BookInfo bookInfo = BookLogic.getInstance().getBookInfo(mUserID, mBookID);
        mHasTTSAudio = bookInfo != null && bookInfo.tts_audio_flag && BookShelfLogic.getInstance().getTTSFunction();
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        // Marks a reader as open in the user's in-memory store; onDestroy sets it back to -1.
        setReaderOpenedType("0");
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);

        setContentView(R.layout.reader_new_epub_activity_layout);
        mViewPager = findViewById(R.id.new_epub_previewPager);
        popLayout = findViewById(R.id.popLayout);
        mToolView = findViewById(R.id.reader_tool_view);
        // Tool-bar taps and its questions come back through the two listener fields below.
        mToolView.init(ReaderToolViewV6.READER_TOOL_TYPE_EPUB, mReaderToolListener, mReaderToolDataListener);

        // The loading overlay goes up before parsing starts; onLoadFinished takes it down once the
        // visible file has loaded.
        initReaderLoadingView();
        initReader();
    }

    @Override
    public void finish() {
        // The position read last goes to the sync, and read-aloud stops with the reader.
        SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), mBookID);
        // A stop is sent only when a stream was started, so closing a reader that never read aloud
        // sends nothing to the service.
        if (mIsTTSStarted) {
            startService(new Intent(this, TTSinReaderService.class).setAction(TTSBaseService.ACTION_STOP));
            mIsTTSStarted = false;
        }
        // The highlight popup is closed before the window goes.
        dismissHighLightMenu();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        setReaderOpenedType("-1");
        BusProvider.getInstance().unregister(mEventBusHandler);
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        // mAdapter is still null when parsing failed or never finished.
        if (mAdapter != null) {
            mAdapter.clearAllPage();
        }
        super.onDestroy();
    }

    private void initReaderLoadingView() {
        loadingView = new ReaderLoadingView(this);
        loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        loadingView.setReaderLoadingViewListener(type -> {
            // Back from the loading view closes the reader; a tap after a failure or a timeout
            // shows loading again and repeats initReader.
            if (type == ReaderLoadingView.ReaderLoadingViewType.PRESS_BACK) {
                finish();
            } else if (type == ReaderLoadingView.ReaderLoadingViewType.PRESS_FAIL
                    || type == ReaderLoadingView.ReaderLoadingViewType.PRESS_TIMEOUT) {
                loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                initReader();
            }
        });
        showLoadingView();
    }

    private void showLoadingView() {
        mHandler.post(() -> {
            // The check keeps a repeated show from adding the overlay twice; ViewGroup.addView
            // refuses a view that already has a parent.
            if (popLayout.indexOfChild(loadingView) == -1) {
                popLayout.addView(loadingView);
            }
        });
    }

    public void closeLoadingView() {
        // Posted, so it can be called from any thread; removing a view that is not a child changes
        // nothing.
        mHandler.post(() -> popLayout.removeView(loadingView));
    }

    /**
     * Imported and downloaded books are both read from the book's extract directory (a trial's own). Parsing runs
     * off the main thread; the pager is built on it afterwards.
     */
    private void initReader() {
        // A new single-thread executor on each call; shutting it down right after queuing lets the
        // one task run and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            BookInfo book = BookLogic.getInstance().getBookInfo(mUserID, mBookID); // a downloaded trial lies in the trial directory
            String workingDirectory = BookManager.getInstance().getBookExtractDirPath(mBookID, book != null && book.getBookDownloadedIsTrial());
            // An extracted book has a META-INF folder. Without one, the not-found dialog is posted
            // to the main thread and no pager is built.
            if (!new File(workingDirectory, "META-INF").exists()) {
                mHandler.post(() -> BookLogic.getInstance().openBookNotFoundDialog(NewEpubReaderActivity.this, mUserID, mBookID, mChapter, mIsImportBook, false));
                return;
            }
            NewEPubParser parser = new NewEPubParser(mUserID, mBookID, workingDirectory);
            // A failed parse, or a chapter list left empty (for example a read limit that admits
            // no file), ends in the error dialog.
            if (!parser.parse() || !initChapterList(parser)) {
                openBookErrorMsg();
                return;
            }
            // Read here, before initPreviewPager is posted, because building the pager calls
            // isReverse, which reads it.
            mBookSetting = BookLogic.getInstance().getBookSetting();
            mHandler.post(this::initPreviewPager);
        });
        executor.shutdown();
    }

    /**
     * One chapter entry per spine file, titled from the table of contents. A trial book with a
     * read limit keeps only the files it may read.
     */
    private boolean initChapterList(NewEPubParser parser) {
        EPubInfo info = parser.getCPEPubInfo();
        mContentPath = parser.getContentPath();
        // A missing direction becomes an empty string, so isReverse can compare it without a null
        // check.
        mDirection = info.direction != null ? info.direction : "";
        mTocList = info.chapterList;

        ArrayList<Integer> canReadPages = null;
        if (mIsRecommendBook) {
            canReadPages = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookID);
            // Null and empty lists both mean no limit, and then every file is kept.
            mIsRecommendBookHaveReadLimit = canReadPages != null && canReadPages.size() > 0;
        }
        // An empty name from the extras is replaced by the package title.
        if (mBookName == null || mBookName.isEmpty()) {
            mBookName = info.title;
        }

        // Cleared so that a retry from the loading view does not append a second copy.
        mChapterList.clear();
        for (int i = 0; i < info.pageList.size(); i++) {
            // Spine numbers are 1-based: with a list of [1, 2, 5], only the first, second and
            // fifth files are kept, with ids "1", "2" and "5".
            if (mIsRecommendBookHaveReadLimit && !canReadPages.contains(i + 1)) {
                continue;
            }
            String href = info.pageList.get(i);
            EPubChapterItem tocItem = findTocItem(info, href);
            // A file with no table-of-contents entry gets an empty title and is still shown in the
            // catalogue.
            mChapterList.add(new NewEPubChapterData(mBookID, mBookName, href, String.valueOf(i + 1),
                    tocItem != null ? tocItem.chapterTitle : "", tocItem == null || tocItem.showInCatalog,
                    tocItem != null ? tocItem.filePathTag : ""));
        }
        return mChapterList.size() > 0;
    }

    /**
     * Returns the first table-of-contents entry whose path is the file itself or the file plus a
     * fragment: "ch2.xhtml" matches "ch2.xhtml" and "ch2.xhtml#s1" but not "ch20.xhtml". Returns
     * null when there is none.
     */
    private static EPubChapterItem findTocItem(EPubInfo info, String href) {
        for (EPubChapterItem item : info.chapterList) {
            String path = item.filePath;
            if (path != null && (path.equals(href) || path.startsWith(href + "#"))) {
                return item;
            }
        }
        return null;
    }

    private boolean isReverse() {
        // Book-life books reverse when the package direction is "rtl" in any letter case; others
        // reverse when the vertical-text setting is on, so mBookSetting must be loaded by then.
        return mIsBookLife ? "rtl".equalsIgnoreCase(mDirection) : mBookSetting.isVertical();
    }

    /** Pager items: every chapter file plus the read-finish page. */
    private int getItemCount() {
        return mChapterList.size() + 1;
    }

    private int toPosition(int chapterIndex) {
        // With 5 files there are 6 items. Reversed, chapter 0 sits at position 5 and chapter 4 at
        // position 1, with the finish page at 0; otherwise chapter i is at position i and the
        // finish page at 5.
        return isReverse() ? getItemCount() - 1 - chapterIndex : chapterIndex;
    }

    private boolean isLastPagePosition(int position) {
        // The finish page is at the far end of reading order: position 0 when reversed, otherwise
        // the last position.
        return isReverse() ? position == 0 : position == getItemCount() - 1;
    }

    private void initPreviewPager() {
        // The count given includes the finish page; the reflow flag is true only for the
        // reflowable EPUB format.
        mAdapter = new EPubPreviewAdapter(getSupportFragmentManager(), this, mContentPath, getItemCount(), mFormat == BookDBManager.BOOK_FORMAT_EPUB_REFLOW,
                mIsImportBook, this, this, mReaderListener, mBookID, mIsBookLife, mDirection,
                mIsRecommendBookHaveReadLimit, false);
        // The pager does not restore a saved item of its own; the start position always comes from
        // getStartChapterIndex.
        mViewPager.setSaveEnabled(false);
        mViewPager.setAdapter(mAdapter);
        // Pages are turned inside the render views; the pager itself is swiped only on the
        // read-finish page.
        mViewPager.setPagingEnabled(false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping is allowed only on the finish page, so the reader can swipe back from
                // it.
                mViewPager.setPagingEnabled(isLastPagePosition(position));
                // The popup belongs to the previous page's selection, so it closes on any page
                // change.
                dismissHighLightMenu();
                if (position != mStartPosition) {
                    // The reader moved on before the file it was left in had loaded.
                    mStartPercent = -1;
                }
                // While a start percent is pending, the new file's first page would overwrite the
                // stored position, so saving waits until the percent is applied.
                if (mStartPercent < 0) {
                    saveReadState(position);
                }
                EPubPreviewPageFragment fragment = getPageFragment(position);
                // A fragment still loading is skipped here; its own load callback follows later.
                if (fragment != null && fragment.isInitFinished()) {
                    fragment.onChangeChapter();
                }
            }
        });
        // getStartChapterIndex also sets mStartPercent, which onLoadFinished applies once this
        // file has loaded.
        mStartPosition = toPosition(getStartChapterIndex());
        mViewPager.setCurrentItem(mStartPosition, false);
    }

    /**
     * The chapter extra is a table-of-contents id; the file it points to is opened at the percent
     * extra (within the file, 0-100 as bookmarks keep it; -1 for its start). -1 or an unknown id
     * opens the book where it was left (the last-read row), else at the first file.
     */
    private int getStartChapterIndex() {
        for (EPubChapterItem item : mTocList) {
            // Only an entry with a file path can be opened; the part after "#" is dropped when
            // comparing it with the kept file names.
            if (item.id != null && item.id.equals(mChapter) && item.filePath != null) {
                String href = item.filePath.split("#")[0];
                for (int i = 0; i < mChapterList.size(); i++) {
                    if (href.equals(mChapterList.get(i).getHtmlFileName())) {
                        // The extra is a percent from 0 to 100: 40 becomes 0.4, and the default -1
                        // becomes -0.01, which is below zero and so leaves no pending start.
                        mStartPercent = getIntent().getDoubleExtra(BookLogic.EXTRAS_PERCENT_DOUBLE, -1) / 100;
                        return i;
                    }
                }
            }
        }
        // With no table-of-contents match, the last-read row's chapter id is looked up among the
        // kept files. A file dropped by a read limit falls through to the first file.
        String lastChapter = BookLogic.getInstance().getLastReadChapter(mBookID);
        for (int i = 0; i < mChapterList.size(); i++) {
            if (mChapterList.get(i).getChapterId().equals(lastChapter)) {
                mStartPercent = BookLogic.getInstance().getLastReadPercent(mBookID);
                return i;
            }
        }
        return 0;
    }

    private EPubPreviewPageFragment getPageFragment(int position) {
        // Returns null before the adapter exists, for positions outside it, and when the item at
        // the position is not a page fragment.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return null;
        }
        Object item = mAdapter.instantiateItem(mViewPager, position);
        return item instanceof EPubPreviewPageFragment ? (EPubPreviewPageFragment) item : null;
    }

    private void openBookErrorMsg() {
        // Posted because the worker thread in initReader calls this too.
        mHandler.post(() -> BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, mUserID, mBookID, mChapter, 0, BookLogic.BookErrorType.BookError));
    }

    private void setReaderOpenedType(String openedType) {
        // The value is kept in memory only, under the user id plus a fixed suffix; only "0" and
        // "-1" are passed in.
        KVStore.putIntMemory(HBApplication.getAppContext(), mUserID + "readerOpenedType", Integer.parseInt(openedType));
    }

    //-------------------------------------------------------------------------------------------
    // Page fragments
    //-------------------------------------------------------------------------------------------

    @Override
    public BookSetting getBookSettingData() {
        // Null until initReader has loaded the setting.
        return mBookSetting;
    }

    @Override
    public NewEPubChapterData getChapterData(int pageNumber) {
        // The inverse of toPosition: reversed with 6 items, position 1 gives chapter index 4. Only
        // chapter positions have an entry; the finish-page position does not.
        int index = isReverse() ? getItemCount() - 1 - pageNumber : pageNumber;
        return mChapterList.get(index);
    }

    private final NewEPubRenderView.PageEventListener mPageEventListener = new NewEPubRenderView.PageEventListener() {
        @Override
        public void onLoadFinished(int position, int pageCount) {
            EPubPreviewPageFragment fragment = getPageFragment(position);
            if (fragment != null) {
                // The fragment's own spinner goes, and the file's stored highlights are drawn on
                // the freshly loaded page.
                fragment.closeLoadingView();
                restoreHighLights(position);
            }
            // Only the visible file takes down the overall overlay and uses the pending start.
            if (position == mViewPager.getCurrentItem()) {
                closeLoadingView();
                if (mStartPercent >= 0 && fragment != null) {
                    double percent = mStartPercent;
                    // Cleared before changePage, so the page change it causes is saved by
                    // onPageChanged rather than held back.
                    mStartPercent = -1;
                    fragment.changePage(percent);
                }
            }
        }

        @Override
        public void onClickBody(int position) {
            dismissHighLightMenu();
            // Taps toggle the tool bar; the play button is announced with it only when the book
            // has streamed audio, and hidden with it.
            if (mToolView.getVisibility() == View.VISIBLE) {
                mToolView.close();
                BusProvider.getInstance().post(new NotifyTTSButtonShowHideEvent(false));
            } else {
                mToolView.show();
                BusProvider.getInstance().post(new NotifyTTSButtonShowHideEvent(mHasTTSAudio));
            }
        }

        @Override
        public void onPageChanged(int position) {
            // Only the visible file's page turns are saved, and none while a start percent is
            // pending.
            if (position == mViewPager.getCurrentItem() && mStartPercent < 0) {
                saveReadState(position);
            }
        }

        /**
         * Moves to the next pager item in the touched direction. Going back in reading order lands
         * on the last page of the previous file.
         */
        @Override
        public void onTurnOverEdge(int position, NewEPubRenderView.PageScrollDirection direction) {
            // Edge events from neighbouring off-screen files are ignored.
            if (position != mViewPager.getCurrentItem()) {
                return;
            }
            // LEFT lowers the position. Not reversed, LEFT at 3 goes to 2, the previous file,
            // which opens at its end. Reversed, LEFT at 3 also goes to 2, but that is the next
            // file, which opens where it loads.
            int target = position + (direction == NewEPubRenderView.PageScrollDirection.LEFT ? -1 : 1);
            boolean isBackward = (direction == NewEPubRenderView.PageScrollDirection.LEFT) != isReverse();
            // Past either end nothing moves; only going back before the first file shows the
            // top-of-book message.
            if (target < 0 || target >= mAdapter.getCount()) {
                if (isBackward) {
                    Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_top_of_book, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            mViewPager.setCurrentItem(target, UserPreferencesManager.getInstance().getPrefPageTurningAnimation());
            EPubPreviewPageFragment fragment = getPageFragment(target);
            if (isBackward && fragment != null) {
                // 1.0 opens the previous file at its last page.
                fragment.changePage(1.0d);
            }
        }

        /** A link to another file of the book opens that file at the linked tag. */
        @Override
        public void onClickLink(int position, String url) {
            Uri uri = Uri.parse(url);
            // Links with any scheme other than file go to the system with ACTION_VIEW; if no app
            // can open them, the tap does nothing.
            if (!"file".equals(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link.
                }
                return;
            }
            String path = uri.getPath() != null ? uri.getPath() : "";
            for (int i = 0; i < mChapterList.size(); i++) {
                // A link ending in /text/ch2.xhtml#n3 matches the kept file "ch2.xhtml" and passes
                // "#n3" to its page. When no kept file matches, nothing happens.
                if (path.endsWith("/" + mChapterList.get(i).getHtmlFileName())) {
                    int target = toPosition(i);
                    mViewPager.setCurrentItem(target, false);
                    EPubPreviewPageFragment fragment = getPageFragment(target);
                    if (fragment != null && uri.getFragment() != null) {
                        fragment.openLink("#" + uri.getFragment());
                    }
                    return;
                }
            }
        }
    };

    private final NewEPubRenderView.DataProcessListener mDataProcessListener = new NewEPubRenderView.DataProcessListener() {
        @Override
        public void onOpenBookError(int position) {
            // Any page's load error shows the book error dialog.
            openBookErrorMsg();
        }

        @Override
        public void onShowToast(int type) {
            // Only types 7 and 8 show a message; other types do nothing.
            if (type == 7) {
                Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_toast_login_for_drawline, Toast.LENGTH_SHORT).show();
            } else if (type == 8) {
                Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_toast_vertical_no_drawline, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /** A selection opens the highlight menu; a tap on a stored highlight opens it to delete or note it. */
    private final NewEPubRenderView.SelectionListener mSelectionListener = new NewEPubRenderView.SelectionListener() {
        @Override
        public void onSelectionChanged(int position, SelectionObj selection, Rect rect) {
            // A null selection means it was cleared, so the popup closes.
            if (selection == null) {
                dismissHighLightMenu();
                return;
            }
            mSelection = selection;
            showHighLightMenu(false, rect);
        }

        @Override
        public void onClickHighLight(int position, SelectionObj highLight) {
            mSelection = highLight;
            // A stored highlight comes with no rectangle, so the top half of the pager stands in.
            // The menu goes above the pager, or at its middle when there is no room above.
            showHighLightMenu(true, new Rect(0, 0, mViewPager.getWidth(), mViewPager.getHeight() / 2));
        }
    };

    /**
     * Read-aloud through TTSinReaderService, as the book info page does: the chapter's HLS address
     * is asked of books/tts_link (in the voice set in the settings), and the answer starts the
     * service with it and the book and chapter as titles.
     */
    private final NewEPubRenderView.TTSListener mTTSListener = new NewEPubRenderView.TTSListener() {
        @Override
        public void onTTSPlay(int position) {
            // Remembered so that the answer event can title the stream and check that a request is
            // pending; a later tap replaces it.
            mTTSPosition = position;
            // The chapter is sent as the spine number, with the voice tone from the settings.
            CommunicationLogic.getInstance().getTtsAudio(new GetTtsAudioRequestParam(UserPreferencesManager.getInstance().getSessionId(), mBookID,
                    getChapterNo(position), "", String.valueOf(UserPreferencesManager.getInstance().getPrefTTSOptionTone())));
        }

        @Override
        public void onTTSPause(int position) {
            // Pause and speed changes go straight to the service, with no server round trip.
            startService(new Intent(NewEpubReaderActivity.this, TTSinReaderService.class).setAction(TTSBaseService.ACTION_PAUSE));
        }

        @Override
        public void onTTSSpeed(float speed) {
            startService(new Intent(NewEpubReaderActivity.this, TTSinReaderService.class)
                    .setAction(TTSBaseService.ACTION_SET_SPEED).putExtra(TTSBaseService.SPEED_VALUE, speed));
        }
    };

    private final Object mEventBusHandler = new Object() {
        @Subscribe
        public void onGetTtsLinkResult(RequestEventGetTtsLinkResult event) {
            // Ignored unless a request from this reader is pending, the call succeeded, the answer
            // is for this book, and it has at least one entry.
            if (mTTSPosition < 0 || event.eventType != RequestEventGetTtsLinkResult.EventType.SUCCESS
                    || !mBookID.equals(event.serverTtsLink.getBookId()) || event.serverTtsLink.getData().isEmpty()) {
                return;
            }
            Intent intent = new Intent(NewEpubReaderActivity.this, TTSinReaderService.class);
            intent.setAction(TTSBaseService.ACTION_INIT);
            // Only the first entry's stream address is played.
            intent.putExtra(TTSBaseService.EXTRA_URL, event.serverTtsLink.getData().get(0).getStream_url());
            intent.putExtra(TTSBaseService.MAIN_TITLE, mBookName);
            intent.putExtra(TTSBaseService.SUB_TITLE, getChapterData(mTTSPosition).getChapterTitle());
            startService(intent);
            mIsTTSStarted = true;
            // Cleared so that a later result without a new tap starts nothing.
            mTTSPosition = -1;
        }
    };

    /**
     * Handed to the adapter, which passes these four listeners to each page fragment.
     */
    private final NewEPubReaderListener mReaderListener = new NewEPubReaderListener() {
        @Override
        public NewEPubRenderView.PageEventListener getPageEventListener() {
            return mPageEventListener;
        }

        @Override
        public NewEPubRenderView.DataProcessListener getDataProcessListener() {
            return mDataProcessListener;
        }

        @Override
        public NewEPubRenderView.SelectionListener getSelectionListener() {
            return mSelectionListener;
        }

        @Override
        public NewEPubRenderView.TTSListener getTTSListener() {
            return mTTSListener;
        }
    };

    //-------------------------------------------------------------------------------------------
    // Position, bookmarks, highlights
    //-------------------------------------------------------------------------------------------

    private EPubPreviewPageFragment getCurrentPageFragment() {
        // Null before the pager exists and whenever the current item gives no page fragment.
        return mViewPager != null ? getPageFragment(mViewPager.getCurrentItem()) : null;
    }

    /** The spine number of the file at a pager position, as the chapter of the reading rows. */
    private String getChapterNo(int position) {
        // Uses the same reversed mapping: with 6 items reversed, position 1 is chapter index 4,
        // whose id could be "5", or higher under a read limit.
        return getChapterData(position).getChapterId();
    }

    /** The last-read row keeps the file and the fraction of it read. */
    private void saveReadState(int position) {
        EPubPreviewPageFragment fragment = getPageFragment(position);
        if (fragment != null) {
            // Stores the fraction the fragment reports (the bookmark code multiplies the same
            // value by 100). Nothing is saved when the position has no page fragment.
            BookLogic.getInstance().updateBookLastReadTimeByRate(mBookID, getChapterNo(position), fragment.getCurrentPagePercent());
        }
    }

    /** Opens a file (chapter index in reading order) at a fraction of it. */
    private void jumpTo(int chapterIndex, double percent) {
        // Out-of-range indexes, including the -1 from findChapterIndex, leave the page where it
        // is.
        if (chapterIndex < 0 || chapterIndex >= mChapterList.size()) {
            return;
        }
        int target = toPosition(chapterIndex);
        mViewPager.setCurrentItem(target, false);
        EPubPreviewPageFragment fragment = getPageFragment(target);
        if (fragment != null) {
            fragment.changePage(percent);
        }
    }

    private int findChapterIndex(String chapterNo) {
        for (int i = 0; i < mChapterList.size(); i++) {
            if (mChapterList.get(i).getChapterId().equals(chapterNo)) {
                return i;
            }
        }
        // -1 when the id is not among the kept files.
        return -1;
    }

    private boolean isBookMarked() {
        EPubPreviewPageFragment fragment = getCurrentPageFragment();
        if (fragment == null) {
            return false;
        }
        // Checks for a mark inside the page's span in percent: a page from 0.25 to 0.30 of the
        // file checks between 25 and 30.
        return BookLogic.getInstance().checkBookMarkExistByPercent(mBookID, getChapterNo(mViewPager.getCurrentItem()),
                fragment.getCurrentPagePercent() * 100, fragment.getNextPagePercent() * 100);
    }

    /** Marks the page shown, or removes its mark; members only, as in the other readers. */
    private void toggleBookMark() {
        // Guests are asked to log in, and experience accounts get their own message; neither
        // changes anything.
        if (!PersonalLogic.getInstance().isLogin()) {
            Toast.makeText(this, getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
            return;
        } else if (PersonalLogic.getInstance().isExperience()) {
            showToast(getResources().getString(R.string.experience_toast_no_favorite));
            return;
        }
        EPubPreviewPageFragment fragment = getCurrentPageFragment();
        if (fragment == null) {
            return;
        }
        int position = mViewPager.getCurrentItem();
        double percent = fragment.getCurrentPagePercent() * 100;
        double nextPercent = fragment.getNextPagePercent() * 100;
        if (isBookMarked()) {
            // A mark inside the page's span is removed (the delete takes the chapter as an int);
            // otherwise one is added at the page start.
            BookLogic.getInstance().deleteCurrentUserBookmarkByPercent(mBookID, Integer.parseInt(getChapterNo(position)), percent, nextPercent);
        } else {
            BookLogic.getInstance().insertBookMarkByPercent(mBookID, getChapterNo(position), percent, percent, nextPercent, "");
        }
        // Logged as a bookmark action whether the mark was added or removed.
        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.BOOKMARK,
                BookLogManager.MyDocSubType.BOOKMARK_MARK, true);
    }

    /** The stored highlights of a file are drawn again by its page script. */
    private void restoreHighLights(int position) {
        EPubPreviewPageFragment fragment = getPageFragment(position);
        if (fragment == null) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        // Each stored row of this file's chapter number becomes a selection string tagged with
        // this pager position.
        for (BookDrawLine line : BookLogic.getInstance().getBookDrawLineByChapter(mBookID, Integer.parseInt(getChapterNo(position)))) {
            SelectionObj selection = new SelectionObj(position);
            selection.setStartOffset(line.getStartOffset());
            selection.setEndOffset(line.getEndOffset());
            selection.setColor(line.getColor());
            selection.setId(line.get_id());
            list.add(selection.toArrayString());
        }
        // The whole list goes each time, empty after the last highlight is deleted.
        fragment.restoreHighLight(list);
    }

    private void showHighLightMenu(boolean isExisting, Rect rect) {
        dismissHighLightMenu();
        mHighLightMenu = new HighLightQuickAction(this, 0);
        mHighLightMenu.addHighLightActionItem(isExisting);
        // isExisting is captured for this menu, so item 1 deletes a row only when a stored
        // highlight was tapped.
        mHighLightMenu.setOnActionItemClickListener((source, pos, actionId) -> onHighLightMenuItem(pos, isExisting));
        // The rectangle is in pager coordinates, as HighLightQuickAction.show expects of its
        // anchor.
        mHighLightMenu.show(mViewPager, rect);
    }

    private void dismissHighLightMenu() {
        if (mHighLightMenu != null) {
            HighLightQuickAction menu = mHighLightMenu;
            // Cleared before dismissing, so code reached from the close finds no menu.
            mHighLightMenu = null;
            menu.dismiss();
        }
    }

    /** Items of the selection menu: 0 colours, 1 cancel/delete, 2 note, 3-6 colour, 7 search, 8 translate. */
    private void onHighLightMenuItem(int pos, boolean isExisting) {
        // Kept in a local because the callbacks below run later, when mSelection may already hold
        // a new selection.
        SelectionObj selection = mSelection;
        if (selection == null) {
            return;
        }
        String text = selection.getText();
        if (pos == 0) {
            // Item 0 swaps the cells for the colours in the same popup and returns early, keeping
            // the selection open for the colour choice.
            mHighLightMenu.addHighLightColorActionItem();
            return;
        } else if (pos == 1) {
            // On a new selection item 1 only ends it; on a stored highlight it deletes the row and
            // redraws what is left in that file.
            if (isExisting) {
                BookLogic.getInstance().deleteDrawLineByChapter(toDrawLine(selection));
                restoreHighLights(selection.getPosition());
            }
        } else if (pos == 2) {
            showMemoDialog(selection);
        } else if (pos >= 3 && pos <= 6) {
            // Item 4 picks HIGHLIGHT_COLORS[1]; the chosen colour is also stored as the default
            // for notes.
            selection.setColor(HIGHLIGHT_COLORS[pos - 3]);
            UserPreferencesManager.getInstance().saveHighLightLastColor(selection.getColor());
            saveHighLight(selection, null);
        } else if (pos == 7) {
            lookUp(selection.getPosition(), text);
        } else if (pos == 8) {
            // Translates from an automatically detected language into Traditional Chinese (zh-TW).
            // The result shows on the selection's page if that page still has a fragment.
            new TranslationHelper().translateText(text, "auto", "zh-TW", new TranslationHelper.TranslationCallback() {
                @Override
                public void onSuccess(String translatedText) {
                    EPubPreviewPageFragment fragment = getPageFragment(selection.getPosition());
                    if (fragment != null) {
                        fragment.showTranslateResult(text, translatedText);
                    }
                }

                @Override
                public void onFailure(String error) {
                    Toast.makeText(NewEpubReaderActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Every item except 0 ends selection mode and closes the popup, before any asynchronous
        // result comes back.
        endSelection(selection.getPosition());
    }

    /** Search looks the words up in the dictionary, and in the encyclopaedia when it has no entry. */
    private void lookUp(int position, String text) {
        // A dictionary hit shows its pronunciation and quotation on the selection's page.
        new DictionaryHelper().dictionaryText(text, new DictionaryHelper.dictionaryCallback() {
            @Override
            public void onSuccess(String bopomofo, String quote) {
                EPubPreviewPageFragment fragment = getPageFragment(position);
                if (fragment != null) {
                    fragment.showDictionaryResult(bopomofo, quote);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                // Only a dictionary failure leads to the encyclopaedia lookup; a failure there
                // shows its error as a toast.
                new WikiHelper().wikiText(text, new WikiHelper.WikiCallback() {
                    @Override
                    public void onSuccess(String title, String extract) {
                        EPubPreviewPageFragment fragment = getPageFragment(position);
                        if (fragment != null) {
                            fragment.showWikiResult(title, extract);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Toast.makeText(NewEpubReaderActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void endSelection(int position) {
        dismissHighLightMenu();
        EPubPreviewPageFragment fragment = getPageFragment(position);
        if (fragment != null) {
            fragment.endSelectionMode();
        }
    }

    private BookDrawLine toDrawLine(SelectionObj selection) {
        // The row is parsed from the selection's object string, then given the spine number and
        // the percent of the page shown in that file, or 0 when the fragment is gone. Percents are
        // kept within the file, so both fields get the same value.
        BookDrawLine line = BookLogic.getInstance().parseHightLightContent(mBookID, selection.toObjString());
        line.setChapter(getChapterNo(selection.getPosition()));
        EPubPreviewPageFragment fragment = getPageFragment(selection.getPosition());
        double percent = fragment != null ? fragment.getCurrentPagePercent() * 100 : 0;
        line.setPercent(percent);
        line.setPercentInChapter(percent);
        return line;
    }

    /** Stores the highlight (BookDrawLine row) and, with a note, its memo; the page draws it again. */
    private void saveHighLight(SelectionObj selection, String note) {
        BookDrawLine line = toDrawLine(selection);
        // The row must be stored first so that the query below can find it.
        BookLogic.getInstance().saveDrawLineByObj(line, true);
        if (note != null) {
            // The note is attached to the just-stored row, found by user, book, chapter and both
            // offsets, through its _id.
            Cursor cursor = BookDBManager.getInst().getBookDrawLineByObj(line.getUserId(), mBookID, line.getChapter(),
                    String.valueOf(line.getStartOffset()), String.valueOf(line.getEndOffset()));
            // When no row matches, the note is dropped; the cursor is closed either way.
            if (cursor.moveToFirst()) {
                BookDBManager.getInst().updateDrawLineNoteByIndex(note, cursor.getString(cursor.getColumnIndexOrThrow(BookDrawLineTable._id)));
            }
            cursor.close();
        }
        // Logged as a note when a note came with it, otherwise as a colour highlight.
        BookLogManager.getInstance().saveMyDocStartLog(BookLogManager.MyDocMainType.DRAWLINE,
                note != null ? BookLogManager.MyDocSubType.DRAWLINE_TOOL_NOTE : BookLogManager.MyDocSubType.DRAWLINE_TOOL_COLOR, true);
        // The file is redrawn from the stored rows, so the new colour or note shows at once.
        restoreHighLights(selection.getPosition());
    }

    /** The memo editor: the note is kept with the highlight of the selection (last colour when new). */
    private void showMemoDialog(SelectionObj selection) {
        View view = getLayoutInflater().inflate(R.layout.epub_reader_edit_comment_view, null);
        EditText editText = view.findViewById(R.id.epub_reader_comment_view_comment_et);
        editText.setHint(R.string.new_epub_memo_hint);
        Button ok = view.findViewById(R.id.epub_reader_comment_view_ok_btn);
        Button cancel = view.findViewById(R.id.epub_reader_comment_view_cancel_btn);
        ok.setText(R.string.new_epub_memo_save);
        cancel.setText(R.string.new_epub_memo_cancel);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        ok.setOnClickListener(v -> {
            // The dialog closes before the save, whose redraw then happens under it.
            dialog.dismiss();
            // A selection without an rgba colour, such as a fresh one, takes the last highlight
            // colour, or the second menu colour when none is stored.
            if (selection.getColor() == null || !selection.getColor().startsWith("rgba")) {
                String color = UserPreferencesManager.getInstance().getHighLightLastColor();
                selection.setColor(color != null && !color.isEmpty() ? color : HIGHLIGHT_COLORS[1]);
            }
            saveHighLight(selection, editText.getText().toString());
        });
        cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    //-------------------------------------------------------------------------------------------
    // Tool bar and quick menu
    //-------------------------------------------------------------------------------------------

    /** A new setting is stored and the loaded files are laid out again with it. */
    private void updateBookSetting(java.util.function.Consumer<BookSetting> change) {
        // A fresh setting is read, changed and stored. Then every loaded page fragment within the
        // pager's offscreen limit is refreshed: with a limit of 1 and item 4 shown, items 3 to 5.
        // Positions out of range give no fragment.
        BookSetting setting = BookLogic.getInstance().getBookSetting();
        change.accept(setting);
        BookLogic.getInstance().updateBookSetting(setting);
        mBookSetting = setting;
        int current = mViewPager.getCurrentItem();
        for (int position = current - mViewPager.getOffscreenPageLimit(); position <= current + mViewPager.getOffscreenPageLimit(); position++) {
            EPubPreviewPageFragment fragment = getPageFragment(position);
            if (fragment != null && fragment.isInitFinished()) {
                // Fragments still loading are skipped.
                fragment.refreshData(mBookSetting, getChapterData(position));
            }
        }
    }

    private void showQuickMenu() {
        // The fragment is reused across opens; its arguments and listener are set again each time.
        if (mQuickMenuFragment == null) {
            mQuickMenuFragment = new ReaderQuickMenuFragment();
        }
        Bundle args = new Bundle();
        args.putString("bookId", mBookID);
        args.putInt("format", mFormat);
        args.putBoolean("isImportBook", mIsImportBook);
        args.putBoolean("isBookLife", mIsBookLife);
        // Editing is offered only for imported books.
        args.putBoolean("isOpenEditModel", mIsImportBook);
        args.putBoolean("isOpenBookInfo", false);
        args.putInt("popupId", R.id.popLayout);
        mQuickMenuFragment.setArguments(args);
        mQuickMenuFragment.setQuickMenuListener(new ReaderQuickMenuFragment.QuickMenuListener() {
            @Override
            public void selected(ReaderQuickMenuView.QuickMenuItem item, ReaderQuickMenuView.SelectedCursorItem cursorItem) {
                // Catalogue rows open their file at the start: pageNo 3 opens chapter index 2, and
                // rows without a page number fall back to their chapter id. Bookmark and highlight
                // rows open at their percent, so 40 opens at 0.4 of the file. An unknown chapter
                // leaves the page where it is.
                if (item == ReaderQuickMenuView.QuickMenuItem.CATALOG) {
                    // Catalogue rows carry the spine page (1-based) their chapter starts on.
                    int index = cursorItem.pageNo > 0 ? cursorItem.pageNo - 1 : findChapterIndex(cursorItem.chapter);
                    jumpTo(index, 0);
                } else {
                    // Bookmarks and highlights keep the fraction of their file in percent.
                    jumpTo(findChapterIndex(cursorItem.chapter), cursorItem.percent / 100d);
                }
            }

            @Override
            public String getNowChapter() {
                // Empty on the finish page, which has no chapter.
                return mViewPager.getCurrentItem() < getItemCount() && !isLastPagePosition(mViewPager.getCurrentItem())
                        ? getChapterNo(mViewPager.getCurrentItem()) : "";
            }

            @Override
            public void closeQuickMenu() {
                if (mQuickMenuFragment != null && mQuickMenuFragment.isAdded()) {
                    mQuickMenuFragment.closeQuickMenu();
                }
            }

            @Override
            public void openLink(String href) {
            }

            @Override
            public void editMemo(String drawId) {
            }

            @Override
            public void editNote(SelectionObj selectionObj) {
            }
        });
        // commitAllowingStateLoss lets the menu open even after the state has been saved, at the
        // cost of that change being lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.popLayout, mQuickMenuFragment, "quick_menu").commitAllowingStateLoss();
    }

    private final ReaderToolViewV6.ReaderToolViewListener mReaderToolListener = new ReaderToolViewV6.ReaderToolViewListener() {
        @Override
        public void onClickBackBtn() {
            // Leaves through finish, which syncs the last-read row and stops read-aloud.
            finish();
        }

        @Override
        public void onClickFormatTool(int type, String desc) {
        }

        @Override
        public void onClickBookmarkBtn() {
            toggleBookMark();
        }

        @Override
        public void onClickSummaryBtn() {
        }

        @Override
        public void onClickReadingNotesBtn() {
            showQuickMenu();
        }

        @Override
        public void onClickPrevBtn() {
        }

        @Override
        public void onClickPreviewBtn() {
        }

        @Override
        public void onClickSearchBtn() {
        }

        @Override
        public void onClickQuickInfoBtn() {
        }

        @Override
        public void onClickFontBtn(int fontPosition) {
        }

        /** The five colour modes paint the page and its script's colours. */
        @Override
        public void onClickThemeModeBtn(ReaderToolViewV6.ReaderColorMode mode) {
            // The mode's ordinal indexes READER_COLORS; a mode beyond the five colours changes
            // nothing.
            if (mode.ordinal() < READER_COLORS.length) {
                updateBookSetting(setting -> setting.setBackgroundColor(READER_COLORS[mode.ordinal()]));
            }
        }

        @Override
        public void onClickPageModeBtn(boolean isPageMode) {
        }

        @Override
        public void onClickPageMethodBtn(boolean isPageMode, boolean turnByClick, boolean pageFixed) {
        }

        @Override
        public void onClickCombineBtn(int combine) {
        }

        @Override
        public void onClickAlignBtn(int align) {
        }

        @Override
        public void onClickDirectionBtn(boolean isRightToLeft) {
        }

        @Override
        public void onClickLockScaleRatioBtn() {
        }

        @Override
        public void onClickResetBtn() {
        }

        /** Tool levels 0 to 6 are the font levels 6 to 18 of the page style (level 2 is the default 10). */
        @Override
        public void setFontLevel(int level) {
            int fontLevel = 6 + level * 2;
            updateBookSetting(setting -> {
                // Book-life books keep their own font level in the setting.
                if (mIsBookLife) {
                    setting.setBlFontLevel(fontLevel);
                } else {
                    setting.setFontLevel(fontLevel);
                }
            });
        }

        @Override
        public void setLineHeight(int lineHeight) {
        }

        @Override
        public void enableCustomLineHeight(boolean isEnable) {
        }

        @Override
        public boolean isScaleRatioLock() {
            return false;
        }

        @Override
        public boolean isBookmarked() {
            return isBookMarked();
        }

        @Override
        public int getNowPage() {
            EPubPreviewPageFragment fragment = getCurrentPageFragment();
            // -1 when the current item gives no page fragment; the same holds for the page count
            // below.
            return fragment != null ? fragment.getCurrentPage() : -1;
        }

        @Override
        public int getPageCount() {
            EPubPreviewPageFragment fragment = getCurrentPageFragment();
            return fragment != null ? fragment.getPageCount() : -1;
        }

        @Override
        public String getDirection() {
            return mDirection;
        }
    };

    private final ReaderToolViewV6.ReaderToolViewDataProcessListener mReaderToolDataListener = new ReaderToolViewV6.ReaderToolViewDataProcessListener() {
        @Override
        public boolean isRecommendBook() {
            // The tool view's recommend-book question is answered with the single-chapter flag.
            return mIsSingleChapter;
        }

        @Override
        public boolean isBookChapterShelf() {
            return false;
        }

        @Override
        public boolean isImportBook() {
            return mIsImportBook;
        }

        @Override
        public boolean isBuyBook() {
            return false;
        }

        @Override
        public String getBookId() {
            return mBookID;
        }

        @Override
        public boolean hasSummary() {
            return false;
        }
    };

    //-------------------------------------------------------------------------------------------
    // Read-finish page
    //-------------------------------------------------------------------------------------------

    /** Single chapters end with the article page; trial and EDM books with login or rent offers. */
    @Override
    public int getPageType() {
        // Single-chapter books come first, so a single-chapter trial still ends on the article
        // page.
        if (mIsSingleChapter) {
            return EPubPreviewLastPageFragmentV5.LAST_PAGE_TYPE_READ_ARTICLE_FINISH;
        } else if (mIsRecommendBook || mIsEDMBook) {
            return PersonalLogic.getInstance().isLogin() ? EPubPreviewLastPageFragmentV5.LAST_PAGE_TYPE_UN_RENT
                    : EPubPreviewLastPageFragmentV5.LAST_PAGE_TYPE_UN_LOGIN;
        }
        return EPubPreviewLastPageFragmentV5.LAST_PAGE_TYPE_READ_BOOK_FINISH;
    }

    @Override
    public ArticleReadFinishViewV5.ArticleReadFinishStatusV5 getArticleReadFinishStatus() {
        // Always reports the download status.
        return ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
    }

    @Override
    public void onClickUnRentButton(View v) {
        // Only with a network connection is the monthly package page opened and the reader closed;
        // offline the tap does nothing.
        if (SystemManager.checkNetWorkState(this)) {
            // The tracking parameters end with the book id.
            String utmwork = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookID;
            SystemManager.getInstance().addToMonthPkgURI(this, "PKG_10001", utmwork);
            finish();
        }
    }

    @Override
    public void onClickUnLoginButton(View v) {
        Intent intent = new Intent(this, WebLoginActivity.class);
        // Brings an existing login screen forward instead of stacking another, clearing what lies
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClickReadBookFinishButton(View v) {
        finish();
    }

    @Override
    public void onClickReadArticleFinishButton(View v, ArticleReadFinishViewV5.ArticleReadFinishStatusV5 status) {
        finish();
    }

    //-------------------------------------------------------------------------------------------
    // Calls from other parts
    //-------------------------------------------------------------------------------------------

    public void askSettingPermission() {
        // While a dialog is showing, further calls do nothing; both buttons clear the field.
        if (permissionAskingDialogFragment == null) {
            // A frameless dialog explaining that brightness control needs the write-settings
            // permission.
            permissionAskingDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
            permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
            permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), (view -> {
                permissionAskingDialogFragment.dismiss();
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                // Opens the system page for this app's write-settings permission and waits for a
                // result under REQUESTCODE_ASK_PERMISSION_SETTING.
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
                permissionAskingDialogFragment = null;
            }));
            permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), (view -> {
                permissionAskingDialogFragment.dismiss();
                // Uses the application context so the toast outlives the dismissed dialog.
                Toast.makeText(HBApplication.getAppContext(), getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
                permissionAskingDialogFragment = null;
            }));
            permissionAskingDialogFragment.show(getSupportFragmentManager(), "KollectDialogFragment");
        }
    }

    /**
     * Stores what the home screen should open (a book, an audio book or a blog article) and closes
     * the reader.
     */
    public void closeReaderAndOpenHomeFeatures(String chapterNo, String bookName, String hamikoTopicID) {
        // Posted to the main thread so it can be called from any thread. The three values go into
        // one preference row for the current user, and finish closes the reader after the write.
        mHandler.post(() -> {
            ArrayList<Preference> preferences = new ArrayList<>();
            Preference preference = new Preference();
            preference.name = "hamikoOpenedType";
            preference.userId = SystemManager.getInstance().getCurrentUser();
            preference.data_1 = chapterNo;
            preference.data_2 = bookName;
            preference.data_3 = hamikoTopicID;
            preferences.add(preference);
            BookDBManager.getInst().updatePreference(preferences);
            finish();
        });
    }
}
