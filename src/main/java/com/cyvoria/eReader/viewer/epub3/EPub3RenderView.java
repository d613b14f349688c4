/*
 * Shows an EPUB3 book as a ViewPager of page thumbnails, with a live WebView laid over the
 * selected page, and builds those thumbnails by rendering each downloaded page in a second,
 * invisible WebView and saving a scaled PNG. initView must run first: it wires both WebViews,
 * takes the chapter and page maps, and through initData parses the book folder and starts the
 * hidden rendering walk. initPreview then builds the thumbnail list and the pager. Every page load
 * goes through loadURL, and isPauseMakePreviewImg halts the thumbnail walk while the user touches
 * or drags.
 */
package com.cyvoria.eReader.viewer.epub3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.BookChapterItem;
import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.view.ArticleReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePageFragment;
import com.cyvoria.eReader.viewer.ppdf.PreviewSlidePagerAdapter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class EPub3RenderView extends RelativeLayout {

	/**
	 * Callbacks to the hosting screen. This view calls them from pager, WebView, click and Handler
	 * events. A thumbnail selection reaches the host through loadPage, and the host's answer
	 * usually comes back through swipeToPage or LoadPageURL.
	 */
	public interface EPub3RenderListener {
		void onScaled(float scale);

		/**
		 * percent is mCurrentPage divided by mTotalPages, so index 3 of 12 gives 0.25. chapter is
		 * the page item's chapter key parsed as an int.
		 */
		void onPageChange(float percent, int currentPage, int totalPages, int chapter);
		
		void onShowBookImage();
		
		void onShowBookImageFinish();
		
		void onBookIsEnd();

		void onBookIsTop();

		void onPageFinished();

		void toggleMenu();
		
		/**
		 * Receives the pager fragment's own loading view, always with DISPLAY_INIT, when a
		 * thumbnail is put back over a page that is still loading.
		 */
		void showLoading(ReaderLoadingView mReaderLoadingView, ReaderLoadingView.ReaderLoadingViewStatus mStatus);

		void dismissLoading();
		
		void showLoadingFail();
		
		/**
		 * The argument is a 1-based key into mPageList: the pager position plus one, mirrored for
		 * right-to-left books. It is not the printed page number.
		 */
		void loadPage(int clickpage);
		
		void isEnableCatalogBtn(boolean isbool);
		
		void isEnableBookMarkBtn(boolean isbool);
		
		void showeditNoteView(boolean isEdit);
		
		void onEditCommentPop(String selectedtext);
		
		void onShowOpenBookErrorMsg();
		
		void onOpenBookError();
		
		void removechgPageAlert();
		
		void closeHeaderToolBar();
		
		void togglebookMark();
		
		boolean allowPageChange(int fromPage, int toPage);
		
		boolean allowChapterChange(int fromChapter, int toChapter, int direction);
	}

	private static final String TAG = EPub3RenderView.class.getSimpleName();
	protected static boolean DEBUG = false;
	
	/**
	 * Holds one entry per pager item in reading order: either a thumbnail file path or the marker
	 * "END_PAGE" for the trailing finish page. PreviewSlidePagerAdapter is built from it.
	 */
	protected List<String> mPreviewList;
	
	/**
	 * Holds the full page map passed to initView. initPreview may swap mPageList for a filtered
	 * copy but never reassigns this field, so the whole-book thumbnail walk still covers every
	 * page.
	 */
	private Map<String, BookPageItem> mTotalPageList = new HashMap<String, BookPageItem>();

	/**
	 * Maps a 1-based index, as a string, to its page item. After initPreview it may be a
	 * renumbered subset, followed by a sentinel item whose page number is "-1".
	 */
	private Map<String, BookPageItem> mPageList = new HashMap<String, BookPageItem>();

	private Map<String, BookChapterItem> mChapterList = new HashMap<String, BookChapterItem>();
	
	private AudioManager audioManager;
	private OnAudioFocusChangeListener mAudioFocusListener;
	/**
	 * The scroll listener sets these two flags. They are true when the WebView sits at its left
	 * edge, or within 30 px of its right edge.
	 */
	boolean mLeftSwipe = true;
	boolean mRightSwipe = true;

	/**
	 * Snapshot of mPageList.size() taken in initData, before initPreview adds the end sentinel.
	 * swipeToPage and onPageChange measure against it.
	 */
	private int mTotalPages;
	/**
	 * Holds the printed page number of the pager item last selected. -1 means the end sentinel is
	 * showing.
	 */
	int mPreViewCurrentPage = 0;
	/**
	 * Holds the 1-based mPageList index of the page in the live WebView. LoadPageURL does nothing
	 * when asked for this same index.
	 */
	int mCurrentPage = 0;
	int mChangePage = 0;
	/**
	 * Message codes for mHandler. These two ask for the WebView's scale and content height once a
	 * page has finished loading.
	 */
	private static final int GET_INIT_SCALE = 4;
	private static final int GET_INIT_HIDDEN_LAYOUT_SCALE = 6;
	/**
	 * Holds the 1-based position in mTotalPageList of the whole-book thumbnail walk. It rises past
	 * size() once a pass is over, and the pause logic steps it back by one.
	 */
	private int mHiddenPageCount;
	/**
	 * State of the chapter-scoped thumbnail walk. mHiddenChapterInPage is the index being
	 * rendered. mHiddenChapterTotalPage is the limit the EDM walk stops at.
	 * mHiddenChapterPageCount counts the pages loaded so far.
	 */
	private int mHiddenChapter;
	private int mHiddenChapterInPage;
	private int mHiddenChapterTotalPage;
	private int mHiddenChapterPageCount = 0;

	/**
	 * True when the package direction is "rtl". Every pager position is then mirrored as count - 1
	 * - index, so with 10 items, index 0 maps to position 9.
	 */
	boolean mIsReverse = false;
	private static final int LOAD_HIDDEN_URL = 0;
	private static final int GO_TO_PAGE = 1;
	private static final int LOAD_URL_NO_OBFUCATE = 2;
	private static final int LOAD_HTTP_URL = 3;
	private static final int STOP_VIDEO = 5;
	int mMaginTop = 0;
	/**
	 * Holds the time of the last pager selection or swipe. The delayed part of onPageFinished only
	 * swaps the thumbnail for the live page once at least 350 ms have passed since then.
	 */
	private long mStartBmpDisappearTimer = 0;
	/**
	 * PDFViewPager reads these flags through its listener. The extend view's touch handler clears
	 * them during a pinch, or while the page is zoomed away from its edges, so the pager does not
	 * steal the drag.
	 */
	private boolean mPreviewPagerTouch = true;
	private boolean mPreviewPagerRightTouch = true;
	private boolean mPreviewPagerLeftTouch = true;

	private Context ctx;
	/**
	 * Holds the parsed package. It stays null if construction throws, which is why loadURL checks
	 * for null before asking for the nav file name.
	 */
	EPub3Structure mEpub3 = null;
	/**
	 * Sorted ascending chapter numbers, built by getChapterArray. The chapter-stepping getters
	 * index into it.
	 */
	private int[] mChapterArray;
	/**
	 * The book folder. isInBookDirectory confines link targets and audio files to it, and it is
	 * also where pre-made server thumbnails are looked up.
	 */
	String mWorkingDirectory;
	private String mRootDir;
	/**
	 * The media folder, ending in "/". Generated thumbnails are written here as page_<n>.png.
	 */
	private String mFireDir;
	/**
	 * Always equal to the working directory. Ready-made thumbnails here are named by the page
	 * number padded to three digits with no extension, so page 7 is "007".
	 */
	private String mServerImgFireDir;
	
	RelativeLayout markLayout;
	ImageView mbookMarkImg;
	ImageView bookDrawLineImg;
	
	FrameLayout mMarkFrameLayout;
	FrameLayout mBrowserFrameLayout;
	FrameLayout mBrowserHFrameLayout;
	EPub3WebView mEpub3CurrentWebView;
	EPub3WebView mEpub3HiddenWebView;
	EPub3JSClient jsClient;
	EPub3RenderListener mRenderListener;
	Bitmap catchBmp;
	/**
	 * tmpPlayer remembers a player paused by focus loss or onPauseMusic so it can be restarted.
	 * Every release path clears tmpPlayer when it is the same object, so a released player is not
	 * restarted.
	 */
	private MediaPlayer player = null;
	private MediaPlayer tmpPlayer;
	
    private boolean isImportBook;
    
    private BookInfo mBookInfo;
    
    boolean isShowStreamingLoading = false;
    boolean mIsEDM;
	boolean mIsClassicalDocument;
	boolean mIsRecommend;
	boolean mIsTrial;
	KeyEvent mShiftPressEvent;
	static final String mChapterImgDir = "chapter_img";
	/**
	 * Prefix for generated thumbnails, so page 12 becomes mFireDir + "page_12.png".
	 */
	public static final String mPageImgDir = "page_";

	Epub3GestureFilter gesture;
	Epub3GestureFilter.GestureListener mGestureListener;
	private Handler mHandler;
	/**
	 * Holds the dp height the live layout was last sized to, and is updated on each scale change.
	 */
	int mLayoutLastHeight = 0;
	/**
	 * Screen size in dp. The _nd pair below holds the same size in raw pixels.
	 */
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	
	private int mDeviceWidth_nd = 0;
	private int mDeviceHeight_nd = 0;
	
	/**
	 * Holds the page height in dp at the device width, derived from the content height of a
	 * 768-wide layout. If that gives 0, the 3:4 fallback is used.
	 */
	private int mWebHeight = 0;
	private boolean isBookDrawLineImgShow = false;
	public void setBookDrawLineImgShow(boolean isBookDrawLineImgShow) {
		this.isBookDrawLineImgShow = isBookDrawLineImgShow;
	}
	public boolean isOnBottomSide() {
		return onScrollBottom;
	}
	String mBookId;
	/**
	 * LoadPageURL sets this to false, and the delayed part of onPageFinished sets it to true.
	 * onScaled ignores zoom events until then.
	 */
	private boolean mPageIsReadey = false;
	/**
	 * Re-entry guard for the zoom loops in setScaleOut and setScaleIn.
	 */
	private boolean isScaleing = false;
	private ProgressDialog mLoadingDialog;
	Bitmap catchHiddenBmp = null;
	String WaitCachePage = "1";
	
	public ImageView getMbookMarkImg() {
		return mbookMarkImg;
	}
	public ImageView getBookDrawLineImg() {
		return bookDrawLineImg;
	}
	/**
	 * Holds the WebView scale taken right after a page loads. Zoom checks use getScale() /
	 * initScale, where 1.0 means not zoomed.
	 */
	private float initScale;
	private int initContentHeight;
	/**
	 * Returns -1 when the current index has no item or its chapter fails to parse; the exception
	 * is only printed.
	 */
	public int getCurrentChapter() {
		int chapterId = -1;
		if (mPageList.get(String.valueOf(mCurrentPage)) != null)
			try {
				chapterId = Integer.valueOf(mPageList.get(
						String.valueOf(mCurrentPage)).getChapter());
			} catch (Exception e) {
				e.printStackTrace();
			}
		return chapterId;
	}
	
	/**
	 * Returns "" when the current item or its chapter entry is missing, because the
	 * NullPointerException is swallowed.
	 */
	public String getCurrentChapterName() {
		String chapterName = "";
		if (mPageList.get(String.valueOf(mCurrentPage)) != null)
			try {
				chapterName =  mChapterList.get(mPageList.get(
						String.valueOf(mCurrentPage)).getChapter()).getChapterName();
			}catch(NullPointerException e) {}
		return chapterName;
	}
	
	/**
	 * Unlike the two getters above, nothing is caught here, so the current page and its chapter
	 * entry must exist.
	 */
	public int getCurrentChapterTotalPage() {
		return Integer.valueOf(mChapterList.get(
				mPageList.get(String.valueOf(mCurrentPage)).getChapter())
				.getTotalPage());
	}
	
	public int getCurrentChapterFirstpage() {
		return Integer.valueOf(mChapterList.get(
				mPageList.get(String.valueOf(mCurrentPage)).getChapter())
				.getFirstPage());
	}

	public int getChapterTotalPage(int chapter) {
	  return Integer.valueOf(mChapterList.get(
			  String.valueOf(chapter))
			  .getTotalPage());
	}
	
	public String getChapterName(int pageindex) {
		return mChapterList.get(mPageList.get(String.valueOf(pageindex)).getChapter()).getChapterName();
	}
	
	/**
	 * Returns -1 when the index has no item or the item has no chapter. A non-numeric chapter
	 * still throws.
	 */
	public int getChapterByPageIndex(int pageindex) {
		return (mPageList.get(String.valueOf(pageindex)) == null ? -1 : (mPageList.get(String.valueOf(pageindex)).getChapter()!= null ? Integer.valueOf(mPageList.get(String.valueOf(pageindex)).getChapter()) : -1));
	}
	
	/**
	 * Finds the chapter's first printed page number, then searches mPageList for the index holding
	 * it. If chapter 3 starts at page "15" and key "9" holds page 15, the result is 9. It falls
	 * back to 1 on an empty list, a missing chapter, no match or any exception.
	 */
	public int getChapterFirstPage(int chapter) {
		int newIndex = 1;
        try {
        	if(mChapterList.size()>0) {
        		int chapterPage = Integer.valueOf(mChapterList.get(String.valueOf(chapter)).getFirstPage());
		for(Entry<String, BookPageItem> entry : mPageList.entrySet()) {
			int apage = Integer.valueOf(entry.getValue().getPageNo());
			if(chapterPage == apage ){
				newIndex = Integer.valueOf(entry.getKey());
				break;
			}
			}
        	}
	} catch (Exception e) {
	}
		return newIndex;
	}
	
	/**
	 * Reverse lookup from a printed page number to its mPageList index, returning -1 when absent.
	 * It scans the whole map, and with duplicate page numbers HashMap order decides which match is
	 * found.
	 */
	public int getPageIndex(int page) {
		int newIndex = -1;
		for(Entry<String, BookPageItem> entry : mPageList.entrySet()) {
			int apage = Integer.valueOf(entry.getValue().getPageNo());
			Log(TAG, "apage: "+apage+", page:"+page);
			if(page == apage ){
				newIndex = Integer.valueOf(entry.getKey());
				break;
			}
		}
		return newIndex;
	}
	
	
/**
 * Same scan as getPageIndex, but it returns the chapter of the matching item, or -1.
 */
public int getChpaterByPageNo(int page) {
	Iterator<Entry<String, BookPageItem>> it = mPageList.entrySet().iterator();
	int newIndex = -1;
	while (it.hasNext()) {
		Entry<String, BookPageItem> entry = it.next();
		int apage = Integer.valueOf(entry.getValue().getPageNo());
		if(page == apage ){
			newIndex = Integer.valueOf(entry.getValue().getChapter());
			break;
		}
	}
	return newIndex;
}

	public int getTotalChapter() {
		return mChapterList.size();
	}

	/**
	 * This is the live size of mPageList, including any end sentinel. getTotalPages returns the
	 * snapshot taken in initData.
	 */
	public int getTotalPage() {
		return mPageList.size();
	}

	public int[] getChapterArrayIndex() {
		return mChapterArray;
	}

	/**
	 * The last element of the sorted array is the highest chapter number. An empty chapter list
	 * throws.
	 */
	public int getMaxChapter() {
		return mChapterArray[mChapterList.size() - 1];
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public int getPreViewCurrentPage() {
		return mPreViewCurrentPage;
	}

	/**
	 * Takes the position of the last match, or 0 when the chapter is absent, and returns the next
	 * array element. Callers must not pass the final chapter, whose successor index is past the
	 * array end.
	 */
	public int getNextChapter(int chapter) {
		int nowindex = 0;
		for (int index = 0; index < mChapterArray.length; index++) {
			if (chapter == mChapterArray[index]) {
				nowindex = index;
			}
		}
		return mChapterArray[nowindex + 1];
	}

	/**
	 * Mirrors getNextChapter. Callers must not pass the first chapter, or one missing from the
	 * array, because both lead to index -1.
	 */
	public int getPrevChapter(int chapter) {
		int nowindex = 0;
		for (int index = 0; index < mChapterArray.length; index++) {
			if (chapter == mChapterArray[index]) {
				nowindex = index;
			}
		}
		return mChapterArray[nowindex - 1];
	}

	/**
	 * Copies the chapter keys into an int array and sorts it, since HashMap iteration order is
	 * arbitrary. Keys must be numeric strings.
	 */
	private void getChapterArray() {
		Iterator<Entry<String, BookChapterItem>> it = mChapterList.entrySet()
				.iterator();
		mChapterArray = new int[mChapterList.size()];
		int i = 0;
		while (it.hasNext()) {
			Entry<String, BookChapterItem> entry = it.next();
			mChapterArray[i] = Integer.valueOf(entry.getKey());
			i++;
		}
		Arrays.sort(mChapterArray);
	}

	/**
	 * Returns the printed page number of the current index, or 1 when the item is missing or its
	 * number is not numeric.
	 */
	public int getCurrenActualityPage() {
		int pageNo = 1;
		try {
			pageNo = Integer.valueOf(mPageList.get(String.valueOf(mCurrentPage))
					.getPageNo());
		} catch (NumberFormatException e) {
		} catch (NullPointerException n) {
		}
		return pageNo;
	}
	
	/**
	 * Returns 1 only when no item exists. A missing or non-numeric chapter on an existing item
	 * still throws.
	 */
	public int getCurrenActualityChapter() {
		return (mPageList.get(String.valueOf(mCurrentPage)) == null ? 1 : Integer.valueOf(mPageList.get(
				String.valueOf(mCurrentPage)).getChapter()));
	}

	/**
	 * Returns an index below 1 unchanged, so 0 gives 0. An index with no item maps to page 1.
	 */
	public int getActualityPage(int index) {
		if(index <1 )return index;
		Log("", "getActualityPage " + index);
		return (mPageList.get(String.valueOf(index)) == null ? 1 : Integer.valueOf(mPageList.get(String.valueOf(index)).getPageNo()));
	}

	public Map<String, BookPageItem> getPageList() {
		return mPageList;
	}

	public int getTotalPages() {
		return mTotalPages;
	}

	public EPub3RenderView(Context context) {
		super(context);
	}

	public EPub3RenderView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Must be called once before any other use. The Handler is created before the WebViews because
	 * both receive it. aesKey and mWorkingDirectory are set before initData because it parses the
	 * book with them. initData runs after both WebViews exist because it starts loading the hidden
	 * one.
	 */
	public void initView(Context context, EPub3RenderListener renderListener,
			Epub3GestureFilter.GestureListener gestureListener, String bookId, boolean isTrial,
			boolean isClassicalDocument, String workingDir, boolean isRecommend,
			Map<String, BookChapterItem> chapterList,
			Map<String, BookPageItem> pageList,
			boolean isEDM,boolean isImportBook) {
		
		DEBUG = SystemManager.DBG_MSG;
		this.isImportBook = isImportBook; 
		LayoutInflater li = LayoutInflater.from(getContext());
		// The device's ANDROID_ID serves as the key passed to EPub3Structure, with a fixed
		// fallback when the lookup returns null.
		aesKey = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID); 
		if(aesKey==null)aesKey = "AES_KEY_PLACEHOLDER";
		// Inflating with this view as root attaches the layout immediately, so the findViewById
		// calls below resolve its children.
		rootLayout = (RelativeLayout) li.inflate(R.layout.epub3_layout, this);
		ctx = context;
		initHandler();
		mBookId = bookId;
		mIsTrial = isTrial;
		mIsEDM = isEDM;
		mIsClassicalDocument = isClassicalDocument;
		mIsRecommend = isRecommend;
		mGestureListener = gestureListener;
		mBrowserFrameLayout = (FrameLayout) findViewById(R.id.epub3_layout);
		mBrowserHFrameLayout = (FrameLayout) findViewById(R.id.epub3_hidden_layout);
		mMarkFrameLayout = (FrameLayout) findViewById(R.id.mark_layout);
		mPreviewPager = (PDFViewPager) findViewById(R.id.epub3_previewPager);
		mRenderListener = renderListener;
		mWorkingDirectory = workingDir;
		mBookInfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), mBookId);
		// The visible view gets the gesture listener and the current-page callbacks. The hidden
		// one gets no gesture listener and the thumbnail callbacks.
		mEpub3CurrentWebView = new EPub3WebView(ctx, mGestureListener,
				currentPageListener, mHandler, true, this);

		mEpub3HiddenWebView = new EPub3WebView(ctx, null, hiddenPageListener,
				mHandler, false, this);
		// Switches both WebViews to software layers through reflection. A missing setLayerType is
		// ignored silently, and other reflection errors are only printed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Method setLayerTypeMethod1 = mEpub3CurrentWebView.getClass()
						.getMethod("setLayerType", int.class, Paint.class);
				setLayerTypeMethod1.invoke(mEpub3CurrentWebView,
						View.LAYER_TYPE_SOFTWARE, null);
				Method setLayerTypeMethod = mEpub3HiddenWebView.getClass()
						.getMethod("setLayerType", int.class, Paint.class);
				
				setLayerTypeMethod.invoke(mEpub3HiddenWebView,
						View.LAYER_TYPE_SOFTWARE, null);

			} catch (NoSuchMethodException e2) {
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			} catch (InvocationTargetException e2) {
				e2.printStackTrace();
			}
		}

		// mPageList and mTotalPageList start out as the same map object. Only initPreview's
		// filtering branches later point mPageList at a new map.
		mChapterList = chapterList;
		mPageList = pageList;
		mTotalPageList = pageList;
		initData(chapterList, pageList);
		//抓裝置大小
		initDeviceSize();
		// markLayout holds the bookmark icon and the draw-line tag. It lives in mMarkFrameLayout,
		// which is sized together with the browser frame so the icons line up with the page
		// corners.
		markLayout = new RelativeLayout(context);
		LayoutParams layoutPm = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		setBookMarkImg();
		
		bookDrawLineImg = new ImageView(context);
		bookDrawLineImg.setBackgroundResource(R.drawable.tag_blue);
		LayoutParams pbm = new RelativeLayout.LayoutParams(
				SystemManager.getInstance().convertDpToPixel(40),
				SystemManager.getInstance().convertDpToPixel(40));
		// The margins are raw pixels, while the icon size is converted from 40 dp.
		pbm.setMargins(100, 2, 0, 0);
		markLayout.addView(bookDrawLineImg, pbm);
		bookDrawLineImg.setOnClickListener(mBookDrawLineImgBtnClick);

		mBrowserHFrameLayout.addView(mEpub3HiddenWebView);
		mBrowserFrameLayout.addView(mEpub3CurrentWebView);
		mMarkFrameLayout.addView(markLayout, layoutPm);
		// The mark layer stays invisible until a page has finished loading and it is not the end
		// sentinel. The hidden browser frame is never shown.
		mMarkFrameLayout.setVisibility(View.INVISIBLE);

		mBrowserHFrameLayout.setVisibility(View.INVISIBLE);

		// Runs on every scroll of the live view. scaleWidth is the screen width in px times the
		// zoom ratio, which is the content width. With 1080 px and a ratio of 2, scaleWidth is
		// 2160, so at l = 1080 the right-edge test gives |1080 + 1080 - 2160| = 0, and mRightSwipe
		// becomes true.
		mEpub3CurrentWebView
				.setOnCustomScroolChangeListener(new EPub3WebView.ScrollInterface() {
					@Override
					public void onSChanged(int l, int t, int oldl, int oldt) {
						// Any scroll that happens while a finger is down pauses thumbnail making,
						// and lifting the finger resumes it.
						setIsPauseMakePreviewImg(mIsCurrentWebViewOnTouch);
						float isscale = mEpub3CurrentWebView.getScale()
								/ initScale;
						int scaleWidth = (int) (SystemManager.getInstance()
								.convertDpToPixel(mDeviceWidth) * isscale);
						onScrollLeftLen = l;
						Log("Value", "onScrollChanged onScrollLeft: "+onScrollLeft+",onScrollRight:"+onScrollRight );
						Log(TAG, "onScrollChanged l:" + l + ",t:" + t + ",oldl:"
								+ oldl + ",scaleWidth:" + scaleWidth + ","
								+ SystemManager.getInstance().convertDpToPixel(
										mDeviceWidth) + ",onScrollRight:"
								+ onScrollRight);
						if (l == 0)
							mLeftSwipe = true;
						else
							mLeftSwipe = false;
						if (Math.abs(SystemManager.getInstance()
								.convertDpToPixel(mDeviceWidth) + l
								- scaleWidth) < 30)
							mRightSwipe = true;
						else
							mRightSwipe = false;
						// The draw-line tag shows only while its flag is on and the view is within
						// 50 dp of the left edge and 5 px of the top.
						if (isBookDrawLineImgShow
								&& l <= SystemManager.getInstance().convertDpToPixel(50)
								&& t <= 5)
							bookDrawLineImg.setVisibility(View.VISIBLE);
						else
							bookDrawLineImg.setVisibility(View.GONE);
						Log("Value", "onScrollChanged l: " + l + ",t:" + t
								+ ",mIsReverse:" + mIsReverse);

						// setBookMarkImg puts the icon top-right for left-to-right books and
						// top-left for right-to-left ones. It is therefore shown only when the
						// matching top corner is scrolled into view.
						if (!mIsReverse) {
							
							if (mEpub3CurrentWebView.getScrollY() <= 5
									&& Math.abs(SystemManager.getInstance()
											.convertDpToPixel(mDeviceWidth)
											+ l - scaleWidth) < 50)
								mbookMarkImg.setVisibility(View.VISIBLE);
							else
								mbookMarkImg.setVisibility(View.GONE);
						}

						else {
							if (l <= 5 && t <= 5)
								mbookMarkImg.setVisibility(View.VISIBLE);
							else
								mbookMarkImg.setVisibility(View.GONE);
						}

						// The scroll is mirrored onto zoomViewer only when an edge flag is set.
						// onScrollDragX and onScrollDragY hold the offsets sent last, so dragY is
						// the vertical movement since then. Any failure is only printed.
						try {
							int dragX = -onScrollDragX;
							int dragY = -onScrollDragY
									+ mEpub3CurrentWebView.getScrollY();
							if (onScrollLeft) {

								Log("Value", "1.onScrollChanged onScrollDragY : "
												+ onScrollDragY + ",t:" + t
												+ ",dragY:" + dragY);

								if (zoomViewer.isPdfReady()) {
									zoomViewer.onDrag(dragX, dragY);
									zoomViewer.onDragEnd();
								}
								onScrollDragX = 0;
								onScrollDragY = mEpub3CurrentWebView
										.getScrollY();

							} else if (onScrollRight) {

								Log("Value", "2.onScrollChanged onScrollDragY: " + onScrollDragY
										+ ",t:" + t + ",dragY:" + dragY);

								if (zoomViewer.isPdfReady()) {
									zoomViewer.onDrag(scaleWidth, dragY);
									zoomViewer.onDragEnd();
								}

								onScrollDragX = scaleWidth;
								onScrollDragY = mEpub3CurrentWebView
										.getScrollY();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Recomputes the four edge flags from the clamping. Unzoomed (ratio at most
					// 1.001) and clamped at 0 sets both sides. Clamped at 0 after a recent scroll
					// of at most 10 px sets left only. Clamped with scrollX > 0 sets right only.
					// Any other case leaves all four false.
					@Override
					public void onOverScrolled(int scrollX, int scrollY,
							boolean clampedX, boolean clampedY) {
						setIsPauseMakePreviewImg(mIsCurrentWebViewOnTouch);
						float isscale = mEpub3CurrentWebView.getScale()
								/ initScale;
						onScrollLeft = false;
						onScrollRight = false;
						onScrollTop = false;
						onScrollBottom = false;

						Log("Value", "onOverScrolled isscale : " + isscale
								+ ",onScrollLeftLen:" + onScrollLeftLen);
						if (scrollX == 0 && isscale <= 1.001f && clampedX) {
							onScrollLeft = true;
							onScrollRight = true;
						}

						else if (scrollX == 0 && clampedX
								&& onScrollLeftLen <= 10) {
							onScrollLeft = true;
							onScrollRight = false;
						}

						else if (scrollX > 0 && clampedX) {
							onScrollLeft = false;
							onScrollRight = true;
						}

						Log("Value", "onOverScrolled onScrollLeft : " + onScrollLeft
										+ ",onScrollRight:" + onScrollRight
										+ ",mPreViewCurrentPage:"
										+ mPreViewCurrentPage + ",clampedY:"
										+ clampedY);

						// The vertical flags follow the same three cases. onScrollBottom is what
						// isBottomStatus and isOnBottomSide report.
						if (scrollY == 0 && isscale <= 1.001f && clampedY) {
							onScrollTop = true;
							onScrollBottom = true;
						}

						else if (scrollY == 0 && clampedY) {
							onScrollTop = true;
							onScrollBottom = false;
							Log("Value", "onScrollBottom false...1");
						}

						else if (scrollY > 0 && clampedY) {
							onScrollTop = false;
							onScrollBottom = true;
						}

						int scaleWidth = (int) (SystemManager.getInstance()
								.convertDpToPixel(mDeviceWidth) * isscale);
						try {
							int dragX = -onScrollDragX;
							int dragY = -onScrollDragY
									+ mEpub3CurrentWebView.getScrollY();
							if (onScrollLeft) {
								Log("Value",
										"1.onOverScrolled getScrollX : "
												+ mEpub3CurrentWebView
														.getScrollX());
								if (zoomViewer.isPdfReady()) {
									zoomViewer.onDrag(dragX, dragY);
									zoomViewer.onDragEnd();
								}

								onScrollDragX = 0;
								onScrollDragY = mEpub3CurrentWebView
										.getScrollY();

							} else if (onScrollRight) {
								Log("Value", "2.onOverScrolled onScrollDragY: "
										+ onScrollDragY + ",dragY:" + dragY);

								if (zoomViewer.isPdfReady()) {
									zoomViewer.onDrag(scaleWidth, dragY);
									zoomViewer.onDragEnd();
								}

								onScrollDragX = scaleWidth;
								onScrollDragY = mEpub3CurrentWebView
										.getScrollY();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log("Value",
								"onOverScrolled scrollX: " + scrollX
										+ ",scrollY:" + scrollY + ",clampedX:"
										+ clampedX + ",clampedY:" + clampedY);
					}
				});

		Display display = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// mDensity feeds the thumbnail downscale factor in the hidden listener.
		mDensity = metrics.density;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// On focus loss the playing player is paused and kept in tmpPlayer. On a focus gain,
		// tmpPlayer is started again.
		OnAudioFocusChangeListener l = new OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				Log("", "onAudioFocusChange=" + focusChange);
				try {
					if ((focusChange == AudioManager.AUDIOFOCUS_LOSS)
							|| (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
						if (player != null) {
							if (player.isPlaying()) {
								tmpPlayer = player;
								player.pause();
							}
						}
					} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
						if (tmpPlayer != null) {
							tmpPlayer.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mAudioFocusListener = l;
		// Focus is requested once for the whole life of the view, and destoryWebView abandons it
		// with the same listener.
		audioManager.requestAudioFocus(l, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Builds mPreviewList and can renumber mPageList. EDM and classical documents keep only the
	 * page range of chapter ClassicalChapter, read from the database. Recommended books keep only
	 * the pages the trial list allows. Others keep every page. Each case ends with an END_PAGE
	 * item, then the pager is built.
	 */
	public void initPreview(int ClassicalChapter) {
		if (mIsEDM) {
			// pageNo from the first and last cursor rows becomes the range
			// minReadPageIndex..maxReadPageIndex. If either read fails, the earlier value,
			// initially -1, is kept.
			Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(
					mBookId, String.valueOf(ClassicalChapter));
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					try {
						minReadPageIndex = cursor.getInt(cursor
								.getColumnIndexOrThrow("pageNo"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (cursor.moveToLast()) {
					try {
						maxReadPageIndex = cursor.getInt(cursor
								.getColumnIndexOrThrow("pageNo"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
				Map<String, BookPageItem> newPageList = new HashMap<String, BookPageItem>();
				mPreviewList = new ArrayList<String>();
				int j = 1;
				Log(TAG, "initPreview minReadPageIndex: "+minReadPageIndex+", maxReadPageIndex:"+maxReadPageIndex);
				// Every page item whose number equals i gets the next index j. For pages 20 to 22,
				// the keys become "1", "2" and "3", and the sentinel takes "4". Each i scans the
				// whole map, so the cost is the range times the map size.
				for (int i = minReadPageIndex; i <= maxReadPageIndex; i++) {
					Iterator<Entry<String, BookPageItem>> it = mPageList
							.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, BookPageItem> entry = it.next();
						int page = Integer
								.valueOf(entry.getValue().getPageNo());
						if (i == page) {
							newPageList.put(String.valueOf(j),
									mPageList.get(entry.getKey()));
							j++;
						}

					}
				}
				mPageList = newPageList;

				// The sentinel with page number "-1" marks the finish page. onPageSelected and the
				// preview loop both recognise it by that value.
				BookPageItem bItem = new BookPageItem();
				bItem.setPageNo("-1");
				mPageList.put(String.valueOf(j), bItem);

				// The loop reaches the sentinel because it runs to <= size. Items with a null page
				// number add no preview entry, which would shift pager positions against indices.
				for (int i = 1; i <= mPageList.size(); i++) {
					if (mPageList.get(String.valueOf(i)).getPageNo() != null) {
						if (mPageList.get(String.valueOf(i)).getPageNo()
								.equals("-1")) {
							mPreviewList.add("END_PAGE");
						} else {
							String path;
							// A ready-made server image, named by the three-digit page number, is
							// preferred over the generated file. For page 5, "…/005" is used if it
							// exists; otherwise mFireDir + "page_5.png" is.
							if (checkServerImgExist(Integer.valueOf(mPageList
									.get(String.valueOf(i)).getPageNo()))) {
								path = mServerImgFireDir
										+ "/"
										+ String.format(
												"%03d",
												Integer.valueOf(mPageList.get(
														String.valueOf(i))
														.getPageNo()));
							} else {
								path = mFireDir + mPageImgDir
										+ mPageList.get(String.valueOf(i))
												.getPageNo() + ".png";
							}
							mPreviewList.add(path);
							Log(TAG, "initPreview isEDM filelist: " + path + ","
									+ mPageList.get(String.valueOf(i))
											.getChapterName());
						}
					}

				}

				// From here on EDM books follow the recommend path in onPageSelected, which
				// attaches the login or rent finish view.
				mIsRecommend = true;
			}

		} else {
			if (!mIsClassicalDocument) {
				if (mIsRecommend) {
					// trialPagesList holds printed page numbers the trial may show. Its order sets
					// the order of the new indices.
					initTrailPageLimit();
					Map<String, BookPageItem> newPageList = new HashMap<String, BookPageItem>();
					mPreviewList = new ArrayList<String>();
					int j = 1;
					for (int i = 0; i < trialPagesList.size(); i++) {
						int pageNo = trialPagesList.get(i);

						Iterator<Entry<String, BookPageItem>> it = mPageList
								.entrySet().iterator();
						while (it.hasNext()) {
							Entry<String, BookPageItem> entry = it.next();
							int page = Integer.valueOf(entry.getValue()
									.getPageNo());
							if (pageNo == page) {
								newPageList.put(String.valueOf(j),
										mPageList.get(entry.getKey()));
								j++;
							}
						}
					}
					mPageList = newPageList;
				
					BookPageItem bItem = new BookPageItem();
					bItem.setPageNo("-1");
					mPageList.put(String.valueOf(j), bItem);

					for (int i = 1; i <= mPageList.size(); i++) {
						if (mPageList.get(String.valueOf(i)).getPageNo() != null) {
							if (mPageList.get(String.valueOf(i)).getPageNo()
									.equals("-1")) {
								mPreviewList.add("END_PAGE");
							} else {
								String path;
								if (checkServerImgExist(Integer
										.valueOf(mPageList
												.get(String.valueOf(i))
												.getPageNo()))) {
									path = mServerImgFireDir
											+ "/"
											+ String.format(
													"%03d",
													Integer.valueOf(mPageList
															.get(String
																	.valueOf(i))
															.getPageNo()));
								} else {
									path = mFireDir + mPageImgDir
											+ mPageList.get(String.valueOf(i))
													.getPageNo() + ".png";
								}
								mPreviewList.add(path);
								Log(TAG, "initPreview mIsRecommend filelist: " + path + ","
										+ mPageList.get(String.valueOf(i))
												.getChapterName());
							}
						}
					}
				} else {
					// In this branch mPageList is still the map shared with mTotalPageList, so the
					// sentinel lands in both at key size + 1.
					BookPageItem bItem = new BookPageItem();
					bItem.setPageNo("-1");
					mPageList.put(String.valueOf(mPageList.size() + 1), bItem);

					mPreviewList = new ArrayList<String>();
					// The bound is < size, so the loop skips the sentinel just added, and END_PAGE
					// is appended by hand after it.
					for (int i = 1; i < mPageList.size(); i++) {
						if (mPageList.get(String.valueOf(i)).getPageNo() != null) {
							if (mPageList.get(String.valueOf(i)).getPageNo()
									.equals("-1")) {
								mPreviewList.add("END_PAGE");
							} else {
								String path;
								if (checkServerImgExist(Integer
										.valueOf(mPageList
												.get(String.valueOf(i))
												.getPageNo()))) {
									path = mServerImgFireDir
											+ "/"
											+ String.format(
													"%03d",
													Integer.valueOf(mPageList
															.get(String
																	.valueOf(i))
															.getPageNo()));
								} else {
									path = mFireDir + mPageImgDir
											+ mPageList.get(String.valueOf(i))
													.getPageNo() + ".png";
								}
								mPreviewList.add(path);
								Log(TAG, "initPreview filelist: " + path + ","
										+ mPageList.get(String.valueOf(i))
												.getChapterName());
							}
						}
					}
					mPreviewList.add("END_PAGE");
				}
			} else {
				// Classical documents take the same chapter range path as EDM, except that
				// mIsRecommend is left unchanged.
				Cursor cursor = BookDBManager.getInst().getChapterAllItemNoMask(
						mBookId, String.valueOf(ClassicalChapter));
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						try {
							minReadPageIndex = cursor
									.getInt(cursor
											.getColumnIndexOrThrow("pageNo"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (cursor.moveToLast()) {
						try {
							maxReadPageIndex = cursor
									.getInt(cursor
											.getColumnIndexOrThrow("pageNo"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					cursor.close();
					Map<String, BookPageItem> newPageList = new HashMap<String, BookPageItem>();
					mPreviewList = new ArrayList<String>();
					int j = 1;
					Log(TAG, "initPreview minReadPageIndex: " + minReadPageIndex + ", maxReadPageIndex:" + maxReadPageIndex);
					for (int i = minReadPageIndex; i <= maxReadPageIndex; i++) {
						Iterator<Entry<String, BookPageItem>> it = mPageList
								.entrySet().iterator();
						while (it.hasNext()) {
							Entry<String, BookPageItem> entry = it.next();
							int page = Integer.valueOf(entry.getValue().getPageNo());
							if (i == page) {
								newPageList.put(String.valueOf(j), mPageList.get(entry.getKey()));
								j++;
							}
						}
					}
					mPageList = newPageList;

					BookPageItem bItem = new BookPageItem();
					bItem.setPageNo("-1");
					mPageList.put(String.valueOf(j), bItem);

					for (int i = 1; i <= mPageList.size(); i++) {
						if (mPageList.get(String.valueOf(i)).getPageNo() != null) {
							if (mPageList.get(String.valueOf(i)).getPageNo()
									.equals("-1")) {
								mPreviewList.add("END_PAGE");
							} else {
								String path;
								if (checkServerImgExist(Integer
										.valueOf(mPageList
												.get(String.valueOf(i))
												.getPageNo()))) {
									path = mServerImgFireDir
											+ "/"
											+ String.format(
													"%03d",
													Integer.valueOf(mPageList
															.get(String
																	.valueOf(i))
															.getPageNo()));
								} else {
									path = mFireDir + mPageImgDir
											+ mPageList.get(String.valueOf(i))
													.getPageNo() + ".png";
								}
								mPreviewList.add(path);
								Log(TAG, "initPreview isArticle filelist: " + path + ","
										+ mPageList.get(String.valueOf(i))
												.getChapterName());
							}
						}
					}
				}

			}
		}

		initPreviewPager();
	}

	private void initTrailPageLimit() {
		trialPagesList = BookLogic.getInstance().getBookLimitationCanReadListByPage(mBookId);
	}

	/**
	 * Converts the screen to dp by dividing by density, so 1080 px at density 3 is 360 dp. It also
	 * creates zoomViewer with a maximum scale of 2.5.
	 */
	private void initDeviceSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager manager = (WindowManager) HBApplication.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dm);
		mDeviceWidth = (int) (dm.widthPixels / dm.density);
		mDeviceHeight = (int) (dm.heightPixels / dm.density);
		mDeviceWidth_nd = dm.widthPixels;
		mDeviceHeight_nd = dm.heightPixels;
		initEPub3ZoomViewer(dm.density, 2.5f);
		Log("", "1.mLayoutLastHeight " + mWebHeight + ",mDeviceHeight "
				+ mDeviceHeight + "," + mEpub3CurrentWebView.getContentHeight());
	}

	/**
	 * A reused ImageView is removed from markLayout first so it is never added twice. Passing -1
	 * to addRule means true. Classical documents never get the icon added, though the click
	 * listener is still set.
	 */
	public void setBookMarkImg() {
		if (mbookMarkImg != null){
			markLayout.removeView(mbookMarkImg);
		}
		if (mbookMarkImg == null){
			mbookMarkImg = new ImageView(ctx);
			
		}
		LayoutParams pam = new LayoutParams(
				SystemManager.getInstance()
						.convertDpToPixel(39),
				SystemManager.getInstance()
						.convertDpToPixel(36));
		if (mIsReverse == false) {

			mbookMarkImg.setBackgroundResource(R.drawable.bookmark_none);
			pam.addRule(ALIGN_PARENT_RIGHT, -1);
		} else {
			mbookMarkImg.setBackgroundResource(R.drawable.bookmark2_none);
		}
		if (!mIsClassicalDocument) {
			markLayout.addView(mbookMarkImg, pam);
		}
		mbookMarkImg.setOnClickListener(mBookMarkImgBtnClick);
	}

	private void initEPub3ZoomViewer(float density, float maxScale) {
		try {
			zoomViewer = new EPub3ZoomViewer(ctx, density, maxScale);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float mDensity;
	protected PDFViewPager mPreviewPager;
	protected PreviewSlidePagerAdapter mPreviewPagerAdapter;
	protected EPub3ZoomViewer zoomViewer;
	protected ArrayList<Integer> trialPagesList;
	protected int minReadPageIndex = -1;
	protected int maxReadPageIndex = -1;
	protected boolean mIsInitPreview = false;
	protected boolean mIsInitPageFinish = false;
	private boolean mIsCurrentWebViewOnTouch = false;
	private boolean isPauseMakePreviewImg = false;
	private int mPauseMakePreviewImgChapter = -1;
	private boolean mIsPreviewImgMakeDone = false;
	
	/**
	 * Being synchronized and flagged by mIsInitPreview, it builds the pager only on the first
	 * call. Both Runnables go to the same Handler queue in order, so the adapter is set before the
	 * jump to the current page.
	 */
	private synchronized void initPreviewPager() {
		if (!mIsInitPreview) {
			mIsInitPreview = true;
			mHandler.post(new Runnable() {
				public void run() {
					mPreviewPagerAdapter = new PreviewSlidePagerAdapter(
							((FragmentActivity) ctx).getSupportFragmentManager(),
							ctx, mPreviewList, !mIsReverse, true, false);
					mPreviewPagerAdapter.setItemBackgroungColor(Color.BLACK);
					mPreviewPagerAdapter.openExtendView();
					mPreviewPager.setAdapter(mPreviewPagerAdapter);
					Log(TAG, "mPreviewPagerAdapter getCount " + mPreviewPagerAdapter.getCount());
				}
			});

			// The pager asks whether it may scroll and whether each side may hand over. The
			// answers are the three flags set by the extend view's touch handler.
			mPreviewPager.setPDFViewPagerListener(new PDFViewPager.PDFViewPagerListener() {

				@Override
				public boolean pagerCanScroll() {
					Log(TAG, "setPDFViewPagerListener pagerCanScroll()..mPreviewPagerTouch:"+mPreviewPagerTouch);
					return mPreviewPagerTouch;
				}

				@Override
				public boolean isOnRightSide() {				
					try {
						Log(TAG, "setPDFViewPagerListener isOnRightSide()..mPreviewPagerRightTouch: "+mPreviewPagerRightTouch);
						if(mPreviewPagerRightTouch)	return true;
						else return false;
					} catch (Exception e) {
						return true;
					}
				}

				@Override
				public boolean isOnLeftSide() {
					try {
						Log(TAG, "setPDFViewPagerListener isOnLeftSide()..mPreviewPagerLeftTouch:"+mPreviewPagerLeftTouch);
						if(mPreviewPagerLeftTouch)	return true;
						else return false;
					} catch (Exception e) {
						return true;
					}
				}

				@Override
				public boolean filterOnTouch() {
					return false;
				}

				@Override
				public boolean isLargeImage() {
					return false;
				}

				@Override
				public boolean isPdf() {
					return false;
				}

				@Override
				public boolean isBookLife() {
					return false;
				}
			});

			mPreviewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				private int offset = 0;
				private int position = 0;
				private int mStateChangePos = 0;
				private int count = 0;
				private boolean isScrolled = false;

				// Converts the position to a 1-based index; with 10 items, position 9 in a
				// right-to-left book is index 1. It records the printed page, attaches finish
				// views near the end, and on the end sentinel unlocks the pager, zooms out and
				// returns without loading. Otherwise it asks the host to load the index.
				@Override
				public void onPageSelected(int position) {
					Log(TAG, "setOnPageChangeListener onPageSelected position:"
									+ position);
					mMarkFrameLayout.setVisibility(View.INVISIBLE);
					mStartBmpDisappearTimer = System.currentTimeMillis();
					int new_position = position;
					if (mIsReverse) {
						new_position = mPreviewPagerAdapter.getCount() - 1
								- position;
					}
					int pageIndex = new_position + 1;
					Log(TAG, "setOnPageChangeListener onPageSelected pageIndex:"+pageIndex);
					if (mPageList.get(String.valueOf(pageIndex)) != null && mPageList.get(String.valueOf(pageIndex)).getPageNo() != null)
						mPreViewCurrentPage = Integer.valueOf(mPageList
								.get(String.valueOf(pageIndex)).getPageNo());
					Log(TAG, "setOnPageChangeListener onPageSelected()..mPreViewCurrentPage: "
									+ mPreViewCurrentPage
									+ ",mCurrentPage:"
									+ mCurrentPage);

					if(mIsClassicalDocument) {
						if(getCurrentChapter()>0)  {
							// For classical documents the article finish view is attached when the
							// printed page reaches the chapter's last page or the sentinel. This
							// happens only while the previously loaded page has a positive
							// chapter.
							if (mPreViewCurrentPage == maxReadPageIndex) {
								showArticleFinishView();
							}
							if (mPreViewCurrentPage == -1) {
								showArticleFinishView();
								setPreviewPagerTouch(true);
								setPreviewPagerRightTouch(true);
								setPreviewPagerLeftTouch(true);
								onScrollBottom = true;
								if (mRenderListener != null)
									mRenderListener.removechgPageAlert();
								setScaleOut();
								isURLLoading = false;
								return;
							}
						}
					} else {
						if (mIsRecommend) {
							// size - 1 covers both the last real page and the sentinel. With 10
							// pages plus the sentinel, the size is 11, so indexes 10 and 11 attach
							// the view.
							if (pageIndex >= mPageList.size() - 1) {
								showRecommendFinishView();
							}
							if (mPreViewCurrentPage == -1) {
								setPreviewPagerTouch(true);
								setPreviewPagerRightTouch(true);
								setPreviewPagerLeftTouch(true);
								onScrollBottom = true;
								if (mRenderListener != null) {
									mRenderListener.isEnableCatalogBtn(false);
									mRenderListener.isEnableBookMarkBtn(false);
									mRenderListener.removechgPageAlert();
									mRenderListener.closeHeaderToolBar();
								}
								setScaleOut();
								isURLLoading = false;
								return;
							}else{
								// This call has no null check, unlike the ones in the sentinel
								// branch above.
								mRenderListener.isEnableCatalogBtn(true);
								mRenderListener.isEnableBookMarkBtn(true);
							}
						} else {
							if (pageIndex >= mPageList.size() - 1) {
								showBookReadFinishView();
							}
							if (mPreViewCurrentPage == -1) {
								setPreviewPagerTouch(true);
								setPreviewPagerRightTouch(true);
								setPreviewPagerLeftTouch(true);
								onScrollBottom = true;
								if (mRenderListener != null) {
									mRenderListener.isEnableCatalogBtn(false);
									mRenderListener.isEnableBookMarkBtn(false);
									mRenderListener.removechgPageAlert();
									mRenderListener.closeHeaderToolBar();
								}
								setScaleOut();
								isURLLoading = false;
								return;
							}else{
								mRenderListener.isEnableCatalogBtn(true);
								mRenderListener.isEnableBookMarkBtn(true);
							}
						}
					}

					if (mRenderListener != null)
						mRenderListener.closeHeaderToolBar();
					Log(TAG, "setOnPageChangeListener onPageSelected()..loadPage pageIndex: " + pageIndex);
					mRenderListener.loadPage(pageIndex);
					this.position = position;
				}

				// isScrolled records that some pixel offset was seen. count counts callbacks made
				// before any offset, and at idle the two tell a real swipe from a bounce at the
				// end of the strip.
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					if (positionOffsetPixels > 0) {
						isScrolled = true;
						offset = positionOffsetPixels;
					}
					if (offset == 0) {
						count++;
					}
				}

				// Dragging pauses thumbnail making, and idle resumes it. The method then finds the
				// fragment of the loaded page, mirrored for right-to-left books. At idle, when no
				// load is pending, it hides that thumbnail to reveal the WebView. Otherwise it
				// puts the thumbnail and loading view back over it.
				@Override
				public void onPageScrollStateChanged(int state) {
					if(state == ViewPager.SCROLL_STATE_DRAGGING) {
						setIsPauseMakePreviewImg(true);	
					}else if(state == ViewPager.SCROLL_STATE_IDLE) {
						if(getIsPauseMakePreviewImg()) {
							setIsPauseMakePreviewImg(false);	
							reStartMakePreviewImg();
						}else{
							setIsPauseMakePreviewImg(false);	
						}
					}
					onPageScrollState = state;
					setScrollView(false);
					Log(TAG, "setOnPageChangeListener mCurrentPage: "+mCurrentPage+",mStateChangePos:"+mStateChangePos);
					mStateChangePos = mCurrentPage - 1;
			
					if (mIsReverse) {
						mStateChangePos = (mPreviewPagerAdapter.getCount() - 1)
								- (mCurrentPage - 1);
					}
					Log(TAG, "setOnPageChangeListener onPageScrollStateChanged mStateChangePos:"+mStateChangePos+",state:"+state);
					if (mStateChangePos >= 0) {
						PreviewSlidePageFragment pageFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter
								.getItem(mStateChangePos);
						Log(TAG, "setOnPageChangeListener onPageScrollStateChanged f1:"+pageFragment);
						Log(TAG, "setOnPageChangeListener onPageScrollStateChanged..mPreViewCurrentPage: "+mPreViewCurrentPage+",onPageScrollState:"+onPageScrollState);
						if (pageFragment != null) {
							if (state == 0) {
								Log(TAG, "setOnPageChangeListener onPageScrollState:"+onPageScrollState+", sURLLoading:"+isURLLoading);
								// onPageScrollState was just set to state, so inside the state ==
								// 0 branch this test always holds.
								if(onPageScrollState == 0) {
								if (mStateChangePos == (mCurrentPage - 1)
										&& !isURLLoading) {
									if (mPreViewCurrentPage >= 0)
										mMarkFrameLayout
												.setVisibility(View.VISIBLE);
									setPageViewerHidden(pageFragment);
									Log(TAG, "setOnPageChangeListener setPageViewerHidden f1:"+pageFragment);
								}

								// For right-to-left books mStateChangePos is already mirrored, so
								// it is compared with the mirrored position.
								if (mIsReverse) {
									if (mStateChangePos == (mPreviewPagerAdapter
											.getCount() - 1)
											- (mCurrentPage - 1) && !isURLLoading) {
										if (mPreViewCurrentPage >= 0)
											mMarkFrameLayout
													.setVisibility(View.VISIBLE);
										setPageViewerHidden(pageFragment);
									}
								}
								}
							} else {
								mMarkFrameLayout.setVisibility(View.INVISIBLE);
								setPageViewerShow(pageFragment);
							}
						}
					}
					if (state != ViewPager.SCROLL_STATE_DRAGGING) {
						// A settle with at most two offset-free callbacks counts as no gesture, so
						// the counters are simply reset.
						if (count <= 2 && offset == 0) {
							isScrolled = false;
							offset = 0;
							count = 0;
						} else {
							// A settle with no movement on the first page counts as pulling past
							// the start. That is position 0 for left-to-right books and the last
							// position when mirrored, and it reports onBookIsTop.
							if (mIsReverse && !isScrolled
									&& mPreViewCurrentPage != -1) {
								if ((mStateChangePos != 0 || offset != 0)
										&& mStateChangePos == (mPreviewPagerAdapter
										.getCount() - 1)
										&& offset == 0) {
									mRenderListener.onBookIsTop();
								}

							} else if (!isScrolled && mPreViewCurrentPage != -1) {
								if (mStateChangePos == 0 && offset == 0)
									mRenderListener.onBookIsTop();
								else if (mStateChangePos == (mPreviewPagerAdapter
										.getCount() - 1)) {

								}
							}
							isScrolled = false;
							offset = 0;
							count = 0;
						}
					}
				}
			});

			mHandler.post(new Runnable() {
				public void run() {
					int new_position = mCurrentPage - 1;
					if (mIsReverse) {
						new_position = mPreviewPagerAdapter.getCount() - 1
								- new_position;
					}					
					Log(TAG, "initPreviewPager: "+new_position+", IsRecommend:"+mIsRecommend);
					// Position 0 is skipped because the pager already starts there.
					if(new_position!=0) mPreviewPager.setCurrentItem(new_position, false);
				}
			});
		}
	}
	
	/**
	 * Jumps without animation to the loaded page. The adapter must already exist, because the
	 * mirrored case reads its count.
	 */
	public void setPreviewPagerCurrentItem() {
		int new_position = mCurrentPage - 1;
		if (mIsReverse) {
			new_position = mPreviewPagerAdapter.getCount() - 1
					- new_position;
		}
		mPreviewPager.setCurrentItem(new_position, false);
	}

	View mRecommendFinishView;
	/**
	 * Attaches the unlogged-in view, or the rent view for logged-in users, to the last pager item.
	 * The call is posted so it runs after the adapter is set. The height is a 3:4 page: at 360 dp
	 * wide, 360 / 3 * 4 = 480 dp.
	 */
	private void showRecommendFinishView() {
		View finishView = null;
		if (PersonalLogic.getInstance().isLogin() == false) {
			finishView = new UnLoginView(ctx);
			((UnLoginView) finishView).setOnTouch();
			((UnLoginView) finishView).setUnLoginFinishListener(new UnLoginView.UnLoginFinishListener() {

				@Override
				public void onClickButton(View v) {
					Intent intent = new Intent();
					intent.setClass(ctx, WebLoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ctx.startActivity(intent);
					((Activity) ctx).finish();
				}

				@Override
				public void onBackButtonPress() {
					((Activity) ctx).finish();
				}

				@Override
				public void onTouch(View v, String tag) {
					if (mRenderListener != null)
						mRenderListener.toggleMenu();
				}
			});
		} else {
			finishView = new UnRentView(ctx);
			((UnRentView) finishView).setOnTouch();
			((UnRentView) finishView).setUnRentListener(new UnRentView.UnRentListener() {
				
				@Override
				public void onBackButtonPress() {
					((Activity) ctx).finish();
				}

				@Override
				public void onTouch(View v, String tag) {
					if (mRenderListener != null)
						mRenderListener.toggleMenu();
				}
				
				@Override
				public void onClickButton(View v) {
					if (SystemManager.checkNetWorkState(ctx)) {
						// 租借
						SystemManager.getInstance().addToMonthPkgURI(ctx);
						((Activity) ctx).finish();
					}
				}
			});
		}
		mRecommendFinishView = finishView;
		
		mHandler.post(new Runnable() {
			public void run() {
				// The last preview entry is the END_PAGE item. Mirrored for right-to-left books,
				// it becomes position 0.
				int index = mPreviewList.size() - 1;
				if (mIsReverse) {
					index = mPreviewPagerAdapter.getCount() - 1
							- index;
				}
				PreviewSlidePageFragment n_fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter
						.getItem(index);
				if (n_fragment != null) {
					n_fragment.addExtendChildView(
							mRecommendFinishView,
							SystemManager.getInstance().convertDpToPixel(
									(mDeviceWidth / 3) * 4));
				}
			}
		});
	}
	
	/**
	 * The button reads DOWNLOAD unless the book is already downloaded. READ reuses this activity's
	 * intent with extras for the full book at the current index, finishing and restarting the
	 * screen.
	 */
	private void showArticleFinishView() {
		final ArticleReadFinishView mFinishView = new ArticleReadFinishView(ctx);
		mFinishView.setOnTouch();
		mFinishView.setMessageStatus(mBookInfo.getIsDownloaded()?ArticleReadFinishView.ArticleReadFinishStatus.READ:ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD);	
		mFinishView.setArticleReadFinishListener(new ArticleReadFinishView.ArticleReadFinishListener() {
			
			@Override
			public void onTouch(View v) {
				if (mRenderListener != null)
					mRenderListener.toggleMenu();
			}
			
			@Override
			public void onClickButton(View v,ArticleReadFinishView.ArticleReadFinishStatus mStatus) {
				boolean isBookDownloadedExist = DownloadLogic.getInstance().isBookDownloadedExist(mBookId);
				if(ArticleReadFinishView.ArticleReadFinishStatus.DOWNLOAD == mStatus) {
					// A download starts only when the book is not already present. The toast and
					// finish happen either way.
					if(!isBookDownloadedExist) DownloadLogic.getInstance().startDownloadByRecommendArticle(SystemManager.getInstance().getCurrentUser(),mBookId,2);
					Toast.makeText(ctx, "已將 "+mBookInfo.getBook_name()+"加入下載!", Toast.LENGTH_SHORT).show();
					((Activity) ctx).finish();
				} else {
					Intent intent = ((Activity) ctx).getIntent();
					intent.putExtra("bookid", mBookId);
					intent.putExtra("BookLogShelfType", 6);
					intent.putExtra("workingDir", getRootPath());
					intent.putExtra("pageNo", mCurrentPage);
					intent.putExtra("isCatalog",false);
					intent.putExtra("isClassical", false);
					intent.putExtra("isRecommenBook",false);
					((Activity) ctx).finish();
					((Activity) ctx).startActivity(intent);
				}
			}
		});
		mHandler.post(new Runnable() {
			public void run() {
				int index = mPreviewList.size() - 1;
				if (mIsReverse) {
					index = mPreviewPagerAdapter.getCount() - 1
							- index;
				}
				PreviewSlidePageFragment n_fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter
						.getItem(index);
				if (n_fragment != null) {
					n_fragment.addExtendChildView(
							mFinishView,
							SystemManager.getInstance().convertDpToPixel(
									(mDeviceWidth / 3) * 4));
				}
			}
		});
	}
	
	/**
	 * Plain finish page for full books. Both its button and its back action close the activity.
	 */
	private void showBookReadFinishView() {
		final BookReadFinishView mFinishView = new BookReadFinishView(ctx);
		mFinishView.setOnTouch();
		mFinishView.setBookReadFinishListener(new BookReadFinishView.BookReadFinishListener() {
			
			@Override
			public void onTouch(View v, String tag) {
			}

			@Override
			public void onBackButtonPress() {
				((Activity) ctx).finish();
			}
			
			@Override
			public void onClickButton(View v) {
				((Activity) ctx).finish();
			}
		});
		mHandler.post(new Runnable() {
			public void run() {
				int index = mPreviewList.size() - 1;
				if (mIsReverse) {
					index = mPreviewPagerAdapter.getCount() - 1
							- index;
				}
				PreviewSlidePageFragment n_fragment = (PreviewSlidePageFragment) mPreviewPagerAdapter
						.getItem(index);
				if (n_fragment != null) {
					n_fragment.addExtendChildView(
							mFinishView,
							SystemManager.getInstance().convertDpToPixel(
									(mDeviceWidth / 3) * 4));
				}
			}
		});
	}
	
	/**
	 * Puts the thumbnail and its loading view over the WebView while the page loads, and gives
	 * that loading view to the host.
	 */
	private void setPageViewerShow(PreviewSlidePageFragment f) {
		f.getImageView().setVisibility(View.VISIBLE);
		f.getLoadingView().setReaderLoadingStatus(
				ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		f.getLoadingView().setVisibility(View.VISIBLE);
		mRenderListener.showLoading(f.getLoadingView(), ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
	}

	/**
	 * Hides the thumbnail so the WebView beneath shows through. It then routes touches on the
	 * fragment's extend view to the WebView, after deciding whether the pager may take them. A new
	 * gesture filter is created on every call.
	 */
	private void setPageViewerHidden(PreviewSlidePageFragment f) {
		Log(TAG, "setPageViewerHidden....."
				+ "isPageExist: " + f.isPageExist()+","+f.getLoadingView().isShown());
		f.getImageView().setVisibility(View.INVISIBLE);
		f.getLoadingView().setVisibility(View.INVISIBLE);
		if (mGestureListener != null) {
			gesture = new Epub3GestureFilter((Activity) ctx);
			gesture.setControlView(f.getExtendView(), mGestureListener);
			
			f.getExtendView().setOnTouchListener(new OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log(TAG, "getExtendView onTouch "+event.getPointerCount());
					// Two or more fingers mean a pinch, so the pager is locked completely.
					if (event.getPointerCount() > 1) {
						setPreviewPagerTouch(false);
						setPreviewPagerRightTouch(false);
						setPreviewPagerLeftTouch(false);
					} else {
						Log(TAG, "getExtendView onTouch isCanChangePage: "+isCanChangePage()+",onScrollLeft:"+onScrollLeft+",onScrollRight:"+onScrollRight);
						// When zoomed in and at no edge the pager is locked. At both edges it is
						// free. At one edge only that side may hand over, and the pager's general
						// scroll stays off.
						if(!isCanChangePage()) {
							setPreviewPagerTouch(false);
							setPreviewPagerRightTouch(false);
							setPreviewPagerLeftTouch(false);
						}else if (onScrollLeft && onScrollRight) {
							setPreviewPagerLeftTouch(true);
							setPreviewPagerRightTouch(true);
							setPreviewPagerTouch(true);
						} else if (onScrollLeft) {
							setPreviewPagerLeftTouch(true);
							setPreviewPagerRightTouch(false);
							setPreviewPagerTouch(false);
						} else if (onScrollRight) {
							setPreviewPagerRightTouch(true);
							setPreviewPagerLeftTouch(false);
							setPreviewPagerTouch(false);
						}
					}
					// Every event also reaches the WebView, and returning true keeps the extend
					// view's own handling out.
					mEpub3CurrentWebView.onTouchEvent(event);
					return true;
				}
			});
		}
	}

	/**
	 * Parses the package to find the media folder, falling back to "EPUB" when parse() returns
	 * false. With a working folder /data/b and media path OEBPS, mFireDir becomes /data/b/OEBPS/.
	 * If construction throws, mFireDir stays the bare working folder. The method then builds the
	 * chapter array, takes the page count and starts the hidden walk.
	 */
	public void initData(Map<String, BookChapterItem> chapterList,
			Map<String, BookPageItem> pageList) {

		Log(TAG, "initData...");
		mChapterList = chapterList;
		mPageList = pageList;
		mTotalPageList = pageList;
		try {
			mFireDir = mServerImgFireDir = mWorkingDirectory;
			EPub3Structure EPub3 = new EPub3Structure(mFireDir, aesKey, BookEnumType.EncryptType.UNENCRPT);								
			if (EPub3.parse()) {
				mFireDir = mFireDir + "/" + EPub3.getMediaPath() + "/";
			} else {
				mFireDir = mFireDir + "/" + "EPUB" + "/";
			}
			mEpub3 = EPub3;
			// mEpub3 is assigned before the direction test, so a null direction throws into the
			// catch with mEpub3 set and mIsReverse unchanged.
			mIsReverse = mEpub3.getmDirection().equals("rtl") ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		mRootDir = "file://" + mFireDir;
		mChapterList = chapterList;
		mPageList = pageList;
		getChapterArray();
		mTotalPages = mPageList.size();
		initLoadingDialog();
		initLoadHiddenWeb();
	}

	public View init(final String directory, EPub3RenderListener l) {
		removeAllViews();
		return null;
	}

	public String getRootDir() {
		return mRootDir;
	}
	
	public String getRootPath() {
		return mWorkingDirectory;
	}

	/**
	 * The handler is created on the thread that runs initView. sendActivityMessage and posted
	 * Runnables move WebView-callback work onto it in order.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case GO_TO_PAGE:
					// msg.obj is a printed page number, converted back to an index. A page missing
					// from mPageList gives -1, which swipeToPage treats as before the start and
					// reports onBookIsTop.
					int page = (Integer) msg.obj;
                     swipeToPage(getPageIndex(page));
					break;
				case LOAD_HIDDEN_URL:
					String urlString = (String) msg.obj;
					mEpub3HiddenWebView.loadUrl(urlString);
					break;
				case LOAD_URL_NO_OBFUCATE:
					String no_string = (String) msg.obj;
					loadURLNoObfuscate(no_string);
					break;
				case LOAD_HTTP_URL:
					String http_url = (String) msg.obj;
					LoadHttpUrl(http_url);
					break;
				case GET_INIT_SCALE:
					initScale = mEpub3CurrentWebView.getScale();
					initContentHeight = mEpub3CurrentWebView
							.getContentHeight();
					// Scales the content height from a 768-wide layout to the screen's dp width. A
					// 1024-high page at 360 dp gives 360 * 1024 / 768 = 480 dp. A zero result
					// falls back to the 3:4 height.
					mWebHeight = (mDeviceWidth * mEpub3CurrentWebView
							.getContentHeight()) / (768);
					mLayoutLastHeight = mWebHeight;
					Log(TAG, "GET_INIT_SCALE mWebHeight: " + mWebHeight
							+ ",initContentHeight:" + initContentHeight
							+ ",initScale:" + initScale+",getHeight: "+mEpub3CurrentWebView.getHeight());
					if (mWebHeight == 0)
						mWebHeight = (mDeviceWidth / 3) * 4;
					setLayoutScaleOut(mWebHeight);
					setWebViewTopOffset(mWebHeight);
					break;
				case GET_INIT_HIDDEN_LAYOUT_SCALE:
					// Same 768-wide scaling for the hidden view. The value sizes the hidden frame
					// before the capture 100 ms later.
					int income_height = (mDeviceWidth * mEpub3HiddenWebView
							.getContentHeight()) / (768);
					Log(TAG,
							"GET_INIT_HIDDEN_LAYOUT_SCALE: " + income_height);
					setHiddenLayoutScaleOut(income_height);
					break;
				case STOP_VIDEO:
					mEpub3CurrentWebView.stopAllVideo();
					break;
				}

			}
		};
	}

	/**
	 * Queues the message instead of running it, so work started from WebView callbacks runs later
	 * on the handler's thread.
	 */
	private void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * Stops and releases the player, and abandons the audio focus taken in initView.
	 */
	public void destoryWebView() {
		if(player != null) {
		player.stop();
		player.release();
		if (tmpPlayer == player)
			tmpPlayer = null;
		player = null;
		}
		if (mAudioFocusListener != null)
			audioManager.abandonAudioFocus(mAudioFocusListener);
		if (catchBmp != null && catchBmp.isRecycled()) {
			catchBmp.recycle();
			catchBmp = null;
		}
		System.gc();
	}
	
	
	/**
	 * Reuses the dialog when it already exists and only resets its text and cancelability.
	 */
	private void initLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(ctx);
		}
		mLoadingDialog.setCancelable(false);
	    mLoadingDialog.setMessage("Loading...");
	}
	
	
	public void clearWaitCacheView() {
		int new_position = mCurrentPage - 1;
		Log(TAG, "clearWaitCacheView()...1.new_position: "+new_position);
		if (mIsReverse) {
			new_position = mPreviewPagerAdapter.getCount() - 1
					- new_position;
		}
		
		Log(TAG, "clearWaitCacheView()...2.new_position: "+new_position);
	}
	
	/**
	 * ViewPager clamps an out-of-range item. Position size therefore lands on the last item, the
	 * end page, and the mirrored -1 lands on item 0.
	 */
	public void swipeToFinishView() {
		if (mPreviewPagerAdapter!= null && mPreviewPager != null) {
			int new_position = mPageList.size();
			if (mIsReverse){
				new_position = mPreviewPagerAdapter.getCount() - 1
						- new_position;
			}
			mPreviewPager.setCurrentItem(new_position, false);
		}
	}

	public void setPreviewPagerTouch(boolean bl) {
		mPreviewPagerTouch = bl;
	}
	
	public void setPreviewPagerRightTouch(boolean bl) {
		mPreviewPagerRightTouch = bl;
	}
	
	public void setPreviewPagerLeftTouch(boolean bl) {
		mPreviewPagerLeftTouch = bl;
	}

	/**
	 * Resets both walk states. loadHiddenURL increments before reading, so the walk starts at page
	 * 1.
	 */
	public void initLoadHiddenWeb() {
		mHiddenPageCount = 0;
		mHiddenChapterInPage = 0;
		mHiddenChapterTotalPage = 0;
		mHiddenChapterPageCount = 0;
		Log(TAG, "initLoadHiddenWeb getTotalChapter "+getTotalChapter() + ","+getTotalPage());
		loadHiddenURL();
	}

	/**
	 * The argument is a 1-based index. Below 1 it only reports onBookIsTop. Within range it
	 * animates the pager, puts the thumbnail and loading view over that item, then loads the page.
	 * The page must exist in mPageList, because the log line dereferences it.
	 */
	public void swipeToPage(int page) {
		Log(TAG, "swipeToPage..page: " + page + ", mTotalPages: "
				+ mTotalPages);
		mStartBmpDisappearTimer = System.currentTimeMillis();
		if (page > mTotalPages){
			page = mTotalPages;
		}
		else if (page < 1) {
			mChangePage = 1;
			mRenderListener.onBookIsTop();
		}else if(page > 0) {
			Log(TAG, "swipeToPage page: "+page+", getPageNo:"+Integer.valueOf(mPageList.get(String.valueOf(page)).getPageNo())+",getFilename:"+mPageList.get(String.valueOf(page)).getFilename());
			int new_position = page - 1;
			Log(TAG, "swipeToPage new_position: "+new_position+", minReadPageIndex:"+minReadPageIndex);
			if (mIsReverse) {
				if (mPreviewPagerAdapter != null)
					new_position = mPreviewPagerAdapter.getCount() - 1
							- new_position;
			}
			mPreviewPager.setCurrentItem(new_position, true);
			if (mPreviewPagerAdapter != null) {
				PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
						.getItem(new_position);
				if (f != null && f.getLoadingView() != null) {
					setPageViewerShow(f);
				}
			}
			
			Log(TAG, "swipeToPage LoadPageURL page: "+page);
			LoadPageURL(page);
		}
	}

	/**
	 * Collapses the frame to zero height until GET_INIT_SCALE resizes it for the new page. On
	 * failure it reports showLoadingFail. On success it reports the progress fraction and chapter.
	 */
	public void LoadPageURL(int page) {
		if(mCurrentPage != page) {
			mPageIsReadey = false;
			setLayoutScaleOut(0);
			mCurrentPage = page;
			String url = mRootDir
					+ mPageList.get(String.valueOf(page)).getFilename();

			if (!loadURL(url, mEpub3CurrentWebView)) {
				Log(TAG, "LoadPage showLoadingFail()");
				mRenderListener.showLoadingFail();
			} else {
				float percent = (float) mCurrentPage / (float) mTotalPages;
				mRenderListener
						.onPageChange(percent, mCurrentPage, mTotalPages, Integer.valueOf(mPageList.get(String.valueOf(page)).getChapter()));
			}
		}
	}

	private boolean loadURL(String src, WebView v) {
		if(v == mEpub3CurrentWebView)Log(TAG, "1.loadURL:" + src);
		try {
			URL url = new URL(src);
			File file = new File(url.getFile());

			if (file.getName().endsWith(".jpg")
					|| file.getName().endsWith(".png")) {
				String data = "<body><img src=\"" + file.getPath()
						+ "\"/></body>";
				v.loadDataWithBaseURL(mRootDir, data, "", "utf-8", null);
			} else {
				// mEpub3 can be null here, in which case every file counts as not the nav file.
				if(mEpub3 == null || (mEpub3 != null && !url.getFile().contains(mEpub3.getNavFileName()))){
				ContentProtecter protecter = ContentProtecter.getInstance(
						url.getFile(), true, (int) file.length());
				if(!isImportBook&&protecter!=null){
				if (!protecter.deObfuscate()) {
					Log("", "反混淆 失敗 " + file.getPath());
					if (v == mEpub3HiddenWebView)
						return false;
					if (mRenderListener != null)
						if(mIsClassicalDocument) mRenderListener.showLoadingFail();
						else mRenderListener.onOpenBookError();
				}
				}
				}

				// isURLLoading stays true until the delayed part of onPageFinished clears it, or
				// onPageSelected reaches the end sentinel. Meanwhile the pager will not uncover
				// the WebView.
				if(v == mEpub3CurrentWebView) isURLLoading = true;
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				StringBuffer sb = new StringBuffer();					
				String eachLine = br.readLine();
				String pathname = "<head><script> var pathname = '" + url
						+ "'; </script>";
				boolean isTrueHtml = false;
				while (eachLine != null) {
					if (eachLine.contains("<head>"))
						isTrueHtml = true;
					// Rewrites are plain text per line. A script defining pathname is injected at
					// the head, videos get a fixed 300x200 size, autoplay is removed, the vertical
					// text class becomes horizontal, and mp3 actions are renamed. playAudio
					// accepts that renamed "mp3_disable" type.
					eachLine = eachLine
							.replace("<head>", pathname)
							.replace(
									"<video controls=\"controls\">",
									"<video controls=\"controls\" width=\"300\" height=\"200\" >")
							.replace("autoplay=\"autoplay\"", "")
							.replace("class=\"text vrl\"", "class=\"text hl\"")
							.replace("data-act=\"mp3\"",
									"data-act=\"mp3_disable\"");
					sb.append(eachLine);
					sb.append("\n");
					Log(TAG, "eachLine:" + eachLine);
					eachLine = br.readLine();
				}
				br.close();
				Log(TAG, "2.loadURL: isTrueHtml "+isTrueHtml+",isURLLoading:"+isURLLoading);
				// For the visible view, a file without any "<head>" line is treated as unreadable,
				// so an error message is shown and nothing is loaded.
				if(isTrueHtml==false&&v == mEpub3CurrentWebView&&isURLLoading){
					if (mRenderListener != null)
						mRenderListener.onShowOpenBookErrorMsg();
					return false;
				}
				
				v.loadDataWithBaseURL(mRootDir, sb.toString(), "", "utf-8", src);
				
				if(mEpub3 != null && !src.contains(mEpub3.getNavFileName())) {
					obfuscate(src);
				}
			}
			
			if(v == mEpub3CurrentWebView) Log(TAG, "2.loadURL: " + src);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return v != mEpub3CurrentWebView;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return v != mEpub3CurrentWebView;
		} catch (IOException e) {
			e.printStackTrace();
			return v != mEpub3CurrentWebView;
		}
		// Any I/O error is logged and the current page's load returns false, so LoadPageURL can
		// tell a missing file from a successful load. The hidden walk would retry a downloaded
		// page it cannot read without end, so it gets true as before.
		return true;
	}
	
	/**
	 * The paused player in tmpPlayer is released separately when it is not the current player.
	 * In-page videos are stopped too.
	 */
	public void stopAllMidea() {
		if (player != null) {
			player.stop();
			player.release();
			if (tmpPlayer == player)
				tmpPlayer = null;
			player = null;
		}
		if (tmpPlayer != null) {
			tmpPlayer.stop();
			tmpPlayer.release();
			tmpPlayer = null;
		}
		mEpub3CurrentWebView.stopAllVideo();
	}

	private void loadURLNoObfuscate(String src) {
		try {
			URL url = new URL(src);
			File file = new File(url.getFile());
			if (!isInBookDirectory(file)) {
				return;
			}

			if (file.getName().endsWith(".jpg")
					|| file.getName().endsWith(".png")) {
				String data = "<body><img src=\"" + file.getPath()
						+ "\"/></body>";
				mEpub3CurrentWebView.loadDataWithBaseURL(mRootDir, data, "",
						"utf-8", null);
			} else {
				FileReader fr = new FileReader(file);

				BufferedReader br = new BufferedReader(fr);
				StringBuffer sb = new StringBuffer();
				String eachLine = br.readLine();
				while (eachLine != null) {
					sb.append(eachLine);
					sb.append("\n");
					Log("", "eachLine:" + eachLine);
					eachLine = br.readLine();
				}
				br.close();
				mEpub3CurrentWebView.loadDataWithBaseURL(mRootDir,
						sb.toString(), "", "utf-8", null);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The added separator stops "/books/a" from
	 * matching "/books/ab/x". A null folder or an IOException answers false.
	 */
	private boolean isInBookDirectory(File file) {
		if (mWorkingDirectory == null) {
			return false;
		}
		try {
			String base = new File(mWorkingDirectory).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Opens the link in another app only when the network is up; otherwise nothing happens.
	 */
	private void LoadHttpUrl(String url) {
		if (HBApplication.getInstance().isNetworkConnectivity() == true) {
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse(url));
			ctx.startActivity(intent);
		}
	}

	/**
	 * Does nothing on index 1. nextPage relies on swipeToPage for the upper bound.
	 */
	public void previousPage() {
		if (mCurrentPage != 1) {
			swipeToPage(mCurrentPage - 1);
		}
	}

	public void nextPage() {
		Log("", "nextPage()...");
		swipeToPage(mCurrentPage + 1);
	}

	int finalTopOffset = 0;
	public int getMaginTop() {
		return mMaginTop;
	}

	public float getScale() {
		return mEpub3CurrentWebView.getScale();
	}

	/**
	 * Imported books and an empty URL are skipped. A MalformedURLException is only printed.
	 */
	private void obfuscate(String urlstr) {
		if(!isImportBook) {
			try {
				if ("".equals(urlstr))
					return;
				URL url = new URL(urlstr);
				File file = new File(url.getFile());
				ContentProtecter protecter = ContentProtecter.getInstance(
						url.getFile(), true, (int) file.length());
				protecter.obfuscate();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Advances the whole-book walk by one page unless it is paused or already complete. Pages that
	 * are downloaded but lack a usable thumbnail are loaded into the hidden view, and the hidden
	 * listener continues from there. Every other page recurses straight to the next.
	 */
	private void loadHiddenURL() {
		if((!isPauseMakePreviewImg)&&(!mIsPreviewImgMakeDone)) {
			setHiddenLayoutScaleOut(mDeviceWidth / 3 * 4);
			mHiddenPageCount++;
			Log(TAG, "loadHiddenURL()..mHiddenPageCount:"+mHiddenPageCount+",getTotalPage(): "+getTotalPage());
			// Past the end, a full check decides. If any downloaded page still lacks a thumbnail,
			// the count resets to 0 and a new pass starts; otherwise the walk is marked done.
			if (mHiddenPageCount > mTotalPageList.size()) {
				if (checkPreviewImgIsMakeDone()) {
					mIsPreviewImgMakeDone = true;
				}else{
					mIsPreviewImgMakeDone = false;
					mHiddenPageCount = 0;
					loadHiddenURL();
				}
			}else{
				Log(TAG, "loadHiddenURL()..isPageDownloaded:"+DownloadLogic.getInstance().isPageDownloaded(mBookId, Integer.valueOf(mHiddenPageCount))+",PageNo: "+mTotalPageList.get(String.valueOf(mHiddenPageCount)).getPageNo()+",isExist:"+checkHiddenWebImgExist(Integer.valueOf(mTotalPageList.get(String.valueOf(mHiddenPageCount)).getPageNo())));
				if (DownloadLogic.getInstance().isPageDownloaded(mBookId, Integer.valueOf(mTotalPageList.get(String.valueOf(mHiddenPageCount)).getPageNo()))
						&& !checkHiddenWebImgExist(Integer.valueOf(mTotalPageList
								.get(String.valueOf(mHiddenPageCount)).getPageNo()))) {
					try {
						String reUrl = mRootDir
								+ mTotalPageList
										.get(String.valueOf(mHiddenPageCount)).getFilename();
						Log(TAG, "loadHiddenURL() mHiddenPageCount = "
								+ mHiddenPageCount + " reUrl" + reUrl);
						 // A hidden load that returns false, a missing item or a non-numeric page
						 // number all skip to the next page.
						 if(!loadURL(reUrl, mEpub3HiddenWebView))
						  loadHiddenURL();
					} catch (NullPointerException ne) {
						loadHiddenURL();
					}catch (NumberFormatException e) {
						loadHiddenURL();
					}
				}else{
					loadHiddenURL();
				}
			}
		}
		
	}

	/**
	 * Starts a chapter-scoped walk only once the whole-book walk has reached the page total. It
	 * begins at the chapter's first page index and covers the chapter's page count.
	 */
	public void loadHiddenURL(int Chapter) {
		if (mHiddenPageCount >= getTotalPage()) {
			mHiddenChapter = Chapter;
			if (mChapterList.get(String.valueOf(mHiddenChapter)) != null) {
				mHiddenChapterPageCount = 0;
				Log(TAG, "loadHiddenPageURL Chapter: " + Chapter
						+ ",mHiddenChapterTotalPage:"
						+ mHiddenChapterTotalPage);
				// With a chapter walk already midway, it extends the limit by this chapter's
				// pages, capped at getTotalPage() - 1, and moves mHiddenChapterInPage to this
				// chapter's first page. No load is started here, so the running walk carries on.
				if (mHiddenChapterInPage > 0
						&& mHiddenChapterInPage < mHiddenChapterTotalPage) {
					int chapterPage = Integer.valueOf(mChapterList.get(
							String.valueOf(mHiddenChapter)).getFirstPage());
					mHiddenChapterInPage = getPageIndex(chapterPage);
                    mHiddenChapterTotalPage = Integer.valueOf(mChapterList.get(
							String.valueOf(mHiddenChapter)).getTotalPage())
							+ mHiddenChapterTotalPage;
                    Log(TAG, "loadHiddenPageURL mHiddenChapterTotalPage:"
							+ mHiddenChapterTotalPage);
					if(mHiddenChapterTotalPage > getTotalPage())
						 mHiddenChapterTotalPage = getTotalPage() - 1;
				} else {
					mHiddenChapterTotalPage = Integer.valueOf(mChapterList
							.get(String.valueOf(mHiddenChapter))
							.getTotalPage());
					int chapterPage = Integer.valueOf(mChapterList.get(
							String.valueOf(mHiddenChapter)).getFirstPage());
					mHiddenChapterInPage = getPageIndex(chapterPage);
					Log(TAG, "loadHiddenPageURL mHiddenChapterTotalPage:"
							+ mHiddenChapterTotalPage
							+ ",mHiddenStreamingChapterPageIndex:"
							+ mHiddenChapterInPage);
					loadHiddenPageURL(mHiddenChapterInPage);
				}
			}
		}
	}

	/**
	 * While paused, it saves the argument so reStartMakePreviewImg resumes here. EDM walks stop by
	 * pages loaded, and others by the argument against getTotalPage(). Classical documents look
	 * pages up in the renumbered mPageList, and others in mTotalPageList. A missing item ends the
	 * walk.
	 */
	private void loadHiddenPageURL(int chapterInPage) {
		if(isPauseMakePreviewImg) {
			mPauseMakePreviewImgChapter = chapterInPage;
		}else{
			Log(TAG, "loadHiddenPageURL()..mHiddenChapterInPage:"
					+ mHiddenChapterInPage + ",chapterInPage:" + chapterInPage);
			if (mIsEDM ? mHiddenChapterPageCount <= mHiddenChapterTotalPage
					: chapterInPage <= getTotalPage()) {
				BookPageItem pageItem;
				if (mIsClassicalDocument) {
					if (mPageList.get(String.valueOf(mHiddenChapterInPage)) == null)
						return;
					pageItem = mPageList
							.get(String.valueOf(mHiddenChapterInPage));
				} else {
					if (mTotalPageList.get(String.valueOf(mHiddenChapterInPage)) == null)
						return;
					pageItem = mTotalPageList.get(String
							.valueOf(mHiddenChapterInPage));
				}

				Log(TAG, "loadHiddenPageURL()..checkHiddenWebImgExist:"
						+ checkHiddenWebImgExist(Integer.valueOf(pageItem
								.getPageNo())));
				if (!checkHiddenLocalImgExist(Integer.valueOf(pageItem
						.getPageNo()))) {
					String reUrl = mRootDir + pageItem.getFilename();

					if (mIsEDM) {
						File file = null;
						try {
							URL url = new URL(reUrl);
							file = new File(url.getFile());
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						// EDM pages are loaded only when their file exists; otherwise the walk
						// skips ahead.
						if (file != null && file.exists()) {
							mHiddenChapterPageCount++;
							loadURL(reUrl, mEpub3HiddenWebView);
						} else {
							// The post-increment passes the current index as the argument, while
							// the field, which the lookup reads, already points to the next page.
							loadHiddenPageURL(mHiddenChapterInPage++);
						}
					} else {
						mHiddenChapterPageCount++;
						loadURL(reUrl, mEpub3HiddenWebView);
					}
				} else {
					Log(TAG, "loadHiddenPageURL mHiddenChapterInPage++:"
							+ mHiddenChapterInPage);
					loadHiddenPageURL(mHiddenChapterInPage++);
				}
			}
		}
	}

	/**
	 * Zero-pads to three digits, so page 7 becomes "007". Page 1234 stays "1234".
	 */
	private boolean checkServerImgExist(int page) {
		String reUrl = mServerImgFireDir + "/"
				+ String.format("%03d", page);
		File file = new File(reUrl);
		return file.exists();
	}

	/**
	 * A server image counts as present. Otherwise the generated PNG must exist and be over 2000
	 * bytes. A missing file has length 0, and small files count as missing so they are rendered
	 * again.
	 */
	private boolean checkHiddenWebImgExist(int page) {
		boolean isSave = true;
		if (checkServerImgExist(page) == true)
			return isSave;
		String reUrl = mFireDir + mPageImgDir + page + ".png";
		File file = new File(reUrl);

		long length = file.length();
		Log(TAG, "checkHiddenWebImgExist [" + page + "],length:" + length);
		if (!file.exists() || length <= 2000) {
			isSave = false;
		}
		return isSave;
	}
	
	/**
	 * Same test as checkHiddenWebImgExist, but on the generated PNG alone.
	 */
	private boolean checkHiddenLocalImgExist(int page) {
		boolean isExist = true;
		String reUrl = mFireDir + mPageImgDir + page + ".png";
		File file = new File(reUrl);
		long length = file.length();
		Log(TAG, "checkHiddenWebImgExist [" + page + "],length:" + length);
		if (!file.exists() || length <= 2000) isExist = false;  
		return isExist;
	}

	public void setHightLightMode(boolean isH) {
	}

	public boolean getOnClickListener() {
		return mEpub3CurrentWebView.getOnClickListener();
	}

	public boolean isScrollView() {
		return mEpub3CurrentWebView.isScrollView();
	}

	public void setScrollView(boolean b) {
		mEpub3CurrentWebView.setScrollView(b);
	}

	public void setOnClickListener(boolean b) {
		mEpub3CurrentWebView.setmOnClickListener(b);
	}

	/**
	 * Callbacks from the visible WebView: media, links, zoom, touch and page completion.
	 */
	EPub3WebView.pageLoadListener currentPageListener = new EPub3WebView.pageLoadListener() {

		@Override
		public void setScreenSize(String w, String h) {
		}

		// Stops in-page videos now and again once the queue reaches STOP_VIDEO. It then decodes
		// the URL and hands it to another app with the given MIME type.
		@Override
		public void playVideo(String src, String type) {
			Log(TAG, "playVideo src: " + src);
			mEpub3CurrentWebView.stopAllVideo();
			sendActivityMessage(STOP_VIDEO, 0, 0, null);
			try {
				src = URLDecoder.decode(src, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri video = Uri.parse(src);
			intent.setDataAndType(video, type);
			ctx.startActivity(intent);

		}

		@Override
		public void onClickLink(String src) {
			Log(TAG, "onClickLink src: "+src);
			boolean isContent = false;
			for (Entry<String, BookPageItem> entry : mPageList
					.entrySet()) {
				try {
					String filename = entry.getValue().getFilename();
					int apage = Integer.valueOf(entry.getValue().getPageNo());
					Log(TAG, "check filename: "+filename+", apage:"+apage);
					if (filename != null && src.contains(filename)) {
                        isContent = true;
						sendActivityMessage(GO_TO_PAGE, 0, 0, apage);

						Log(TAG, "onClickLink filename: " + filename
								+ ",apage:" + apage);
						break;
					}
				} catch (Exception e) {
				}
			}
			
			if (isContent==false) {
				if (src.startsWith("http") || src.startsWith("www")) {
					sendActivityMessage(LOAD_HTTP_URL, 0, 0, src.startsWith("www") ? "http://" + src : src);
				} else {
					sendActivityMessage(LOAD_URL_NO_OBFUCATE, 0, 0, src);
				}
			}
		}

		// Repeating the same non-one-shot source while a player exists stops it, acting as a
		// toggle. Otherwise the type must contain "audio" or "mp3_disable", and the file must lie
		// in the book folder. prepare() is synchronous.
		@Override
		public void playAudio(String src, String type, boolean isOneShot) {
			Log(TAG, "playAudio src: "+src+",isOneShot:"+isOneShot);
			mEpub3CurrentWebView.stopAllAudio();
			try {
				src = URLDecoder.decode(src, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(playAudioSrc.equals(src)&&isOneShot==false&&player != null) {
				player.stop();
				player.release();
				if (tmpPlayer == player)
					tmpPlayer = null;
				player = null;
			} else  if (!type.contains("audio")&&!type.contains("mp3_disable")) {
				return;
			} else {
				try {
					if (player != null) {
						player.stop();
						player.release();
						if (tmpPlayer == player)
							tmpPlayer = null;
						player = null;
					}
					URL path = new URL(src);
					File filePath = new File(path.getFile());
					if (!isInBookDirectory(filePath)) {
						return;
					}
					playAudioSrc = src;
					player = new MediaPlayer();
					// MediaPlayer lets the descriptor be closed once setDataSource returns, so the
					// stream is closed in finally.
					FileInputStream fits = new FileInputStream(filePath);
					try {
						player.setDataSource(fits.getFD());
					} finally {
						fits.close();
					}
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Ignored until the page is ready. The ratio scale / initScale drives the zoomed thumbnail
		// and the layout height. At a ratio of 1.04 or less the frame shrinks to the scaled page
		// height after 200 ms. Above that, it grows to full height once.
		@Override
		public void onScaled(float scale) {
			if (mPageIsReadey) {
				float isscale = scale / initScale;
				Log("", "1.onScaled " + scale + ",initScale " + initScale
						+ ", isscale: " + isscale
						+ ",getHeight:" + mEpub3CurrentWebView.getHeight()
						+ ",getContentHeight:"
						+ mEpub3CurrentWebView.getContentHeight());
				mRenderListener.onScaled(isscale);

				int position = mCurrentPage - 1;
				if (mIsReverse)
					position = mPreviewPagerAdapter.getCount() - 1 - position;

				PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
						.getItem(position);
				if (f != null && f.isPageExist() == true) {
					try {
						zoomViewer.renderPage(f.getImageView());
						zoomViewer.onScale(0, 0, isscale);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Below 0.9 no layout change is made. At or under 1.01 the page counts as
				// unzoomed, so all edges are open.
				if (isscale >= 0.9f) {
					final int i = (int) (mDeviceWidth * isscale);
					// With mWebHeight 480 dp and a ratio of 1.02, scaleH becomes 489 dp after
					// truncation.
					final int scaleH = (int) (mWebHeight * isscale);
					Log(TAG, "onScaled isscale: " + isscale);
					if (isscale <= 1.01f) {
						onScrollLeft = true;
						onScrollRight = true;
						onScrollTop = true;
						onScrollBottom = true;
					} else {
						onScrollLeft = false;
						onScrollRight = false;
						onScrollTop = false;
						onScrollBottom = false;
						Log("Value", "onScrollBottom false...2");
					}

					onScrollDragY = 0;

					Log(TAG, "3.onScaled mLayoutLastHeight " + mLayoutLastHeight
							+ ",scaleH " + scaleH + "," + "isscale:" + isscale);

					if (isscale <= 1.04f) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LayoutParams params = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										SystemManager.getInstance()
												.convertDpToPixel(scaleH));
								params.addRule(CENTER_IN_PARENT);
								mBrowserFrameLayout.setLayoutParams(params);
								mMarkFrameLayout.setLayoutParams(params);
								setWebViewTopOffset(scaleH);
								mLayoutLastHeight = scaleH;
							}
						}, 200);
						
					} else {
						final LayoutParams oldparams = (LayoutParams) mBrowserFrameLayout
								.getLayoutParams();
						if (oldparams.height != LayoutParams.MATCH_PARENT) {
							LayoutParams params = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							params.addRule(CENTER_IN_PARENT);
							mBrowserFrameLayout.setLayoutParams(params);
							mMarkFrameLayout.setLayoutParams(params);
							setWebViewTopOffset(scaleH);
							mLayoutLastHeight = scaleH;
						}
					}
					
				}
				if (mRenderListener != null)
					mRenderListener.closeHeaderToolBar();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Pointer-up events for the first and second pointers count too. Any pointer lifting
			// ends the touch and resumes thumbnail making.
			int touchCount = event.getPointerCount();
			// Action_DOWN: 0 Action_Move : 2, Action_Pointer_Down : 5, Action_Pointer_1_Up : 6 ,Action_Pointer_2_Up : 262
			if (touchCount >= 1
					&& (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP)) {
				mIsCurrentWebViewOnTouch = false;
				if(getIsPauseMakePreviewImg()) {
					setIsPauseMakePreviewImg(false);	
					reStartMakePreviewImg();
				}else{
					setIsPauseMakePreviewImg(false);	
				}
			} else
				mIsCurrentWebViewOnTouch = true;
		}

		// Stops media, reopens all edges and queues GET_INIT_SCALE. After 380 ms, or 1000 ms for
		// the first page, it swaps the thumbnail for the live page. The swap needs 350 ms since
		// the last swipe and a matching url; otherwise the loading overlay stays.
		@Override
		public void onPageFinished(WebView view, String url) {
			Log(TAG, "onPageFinished currentview..." + url);
			stopAllMidea();
			finalTopOffset = 0;
			onScrollLeft = true;
			onScrollRight = true;
			onScrollBottom = true;
			onScrollTop = true;
			sendActivityMessage(GET_INIT_SCALE, 0, 0, null);
			if (player != null) {
				player.stop();
				player.release();
				if (tmpPlayer == player)
					tmpPlayer = null;
				player = null;
			}
			
			int delayTime = 380;
			if(!mIsInitPageFinish) delayTime = 1000;
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Log(TAG, "onPageFinished 消失時間差: "+(System.currentTimeMillis() - mStartBmpDisappearTimer));
					// The url must equal the current page's filename, so a finish from a page the
					// user has already left does nothing.
					if((System.currentTimeMillis() - mStartBmpDisappearTimer >= 350)&&url.equals(mPageList.get(String.valueOf(mCurrentPage)).getFilename())) {
						mIsInitPageFinish = true;
						isURLLoading = false;
						int position = mCurrentPage - 1;
						if (mIsReverse)
							position = mPreviewPagerAdapter.getCount() - 1 - position;
						Log(TAG, "onPageFinished mPreViewCurrentPage: "+mPreViewCurrentPage+",maxReadPageIndex:"+maxReadPageIndex);
						// At the end sentinel of a classical document, only the neighbouring
						// thumbnails are restored, and the current item keeps its finish view.
						if(mIsClassicalDocument && maxReadPageIndex>0 && mPreViewCurrentPage == -1){
							if(position >= 0) {
								if(position - 1 >= 0) {
									PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(position - 1);
									if (f != null) {
										f.getImageView().setVisibility(
												View.VISIBLE);
										f.getImageView().setScaleType(
												ImageView.ScaleType.FIT_CENTER);
									}
								}
								if(position + 1 < getTotalPage()) {
									PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(position + 1);
									if (f != null) {
										f.getImageView().setVisibility(
												View.VISIBLE);
										f.getImageView().setScaleType(
												ImageView.ScaleType.FIT_CENTER);
									}
								}
							}
							mRenderListener.onPageFinished();
							mPageIsReadey = true;
						}else {
							clearWaitCacheView();
							mRenderListener.dismissLoading();
							Log(TAG, "onPageFinished currentview position:"+position+",getCurrentItem:"+mPreviewPager.getCurrentItem()+",mCurrentPage:"+mCurrentPage+",minReadPageIndex:"+minReadPageIndex);
							if (position >= 0) {
								PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
										.getItem(position);
								Log(TAG, "onPageFinished currentview f:"+f);
								if (f != null) {
									Log(TAG, "onPageFinished currentview onPageScrollState:"+onPageScrollState);
									// The thumbnail is hidden only while the pager is idle, so a
									// swipe in progress keeps it covering the page.
									if(onPageScrollState == 0){
										setPageViewerHidden(f);
									}
								}
								if(position - 1 >= 0) {
									PreviewSlidePageFragment pageFragment = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(position - 1);
									if (pageFragment != null) {
										pageFragment.getImageView().setVisibility(
												View.VISIBLE);
										pageFragment.getImageView().setScaleType(
												ImageView.ScaleType.FIT_CENTER);
									}
								}
								// Neighbour thumbnails are made visible and fitted, so a swipe
								// reveals images instead of blank items.
								if(position + 1<getTotalPage()) {
									PreviewSlidePageFragment f2 = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(position + 1);
									if (f2 != null) {
										f2.getImageView().setVisibility(
												View.VISIBLE);
										f2.getImageView().setScaleType(
												ImageView.ScaleType.FIT_CENTER);
									}
								}
							}
							mRenderListener.onPageFinished();
							mPageIsReadey = true;
							if(mPreViewCurrentPage >= 0) 
							mMarkFrameLayout.setVisibility(View.VISIBLE);
							Log(TAG, "onPageFinished currentview mMarkFrameLayout:"+mMarkFrameLayout.getVisibility());
						}
					}
				}
			}, delayTime);
			
		}

		@Override
		public void editCommentPop(String content) {
			mRenderListener.onEditCommentPop(content);
		}
	};
	boolean isURLLoading = false;
	private String playAudioSrc="";
	/**
	 * Callbacks from the hidden WebView. Only onPageFinished does work: it captures the page as a
	 * thumbnail.
	 */
	EPub3WebView.pageLoadListener hiddenPageListener = new EPub3WebView.pageLoadListener() {

		@Override
		public void setScreenSize(String w, String h) {
		}

		@Override
		public void editCommentPop(String content) {
		}

		@Override
		public void playVideo(String src, String type) {

		}

		@Override
		public void onClickLink(String src) {

		}

		@Override
		public void playAudio(String src, String type, boolean isOneShot) {

		}

		@Override
		public void onScaled(float scale) {

		}

		@Override
		public void onTouchEvent(MotionEvent event) {

		}

		// While paused, the whole-book walk steps its counter back so that resuming renders this
		// page again; a paused chapter walk has already saved its place. Otherwise the frame is
		// resized through the Handler, and the capture runs 100 ms later.
		@Override
		public void onPageFinished(WebView view, String url) {
			if(getIsPauseMakePreviewImg()) {
			if (mPauseMakePreviewImgChapter == -1) {
				mHiddenPageCount--;
			}
			} else {
			sendActivityMessage(GET_INIT_HIDDEN_LAYOUT_SCALE, 0, 0, null);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					boolean createbmpSuss = true;
					int page = mHiddenPageCount;
					// A running chapter walk takes precedence over the whole-book counter in
					// deciding which page was rendered.
					if(mHiddenChapterInPage > 0) page = mHiddenChapterInPage;
					Log(TAG,
							"onPageFinished hiddenview " + mDensity
									+ ",resizedBitmap page: " + page
									+ ",mTotalPageList:"
									+ mTotalPageList.get(String.valueOf(page))
									+ ",mTotalPageList:"
									+ mTotalPageList.size()
									+",mHiddenStreamingChapterPageIndex:"
									+mHiddenChapterInPage
									+",mHiddenPageCount:"
									+mHiddenPageCount);
					String reUrl = "";
					if (mHiddenPageCount <= mTotalPageList.size() || mHiddenChapterInPage != 0) {
					try {
						// The classical chapter walk names its file from the renumbered mPageList.
						// Every other case uses mTotalPageList.
						if(mIsClassicalDocument && mHiddenChapterInPage>0) {
							 reUrl = mFireDir + mPageImgDir
										+ mPageList.get(String.valueOf(page)).getPageNo() + ".png";
						}else {
						 reUrl = mFireDir + mPageImgDir
								+ mTotalPageList.get(String.valueOf(page)).getPageNo() + ".png";
						}
					} catch (Exception e) {
						return;
					}
					mEpub3HiddenWebView.setDrawingCacheEnabled(true);
					mEpub3HiddenWebView.buildDrawingCache(true);
					catchHiddenBmp = mEpub3HiddenWebView.getDrawingCache(true);

						try {
							if (catchHiddenBmp != null) {
								FileOutputStream fos = new FileOutputStream(
										reUrl);
								// The downscale factor is 0.35, or 0.25 on a pad, times 3 /
								// density, capped at 0.7. At density 3 it gives 0.35. At 1.5 it
								// gives 0.7, which is the cap. A pad at density 2 gives 0.375.
								double resize = 0.35;
								if (SystemManager.getInstance().isPad()) {
									resize = 0.25;
								}
								float scale = (float) ((resize) * (3 / mDensity));
								Log(TAG, "mDensity:" + mDensity+ ",scale:" + scale);
								if (scale >= 0.7f)
									scale = 0.7f;
								int width = (int) (catchHiddenBmp.getWidth() * scale);
								int height = (int) (catchHiddenBmp.getHeight() * scale);
								Bitmap resizedBitmap = Bitmap
										.createScaledBitmap(catchHiddenBmp,
												width, height, true);

								// PNG is lossless, so the quality value 25 is ignored.
								resizedBitmap.compress(
										Bitmap.CompressFormat.PNG, 25, fos);
								Log(TAG,
										"resizedBitmap.getByteCount(): "
												+ resizedBitmap.getByteCount());
								fos.close();
								File file = new File(reUrl);
								long length = file.length();
								Log(TAG,
										"onPageFinished hiddenview resizedBitmap reUrl: "
												+ reUrl + "length: " + length);

								// Refreshes pager items page - 1 and page so the new file is
								// redrawn.
								if (createbmpSuss) {
									PreviewSlidePageFragment f = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(page - 1);
									if (f != null) {
										f.refreshBitmap();
									}

									PreviewSlidePageFragment nf = (PreviewSlidePageFragment) mPreviewPagerAdapter
											.getItem(page);
									if (nf != null) {
										nf.refreshBitmap();
									}
								}

								// When the book has an empty cover string, the first page's
								// thumbnail is also written as autoMakeCover.png and stored as the
								// cover URL.
								if (page == 1
										&& "".equals(mBookInfo.getBook_cover())) {
									String coverUrl = mFireDir
											+ "autoMakeCover.png";
									FileOutputStream coverFos = new FileOutputStream(
											coverUrl);
									resizedBitmap.compress(
											Bitmap.CompressFormat.PNG, 25,
											coverFos);
									BookDBManager.getInst().updateBookDetailCoverURL(
											mBookId,
											"file://" + coverUrl);
									coverFos.close();
								}
								
								if (catchHiddenBmp != null&&!catchHiddenBmp.isRecycled()) {
									catchHiddenBmp.recycle();
								}
								if (resizedBitmap != null&&!resizedBitmap.isRecycled()) {
									resizedBitmap.recycle();
								}
							}
						} catch (NullPointerException ne) {
							createbmpSuss = false;
						} catch (IOException e) {
							createbmpSuss = false;
						}
					mEpub3HiddenWebView.setDrawingCacheEnabled(false);

					// The whole-book walk continues while the count is below the map size. A
					// failed capture steps back first so the same page is tried again. Otherwise
					// the chapter walk continues within its limit.
					if (mHiddenPageCount < mTotalPageList.size()) {
						if (createbmpSuss == false)
							mHiddenPageCount--;
						loadHiddenURL();
					}else{
					if (mHiddenChapterInPage > 0
							&& mHiddenChapterPageCount <= mHiddenChapterTotalPage) {
						if (createbmpSuss == false)
							mHiddenChapterInPage--;
						loadHiddenPageURL(mHiddenChapterInPage++);
					}
					}
				}
				}
			}, 100);
			}
		}
	};
	/**
	 * True means the WebView is at that edge or is not zoomed. All four start true, so a fresh
	 * page lets the pager swipe.
	 */
	private int onPageScrollState = 0;
	private int onScrollDragX = 0;
	private int onScrollDragY = 0;
	private int onScrollLeftLen = 0;
	private boolean onScrollLeft = true;
	private boolean onScrollRight = true;
	private boolean onScrollTop = true;
	private boolean onScrollBottom = true;

	public boolean isBottomStatus() {
		return onScrollBottom;
	}

	/**
	 * Returns false only when zoomed more than 0.02 above initScale and at neither horizontal
	 * edge.
	 */
	public boolean isCanChangePage() {
		return (mEpub3CurrentWebView.getScale() - 0.02f > initScale && !onScrollLeft && !onScrollRight) ? false : true;
	}

	public boolean isZoomOut() {
		return mEpub3CurrentWebView != null && mEpub3CurrentWebView.getScale() - 0.02f > initScale;
	}

	public boolean ZoomIn() {
		return mEpub3CurrentWebView != null ? this.mEpub3CurrentWebView
				.zoomIn() : false;
	}

	public void setZoomIn() {
		this.mEpub3CurrentWebView.zoomIn();
	}

	public void setZoomOut() {
		this.mEpub3CurrentWebView.zoomOut();
	}

	/**
	 * Zooms out step by step until within 0.02 of initScale, or until zoomOut reports no change.
	 */
	public void setScaleOut() {
		if (!isScaleing) {
			while ((mEpub3CurrentWebView.getScale()) > initScale + 0.02f) {
				isScaleing = true;
				boolean success = mEpub3CurrentWebView.zoomOut();
				if (success == false) {
					break;
				}
			}
			isScaleing = false;
		}
	}

	/**
	 * When the page is shorter than the screen, half of the spare dp height is converted to
	 * 768-wide units and used as the top offset. At 360x640 dp with a 480 dp page, (640 - 480) / 2
	 * = 80, and 80 * 768 / 360 ≈ 170.
	 */
	public void setWebViewTopOffset(int webHeight) {
		Log(TAG, "setWebViewTopOffset finalTopOffset: " + finalTopOffset
				+ ",webHeight_px:"
				+ SystemManager.getInstance().convertDpToPixel(webHeight)
				+ ",mDeviceHeight_nd:" + mDeviceHeight_nd);
		if (SystemManager.getInstance().convertDpToPixel(webHeight) < mDeviceHeight_nd) {
			float widthScale = ((float)(768)/(float)(mDeviceWidth));
			final int h = (int) (((mDeviceHeight - webHeight) / 2)*widthScale);
			Log(TAG, "setWebViewTopOffset mDeviceHeight: " + mDeviceHeight
					+ ", webHeight: " + webHeight+",h:"+h+",mDeviceWidth:"+mDeviceWidth+",widthScale:"+widthScale);
			finalTopOffset = h;
			mEpub3CurrentWebView.setOffsetTopY(h);
		} else {
			mEpub3CurrentWebView.setOffsetTopY(0);
		}
	}

	/**
	 * A height of 0 gives a zero-height frame, which hides the page while it loads. Positive
	 * heights are in dp.
	 */
	public void setLayoutScaleOut(int h) {
		Log(TAG, "setLayoutScaleOut..." + h);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		if (h > 0) {
			params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					SystemManager.getInstance().convertDpToPixel(h));
		}
		params.addRule(CENTER_IN_PARENT);
		mBrowserFrameLayout.setLayoutParams(params);
		mMarkFrameLayout.setLayoutParams(params);
	}

	public void setHiddenLayoutScaleOut(int h) {
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				SystemManager.getInstance().convertDpToPixel(h));
		params.addRule(CENTER_IN_PARENT);
		mBrowserHFrameLayout.setLayoutParams(params);
	}

	/**
	 * Zooms in until the target scale is reached. After each step it scrolls so that (x, y),
	 * scaled by the zoom ratio, sits at the centre of the screen.
	 */
	public void setScaleIn(float scale, int x, int y) {
		if (!isScaleing) {
			while ((mEpub3CurrentWebView.getScale()) < scale) {
				isScaleing = true;
				mEpub3CurrentWebView.zoomIn();
				float sA = mEpub3CurrentWebView.getScale() / initScale;
				int sX = (int) (x * sA) - mDeviceWidth_nd / 2;
				int sY = (int) (y * sA) - mDeviceHeight_nd / 2;
				mEpub3CurrentWebView.scrollTo(sX, sY);
				Log(TAG, "setScaleIn sX:" + sX + ",getScrollX:"
						+ mEpub3CurrentWebView.getScrollX());
			}
			mEpub3CurrentWebView.postInvalidate();
			isScaleing = false;
		}
	}
	
	public boolean isShowStreamingLoading() {
		return isShowStreamingLoading;
	}
	
	public void setShowStreamingLoading(boolean mShowStreamingLoading) {
		isShowStreamingLoading = mShowStreamingLoading;
	}
	
	
	/**
	 * Only a playing player is paused and kept for onStartMusic. onStartMusic then clears the
	 * reference.
	 */
	public void onPauseMusic() {
		if (player != null) {
			if (player.isPlaying()) {
				tmpPlayer = player;
				player.pause();
			}
		}
	}

	public void onStartMusic() {
		if (tmpPlayer != null)
			tmpPlayer.start();
		tmpPlayer = null;
	}

	/**
	 * Writes debug output only when DEBUG is set, which initView copies from
	 * SystemManager.DBG_MSG.
	 */
	private static void Log(String TAG, String message) {
		if (DEBUG) {
			Log.d(TAG, message);
		}
	}
	RelativeLayout rootLayout;
	String aesKey;
	

	public boolean getIsPauseMakePreviewImg() {
		return isPauseMakePreviewImg;
	}
	
	public void setIsPauseMakePreviewImg(boolean isPause) {
		isPauseMakePreviewImg = isPause;
	}
	
	/**
	 * A saved chapter index resumes the chapter walk. Otherwise the whole-book walk continues, and
	 * since its counter was stepped back when paused, it retries the interrupted page.
	 */
	public void reStartMakePreviewImg() {
		if (mPauseMakePreviewImgChapter != -1) {
			int chapterInPage = mPauseMakePreviewImgChapter;
			mPauseMakePreviewImgChapter = -1;
			loadHiddenPageURL(chapterInPage);
		}else{
			loadHiddenURL();	
		}
	}
	
	/**
	 * Scans keys 0 through size. The walk counts as done only when every downloaded page has a
	 * usable thumbnail or server image.
	 */
	private boolean checkPreviewImgIsMakeDone() {
		boolean isDone = true;
		for (int i = 0; i <= mTotalPageList.size(); i++) {
			if (mTotalPageList.containsKey((String.valueOf(i))) && DownloadLogic
					.getInstance().isPageDownloaded(mBookId,
							Integer.valueOf(mTotalPageList.get(String.valueOf(i)).getPageNo()))
					&& !checkHiddenWebImgExist(Integer
							.valueOf(mTotalPageList.get(String.valueOf(i)).getPageNo()))) {
				isDone = false;
				break;
			}
		}
		return isDone;
	}
	
	/**
	 * Bookmark icon taps are forwarded to the host's togglebookMark.
	 */
	private android.view.View.OnClickListener mBookMarkImgBtnClick = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mRenderListener.togglebookMark();
        }
	};
	
	/**
	 * Draw-line tag taps open the host's note view in non-edit mode.
	 */
	protected android.view.View.OnClickListener mBookDrawLineImgBtnClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mRenderListener.showeditNoteView(false);
         }
	};
}
