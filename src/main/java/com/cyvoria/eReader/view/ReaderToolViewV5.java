/*
 * Floating reader toolbar that inflates its own layout and offers a back button, a tool list
 * (setting, draw, bookmark, quick flip, book info), a format switcher, a settings panel and a seek
 * bar. The host constructs it, which finds and wires every view. It then calls init(type,
 * listener, dataListener) to fix the reader type and hide items based on book flags and login
 * state, and may call setFormatTool and initSeekBar. Button taps are forwarded to
 * ReaderToolViewListener, while brightness, scale lock, direction and color mode are also tracked
 * locally. Most visibility changes are posted to a main-looper Handler, so they take effect later
 * on the UI thread, in the order they were posted.
 */
package com.cyvoria.eReader.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.epub.NewEpubReaderActivity;
import com.cyvoria.eReader.activity.epub3.NewEPub3ReaderActivity;
import com.cyvoria.eReader.activity.ppdf.NewPurePdfActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Overlay view whose visible state lives in the inner rootView rather than in this layout itself;
 * show, close and showSetting toggle rootView, and isShown reports on it.
 */
public class ReaderToolViewV5 extends RelativeLayout {

    /**
     * Reader type codes stored in mCurrentToolType. The PDF, EPUB and AUDIO values are also passed
     * to onClickFormatTool; CP only changes which tool list items appear and how quick flip
     * behaves.
     */
    public final static int READER_TOOL_TYPE_PDF = 0;
    public final static int READER_TOOL_TYPE_EPUB = 1;
    public final static int READER_TOOL_TYPE_AUDIO = 2;
    public final static int READER_TOOL_TYPE_CP = 3;

    /**
     * Color schemes reported through onClickDayNightMode; the last one picked is kept in
     * mReaderColorMode.
     */
    public enum ReaderColorMode {
        DAY,
        NIGHT,
        PAPER,
    }

    /**
     * Callbacks into the host reader. The onClick methods fire from buttons, while
     * isScaleRatioLock, getPDFCurrentScaleRatio, isRightDirection and isBookMarkOn are queried
     * when the settings panel or tool list refreshes, so the toolbar mirrors host state at that
     * moment.
     */
    public interface ReaderToolViewListener {
        void onClickBackBtn();
        void onClickFormatTool(int type, String desc);
        void onClickShare();
        void onClickScreenshot();
        void onClickDraw();
        void onClickBookMark();
        void onClickQuickFlip();
        void onClickBookInfo();
        void onClickChangeTextSize(boolean textSizeUp);
        void onClickDayNightMode(ReaderColorMode colorMode);
        void onClickVerticalMode();
        //pdf
        boolean isScaleRatioLock();
        void onClickLockScaleRatio();
        float getPDFCurrentScaleRatio();
        void onClickResetScaleRatio();
        boolean isRightDirection();
        void onClickDirection();
        //bookmark
        boolean isBookMarkOn();
    }

    /**
     * Queried once, inside init(type, listener, dataListener), to snapshot the book flags; later
     * changes on the host side are not picked up.
     */
    public interface ReaderToolViewDataProcessListener {
        boolean isRecommendBook();
        boolean isBookChapterShelf();
        boolean isImportBook();
        boolean isBuyBook();
    }

    private ImageView mToolBtn;
    private ImageView mBackBtn;
    private RelativeLayout rootView;
    /**
     * Fades in through showToolList, which first refreshes the bookmark icon from the host.
     */
    private LinearLayout mToolList; //setting, draw, bookmark, quickflip, bookinfo
    private LinearLayout mColorModeSelector;
    private LinearLayout mListItem_Setting;
    private LinearLayout mListItem_Draw;
    private LinearLayout mListItem_Bookmark;
    private LinearLayout mListItem_QuickFlip;
    private LinearLayout mListItem_BookInfo;
    private ImageView mListItem_BookmarkIcon;

    /**
     * Format switch bar: hidden by init for chapter-shelf and recommended books and by
     * hideMainTool, shown by setFormatTool, and shown again by showMainTool only once
     * mIsNeedShowFormatTool is set.
     */
    private LinearLayout mFormatTool;
    private LinearLayout mFormatToolBtnPdf;
    private LinearLayout mFormatToolBtnEPub;
    private LinearLayout mFormatToolBtnAudio;

    /**
     * Settings panel toggled by showSetting and closeSetting; init makes the PDF or the EPUB
     * sub-layout visible according to the type, and refreshSettingView picks what to refresh by
     * checking which one is visible.
     */
    private RelativeLayout mSettingLayout;
    private RelativeLayout mSettingLayoutPdf;
    private LinearLayout mSettingLayoutEPub2;
    private ImageView mSettingBtnBrightnessUp; //screen_brightness
    private ImageView mSettingBtnBrightnessDown; //screen_brightness
    private ImageView mSettingBtnDirection;
    private ImageView mSettingBtnResetScale;
    private RelativeLayout mSettingBtnScaleLock;
    private TextView mSettingTextScaleNumber;
    private ImageView mSettingBtnTextSizeUp;
    private ImageView mSettingBtnTextSizeDown;
    private ImageView mSettingBtnDayNight;
    private LinearLayout mSettingBtnColorModeDay;
    private LinearLayout mSettingBtnColorModeNight;
    private LinearLayout mSettingBtnColorModeYellow;
    private ImageView mSettingBtnVertical;

