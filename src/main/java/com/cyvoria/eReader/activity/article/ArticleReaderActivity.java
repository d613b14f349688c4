/*
 * Shows a list of articles in a ViewPager, one article per page, and manages loading each body,
 * the header bar actions, reader settings and saved highlights. onCreate builds two parallel lists
 * (article ids and their ArticleBookData) for the entry type, loads settings, then attaches the
 * pager adapter through mHandler; the first page is shown 1500 ms later. changePage takes a body
 * from a five-entry cache, from local storage or from a network sync whose reply arrives as a bus
 * event, and hands it to the page fragment. Bus events from the rendered pages drive clicks,
 * page-finished, highlight edits and download progress, and they are received only between
 * onResume and onPause. Highlight changes are written to the database and then redrawn by a
 * RE_QUERY_DRAWLINE_TAG message that clears the page's highlights and restores every saved one.
 */
package com.cyvoria.eReader.activity.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.db.book.data.ArticleBookData;
import com.cyvoria.eReader.db.book.data.BookDrawLine;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.db.book.data.CollectArticle;
import com.cyvoria.eReader.db.book.data.RecommendArticle;
import com.cyvoria.eReader.db.book.data.WebArticle;
import com.cyvoria.eReader.db.book.data.WebArticleNote;
import com.cyvoria.eReader.db.book.table.BookDrawLineTable;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.article.ArticleNoteDialog;
import com.cyvoria.eReader.fragment.article.ArticleNoteFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.event.WebArticlesContentEvent;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.view.ArticleReaderAlertView;
import com.cyvoria.eReader.view.QuickPopupView;
import com.cyvoria.eReader.view.QuickPopupViewC;
import com.cyvoria.eReader.viewer.article.ArticleJSClient;
import com.cyvoria.eReader.viewer.article.ArticleReaderHeaderView;
import com.cyvoria.eReader.viewer.article.ArticleReaderSettingView;
import com.cyvoria.eReader.viewer.article.ArticleViewPagerAdapter;
import com.cyvoria.eReader.viewer.article.ArticleViewPagerFragment;
import com.cyvoria.eReader.viewer.epub.EpubZoomInView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewBgStyle;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewListener;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewStatus;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView.ReaderLoadingViewType;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ArticleReaderActivity extends BaseReaderActivity implements
		OnFragmentAction {
	private final String TAG = ArticleReaderActivity.class.getSimpleName();
	/**
	 * what codes for mHandler. RE_QUERY_DRAWLINE_TAG clears and redraws a page's highlights.
	 * SHOW_DRAWLINE_VIEW opens the note editor for the BookDrawLine carried in msg.obj.
	 */
	private final int RE_QUERY_DRAWLINE_TAG = 0;
	private final int SHOW_DRAWLINE_VIEW = 1;

	/**
	 * Collect states that getCollectType derives from a download status. -1 means a collect
	 * request is still running, so the collect button only shows a wait toast.
	 */
	private final int COLLECT_TYPE_UNCOLLECT = 0;
	private final int COLLECT_TYPE_PROCESS = -1;
	private final int COLLECT_TYPE_COLLECT = 1;

	/**
	 * The day/night toggle, setLoadingView and refreshLoadingView compare the stored background
	 * against NIGHT_BACKCOLOR with equals. Any other stored value counts as day.
	 */
	public static final String DAY_BACKCOLOR = "#F4F4F4";
	public static final String DAY_FONTCOLOR = "#000000";
	public static final String NIGHT_BACKCOLOR = "#252525";
	public static final String NIGHT_FONTCOLOR = "#9FB2B6";

	protected ArticleViewPagerAdapter mViewPagerAdapter;
	protected ViewPager mViewPager;
	/**
	 * Set from the "articleId" extra. initFirstOpenPagePosition uses it to pick the first page. In
	 * Personal_Knowledge mode it is the only article loaded.
	 */
	protected String mEnterArticleID;
	protected int mArticleType;

	/**
	 * Chosen from the "BookSelfType" extra. It decides which list initPageList loads, whether
	 * initLoader runs, whether changePage reads bodies locally, and whether synced articles are
	 * queued for temp-file deletion.
	 */
	protected BookSelfType mEnterType;
	/**
	 * mPageList and mPageDetailList are parallel, so index i in both refers to the same article.
	 * Positions from getArticleIDPosition are used to index either list.
	 */
	protected ArrayList<String> mPageList;
	protected ArrayList<ArticleBookData> mPageDetailList;
	private View mReaderAlertView;
	private boolean mReaderAlertViewIsShow = false;
	/**
	 * Holds the article whose tap opened the header bar. toggleMenu clears it when the bar is
	 * hidden.
	 */
	protected String headerBarToggleArticleID = null;

	/**
	 * Index of the visible page into both lists. onPageSelected saves the read time for the old
	 * value before overwriting it. loadPage and the sync handler ignore any position that differs
	 * from it.
	 */
	protected int currentPage = 0;
	/**
	 * Milliseconds when the current page finished rendering. Zero means no timing is running.
	 * saveReadTimeLog logs from this value and resets it to zero.
	 */
	private long mReadStartTime = 0;

	/**
	 * Ids of Recommend_Article pages that needed a network sync this session. addArticleIDDelList
	 * appends to both lists together. delArticleFile hands the ids, minus any now collected, to
	 * deleteVIPArticleTempFile.
	 */
	protected ArrayList<String> mDelPageList = new ArrayList<String>();
	protected ArrayList<Integer> mDelPageTypeList = new ArrayList<Integer>();

	/**
	 * Body cache keyed by article id, capped at five entries. mBodyCacheIDList keeps the ids
	 * oldest first so updateCacheList can evict the least recently used one.
	 */
	protected HashMap<String, String> mBodyCacheBodyList = new HashMap<String, String>();
	protected LinkedList<String> mBodyCacheIDList = new LinkedList<String>();

	protected BookSetting settingData;
	/**
	 * Guards against repeated taps while a collect or like request is pending. changePage clears
	 * both. updateArticleData clears them once the stored data shows the request has landed.
	 */
	private boolean isCollecting = false;
	private boolean isLikeing = false;
	/**
	 * Maps the highlight index reported by the page script to a saved line (mDrawLineMap) or to
	 * its reported content (mDrawLinePosMap). restoreHightLight clears both before redrawing.
	 */
	protected HashMap<Integer, BookDrawLine> mDrawLineMap = new HashMap<Integer, BookDrawLine>();
	private HashMap<Integer, String> mDrawLinePosMap = new HashMap<Integer, String>();

	/**
	 * Counts the highlights drawn by the last restore against insertions reported since then.
	 * insertHightLight clears isRestoringDLing when the two counts meet.
	 */
	protected int mRestoringDLCount = 0;
	protected int mInsertDLCount = 0;
	private boolean isRestoringDLing = false;

	/**
	 * Created in initHandler during onCreate, so it posts to the main thread's looper. Most UI
	 * work from bus events and timers goes through it.
	 */
	private Handler mHandler;

	protected FrameLayout popLayout;
	protected ReaderLoadingView loadingView;

	protected ArticleReaderHeaderView readerHeaderBar;
	private ImageView btnBack, btnReload, btnLike, btnCollect, btnSetting;
	private TextView tvHeaderTitle;
	protected QuickPopupViewC popoutSettingView;
	protected ArticleReaderSettingView mSettingView;
	/**
	 * Full-screen image viewer that initView adds on top of the layout. It stays hidden until an
	 * image is tapped, and onBackPressed or its own finish callback hides it again.
	 */
	private EpubZoomInView zoomInView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters. showDialog posts to mHandler, so initHandler must run before
		// initPageList. The first page must be known before initSettingData reads its type.
		// settingData must be set before the posted showLoadingView runs, because it picks the
		// night or white background from it.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.article_reader_layout);
		initHandler();
		initView();

		// Expects the extras "articleId", "articleType" and "BookSelfType". A BookSelfType string
		// matching none of the four types leaves mEnterType null. initPageList then adds nothing,
		// and its empty-list check finishes the activity.
		Bundle bundle = this.getIntent().getExtras();
		mEnterArticleID = bundle.getString("articleId");
		mArticleType = bundle.getInt("articleType");
		Log.d(TAG, "onCreate mEnterArticleID = " + mEnterArticleID);
		Log.d(TAG, "onCreate mArticleType = " + mArticleType);
		if (bundle.getString("BookSelfType").equals(
				BookSelfType.Web_Article.toString())) {
			mEnterType = BookSelfType.Web_Article;
		} else if (bundle.getString("BookSelfType").equals(
				BookSelfType.Collect_Article.toString())) {
			mEnterType = BookSelfType.Collect_Article;
		} else if (bundle.getString("BookSelfType").equals(
				BookSelfType.Recommend_Article.toString())) {
			mEnterType = BookSelfType.Recommend_Article;
		} else if (bundle.getString("BookSelfType").equals(
				BookSelfType.Personal_Knowledge.toString())) {
			mEnterType = BookSelfType.Personal_Knowledge;
		}

		initPageList();
		initFirstOpenPagePosition();
		initSettingData(SystemManager.getInstance().getCurrentUser(),
				getArticleType(currentPage));
		showLoadingView();
		initLoader();
		initViewPager();
	}

	/**
	 * Fills both page lists from CollectArticleLogic for the current user. Recommend, Collect and
	 * Web modes load every article of that kind. Personal_Knowledge loads the single article named
	 * by mEnterArticleID, with its type taken from mArticleType.
	 */
	protected void initPageList() {
		Log.d(TAG, "initPageList");
		mPageList = new ArrayList<String>();
		mPageDetailList = new ArrayList<ArticleBookData>();
		if (mEnterType == BookSelfType.Recommend_Article) {
			Log.d(TAG, "initPageList BookSelfType.Recommend_Article");
			List<RecommendArticle> vipArticlePageData = CollectArticleLogic
					.getInstance().getVIPArticles(
							SystemManager.getInstance().getCurrentUser());
			Log.d(TAG, "initPageList Data size = " + vipArticlePageData.size());
			for (int i = 0; i < vipArticlePageData.size(); i++) {
				Log.d(TAG, "initPageList Data " + i + " title = "
						+ vipArticlePageData.get(i).title);
				ArticleBookData data = new ArticleBookData(
						vipArticlePageData.get(i).recommendId,
						BookDBManager.COLLECTED_TYPE_VIP_ARTICLE);
				// Recommended articles carry no link, source name or modified time, so fixed empty
				// values and "0" are stored. updateArticleData writes the same values when it
				// refreshes them.
				data.setIsCollected(vipArticlePageData.get(i).isCollected);
				data.setIsLike(vipArticlePageData.get(i).isLike);
				data.setLink("");
				data.setSourceName("");
				data.setTitle(vipArticlePageData.get(i).title);
				data.setLastModiftedTime("0");
				data.setDownloadStatus(vipArticlePageData.get(i).downloadState);
				data.setChapter(Integer.valueOf(vipArticlePageData.get(i).chapter));
				data.setBookId(vipArticlePageData.get(i).bookId);
				data.setPdfBookId(vipArticlePageData.get(i).pdfBookId);
				mPageDetailList.add(data);
				mPageList.add(vipArticlePageData.get(i).recommendId);
			}
		} else if (mEnterType == BookSelfType.Collect_Article) {
			Log.d(TAG, "initPageList BookSelfType.Collect_Article");
			List<CollectArticle> collectArticlePageData = CollectArticleLogic
					.getInstance().getCollectArticles(
							SystemManager.getInstance().getCurrentUser());
			Log.d(TAG, "initPageList Data size = "
					+ collectArticlePageData.size());
			for (int i = 0; i < collectArticlePageData.size(); i++) {
				Log.d(TAG, "initPageList Data " + i + " title = "
						+ collectArticlePageData.get(i).title);
				// Collected entries keep their own stored type, so one list can mix web and
				// recommended articles. isCollected is forced to true because every row comes from
				// the collected set.
				ArticleBookData data = new ArticleBookData(
						collectArticlePageData.get(i).articleId,
						collectArticlePageData.get(i).type);
				data.setIsCollected(true);
				data.setIsLike(collectArticlePageData.get(i).isLike);
				data.setLink(collectArticlePageData.get(i).link);
				data.setSourceName(collectArticlePageData.get(i).sourceName);
				data.setTitle(collectArticlePageData.get(i).title);
				data.setLastModiftedTime(collectArticlePageData.get(i).lastModiftedTime);
				data.setDownloadStatus(collectArticlePageData.get(i).downloadState);
				data.setChapter(collectArticlePageData.get(i).chapter);
				data.setBookId(collectArticlePageData.get(i).bookId);
				data.setPdfBookId(collectArticlePageData.get(i).pdfBookId);
				mPageDetailList.add(data);
				mPageList.add(collectArticlePageData.get(i).articleId);
			}
		} else if (mEnterType == BookSelfType.Web_Article) {
			Log.d(TAG, "initPageList BookSelfType.Web_Article");
			List<WebArticle> webArticlePageData = CollectArticleLogic
					.getInstance().getWebArticles(
							SystemManager.getInstance().getCurrentUser());
			Log.d(TAG, "initPageList Data size = " + webArticlePageData.size());
			for (int i = 0; i < webArticlePageData.size(); i++) {
				Log.d(TAG, "initPageList Data " + i + " title = "
						+ webArticlePageData.get(i).title);
				ArticleBookData data = new ArticleBookData(
						webArticlePageData.get(i).articleId,
						BookDBManager.COLLECTED_TYPE_WEB_ARTICLE);
				data.setIsCollected(webArticlePageData.get(i).isCollected);
				data.setIsLike(webArticlePageData.get(i).isLike);
				data.setLink(webArticlePageData.get(i).link);
				data.setSourceName(webArticlePageData.get(i).sourceName);
				data.setTitle(webArticlePageData.get(i).title);
				data.setLastModiftedTime(webArticlePageData.get(i).lastModiftedTime);
				data.setDownloadStatus(webArticlePageData.get(i).downloadState);
				// Web articles have no book behind them. Chapter -1 and an empty bookId mark this,
				// and onBookDownloaded compares against that empty bookId.
				data.setChapter(-1);
				data.setBookId("");
				Log.d(TAG, "initPageList data.getLink = " + data.getLink());
				mPageDetailList.add(data);
				mPageList.add(webArticlePageData.get(i).articleId);
			}
		} else if (mEnterType == BookSelfType.Personal_Knowledge) {
			Log.d(TAG, "initPageList BookSelfType.Personal_Knowledge");
			if (mArticleType == BookDBManager.COLLECTED_TYPE_WEB_ARTICLE) {
				Log.d(TAG,
						"initPageList mArticleType == BookDBManager.COLLECTED_TYPE_WEB_ARTICLE");
				WebArticle webArticleData = CollectArticleLogic.getInstance()
						.getWebArticleById(
								SystemManager.getInstance().getCurrentUser(),
								mEnterArticleID);
				if (webArticleData != null) {
					ArticleBookData data = new ArticleBookData(
							webArticleData.articleId,
							BookDBManager.COLLECTED_TYPE_WEB_ARTICLE);
					data.setIsCollected(webArticleData.isCollected);
					data.setIsLike(webArticleData.isLike);
					data.setLink(webArticleData.link);
					data.setSourceName(webArticleData.sourceName);
					data.setTitle(webArticleData.title);
					data.setLastModiftedTime(webArticleData.lastModiftedTime);
					data.setDownloadStatus(webArticleData.downloadState);
					data.setChapter(-1);
					data.setBookId("");
					mPageDetailList.add(data);
					mPageList.add(webArticleData.articleId);
				}
			} else if (mArticleType == BookDBManager.COLLECTED_TYPE_VIP_ARTICLE) {
				Log.d(TAG,
						"initPageList mArticleType == BookDBManager.COLLECTED_TYPE_VIP_ARTICLE");
				RecommendArticle vipArticleData = CollectArticleLogic
						.getInstance().getVIPArticleById(
								SystemManager.getInstance().getCurrentUser(),
								mEnterArticleID);
				if (vipArticleData != null) {
					ArticleBookData data = new ArticleBookData(
							vipArticleData.recommendId,
							BookDBManager.COLLECTED_TYPE_VIP_ARTICLE);
					data.setIsCollected(vipArticleData.isCollected);
					data.setIsLike(vipArticleData.isLike);
					data.setLink("");
					data.setSourceName("");
					data.setTitle(vipArticleData.title);
					data.setLastModiftedTime("0");
					data.setDownloadStatus(vipArticleData.downloadState);
					data.setChapter(Integer.valueOf(vipArticleData.chapter));
					data.setBookId(vipArticleData.bookId);
					data.setPdfBookId(vipArticleData.pdfBookId);
					mPageDetailList.add(data);
					mPageList.add(vipArticleData.recommendId);
				}
			}
		}

		// Two checks run here. Empty lists, for example from an unknown entry type or an id that
		// no longer exists, show a toast and finish. Lists of different sizes would break the
		// shared-index rule, so they also finish.
		if (mPageList.size() <= 0 || mPageDetailList.size() <= 0) {
			showDialog("無可檢視之資料！");
			this.finish();
		}

		if (mPageDetailList.size() != mPageList.size()) {
			showDialog("資料錯誤！");
			this.finish();
		}
	}

	/**
	 * Finds the entry article's index in mPageList. An id that is null, empty or not found gives
	 * -1, which falls back to page 0. For example, with the list [a, b, c] and entry "c",
	 * currentPage becomes 2.
	 */
	private void initFirstOpenPagePosition() {
		int position = getArticleIDPosition(mEnterArticleID);
		Log.d(TAG, "initFirstOpenPage mEnterArticleID = " + mEnterArticleID);
		Log.d(TAG, "initFirstOpenPage position = " + position);
		if (position != -1) {
			currentPage = position;
		} else {
			currentPage = 0;
		}
	}

	/**
	 * Re-reads the article at position from the database and copies the fresh fields into the
	 * cached ArticleBookData. isCollecting is set only while the new status is in progress.
	 * isLikeing is cleared when the stored like differs from the cached one. Example: cached like
	 * false, the user taps like, the store later reads true, and the guard drops. Types other than
	 * web and recommended are left unchanged.
	 */
	protected void updateArticleData(int position) {
		ArticleBookData oldData = getArticlePageData(position);
		String articleID = getArticleID(position);
		int articleType = getArticleType(position);
		if (oldData != null && articleID != null
				&& articleType != -1) {
			if (articleType == BookDBManager.COLLECTED_TYPE_WEB_ARTICLE) {
				WebArticle newData = CollectArticleLogic.getInstance()
						.getWebArticleById(
								SystemManager.getInstance().getCurrentUser(),
								articleID);

				int newCollectType = getCollectType(newData.downloadState);
				if (newCollectType == COLLECT_TYPE_PROCESS) {
					isCollecting = true;
				} else {
					isCollecting = false;
				}

				if (isLikeing) {
					if (newData.isLike != oldData.getIsLike()) {
						isLikeing = false;
					}
				}

				oldData.setDownloadStatus(newData.downloadState);
				oldData.setIsCollected(newData.isCollected);
				oldData.setIsLike(newData.isLike);
				oldData.setLastModiftedTime(newData.lastModiftedTime);
				oldData.setLink(newData.link);
				oldData.setSourceName(newData.sourceName);
				oldData.setTitle(newData.title);
			} else if (articleType == BookDBManager.COLLECTED_TYPE_VIP_ARTICLE) {
				RecommendArticle newData = CollectArticleLogic.getInstance()
						.getVIPArticleById(
								SystemManager.getInstance().getCurrentUser(),
								articleID);

				int newCollectType = getCollectType(newData.downloadState);
				if (newCollectType == COLLECT_TYPE_PROCESS) {
					isCollecting = true;
				} else {
					isCollecting = false;
				}

				if (isLikeing) {
					if (newData.isLike != oldData.getIsLike()) {
						isLikeing = false;
					}
				}

				oldData.setDownloadStatus(newData.downloadState);
				oldData.setIsCollected(newData.isCollected);
				oldData.setIsLike(newData.isLike);
				oldData.setLastModiftedTime("0");
				oldData.setLink("");
				oldData.setSourceName("");
				oldData.setTitle(newData.title);
				oldData.setChapter(Integer.valueOf(newData.chapter));
				oldData.setBookId(newData.bookId);
				// Recommended articles can point at a regular book and a PDF book. Both download
				// flags are refreshed here so onClickLastBtn can decide whether to open a book or
				// start a download.
				oldData.setIsDownloaded(DownloadLogic.getInstance()
						.isBookDownloaded(newData.bookId));
				oldData.setPdfBookId(newData.pdfBookId);
				oldData.setPdfIsDownloaded(DownloadLogic.getInstance()
						.isBookDownloaded(newData.pdfBookId));
			}
		}
	}

	/**
	 * The adapter is created in a posted runnable, so it is attached after onCreate returns. A
	 * second notifyDataSetChanged follows 500 ms later. The last runnable waits 1500 ms before
	 * selecting currentPage and calling changePage, because changePage does nothing until that
	 * page's reader view reports ready.
	 */
	private void initViewPager() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mViewPagerAdapter = new ArticleViewPagerAdapter(
						getSupportFragmentManager(), ArticleReaderActivity.this,
						mPageList, renderInitListener);
				mViewPager.setAdapter(mViewPagerAdapter);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewPagerAdapter.notifyDataSetChanged();
					}
				}, 500);
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				Log.d(TAG, "onPageSelected position = " + position);
				// Saves the read time under the page being left, so it must run before currentPage
				// is overwritten.
				saveReadTimeLog(currentPage);
				currentPage = position;
				changePage(position);
				// The neighbours are refreshed only if the user stays on this page for 350 ms.
				// Example: swiping 2→3→4 quickly leaves currentPage at 4, so the runnable posted
				// for page 3 skips its work.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (position == currentPage) {
							reloadOtherLoadingView(position);
						}
					}
				}, 350);
			}
		});

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mViewPager.setCurrentItem(currentPage);
				changePage(currentPage);
			}
		}, 1500);
	}

	/**
	 * Returns the settingData field at the moment the adapter asks, so pages created later pick up
	 * any setting change already applied.
	 */
	private ArticleViewPagerAdapter.ArticleRenderInitListener renderInitListener = new ArticleViewPagerAdapter.ArticleRenderInitListener() {
		@Override
		public BookSetting getBookSetting() {
			return settingData;
		}
	};

	/**
	 * Gives the pages on either side of position the current settings and puts them back into
	 * their loading state, so a page swiped into next shows the latest font and colours. Only
	 * in-range neighbours whose reader view is ready are touched. Example: position 0 touches only
	 * page 1.
	 */
	private void reloadOtherLoadingView(int position) {
		if ((position - 1) >= 0) {
			ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position - 1);
			if (pagerFragment != null) {
				if (pagerFragment.getReaderViewIsReady()) {
					pagerFragment.setSettingData(settingData);
					pagerFragment.showLoadingView();
				}
			}
		}

		if ((position + 1) < mPageList.size()) {
			ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position + 1);
			if (pagerFragment != null) {
				if (pagerFragment.getReaderViewIsReady()) {
					pagerFragment.setSettingData(settingData);
					pagerFragment.showLoadingView();
				}
			}
		}
	}

	/**
	 * Shows the reader alert overlay only when the user preference mArticleReaderAlert is 0. The
	 * overlay's cancel callback removes it from popLayout. onPageFinished calls this at most once
	 * per activity, guarded by mReaderAlertViewIsShow.
	 */
	private void toggleReaderAlert() {
		int readeralert = UserPreferencesManager.getInstance().mArticleReaderAlert;
		if (readeralert == 0) {
			ArticleBookData data = getArticlePageData(currentPage);
			if (data != null) {
				mReaderAlertView = new ArticleReaderAlertView(
						ArticleReaderActivity.this, data.getArticleType(),
						new ArticleReaderAlertView.ReaderAletrListen() {
							@Override
							public void cancelAlert() {
								if (mReaderAlertView != null) {
									popLayout.removeView(mReaderAlertView);
								}
							}
						});
				popLayout.addView(mReaderAlertView);
			}
		}
	}

	protected boolean isCollectArticle(String articleID, int articleType) {
		return CollectArticleLogic.getInstance().isCollectArticleExist(
				SystemManager.getInstance().getCurrentUser(), articleID,
				articleType);
	}

	/**
	 * position must be a valid index, because ArrayList.get throws for -1 or for an index past the
	 * end.
	 */
	protected ArticleBookData getArticlePageData(int position) {
		ArticleBookData data = null;
		if (mPageDetailList.get(position) != null) {
			data = mPageDetailList.get(position);
		}
		return data;
	}

	/**
	 * Returns null for a position at or past the end of mPageList.
	 */
	protected String getArticleID(int position) {
		String result = null;
		if (position < mPageList.size()) {
			result = mPageList.get(position);
		}
		return result;
	}

	/**
	 * Returns the first index of articleID, or -1 when the id is null, empty or not in mPageList.
	 * Bus events use this to map an article back to its page.
	 */
	protected int getArticleIDPosition(String articleID) {
		int target = -1;
		if (articleID != null && !articleID.equals("")) {
			target = mPageList.indexOf(articleID);
		}
		return target;
	}

	/**
	 * Asks the adapter's getItem for the page fragment. Every caller in this class checks the
	 * result for null before using it.
	 */
	protected ArticleViewPagerFragment getArticlePagerFragment(int position) {
		ArticleViewPagerFragment pagerFragment = (ArticleViewPagerFragment) mViewPagerAdapter
				.getItem(position);
		if (pagerFragment == null) {
			pagerFragment = null;
		}

		return pagerFragment;
	}

	/**
	 * Generation number bumped by each changePage. A timeout only fires if no later page change
	 * has happened since it was set.
	 */
	private int loadingQuee = 0;

	/**
	 * Starts a 20 s timeout for the page load. It shows the timed-out view only if the generation
	 * still matches and onPageFinished has not reset startLoadingTime to 0. Example: page 3 gets
	 * generation 7, the user swipes to page 4 (generation 8), so timer 7 does nothing.
	 */
	private void setLoadingTimer(final int position, final int queeNum) {
		startLoadingTime = (int) (System.currentTimeMillis() / 1000);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (queeNum == loadingQuee) {
					if (startLoadingTime != 0) {
						showFragmentLoadingFailView(position,
								ReaderLoadingViewStatus.DISPLAY_TIMED_OUT);
					}
				}
			}
		}, 20000);
	}

	/**
	 * Returns the article type, or -1 when the list is empty or position is past its end.
	 */
	protected int getArticleType(int position) {
		int result = -1;
		if (mPageDetailList.size() > 0 && position < mPageDetailList.size()) {
			result = mPageDetailList.get(position).getArticleType();
		}
		return result;
	}

	/**
	 * Does nothing until settings exist and the page's reader view is ready. It then closes the
	 * menu, resets the request guards, starts the timeout, pushes settings, refreshes the data,
	 * and marks the page unfinished so highlight restore is allowed again. The body comes from the
	 * cache first. Collect_Article mode always reads local content. Other modes read locally only
	 * when the article is collected, and otherwise request a sync whose result comes back through
	 * onArticleDataSyncDone.
	 */
	protected void changePage(int position) {
		Log.d(TAG, "changePage position = " + position);
		if (settingData != null) {
			if (checkFragmentRenderViewIsReady(position)) {
				closeMenu();
				isCollecting = false;
				isLikeing = false;
				loadingQuee++;
				setLoadingTimer(position, loadingQuee);
				setRenderViewSettingData(position, settingData);
				updateArticleData(position);

				String articleID = getArticleID(position);
				int articleType = getArticleType(position);
				ArticleBookData pageData = getArticlePageData(position);
				if (pageData != null) {
					pageData.setIsPageFinished(false);
				}
				Log.d(TAG, "changePage articleID = " + articleID);
				Log.d(TAG, "changePage articleType = " + articleType);
				// Web articles report a visit to their source link each time their page is shown.
				if (articleType == BookDBManager.COLLECTED_TYPE_WEB_ARTICLE) {
					if (pageData != null) {
						sendVisitWebSite(pageData.getLink());
					}
				}

				if (mBodyCacheBodyList.containsKey(articleID)) {
					updateCacheList(articleID,
							mBodyCacheBodyList.get(articleID));
					loadPage(position, mBodyCacheBodyList.get(articleID));
				} else {
					if (mEnterType == BookSelfType.Collect_Article) {
						String body = getArticleContent(articleID, articleType);
						updateCacheList(articleID, body);
						loadPage(position, body);
					} else {
						if (getCollectType(pageData.getDownloadStatus()) == COLLECT_TYPE_COLLECT) {
							String body = getArticleContent(articleID,
									articleType);
							updateCacheList(articleID, body);
							loadPage(position, body);
						} else {
							// In Recommend mode, a synced article leaves a temp file behind. Its
							// id is queued so delArticleFile can remove it on exit unless it was
							// collected meanwhile.
							if (mEnterType == BookSelfType.Recommend_Article) {
								addArticleIDDelList(articleType, articleID);
							}
							syncArticleData(articleID, articleType);
						}
					}
				}
			}
		}
	}

	protected String getArticleContent(String articleID, int articleType) {
		return CollectArticleLogic.getInstance().getArticleContent(
				SystemManager.getInstance().getCurrentUser(), articleID,
				articleType);
	}

	/**
	 * Only starts the sync. The body arrives later as a WebArticlesContentEvent, which is
	 * delivered only while the activity is registered on the bus.
	 */
	protected void syncArticleData(String articleID, int articleType) {
		Log.d(TAG, "syncArticleData articleID = " + articleID
				+ ", articleType = " + articleType);
		CollectArticleLogic.getInstance().syncArticleContent(
				SystemManager.getInstance().getCurrentUser(), articleID,
				articleType);
	}

	/**
	 * Inserts or refreshes the body and moves its id to the newest end. On a sixth entry it evicts
	 * the oldest. Example: the cache holds a, b, c, d, e; adding f removes a, while re-adding c
	 * only moves c to the end. A null id or body is ignored.
	 */
	private void updateCacheList(String articleID, String body) {
		if (articleID != null && body != null) {
			mBodyCacheBodyList.put(articleID, body);

			mBodyCacheIDList.remove(articleID);
			mBodyCacheIDList.add(articleID);
			if (mBodyCacheBodyList.size() > 5) {
				mBodyCacheBodyList.remove(mBodyCacheIDList.getFirst());
				mBodyCacheIDList.removeFirst();
			}
		}
	}

	/**
	 * Handles a sync reply only if its article is still the visible page. A reply for a page
	 * already swiped away is dropped and not cached. On failure the global loading view is removed
	 * and the page's own fail view is shown.
	 */
	@Subscribe
	public void onArticleDataSyncDone(WebArticlesContentEvent event) {
		if (event instanceof WebArticlesContentEvent) {
			Log.d(TAG, "onArticleDataSyncDone");
			if (!event.isError()) {
				Log.d(TAG,
						"onArticleDataSyncDone event.getArticleId() = "
								+ event.getArticleId());
				int position = getArticleIDPosition(event.getArticleId());
				Log.d(TAG, "onArticleDataSyncDone position = " + position);
				Log.d(TAG, "onArticleDataSyncDone currentPage = " + currentPage);
				if (position == currentPage) {
					updateCacheList(event.getArticleId(), event.getContent());
					loadPage(position, event.getContent());
				}
			} else {
				Log.d(TAG,
						"onArticleDataSyncDone Sync Error, Error Code = "
								+ event.getErrorCode());
				final int position = getArticleIDPosition(event.getArticleId());
				Log.d(TAG, "onArticleDataSyncDone fail position = " + position);
				Log.d(TAG, "onArticleDataSyncDone fail currentPage = "
						+ currentPage);
				if (position == currentPage) {
					closeLoadingView();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showFragmentLoadingFailView(position,
									ReaderLoadingViewStatus.DISPLAY_FAIL);
						}
					});
				}
			}
		}
	}

	/**
	 * Called when the page script reports that rendering finished. It starts read timing and stops
	 * the load timeout by zeroing startLoadingTime. It marks the page finished so later restore
	 * requests (action 5) are skipped. For the visible page it also prepares the neighbours and
	 * closes that page's loading view.
	 */
	private void onPageFinished(int articleType, String articleID) {
		Log.d(TAG, "onPageFinished articleID = " + articleID);
		int finishedPosition = getArticleIDPosition(articleID);
		mReadStartTime = System.currentTimeMillis();
		startLoadingTime = 0;
		ArticleBookData pageData = getArticlePageData(finishedPosition);
		if (pageData != null) {
			pageData.setIsPageFinished(true);
		}

		if (finishedPosition != -1 && finishedPosition == currentPage) {
			reloadOtherLoadingView(finishedPosition);
			closeReaderLoadingView(finishedPosition);
		}

		if (loadingView != null) {
			closeLoadingView();
		}

		// The first finished page that is also the visible one shows the reader alert. The flag
		// keeps it from appearing again in this activity.
		if (!mReaderAlertViewIsShow) {
			if (finishedPosition == currentPage) {
				mReaderAlertViewIsShow = true;
				toggleReaderAlert();
			}
		}
	}

	/**
	 * Loads only the visible page. The fragment first receives the ArticleBookData, then the base
	 * path that CollectArticleLogic gives for this user and article, together with the body.
	 */
	protected void loadPage(int position, String webBody) {
		Log.d(TAG, "loadPage position = " + position);
		Log.d(TAG, "loadPage currentPage = " + currentPage);
		if (position == currentPage) {
			ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
			ArticleBookData data = getArticlePageData(position);
			// The comparison against "" checks content, so an empty body is not loaded.
			if (pagerFragment != null && webBody != null && !webBody.equals("")
					&& data != null) {
				pagerFragment.setArticleData(data);
				String path = CollectArticleLogic.getInstance()
						.getArticleBasePathForWebView(
								SystemManager.getInstance().getCurrentUser(),
								data.getArticleID(), data.getArticleType());
				pagerFragment.loadPage(path, webBody);
			}
		}
	}

	protected void showFragmentLoadingView(int position) {
		ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
		if (pagerFragment != null) {
			pagerFragment.showLoadingView();
		}
	}

	/**
	 * Returns false when there is no fragment, which makes changePage a no-op for that position.
	 */
	private boolean checkFragmentRenderViewIsReady(int position) {
		ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
		if (pagerFragment != null) {
			return pagerFragment.getReaderViewIsReady();
		} else {
			return false;
		}
	}

	/**
	 * Posted to mHandler so the fragment's loading view closes on the main thread after the
	 * current event.
	 */
	protected void closeReaderLoadingView(final int position) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
				if (pagerFragment != null) {
					pagerFragment.closeReaderLoadingView();
				}
			}
		});
	}

	protected void showFragmentLoadingFailView(int position,
			ReaderLoadingViewStatus status) {
		ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
		if (pagerFragment != null) {
			pagerFragment.showLoadingFailView(status);
		}
	}

	/**
	 * Dispatches highlight actions from the page script. 0 inserts, 1 saves the line and opens the
	 * note editor, 2 deletes, 3 records index→content, and 4 recolours. 5 restores saved
	 * highlights, but only for the visible page and only before it has finished rendering.
	 */
	@Subscribe
	public void onChangeHightLight(ArticleHightLightEvent event) {
		if (event instanceof ArticleHightLightEvent) {
			if (event != null) {
				switch (event.getActionType()) {
				case 0:
					onInsertHighLight(event.getArticleType(),
							event.getArticleID(), event.getObj(),
							event.getHighlightIndex());
					break;

				case 1:
					onEditCommentPop(event.getArticleType(),
							event.getArticleID(), event.getObj(),
							event.getHighlightIndex());
					break;

				case 2:
					onRemoveHighLight(event.getArticleType(),
							event.getArticleID(), event.getObj());
					break;

				case 3:
					getHighlightPositionReturn(event.getArticleType(),
							event.getArticleID(), event.getHighlightIndex(),
							event.getObj());
					break;

				case 4:
					onChangeHighLightColor(event.getArticleType(),
							event.getArticleID(), event.getObj(),
							event.getColor());
					break;

				case 5:
					int position = getArticleIDPosition(event.getArticleID());
					if (position == currentPage) {
						ArticleBookData pageData = getArticlePageData(position);
						if (pageData != null) {
							if (!pageData.getIsPageFinished()) {
								restoreHightLight(event.getArticleType(),
										event.getArticleID());
							}
						}
					}
					break;

				default:
					break;
				}
			}
		}
	}

	private void onInsertHighLight(int articleType, String articleID,
			String content, String highlightIndex) {
		Log.d(TAG, "onInsertHighLight articleType = " + articleType);
		Log.d(TAG, "onInsertHighLight articleID = " + articleID);
		Log.d(TAG, "onInsertHighLight content = " + content);
		Log.d(TAG, "onInsertHighLight highlightIndex = " + highlightIndex);

		String userId = SystemManager.getInstance().getCurrentUser();
		insertHightLight(userId, articleID, articleType, content,
				highlightIndex);
	}

	/**
	 * Builds and saves the line synchronously through getBookDrawLine, then sends it through
	 * mHandler. The editor therefore opens after the current bus callback returns, with the line
	 * and its ids in the message.
	 */
	private void onEditCommentPop(int articleType, String articleID,
			String content, String highlightIndex) {
		Log.d(TAG, "onEditCommentPop articleType = " + articleType);
		Log.d(TAG, "onEditCommentPop articleID = " + articleID);
		Log.d(TAG, "onEditCommentPop content = " + content);
		Log.d(TAG, "onEditCommentPop highlightIndex = " + highlightIndex);

		String userId = SystemManager.getInstance().getCurrentUser();
		Message msg = Message.obtain();
		msg.what = SHOW_DRAWLINE_VIEW;
		msg.obj = getBookDrawLine(userId, articleID, articleType, content,
				highlightIndex);
		Bundle bundle = new Bundle();
		bundle.putString("articleID", articleID);
		bundle.putInt("articleType", articleType);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void onRemoveHighLight(int articleType, String articleID,
			String content) {
		Log.d(TAG, "onRemoveHighLight articleType = " + articleType);
		Log.d(TAG, "onRemoveHighLight articleID = " + articleID);
		Log.d(TAG, "onRemoveHighLight content = " + content);
		String userId = SystemManager.getInstance().getCurrentUser();
		deleteHightLight(userId, articleID, articleType, content);
	}

	/**
	 * Records the content reported for a highlight index. index must be a decimal integer string,
	 * or Integer.valueOf throws NumberFormatException.
	 */
	private void getHighlightPositionReturn(int articleType, String articleID,
			String index, String content) {
		Log.d(TAG, "getHighlightPositionReturn articleType = " + articleType);
		Log.d(TAG, "getHighlightPositionReturn articleID = " + articleID);
		Log.d(TAG, "getHighlightPositionReturn index = " + index);
		Log.d(TAG, "getHighlightPositionReturn content = " + content);

		mDrawLinePosMap.put(Integer.valueOf(index), content);

		int mdsize = mDrawLineMap.size();
		int posize = mDrawLinePosMap.size();
	}

	private void onChangeHighLightColor(int articleType, String articleID,
			String content, String color) {
		Log.d(TAG, "onChangeHighLightColor articleType = " + articleType);
		Log.d(TAG, "onChangeHighLightColor articleID = " + articleID);
		Log.d(TAG, "onChangeHighLightColor content = " + content);
		Log.d(TAG, "onChangeHighLightColor color = " + color);
		String userId = SystemManager.getInstance().getCurrentUser();
		changeHighLightColor(userId, articleID, articleType, content, color);
	}

	/**
	 * onSaveBtn writes only the note. It builds a BookDrawLine whose _id is parsed from the
	 * IndexID string, so the matching saved row is updated. onFinishBtn clears and redraws the
	 * page's highlights so the edited note is reflected.
	 */
	private ArticleNoteFragment.ArticleNoteListener articleNoteListener = new ArticleNoteFragment.ArticleNoteListener() {
		@Override
		public void onSaveBtn(WebArticleNote data) {
			Log.d(TAG, "onSaveBtn data.getArticleType = " + data.getArticleType());
			Log.d(TAG, "onSaveBtn data.getArticleID = " + data.getArticleID());
			Log.d(TAG, "onSaveBtn data.getIndexID = " + data.getIndexID());
			Log.d(TAG, "onSaveBtn data.getNote = " + data.getNote());
			
			String userId = SystemManager.getInstance().getCurrentUser();
			BookDrawLine mDrawline = new BookDrawLine(userId, "");
			mDrawline.articleId = data.getArticleID();
			mDrawline._id = Long.valueOf(data.getIndexID());
			mDrawline.type = data.getArticleType();
			mDrawline.note = data.getNote();
			CollectArticleLogic.getInstance().updateArticleDrawLineNote(mDrawline);
		}

		@Override
		public void onFinishBtn(int articleType, String articleID) {
			Log.d(TAG, "onFinishBtn articleType = " + articleType);
			Log.d(TAG, "onFinishBtn articleID = " + articleID);
			
			removeHighlight(articleID);
			restoreHightLight(articleType, articleID);
		}
	};

	/**
	 * Looks up the saved row whose start and end offsets match drawLine and copies its id, note,
	 * time, content, colour and chapter into a MyDocumentData. When no row matches, those fields
	 * stay unset. Tablets get a dialog; other devices get an ArticleNoteFragment that slides in
	 * from the bottom and is added to the back stack.
	 */
	private void showEditNoteView(int articleType, String articleID,
			BookDrawLine drawLine) {
		Log.d(TAG, "showEditNoteView articleType = " + articleType);
		Log.d(TAG, "showEditNoteView articleID = " + articleID);
		Log.d(TAG, "showEditNoteView drawLine = " + drawLine);
		if (drawLine != null) {
			String userId = SystemManager.getInstance().getCurrentUser();
			MyDocumentData mydocdata = new MyDocumentData();
			mydocdata.setUserid(userId);
			Cursor cursor = BookDBManager.getInst().getArticleDrawLineByObj(
					userId, articleID, articleType,
					String.valueOf(drawLine.getStartOffset()),
					String.valueOf(drawLine.getEndOffset()));
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					mydocdata.setIndexId(cursor.getString(cursor
							.getColumnIndexOrThrow(BookDrawLineTable._id)));
					mydocdata.setNote(cursor.getString(cursor
							.getColumnIndexOrThrow("note")));
					mydocdata.setLastModifiedTime(cursor.getString(cursor
							.getColumnIndexOrThrow("lastModifiedTime")));
					mydocdata.setContent(cursor.getString(cursor
							.getColumnIndexOrThrow("content")));
					mydocdata.setColor(cursor.getString(cursor
							.getColumnIndexOrThrow("color")));
					mydocdata.setChapter(cursor.getString(cursor
							.getColumnIndexOrThrow("chapter")));
				}
				cursor.close();
			}

			if (SystemManager.getInstance().isPad()) {
				Dialog editdialog = new ArticleNoteDialog(this,
						R.style.MydocumentDialog, articleType, articleID,
						mydocdata, articleNoteListener);
				// The second setSoftInputMode call replaces the flags set by the first, so it
				// repeats adjust-resize together with the always-hidden state.
				editdialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editdialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				editdialog.show();
			} else {
				Log.d(LOGTAG,
						"indexId: " + mydocdata.getIndexId() + ","
								+ mydocdata.getLastModifiedTime());
				Log.d(LOGTAG, "getNote: " + mydocdata.getNote());
				Bundle bundle = new Bundle();
				bundle.putInt("ArticleType", articleType);
				bundle.putString("ArticleID", articleID);
				bundle.putString("IndexID", mydocdata.getIndexId());
				bundle.putString("Note", mydocdata.getNote());
				ArticleNoteFragment fragment = new ArticleNoteFragment();
				fragment.setArticleNoteListener(articleNoteListener);
				fragment.setArguments(bundle);
				addFragment(fragment,
						R.anim.bottom_in, R.anim.fragment_out,
						R.anim.fragment_out, R.anim.bottom_out);
			}
		}
	}

	/**
	 * Clears every highlight drawn on the page of articleID. An id that is not in the list does
	 * nothing.
	 */
	private void removeHighlight(String articleID) {
		int target = getArticleIDPosition(articleID);
		Log.d(TAG, "removeHighlight articleID = " + articleID + " , target position = " + target);
		if (target != -1) {
			ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(target);
			if (pagerFragment != null) {
				pagerFragment.removeAllHighlight();
			}
		}
	}

	/**
	 * Resolves the page for articleID and redraws its saved highlights. A missing page or fragment
	 * does nothing.
	 */
	private void restoreHightLight(int articleType, String articleID) {
		Log.d(TAG, "restoreHightLight articleType = " + articleType
				+ " , articleID = " + articleID);
		int target = getArticleIDPosition(articleID);
		if (target != -1) {
			ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(target);
			if (pagerFragment != null) {
				String userId = SystemManager.getInstance().getCurrentUser();
				restoreHightLight(userId, articleID, articleType,
						pagerFragment);
			}
		}
	}

	/**
	 * Both message kinds carry "articleID" and "articleType" in the data bundle. A message missing
	 * either key is ignored. The redraw clears first and then restores, so the page ends up
	 * showing exactly the rows stored in the database.
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case RE_QUERY_DRAWLINE_TAG: {
					Log.d(TAG, "RE_QUERY_DRAWLINE_TAG");
					Bundle reDrawData = msg.getData();
					Log.d(TAG, "RE_QUERY_DRAWLINE_TAG data = " + reDrawData);
					if (reDrawData != null
							&& reDrawData.containsKey("articleType")
							&& reDrawData.containsKey("articleID")) {
						removeHighlight(reDrawData.getString("articleID"));
						restoreHightLight(reDrawData.getInt("articleType"),
								reDrawData.getString("articleID"));
					}
					break;
				}

				case SHOW_DRAWLINE_VIEW: {
					BookDrawLine drawLine = (BookDrawLine) msg.obj;
					Bundle showDrawData = msg.getData();
					if (showDrawData != null
							&& drawLine != null
							&& showDrawData.containsKey("articleType")
							&& showDrawData.containsKey("articleID")) {
						showEditNoteView(showDrawData.getInt("articleType"),
								showDrawData.getString("articleID"), drawLine);
					}
					break;
				}

				default:
					break;
				}
			}
		};
	}

	/**
	 * Looks up the header buttons inside the header bar view. It creates the zoom view once and
	 * adds it with addContentView so it covers the whole window, hidden until openImage shows it.
	 */
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.article_preview_pager);
		popLayout = (FrameLayout) findViewById(R.id.article_popLayout);
		readerHeaderBar = (ArticleReaderHeaderView) findViewById(R.id.article_reader_actionbar);
		btnBack = (ImageView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_back);
		btnReload = (ImageView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_reload);
		btnLike = (ImageView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_like);
		btnCollect = (ImageView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_collect);
		btnSetting = (ImageView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_setting);
		tvHeaderTitle = (TextView) readerHeaderBar.findViewById(R.id.article_reader_actionbar_title);

		if (zoomInView == null) {
			zoomInView = new EpubZoomInView(this);
		}
		zoomInView.setListener(zoomInListener);
		zoomInView.setVisibility(View.GONE);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.addContentView(zoomInView, param);
		
		btnBack.setOnClickListener(btnBackListener);
		btnReload.setOnClickListener(btnReloadListener);
		btnLike.setOnClickListener(btnLikeListener);
		btnCollect.setOnClickListener(btnCollectListener);
		btnSetting.setOnClickListener(btnSettingListener);
	}

	/**
	 * Same exit path as the final branch of onBackPressed: log the read time, delete Recommend
	 * temp files, then finish.
	 */
	private View.OnClickListener btnBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveReadTimeLog(currentPage);
			delArticleFile();
			ArticleReaderActivity.this.finish();
		}
	};

	private View.OnClickListener btnReloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			reloadPage();
		}
	};

	/**
	 * Needs a session. The icon is flipped before the request as immediate feedback. Example: a
	 * liked article shows the unlike icon at once. isLikeing then blocks repeat taps until
	 * updateArticleData sees the stored like change or the page changes.
	 */
	private View.OnClickListener btnLikeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (UserPreferencesManager.getInstance().isSessionExist()) {
				String articleID = getArticleID(currentPage);
				int articleType = getArticleType(currentPage);
				ArticleBookData data = getArticlePageData(currentPage);

				if (data != null) {
					if (articleID != null
							&& articleType != -1) {
						if (!isLikeing) {
							if (data.getIsLike()) {
								btnLike.setBackgroundResource(R.drawable.icon_unlike);
							} else {
								btnLike.setBackgroundResource(R.drawable.icon_like);
							}
							isLikeing = true;
							CollectArticleLogic.getInstance().pressLikeArticle(
									SystemManager.getInstance()
											.getCurrentUser(), articleID,
									articleType);
						} else {
							showDialog("處理中，請稍候");
						}
						closeMenu();
					}
				}
			} else {
				showDialog("請登入使用更多功能");
			}
		}
	};

	/**
	 * Needs a session. A collected article is removed, an uncollected one starts collecting, and
	 * one still in progress only shows a wait toast. isCollecting is set before the request and
	 * cleared by updateArticleData once the status leaves the in-progress range, or by a page
	 * change.
	 */
	private View.OnClickListener btnCollectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (UserPreferencesManager.getInstance().isSessionExist()) {
				String articleID = getArticleID(currentPage);
				int articleType = getArticleType(currentPage);
				ArticleBookData data = getArticlePageData(currentPage);
				if (data != null) {
					if (articleID != null
							&& articleType != -1) {
						if (!isCollecting) {
							isCollecting = true;
							int collectType = getCollectType(data
									.getDownloadStatus());
							Log.d(TAG,
									"btnCollectListener articleID = "
											+ articleID);
							Log.d(TAG, "btnCollectListener articleType = "
									+ articleType);
							Log.d(TAG, "btnCollectListener collectType = "
									+ collectType);
							if (collectType == COLLECT_TYPE_COLLECT) {
								Log.d(TAG,
										"btnCollectListener removeCollectArticle");
								removeCollectArticle(articleType, articleID);
							} else if (collectType == COLLECT_TYPE_UNCOLLECT) {
								Log.d(TAG,
										"btnCollectListener startCollectArticle");
								startCollectArticle(articleType, articleID);
							} else {
								showDialog("收藏中，請稍候");
							}
						} else {
							showDialog("收藏中，請稍候");
						}
						closeMenu();
					}
				}
			} else {
				showDialog("請登入使用更多功能");
			}
		}
	};

	private void removeCollectArticle(int articleType, String articleID) {
		CollectArticleLogic.getInstance().removeCollerctArticle(
				SystemManager.getInstance().getCurrentUser(), articleID,
				articleType, ArticleReaderActivity.this, null);
	}

	/**
	 * Starts a collect only for web and recommended types. Any other type sends nothing, and
	 * isCollecting stays set until the data is refreshed or the page changes.
	 */
	private void startCollectArticle(int articleType, String articleID) {
		Log.d(TAG, "startCollectArticle");
		if (articleType == BookDBManager.COLLECTED_TYPE_WEB_ARTICLE) {
			Log.d(TAG,
					"startCollectArticle COLLECTED_TYPE_WEB_ARTICLE , articleType = "
							+ articleType + " , articleID = " + articleID);
			CollectArticleLogic.getInstance().startCollectWebArticle(
					SystemManager.getInstance().getCurrentUser(), articleID, mEnterType);
		} else if (articleType == BookDBManager.COLLECTED_TYPE_VIP_ARTICLE) {
			Log.d(TAG,
					"startCollectArticle COLLECTED_TYPE_VIP_ARTICLE , articleType = "
							+ articleType + " , articleID = " + articleID);
			CollectArticleLogic.getInstance().startCollectVIPArticle(
					SystemManager.getInstance().getCurrentUser(), articleID, mEnterType);
		}
	}

	/**
	 * Runs only in Web and Recommend modes. Each time the loader's query reloads, the visible
	 * page's data is refreshed. If the header bar is showing, it is redrawn on the handler so the
	 * like and collect icons follow the database.
	 */
	private void initLoader() {
		Log.d(TAG, "initLoader");
		if (mEnterType == BookSelfType.Web_Article
				|| mEnterType == BookSelfType.Recommend_Article) {
			getSupportLoaderManager().initLoader(0, null,
					new LoaderManager.LoaderCallbacks<Cursor>() {
						@Override
						public Loader<Cursor> onCreateLoader(int id,
								Bundle args) {
							Log.d(TAG, "onCreateLoader");
							CursorLoader articleLoader = null;
							if (mEnterType == BookSelfType.Web_Article) {
								Log.d(TAG, "getWebArticlesLoader");
								articleLoader = CollectArticleLogic
										.getInstance().getWebArticlesLoader();
							} else if (mEnterType == BookSelfType.Recommend_Article) {
								Log.d(TAG, "getVIPArticlesLoader");
								articleLoader = CollectArticleLogic
										.getInstance().getVIPArticlesLoader();
							}
							return articleLoader;
						}

						@Override
						public void onLoadFinished(Loader<Cursor> loader,
								Cursor cursor) {
							Log.d(TAG, "onLoadFinished refreshHeaderBar");
							updateArticleData(currentPage);
							if (readerHeaderBar.isShown()) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										refreshHeaderBar();
									}
								});
							}
						}

						@Override
						public void onLoaderReset(Loader<Cursor> loader) {
						}
					});
		}
	}

	/**
	 * Builds the fallback settings: font size 16 on tablets and 15 otherwise, font level 1, margin
	 * 0, line height 1.0 and the day colours. getNewSettingData starts from these and copies the
	 * user's values over them.
	 */
	protected BookSetting getDefaultSettingData() {
		BookSetting settingData = new BookSetting(SystemManager.getInstance()
				.getCurrentUser());
		settingData.setLinkColor("#0000FF");
		if (SystemManager.getInstance().isPad()) {
			settingData.setFontSize("16");
		} else {
			settingData.setFontSize("15");
		}
		settingData.setBackgroundColor("#F4F4F4");
		settingData.setFontColor("#000000");

		settingData.keeppdfscale = false;
		settingData.setVertical(false);
		settingData.setFontLevel(1);
		settingData.setMargin(0);
		settingData.setLineHeight(1.0f);
		settingData.setBackgroundColor("#F4F4F4");
		return settingData;
	}

	/**
	 * Settings are stored per user. articleType is used only when no settings exist yet and the
	 * defaults are written back.
	 */
	protected void initSettingData(String userId, int articleType) {
		Log.d(TAG, "initSettingData userId = " + userId + " , articleType = "
				+ articleType);
		settingData = CollectArticleLogic.getInstance().getArticleSetting(
				userId);
		if (settingData == null) {
			Log.d(TAG, "initSettingData settingData is null");
			settingData = getDefaultSettingData();
			updateSettingData(userId, articleType, settingData);
		}
	}

	protected void updateSettingData(String userId, int articleType,
			BookSetting setting) {
		Log.d(TAG, "updateSettingData");
		CollectArticleLogic.getInstance().insertOrUpdateArticleSetting(userId,
				setting, articleType);
	}

	/**
	 * Hides the header bar and dismisses the setting popup. Page changes and the like and collect
	 * handlers call it so no stale menu stays on screen.
	 */
	private void closeMenu() {
		if (readerHeaderBar.isShown()) {
			readerHeaderBar.setVisibility(View.GONE);
		}

		closeSettingView();
	}

	/**
	 * De-duplicates by id only, so an id is queued once with the type it had the first time.
	 */
	private void addArticleIDDelList(int articleType, String articleID) {
		if (!mDelPageList.contains(articleID)) {
			mDelPageList.add(articleID);
			mDelPageTypeList.add(articleType);
		}
	}

	private void setRenderViewSettingData(int position, BookSetting settingData) {
		ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(position);
		if (pagerFragment != null) {
			pagerFragment.setSettingData(settingData);
		}
	}

	/**
	 * Showing the bar refreshes it first, so the title and icons match the current page's stored
	 * data.
	 */
	private void toggleMenu(String articleID) {
		if (readerHeaderBar.isShown()) {
			readerHeaderBar.setVisibility(View.GONE);
			headerBarToggleArticleID = null;
		} else {
			refreshHeaderBar();
			readerHeaderBar.setVisibility(View.VISIBLE);
			headerBarToggleArticleID = articleID;
		}
	}

	/**
	 * Maps a download status to a collect state. Statuses 1, 2 and 4 mean in progress, 7 means
	 * collected, and every other value means uncollected. Example: status 3 gives
	 * COLLECT_TYPE_UNCOLLECT.
	 */
	private int getCollectType(int downloadStatus) {
		if (downloadStatus == 2
				|| downloadStatus == 4
				|| downloadStatus == 1) {
			return COLLECT_TYPE_PROCESS;
		} else if (downloadStatus == 7) {
			return COLLECT_TYPE_COLLECT;
		} else {
			return COLLECT_TYPE_UNCOLLECT;
		}
	}

	/**
	 * Re-reads the page data, then sets the title and icons. Activated marks a collect in
	 * progress, selected marks a collected article, and neither marks an uncollected one. The like
	 * icon follows the stored like flag.
	 */
	private void refreshHeaderBar() {
		ArticleBookData data = getArticlePageData(currentPage);
		if (data != null) {
			updateArticleData(currentPage);
			tvHeaderTitle.setText(data.getTitle());

			int collectType = getCollectType(data.getDownloadStatus());
			Log.d(TAG, "refreshHeaderBar collectType = " + collectType);
			switch (collectType) {
			case COLLECT_TYPE_PROCESS:
				btnCollect.setActivated(true);
				btnCollect.setSelected(false);
				break;
			case COLLECT_TYPE_UNCOLLECT:
				btnCollect.setActivated(false);
				btnCollect.setSelected(false);
				break;
			case COLLECT_TYPE_COLLECT:
				btnCollect.setActivated(false);
				btnCollect.setSelected(true);
				break;
			default:
				break;
			}

			if (data.getIsLike()) {
				btnLike.setBackgroundResource(R.drawable.icon_like);
			} else {
				btnLike.setBackgroundResource(R.drawable.icon_unlike);
			}
		} else {
			showDialog("資料錯誤！");
		}
	}

	/**
	 * Dispatches events from a rendered page. Events with eventType -1 or a null article id are
	 * ignored. Type 0 opens the tapped image, link, phone number or email. 3 reloads the article's
	 * page, 1 and 2 are touches, 4 is render finished, and 5 is the button at the end of the
	 * article.
	 */
	@Subscribe
	public void getArticleClickEvent(ArticleRenderEvent event) {
		if (event instanceof ArticleRenderEvent) {
			Log.d(TAG, "getArticleClickEvent");
			if (event.getEventType() != -1
					&& event.getArticleID() != null) {
				Log.d(TAG,
						"getArticleClickEvent event.getType() = "
								+ event.getType() + ", event.getUrl() = "
								+ event.getUrl() + ", event.getArticleID() = "
								+ event.getArticleID()
								+ ", event.getEventType() = "
								+ event.getEventType());
				if (event.getType() != null
						&& event.getEventType() == 0
						&& event.getUrl() != null) {
					if (event.getType() == ArticleJSClient.HtmlElementType.IMG) {
						openImage(event.getUrl());
					} else if (event.getType() == ArticleJSClient.HtmlElementType.LINK) {
						openLinks(event.getUrl());
					} else if (event.getType() == ArticleJSClient.HtmlElementType.PHONE) {
						openPhone(event.getUrl());
					} else if (event.getType() == ArticleJSClient.HtmlElementType.EMAIL) {
						openEmail(event.getUrl());
					}
				} else if (event.getEventType() == 3) {
					int position = getArticleIDPosition(event.getArticleID());
					changePage(position);
				} else if (event.getEventType() == 1
						|| event.getEventType() == 2) {
					onTouchWebView(event.getEventType(),
							event.getArticleID(), event.getArticleType());
				} else if (event.getEventType() == 4) {
					onPageFinished(event.getArticleType(),
							event.getArticleID());
				} else if (event.getEventType() == 5) {
					onClickLastBtn(event.getArticleType(),
							event.getArticleID(),
							event.getLastBtnIsClickPdf());
				}
			}
		}
	}

	/**
	 * Acts only for articleType 1. It refreshes the data first so the download flags are current.
	 * If neither book is downloaded, it queues the PDF or regular book chosen by isPDF, or shows a
	 * toast when that book is already queued. Otherwise it opens a downloaded book, preferring the
	 * PDF. Example: the PDF is downloaded and isPDF is false, so the PDF book still opens.
	 */
	private void onClickLastBtn(int articleType, String articleID, boolean isPDF) {
		Log.d(TAG, "onClickLastBtn articleType = " + articleType
				+ " , articleID = " + articleID + " , isPDF = " + isPDF);
		if (articleID != null && articleType == 1) {
			int position = getArticleIDPosition(articleID);
			Log.d(TAG, "onClickLastBtn position = " + position);
			if (position != -1) {
				updateArticleData(position);
				ArticleBookData data = getArticlePageData(position);
				Log.d(TAG, "onClickLastBtn getPdfBookId = "
						+ data.getPdfBookId());
				Log.d(TAG, "onClickLastBtn getBookId = " + data.getBookId());
				String bookId;
				if (!data.getIsDownloaded() && !data.getPdfIsDownloaded()) {
					if (isPDF) {
						bookId = data.getPdfBookId();
					} else {
						bookId = data.getBookId();
					}
					Log.d(TAG, "onClickLastBtn Wait Download");
					if (DownloadLogic.getInstance().isBookInDownloadQueue(
							bookId)) {
						Log.d(TAG, "onClickLastBtn In Queue");
						Toast.makeText(this, "書籍下載中", Toast.LENGTH_SHORT).show();
					} else {
						Log.d(TAG, "onClickLastBtn Join Queue");
						BookInfo info = BookLogic.getInstance().getBookInfo(
								SystemManager.getInstance().getCurrentUser(),
								bookId);
						if (info != null) {
							DownloadLogic.getInstance().startDownload(
									SystemManager.getInstance()
											.getCurrentUser(), info,
									BookLogic.getInstance()
											.convertLogShelfType(mEnterType));
							Toast.makeText(
									this,
									"已將\""
											+ data.getTitle()
											+ "\"加入下載", Toast.LENGTH_SHORT)
									.show();
						} else {
							showDialog("查無此書籍資料");
						}
					}
				} else {
					if (data.getPdfIsDownloaded()) {
						bookId = data.getPdfBookId();
					} else {
						bookId = data.getBookId();
					}
					Log.d(TAG, "onClickLastBtn isDownloaded");
					BookLogic.getInstance().openBook(bookId, mEnterType, this);
				}
			}
		}
	}

	/**
	 * Reacts only to progress for the visible page's book or PDF book. At 100 percent the data is
	 * refreshed and the page redraws its end button. An error shows the event's message and
	 * refreshes the data.
	 */
	@Subscribe
	public void onBookDownloaded(
			DownloadTaskProgressEvent downloadProgressEvent) {
		if (downloadProgressEvent instanceof DownloadTaskProgressEvent) {
			Log.d(TAG, "onBookDownloaded");
			Log.d(TAG, "onBookDownloaded downloadProgressEvent.bookID = "
					+ downloadProgressEvent.getBookId());
			Log.d(TAG,
					"onBookDownloaded downloadProgressEvent.getPercentage = "
							+ downloadProgressEvent.getPercentage());

			ArticleBookData data = getArticlePageData(currentPage);
			if (data != null) {
				Log.d(TAG, "onBookDownloaded current bookID = "
						+ data.getBookId() + " pdfBookId = "
						+ data.getPdfBookId());
				if ((data.getBookId().equals(downloadProgressEvent.getBookId()))
						|| (data.getPdfBookId() != null && data.getPdfBookId()
								.equals(downloadProgressEvent.getBookId()))) {
					if (downloadProgressEvent.getPercentage() >= 100f) {
						Log.d(TAG, "onBookDownloaded updateStart");
						updateArticleData(currentPage);
						ArticleViewPagerFragment pagerFragment = getArticlePagerFragment(currentPage);
						if (pagerFragment != null) {
							pagerFragment.setArticleData(data);
							pagerFragment.refreshLastBtn();
						}
					} else {
						if (downloadProgressEvent.isError()) {
							showDialog(downloadProgressEvent.getErrorMsg());
							updateArticleData(currentPage);
						}
					}
				}
			}
		}
	}

	/**
	 * Touch type 1 toggles the header bar. Type 2 only hides a bar that is showing, so it never
	 * opens one.
	 */
	private void onTouchWebView(int eventType, String articleID,
			int articleType) {
		switch (eventType) {
		case 1:
			closeSettingView();
			toggleMenu(articleID);
			break;

		case 2:
			if (readerHeaderBar.isShown()) {
				closeSettingView();
				toggleMenu(articleID);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Logs the tapped link with whether the article is collected, then opens it with a VIEW
	 * intent. Any exception, for example when no app can handle the URI, shows a failure toast
	 * instead of crashing.
	 */
	private void openLinks(String url) {
		Log.d(TAG, "openLinks url = " + url);
		boolean isCollected = true;
		ArticleBookData data = getArticlePageData(currentPage);
		if (data != null) {
			int collectType = getCollectType(data.getDownloadStatus());
			if (collectType != COLLECT_TYPE_COLLECT) {
				isCollected = false;
			}
			saveLinkUrlLog(data.getArticleType(), data.getArticleID(),
					isCollected, url);
		}

		try {
			if (url.startsWith("hamibook://")) {
				finish(); // 若為APP內部超連結, 則關閉
			}
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			showDialog("連結「" + url + "」開啟失敗！");
		}
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
	 */
	private void openPhone(String value) {
		Log.d(TAG, "openPhone value = " + value);
		try {
			Uri uri = Uri.parse(value);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			showDialog("無法播打「" + value + "」此號碼！");
		}
	}

	/**
	 * Sends an ACTION_SEND intent with the tapped address as recipient and an empty subject and
	 * body.
	 */
	private void openEmail(String value) {
		Log.d(TAG, "openEmail value = " + value);
		String body = "";

		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("application/octet-stream");

		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { value });
		mail.putExtra(Intent.EXTRA_SUBJECT, "");
		mail.putExtra(Intent.EXTRA_TEXT, body);

		startActivity(mail);
	}

	/**
	 * Remote images are fetched by the zoom view itself. Other sources are decoded from local
	 * storage here.
	 */
	private void openImage(String src) {
		Log.d(TAG, "showImage src = " + src);
		zoomInView.setVisibility(View.VISIBLE);

		if (src.startsWith("http://") || src.startsWith("https://")) {
			zoomInView.setBitmapByUrl(src);
		} else {
			Bitmap bm = GetURLBitmap(src);
			zoomInView.setBitmap(bm);
		}
	}

	private Bitmap GetURLBitmap(String url) {
		try {
			if (url.startsWith("file:////")) {
				url = url.replace("file:////", "/");
			}

			File imgFile = new File(url);
			Log.d(TAG, "GetURLBitmap imgFile url = " + url);
			Log.d(TAG, "GetURLBitmap imgFile exists = " + imgFile.exists());

			if (imgFile.exists()) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;

				Bitmap bitmap = null;
				boolean isOOM = false;
				int sampleScale = 0;
				// retry with a coarser sample size after running out of memory
				do {
					isOOM = false;
					try {
						bitmap = BitmapFactory.decodeFile(
								imgFile.getAbsolutePath(), opt);

						if (bitmap.getWidth() > 2048) {
							opt.outWidth = 2048;
						}

						if (bitmap.getHeight() > 2048) {
							opt.outHeight = 2048;
						}

						if (bitmap.getWidth() > 2048
								|| bitmap.getHeight() > 2048) {
							bitmap.recycle();
							bitmap = BitmapFactory.decodeFile(
									imgFile.getAbsolutePath(), opt);
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						isOOM = true;
						sampleScale += 2;
						opt.inSampleSize = sampleScale;
						opt.outWidth = -1;
						opt.outHeight = -1;
					}
				} while ((isOOM) && (sampleScale < 9));

				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The bus is registered only while the activity is resumed. Sync replies, highlight actions
	 * and download progress that arrive while it is paused are not handled.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		delArticleFile();
	}

	/**
	 * Back first closes the image viewer, then the header bar and its popup, and only then leaves
	 * through the same exit steps as the back button.
	 */
	@Override
	public void onBackPressed() {
		if (zoomInView.getVisibility() == View.VISIBLE) {
			zoomInView.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
		} else {
			if (readerHeaderBar.isShown()) {
				if (popoutSettingView != null) {
					if (popoutSettingView.isShowing()) {
						popoutSettingView.dismiss();
					}
				}
				toggleMenu(null);
			} else {
				saveReadTimeLog(currentPage);
				delArticleFile();
				super.onBackPressed();
			}
		}
	}

	/**
	 * Only Recommend mode leaves temp files. Ids whose article has since been collected are
	 * dropped before deletion. The i-- re-checks the element that slid into the removed slot.
	 * Example: with [a, b] and a collected, a is removed and the loop next checks b at index 0.
	 */
	protected void delArticleFile() {
		if (mEnterType == BookSelfType.Recommend_Article) {
			if (mDelPageList.size() > 0) {
				for (int i = 0; i < mDelPageList.size(); i++) {
					int position = getArticleIDPosition(mDelPageList.get(i));
					ArticleBookData data = getArticlePageData(position);
					if (getCollectType(data.getDownloadStatus()) == COLLECT_TYPE_COLLECT) {
						mDelPageList.remove(i);
						i--;
					}
				} // 保留目前頁面的TXT(若為目前已收藏則不做刪除)

				CollectArticleLogic.getInstance().deleteVIPArticleTempFile(
						SystemManager.getInstance().getCurrentUser(),
						mDelPageList);
			}
		}
	}

	private void closeSettingView() {
		if (popoutSettingView != null) {
			if (popoutSettingView.isShowing()) {
				popoutSettingView.dismiss();
			}
		}
	}

	/**
	 * Builds a new popup and setting view on every open. The dismiss listener nulls
	 * popoutSettingView, so closeSettingView and the next tap see no stale popup.
	 */
	private void showSettingView(View v) {
		popoutSettingView = new QuickPopupViewC(v.getContext(),
				QuickPopupView.QuickOrientation.VERTICAL,
				QuickPopupView.QuickPositionPriority.DOWN, true,
				SystemManager.getInstance().convertDpToPixel(290f),
				SystemManager.getInstance().convertDpToPixel(250f),
				SystemManager.getInstance().convertDpToPixel(9f));

		popoutSettingView
				.setArrowUpImageResource(R.drawable.setting_arrow);

		mSettingView = new ArticleReaderSettingView(this, settingListener);
		popoutSettingView.addChildView(mSettingView);

		popoutSettingView.setOutsideTouchable(false);
		popoutSettingView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popoutSettingView = null;
			}
		});
		popoutSettingView.setFocusable(false);
		popoutSettingView.showAt(v, QuickPopupView.QuickPosition.BOTTOM);
	}

	private View.OnClickListener btnSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (popoutSettingView != null && popoutSettingView.isShowing()) {
				popoutSettingView.dismiss();
			} else {
				showSettingView(v);
			}
		}
	};

	private boolean mPageIsReSetting = false;
	/**
	 * Every setting handler sets mPageIsReSetting before applying a change, so taps are ignored
	 * until updateFragmentSetting clears it 300 ms later. A font tap that changes nothing, such as
	 * increasing at level 5, leaves the flag clear.
	 */
	private ArticleReaderSettingView.ArticleReaderSettingListener settingListener = new ArticleReaderSettingView.ArticleReaderSettingListener() {
		@Override
		public void OnTextSizeIncrease() {
			Log.d(TAG, "setting click OnTextSizeIncrease");
			if (!mPageIsReSetting) {
				int currentFontLevel = settingData.getFontLevel();
				if (currentFontLevel + 1 <= 5) {
					mPageIsReSetting = true;
					int articleType = getArticleType(currentPage);
					if (articleType != -1) {
						BookSetting newSettingData = getNewSettingData();
						newSettingData.setFontLevel(currentFontLevel + 1);
						updateSettingData(SystemManager.getInstance()
								.getCurrentUser(), articleType, newSettingData);
						updateFragmentSetting(currentPage, newSettingData);
					}
				}
			}
		}

		@Override
		public void OnTextSizeDecrease() {
			Log.d(TAG, "setting click OnTextSizeDecrease");
			if (!mPageIsReSetting) {
				int currentFontLevel = settingData.getFontLevel();
				if (currentFontLevel - 1 > 0) {
					mPageIsReSetting = true;
					int articleType = getArticleType(currentPage);
					if (articleType != -1) {
						BookSetting newSettingData = getNewSettingData();
						newSettingData.setFontLevel(currentFontLevel - 1);
						updateSettingData(SystemManager.getInstance()
								.getCurrentUser(), articleType, newSettingData);
						updateFragmentSetting(currentPage, newSettingData);
					}
				}
			}
		}

		@Override
		public void OnSettingMargin3() {
			Log.d(TAG, "setting click OnSettingMargin3");
			if (!mPageIsReSetting) {
				mPageIsReSetting = true;
				int articleType = getArticleType(currentPage);
				if (articleType != -1) {
					BookSetting newSettingData = getNewSettingData();
					newSettingData.setMargin(10);
					updateSettingData(SystemManager.getInstance()
							.getCurrentUser(), articleType, newSettingData);
					updateFragmentSetting(currentPage, newSettingData);
				}
			}
		}

		@Override
		public void OnSettingMargin2() {
			Log.d(TAG, "setting click OnSettingMargin2");
			if (!mPageIsReSetting) {
				mPageIsReSetting = true;
				int articleType = getArticleType(currentPage);
				if (articleType != -1) {
					BookSetting newSettingData = getNewSettingData();
					newSettingData.setMargin(5);
					updateSettingData(SystemManager.getInstance()
							.getCurrentUser(), articleType, newSettingData);
					updateFragmentSetting(currentPage, newSettingData);
				}
			}
		}

		@Override
		public void OnSettingMargin1() {
			Log.d(TAG, "setting click OnSettingMargin1");
			if (!mPageIsReSetting) {
				mPageIsReSetting = true;
				int articleType = getArticleType(currentPage);
				if (articleType != -1) {
					BookSetting newSettingData = getNewSettingData();
					newSettingData.setMargin(0);
					updateSettingData(SystemManager.getInstance()
							.getCurrentUser(), articleType, newSettingData);
					updateFragmentSetting(currentPage, newSettingData);
				}
			}
		}

		@Override
		public void OnSettingDayNight() {
			Log.d(TAG, "setting click OnSettingDayNight");
			if (!mPageIsReSetting) {
				mPageIsReSetting = true;
				int articleType = getArticleType(currentPage);
				if (articleType != -1) {
					BookSetting newSettingData = getNewSettingData();
					if (newSettingData.getBackgroundColor().equals(
							NIGHT_BACKCOLOR)) {
						newSettingData.setBackgroundColor(DAY_BACKCOLOR);
						newSettingData.setFontColor(DAY_FONTCOLOR);
					} else {
						newSettingData.setBackgroundColor(NIGHT_BACKCOLOR);
						newSettingData.setFontColor(NIGHT_FONTCOLOR);
					}
					refreshLoadingView(newSettingData);
					updateSettingData(SystemManager.getInstance()
							.getCurrentUser(), articleType, newSettingData);
					updateFragmentSetting(currentPage, newSettingData);
				}
			}
		}
	};

	/**
	 * Applies the settings to the page fragment on the handler. It replaces settingData there, so
	 * other code still sees the old settings until that runnable runs. The neighbours then get the
	 * new value. mPageIsReSetting is cleared 300 ms later to re-enable the setting buttons.
	 */
	private void updateFragmentSetting(final int position,
			final BookSetting newSettingData) {
		final ArticleViewPagerFragment fragment = getArticlePagerFragment(position);
		if (fragment != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "updateFragmentSetting position = "
							+ currentPage);
					fragment.updateSettingData(newSettingData);
					settingData = newSettingData;
					reloadOtherLoadingView(position);
				}
			});

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPageIsReSetting = false;
				}
			}, 300);
		}
	}

	/**
	 * Builds settings from the defaults and copies background, font level, line height and margin
	 * from the current ones. Font color follows the background: the night color on a night
	 * background, otherwise the default; the day/night handler sets it again when it runs.
	 */
	private BookSetting getNewSettingData() {
		BookSetting newSettingData = getDefaultSettingData();
		if (settingData != null) {
			newSettingData.setBackgroundColor(settingData.getBackgroundColor());
			if (NIGHT_BACKCOLOR.equals(settingData.getBackgroundColor())) {
				newSettingData.setFontColor(NIGHT_FONTCOLOR);
			}
			newSettingData.setFontLevel(settingData.getFontLevel());
			newSettingData.setLineHeight(settingData.getLineHeight());
			newSettingData.setMargin(settingData.getMargin());
		}

		return newSettingData;
	}

	/**
	 * Accepts 2 or 4 animation resource ids. Any other count adds no animations. The fragment
	 * replaces the main layout and goes on the back stack, so Back pops it.
	 * executePendingTransactions makes the change take effect before this method returns.
	 */
	@Override
	public void addFragment(Fragment fragment, int... args) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		switch (args.length) {
		case 2:
			ft.setCustomAnimations(args[0], args[1]);
			break;
		case 4:
			ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
			break;
		}
		ft.replace(R.id.article_reader_main_layout, fragment);
		ft.addToBackStack(null);
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void login() {
	}

	@Override
	public Activity getActivity() {
		return null;
	}

	/**
	 * Works only for the visible page. Overlapping saved highlights are deleted, keeping the note
	 * of the last one that had a note. If any delete returns 0 the method returns without saving.
	 * The new line takes the id and note of a row at its exact offsets, an overlap note replaces
	 * that note, and the line is saved and indexed.
	 */
	private void insertHightLight(String userId, String articleId,
			int articleType, String content, String highlightIndex) {
		Log.d(TAG, "insertHightLight content = " + content
				+ " , highlightIndex = " + highlightIndex);
		int position = getArticleIDPosition(articleId);
		if (position == currentPage) {
			String oldNote = "";
			List<BookDrawLine> overLapDLlist = CollectArticleLogic
					.getInstance().parseArticleOverLapContent(userId,
							articleId, articleType, content);
			if (overLapDLlist != null) {
				for (BookDrawLine overLapDL : overLapDLlist) {
					if (overLapDL != null) {
						oldNote = overlapNote(articleId, articleType, overLapDL, oldNote);
						
						if (CollectArticleLogic.getInstance().deleteDrawLine(
								overLapDL) == 0) {
							return;
						}
					}
				}
			}

			BookDrawLine insertDrawLine = CollectArticleLogic.getInstance()
					.parseArticleHightLightContent(userId, articleId,
							articleType, content);
			if (insertDrawLine != null) {
				Cursor c = BookDBManager.getInst().getArticleDrawLineByObj(
						insertDrawLine.getUserId(), articleId, articleType,
						String.valueOf(insertDrawLine.getStartOffset()),
						String.valueOf(insertDrawLine.getEndOffset()));
				if (c != null) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						insertDrawLine
								.set_id(c.getLong(c
										.getColumnIndex(BookDrawLineTable._id)));

						insertDrawLine.setNote(c.getString(c
								.getColumnIndex("note")));
					}

					c.close();
				}

				if (!oldNote.equals("")) {
					insertDrawLine.setNote(oldNote);
				}

				int ret = CollectArticleLogic.getInstance().saveDrawLineByObj(
						insertDrawLine, articleId, articleType);

				if (highlightIndex != null) {
					mDrawLineMap.put(Integer.valueOf(highlightIndex),
							insertDrawLine);
				}
				Log.d(LOGTAG, "onInsertHighLight ,ret:" + ret + ",note:"
						+ insertDrawLine.getNote() + ",highlightIndex:"
						+ highlightIndex);
			}

			// An insertion that removed overlaps triggers a full redraw. Otherwise the counters
			// are compared: after restoreHightLight drew 3 highlights, the third insertion without
			// overlaps makes both counts 3 and clears isRestoringDLing.
			mInsertDLCount++;
			if (overLapDLlist != null) {
				sendRestoryHightLightHandle(articleType, articleId);
			} else {
				if (mInsertDLCount == mRestoringDLCount) {
					isRestoringDLing = false;
				}
				if (isRestoringDLing) {

				} else {
				}
			}
		}
	}

	/**
	 * Parses the highlight from the script content and deletes its row. The page is redrawn only
	 * when at least one row was deleted.
	 */
	private void deleteHightLight(String userId, String articleId,
			int articleType, String content) {
		Log.d(TAG, "deleteHightLight articleId = " + articleId
				+ " , articleType = " + articleType + " , content = " + content);
		BookDrawLine deleteDrawLine = CollectArticleLogic.getInstance()
				.parseArticleHightLightContent(userId, articleId, articleType,
						content);
		int ret = CollectArticleLogic.getInstance().deleteDrawLine(
				deleteDrawLine);
		if (ret > 0) {
			sendRestoryHightLightHandle(articleType, articleId);
		}
	}

	/**
	 * Clears both index maps, then sends every saved row for the article to the page as a node
	 * string. Example: start 10, end 25 and no colour give "['10','25','#aabbcc']". The counters
	 * and isRestoringDLing are reset only when at least one row exists.
	 */
	private void restoreHightLight(String userId, String articleId,
			int articleType, ArticleViewPagerFragment pagerFragment) {
		mDrawLineMap.clear();
		mDrawLinePosMap.clear();

		Cursor c = BookDBManager.getInst().getBookDrawLineByArticleId(userId,
				articleId, articleType);
		if (c != null) {
			Log.d(TAG, "restoreHightLight c.getCount() = " + c.getCount());
			if (c.moveToFirst()) {
				isRestoringDLing = true;
				mRestoringDLCount = 0;
				mInsertDLCount = 0;
				do {
					String datas[] = new String[] {
							c.getString(c
									.getColumnIndex("startOffset")),
							c.getString(c
									.getColumnIndex("endOffset")),
							c.getString(c
									.getColumnIndex("color")), };

					if (datas[2] == null) {
						datas[2] = "#aabbcc";
					}

					String node = "['" + datas[0] + "','" + datas[1] + "','"
							+ datas[2] + "']";
					pagerFragment.restoreHighlightNode(node);
					mRestoringDLCount++;
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Adopts the id and note of the row at the same offsets so the save updates that row. An empty
	 * color keeps the colour parsed from the content. The page is redrawn when the save returns a
	 * positive result.
	 */
	private void changeHighLightColor(String userId, String articleId,
			int articleType, String content, String color) {
		Log.d(TAG, "changeHighLightColor articleId = " + articleId
				+ " , articleType = " + articleType + " , content = " + content
				+ " , color = " + color);
		BookDrawLine drawLine = CollectArticleLogic.getInstance()
				.parseArticleHightLightContent(userId, articleId, articleType,
						content);

		Cursor c = BookDBManager.getInst().getArticleDrawLineByObj(userId,
				articleId, articleType, String.valueOf(drawLine.getStartOffset()),
				String.valueOf(drawLine.getEndOffset()));
		if (c.getCount() > 0) {
			c.moveToFirst();
			drawLine.set_id(c.getLong(c.getColumnIndex(BookDrawLineTable._id)));
			drawLine.setNote(c.getString(c
					.getColumnIndex("note")));
		}
		c.close();

		if (!color.equals("")) {
			drawLine.setColor(color);
		}

		int ret = BookLogic.getInstance().saveDrawLineByObj(drawLine, true);
		Log.d(TAG, "changeHighLightColor saveDrawLineByObj = " + ret);
		if (ret > 0) {
			sendRestoryHightLightHandle(articleType, articleId);
		}
	}

	/**
	 * Sends the redraw through mHandler rather than calling it directly, so it runs on the main
	 * thread after the current database work and bus callback finish.
	 */
	private void sendRestoryHightLightHandle(int articleType, String articleID) {
		Log.d(TAG, "sendRestoryHightLightHandle articleType = " + articleType);
		Log.d(TAG, "sendRestoryHightLightHandle articleID = " + articleID);
		Message msg = Message.obtain();
		msg.what = RE_QUERY_DRAWLINE_TAG;
		Bundle bundle = new Bundle();
		bundle.putString("articleID", articleID);
		bundle.putInt("articleType", articleType);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * The note stored at an overlapping highlight's offsets, or oldNote when it has none.
	 */
	private String overlapNote(String articleId, int articleType, BookDrawLine overLapDL, String oldNote) {
		Cursor oc = BookDBManager.getInst()
				.getArticleDrawLineByObj(overLapDL.getUserId(),
						articleId, articleType,
						String.valueOf(overLapDL.getStartOffset()),
						String.valueOf(overLapDL.getEndOffset()));
		if (oc.getCount() > 0) {
			oc.moveToFirst();
			if (oc.getString(oc
					.getColumnIndex("note")) != null) {
				oldNote = oc.getString(oc
						.getColumnIndex("note"));
			}
		}
		oc.close();
		return oldNote;
	}

	/**
	 * Works like insertHightLight but always saves and returns the drawn line for the note editor.
	 * Overlaps are deleted without checking the result. A note from an overlapping highlight
	 * carries over and takes priority over the note stored at the exact offsets.
	 */
	private BookDrawLine getBookDrawLine(String userId, String articleId,
			int articleType, String content, String highlightIndex) {
		Log.d(TAG, "getBookDrawLine");
		String oldNote = "";
		List<BookDrawLine> overLapDLlist = CollectArticleLogic.getInstance()
				.parseArticleOverLapContent(userId, articleId, articleType,
						content);
		if (overLapDLlist != null) {
			for (BookDrawLine overLapDL : overLapDLlist) {
				if (overLapDL != null) {
					oldNote = overlapNote(articleId, articleType, overLapDL, oldNote);
					CollectArticleLogic.getInstance()
							.deleteDrawLine(overLapDL);
				}
			}
		}

		BookDrawLine insertDrawLine = CollectArticleLogic.getInstance()
				.parseArticleHightLightContent(userId, articleId, articleType,
						content);
		if (insertDrawLine != null) {
			Cursor c = BookDBManager.getInst().getArticleDrawLineByObj(
					insertDrawLine.getUserId(), articleId, articleType,
					String.valueOf(insertDrawLine.getStartOffset()),
					String.valueOf(insertDrawLine.getEndOffset()));
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					insertDrawLine.set_id(c.getLong(c
							.getColumnIndex(BookDrawLineTable._id)));
					insertDrawLine.setNote(c.getString(c
							.getColumnIndex("note")));
				}

				c.close();
			}

			if (!oldNote.equals("")) {
				insertDrawLine.setNote(oldNote);
			}

			CollectArticleLogic.getInstance().saveDrawLineByObj(insertDrawLine,
					articleId, articleType);
			if (highlightIndex != null) {
				mDrawLineMap.put(Integer.valueOf(highlightIndex),
						insertDrawLine);
			}
		}

		return insertDrawLine;
	}

	/**
	 * Posted, so it runs after any earlier posted showLoadingView and cannot be overtaken by it.
	 */
	private void closeLoadingView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				popLayout.removeView(loadingView);
			}
		});
	}

	private void showLoadingView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setLoadingView(ReaderLoadingViewStatus.DISPLAY_INIT);
			}
		});
	}

	/**
	 * Seconds at the last changePage. onPageFinished sets it to 0, and setLoadingTimer's timeout
	 * fires only while it is non-zero.
	 */
	private int startLoadingTime = 0;

	/**
	 * Shows the message as a toast when it is non-empty, then switches the global loading view to
	 * its fail state.
	 */
	private void showLoadingFailView(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (msg != null && !msg.equals("")) {
					showDialog(msg);
				}
				setLoadingView(ReaderLoadingViewStatus.DISPLAY_FAIL);
			}
		});
	}

	private void refreshLoadingView(BookSetting setting) {
		if (setting != null
				&& setting.getBackgroundColor().equals(NIGHT_BACKCOLOR)) {
			loadingView
					.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
		} else {
			loadingView
					.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.WHITE);
		}
	}

	private EpubZoomInView.EpubZoomInListener zoomInListener = new EpubZoomInView.EpubZoomInListener() {
		@Override
		public void onFinish() {
			zoomInView.setVisibility(View.GONE);
			mViewPager.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Creates the global loading view once, with a night or white background from the settings at
	 * that moment, and hides its back control. The style is reapplied on every call. A fail or
	 * timeout tap returns to the init state and reloads the page. popLayout is emptied first,
	 * which also removes a reader alert overlay.
	 */
	private void setLoadingView(ReaderLoadingViewStatus status) {
		if (loadingView == null) {
			if (settingData != null
					&& settingData.getBackgroundColor().equals(NIGHT_BACKCOLOR)) {
				loadingView = new com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView(
						this,
						Color.parseColor(ArticleReaderActivity.NIGHT_BACKCOLOR));
			} else {
				loadingView = new com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView(
						this, Color.WHITE);
			}
			loadingView.findViewById(R.id.reader_load_back).setVisibility(
					View.GONE);
			loadingView.setReaderLoadingViewListener(new ReaderLoadingViewListener() {
				@Override
				public void press(ReaderLoadingViewType type) {
					switch (type) {
					case PRESS_BACK:
						finish();
						break;
					case PRESS_FAIL:
					case PRESS_TIMEOUT:
						setLoadingView(ReaderLoadingViewStatus.DISPLAY_INIT);
						reloadPage();
						break;
					default:
						break;
					}
				}
			});
		}

		if (settingData != null
				&& settingData.getBackgroundColor().equals(NIGHT_BACKCOLOR)) {
			loadingView
					.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.EPUB_NIGHT_MODE);
		} else {
			loadingView
					.setReaderLoadingBgStyle(ReaderLoadingViewBgStyle.WHITE);
		}

		loadingView.setReaderLoadingStatus(status);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popLayout.removeAllViews();
		popLayout.addView(loadingView, params);
	}

	/**
	 * Posted to the handler. It shows the loading view, refreshes the neighbours, reruns
	 * changePage for the visible page and closes the menu, in that order.
	 */
	private void reloadPage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showLoadingView();
				reloadOtherLoadingView(currentPage);
				changePage(currentPage);
				closeMenu();
			}
		});
	}

	/**
	 * Posts the toast to mHandler, so it appears after the current callback returns and on the
	 * main thread.
	 */
	private void showDialog(final String value) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ArticleReaderActivity.this, value,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void sendVisitWebSite(String url) {
		CollectArticleLogic.getInstance().sendVisitWebSite(url);
	}

	private void saveLinkUrlLog(int articleType, String articleID,
			boolean isCollected, String url) {
		Log.d(TAG, "saveLinkUrlLog articleType = " + articleType
				+ " , articleID = " + articleID + " , isCollected = "
				+ isCollected + " , url = " + url);
		String userId = SystemManager.getInstance().getCurrentUser();
		CollectArticleLogic.getInstance().saveLinkUrlLog(userId, articleID,
				articleType, isCollected, url);
	}

	/**
	 * Logs reading time only while timing runs and the start is earlier than now. The start time,
	 * the collected flag and the shelf type go to CollectArticleLogic. Resetting to 0 makes a
	 * second call, for example back followed by onPageSelected, log nothing until the next page
	 * finishes.
	 */
	private void saveReadTimeLog(int position) {
		long nowTime = System.currentTimeMillis();
		boolean isCollected = true;
		if (mReadStartTime != 0 && mReadStartTime < nowTime) {
			ArticleBookData data = getArticlePageData(position);
			if (data != null) {
				String userId = SystemManager.getInstance().getCurrentUser();
				int collectType = getCollectType(data.getDownloadStatus());
				if (collectType != COLLECT_TYPE_COLLECT) {
					isCollected = false;
				}

				CollectArticleLogic.getInstance().saveReadTimeLog(userId,
						data.getArticleID(), data.getArticleType(),
						isCollected, mReadStartTime, BookLogic.getInstance().convertLogShelfType(mEnterType));
			}

			mReadStartTime = 0;
		}
	}
}
