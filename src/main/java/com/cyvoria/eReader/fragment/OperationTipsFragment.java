/*
 * Shows full-screen operation hint images one at a time and steps some of them through fixed
 * sequences. A caller sets a TipsType and a listener, and onCreateView then inflates the layout
 * and calls refreshView. refreshView posts to the main thread, picks a phone or pad drawable for
 * the current type unless PersonalLogic says to skip it, and records the type as shown. A tap
 * calls closeCurrentTips, which either moves mCurrentType to the next type in its chain and
 * refreshes, or hides the layout and notifies the listener. Because the two methods call each
 * other, a skipped type falls through to the next one in its chain.
 */
package com.cyvoria.eReader.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.manager.SystemManager;

public class OperationTipsFragment extends BaseFragment {
    /**
     * Type whose image is shown now; closeCurrentTips rewrites it as a chain advances, and
     * refreshView does nothing while it is null.
     */
    private TipsType mCurrentType;
    /**
     * Told once, when a type outside the chains is closed.
     */
    private OperationTipsListener mListener;

    /**
     * Created in onCreateView, so refreshView posts nothing before the view exists.
     */
    private Handler mHandler;
    /**
     * Time of the last tap that was acted on, used to drop taps that come too quickly after it.
     */
    private long mLastTouchTime = 0;
    private View rootView;
    private RelativeLayout mRootLayout;
    private ImageView mContentImage;

    /**
     * Cleared by checkWindowSize when the screen is less than 1.5 times as tall as it is wide.
     */
    private boolean isLongPad = true;

    /**
     * Each type maps to one drawable pair in refreshView, and several types share a pair, for
     * example the four reader types.
     */
    public enum TipsType {
        BOOK_LIST_PKG,
        BOOK_LIST_CATEGORIES,
        BOOK_LIST_SUBSCRIBE,
        BOOK_INFO_LIST_SERIES,
        BOOK_INFO_LIST_BOOK,
        BOOK_INFO_LIST_AR,
        BOOK_SHELF_IMPORT,
        BOOK_SHELF_MANAGE,
        BOOK_SHELF_SORT,
        BOOK_SHELF_DELETE,
        BOOK_SHELF_AR,
        AR_BOOK_SHELF_1,
        AR_BOOK_SHELF_2,
        AR_BOOK_SHELF_3,
        AR_BOOK_SHELF_4,
        AR_BOOK_GIRL,
        MISSION,
        AUDIO_BOOK_ALBUM,
        AUDIO_BOOK_PLAYER,
        BLOG,
        RECOMMEND_ARTICLE,
        READER_ARTICLE,
        READER_BOOK,
        EPUB_READER_ARTICLE,
        EPUB_READER_BOOK,
        EPUB_TTS,
        READER_ARTICLE_PAD,
        READER_BOOK_PAD,
        EPUB_READER_ARTICLE_PAD,
        EPUB_READER_BOOK_PAD,
        DOWNLOAD_MANAGER_BTN,
        DOWNLOAD_MANAGER_LIST,
        UNLOGIN,
        MODE,
        AR_SCENE17_01,
        AR_SCENE17_02,
    }

    public interface OperationTipsListener {
        void onDismiss();
    }

    public static OperationTipsFragment newInstance() {
        return new OperationTipsFragment();
    }

    /**
     * Must be called before the view is created for the first image to appear, since refreshView
     * runs from onCreateView.
     */
    public void setTipsType(TipsType type) {
        mCurrentType = type;
    }

    public void setListener(OperationTipsListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Bound to the main looper so the image changes posted by refreshView run on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());

        rootView = inflater.inflate(R.layout.operation_tips_view, container, false);
        checkWindowSize();
        findView();

        refreshView();