    private ImageView mImageViewColorModeDay;
    private ImageView mImageViewColorModeNight;
    private ImageView mImageViewColorModePaper;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread in post order; a runnable
     * that posts again (showSetting calling hideMainTool) has its inner work land one message
     * later.
     */
    private Handler mHandler;

    private Context ctx;
    private boolean mIsTrialUser = false;
    private boolean mIsLogin = false;
    private boolean mIsBookLife = false;
    /**
     * Stays -1 until init(type, ...) runs; -1 matches no type constant, so every isXxxTool check
     * is false before then.
     */
    private int mCurrentToolType = -1;

    private boolean mIsRecommendBook = false;
    /**
     * Set only by setFormatTool(true, ...) and not reset in this class, so once set, every
     * showMainTool brings the format bar back.
     */
    private boolean mIsNeedShowFormatTool = false;
    private boolean mIsBuyBook = false;
    private boolean mIsImportBook = false;
    private boolean mIsBookChapterShelf = false;

    private ReaderToolViewListener mListener;

    /**
     * System brightness on the 0 to 255 scale, read in initSetting and stepped by 20 within
     * 20..250 by the brightness buttons; stays 0 if the setting cannot be read.
     */
    private int mCurrentBrightness = 0;
    private boolean mIsScaleLock = false;
    private boolean mIsRightDirection = false;
    /**
     * This and mIsTwoPageMode only decide whether init hides the draw item, so they must be set
     * before init's posted runnable runs.
     */
    private boolean mIsPortraitMode = true;
    private boolean mIsTwoPageMode = false;
    private ReaderColorMode mReaderColorMode = ReaderColorMode.DAY;
    /**
     * Set synchronously, before the posted visibility change, so a second tap on the day/night
     * button right away still toggles correctly.
     */
    private boolean mIsColorModeSelectorShown = false;

    public ReaderToolViewV5(Context context) {
        super(context);
        init(context);
    }

