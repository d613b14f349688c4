/*
 * Shows one chapter of an EPUB book, one fragment per chapter, and manages its loading overlay,
 * its reading position and its highlights with notes. onViewCreated reads the book id, chapter
 * number and working directory from the arguments. It then either loads the chapter into
 * NewEPubRenderView at once or waits for a download listener to report that the chapter has
 * arrived; startLoadBookContent then starts a CursorLoader that reapplies the user's reading
 * settings whenever they change. Render events come back through readerListener, which updates
 * this fragment's state and forwards chosen events to the listener from getEpubRenderListener,
 * gating loading and image events on this chapter being in front. Highlight events are written to
 * the book database through BookLogic and mirrored in two SparseArrays keyed by highlight index,
 * one holding drawline records and one holding position strings from the render view;
 * checkDrawlineTag joins them to place tappable note tags on the current page.
 */
package com.cyvoria.eReader.viewer.epub;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance owns a single chapter. currentChapter, set once from the arguments, is the key
 * used to filter download events, look up drawlines and ask the activity whether this fragment is
 * in front.
 */
public class EpubFragment extends BaseFragment {

    /**
     * Marks night mode. setSettingData and the loading-view builders compare the stored background
     * against it with equals, so only this exact spelling selects the dark loading style.
     */
    public static final String NIGHT_BACKCOLOR = "#252525";
    /**
     * Milliseconds passed to CursorLoader.setUpdateThrottle, so settings changes reach
     * onLoadFinished at most about once a second.
     */
    private static final int UPDATE_THROTTLE = 1000;

    private String bookId;
    private String mWorkingDirectory;
    private NewEPubStructure mEpub;
    private EPub3Structure mEpub3;
    /**
     * One-based chapter number from the arguments. Chapter item lookups subtract one, so chapter 1
     * maps to index 0.
     */
    private int currentChapter;
    protected int currentPage;
    private int[] mConcealChapter;
    /**
     * Reading position as reported by onPageChange. Drawlines store it multiplied by 100, and
     * store zero whenever it is not positive.
     */
    protected double currentPercent;
    private BookSetting settingData;
    private NewEPubRenderView eRenderView;
    private FrameLayout mEReaderLayout;
    private TextView mPageTextView;
    private TextView mChapterTextView;
    private int mBookLogShelfType;
    /**
     * Note tag views now added to mEReaderLayout. cleanDrawlineTag removes exactly these, so every
     * tag added to the layout must also be listed here.
     */
    private List<ImageView> mDrawLineImgViewList = new ArrayList<ImageView>();
    /**
     * Drives the DownloadingProgress ticks. onDestroy and each new DISPLAY_LOADING status clear
     * all of its pending callbacks.
     */
    final Handler handler = new Handler();
    /**
     * Screen width in dp (pixels divided by density), set by initDeviceSize. checkDrawlineTag
     * divides highlight x positions by it to find their page, so it must be set before that runs.
     */
    private int mDeviceWidth = 0;
    private float mDeviceDensity = 0;
    private boolean mIsVertical = false;
    boolean mIsClassicalDocument = false;
    /**
     * Simulated progress shown on the loading view while streaming. It counts up from 0, and no
     * further tick is scheduled once it reaches 90.
     */
    private int mDownloadingProgress = 0;

    protected ReaderLoadingView loadingView;
    protected FrameLayout popLayout;
    QuickPopupViewC popoutSettingView;

    /**
     * The one listener instance registered with DownloadLogic; keeping the reference lets the same
     * object be unregistered later.
     */
    protected DownloadLogic.DownloadingListener streamingListener;

    public int getCurrentChapter() {
        return currentChapter;
    }

    public void setmEpub(NewEPubStructure mEpub) {
        this.mEpub = mEpub;
    }

    public void setmEpub3(EPub3Structure mEpub3) {
        this.mEpub3 = mEpub3;
    }

    /**
     * Callers pass the keys onViewCreated reads: WorkingDirectory, bookid, currentChapter,
     * BookLogShelfType and isClassical. setmEpub or setmEpub3 must also be called before the view
     * is created, because the chapter item is looked up from whichever of the two is non-null.
     */
    public static EpubFragment newInstance(Bundle bundle) {
        EpubFragment ef = new EpubFragment();
        ef.setArguments(bundle);
        return ef;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain epub_reader_layout, epub_reader_layout_renderview,
        // epub_pagetext, epub_chapter_text and popLayout, which onViewCreated casts to their view
        // types.
        View mView = inflater.inflate(R.layout.epub_reader_fragment, container, false);

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Measured first so that mDeviceWidth and mDeviceDensity are set before any page change
        // can trigger checkDrawlineTag.
        initDeviceSize();

        // readerListenerInActivity is read each time an event arrives, so this result decides
        // whether render events reach the activity. With null, forwarding is skipped and every
        // foreground check answers false.
        readerListenerInActivity = getEpubRenderListener();
        initRenderListener();

        // The views must be bound before initSettingData below, which hands the setting to
        // eRenderView.
        mEReaderLayout = ((FrameLayout) view.findViewById(R.id.epub_reader_layout));
        eRenderView = ((NewEPubRenderView) view.findViewById(R.id.epub_reader_layout_renderview));
        mPageTextView = ((TextView) view.findViewById(R.id.epub_pagetext));
        mChapterTextView = ((TextView) view.findViewById(R.id.epub_chapter_text));
        popLayout = (FrameLayout) view.findViewById(R.id.popLayout);

        String userId = SystemManager.getInstance().getCurrentUser();
        initSettingData(userId);

        // Without arguments nothing is loaded and no download listener is registered; only the
        // view bindings above take effect.
        if (getArguments() != null) {
            Bundle bundle = getArguments();

            LogUtil.i(LOGTAG, bundle2string(bundle));

            mWorkingDirectory = bundle.getString("WorkingDirectory");
            bookId = bundle.getString("bookid");
            currentChapter = bundle.getInt("currentChapter");
            mBookLogShelfType = bundle.getInt("BookLogShelfType");
            mIsClassicalDocument = bundle.getBoolean("isClassical");

            // Suffixing the chapter, as in EpubFragment_3, keeps the logs of the different chapter
            // fragments apart. It is set before initReaderLoading, so that method's logs already
            // carry the suffix.
            LOGTAG = EpubFragment.class.getSimpleName() + "_" + currentChapter;

            // The overlay is shown before any content loads; closeReaderLoading removes it once
            // the render view reports onStopLoading.
            initReaderLoading();
            if (streamingListener != null) {
                DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
            }
            initDownloadListener();
            // The listener is registered here and unregistered in onDestroy, or above when the
            // view is created again. Both use the same streamingListener instance.
            DownloadLogic.getInstance().registerDownloadingListener(streamingListener);

            mConcealChapter= BookLogic.getInstance().getMaskListNotReadChapter(bookId);
            LogUtil.d(LOGTAG, "遮蔽章節清單 : " + new Gson().toJson(mConcealChapter));

            ChapterItem currentCI = null;
            // Chapter numbers are one-based, so chapter 3 reads index 2. A chapter past the end of
            // the list throws here, and so do both structures being null.
            if(mEpub != null){
                currentCI = mEpub.getChapterItems().get(currentChapter - 1);
            } else {
                currentCI = mEpub3.getChapterItems().get(currentChapter - 1);
            }

            String content_src = currentCI.content_src;

            // Content loads now only when both the book metadata and this chapter's file are
            // present. Otherwise onDownloadFinish in streamingListener calls startLoadBookContent
            // when this chapter arrives.
            boolean isMetaReady = bookMetaIsFinish(bookId);
            boolean isChapterDownloaded = isChapterDownloaded(bookId, currentChapter);

            LogUtil.w(LOGTAG, "isMetaReady : " + isMetaReady + " | isChapterDownloaded : " + isChapterDownloaded);

            if(isMetaReady && isChapterDownloaded){
                String mReadChapter = BookLogic.getInstance().getLastReadChapter(bookId);
                double percent = BookLogic.getInstance().getLastReadPercent(bookId);

                LogUtil.w(LOGTAG, "讀取閱讀記錄, mReadChapter : " + mReadChapter + " | percent : " + percent + " | currentChapter : " + currentChapter);

                // The saved position is resumed only when it belongs to this fragment's chapter.
                // With saved chapter "5", percent 0.42 and currentChapter 5, startLoadBookContent
                // opens at 0.42 instead of page 0; a saved percent of 0 opens at the start.
                if(String.valueOf(currentChapter).equals(mReadChapter) && percent > 0){
                    isPendingChagePagePercent = true;
                    pendingChangePagePercent = percent;
                }

                startLoadBookContent();
            } else {
                LogUtil.w(LOGTAG, "===wait for streaming complete===, currentChapter : " + currentChapter);
            }
        }
    }

