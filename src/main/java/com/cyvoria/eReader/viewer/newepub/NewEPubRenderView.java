/*
 * Loads one HTML file of an EPUB into a WebView, wraps its body in the layers the page CSS lays
 * out in columns, and shows it one page at a time. The call order is init, setListener, then
 * initView. initView builds the WebView, the JS client and the read-aloud bar, and asks for the
 * load; the load runs only once the view has a non-zero size. When the page finishes loading, the
 * content width is measured and divided by the page width to give mPageCount. A pending percent
 * and a pending tag are applied after that. Page turns set scrollLeft directly. A turn past the
 * first or last page is passed to onTurnOverEdge. JS-client callbacks that touch views, listeners
 * or the player are posted to the main-thread handler.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.view.LargeImageScrollView;
import com.cyvoria.eReader.view.ReaderToolViewV6;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one HTML file (spine item) of a reflowable EPUB in a WebView. The text is laid out in
 * page-wide CSS columns (NewEPubJSClient.getCss); a page is one screen width of the scrolled
 * content. Vertical (right-to-left) books scroll towards the left.
 */
public class NewEPubRenderView extends FrameLayout {

    public enum PageScrollDirection {
        LEFT, RIGHT
    }

    public enum PageType {
        COVER, TITLE_PAGE, TOC, CONTENTS, FMATTER, COLOPHONE
    }

    public interface LargeImagePositionListener {
        void setLargeImagePosition(LargeImageScrollView.CurrentPosition position);
    }

    public interface NewEPubRenderInsideListener {
        int getPageWidth();

        int getPageHeight();

        int getScreenWidth();

        int getScreenHeight();
    }

    /** Loading and the page turns that leave this HTML file. */
    public interface PageEventListener {
        void onLoadFinished(int position, int pageCount);

        void onTurnOverEdge(int position, PageScrollDirection direction);

        void onClickLink(int position, String url);

        /** A tap in the middle of the page that hit no link or highlight (reported by the page script). */
        void onClickBody(int position);

        /** The page shown inside this file changed (also after loading). */
        void onPageChanged(int position);
    }

    public interface DataProcessListener {
        void onOpenBookError(int position);

        void onShowToast(int type);
    }

    /**
     * The page script reports a selection (selection null when it is cleared) with its rectangle in
     * view pixels, and a tap on a stored highlight.
     */
    public interface SelectionListener {
        void onSelectionChanged(int position, SelectionObj selection, Rect rect);

        void onClickHighLight(int position, SelectionObj highLight);
    }

    /** The read-aloud buttons of the page. */
    public interface TTSListener {
        void onTTSPlay(int position);

        void onTTSPause(int position);

        void onTTSSpeed(float speed);
    }

    /**
     * Speeds are stepped through in this order, starting at index 0. After 0.75 the index wraps
     * back to 1.0.
     */
    private static final float[] TTS_SPEEDS = {1.0f, 1.25f, 1.5f, 0.75f};

    /**
     * Runs deferred loads and JS-client callbacks on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebView mWebView;
    private NewEPubJSClient mJSClient;
    private GestureDetector mGestureDetector;
    private MediaPlayer mMediaPlayer;
    /**
     * Source URL of the current audio, or empty when none is playing. The JS client reads it
     * through getPlayingAudioSrc.
     */
    private String mPlayingAudioSrc = "";
    private boolean mIsAudioPaused = false;

    private int mPosition;
    private boolean mIsImportBook;
    private String mHtmlPath;
    private NewEPubChapterData mChapterData;
    private BookSetting mBookSetting;
    private boolean mIsBookLife;
    private String mDirection = "";
    private boolean mIsAiPictureBook;
    private PageType mPageType = PageType.CONTENTS;

    private PageEventListener mPageEventListener;
    private DataProcessListener mDataProcessListener;
    private SelectionListener mSelectionListener;
    private TTSListener mTTSListener;
    private LinearLayout mTTSBar;
    private ImageButton mTTSPlayBtn;
    private TextView mTTSSpeedBtn;
    private boolean mIsTTSPlaying = false;
    private int mTTSSpeedIndex = 0;
    private LargeImagePositionListener mLargeImagePositionListener;