    public ReaderToolViewV5(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderToolViewV5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setPortraitMode(boolean enabled)
    {
        mIsPortraitMode = enabled;
    }

    public void setTwoPageMode(boolean enabled)
    {
        mIsTwoPageMode = enabled;
    }

    /**
     * The layout is inflated into this view with attachToRoot true before the initX methods run;
     * their findViewById calls need those views to exist, or setOnClickListener would be called on
     * null.
     */
    private void init(Context ctx)
    {
        this.ctx = ctx;
        mHandler = new Handler(Looper.getMainLooper());

        LayoutInflater.from(this.ctx).inflate(R.layout.reader_tool_layout_v5, this, true);

        initMainTool(true);
        initFormatTool();
        initToolList();
        initSetting();
    }

    /**
     * Book-life variant: the flag is stored before delegating, so the posted runnable hides the
     * vertical button and refreshEPub2SettingView reads the Bl font level and Bl vertical setting.
     */
    public void init(int type, ReaderToolViewListener listener, ReaderToolViewDataProcessListener dataListener, boolean isBookLife)
    {
        mIsBookLife = isBookLife;

        init(type, listener, dataListener);
    }

    /**
     * Stores the type and listener, snapshots the book, trial and login flags, then posts the
     * visibility rules. It can run again, but the rules only ever hide items and never show them,
     * so hiding from an earlier call persists.
     */
    public void init(int type, ReaderToolViewListener listener, ReaderToolViewDataProcessListener dataListener)
    {
        mCurrentToolType = type;
        mListener = listener;
        if (dataListener!=null)
        {
            mIsRecommendBook = dataListener.isRecommendBook();
            mIsImportBook = dataListener.isImportBook();
            mIsBuyBook = dataListener.isBuyBook();
            mIsBookChapterShelf = dataListener.isBookChapterShelf();
        }

        // Login state also gates refreshToolList, which updates the bookmark icon only for
        // logged-in users.
        mIsTrialUser = PersonalLogic.getInstance().isTrialUser();
        mIsLogin = PersonalLogic.getInstance().isLogin();

        if (mHandler != null) {
            // Runs later on the UI thread, so flags set between this call and the message (such as
            // setPortraitMode) are still honored.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsBookLife)
                    {
                        mSettingBtnVertical.setVisibility(View.INVISIBLE);
                        mSettingBtnVertical.setOnClickListener(null);
                    }

                    // Chapter shelf hides quick flip, book info and the format bar. Otherwise
                    // recommended books hide the same three, plus draw and bookmark for trial
                    // users. For other books, CP hides draw; a logged-out user loses draw,
                    // bookmark and quick flip; a logged-in non-PDF reader loses draw. Example:
                    // logged-in user, purchased EPUB, so only draw is hidden.
                    if (mIsBookChapterShelf) {
                        mListItem_QuickFlip.setVisibility(View.GONE);
                        mListItem_BookInfo.setVisibility(View.GONE);

                        mFormatTool.setVisibility(View.GONE);
                    }
                    else {
                        if (mIsRecommendBook) {
                            mListItem_QuickFlip.setVisibility(View.GONE);
                            mListItem_BookInfo.setVisibility(View.GONE);
                            if (mIsTrialUser)
                            {
                                mListItem_Draw.setVisibility(View.GONE);
                                mListItem_Bookmark.setVisibility(View.GONE);
                            }

                            mFormatTool.setVisibility(View.GONE);
                        } else {
                            if (isCPTool())
                            {
                                mListItem_Draw.setVisibility(View.GONE);
                            } else {
                                if (!mIsLogin)
                                {
                                    mListItem_Draw.setVisibility(View.GONE);
                                    mListItem_Bookmark.setVisibility(View.GONE);
                                    mListItem_QuickFlip.setVisibility(View.GONE);
                                }
                                else if (!isPDFTool())
                                {
                                    mListItem_Draw.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    // Landscape two-page layout hides draw on top of the rules above, even for a
                    // logged-in PDF reader.
                    if (!mIsPortraitMode && mIsTwoPageMode)
                    {
                        mListItem_Draw.setVisibility(View.GONE);
                    }

                    // Exactly one setting sub-layout is made visible for PDF or EPUB; audio and CP
                    // types leave both at their layout default. The direction button appears only
                    // for imported PDFs.
                    if (isPDFTool())
                    {
                        mSettingLayoutPdf.setVisibility(View.VISIBLE);
                        mSettingBtnDirection.setVisibility(mIsImportBook ? VISIBLE : GONE);
                    }
                    else if (isEPubTool())
                    {
                        mSettingLayoutEPub2.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Finds the root and the two top buttons; both buttons route through mToolClickListener, which
     * tells them apart by identity.
     */
    private void initMainTool(boolean enabled) {
        rootView = (RelativeLayout) findViewById(R.id.reader_tool_layout_rootview);
        mBackBtn = (ImageView) findViewById(R.id.iv_reader_back_btn);
        mToolBtn = (ImageView) findViewById(R.id.iv_reader_tool_btn);

        mBackBtn.setOnClickListener(mToolClickListener);
        mToolBtn.setOnClickListener(mToolClickListener);
    }

    /**
     * Used when a full panel (settings or seek bar) takes over: hides back, tool button and format
     * bar but leaves rootView visible so the panel stays on screen.
     */
    private void hideMainTool()
    {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackBtn!=null)
                    {
                        mBackBtn.setVisibility(GONE);
                    }
                    if (mToolBtn!=null)
                    {
                        mToolBtn.setVisibility(GONE);
                    }
                    if (mFormatTool!=null)
                    {
                        mFormatTool.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * With enabled true the tool button appears and the tool list opens at once; with false only
     * the back button, and the format bar if flagged, come back. Each view is null-checked before
     * use.
     */
    private void showMainTool(boolean enabled) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackBtn!=null)
                    {
                        mBackBtn.setVisibility(VISIBLE);
                    }
                    if (mToolBtn!=null)
                    {
                        if (enabled)
                        {
                            mToolBtn.setVisibility(VISIBLE);
                            // showToolList posts again, so the list appears one message after the
                            // buttons, with the bookmark icon refreshed first.
                            showToolList();
                        }
                        else
                        {
                            mToolBtn.setVisibility(GONE);
                        }
                    }
                    if (mIsNeedShowFormatTool && mFormatTool!=null)
                    {
                        mFormatTool.setVisibility(VISIBLE);
                    }
                }
            });
        }
    }

    private void initToolList()
    {
        mToolList = (LinearLayout) findViewById(R.id.reader_tool_list_layout);
        mColorModeSelector = (LinearLayout) findViewById(R.id.reader_color_mode_selector_layout);
        mListItem_Setting = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_setting);
        mListItem_Draw = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_draw);
        mListItem_Bookmark = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_bookmark);
        mListItem_QuickFlip = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_quick_flip);
        mListItem_BookInfo = (LinearLayout) findViewById(R.id.ll_reader_tool_list_item_book_info);
        mListItem_BookmarkIcon = (ImageView) findViewById(R.id.iv_reader_tool_list_item_icon_bookmark);

