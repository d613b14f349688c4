package com.cyvoria.eReader.activity.ppdf;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.downloader.streaming.DownloadTaskProgressEvent;
import com.cyvoria.eReader.fragment.OnBackPressedListener;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.service.OverProcessService;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyOpenHamikoFromMainEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestBusEvent;
import com.cyvoria.eReader.view.ReaderToolViewV6;
import com.cyvoria.eReader.view.crop.CropImageView;
import com.cyvoria.eReader.viewer.ppdf.PPdfGestureFilter;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import com.cyvoria.eReader.viewer.view.ImageViewerActionBar;
import com.squareup.otto.Subscribe;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NewPurePdfActivity extends BaseReaderActivity implements
		DownloadLogic.DownloadingListener, LoaderManager.LoaderCallbacks<Cursor>, OnFragmentAction{

	/**
	 * Relays bus events to the activity through a weak reference, so the bus registration never
	 * keeps a finished activity alive. Once the activity is collected, each event is dropped
	 * silently.
	 */
	private static class EventBusProxy {
		private final WeakReference<NewPurePdfActivity> activityRef;

		public EventBusProxy(NewPurePdfActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Subscribe
		public void downloadProgressChanged(DownloadTaskProgressEvent event) {
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null)
				activity.downloadProgressChanged(event);
		}

		@Subscribe
		public void recommendArticleReceived(RequestBusEvent event) {
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null)
				activity.recommendArticleReceived(event);
		}
		
		@Subscribe
		public void onNotifyOpenHamikoFromMainEvent(NotifyOpenHamikoFromMainEvent event) {
			NewPurePdfActivity activity = activityRef.get();
			if (activity != null)
				activity.onNotifyOpenHamikoFromMainEvent(event);
		}
	}

	protected ImageViewerActionBar galleryBar;
	protected ReaderToolViewV6 mToolView;
	protected ReaderQuickMenuFragment mQuickMenuFragment;
	protected ServiceConnection SConn;
	private boolean isBound = false;
	protected FrameLayout popLayout;
	protected String bookID, mAppName, userID, workingDirectory, bookFilePath, articleId, mReadChapterTime, logChapter;
	protected int articleType, logPageHit, bookLogShelfType, currentPage = 0;
	protected boolean isSingleChapter, isRightDirection, isOpenBookInit;
	protected long startTime;
	private long mStartReadTime;
	protected float screenDensity;
	protected int screenWidth, orientation;
	protected Handler mHandler;
	protected ReaderLoadingView progressView;
	protected float maxScaleSize = 0;
	protected static boolean DEBUG;
	private boolean isOTTORegistered;
	protected ReaderLoadingView loadingView;
	private boolean is_two_page_mode;
	private int gobackPageNo;
	private int progressLimit;
	private boolean is_portrait_mode;
	private BookDownloadStateListener mBookDownloadStateListener;
	private EventBusProxy mEventBusProxy;
	private LinkedBlockingQueue<Runnable> init_queue;
	private ExecutorService init_executor;
	private LinkedBlockingQueue<Runnable> log_queue;
	private ExecutorService log_executor;
	private OperationTipsFragment mOperationTipsFragment;
	private PPdfGestureFilter.GestureListener mListener;

	private BroadcastReceiver deleteReceiver;
	private BroadcastReceiver orderReceiver;

	public static interface BookDownloadStateListener{
		void onBookDownloadFinish();
	}

	public void setBookDownloadStateListener(BookDownloadStateListener mBookDownloadStateListener) {
		this.mBookDownloadStateListener = mBookDownloadStateListener;
	}

	// ignores clicks that come within 500 ms of the last accepted one
	private boolean allowClick() {
		long currentTime = SystemClock.elapsedRealtime();
		if (currentTime - startTime < 500L) {
			return false;
		}
		startTime = currentTime;
		return true;
	}

	protected DownloadLogic.DownloadErrorType errorType;
	protected PPdfGestureFilter gesture;
	private CropImageView cutView;
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onRestoreInstanceState(savedInstanceState, persistentState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

		// set brightness
		int screenBrightness = UserPreferencesManager.getInstance().getPrefScreenBrightness();
		// A negative stored brightness means no preference has been saved yet. The system
		// brightness is copied into the preference, or 200 is used if the system value can't be
		// read. Either way the window is then set from the 0..255 value scaled to 0..1, for
		// example 200 becomes about 0.78.
		if (screenBrightness < 0) {
			try {
				screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				UserPreferencesManager.getInstance().setPrefScreenBrightness(screenBrightness);
			} catch (Exception e) {
				screenBrightness = 200;
				UserPreferencesManager.getInstance().setPrefScreenBrightness(screenBrightness);
			} finally {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.screenBrightness = screenBrightness / 255.0f;
				getWindow().setAttributes(params);
			}

		} else {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.screenBrightness = screenBrightness / 255.0f;
			getWindow().setAttributes(params);
		}

		// clean fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Clears the back stack and removes every fragment the system restored, so the reader
		// always starts from an empty fragment state. It is committed synchronously so that
		// initView sees no stale fragments.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		List<Fragment> fragments = fragmentManager.getFragments();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!fragments.isEmpty()) {
			for (Fragment fragment : fragments) {
				fragmentTransaction.detach(fragment).remove(fragment);
			}
		}
		fragmentTransaction.commitNowAllowingStateLoss();

		if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		is_two_page_mode = UserPreferencesManager.getInstance().getPrefIsReaderTwoPageMode();
		is_portrait_mode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		setOpenNextChapterFlag(false);
		setReaderOpenedType("2");

		PersonalLogic.getInstance().updateReaderOnOffStatus(true);

		if (SystemManager.isAppInForeground(this)) {
			Intent intent = new Intent(this, OverProcessService.class);
			startService(intent);
			// Binding happens only when the app is in the foreground. isBound records success, so
			// onDestroy unbinds only a connection that really exists.
			isBound = bindService(intent, SConn, Context.BIND_AUTO_CREATE);
		}
		
		KBFacebookSDK.getInstance().init(this);

		DEBUG = SystemManager.DBG_MSG;

		// get screen density
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.screenDensity = dm.density;
		screenWidth = dm.widthPixels;
		setContentView(R.layout.act_ppdf_viewer);
		FrameLayout mainLayout = findViewById(R.id.ppdf_main_container);
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(0, systemBars.top, 0, systemBars.bottom);
			return insets;
		});

		// set handler
		mHandler = new Handler(Looper.getMainLooper());

		// Pads get a lower maximum zoom (6x) than phones (10x). This value is passed to
		// initPdfViewer.
		maxScaleSize = SystemManager.getInstance().isPad() ? 6f : 10f;

		userID = SystemManager.getInstance().getCurrentUser();

		// The order matters: initBundle fills bookID, workingDirectory and isSingleChapter, which
		// the later init calls and bookFilePath read.
		initBundle();
		initView();
		initReaderLoading();
		initPdfViewer(dm.density, maxScaleSize);
		initPdfExtendLayout();
		initReaderAlert(isRightDirection);

		if (getIsVipShelf())
			openReaderAlert();

		gesture = new PPdfGestureFilter(this, mListener);

		// Each executor uses a single thread with an unbounded queue, so tasks run one at a time
		// in the order they are submitted.
		init_queue = new LinkedBlockingQueue<Runnable>();
		init_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, init_queue);

		log_queue = new LinkedBlockingQueue<Runnable>();
		log_executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, log_queue);

		UserPreferencesManager.getInstance().setReaderIsOpen(bookID);
		bookFilePath = this.workingDirectory + "/" + this.bookID + ".pdf";
		mAppName = getString(R.string.app_name_hami);

		if (!isBookChapterShelf()) {
			SyncDataLogic.getInstance().syncSelectionSingleArticleRecommend(articleId);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// This can fire every time the window regains focus, so checkMetaDownload may run many
		// times. Each run is delayed 500 ms.
		if (hasFocus){
			initReaderReady();
		}
	}

	protected void initReaderReady(){
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkMetaDownload();
			}
		}, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean pagechange = UserPreferencesManager.getInstance().getPrefPageMethodByVolume();
		// While the gallery is open, any key closes it, and the key is reported as unhandled.
		if (galleryBar.isShown()) {
			closeGallery(0);
			return false;
		} else {
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				// Volume keys are consumed when volume paging is on, even before the book has
				// finished opening. This stops the system volume from changing while the key does
				// nothing to the page.
				if (pagechange) {

					if (isOpenBookInit) {
						turnLeftPage();
					}
					return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (pagechange) {
					if (isOpenBookInit) {
						turnRightPage();
					}
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		// If the superclass start throws, the activity finishes. The code below still runs during
		// this same call.
		try {
			super.onStart();

		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}

		// check orientation
		orientation = getResources().getConfiguration().orientation;

		IntentFilter filter = new IntentFilter(RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver, filter);
		IntentFilter filter2 = new IntentFilter(RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver, filter2);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mReadChapterTime = String.valueOf(System.currentTimeMillis());
		DownloadLogic.getInstance().registerDownloadingListener(this);

		// The flag keeps the proxy registered at most once across repeated onResume calls. onPause
		// clears it and unregisters, so each resume/pause pair makes a new proxy.
		if (!this.isOTTORegistered) {
			this.isOTTORegistered = true;
			mEventBusProxy = new EventBusProxy(this);
			BusProvider.getInstance().register(mEventBusProxy);
		}

	}

	@Override
	protected void onDestroy() {
		SyncDataLogic.getInstance().syncLog();

		setReaderOpenedType("-1");
		PersonalLogic.getInstance().updateReaderOnOffStatus(false);

		if (isBound) {
			try {
				unbindService(SConn);
				isBound = false;
			} catch (IllegalArgumentException e) {
			}
		}
		stopService(new Intent(this, OverProcessService.class));

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {

			// Unregistering in onPause pairs with the registration in onResume, so no bus event is
			// delivered while the activity is paused.
			if (this.isOTTORegistered) {
				this.isOTTORegistered = false;
				BusProvider.getInstance().unregister(mEventBusProxy);
				mEventBusProxy = null;
			}

			recordReadLog(logChapter, logPageHit);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// The goback page is saved on every stop, keyed by user, and stored as a string.
		UserPreferencesManager.getInstance().setPDFGobackPosition(userID, gobackPageNo + "");

		try {
			DownloadLogic.getInstance().unRegisterDownloadingListener(this);

			CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
			CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onStop();
	}

	@Override
	public void finish() {
		setReaderOpenedType("-1");

		PersonalLogic.getInstance().updateReaderOnOffStatus(false);

		BookLogManager.getInstance().saveLastMyDocLog();

		// Streaming is paused first. It is then cancelled only if the book was downloaded through
		// streaming.
		DownloadLogic.getInstance().pauseStreaming(bookID);
		if (BookLogic.getInstance().isBookDownloadedStreaming(userID, bookID)) {
			DownloadLogic.getInstance().cancelStreaming(userID, bookID);
		}
		try {
			closePdf();
		} catch (Exception e) {
			e.printStackTrace();
		}

		SyncNotesLogic.getInstance().putUserBookLastReadbyBookId(SystemManager.getInstance().getCurrentUser(), bookID);

		// tell MainActivityV5 that the article reader quit
		if (isSingleChapter) {

			Intent intent = new Intent(MainActivityV5.ARTICLE_READER_BACK_ACTION);
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteArticle", true);
			bundle.putString("articleID", articleId);
			bundle.putInt("articleType", articleType);
			bundle.putInt("BookLogShelf", bookLogShelfType);
			intent.putExtras(bundle);
			this.sendBroadcast(intent, MainActivityV5.ARTICLE_READER_BACK_PERMISSION);
		}

		saveReadTimeLog();

		super.finish();
	}

	private void onBackPress() {
		// cutView receives the back press but does not consume it, so the handling below still
		// runs.
		if (this.cutView!=null){
			cutView.onBackPress();
		}

		// Back presses are handled in priority order: quick menu, visible summary, tips, tool
		// view, then the Hamiko fragment. Each one returns after it acts. The reader finishes only
		// when none of them applies.
		if (mQuickMenuFragment!=null && mQuickMenuFragment.isAdded()){
			mQuickMenuFragment.closeQuickMenu();
			mQuickMenuFragment = null;
			return;
		}

		Fragment summaryFragment = getSupportFragmentManager().findFragmentByTag("summary");
		if (summaryFragment != null && summaryFragment.isVisible()) {
			getSupportFragmentManager().popBackStack();
		} else if (this.mOperationTipsFragment != null) {
			this.mOperationTipsFragment.closeCurrentTips();
		} else if (this.mToolView != null && this.mToolView.isShown()) {
			this.mToolView.close();
		} else {
			Fragment mFragment = getSupportFragmentManager().findFragmentByTag("HamikoFragment");
			if(mFragment instanceof OnBackPressedListener&&!mFragment.isHidden()) {
				((OnBackPressedListener)mFragment).onBackPressed();
				return;
			}
			setReaderOpenedType("-1");
			finish();
		}
	}

	private void saveReadTimeLog() {
		long currentTime = System.currentTimeMillis();

		// The read time is saved once per reading session. Resetting the start to 0 prevents a
		// second save, and a start time in the future is skipped.
		if (this.isSingleChapter && mStartReadTime != 0L && mStartReadTime < currentTime) {
			CollectArticleLogic.getInstance().saveReadTimeLog(userID, articleId, articleType, false, mStartReadTime, this.bookLogShelfType);
			mStartReadTime = 0L;
		}
	}

	@Override
	public void addFragment(Fragment fragment, int... anim) {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// anim must hold 0, 2 or 4 animation resources. Any other count is ignored and no
		// animation is applied.
		switch (anim.length) {
			case 0:
				break;
			case 2:
				transaction.setCustomAnimations(anim[0], anim[1]);
				break;
			case 4:
				transaction.setCustomAnimations(anim[0], anim[1], anim[2], anim[3]);
				break;
		}

		transaction.replace(com.cyvoria.eReader.R.id.ppdf_popLayout, fragment);

		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();

		// The pending transaction is executed immediately, so the fragment is attached when this
		// method returns.
		getSupportFragmentManager().executePendingTransactions();

	}

	public void initReaderLoading() {
		// If the metadata is already complete, or this is a single chapter, only the init state is
		// shown. Otherwise the fake download progress starts.
		boolean isCurrentPageInit = DownloadLogic.getInstance().bookMetaIsFinish(bookID) || isSingleChapter;

		popLayout.removeAllViews();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadingView = new ReaderLoadingView(this);
		loadingView.setReaderLoadingBgStyle(ReaderLoadingView.ReaderLoadingViewBgStyle.TRANSPARENT);
		popLayout.addView(loadingView, params);

		if (isCurrentPageInit) {
			showLoadingView(loadingView,
					ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
		} else {
			showLoadingView(loadingView,
					ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
		}

		loadingView.setReaderLoadingViewListener(new ReaderLoadingView.ReaderLoadingViewListener() {
			@Override
			public void press(ReaderLoadingView.ReaderLoadingViewType type) {
				switch (type) {
				case PRESS_BACK:
					finish();
					break;
				// Fail and timeout both restart the loading display from 0 and clear errorType.
				case PRESS_FAIL:
				case PRESS_TIMEOUT:
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							loadingView.setProgress(0);
							showLoadingView(loadingView,
									ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_LOADING);
							errorType = null;
						}
					});
					break;
				default:
					break;
				}
			}
		});
	}

	private void showLoadingView(final ReaderLoadingView progressView, final ReaderLoadingView.ReaderLoadingViewStatus status) {
		if (progressView != null) {
			progressView.setReaderLoadingStatus(status);
			switch (status) {
			case DISPLAY_LOADING:
				// The view is adopted as the ticking target only when there is no current
				// loadingView or progressView. Otherwise an earlier view stays the target, and a
				// ticker started for another view stops after one step.
				if (loadingView == null || this.progressView == null) {
					this.progressView = progressView;
				}
				downloadingProgress(progressView);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Advances the fake progress by 1 every 400 ms up to progressLimit. The chain continues only
	 * while this view is still the activity's progressView, so replacing or clearing progressView
	 * stops the old chain at its next tick.
	 */
	private synchronized void downloadingProgress(final ReaderLoadingView view) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					int p = view.getProgress() + 1;
					// The value never goes past progressLimit. For example, with a limit of 90 the
					// view stops at 90 and the loop ends.
					if (p <= progressLimit) {
						view.setProgress(p);
					}
					if (NewPurePdfActivity.this.progressView == view) {
						if (view.getProgress() < progressLimit) {
							downloadingProgress(view);
						}
					}
				}
			}
		}, 400);
	}

	public void closeReaderLoading() {
		if (loadingView == null) {
			return;
		}

		// currentPage is zero-based, and isPageDownloaded is called with a one-based page number.
		// For example, page index 0 is checked as page 1. The loading view is removed only when
		// that page is available, after a 500 ms delay.
		boolean isCurrentPageDownload = DownloadLogic.getInstance().isPageDownloaded(bookID, currentPage + 1)
				|| isSingleChapter;

		if (isCurrentPageDownload) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					popLayout.removeAllViews();

					if (loadingView != null) {
						loadingView.recycle();
					}
					// Nulling loadingView lets a later closeReaderLoading call return early.
					loadingView = null;
					popLayout.setBackgroundColor(Color.TRANSPARENT);
				}
			}, 500);
		}
	}

}