    /**
     * Protected so a subclass can replace the readiness test; onViewCreated and initReaderLoading
     * both go through it.
     */
    protected boolean isChapterDownloaded(String bookId, int chapter){
        return DownloadLogic.getInstance().isChapterDownloaded(bookId, chapter);
    }

    @Override
    public void onStop(){
        super.onStop();

        // Stops any media the chapter is playing when the fragment is no longer visible.
        if(eRenderView != null){
            eRenderView.onPauseMusic();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(eRenderView != null) {
            // Guarded because onDestroy can run without onViewCreated having bound the render
            // view.
            eRenderView.destoryWebView();
        }

        // Drops pending DownloadingProgress ticks so that none of them run against a destroyed
        // fragment.
        handler.removeCallbacksAndMessages(null);

        DownloadLogic.getInstance().unRegisterDownloadingListener(streamingListener);
    }

    /**
     * Flattens a Bundle for logging. For bookid "b1" and currentChapter 3 it yields "Bundle{
     * bookid => b1; currentChapter => 3; }Bundle", in the bundle's key order.
     */
    public static String bundle2string(Bundle bundle){
        String string  = "Bundle{";

        for(String key : bundle.keySet()){
            string  += " " + key + " => " + bundle.get(key) + ";";
        }

        string  += " }Bundle";

        return string;
    }

    /**
     * Protected hook whose result becomes readerListenerInActivity; a null result means render
     * events are handled in this fragment only.
     */
    protected NewEPubRenderView.EPubRenderListener getEpubRenderListener(){
        NewEPubRenderView.EPubRenderListener readerListener = null;

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;

        return readerListener;
    }

    /**
     * Its result is handed to eRenderView.init each time content loads.
     */
    protected EpubGestureFilter.GestureListener getGestureListener(){
        EpubGestureFilter.GestureListener gestureListener = null;

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;

        return gestureListener;
    }

    /**
     * Does nothing until the render view has been bound.
     */
    public void setToChapterLastPage() {
        if (eRenderView != null) {
            eRenderView.showChapterLastPage();
        }
    }

    public NewEPubRenderView getEPubRenderView(){
        return eRenderView;
    }

    /**
     * Builds a new listener on each call; onViewCreated unregisters the previous one first, so
     * creating the view again still leaves only one registration.
     */
    private void initDownloadListener(){
        LogUtil.w(LOGTAG, "initDownloadListener()");

        streamingListener = new DownloadLogic.DownloadingListener() {

            @Override
            public void onDownloadFinish(String bookid, int chapter, int pageNo) {
                LogUtil.w(LOGTAG, String.format("streamingListener, onDownloadFinish, bookid : %s | chapter : %s | pageNo : %s", bookid, chapter, pageNo));

                // The lowercase parameter bookid is the event's book and bookId is this fragment's
                // field. Loading starts only when both the book and currentChapter match, so
                // downloads of other chapters are ignored.
                if(bookId.equals(bookid) && chapter == currentChapter){
                    Log.d(LOGTAG, "onDownloadFinish...change chapter: " + chapter);
                    startLoadBookContent();
                }
            }

            @Override
            public void pageIsFinish(String bookId, int chapter, int pageNo, boolean isFinish) {
                LogUtil.w(LOGTAG, String.format("streamingListener, pageIsFinish, bookId : %s | chapter : %s | pageNo : %s | isFinish : %s", bookId, chapter, pageNo, isFinish));
            }

            @Override
            public void onDownloadError(String bookId, int chapter, int pageNo, DownloadLogic.DownloadErrorType errorType) {
                LogUtil.w(LOGTAG, String.format("streamingListener, onDownloadError, bookId : %s | chapter : %s | pageNo : %s | errorType : %s", bookId, chapter, pageNo, errorType));
            }
        };
    }

    /**
     * The listener handed to the render view: it updates this fragment's state and forwards chosen
     * events to readerListenerInActivity.
     */
    protected NewEPubRenderView.EPubRenderListener readerListener;
    private NewEPubRenderView.EPubRenderListener readerListenerInActivity;
    public void initRenderListener() {

        readerListener = new NewEPubRenderView.EPubRenderListener() {

            @Override
            public void onStartLoading() {
                LogUtil.w(LOGTAG, LOGTAG + " onStartLoading(), currentChapter : " + currentChapter);

                if (readerListenerInActivity != null) {
                    // Only the fragment whose chapter is in front may drive the activity's loading
                    // state, so chapters loading off screen leave it alone.
                    if(isInCurrentFragment(currentChapter)){
                        readerListenerInActivity.onStartLoading();
                    }
                }
            }

            @Override
            public void onStopLoading() {
                LogUtil.w(LOGTAG, LOGTAG + " onStopLoading(), currentChapter : " + currentChapter);

                if (readerListenerInActivity != null) {
                    if(isInCurrentFragment(currentChapter)) {
                        readerListenerInActivity.onStopLoading();
                    }
                }

                // The fragment's own overlay is removed whether or not this chapter is in front.
                closeReaderLoading();
            }

            @Override
            public void onPageChange(double percent, int nowPage, int totalPage, int nowChapter) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " onPageChange(), percent : %s | nowPage : %s | totalPage : %s | nowChapter : %s", percent, nowPage, totalPage, nowChapter));
                LogUtil.w(LOGTAG, "===onPageChange, OVERRIDE nowChapter to currentChapter : " + currentChapter);

                // The render view's chapter number is replaced by this fragment's chapter before
                // forwarding, so the activity receives the chapter this fragment owns.
                nowChapter = currentChapter;

                if (readerListenerInActivity != null) {
                    readerListenerInActivity.onPageChange(percent, nowPage, totalPage, nowChapter);
                }

                // Kept for the same-page test in changeToPage and for the percent stamped on
                // drawlines.
                currentPage = nowPage;
                currentPercent = percent;

                // Posting runs the tag layout later on the UI thread, after messages already
                // queued. The isAdded check skips this once the fragment is detached.
                if(isAdded()) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            checkDrawlineTag();
                        }
                    });
                }
            }

            @Override
            public boolean allowChapterChange(int preChapter, int prePage, int nowChapter) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " allowChapterChange, preChapter : %s | prePage : %s | nowChapter : %s ", preChapter, prePage, nowChapter));

                // Every chapter change and page change is allowed; neither of these two hooks
                // vetoes a move.
                return true;
            }

            @Override
            public boolean allowPageChange(int toPage, int nowChapter) {
                return true;
            }

            @Override
            public void onShowBookImage() {
                LogUtil.w(LOGTAG, LOGTAG + " onShowBookImage(), currentChapter : " + currentChapter);

                if (readerListenerInActivity != null) {
                    if(isInCurrentFragment(currentChapter)) {
                        readerListenerInActivity.onShowBookImage();
                    }
                }
            }

            @Override
            public void onShowBookImageFinish() {
                LogUtil.w(LOGTAG, LOGTAG + " onShowBookImageFinish(), currentChapter : " + currentChapter);

                if (readerListenerInActivity != null) {
                    if(isInCurrentFragment(currentChapter)) {
                        readerListenerInActivity.onShowBookImageFinish();
                    }
                }
            }

            @Override
            public void onBookIsTop() {
                LogUtil.w(LOGTAG, LOGTAG + " onBookIsTop(), currentChapter : " + currentChapter);

                showTopOfPageDialog();
            }

            @Override
            public void onBookIsEnd() {
                LogUtil.w(LOGTAG, LOGTAG + " onBookIsEnd(), currentChapter : " + currentChapter);

                showEndOfPageDialog();
            }

            @Override
            public void onOpenBookError() {
                LogUtil.w(LOGTAG, LOGTAG + " onOpenBookError(), currentChapter : " + currentChapter);

                // Open errors are forwarded without the foreground check, so a failure in any
                // chapter reaches the activity.
                if (readerListenerInActivity != null) {
                    readerListenerInActivity.onOpenBookError();
                }
            }

            @Override
            public void onEditCommentPop(String content, String highlightIndex) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " onEditCommentPop(), content : %s | color : highlightIndexs", content, highlightIndex));

                if (readerListenerInActivity != null) {
                    readerListenerInActivity.onEditCommentPop(content, highlightIndex);
                }

                // Overlapping drawlines are deleted first, so the highlight parsed from the same
                // content replaces them. Each is stamped with the render view's chapter and the
                // current percent before deletion.
                List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, content);
                if (overLapDLlist != null) {
                    for (BookDrawLine overLapDL : overLapDLlist) {
                        if (overLapDL != null) {
                            overLapDL.setChapter(eRenderView.getCurrentChapter());
                            // currentPercent 0.37 is stored as 37; zero or negative values are
                            // stored as 0.
                            overLapDL.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);

                            BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
                        }
                    }
                }

                Log.d(LOGTAG, "onEditCommentPop ,content:" + content);
                // The highlight is parsed from the same content string. It is then looked up by
                // user, book, chapter and start and end offsets, so an existing note is carried
                // over before saving.
                final BookDrawLine drawLine = BookLogic.getInstance().parseHightLightContent(bookId, content);

                if (drawLine != null) {
                    drawLine.setChapter(eRenderView.getCurrentChapter());
                    drawLine.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);

                    Cursor c = BookDBManager.getInst().getBookDrawLineByObj(drawLine.getUserId(), drawLine.getBookId(), String.valueOf(drawLine.getChapter()),
                            String.valueOf(drawLine.getStartOffset()), String.valueOf(drawLine.getEndOffset()));
                    // When no row matches, the parsed note is kept; the cursor is closed in both
                    // cases.
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        drawLine.setNote(c.getString(c.getColumnIndex("note")));
                    }
                    c.close();

                    Log.d(LOGTAG, "onEditCommentPop ,getNote:" + drawLine.getNote() + ",highlightIndex:" + highlightIndex);

                    BookLogic.getInstance().saveDrawLineByObj(drawLine, true);
                    // highlightIndex must be a decimal integer string, since Integer.valueOf
                    // throws on anything else. A null index saves the record but leaves it out of
                    // mDrawLineSparseArray, so it gets no note tag.
                    if (highlightIndex != null) {
                        mDrawLineSparseArray.put(Integer.valueOf(highlightIndex), drawLine);
                    }
                }

                // The note editor opens even when parsing returned null, and then receives null as
                // the drawline.
                showEditNoteView(drawLine, true);
            }

            @Override
            public void onChangeHighLightColor(String obj, String color) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " onChangeHighLightColor(), obj : %s | color : %s | currentChapter : %s", obj, color, currentChapter));

                // Position within the chapter: page 3 of 12 gives 0.25, which setPercentInChapter
                // below stores as 25.
                double percentinChapter = (double) eRenderView.getCurrentPage() / (double) eRenderView.getChapterTotalPage();

                BookDrawLine changeDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
                // The parsed drawline is used without a null check, so a parse that returns null
                // throws on this call.
                changeDrawLine.setChapter(currentChapter);
                changeDrawLine.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);
                changeDrawLine.setPercentInChapter(percentinChapter > 0 ? (percentinChapter * 100) : 0);

                Cursor c = BookDBManager.getInst().getBookDrawLineByObj(changeDrawLine.getUserId(), changeDrawLine.getBookId(), String.valueOf(changeDrawLine.getChapter()),
                        String.valueOf(changeDrawLine.getStartOffset()), String.valueOf(changeDrawLine.getEndOffset()));
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    // Copying the stored _id and note keeps the existing row's identity and note
                    // on the saved object, so only its colour differs.
                    changeDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
                    changeDrawLine.setNote(c.getString(c.getColumnIndex("note")));
                }
                c.close();

                // An empty colour keeps the colour parsed from obj.
                if (!color.equals("")) {
                    changeDrawLine.setColor(color);
                }

                int ret = BookLogic.getInstance().saveDrawLineByObj(changeDrawLine, true);
                // A positive result triggers a full redraw: all highlights are removed and then
                // restored from the database.
                if (ret > 0) {
                    reQueryDrawLine(true);
                }
            }

            @Override
            public void onRemoveHighLight(String obj) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " onRemoveHighLight(), index : %s | currentChapter : %s", obj, currentChapter));

                // The highlight to delete is identified by the fields parsed from obj, plus this
                // chapter and percent.
                BookDrawLine deleteDrawLine = BookLogic.getInstance().parseHightLightContent(bookId, obj);
                deleteDrawLine.setChapter(currentChapter);
                deleteDrawLine.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);

                int ret = BookLogic.getInstance().deleteDrawLineByChapter(deleteDrawLine);

                Log.d(LOGTAG, "onRemoveHighLight showContextMenu obj " + obj + ",ret:" + ret);
                if (ret > 0) {
                    reQueryDrawLine(true);
                }
            }

            @Override
            public void onInsertHighLight(String obj, String highlightIndex) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " onInsertHighLight(), obj : %s | highlightIndex : %s | currentChapter : %s", obj, highlightIndex, currentChapter));

                // Note text taken from the overlapping highlights being replaced; when several of
                // them have notes, the last one read wins.
                String oldNote = "";
                List<BookDrawLine> overLapDLlist = BookLogic.getInstance().parseOverLapContent(bookId, obj);
                Log.d(LOGTAG, "onInsertHighLight ,overLapDLlist:" + overLapDLlist);
                if (overLapDLlist != null) {
                    for (BookDrawLine overLapDL : overLapDLlist) {
                        if (overLapDL != null) {
                            overLapDL.setChapter(currentChapter);
                            overLapDL.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);

                            Cursor oc = BookDBManager.getInst().getBookDrawLineByObj(overLapDL.getUserId(), overLapDL.getBookId(), String.valueOf(overLapDL.getChapter()),
                                    String.valueOf(overLapDL.getStartOffset()), String.valueOf(overLapDL.getEndOffset()));
                            if (oc.getCount() > 0) {
                                oc.moveToFirst();
                                if (oc.getString(oc.getColumnIndex("note")) != null) {
                                    oldNote = oc.getString(oc.getColumnIndex("note"));
                                }
                            }
                            oc.close();

                            // A delete that removes nothing aborts the whole insert. The new
                            // highlight is not saved and, because of the early return,
                            // mInsertDLCount is not incremented either.
                            int ret = BookLogic.getInstance().deleteDrawLineByChapter(overLapDL);
                            if (ret == 0) {
                                Log.d(LOGTAG, "onInsertHighLight ,overLapDL:" + overLapDL.getBDId() + "," + overLapDL.getChapter() + "," + overLapDL.getStartOffset() + "," + overLapDL.getEndOffset());
                                return;
                            } else {
                                Log.d(LOGTAG, "onInsertHighLight ,overLapDL:" + overLapDL + ",oldNote:" + oldNote + ",delete ret:" + ret);
                            }
                        }
                    }
                }

                BookDrawLine tmpDL = BookLogic.getInstance().parseHightLightContent(bookId, obj);

                final BookDrawLine insertDrawLine = tmpDL;
                if (insertDrawLine != null) {
                    // Page 2 of 8 gives 0.25, stored as 25.
                    double percentinChapter = (double) eRenderView.getCurrentPage() / (double) eRenderView.getChapterTotalPage();

                    insertDrawLine.setChapter(currentChapter);
                    insertDrawLine.setPercent(currentPercent > 0 ? (currentPercent * 100) : 0);
                    insertDrawLine.setPercentInChapter(percentinChapter > 0 ? (percentinChapter * 100) : 0);

                    Cursor c = BookDBManager.getInst().getBookDrawLineByObj(insertDrawLine.getUserId(), insertDrawLine.getBookId(), String.valueOf(insertDrawLine.getChapter()),
                            String.valueOf(insertDrawLine.getStartOffset()), String.valueOf(insertDrawLine.getEndOffset()));
                    if (c.getCount() > 0) {
                        c.moveToFirst();

                        insertDrawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
                        insertDrawLine.setNote(c.getString(c.getColumnIndex("note")));
                    }
                    c.close();

                    // A note taken from a replaced overlapping highlight takes precedence over one
                    // stored for these exact offsets.
                    if (!oldNote.equals("")) {
                        insertDrawLine.setNote(oldNote);
                    }

                    int ret = BookLogic.getInstance().saveDrawLineByObj(insertDrawLine, true);
                    if (highlightIndex != null) {
                        mDrawLineSparseArray.put(Integer.valueOf(highlightIndex), insertDrawLine);
                    }
                    Log.d(LOGTAG, "onInsertHighLight ,ret:" + ret + ",note:" + insertDrawLine.getNote() + ",highlightIndex:" + highlightIndex);
                }

                // During restoreHightLight each restored node is counted through this callback.
                // With 3 rows restored, the third callback makes 3 == 3, which clears
                // isRestoringDLing and calls reQueryDrawLine(false). A later insertion by the user
                // raises the count to 4, which no longer matches, so it does not requery.
                mInsertDLCount++;
                if (mInsertDLCount == mRestoringDLCount) {
                    isRestoringDLing = false;
                }
                Log.d(LOGTAG, "onInsertHighLight ,mInsertDLCount:" + mInsertDLCount + ",isRestoringDLing:" + isRestoringDLing + ",mRestoringDLCount:" + mRestoringDLCount);
                if (!isRestoringDLing && mInsertDLCount == mRestoringDLCount) {
                    reQueryDrawLine(false);
                }
            }

            @Override
            public void onRestoreHighLight() {
                LogUtil.w(LOGTAG, LOGTAG + " onRestoreHighLight(), currentChapter : " + currentChapter);

                restoreHightLight();
            }

            @Override
            public void previousChapter() {
                LogUtil.w(LOGTAG, LOGTAG + " previousChapter()");

                // Chapter navigation is forwarded without the foreground check.
                if (readerListenerInActivity != null) {
                    readerListenerInActivity.previousChapter();
                }
            }

            @Override
            public void nextChapter() {
                LogUtil.w(LOGTAG, LOGTAG + " nextChapter()");

                if (readerListenerInActivity != null) {
                    readerListenerInActivity.nextChapter();
                }
            }

            @Override
            public void getHighlightPositionReturn(String index, String obj) {
                LogUtil.w(LOGTAG, String.format(LOGTAG + " getHighlightPositionReturn(), index : %s | obj : %s", index, obj));

                // index must be an integer string. Each reply overwrites the position stored for
                // that index, and checkDrawlineTag later pairs it with the record stored under the
                // same key.
                mDrawLinePosSparseArray.put(Integer.valueOf(index), obj);
                Log.d(LOGTAG, "getHighlightPositionReturn mDrawLineSparseArray.size(): " + mDrawLineSparseArray.size() + ",mDrawLinePosSparseArray.size():" + mDrawLinePosSparseArray.size());

                if(isAdded()) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            checkDrawlineTag();
                        }
                    });
                }
            }

            @Override
            public boolean isInCurrentFragment(int nowChapter) {
                LogUtil.w(LOGTAG, LOGTAG + " isInCurrentFragment(), nowChapter : " + nowChapter);

                // With no activity listener, every chapter counts as not in front.
                return readerListenerInActivity != null ? readerListenerInActivity.isInCurrentFragment(nowChapter) : false;
            }
        };
    }

    private void showTopOfPageDialog(){
        LogUtil.i(LOGTAG, "showTopOfPageDialog()");

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;
    }

    private void showEndOfPageDialog(){
        LogUtil.i(LOGTAG, "showEndOfPageDialog()");

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;
    }

    /**
     * Uses loader id 0 on the fragment's LoaderManager, so a second call reuses the existing
     * loader instead of starting another settings query.
     */
    protected void initLoader() {
        LogUtil.i(LOGTAG, "initLoader()");

        if(isAdded()) {
            getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle) {
                    String userId = SystemManager.getInstance().getCurrentUser();

                    // Only the current user's settings rows are loaded. onLoadFinished runs with
                    // the first result and again whenever the provider reports a change.
                    String selection = "userId = ? ";
                    String[] selectionArgs = {userId};

                    CursorLoader cursorloader = new CursorLoader(getActivity(), BookDBProvider.URI_BookSetting, null, selection, selectionArgs, null);
                    cursorloader.setUpdateThrottle(UPDATE_THROTTLE);
                    return cursorloader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> paramLoader, Cursor cursor) {
                    Log.d(LOGTAG, "onLoadFinished...");

                    setSettingData(cursor);

                    // Vertical mode is applied to the view and recorded in mIsVertical, which
                    // checkDrawlineTag uses to skip tags for vertical classical documents.
                    if (settingData != null && settingData.isVertical()) {
                        eRenderView.openVertical();
                        mIsVertical = true;
                    } else {
                        eRenderView.closeVertical();
                        mIsVertical = false;
                    }

                    LogUtil.i(LOGTAG, "設定完成更新頁面, currentChapter : " + currentChapter + " | currentPercent : " + currentPercent);

                    // Every settings delivery shows the chapter again at currentPercent behind an
                    // init overlay, so a font or layout change keeps the reading position.
                    showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
                    eRenderView.showChapterAndPagePercent(currentChapter, currentPercent);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> paramLoader) {
                }
            });
        }
    }


    protected void setSettingData(Cursor setCursor) {
        LogUtil.i(LOGTAG, "setSettingData()");

        // Only the first row is read; a null or empty cursor leaves settingData and the render
        // view unchanged.
        if (setCursor != null) {
            if (setCursor.moveToFirst()) {
                String userId = SystemManager.getInstance().getCurrentUser();

                settingData = new BookSetting(userId);
                settingData.setFontSize(setCursor.getString(setCursor.getColumnIndexOrThrow("fontSize")));
                settingData.setBackgroundColor(setCursor.getString(setCursor.getColumnIndexOrThrow("backgroundColor")));
                settingData.setFontColor(setCursor.getString(setCursor.getColumnIndexOrThrow("fontColor")));

                settingData.setUserId(setCursor.getString(setCursor.getColumnIndexOrThrow("userId")));
                // isVertical is stored as text and only "1" means vertical; any other value, null
                // included, means horizontal.
                settingData.setVertical("1".equals(setCursor.getString(setCursor.getColumnIndexOrThrow("isVertical"))));
                settingData.setLineHeight(setCursor.getFloat(setCursor.getColumnIndexOrThrow("lineHeight")));
                settingData.setMargin(setCursor.getInt(setCursor.getColumnIndexOrThrow("margin")));
                settingData.setFontLevel(setCursor.getInt(setCursor.getColumnIndexOrThrow("fontLevel")));

                eRenderView.setSettingData(settingData);

                // loadingView exists by now, because the loader is only started from
                // startLoadBookContent, which runs after initReaderLoading in onViewCreated.
                if(settingData.getBackgroundColor().equals(NIGHT_BACKCOLOR)){
                    loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
                } else {
                    loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WHITE);
                }
            }
        }
    }

    /**
     * userId is only logged; the setting comes from BookLogic.getBookSetting and applies until the
     * loader delivers the user's stored row.
     */
    protected void initSettingData(String userId) {
        LogUtil.i(LOGTAG, "initSettingData(), userId : " + userId);

        settingData = BookLogic.getInstance().getBookSetting();
        eRenderView.setSettingData(settingData);
    }

    public void initReaderLoading(){
        LogUtil.i(LOGTAG, "initReaderLoading(), bookId : " + bookId + " | currentChapter : " + currentChapter);

        boolean isMetaReady = bookMetaIsFinish(bookId);

        BookSetting setting = BookLogic.getInstance().getBookSetting();

        // Overlay colour follows the stored background: the night colour string gets a dark
        // overlay and anything else gets white.
        if(setting.getBackgroundColor().equals(NIGHT_BACKCOLOR)){
            loadingView  = new ReaderLoadingView(getActivity(), Color.parseColor(NIGHT_BACKCOLOR));
        } else {
            loadingView  = new ReaderLoadingView(getActivity(), Color.WHITE);
        }

        Log.d(LOGTAG, "initReaderLoading()..isMetaReady : " + isMetaReady);
        boolean isChapterDownloaded = isChapterDownloaded(bookId, currentChapter);
        Log.d(LOGTAG, "initReaderLoading()..isChapterDownloaded : " + isChapterDownloaded);
        // A ready chapter gets the init status. Otherwise it gets the loading status, which also
        // starts the progress ticker.
        if(isMetaReady && isChapterDownloaded){
            showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        }else{
            showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
        }

        // By now loadingView refers to the view that showReaderLoading just created and attached.
        // The same press handling is therefore set again on the view that is on screen.
        loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

            @Override
            public void press(ReaderLoadingView.ReaderLoadingViewType type) {
                switch (type) {
                    case PRESS_BACK:
                        getActivity().finish();
                        break;
                    // Timeout and failure both restart streaming of this chapter for the current
                    // user and show the loading overlay again; streamingListener picks up the
                    // finished download.
                    case PRESS_TIMEOUT:
                    case PRESS_FAIL:
                        DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(),bookId, currentChapter, mBookLogShelfType);
                        showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    protected boolean bookMetaIsFinish(String bookId){
        return DownloadLogic.getInstance().bookMetaIsFinish(bookId);
    }

    private void showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus status) {
        LogUtil.i(LOGTAG, "showLoadingView(), status : " + status + " | currentChapter : " + currentChapter);

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;

        // This branch only logs, for the foreground chapter in the reader activity; the overlay
        // below is shown in every case.
        if(isEpubReaderActivity && checkIsInCurrentFragment(currentChapter)){
            LogUtil.i(LOGTAG, "call showLoadingView() in NewEpubReaderActivity");
        }

        showReaderLoading(status);

        // Entering the loading status restarts the simulated progress from 0 and cancels any
        // pending ticks, so two tick chains never run at once.
        if (status == ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING) {
            handler.removeCallbacksAndMessages(null);
            mDownloadingProgress=0;
            DownloadingProgress();
        }

    }

    /**
     * Ticks every 100 ms: it sets the progress, increments it and reschedules while the value is
     * below 90. Starting from 0, the last value shown is 89 after about nine seconds, and the bar
     * then rests at 89. A null loadingView ends the chain.
     */
    private void DownloadingProgress(){
        handler.postDelayed(new Runnable(){
            public void run() {
                if(loadingView!=null){
                    loadingView.setProgress(mDownloadingProgress);
                    mDownloadingProgress=mDownloadingProgress+1;
                    if(mDownloadingProgress<90){
                        DownloadingProgress();
                    }
                }
            }
        }, 100);
    }

    /**
     * Creates a fresh overlay on every call rather than reusing loadingView, colours it from the
     * stored background and installs it as popLayout's only child. removeAllViews also drops
     * anything else placed in popLayout.
     */
    public void showReaderLoading(ReaderLoadingView.ReaderLoadingViewStatus status) {
        LogUtil.i(LOGTAG, "showReaderLoading(), status : " + status);

        BookSetting setting = BookLogic.getInstance().getBookSetting();

        if(setting.getBackgroundColor().equals(NIGHT_BACKCOLOR)){
            loadingView  = new ReaderLoadingView(getActivity(), Color.parseColor(NIGHT_BACKCOLOR));
        } else {
            loadingView  = new ReaderLoadingView(getActivity(), Color.WHITE);
        }

        loadingView.setReaderLoadingStatus(status);
        loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {

            @Override
            public void press(ReaderLoadingView.ReaderLoadingViewType type) {
                switch (type) {
                    case PRESS_BACK:
                        getActivity().finish();
                        break;
                    case PRESS_TIMEOUT:
                    case PRESS_FAIL:
                        DownloadLogic.getInstance().startChapterStreaming(SystemManager.getInstance().getCurrentUser(),bookId, currentChapter, mBookLogShelfType);
                        showLoadingView(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
                        break;
                    default:
                        break;
                }
            }
        });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popLayout.removeAllViews();
        popLayout.addView(loadingView, params);
    }

    /**
     * Removes this fragment's overlay. When the chapter is in front in the reader activity, it
     * also closes the activity's loading view.
     */
    public void closeReaderLoading(){
        if(isAdded()) {
            popLayout.removeView(loadingView);
        }

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;

        if(isEpubReaderActivity && checkIsInCurrentFragment(currentChapter)){
             ((NewEpubReaderActivity)  getActivity()).closeLoadingView();
        }
    }

    /**
     * Set when opening should resume at a percent rather than page 0. It is set from the saved
     * reading record in onViewCreated or by changeToPercent, and startLoadBookContent reads it
     * together with pendingChangePagePercent.
     */
    private boolean isPendingChagePagePercent = false;
    private double pendingChangePagePercent = 0.0d;
    protected void startLoadBookContent() {
        // Runs on the UI thread because it is also reached from streamingListener's download
        // callback; getActivity() must be non-null at that point.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LogUtil.w(LOGTAG, "startLoadBookContent(), isPendingChagePagePercent : " + isPendingChagePagePercent + " | pendingChangePagePercent : " + pendingChangePagePercent);

                // Content opens from whichever structure is non-null, with readerListener
                // receiving all render events.
                eRenderView.init(mWorkingDirectory, mEpub, mEpub3, readerListener, getGestureListener());
                eRenderView.setChapterFromViewPager(currentChapter);

                if(isPendingChagePagePercent){
                    eRenderView.showChapterAndPagePercent(currentChapter, pendingChangePagePercent);
                } else {
                    eRenderView.showChapterAndPage(currentChapter, 0);
                }

                // The settings loader starts after content is opened; its first delivery shows the
                // chapter again at currentPercent.
                initLoader();
            }

        });
    }

    /**
     * The target page is compared against currentPage, which onPageChange keeps current. With
     * isPending the target goes to setMoveToPage instead of an immediate jump.
     */
    public void changeToPage(int page, boolean isPending){
        LogUtil.w(LOGTAG, "changeToPage(), page : " + page + " | isPending : " + isPending + " | currentPage : " + currentPage);

        // A request for the page already shown does nothing.
        if(currentPage == page){
            LogUtil.i(LOGTAG, "changeToPage(), 要跳的頁面相同，不跳頁");
        } else {
            if(isPending){
                LogUtil.i(LOGTAG, "changeToPage(), eRenderView.setMoveToPage(), page : " + page);
                eRenderView.setMoveToPage(page);
            } else {
                LogUtil.i(LOGTAG, "changeToPage(), eRenderView.showChapterAndPage(), page : " + page);
                eRenderView.showChapterAndPage(currentChapter, page);
            }
        }
    }

    private double percentageToChange=0;
    /**
     * The percent is also stored as pending, so if content has not loaded yet,
     * startLoadBookContent opens at it. With isPending the render view only records the target;
     * otherwise it jumps now.
     */
    public void changeToPercent(double percent, boolean isPending){
        LogUtil.w(LOGTAG, "changeToPercent(), percent : " + percent + " | isPending : " + isPending);

        isPendingChagePagePercent = isPending;
        pendingChangePagePercent = percent;
        percentageToChange=percent;

        if(isPending){
            eRenderView.setMoveToPagePercent(percent);
        } else {
            eRenderView.showPagePercent(percent);
        }
    }

    /* ***********************************************************************************************
     * 劃線相關
     * *********************************************************************************************/
    private SparseArray<BookDrawLine> mDrawLineSparseArray = new SparseArray<BookDrawLine>();
    /**
     * Position strings from getHighlightPositionReturn, keyed by the same highlight index as
     * mDrawLineSparseArray, which the insert and edit callbacks fill. The first comma-separated
     * value is the x coordinate.
     */
    private SparseArray<String> mDrawLinePosSparseArray = new SparseArray<String>();

    /**
     * Restore bookkeeping: mRestoringDLCount counts nodes sent by restoreHightLight,
     * mInsertDLCount counts onInsertHighLight callbacks, and the restore ends when the two match.
     */
    private boolean isRestoringDLing = false;
    private int mRestoringDLCount = 0;
    private int mInsertDLCount = 0;

    /**
     * Rebuilds the chapter's highlights from the database. It clears both index maps and the tags,
     * then sends each stored row to the render view, and the onInsertHighLight callbacks are
     * counted against the rows sent.
     */
    public void restoreHightLight() {
        mDrawLineSparseArray.clear();
        mDrawLinePosSparseArray.clear();
        cleanDrawlineTag();

        if (eRenderView != null) {
            Cursor c = BookLogic.getInstance().getBookDrawLineByChapter(bookId, String.valueOf(currentChapter));

            Log.d(LOGTAG, "restoreHightLight " + c.getCount() + ",Chapter:" + currentChapter);
            if (c != null) {
                if (c.moveToFirst()) {
                    String[] datas = null;
                    // The counters are reset only when the chapter has at least one stored row;
                    // when it has none, the earlier values remain.
                    isRestoringDLing = true;
                    mRestoringDLCount = 0;
                    mInsertDLCount = 0;
                    do {
                        datas = new String[]{c.getString(c.getColumnIndex("startOffset"))
                                , c.getString(c.getColumnIndex("endOffset"))
                                , c.getString(c.getColumnIndex("color"))};

                        // Rows without a colour are restored with a fixed default colour.
                        if (datas[2] == null) {
                            datas[2] = "#aabbcc";
                        }
                        // Builds a quoted three-item array literal: start "12", end "40" and
                        // colour "rgba(255,222,0,0.3)" give ['12','40','rgba(255,222,0,0.3)'].
                        String node = "['" + datas[0] + "','" + datas[1] + "','" + datas[2] + "']";
                        eRenderView.restoreHighlightNode(node);
                        Log.d(LOGTAG, "restoreHightLight(): " + node);
                        mRestoringDLCount += 1;
                    } while (c.moveToNext());
                }
                c.close();
            }
        } else {
            LogUtil.e(LOGTAG, "restoreHightLight(), eRenderView == null ");
        }
    }

    /**
     * Clears every highlight from the rendered page; this method itself does not touch database
     * rows.
     */
    public void removeHighlight(){
        eRenderView.removeAllHighlight();
    }

    /**
     * <p>針對新增、刪除、修改劃線，畫面重新繪製</p>
     *
     * @param isRefresh true - 移除畫面後再繪製，false - 只針對新增部分進行繪畫
     */
    private void reQueryDrawLine(boolean isRefresh) {
        LogUtil.d(LOGTAG, "reQueryDrawLine " + isRefresh);

        // The refresh path redraws everything from stored rows, which resets both index maps. The
        // other path keeps the maps and only asks for fresh positions.
        if (isRefresh) {
            removeHighlight();
            restoreHightLight();
        } else {
            queryDrawLine(currentChapter);
        }
    }

    /**
     * 當前所在頁面是否等於傳入章節
     *
     * @param chapter 章節
     * @return true 相等，false 不相等
     */
    protected boolean checkIsInCurrentFragment(int chapter){
        LogUtil.w(LOGTAG, LOGTAG + " checkIsInCurrentFragment(), nowChapter : " + chapter);

        return readerListenerInActivity != null ? readerListenerInActivity.isInCurrentFragment(chapter) : false;
    }

    /**
     * Removes only the views tracked in mDrawLineImgViewList, then empties the list.
     */
    public void cleanDrawlineTag() {
        for (ImageView imgv : mDrawLineImgViewList) {
            mEReaderLayout.removeView(imgv);
        }
        mDrawLineImgViewList.clear();
    }

    /**
     * Hiding leaves the views in the layout, so showDrawlineTag can reveal them without
     * rebuilding.
     */
    public void hideDrawlineTag() {
        for (ImageView view : mDrawLineImgViewList) {
            view.setVisibility(View.GONE);
        }
    }

    public void showDrawlineTag() {
        for (ImageView view : mDrawLineImgViewList) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests a position for every index that has a drawline record. Replies arrive in
     * getHighlightPositionReturn, and each one schedules checkDrawlineTag; an empty map sends no
     * requests.
     */
    public void queryDrawLine(int chapter){
        int index = 0;

        if (mDrawLineSparseArray.size() != 0) {

            for (int i = 0; i < mDrawLineSparseArray.size(); i++) {
                index = mDrawLineSparseArray.keyAt(i);

                Log.d(LOGTAG, "queryDrawLine() index:" + index);
                eRenderView.getHighlightPosition(index);
            }
        }

    }

    /**
     * Rebuilds the row of note tags for the page now shown; only the foreground chapter does this.
     */
    public void checkDrawlineTag(){

        if(!checkIsInCurrentFragment(currentChapter)) {
            LogUtil.w(LOGTAG, LOGTAG + "章節目前不是正顯示中的前景Fragment, 不繼續執行checkDrawlineTag, currentChapter : " + currentChapter);
            return;
        }

        LogUtil.d(LOGTAG, "checkDrawlineTag ,mDrawLinePosSparseArray.size():" + mDrawLinePosSparseArray.size());

        cleanDrawlineTag();

        LogUtil.i(LOGTAG, "checkDrawlineTag(),  mIsVertical : " + mIsVertical + " | mIsClassicalDocument : " + mIsClassicalDocument);

        // With no positions there is nothing to show, and vertical classical documents get no tags
        // at all.
        if(mDrawLinePosSparseArray.size() == 0 || (mIsVertical && mIsClassicalDocument)){ //直書古典文
            return;
        }

        // Maximum tag slots: screen width in pixels, minus 30 dp of margin, divided by the 40 dp
        // step per tag. If convertDpToPixel(360) returns 720 at density 2, then (720 - 60) / 80
        // gives 8.
        int limitCount = (int) ((int) (SystemManager.getInstance().convertDpToPixel(mDeviceWidth) - (30 * mDeviceDensity)) / (40 * mDeviceDensity));
        int leftMargin = (int) (15 * mDeviceDensity);

        int x = 0;
        int key = 0;
        String drawLinePos = "";

        String[] xy;
        FrameLayout.LayoutParams pbm;
        int count = 0;
        for (int i = 0; i < mDrawLinePosSparseArray.size(); i++) {
            x = 0;
            key = mDrawLinePosSparseArray.keyAt(i);
            drawLinePos = mDrawLinePosSparseArray.get(key);

            xy = drawLinePos.split(",");
            // A non-numeric first field makes Float.valueOf throw; the float is truncated toward
            // zero.
            if (xy.length > 0 && xy[0] != null) {
                x = (int) Float.valueOf(xy[0]).floatValue();
            }

            // Integer division maps x to a one-based page. With mDeviceWidth 360 and x 800, 800 /
            // 360 = 2, plus 1 gives page 3, so that tag shows only on page 3.
            if ((x / mDeviceWidth + 1) == eRenderView.getCurrentPage()) {
                // count grows before the note check, so highlights without notes still use up
                // slots. Reaching limitCount stops the loop, so with limitCount 8 at most 7 tags
                // are placed.
                count++;
                if (count >= limitCount) {
                    break;
                }

                // Tags are 30 dp squares placed at the top of mEReaderLayout, offset only by
                // leftMargin.
                pbm = new FrameLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(30), SystemManager.getInstance().convertDpToPixel(30));
                pbm.setMargins(leftMargin, 0, 0, 0);

                ImageView bookDrawLineImg = new ImageView(getActivity());
                final BookDrawLine dl = mDrawLineSparseArray.get(key);

                // Only highlights with a non-empty note get a tag; a position with no matching
                // record is skipped as well.
                if (dl == null || dl.getNote() == null || dl.getNote().equals("")) {
                    continue;
                }
                // Known highlight colours choose a matching tag image; any other colour, or null,
                // uses the white tag.
                if(dl.getColor() != null && dl.getColor().equals("rgba(255,222,0,0.3)")){
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_yellow);
                }else if(dl.getColor() != null && dl.getColor().equals("rgba(82,209,246,0.3)")){
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_blue);
                }else if(dl.getColor() != null && dl.getColor().equals("rgba(255,121,249,0.3)")){
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_pink);
                }else if(dl.getColor() != null && dl.getColor().equals("rgba(199,237,108,0.3)")){
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_green);
                } else {
                    bookDrawLineImg.setBackgroundResource(R.drawable.tag_white);
                }

                bookDrawLineImg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping a tag opens the note view for that highlight with
                        // onlyShowEditView set to false.
                        showEditNoteView(dl, false);
                    }
                });

                mEReaderLayout.addView(bookDrawLineImg, pbm);
                mDrawLineImgViewList.add(bookDrawLineImg);
                // Each placed tag moves the next one 40 dp to the right of a 15 dp start.
                leftMargin += (int) (40 * mDeviceDensity);
            }

            LogUtil.d(LOGTAG, "checkDrawlineTag() " + key + "," + drawLinePos + ",x:" + x + ",mDeviceWidth:" + mDeviceWidth + ",CurrentPage:" + eRenderView.getCurrentPage());
        }


        getPopoutSettingView();
        // While the settings popup is showing, the newly built tags are hidden.
        if(popoutSettingView!=null&&popoutSettingView.isShowing()){
            hideDrawlineTag();
        }
    }

    private void getPopoutSettingView() {

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;
    }

    private void showEditNoteView(final BookDrawLine drawLine, boolean onlyShowEditView) {

        boolean isEpubReaderActivity = getActivity() instanceof NewEpubReaderActivity;
    }

    private void initDeviceSize() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) HBApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);

        // Width in dp: 1080 pixels at density 3.0 gives 360.
        mDeviceWidth = (int) (dm.widthPixels / dm.density);
        mDeviceDensity = dm.density;
        LogUtil.d(LOGTAG, "dm.widthPixels:" + dm.widthPixels + ",dm.density:" + dm.density);
    }

}