        mListItem_Setting.setOnClickListener(mToolListClickListener);
        mListItem_Draw.setOnClickListener(mToolListClickListener);
        mListItem_Bookmark.setOnClickListener(mToolListClickListener);
        mListItem_QuickFlip.setOnClickListener(mToolListClickListener);
        mListItem_BookInfo.setOnClickListener(mToolListClickListener);
    }

    /**
     * Sets the bookmark icon to the host's current state. It skips when not logged in, when there
     * is no listener, or when the bookmark item is not VISIBLE (for example, hidden by init), so
     * hidden items never query the host.
     */
    public void refreshToolList()
    {
        if (mIsLogin && mListener!=null && mListItem_Bookmark!=null && mListItem_Bookmark.getVisibility()==VISIBLE && mListItem_BookmarkIcon!=null)
        {
            if (mListener.isBookMarkOn())
            {
                mListItem_BookmarkIcon.setImageResource(R.drawable.icon_bookmark);
            }
            else
            {
                mListItem_BookmarkIcon.setImageResource(R.drawable.icon_unbookmark);
            }
        }

    }

    /**
     * Binds every setting control to mSettingClickListener and reads the starting system
     * brightness; this runs from the constructor, so ctx must already give a usable content
     * resolver.
     */
    private void initSetting()
    {
        mSettingLayout = (RelativeLayout) findViewById(R.id.rl_reader_tool_setting);
        mSettingLayoutPdf = (RelativeLayout) findViewById(R.id.ll_reader_tool_setting_pdf);
        mSettingLayoutEPub2 = (LinearLayout) findViewById(R.id.ll_reader_tool_setting_epub2);
        mSettingBtnBrightnessUp = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_brightness_up);
        mSettingBtnBrightnessDown = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_brightness_down);
        mSettingBtnDirection = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_direction);
        mSettingBtnResetScale = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_reset_scale);
        mSettingBtnScaleLock = (RelativeLayout) findViewById(R.id.tv_reader_tool_setting_scale_lock);
        mSettingTextScaleNumber = (TextView) findViewById(R.id.tv_reader_tool_setting_scale_number);
        mSettingBtnTextSizeUp = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_textsize_up);
        mSettingBtnTextSizeDown = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_textsize_down);
        mSettingBtnDayNight = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_day_night);
        mSettingBtnColorModeDay = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_day);
        mSettingBtnColorModeNight = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_night);
        mSettingBtnColorModeYellow = (LinearLayout) findViewById(R.id.ll_reader_tool_color_mode_yellow);
        mSettingBtnVertical = (ImageView) findViewById(R.id.iv_reader_tool_setting_btn_vertical);
        mImageViewColorModeDay = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_day);
        mImageViewColorModeNight = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_night);
        mImageViewColorModePaper = (ImageView) findViewById(R.id.iv_reader_tool_color_mode_paper);


        mSettingBtnBrightnessUp.setOnClickListener(mSettingClickListener);
        mSettingBtnBrightnessDown.setOnClickListener(mSettingClickListener);
        mSettingBtnDirection.setOnClickListener(mSettingClickListener);
        mSettingBtnResetScale.setOnClickListener(mSettingClickListener);
        mSettingBtnScaleLock.setOnClickListener(mSettingClickListener);
        mSettingBtnTextSizeUp.setOnClickListener(mSettingClickListener);
        mSettingBtnTextSizeDown.setOnClickListener(mSettingClickListener);
        mSettingBtnDayNight.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeDay.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeNight.setOnClickListener(mSettingClickListener);
        mSettingBtnColorModeYellow.setOnClickListener(mSettingClickListener);
        mSettingBtnVertical.setOnClickListener(mSettingClickListener);

        //get brightness
        mCurrentBrightness = 0;
        // getInt without a default throws SettingNotFoundException when the value is absent;
        // brightness then stays 0, and the first plus tap yields 20.
        try {
            mCurrentBrightness = Settings.System.getInt(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Applies the starting color mode, DAY by default, to the selector images.
        setColorModeListImage(mReaderColorMode);
    }

    /**
     * The three format buttons share one listener, which compares the clicked view by identity.
     */
    private void initFormatTool()
    {
        mFormatTool = (LinearLayout) findViewById(R.id.ll_reader_tool_format);
        mFormatToolBtnPdf = (LinearLayout) findViewById(R.id.ll_reader_tool_format_pdf);
        mFormatToolBtnEPub = (LinearLayout) findViewById(R.id.ll_reader_tool_format_epub);
        mFormatToolBtnAudio = (LinearLayout) findViewById(R.id.ll_reader_tool_format_audio);

        mFormatToolBtnPdf.setOnClickListener(mFormatClickListener);
        mFormatToolBtnEPub.setOnClickListener(mFormatClickListener);
        mFormatToolBtnAudio.setOnClickListener(mFormatClickListener);
    }

    /**
     * Reports the inner rootView rather than this layout, so callers learn whether the overlay is
     * on screen after show or close. A null rootView counts as not shown.
     */
    @Override
    public boolean isShown() {
        if (rootView==null)
        {
            return false;
        }
        return rootView.isShown();
    }

    /**
     * Does nothing when rootView is null. Otherwise the posted task calls closeAllTool, which
     * posts its own hides, so rootView goes GONE first and the sub-panels follow on later
     * messages.
     */
    public void close()
    {
        if (rootView!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeAllTool();
                        rootView.setVisibility(GONE);
                    }
                });
            }
        }

    }

    /**
     * rootView becomes visible and fades in within one message, while showMainTool's button
     * changes land on a later message. enabled is passed through to decide whether the tool button
     * and list appear.
     */
    public void show(boolean enabled)
    {
        if (rootView!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showMainTool(enabled);

                        rootView.setVisibility(VISIBLE);
                        Animation fade_in = AnimationUtils.loadAnimation(ctx,
                                android.R.anim.fade_in);
                        rootView.startAnimation(fade_in);
                    }
                });

            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// Click listener /////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private OnClickListener mToolClickListener = new OnClickListener() {
        // Back closes the overlay and then notifies the host. The tool button toggles the list
        // based on whether it is currently on screen.
        @Override
        public void onClick(View v)
        {
            if (v == mBackBtn)
            {
                close();
                if (mListener!=null)
                {
                    mListener.onClickBackBtn();
                }
            }
            else if (v == mToolBtn)
            {
                if (!isToolListShown()) {
                    showToolList();
                }
                else {
                    closeToolList();
                }
            }
        }
    };

    /**
     * Each format button reports its type constant and a localized label. A tap on the format
     * already in use is ignored, so the host only hears about real switches.
     */
    private OnClickListener mFormatClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v == mFormatToolBtnPdf)
            {
                if (mListener!=null && !isPDFTool())
                {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_PDF, ctx.getString(R.string.reader_format_tool_pdf));
                }
            }
            else if (v == mFormatToolBtnEPub)
            {
                if (mListener!=null && !isEPubTool())
                {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_EPUB, ctx.getString(R.string.reader_format_tool_epub));
                }
            }
            else if (v == mFormatToolBtnAudio)
            {
                if (mListener!=null && !isAudioTool())
                {
                    mListener.onClickFormatTool(READER_TOOL_TYPE_AUDIO, ctx.getString(R.string.reader_format_tool_audio));
                }
            }
        }
    };

    /**
     * Every item first calls closeAllTool, which only posts its hides. isSettingShown and
     * isSeekBarShown therefore still see the state from before this click, so an open panel is not
     * reopened and simply closes.
     */
    private OnClickListener mToolListClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            closeAllTool();

            if (v == mListItem_Setting)
            {
                if (!isSettingShown())
                {
                    showSetting();
                }
            }
            else if (v == mListItem_Draw)
            {
                // Draw, bookmark and book info each close the whole overlay before handing control
                // to the host.
                close();
                if (mListener!=null)
                {
                    mListener.onClickDraw();
                }
            }
            else if (v == mListItem_Bookmark)
            {
                close();
                if (mListener!=null)
                {
                    mListener.onClickBookMark();
                }
            }
            else if (v == mListItem_QuickFlip)
            {
                // For EPUB and CP, quick flip opens the in-view seek bar and keeps the overlay up;
                // other types close the overlay. The host is notified in both cases.
                if (isEPubTool() || isCPTool())
                {
                    if (!isSeekBarShown()) {
                        showSeekBar();
                    }
                }
                else
                {
                    close();
                }

                if (mListener!=null)
                {
                    mListener.onClickQuickFlip();
                }
            }
            else if (v == mListItem_BookInfo)
            {
                close();
                if (mListener!=null)
                {
                    mListener.onClickBookInfo();
                }
            }
        }
    };

    private OnClickListener mSettingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The hosting Activity is looked up on each click; it is needed only when brightness
            // permission must be requested.
            Activity activity = getActivity();

            if (v == mSettingBtnBrightnessUp)
            {
                // Writing the system brightness needs the write-settings grant that
                // Settings.System.canWrite checks. Without it, only the three known reader
                // activities are asked to request it; any other activity gets no prompt.
                if (Settings.System.canWrite( ctx ))
                {
                    // Example: 240 + 20 = 260, which is at least 250, so it is clamped to 250 and
                    // the plus button shows its disabled art. From 100 the result is 120, and the
                    // minus button gets its normal art back.
                    mCurrentBrightness += 20;
                    if (mCurrentBrightness >= 250)
                    {
                        mCurrentBrightness = 250;
                        mSettingBtnBrightnessUp.setBackgroundResource(R.drawable.btn_plus_disable);
                    }
                    else
                    {
                        mSettingBtnBrightnessDown.setBackgroundResource(R.drawable.btn_minus);
                    }
                    setScreenBrightness(mCurrentBrightness);
                }
                else
                {
                    if (activity!=null)
                    {
                        if (activity instanceof NewEpubReaderActivity)
                        {
                            ((NewEpubReaderActivity)activity).askSettingPermission();
                        }
                        else if (activity instanceof NewEPub3ReaderActivity)
                        {
                            ((NewEPub3ReaderActivity)activity).askSettingPermission();
                        }
                        else if (activity instanceof NewPurePdfActivity)
                        {
                            ((NewPurePdfActivity)activity).askSettingPermission();
                        }
                    }
                }
            }
            else if (v == mSettingBtnBrightnessDown)
            {
                if (Settings.System.canWrite( ctx ))
                {
                    // Example: 30 - 20 = 10, which is at most 20, so it is clamped to 20 and the
                    // minus button shows disabled art; the lowest value this path sets is 20,
                    // never 0. From 120 the result is 100, and plus is restored.
                    mCurrentBrightness -= 20;
                    if (mCurrentBrightness<=20)
                    {
                        mCurrentBrightness = 20;
                        mSettingBtnBrightnessDown.setBackgroundResource(R.drawable.btn_minus_disable);
                    }
                    else
                    {
                        mSettingBtnBrightnessUp.setBackgroundResource(R.drawable.btn_plus);
                    }
                    setScreenBrightness(mCurrentBrightness);
                }
                else
                {
                    if (activity!=null)
                    {
                        if (activity instanceof NewEpubReaderActivity)
                        {
                            ((NewEpubReaderActivity)activity).askSettingPermission();
                        }
                        else if (activity instanceof NewEPub3ReaderActivity)
                        {
                            ((NewEPub3ReaderActivity)activity).askSettingPermission();
                        }
                        else if (activity instanceof NewPurePdfActivity)
                        {
                            ((NewPurePdfActivity)activity).askSettingPermission();
                        }
                    }
                }
            }
            else if (v == mSettingBtnDirection)
            {
                if (mListener!=null)
                {
                    mListener.onClickDirection();
                }
            }
            else if (v == mSettingBtnResetScale)
            {
                if (mListener!=null)
                {
                    mListener.onClickResetScaleRatio();
                }
            }
            else if (v == mSettingBtnScaleLock)
            {
                // The local lock flag and its icon flip before the host is told;
                // refreshSettingView later resyncs from the listener's isScaleRatioLock.
                setScaleRatioLock(!mIsScaleLock);
                if (mListener!=null)
                {
                    mListener.onClickLockScaleRatio();
                }
            }
            else if (v == mSettingBtnTextSizeUp)
            {
                if (mListener!=null)
                {
                    mListener.onClickChangeTextSize(true);
                }
                // Re-reads the font level from BookLogic so the plus and minus buttons show
                // whether a limit has been reached.
                refreshEPub2SettingView();
            }
            else if (v == mSettingBtnTextSizeDown)
            {
                if (mListener!=null)
                {
                    mListener.onClickChangeTextSize(false);
                }
                refreshEPub2SettingView();
            }
            else if (v == mSettingBtnDayNight)
            {
                // Toggles on the tracked flag rather than on view visibility, because the
                // visibility change is only posted.
                if (!mIsColorModeSelectorShown) {
                    showColorModeSelector();
                } else {
                    closeColorModeSelector();
                }
            }
            else if (v == mSettingBtnColorModeDay)
            {
                // The chosen mode is sent to the host and remembered for the next
                // showColorModeSelector; the selector itself stays open.
                mListener.onClickDayNightMode(ReaderColorMode.DAY);
                mReaderColorMode = ReaderColorMode.DAY;
            }
            else if (v == mSettingBtnColorModeNight)
            {
                mListener.onClickDayNightMode(ReaderColorMode.NIGHT);
                mReaderColorMode = ReaderColorMode.NIGHT;
            }
            else if (v == mSettingBtnColorModeYellow)
            {
                mListener.onClickDayNightMode(ReaderColorMode.PAPER);
                mReaderColorMode = ReaderColorMode.PAPER;
            }
            else if (v == mSettingBtnVertical)
            {
                if (mListener!=null)
                {
                    mListener.onClickVerticalMode();
                }
                // Refresh so the vertical/horizontal icon matches the book setting after the host
                // handles the toggle.
                refreshEPub2SettingView();
            }
        }
    };


