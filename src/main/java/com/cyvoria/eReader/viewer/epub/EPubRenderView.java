/*
 * A FrameLayout that shows an EPUB book one chapter at a time in a WebView. It stacks a screenshot
 * image for page-turn animations, a zoom view for tapped pictures, and a touch-blocking mask above
 * the WebView. init wires the WebView, the EpubJSClient and the listeners, and must run before any
 * other call. showChapterAndPage or showChapterAndPagePercent picks a chapter, rewrites its HTML
 * and loads it. After that, the WebView client injects the scripts, the picture listener waits for
 * the layout and jumps to the wanted page, and the JS callbacks report the page so the owner's
 * EPubRenderListener can be told. The canFlipPage flag, which all these paths share, blocks
 * further navigation from the start of a load or flip until the JS reports back.
 */
package com.cyvoria.eReader.viewer.epub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Listeners to mListener are called from WebView, JS and Handler callbacks, and several of them
 * use mListener without a null check, so a listener is expected once init has run.
 */
public class EPubRenderView extends FrameLayout  {

    private static final String TAG = EPubRenderView.class.getSimpleName();

    private Context ctx;
    private Handler mHandler;
    /**
     * Root folder of the unpacked book. Chapter URLs, tapped images, the cover file and the
     * generated cover PNG are all built from it.
     */
    private String mWorkingDirectory;
    /**
     * init reads the chapter list and media path from this one when it is non-null and falls back
     * to mEpub. mEpub3 being non-null also switches initCssParam to cover detection by chapter
     * label.
     */
    private EPub3Structure mEpub3;
    private NewEPubStructure mEpub;

    private EPubWebView mReaderView;
    private ImageView mMaskImage;
    private EpubJSClient js;

    private Animation rightOut_Anim;
    private Animation leftOut_Anim;
    private EpubZoomInView zoomInView;

    private RelativeLayout maskView;
    private Dialog linkDlg;

    /**
     * Zero-based list shared by every index lookup here. The public chapter numbers used by
     * showChapterAndPage, getCurrentChapter and the listener are this index plus one.
     */
    ArrayList<ChapterItem> mChapterList;
    String mMediaPath;
    /**
     * Zero-based. setChapter keeps it clamped to the list size, and getPercent and the page-flip
     * code turn it into a one-based chapter number.
     */
    private int mNowChapterIndex = 0;
    private int mTotalPage = 0;
    /**
     * Set to -1 when a page finishes loading and to the JS-reported length in initCssFinish. The
     * picture listener acts only while it is positive, so it moves to the target page once per
     * load.
     */
    private int mDocLength = 0;
    /**
     * One-based page inside the current chapter as reported by the JS nowPage callbacks.
     * getPercent subtracts one, so page 1 adds nothing to the chapter share.
     */
    private int mNowPage = 0;
    private double mPagePercent = 0;
    /**
     * Page count of the chapter shown before the latest load. Vertical previousPage uses it as the
     * target page when stepping back from page 1 into the previous chapter.
     */
    private int mPreTotalPage = 0;
    /**
     * Pending jump target used after layout. A value of 0 or more wins. Otherwise
     * mSetMoveToPagePercent (on the 0 to 100 scale) is used if it is 0 or more. With both at -1
     * the view goes to page 1.
     */
    private int mSetMoveToPage = 0;
    private double mSetMoveToPagePercent = 0;
    /**
     * Counts the delayed percent jumps that nowPage schedules. Once it exceeds 1, the percent
     * target is set back to -1 so later page reports follow the normal path.
     */
    private double mSetMoveToPagePercentCount = 0;
    private BookSetting settingData;
    private String chapterSrcURL = "";
    private boolean isVertical = false; // false:横向;true:纵向
    private String pagePath;
    private ProgressDialog mLoadingDialog;
    private EPubRenderListener mListener;

    private Toast mToast;

    private MediaPlayer tmpPlayer;

    /**
     * Cleared at the start of every chapter load or vertical flip. It is set back to true by the
     * nowPage, pageIsEnd and pageIsTop callbacks, so a second request made while one is in flight
     * is dropped.
     */
    private boolean canFlipPage = true; // 只有当页面文字加载完后才可以进行翻页
    /**
     * When true, the next jsListener nowPage waits 1200 ms instead of 100 ms before re-enabling
     * flips and notifying the listener.
     */
    private boolean nowChangeChapter = false; // 只有当页面改变章节时为true

    /**
     * Reused offscreen copy of the WebView for the slide animation. It is reallocated only when
     * the WebView size changes, and destoryWebView recycles it.
     */
    private Bitmap screenshot = null;
    private Canvas canvas = null;
    /**
     * Delay in milliseconds between the layout being detected and the page jump. drawWaitCacheView
     * sets it to 100 when the drawing cache worked, and otherwise to 1000 in vertical mode or 200
     * in horizontal mode.
     */
    private int waitTime = 100;

    private int mLastChapter = 0; // 上一次进入时阅读的章节
    boolean mOnWebClickListener = false;
    private MediaPlayer player = null;
    /**
     * Set only by setFirstDisplayPageIndex, which init calls for imported books. onPageFinished
     * generates a cover only when the current index equals it, so a value of -1 matches no index
     * of 0 or more.
     */
    private int mFirstDisplayPageIndex = -1; // 第一个非目录章节的索引

    private String mBookId;
    private BookInfo mBookInfo;
    private boolean isImportBook;

    private class EpubClient extends WebViewClient {

