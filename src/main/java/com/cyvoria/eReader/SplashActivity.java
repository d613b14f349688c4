/*
 * Runs the launch screen. It registers event and broadcast receivers, walks the user through
 * runtime permission requests, applies version-upgrade migrations and starts background sync
 * requests, then hands off to NavigationActivity on first run or to MainActivityV5 otherwise. Deep
 * links and launcher extras become routing Bundles, and enterApp forwards the first non-null one
 * in a fixed priority order together with any push extras. A long first path segment starts an OTP
 * login; while isNeedOTPLogin is set, executeStartApp only shows a progress dialog, and
 * OTPReceiver and the update-status receiver drive the rest. Delayed starts go through the
 * main-thread mHandler, and isExecuteApp stops a second hand-off except on the first-run path,
 * which clears it.
 */
package com.cyvoria.eReader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.data.HomeModeRequestParam;
import com.cyvoria.eReader.db.book.BookDB4;
import com.cyvoria.eReader.fragment.setting.ProgressDialogFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.communication.ResultCodeReciver;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.request.feed.GetBookListRequestV5;
import com.cyvoria.eReader.request.feed.GetFullBookListRequest;
import com.cyvoria.eReader.request.feed.GetHamikoInfoRequest;
import com.cyvoria.eReader.server.data.ServerCompanyArData;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyNewPushMsgEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetAudioPkgCategory;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetCompanyArData;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventGetHomeModeDataEvent;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zk.android.networking.Request;

public class SplashActivity extends BaseActivity 
{	
	private static final String TAG = "SplashActivity";
    /**
     * Main-looper handler for deferred starts. startMainActivity, enterApp and onDestroy clear all
     * of its pending callbacks with removeCallbacksAndMessages(null), which also drops a start
     * scheduled by the update-status receiver.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Target edge in pixels for the deprecated welcome image (600 on tablets). getWelcomeImg keeps
	 * halving the decode size while both dimensions stay at or above twice this value.
	 */
	private static final int SPLASH_SCREEN_IMAGE_SIZE_PHONE = 300;
	private static final int SPLASH_SCREEN_IMAGE_SIZE_PAD   = 600;
    
	/**
	 * Delay in milliseconds before executeStartApp runs. The field is static, so when onCreate
	 * lowers it to 500 for the isRunSplash case, the shorter delay also applies to later instances
	 * in the same process.
	 */
	private static int SPLASH_TIME = 3000;
	/**
	 * Directory that getWelcomeImg scans. File names are appended to it directly, so it has to end
	 * with a path separator.
	 */
	@Deprecated
	public static String WELCOME_PATH;
	
	/**
	 * Launch extras copied in onCreate and forwarded unchanged by enterApp. A null string or a
	 * false flag means the extra is not put on the outgoing intent.
	 */
	private boolean mIsRefreshMenu = false;
	private String mPushMsg;
	private String mBKPushMsg;
	private String mBKPushPid;
	private String mBKPushBlogId; //blog_id
	private String mBKPushBookId; //book_id
	private String mBKPushOpenUrl; //open_url
	/**
	 * Set once executeStartApp commits to enterApp, so later timer, broadcast or activity-result
	 * triggers return early. enterApp clears it again before opening the first-run screen.
	 */
	private boolean isExecuteApp = false;
	private ProgressDialogFragment progressDialogFragment;
	/**
	 * Routing bundles filled by the deep-link parsers. enterApp forwards only the first non-null
	 * one, checking openBook, downloadBook, lbs, specialEvent, blog, omiaArticle, audioBook,
	 * blogUrl, specialEventUrl, assignShelf and then shortcutBundle. openBookBundle is shared by
	 * the open, bookinfo and chapter links, which are told apart by its openType.
	 */
	private Bundle openBookBundle;
	private Bundle downloadBookBundle;
	private Bundle lbsBundle;
	private Bundle openBlogBundle;
	private Bundle openSpecialEventBundle;
	private Bundle openAudioBookBundle;
	private Bundle openBlogUrlBundle;
	private Bundle openSpecialEventUrlBundle;
	private Bundle assignShelfBundle;
	private Bundle openOmiaArticleBundle;
	//getSingleBook
	private List<String> bookIdsForGetSingleBook;
	/**
	 * Set from the featureName extra in onCreate or from the shortcut hosts in checkWebReturn; a
	 * later assignment replaces an earlier one.
	 */
	private Bundle shortcutBundle;

	/**
	 * Push action data from the launch extras, read with -1 as the missing type. The id and time
	 * are forwarded only alongside a type.
	 */
	private int mActionType;
	private String mActionId;
	private String mActionTime;

	/**
	 * Recreated on each registerReceiver call and released in unRegisterReceiver.
	 */
	private ResultCodeReciver resultCodeReciver;
	private EventBusProxy mEventBusProxy;
	/**
	 * Subscribes to the event bus on the activity's behalf through a WeakReference, so the bus
	 * registration alone does not keep a destroyed activity reachable. Each handler forwards the
	 * event only while the activity is still referenced.
	 */
	private static class EventBusProxy
	{

		private final WeakReference<SplashActivity> activityRef;

		public EventBusProxy(SplashActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Subscribe
		public void onGetCompanyArData(RequestEventGetCompanyArData event)
		{
			SplashActivity activity = activityRef.get();
			if(activity != null){
				activity.onGetCompanyArData(event);
			}
		}

		@Subscribe
		public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory request)
		{
			SplashActivity activity = activityRef.get();
			if(activity != null){
				activity.onNotifyRequestEventGetAudioPkgCategory(request);
			}
		}

		@Subscribe
		public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent event)
		{
			SplashActivity activity = activityRef.get();
			if(activity != null){
				activity.onNotifyNewPushMsgEvent(event);
			}
		}