///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
/// Show / Close ///////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isToolListShown()
    {
        // View.isShown is true only when this view and all its ancestors are visible, so a hidden
        // rootView also makes the list report as not shown.
        if (mToolList==null)
        {
            return false;
        }
        return mToolList.isShown();
    }

    private void showToolList()
    {
        // The bookmark icon is refreshed before the list fades in, so it never appears with stale
        // state.
        if (mToolList!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshToolList();
                        mToolList.setVisibility(VISIBLE);
                        Animation fade_in = AnimationUtils.loadAnimation(ctx,
                                android.R.anim.fade_in);
                        mToolList.startAnimation(fade_in);
                    }
                });
            }
        }
    }

    private void closeToolList()
    {
        if (mToolList!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mToolList.setVisibility(GONE);
                    }
                });
            }
        }
    }

    private void showColorModeSelector()
    {
        // The flag is set immediately; the remembered color mode is applied to the images and the
        // fade-in starts in the posted task.
        if (mColorModeSelector != null) {
            if (mHandler != null) {
                mIsColorModeSelectorShown = true;
                mHandler.post(() -> {
                    setColorModeListImage(mReaderColorMode);
                    mColorModeSelector.setVisibility(VISIBLE);
                    Animation fade_in = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
                    mColorModeSelector.startAnimation(fade_in);
                });
            }
        }
    }

    private void closeColorModeSelector()
    {
        if (mColorModeSelector != null) {
            if (mHandler != null) {
                mIsColorModeSelectorShown = false;
                mHandler.post(() -> mColorModeSelector.setVisibility(GONE));
            }
        }
    }

    /**
     * Posts four independent hides, used by close and by every tool list click; hiding a panel
     * that is already hidden has no visible effect.
     */
    public void closeAllTool()
    {
        closeToolList();
        closeColorModeSelector();
        closeSetting();
        closeSeekBar();
    }



