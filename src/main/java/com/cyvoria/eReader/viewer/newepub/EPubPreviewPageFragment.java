/*
 * Wraps one chapter's NewEPubRenderView in a fragment that the reader drives page by page. setData
 * (or create) stores the chapter inputs, onCreateView builds a FrameLayout with the render view
 * under a loading overlay, and onViewCreated hands those inputs and the listener's callbacks to
 * the render view and marks the fragment ready. After that, most public methods forward to the
 * render view, and many of them return a fixed default while the view is missing or init is
 * unfinished. The overlay is added and removed through a main-looper Handler, so those changes run
 * after the current message. The fragment is on the Otto bus from onAttach to onDetach, and its
 * two subscribers also go through that Handler.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyEPubReaderJumpTagEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyTTSButtonShowHideEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Hosts one chapter's NewEPubRenderView in a FrameLayout, with a loading overlay on top of it.
 * setData must run before the fragment is attached; a fragment that the system recreates without
 * it falls back to its host activity and the stored book settings, and leaves its render view
 * uninitialised.
 */
public class EPubPreviewPageFragment extends BaseFragment implements NewEPubRenderView.LargeImagePositionListener {
    public static final String TAG = EPubPreviewPageFragment.class.getSimpleName();

    private int mPosition;
    private boolean mIsEPub3 = false;
    private boolean mIsImportBook = false;
    private boolean mIsFirstChapter = false;
    private String mHtmlPath;
    private NewEPubChapterData mChapterData;
    private BookSetting mBookSettingData;
    /**
     * Supplies the render view's page, data-process, selection and TTS listeners; while it is
     * null, initRenderView does nothing.
     */
    private NewEpubReaderActivity.NewEPubReaderListener mListener;
    private NewEPubRenderView mRenderView;
    private ViewGroup mRootView;
    /**
     * Derived from the setting's background string by refreshReaderColorMode; it picks the loading
     * view's colour and is pushed to the render view.
     */
    private ReaderToolViewV6.ReaderColorMode readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
    private ReaderLoadingView mLoadingView;
    private Handler mHandler;
    /**
     * Read by initLoadingView and the render view constructor, so setData or the fallback in
     * onCreateView must fill it before those run.
     */
    private WeakReference<Context> contextRef;
    /**
     * True once onViewCreated has run, even if initRenderView skipped its work for lack of a
     * listener; the selection, highlight, percent, TTS and vertical-pager calls answer a default
     * or return early until then.
     */
    private boolean mIsInitFinished = false;
    private String mDirection = "";
    private boolean mIsRecommendBookHaveReadLimit = false;
    private boolean mIsBookLife;
    private boolean mIsAiPictureBook = false;

    /**
     * Factory method. All state comes in through setData and is not written to the argument
     * Bundle, so a fragment that the system recreates starts with contextRef and mBookSettingData
     * still null until onCreateView falls back.
     */
    public static EPubPreviewPageFragment create(Context ctx, int position, boolean isEPub3, boolean isImportBook, boolean isFirstChapter, String htmlPath, NewEPubChapterData chapterData, BookSetting settingData, NewEpubReaderActivity.NewEPubReaderListener listener, boolean isBookLife, String direction, boolean isRecommendBookHaveReadLimit, boolean isAiPictureBook) {
        EPubPreviewPageFragment fragment = new EPubPreviewPageFragment();
        fragment.setData(ctx, position, isEPub3, isImportBook, isFirstChapter, htmlPath, chapterData, settingData, listener, isBookLife, direction, isRecommendBookHaveReadLimit, isAiPictureBook);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so that a fragment whose onCreate runs again reports unfinished until its new view
        // is set up.
        mIsInitFinished = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // showLoadingView, closeLoadingView and the bus subscribers post to this handler, so they
        // need onCreateView to have run first.
        mHandler = new Handler(Looper.getMainLooper());

        // After a system recreation setData was not called, so fall back to the host activity and
        // to the stored book settings that the reader reads too.
        if (contextRef == null) {
            contextRef = new WeakReference<>(requireActivity());
        }
        if (mBookSettingData == null) {
            mBookSettingData = BookLogic.getInstance().getBookSetting();
        }

        mRootView = new FrameLayout(requireActivity());
        // Runs after mRootView exists so the matched background is painted on it as well as stored
        // in readerColorMode; initLoadingView below reads that mode.
        refreshReaderColorMode(mBookSettingData);

        mRenderView = new NewEPubRenderView(contextRef.get());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mRenderView.setReaderColorMode(readerColorMode);
        mRenderView.setLargeImagePositionListener(this);
        mRootView.addView(mRenderView, params);

        // Order matters: the loading view is built from the mode just computed and given its
        // initial status, then a posted task adds it after the render view, which puts it on top.
        initLoadingView();
        setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
        showLoadingView();
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the render view built in onCreateView; the ready flag is set after this call
        // whether or not the render view was initialised.
        initRenderView();
        mIsInitFinished = true;
    }