    /**
     * mIsLoadRequested lets onSizeChanged start a load that was asked for before the view had a
     * size. mIsLoaded becomes true only once the page count is known. It is cleared by every
     * loadPage and by clearWebView.
     */
    private boolean mIsLoadRequested = false;
    private boolean mIsLoaded = false;
    private boolean mIsInSelectionMode = false;
    private int mPageCount = 1;
    /**
     * Kept within 0 to mPageCount-1 by scrollToPage.
     */
    private int mCurrentPage = 0;	// 0-based
    /**
     * Fraction of the file to open once loading is done; -1 means there is none.
     */
    private double mPendingPercent = -1;
    /**
     * Element id to jump to once loaded. It is cleared as soon as the lookup script is sent.
     */
    private String mPendingTag;
    private String[] mHighLightTags;

    public NewEPubRenderView(Context context) {
        super(context);
    }

    /**
     * Only stores the values; nothing is built or loaded until initView. A null direction becomes
     * an empty string before it reaches the JS client.
     */
    public void init(int position, boolean isEPub3, boolean isImportBook, boolean isFirstChapter, String htmlPath, NewEPubChapterData chapterData, BookSetting settingData, boolean isBookLife, String direction, boolean isRecommendBookHaveReadLimit, boolean isAiPictureBook) {
        mPosition = position;
        mIsImportBook = isImportBook;
        mHtmlPath = htmlPath;
        mChapterData = chapterData;
        mBookSetting = settingData;
        mIsBookLife = isBookLife;
        mDirection = direction != null ? direction : "";
        mIsAiPictureBook = isAiPictureBook;
    }

    public void setListener(PageEventListener pageEventListener, DataProcessListener dataProcessListener, SelectionListener selectionListener) {
        mPageEventListener = pageEventListener;
        mDataProcessListener = dataProcessListener;
        mSelectionListener = selectionListener;
    }

    public void setTTSListener(TTSListener listener) {
        mTTSListener = listener;
    }

    /** Paints the area around the page in the reader colour (the same table as the page fragment). */
    public void setReaderColorMode(ReaderToolViewV6.ReaderColorMode readerColorMode) {
        // Any other mode, including null, gets the white default.
        String color = "#FFFFFF";
        if (readerColorMode == ReaderToolViewV6.ReaderColorMode.WARM) {
            color = "#ECE1CB";
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.COOL) {
            color = "#CCDDED";
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.GRAY) {
            color = "#D3D3D3";
        } else if (readerColorMode == ReaderToolViewV6.ReaderColorMode.INVERT) {
            color = "#4A4A4A";
        }
        setBackgroundColor(Color.parseColor(color));
    }