////////////////////////////////////////////////////////////////////////////

    public void setFormatTool(boolean isShow, boolean usePdf, boolean useEPub, boolean useAudio)
    {
        // Unlike most methods here, this changes views directly instead of posting, so it must be
        // called on the UI thread. A false isShow hides the bar but keeps mIsNeedShowFormatTool as
        // it was.
        if (isShow)
        {
            mFormatToolBtnPdf.setVisibility(usePdf?VISIBLE:GONE);
            mFormatToolBtnEPub.setVisibility(useEPub?VISIBLE:GONE);
            mFormatToolBtnAudio.setVisibility(useAudio?VISIBLE:GONE);

            // This divider's visibility follows the audio button alone.
            findViewById(R.id.reader_format_tool_divider_epub).setVisibility(useAudio?VISIBLE:GONE);

            mFormatTool.setVisibility(VISIBLE);

            mIsNeedShowFormatTool = true;
        }
        else
        {
            mFormatTool.setVisibility(GONE);
        }
    }

    /**
     * Each format button is enabled when it is the current format or already downloaded; for
     * example, EPUB reader with a downloaded PDF and no audio enables PDF and EPUB and disables
     * audio. Only the current format's button is marked selected.
     */
    public void refreshFormatTool(boolean isDownloadedPDF, boolean isDownloadedEPub, boolean isDownloadedAudio)
    {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TextView mBtnPDF = ((TextView)findViewById(R.id.tv_reader_tool_format_btn_pdf));
                    TextView mBtnEPub = ((TextView)findViewById(R.id.tv_reader_tool_format_btn_epub));
                    TextView mBtnAudio = ((TextView)findViewById(R.id.tv_reader_tool_format_btn_audio));

                    mBtnPDF.setEnabled(isPDFTool() || isDownloadedPDF);
                    mBtnEPub.setEnabled(isEPubTool() || isDownloadedEPub);
                    mBtnAudio.setEnabled(isAudioTool() || isDownloadedAudio);

                    switch (mCurrentToolType)
                    {
                        case READER_TOOL_TYPE_PDF:
                            mBtnPDF.setSelected(true);
                            break;
                        case READER_TOOL_TYPE_EPUB:
                            mBtnEPub.setSelected(true);
                            break;
                        case READER_TOOL_TYPE_AUDIO:
                            mBtnAudio.setSelected(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////

    private boolean isSettingShown()
    {
        // A null panel counts as not shown; otherwise on-screen visibility including ancestors
        // decides.
        if (mSettingLayout==null)
            return false;
        return mSettingLayout.isShown();
    }

    public void showSetting()
    {
        // Makes rootView visible too, so settings can open even while the overlay is closed;
        // hideMainTool clears the buttons on a later message.
        if (mSettingLayout!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideMainTool();

                        refreshSettingView();

                        rootView.setVisibility(VISIBLE);
                        mSettingLayout.setVisibility(VISIBLE);

                        // Records a reader-button log entry under a fixed label each time the
                        // panel opens.
                        BookLogManager.getInstance().saveLogReaderBtn("工具");

                    }
                });
            }
        }
    }

    private void closeSetting()
    {
        if (mSettingLayout!=null)
        {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSettingLayout.setVisibility(GONE);

                    }
                });
            }
        }
    }

    private void refreshSettingView()
    {
        // Only one branch applies, chosen by which sub-layout init made visible; for audio and CP
        // types neither is visible and nothing is refreshed.
        if (mSettingLayoutPdf!=null && mSettingLayoutPdf.getVisibility()==VISIBLE)
        {
            float currentRatio = mListener!=null ? mListener.getPDFCurrentScaleRatio() : 0.f;
            // Example: ratio 1.25 becomes (int)125.0, shown as "125%"; the cast truncates, so
            // 0.999 shows "99%", and with no listener the text is "0%".
            String ratioString = String.format("%d%%", (int)(currentRatio*100));
            mSettingTextScaleNumber.setText(ratioString);
            if (mListener!=null)
            {
                setScaleRatioLock(mListener.isScaleRatioLock());
            }
            if (mListener!=null)
            {
                setIsRightDirection(mListener.isRightDirection());
            }
        }
        else if (mSettingLayoutEPub2!=null && mSettingLayoutEPub2.getVisibility()==VISIBLE)
        {
            refreshEPub2SettingView();
        }
    }

    /**
     * Sets the system brightness mode to manual, a persistent system setting, and then applies a
     * window brightness on the 0 to 1 scale; for example 120 / 255.0 gives about 0.47.
     */
    private void setScreenBrightness(int brightness)
    {
        android.provider.Settings.System.putInt(ctx.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Casts ctx directly to Activity, so this path needs the view to have been created with an
        // Activity context.
        WindowManager.LayoutParams lp = ((Activity)ctx).getWindow().getAttributes();
        lp.screenBrightness = brightness / 255.0f;

        ((Activity)ctx).getWindow().setAttributes(lp);
    }

    /**
     * The state is stored at once so isScaleRatioLock returns it immediately; the icon update is
     * posted.
     */
    public void setScaleRatioLock(boolean enabled)
    {
        mIsScaleLock = enabled;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingBtnScaleLock!=null)
                    {
                        mSettingBtnScaleLock.setBackgroundResource(mIsScaleLock?R.drawable.setting_lock:R.drawable.setting_unlock);
                    }
                }
            });
        }
    }

    public void setIsRightDirection(boolean enabled)
    {
        // True shows the left_phone icon and false shows right_phone.
        mIsRightDirection = enabled;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSettingBtnDirection!=null)
                    {
                        mSettingBtnDirection.setBackgroundResource(mIsRightDirection?R.drawable.left_phone:R.drawable.right_phone);
                    }
                }
            });
        }
    }

    public boolean isScaleRatioLock()
    {
        return mIsScaleLock;
    }

    private void setColorModeListImage(ReaderColorMode colorMode)
    {
    }

    /**
     * Mirrors the book setting into the text size, day/night and vertical buttons. Book-life mode
     * reads the Bl font level and Bl vertical flag instead. Example with 5 levels: level 0
     * disables minus, level 4 disables plus, and level 2 enables both. Enabled state changes along
     * with the art, so taps past a limit are blocked.
     */
    private void refreshEPub2SettingView()
    {
        BookSetting bookSetting = BookLogic.getInstance().getBookSetting();

        // Holds a count of levels; the highest valid level is this count minus one.
        int fontLevelList = BookLogic.getInstance().getFontSizeList(mIsBookLife);

        if (mIsBookLife?bookSetting.getBlFontLevel()==0:bookSetting.getFontLevel()==0) //最小
        {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus_disable);
            mSettingBtnTextSizeDown.setEnabled(false);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus);
            mSettingBtnTextSizeUp.setEnabled(true);
        }
        else if (mIsBookLife?bookSetting.getBlFontLevel()==fontLevelList-1:bookSetting.getFontLevel()==fontLevelList-1) //最大
        {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus);
            mSettingBtnTextSizeDown.setEnabled(true);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus_disable);
            mSettingBtnTextSizeUp.setEnabled(false);
        }
        else
        {
            mSettingBtnTextSizeDown.setBackgroundResource(R.drawable.btn_minus);
            mSettingBtnTextSizeDown.setEnabled(true);
            mSettingBtnTextSizeUp.setBackgroundResource(R.drawable.btn_plus);
            mSettingBtnTextSizeUp.setEnabled(true);
        }

        // The day/night button art is fixed; the chosen mode is shown only through the color mode
        // selector.
        mSettingBtnDayNight.setBackgroundResource(R.drawable.setting_daynight);

        if (mIsBookLife?bookSetting.isBLVertical():bookSetting.isVertical())
        {
            mSettingBtnVertical.setBackgroundResource(R.drawable.setting_vertical);
        }
        else
        {
            mSettingBtnVertical.setBackgroundResource(R.drawable.setting_horizontal);
        }
    }