        /**
         * Resetting mDocLength to -1 first makes the picture listener ignore pictures drawn before
         * the JS reports the new layout through initCssFinish. The main script is injected before
         * the highlight and touch scripts, and isVertical is read at this point, so orientation
         * changes take effect on the next load. Login status and highlight restore run 1000 ms
         * later.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {
            Log.d("","onPageFinished...");
            mDocLength = -1;
            js.initEpubJS(isVertical, false);
            js.initEpubHighLightJS();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    js.setLoginStatus();
                    mListener.onRestoreHighLight();
                }
            }, 1000);
            js.initEpubTouchJS();
            // The cover is generated only for the first non-contents chapter of a book with an
            // empty cover string. mBookInfo is read here, so setBookData must be called before a
            // page finishes loading.
            if(mNowChapterIndex == mFirstDisplayPageIndex && "".equals(mBookInfo.getBook_cover())){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run()  {
                        // The 1800 ms delay gives the WebView time to paint before its drawing
                        // cache is captured. Any exception other than a null pointer or an I/O
                        // error is not caught here.
                        Bitmap catchHiddenBmp;
                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache(true);
                        catchHiddenBmp = view.getDrawingCache(true);
                        if (catchHiddenBmp != null) {
                            try {
                                // The PNG always goes to the same file in the working directory,
                                // so each generation overwrites the previous one.
                                String imgUrl = mWorkingDirectory +"/autoMakeCover.png";
                                Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                float mDensity = metrics.density;

                                FileOutputStream fos = new FileOutputStream(imgUrl);
                                float scale;
                                // The scale is density-aware and capped at 0.7. For example, a
                                // phone at density 2.0 gives 3/2*0.35 = 0.525, so a 1080x1920
                                // capture becomes 567x1008. A pad at density 2.0 gives 0.375. A
                                // phone at density 1.0 gives 1.05, which the cap cuts to 0.7.
                                if (SystemManager.getInstance().isPad()) {
                                    scale = (float) (3 / mDensity * 0.25);
                                } else {
                                    scale = (float) (3 / mDensity * 0.35);
                                }
                                if (scale >= 0.7f)
                                    scale = 0.7f;
                                int width = (int) (catchHiddenBmp.getWidth() * scale);
                                int height = (int) (catchHiddenBmp.getHeight() * scale);
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(catchHiddenBmp, width, height, true);
                                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 25, fos);
                                fos.close();
                                BookDBManager.getInst().updateBookDetailCoverURL(mBookId,"file://" + imgUrl);

                                if (catchHiddenBmp != null && !catchHiddenBmp.isRecycled()) {
                                    catchHiddenBmp.recycle();
                                }
                                if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                                    resizedBitmap.recycle();
                                }
                            } catch (NullPointerException e) {

                            } catch (IOException e) {
                            }
                        }
                        // This runs after the try block, so the drawing cache is switched off
                        // again even when the capture failed.
                        view.setDrawingCacheEnabled(false);
                    }
                }, 1800);
            }
        }
    }

    private class EpubPictureListener implements WebView.PictureListener {
        /**
         * Measures the drawn width in horizontal mode or the height in vertical mode. The second
         * half of the condition holds for any length, so the branch runs whenever mDocLength is
         * positive.
         */
        @Override
        public void onNewPicture(WebView view, Picture picture) {
            if (picture != null)
                Log.e("WebView", "onNewPicture picture Width=" + picture.getWidth() + ", picture Height=" + picture.getHeight() + ", mDocLength=" + mDocLength);
            if (picture != null) {
                int length = picture.getWidth();
                if (isVertical) {
                    length = picture.getHeight();
                }
                if ((mDocLength > 0) && ((mDocLength >= length) || (length > mDocLength))) {
                    debugInfo(TAG, TAG + " onNewPicture NowChapterIndex=" + mNowChapterIndex + ", picture Width=" + picture.getWidth() + ", Height=" + picture.getHeight() + ", mDocLength=" + mDocLength);
                    // The ContentProtecter call on the chapter file comes only after the WebView
                    // has drawn the page it loaded from that file.
                    obfuscate();
                    // Setting mDocLength to -1 here makes later pictures of the same chapter skip
                    // this branch, so the jump below runs once per load.
                    mDocLength = -1;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fixed page target has priority over the percent target. For
                            // example, showChapterAndPage(3, 5) leaves 5 here and -1 in the
                            // percent, so page 5 is requested after waitTime ms.
                            if (mSetMoveToPage >= 0) {
                                js.setJSMoveToPage(mSetMoveToPage);
                            } else if (mSetMoveToPagePercent >= 0) {
                                js.setJSMoveToPage(getPageByPercent(mSetMoveToPagePercent));
                            } else {
                                js.setJSMoveToPage(1);
                            }
                        }
                    }, waitTime);
                }
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;