    public void setLargeImagePositionListener(LargeImagePositionListener listener) {
        mLargeImagePositionListener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void initView() {
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // The WebView is transparent so that the reader colour set on this layout shows through.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is handed to the link callback and then cancelled, so the
                // WebView always keeps the loaded file.
                jsListener.onClickLink(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onHtmlLoaded();
            }
        });
        // jsListener and insideListener are field initialisers, so they already exist when the
        // client is created here.
        mJSClient = new NewEPubJSClient(mWebView, mHandler, jsListener, insideListener, mIsBookLife, mDirection, mIsAiPictureBook);
        mGestureDetector = new GestureDetector(getContext(), gestureListener);
        // Drags are taken here, so the WebView never scrolls by itself; pages change only in
        // whole page steps.
        mWebView.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            // Only move events are consumed; down and up events still reach the WebView.
            return event.getActionMasked() == MotionEvent.ACTION_MOVE;
        });
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The bar is added after the WebView, so the FrameLayout draws it on top.
        initTTSBar();
        // Loads at once if the view already has a size; otherwise onSizeChanged starts the load
        // later.
        startLoad();
    }

    /** Loads the HTML file once the view has its size. */
    public void startLoad() {
        mIsLoadRequested = true;
        // A file that is already loaded is not reloaded. Use loadPage or refreshData to force a
        // reload.
        if (!mIsLoaded && isInitScreenSize()) {
            loadPage();
        }
    }

    public void loadPage() {
        if (mWebView == null || mChapterData == null) {
            return;
        }
        // With the flag cleared, page turns go to onTurnOverEdge until the new page count is
        // known, and onLoadFinished fires again for this load.
        mIsLoaded = false;
        String fileName = mChapterData.getHtmlFileName();
        mJSClient.setHtmlFileName(fileName);
        mPageType = toPageType(fileName);
        // The padding style is set before getHtmlHead builds the head further down.
        if (mPageType == PageType.COVER) {
            mJSClient.setCssFullImagePaddingStyle();
        } else {
            mJSClient.setCssDefaultImagePaddingStyle();
        }
        File file = new File(mHtmlPath, fileName);
        String html = readHtml(file);
        // On a missing or unreadable file the error listener is told, and the WebView keeps
        // whatever it showed before.
        if (html == null) {
            if (mDataProcessListener != null) {
                mDataProcessListener.onOpenBookError(mPosition);
            }
            return;
        }
        Document doc = Jsoup.parse(html);
        // The opening head tag in the returned text is removed, so only its contents go into the
        // existing head, ahead of the book's own head elements.
        doc.head().prepend(mJSClient.getHtmlHead(mPosition, mBookSetting, false).replace("<head>", ""));
        // The body is wrapped in the two content layers; the outer one is laid out in page
        // columns by the .pagination rule.
        Element detail = new Element("div").addClass(NewEPubJSClient.HTML_BODY_SECOND_DIV_CLASS);
        // The children are copied before the body is emptied. Emptying first would leave nothing
        // to wrap.
        detail.appendChildren(doc.body().childNodesCopy());
        doc.body().empty();
        doc.body().appendChild(new Element("div").addClass(NewEPubJSClient.HTML_BODY_FIRST_DIV_CLASS).addClass("pagination").appendChild(detail));
        // The reader's text sizes are set for .rssContent (NewEPubJSClient.getCss).
        doc.body().addClass("rssContent");
        // The base URL is the file's own folder, so relative src and href values in the chapter
        // resolve to the extracted files next to it.
        String baseUrl = "file://" + file.getParent() + "/";
        mWebView.loadDataWithBaseURL(baseUrl, doc.outerHtml(), "text/html", "utf-8", null);
    }

    /**
     * Downloaded books keep their chapter files obfuscated: the bytes are restored for reading and
     * hidden again right after.
     */
    private String readHtml(File file) {
        // A missing file gives null without touching the content protection.
        if (!file.exists()) {
            return null;
        }
        ContentProtecter protecter = null;
        // Imported books are read as they are stored. For other books, a failed restore gives
        // null. A null protecter means the file is read as it is.
        if (!mIsImportBook) {
            protecter = ContentProtecter.getInstance(file.getPath(), true, (int) file.length());
            if (protecter != null && !protecter.deObfuscate()) {
                return null;
            }
        }
        // The buffer is sized from the file length. Reading stops when the buffer is full or the
        // stream ends, and only the bytes read are decoded.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, on failure and on exception, so a restored file is always hidden
            // again after the read.
            if (protecter != null) {
                protecter.obfuscate();
            }
        }
    }

    /**
     * The first substring that matches the lower-cased name wins. For example,
     * "Item/p-cover-001.xhtml" gives COVER, and a name with none of the markers gives CONTENTS.
     */
    private static PageType toPageType(String fileName) {
        String name = fileName.toLowerCase();
        if (name.contains("p-cover")) {
            return PageType.COVER;
        } else if (name.contains("p-titlepage")) {
            return PageType.TITLE_PAGE;
        } else if (name.contains("p-toc")) {
            return PageType.TOC;
        } else if (name.contains("p-fmatter")) {
            return PageType.FMATTER;
        } else if (name.contains("p-colophon")) {
            return PageType.COLOPHONE;
        }
        return PageType.CONTENTS;
    }

    private void onHtmlLoaded() {
        // The CSS set-up is sent before the measurement below, which needs the final column
        // layout.
        mJSClient.sendInitCSS();
        // The page count comes from the width of the laid-out content; it is measured after the
        // CSS set-up above has run.
        mHandler.postDelayed(() -> {
            if (mWebView == null) {
                return;
            }
            // Returns the content width in CSS pixels, the same unit as getPageWidth.
            mWebView.evaluateJavascript("(function(){return document.scrollingElement.scrollWidth;})()", value -> {
                float contentWidth = 0;
                try {
                    // An unparsable result leaves 0, and onInitContentWidthDone then sets a single
                    // page.
                    contentWidth = Float.parseFloat(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                jsListener.onInitContentWidthDone(contentWidth, insideListener.getPageWidth(), isVertical());
            });
        }, 300);
    }

    private boolean isVertical() {
        // The book-life flag selects which of the two vertical settings applies.
        return mIsBookLife ? mBookSetting.isBLVertical() : mBookSetting.isVertical();
    }

    private void scrollToPage(int page) {
        // For example, with 5 pages a request for page 7 gives 4, and -1 gives 0.
        mCurrentPage = Math.max(0, Math.min(page, mPageCount - 1));
        int x = mCurrentPage * insideListener.getPageWidth();
        // Vertical content extends to the left, so its scrollLeft is negative. Page 2 with a 360
        // px page width gives -720. onPageChanged fires even when the page did not change.
        mWebView.evaluateJavascript("document.scrollingElement.scrollLeft=" + (isVertical() ? -x : x) + ";", null);
        if (mPageEventListener != null) {
            mPageEventListener.onPageChanged(mPosition);
        }
    }

    private void jumpToPendingTag() {
        // Before loading finishes the tag is kept; onInitContentWidthDone calls this again once
        // the page count is known.
        if (mPendingTag == null || !mIsLoaded) {
            return;
        }
        // JSONObject.quote makes the id a quoted and escaped JS string. The script returns the
        // element's distance from the start of the content, measured from the right edge for
        // vertical text, or -1 if no element has that id.
        String js = "(function(){var e=document.getElementById(" + JSONObject.quote(mPendingTag) + ");"
                + "if(!e)return -1;var r=e.getBoundingClientRect();"
                + (isVertical()
                        ? "return " + insideListener.getPageWidth() + "-(r.right+document.scrollingElement.scrollLeft);})()"
                        : "return r.left+document.scrollingElement.scrollLeft;})()");
        // The tag is cleared before the result comes back, so each tag is tried only once.
        mPendingTag = null;
        mWebView.evaluateJavascript(js, value -> {
            try {
                float left = Float.parseFloat(value);
                if (left >= 0) {
                    // For example, an element 1100 px from the start with a 360 px page width is
                    // on page 3 (0-based).
                    scrollToPage((int) (left / insideListener.getPageWidth()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The load is posted rather than run inside the size change. It runs only if a load was
        // asked for and has not completed.
        if (mIsLoadRequested && !mIsLoaded && w > 0 && h > 0) {
            mHandler.post(this::loadPage);
        }
    }

    public void refreshData(BookSetting settingData, NewEPubChapterData chapterData) {
        mBookSetting = settingData;
        mChapterData = chapterData;
        // The position is kept as a fraction, because new settings can change the page count. Page
        // 3 of 10 gives 0.3; if the file then lays out as 20 pages, changePage opens page 6.
        mPendingPercent = getCurrentPagePercent();
        loadPage();
    }

    public void clearWebView() {
        stopAudio();
        if (mWebView != null) {
            // The WebView is taken out of the layout before it is destroyed. Afterwards loadPage
            // does nothing until initView builds a new one.
            removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        mIsLoaded = false;
    }

    /** Called when this file becomes the one in front; it is loaded now if it was not yet. */
    public void onChangeChapter() {
        startLoad();
    }

    /**
     * Before loading finishes the fraction is kept and applied by onInitContentWidthDone. For
     * example, 0.9999999 with 3 pages becomes floor(2.9999997 + 1e-6) = 3, which is clamped to
     * page 2.
     */
    public void changePage(double percent) {
        if (!mIsLoaded) {
            mPendingPercent = percent;
            return;
        }
        // A stored fraction such as 1/3 may come back a hair below the page it was taken on.
        scrollToPage((int) Math.floor(percent * mPageCount + 1e-6));
    }

    /** Opens a link inside this file; only the part after '#' is used. */
    public void openLink(String page) {
        // For example, "chap2.xhtml#note3" jumps to "note3". A link with no '#' or ending in '#'
        // does nothing, and the file part is not checked.
        int index = page.indexOf('#');
        if (index < 0 || index == page.length() - 1) {
            return;
        }
        mPendingTag = page.substring(index + 1);
        jumpToPendingTag();
    }

    public void onNotifyJumpTag() {
        jumpToPendingTag();
    }

    public boolean isWebViewScrollLeftmostPage() {
        // In vertical text the last page is the leftmost one and the first page is the rightmost.
        return isVertical() ? mCurrentPage >= mPageCount - 1 : mCurrentPage <= 0;
    }

    public boolean isWebViewScrollRightmostPage() {
        return isVertical() ? mCurrentPage <= 0 : mCurrentPage >= mPageCount - 1;
    }

    public void scrollOnePage(PageScrollDirection direction) {
        // At the edge, or before loading finishes, the turn is passed on so the caller can move to
        // the next or previous file.
        boolean atEdge = direction == PageScrollDirection.LEFT ? isWebViewScrollLeftmostPage() : isWebViewScrollRightmostPage();
        if (atEdge || !mIsLoaded) {
            if (mPageEventListener != null) {
                mPageEventListener.onTurnOverEdge(mPosition, direction);
            }
            return;
        }
        // Forward is to the right for horizontal text and to the left for vertical text.
        boolean forward = (direction == PageScrollDirection.RIGHT) != isVertical();
        // For horizontal text RIGHT gives +1; for vertical text RIGHT gives -1.
        scrollToPage(mCurrentPage + (forward ? 1 : -1));
    }

    /** Pages are shown as reflowed text; no file is shown as a scrollable large image. */
    public boolean isLargeImage() {
        return false;
    }

    public boolean isLargeImageOnRightMost() {
        return true;
    }

    public boolean isLargeImageOnLeftMost() {
        return true;
    }

    public boolean isInitScreenSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public double getCurrentPagePercent() {
        // mPageCount is at least 1, so this never divides by zero. Page index 2 of 5 gives 0.4.
        return (double) mCurrentPage / mPageCount;
    }

    public double getNextPagePercent() {
        // Capped at 1, so on the last page of 5 (index 4) this gives 1.0.
        return Math.min(1d, (double) (mCurrentPage + 1) / mPageCount);
    }

    public int getCurrentPage() {
        // Returns a 1-based number for display.
        return mCurrentPage + 1;
    }

    public PageType getPageType() {
        return mPageType;
    }

    public boolean isInSelectionMode() {
        return mIsInSelectionMode;
    }

    public void endSelectionMode() {
        // Clears both the local flag and the selection in the page.
        mIsInSelectionMode = false;
        mJSClient.clearSelection();
    }

    public void restoreHighLight(ArrayList<String> highLightList) {
        mJSClient.restoreHighLight(highLightList);
    }

    /** Ids of the highlights the page script reported for this file. */
    public ArrayList<Long> getCurrectPageHighLightID() {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (mHighLightTags != null) {
            for (String tag : mHighLightTags) {
                try {
                    // Tags are trimmed, and tags that are not numbers are skipped. With no tag
                    // list the result is empty.
                    ids.add(Long.parseLong(tag.trim()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return ids;
    }

    public Bitmap getCurrentPageCatch() {
        // Returns null before layout. Otherwise it draws the whole layout, including the
        // background and the read-aloud bar, into a new bitmap that belongs to the caller.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Highlight positions are kept by the page script; none is known here, so 0 is returned. */
    public int getPageByDrawlineId(long drawLineIndex) {
        return 0;
    }

    // This view has no vertical image pager; these two calls change nothing.
    public void resumeVerticalViewPager() {
    }

    public void pauseVerticalViewPager() {
    }

    /** The read-aloud bar: a play/pause button and a speed button, hidden until the reader shows it. */
    private void initTTSBar() {
        mTTSBar = new LinearLayout(getContext());
        mTTSBar.setOrientation(LinearLayout.HORIZONTAL);
        mTTSBar.setBackgroundColor(Color.parseColor("#CC333333"));
        mTTSPlayBtn = new ImageButton(getContext());
        mTTSPlayBtn.setId(R.id.new_epub_tts_play);
        mTTSPlayBtn.setBackgroundResource(R.drawable.tts_play_btn);
        mTTSPlayBtn.setContentDescription(getContext().getString(R.string.new_epub_tts_read_aloud));
        mTTSPlayBtn.setOnClickListener(v -> toggleTTSPlayOrPause());
        // 48 dp in device pixels, for example 96 px at density 2.0.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        mTTSBar.addView(mTTSPlayBtn, new LinearLayout.LayoutParams(size, size));
        mTTSSpeedBtn = new TextView(getContext());
        mTTSSpeedBtn.setId(R.id.new_epub_tts_speed);
        mTTSSpeedBtn.setTextColor(Color.WHITE);
        mTTSSpeedBtn.setGravity(Gravity.CENTER);
        mTTSSpeedBtn.setOnClickListener(v -> setTTSSpeedBtn());
        // The speed button stays hidden until showTTSSpeed or showHideTTSButton(true) shows it.
        mTTSSpeedBtn.setVisibility(View.GONE);
        mTTSBar.addView(mTTSSpeedBtn, new LinearLayout.LayoutParams(size, size));
        mTTSBar.setVisibility(View.GONE);
        LayoutParams barParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        barParams.bottomMargin = size; // above the tool bar's bottom row (48dp), shown with it
        addView(mTTSBar, barParams);
        showTTSSpeedText();
    }

    private void showTTSSpeedText() {
        // Float-to-string concatenation gives labels such as "1.0x" and "1.25x".
        mTTSSpeedBtn.setText(TTS_SPEEDS[mTTSSpeedIndex] + "x");
    }

    public void setTTSPlayBtnToPlay() {
        // These setters only sync the flag and the icon; unlike toggleTTSPlayOrPause, they do not
        // call the listener.
        mIsTTSPlaying = false;
        if (mTTSPlayBtn != null) {
            mTTSPlayBtn.setBackgroundResource(R.drawable.tts_play_btn);
        }
    }

    public void setTTSPlayBtnToPause() {
        mIsTTSPlaying = true;
        if (mTTSPlayBtn != null) {
            mTTSPlayBtn.setBackgroundResource(R.drawable.tts_pause_btn);
        }
    }

    /** Play has this file's chapter read aloud; pause stops it. */
    public void toggleTTSPlayOrPause() {
        // The new state is set before the listener is called, so the listener sees the icon
        // already switched.
        if (mIsTTSPlaying) {
            setTTSPlayBtnToPlay();
            if (mTTSListener != null) {
                mTTSListener.onTTSPause(mPosition);
            }
        } else {
            setTTSPlayBtnToPause();
            if (mTTSListener != null) {
                mTTSListener.onTTSPlay(mPosition);
            }
        }
    }

    public void showTTSSpeed() {
        if (mTTSSpeedBtn != null) {
            // Each call flips the speed button between shown and hidden.
            mTTSSpeedBtn.setVisibility(mTTSSpeedBtn.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** Steps to the next reading speed. */
    public void setTTSSpeedBtn() {
        // For example, from 1.5 the index moves to 3, which is 0.75; the next step wraps to 0,
        // which is 1.0.
        mTTSSpeedIndex = (mTTSSpeedIndex + 1) % TTS_SPEEDS.length;
        if (mTTSSpeedBtn != null) {
            showTTSSpeedText();
        }
        if (mTTSListener != null) {
            mTTSListener.onTTSSpeed(TTS_SPEEDS[mTTSSpeedIndex]);
        }
    }

    public void closeTTSMenu() {
        if (mTTSSpeedBtn != null) {
            mTTSSpeedBtn.setVisibility(View.GONE);
        }
    }

    public void showHideTTSButton(boolean show) {
        if (mTTSBar != null) {
            // While reading aloud, the bar stays visible even when asked to hide. Showing also
            // reveals the speed button, but hiding leaves the speed button as it is.
            mTTSBar.setVisibility(show || mIsTTSPlaying ? View.VISIBLE : View.GONE);
            if (show) {
                mTTSSpeedBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showTranslateResult(String originalText, String targetText) {
        showResult(originalText, targetText);
    }

    public void showDictionaryResult(String originalText, String targetText) {
        showResult(originalText, targetText);
    }

    public void showWikiResult(String originalText, String targetText) {
        showResult(originalText, targetText);
    }

    private void showResult(String originalText, String targetText) {
        // Translation, dictionary and wiki results all use this same dialog, with the text as its
        // title.
        new AlertDialog.Builder(getContext()).setTitle(originalText).setMessage(targetText)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void stopAudio() {
        // Can be called repeatedly; with no player it only resets the audio state.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPlayingAudioSrc = "";
        mIsAudioPaused = false;
    }

    private static int parseInt(String value) {
        try {
            // Parsed through float so that "12.0" gives 12. Null or malformed text gives 0.
            return (int) Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static float parseFloat(String value) {
        try {
            // Trims first, and returns 0 for malformed text.
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private final NewEPubRenderInsideListener insideListener = new NewEPubRenderInsideListener() {
        private int toCssPx(int px) {
            // Converts device pixels to CSS pixels; 1080 px at density 3.0 gives 360.
            return Math.round(px / getResources().getDisplayMetrics().density);
        }

        @Override
        public int getPageWidth() {
            // Kept at least 1, since page counts and page numbers are found by dividing by it.
            return Math.max(1, toCssPx(getWidth()));
        }

        @Override
        public int getPageHeight() {
            return toCssPx(getHeight());
        }

        @Override
        public int getScreenWidth() {
            return toCssPx(getResources().getDisplayMetrics().widthPixels);
        }

        @Override
        public int getScreenHeight() {
            return toCssPx(getResources().getDisplayMetrics().heightPixels);
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // While text is selected, a tap only ends the selection and does not turn the page.
            if (mIsInSelectionMode) {
                endSelectionMode();
                return true;
            }
            // The outer thirds turn the page; the middle third is left to the page script.
            float third = getWidth() / 3f;
            // On a 1080 px wide view, x < 360 turns left, x > 720 turns right, and the rest goes
            // to the page script.
            if (e.getX() < third) {
                scrollOnePage(PageScrollDirection.LEFT);
            } else if (e.getX() > third * 2) {
                scrollOnePage(PageScrollDirection.RIGHT);
            } else {
                mJSClient.sendOnClick(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical flings are ignored.
            if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                return false;
            }
            // A swipe to the left brings in the page on the right.
            scrollOnePage(e2.getX() < e1.getX() ? PageScrollDirection.RIGHT : PageScrollDirection.LEFT);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The page script handles long presses, for example to start a text selection.
            mJSClient.onLongTouch();
        }
    };

    private final NewEPubJSClient.NewEPubJSListener jsListener = new NewEPubJSClient.NewEPubJSListener() {
        @Override
        public void onInitContentWidthDone(float contentWidth, float pageWidth, boolean is_Vertical) {
            mHandler.post(() -> {
                // The 0.01 absorbs a small overshoot of the content width. With a 360 px page
                // width, 1080 or 1083 px gives 3 pages, and 1090 gives 4.
                mPageCount = pageWidth > 0 ? Math.max(1, (int) Math.ceil(contentWidth / pageWidth - 0.01)) : 1;
                // mIsLoaded is cleared by each loadPage, so onLoadFinished fires once per load; a
                // later width report does not fire it again.
                boolean isFirstLoad = !mIsLoaded;
                mIsLoaded = true;
                if (isFirstLoad && mPageEventListener != null) {
                    mPageEventListener.onLoadFinished(mPosition, mPageCount);
                }
                // A pending fraction takes priority. Otherwise the current page is re-applied,
                // clamped to the new count.
                if (mPendingPercent >= 0) {
                    double percent = mPendingPercent;
                    mPendingPercent = -1;
                    changePage(percent);
                } else {
                    scrollToPage(mCurrentPage);
                }
                // The tag jump runs after the fraction, so a pending tag decides the final page.
                jumpToPendingTag();
            });
        }

        @Override
        public void onClickBody(String cfi) {
            if (mPageEventListener != null) {
                mHandler.post(() -> mPageEventListener.onClickBody(mPosition));
            }
        }

        @Override
        public void onClickImg(String url) {
        }

        @Override
        public void onClickLink(String url) {
            if (mPageEventListener != null) {
                mHandler.post(() -> mPageEventListener.onClickLink(mPosition, url));
            }
        }

        @Override
        public void onShowToast(int type) {
            if (mDataProcessListener != null) {
                mHandler.post(() -> mDataProcessListener.onShowToast(type));
            }
        }

        @Override
        public void onPlayAudio(String url, String cfi) {
            mHandler.post(() -> {
                // The previous player is released first, so only one clip plays at a time.
                stopAudio();
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(url.startsWith("file://") ? url.substring(7) : new File(mHtmlPath, url).getPath());
                    // When a clip finishes, the player is released and the state reset, the same
                    // as stopping it.
                    mMediaPlayer.setOnCompletionListener(mp -> stopAudio());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // The source is recorded only after start succeeds. On failure stopAudio
                    // resets everything.
                    mPlayingAudioSrc = url;
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    stopAudio();
                }
            });
        }

        @Override
        public boolean isAudioPlaying() {
            // Playing and paused both need a player; only the pause flag tells them apart.
            return mMediaPlayer != null && !mIsAudioPaused;
        }

        @Override
        public boolean isAudioPaused() {
            return mMediaPlayer != null && mIsAudioPaused;
        }

        @Override
        public void onRePlayAudio() {
            mHandler.post(() -> {
                if (mMediaPlayer != null) {
                    // Resumes a paused clip; with no player it does nothing.
                    mMediaPlayer.start();
                    mIsAudioPaused = false;
                }
            });
        }

        @Override
        public void onStopAudio() {
            mHandler.post(NewEPubRenderView.this::stopAudio);
        }

        @Override
        public void onPauseAudio() {
            mHandler.post(() -> {
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    mIsAudioPaused = true;
                }
            });
        }

        @Override
        public String getPlayingAudioSrc() {
            return mPlayingAudioSrc;
        }

        @Override
        public void onPlayVideo(String url, String cfi) {
        }

        @Override
        public void selectionChangedReturn(String start, String start_offset, String end, String end_offset, String text, String anchor) {
            mHandler.post(() -> {
                // Null or empty text means the selection was cleared, and the listener then gets
                // nulls.
                mIsInSelectionMode = text != null && !text.isEmpty();
                if (mSelectionListener == null) {
                    return;
                }
                if (!mIsInSelectionMode) {
                    mSelectionListener.onSelectionChanged(mPosition, null, null);
                    return;
                }
                // start and end are the selection's character offsets in the file's text; the
                // anchor is its rectangle "left,top,right,bottom" in page (CSS) pixels.
                SelectionObj selection = new SelectionObj(mPosition);
                selection.setStartOffset(parseInt(start));
                selection.setEndOffset(parseInt(end));
                selection.setText(text);
                float density = getResources().getDisplayMetrics().density;
                // If the anchor is missing or does not have four parts, the top half of the view
                // is used as the rectangle.
                Rect rect = new Rect(0, 0, getWidth(), getHeight() / 2);
                String[] edges = anchor != null ? anchor.split(",") : new String[0];
                if (edges.length == 4) {
                    // CSS pixels are scaled by density. "10,20,110,40" at density 3 gives
                    // 30,60,330,120.
                    rect.set((int) (parseFloat(edges[0]) * density), (int) (parseFloat(edges[1]) * density),
                            (int) (parseFloat(edges[2]) * density), (int) (parseFloat(edges[3]) * density));
                }
                mSelectionListener.onSelectionChanged(mPosition, selection, rect);
            });
        }

        @Override
        public void setContentWidthReturn(float content_width) {
            // A later width report takes the same path as the first measurement, using the current
            // page width.
            onInitContentWidthDone(content_width, insideListener.getPageWidth(), isVertical());
        }

        /** The page script reports a tap on a stored highlight as "start;;end;;text;;color". */
        @Override
        public void setHightLightContent(String SerializeObject, boolean isHightLight) {
            // Reports that are not highlights, and null reports, are ignored.
            if (!isHightLight || SerializeObject == null) {
                return;
            }
            mHandler.post(() -> {
                SelectionObj highLight = new SelectionObj(mPosition);
                highLight.setObj(SerializeObject);
                if (mSelectionListener != null) {
                    mSelectionListener.onClickHighLight(mPosition, highLight);
                }
            });
        }

        @Override
        public void setHighLightTagList(String[] tags) {
            // Stored as received and read later by getCurrectPageHighLightID.
            mHighLightTags = tags;
        }

        @Override
        public void onJumpPageFinished(int pageCode) {
            // The page number is clamped by scrollToPage and fires onPageChanged like any other
            // turn.
            mHandler.post(() -> scrollToPage(pageCode));
        }

        @Override
        public void onReturnPageStartWord(String textCfi) {
        }
    };
}