    /**
     * Passes every value stored by setData to the render view, then its listeners, then calls
     * initView; with no listener, as after a system recreation, the render view is left
     * uninitialised.
     */
    private void initRenderView() {
        if (mRenderView != null && mListener != null) {
            mRenderView.init(mPosition, mIsEPub3, mIsImportBook, mIsFirstChapter, mHtmlPath, mChapterData, mBookSettingData, mIsBookLife, mDirection, mIsRecommendBookHaveReadLimit, mIsAiPictureBook);
            mRenderView.setListener(mListener.getPageEventListener(), mListener.getDataProcessListener(), mListener.getSelectionListener());
            mRenderView.setTTSListener(mListener.getTTSListener());

            mRenderView.initView();
        }
    }

    public void startLoad() {
        if (mRenderView != null) {
            mRenderView.startLoad();
        }
    }

    public void loadPage() {
        if (mRenderView != null) {
            mRenderView.loadPage();
        }
    }

    /**
     * Compares the setting's background string, ignoring case, against five fixed values, and sets
     * both the mode and, once the root view exists, the matching root background; any other string
     * counts as custom and gets DEFAULT with the DEFAULT background. For example "#ece1cb" matches
     * the second branch and yields WARM. The string must be non-null for the first comparison.
     */
    private void refreshReaderColorMode(BookSetting settingData) {
        String backgroundColor = settingData.getBackgroundColor();
        if (backgroundColor.equalsIgnoreCase("#FFFFFF")) {
            readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        } else if (backgroundColor.equalsIgnoreCase("#ECE1CB")) {
            readerColorMode = ReaderToolViewV6.ReaderColorMode.WARM;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#ECE1CB"));
            }
        } else if (backgroundColor.equalsIgnoreCase("#CCDDED")) {
            readerColorMode = ReaderToolViewV6.ReaderColorMode.COOL;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#CCDDED"));
            }
        } else if (backgroundColor.equalsIgnoreCase("#D3D3D3")) {
            readerColorMode = ReaderToolViewV6.ReaderColorMode.GRAY;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#D3D3D3"));
            }
        } else if (backgroundColor.equalsIgnoreCase("#4A4A4A")) {
            readerColorMode = ReaderToolViewV6.ReaderColorMode.INVERT;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#4A4A4A"));
            }
        } else {
            //custom
            readerColorMode = ReaderToolViewV6.ReaderColorMode.DEFAULT;
            if (mRootView != null) {
                mRootView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
    }

    /**
     * Recomputes colours only when the background string differs, comparing the stored setting's
     * getter with the new setting's field case-sensitively. It needs a stored setting and a
     * created view, since it reads mBookSettingData and showLoadingView posts to mHandler.
     */
    public void refreshData(BookSetting settingData, NewEPubChapterData chapterData) {
        if (!mBookSettingData.getBackgroundColor().equals(settingData.backgroundColor)) {
            refreshReaderColorMode(settingData);
            refreshLoadingViewBG();
        }

        // The overlay goes back on before the new setting and chapter are stored and pushed;
        // nothing in this method removes it, which is left to closeLoadingView.
        showLoadingView();
        mBookSettingData = settingData;
        mChapterData = chapterData;

        if (mRenderView != null) {
            mRenderView.setReaderColorMode(readerColorMode);
            mRenderView.refreshData(settingData, chapterData);
        }
    }

    /**
     * Only stores the values; they reach the render view when onViewCreated calls initRenderView,
     * so a call made after that does not re-initialise it.
     */
    public void setData(Context ctx, int position, boolean isEPub3, boolean isImportBook, boolean isFirstChapter, String htmlPath, NewEPubChapterData chapterData, BookSetting settingData, NewEpubReaderActivity.NewEPubReaderListener listener, boolean isBookLife, String direction, boolean isRecommendBookHaveReadLimit, boolean isAiPictureBook) {
        contextRef = new WeakReference<>(ctx);
        mPosition = position;
        mIsEPub3 = isEPub3;
        mHtmlPath = htmlPath;
        mListener = listener;
        mIsBookLife = isBookLife;

        mIsImportBook = isImportBook;
        mChapterData = chapterData;
        mIsFirstChapter = isFirstChapter;
        mBookSettingData = settingData;
        mDirection = direction;
        mIsRecommendBookHaveReadLimit = isRecommendBookHaveReadLimit;
        mIsAiPictureBook = isAiPictureBook;
    }

    /**
     * Maps readerColorMode back to the same five background values refreshReaderColorMode uses,
     * with any other mode taking the DEFAULT one, so it must run after the mode is computed.
     */
    public void initLoadingView() {
        if (readerColorMode == ReaderToolViewV6.ReaderColorMode.DEFAULT) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#FFFFFF"));
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.WARM) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#ECE1CB"));
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.COOL) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#CCDDED"));
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.GRAY) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#D3D3D3"));
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.INVERT) {
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#4A4A4A"));
        } else {
            //custom
            mLoadingView = new ReaderLoadingView(contextRef.get(), Color.parseColor("#FFFFFF"));
        }

        mLoadingView.setBackButtonVisibility(View.GONE);
    }

    /**
     * Later mode changes restyle the existing loading view through its style enum instead of
     * building a new one; before initLoadingView it does nothing.
     */
    private void refreshLoadingViewBG() {
        if (mLoadingView != null) {
            if (readerColorMode == ReaderToolViewV6.ReaderColorMode.DEFAULT) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.DEFAULT);
            } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.WARM) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.WARM);
            } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.COOL) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.COOL);
            } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.GRAY) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.GRAY);
            } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.INVERT) {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.INVERT);
            } else {
                mLoadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.DEFAULT);
            }
        }
    }

    private void setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus status) {
        if (mLoadingView != null) {
            mLoadingView.setReaderLoadingStatus(status);
        }
    }

    /**
     * The indexOfChild check keeps repeated calls from adding the overlay twice, and adding it
     * last keeps it above the render view.
     */
    public void showLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingView != null && mRootView.indexOfChild(mLoadingView) == -1) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mRootView.addView(mLoadingView, params);
                }
            }
        });
    }

    /**
     * Because show and close post to the same main-looper handler, a show followed by a close runs
     * in that order.
     */
    public void closeLoadingView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingView != null) {
                    mRootView.removeView(mLoadingView);
                }
            }
        });
    }

    public void clearWebView() {
        if (mRenderView != null) {
            mRenderView.clearWebView();
        }
    }

    public boolean isInitFinished() {
        return mIsInitFinished;
    }

    public void onChangeChapter() {
        if (mRenderView != null) {
            mRenderView.onChangeChapter();
        }
    }

    public void changePage(double percent) {
        if (mRenderView != null) {
            mRenderView.changePage(percent);
        }
    }

    public void openLink(String page) {
        if (mRenderView != null) {
            mRenderView.openLink(page);
        }
    }

    /**
     * With no render view both edge checks answer true, so the page is reported as sitting at
     * either edge.
     */
    public boolean isWebViewScrollLeftmostPage() {
        if (mRenderView != null) {
            return mRenderView.isWebViewScrollLeftmostPage();
        }

        return true;
    }

    public boolean isWebViewScrollRightmostPage() {
        if (mRenderView != null) {
            return mRenderView.isWebViewScrollRightmostPage();
        }

        return true;
    }

    /**
     * The large-image checks read mRenderView without a check, so they need onCreateView to have
     * run.
     */
    public boolean isLargeImageOnRightMost() {
        return mRenderView.isLargeImageOnRightMost();
    }

    public boolean isLargeImageOnLeftMost() {
        return mRenderView.isLargeImageOnLeftMost();
    }

    public boolean isInitRenderScreenSize() {
        if (mRenderView != null) {
            return mRenderView.isInitScreenSize();
        }

        return false;
    }

    public int getPageCount() {
        if (mRenderView != null) {
            return mRenderView.getPageCount();
        }

        return 0;
    }

    /**
     * Answers 0 until init finishes, as does getNextPagePercent.
     */
    public double getCurrentPagePercent() {
        if (mRenderView != null && mIsInitFinished) {
            return mRenderView.getCurrentPagePercent();
        }

        return 0;
    }

    public double getNextPagePercent() {
        if (mRenderView != null && mIsInitFinished) {
            return mRenderView.getNextPagePercent();
        }

        return 0;
    }

    /**
     * With no render view the current page defaults to 1, while getPageCount defaults to 0.
     */
    public int getCurrentPage() {
        if (mRenderView != null) {
            return mRenderView.getCurrentPage();
        }

        return 1;
    }

    /**
     * Before init finishes, or with no render view, it reports being in selection mode.
     */
    public boolean isInSelectionMode() {
        if (!mIsInitFinished) {
            return true;
        }

        if (mRenderView != null) {
            return mRenderView.isInSelectionMode();
        }

        return true;
    }

    /**
     * Because isInSelectionMode answers true before init finishes, this can reach endSelectionMode
     * on a render view whose init has not run; the null check only covers a missing view.
     */
    public void endSelectionMode() {
        if (isInSelectionMode()) {
            if (mRenderView != null) {
                mRenderView.endSelectionMode();
            }
        }
    }

    public void restoreHighLight(ArrayList<String> highLightList) {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.restoreHighLight(highLightList);
        }
    }

    /**
     * Returns a new empty list when not ready, otherwise whatever list the render view returns.
     */
    public ArrayList<Long> getCurrentPageHighLightID() {
        ArrayList<Long> idList = new ArrayList<Long>();
        if (!mIsInitFinished) {
            return idList;
        }

        if (mRenderView != null) {
            return mRenderView.getCurrectPageHighLightID();
        }

        return idList;
    }

    public Bitmap getCurrentPageCatch() {
        // Also returns null once the context behind contextRef has been collected.
        if (mRenderView != null && contextRef.get() != null) {
            return mRenderView.getCurrentPageCatch();
        }

        return null;
    }

    public int getPageByDrawlineId(long drawLineIndex) {
        if (!mIsInitFinished) {
            return 0;
        }

        if (mRenderView != null) {
            return mRenderView.getPageByDrawlineId(drawLineIndex);
        }

        return 0;
    }

    /**
     * Acts only when init is done and the stored setting's vertical flag is on, reading
     * isBLVertical for book-life books and isVertical otherwise; e.g. mIsBookLife true with
     * isBLVertical false returns without touching the render view.
     */
    public void resumeVerticalViewPager() {
        if (!mIsInitFinished) {
            return;
        }

        if (mBookSettingData == null || !(mIsBookLife ?
                mBookSettingData.isBLVertical() : mBookSettingData.isVertical())) {
            return;
        }

        mRenderView.resumeVerticalViewPager();
    }

    /**
     * Gated exactly like resumeVerticalViewPager.
     */
    public void pauseVerticalViewPager() {
        if (!mIsInitFinished) {
            return;
        }

        if (mBookSettingData == null || !(mIsBookLife ?
                mBookSettingData.isBLVertical() : mBookSettingData.isVertical())) {
            return;
        }

        mRenderView.pauseVerticalViewPager();
    }

    /**
     * The TTS controls here all return early until init finishes.
     */
    public void setTTSPlayBtnToPlay() {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.setTTSPlayBtnToPlay();
        }
    }

    public void toggleTTSPlayOrPause() {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.toggleTTSPlayOrPause();
        }
    }

    public void showTTSSpeed() {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.showTTSSpeed();
        }
    }

    public void setTTSSpeedBtn() {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.setTTSSpeedBtn();
        }
    }

    public void setTTSPlayBtnToPause() {
        if (!mIsInitFinished) {
            return;
        }

        if (mRenderView != null) {
            mRenderView.setTTSPlayBtnToPause();
        }
    }

    //-------------------------------------------------------------------------------------------
    // BUS
    //-------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Pairs with unregister in onDetach, so the subscriber methods get bus events only while
        // attached.
        super.onAttach(activity);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        // Pending callbacks target the view being torn down, so they are dropped with it.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        if (mRenderView != null) {
            // The render view's TTS menu is closed before the fragment leaves the bus and its
            // activity.
            mRenderView.closeTTSMenu();
        }
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onNotifyEPubReaderJumpTagEvent(NotifyEPubReaderJumpTagEvent event) {
        if (mRenderView != null) {
            // The jump is delayed 1000 ms; onDestroyView removes it if the view goes away first.
            mHandler.postDelayed(() -> mRenderView.onNotifyJumpTag(), 1000);
        }
    }

    /**
     * scrollOnePage, isLargeImage and the page-type checks below read mRenderView without a check,
     * so they need onCreateView to have run.
     */
    public void scrollOnePage(NewEPubRenderView.PageScrollDirection direction) {
        mRenderView.scrollOnePage(direction);
    }

    public boolean isLargeImage() {
        return mRenderView.isLargeImage();
    }

    /**
     * Each page-type check compares the render view's single PageType, so at most one of them is
     * true at a time.
     */
    public boolean isCover () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.COVER;
    }

    public boolean isFmatter () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.FMATTER;
    }

    public boolean isTitlePage () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.TITLE_PAGE;
    }

    public boolean isContents () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.CONTENTS;
    }

    public boolean isColophone () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.COLOPHONE;
    }

    public boolean isToc () {
        return mRenderView.getPageType() == NewEPubRenderView.PageType.TOC;
    }

    /**
     * Set by the render view through the listener registered in onCreateView; null until its first
     * callback.
     */
    private LargeImageScrollView.CurrentPosition mLargeImagePosition;

    @Override
    public void setLargeImagePosition(LargeImageScrollView.CurrentPosition position) {
        mLargeImagePosition = position;
    }

    public LargeImageScrollView.CurrentPosition getLargeImagePosition() {
        return mLargeImagePosition;
    }

    public void stopAudio() {
        if (mRenderView != null) {
            mRenderView.stopAudio();
        }
    }

    /**
     * The three result methods forward to the render view without a check and need onCreateView to
     * have run.
     */
    public void showTranslateResult(String originalText, String targetText) {
        mRenderView.showTranslateResult(originalText, targetText);
    }

    public void showDictionaryResult(String originalText, String targetText) {
        mRenderView.showDictionaryResult(originalText, targetText);
    }

    public void showWikiResult(String originalText, String targetText) {
        mRenderView.showWikiResult(originalText, targetText);
    }

    @Subscribe
    public void onNotifyTTSButtonShowHideEvent(NotifyTTSButtonShowHideEvent event){
        // Posted to the main looper; mRenderView is read when the task runs, not when the event
        // arrives.
        mHandler.post(() -> {
            if (mRenderView != null) {
                mRenderView.showHideTTSButton(event.show);
            }
        });
    }
}