        @Override
        public View getVideoLoadingProgressView() {
            return mVideoProgressView;
        }

    }


    /**
     * Hides the zoom view when it signals it is done, then tells the owner.
     */
    private EpubZoomInView.EpubZoomInListener zoomInListener = new EpubZoomInView.EpubZoomInListener() {
        @Override
        public void onFinish() {
            zoomInView.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.onShowBookImageFinish();
            }
        }
    };

    /**
     * Carries touch and selection gestures from EPubWebView to the JS client, and carries
     * highlight storage and search events to mListener.
     */
    private EPubWebView.SelectionListener selectionListener = new EPubWebView.SelectionListener() {
        @Override
        public void setHighLightSelection(String color) {
            js.highlightSelection(color,"false");
        }

        @Override
        public void startTouch(float xPoint, float yPoint) {
            js.startTouch(xPoint,yPoint);
        }

        @Override
        public void setStartPos(float startX, float startY, boolean isbetween) {
            js.setStartPos(startX, startY, isbetween);
        }

        @Override
        public void clearSelection() {
            js.clearSelection();
        }

        @Override
        public void onLongTouch() {
            js.onLongTouch();
        }

        @Override
        public void removeHighlight(boolean isRecursive) {
            js.removeHighlight(false);
        }

        // 直接写笔记
        @Override
        public void setHighLightNote() {
            // Falls back to a fixed translucent colour when no last colour was saved. The second
            // argument is "true" here and "false" in setHighLightSelection, which matches the
            // isWriteNote string that setHightLightContent tests.
            String lastColor = UserPreferencesManager.getInstance().getHighLightLastColor();
            if(lastColor == null)
            {
                lastColor = "rgba(82,209,246,0.3)";
            }
            js.highlightSelection(lastColor,"true");
        }

        @Override
        public void setEndPos(float startX, float startY, boolean isbetween) {
            js.setEndPos(startX,startY,isbetween);
        }

        // 改变高亮颜色
        @Override
        public void changeHighLightColor(String color) {
            js.changeSelectionColor(color);
        }

        // 高亮笔记
        @Override
        public void setHighLightedNote(String content) {
            mListener.onEditCommentPop(content,null);

        }

        @Override
        public void flipCarets() {
            js.flipCarets();
        }

        @Override
        public void removeHighlightDB(String content) {
            mListener.onRemoveHighLight(content);
        }

        @Override
        public void changeHighLightColorDB(String content,String color) {
            mListener.onChangeHighLightColor(content,color);
        }

        @Override
        public void startMove(float xPoint, float yPoint) {
            js.startMove(xPoint,yPoint);
        }

        @Override
        public void endMove(float xPoint, float yPoint) {
            js.endMove(xPoint,yPoint);
        }

        @Override
        public void SearchKeyword(String content) {
            if (mListener != null) {
                mListener.SearchKeyword(content);
            }
        }

        @Override
        public void TranslationKeyword(String content) {
            if (mListener != null) {
                mListener.TranslationKeyword(content);
            }
        }

    };

    /**
     * Receives the calls the injected scripts make back into Java. These calls drive the page
     * state, the chapter changes, the highlights and the media.
     */
    private EpubJSClient.EpubJSListener jsListener = new EpubJSClient.EpubJSListener() {

        @Override
        public void initJSFinish() {

        }

        // Storing a positive document length arms the picture listener for the page jump. The
        // total here is replaced again by each nowPage report.
        @Override
        public void initCssFinish(int docLength, int totalPage) {
            mTotalPage = totalPage;
            mDocLength = docLength;
        }

        // Images are recognised only by an extension substring anywhere in src. Links that match a
        // chapter open that chapter at page 1, and other links starting with http or www go to
        // showLinkDlg.
        @Override
        public void touchHtmlElement(EpubJSClient.HtmlElementType type, final String src) {
            debugInfo(TAG, TAG + " touchHtmlElement type=" + type.toString() + ", src=" + src);
            if (type == EpubJSClient.HtmlElementType.IMG) {
                if (src.contains("jpg") || src.contains("png") || src.contains("gif") || src.contains("jpeg")) {
                    showImageView(src);
                }
            } else if (type == EpubJSClient.HtmlElementType.LINK) {
                // getChapterIndex returns a zero-based index, and adding one gives the chapter
                // number showChapterAndPage expects. For example, a src that matches the third
                // item opens chapter 3.
                int chapterIndex = getChapterIndex(src);
                if (chapterIndex >= 0) {
                    chapterIndex += 1;
                    showChapterAndPage(chapterIndex, 1);
                } else {
                    if (src != null && (src.startsWith("http") || (src.startsWith("www")))) {
                        showLinkDlg(src);
                    }
                }
            }
        }

        // Updates the page state and the reader view right away. Notifying the owner and
        // re-enabling flips are deferred through mHandler.
        @Override
        public void nowPage(int totalPage, int nowPage) {
            mTotalPage = totalPage;
            mNowPage = nowPage;
            mReaderView.setCurrentPage(mNowPage);
            final int nowChapter = mNowChapterIndex + 1;
            mPagePercent = getPercent();

            // While a percent target is pending, each report schedules another jump 100 ms later.
            // After the second one the target is cleared. This branch never sets canFlipPage, so
            // flips stay blocked until a later report takes the other path.
            if (mSetMoveToPagePercent > 0) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mSetMoveToPagePercentCount++;
                        Log.d(TAG, "1.nowPage totalPage: " + totalPage);
                        js.setJSMoveToPage(getPageByPercent(mSetMoveToPagePercent));
                        if (mSetMoveToPagePercentCount > 1) {
                            mSetMoveToPagePercent = -1;
                        }
                    }
                }, 100);
            } else {
                // A chapter change waits 1200 ms and a plain page report waits 100 ms before the
                // owner is told and flipping is allowed again.
                if (nowChangeChapter) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canFlipPage = true;
                            if (mListener != null) {
                                mListener.onPageChange(mPagePercent, mNowPage, mTotalPage, nowChapter);
                                mListener.onStopLoading();
                            }
                            // Only horizontal mode passes the page count to the reader view.
                            if (!isVertical) {// 横向
                                mReaderView.setPage(totalPage, mNowPage);
                            }
                        }
                    }, 1200);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canFlipPage = true;
                            if (mListener != null) {
                                mListener.onPageChange(mPagePercent, mNowPage, mTotalPage, nowChapter);
                                mListener.onStopLoading();
                            }
                            if (!isVertical) {// 横向
                                mReaderView.setPage(totalPage, mNowPage);
                            }
                        }
                    }, 100);
                }
                // Cleared now rather than inside the runnable, because the delay was already
                // chosen above.
                nowChangeChapter = false;
            }
        }

        // The JS reports a move past the last page. On the last chapter, the current view is
        // captured into the screenshot and the owner gets onBookIsEnd. Otherwise the owner is
        // asked for the next chapter.
        @Override
        public void pageIsEnd() {
            LogUtil.w(TAG, String.format("%s, pageIsEnd", TAG));
            canFlipPage = true;
            if (mNowChapterIndex >= getBookTotalChapter() - 1) {
                drawWaitCacheView();
                if (mListener != null) {
                    mListener.onBookIsEnd();
                }
            } else {
                if (mListener != null) {
                    mListener.nextChapter();
                }
            }
        }

        // This mirrors pageIsEnd. It is chapter index 0 rather than the chapter count that decides
        // whether the book's start was reached.
        @Override
        public void pageIsTop() {
            canFlipPage = true;
            if (mNowChapterIndex <= 0) {
                drawWaitCacheView();
                if (mListener != null) {
                    mListener.onBookIsTop();
                }
            } else {
                if (mListener != null) {
                    mListener.previousChapter();
                }
            }
        }

        @Override
        public void StartSelectionMode() {
            Log.d(TAG, "call tsjiStartSelectionMode()");
            mReaderView.tsjiStartSelectionMode();
        }

        @Override
        public void EndSelectionMode() {
            Log.d(TAG, "call tsjiEndSelectionMode()");
            mReaderView.tsjiEndSelectionMode();
        }

        @Override
        public void selectionChangedReturn(String range, String text,
                                           String handleBounds, String menuBounds, String rel,String flipped,String isShowSelection) {
            Log.d(TAG, "call tsjiSelectionChanged()");
            mReaderView.tsjiSelectionChanged(range, text, handleBounds, menuBounds, rel,flipped,isShowSelection);
        }

        @Override
        public void setContentWidthReturn(float contentwidth) {
            Log.d(TAG, "call tsjiSetContentWidth()");
            mReaderView.tsjiSetContentWidth(contentwidth);
        }

        // isWriteNote is compared as a string. "true" opens the note editor with the highlight
        // index, and any other value stores a plain highlight.
        @Override
        public void setHightLightContent(String content,String isWriteNote,String highlightIndex) {
            Log.d(TAG, "epub renderview content:" + content +",isWriteNote:"+isWriteNote);
            if(isWriteNote.equals("true")){
                mListener.onEditCommentPop(content,highlightIndex);
            }
            else{
                mListener.onInsertHighLight(content,highlightIndex);
            }
        }

        @Override
        public void removeHightLight(String removeObj) {
            Log.d("test", "epub renderview removeHightLight:" + removeObj);
            mListener.onRemoveHighLight(removeObj);
        }

        // Passes the id straight back to the JS client, and the position result arrives later
        // through getHighlightPositionReturn.
        @Override
        public void highlightIdReturn(String highlightId) {
            js.getOffsetFromId(highlightId);
        }

        // Stores whether the script reported a click, which getWebOnClickListener and
        // setWebClickListener read and reset.
        @Override
        public void onCickedEvent(String element, String value) {
            Log.d(TAG, "onCickedEvent: " + value);
            if (value.equals("true")) {
                mOnWebClickListener = true;
            } else {
                mOnWebClickListener = false;
            }
        }


        // Works as a toggle. If a player exists, it is stopped and released, so a second tap ends
        // playback and starts nothing new. Otherwise a new player is created, but only when the
        // type contains "audio".
        @Override
        public void playAudio(String src, String type) {
            try {
                // If decoding fails, the raw src is used as is.
                src = URLDecoder.decode(src, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            } else {
                if (type.contains("audio")) {
                    try {
                        player = new MediaPlayer();
                        URL url = new URL(src);
                        File file = new File(url.getFile());
                        // The src must be a parseable URL. Only its file part is opened, so the
                        // audio has to be a local file.
                        FileInputStream fis = new FileInputStream(file);
                        try {
                            player.setDataSource(fis.getFD());
                        } finally {
                            // The stream is closed in finally right after setDataSource, before
                            // prepare is called.
                            fis.close();
                        }
                        player.prepare();
                        player.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        player.release();
                        player = null;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        player.release();
                        player = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        player.release();
                        player = null;
                    }
                }
            }
        }

        // Hands the decoded URL and MIME type to another app through ACTION_VIEW instead of
        // playing inside the WebView.
        @Override
        public void playVideo(String src, String type) {
            Log.d(TAG, "playVideo SDK_INT: " + android.os.Build.VERSION.SDK_INT);
            try {
                src = URLDecoder.decode(src, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(src), type);
            ctx.startActivity(intent);

        }

        // Same resolution as the LINK branch of touchHtmlElement. Chapter matches open at page 1,
        // and http or www links go to showLinkDlg.
        @Override
        public void onClickLink(String src) {
            Log.d(TAG, "onClickLink src: " + src);
            int chapterIndex = getChapterIndex(src);
            if (chapterIndex >= 0) {
                chapterIndex += 1;
                showChapterAndPage(chapterIndex, 1);
            } else {
                if (src != null && (src.startsWith("http") || (src.startsWith("www")))) {
                    showLinkDlg(src);
                }
            }
        }

        @Override
        public void setHightLightOverLap(String content) {
            mReaderView.tsjiSetOverLapContent(content);
        }

        @Override
        public void getHighlightPositionReturn(String index, String obj) {
            mListener.getHighlightPositionReturn(index,obj);
        }

        @Override
        public void showToast(String msg) {
           mListener.showToast(msg);
        }
    };

    /**
     * Scroll-driven edge and page events from EPubWebView. Unlike the JS versions, the edge
     * callbacks set nowChangeChapter and draw no screenshot.
     */
    private EPubWebView.WebViewScrollListener scrollListener = new EPubWebView.WebViewScrollListener() {

        @Override
        public void pageIsTop() {
            canFlipPage = true;
            // Marking a chapter change makes the next jsListener nowPage use the 1200 ms delay.
            nowChangeChapter = true;
            if (mNowChapterIndex <= 0) {
                if (mListener != null) {
                    mListener.onBookIsTop();
                }
            } else {
                if (mListener != null) {
                    mListener.previousChapter();
                }
            }
        }

        @Override
        public void pageIsEnd() {
            canFlipPage = true;
            nowChangeChapter = true;
            if (mNowChapterIndex >= getBookTotalChapter() - 1) {
                if (mListener != null) {
                    mListener.onBookIsEnd();
                }
            } else {
                if (mListener != null) {
                    mListener.nextChapter();
                }
            }
        }

        // Flipping is re-enabled right away here. The owner is notified on the next Handler turn
        // and any open selection is closed.
        @Override
        public void nowPage(int totalPage, int nowPage) {
            canFlipPage = true;
            mTotalPage = totalPage;
            mNowPage = nowPage;
            mReaderView.setCurrentPage(mNowPage);
            final int nowChapter = mNowChapterIndex + 1;
            mPagePercent = getPercent();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onPageChange(mPagePercent, mNowPage, mTotalPage, nowChapter);
                    }
                }
            });
            mReaderView.endSelectionMode();
        }

    };

    public EPubRenderView(Context context) {
        super(context);
        initView(context);
    }

    public EPubRenderView(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    /**
     * The Handler belongs to the looper of the constructing thread, and all delayed work in this
     * class is posted to it.
     */
    private void initView(Context context) {
        ctx = context;
        mHandler = new Handler();
        leftOut_Anim = AnimationUtils.loadAnimation(context, R.anim.reader_left_out);
        leftOut_Anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Both slide animations hide the screenshot image when they end, which uncovers the
            // WebView already showing the new page.
            @Override
            public void onAnimationEnd(Animation animation) {
                clearWaitCacheView();
            }
        });
        rightOut_Anim = AnimationUtils.loadAnimation(context, R.anim.reader_right_out);
        rightOut_Anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearWaitCacheView();
            }
        });
    }

    /**
     * Can be called again. Existing children are removed first so views are not stacked twice. The
     * WebView, zoom view and masks are reused if they already exist, while a new JS client and new
     * WebView clients are created each time. Returns the blue mask view, which starts hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public View init(String workingDirectory, NewEPubStructure Epub, EPub3Structure Epub3, EPubRenderListener l, EpubGestureFilter.GestureListener gestureListener, boolean isImportBook) {
        removeAllViews();
        mWorkingDirectory = workingDirectory;
        this.isImportBook = isImportBook;
        mEpub = Epub;
        mEpub3 = Epub3;
        mListener = l;
        // mEpub3 wins when both structures are given, so Epub may be null only when Epub3 is not.
        if (Epub3 != null) {
            this.mMediaPath = Epub3.getMediaPath();
            this.mChapterList = Epub3.getChapterItems();
        } else {
            this.mMediaPath = Epub.getMediaPath();
            this.mChapterList = Epub.getChapterItems();
        }
        // Base for all chapter URLs. A chapter becomes pagePath/mediaPath/contentSrc.
        pagePath = "file://" + workingDirectory;
        if (isImportBook)
            setFirstDisplayPageIndex();
        if (zoomInView == null) {
            zoomInView = new EpubZoomInView(ctx);
        }
        zoomInView.setListener(zoomInListener);
        zoomInView.setVisibility(View.GONE);
        if (maskView == null) {
            maskView = new RelativeLayout(ctx);
        }
        maskView.setClickable(true);
        maskView.setEnabled(true);
        maskView.setFocusable(true);
        maskView.setFocusableInTouchMode(true);
        maskView.setBackgroundColor(Color.BLUE);

        if (mMaskImage == null) {
            mMaskImage = new ImageView(ctx);
        }
        mMaskImage.setBackgroundColor(Color.TRANSPARENT);
        mMaskImage.setVisibility(View.GONE);


        if (mReaderView == null) {
            mReaderView = new EPubWebView(ctx, gestureListener, selectionListener, scrollListener);
        }

        // The last argument tells the JS client whether the book was opened as EPUB 3.
        js = new EpubJSClient(mReaderView, jsListener, mHandler,(mEpub3 != null));
        mReaderView.setWebViewClient(new EpubClient());
        mReaderView.setPictureListener(new EpubPictureListener());
        mReaderView.setHorizontalScrollBarEnabled(false);
        mReaderView.setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The value 1 is View.LAYER_TYPE_SOFTWARE. Calling it through reflection makes a
            // missing method end in the caught NoSuchMethodException.
            final int LAYER_TYPE_SOFTWARE = 1;
            try {
                Method setLayerTypeMethod = mReaderView.getClass().getMethod("setLayerType", new Class[] {int.class, Paint.class});
                setLayerTypeMethod.invoke(mReaderView, new Object[] {LAYER_TYPE_SOFTWARE, null});
            } catch (NoSuchMethodException e) {
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        WebSettings webSettings = mReaderView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mReaderView.setWebChromeClient(new MyWebChromeClient());
        // Where setPluginsEnabled does not exist on WebSettings, the exception is swallowed and
        // nothing changes.
        try {
            Method setPluginsEnabledMethod = webSettings.getClass().getMethod(
                    "setPluginsEnabled", boolean.class);
            setPluginsEnabledMethod.invoke(webSettings, true);
        } catch (Exception e) {
        }

        LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Children added later draw on top: WebView, screenshot image, zoom view, then the
        // click-absorbing mask.
        addView(mReaderView);
        addView(mMaskImage, param);
        addView(zoomInView, param);
        addView(maskView,param);
        maskView.setVisibility(GONE);
        return maskView;
    }

    public void setBookData(String bookId, BookInfo info) {
        mBookId = bookId;
        mBookInfo = info;
    }

    public void destoryWebView() {
        if (mReaderView != null) {
            // The WebView is cleared before destroy, because clearWebView calls methods on it.
            clearWebView();
            removeAllViews();
            mReaderView.removeAllViews();
            mReaderView.destroy();
            mReaderView.destroyDrawingCache();
        }
        try {
            if (screenshot != null && !screenshot.isRecycled()) {
                screenshot.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        screenshot = null;

        if (zoomInView != null) {
            zoomInView.destory();
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        System.gc();
    }

    private void initLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(ctx);
        }
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setMessage("Loading...");
    }

    /**
     * Stops any load and drops the page, history, cache, find matches and form data before the
     * WebView is destroyed.
     */
    private void clearWebView() {
        mReaderView.stopLoading();
        mReaderView.clearView();
        mReaderView.clearHistory();
        mReaderView.clearCache(true);
        mReaderView.clearMatches();
        mReaderView.clearFormData();
        mReaderView.freeMemory();
    }


    /**
     * 生成当前页面截图
     */
    private void drawWaitCacheView() {
        Log.d(TAG, "1.drawWaitCacheView.." + canvas);
        if (mReaderView != null) {
            // A new bitmap is allocated only when none exists or the WebView size changed, and
            // only once the WebView has a non-zero size.
            if ((canvas == null || screenshot == null || mReaderView.getWidth() != screenshot.getWidth() || mReaderView.getHeight() != screenshot.getHeight())) {
                if (mReaderView.getWidth() > 0 && mReaderView.getHeight() > 0) {
                    screenshot = Bitmap.createBitmap(mReaderView.getWidth(), mReaderView.getHeight(), Bitmap.Config.RGB_565);
                    canvas = new Canvas(screenshot);
                }
            }
            Log.d(TAG, "drawWaitCacheView..");
            // The drawing cache is turned on just for this capture and turned off again at the
            // end.
            mReaderView.setDrawingCacheEnabled(true);
            Bitmap bmp;
            try {
                mReaderView.buildDrawingCache(true);
                bmp = mReaderView.getDrawingCache(true);
                if (bmp != null && !bmp.isRecycled()) {
                    // A working drawing cache needs only a short page-jump delay. The fallback
                    // paths below lengthen waitTime.
                    waitTime = 100;
                    canvas.drawBitmap(bmp, 0, 0, null);
                    bmp.recycle();
                } else {
                    // 捕捉窗口的视图
                    if (isVertical) {
                        waitTime = 1000;
                    } else {
                        waitTime = 200;
                    }
                    // The fallback needs ctx to be an Activity. It draws the whole window and
                    // shifts it by the size difference. For example, a 1080x1920 window with a
                    // 1080x1776 view gives l = 0 and t = 144, so window row 144 lands at
                    // screenshot row 0.
                    View cv = ((Activity) ctx).getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.RGB_565);
                    Canvas c = new Canvas(b);
                    cv.draw(c);
                    int l = cv.getWidth() - getWidth();
                    int t = cv.getHeight() - getHeight();
                    canvas.drawBitmap(b, -l, -t, null);
                    b.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while capturing leaves a black screenshot.
                canvas.drawColor(Color.BLACK);
            }
            mReaderView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * 将页面截图放入图片视图中并显示
     */
    private void showWaitCacheView() {
        // Shows whatever drawWaitCacheView last drew, so callers draw first. It only reallocates,
        // leaving the bitmap blank, when the size changed.
        if (mReaderView != null) {
            try {
                if (screenshot == null || mReaderView.getWidth() != screenshot.getWidth()
                        || mReaderView.getHeight() != screenshot.getHeight()) {
                    if (mReaderView.getWidth() > 0 && mReaderView.getHeight() > 0) {
                        screenshot = Bitmap.createBitmap(mReaderView.getWidth(), mReaderView.getHeight(), Bitmap.Config.RGB_565);
                        canvas = new Canvas(screenshot);
                    }
                }
                mMaskImage.setImageBitmap(screenshot);
                mMaskImage.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the screenshot overlay. It is used as the end action of both slide animations.
     */
    private void clearWaitCacheView() {
        mMaskImage.setVisibility(View.GONE);
    }

    /**
     * 切换到指定章节，监听器不允许切换时返回false
     */
    private boolean setChapter(int chapter) {
        LogUtil.d(TAG, "setChapter(), chapter : " + chapter);
        // Clamps the one-based chapter into range. With 10 chapters, chapter 0 becomes index 0 and
        // chapter 12 becomes index 9.
        int index = chapter - 1;
        int totalChapter = getBookTotalChapter();
        if (index < 0) {
            index = 0;
        }
        if (index >= totalChapter) {
            index = totalChapter - 1;
        }
        // The previous index is recorded even when the listener then refuses the change.
        mLastChapter = mNowChapterIndex;
        boolean allowed ;
        // The veto is asked only for a real change. It receives the current index, the current
        // page count and the requested chapter number before clamping.
        if (mNowChapterIndex != index && mListener != null) {
            if (!mListener.allowChapterChange(mNowChapterIndex, mTotalPage, chapter)) {
                allowed = false;
            } else {
                mNowChapterIndex = index;
                allowed = true;
            }
        } else {
            mNowChapterIndex = index;
            allowed = true;
        }
        return allowed;
    }

    /**
     * The image is decoded on the calling thread before the zoom view gets it.
     */
    private void showImageView(String src) {
        if (mListener != null) {
            mListener.onShowBookImage();
        }
        maskView.setVisibility(View.GONE);
        zoomInView.setVisibility(View.VISIBLE);
        Bitmap bm = GetURLBitmap(src);
        zoomInView.setBitmap(bm);
    }

    private void showLinkDlg(final String url) {
        if (HBApplication.getInstance().isNetworkConnectivity()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("www") ? "http://" + url : url));
            ctx.startActivity(intent);
        }
    }

    /**
     * Maps an image src to a file under the book's media folder and decodes it, with each side
     * kept at or below 2048 pixels. Returns null when the file is missing or cannot be decoded.
     */
    private Bitmap GetURLBitmap(String urlString) {
        Bitmap bitmap;
        String src;
        // For http URLs, only the part from "images/" onward is kept, so a remote image is read
        // from the local copy. A src like x/images/a.png becomes
        // workingDirectory/mediaPath/images/a.png.
        if (urlString.startsWith("http")) {
            int i = urlString.indexOf("images/");
            if (i > 0) {
                src = urlString.substring(i, urlString.length());
            } else {
                src = urlString;
            }
        } else {
            src = urlString;
        }

        String url = mWorkingDirectory+"/"+mMediaPath+"/" + src;

        File imgFile;
        try {
            imgFile = new File(url);
            if (imgFile.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                bitmap = null;
                boolean isOOM = false;
                // After each OutOfMemoryError the sample size goes 2, 4, 6, 8. The loop stops once
                // it reaches 10, so there are at most five decode attempts.
                int sampleScale = 0;
                do {
                    isOOM = false;
                    try {
                        bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
                        if (bitmap.getWidth() > 2048) {
                            opt.outWidth = 2048;
                        }
                        if (bitmap.getHeight() > 2048) {
                            opt.outHeight = 2048;
                        }
                        // Doubles the scale until both sides fit. For example, a 5000x3000 image
                        // takes scale 2, which gives 2500 and is still too wide, then scale 4,
                        // which gives 1250x750. The file is then decoded again with inSampleSize
                        // 4.
                        if (bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048) {
                            int scale = 1;
                            while (bitmap.getWidth() / scale > 2048 || bitmap.getHeight() / scale > 2048) {
                                scale *= 2;
                            }
                            opt.inSampleSize = Math.max(1, opt.inSampleSize) * scale;
                            bitmap.recycle();
                            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
                        }
                    } catch (OutOfMemoryError e) {
                        isOOM = true;
                        e.printStackTrace();
                        sampleScale += 2;
                        opt.inSampleSize = sampleScale;
                        opt.outWidth = -1;
                        opt.outHeight = -1;
                    }
                } while (isOOM && (sampleScale < 9));
                // A decode that returns null fails at getWidth and ends in the outer catch, which
                // returns null.
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pushes the reader settings into the JS client, then picks the image padding style for the
     * cover or for normal chapters. Both show methods call it before loadURL.
     */
    private void initCssParam() {
            LogUtil.i(TAG,"initCssParam()");
        if (settingData != null) {
            // Both lists are indexed by the same font level, so they must be at least that long.
            int[] fontSizeList = BookLogic.getInstance().getFontSizeList();
            int[] leterSizeList = BookLogic.getInstance().getLetterSpacingList();
            Log.d("", "getFontLevel:" + settingData.getFontLevel());
            js.setCssStyle(settingData.getBackgroundColor(), settingData.getFontColor(),
                    fontSizeList[settingData.getFontLevel()] + "", leterSizeList[settingData.getFontLevel()] + "",
                    settingData.getLinkColor(), settingData.getLineHeight(),
                    settingData.getMargin());
            Log.e("", "settingData.getMargin()=" + settingData.getMargin());
        }
        // The cover is chapter index 0 for EPUB 2 and the chapter labelled 封面 for EPUB 3. In both
        // cases the image is expected at images/cover.jpg under the media path.
        if (((mEpub != null) && (mNowChapterIndex == 0)) || ((mEpub3 != null) && (getChapterName(mNowChapterIndex).equals("封面")))) {
            String coverSrc = mWorkingDirectory+"/"+mMediaPath+"/images/cover.jpg";
            File file = new File(coverSrc);
            if (file.exists()) {
                BitmapFactory.Options opt = null;
                int width = 0;
                int height = 0;
                try {
                    opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inSampleSize = 8;
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    // Only the bounds are read, so no pixels are allocated. The width and height
                    // stay 0 if no height was decoded.
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(coverSrc, opt);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (opt.outHeight > 0) {
                    width = opt.outWidth;
                    height = opt.outHeight;
                }
                LogUtil.w(TAG, String.format(TAG + " initCssParam(), js.setCssFullImagePaddingStyle, width : %s | height : %s", width, height));
                js.setCssFullImagePaddingStyle(width, height);
            } else {
                js.setCssDefaultImagePaddingStyle();
            }
        } else {
            js.setCssDefaultImagePaddingStyle();
        }
    }

    /**
     * Records url as the current chapter URL and reports whether it equals the previous non-empty
     * one. Both callers use it for the recording alone.
     */
    private boolean checkIsSameChapter(String url) {
        boolean isSame;
        if (!"".equals(chapterSrcURL) && url.equals(chapterSrcURL)) {
            isSame = true;
        } else {
            isSame = false;
        }
        chapterSrcURL = url;
        return isSame;
    }

    private void loadURL(String src) {
        try {
            URL url = new URL(src);
            File file = new File(url.getFile());

            Log.d("test", "file:" + file);
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
                String data = "<body><img src=\"" + file.getPath() + "\"/>" + "</body>";
                mReaderView.loadDataWithBaseURL(pagePath + "/" + mMediaPath + "/", data, "", "utf-8", null);
            } else {
                // For books that are not imported, a failed ContentProtecter step notifies the
                // owner of an error and stops the loading indicator, yet the file is still read
                // and loaded.
                ContentProtecter protecter = ContentProtecter.getInstance(url.getFile(), true, (int)file.length());
                if (!isImportBook&&protecter != null) {
                    if (!protecter.deObfuscate()) {
                        if (mListener != null) {
                            mListener.onOpenBookError();
                            mListener.onStopLoading();
                        }
                    }
                }
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                String eachLine;
                StringBuffer sb = new StringBuffer();
                eachLine = br.readLine();
                String addRangeJS = "<head><script src='file:///android_asset/rangy-core.js'></script>"+
                        "<script src='file:///android_asset/rangy-serializer.js'></script>";
                while (eachLine != null) {
                    // The rewrite works one line at a time, so a tag split across lines stays
                    // unchanged. Book scripts get the rangy assets added into head. Line-height
                    // and vertical margin properties are renamed to an unknown property that CSS
                    // ignores.
                    eachLine = eachLine.replace("autoplay=\"autoplay\"", "").replace("<p></p>","").replace("<head>",addRangeJS)
                            .replace("line-height:", "gggg:").replace("margin-top:", "gggg:").replace("margin-bottom:", "gggg:")
                            .replace("<meta name=\"viewport\" content=\"width=768, height=1024\" />","");
                    // The first chapter is wrapped in an imgvertical div. When a line holds a
                    // link, a body with onclick returning false is written before that line.
                    if (mNowChapterIndex == 0) {//control cover
                        eachLine = eachLine.replace("<body>", "<body><div class=imgvertical>").replace("</body>", "</div></body>");
                        if (eachLine.contains("<a ")) {
                            sb.append("<body onclick=\"return false;\">");
                            sb.append("\n");
                        }
                    }

                    sb.append(eachLine);
                    sb.append("\n");
                    Log.i(TAG, "html: " + eachLine);
                    eachLine = br.readLine();
                }

                String baseFolder= "";
                if (isImportBook) {
                    // Imported books need the chapter's folder below OEBPS in the base URL. For
                    // example, .../OEBPS/Text/ch1.xhtml gives "Text/". For .../OEBPS/ch1.xhtml,
                    // the last slash is inside "/OEBPS/", the bounds test fails and the folder
                    // stays empty.
                    int startIndex = src.indexOf("/OEBPS/");
                    int endIndex = src.lastIndexOf("/");
                    if ((startIndex != -1) && (endIndex != -1) && ((startIndex+7) <= endIndex)) {
                        baseFolder = src.substring(startIndex + 7, endIndex) + "/";
                    }
                }
                mReaderView.loadDataWithBaseURL(pagePath + "/" + mMediaPath + "/" + baseFolder, sb.toString(), "text/html", "utf-8", null);
                try {
                    br.close();
                } catch (Exception e) {

                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs ContentProtecter again on the file of the last recorded chapter once its page has been
     * drawn. It is skipped for imported books and while no chapter has been recorded.
     */
    private void obfuscate() {
        if (!isImportBook) {
            try {
                if (!"".equals(chapterSrcURL)) {
                    URL url = new URL(chapterSrcURL);
                    File file = new File(url.getFile());
                    ContentProtecter protecter = ContentProtecter.getInstance(url.getFile(), true, (int) file.length());
                    protecter.obfuscate();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isHighlightMode(){
        return mReaderView.getHighLightMode();
    }

    public void resetHighlightIndex(){
        js.resetHighlightIndex();
    }

    public void restoreHighlightNode(String node){
        js.restoreHighlightNode(node);
    }

    public void backgroundcolorjs(){// 改变了背景色，需要获得当前颜色
        js.backgroundcolorjs();
    }

    public void removeAllHighlight()// 清除所有高亮
    {
        js.removeAllHighlightNode();
    }

    public void getHighlightPosition(int index)
    {
        js.getHighlightPosition(index);
    }
    /**
     * Reports the flag last set by the script's click callback or by setWebClickListener.
     */
    public boolean getWebOnClickListener(){
        return mOnWebClickListener;
    }
    public void setWebClickListener(boolean b){
        mOnWebClickListener = b;
    }

    /**
     * 前往指定章节并显示指定页，如果其他任务未完成则忽略
     */
    public void showChapterAndPage(int chapter, int page) {
        // Both targets are set before setChapter runs, so they change even when the listener
        // refuses. On success, the load chain runs from onPageFinished to initCssFinish, then the
        // picture listener, then setJSMoveToPage, and ends with nowPage, which re-enables flips.
        LogUtil.d(TAG, String.format(TAG + " showChapterAndPage(), chapter : %s | page : %s | canFlipPage : %s", chapter, page, canFlipPage));
        if (canFlipPage) {
            nowChangeChapter = true;
            mSetMoveToPagePercent = -1;
            mSetMoveToPage = page;
            if (setChapter(chapter)) {
                if (mListener != null) {
                    mListener.onStartLoading();
                }
                canFlipPage = false;
                Log.d(TAG, "showChapterAndPage...canFlipPage = false ");
                initCssParam();
                debugInfo(TAG, TAG + " mNowChapterIndex=" + mNowChapterIndex);
                ChapterItem item = mChapterList.get(mNowChapterIndex);
                String chapterSrc = pagePath + "/" + mMediaPath + "/" + item.getContentSrc();
                debugInfo(TAG, TAG + " showChapterAndPage page chapterSrc=" + chapterSrc);
                checkIsSameChapter(chapterSrc);
                // The old page count is kept for vertical previousPage before the new chapter
                // replaces it.
                mPreTotalPage = mTotalPage;
                loadURL(chapterSrc);
            }
        }
    }

    /**
     * 前往指定章节并按百分比显示对应页，如果其他任务未完成则忽略
     */
    public void showChapterAndPagePercent(int chapter, double percent) {
        // The percent is on the 0 to 100 scale that getPageByPercent uses, and it is turned into a
        // page only after the new chapter has reported its page count.
        LogUtil.d(TAG, String.format(TAG + " showChapterAndPagePercent(), chapter : %s | percent : %s | canFlipPage : %s", chapter, percent, canFlipPage));
        if (canFlipPage) {
            nowChangeChapter = true;
            mSetMoveToPage = -1;
            mSetMoveToPagePercent = percent;
            if (setChapter(chapter)) {
                if (mListener != null) {
                    mListener.onStartLoading();
                }
                canFlipPage = false;
                initCssParam();
                ChapterItem item = mChapterList.get(mNowChapterIndex);
                String chapterSrc = pagePath + "/" + mMediaPath + "/" + item.getContentSrc();
                debugInfo(TAG, TAG + " showChapterAndPage percent chapterSrc=" + chapterSrc);
                checkIsSameChapter(chapterSrc);
                mPreTotalPage = mTotalPage;
                loadURL(chapterSrc);
            }
        }
    }

    /**
     * 翻转为竖式浏览
     */
    public void openVertical() {
        // Vertical mode is used only from Jelly Bean on. Scrolling in the reader view is switched
        // off while it is active, and the JS picks up the orientation on the next page load.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            isVertical = false;
        } else {
            isVertical = true;
            mReaderView.setScrollEnable(!isVertical);
        }
    }

    /**
     * 恢复为横向浏览
     */
    public void closeVertical() {
        isVertical = false;
        mReaderView.setScrollEnable(!isVertical);
    }

    public boolean isVertical() {
        return isVertical;
    }

    public boolean isShowZoomInView() {
        return (zoomInView != null) && (zoomInView.getVisibility() == View.VISIBLE);
    }

    public void closeZoomInView() {
        if (zoomInView != null) {
            zoomInView.clearBitmap();
        }
    }

    public void setSettingData(BookSetting setting) {
        this.settingData = setting;
    }

    /**
     * One-based number of the chapter that was current before the last setChapter call.
     */
    public int getLastChapter() {
        return mLastChapter + 1;
    }

    public int getCurrentChapter() {
        return mNowChapterIndex + 1;
    }

    public int getCurrentChapterIndex() {
        return mNowChapterIndex;
    }

    public int getChapterTotalPage() {
        return mTotalPage;
    }

    public int getCurrentPage() {
        return mNowPage;
    }

    public int getBookTotalChapter() {
        return mChapterList != null ? mChapterList.size() : 0;
    }

    public String getCurrentChapterName() {
        // An index past the list end falls back to the last chapter's label.
        return mNowChapterIndex >= mChapterList.size() ? mChapterList.get(mChapterList.size() - 1).getNavLabel() : mChapterList.get(mNowChapterIndex).getNavLabel();
    }

    public String[] getChapterNames() {
        int size = mChapterList.size();
        String[] chapterNames = new String[size];
        for (int i = 0; i < size; i++) {
            String name = mChapterList.get(i).getNavLabel();
            chapterNames[i] = name;
        }
        return chapterNames;
    }

    /**
     * Matches by substring and returns the first hit. For example, "1.html" matches both
     * "ch1.html" and "ch11.html", and whichever comes first wins. Returns -1 when nothing matches.
     */
    public int getChapterIndex(String src) {
        ArrayList<ChapterItem> items = mChapterList;
        for (int i = 0; i < items.size(); i++) {
            ChapterItem item = items.get(i);
            if (item.getContentSrc().indexOf(src) > -1) {
                return i;
            }
        }
        return -1;
    }

    public String getChapterName(int pos) {
        return ((pos < mChapterList.size())) ? mChapterList.get(pos).getNavLabel() :
                mChapterList.get(mChapterList.size() - 1).getNavLabel();
    }

    /**
     * Does anything only in vertical mode. In horizontal mode the call returns without touching
     * the page.
     */
    public void previousPage() {
        LogUtil.i(TAG, "previousPage, canFlipPage : " + canFlipPage);
        if (canFlipPage) {
            if (isVertical) {
                if (mListener != null) {
                    int toPage = mNowPage - 1;
                    int chapter = mNowChapterIndex + 1;
                    // On page 1 the target becomes the last page of the previous chapter, using
                    // mPreTotalPage. For example, page 1 of chapter 5 asks the listener about page
                    // mPreTotalPage of chapter 4.
                    if (toPage == 0) {
                        toPage = mPreTotalPage;
                        chapter--;
                        nowChangeChapter = true;
                    }
                    if (!mListener.allowPageChange(toPage, chapter)) {
                        return;
                    }
                }
                // Flipping stays blocked until the JS reports the new page or an edge.
                canFlipPage = false;
                // The screenshot slide plays only when the page stays inside the chapter. Leaving
                // page 1 falls through to the JS, which reports pageIsTop.
                if (mNowPage != 1) {
                    drawWaitCacheView();
                    showWaitCacheView();
                    if (isVertical) {
                        mMaskImage.startAnimation(leftOut_Anim);
                    } else {
                        mMaskImage.startAnimation(rightOut_Anim);
                    }
                }
                js.setJSPrePage();
                mReaderView.endSelectionMode();
            }
        }
    }

    public void nextPage() {
        LogUtil.i(TAG, "nextPage, canFlipPage : " + canFlipPage);
        if (canFlipPage) {
            if (isVertical) {
                if (mListener != null) {
                    // Past the last page the target becomes page 1 of the next chapter. For
                    // example, page 12 of 12 in chapter 3 asks about page 1 of chapter 4.
                    int toPage = mNowPage + 1;
                    int chapter = mNowChapterIndex + 1;
                    if (toPage > mTotalPage) {
                        toPage = 1;
                        chapter++;
                        nowChangeChapter = true;
                    }
                    if (!mListener.allowPageChange(toPage, chapter)) {
                        return;
                    }
                }
                canFlipPage = false;
                // On the last page no slide is drawn. The JS call then reports pageIsEnd, which
                // moves on or ends the book.
                if (mTotalPage != mNowPage) {
                    drawWaitCacheView();
                    showWaitCacheView();
                    if (isVertical) {
                        mMaskImage.startAnimation(rightOut_Anim);
                    } else {
                        mMaskImage.startAnimation(leftOut_Anim);
                    }
                }
                js.setJSNextPage();
                mReaderView.endSelectionMode();
            }
        }
    }

    public void clickView(float x, float y) {
        js.setJSOnClick(x, y);
    }

    /**
     * Selection by long press needs a logged-in user. Otherwise the owner is asked to show a toast
     * with an empty message.
     */
    public void onLongPress() {
        if (PersonalLogic.getInstance().isLogin())
            js.onLongTouch();
        else
            mListener.showToast("");
    }

    public void onSinglePress() {
        js.onSingleTouch();
    }

    public void reSelectionObj() {
        js.reSelectionObj();
    }

    public boolean isInSelectionMode() {
        return mReaderView.isInSelectionMode();
    }

    /**
     * Returns a fraction from 0 to 1, not a percent. For example, with 10 chapters, chapter index
     * 2, 20 pages and page 5, the result is 0.2 + 0.1/20*4 = 0.22.
     */
    public double getPercent() {
        final int totalChapter = getBookTotalChapter();
        double chapterP = (float) 1 / (float) totalChapter * mNowChapterIndex;
        double pageP = (float) 1 / (float) totalChapter / (float) mTotalPage * (mNowPage - 1);
        // The last page of the last chapter is forced to exactly 1.
        if ((totalChapter == (mNowChapterIndex + 1)) && (mTotalPage == mNowPage)) {
            chapterP = 1;
            pageP = 0;
        }
        double percent = chapterP + pageP;
        return percent;
    }

    /**
     * Takes a percent from 0 to 100 and returns a one-based page in the current chapter's page
     * count. With 10 chapters, 20 pages and 23 percent, the chapter is 3, chapterP is 20 and pageP
     * is 0.5, so 3/0.5 = 6 and the result is page 7.
     */
    public int getPageByPercent(double percent) {
        int page;
        // 100 or more maps straight to the last page.
        if (percent >= 100) {
            page = mTotalPage;
        } else {
            final int totalChapter = getBookTotalChapter();
            int chapterIndex = getChapterByPercent(percent) - 1;
            double chapterP = ((double) 100 / totalChapter) * chapterIndex;
            double pageP = (double) 100 / totalChapter / mTotalPage;
            page = (int) ((percent - chapterP) / pageP);
            debugInfo(TAG, TAG + " 1.getPageByPercent " + chapterIndex + "," + page + ",mTotalPage:" + mTotalPage + ",totalChapter:" + totalChapter + ",chapterP:" + chapterP + ",pageP:" + pageP);

            // Rounds up a quotient that falls just short of a whole page because of floating-point
            // error.
            if (((percent - chapterP) / pageP) - page > 0.99998f) {
                page++;
            }
            page++;
            debugInfo(TAG, TAG + " 2.getPageByPercent " + page + ",mTotalPage:" + mTotalPage);
        }
        return page;
    }

    /**
     * Returns a one-based chapter for a percent from 0 to 100. The test below holds for any
     * non-negative percent, so the result is the truncated quotient plus one. For example, with 10
     * chapters, 23 gives 2.3, then 2, then chapter 3, and 30 gives chapter 4.
     */
    public int getChapterByPercent(double percent) {
        int totalChapter = getBookTotalChapter();
        double chapterP = percent / ((float) 100 / totalChapter);
        debugInfo(TAG, TAG + " getChapterByPercent " + chapterP + ",totalChapter:" + totalChapter);
        int chapter = (int) chapterP;
        // A quotient such as 2.999995 counts as 3.
        if ((chapterP - chapter) > 0.99999) {
            chapter++;
        }
        if ((percent >= (int) ((float) 100 / totalChapter * chapterP)) || Math.abs(percent - (float) 100 / totalChapter * chapterP) <= 0.00001f) {
            chapter++;
        }
        return chapter;
    }

    /**
     * Fraction from 0 to 1 for the page after the current one, rolling over to the next chapter.
     * Page 1 gets 0.00001 instead of 0. For example, the last page of index 2 out of 10 chapters
     * gives 0.3 + 0.00001.
     */
    public double getNextPagePercent() {
        int nextPage = mNowPage + 1;
        int totalChapter = getBookTotalChapter();
        int nextCheapterIndex;
        if (nextPage > mTotalPage) {
            nextPage = 1;
            nextCheapterIndex = mNowChapterIndex + 1;
        } else {
            nextCheapterIndex = mNowChapterIndex;
        }
        double chapterP = (float) 1 / (float) totalChapter * nextCheapterIndex;
        double pageP = (float) 1 / (float) totalChapter / (float) mTotalPage * (nextPage - 1);
        if (nextPage == 1) {
            pageP = 0.00001f;
        }
        double percent = chapterP + pageP;
        return percent;
    }

    private void debugInfo(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Divides by densityDpi over the 160 dpi baseline. At 480 dpi, 90 pixels gives 30.
     */
    public float getDensityIndependentValue(float val, Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return val / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Releases the audio player. Video stopping goes to the JS client, and a null pointer there,
     * as before init creates the client, is ignored.
     */
    public void stopAllMidea() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        try {
            js.stopAllVideo();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Remembers which player this call paused, so onStartMusic resumes only that one.
     */
    public void onPauseMusic() {
        if (player != null) {
            if (player.isPlaying()) {
                tmpPlayer = player;
                player.pause();
            }
        }
    }

    /**
     * Resumes only if the paused player is still the current one. A player released by a toggle
     * tap in the meantime is not restarted, and the memory is cleared either way.
     */
    public void onStartMusic() {
        if (tmpPlayer != null && tmpPlayer == player) {
            tmpPlayer.start();
        }
        tmpPlayer = null;
    }

    /**
     * Picks the first chapter whose label is neither 目錄 nor Index. It stays -1 when every chapter
     * has one of those labels.
     */
    private void setFirstDisplayPageIndex() {
        for (int i = 0; i < mChapterList.size(); i++) {
            if ((mChapterList.get(i) != null) && (!mChapterList.get(i).navLabel.equals("目錄")) && (!mChapterList.get(i).navLabel.equals("Index"))) {
                mFirstDisplayPageIndex = i;
                break;
            }
        }
    }

    /**
     * Callbacks to the screen that owns this view. They cover loading state, page and chapter
     * navigation with veto hooks, highlights and notes, image zoom, search and toast messages.
     */
    public interface EPubRenderListener {
        public void onStartLoading();

        public void onStopLoading();

        public void onBookIsTop();

        public void onBookIsEnd();

        public void onPageChange(double percent, int pageNum, int totalPage,
                                 int chapter);

        public void onOpenBookError();

        /**
         * setChapter calls this with the current zero-based index, the current page count and the
         * requested one-based chapter. Returning false keeps the current chapter.
         */
        boolean allowChapterChange(int next, int nowTotalPage, int showChapter);

        /**
         * Vertical page flips call this with the target page and the one-based chapter it lies in.
         * Returning false cancels the flip.
         */
        boolean allowPageChange(int nowPage, int showChapter);

        public void nextChapter();

        public void previousChapter();

        public void onRestoreHighLight();

        public void onInsertHighLight(String content ,String highlightIndex);

        public void onEditCommentPop(String content,String highlightIndex);

        public void onRemoveHighLight(String content);

        public void onChangeHighLightColor(String content,String color);

        public void onShowBookImage();
        public void onShowBookImageFinish();

        public void SearchKeyword(String content);
        public void TranslationKeyword(String content);
        public void getHighlightPositionReturn(String index, String obj);

        public void showToast(String msg);

    }
}
