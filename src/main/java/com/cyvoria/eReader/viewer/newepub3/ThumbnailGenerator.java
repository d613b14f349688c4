/*
 * Renders book pages that lack a preview image in a hidden WebView and saves each as a scaled PNG,
 * one page at a time. initView and setData must run before generateStart. generateNext moves the
 * shared cursor (mKey, mDirection) to the next page that needs rendering, and loadPage loads that
 * page's HTML. The WebViewClient then posts a delayed capture, which writes the PNG, notifies the
 * listener and calls generateNext again. generateStop clears mRunning, which ends the loop and
 * makes any pending capture do nothing.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cyvoria.eReader.data.BookPageItem;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * Off-screen page renderer of the EPUB3 reader: loads each page that has no preview image yet
 * into a hidden WebView, draws it into a bitmap and saves it as the page's preview PNG. Pages are
 * done from the start key to the end (direction 1), then back from the start key to the first
 * (direction -1).
 */
public class ThumbnailGenerator extends FrameLayout {

	/**
	 * Success reports the page key as a string; failure reports the pass direction and the page's
	 * HTML file name.
	 */
	public interface ThumbnailGeneratorListener {
		void onGeneratePageSuccess(String listKey);
		void onGeneratePageFail(int direction, String htmlName);
	}

	private static final int RENDER_WIDTH = 768;
	private static final int RENDER_HEIGHT = 1024;
	/**
	 * Thumbnail height is derived in capture: 384 * 1024 / 768 = 512, which keeps the 3:4 render
	 * ratio.
	 */
	private static final int THUMB_WIDTH = 384;

	private WebView mWebView;
	private Handler mHandler;
	private boolean mIsBookLife;
	private boolean mIsEncrypted;
	private ThumbnailGeneratorListener mListener;
	private String mRoot;
	private Map<String, BookPageItem> mPageList;
	private List<String> mPreviewList;
	private boolean mRunning;
	/**
	 * Page keys are 1-based; mKey is the page being rendered now.
	 */
	private int mStartKey;
	private int mKey;
	private int mDirection;

	public ThumbnailGenerator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(Context context, Handler handler, boolean isBookLife, boolean isEncrypted, ThumbnailGeneratorListener listener) {
		mHandler = handler;
		mIsBookLife = isBookLife;
		mIsEncrypted = isEncrypted;
		mListener = listener;
		if (mWebView == null) {
			mWebView = new WebView(context);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Let the page lay out before it is drawn.
					final int key = mKey;
					mHandler.postDelayed(() -> capture(key), 500);
				}
			});
			addView(mWebView, new LayoutParams(RENDER_WIDTH, RENDER_HEIGHT));
			// Kept out of sight: it only renders for the capture.
			setTranslationX(-2 * RENDER_WIDTH);
		}
	}

	public void setData(String htmlRoot, Map<String, BookPageItem> pageList, List<String> previewList) {
		mRoot = htmlRoot;
		mPageList = pageList;
		mPreviewList = previewList;
	}

	public void generateStart(int listKey) {
		// Book-life previews are the book's own content images; nothing to render.
		if (mIsBookLife || mPageList == null) {
			return;
		}
		mRunning = true;
		mStartKey = listKey;
		// generateNext increments mKey before using it, so a start key of 5 makes 5 the first page
		// checked.
		mKey = listKey - 1;
		mDirection = 1;
		generateNext();
	}

	public void generateStop() {
		mRunning = false;
		if (mWebView != null) {
			mWebView.stopLoading();
		}
	}

	private void generateNext() {
		while (mRunning) {
			mKey += mDirection;
			// Past the last key, the pass turns back at mStartKey. The next step decrements first,
			// so the start page is not visited twice: with start 5 and 8 pages, the order is 5–8,
			// then 4 down to 1.
			if (mDirection == 1 && mKey > mPageList.size()) {
				mDirection = -1;
				mKey = mStartKey;
				continue;
			}
			if (mDirection == -1 && mKey < 1) {
				mRunning = false;
				return;
			}
			BookPageItem item = mPageList.get(String.valueOf(mKey));
			String path = getPreviewPath(mKey);
			// Skips pages with no entry, no file name, no usable preview path or an existing
			// preview.
			if (item == null || item.getFilename() == null || path == null || new File(path).exists()) {
				continue;
			}
			loadPage(item.getFilename());
			// The loop pauses here and resumes from capture or fail.
			return;
		}
	}

	private String getPreviewPath(int key) {
		if (mPreviewList == null || key < 1 || key > mPreviewList.size()) {
			return null;
		}
		// mPreviewList is 0-based while keys are 1-based; "END_PAGE" and empty entries give null,
		// so those pages are skipped.
		String path = mPreviewList.get(key - 1);
		return ("END_PAGE".equals(path) || "".equals(path)) ? null : path;
	}

	private void loadPage(String fileName) {
		String filePath = mRoot + "/" + fileName;
		File file = new File(filePath);
		ContentProtecter protecter = mIsEncrypted ? ContentProtecter.getInstance(filePath, true, (int) file.length()) : null;
		if (protecter != null && !protecter.deObfuscate()) {
			fail(fileName);
			return;
		}
		String html = null;
		try {
			html = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (protecter != null) {
				protecter.obfuscate();
			}
		}
		if (html == null) {
			fail(fileName);
			return;
		}
		// The base URL is the page's own directory, so relative images and stylesheets resolve.
		mWebView.loadDataWithBaseURL("file://" + file.getParent() + "/", html, "text/html", "utf-8", null);
	}

	private void fail(String fileName) {
		if (mListener != null) {
			mListener.onGeneratePageFail(mDirection, fileName);
		}
		// A failed page does not stop the run; the next page is tried at once.
		generateNext();
	}

	private void capture(int key) {
		// Drops the delayed call if generation stopped or the cursor moved after it was posted.
		if (!mRunning || key != mKey) {
			return;
		}
		String path = getPreviewPath(key);
		FileOutputStream fos = null;
		try {
			Bitmap page = Bitmap.createBitmap(RENDER_WIDTH, RENDER_HEIGHT, Bitmap.Config.ARGB_8888);
			mWebView.draw(new Canvas(page));
			Bitmap thumb = Bitmap.createScaledBitmap(page, THUMB_WIDTH, THUMB_WIDTH * RENDER_HEIGHT / RENDER_WIDTH, true);
			page.recycle();
			// Creates the preview's parent directory if it is missing.
			new File(path).getParentFile().mkdirs();
			fos = new FileOutputStream(path);
			thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
			thumb.recycle();
			if (mListener != null) {
				mListener.onGeneratePageSuccess(String.valueOf(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onGeneratePageFail(mDirection, mPageList.get(String.valueOf(key)).getFilename());
			}
		} finally {
			FileUtil.safeClose(fos);
		}
		// Moves on after success or failure alike.
		generateNext();
	}
}
