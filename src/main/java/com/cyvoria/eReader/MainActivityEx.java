/*
 * Runs the main bookshelf screen as a sliding-menu activity whose content area, header, message
 * strip and side menu are all fragments, with the last saved shelf choice deciding which content
 * fragment is built at start. Its lifecycle callbacks work alongside a separate reader process by
 * scanning running processes: they stop or restart downloads, kill a leftover reader and open the
 * book or article it left pending. A local APP_UPDATE_STATUS broadcast drives the sync indicator,
 * the error messages and follow-up work such as pending web-book downloads and old-data merging.
 * Fragments call back through the public methods to switch or stack content and to drive the
 * header, menu and dialogs.
 */
package com.cyvoria.eReader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.cyvoria.eReader.book.WebBookDownloader;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookImportLogic;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.HamiBookTaskLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic.AppUpdateState;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment;
import com.cyvoria.eReader.fragment.ImportBookCommentFragment.ImportBookCommentListener;
import com.cyvoria.eReader.fragment.MenuFragmentEx;
import com.cyvoria.eReader.fragment.MessageFragment;
import com.cyvoria.eReader.fragment.MessageFragment.msgType;
import com.cyvoria.eReader.fragment.TitleFragment;
import com.cyvoria.eReader.fragment.TitleFragment.SelectAllListener;
import com.cyvoria.eReader.fragment.ToolBarFragment;
import com.cyvoria.eReader.fragment.books.BookInfoFragment;
import com.cyvoria.eReader.fragment.bookshelf.BaseLocalFragment;
import com.cyvoria.eReader.fragment.bookshelf.CloudFragmentEx;
import com.cyvoria.eReader.fragment.bookshelf.CustomCategoryShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.DownloadedShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.ImportBookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.LastReadShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.ReadLaterFragment;
import com.cyvoria.eReader.fragment.bookshelf.SubscrptShelfFragment;
import com.cyvoria.eReader.fragment.notify.NotifyDownloadFragment;
import com.cyvoria.eReader.fragment.personal.AnalysisFragment;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.fragment.recommend.RecommendArticleFragment;
import com.cyvoria.eReader.fragment.recommend.RecommendBookFragment;
import com.cyvoria.eReader.fragment.recommend.WebArticleFragment;
import com.cyvoria.eReader.fragment.setting.JSJalnedorFragment_hb4;
import com.cyvoria.eReader.fragment.setting.NotifyMessageFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.weldevan.eReader.HBApplication.StoreType;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.BackgroundService;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.migrate.cvt340_400.HamibookDatabaseTransfer;
import com.cyvoria.eReader.migrate.cvt340_400.HamibookDatabaseTransfer.HamibookDatabaseTransferListener;
import com.cyvoria.eReader.service.CheckSDCardServer;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.ShePair;
import com.cyvoria.eReader.util.imageAssist.FailReason;
import com.cyvoria.eReader.util.imageAssist.ImageLoadingListener;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.OpenBookAnimationView;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nineoldandroids.animation.ObjectAnimator;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivityEx extends SlidingFragmentActivity implements OnFragmentAction {
	/**
	 * Tag under which addFragment stacks fragments in add_content_frame; onBackPressed and
	 * addFragment both look the stacked fragment up by this tag.
	 */
	public static final String ADD_CONTENT_TAG = "add_content_frame";
	private static final String TAG = MainActivityEx.class.getSimpleName();
	/**
	 * Fragment currently shown in content_frame. switchContent and refreshMenu replace it,
	 * onSaveInstanceState saves it under "mContent" for onCreate to restore, and the menu
	 * listeners, back-key handling and setTitlePadding test its class with instanceof.
	 */
	protected Fragment mContent;
	protected TitleFragment mHeader;
	protected MenuFragmentEx mMenuFrag;
	protected MessageFragment mMsgFragment;
	/**
	 * Last fragment stacked by addFragment or addContent; the back-stack listener clears it on
	 * every back-stack change, and isAddContent reports whether it is set.
	 */
	protected Fragment mAddContent;
	protected View header_layout;
	protected View content_layout;
	private OpenBookAnimationView mOpenBookAnimationView;
	/**
	 * Main-thread handler created in onCreate and used for every delayed UI step below, so it must
	 * exist before any posting method runs.
	 */
	private Handler mHandler;
	
	/**
	 * Request code passed to the Play services error dialog when the problem can be fixed by the
	 * user.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    //GCM
  	GoogleCloudMessaging gcm;
  	/**
  	 * Push registration token, filled from stored preferences by doGCMRegister or written by the
  	 * background registration task.
  	 */
  	String token;
	
	/**
	 * Created lazily by getCheckedId; every caller receives and changes this same list.
	 */
	protected ArrayList<String> chkBookids;
	/** 廣播器提供 **/
	private ResultCodeReciver resultCodeReciver;
	/** 是否需刷新選單 **/
	public static boolean refreshMenu = false;

	/**
	 * Allows showImportBookComment to queue the help overlay; switchContent sets it true on each
	 * switch to the import shelf and either overlay button sets it false.
	 */
	private boolean isShowImportBookComment = true;
	/**
	 * Single dialog tracked by addDialog; recording a new one dismisses the previous one if it is
	 * still showing.
	 */
	private Dialog activtyDialog;
	LocalBroadcastManager mLocalBroadcastManager;
	/** 評分對話框 **/
	private KollectDialogFragment mAppStoreScoreDialog;
	
  	/**
  	 * Center of the tapped book view relative to the content root, set by startOpenBookAnim and
  	 * read once the cover image finishes loading.
  	 */
  	private float mCurrentOpenViewX;
  	private float mCurrentOpenViewY;
	// 舊資料轉移
		private ProgressDialog mergeOldDataProgressDlg;

	/**
	 * While either flag is true the back-stack listener skips reloading the local shelf; the
	 * book-info flag is reset after each back-stack change, and the series flag is left to whoever
	 * sets it.
	 */
	public boolean isShowingSeriesFragment = false;
	public boolean isShowingBookInfoFragment = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Marks the entry flow as running; finish clears it again only after the activity really
		// closes.
		BookShelfLogic.isRunSplash = true;

		// Hardware acceleration is requested on the window only from API 14 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// keep the flag when onCreate, it indicates that did not merge the
		// HB3.0 old data
		UserPreferencesManager.getInstance().saveIsMergingOldData(false);

		// 以下為第1次的啟動動作
		mHandler = new Handler();
		/**廣播器**/
		resultCodeReciver = new ResultCodeReciver(this);
		// Registered here and unregistered in onDestroy.
		resultCodeReciver.registerReceiver();
	
		SystemManager.dbgLog("ActivityState", TAG + " onCreate");
		// The version check runs early in onCreate; a mandatory-update dialog can close the
		// activity before the user reaches the shelf.
		appUpdateCheck();

		setBehindContentView(R.layout.menu_frame);
		// On a fresh start the menu fragment is created; after recreation the fragment manager has
		// already restored it, so only the reference is looked up. initContentFragment below
		// dereferences mMenuFrag, so this must come first.
		if (savedInstanceState == null) {
			createMenuFragmentEx();
		} else {
			mMenuFrag = (MenuFragmentEx) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// Full-screen touch mode lets a swipe anywhere on the content open the menu; the open and
		// close listeners reset the header and tidy up the content.
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setOnOpenListener(menuOpenListener);
		sm.setOnCloseListener(menuCloseListener);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Tablets keep 60% of the screen width of the content visible when the menu is open, e.g.
		// a 1280 px wide screen leaves 768 px; phones use a fixed dimension.
		int width = (int) (metrics.widthPixels * 0.6);
		if (SystemManager.getInstance().isPad()) {
			sm.setBehindOffset(width);
		} else {
			sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}

		// set the Above View Fragment
		if (savedInstanceState != null) {
			// Restores the content fragment that onSaveInstanceState saved; when none comes back,
			// initContentFragment builds one from the saved shelf preference.
			mContent = this.getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}

		// Builds the content from the last saved shelf when mContent is null; for a restored
		// fragment it only highlights the matching menu item.
		mContent = initContentFragment(mContent);
		setContentView(R.layout.content_frame);
		// commitAllowingStateLoss lets these commits go through even if the instance state has
		// already been saved.
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent)
				.commitAllowingStateLoss();

		// #set the Title View Fragment
		if (mHeader == null) {
			mHeader = new TitleFragment();
		}
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.header_frame, mHeader).commitAllowingStateLoss();

		if (mMsgFragment == null) {
			mMsgFragment = new MessageFragment();
		}
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.msg_frame, mMsgFragment).commitAllowingStateLoss();
		// Runs the three pending commits now, so the content, header and message fragments exist
		// before the code below uses them.
		this.getSupportFragmentManager().executePendingTransactions();

		// Listens for APP_UPDATE_STATUS; the receiver uses mHeader and mMsgFragment, which exist
		// by this point.
		registerReceiver();
		mOpenBookAnimationView = (OpenBookAnimationView) findViewById(R.id.openbook_anim_view);

		header_layout = findViewById(R.id.header_frame);
		content_layout = findViewById(R.id.content_frame);
		
		PersonalLogic.getInstance().startReceivePushListMsg(); 

		// Registered after the initial replace commits, which are not on the back stack.
		getSupportFragmentManager().addOnBackStackChangedListener(
				backStackChangedListener);

		PersonalLogic.getInstance().addAPPTimes();
		
		//Title Padding Fit 
		setTitlePadding(mContent);
		// An "openbook" extra opens that book's chapter one second after creation, tagged with the
		// EDM shelf type.
		final Bundle openBookBundle = getIntent().getBundleExtra("openbook");
		if (openBookBundle != null) {
			LogUtil.i(TAG, "oncreate, 有openbook bundle喔～～");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					String bookId = openBookBundle.getString("bookId");
					boolean isTrial = openBookBundle.getBoolean("isTrial");
					int chapter = openBookBundle.getInt("chapter");
					LogUtil.i(TAG, "bookId to open : " + bookId + " | isTrial : "
							+ isTrial + ", chapter=" + chapter);
					BookLogic.getInstance().openBook(bookId, String.valueOf(chapter),
							BookLogic.BookSelfType.EDM, true, MainActivityEx.this);
				}
			}, 1000L);
		} else {
			LogUtil.i(TAG, "oncreate, 沒有openbook bundle～～");
		}
		
		// Check UpdateAppFaileMsg 
		Boolean updateFail=getIntent().getBooleanExtra("updateFail", false);
		// An "updateFail" extra shows the sync-failure message at once.
		if (updateFail ) {
				syncBookListMsg(MessageFragment.msgType.SyncBookListFailMsg);
		}

		// An "openLogin" extra starts the login flow after 800 ms.
		final Boolean openLogin=getIntent().getBooleanExtra("openLogin", false);
		if (openLogin) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					login();
				}
			}, 800L);
		}
	}

	/**
	 * Handles sync status broadcasts. Every finished state stops the spinning sync icon, hides the
	 * yellow bar and shows the download progress row only while the header counts more than zero
	 * downloads. Success also runs pending downloads, push-book requests and old-data merging;
	 * timeout, failure and session failure record a failed update time and show an error message.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("APP_UPDATE_STATUS")) {
				String status = intent.getStringExtra("appUpdateState");
				SystemManager.dbgLog(TAG, MainActivityEx.class
						.getSimpleName() + " received:  " +status);
				String currentUser = SystemManager.getInstance().getCurrentUser();
				// These preferences hold a pending push-book request under the key
				// "userId,pushBookId".
				SharedPreferences pref = HBApplication.getAppContext().getSharedPreferences(
						"update booklist", Context.MODE_PRIVATE);
				LinearLayout yellowLine = (LinearLayout) findViewById(R.id.menu_sync);
				ImageView menuSyncIc = (ImageView) findViewById(R.id.menu_sync_ic);
				RelativeLayout notifyProgress = (RelativeLayout) findViewById(R.id.notify_progress_Layout);
				if (AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {// update
																					// success

					if (PersonalLogic.getInstance().isTrialUser()) {
						// After a successful sync, a trial user whose last shelf is -12 or -3 is
						// moved to the recommend-book content and menu item.
						String shelf_Id = BookShelfLogic.getInstance()
								.getLastMenuPrefCategory();
						if (shelf_Id.equals("-12")
								|| shelf_Id
										.equals("-3")) {
							Fragment fragment = new RecommendBookFragment();
							switchContent(fragment);
							mMenuFrag
									.highlineItem(MenuFragmentEx.MenuItem.Recommend_Book);
						}
					}
					//update title
					mHeader.refreshUI();

					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " status equal APP_UPDATE_SUCCESS");
					
					// Pending web-book downloads start only after a successful sync.
					boolean isStart = WebBookDownloader.hasWebBookDownload(MainActivityEx.this);
					if(isStart){
						WebBookDownloader.executeWebBookDownload(MainActivityEx.this);
					}
					
					// Mark exe userIdPushBookDownload
					String userIdBookId = pref.getString(
							"userId,pushBookId", null);
					// The stored value is "userId,bookId": e.g. "u1,b9" splits into u1 and b9, and
					// b9's info opens only if u1 is the current account. Any other part count
					// leaves both strings empty, so nothing opens. Either way the value is cleared
					// afterwards.
					if (userIdBookId != null) {
						Log.v(TAG, "userIdBookId:" + userIdBookId);
						String[] fromPushDownload = userIdBookId.split(",");
						Log.v(TAG, "fromPushDownload:" + fromPushDownload.toString());
						String userId = "";
						String bookId = "";
						if (fromPushDownload.length == 2) {
							userId = fromPushDownload[0];
							bookId = fromPushDownload[1];
						}

						if (userId.equals(UserPreferencesManager.getInstance()
								.getAccount())) {
							BookShelfLogic.getInstance().openBookInfo(bookId,
									getActivity(),
									BookSelfType.NONE, "", "", "");
						}

						pref.edit()
								.putString("userId,pushBookId",
										null).commit();
					}
					
					menuSyncIc.clearAnimation();
					yellowLine.setVisibility(View.GONE);
					// The progress row stays visible only while the header reports active
					// downloads; the other finished states repeat this test.
					if (mHeader.getDownloadCount() > 0){
						notifyProgress.setVisibility(View.VISIBLE);
					}else{
						notifyProgress.setVisibility(View.GONE);
					}

					// true records a successful sync time; the timeout, failure and session
					// branches pass false.
					PersonalLogic.getInstance().setLastUpdateTime(true);
					setUpdateTime();
					// try to remove msg
					mMsgFragment.removeMsg(msgType.SyncBookListTimeoutMsg);
					mMsgFragment.removeMsg(msgType.SyncBookListFailMsg);

					// remove session fail
					if (UserPreferencesManager.getInstance().isSessionExist()) {
						// The not-logged-in message is removed only when a session exists.
						mMsgFragment.removeMsg(msgType.UnLoginMsg);
					}

					// #exe merge old data
					checkMergeOldHamiBookData();
				} else if (AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {// update
																							// timeout
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " status equal APP_UPDATE_TIMEOUT");
					// A timeout drops any pending push-book request without opening it, then shows
					// the timeout message.
					pref.edit()
							.putString("userId,pushBookId",
									null).commit();
					menuSyncIc.clearAnimation();
					yellowLine.setVisibility(View.GONE);
					if (mHeader.getDownloadCount() > 0){
						notifyProgress.setVisibility(View.VISIBLE);
					}else{
						notifyProgress.setVisibility(View.GONE);
					}
					PersonalLogic.getInstance().setLastUpdateTime(false);
					setUpdateTime();
					syncBookListMsg(msgType.SyncBookListTimeoutMsg);
				} else if (AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {// update
																						// fail
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " status equal APP_UPDATE_FAIL");
					pref.edit()
							.putString("userId,pushBookId",
									null).commit();
					menuSyncIc.clearAnimation();
					yellowLine.setVisibility(View.GONE);
					if (mHeader.getDownloadCount() > 0){
						notifyProgress.setVisibility(View.VISIBLE);
					}else{
						notifyProgress.setVisibility(View.GONE);
					}
					PersonalLogic.getInstance().setLastUpdateTime(false);
					setUpdateTime();
					syncBookListMsg(msgType.SyncBookListFailMsg);
				} else if (AppUpdateState.APP_UPDATEING.toString().equals(status)) {// 更新中
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " status equal APP_UPDATEING");
					// While syncing, the icon spins without end and earlier timeout or failure
					// messages are removed.
					Animation anim = AnimationUtils.loadAnimation(
							MainActivityEx.this, R.anim.rotate_infinite);
					menuSyncIc.startAnimation(anim);
					yellowLine.setVisibility(View.VISIBLE);
					notifyProgress.setVisibility(View.GONE);

					//錯誤訊息
					mMsgFragment.removeMsg(msgType.SyncBookListTimeoutMsg);
					mMsgFragment.removeMsg(msgType.SyncBookListFailMsg);

				} else if (AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(
						status)) {// session
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " status equal APP_SESSION_KEY_FAIL");
					// A session-key failure is shown with the same failure message as a plain
					// update failure.
					pref.edit()
							.putString("userId,pushBookId",
									null).commit();
					menuSyncIc.clearAnimation();
					yellowLine.setVisibility(View.GONE);
					if (mHeader.getDownloadCount() > 0){
						notifyProgress.setVisibility(View.VISIBLE);
					}else{
						notifyProgress.setVisibility(View.GONE);
					}
					PersonalLogic.getInstance().setLastUpdateTime(false);
					setUpdateTime();
					syncBookListMsg(msgType.SyncBookListFailMsg);
				} else {
					// A null or unrecognised status triggers a fresh status query for the current
					// user.
					SyncDataLogic.getInstance().getAPPUpdateStatus(currentUser);
				}

				// A null status is logged the same way as success.
				if (status == null
						|| AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(
								status)) {
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " START_LOAD_FRAGMENETS");
				} else if (AppUpdateState.APP_UPDATE_TIMEOUT.toString()
						.equals(status)
						|| AppUpdateState.APP_UPDATE_FAIL.toString().equals(
								status)) {
					SystemManager.dbgLog(TAG, MainActivityEx.class
							.getSimpleName() + " UPDATE_FAIL_FRAGMENT_ACTION");
				}
			}
		}
	};

	/**
	 * Opening the menu resets the header's vertical offset and closes any series view or swiped
	 * row on the content.
	 */
	private SlidingMenu.OnOpenListener menuOpenListener = new SlidingMenu.OnOpenListener() {
		@Override
		public void onOpen() {
			if (header_layout != null) {
				// An animation from 0 to 0 over 10 ms puts back a header that closeHeader slid
				// away.
				ObjectAnimator
						.ofFloat(header_layout, "translationY",
								new float[] { 0, 0 })
						.setDuration(10).start();
			}
			if (mContent instanceof BaseLocalFragment) {
				((BaseLocalFragment) mContent).closeSeriesFragment();
				((BaseLocalFragment) mContent).closeSwipedListView();
			} else if (mContent instanceof ReadLaterFragment) {
				((ReadLaterFragment) mContent).closeSwipedListView();
			}
		}
	};

	/**
	 * Closing the menu also resets the header and leaves custom-category edit mode in the menu.
	 */
	private SlidingMenu.OnCloseListener menuCloseListener = new SlidingMenu.OnCloseListener() {
		@Override
		public void onClose() {
			if (header_layout != null) {
				ObjectAnimator
						.ofFloat(header_layout, "translationY",
								new float[] { 0, 0 })
						.setDuration(10).start();
			}
			if (mMenuFrag != null) {
				mMenuFrag.switchCustCtgryEditMode(false);
			}
		}
	};

	private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// The listener fires on pushes as well as pops, so mAddContent is cleared after every
			// transaction that touches the back stack.
			mAddContent = null;
			LogUtil.w(TAG, "SupportFragmentManager() ========== onBackStackChanged ==========");
			// 返回主畫面時重新載入書櫃
			if (!isShowingSeriesFragment && !isShowingBookInfoFragment
					&& mContent != null && mContent instanceof BaseLocalFragment
					&& mContent.isAdded()) {
				((BaseLocalFragment) mContent).startLoader();
			}
			// Reset after each change, so the book-info flag suppresses only one reload.
			isShowingBookInfoFragment = false;
		}
	};

	private void setUpdateTime(){
	}
	
	// 啟動不影響UI顯示的資料流程(自動檢查App 更新)
	private void appUpdateCheck() {

		// 取得自己的APP 版號
		float appVersion = 0.01f;
		// If the version resource is missing or is not a number, appVersion stays 0.01 and the
		// comparisons below use that value.
		try {
			appVersion = Float.parseFloat(getResources().getString(
					R.string.preference_app_version));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NotFoundException e) {
			e.printStackTrace();
		}
		
		// Formats the latest version with two decimals, then inserts an extra dot before the last
		// digit for display: 4.12 becomes "4.12" and then "4.1.2".
		DecimalFormat myFormatter = new DecimalFormat("#.00");   
		 float latestVersion= PersonalLogic.getInstance().getLatestVersion();
		 String version=myFormatter.format(latestVersion);  
		 StringBuffer sb = new StringBuffer(version);
		 if(version.length() > 0){
			 sb.insert(version.length() - 1, ".");
			 version = sb.toString();
		 }
		 
		
		float minimalVersion= PersonalLogic.getInstance().getMinimalVersion();
		Log.v(TAG, "appVersion:" +appVersion + ","
				+ "minimalVersion:" + minimalVersion+ ","
				+ "latestVersion:" + latestVersion);
		// At or below the minimal version the update is mandatory: cancel closes the activity, and
		// the update button opens the store page and then closes it. Between the minimal and
		// latest versions a dismissable suggestion is shown; at or above the latest version
		// nothing is shown.
		if (appVersion <= minimalVersion) {
			// 必要更新：取消則關閉程式，前往更新則開啟商店頁面
			Dialog dialog = new CustomAlertDialogBuilder(
					getActivity(),
					R.style.ShelfBookInfoDialog,
					"新版 HamiBook v"
							+ version
							+ " 上架囉！ "
							+ "此版本為必要更新，請您立即更新以享有更穩定的效能及體驗更多新功能。",
					"取消", "前往更新",
					new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						public void onLeftBtnOnClick() {
							finish();
						}

						public void onRightBtnOnClick() {
							// The store page depends on the build's store type; an unknown type
							// takes the same path as the Google type.
							if (com.weldevan.eReader.HBApplication.storeType == StoreType.GOOGLE) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.weldevan.eReader")));
								} catch (ActivityNotFoundException anfe) {
									// Used when no app handles the market scheme.
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.weldevan.eReader")));
								}
							} else if (com.weldevan.eReader.HBApplication.storeType == StoreType.HAMI) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://apps.renvifen.net/plaza/promo/softItem.jsp?id=0300000175")));
							} else if (com.weldevan.eReader.HBApplication.storeType == StoreType.SAMSUNG) {
								// This store is opened through its own scheme in a new task.
								Intent goToMarket = new Intent();
								goToMarket.setData(Uri
										.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
								goToMarket
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								startActivity(goToMarket);
							} else {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.weldevan.eReader")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.weldevan.eReader")));
								}
							}

							// The activity closes once the store has been opened.
							finish();
						}
					});

			dialog.show();

		} else if (appVersion < latestVersion) {
			// 建議更新：可稍後提醒或前往商店頁面
			Dialog dialog = new CustomAlertDialogBuilder(
					getActivity(),
					R.style.ShelfBookInfoDialog,
					"新版 HamiBook v"
							+ version
							+ " 上架囉！ "
							+ "建議您立即更新以享有更穩定的效能及體驗更多新功能。",
					"稍後提醒",
					"前往更新",
					new CustomAlertDialogBuilder.CustomAlertDialogListener() {
						// "Remind later" only lets the dialog close; the check runs again on the
						// next onCreate.
						public void onLeftBtnOnClick() {}

						public void onRightBtnOnClick() {
							if (com.weldevan.eReader.HBApplication.storeType == StoreType.GOOGLE) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.weldevan.eReader")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.weldevan.eReader")));
								}
							} else if (com.weldevan.eReader.HBApplication.storeType == StoreType.HAMI) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://apps.renvifen.net/plaza/promo/softItem.jsp?id=0300000175")));
							} else if (com.weldevan.eReader.HBApplication.storeType == StoreType.SAMSUNG) {
								Intent goToMarket = new Intent();
								goToMarket.setData(Uri
										.parse("samsungapps://ProductDetail/com.weldevan.eReader"));
								goToMarket
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								startActivity(goToMarket);
							} else {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.weldevan.eReader")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.weldevan.eReader")));
								}
							}

							// The optional update also finishes the activity once the store has
							// been opened.
							finish();
						}
					});

			dialog.show();
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Open book from the "openbook" bundle
		final Bundle openBookBundle = intent.getBundleExtra("openbook");
		if (openBookBundle != null) {
			BookLogManager.getInstance().saveSwitchBookShelfLog(
					BookLogic.BookSelfType.EDM);
			LogUtil.i(TAG, "onNewIntent, 有openbook bundle喔～～");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					String bookId = openBookBundle.getString("bookId");
					boolean isTrial = openBookBundle.getBoolean("isTrial");
					int chapter = openBookBundle.getInt("chapter");
					LogUtil.i(TAG, "bookId to open : " + bookId + " | isTrial : "
							+ isTrial + ", chapter=" + chapter);
					BookLogic.getInstance().openBook(bookId, String.valueOf(chapter),
							BookLogic.BookSelfType.EDM, true, MainActivityEx.this);
				}
			},400L);
		} else {
			LogUtil.i(TAG, "onNewIntent, 沒有openbook bundle～～");
		}
		
		// Refresh menu after the import book router event is done
		boolean isRefreshMenu = intent.getBooleanExtra("importBookRouterEventDone",false);
		if(isRefreshMenu){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					refreshMenu();
				}
			});
		}
	}

	/**
	 * With null, maps the last saved shelf id to a new content fragment and highlights its menu
	 * item; any id not listed gets RecommendBookFragment. With a fragment, it only highlights the
	 * item for that fragment's class and returns it unchanged. mMenuFrag must already be set.
	 */
	private Fragment initContentFragment(Fragment mContent) {
		if (mContent == null) {
			String shelf_Id = BookShelfLogic.getInstance()
					.getLastMenuPrefCategory();
			if (shelf_Id.equals("-2")) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.VIP_Article);
				mContent = new RecommendArticleFragment();
			} else if (shelf_Id
					.equals("-13")) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.Web_Article);
				mContent = new WebArticleFragment();
			} else if (shelf_Id
					.equals("-8")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Recommend_Book);
				mContent = new RecommendBookFragment();
			} else if (shelf_Id
					.equals("-12")) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.Read_Later_List);
				// Shelf-type fragments take their category, package and display mode from the
				// preferences saved for that shelf id.
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = ReadLaterFragment.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-7")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Cloud_Book_List);
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = CloudFragmentEx.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-3")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Subscription_List);
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = SubscrptShelfFragment.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-5")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.MyBook_Read_Time);
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = LastReadShelfFragment.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-6")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.MyBook_Downloaded_Time);
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = DownloadedShelfFragment.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-14")) {
				// The import shelf also queues the import help overlay if it is enabled.
				showImportBookComment();
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.Import_Book);
				ShePair category = BookShelfLogic.getInstance()
						.getShelfPrefCategory(shelf_Id);
				ShePair pkg = BookShelfLogic.getInstance().getShelfPrefPackage(
						shelf_Id);
				int displayMode = BookShelfLogic.getInstance()
						.getShelfPrefDisplayMode(shelf_Id, "");
				mContent = ImportBookShelfFragment.newInstance(category, pkg,
						displayMode);
			} else if (shelf_Id
					.equals("-9")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Personal_Document);
				mContent = new MyDocumentFragment();
			} else if (shelf_Id
					.equals("-10")) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Personal_Report);
				mContent = AnalysisFragment.newInstance();
			} else if (shelf_Id
					.equals("-11")) {
				// For a custom category, the id saved for -11 is used or, when that is empty, the
				// first row of the user's custom categories.
				String customCategoryId = BookShelfLogic.getInstance()
						.getShelfPrefCustomCategoryId(shelf_Id);
				if ("".equals(customCategoryId)) {
					Cursor cursor = BookShelfLogic.getInstance()
							.getCustomCategory(
									SystemManager.getInstance().getCurrentUser());
					// The cursor is closed whether or not it has a row.
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							customCategoryId = cursor
									.getString(cursor
											.getColumnIndexOrThrow("customCategoryId"));
						}
						cursor.close();
					}
				}
				if (customCategoryId != null && !"".equals(customCategoryId)) {
					mMenuFrag.highlineItem(customCategoryId);
					ShePair category = BookShelfLogic.getInstance()
							.getShelfPrefCategory(customCategoryId);
					ShePair pkg = BookShelfLogic.getInstance()
							.getShelfPrefPackage(customCategoryId);
					// The display mode is keyed by the -11 shelf id plus the category id, while
					// category and package use the category id alone.
					int displayMode = BookShelfLogic.getInstance()
							.getShelfPrefDisplayMode(shelf_Id, "" + customCategoryId);
					mContent = CustomCategoryShelfFragment.newInstance(
							customCategoryId, category, pkg, displayMode);
				} else {
					// With no custom category at all, -7 is saved and the method calls itself with
					// null, so the choice is read again from the saved preference.
					BookShelfLogic.getInstance().saveLastMenuPref(
							"-7");
					mContent = initContentFragment(mContent);
				}
			} else {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Recommend_Book);
				mContent = new RecommendBookFragment();
			}

		} else { // mContent != null
			// A restored fragment of an unlisted class is returned with no change to the
			// highlight.
			if (mContent instanceof RecommendArticleFragment) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.VIP_Article);
			} else if (mContent instanceof WebArticleFragment) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.Web_Article);
			} else if (mContent instanceof ReadLaterFragment) {
				mMenuFrag.highlineItem(MenuFragmentEx.MenuItem.Read_Later_List);
			} else if (mContent instanceof RecommendBookFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Recommend_Book);
			} else if (mContent instanceof CloudFragmentEx) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Cloud_Book_List);
			} else if (mContent instanceof SubscrptShelfFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Subscription_List);
			} else if (mContent instanceof LastReadShelfFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.MyBook_Read_Time);
			} else if (mContent instanceof DownloadedShelfFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.MyBook_Downloaded_Time);
			} else if (mContent instanceof MyDocumentFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Personal_Document);
			} else if (mContent instanceof AnalysisFragment) {
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.Personal_Report);
			} else if (mContent instanceof CustomCategoryShelfFragment) {
				// A restored custom category highlights only the general custom-category item, not
				// a specific category id.
				mMenuFrag
						.highlineItem(MenuFragmentEx.MenuItem.CustomCategory);
			} else if (mContent instanceof ImportBookShelfFragment) {
				mMenuFrag
				.highlineItem(MenuFragmentEx.MenuItem.Import_Book);
			}
		}

		return mContent;
	}
	
	/**
	 * Rebuilds the content from the saved shelf preference and replaces it only when the new
	 * fragment's class name differs, so a same-class shelf, including a different custom category,
	 * is kept. initContentFragment has already updated the menu highlight before this test.
	 */
	private void refreshMenu(){
		Fragment nContent = initContentFragment(null);
		if(mContent != null && nContent != null && !nContent.getClass().getSimpleName().equals(mContent.getClass().getSimpleName())){
			mContent = nContent;
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame, mContent)
			.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// MemoryLog starts only when an instance is available; onDestroy stops its monitor log.
		if(MemoryLog.getInstance(this)!=null)MemoryLog.getInstance(this).start();
		//檢查 APP 閱讀情形並上傳
		SyncDataLogic.getInstance().checkPISReadReportByDate();
		
		// track activity start
		EasyTracker.getInstance(this).activityStart(this);
	}
	/**
	 * 檢查評分
	 */
	private void checkAppStoreScored() {
		// Runs only for logged-in users with a rating prompt still due. The first call stores the
		// current time; later calls show the first prompt 7 days after it and, once that prompt is
		// answered with no-score, the second one 30 days after the time that answer reset.
		if(PersonalLogic.getInstance().isLogin()){
			if (!UserPreferencesManager.getInstance().getAppStoreScoreFirstIsScored()
					|| !UserPreferencesManager.getInstance().getAppStoreScoreLastIsScored()) {
				if (UserPreferencesManager.getInstance().getAppStoreScoreSaveTime() == 0) {
					UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(
							System.currentTimeMillis());
				} else {
					if (!UserPreferencesManager.getInstance()
							.getAppStoreScoreFirstIsScored()) {
						float checkTime = getAppStoreScoreCheckTime();
						// checkTime is in seconds and a day is 86400 seconds: 700000 s gives about
						// 8.1 days, which passes the 7-day test.
						if (checkTime / (60 * 60 * 24) >= 7) {
							showAppStoreScoreDialog();
						}
					} else if (!UserPreferencesManager.getInstance()
							.getAppStoreScoreLastIsScored()) {
						float checkTime = getAppStoreScoreCheckTime();
						if (checkTime / (60 * 60 * 24) >= 30) {
							showAppStoreScoreDialog();
						}
					}
				}
			}
		}
	}
	/**
	 * Seconds since the stored time; the millisecond difference is divided as a long, so fractions
	 * of a second are dropped before the float conversion.
	 */
	private float getAppStoreScoreCheckTime() {
		long saveTime = UserPreferencesManager.getInstance().getAppStoreScoreSaveTime();
		long nowTime = System.currentTimeMillis();
		return (nowTime - saveTime) / 1000;
	}
	/**
	 * 評分
	 */
	private void showAppStoreScoreDialog() {
		// mAppStoreScoreDialog blocks a second prompt while one exists; the dismiss listener
		// clears it, so a later onResume can show another if one is still due.
		if (mAppStoreScoreDialog == null) {
			final KollectDialogFragment dialogFragment = KollectDialogFragment
					.newInstance(2, R.style.KollectDialog);
			dialogFragment.setTitle(getString(R.string.app_store_score_introduction));
			dialogFragment.setLeftButton(
					getString(R.string.app_store_score_no_score),
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogFragment.dismiss();
							BookLogManager.getInstance().saveAppStoreLog(
									getString(R.string.app_store_score_no_score));
							// A first no-score answer restarts the clock and closes the first
							// stage, which moves to the 30-day stage; a second no-score answer
							// closes the last stage and ends prompting.
							if (!UserPreferencesManager.getInstance()
									.getAppStoreScoreFirstIsScored()) {
								UserPreferencesManager.getInstance()
										.setAppStoreScoreSaveTime(
												System.currentTimeMillis());
								UserPreferencesManager.getInstance()
										.setAppStoreScoreFirstIsScored(true);
							} else if (!UserPreferencesManager.getInstance()
									.getAppStoreScoreLastIsScored()) {
								UserPreferencesManager.getInstance()
										.setAppStoreScoreLastIsScored(true);
							}
						}
					});
			dialogFragment.setRightButton(
					getString(R.string.app_store_score_go_score),
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							dialogFragment.dismiss();
							BookLogManager.getInstance().saveAppStoreLog(
									getString(R.string.app_store_score_go_score));
							// Choosing to rate closes both stages, so no further prompt appears.
							UserPreferencesManager.getInstance()
									.setAppStoreScoreFirstIsScored(true);
							UserPreferencesManager.getInstance()
									.setAppStoreScoreLastIsScored(true);
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setData(Uri.parse("market://details?id=com.weldevan.eReader"));
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://play.google.com/store/apps/details?id=com.weldevan.eReader")));
							}
						}
					});
			dialogFragment.setCancelable(false);
			// Showing is posted to the handler instead of running inline during onResume.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dialogFragment.show(getSupportFragmentManager(),
							KollectDialogFragment.class.getSimpleName());
				}
			});
			dialogFragment.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					mAppStoreScoreDialog = null;
				}
			});
			mAppStoreScoreDialog = dialogFragment;
		}
	}

	@Override
	protected void onResume() {
		// Facebook
		AppEventsLogger.activateApp(this,
				getString(R.string.facebook_app_id));

		// AppsFlyer
		AppsFlyerLib
				.setAppsFlyerKey(getString(R.string.appsFlyer_key_id));
		// The analytics user id is the device's IMEI as returned by SystemManager.
		AppsFlyerLib.setAppUserId(SystemManager.getInstance().getIMEI());

		SystemManager.dbgLog("ActivityState", TAG + " onResume");
		
		// 檢查 reader process 是否存在
		boolean isProcessExist = false;
		RunningAppProcessInfo mInfo = null;
		// Looks for the reader process by its full name and keeps its info, so the process can be
		// killed further down.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
		if (runningProcesses == null) runningProcesses = Collections.emptyList();
		for (RunningAppProcessInfo info : runningProcesses) {
			if ("com.weldevan.eReader.reader".equals(info.processName)) {
				mInfo = info;
				isProcessExist = true;
				break;
			}
		}

		Log.i("###", "MainActivityEx onResume isProcessExist:"
				+ isProcessExist);
		
		if (!isProcessExist) {
			// An app-start log is written only when the reader process is not running, so
			// returning from the reader does not count as a start.
			BookLogManager.getInstance().insertAppStartLog(this);
		}

		// checkIsLogin and the process scan run before super.onResume.
		checkIsLogin();
		super.onResume();
		checkAppStoreScored();
		// When the static refreshMenu flag is true the menu redraws; createMenuFragmentEx clears
		// the flag.
		if (refreshMenu) {
			mMenuFrag.refreshUI();
		}
		// 	檢查 session
		if(UserPreferencesManager.getInstance().getSessionIsFail()){
			ResultCodeReciver.showLogoutDialog( getActivity());
			UserPreferencesManager.getInstance().setSessionFail(false);
		}
		
		//檢查 gcm token 是否有效，若過期則重取token
		boolean isPushServerOn = UserPreferencesManager.getInstance().getPushServer();
		// While the push setting is on, registration is checked on every resume.
		if(isPushServerOn){
			doGCMRegister();
		}
		
		/** 檢查有無開啟openbook,openeditor **/ 
		int waitTime = 300;
		final String openBookId = UserPreferencesManager.getInstance().getReaderToOpenBookId();
		final String openCollectedArticleId = UserPreferencesManager.getInstance().getReaderIsOpenCollectedArticleId();
		// A pending book or collected-article open removes the 300 ms delay before the task below.
		if(openBookId != null || openCollectedArticleId != null) {
			waitTime = 0;
		}
		// 結束殘留的 reader process
		final ActivityManager.RunningAppProcessInfo mProcessInfo = mInfo;
		// If a reader process was found it is killed, and then the pending book or article opens,
		// or downloads restart when neither is pending. Both pending ids are then cleared,
		// streaming is cancelled for a book the reader still marks as open, and the reader-open
		// mark is cleared.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mProcessInfo!=null) {
					android.os.Process.killProcess(mProcessInfo.pid);
					if(openBookId != null) {
						BookLogic.getInstance().openBook(openBookId, BookSelfType.Reader, MainActivityEx.this);
					} else if(openCollectedArticleId != null) {
						CollectArticleLogic.getInstance().openCollectedArticleByReader(openCollectedArticleId, MainActivityEx.this);
					} else {
						DownloadLogic.getInstance().startDownloadTask();
						SystemManager.dbgLog(TAG, "onResume startDownloadTask");
					}
				}
				UserPreferencesManager.getInstance().setReaderIsOpenCollectedArticleInfo(-1, null);
				UserPreferencesManager.getInstance().clearReaderToOpenBookId();
				boolean isOpenReader = UserPreferencesManager.getInstance().getReaderIsOpen();
				if (isOpenReader) {
					String bookId = UserPreferencesManager.getInstance().getReaderIsOpenBookId();
					DownloadLogic.getInstance().cancelStreaming(SystemManager.getInstance().getCurrentUser(), bookId);
					SystemManager.dbgLog(TAG, "onResume cancelStreaming bookId="+bookId);
				}
				UserPreferencesManager.getInstance().setReaderIsClose();
			}
		}, waitTime);
		
		// APP進入
		if(UserPreferencesManager.getInstance().getAppOnFocusTime()==0)
		UserPreferencesManager.getInstance().setAppOnFocusTime(System.currentTimeMillis());
		
		// 立即同步之前尚未同步的 筆記
		SyncNotesLogic.getInstance().executeGetBookTuYaNotYetDownloadImages(SystemManager.getInstance().getCurrentUser());
		
		// Fail-Safe 在啟動後檢查Server 是否有推資料下來 
		String currentUser = SystemManager.getInstance().getCurrentUser();
		// Fail-safe: when the stored status is already success, old-data merging is checked here
		// just as the success broadcast would.
		AppUpdateState state = SyncDataLogic.getInstance().getAPPUpdateStatus(
				currentUser);

		if (AppUpdateState.APP_UPDATEING != state) {

			if (AppUpdateState.APP_UPDATE_SUCCESS == state) {
				// #exe merge old data
				checkMergeOldHamiBookData();
			}
		}
	}

	/**
	 * 舊資料轉換(合併)處理
	 */
	private synchronized void checkMergeOldHamiBookData() {
		// Runs only when logged in, online and with no merge flagged as running; the transfer
		// listener's begin callback sets that flag, and synchronized serialises calls to this
		// check.
		if (PersonalLogic.getInstance().isLogin()
				&& SystemManager.checkNetWorkState(getActivity())
				&& !UserPreferencesManager.getInstance().getIsMergingOldData()) {
			String msisdn = UserPreferencesManager.getInstance().getMsisdn();

			// 有門號且需要合併舊書或舊筆記時才轉換
			if (msisdn.length() != 0) {
				// A merge starts only when a phone number is stored and the current account still
				// has books or notes marked for merging.
				String account=UserPreferencesManager.getInstance().getAccount();
				if (UserPreferencesManager.getInstance().getNeedMergeOldBooks(account)
						|| UserPreferencesManager.getInstance().getNeedMergeOldNotes(account)) {
					HamibookDatabaseTransfer databaseTransfer = new HamibookDatabaseTransfer(
							this, HB3OldDBtransferHandler, HB3DBTransferListener);

					databaseTransfer.start();
				}
			}
		}
	}

	/**
	 * On begin, sets the running flag and shows a non-cancelable indeterminate progress dialog; on
	 * end, dismisses the dialog and clears the flag. onCreate also clears the flag, so a value
	 * left by an earlier run does not block merging.
	 */
	private HamibookDatabaseTransferListener HB3DBTransferListener = new HamibookDatabaseTransferListener() {

		@Override
		public void onTransferBegin() {
			// set the flag for indicating a transfer process is going on
			UserPreferencesManager.getInstance().saveIsMergingOldData(true);

			// start Job show Message and change visible
			mergeOldDataProgressDlg = new ProgressDialog(MainActivityEx.this);
			mergeOldDataProgressDlg.setTitle(getResources().getString(
					R.string.merge_olddata_pg_title));
			mergeOldDataProgressDlg.setMessage(getResources().getString(
					R.string.merge_olddata_pg_message));
			mergeOldDataProgressDlg.setCancelable(false);
			mergeOldDataProgressDlg.setIndeterminate(true);
			mergeOldDataProgressDlg.show();
		}

		@Override
		public void onTransferEnd() {
			// call Job show Message and change visible
			if (mergeOldDataProgressDlg != null) {
				mergeOldDataProgressDlg.dismiss();
			}

			UserPreferencesManager.getInstance().saveIsMergingOldData(false);
		}

	};

	/**
	 * Created with the activity on the main thread and handed to the database transfer.
	 */
	private Handler HB3OldDBtransferHandler = new Handler();

	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity comes back with no reader process running, the book list and notes are
		// synced; the content is then rebuilt if the saved shelf choice names a different class.
		boolean isProcessExist = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
		if (runningProcesses == null) runningProcesses = Collections.emptyList();
		for (RunningAppProcessInfo info : runningProcesses) {
			if ((getPackageName() + ".reader").equals(info.processName)) {
				isProcessExist = true;
				break;
			}
		}
		if (!isProcessExist) {
			SystemManager.dbgLog(TAG, "Main 偷更新!");
			syncPkgBookList();
			SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(),true);
		}
		refreshMenu();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Checked 300 ms after pausing: a running reader process stops downloads, otherwise the
		// log is synced.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// reader 開啟中時停止下載中的書或文章
				boolean isProcessExist = false;
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
				if (runningProcesses == null) runningProcesses = Collections.emptyList();
				for (RunningAppProcessInfo info : runningProcesses) {
					if ((getPackageName() + ".reader").equals(info.processName)) {
						isProcessExist = true;
						DownloadLogic.getInstance().stopDownloadTask();
						SystemManager.dbgLog(TAG, "onPause stopDownloadTask");
						break;
					}
				}
				if (!isProcessExist) {
					SyncDataLogic.getInstance().syncLog();
				}
			}
		}, 300);
		
	}

	@Override
	protected void onStop() {
		// track activity stop
		EasyTracker.getInstance(this).activityStop(this);
		// The app counts as left only when the reader is not running: the focus time is logged and
		// reset to 0, and notes sync. The reset lets onResume store a new focus time, since it
		// sets one only when the value is 0.
		boolean isProcessExist = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
		if (runningProcesses == null) runningProcesses = Collections.emptyList();
		for (RunningAppProcessInfo info : runningProcesses) {
			if ("com.weldevan.eReader.reader".equals(info.processName)) {
				isProcessExist = true;
				break;
			}
		}
		if (!isProcessExist) {
			// APP離開
			long appOnFocusTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
			if(appOnFocusTime>0)
			BookLogManager.getInstance().saveAppOutFocus(appOnFocusTime);
			UserPreferencesManager.getInstance().setAppOnFocusTime(0);
			
			SyncNotesLogic.getInstance().syncUserNotes(SystemManager.getInstance().getCurrentUser(),false);
		}
		super.onStop();
	}

	/**
	 * Counts finish calls that only popped a JSJalnedorFragment_hb4; the next finish without that
	 * fragment resets the count and returns without closing.
	 */
	private int JsJalnedor_FinishCount = 0;

	@Override
	public void finish() {
		
		
		Fragment fragment;
		// On tablets the top fragment is looked up in main_layout, on phones in add_content_frame.
		if (SystemManager.getInstance().isPad()) {
			fragment = getSupportFragmentManager().findFragmentById(
					R.id.main_layout);
		} else {
			fragment = getSupportFragmentManager().findFragmentById(
					R.id.add_content_frame);
		}
		// Finishing while that fragment is shown only pops the back stack.
		if (fragment != null && fragment instanceof JSJalnedorFragment_hb4) {
			getSupportFragmentManager().popBackStack();
			JsJalnedor_FinishCount++;
		} else {
			// One finish call after such a pop is absorbed: e.g. one pop sets the count to 1, the
			// next finish resets it to 0 and stays open, and the one after that closes.
			if (JsJalnedor_FinishCount > 0) {
				JsJalnedor_FinishCount = 0;
			} else {
				// APP離開
				long appOnFocusTime = UserPreferencesManager.getInstance().getAppOnFocusTime();
				if(appOnFocusTime>0)
				BookLogManager.getInstance().saveAppOutFocus(appOnFocusTime);
				UserPreferencesManager.getInstance().setAppOnFocusTime(0);
				
				// A real close logs the leave time and the last document log, and clears
				// isRunSplash after super.finish.
				BookLogManager.getInstance().saveLastMyDocLog();
				super.finish();
				BookShelfLogic.isRunSplash = false;
			}
		}
	}

	protected void doGCMRegister(){
		LogUtil.i(TAG, "進行GCM Token 是否已取得及是否需要更新之檢查");
		// Registers in the background only when Play services are available and no token valid for
		// this app version is stored.
		if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            token = getRegistrationId(getApplicationContext());

            if (token.isEmpty()) {
            	LogUtil.i(TAG, "本地無已儲存之GCM token或需要更新GCM Token, 開始向 GCM server 取 token");
                registerInBackground();
            }else{
            	LogUtil.i(TAG, "已註冊之 GCM token");
            }
		}
	}
	
	// ------------------------------------------------------------
	@Override
	public synchronized void addFragment(Fragment fragment, int... args) {
		// Null is ignored. A fragment whose class name matches the one already under
		// ADD_CONTENT_TAG is not added again; the menu just closes.
		if (fragment != null) {
			String newClassName = fragment.getClass().getSimpleName(); // Ex.
																		// RecommendArticleFragment
			mAddContent = getSupportFragmentManager().findFragmentByTag(
					ADD_CONTENT_TAG);
			String beforeClassName = "";// Ex. RecommendBookFragment
			if (mAddContent != null) {
				beforeClassName = mAddContent.getClass().getSimpleName();
			}
			if (newClassName.equals(beforeClassName)) {
				getSlidingMenu().showContent();
				return;
			}
			mAddContent = fragment;
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Two ids set enter and exit animations, four also set pop-enter and pop-exit, and any
			// other count adds no animation.
			switch (args.length) {
			case 2:
				// int slideInLeftResId, int slideOutRightResId
				ft.setCustomAnimations(args[0], args[1]);
				break;
			case 4:
				// int slideInLeftResId,
				// int slideOutLeftResId,
				// int slideInRightResId,
				// int slideOutRightResId
				ft.setCustomAnimations(args[0], args[1], args[2], args[3]);
				break;
			default:
				break;
			}
			ft.add(R.id.add_content_frame, fragment, ADD_CONTENT_TAG);
			// Each added fragment is a back-stack entry, so back removes it and fires the
			// back-stack listener.
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
			// Executed at once so the fragment is attached before the menu closes.
			getSupportFragmentManager().executePendingTransactions();
			getSlidingMenu().showContent();
			boolean isLocalContent = mContent instanceof BaseLocalFragment;
		}
	}

	@Override
	public void onBackPressed() {
		// Before normal back handling, an added fragment in swipe-delete mode closes its swiped
		// row and book info closes its format popup; each of these consumes the press.
		Fragment addContent = getSupportFragmentManager().findFragmentByTag(
				ADD_CONTENT_TAG);
		if (addContent != null) {
			LogUtil.i(TAG, "onBackPressed.." + addContent);
			if (addContent instanceof BaseLocalFragment) {
				BaseLocalFragment mFragment = (BaseLocalFragment) addContent;
				if (mFragment.isSwipeDeleteMode()) {
					mFragment.closeSwipedListView();
					return;
				}
			} else if (addContent instanceof NotifyMessageFragment) {
				NotifyMessageFragment mFragment = (NotifyMessageFragment) addContent;
				if (mFragment.isSwipeDeleteMode()) {
					mFragment.closeSwipedListView();
					return;
				}
			} else if (addContent instanceof NotifyDownloadFragment) {
				NotifyDownloadFragment mFragment = (NotifyDownloadFragment) addContent;
				if (mFragment.isSwipeDeleteMode()) {
					mFragment.closeSwipedListView();
					return;
				}
			} else if (addContent instanceof BookInfoFragment) {
				BookInfoFragment mFragment = (BookInfoFragment) addContent;
				if (mFragment.isShowDownloadFormatPopup()) {
					mFragment.closeDownloadFormatPopup();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	public void login() {
		PersonalLogic.getInstance().startLogin(this);
	}

	/**
	 * Example: a view at window (100, 300) sized 200×300, under a content root whose top is at
	 * window y 50, gives the rect (100, 250, 300, 550) and the center (200, 400).
	 */
	public void startOpenBookAnim(View view, final String bookid) {
		// OPEN BOOK
		int[] location = new int[2];
		// location is reused: it holds first the view's window position, then the content root's.
		view.getLocationInWindow(location);
		
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ view.getWidth(), location[1] + view.getHeight());
		
		if (view.getRootView() != null
				&& view.getRootView().findViewById(android.R.id.content) != null) {
			View root = view.getRootView().findViewById(
					android.R.id.content);
			root.getLocationInWindow(location);
			// Shifting by the root's top makes the center relative to the content area.
			anchorRect.offset(0, -location[1]);
			mCurrentOpenViewX = anchorRect.exactCenterX();
			mCurrentOpenViewY = anchorRect.exactCenterY();
		} else {
			// Without a content root the animation starts from the top-left corner.
			mCurrentOpenViewX = 0;
			mCurrentOpenViewY = 0;
		}
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The cover is read straight from the returned BookInfo, so the book id must resolve for
		// the current user.
		BookInfo bookinfo = BookLogic.getInstance().getBookInfo(SystemManager.getInstance().getCurrentUser(), bookid);
		// The animation starts only after the huge cover has loaded; a failed load starts no
		// animation.
		mOpenBookAnimationView.setBookCover(
				bookinfo.getBook_cover_huge(), 
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(ImageView img) {}
					@Override
					public void onLoadingFailed(FailReason failReason,
							ImageView img) {}
					@Override
					public void onLoadingComplete(ImageView img) {
						mOpenBookAnimationView.setVisibility(View.VISIBLE);
						mOpenBookAnimationView.openBookAnim(mCurrentOpenViewX,
								mCurrentOpenViewY, bookid, metrics.widthPixels, new AnimationListener(){
									@Override
									public void onAnimationEnd(
											Animation animation) {}
									@Override
									public void onAnimationRepeat(
											Animation animation) {}
									@Override
									public void onAnimationStart(
											Animation animation) {}
								}, MainActivityEx.this);
					}
		});
	}
	
	public void startCloseBookAnim() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the import help overlay is set, back is swallowed so that only its buttons can
		// close it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& (mImportBookCommentFragment != null)) {
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if (mContent != null) {
				boolean isEdit = false;
				if (mContent instanceof BaseLocalFragment) {
					isEdit = ((BaseLocalFragment) mContent).isEditMode();
				} else if (mContent instanceof ReadLaterFragment) {
					isEdit = ((ReadLaterFragment) mContent).isEditMode();
				}
				if (isEdit) {
					// Edit mode is cancelled through the toolbar child fragment; if that fragment
					// is not found, the checks continue.
					ToolBarFragment tbFragment = (ToolBarFragment) mContent
							.getChildFragmentManager().findFragmentByTag(
									ToolBarFragment.TAG);
					if (tbFragment != null) {
						tbFragment.cancelEditMode();
						return true;
					}
				}

				if (mContent instanceof BaseLocalFragment) {
					BaseLocalFragment mFragment = (BaseLocalFragment) mContent;
					if (mFragment.isSwipeDeleteMode()) {
						mFragment.closeSwipedListView();
						return true;
					}
				} else if (mContent instanceof ReadLaterFragment) {
					ReadLaterFragment mFragment = (ReadLaterFragment) mContent;
					if (mFragment.isSwipeDeleteMode()) {
						mFragment.closeSwipedListView();
						return true;
					}
				}

				if (mContent instanceof BaseLocalFragment) {
					BaseLocalFragment mFragment = (BaseLocalFragment) mContent;
					// On a repeated series click, a swiped series row closes first; otherwise the
					// series view closes.
					if (mFragment.isDuplicateSeriesClick()) {
						if (mFragment.isSwipeSeriesClick()) {
							mFragment.closeSwipedSeriesListView();
							return true;
						} else {
							mFragment.closeSeriesFragment();
							return true;
						}
					}
				}

			}

			if (mMenuFrag != null && getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().showContent();
				return true;
			} else {
				final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
				dialogFragment.setTitle("是否離開程式？ ");
				dialogFragment.setLeftButton(getString(R.string.reader_button_no),
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								dialogFragment.dismiss();
							}
						});
				dialogFragment.setRightButton(
						getString(R.string.reader_button_ok),
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								dialogFragment.dismiss();
								// Leaving stops all tasks and both services, runs finish and then
								// kills this process.
								HamiBookTaskLogic.getInstance().stopAllTask();
								Intent backgroundService = new Intent(HBApplication.getAppContext(), BackgroundService.class);
								stopService(backgroundService);
								
								Intent checkSDCardService = new Intent(HBApplication.getAppContext(), CheckSDCardServer.class);
								stopService(checkSDCardService);
								
								finish();
								LogUtil.i(TAG, "kill process:"+android.os.Process.myPid());
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
				dialogFragment.show(getSupportFragmentManager(),
						KollectDialogFragment.class.getSimpleName());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemManager.dbgLog("ActivityState", TAG + " onDestroy");
		// Undoes registerReceiver and the result-code receiver registration made in onCreate.
		if (mReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
		if (resultCodeReciver != null) {
			resultCodeReciver.unregisterReceiver();
		}
		
		if(MemoryLog.getInstance(this)!=null)
		MemoryLog.getInstance(this).stopMonitorLog();
	}

	// 註冊監聽廣播器
	private void registerReceiver() {
		// 初始化LocalBroadcastManager
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		// 初始化并设置广播接收者
		IntentFilter filter = new IntentFilter();
		// UI 顯示更新時機
		filter.addAction("APP_UPDATE_STATUS");

		SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
		// Receives only broadcasts sent through LocalBroadcastManager inside this process.
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}

	public void addDialog(Dialog dialog) {
		// Only records the dialog; the caller is responsible for showing it.
		if (activtyDialog != null && activtyDialog.isShowing()) {
			activtyDialog.dismiss();
		}
		activtyDialog = dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the content fragment under "mContent" for onCreate to restore.
		this.getSupportFragmentManager().putFragment(outState, "mContent",
				mContent);
	}

	public void setHeaderTitle(int resId, String title, BookSelfType type) {
		mHeader.setTitleState(resId, title, type);
	}

	public void switchTitleStatus(boolean editMode, String title) {
		mHeader.switchTitleStatus(editMode, title);
	}

	public void setSelectAllListener(SelectAllListener listener) {
		mHeader.setSelectAllListener(listener);
	}

	public void setSelectAllStatus(boolean selectAll) {
		mHeader.setSelectAllStatus(selectAll);
	}

	public void openMenu() {
		getSlidingMenu().showMenu();
	}

	public void closeMenu() {
		getSlidingMenu().showContent();
	};

	public void openHeader() {
		if (header_layout != null) {
			// Slides the header in from one header height above its place to 0 over 200 ms;
			// closeHeader runs the reverse.
			ObjectAnimator
					.ofFloat(header_layout, "translationY",
							new float[] { -header_layout.getHeight(), 0 })
					.setDuration(200).start();
			// 顯示
			Log.d(TAG, "openHeader: mMsgFragment" + mMsgFragment.getMsgCount());

		}

	}

	public void closeHeader() {
		if (header_layout != null) {
			ObjectAnimator
					.ofFloat(header_layout, "translationY",
							new float[] { 0, -header_layout.getHeight() })
					.setDuration(200).start();
			// 顯示
			Log.d(TAG, "closeHeader: mMsgFragment" + mMsgFragment.getMsgCount());
		}
	}

	public void switchContent(Fragment fragment) {
		// Full-screen swiping is turned back on for each switch.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// A switch to the import shelf also starts the book import run for the current user.
		if(fragment!=null &&fragment.getClass().getSimpleName().equals(ImportBookShelfFragment.class.getSimpleName())){
			BookImportLogic.getInstance().startExecuteBookImport(
					SystemManager.getInstance().getCurrentUser());
		}
		// When the class matches the current content, the back stack is cleared and the menu
		// closed after 50 ms with no new fragment, unless both are custom categories whose
		// "key_customCategorId" arguments differ.
		if (mContent != null
				&& fragment != null
				&& fragment
						.getClass()
						.getSimpleName()
						.equals(mContent.getClass()
								.getSimpleName())) {
			boolean isExist = true;
			if (fragment
					.getClass()
					.getSimpleName()
					.equals(CustomCategoryShelfFragment.class
							.getSimpleName())) {
				// The current fragment's argument must be present, since equals is called on it.
				String now_customCategoryId = mContent.getArguments().getString(
						"key_customCategorId");
				String switch_customCategoryId = fragment
						.getArguments()
						.getString("key_customCategorId");
				if (!now_customCategoryId.equals(switch_customCategoryId)) {
					isExist = false;
				}
			}

			if (isExist) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getSupportFragmentManager().popBackStack(null,
								FragmentManager.POP_BACK_STACK_INCLUSIVE);
						getSlidingMenu().showContent();
						getSlidingMenu().setSlidingEnabled(true);
					}
				}, 50);
				return;
			}
		}
		
		// The frame is hidden during the swap and shown again 50 ms later, after the menu closes.
		findViewById(R.id.content_frame).setVisibility(View.INVISIBLE);
		mContent = fragment;
		// Clears every stacked fragment before the content is replaced.
		getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		setTitlePadding(fragment);
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
				getSlidingMenu().setSlidingEnabled(true);
				findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
			}
		}, 50);
		
		
		// 顯示
		Log.d(TAG,"switchContent : mMsgFragment" + mMsgFragment.getMsgCount());
		// A switch to the import shelf allows the help overlay again.
		if(fragment instanceof ImportBookShelfFragment){
			isShowImportBookComment = true;
			showImportBookComment();
		}
	}

	/**
	 * Local shelves and the read-later list draw under the header with no padding; any other
	 * content is pushed down by the header height.
	 */
	private void setTitlePadding(Fragment fragment) {
		// Local Or ReadLater,All No Padding; 
		if( fragment instanceof BaseLocalFragment 
				|| fragment instanceof ReadLaterFragment ){
			content_layout.setPadding(0, 0, 0, 0);
		} else {
			content_layout.setPadding(0, (int)getResources().getDimension(R.dimen.header_height),0, 0);	
		}
	}

	/**
	 * Does nothing while the menu fragment or the item is null.
	 */
	public void switchMenuItem(MenuFragmentEx.MenuItem item) {
		// mMenuFrag 可能尚未建立
		if (mMenuFrag != null) {
			if (item != null) {
				mMenuFrag.switchMenuFragment(item);
			}
		}
	}

	// ------------------------------------------------------------------
	public synchronized void addContent(Fragment fragment) {
		// Stacks a fragment over content_frame under the tag "add", apart from addFragment's tag
		// and container; a fragment of the same class as the one under "add" is not added again.
		if (fragment != null) {
			String newClassName = fragment.getClass().getSimpleName(); // Ex. RecommendArticleFragment
			mAddContent = getSupportFragmentManager().findFragmentByTag("add");
			String beforeClassName = "";// Ex. RecommendBookFragment
			if (mAddContent != null) {
				beforeClassName = mAddContent.getClass().getSimpleName();
			}
			if (newClassName.equals(beforeClassName)) {
				getSlidingMenu().showContent();
			} else {
				mAddContent = fragment;
				getSupportFragmentManager().beginTransaction()
						.add(R.id.content_frame, fragment, "add")
						.addToBackStack(null).commitAllowingStateLoss();
				getSlidingMenu().showContent();
				// 顯示
				Log.d(TAG, "addContent : mMsgFragment" + mMsgFragment.getMsgCount());

			}
		}
	}

	// ------------------------------------------------------------------

	public void checkIsLogin() {
		// Creates and attaches the message fragment if it is missing, then shows or removes the
		// not-logged-in message depending on whether a session exists.
		if (mMsgFragment == null) {
			mMsgFragment = new MessageFragment();
			this.getSupportFragmentManager().beginTransaction()
					.replace(R.id.msg_frame, mMsgFragment)
					.commitAllowingStateLoss();
		}

		boolean isLogin = UserPreferencesManager.getInstance()
				.isSessionExist();
		if (!isLogin ) {
			mMsgFragment.toggleMsg(msgType.UnLoginMsg);
		} else {
			mMsgFragment.removeMsg(msgType.UnLoginMsg);
		}
	}

	private void syncBookListMsg(msgType type) {
		// Same lazy creation as checkIsLogin before toggling the given message type.
		if (mMsgFragment == null) {
			mMsgFragment = new MessageFragment();
			this.getSupportFragmentManager().beginTransaction()
					.replace(R.id.msg_frame, mMsgFragment)
					.commitAllowingStateLoss();
		}
		mMsgFragment.toggleMsg(type);
	}

	/**
	 * Gives OnFragmentAction callers this activity as a plain Activity.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	// --------------------------------------
	public MenuFragmentEx getMenuFragment() {
		return mMenuFrag;
	}

	public void setSlidingEnabled(boolean canSliding) {
		// Any exception from the sliding menu is swallowed.
		try {
			if (getSlidingMenu() != null) {
				getSlidingMenu().setSlidingEnabled(canSliding);
			}
		} catch (Exception ex) {
		}
	}

	public void createMenuFragmentEx() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		mMenuFrag = new MenuFragmentEx();
		transaction.replace(R.id.menu_frame, mMenuFrag);
		transaction.commitAllowingStateLoss();
		// A newly created menu is already current, so the pending refresh flag is cleared.
		refreshMenu = false;
	}

	public boolean checkUpdateing() {
		return mHeader.checkUpdateing();
	};

	public boolean isAddContent() {
		return mAddContent != null;
	}
	
		protected void initOpenBookError(String bookId, String msg) {
		}
	
		protected void openBookErrorMsg(final String bookId){
			// The tag check keeps at most one error dialog; "delete" cancels the book's download
			// for the current user.
			if(getSupportFragmentManager().findFragmentByTag(TAG+"BookErrorMsg")==null){
				final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(
						KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
				dialogFragment.setCancelable(false);
				dialogFragment.setTitle(getString(R.string.kbook_alert)+"\n\n 書籍格式有誤,請刪除後重新下載!");
				dialogFragment.setLeftButton("取消",
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								dialogFragment.dismiss();
							}
						});
				dialogFragment.setRightButton("刪除",
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								String userId = SystemManager.getInstance().getCurrentUser();
								DownloadLogic.getInstance().cancelDownload(userId,bookId);
								dialogFragment.dismiss();
							}
						});
				dialogFragment.show(getSupportFragmentManager(),
						TAG+"BookErrorMsg");
			}
		}

	// 自動同步書籍資料
	private void syncPkgBookList() {
		SyncDataLogic.getInstance().syncPkgBookListOnly(false);
	}

	public ArrayList<String> getCheckedId() {
		// Created on first use and then returned as the same shared list.
		if (chkBookids == null) {
			chkBookids = new ArrayList<String>();
		}
		LogUtil.w(TAG, "size : " + chkBookids.size());
		return chkBookids;
	}

	
	 /********** Google Cloud Messaging 流程*****************************************************************************/
      
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean available;
        // A recoverable problem shows the platform error dialog; either way false is returned, so
        // registration is skipped.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtil.i(TAG, "This device is not supported.");
            }
            available = false;
        }else{
        	available = true;
        }
        
        return available;

    

    }

	/**
	 * The current version code is saved only after a successful registration, so after a version
	 * change every call returns "" until registration has replaced the token.
	 */
	private String getRegistrationId(Context context) {
        String registrationId = UserPreferencesManager.getInstance().getGCMToken();
        if (registrationId.isEmpty()) {
        	LogUtil.i(TAG, "Registration not found.");
            return "";
        }else{
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
        	int registeredVersion = UserPreferencesManager.getInstance().getAppVersion();
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	        	LogUtil.i(TAG, "App version changed.");
	            return "";
	        }
        }
        return registrationId;
    }

    /**
     * Returns this package's versionCode, which is stored with the token so that a new build
     * forces registration again.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registration runs on a background thread. On success the token and version code are stored
     * together and the token is uploaded; an IOException is only logged and nothing is stored, so
     * the next resume tries again.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging
                                .getInstance(getApplicationContext());
                    }
                    token = gcm.register(getString(R.string.gcm_sender_id));
                    msg = "Device registered";

                    // Persist the regID - no need to register again.
                    UserPreferencesManager.getInstance().saveGCMToken(token);
                    UserPreferencesManager.getInstance().saveAPPVersion(
                            getAppVersion(getApplicationContext()));
                    
                    // 上傳 token
                    SyncDataLogic.getInstance().uploadGCMToken();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                LogUtil.i(TAG, msg);
                return null;
            }
        }.execute(null, null, null);
    }
    
    
	// ---------------------------------------------------------------------------

	public void collectArticleAnimation() {
		// Opens the menu so that the menu's collect animation is visible.
		openMenu();
		mMenuFrag.onKollectAnimation();
	}

	private ImportBookCommentFragment mImportBookCommentFragment;

	public void showImportBookComment() {
		// Queues the overlay only when the stored setting allows it, this switch has not shown it
		// and none is pending. It is added 600 ms later through addFragment with sliding turned
		// off, unless a button has cleared it first.
		if(PersonalLogic.getInstance().getIsShowImportBookComment() && isShowImportBookComment && mImportBookCommentFragment == null){
			mImportBookCommentFragment = new ImportBookCommentFragment();
			
			mImportBookCommentFragment.setListener(new ImportBookCommentListener() {
				@Override
				public void onClickOkBtn() {
					// OK stores false so the overlay stops appearing, while "next" stores true so
					// it returns on a later switch; both clear the whole back stack.
					PersonalLogic.getInstance().setIsShowImportBookComment(false);
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					setSlidingEnabled(true);
					mImportBookCommentFragment = null;
					isShowImportBookComment = false;
				}

				@Override
				public void onClickNextBtn() {
					PersonalLogic.getInstance().setIsShowImportBookComment(true);
					getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					setSlidingEnabled(true);
					mImportBookCommentFragment = null;
					isShowImportBookComment = false;
				}
			});
			 mHandler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	if(mImportBookCommentFragment != null){
		            		setSlidingEnabled(false);
		            		addFragment(mImportBookCommentFragment);
		            	}
		            }
		        }, 600);
		}
	}
	
	public Fragment getCurrentContentFragment() {
		return mContent;
	}

	public void refreshReadLaterCount(int count) {
		// Both of these read the menu fragment directly, so it must exist.
		mMenuFrag.refreshCollectCountWithoutRead(count);
	}

	public boolean isShowReadLaterLayout() {
		return mMenuFrag.isShowReadLaterLayout();
	}
}
