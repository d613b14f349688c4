/*
 * Hosts a WebView that shows one EPUB chapter at a time and drives paging, highlighting and media
 * through the EpubJSClient JavaScript bridge. init builds the child views and the bridge;
 * showChapterAndPage or showChapterAndPagePercent then picks a chapter with setChapter, pushes CSS
 * with initCssParam and loads rewritten chapter HTML with loadURL. EpubClient.onPageFinished
 * starts the page scripts after a delay, EpubPictureListener moves to the target page once
 * rendering has begun, and the jsListener callbacks update the page counters and report to
 * EPubRenderListener. The canFlipPage flag blocks new navigation from the start of a load or flip
 * until a bridge callback sets it again. On page flips a screenshot of the WebView is shown in
 * mMaskImage and slid away with an animation; init must run first because it creates the web view
 * and the bridge that the other methods use.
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

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.epub3.EPub3Structure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class NewEPubRenderView extends FrameLayout {
	private static final String TAG = NewEPubRenderView.class.getSimpleName();
	/**
	 * Set to true, so debugInfo always logs and the page callbacks always call drawWaitCacheView.
	 */
	private static final boolean DEBUG = true;
	
	private EPubRenderListener mListener;
	private EPubWebView mReaderView;
	private EpubZoomInView zoomInView;
	private Dialog linkDlg;
	private EpubJSClient js;
	private Context ctx;
	private ProgressDialog mLoadingDialog;
	private ImageView mMaskImage;
	private RelativeLayout maskView;
	
	private Animation leftOut_Anim, rightOut_Anim;

	/**
	 * Zero-based index into mChapterList; the public getters and the listener callbacks add one to
	 * it.
	 */
	private int mNowChapterIndex = 0;
	private int mTotalPage = 0;
	private int mDocLength = 0;
	private int mNowPage = 0;
	private double mPagePercent = 0;
	/**
	 * Page count of the chapter shown before the latest load; previousPage uses it as the target
	 * page when stepping back into the previous chapter.
	 */
	private int mPreTotalPage = 0;
	/**
	 * Target page to apply once rendering starts; -1 tells EpubPictureListener to use
	 * mSetMoveToPagePercent instead.
	 */
	private int mSetMoveToPage = 0;
	/**
	 * Pending target as a percent of the whole book; a value above 0 makes nowPage re-apply it,
	 * and -1 means no target.
	 */
	private double mSetMoveToPagePercent = 0;
	/**
	 * Counts how many times nowPage has re-applied the percent target; once it exceeds 1 the
	 * target is cleared.
	 */
	private double mSetMoveToPagePercentCount = 0;
	private Handler mHandler;
	
	private String chapterSrcURL = "";
	private boolean isVertical = false;
	
	/**
	 * Navigation gate: cleared when a load or flip starts, and set again by nowPage, pageIsEnd or
	 * pageIsTop.
	 */
	private boolean canFlipPage = true;
	/**
	 * Marks that the next nowPage follows a chapter load, which selects the 1200 ms reporting
	 * delay instead of 300 ms.
	 */
	private boolean nowChangeChapter = false;
	
	/**
	 * Reused RGB_565 bitmap holding the last captured page and the canvas that draws into it; both
	 * are reallocated whenever the WebView size changes.
	 */
	private Bitmap screenshot = null;
	private Canvas canvas = null;
	/**
	 * Delay in milliseconds before EpubPictureListener moves to the target page; drawWaitCacheView
	 * sets it to 100 when the drawing cache works and to 200, or 1000 in vertical mode, when it
	 * falls back.
	 */
	private int waitTime = 100;
	
	private int mLastChapter = 0;
	
	private String pagePath;
	private NewEPubStructure mEpub;
	//EPub Settings
	private BookSetting settingData;
	
	//Media
	private String mWorkingDirectory;
	/**
	 * Subdirectory under the working directory that holds chapter files and images, taken from the
	 * EPUB3 structure when present and otherwise from the EPUB2 structure.
	 */
	String mMediaPath;
	
	ArrayList<ChapterItem> mChapterList;
	
	/**
	 * Last clicked state reported by the page script through onCickedEvent.
	 */
	boolean mOnWebClickListener = false;
	
	/**
	 * The single active audio player; while it exists, another playAudio call stops it instead of
	 * starting a new one.
	 */
	private MediaPlayer player = null;
	
	//EPub3
	private EPub3Structure mEpub3;
	/**
	 * Position passed to setChapterFromViewPager; it is compared through isInCurrentFragment to
	 * tell whether this view is the visible page.
	 */
	private int mNowChapter;
	boolean isInited = false;
	/**
	 * Player paused by onPauseMusic, kept so that onStartMusic can resume that same instance.
	 */
	private MediaPlayer tmpPlayer;
	
	/**
	 * Hides the zoom view when it reports it has finished, then tells the listener that the image
	 * display ended.
	 */
	private EpubZoomInView.EpubZoomInListener zoomInListener = new EpubZoomInView.EpubZoomInListener() {
		@Override
		public void onFinish() {
			zoomInView.setVisibility(View.GONE);
			if (mListener != null)
				mListener.onShowBookImageFinish();
		}
	};
	
	/**
	 * Forwards selection and highlight actions from EPubWebView: page-side work goes to the JS
	 * bridge and database-side work goes to mListener.
	 */
	private EPubWebView.SelectionListener selectionListener = new EPubWebView.SelectionListener() {
		@Override
		public void SearchKeyword(String content) {
			
		}
		
		@Override
		public void TranslationKeyword(String content) {
			
		}

		@Override
		public void setHighLightedNote(String content) {
			if(mListener != null)
				mListener.onEditCommentPop(content, null);
		}

		@Override
		public void setHighLightSelection(String color) {
			// The "false" flag marks a plain highlight; the script reports it back through
			// setHightLightContent, which then calls onInsertHighLight.
			js.highlightSelection(color,"false");
		}

		@Override
		public void clearSelection() {
			js.clearSelection();
		}

		@Override
		public void removeHighlightDB(String content) {
			if(mListener != null)
				mListener.onRemoveHighLight(content);
		}

		@Override
		public void changeHighLightColorDB(String obj, String color) {
			if(mListener != null)
				mListener.onChangeHighLightColor(obj, color);
		}
				
		@Override
		public void removeHighlight(boolean isRecursive) {
			js.removeHighlight(false);
		}

		@Override
		public void setStartPos(float x, float y, boolean isPassage) {
			js.setStartPos(x, y, isPassage);
		}

		@Override
		public void setEndPos(float x, float y, boolean isPassage) {
			js.setEndPos(x, y, isPassage);
		}

		@Override
		public void changeHighLightColor(String color) {
			js.changeSelectionColor(color);		
		}

		@Override
		public void setHighLightNote() {
			// Falls back to a translucent blue when no last highlight colour has been stored.
			String color = UserPreferencesManager.getInstance().getHighLightLastColor();
			if (color == null) {
				color = "rgba(82,209,246,0.3)";
			}
			// The "true" flag asks for a note; setHightLightContent answers it by opening the
			// comment editor.
			js.highlightSelection(color, "true");
		}

		@Override
		public void startTouch(float x, float y) {
			js.startTouch(x, y);	
		}

		@Override
		public void startMove(float x, float y) {
			js.startMove(x, y);
		}

		@Override
		public void endMove(float x, float y) {
			js.endMove(x, y);
		}
		
		@Override
		public void flipCarets() {
			js.flipCarets();			
		}
		
		@Override
		public void onLongTouch() {
			js.onLongTouch();
		}
	};
	
	/**
	 * Receives callbacks from the chapter's JavaScript. Page results update the counters here, and
	 * chapter-boundary results are passed on to mListener.
	 */
	private EpubJSClient.EpubJSListener jsListener = new EpubJSClient.EpubJSListener() {
		@Override
		public void touchHtmlElement(EpubJSClient.HtmlElementType elementType, String src) {
			debugInfo(TAG, TAG + " touchHtmlElement type=" + elementType.toString() + ", src=" + src);
			if (elementType == EpubJSClient.HtmlElementType.IMG) {
				// The image source is matched by substring only, so a src containing any of these
				// extensions anywhere opens the zoom view, and other image types are ignored.
				if (src.contains("jpg") || src.contains("png") || src.contains("gif") || src.contains("jpeg")) { 
					showImageView(src);
				}
			} else if (elementType == EpubJSClient.HtmlElementType.LINK) {
				// The link is matched by substring against the chapter sources. The zero-based
				// match is converted to a one-based chapter number because showChapterAndPage
				// expects one.
				int pos = getChapterIndex(src);
				if (pos >= 0) {
					int chapter = pos + 1;
					showChapterAndPage(chapter, 1);
				} else if (src != null && (src.startsWith("http") || src.startsWith("www"))) {
					showLinkDlg(src);
				}
			}
		}

		@Override
		public void nowPage(final int totalPage, final int nowPage) {
			LogUtil.d(TAG, "nowPage(), nowPage : " + nowPage + " | totalPage : " + totalPage);
			
			mTotalPage = totalPage;
			mNowPage = nowPage;
			
			mReaderView.setCurrentPage(mNowPage);
			final int nowChapter = mNowChapterIndex + 1;
			// Computed after mTotalPage and mNowPage are updated, because getPercent reads both.
			mPagePercent = getPercent();
			
			// While a percent target is pending, the move is re-issued after 100 ms using the
			// current mTotalPage, and this branch neither restores canFlipPage nor notifies the
			// listener. The counter passes 1 on its second run, which clears the target so that a
			// following nowPage reports normally.
			if (mSetMoveToPagePercent > 0) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mSetMoveToPagePercentCount++;
						Log.d(TAG, "1.nowPage totalPage: " + totalPage);
						js.setJSMoveToPage(getPageByPercent(mSetMoveToPagePercent));
						
						int count = 1;
						if (mSetMoveToPagePercentCount > count) {
							mSetMoveToPagePercent = -1;
						}
					}
				}, 100);
			} else {
				// After a chapter load the flip gate reopens and the page change is reported after
				// 1200 ms; a flip within a chapter waits only 300 ms.
				if (nowChangeChapter) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							canFlipPage = true;
							if (mListener != null) {
								mListener.onPageChange(mPagePercent, mNowPage, mTotalPage, nowChapter);
								mListener.onStopLoading();
							}
							
							if (DEBUG)
								drawWaitCacheView();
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
							
							if (DEBUG)
								drawWaitCacheView();
						}
					}, 300);
				}
				
				// Reset right away so that later flips in the same chapter take the short delay.
				nowChangeChapter = false;
			}
		}

		@Override
		public void pageIsEnd() {
			LogUtil.w(TAG, String.format("%s, pageIsEnd", TAG));
			canFlipPage = true;
			if (mNowChapterIndex >= getBookTotalChapter() - 1) {
				if (DEBUG)
					drawWaitCacheView();
				
				if (mListener != null)
					mListener.onBookIsEnd();
			} else {
				if (mListener != null)
					mListener.nextChapter();
			}
		}

		@Override
		public void pageIsTop() {
			LogUtil.w(TAG, String.format("%s, pageIsTop", TAG));
			LogUtil.w(TAG, String.format("%s, mNowChapterIndex : %s ", TAG, mNowChapterIndex));
			canFlipPage = true;
			
			if (mListener != null)
				mListener.previousChapter();
		}

		@Override
		public void initJSFinish() {
		}

		@Override
		public void initCssFinish(final int docLength, final int totalPage) {
			mTotalPage = totalPage;
			mDocLength = docLength;
		}

		@Override
		public void setContentWidthReturn(float contentwidth) {
			Log.d(TAG, "call tsjiSetContentWidth()");
			mReaderView.tsjiSetContentWidth(contentwidth);			
		}
		
		@Override
		public void selectionChangedReturn(String range, String text,
				String handleBounds, String menuBounds, String rel, String flipped, String isShowSelection) {
			Log.d(TAG, "call tsjiSelectionChanged()");
			mReaderView.tsjiSelectionChanged(range, text, handleBounds, menuBounds, rel, flipped, isShowSelection);
			
		}

		@Override
		public void EndSelectionMode() {
			Log.d(TAG, "call tsjiEndSelectionMode()");
			mReaderView.tsjiEndSelectionMode();		
		}

		@Override
		public void StartSelectionMode() {
			Log.d(TAG, "call tsjiStartSelectionMode()");
			mReaderView.tsjiStartSelectionMode();		
		}

		@Override
		public void removeHightLight(String removeObj) {
			Log.d("test","epub renderview removeHightLight:" + removeObj);
			if(mListener != null)
				mListener.onRemoveHighLight(removeObj);
		}

		@Override
		public void setHightLightContent(String content, String noteStr,
				String highlightId) {
			Log.d("test","epub renderview content:" + content + ",isWriteNote:" + noteStr);
			// Compares with the literal "true", so a null noteStr would throw here.
			if(noteStr.equals("true")){
				if(mListener != null)
					mListener.onEditCommentPop(content, highlightId);
			}else{
				if(mListener != null)
					mListener.onInsertHighLight(content, highlightId);
			}
		}
		
		@Override
		public void highlightIdReturn(String id) {
			js.getOffsetFromId(id);
		}

		@Override
		public void showToast(String msg) {
		}

		@Override
		public void setHightLightOverLap(String content) {
			mReaderView.tsjiSetOverLapContent(content);
		}

		@Override
		public void onCickedEvent(String elementName, String isClicked) {
			Log.d(TAG, "onCickedEvent: " + isClicked);
			if(isClicked.equals("true"))
				mOnWebClickListener = true;
			else
				mOnWebClickListener = false;
		}
		
		@Override
		public void playAudio(String href, String type) {
			try {
				// Decodes percent-escapes so that the file path matches the name on disk; if
				// decoding fails, the raw href is used.
				href = URLDecoder.decode(href, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(player != null){
				js.stopAudioPlayer();
				player.stop();
				player.release();
				player = null;
			}else if(type.contains("audio")){					
				try {
					player = new MediaPlayer();
					URL trgUrl = new URL(href);
					File file = new File(trgUrl.getFile());
					FileInputStream fis = new FileInputStream(file);
					try {
						// MediaPlayer takes the descriptor during setDataSource, so the stream can
						// be closed right after, before prepare runs.
						player.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
					player.prepare();
					player.start();
					// On completion the player is released and the field cleared, so the next
					// playAudio starts a new player instead of acting as the stop toggle.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							js.stopAudioPlayer();
							player.stop();
							player.release();
							player = null;
						}
					});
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

		@Override
		public void playVideo(String href, String type) {
			Log.d(TAG, "playVideo SDK_INT: " + Build.VERSION.SDK_INT);
			try {
				href = URLDecoder.decode(href, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.parse(href), type);
			ctx.startActivity(it);
		}

		@Override
		public void onClickLink(String src) {		
			Log.d(TAG, "onClickLink src: " + src);
			int pos = getChapterIndex(src);
			if (pos >= 0) {
				int chapter = pos + 1;
				showChapterAndPage(chapter, 1);
			} else if (src != null && (src.startsWith("http") || src.startsWith("www"))) {
				showLinkDlg(src);
			}
		}

		@Override
		public void getHighlightPositionReturn(String index, String className) {
			if(mListener != null)
				mListener.getHighlightPositionReturn(index, className);	
		}

	};

	private void debugInfo(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public NewEPubRenderView(Context context) {
		super(context);
		initView(context);
	}

	public NewEPubRenderView(Context context, AttributeSet attr) {
		super(context, attr);
		initView(context);
	}
	
	/**
	 * Creates the Handler on the constructing thread, so all delayed work here runs on that
	 * thread. Both slide-out animations hide the mask image when they end, which reveals the
	 * WebView beneath it.
	 */
	private void initView(Context context) {
		ctx = context;
		mHandler = new Handler();
		leftOut_Anim = AnimationUtils.loadAnimation(context, R.anim.reader_left_out);
		leftOut_Anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				clearWaitCacheView();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
		rightOut_Anim = AnimationUtils.loadAnimation(context, R.anim.reader_right_out);
		rightOut_Anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				clearWaitCacheView();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public View init(String workingDirectory, NewEPubStructure Epub, EPub3Structure Epub3, EPubRenderListener listener, EpubGestureFilter.GestureListener gestureListener){
		// Clears earlier children so that calling init again does not add duplicates.
		removeAllViews();
		
		mWorkingDirectory = workingDirectory;
		mEpub = Epub;
		mEpub3 = Epub3;
		mListener = listener;
		
		// EPUB3 data takes precedence; when Epub3 is null, Epub must be non-null.
		if(mEpub3 != null){
			mMediaPath = mEpub3.getMediaPath();
			mChapterList = mEpub3.getChapterItems();
		}else{
			mMediaPath = mEpub.getMediaPath();	
			mChapterList = mEpub.getChapterItems();
		}
		
		pagePath = "file://" + workingDirectory;
		
		if(zoomInView == null)
			zoomInView = new EpubZoomInView(ctx);
		zoomInView.setListener(zoomInListener);
		zoomInView.setVisibility(View.GONE);
		
		if(maskView == null){
			maskView = new RelativeLayout(ctx); 
		}
		
		maskView.setClickable(true);
		maskView.setEnabled(true);
		maskView.setFocusable(true);
		maskView.setFocusableInTouchMode(true);
		maskView.setBackgroundColor(Color.BLUE);
		
		if(mMaskImage == null)
			mMaskImage = new ImageView(ctx);
		mMaskImage.setBackgroundColor(Color.TRANSPARENT);
		mMaskImage.setVisibility(View.GONE);
		
		if(mReaderView == null)
			mReaderView = new EPubWebView(ctx, gestureListener,selectionListener);
		// The bridge is recreated on every init and is told whether the book is EPUB3.
		js = new EpubJSClient(mReaderView, jsListener, mHandler, mEpub3 != null);
		
		mReaderView.setWebViewClient(new EpubClient());
		mReaderView.setPictureListener(new EpubPictureListener());
		mReaderView.setHorizontalScrollBarEnabled(false);
		mReaderView.setVerticalScrollBarEnabled(false);
		mReaderView.setEnabled(false);
	
		// setLayerType is called by reflection, so a missing method is ignored silently and the
		// other reflection errors are only printed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Force software rendering through reflection
			try {
				Method m = mReaderView.getClass().getMethod("setLayerType", int.class, Paint.class);
				m.invoke(mReaderView, 0x00000001, null);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		WebSettings settings = mReaderView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		// Chapters are loaded as data strings with caching disabled, so each load uses freshly
		// rewritten HTML.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				
		mReaderView.setWebChromeClient(new MyWebChromeClient());
		// Any failure here, including the method being absent, is ignored.
		try {
			Method setPluginsEnabledMethod = settings.getClass().getMethod(
					"setPluginsEnabled", boolean.class);
			setPluginsEnabledMethod.invoke(settings, true);
		} catch (Exception e) {
		}
		
		FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		
		addView(mReaderView);
		addView(mMaskImage, param);
		addView(zoomInView, param);
		addView(maskView, param);		
		maskView.setVisibility(View.GONE);
		
		// showChapterAndPage and showChapterAndPagePercent do nothing until this flag is set.
		isInited = true;
		return maskView;
	}
	
	/**
	 * Clears and destroys the web view, recycles the shared screenshot, and releases the zoom view
	 * and any audio player. mReaderView keeps its reference after this call.
	 */
	public void destoryWebView() {
		if (mReaderView != null) {
			clearWebView();
			removeAllViews();
			mReaderView.removeAllViews();
			mReaderView.destroy();
			mReaderView.destroyDrawingCache();
		}

		try {
			if (screenshot != null && !screenshot.isRecycled())
				screenshot.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		screenshot = null;
		
		if (zoomInView != null)
			zoomInView.destory();
		if(player != null){
			player.stop();
			player.release();
			player = null;
		}
		
		System.gc();
	}

	@SuppressWarnings("unused")
	private void initLoadingDialog() {
		if(mLoadingDialog == null)
			mLoadingDialog = new ProgressDialog(ctx);
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.setMessage("Loading...");
	}
	
	/**
	 * Stops loading and frees the WebView's content, history, cache, matches and form data before
	 * destroy.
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
	 * Copies the current WebView rendering into screenshot for the flip animation, and does
	 * nothing when this view is not the visible page. It tries the view's drawing cache first. If
	 * that fails, it draws the whole window and shifts it by the size difference, which assumes
	 * this view sits at the bottom-right of the window; a 1080x1920 window and a 1080x1776 view
	 * give an offset of (0, -144).
	 */
	private void drawWaitCacheView(){
		Log.d(TAG, "1.drawWaitCacheView.." + canvas);
		if (mReaderView != null) {
			// mListener must be set here; there is no null check.
			if(!mListener.isInCurrentFragment(mNowChapter)){
				LogUtil.i(TAG, "於背景的webview載入完成，不畫WaitCacheView");
				return;
			}
			
			// A new bitmap is made only when the size changed and the view has been laid out, so
			// an unmeasured view keeps the old bitmap.
			if((canvas == null || screenshot == null || mReaderView.getWidth() != screenshot.getWidth() 
					|| mReaderView.getHeight() != screenshot.getHeight())
					&& mReaderView.getWidth()>0 && mReaderView.getHeight()>0){
				screenshot = Bitmap.createBitmap(mReaderView.getWidth(), mReaderView.getHeight(), Bitmap.Config.RGB_565);
				canvas = new Canvas(screenshot);
			}
			Log.d(TAG, "drawWaitCacheView..");
			mReaderView.setDrawingCacheEnabled(true);
			try {
				mReaderView.buildDrawingCache(true);
				Bitmap bmp = mReaderView.getDrawingCache(true);
				if (bmp != null && !bmp.isRecycled()) {
					waitTime = 100;
					canvas.drawBitmap(bmp, 0, 0, null);
					bmp.recycle();
				} else {
					if(isVertical)
						waitTime = 1000;
					else
						waitTime = 200;
					
					// Fall back to drawing the whole window and cropping to this view
					View cv = ((Activity)ctx).getWindow().getDecorView();
					Bitmap b = null;
					b = Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.RGB_565);
					cv.draw(new Canvas(b));
					int l = cv.getWidth()-getWidth();
					int t = cv.getHeight()-getHeight();
					canvas.drawBitmap(b, -l, -t, null);
					b.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
				canvas.drawColor(Color.BLACK);
			}
			mReaderView.setDrawingCacheEnabled(false);
		}
	}
	
	/**
	 * Shows the last captured screenshot over the WebView. If the size has changed, a new blank
	 * bitmap is allocated and shown instead.
	 */
	private void showWaitCacheView(){
		if (mReaderView != null) {
			try {
				if((screenshot == null
						|| mReaderView.getWidth() != screenshot.getWidth() 
						|| mReaderView.getHeight() != screenshot.getHeight())
						&& mReaderView.getWidth()>0 && mReaderView.getHeight()>0){
					screenshot = Bitmap.createBitmap(mReaderView.getWidth(), mReaderView.getHeight(), Bitmap.Config.RGB_565);
					canvas = new Canvas(screenshot);
				}
				mMaskImage.setImageBitmap(screenshot);
				mMaskImage.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void clearWaitCacheView(){
		mMaskImage.setVisibility(View.GONE);
	}
	
	/**
	 * Records the pager position for the isInCurrentFragment checks and selects the chapter
	 * without loading it.
	 */
	public boolean setChapterFromViewPager(int index) {
		LogUtil.d(TAG, "setChapterFromViewPager chapter : " + index);
		mNowChapter = index;
		return setChapter(index);
	}
	
	/**
	 * Converts a one-based chapter number to a clamped index: with 12 chapters, 0 becomes 0 and 15
	 * becomes 11, and an empty list gives -1. mLastChapter is updated even when the change is
	 * refused. The listener is consulted only when the index actually changes.
	 */
	private boolean setChapter(int chapter) {
		LogUtil.d(TAG, "setChapter(), chapter : " + chapter);
		int index = chapter - 1;
		int totalChapter = getBookTotalChapter();
		if (index < 0)
			index = 0;
		if (index >= totalChapter)
			index = totalChapter - 1;
		
		mLastChapter = mNowChapterIndex;
		if (mNowChapterIndex != index && mListener != null) {
			if(!mListener.allowChapterChange(mNowChapterIndex, mTotalPage, chapter)) {
				return false;
			}
		}
		mNowChapterIndex = index;
		
		return true;
	}
	
	/**
	 * Hides maskView, shows the zoom view and gives it the decoded image; a failed decode passes
	 * null.
	 */
	private void showImageView(String imgSrc) {
		if(mListener != null)
			mListener.onShowBookImage();
		maskView.setVisibility(View.GONE);
		zoomInView.setVisibility(View.VISIBLE);
		
		Bitmap bm = GetURLBitmap(imgSrc);
		zoomInView.setBitmap(bm);
	}
	
	private void showLinkDlg(String title) {
		if(HBApplication.getInstance().isNetworkConnectivity()){
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(title.startsWith("www") ? "http://" + title : title));
			ctx.startActivity(it);
		}
	}

	private Bitmap GetURLBitmap(String src) {
		if(src.startsWith("http") && src.indexOf("images/") > 0){
			src = src.substring(src.indexOf("images/"), src.length());
		}
		String path = mWorkingDirectory + "/" + mMediaPath + "/" + src;
		try {
			File imgFile = new File(path);
			if (imgFile.exists() && isInsideDirectory(imgFile, mWorkingDirectory)) {
				Bitmap bitmap = null;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				boolean isOOM;
				int sampleScale = 0;
				// Retry with a growing sample size while decoding runs out of memory
				do {
					isOOM = false;
					try {
						bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opt);
						if(bitmap.getWidth() > 2048){
							opt.outWidth = 2048;
						}
						if(bitmap.getHeight() > 2048){
							opt.outHeight = 2048;
						}
						if(bitmap.getWidth() > 2048 || bitmap.getHeight() > 2048){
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
				} while (isOOM && sampleScale < 9);
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps
	 * "/data/book2/x" from matching a base of "/data/book".
	 */
	private boolean isInsideDirectory(File file, String baseDir) throws IOException {
		String base = new File(baseDir + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Pushes colours, margins, line height, and the font size and letter spacing from settingData,
	 * both lists indexed by the font level. It then picks cover or default image padding. Cover
	 * padding applies to the first EPUB2 chapter or to an EPUB3 chapter labelled "封面", and uses
	 * images/cover.jpg measured by bounds only, with 0x0 when the file is missing.
	 */
	private void initCssParam(){
		LogUtil.i(TAG, "initCssParam()");
		if (settingData != null) {
			int[] fontSizeList = BookLogic.getInstance().getFontSizeList();
			int[] letterSpacingList = BookLogic.getInstance().getLetterSpacingList();
			Log.d("", "getFontLevel:" + settingData.getFontLevel());
			js.setCssStyle(settingData.getBackgroundColor(), settingData.getFontColor(), 
					fontSizeList[settingData.getFontLevel()] + "", letterSpacingList[settingData.getFontLevel()] + "", 
					settingData.getLinkColor(), settingData.getLineHeight(), settingData.getMargin());
		}
		
		if ((mEpub != null && mNowChapterIndex == 0) 
				|| (mEpub3 != null && getChapterName(mNowChapterIndex).equals("封面"))) {
			String coverSrc = mWorkingDirectory + "/" + mMediaPath + "/images/cover.jpg";
			BitmapFactory.Options options = null;
			int imgWidth = 0, imgHeight = 0;
			try {
				options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 8;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(coverSrc, options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			// A failed bounds decode leaves outHeight at or below zero, so the sizes stay 0.
			if (options.outHeight > 0) {
				imgWidth = options.outWidth;
				imgHeight = options.outHeight;
			}
			
			LogUtil.w(TAG, String.format(TAG + " initCssParam(), js.setCssFullImagePaddingStyle, width : %s | height : %s", imgWidth, imgHeight));
			js.setCssFullImagePaddingStyle(imgWidth, imgHeight);
		} else {
			js.setCssDefaultImagePaddingStyle();
		}
	}

	/**
	 * Reports whether src equals the previous chapter URL and then records src; the callers shown
	 * here use it only to record the URL.
	 */
	private boolean checkIsSameChapter(String src) {
		boolean isSameChapter = false;
		if (!"".equals(chapterSrcURL) && src.equals(chapterSrcURL)) {
			isSameChapter = true;
		}
		chapterSrcURL = src;
		return isSameChapter;
	}
	
	/**
	 * Loads a chapter into the WebView. A .jpg or .png file is wrapped in a bare img page. Other
	 * files are de-protected, then rewritten line by line and loaded with the media directory as
	 * base URL.
	 */
	private void loadURL(String path) {
		BufferedReader br = null;
		try {
			URL trgUrl = new URL(path);
			File file = new File(trgUrl.getFile());
			LogUtil.d(TAG, "loadURL, file: " + file);
			if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
				String data = "<body><img src=\"" + file.getPath() + "\"" + "/></body>";
				
				mReaderView.loadDataWithBaseURL(pagePath + "/" + mMediaPath + "/", data, "", "utf-8", null);
				return;
			}

			ContentProtecter cy = ContentProtecter.getInstance(trgUrl.getFile(),true, (int)file.length());
			// A failed de-protection reports an error and stops the loading indicator, but reading
			// continues anyway.
			if(cy != null && !cy.deObfuscate() && mListener != null) {
				mListener.onOpenBookError();
				mListener.onStopLoading();
			}
			
			FileReader fr = new FileReader(file);
			br = new BufferedReader(fr);
			StringBuffer sb = new StringBuffer();
			String eachLine = br.readLine();

			while (eachLine != null) {
				String rangy = "<head><script src='file:///android_asset/rangy-core.js'></script><script src='file:///android_asset/rangy-serializer.js'></script>";
				
				// Replacements work one line at a time, so markup split across lines is not
				// matched. The rangy scripts are injected after head. Line-height and vertical
				// margin declarations are renamed to the unknown property "gggg", which CSS
				// ignores, so the values set by setCssStyle apply instead.
				eachLine = eachLine.replace("autoplay=\"autoplay\"", "").replace("<p></p>", "").replace("<head>", rangy).replace("line-height:", "gggg:").replace("margin-top:", "gggg:").replace("margin-bottom:", "gggg:").replace("<meta name=\"viewport\" content=\"width=768, height=1024\" />", "");
					
				// Only for the first chapter: the body is wrapped in an imgvertical div, and each
				// line containing an anchor is preceded by a body tag that cancels clicks.
				if (mNowChapterIndex == 0) {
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

			mReaderView.loadDataWithBaseURL(pagePath + "/" + mMediaPath + "/", sb.toString(), "text/html", "utf-8", null);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Re-applies protection to the last loaded chapter file; onNewPicture calls it once rendering
	 * has started.
	 */
	private void obfuscate() {
		try {
			if(!"".equals(chapterSrcURL)){
				URL trgUrl = new URL(chapterSrcURL);
				File file = new File(trgUrl.getFile());			
				ContentProtecter cy = ContentProtecter.getInstance(trgUrl.getFile(),true,(int) file.length());
				cy.obfuscate();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public boolean isHighlightMode() {
		return mReaderView.getHighLightMode();
	}
	
	public void resetHighlightIndex() {
		js.resetHighlightIndex();
	}
	
	public void restoreHighlightNode(String string) {
		js.restoreHighlightNode(string);
	}
	
	public void backgroundcolorjs() {
		js.backgroundcolorjs();
		
	}
	public void removeAllHighlight() {
		js.removeAllHighlightNode();
		
	}
	
	public void getHighlightPosition(int highlightId) {
		js.getHighlightPosition(highlightId);
	}
	
	public boolean getWebOnClickListener(){
		return mOnWebClickListener;
	}
	
	public void setWebClickListener(boolean onWebClickListener) {
		mOnWebClickListener = onWebClickListener;
	}

	/**
	 * Passes Integer.MAX_VALUE as the target page, a value larger than any real page count.
	 */
	public void showChapterLastPage() {	
		if(js != null){
			js.setJSMoveToPage(Integer.MAX_VALUE);
		}
	}
	
	/**
	 * Maps a book percent onto the current chapter's page count and moves there at once.
	 */
	public void showPagePercent(double percent){
		if(js != null){
			int page = getPageByPercent(percent);
			js.setJSMoveToPage(page);
		}
	}
	
	/**
	 * Ignored while a load or flip is pending, or before init. The move flags are set before the
	 * listener veto, so a refused change still leaves them set. The percent target is cleared so
	 * that onNewPicture uses the page number, and mPreTotalPage is saved before the new chapter
	 * replaces mTotalPage.
	 */
	public void showChapterAndPage(int chapter, int page) {
		LogUtil.d(TAG, String.format(TAG + " showChapterAndPage(), chapter : %s | page : %s | canFlipPage : %s | isInited : %s", chapter, page, canFlipPage, isInited));
		if(canFlipPage && isInited){
			nowChangeChapter = true;
			mSetMoveToPagePercent = -1;
			mSetMoveToPage = page;
			if(setChapter(chapter)){
				if(mListener != null)
					mListener.onStartLoading();
				canFlipPage = false;
				initCssParam();
				
				debugInfo(TAG, TAG + " mNowChapterIndex=" + mNowChapterIndex);
				// Read after setChapter, so the index is the newly clamped one; initCssParam above
				// also depends on that order.
				ChapterItem content = mChapterList.get(mNowChapterIndex);
				String chapterSrc = pagePath + "/" + mMediaPath + "/" + content.getContentSrc();
				debugInfo(TAG, TAG + " showChapterAndPage page chapterSrc=" + chapterSrc);
				
				checkIsSameChapter(chapterSrc);
				mPreTotalPage = mTotalPage;
				loadURL(chapterSrc);
			}
		}
	}

	/**
	 * Only stores the target; it takes effect at the next nowPage or onNewPicture.
	 */
	public void setMoveToPagePercent(double SetMoveToPagePercent){
		mSetMoveToPagePercent = SetMoveToPagePercent;
	}
	/**
	 * Stores the page for the next render and also moves there right away when the bridge exists.
	 */
	public void setMoveToPage(int MoveToPage) {
		mSetMoveToPage = MoveToPage;
		if(js != null){
			js.setJSMoveToPage(MoveToPage);
		}
	}

	/**
	 * Mirror of showChapterAndPage. mSetMoveToPage is -1, so onNewPicture takes the percent
	 * branch.
	 */
	public void showChapterAndPagePercent(int chapter, double percent) {
		LogUtil.d(TAG, String.format(TAG + " showChapterAndPagePercent(), chapter : %s | percent : %s | canFlipPage : %s | isInited : %s", chapter, percent, canFlipPage, isInited));
		if(canFlipPage && isInited){
			nowChangeChapter = true;
			mSetMoveToPage = -1;
			mSetMoveToPagePercent = percent;
			if(setChapter(chapter)){
				if(mListener != null)
					mListener.onStartLoading();
				canFlipPage = false;
				initCssParam();

				ChapterItem content = mChapterList.get(mNowChapterIndex);
				String chapterSrc = pagePath + "/" + mMediaPath + "/" + content.getContentSrc();
				debugInfo(TAG, TAG + " showChapterAndPage percent chapterSrc=" + chapterSrc);
				
				checkIsSameChapter(chapterSrc);
				mPreTotalPage = mTotalPage;
				loadURL(chapterSrc);
			}
		}
	}
	
	/**
	 * Vertical mode is enabled only from Jelly Bean on; on older releases this call leaves it off.
	 */
	public void openVertical() {
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			isVertical = false;
		else
			isVertical = true;
	}

	public void closeVertical() {
		isVertical = false;
	}

	public boolean isVertical() {
		return isVertical;
	}

	public boolean isShowZoomInView() {
		return zoomInView != null && zoomInView.getVisibility() == View.VISIBLE;
	}

	public void closeZoomInView() {
		if (zoomInView != null) {
			zoomInView.clearBitmap();
		}
	}

	public void setSettingData(BookSetting bookSetting) {
		settingData = bookSetting;
	}

	/**
	 * One-based number of the chapter that setChapter last replaced.
	 */
	public int getLastChapter() {
		return mLastChapter + 1;
	}
	
	public int getCurrentChapter() {
		return mNowChapterIndex + 1;
	}

	public int getCurrentChapterIndex(){
		return mNowChapterIndex;
	}
	public int getChapterTotalPage() {
		return mTotalPage;
	}

	public int getCurrentPage() {
		return mNowPage;
	}
	
	public int getBookTotalChapter(){
		return mChapterList != null ? mChapterList.size() : 0;
	}
	
	/**
	 * An index past the end falls back to the last chapter's label; an empty list throws.
	 */
	public String getCurrentChapterName() {
		return mNowChapterIndex >= mChapterList.size() ? (mChapterList.get(mChapterList.size()-1)).getNavLabel() : (mChapterList.get(mNowChapterIndex)).getNavLabel();
	}
	
	public String[] getChapterNames(){
		int length = mChapterList.size();
		String[] chapterNames = new String[length];
		for (int i = 0; i < chapterNames.length; i++) {
			String nav = (mChapterList.get(i)).getNavLabel();
			chapterNames[i] = nav;
		}
		return chapterNames;
	}
	
	/**
	 * Returns the first chapter whose content src contains name as a substring, so "ch02.xhtml"
	 * matches "text/ch02.xhtml"; -1 when none matches.
	 */
	public int getChapterIndex(String name){
		ArrayList<ChapterItem> chapters = mChapterList;
		for (int i = 0; i < chapters.size(); i++) {
			ChapterItem item = chapters.get(i);
			if (item.getContentSrc().indexOf(name) > -1) {
				return i;
			}
		}
		
		return -1;
	}
	
	public String getChapterName(int index) {
		return index < mChapterList.size() ? mChapterList.get(index).getNavLabel() : mChapterList.get(mChapterList.size()-1).getNavLabel();
	}

	/**
	 * From page 1, the target becomes the last page of the previous chapter, using mPreTotalPage,
	 * and the listener may veto. The slide animation runs only when not on page 1, but the JS step
	 * is always sent; at the top the script answers with pageIsTop.
	 */
	public void previousPage() {
		LogUtil.i(TAG, "previousPage, canFlipPage : " + canFlipPage);
		if (canFlipPage) {
			int toPage = mNowPage - 1;
			int chapter = mNowChapterIndex + 1;
			
			if (mListener != null) {
				if (toPage == 0) {
					toPage = mPreTotalPage;
					chapter = chapter - 1;
					nowChangeChapter = true;
				}
				
				if (!mListener.allowPageChange(toPage, chapter))
					return;
			}
			
			canFlipPage = false;
			if(mNowPage != 1){
				drawWaitCacheView();
				showWaitCacheView();
				if(isVertical)
					mMaskImage.startAnimation(leftOut_Anim);
				else
					mMaskImage.startAnimation(rightOut_Anim);
			}
			js.setJSPrePage();
			mReaderView.endSelectionMode();
		}
	}

	/**
	 * Past the last page, the target becomes page 1 of the next chapter, subject to the listener's
	 * veto. The slide animation is skipped on the last page, and the JS step then leads to
	 * pageIsEnd.
	 */
	public void nextPage() {
		LogUtil.i(TAG, "nextPage, canFlipPage : " + canFlipPage);
		if (canFlipPage) {
			int toPage = mNowPage + 1;
			int chapter = mNowChapterIndex + 1;
			
			if (mListener != null) {
				if (toPage > mTotalPage) {
					toPage = 1;
					chapter = chapter + 1;
					nowChangeChapter = true;
				}
				
				if (!mListener.allowPageChange(toPage, chapter))
					return;
			}
			
			canFlipPage = false;
			if(mTotalPage != mNowPage){
				drawWaitCacheView();
				showWaitCacheView();
				if(isVertical)
					mMaskImage.startAnimation(rightOut_Anim);
				else
					mMaskImage.startAnimation(leftOut_Anim);
			}
			js.setJSNextPage();
			mReaderView.endSelectionMode();
		}
	}

	public void clickView(float x, float y) {
		js.setJSOnClick(x, y);
	}
	
	public void onLongPress() {
		js.onLongTouch();
	}
	
	public void onSinglePress() {
		js.onSingleTouch();
	}
	
	public void reSelectionObj() {
		js.reSelectionObj();
	}
	
	public boolean isInSelectionMode() {
		return mReaderView == null ? false : mReaderView.isInSelectionMode();
	}
	
	/**
	 * Each chapter takes 1/n of the book, and each page a further share of that. With 4 chapters,
	 * index 1 and page 3 of 10, the result is 0.25 + (0.25 / 10) * 2 = 0.30.
	 */
	public double getPercent() {
		int totalChapter = getBookTotalChapter();
		double chapterPercent = (double) (1f / totalChapter) * mNowChapterIndex;
		double pagePercent = ((double) (1f / totalChapter) / mTotalPage) * (mNowPage - 1);
		
		/**
		 * 當為最後一章最後一頁時，percent強制為1
		 */
		if (totalChapter == (mNowChapterIndex + 1) && mTotalPage == mNowPage) {
			chapterPercent = 1;
			pagePercent = 0;
		}
		
		return chapterPercent + pagePercent;
	}
	
	/**
	 * Values below 1 are read as fractions and scaled by 100, so exactly 1 means 1%, and 100 or
	 * more means the last page. Otherwise the chapter's start is subtracted, the rest divided by
	 * the page share, rounded up when within 0.00002 of the next integer, and made one-based. With
	 * 4 chapters and 10 pages, 0.30 gives 30, chapter start 25, (30 - 25) / 2.5 = 2, then page 3.
	 */
	public int getPageByPercent(double percent) {
		int page;
		if(percent < 1)
			percent = percent * 100;
		
		LogUtil.i(TAG, "getPageByPercent(), percent : " + percent);
			
		if (percent >= 100) {
			page = mTotalPage;
		} else {
			int totalChapter = getBookTotalChapter();
			int chapter = getChapterByPercent(percent) - 1;
			double chapterPercent = (double) (100f / totalChapter) * chapter;
			double pagePercent = (double) (100f / totalChapter) / mTotalPage;
			page = (int) ((percent - chapterPercent) / pagePercent);
			debugInfo(TAG, TAG + " 1.getPageByPercent " + chapter + "," + page + ",mTotalPage:" + mTotalPage + ",totalChapter:" + totalChapter + ",chapterP:" + chapterPercent + ",pageP:" + pagePercent);
			if((percent - chapterPercent) / pagePercent - page > 0.99998f) {
				page = page + 1;
			}
				
			
			page++;

			debugInfo(TAG, TAG + " 2.getPageByPercent " + page + ",mTotalPage:" + mTotalPage);
		}
		return page;
	}
	
	/**
	 * Divides by the chapter share and truncates, with near-integers snapped up against float
	 * error. The last test compares percent with the truncated product of share and quotient,
	 * which reconstructs percent, so for ordinary non-negative input it passes and the result
	 * becomes one-based. With 4 chapters, 30 gives 1.2, then 1, then 2.
	 */
	public int getChapterByPercent(double percent) {
		int totalChapter = getBookTotalChapter();
		double chapterPercent = percent / (double) (100f / totalChapter);
		
		//注意!浮點運算會有誤差!!
		debugInfo(TAG, TAG + " getChapterByPercent " + chapterPercent + ",totalChapter:" + totalChapter);
		int chapterNum = (int) chapterPercent;
		if (chapterPercent - chapterNum > 0.99999) {
			chapterNum = chapterNum + 1;
		}
		
		if (percent >= (int) ((double) (100f / totalChapter) * chapterPercent) || Math.abs(percent - ((double) (100f / totalChapter) * chapterPercent)) <= 0.00001f) {
			chapterNum++;
		}
		return chapterNum;
	}
	
	/**
	 * Percent of the page after the current one. Crossing the chapter end moves to the start of
	 * the next chapter, and page 1 gets 0.00001 instead of 0. For example, page 10 of 10 at index
	 * 1 of 4 gives 0.5 + 0.00001.
	 */
	public double getNextPagePercent() {
		int nextPage = mNowPage + 1;
		int totalChapter = getBookTotalChapter();
		int nextCheapterIndex;
		if (nextPage > mTotalPage){
			nextPage = 1;
			nextCheapterIndex = mNowChapterIndex + 1;
		}else{
			nextCheapterIndex = mNowChapterIndex;
		}
			
		double chapterPercent = (double) (1f / totalChapter) * nextCheapterIndex;
		double pagePercent = ((double) (1f / totalChapter) / mTotalPage) * (nextPage - 1);
		if(nextPage == 1)
			pagePercent = 0.00001f;
		
		return chapterPercent + pagePercent;
	}
	
	/**
	 * After each load, flipping is blocked and mDocLength is set to -1, so EpubPictureListener
	 * waits until initCssFinish supplies a new length. The scripts start after 3 s when this view
	 * is visible and after 6 s otherwise. Highlights are restored 1.5 s after the highlight script
	 * starts.
	 */
	private class EpubClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, final String url) {
			Log.d("", "onPageFinished..., isVertical : " + isVertical);
			if(!mListener.isInCurrentFragment(mNowChapter)){
				LogUtil.i(TAG, "onPageFinished...於背景的webview載入完成，延後頁面初始化, mNowChapter : " + mNowChapter);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LogUtil.i(TAG, "開始延後之頁面初始化, mNowChapter : " + mNowChapter);
						canFlipPage = false;
						mDocLength = -1;
						js.initEpubJS(isVertical, false);
						js.initEpubHighLightJS();
						mHandler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								if(mListener != null)
									mListener.onRestoreHighLight();
							}
						}, 1500);
						js.initEpubTouchJS();// epub.js config is over
					}
				}, 6000);
			}else{
				canFlipPage = false;
				mDocLength = -1;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						js.initEpubJS(isVertical, false);
						js.initEpubHighLightJS();
						mHandler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								if(mListener != null)
									mListener.onRestoreHighLight();
							}
						}, 1500);
						js.initEpubTouchJS();// epub.js config is over
					}
				}, 3000);
			}
		}
	}

	/**
	 * Measures the rendered length: width for horizontal paging, height for vertical. Its two
	 * comparisons hold for any value, so the trigger is just a positive mDocLength. It then
	 * re-protects the chapter file and resets the length so this fires once per load. After
	 * waitTime it moves to the explicit page, else the percent target, else page 1.
	 */
	private class EpubPictureListener implements WebView.PictureListener {
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			if (picture != null) {
				Log.e("WebView", "onNewPicture picture Width=" + picture.getWidth() + ", picture Height=" + picture.getHeight() + ", mDocLength=" + mDocLength);
				int contentHeight = picture.getWidth();
				if (isVertical) {
					contentHeight = picture.getHeight();
				}
				
				if (mDocLength > 0 && (mDocLength >= contentHeight || contentHeight > mDocLength)) {
					debugInfo(TAG, TAG + " onNewPicture NowChapterIndex=" + mNowChapterIndex + ", picture Width=" + picture.getWidth() + ", Height=" + picture.getHeight() + ", mDocLength=" + mDocLength);
					obfuscate();
					mDocLength = -1;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mSetMoveToPage >= 0){
								js.setJSMoveToPage(mSetMoveToPage);
							}else if(mSetMoveToPagePercent >=0){
								js.setJSMoveToPage(getPageByPercent(mSetMoveToPagePercent));
							}else{
								js.setJSMoveToPage(1);
							}
						}
					},  waitTime);
				}
			}
		}
	}

	/**
	 * Callbacks to the hosting screen. allowChapterChange and allowPageChange can veto navigation,
	 * and isInCurrentFragment reports whether a given pager position is visible.
	 */
	public interface EPubRenderListener {
		public void onOpenBookError();
		public boolean isInCurrentFragment(int position);
		public void onEditCommentPop(String strText, String highlightId);
		public void onInsertHighLight(String strText, String highlightIndex);
		public void onChangeHighLightColor(String strText, String color);
		public void onRemoveHighLight(String strText);
		public void onRestoreHighLight();
		
		public void onBookIsTop();
		public void onBookIsEnd();
		public void previousChapter();
		public void nextChapter();
		
		public boolean allowChapterChange(int nowChapter, int nowTotalPage, int changeChapter);
		public boolean allowPageChange(int changePage, int changeChapter);
		public void onPageChange(double percent, int nowPage, int totalPage, int changeChapter);
		public void onStartLoading();
		public void onStopLoading();		
		public void getHighlightPositionReturn(String arg0, String arg1);
		public void onShowBookImage();
		public void onShowBookImageFinish();
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		private View mVideoProgressView;

		@Override
		public View getVideoLoadingProgressView() {
			return mVideoProgressView;
		}
	}
	
	/**
	 * Converts pixels to density-independent units: 300 px at 480 dpi gives 300 / (480 / 160) =
	 * 100.
	 */
	public float getDensityIndependentValue(float val, Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return val / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Stops and releases the audio player, then asks the script to stop all video. A
	 * NullPointerException, for example from a missing bridge, is swallowed.
	 */
	public void stopAllMidea(){
		if(player != null){
			js.stopAudioPlayer();
			player.stop();
			player.release();
			player = null;
		}
		try{
			js.stopAllVideo();
		}catch(NullPointerException e){
			
		}
	}
	
	/**
	 * Pauses only a playing player and remembers it in tmpPlayer for onStartMusic.
	 */
	public void onPauseMusic(){
		if(player != null && player.isPlaying()){
			js.stopAudioPlayer();
			tmpPlayer = player;
			player.pause();
		}
	}
	
	/**
	 * Resumes only when the paused instance is still the current player, so a player released
	 * since the pause is not restarted.
	 */
	public void onStartMusic(){
		if(tmpPlayer != null && tmpPlayer == player){
			tmpPlayer.start();
		}
	}
	
}
