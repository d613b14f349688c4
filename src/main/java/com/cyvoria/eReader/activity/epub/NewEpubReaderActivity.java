package com.cyvoria.eReader.activity.epub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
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

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Reader for reflowable EPUB books (formats 0 and 7). Each spine file of the book is one pager
 * item (EPubPreviewPageFragment); the pages inside a file are turned by its render view, and the
 * pager moves on at the file's edge. The last pager item is the read-finish page. Vertical books
 * (and right-to-left book-life books) run from right to left, so their first file is the last item.
 */
public class NewEpubReaderActivity extends BaseReaderActivity implements
        EPubPreviewAdapter.EPubPreviewListener, EPubPreviewLastPageFragmentV5.EPubPreviewLastPageListenerV5 {

    private static final int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;

    /** What the page fragments ask of their reader. */
    public interface NewEPubReaderListener {
        NewEPubRenderView.PageEventListener getPageEventListener();

        NewEPubRenderView.DataProcessListener getDataProcessListener();

        NewEPubRenderView.SelectionListener getSelectionListener();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mUserID;
    private String mBookID;
    private String mBookName;
    private String mChapter;
    private boolean mIsImportBook;
    private boolean mIsBookLife;
    private boolean mIsEDMBook;
    private boolean mIsRecommendBook;
    private boolean mIsRecommendBookHaveReadLimit = false;
    private boolean mIsSingleChapter;
    private int mFormat;

    private BookSetting mBookSetting;
    private String mDirection = "";
    private String mContentPath;
    private final ArrayList<NewEPubChapterData> mChapterList = new ArrayList<NewEPubChapterData>();
    private ArrayList<EPubChapterItem> mTocList = new ArrayList<EPubChapterItem>();

    private PagingEnableViewPager mViewPager;
    private EPubPreviewAdapter mAdapter;
    private FrameLayout popLayout;
    private ReaderLoadingView loadingView;
    private KollectDialogFragment permissionAskingDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras == null) {
            finish();
            return;
        }
        mBookID = extras.getString(BookLogic.EXTRAS_BOOKID_STRING);
        mBookName = extras.getString("bookname", "");
        mChapter = extras.getString(BookLogic.EXTRAS_CHAPTER_INT, "-1");
        mFormat = extras.getInt("format", 0);
        mIsImportBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_IMPORT, false);
        mIsBookLife = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_BOOKLIFE, false);
        mIsEDMBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_EDM, false);
        mIsRecommendBook = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_RECOMMEND, false);
        mIsSingleChapter = extras.getBoolean(BookLogic.EXTRAS_BOOK_IS_SINGLE_CHAPTER, false);

        // 螢幕截圖防護
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mUserID = SystemManager.getInstance().getCurrentUser();
        PersonalLogic.getInstance().updateReaderOnOffStatus(true);
        setReaderOpenedType("0");
        UserPreferencesManager.getInstance().setReaderIsOpen(mBookID);

        setContentView(R.layout.reader_new_epub_activity_layout);
        mViewPager = findViewById(R.id.new_epub_previewPager);
        popLayout = findViewById(R.id.popLayout);

        initReaderLoadingView();
        initReader();
    }

    @Override
    protected void onDestroy() {
        setReaderOpenedType("-1");
        PersonalLogic.getInstance().updateReaderOnOffStatus(false);
        if (mAdapter != null) {
            mAdapter.clearAllPage();
        }
        super.onDestroy();
    }

    private void initReaderLoadingView() {
        loadingView = new ReaderLoadingView(this);
        loadingView.setReaderLoadingStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        loadingView.setReaderLoadingViewListener(type -> {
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
            if (popLayout.indexOfChild(loadingView) == -1) {
                popLayout.addView(loadingView);
            }
        });
    }

    public void closeLoadingView() {
        mHandler.post(() -> popLayout.removeView(loadingView));
    }

    /**
     * Imported and downloaded books are both read from the book's extract directory. Parsing runs
     * off the main thread; the pager is built on it afterwards.
     */
    private void initReader() {
        Executors.newSingleThreadExecutor().execute(() -> {
            String workingDirectory = BookManager.getInstance().getBookExtractDirPath(mBookID, false);
            if (!new File(workingDirectory, "META-INF").exists()) {
                mHandler.post(() -> BookLogic.getInstance().openBookNotFoundDialog(NewEpubReaderActivity.this, mUserID, mBookID, mChapter, mIsImportBook, false));
                return;
            }
            NewEPubParser parser = new NewEPubParser(mUserID, mBookID, workingDirectory);
            if (!parser.parse() || !initChapterList(parser)) {
                openBookErrorMsg();
                return;
            }
            mBookSetting = BookLogic.getInstance().getBookSetting();
            mHandler.post(this::initPreviewPager);
        });
    }

    /**
     * One chapter entry per spine file, titled from the table of contents. A trial book with a
     * read limit keeps only the files it may read.
     */
    private boolean initChapterList(NewEPubParser parser) {
        EPubInfo info = parser.getCPEPubInfo();
        mContentPath = parser.getContentPath();
        mDirection = info.direction != null ? info.direction : "";
        mTocList = info.chapterList;

        ArrayList<Integer> canReadPages = null;
        if (mIsRecommendBook) {
            canReadPages = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookID);
            mIsRecommendBookHaveReadLimit = canReadPages != null && canReadPages.size() > 0;
        }
        if (mBookName == null || mBookName.isEmpty()) {
            mBookName = info.title;
        }

        mChapterList.clear();
        for (int i = 0; i < info.pageList.size(); i++) {
            if (mIsRecommendBookHaveReadLimit && !canReadPages.contains(i + 1)) {
                continue;
            }
            String href = info.pageList.get(i);
            EPubChapterItem tocItem = findTocItem(info, href);
            mChapterList.add(new NewEPubChapterData(mBookID, mBookName, href, String.valueOf(i + 1),
                    tocItem != null ? tocItem.chapterTitle : "", tocItem == null || tocItem.showInCatalog,
                    tocItem != null ? tocItem.filePathTag : ""));
        }
        return mChapterList.size() > 0;
    }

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
        return mIsBookLife ? "rtl".equalsIgnoreCase(mDirection) : mBookSetting.isVertical();
    }

    /** Pager items: every chapter file plus the read-finish page. */
    private int getItemCount() {
        return mChapterList.size() + 1;
    }

    private int toPosition(int chapterIndex) {
        return isReverse() ? getItemCount() - 1 - chapterIndex : chapterIndex;
    }

    private boolean isLastPagePosition(int position) {
        return isReverse() ? position == 0 : position == getItemCount() - 1;
    }

    private void initPreviewPager() {
        mAdapter = new EPubPreviewAdapter(getSupportFragmentManager(), this, mContentPath, getItemCount(), mFormat == 7,
                mIsImportBook, this, this, mReaderListener, mBookID, mIsBookLife, mDirection,
                mIsRecommendBookHaveReadLimit, false);
        mViewPager.setSaveEnabled(false);
        mViewPager.setAdapter(mAdapter);
        // Pages are turned inside the render views; the pager itself is swiped only on the
        // read-finish page.
        mViewPager.setPagingEnabled(false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mViewPager.setPagingEnabled(isLastPagePosition(position));
                EPubPreviewPageFragment fragment = getPageFragment(position);
                if (fragment != null && fragment.isInitFinished()) {
                    fragment.onChangeChapter();
                }
            }
        });
        mViewPager.setCurrentItem(toPosition(getStartChapterIndex()), false);
    }

    /**
     * The chapter extra is a table-of-contents id; the file it points to is opened. -1 or an
     * unknown id opens the first file.
     */
    private int getStartChapterIndex() {
        for (EPubChapterItem item : mTocList) {
            if (item.id != null && item.id.equals(mChapter) && item.filePath != null) {
                String href = item.filePath.split("#")[0];
                for (int i = 0; i < mChapterList.size(); i++) {
                    if (href.equals(mChapterList.get(i).getHtmlFileName())) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    private EPubPreviewPageFragment getPageFragment(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return null;
        }
        Object item = mAdapter.instantiateItem(mViewPager, position);
        return item instanceof EPubPreviewPageFragment ? (EPubPreviewPageFragment) item : null;
    }

    private void openBookErrorMsg() {
        mHandler.post(() -> BookLogic.getInstance().openBookErrorDialog(NewEpubReaderActivity.this, mUserID, mBookID, mChapter, 0, BookLogic.BookErrorType.BookError));
    }

    private void setReaderOpenedType(String openedType) {
        KVStore.putIntMemory(HBApplication.getAppContext(), mUserID + "readerOpenedType", Integer.parseInt(openedType));
    }

    //-------------------------------------------------------------------------------------------
    // Page fragments
    //-------------------------------------------------------------------------------------------

    @Override
    public BookSetting getBookSettingData() {
        return mBookSetting;
    }

    @Override
    public NewEPubChapterData getChapterData(int pageNumber) {
        int index = isReverse() ? getItemCount() - 1 - pageNumber : pageNumber;
        return mChapterList.get(index);
    }

    private final NewEPubRenderView.PageEventListener mPageEventListener = new NewEPubRenderView.PageEventListener() {
        @Override
        public void onLoadFinished(int position, int pageCount) {
            if (position == mViewPager.getCurrentItem()) {
                closeLoadingView();
            }
        }

        /**
         * Moves to the next pager item in the touched direction. Going back in reading order lands
         * on the last page of the previous file.
         */
        @Override
        public void onTurnOverEdge(int position, NewEPubRenderView.PageScrollDirection direction) {
            if (position != mViewPager.getCurrentItem()) {
                return;
            }
            int target = position + (direction == NewEPubRenderView.PageScrollDirection.LEFT ? -1 : 1);
            boolean isBackward = (direction == NewEPubRenderView.PageScrollDirection.LEFT) != isReverse();
            if (target < 0 || target >= mAdapter.getCount()) {
                if (isBackward) {
                    Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_top_of_book, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            mViewPager.setCurrentItem(target, UserPreferencesManager.getInstance().getPrefPageTurningAnimation());
            EPubPreviewPageFragment fragment = getPageFragment(target);
            if (isBackward && fragment != null) {
                fragment.changePage(1.0d);
            }
        }

        /** A link to another file of the book opens that file at the linked tag. */
        @Override
        public void onClickLink(int position, String url) {
            Uri uri = Uri.parse(url);
            if (!"file".equals(uri.getScheme())) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            String path = uri.getPath() != null ? uri.getPath() : "";
            for (int i = 0; i < mChapterList.size(); i++) {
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
            openBookErrorMsg();
        }

        @Override
        public void onShowToast(int type) {
            if (type == 7) {
                Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_toast_login_for_drawline, Toast.LENGTH_SHORT).show();
            } else if (type == 8) {
                Toast.makeText(NewEpubReaderActivity.this, R.string.new_epub_toast_vertical_no_drawline, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // This reader has no highlight menu, so a selection only stays marked in the page.
    private final NewEPubRenderView.SelectionListener mSelectionListener = (position, text) -> {
    };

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
    };

    //-------------------------------------------------------------------------------------------
    // Read-finish page
    //-------------------------------------------------------------------------------------------

    /** Single chapters end with the article page; trial and EDM books with login or rent offers. */
    @Override
    public int getPageType() {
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
        return ArticleReadFinishViewV5.ArticleReadFinishStatusV5.DOWNLOAD;
    }

    @Override
    public void onClickUnRentButton(View v) {
        if (SystemManager.checkNetWorkState(this)) {
            String utmwork = "&utm_source=HamiBook&utm_medium=pageEnd&utm_campaign=Monthly&utm_content=" + mBookID;
            SystemManager.getInstance().addToMonthPkgURI(this, "PKG_10001", utmwork);
            finish();
        }
    }

    @Override
    public void onClickUnLoginButton(View v) {
        Intent intent = new Intent(this, WebLoginActivity.class);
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
            permissionAskingDialogFragment = KollectDialogFragment.newInstance(2, R.style.KollectDialog);
            permissionAskingDialogFragment.setTitle(getString(R.string.hint_open_setting_permission_for_brightness));
            permissionAskingDialogFragment.setRightButton(getString(R.string.reader_button_ok), (view -> {
                permissionAskingDialogFragment.dismiss();
                Uri uri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                startActivityForResult(intent, REQUESTCODE_ASK_PERMISSION_SETTING);
                permissionAskingDialogFragment = null;
            }));
            permissionAskingDialogFragment.setLeftButton(getString(R.string.reader_button_no), (view -> {
                permissionAskingDialogFragment.dismiss();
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