/////////////////////////////////////////////////////////////////////////////////
/// Seek Bar /////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

    private LinearLayout mSeekLayout;
    /**
     * Stays null until initSeekBar runs; showSeekBar and setSeekBarProgress rely on it being set.
     */
    private SeekBar mSeekBar;

    /**
     * Must be called before quick flip or setSeekBarProgress does anything; until then mSeekLayout
     * is null, and show and close skip. The given listener receives the user's drags.
     */
    public void initSeekBar(SeekBar.OnSeekBarChangeListener listener)
    {
        mSeekLayout = (LinearLayout) findViewById(R.id.ll_reader_tool_seek_layout);
        // Returning true consumes every touch on the layout, so taps around the bar do not fall
        // through to the page underneath.
        mSeekLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //consume all touch events on the seek layout
                return true;
            }
        });

        mSeekBar = (SeekBar) findViewById(R.id.sb_reader_tool_seekbar);
        mSeekBar.setOnSeekBarChangeListener(listener);

        // disable seek bar hardware acceleration
        try {
            // Calls setLayerType(LAYER_TYPE_SOFTWARE, null) by reflection. A missing method is
            // ignored without output; other reflection failures are logged and the bar keeps its
            // default layer.
            mSeekBar.getClass()
                    .getMethod("setLayerType", new Class[]{int.class, Paint.class})
                    .invoke(mSeekBar, new Object[]{View.LAYER_TYPE_SOFTWARE, null});
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private boolean isSeekBarShown()
    {
        if (mSeekLayout==null)
        {
            return false;
        }
        return mSeekLayout.isShown();
    }

    private void showSeekBar()
    {
        // Hides the top buttons and then adapts the bar to the e-paper preference: 22dp margins
        // and an e-paper thumb, or 12dp and the standard thumb. The same pixel value is used both
        // as layout margin and as horizontal padding.
        if (mHandler != null && mSeekLayout!=null)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideMainTool();

                    boolean isEPaper = UserPreferencesManager.getInstance().getPrefEPaperMode();
                    LinearLayout.LayoutParams seekBarParams = (LinearLayout.LayoutParams)mSeekBar.getLayoutParams();
                    if (isEPaper)
                    {
                        int margin = SystemManager.getInstance().convertDpToPixel(22.0f);
                        seekBarParams.rightMargin = margin;
                        seekBarParams.leftMargin = margin;
                        mSeekBar.setLayoutParams(seekBarParams);
                        mSeekBar.setPadding(margin, 0, margin, 0);

                        Drawable thumbDrawable = HBApplication.getAppContext().getDrawable(R.drawable.epb_drag_x_epaper);
                        mSeekBar.setThumb(thumbDrawable);
                    }
                    else
                    {
                        int margin = SystemManager.getInstance().convertDpToPixel(12.0f);
                        seekBarParams.rightMargin = margin;
                        seekBarParams.leftMargin = margin;
                        mSeekBar.setLayoutParams(seekBarParams);
                        mSeekBar.setPadding(margin, 0, margin, 0);

                        Drawable thumbDrawable = HBApplication.getAppContext().getDrawable(R.drawable.epb_drag_x);
                        mSeekBar.setThumb(thumbDrawable);
                    }


                    mSeekLayout.setVisibility(VISIBLE);
                }
            });
        }
    }

    private void closeSeekBar()
    {
        // Skipped until initSeekBar has found the layout; called from closeAllTool on every close.
        if (mHandler != null && mSeekLayout!=null)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekLayout.setVisibility(GONE);
                }
            });
        }
    }

    public void setSeekBarProgress(int pos)
    {
        // The max is fixed to 100 before setting progress, so pos is read as a percentage and is
        // not clamped against an older max; SeekBar clamps values outside 0..100. Example: pos 42
        // puts the thumb at 42 percent.
        if (mHandler != null && mSeekBar!=null)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setKeyProgressIncrement(1);
                    mSeekBar.setMax(100);
                    mSeekBar.setProgress(pos);
                }
            });
        }
    }

    /**
     * Type checks compare against mCurrentToolType, so all are false before init.
     */
    private boolean isPDFTool()
    {
        return mCurrentToolType == READER_TOOL_TYPE_PDF;
    }

    private boolean isEPubTool()
    {
        return mCurrentToolType == READER_TOOL_TYPE_EPUB;
    }

    private boolean isAudioTool()
    {
        return mCurrentToolType == READER_TOOL_TYPE_AUDIO;
    }

    private boolean isCPTool()
    {
        return mCurrentToolType == READER_TOOL_TYPE_CP;
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. For
     * example, a theme wrapper around an activity is unwrapped once. Returns null when the chain
     * ends without one, such as with an application context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
}