        return rootView;
    }

    /**
     * Ratios: 1200x1920 gives 1.6 and keeps isLongPad true; 1536x2048 gives about 1.33, and any
     * landscape size gives less than 1, so both clear it.
     */
    private void checkWindowSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        if ((float) screenHeight / screenWidth < 1.5f) {
            isLongPad = false;
        }
    }

    private void findView() {
        mRootLayout = rootView.findViewById(R.id.operation_tips_root_layout);
        mContentImage = mRootLayout.findViewById(R.id.operation_tips_content_image);

        // Returns true for every event, so touches never reach the views beneath the hint.
        mRootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long currentTime = System.currentTimeMillis();
                    // Taps within 500 ms of the last accepted one are ignored, and the time is not
                    // updated for them: taps at 1000, 1300 and 1600 ms act at 1000 and 1600 only.
                    if (currentTime - mLastTouchTime < 500) {
                        return true;
                    }
                    mLastTouchTime = System.currentTimeMillis();

                    closeCurrentTips();
                }

                return true;
            }
        });
    }

    /**
     * Switching on mCurrentType requires a type to have been set, because a null enum in a switch
     * throws NullPointerException.
     */
    public void closeCurrentTips() {
        switch (mCurrentType) {
            // Chained types replace themselves with the next type and refresh, so one tap shows
            // the next image without dismissing.
            case BOOK_LIST_CATEGORIES:
                mCurrentType = TipsType.BOOK_LIST_SUBSCRIBE;
                refreshView();
                break;
            case UNLOGIN:
                // After UNLOGIN comes BOOK_LIST_PKG, which has no chain entry, so the tap after it
                // dismisses.
                mCurrentType = TipsType.BOOK_LIST_PKG;
                refreshView();
                break;
            // Shelf chain: MANAGE, SORT, DELETE, then AR, which ends the chain.
            case BOOK_SHELF_MANAGE:
                mCurrentType = TipsType.BOOK_SHELF_SORT;
                refreshView();
                break;
            case BOOK_SHELF_SORT:
                mCurrentType = TipsType.BOOK_SHELF_DELETE;
                refreshView();
                break;
            case BOOK_SHELF_DELETE:
                mCurrentType = TipsType.BOOK_SHELF_AR;
                refreshView();
                break;
            // AR shelf chain: 1, 2, 3, then 4, which ends it.
            case AR_BOOK_SHELF_1:
                mCurrentType = TipsType.AR_BOOK_SHELF_2;
                refreshView();
                break;
            case AR_BOOK_SHELF_2:
                mCurrentType = TipsType.AR_BOOK_SHELF_3;
                refreshView();
                break;
            case AR_BOOK_SHELF_3:
                mCurrentType = TipsType.AR_BOOK_SHELF_4;
                refreshView();
                break;
            // Every type without a successor ends the sequence by hiding the root layout and
            // calling onDismiss.
            default:
                if (mRootLayout != null) {
                    mRootLayout.setVisibility(View.GONE);
                }
                if (mListener != null) {
                    mListener.onDismiss();
                }
                break;
        }
    }

    /**
     * Any of the three fields being null means the view has not been created, and the call is
     * silently dropped.
     */
    private void refreshView() {
        if (mHandler != null && mCurrentType != null && mContentImage != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the old image first so nothing stale stays visible if this type is
                    // skipped.
                    mContentImage.setImageDrawable(null);
                    int resId = -1;
                    // Captured before the closeCurrentTips call below can move mCurrentType on, so
                    // the type recorded as shown is the one handled in this run.
                    TipsType shownType = mCurrentType;
                    //判断是否需要提示，
                    if (!PersonalLogic.getInstance().checkOperationTipsSkipList(mCurrentType)) {
                        switch (mCurrentType) {
                            case BOOK_LIST_PKG:
                                // Each case picks the pad or phone image from SystemManager.isPad
                                // at the moment the runnable runs.
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_01_pad : R.drawable.cue_01;
                                break;
                            case BOOK_LIST_CATEGORIES:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_02_pad : R.drawable.cue_02;
                                break;
                            case BOOK_LIST_SUBSCRIBE:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_14_pad : R.drawable.cue_14;
                                break;
                            case BOOK_INFO_LIST_SERIES:
                            // Both book-info list types share one image pair.
                            case BOOK_INFO_LIST_BOOK:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_03_pad : R.drawable.cue_03;
                                break;
                            case BOOK_INFO_LIST_AR:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_ar06_pad : R.drawable.tips_ar06;
                                break;
                            case BOOK_SHELF_IMPORT:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_import_pad : R.drawable.tips_import;
                                break;
                            case BOOK_SHELF_MANAGE:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_04_pad : R.drawable.cue_04;
                                break;
                            case BOOK_SHELF_SORT:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_05_pad : R.drawable.cue_05;
                                break;
                            case BOOK_SHELF_DELETE:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_06_pad : R.drawable.cue_06;
                                break;
                            case BOOK_SHELF_AR:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_book_shelf_ar_pad : R.drawable.tips_book_shelf_ar;
                                break;
                            case AR_BOOK_SHELF_1:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_book_shelf_01_pad : R.drawable.tips_book_shelf_01;
                                break;
                            case AR_BOOK_SHELF_2:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_book_shelf_02_pad : R.drawable.tips_book_shelf_02;
                                break;
                            case AR_BOOK_SHELF_3:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_book_shelf_03_pad : R.drawable.tips_book_shelf_03;
                                break;
                            case AR_BOOK_SHELF_4:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_book_shelf_04_pad : R.drawable.tips_book_shelf_04;
                                break;
                            case AR_BOOK_GIRL:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_photobook_pad : R.drawable.tips_photobook;
                                break;
                            case MISSION:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_07_pad : R.drawable.cue_07;
                                break;
                            case AUDIO_BOOK_ALBUM:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_16_pad : R.drawable.cue_16;
                                break;
                            case AUDIO_BOOK_PLAYER:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_17_pad : R.drawable.cue_17;
                                break;
                            case BLOG:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_08_pad : R.drawable.cue_08;
                                break;
                            case RECOMMEND_ARTICLE:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_12_pad : R.drawable.cue_12;
                                break;
                            // The four reader types and the four _PAD reader types below each
                            // share one image pair.
                            case READER_ARTICLE:
                            case READER_BOOK:
                            case EPUB_READER_ARTICLE:
                            case EPUB_READER_BOOK:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_09_pad : R.drawable.cue_09;
                                break;
                            case EPUB_TTS:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_13_pad : R.drawable.cue_13;
                                break;
                            case READER_ARTICLE_PAD:
                            case READER_BOOK_PAD:
                            case EPUB_READER_ARTICLE_PAD:
                            case EPUB_READER_BOOK_PAD:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_09h_pad : R.drawable.cue_09h;
                                break;
                            case DOWNLOAD_MANAGER_BTN:
                                resId = SystemManager.getInstance().isPad() ?
                                        R.drawable.cue_10_pad : R.drawable.cue_10;
                                break;
                            case DOWNLOAD_MANAGER_LIST:
                                resId = SystemManager.getInstance().isPad() ?
                                        R.drawable.cue_11_pad : R.drawable.cue_11;
                                break;
                            case UNLOGIN:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.cue_15_pad : R.drawable.cue_15;
                                break;
                            case MODE:
                                resId = SystemManager.getInstance().isPad() ? R.drawable.tips_sort_pad : R.drawable.tips_sort;
                                break;
                            case AR_SCENE17_01:
                                resId = SystemManager.getInstance().isPad() ?
                                        R.drawable.tips_ar_scene17_01_pad : R.drawable.tips_ar_scene17_01;
                                break;
                            case AR_SCENE17_02:
                                resId = SystemManager.getInstance().isPad() ?
                                        R.drawable.tips_ar_scene17_02_pad : R.drawable.tips_ar_scene17_02;
                                break;
                        }
                    }
                    // Only a type that was not skipped and has a drawable makes the layout
                    // visible.
                    if (resId != -1) {
                        switch (mCurrentType) {
                            case READER_ARTICLE:
                            case READER_BOOK:
                            case EPUB_READER_ARTICLE:
                            case EPUB_READER_BOOK:
                            case READER_ARTICLE_PAD:
                            case READER_BOOK_PAD:
                            case EPUB_READER_ARTICLE_PAD:
                            case EPUB_READER_BOOK_PAD:
                                mContentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                break;
                            default:
                                mContentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                break;
                        }

                        mContentImage.setImageResource(resId);
                        mRootLayout.setVisibility(View.VISIBLE);
                    } else {
                        // A skipped type is closed right away: a chained type advances and posts
                        // another refresh, and any other type dismisses; either way the skipped
                        // type is still recorded as shown.
                        closeCurrentTips();
                    }


                    //记录列表，标记该类型已经显示过
                    PersonalLogic.getInstance().updateOperationTipsIsShowOver(shownType);
                }
            });
        }
    }
}