		@Subscribe
		public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent event)
		{
			SplashActivity activity = activityRef.get();
			if(activity != null){
				activity.onNotifyGetHomeModeDataEvent(event);
			}
		}
	}
	/**
	 * Check permissions Request Code
	 */
	private static int REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE = 1001;
	/**
	 * Login state and user id captured in onCreate before any OTP login. The OTP success handler
	 * uses them to decide whether guest data is transferred and whose download queue is cancelled.
	 */
	private boolean mBefore_IsLogin;
	private String mBefore_UserId;
	
	/**
	 * Ticket returned by OTP2sessionKey. It stays 0 unless a deep link started an OTP login, and a
	 * positive value is what makes the update-status receiver schedule the start.
	 */
	private long OTPTicketId;
	/**
	 * Ticket of the pisPostUserUpgrade request sent after a successful OTP login. OTPReceiver
	 * compares incoming tickets against it before OTPTicketId.
	 */
	private long upgradeTicket;

    /**
     * Download link held back while an OTP login is pending. The update-status receiver turns it
     * into downloadBookBundle only if the update did not fail.
     */
    private String downloadURIStr;

	/**
	 * True from the OTP deep link until OTPReceiver sees the END event. While it is set,
	 * executeStartApp only shows the progress dialog.
	 */
	private boolean isNeedOTPLogin;
	private boolean isRunning3GLogin;
	private String appScheme;
	/**
	 * Set by the update-status receiver on timeout, failure, session-key failure or a missing
	 * stored status. It is forwarded to the main screen as the updateFail extra.
	 */
	private boolean updateFail;
	/**
	 * Local broadcast receiver for APP_UPDATE_STATUS, registered through LocalBroadcastManager in
	 * registerReceiver.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("APP_UPDATE_STATUS"))
			{
				String status = intent.getStringExtra("appUpdateState");
				SystemManager.dbgLog(TAG , TAG + " received:  "  + status);
				
				String userId = SystemManager.getInstance().getCurrentUser();
				
				
				// Success records a successful last update. Timeout, failure and session-key
				// failure record a failed one and set updateFail. APP_UPDATEING only logs, because
				// the update is still running.
				if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) 
				{
					SystemManager.dbgLog(TAG , " status equal " + "APP_UPDATE_SUCCESS");
					PersonalLogic.getInstance().setLastUpdateTime(true);
				}
				else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) 
				{
					SystemManager.dbgLog(TAG , " status equal " + "APP_UPDATE_TIMEOUT");
					PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
				}
				else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) 
				{
					SystemManager.dbgLog(TAG , " status equal " + "APP_UPDATE_FAIL");
					PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
				}
				else if( SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status))
				{
					SystemManager.dbgLog(TAG , " status equal " + "APP_UPDATEING");
				}
				else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) 
				{
					SystemManager.dbgLog(TAG , " status equal " + "APP_SESSION_KEY_FAIL");
					PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
				}
				else if ( SyncDataLogic.getInstance().getAPPUpdateStatus(userId) == null ) 
				{
					PersonalLogic.getInstance().setLastUpdateTime(false);
                    updateFail = true;
				}
				// This receiver drives the hand-off only after an OTP login was started, and it
				// ignores the in-progress status so it waits for a final one. The start runs
				// SPLASH_TIME later. The deferred download link is applied only when the update
				// did not fail, and executeStartApp still just shows the dialog if isNeedOTPLogin
				// has not been cleared.
				if (OTPTicketId > 0 && !SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {
                    mHandler.postDelayed(() -> {
                        if (downloadURIStr != null) {
                            if (!updateFail) {
                                processDownloadParams(downloadURIStr);
                            }
                        }
                        executeStartApp();
                    }, SPLASH_TIME);
				}
			}
		}
	};
	/**
	 * Receives both OTP_2_SESSION_KEY and PIS_POST_USER_UPGRADE results through
	 * CommunicationsManager. It tells them apart by matching the ticket extra against
	 * upgradeTicket and then OTPTicketId; tickets matching neither are ignored.
	 */
	private BroadcastReceiver OTPReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle app = intent.getExtras();
			
			long ticketId = app.getLong("ticket");
			
			// Upgrade result. Session failure, error and timeout clear stored user preferences and
			// stop; END resyncs the book list; SUCCEED only logs.
			if (upgradeTicket == ticketId)
			{
				RequestEvent.PisPostUserUpgrade currEvent = (RequestEvent.PisPostUserUpgrade) intent.getExtras().getSerializable("event");
				LogUtil.v(LOGTAG, "upgradeTicket:" + ticketId);
				
				SystemManager.dbgLog(TAG, "\u540c\u6b65 PisPostUserUpgrade > event > " + currEvent);
				
				switch (currEvent) { 
				case SESSION_FAIL: 
	            case ERROR:   
	            case TIMEOUT:   
	            	SystemManager.dbgLog(TAG, "onReceive upgradeTicket PIS Upgrade Error!");
	            	UserPreferencesManager.getInstance().clearData();
	                return;   
	            case END:   
	            	SyncDataLogic.getInstance().syncBookList(false);
	            	SystemManager.dbgLog(TAG, "onReceive upgradeTicket end");
	            	break;
	            case SUCCEED: 
	            	SystemManager.dbgLog(TAG, "onReceive upgradeTicket SUCCEED");
	            	break;
				}
			}
			else if (OTPTicketId == ticketId) 
			{
				RequestEvent.OTP2SessionKey currEvent = (RequestEvent.OTP2SessionKey) app.getSerializable("event");
                // OTP login result. On success, the previous user's download queue is cancelled,
                // with a guest's data transferred first. Preference and database records are then
                // moved to the new user id before any sync runs.
                switch (currEvent) {
                    case SUCCEED:
                        LogUtil.d("","onReceive OTPTicketId SUCCEED!");
                        if (mBefore_IsLogin) {
                            DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
                        } else {
                            PersonalLogic.getInstance().transferGuestData();
                            DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);
                        }
                        PersonalLogic.getInstance().changePreferenceUserId();
                        PersonalLogic.getInstance().changeDBUserId();
                        // The upgrade request is sent only when getPisUpgradeSuccess is false for
                        // the now-current user. Its ticket is stored so the upgrade branch above
                        // can match the reply; otherwise the book list is synced directly.
                        String userId = SystemManager.getInstance().getCurrentUserTPA() + SystemManager.getInstance().getCurrentUserEmail();
                        if (!UserPreferencesManager.getInstance().getPisUpgradeSuccess(SystemManager.getInstance().getCurrentUser())) {
                            SystemManager.dbgLog(TAG, "onReceive OTPTicketId pisPostUserUpgrade! " + userId);
                            upgradeTicket = SyncDataLogic.getInstance().pisPostUserUpgrade(userId);
                        } else {
                            SyncDataLogic.getInstance().syncBookList(false);
                        }
                        SyncNotesLogic.getInstance().postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), false);
                        break;
                    // END is the only event that clears isNeedOTPLogin and lets a later
                    // executeStartApp proceed. ERROR still resyncs the book list.
                    case END:
                        isNeedOTPLogin = false;
                        break;
                    case ERROR:
                        SyncDataLogic.getInstance().syncBookList(false);
                }
			}
		}
	};
	
	private int AUTO_LOGIN_TIME = 15000;
	private int mPreviousVersionCode = 0; //用來判斷是否為首次執行
	private int mCurrentVersionCode = 0;  //用來判斷是否為升級後首次執行  
	
	/**
	 * True only when the install-time preference was absent in onCreate. It triggers default
	 * database setup and keeps denied permissions out of the stored deny list.
	 */
	private boolean isFirstInstall = false;
	private String dataForWebReturn = "";
	
	/**
	 * Guards the bus registration so that registerReceiver and unRegisterReceiver each act only
	 * once.
	 */
	private boolean isOTTORegistered = false; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
		
		// An absent install-time value reads as the string "0", which marks the first launch. The
		// current time is then written with commit, which writes synchronously, so the marker is
		// stored before startup continues.
		SharedPreferences pref = getSharedPreferences("com.weldevan.eReader", MODE_PRIVATE);
		String insTime = pref.getString("install time", "0");
		if (insTime.equals("0")) {
			isFirstInstall = true;
			pref.edit().putString("install time", String.valueOf(System.currentTimeMillis())).commit();
		}
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			mIsRefreshMenu = bundle.getBoolean("importBookRouterEventDone", false);
			mPushMsg          = bundle.getString("push", null);
			mBKPushMsg        = bundle.getString("message", null);
			mBKPushPid        = bundle.getString("pid", null);
			mBKPushBlogId     = bundle.getString("blog_id", null);
			mBKPushBookId     = bundle.getString("book_id", null);
			mBKPushOpenUrl    = bundle.getString("open_url", null);
			mActionType   = bundle.getInt("actionType", -1);
			mActionId     = bundle.getString("actionId");
			mActionTime   = bundle.getString("actionTime");
			// Launcher shortcut mapping. Both the snake_case and camelCase spellings map to the
			// same openType, for example "new_releases" becomes "playNewReleases". Any other name,
			// such as "foo", becomes openType "shortcut" with the raw featureName kept.
			String featureName = bundle.getString("featureName");
			if(featureName!=null && !featureName.isEmpty()) {
				shortcutBundle = new Bundle();
				if (featureName.equals("new_releases")
						|| featureName.equals("playNewReleases")) {
					shortcutBundle.putString("openType", "playNewReleases");
				} else if (featureName.equals("resume_last_playback")
						|| featureName.equals("resumeLastRecord")) {
					shortcutBundle.putString("openType", "resumeLastRecord");
				} else if (featureName.equals("commute_listening")
						|| featureName.equals("commuteListening")) {
					shortcutBundle.putString("openType", "commuteListening");
				} else if (featureName.equals("bedtime_reading")
						|| featureName.equals("bedtimeReading")) {
					shortcutBundle.putString("openType", "bedtimeReading");
				} else {
					shortcutBundle.putString("openType", "shortcut");
					shortcutBundle.putString("featureName", featureName);
				}
			}
		}
		
		// Captured here, before any OTP login can switch the current user.
		mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
		mBefore_UserId = SystemManager.getInstance().getCurrentUser();
		
		updateFail = false;
		boolean isRunSplash = false;
		try{
			isRunSplash = BookShelfLogic.isRunSplash;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The light no-action-bar theme is applied only on the normal path. It is set before
		// setContentView so that it affects the inflated layout.
		if (!isRunSplash) {
			setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);	
		}
		
		
		setContentView(R.layout.activity_splash);
		
		// On one specific device model, the tablet flag is stored from the screen-size class:
		// large or extra-large counts as a tablet.
		if (SystemManager.getInstance().isASUS_CZ1000())
		{
			int screenLayout = getResources().getConfiguration().screenLayout;
			//check pad or phone
			boolean isPad = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			UserPreferencesManager.getInstance().setASUS_CZ1000_IS_Pad(isPad);
		}
		// Quick path used when isRunSplash is set: the splash layout is hidden and the start delay
		// drops to 500 ms.
		if(BookShelfLogic.isRunSplash)
		{
			SPLASH_TIME = 500;
            findViewById(R.id.splash_layout).setVisibility(View.GONE);
		}

		SpinKitView spinKitView = findViewById(R.id.spin_kit);
		// The spinner is shown only on API 31 and later; enterApp hides it again before leaving.
		spinKitView.setVisibility((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? View.VISIBLE: View.GONE));
		// Receivers are registered before the sync calls below and before the permission flow, so
		// results of the requests that follow can reach them.
		registerReceiver();
		SyncDataLogic.getInstance().syncPrefererence();
		BookShelfLogic.getInstance().nextAlertAPPUpdate = false;
		// Starts the permission flow. It leads to launchMainActivity directly, through the
		// dialog's negative button, or through onRequestPermissionsResult.
		showSplashScreen();
	}

	/**
	 * Deletes the entries directly inside the book cache directory on a background thread.
	 * File.delete fails on non-empty subdirectories, so those remain, and failures are only
	 * printed.
	 */
	private void removeAllTempFile(){
		LogUtil.v(TAG, "移除所有書籍的暫存檔");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String path = BookManager.getInstance().getBookCacheDir();
					if(path != null){
						File dir = new File(path);
						if (dir.exists()) {
							File files[] = dir.listFiles();
							if (files != null) {
								for (File file : files) {
									file.delete();
								}
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode) {
		case RESULT_OK:
			switch(requestCode) {
			
			case 0:
				startMainActivity(SPLASH_TIME);
				break;
			case 1:
				executeStartApp();
				break;
			}			
			break;
		case RESULT_CANCELED:
			executeStartApp();
			break;
		}
	}	
	
	/**
	 * Runs the start-up migration and sync work for the current user: version-based book-list
	 * state, user flags cached from the database, several background requests and timers. It must
	 * run before the version branches in launchMainActivity, which read the mPreviousVersionCode
	 * set here.
	 */
	private void initService() {
		String currentUser = SystemManager.getInstance().getCurrentUser();

		// -1 when no version code was ever stored, which is the case on a fresh install.
		mPreviousVersionCode = HBApplication.getAppContext().getSharedPreferences("com.weldevan.hami.reader", MODE_MULTI_PROCESS).getInt("app_version_code", -1);
		mCurrentVersionCode = BookShelfLogic.getInstance().getCurrentVersionCode();

		//取得前一版本的VersionCode，若設定值少於5000則視為-1
		int previousVersionCode = mPreviousVersionCode;
		if (previousVersionCode < 5000)
		{
			previousVersionCode = -1;
		}

		// On a fresh or pre-5000 install, each static final R.raw field named db_<suffix> sets the
		// user's last update to the suffix, for example db_123 gives "123". The stored book-list
		// version is also reset to a fixed value.
		if(previousVersionCode == -1) {
			Field[] dbArray1 = R.raw.class.getDeclaredFields();
			for (int i = 0; i < dbArray1.length; i++) {
				Field field = dbArray1[i];
				int modifiers = field.getModifiers();
				if (Modifier.isFinal(modifiers) && Modifier.isStatic(modifiers)) {
					String raw_name = field.getName();
					if (raw_name.startsWith("db_")) {
						String versionSync = raw_name.substring(raw_name.indexOf("_")+1,raw_name.length());
						LogUtil.d(TAG, "sync_version=" + versionSync);
						PersonalLogic.getInstance().setLastUpdate(currentUser, versionSync);
						UserPreferencesManager.getInstance().saveBookListVersion(currentUser,"1788192033");
					}
				}
			}
		} else if (previousVersionCode < mCurrentVersionCode && previousVersionCode < 5000) {
			UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(),"");
		}
		
		String sessionId =  UserPreferencesManager.getInstance().getSessionId();
		// A FAIL result for this home-mode request is retried in onNotifyGetHomeModeDataEvent.
		SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam());
		
		// Paid, trial and default-package flags are read from the local database and cached in
		// preferences for the current user.
		boolean isPaidUser = BookDBManager.getInst().isPaidUser(currentUser);
		UserPreferencesManager.getInstance().setPaidUser(currentUser, isPaidUser);
		boolean isTrialUser = BookDBManager.getInst().isTrialUser(currentUser);
		UserPreferencesManager.getInstance().setTrialUser(currentUser, isTrialUser);
		
		boolean hasDefaultPkg = BookDBManager.getInst().hasDefaultPKG(currentUser);
		UserPreferencesManager.getInstance().setHasDefaultPkg(currentUser, hasDefaultPkg);

		SyncDataLogic.getInstance().syncLog();

		// The full book-list request and the HTTP requests below each run on their own thread, so
		// the splash does not wait for them; their exceptions are only printed.
		GetFullBookListRequest getFullBookListRequest = new GetFullBookListRequest(
														Request.generateRequestId(GetFullBookListRequest.class, true), 
														sessionId, 
														currentUser, 
														SyncDataLogic.getInstance().getLoginDeviceParam() , 
														UserPreferencesManager.getInstance().getVipArticleLastSelectedTypeId() ,
														false , 
														true);
		
		
		new Thread(() -> {
			try {
				getFullBookListRequest.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		
		// Only logged-in, non-experience users fetch their book list. The range "0" to "999999" is
		// recorded as the fetched time limit only when the request reports success.
		if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {
			GetBookListRequestV5 downloadRequest = new GetBookListRequestV5(
					Request.generateRequestId(GetBookListRequestV5.class, true),
					currentUser,
					sessionId,
					"0",
					"999999",
					"",
					"0",
					"0",
					"");
			
			new Thread(() -> {
				try {
					boolean result = downloadRequest.executeHttp();
					if (result) {
						UserPreferencesManager.getInstance().setPrefGetBooksTimeLimit(currentUser,
								"0",
								"999999");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		}
		
		SyncDataLogic.getInstance().uploadGCMToken();

		SyncNotesLogic.getInstance().postUserBookLastReadNSyncId(currentUser,false);
		SyncNotesLogic.getInstance().getBookLastReadRequest(currentUser);
		SyncNotesLogic.getInstance().syncUserNotes(currentUser, true);

		//每三分鐘重新拿一次OMIA文章
		long lastTimeGetOmia = System.currentTimeMillis();
		// 3*60*1000 is 180000 ms. The timestamp is saved right after the request is issued, so the
		// next fetch waits the full interval regardless of the outcome.
		if(lastTimeGetOmia - UserPreferencesManager.getInstance().getPrefLastTimeGetOmia(currentUser) > 3*60*1000){
			boolean isPaidUser2 = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
			SyncDataLogic.getInstance().getOMIAEventArticle(new GetOMIAEventArticleRequestParam(sessionId,currentUser,isPaidUser2));
			UserPreferencesManager.getInstance().setPrefLastTimeGetOmia(currentUser, lastTimeGetOmia);
		}

		SyncNotesLogic.getInstance().postLastReadPeriodTimer();
		//判斷是不是體驗模式
		if (PersonalLogic.getInstance().isLogin() && !PersonalLogic.getInstance().isExperience()) {

			int size = UserPreferencesManager.getInstance().getDLHistorySize();
			String RETURN_COUNT = "720";
			int ii=0;

			// Download history is synced from offset 0 (ii), passing RETURN_COUNT and the stored
			// history size as strings.
			SyncDataLogic.getInstance().syncUserDownloadRecordV5( RETURN_COUNT, ii+"", size+"" );
		}

		// The Hamiko info request carries a service token built from the current user and session
		// id.
		GetHamikoInfoRequest ghiReq = new GetHamikoInfoRequest(Request.generateRequestId(GetHamikoInfoRequest.class, true),currentUser, PersonalLogic.getInstance().getHamikoServiceToken(currentUser,sessionId));

		new Thread(()->{
			try {
				ghiReq.executeHttp();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	
	/**
	 * Re-encodes a bitmap drawable resource as a quality-100 JPEG into memory and returns a stream
	 * over those bytes. It returns null when the resource yields no drawable.
	 */
	private InputStream getDrawableToInputStream(int resId) 
	{
		Bitmap b = null;
		BitmapDrawable drawable = (BitmapDrawable)ResourcesCompat.getDrawable(getResources(), resId,null);
		if (drawable != null) {
			b = drawable.getBitmap();
		}

		InputStream is = null;
		if (drawable != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 100, os);
			byte[] datas = os.toByteArray();
			is = new ByteArrayInputStream(datas);
		}
		return is;
	}
	
	/**
	 * Chooses the permission set by API level. Exactly API 29 asks for storage write and read;
	 * every other level below 33, including those below 29, asks for read only; API 33 and above
	 * asks for notifications instead of storage. All three share one request code, so
	 * onRequestPermissionsResult handles them alike.
	 */
	private synchronized void showSplashScreen() {

        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

            checkPermissionFrom10();

        } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

            checkPermissionFrom10To12();

        } else {

            checkPermissionFrom13();
        }
    }

    /**
     * Builds the list of permissions still denied, skipping any the user earlier refused for good,
     * as kept in the stored deny list. If some remain, a dialog offers to request them or to
     * continue without them. If none remain, startup continues at once, with a hint toast when the
     * deny list is non-empty.
     */
    private void checkPermissionFrom10() {

        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        List<String> permList = new ArrayList<>();
        Set<String> denyList = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (String p : perms) {

            int permState = ActivityCompat.checkSelfPermission(this, p);
            if (permState == PackageManager.PERMISSION_DENIED
                    && (denyList == null || !denyList.contains(p))) {

                permList.add(p);
            }
        }

        if (!permList.isEmpty()) {

            KollectDialogFragment kollectDialogFragment= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,R.style.KollectDialog);
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), kollectV -> {

                kollectDialogFragment.dismiss();
                if (!permList.isEmpty()) {

                    // Request permissions
                    ActivityCompat.requestPermissions(SplashActivity.this,
                            permList.toArray(new String[permList.size()]),
                            REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            // Declining skips the system prompt and continues startup without the permissions.
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), kollectV -> {

                kollectDialogFragment.dismiss();
                launchMainActivity();
            });
            kollectDialogFragment.show(getSupportFragmentManager(),"KollectDialogFragment");

        } else {

            if (denyList != null && !denyList.isEmpty())
                Toast.makeText(SplashActivity.this, getString(R.string.hint_user_need_open_permission_in_app_setting),
                        Toast.LENGTH_SHORT).show();
            launchMainActivity();
        }
    }

    /**
     * Same flow as checkPermissionFrom10 but with read-only storage. It is also used below API 29.
     */
    private void checkPermissionFrom10To12() {

        String[] perms = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        List<String> permList = new ArrayList<>();
        Set<String> denyList = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (String p : perms) {

            int permState = ActivityCompat.checkSelfPermission(this, p);
            if (permState == PackageManager.PERMISSION_DENIED
                    && (denyList == null || !denyList.contains(p))) {

                permList.add(p);
            }
        }

        if (!permList.isEmpty()) {

            KollectDialogFragment kollectDialogFragment= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,R.style.KollectDialog);
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), kollectV -> {

                kollectDialogFragment.dismiss();
                if (!permList.isEmpty()) {

                    // Request permissions
                    ActivityCompat.requestPermissions(SplashActivity.this,
                            permList.toArray(new String[permList.size()]),
                            REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), kollectV -> {

                kollectDialogFragment.dismiss();
                launchMainActivity();
            });
            kollectDialogFragment.show(getSupportFragmentManager(),"KollectDialogFragment");

        } else {

            if (denyList != null && !denyList.isEmpty())
                Toast.makeText(SplashActivity.this, getString(R.string.hint_user_need_open_permission_in_app_setting),
                        Toast.LENGTH_SHORT).show();
            launchMainActivity();
        }
    }

    /**
     * Same flow for API 33 and above, where notification posting takes the place of the storage
     * permissions.
     */
    private void checkPermissionFrom13() {

        String[] perms = {
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        List<String> permList = new ArrayList<>();
        Set<String> denyList = UserPreferencesManager.getInstance().getPrefPermissionDenyList();
        for (String p : perms) {

            int permState = ActivityCompat.checkSelfPermission(this, p);
            if (permState == PackageManager.PERMISSION_DENIED
                    && (denyList == null || !denyList.contains(p))) {

                permList.add(p);
            }
        }

        if (!permList.isEmpty()) {

            KollectDialogFragment kollectDialogFragment= KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,R.style.KollectDialog);
            kollectDialogFragment.setTitle(getString(R.string.hint_open_dynamic_permission_for_storage));
            kollectDialogFragment.setRightButton(getString(R.string.reader_button_ok), kollectV -> {

                kollectDialogFragment.dismiss();
                if (!permList.isEmpty()) {

                    // Request permissions
                    ActivityCompat.requestPermissions(SplashActivity.this,
                            permList.toArray(new String[permList.size()]),
                            REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE);
                }
            });
            kollectDialogFragment.setLeftButton(getString(R.string.reader_button_no), kollectV -> {

                kollectDialogFragment.dismiss();
                launchMainActivity();
            });
            kollectDialogFragment.show(getSupportFragmentManager(),"KollectDialogFragment");

        } else {

            if (denyList != null && !denyList.isEmpty())
                Toast.makeText(SplashActivity.this, getString(R.string.hint_user_need_open_permission_in_app_setting),
                        Toast.LENGTH_SHORT).show();
            launchMainActivity();
        }
    }
    
    /**
     * Common continuation after the permission step: first-install database setup, cache folder,
     * initService, one-time temp cleanup, trash removal and version-specific migrations, then the
     * timed start. The migration branch reads mPreviousVersionCode, so initService has to run
     * before it.
     */
    private void launchMainActivity() {
    	
    	if (isFirstInstall) {
        	BookDB4.setDefaultDB(getApplicationContext());
    	}
        //初始化 book sdcard folder
    	BookManager.getInstance().setCacheDir(getApplicationContext());
        initService();
        // A zero first-start time marks the very first start. Recording it here means the cache
        // cleanup runs only while the stored time is zero.
        if (UserPreferencesManager.getInstance().getFirstStartAppTime() == 0) {
        	UserPreferencesManager.getInstance().setFirstStartAppTime(System.currentTimeMillis());
        	removeAllTempFile();
        }
        UserPreferencesManager.getInstance().setIsUnRentPress(SystemManager.getInstance().getCurrentUser(), false);
        BookShelfLogic.getInstance().deleteTrash();
		SharedPreferences pref = HBApplication.getAppContext().getSharedPreferences("com.weldevan.hami.reader", Context.MODE_MULTI_PROCESS);
		// mPreviousVersionCode here is the raw stored value (-1 when none), not the 5000-clamped
		// copy used in initService. A fresh install clears the last login account and logs a new
		// install.
		if (mPreviousVersionCode == -1) {
			pref.edit().putString("last_login_acc", "").commit();
			BookLogManager.getInstance().insertNewInstallAppLog();
		} else if (mPreviousVersionCode < 4000) {
			UserPreferencesManager.getInstance().saveAPPTimes("0");

			String temp = pref.getString("last_login_acc", "");
			if (temp != null && temp.length() > 0) {
				try {
					temp = URLDecoder.decode(temp, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				pref.edit().putString("last_login_acc", temp)
						.putString("lastlogin_msisdn", "(CHT)" + temp)
						.putString("last_login_email", temp)
						.putInt("last_login_tpaid", 5).commit();
			}

		} else if (mPreviousVersionCode < mCurrentVersionCode) {
			BookLogManager.getInstance().insertUpdateAppLog();

			UserPreferencesManager.getInstance().saveReaderAlert(0);
			
			UserPreferencesManager.getInstance().setAppStoreScoreSaveTime(0L);
			UserPreferencesManager.getInstance().setAppStoreScoreFirstIsScored(false);
			UserPreferencesManager.getInstance().setAppStoreScoreLastIsScored(false);
			UserPreferencesManager.getInstance().saveAPPTimes("0");
			if (mCurrentVersionCode < 2400)
			{
				PersonalLogic.getInstance().movePersionalUserIdPath();
				processEmailInit();
			}
			if (mCurrentVersionCode < 4000) {
				BookLogic.getInstance().reCountEpubPercentInChapter();
			}
			if (mCurrentVersionCode < 4200) {
				PersonalLogic.getInstance().insertDummyQandA();
				BookLogic.getInstance().reCountBookDownloadedRateInChapter();
			}
		}
		// The current version is stored last, so the next launch compares against it.
		pref.edit().putInt("app_version_code", mCurrentVersionCode).commit();

		startMainActivity(SPLASH_TIME);
	}
	
	/**
	 * Fills a missing stored email from the account name's bracketed prefix. The offset passed to
	 * substring equals that prefix's length, and the type code 2, 3 or 5 records which prefix
	 * matched. An account with none of the three prefixes saves a null email with type 0.
	 */
	private void processEmailInit()
	{
		String account = UserPreferencesManager.getInstance().getAccount();
		String email = UserPreferencesManager.getInstance().getEmail();
		
		if ((email == null || email.equals("")) 
				&& !"guest".equals(email))
		{
			String dbEmail = null;
			int type = 0;
			
			if (account.startsWith("(Facebook)")) 
			{
				dbEmail = account.substring(10);
				type = 2;
			}
			else if (account.startsWith("(Google)")) 
			{
				dbEmail = account.substring(8);
				type = 3;
			}
			else if (account.startsWith("(CHT)")) 
			{
				type = 5;
				dbEmail = account.substring(5);
			}
			
			UserPreferencesManager.getInstance().saveEmail(dbEmail, type);
		}
	}
	
	/**
	 * @param delay in miliseconds
	 * Pass 0 to start immediately.
	 */
	private void startMainActivity(long delay) {

        // The version code is saved before scheduling. init is posted to the decor view, so the
        // deep link is parsed on the UI thread and fills the bundles that enterApp later reads.
        BookShelfLogic.getInstance().saveCurrentVersionCode();

			getWindow().getDecorView().post(() -> init());
			
			// Clearing all pending mHandler callbacks first leaves one scheduled start, replacing
			// any earlier one, including a start queued by the update-status receiver. The init
			// post goes through the decor view, not mHandler, so this clear does not remove it.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(this::executeStartApp, delay);
	}
	

	/**
	 * Single gate for leaving the splash, reached from the timer, the update-status receiver and
	 * onActivityResult. It is synchronized and does nothing once the activity is finishing or
	 * destroyed. While an OTP login is pending, it shows a non-cancelable progress dialog once and
	 * waits for a later call.
	 */
	private synchronized void executeStartApp(){
		if (isFinishing() || isDestroyed()) {
			return;
		}
		if (isNeedOTPLogin) {
			if (progressDialogFragment == null) {
				try {
					progressDialogFragment = new ProgressDialogFragment ();
					progressDialogFragment.setCancelable(false);
					progressDialogFragment.show(getSupportFragmentManager(), TAG);
				} catch (Exception e) {
				}
			}
			return;
		}
		if (isExecuteApp) {
			return;
		}
		// The dialog is dismissed with state loss allowed, since this can run after the activity
		// has saved its state; failures are swallowed.
		if (progressDialogFragment != null && progressDialogFragment.isVisible()) {
			try {
				progressDialogFragment.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		isExecuteApp = true;
	    enterApp();
	}
	
	private void enterApp() {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		//首次開啟時用

		int start = UserPreferencesManager.getInstance().getAPPTimes();
		// A stored app-open count of 0 means first start. Unless the current version code is 5510
		// or between 5600 and 5650 inclusive, the first-run NavigationActivity opens for request
		// 1, and isExecuteApp is cleared so its result can pass executeStartApp again.
		boolean needHomePage = start == 0;
        if (needHomePage && !(mCurrentVersionCode == 5510 || ( mCurrentVersionCode>=5600 && mCurrentVersionCode <=5650))) {
        	isExecuteApp = false;
            PersonalLogic.getInstance().addAPPTimes();
			Intent splash = new Intent();
			splash.setClass(SplashActivity.this, NavigationActivity.class);
			splash.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(splash, 1);
		}else{
			// Otherwise MainActivityV5 is started with at most one routing bundle, picked in the
			// if-else order below, plus the forwarded launch extras.
			Intent i = new Intent();
			i.setClass(SplashActivity.this, MainActivityV5.class);

			i.putExtra("updateFail", updateFail);
			if(openBookBundle!=null) {
				i.putExtra("bundleType", "openbook");
				i.putExtra("openbook", openBookBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上openbook bundle");
			}
			else if(downloadBookBundle!=null) {
				i.putExtra("bundleType", "downloadbook");
				i.putExtra("downloadbook", downloadBookBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上downloadbook bundle");
			}
			else if(lbsBundle!=null) {
				i.putExtra("bundleType", "lbs");
				i.putExtra("lbs", lbsBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上lbs bundle");
			}
			else if(openSpecialEventBundle!=null) {
				i.putExtra("bundleType", "specialEvent");
				i.putExtra("openSpecialEvent", openSpecialEventBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上specialEvent bundle");
			}
			else if(openBlogBundle!=null) {
				i.putExtra("bundleType", "blog");
				i.putExtra("openblog", openBlogBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上blog bundle");
			}
			else if(openOmiaArticleBundle!=null) {
				i.putExtra("bundleType", "omiaArticle");
				i.putExtra("openOmiaArticle", openOmiaArticleBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上omiaArticle bundle");
			}
			else if(openAudioBookBundle!=null) {
				i.putExtra("bundleType", "audiobook");
				i.putExtra("openaudiobook", openAudioBookBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上audiobook bundle");
			}
			else if(openBlogUrlBundle!=null) {
				i.putExtra("bundleType", "blogUrl");
				i.putExtra("openblogUrl", openBlogUrlBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上blogUrl bundle");
			}
			else if(openSpecialEventUrlBundle!=null) {
				i.putExtra("bundleType", "specialEventUrl");
				i.putExtra("openSpecialEventUrl", openSpecialEventUrlBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上blogUrl bundle");
			}
			else if(assignShelfBundle!=null) {
				i.putExtra("bundleType", "assignShelf");
				i.putExtra("assignShelf", assignShelfBundle);
				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上assignShelf bundle");
			}
			else if(shortcutBundle != null){
				String type = shortcutBundle.getString("openType");
				if(type != null  && (type.equals("playNewReleases") ||
						type.equals("resumeLastRecord") ||
						type.equals("commuteListening") ||
						type.equals("bedtimeReading"))){
					i.putExtra("bundleType", type);
					i.putExtra(type, shortcutBundle);
				}else{
					i.putExtra("bundleType", "shortcut");
					i.putExtra("shortcut", shortcutBundle);
				}

				i.putExtra("isFirstInstall", isFirstInstall);
				LogUtil.i(TAG, "加上shortcut bundle");
			}

			if (mIsRefreshMenu)
			{
				i.putExtra("importBookRouterEventDone", mIsRefreshMenu);
			}
			if (mPushMsg != null) 
			{
				i.putExtra("push", mPushMsg);
			}
			if (mBKPushMsg != null) 
			{
				i.putExtra("message", mBKPushMsg);
			}
			if (mBKPushPid != null) 
			{
				i.putExtra("pid", mBKPushPid);
			}
			if (mBKPushBlogId != null) 
			{
				i.putExtra("blog_id", mBKPushBlogId);
			}
			if (mBKPushBookId != null) 
			{
				i.putExtra("book_id", mBKPushBookId);
			}
			if (mBKPushOpenUrl != null) 
			{
				i.putExtra("open_url", mBKPushOpenUrl);
			}
			// The id and time are forwarded only together with a present action type.
			if (mActionType != -1) 
			{
				i.putExtra("actionType", mActionType);
			}
			if (mActionType != -1 && mActionId != null) 
			{
				i.putExtra("actionId", mActionId);
			}
			if (mActionType != -1 && mActionTime != null) 
			{
				i.putExtra("actionTime", mActionTime);
			}
			
			SpinKitView spinKitView = findViewById(R.id.spin_kit);
			if (spinKitView != null) {
				spinKitView.setVisibility(View.GONE);
			}
			
			// Pending starts are cancelled before leaving, so no queued executeStartApp runs
			// against the finishing activity.
			mHandler.removeCallbacksAndMessages(null);
			
			startActivity(i);
			// Zero animation resources turn off the transition animation for this hand-off.
			overridePendingTransition(0,0);
			finish();
		}
	}
	
	/**
	 * Picks the first file in WELCOME_PATH whose name, without its last four characters and split
	 * on "_", gives start and end times in seconds that contain the current time. For example
	 * "1000_2000.jpg" covers seconds 1000 to 2000. The chosen file is decoded at a reduced sample
	 * size; the result is null when nothing matches.
	 */
	@Deprecated
	public Bitmap getWelcomeImg() {
		long todaySeconds = System.currentTimeMillis() / 1000;
		File dir = new File(WELCOME_PATH);
		if (dir.exists()) 
		{
			File files[] = dir.listFiles();
			long startDate = 0, endDate = 0;
			for (int i = 0; i < files.length; i++) 
			{
				File file = files[i];
				if (file.exists() && file.isFile()) 
				{
					try 
					{
						// Names shorter than four characters, or without a "_", throw here and are
						// skipped by the catch below.
						String []seconds = file.getName().substring(0, file.getName().length()-4).split("_");
						String startDateStr =  seconds[0];
						if(startDateStr != null)
						{
							try{
								startDate = Long.valueOf(startDateStr);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						String endDateStr = seconds[1];
						if(endDateStr != null)
						{
							try{
								endDate = Long.valueOf(endDateStr);
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						if(todaySeconds >= startDate && todaySeconds <= endDate)
						{
							Bitmap bitmap = null;
							BitmapFactory.Options options = new BitmapFactory.Options();
		
							// The first decode reads only the image bounds, so no pixel memory is
							// allocated.
							options.inJustDecodeBounds = true;
							bitmap = BitmapFactory.decodeFile(WELCOME_PATH+files[i].getName(), options);
		
							int size = SPLASH_SCREEN_IMAGE_SIZE_PHONE;
							if(BookShelfLogic.getInstance().isPad())
							{
								size = SPLASH_SCREEN_IMAGE_SIZE_PAD;
							}
		
							// Doubles inSampleSize while halving once more would keep both sides
							// at or above size. For example, 1280x1920 with size 300 goes 1, 2, 4
							// and stops at 4 because 1280/4/2 = 160 is below 300, giving about
							// 320x480.
							int inSampleSize = 1;
							while (options.outWidth / inSampleSize / 2 >= size && options.outHeight / inSampleSize / 2 >= size) 
							{
								inSampleSize *= 2;
							}
		
							BitmapFactory.Options options2 = new BitmapFactory.Options();
							options2.inSampleSize = inSampleSize;
							options2.inInputShareable = true;
							// RGB_565 uses two bytes per pixel instead of four.
							options2.inPreferredConfig = Bitmap.Config.RGB_565;
							bitmap = BitmapFactory.decodeFile(WELCOME_PATH+files[i].getName(), options2);
							return bitmap;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Decodes the stream at two bytes per pixel and shows it centred, full width and with wrapped
	 * height. The layout params are FrameLayout ones, so the view's parent has to be a
	 * FrameLayout.
	 */
	private void setWelcomeImg(ImageView imageView,InputStream inputStream) 
	{
		BitmapFactory.Options optionsf = new BitmapFactory.Options();
		optionsf.inPreferredConfig = Bitmap.Config.RGB_565; 
		optionsf.inPurgeable = true;
		Bitmap bitmapf = BitmapFactory.decodeStream(inputStream, null, optionsf);
		SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmapf);
		Bitmap bitmap = softReference.get();
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setAdjustViewBounds(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(bitmap);
	}
	
	private void setWelcomeImg(ImageView imageView,Bitmap bitmap)
	{
		// The SoftReference wraps a bitmap still held by the parameter, so get returns that same
		// bitmap.
		SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
		Bitmap bitmaps = softReference.get();
		imageView.setImageBitmap(bitmaps);
	}
	
	
	

	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Pending starts are cancelled before the receivers and bus registration are released.
		mHandler.removeCallbacksAndMessages(null);
		unRegisterReceiver();
		super.onDestroy();
	}
	
	
	/**
	 * Parses the launch deep link only when external storage is present. Otherwise
	 * checkSDCardExist shows a dialog whose OK button finishes the activity.
	 */
	private void init() 
	{
		if(!checkSDCardExist()) return;
		checkWebReturn();
	}
	
	private boolean checkSDCardExist() 
	{
		if (!FileUtil.isExternalStorageExist()) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.reader_need_sdcard)).setPositiveButton(getString(R.string.reader_button_ok), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
			return false;
		}
		else
		{
			return true;
		}
		
	}
	
	/**
	 * Turns the launch intent's data URI into routing state. For the app's own scheme, the host
	 * chooses the action and the path segments carry its arguments. An http or https link to the
	 * blog host becomes a blog or special-event bundle; any other scheme is only logged.
	 */
	private void checkWebReturn() 
	{
		Intent intent = getIntent();
		if(intent != null) 
		{
			Uri uri = intent.getData();
			if(uri != null) 
			{
				String scheme = null;
				scheme = uri.getScheme();
				String host = uri.getHost();

				LogUtil.i(TAG, "uri : " + uri);
				LogUtil.i(TAG, "scheme : " + scheme);
				LogUtil.i(TAG, "host : " + host);
				// The app's own scheme comes from a string resource; the download branch also
				// rebuilds its link with it.
				appScheme = getString(R.string.app_scheme_txt);
				
				if (appScheme.equals(scheme)) 
				{
					String action = uri.getHost();
					LogUtil.i(TAG, "action : " + action);
					List<String> list = uri.getPathSegments();
					
					//支援OTP登入模式
					if (list != null && list.size() > 0) 
					{
						String otp = list.get(0);
						if ( otp != null && (otp.equals("guest") || otp.length() > 10) )
						{
							List<String> newList = new ArrayList<String>();
							for (int i = 1; i < list.size(); i++) 
							{
								newList.add(list.get(i));
							}
							
							if (otp.length() > 10) 
							{
								isNeedOTPLogin = true;
								
								findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
								OTPTicketId = SyncDataLogic.getInstance().OTP2sessionKey(otp);
							}
							list = newList;
							LogUtil.i(TAG, "checkWebReturn otp : " + otp);
						}
					}
					
					// The host is mapped to a WebReturnCode by enum name. An unknown or missing
					// host throws, so the value stays at other and reaches the default branch.
					BookShelfLogic.WebReturnCode wrc = BookShelfLogic.WebReturnCode.other;
					try 
					{
						wrc = BookShelfLogic.WebReturnCode.valueOf(action);	
					} 
					catch (Exception e) {}
					
					switch (wrc) 
					{
						case download:
						{
							LogUtil.i(TAG, "收到URI定義為 download");
							findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
							// The remaining segments are joined with "/" after
							// "<scheme>://download/", so ["12","34"] becomes
							// "<scheme>://download/12/34". During an OTP login the link is held in
							// downloadURIStr until the update result arrives. With no segments, no
							// download is queued.
							String downloadIds = appScheme+"://download/";
							if (list.size() > 0) 
							{
								for (int i = 0; i < list.size(); i++) 
								{
									if (i == (list.size()-1)) 
									{
										downloadIds += list.get(i);										
									}
									else 
									{										
										downloadIds += list.get(i) + "/";
									}
								}
								
								if (isNeedOTPLogin) {
                                    downloadURIStr = downloadIds;
								}
								else {
									processDownloadParams(downloadIds);
								}
							}
							// Download, open and bookinfo links also store "-7" as the last menu
							// preference.
							BookShelfLogic.getInstance().saveLastMenuPref("-7");
							break;
						}
						case go:
						{
							LogUtil.i(TAG, "收到URI定義為 go");
							processGoParams(list);
							break;
						}
						case open:
						{
							LogUtil.i(TAG, "收到URI定義為 open");
							processOpenParams(list);
							BookShelfLogic.getInstance().saveLastMenuPref("-7");
							break;
						}
						case bookinfo:
						{
							LogUtil.i(TAG, "收到URI定義為 bookinfo");
							processOpenBookInfoParams(list);
							BookShelfLogic.getInstance().saveLastMenuPref("-7");
							break;
						}
						case chapter:
						{
							LogUtil.i(TAG, "收到URI定義為 chapter");
							processOpenChapterInfoParams(list);
							break;
						}
						case lbs:
						{
							LogUtil.i(TAG, "收到URI定義為 lbs");
							String redirect_uri = "";
							// For a three-segment path starting with "otp", everything after the
							// first "redirect=" in the full URI becomes the redirect, minus one
							// leading "/". For example "...?redirect=/a/b" gives "a/b".
							if(list!=null && (list.size() == 3) && list.get(0).equals("otp")) {
								String url = uri.toString();
								if(url.contains("?redirect=")) {
									String sp = url.split("redirect=", 2)[1];
									if(sp!=null) {
										redirect_uri = sp.startsWith("/")? sp.substring(1):sp;
									}
								}
							}
							processLBSParams(list, redirect_uri);
							break;
						}		
						case blog:
						{
							LogUtil.i(TAG, "收到URI定義為 blog");
							processOpenBlogParams(uri, list);
							break;
						}		
						case omiaArticle:
						{
							LogUtil.i(TAG, "收到URI定義為 omiaArticle");
							processOpenOmiaArticleParams(uri, list);
							break;
						}						
						case specialEvent:
						{
							LogUtil.i(TAG, "收到URI定義為 specialEvent");
							processOpenSpecialEventParams(list);
							break;
						}		
						case audiobook:
						{
							LogUtil.i(TAG, "收到URI定義為 audiobook");
							processOpenAudioBookParams(list);
							break;
						}	
						case mission:
						{
							LogUtil.i(TAG, "收到URI定義為 mission");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_MISSION", list);
							break;
						}	
						case award:
						{
							LogUtil.i(TAG, "收到URI定義為 award");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_AWARD", list);
							break;
						}	
						case goodbook:
						{
							LogUtil.i(TAG, "收到URI定義為 goodbook");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_GOODBOOK", list);
							break;
						}	
						case recommendpurchase:
						{
							LogUtil.i(TAG, "收到URI定義為 recommendpurchase");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_RECOMMEND_PURCHASE", list);
							break;
						}
						case recent:
							LogUtil.i(TAG, "收到URI定義為 recentpurchase");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_RECENT_PURCHASE", list);
							// Recent purchases also refresh the logged-in user's book list.
							if (PersonalLogic.getInstance().isLogin()) {
								SyncDataLogic.getInstance().getBookListV5("0", "999999", "0");
							}
							break;
						case openbooklist:
							LogUtil.i(TAG, "收到URI定義為 openbooklist");
							processAssignShelfParams("ASSIGN_SHELF_TYPE_BOOKLIST", list);
							break;
						// These four hosts replace shortcutBundle with the matching openType, as
						// the launcher shortcuts handled in onCreate do.
						case playNewReleases:
							LogUtil.i(TAG, "收到URI定義為 playNewReleases");
							shortcutBundle = new Bundle();
							shortcutBundle.putString("openType", "playNewReleases");
							break;
						case resumeLastRecord:
							LogUtil.i(TAG, "收到URI定義為 resumeLastRecord");
							shortcutBundle = new Bundle();
							shortcutBundle.putString("openType", "resumeLastRecord");
							break;
						case commuteListening:
							LogUtil.i(TAG, "收到URI定義為 commuteListening");
							shortcutBundle = new Bundle();
							shortcutBundle.putString("openType", "commuteListening");
							break;
						case bedtimeReading:
							LogUtil.i(TAG, "收到URI定義為 bedtimeReading");
							shortcutBundle = new Bundle();
							shortcutBundle.putString("openType", "bedtimeReading");
							break;
						default:
						{
							LogUtil.i(TAG, "收到URI定義為 default");
							// Unrecognised actions only set the last menu preference, and the
							// value chosen depends on whether the user is a trial user.
							if(PersonalLogic.getInstance().isTrialUser()){
								BookShelfLogic.getInstance().saveLastMenuPref("-8");
							}else{
								BookShelfLogic.getInstance().saveLastMenuPref("-2");
							}
							break;
						}
					}
				}
				else if(scheme.contains("http") && (host.contains("blog.reader.example"))){
					String query = uri.getQuery();
					String fullUrl = uri.toString();
					if(query!=null && query.length()>0 && query.contains("p=")) {
						String bId="";
						boolean isSpecialEvent = false;
						boolean hasOtherParameter = false;
						for (String q : query.split("&")) {
							String[] split = q.split("=");
							// Pairs without a value, such as "x" or "y=", are skipped.
							if(split.length<2) {
								continue;
							}

							if(split[0].equalsIgnoreCase("p")) {
								bId = split[1];
								if(!TextUtils.isDigitsOnly(bId)){
									bId = "";
								}
							}else if(split[0].equalsIgnoreCase("specialevent")){
								isSpecialEvent = true;
							} else{
								hasOtherParameter = true;
							}

						}

						if(!(bId==null || bId.length()<=0) && (!isSpecialEvent && !hasOtherParameter)) {
							openBlogBundle = new Bundle();
							openBlogBundle.putString("openType", "openblog");
							openBlogBundle.putString("blogId", bId);
						}else if(!(bId==null || bId.length()<=0) && (isSpecialEvent && !hasOtherParameter)){
							openSpecialEventBundle = new Bundle();
							openSpecialEventBundle.putString("openType", "openSpecialEvent");
							openSpecialEventBundle.putString("blogId", bId);
						}else if(!(bId==null || bId.length()<=0) && (!isSpecialEvent && hasOtherParameter)){
							openBlogUrlBundle = new Bundle();
							openBlogUrlBundle.putString("openType", "openblogUrl");
							openBlogUrlBundle.putString("blogUrl", fullUrl);
						}else if(!(bId==null || bId.length()<=0) && (isSpecialEvent && hasOtherParameter)){
							openSpecialEventUrlBundle = new Bundle();
							openSpecialEventUrlBundle.putString("openType", "openSpecialEventUrl");
							openSpecialEventUrlBundle.putString("blogUrl", fullUrl);
						}
					}
				}
				else 
				{
					LogUtil.e(TAG, "scheme不是符合規範的喔!! 收到的是 : " + scheme);
				}
			}
		}
	}
	
	/**
	 * Wraps the rebuilt download link; null or empty input leaves downloadBookBundle unchanged.
	 */
	private void processDownloadParams(String downloadIds) {
		if (downloadIds != null && downloadIds.length() > 0) {
			downloadBookBundle = new Bundle();
			downloadBookBundle.putString("openType", "downloadbook");
			downloadBookBundle.putString("bookIds", downloadIds);
		}
	}
	
	/**
	 * Maps the numeric first segment to a stored last-menu value. A missing or non-numeric id
	 * stays 0 and takes the default. Ids 2, 4, 7 and 8 need an existing session and otherwise fall
	 * back to the default value, and ids 9 to 12 change nothing.
	 */
	private void processGoParams(List<String> list) {
		for(int i=0;i<list.size();i++) LogUtil.i(TAG,"processGoParams : "+list.get(i));
		
		int menuIDInt = 0;
		if (list != null && list.size() > 0)
		{
			try
			{
				menuIDInt = Integer.valueOf(list.get(0));
			}
			catch (NumberFormatException e)
			{
				LogUtil.e(TAG, e.toString());
			}
		}
		switch (menuIDInt) 
		{
			case 1:
				BookShelfLogic.getInstance().saveLastMenuPref("-8");
				break;
			case 2:
				//先確認是否有登入
				boolean isSessionLogin = UserPreferencesManager.getInstance().isSessionExist();

				if(isSessionLogin){
					BookShelfLogic.getInstance().saveLastMenuPref("-2");
				}else{
					BookShelfLogic.getInstance().saveLastMenuPref("-7");
				}

				break;
			case 3:
				BookShelfLogic.getInstance().saveLastMenuPref("-7");
				break;
			case 4:
				boolean isSessionLogin2 = UserPreferencesManager.getInstance().isSessionExist();

				if(isSessionLogin2){
					BookShelfLogic.getInstance().saveLastMenuPref("-3");
				}else{
					BookShelfLogic.getInstance().saveLastMenuPref("-7");
				}
				break;
			case 5:
				BookShelfLogic.getInstance().saveLastMenuPref("-5");
				break;
			case 6:
				BookShelfLogic.getInstance().saveLastMenuPref("-6");
				break;	
			case 7:
				boolean isSessionLogin3 = UserPreferencesManager.getInstance().isSessionExist();
				if(isSessionLogin3){
					BookShelfLogic.getInstance().saveLastMenuPref("-9");
				}else{
					BookShelfLogic.getInstance().saveLastMenuPref("-7");
				}

				break;	
			case 8:
				boolean isSessionLogin4 = UserPreferencesManager.getInstance().isSessionExist();
				if(isSessionLogin4){
					BookShelfLogic.getInstance().saveLastMenuPref("-10");
				}else{
					BookShelfLogic.getInstance().saveLastMenuPref("-7");
				}

				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				break;
			case 13:
				BookShelfLogic.getInstance().saveLastMenuPref("-13");
				break;
			default:
				BookShelfLogic.getInstance().saveLastMenuPref("-7");
		}
	}
	
	/**
	 * Reads the positional segments bookId/trial/chapter/openDirectly. Missing or unparsable ones
	 * keep their defaults of false, -1 and false, and Boolean.valueOf treats anything but "true"
	 * (any case) as false. For example /123/true gives bookId 123, isTrial true, chapter "-1" and
	 * openDirectly false. Nothing is stored when the book id is empty.
	 */
	private void processOpenParams(List<String> list) {
		String bookId = "";
		boolean isTrial = false;
		int chapter = -1;
		boolean openDirectly = false;
		
		if (list != null && list.size() > 0) 
		{
			try 
			{
				bookId = list.get(0);
			} 
			catch (Exception e) 
			{
				LogUtil.e("取得bookId失敗");
			}
			try 
			{
				isTrial = Boolean.valueOf(list.get(1));
			}
			catch (IndexOutOfBoundsException e)
			{
				LogUtil.e("取得trial參數失敗, server沒有給trial參數");
			}
			catch (Exception e) 
			{
				LogUtil.e("取得trial參數失敗");
			}
			try 
			{
				chapter = Integer.valueOf(list.get(2));
			}
			catch (IndexOutOfBoundsException e)
			{
				LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
			}
			catch (Exception e) 
			{
				LogUtil.e("取得chapter參數失敗");
			}
			try 
			{
				openDirectly = Boolean.valueOf(list.get(3));
			}
			catch (IndexOutOfBoundsException e)
			{
				LogUtil.e("取得openDirectly參數失敗, server沒有給openDirectly參數");
			}
			catch (Exception e) 
			{
				LogUtil.e("取得openDirectly參數失敗");
			}
		}
		if (!"".equals(bookId)) 
		{
			openBookBundle = new Bundle();
			openBookBundle.putString("openType", "openbook");
			openBookBundle.putString("bookId", bookId);
			openBookBundle.putBoolean("isTrial", isTrial);
			openBookBundle.putString("chapter", String.valueOf(chapter));
			openBookBundle.putBoolean("openDirectly", openDirectly);
		}
	}
	
	private void processOpenBookInfoParams(List<String> list) {
		String bookId = "";
		int chapter = -1;

		if (list != null && list.size() > 0) {
			try {
				bookId = list.get(0);
			} catch (Exception e) {
				LogUtil.e("取得bookId失敗");
			}
			// Only the book id and the third segment are used; the second segment is skipped, and
			// chapter stays -1 unless there are more than two segments.
			if (list.size() > 2) {
				try {
					chapter = Integer.valueOf(list.get(2));

				} catch (IndexOutOfBoundsException e) {
					LogUtil.e("取得chapter參數失敗, server沒有給chapter參數");
				} catch (Exception e) {
					LogUtil.e("取得chapter參數失敗");
				}
			}
		}
		if (!"".equals(bookId)) {
			openBookBundle = new Bundle();
			openBookBundle.putString("openType", "openinfo");
			openBookBundle.putString("bookId", bookId);
			openBookBundle.putString("chapter", String.valueOf(chapter));
		}
	}
    
    /**
     * 處理articleId
     */
    private void processOpenChapterInfoParams(List<String> list) {
        String articleId = "";

        if (list != null && list.size() > 0) {
            try {
                articleId = list.get(0);
            } catch (Exception e) {
                LogUtil.e("取得articleId失敗");
            }
        }
        // Stored in openBookBundle with openType "openarticle", so it shares that field with the
        // open and bookinfo links.
        if (!"".equals(articleId)) {
            openBookBundle = new Bundle();
            openBookBundle.putString("openType", "openarticle");
            openBookBundle.putString("articleId", articleId);
        }
    }
	
	/**
	 * Two shapes are accepted. qr/<code> (qr in any case) gives a qrcode bundle, and
	 * otp/<otp>/<tp_account> also carries the redirect parsed in checkWebReturn. Any other segment
	 * count leaves lbsBundle unset.
	 */
	private void processLBSParams(List<String> list, String redirect_uri) {
		if (list != null) 
		{
			int total = list.size();
			if (total == 2)
			{
				String qrcode = "";
				try 
				{
					String action = list.get(0); //"qr" only
					if (action != null && action.equalsIgnoreCase("qr")) 
					{
						try 
						{
							qrcode = list.get(1);
						} 
						catch (Exception e) 
						{
							LogUtil.e("取得lbs qrcode資料失敗");
						}
					}
				}
				catch (Exception e) 
				{
					LogUtil.e("取得lbs qrcode格式失敗");
				}
				if (qrcode != null && qrcode.length() > 0) 
				{
					lbsBundle = new Bundle();
					lbsBundle.putString("openType", "lbs");
					lbsBundle.putString("qrcode", qrcode);				
				}
			}
			else if ((total == 3) && list.get(0).equals("otp"))	{
				lbsBundle = new Bundle();
				lbsBundle.putString("openType", "lbs");
				lbsBundle.putString("otp", list.get(1));
				lbsBundle.putString("tp_account", list.get(2));
				lbsBundle.putString("redirect_uri", redirect_uri);				
				
			}
		}
	}
	
	/**
	 * Always creates the assign-shelf bundle for the given shelf type. A book id from the first
	 * segment is added only for the recent-purchase shelf.
	 */
	private void processAssignShelfParams(final String shleft , List<String> list) 
	{
		assignShelfBundle = new Bundle();
		assignShelfBundle.putString("openType", "assignShelf");
		assignShelfBundle.putString("shelf", shleft);
		if(shleft.equalsIgnoreCase("ASSIGN_SHELF_TYPE_RECENT_PURCHASE") && list!=null && list.size()>0) {
			assignShelfBundle.putString("bookId", list.get(0));
		}
	}
	/**
	 * A specialevent=vip query (any case) sends the link to the special-event handling with the
	 * same segments. Otherwise the first segment is the blog id.
	 */
	private void processOpenBlogParams(Uri uri, List<String> list) {
		String specialevent = uri.getQueryParameter("specialevent");
		if (specialevent != null && specialevent.length() > 0) {
			if (specialevent.equalsIgnoreCase("vip")) {
				processOpenSpecialEventParams(list);
				return;
			}
		}
		String blogId = "";
		if (list != null && list.size() > 0) {
			try {
				blogId = list.get(0);
			} catch (Exception e) {
				LogUtil.e("取得blogId失敗");
			}
		}
		if (!"".equals(blogId)) {
			openBlogBundle = new Bundle();
			openBlogBundle.putString("openType", "openblog");
			openBlogBundle.putString("blogId", blogId);
		}
	}
	/**
	 * Needs both a book id and an article id segment. With only one segment, the second lookup
	 * throws and no bundle is stored.
	 */
	private void processOpenOmiaArticleParams(Uri uri, List<String> list) {
		String specialevent = uri.getQueryParameter("specialevent");
		if (specialevent != null && specialevent.length() > 0) {
			if (specialevent.equalsIgnoreCase("vip")) {
				processOpenSpecialEventParams(list);
				return;
			}
		}
		String omiaBookId = "";
		String omiaArticleId = "";
		if (list != null && list.size() > 0) {
			try {
				omiaBookId = list.get(0);
				omiaArticleId = list.get(1);
			} catch (Exception e) {
				LogUtil.e("取得OMIA bookId或articleId失敗");
			}
		}
		if (!"".equals(omiaBookId) && !"".equals(omiaArticleId)) {
			openOmiaArticleBundle = new Bundle();
			openOmiaArticleBundle.putString("openType", "openOmiaArticle");
			openOmiaArticleBundle.putString("omiaBookId", omiaBookId);
			openOmiaArticleBundle.putString("omiaArticleId", omiaArticleId);
		}
	}
	private void processOpenSpecialEventParams(List<String> list) {
		String blogId = "";
		if (list != null && list.size() > 0) {
			try {
				blogId = list.get(0);
			} catch (Exception e) {
				LogUtil.e("取得blogId失敗");
			}
		}
		if (!"".equals(blogId)) {
			openSpecialEventBundle = new Bundle();
			openSpecialEventBundle.putString("openType", "openSpecialEvent");
			openSpecialEventBundle.putString("blogId", blogId);
		}
	}
	/**
	 * The bundle is created even when no ids are given, so an audiobook link routes to the audio
	 * screen unless a higher-priority bundle exists. categoryId and bookId are added only when
	 * their segments are non-empty.
	 */
	private void processOpenAudioBookParams(List<String> list) {
		String categoryId = "";
		String bookId = "";
		
		openAudioBookBundle = new Bundle();
		openAudioBookBundle.putString("openType", "openaudiobook");

		if (list != null && list.size() > 0) 
		{
			try 
			{
				categoryId = list.get(0);
			} 
			catch (Exception e) 
			{
				LogUtil.e("processOpenAudioBookParams 取得categoryId失敗");
			}
			try 
			{
				bookId = list.get(1);
			} 
			catch (Exception e) 
			{
				LogUtil.e("processOpenAudioBookParams 取得bookId失敗");
			}
			if (categoryId != null && categoryId.length() > 0)  
			{
				openAudioBookBundle.putString("categoryId", categoryId);
			}
			if (bookId != null && bookId.length() > 0) 
			{
				openAudioBookBundle.putString("bookId", bookId);
			}
		}
	}
	
	/**
	 * Undoes registerReceiver: the bus proxy, the local update receiver, the OTP receiver and the
	 * result-code receiver.
	 */
	private void unRegisterReceiver()
	{
		if(isOTTORegistered)
		{
			isOTTORegistered = false;
			BusProvider.getInstance().unregister(mEventBusProxy);
			mEventBusProxy = null;
		}
		if (mReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
		CommunicationsManager.getInstance().unRegisterReceiver(OTPReceiver);
		
		if (resultCodeReciver != null)
		{
			resultCodeReciver.unregisterReceiver();
		}
	}
	
	private void registerReceiver()
	{
		if(!isOTTORegistered)
		{
			isOTTORegistered = true;
			mEventBusProxy = new EventBusProxy(this);
			BusProvider.getInstance().register(mEventBusProxy);
		}
		
		if (mReceiver != null)
		{
			LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
			IntentFilter mLocalIntentFilter = new IntentFilter();
			mLocalIntentFilter.addAction("APP_UPDATE_STATUS");
			SystemManager.dbgLog(TAG, "register AppUpdate Receiver");
			mLocalBroadcastManager.registerReceiver(mReceiver, mLocalIntentFilter);
		}
		// The same OTPReceiver is registered under two filters, one for OTP session-key results
		// and one for upgrade results, and tells them apart by ticket.
		IntentFilter otpFilter = new IntentFilter(RequestType.OTP_2_SESSION_KEY.toString());
		CommunicationsManager.getInstance().registerReceiver(OTPReceiver, otpFilter);
		IntentFilter oobFilter = new IntentFilter(RequestType.PIS_POST_USER_UPGRADE.toString());
		CommunicationsManager.getInstance().registerReceiver(OTPReceiver, oobFilter);
		
		resultCodeReciver = new ResultCodeReciver(this);
		resultCodeReciver.registerReceiver();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode , String[] permissions , int[] grantResults) {

		// If everything was granted, startup continues only for this activity's request code.
		// Otherwise, each denied permission for which the system would no longer show a rationale
		// is collected, except on first install. The set replaces the stored deny list, so the
		// check methods stop asking for those permissions, and startup continues after a hint.
		if (SystemManager.isAllPermissionGranted(grantResults)) {

			if (requestCode == REQUESTCODE_ASK_PERMISSION_READ_WRITE_EXTERNAL_STORAGE)
				launchMainActivity();
			return;
		}

		super.onRequestPermissionsResult(requestCode , permissions , grantResults);
		HashSet<String> denyList = new HashSet<>();
		for (int position = 0 ; position < grantResults.length ; position++) {
			if (grantResults[position] == PackageManager.PERMISSION_DENIED &&
					!ActivityCompat.shouldShowRequestPermissionRationale(this ,
							permissions[position])) {
				if (!isFirstInstall)
					denyList.add(permissions[position]);
			}
		}
		UserPreferencesManager.getInstance().setPrefPermissionDenyList(denyList);
		Toast.makeText(SplashActivity.this , getString(R.string.hint_user_need_open_permission_in_app_setting) ,
				Toast.LENGTH_SHORT).show();
		launchMainActivity();
	}

    public void onGetCompanyArData(RequestEventGetCompanyArData res){
    	if(isFinishing() || isDestroyed())
    		return;
    	// On success, the bookcase URL must contain "http" and the book list must be present. Both
    	// are then stored and the listed books are requested with getSingleBookV5. Any other
    	// outcome stores empty strings for both.
    	if(res.type==RequestEventGetCompanyArData.EventType.SUCCESS) {
    		ServerCompanyArData data = res.data;
    		String ar_bookcase_android = data.getAr_bookcase_android();
    		String bookList = data.getBooklist();
    		if(ar_bookcase_android==null || !ar_bookcase_android.contains("http") || bookList==null) {
				UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
				UserPreferencesManager.getInstance().setPrefLbsArBookList("");
    			return;
    		}
    		UserPreferencesManager.getInstance().setPrefLbsArBookcase(ar_bookcase_android);
    		UserPreferencesManager.getInstance().setPrefLbsArBookList(bookList);
    		SyncDataLogic.getInstance().getSingleBookV5("company_ar_book_list", bookList);
    	} else {
    		UserPreferencesManager.getInstance().setPrefLbsArBookcase("");
    		UserPreferencesManager.getInstance().setPrefLbsArBookList("");
    	}
	}

	public void onNotifyRequestEventGetAudioPkgCategory(RequestEventGetAudioPkgCategory request) {

		if (isFinishing() || isDestroyed())
			return;
		// After a successful category fetch, the category keys of the default package are
		// collected, and the audio book lists for all of them are requested in one call.
		if (request.type == RequestEventGetAudioPkgCategory.EventType.SUCCESS) {

			String Ut = SystemManager.getInstance().getCurrentUser();
			String packageId = BookShelfLogic.getInstance().getDefaultPackage().first;
			HashMap<String, Pair<String, Integer>> categories = BookDBManager.getInst().getAudioCategoriesData(Ut, packageId);

			List<String> categoryList = new ArrayList<>();
			for (String key : categories.keySet())
				categoryList.add(key);
			SyncDataLogic.getInstance().getAudioBookListV5(categoryList, packageId, false, true);
		}
	}

	public void onNotifyNewPushMsgEvent(NotifyNewPushMsgEvent event) {

		// Posted through mHandler so the toast is shown on the main thread, and skipped once the
		// activity is finishing.
		mHandler.post(() -> {

			if (isFinishing() || isDestroyed())
				return;
			//顯示優先順序:customMsg->UserPreferencesManager.getInstance().getGCMMessage()->UnReadMsgCount
			String customMsg = event.getCustomMsg();
			if (customMsg == null || customMsg.isEmpty())
				customMsg = UserPreferencesManager.getInstance().getGCMMessage();
			// The fallback text reports the event's message count.
			Toast.makeText(SplashActivity.this, customMsg == null || customMsg.isEmpty() ?
					"您有" + event.getMsgCount() + "個訊息通知" : customMsg, Toast.LENGTH_SHORT).show();
		});
	}

	public void onNotifyGetHomeModeDataEvent(RequestEventGetHomeModeDataEvent event) {

		// A failed home-mode request is retried at once when the network is up. Otherwise it is
		// retried once after 5000 ms, if the activity is still alive.
		if (event.eventType == RequestEventGetHomeModeDataEvent.EventType.FAIL) {

			if (HBApplication.isNetworkConnectionOK) {

				SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam());

			} else {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (isFinishing() || isDestroyed())
							return;

						SyncDataLogic.getInstance().getHomeModeData(new HomeModeRequestParam());
					}
				}, 5000L);
			}
		}
	}
}
