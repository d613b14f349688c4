/*
 * Runs the settings screen. findView binds every row and toggle to one shared click listener. The
 * screen then mirrors preferences and login state read from UserPreferencesManager and
 * PersonalLogic. refreshLoginStatus is the central redraw, and it runs at view creation, on
 * resume, when the user-package loader reports a change, on the bus login event, and after logout
 * or a login page closes. Two cursor loaders watch the user package and the unread push count, and
 * a local broadcast receiver follows book-list sync progress. Button backgrounds and the
 * worker-thread result reach views through mHandler on the main looper, which removeAllCallbacks
 * clears.
 */
package com.cyvoria.eReader.fragment.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.DialogActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.data.DeviceSpace;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.NavigationFragment;
import com.cyvoria.eReader.fragment.mission.MissionRecordFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyPauseAudioPlayerByReaderEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is also the LoaderCallbacks for both cursor loaders, so onCreateLoader and
 * onLoadFinished tell them apart by switching on the loader id.
 */
public class SettingFragmentV5 extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private final String TAG = SettingFragmentV5.class.getSimpleName();
	private LinearLayout rootLayout;
	private ScrollView scrollView;
	private RelativeLayout rlExperienceInfo;//< 體驗版
	private TextView tvExperienceDeadLine;//< 體驗期限
	private TextView tvExperienceRegister;//< 前往註冊
	private ImageView ivAccountIcon;//<帳號icon
	private TextView tvAccount;//< 帳號
	private Button btnLogin;//< 登入/登出
	private RelativeLayout rlAutoLogin, rlChangeAccount, rlAccountInfo, rlUpdateBookList,
			rlPushMsgCenter, rlMemoryManagement, rlSetPassword,
			rlNoExchange, rlExchangeRecord, rlGoogleIAP, rlWebBuyBook,
			rlNotifyManagement, rlLineLife, rlFBFans, rlQA, rlNavigation, rlTermsAndConditions,
			rlPrivacyPolicy, rlHamiTermsAndConditions, rlHamiPrivacyPolicy, rlHamiPersonalDataCollectionNotice, rlContactUs;
	private ImageView ivUpdateBookList, ivAppIcon;//<圖示
	private TextView tvUpdateBookList, tvLastMemory, tvAppVersion, tvCompanyName;//< 文字
	private Button btnAutoLogin, btnPushMsg, btnPushMsgCount, btnSyncNote, btnSyncLastRead, btnEPaperMode, btnScreenCapture, btnSupportVIVEGlasses;
	private Button btnLoginLBS;//< LBS登入
	private RelativeLayout rlLBSButtonSpace;//< LBS按鈕區 (無各式登入後出現)
	/**
	 * Written by the worker thread in getDeviceSpace and read by the runnable that thread posts to
	 * mHandler; only its areaAvailableSpace value is shown.
	 */
	private DeviceSpace mDeviceSpace;

	// Loader IDs.
	private static final int MonitorGetUserPackage = 1;//< 使用者資訊
	private static final int MonitorPushMessageCount = 2;//< 推播訊息數量
	/**
	 * Static, so the toggled state outlives this fragment and is shared by every instance; each
	 * flip is copied into SystemManager.DBG_MSG.
	 */
	public static boolean DEBUG_MODE_OPEN = false;// Debug Mode.
	private static final int DEBUG_ACTIVATE_COUNT = 10;// Click 10 times to
													// turn on/off debug mode.
	private int debugClickCount = 0;// Debug Mode button click count.

	/**
	 * Bound to the main looper in onCreateView and null before that, which is why setBtnStatus
	 * checks it before posting.
	 */
	private Handler mHandler;
	/**
	 * Time in milliseconds of the last tap mOnClickListener accepted; the initial zero is far from
	 * the current clock, so the first tap always passes the gate.
	 */
	private long onClickTime = 0;

	/**
	 * Set from the host activity in onAttach and cleared in onDetach; every phone navigation path
	 * checks it for null before adding a fragment.
	 */
	OnFragmentAction onFragmentAction;// 給子項目跳轉Fragment轉移用的Action
	/**
	 * Created in registerReceiver and still null if the view was never created, which the
	 * unregister guards in onDestroyView and onDestroy rely on.
	 */
	LocalBroadcastManager mLocalBroadcastManager;

	private final Object mEventBusHandler = new Object() {// 給EventBus通知用的物件
		@Subscribe
		public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
			SettingFragmentV5.this.OnNotifyLoginRefreshUIEvent(event);
		}
	};

	/**
	 * Built in onCreateView by joining two string resources with an underscore; both push-toggle
	 * log events use it as their category.
	 */
	String ga_category = "";// 系統設定-GA紀錄用
	/**
	 * Overwritten with the open or close action string just before each push-toggle event is
	 * logged.
	 */
	String ga_action = "";// 系統設定-GA紀錄用

	/**
	 * Permission launcher passed into every performLBSLogin call in this fragment; the two
	 * callbacks below decide what happens after the location permission prompt answers.
	 */
	private final ActivityResultLauncher<String[]> locationPermissionLauncher =
			LocationUtil.getInstance().registerPermissionLauncher(this,
			new LocationUtil.PermissionCallback() {
		@Override
		public void onGranted() {
			Log.d(TAG, "權限允許，啟動 LBS 登入");
			// With the permission now held, the same LBS login is run again, and it receives the
			// same launcher as the first attempt.
			BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher);
		}

		@Override
		public void onDenied() {
			Log.w(TAG, "權限被拒絕");

			// 判斷是否點選「永遠拒絕」
			boolean isPermanentlyDenied = !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
			// After a denial, Android returns false from shouldShowRequestPermissionRationale once
			// the user has chosen not to be asked again. In that case only the system app-details
			// page can grant the permission, so the dialog offers to open it; otherwise a short
			// toast is enough.
			if (isPermanentlyDenied) {
				new AlertDialog.Builder(requireContext())
						.setTitle("需要位置權限")
						.setMessage("由於您已關閉定位權限，請至「系統設定」手動開啟，否則無法使用「" + getString(R.string.setting_login_lbs) + "」。")
						.setPositiveButton("前往開啟", (dialog, which) -> {
							try {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								// The package: URI points the system settings screen at this app's
								// own details page.
								intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));
								startActivity(intent);

							} catch (Exception e) {
								// 錯誤處理，避免應用因 Intent 錯誤而閃退
								Log.e("MessageFragment", "導航至設定頁面失敗", e);
							}
						})
						.setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
						.setCancelable(false)
						.show();
			} else {
				Toast.makeText(getActivity(), "未取得位置權限，無法啟用「" + getString(R.string.setting_login_lbs) + "」。", Toast.LENGTH_SHORT).show();
			}
		}
	});

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The handler must exist before findView runs, because findView calls setBtnStatus, which
		// does nothing while mHandler is null.
		mHandler = new Handler(Looper.getMainLooper());
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_setting_v5, container, false);
		// Returning true consumes any touch that reaches the root layout itself, so taps on empty
		// areas stop here instead of travelling up to the parent.
		rootLayout.setOnTouchListener((v, event) -> true);
		// Must run first: every later call in this method reads fields that findView fills.
		findView();
		// Starts a worker thread, so the free-space text appears some time after this method
		// returns.
		getDeviceSpace();
		refreshBookListLastUpdateTime();
		refreshLoginStatus();
		// The receiver is registered here and unregistered in onDestroyView. The two calls must stay
		// paired across the lifecycle.
		registerReceiver();

		// prepare loader.
		LoaderManager.getInstance(this).initLoader(MonitorGetUserPackage, null, this);
		// Both loaders report to onLoadFinished; initLoader reuses an existing loader with the
		// same id instead of creating a new one.
		LoaderManager.getInstance(this).initLoader(MonitorPushMessageCount, null, this);

		// Must follow findView, because it replaces the click listener that findView put on
		// ivAppIcon.
		addDebugTrigger();

		// GA
		ga_category = getString(R.string.category_setting) + "_" + getString(R.string.category_gcm);

		// 初始化FB登入SDK
		KBFacebookSDK.getInstance().init(getActivity());

		return rootLayout;
	}

	/**
	 * 初始化UI元件
	 */
	private void findView() {
		scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView);
		rlExperienceInfo  = (RelativeLayout) rootLayout.findViewById(R.id.rl_experience_info);
		tvExperienceDeadLine  = (TextView) rootLayout.findViewById(R.id.tv_experience_deadline);
		tvExperienceRegister = (TextView) rootLayout.findViewById(R.id.tv_experience_register);
		ivAccountIcon = (ImageView) rootLayout.findViewById(R.id.iv_account_icon);
		tvAccount = (TextView) rootLayout.findViewById(R.id.tv_account_text);
		btnLogin = (Button) rootLayout.findViewById(R.id.btn_login);
		rlAutoLogin = (RelativeLayout)rootLayout.findViewById(R.id.rlAutoLogin);
		btnAutoLogin = (Button)rootLayout.findViewById(R.id.btn_auto_login);
		rlChangeAccount = (RelativeLayout) rootLayout.findViewById(R.id.rl_change_account);
		rlAccountInfo = (RelativeLayout) rootLayout.findViewById(R.id.rl_account_info);
		rlUpdateBookList = (RelativeLayout) rootLayout.findViewById(R.id.rl_update_booklist);
		ivUpdateBookList = (ImageView) rootLayout.findViewById(R.id.iv_update_booklist);
		tvUpdateBookList = (TextView) rootLayout.findViewById(R.id.tv_update_booklist);
		btnPushMsg = (Button) rootLayout.findViewById(R.id.btn_push_msg);
		rlPushMsgCenter = (RelativeLayout) rootLayout.findViewById(R.id.rl_push_msg_center);
		btnPushMsgCount = (Button) rootLayout.findViewById(R.id.btn_push_msg_count);
		rlMemoryManagement = (RelativeLayout) rootLayout.findViewById(R.id.rl_memory_management);
		tvLastMemory = (TextView) rootLayout.findViewById(R.id.tv_last_memory);
		btnSyncNote = (Button) rootLayout.findViewById(R.id.btn_sync_note);
		btnSyncLastRead = (Button) rootLayout.findViewById(R.id.btn_sync_last_read);
		btnEPaperMode = (Button) rootLayout.findViewById(R.id.btn_click_epaper_mode);
		btnScreenCapture = (Button) rootLayout.findViewById(R.id.btn_screen_capture);
		btnSupportVIVEGlasses = (Button) rootLayout.findViewById(R.id.btn_support_vive_glasses);
		rlSetPassword = (RelativeLayout) rootLayout.findViewById(R.id.rl_set_password);
		rlNoExchange = (RelativeLayout) rootLayout.findViewById(R.id.rl_no_exchange);
		rlExchangeRecord = (RelativeLayout) rootLayout.findViewById(R.id.rl_exchange_record);
		rlGoogleIAP = (RelativeLayout) rootLayout.findViewById(R.id.rl_google_iap);
		rlWebBuyBook = (RelativeLayout) rootLayout.findViewById(R.id.rl_web_buy_book);
		rlNotifyManagement = (RelativeLayout) rootLayout.findViewById(R.id.rl_notify_management);
		rlLineLife = (RelativeLayout) rootLayout.findViewById(R.id.rl_line_life);
		rlFBFans = (RelativeLayout) rootLayout.findViewById(R.id.rl_fb_fans);
		rlQA = (RelativeLayout) rootLayout.findViewById(R.id.rl_qa);
		rlNavigation = (RelativeLayout) rootLayout.findViewById(R.id.rl_navigation);
		rlTermsAndConditions = (RelativeLayout) rootLayout.findViewById(R.id.rl_terms_conditions);
		rlPrivacyPolicy = (RelativeLayout)rootLayout.findViewById(R.id.rl_privacy_policy);
		rlHamiTermsAndConditions = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_terms_conditions);
		rlHamiPrivacyPolicy = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_privacy_policy);
		rlHamiPersonalDataCollectionNotice = (RelativeLayout) rootLayout.findViewById(R.id.rl_hami_personal_data_collection_notice);
		rlContactUs = (RelativeLayout) rootLayout.findViewById(R.id.rl_contact_us);
		ivAppIcon = (ImageView)rootLayout.findViewById(R.id.iv_app_icon);
		tvAppVersion = (TextView)rootLayout.findViewById(R.id.tv_app_version);
		tvCompanyName = (TextView)rootLayout.findViewById(R.id.tv_company_name);
		rlLBSButtonSpace = (RelativeLayout) rootLayout.findViewById(R.id.lbs_login_button_space);
		btnLoginLBS = (Button) rootLayout.findViewById(R.id.btn_login_lbs);

		// The version text comes from a string resource, not from the installed package info.
		tvAppVersion.setText(getString(R.string.app_setting_version_txt));//< 設定app版本號
		String settingCompanyName = UserPreferencesManager.getInstance().getSettingCompanyName();
		tvCompanyName.setText(settingCompanyName);

		//根據是否需要AutoLogin來顯示自動登入選單
		boolean isAutoLogin = UserPreferencesManager.getInstance().isAutoLoginEnabled();
		// When the auto-login row is hidden, the stored flag is also forced off, so a setting the
		// user cannot see never stays on.
		if(isAutoLogin) {
			rlAutoLogin.setVisibility(View.VISIBLE);
		}
		else {
			rlAutoLogin.setVisibility(View.GONE);
			UserPreferencesManager.getInstance().saveAuto3GLogin(false);//<不顯示選單時關閉自動登入
		}

		// set click events.
		tvExperienceRegister.setOnClickListener(mOnClickListener);
		// Every clickable row and button shares mOnClickListener, which identifies the tapped
		// control by reference and applies one 500 ms tap gate to all of them.
		btnLogin.setOnClickListener(mOnClickListener);
		btnAutoLogin.setOnClickListener(mOnClickListener);
		rlChangeAccount.setOnClickListener(mOnClickListener);
		rlAccountInfo.setOnClickListener(mOnClickListener);
		rlUpdateBookList.setOnClickListener(mOnClickListener);
		btnPushMsg.setOnClickListener(mOnClickListener);
		rlPushMsgCenter.setOnClickListener(mOnClickListener);
		rlMemoryManagement.setOnClickListener(mOnClickListener);
		btnSyncNote.setOnClickListener(mOnClickListener);
		btnSyncLastRead.setOnClickListener(mOnClickListener);
		btnEPaperMode.setOnClickListener(mOnClickListener);
		btnScreenCapture.setOnClickListener(mOnClickListener);
		btnSupportVIVEGlasses.setOnClickListener(mOnClickListener);
		rlSetPassword.setOnClickListener(mOnClickListener);
		rlNoExchange.setOnClickListener(mOnClickListener);
		rlExchangeRecord.setOnClickListener(mOnClickListener);
		rlGoogleIAP.setOnClickListener(mOnClickListener);
		rlWebBuyBook.setOnClickListener(mOnClickListener);
		rlNotifyManagement.setOnClickListener(mOnClickListener);
		rlLineLife.setOnClickListener(mOnClickListener);
		rlFBFans.setOnClickListener(mOnClickListener);
		rlQA.setOnClickListener(mOnClickListener);
		rlNavigation.setOnClickListener(mOnClickListener);
		rlTermsAndConditions.setOnClickListener(mOnClickListener);
		rlPrivacyPolicy.setOnClickListener(mOnClickListener);
		rlHamiTermsAndConditions.setOnClickListener(mOnClickListener);
		rlHamiPrivacyPolicy.setOnClickListener(mOnClickListener);
		rlHamiPersonalDataCollectionNotice.setOnClickListener(mOnClickListener);
		rlContactUs.setOnClickListener(mOnClickListener);
		ivAppIcon.setOnClickListener(mOnClickListener);
		// The LBS button label is picked once here from the trial-account state;
		// refreshLoginStatus does not change it later.
		btnLoginLBS.setText(PersonalLogic.getInstance().isExperience() ?
				R.string.setting_login_lbs_btn_isOn:
				R.string.setting_login_lbs_btn);
		btnLoginLBS.setOnClickListener(mOnClickListener);

		// 螢幕重疊警示訊息處理
		// Overlays detected Warning.
		View.OnTouchListener scrollTouchListener = (v, aEvent) -> {
			// (重疊處理) 警示訊息的監看功能．
			if (MainActivityV5.showScreenOverlaysWarningFlag) {
				// The check runs only while the static warning flag on MainActivityV5 is set, so
				// clearing it from the dialog below stops the check on every screen that reads the
				// flag.
				if (BookShelfLogic.getInstance().isMotionEventWindowsObscured(aEvent)) {
					int action = aEvent.getAction();

					// Only ACTION_UP opens the dialog, so one obscured gesture gives one dialog
					// rather than one for each move event.
					if (action == MotionEvent.ACTION_UP) {
						// Show warning dialog.
						final KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
						kollectDialogFragment.setCancelable(false);
						// The title string depends on whether SystemManager reports a tablet.
						kollectDialogFragment.setTitle(getString(!SystemManager.getInstance().isPad()
								? R.string.overlays_detected_warning_phone
								: R.string.overlays_detected_warning_pad));
						kollectDialogFragment.setLeftButton(getString(R.string.overlays_detected_warning_left_btn),
							v1 -> {
								// 關閉警示訊息的監看功能．
								MainActivityV5.showScreenOverlaysWarningFlag = false;
								kollectDialogFragment.dismiss();
							});
						kollectDialogFragment.setRightButton(getString(R.string.overlays_detected_warning_right_btn),
							v12 -> kollectDialogFragment.dismiss());
						kollectDialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
					}
				}
			}
			// Returning false lets the ScrollView still scroll and its children still receive the
			// touch.
			return false;
		};
		scrollView.setOnTouchListener(scrollTouchListener);
		btnLogin.setOnTouchListener((v, event) -> {
			if(MainActivityV5.showScreenOverlaysWarningFlag) {
				if(BookShelfLogic.getInstance().isMotionEventWindowsObscured(event)) {
					int action = event.getAction();
					if(action == MotionEvent.ACTION_UP) {
						// Unlike the scroll view, the login button uses the activity's shared
						// warning object, called with 1500L, instead of building its own dialog.
						MainActivityV5.screenOverlayWarningNotifyObj.showWarning(1500L);
					}
				}
			}
			// Not consumed, so the login click still fires even when the warning is shown.
			return false;
		});

		UserPreferencesManager upm = UserPreferencesManager.getInstance();
		boolean isSettingOn = upm.getPrefScreenCaptureFunOnOff();
		if (isSettingOn) {
			setBtnStatus(btnScreenCapture, true);
		} else {
			setBtnStatus(btnScreenCapture, false);
		}

		// Overwrites the stored glasses preference with the current permission check, so the
		// toggle reflects permissions granted or revoked outside the app before its background is
		// drawn.
		upm.setPrefSupportViveGlasses(SystemManager.checkGlassesPermissionsOnly(getActivity()));
		isSettingOn = upm.getPrefSupportViveGlasses();
		if (isSettingOn) {
			setBtnStatus(btnSupportVIVEGlasses, true);
		} else {
			setBtnStatus(btnSupportVIVEGlasses, false);
		}
		isSettingOn = upm.getPrefEPaperMode();
		if (isSettingOn) {
			setBtnStatus(btnEPaperMode, true);
		} else {
			setBtnStatus(btnEPaperMode, false);
		}
	}

	/**
	 * Reads the time of the last book-list update from the "update booklist" preferences; a
	 * missing key gives an empty string, leaving only the label.
	 */
	public void refreshBookListLastUpdateTime() {
		SharedPreferences sharedPerferences = HBApplication.getAppContext()
			.getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		String lastUpdateTime = sharedPerferences.getString("lastUpdateTime_from4.0", "");
		tvUpdateBookList.setText(getResources().getString(R.string.setting_lastUpdateTime)+lastUpdateTime);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] selectionArgs = null;

		CursorLoader cursorLoader = null;
		switch (id) {
			case MonitorGetUserPackage:
				// The selection args carry the current user id, so the provider query covers only
				// that user.
				selectionArgs =  new String[] {
					SystemManager.getInstance().getCurrentUser(),
				};
				cursorLoader = new CursorLoader(getActivity(),
					BookMutliCmdProvider.URI_GetUserPackage, null, null, selectionArgs, null);
				break;
			case MonitorPushMessageCount:
				// The push-count loader comes ready-made from DownloadLogic; only the update
				// throttle below is added here.
				cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());
				break;
		}

        // Sets the desired interval for onLoadFinished to be called when the data behind
        // the URI changes.
        if (cursorLoader != null) {
            cursorLoader.setUpdateThrottle(100); // Update once maximum every 1/10 second.
        }

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader id says which of the two loaders produced this cursor.
		int id = loader.getId();

		if (data != null) {
			switch (id) {
				case MonitorGetUserPackage:
					SystemManager.dbgLog("SettingFragment", "URI_GetUserPackage異動，更新使用者資訊");
					if (data != null) {
						//透過URI通知db改變，透過廣播告知mainActivity後，更新資訊
						refreshLoginStatus();
					}
					break;
				case MonitorPushMessageCount:
					int count = 0;
					// Reads the count column from the first row; an empty cursor leaves count at
					// zero, which hides the badge.
					if (data.moveToFirst()) {
						count = data.getInt(data.getColumnIndexOrThrow("count"));
					}
					// Examples: 150 unread shows 99+, 7 shows 7, and 0 hides the badge. INVISIBLE
					// keeps the badge's layout space, so the row does not shift when it appears.
					if (count > 0) {
						btnPushMsgCount.setVisibility(View.VISIBLE);
						btnPushMsgCount.setText((count>99?"99+":count)+"");
					} else {
						btnPushMsgCount.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}

		// isAllCallbackRemoved comes from BaseFragment. Once it is set, both loaders are destroyed
		// here after the current result is handled, so no further updates arrive.
		if (isAllCallbackRemoved) {
			// destroy loader after all change in this fragment.
			LoaderManager.getInstance(this).destroyLoader(MonitorGetUserPackage);
			LoaderManager.getInstance(this).destroyLoader(MonitorPushMessageCount);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// onLoadFinished keeps no reference to the cursor, so there is nothing to release here.
		loader.getId();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try
        {
        	onFragmentAction = (OnFragmentAction) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentAction");
        }
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that no navigation callback reaches an activity this fragment is no longer
		// attached to.
		onFragmentAction = null;
	}

	// Activity onPause 反註冊事件BUS
	@Override
	public void onPause() {
		super.onPause();
		// Unregister on otto event
		BusProvider.getInstance().unregister(mEventBusHandler);

		// While logged in, the account text is hidden during pause, and onResume shows it again.
		if(PersonalLogic.getInstance().isLogin()) {
			tvAccount.setVisibility(View.INVISIBLE);
		}
	}

	// Activity onResume 註冊事件BUS
	@Override
	public void onResume() {
		// The bus is registered here and unregistered in onPause. Events sent while paused are
		// missed, so the redraws below catch up on any login change made meanwhile.
		super.onResume();
		// Register on otto event
		BusProvider.getInstance().register(mEventBusHandler);
		refreshLastUpdateTime();
		// Redraws login state and toggles from stored preferences rather than relying on a bus
		// event.
		refreshLoginStatus();
		getDeviceSpace();
		// Restores the account text that onPause may have hidden.
		tvAccount.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// mReceiver is always set, so the check in practice tests whether registerReceiver ran.
		if(mReceiver != null && mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// LocalBroadcastManager ignores a receiver it no longer holds, so this second unregister
		// after onDestroyView has no further effect.
		if(mReceiver != null && mLocalBroadcastManager != null) {
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
		}
	}

	/**
	 * removeGlobalOnLayoutListener is the older name of the ViewTreeObserver call used by the
	 * Post16 variant below, whose name was added in API 16.
	 */
	private void removeLayoutListenerPre16(ViewTreeObserver obs,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		obs.removeGlobalOnLayoutListener(listener);
	}

	private void removeLayoutListenerPost16(ViewTreeObserver obs,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		obs.removeOnGlobalLayoutListener(listener);
	}

	// 開啟/關閉Debug模式
	private void addDebugTrigger() {
		// Replaces the listener findView set, so icon taps bypass mOnClickListener and its 500 ms
		// gate. Example: the tenth tap flips DEBUG_MODE_OPEN, copies it into SystemManager.DBG_MSG
		// and resets the count, so the twentieth tap flips it back.
		ivAppIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Count the button clicks. Change debug mode when 10 clicks.
				++debugClickCount;
				if (debugClickCount >= DEBUG_ACTIVATE_COUNT) {
					DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
					SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
					debugClickCount = 0;// Reset button click count.

					Toast.makeText(getActivity(), "debug mode: " + DEBUG_MODE_OPEN,
							Toast.LENGTH_LONG).show();
				}
			}// end of onClick.
		});
	}

	/**
	 * One listener serves every control; it compares the tapped view against the bound fields in
	 * order and runs the first branch that matches.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap within 500 ms of the last accepted tap is dropped without updating
			// onClickTime. Example: with taps at 0, 300 and 600 ms, the first and third run.
			// Because of Math.abs, a clock moved back by more than 500 ms also lets a tap through.
			if (Math.abs(onClickTime - System.currentTimeMillis()) < 500) {
				return;
			}
			onClickTime = System.currentTimeMillis();

			UserPreferencesManager mUPM = UserPreferencesManager.getInstance();

			if (v == tvExperienceRegister) {
				BookLogic.getInstance().showExperienceLimitDlg(getActivity(), getResources().getString(R.string.experience_dialog_limit_msg_1));
			} else if (v == btnLogin) {
				// Without a session, login starts only when the network check passes; otherwise
				// the tap does nothing.
				if(!mUPM.isSessionExist()) {
					if(SystemManager.checkNetWorkState(getActivity())) {
						// Tablets, except the model the second SystemManager check excludes, log
						// in through WebLoginActivity. Other devices push SSOFragment with the
						// shared SSO and login listeners.
						if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), WebLoginActivity.class);
							startActivity(intent);
						}
						else {
							// goto SSO login page.
							SSOFragment fragment = new SSOFragment();
							fragment.setListener(mSSOEventListener);
							fragment.setLoginStatusListener(mLoginListener);

							if (onFragmentAction != null) {
								onFragmentAction.addFragment(fragment, R.anim.right_in,
										R.anim.fragment_out, R.anim.fragment_out,
										R.anim.right_out);
							}
						}
					}
				}
				else {
					// Trial accounts cannot log out from here: they get the limit dialog, and the
					// method returns before any logout step.
					if (PersonalLogic.getInstance().isExperience() == true) {
						BookLogic.getInstance().showExperienceLimitDlg(
							getActivity(),
							getResources().getString(R.string.experience_dialog_limit_msg_1));
						return;
					}

					String userId = null;
					try {
						// The stored email is URL-encoded and may carry a channel prefix. 10 and 8
						// are the lengths of the two prefixes being stripped, so only the bare id
						// reaches the dialog.
						String decodedId = URLDecoder.decode(mUPM.getEmail(), "utf-8");
						if (decodedId.startsWith("(Facebook)")) {
							decodedId = decodedId.substring(10);
						} else if (decodedId.startsWith("(Google)")) {
							decodedId = decodedId.substring(8);
						}
						userId = decodedId;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// A decode failure leaves userId null, which maskAccount turns into an empty
					// string.
					userId = maskAccount(userId);
					// The logout confirmation appears only with a network connection. Confirming
					// cancels this user's download queue, logs out and redraws, in that order.
					if(SystemManager.checkNetWorkState(getActivity())) {
						CustomAlertDialogBuilder mDialog = new CustomAlertDialogBuilder(getActivity(),
							R.style.ShelfBookInfoDialog, getString(R.string.tool_logout_tip, userId),
							getString(R.string.tool_logout_cancel),
							getString(R.string.tool_logout_confirm),
							new CustomAlertDialogBuilder.CustomAlertDialogListener() {
								@Override
								public void onLeftBtnOnClick() {}

								@Override
								public void onRightBtnOnClick() {
									String currentUser = SystemManager.getInstance().getCurrentUser();
									// Downloads are cancelled with the user id read before logout,
									// while it still names the current user.
									DownloadLogic.getInstance().cancelAllDownloadQueue(currentUser);
									PersonalLogic.getInstance().logout();
									refreshLoginStatus();
								}
							});
						mDialog.show();
					}

					// Third-party id 2 is the one refreshLoginStatus labels as Facebook. The SDK
					// is initialized first if needed, because logout is called on it directly.
					if(mUPM.getTPAId() == 2) {
						//執行FB登出
						if(!KBFacebookSDK.getInstance().isInitialized()) {
							KBFacebookSDK.getInstance().init(getActivity());
						}
						KBFacebookSDK.getInstance().logout();
					}
				}
			} else if (v == rlChangeAccount) {
				// Opens LoginFragment with both flags false. On tablets it is added straight to
				// R.id.main_layout on the back stack, and executePendingTransactions runs it at
				// once; elsewhere it goes through onFragmentAction.
				if(SystemManager.checkNetWorkState(getActivity())) {
					// Show login page.
					LoginFragment fragment = new LoginFragment(false, false);
					fragment.setLoginStatusListener(mLoginListener);
					if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if (onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
									R.anim.fragment_out, R.anim.fragment_out,
									R.anim.right_out);
						}
					}
				}
			} else if (v == rlAccountInfo) {
				// Full members open the member record page through SystemManager with tracking
				// parameters. Trial accounts only get a toast, and only when the host is
				// MainActivityV5.
				if (PersonalLogic.getInstance().isExperience() == false) {
					SystemManager.getInstance().gotoMemberRentRecord(
						getActivity(),
						"https://www.bookstore.example/Member/paylist",
						"utm_source=ReaderApp&utm_medium=servicePage&utm_campaign=Monthly&utm_content=subscription#/paylist");
				}
				else {
					Activity mActivity = getActivity();
					if (mActivity instanceof MainActivityV5) {
						((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
					}
				}
			} else if (v == btnLoginLBS) {// LBS 登入
				// Three cases. With no session, LBS login starts. A trial session gets the
				// setting_lbs_is_on toast. A full-member session must confirm, then is logged out,
				// and LBS login starts.
				if(!mUPM.isSessionExist()) {
					if(SystemManager.checkNetWorkState(getActivity())) {
						BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher);
					}
				}
				else {
					// 體驗版
					if (PersonalLogic.getInstance().isExperience() == true) {
						Activity mActivity = getActivity();
						if (mActivity instanceof MainActivityV5) {
							((MainActivityV5) mActivity).showToast(getResources().getString(R.string.setting_lbs_is_on));
						}
					} else {
						if(SystemManager.checkNetWorkState(getActivity())) {
							CustomAlertDialogBuilder mDialog = new CustomAlertDialogBuilder(getActivity(),
								R.style.ShelfBookInfoDialog,
								getString(R.string.setting_login_lbs_dialog_msg),
								getString(R.string.tool_logout_cancel),
								getString(R.string.setting_login_lbs_dialog_btn_go),
								new CustomAlertDialogBuilder.CustomAlertDialogListener() {
									@Override
									public void onLeftBtnOnClick(){}

									@Override
									public void onRightBtnOnClick() {
										String currentUser = SystemManager.getInstance().getCurrentUser();
										DownloadLogic.getInstance().cancelAllDownloadQueue(currentUser);
										PersonalLogic.getInstance().logout(); //登出目前會員
										refreshLoginStatus();
										// Runs after refreshLoginStatus, so the screen already
										// shows the logged-out state when LBS login begins.
										BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher);
									}
								});
							mDialog.show();
						}
					}
				}
			} else if (v == rlUpdateBookList) {
				// A visible spinner marks an update in progress, so repeat taps are ignored until
				// the receiver hides it.
				if (ivUpdateBookList.getVisibility() != View.VISIBLE) {
					boolean ret = false;
					// Trial accounts pass the stored isUpdateBook40 preference; every other
					// account passes true.
					if (PersonalLogic.getInstance().isExperience() == true) {
						boolean isUpdateBook40 = UserPreferencesManager.getInstance().getPrefIsUpdateBook40();
						ret = SyncDataLogic.getInstance().syncBookList(getActivity(), isUpdateBook40);
					} else {
						ret = SyncDataLogic.getInstance().syncBookList(getActivity(), true);
					}
					// A false result means the sync did not start, so the spinner and the update
					// state are left untouched.
					if (!ret) return;
					String currentUser = SystemManager.getInstance().getCurrentUser();
					// The audio book list timestamp for this user is cleared together with each
					// book-list sync.
					PersonalLogic.getInstance().clearAudioBookListLastUpdate(currentUser);


					ivUpdateBookList.setVisibility(View.VISIBLE);
					Animation mAutoRotate = AnimationUtils.loadAnimation(HBApplication.getAppContext(),
							R.anim.rotate_infinite);
					ivUpdateBookList.startAnimation(mAutoRotate);

					// Marks the state as updating; the receiver below stops the spinner when a
					// final state arrives.
					SyncDataLogic.getInstance().setAPPUpdateStatus(currentUser,
					SyncDataLogic.AppUpdateState.APP_UPDATEING);
				}
			} else if (v == btnPushMsg) {
				// Turning push off needs confirmation and only then saves the flag, stops the push
				// server and logs. Turning it on applies and logs at once.
				if(mUPM.getPushServer()) {
					CustomAlertDialogBuilder mDialog = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
							"關閉後即無法接收系統與新刊通知，確認關閉?",
							getString(R.string.tool_logout_cancel),
							getString(R.string.tool_logout_confirm),
							new CustomAlertDialogBuilder.CustomAlertDialogListener() {
								@Override
								public void onLeftBtnOnClick(){}

								@Override
								public void onRightBtnOnClick() {
									mUPM.savePushServer(false);
									CommunicationsManager.getInstance().stopPushServer();
									setBtnStatus(btnPushMsg, false);

									// GA
									ga_action = getActivity().getString(R.string.action_close);
									HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
								}
							});
					mDialog.show();
				} else {
					mUPM.savePushServer(true);
					CommunicationsManager.getInstance().sendPushServer();
					setBtnStatus(btnPushMsg, true);

					// GA
					ga_action = getActivity().getString(R.string.action_open);
					HBApplication.setFirebaseLogEvent(ga_category, ga_action, "", "");
				}
			} else if (v == rlPushMsgCenter) {
				// Tablets open DialogActivity with Type 4 and expect a result under the
				// push-message request code. Phones push NotifyMessageFragment and then turn off
				// the activity's swipe and refresh gestures.
				if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putInt("Type", 4);
					intent.putExtras(mBundle);
					intent.setClass(getActivity(), DialogActivity.class);
					getActivity().startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_PUSHMSG);
				}
				else {
					if (onFragmentAction != null) {
						onFragmentAction.addFragment(new NotifyMessageFragment(), R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out,
								R.anim.right_out);
					}
					// 禁用左右滑
					if (getActivity() != null && getActivity() instanceof MainActivityV5) {
						((MainActivityV5) getActivity()).setReSetSwipeEnable();
						MainActivityV5.setRefreshEnable(false);
						MainActivityV5.setRefreshSwipeEnable(false);
					}
				}
				((MainActivityV5) getActivity()).saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);
			} else if (v == rlMemoryManagement) {
				// executePendingTransactions flushes queued fragment work before DialogActivity
				// opens with Type 2 and the memory request code.
				if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
					getActivity().getSupportFragmentManager().executePendingTransactions();
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putInt("Type", 2);
					intent.putExtras(mBundle);
					intent.setClass(getActivity(), DialogActivity.class);
					getActivity().startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_MEMORY);
				}
				else {
					if (onFragmentAction != null) {
						onFragmentAction.addFragment(new PersonalAreaStorageLimitFragment(),
								R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,
								R.anim.right_out);
					}
				}
			} else if (v == btnSyncNote) {
				// Trial accounts get a toast. For others, enabling saves the flag first and then
				// syncs the current user's notes with true; disabling only saves the flag.
				if (PersonalLogic.getInstance().isExperience() == true) {
					Activity mActivity = getActivity();
					if (mActivity instanceof MainActivityV5) {
						((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
					}
				} else {
					if (mUPM.getMyDocSyncServer()) {
						mUPM.saveMyDocSyncServer(false);
						setBtnStatus(btnSyncNote, false);
					} else {
						mUPM.saveMyDocSyncServer(true);
						setBtnStatus(btnSyncNote, true);
						SyncNotesLogic.getInstance().syncUserNotes(
							SystemManager.getInstance().getCurrentUser(), true);
					}
				}
			} else if (v == btnSyncLastRead) {
				// Same pattern as note sync: enabling posts every book's last-read position for
				// the current user with false, and disabling only saves the flag.
				if (PersonalLogic.getInstance().isExperience() == true) {
					Activity mActivity = getActivity();
					if (mActivity instanceof MainActivityV5) {
						((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
					}
				} else {
					if (mUPM.getLastReadSyncServer()) {
						mUPM.saveLastReadSyncServer(false);
						setBtnStatus(btnSyncLastRead, false);
					} else {
						mUPM.saveLastReadSyncServer(true);
						setBtnStatus(btnSyncLastRead, true);
						SyncNotesLogic.getInstance().postUserAllBookLastRead(SystemManager.getInstance().getCurrentUser(), false);
					}
				}
			} else if (v == btnEPaperMode) {
				// E-paper mode also sets two other reading preferences. On turns click page
				// turning on and the turning animation off. Off turns click page turning off and
				// the animation on, replacing whatever those two preferences held before.
				if (mUPM.getPrefEPaperMode()) {
					mUPM.setPrefEPaperMode(false);//關閉
					mUPM.setPrefPageMethodByClick(false);
					mUPM.setPrefPageTurningAnimation(true);
					setBtnStatus(btnEPaperMode, false);
				} else {
					mUPM.setPrefEPaperMode(true);//開啟
					mUPM.setPrefPageMethodByClick(true);
					mUPM.setPrefPageTurningAnimation(false);//false -> no animation.
					setBtnStatus(btnEPaperMode, true);
				}
			} else if (v == btnScreenCapture) {
				// The preference flips first; in both cases the dialog that follows tells the user
				// the change only takes effect after the app restarts.
				if (mUPM.getPrefScreenCaptureFunOnOff()) {
					mUPM.setPrefScreenCaptureFunOnOff(false);
					setBtnStatus(btnScreenCapture, false);
				} else {
					mUPM.setPrefScreenCaptureFunOnOff(true);
					setBtnStatus(btnScreenCapture, true);
				}

				// Show confirm dialog.
				final KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
				kollectDialogFragment.setCancelable(false);
				kollectDialogFragment.setTitle("重啟程式才會生效");
				kollectDialogFragment.setLeftButton("確定", v1 -> kollectDialogFragment.dismiss());
				kollectDialogFragment.show(getChildFragmentManager(), "SettingFragmentV5");

			} else if (v == btnSupportVIVEGlasses) {
				// Switching off clears the preference and offers the app details page, where the
				// microphone permission can be removed. Switching on sets the preference only if
				// checkGlassesPermissions returns true.
				if (mUPM.getPrefSupportViveGlasses()) {
					mUPM.setPrefSupportViveGlasses(false);
					setBtnStatus(btnSupportVIVEGlasses, false);

					// Show message to guide user removing microphone permission when he can't change microphone setting.
					final KollectDialogFragment kollectDialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
					kollectDialogFragment.setCancelable(false);
					kollectDialogFragment.setTitle("請到應用程式資訊頁面去移除相關麥克風權限。");
					kollectDialogFragment.setRightButton("確定",
							v1 -> {
								kollectDialogFragment.dismiss();
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
								startActivity(intent);
							});
					kollectDialogFragment.setLeftButton("取消",
							v12 -> kollectDialogFragment.dismiss());
					kollectDialogFragment.show(getChildFragmentManager(), "SettingFragmentV5");
				} else {
					// 需要麥克風權限
					final boolean isGlassesSupportPermissionGranted = SystemManager.checkGlassesPermissions(getActivity());
					if (isGlassesSupportPermissionGranted) {
						mUPM.setPrefSupportViveGlasses(true);
						setBtnStatus(btnSupportVIVEGlasses, true);
					} else {
						mUPM.setPrefSupportViveGlasses(false);
						setBtnStatus(btnSupportVIVEGlasses, false);
					}
				}
			} else if (v == rlSetPassword) {
				// Trial accounts get a toast. Full members open the password page: DialogActivity
				// with Type 6 on tablets, SetPasswordFragmentV5 elsewhere.
				if(PersonalLogic.getInstance().isExperience() == true) {
					Activity mActivity = getActivity();
					if (mActivity instanceof MainActivityV5) {
						((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
					}
				} else {
					if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
						getActivity().getSupportFragmentManager().executePendingTransactions();
						Intent intent = new Intent();
						Bundle mBundle = new Bundle();
						mBundle.putInt("Type", 6);
						intent.putExtras(mBundle);
						intent.setClass(getActivity(), DialogActivity.class);
						getActivity().startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_SETPASSWORD);
					}
					else {
						if (onFragmentAction != null) {
							SetPasswordFragmentV5 fragment = new SetPasswordFragmentV5();
							onFragmentAction.addFragment(fragment, R.anim.right_in,
									R.anim.fragment_out, R.anim.fragment_out,
									R.anim.right_out);
						}
					}

				}
			} else if (v == rlGoogleIAP) {
				// Logged-out users take the same login route as the login button. Logged-in trial
				// users get a toast. Full members open the purchase page, which is DialogActivity
				// with Type 8 on tablets.
				if(PersonalLogic.getInstance().isLogin()) {
					if (PersonalLogic.getInstance().isExperience() == true) {
						Activity mActivity = getActivity();
						if (mActivity instanceof MainActivityV5) {
							((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
						}
					} else {
						if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
							getActivity().getSupportFragmentManager().executePendingTransactions();
							Intent intent = new Intent();
							Bundle mBundle = new Bundle();
							mBundle.putInt("Type", 8);
							intent.putExtras(mBundle);
							intent.setClass(getActivity(), DialogActivity.class);
							getActivity().startActivityForResult(intent, MainActivityV5.ACTIVITY_REQUEST_CODE_FOR_DIALOGACTIVITY_IAP);
						}
						else {
							if (onFragmentAction != null) {
								GoogleIAPFragmentV5 fragment = new GoogleIAPFragmentV5();
								onFragmentAction.addFragment(fragment, R.anim.right_in,
										R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							}
						}
					}
				} else {
					if(SystemManager.checkNetWorkState(getActivity())) {
						// Goto sso login page.
						if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), WebLoginActivity.class);
							startActivity(intent);
						}
						else {
							// goto SSO login page.
							SSOFragment fragment = new SSOFragment();
							fragment.setListener(mSSOEventListener);
							fragment.setLoginStatusListener(mLoginListener);

							if (onFragmentAction != null) {
								onFragmentAction.addFragment(fragment, R.anim.right_in,
										R.anim.fragment_out, R.anim.fragment_out,
										R.anim.right_out);
							}
						}
					}
				}
			} else if (v == rlNoExchange) {
				// Same split as the purchase row: logged out goes to login, trial gets a toast,
				// and full members open the store page with tracking parameters.
				if(PersonalLogic.getInstance().isLogin()) {
					if(PersonalLogic.getInstance().isExperience() == false) {
						SystemManager.getInstance().gotoBookStore(
							getActivity(),
							"https://www.bookstore.example/Experiences",
							"utm_source=ReaderApp&utm_medium=servicePage&utm_campaign=Monthly&utm_content=experiences");
					}
					else {
						Activity mActivity = getActivity();
						if (mActivity instanceof MainActivityV5) {
							((MainActivityV5) mActivity).showToast(getResources().getString(R.string.experience_toast_no_favorite));
						}
					}
				}
				else {
					if(SystemManager.checkNetWorkState(getActivity())) {
						// Goto sso login page.
						if(SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), WebLoginActivity.class);
							startActivity(intent);
						}
						else {
							// goto SSO login page.
							SSOFragment fragment = new SSOFragment();
							fragment.setListener(mSSOEventListener);
							fragment.setLoginStatusListener(mLoginListener);

							if (onFragmentAction != null) {
								onFragmentAction.addFragment(fragment, R.anim.right_in,
										R.anim.fragment_out, R.anim.fragment_out,
										R.anim.right_out);
							}
						}
					}
				}
			} else if (v == rlExchangeRecord) {
				if(PersonalLogic.getInstance().isLogin()) {
					// With the demo build flag on, the exchange-record row does nothing.
					if (BuildFlag.IS_DEMO_LIMIT_ON){
						return;
					}
					// Trial accounts go through the BookLogic mission check, and the toast appears
					// only when that check returns false. Logged-out users get no response, and
					// refreshLoginStatus hides this row for them.
					boolean isExperience = PersonalLogic.getInstance().isExperience();
					if (isExperience) {
						// 體驗帳號導向LBS任務
						if (!BookLogic.getInstance().checkWorldBookDayForLBSInMission(
							getActivity(), getChildFragmentManager())) {
							Activity mActivity = getActivity();
							if (mActivity instanceof MainActivityV5) {
								((MainActivityV5) mActivity).showToast(
									getResources().getString(R.string.experience_toast_no_favorite));
							}
						}
					} else {
						if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
							requireActivity().getSupportFragmentManager().executePendingTransactions();
							Intent intent = new Intent();
							Bundle mBundle = new Bundle();
							mBundle.putInt("Type", 10);
							intent.putExtras(mBundle);
							intent.setClass(requireActivity(), DialogActivity.class);
							// Started without a request code, unlike the earlier DialogActivity
							// pages, so no result comes back to the activity.
							requireActivity().startActivity(intent);
						} else {
							if (onFragmentAction != null) {
								MissionRecordFragment fragment = new MissionRecordFragment();
								onFragmentAction.addFragment(fragment,
									R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,
									R.anim.right_out);
							}
						}
					}

				}
			} else if (v == rlWebBuyBook) {
				// Trial accounts get a toast whose text comes from the application context.
				// Everyone else opens the sale URL, but only with a network connection.
				if(PersonalLogic.getInstance().isExperience() == true) {
					Activity mActivity = getActivity();
					if (mActivity instanceof MainActivityV5) {
						((MainActivityV5) mActivity).showToast(HBApplication.getAppContext().getString(R.string.experience_toast_no_favorite));
					}
				}
				else {
					if(SystemManager.checkNetWorkState(getActivity())) {
						SystemManager.getInstance().gotoSaleUrl(
							getActivity(),
							"utm_source=ReaderApp&utm_medium=servicePage&utm_campaign=Book&utm_content=goBuyBook");
					}
				}
			} else if (v == rlNotifyManagement) {
				// Tablets open DialogActivity with Type 9 and no request code; phones push
				// NotifyManagementFragment.
				if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
					requireActivity().getSupportFragmentManager().executePendingTransactions();
					Intent intent = new Intent();
					Bundle mBundle = new Bundle();
					mBundle.putInt("Type", 9);
					intent.putExtras(mBundle);
					intent.setClass(requireActivity(), DialogActivity.class);
					requireActivity().startActivity(intent);
				} else {
					if (onFragmentAction != null) {
						NotifyManagementFragment fragment = new NotifyManagementFragment();
						onFragmentAction.addFragment(fragment,
								R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out,
								R.anim.right_out);
					}
				}
			} else if (v == rlLineLife) {
				// BookLogManager records the tap before the external page opens; without a network
				// connection nothing happens.
				if(SystemManager.checkNetWorkState(getActivity())) {
					// GA
					BookLogManager.getInstance().saveLogBtn("Line專頁", null);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/ti/p/%40example"));
					startActivity(intent);
				}
			} else if (v == rlFBFans) {
				if(SystemManager.checkNetWorkState(getActivity())) {
					// GA
					BookLogManager.getInstance().saveLogBtn("FB粉絲團", null);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example"));
					startActivity(intent);
				}
			} else if (v == rlQA) {
				if(SystemManager.checkNetWorkState(getActivity())) {
					SystemManager.getInstance().gotoWebsiteQA(
						getActivity(),
						"utm_source=ReaderApp&utm_medium=servicePage&utm_campaign=support&utm_content=FAQ");
				}
			} else if (v == rlNavigation) {
				// closeNavigation pops the activity's back stack, and openLogin is empty, so this
				// NavigationFragment cannot start a login from here.
				NavigationFragment fragment = new NavigationFragment();
				fragment.setNavigationFragmentAction(new NavigationFragment.NavigationFragmentAction() {
					@Override
					public void openLogin() {
					}

					@Override
					public void closeNavigation() {
						requireActivity().getSupportFragmentManager().popBackStack();
					}
				});

				if (SystemManager.getInstance().isPad() && !SystemManager.getInstance().isASUS_CZ1000()) {
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					transaction.add(R.id.main_layout, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
					getActivity().getSupportFragmentManager().executePendingTransactions();
				} else {
					if (onFragmentAction != null) {
						onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out,
								R.anim.right_out);
					}
				}
			} else if (v == rlTermsAndConditions) {
				// The audio player is paused through the bus only if the main activity and its
				// player exist and the player is running; then the bundled HTML page opens in the
				// blog reader.
				if (HBApplication.getInstance().getMainActivity() != null &&
					MainActivityV5.getPlayerManager() != null &&
					MainActivityV5.getPlayerManager().isRunning()) {
					BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
				}
				SyncDataLogic.getInstance().openBlogReader(getActivity(), "", "file:///android_asset/TermsAndConditions.html", false);
			} else if (v == rlPrivacyPolicy) {
				if (HBApplication.getInstance().getMainActivity() != null &&
					MainActivityV5.getPlayerManager() != null &&
					MainActivityV5.getPlayerManager().isRunning()) {
					BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
				}
				SyncDataLogic.getInstance().openBlogReader(getActivity(), "", "file:///android_asset/PrivacyPolicy.html", false);
			} else if (v == rlHamiTermsAndConditions) {
				// Logged-in users whose third-party id is not 5 get the page with the tab query
				// added; everyone else gets the plain page.
				String url = "";
				if (PersonalLogic.getInstance().isLogin() &&
					UserPreferencesManager.getInstance().getTPAId() != 5) {
					url = "https://www.bookstore.example/Homes/action/1/1241?tab=RIGHT";
				} else {
					url = "https://www.bookstore.example/Homes/action/1/1241";
				}
				// The view intent is started from the application's main activity rather than from
				// this fragment.
				MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
				if (activity != null &&
					MainActivityV5.getPlayerManager() != null &&
					MainActivityV5.getPlayerManager().isRunning()) {
					BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				activity.startActivity(intent);
			} else if (v == rlHamiPrivacyPolicy) {
				String url;
				if (PersonalLogic.getInstance().isLogin() &&
					UserPreferencesManager.getInstance().getTPAId() != 5) {
					url = "https://www.bookstore.example/Homes/action/1/1245?tab=RIGHT";
				} else {
					url = "https://www.bookstore.example/Homes/action/1/1245";
				}
				MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
				if (activity != null &&
					MainActivityV5.getPlayerManager() != null &&
					MainActivityV5.getPlayerManager().isRunning()) {
					BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				activity.startActivity(intent);
			} else if (v == rlHamiPersonalDataCollectionNotice) {
				String url;
				if (PersonalLogic.getInstance().isLogin() &&
					UserPreferencesManager.getInstance().getTPAId() != 5) {
					url = "https://www.bookstore.example/Homes/action/1/1243?tab=RIGHT";
				} else {
					url = "https://www.bookstore.example/Homes/action/1/1243";
				}
				MainActivityV5 activity = HBApplication.getInstance().getMainActivity();
				if (activity != null &&
					MainActivityV5.getPlayerManager() != null &&
					MainActivityV5.getPlayerManager().isRunning()) {
					BusProvider.getInstance().post(new NotifyPauseAudioPlayerByReaderEvent());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
				activity.startActivity(intent);
			} else if (v == rlContactUs) {
				if(SystemManager.checkNetWorkState(getActivity())) {
					String subject = "";
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					final String[] recipients = new String[] { SystemManager.getInstance().getServiceEMail() };
					UserPreferencesManager upm = UserPreferencesManager.getInstance();
					// Accounts that are null, empty or "guest" get the Guest subject. Others get
					// the TPA prefix plus the decoded email, and fall back to the raw email if
					// decoding throws.
					if (upm.getAccount() != null && !upm.getAccount().equals("") && !upm.getAccount().equals("guest")) {
						String userId = UserPreferencesManager.getInstance().getEmail();
						try {
							userId = SystemManager.getInstance().getCurrentUserTPA() + URLDecoder.decode(
								UserPreferencesManager.getInstance().getEmail(), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						subject = "會員帳號[" + userId + "]的來信";
					} else {
						subject = "會員帳號[Guest]的來信";
					}

					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, SystemManager.getInstance().getContactUsContext());
					// The message/rfc822 type narrows the chooser to apps that handle email.
					emailIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(emailIntent, "選擇Email方式"));
				}
			} else if (v == ivAppIcon) {
				// Change debug mode switcher.
				if (++debugClickCount >= DEBUG_ACTIVATE_COUNT) {
					// Reverse current debug mode.
					DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
					// The icon's click listener is replaced by addDebugTrigger after findView, so
					// icon taps are counted there rather than here.
					SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
					debugClickCount = 0;
					Toast.makeText(getActivity(), "debug mode: " + DEBUG_MODE_OPEN, Toast.LENGTH_LONG).show();
				}
			} else if (v == btnAutoLogin) {
				// Flips the stored auto-login flag and redraws the button from the new value.
				boolean isAutoLogin = !mUPM.getAuto3GLogin();
				mUPM.saveAuto3GLogin(isAutoLogin);

				setBtnStatus(btnAutoLogin, isAutoLogin);
			}
		}
	};

	/**
	 * Writes the trial deadline into tvExperienceDeadLine with coloured spans. It returns early
	 * when no deadline is stored or when the fragment has no context.
	 */
	private void updateExperienceUI() {
		String dateline = UserPreferencesManager.getInstance().getExperienceDeadline();
		if("".equals(dateline)) {
			return;
		}

		// Prevent app crash on getResources() call when currently in the background.
		if (isDetached() || getContext() == null) {
			return;
		}

		Object[] obj = new Object[1];
		// The stored deadline is seconds since the epoch written as decimal digits. parseLong
		// throws on anything else, and the value is multiplied by 1000 before it reaches Date.
		long timestamp = Long.parseLong(dateline);
		Calendar cal = Calendar.getInstance();
		int timezoneDiff = TimeZone.getDefault().getOffset(cal.getTimeInMillis());
		cal.add(Calendar.MILLISECOND, timezoneDiff);
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		String dateStr = df.format(new Date(timestamp*1000L));
		obj[0] = dateStr;

		StringBuilder sb = new StringBuilder();
		Formatter formatter = new Formatter(sb);
		// The string resource supplies the surrounding text, with one format slot that receives
		// dateStr.
		formatter.format(getString(R.string.setting_page_experience_deadline), obj);
		formatter.close();

		String tempString = sb.toString();
		SpannableString ss = new SpannableString(tempString);
		// The offsets assume eight leading characters plus one more before the date. Example: the
		// pattern usually gives a 16-character date, so 0–8 is grey, 9–25 blue and 25 to the end
		// grey, and index 8 stays unstyled.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#344A7A")), 9, 9+dateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 9+dateStr.length(), tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Set text.
		tvExperienceDeadLine.setText(ss);
	}

	/**
	 * 更新<br>
	 * 1.使用者登入狀態<br>
	 * 2.推播狀態<br>
	 * 3.筆記同步<br>
	 * 4.最後閱讀同步<br>
	 * 5.LBS資訊顯示<br>
	 * 6.自動登入狀態
	 */
	private void refreshLoginStatus() {
		UserPreferencesManager instance = UserPreferencesManager.getInstance();
		boolean isLogin = instance.isSessionExist();

		//登入狀態，但是判斷是否需要重登入
		boolean isNeedReLogin=!instance.isDataAvailable();
		// A session whose data is no longer available is cleared and treated as logged out, so the
		// screen does not show a stale account.
		if(isLogin && isNeedReLogin) {
			instance.clearData();
			isLogin = false;
		}

		if(isLogin) {//登入後
			// icon, 帳號
			try {
				String userId = URLDecoder.decode(instance.getEmail(), "utf-8").trim();

				//預先移除不需要的東西
				if(userId.startsWith("("))
				{
					// Removes a leading parenthesised tag; the switch below adds the channel label
					// back from the third-party id.
					userId = userId.substring(userId.indexOf(")")+1);
				}

				String loginChannel = "";
				int userTPA = instance.getTPAId();
				// The third-party id chooses the display. 2 and 3 get channel prefixes. 5 shows
				// the account icon with no prefix. 6 is a trial login with a blank id and shows
				// the deadline row. Any other id shows the bare id.
				switch (userTPA) {
					default:
						ivAccountIcon.setVisibility(View.GONE);
						break;
					case 2:	//fb登入
						ivAccountIcon.setVisibility(View.GONE);
						loginChannel = "(Facebook)";
						break;
					case 3:	//Google登入
						ivAccountIcon.setVisibility(View.GONE);
						loginChannel = "(Google)";
						break;
					case 5:	//顯示會員圖示
						ivAccountIcon.setVisibility(View.VISIBLE);
						ivAccountIcon.setImageBitmap(BitmapUtil.readBitmap(HBApplication.getAppContext(), R.drawable.icon_cht));
						loginChannel = "";
						break;
					case 6:	//體驗期會員登入
						ivAccountIcon.setVisibility(View.GONE);
						loginChannel = "";
						userId = "";

						//體驗版始用期限
						rlExperienceInfo.setVisibility(View.VISIBLE);
						// 套用文字
						updateExperienceUI();

						break;
				}
				// Masking comes after the switch, so the trial case masks an empty string and
				// shows only the channel label, which is also empty.
				userId = maskAccount(userId);

				tvAccount.setText(loginChannel+userId);
				// A trial login (id 6) keeps the login label even though a session exists.
				btnLogin.setText(userTPA == 6 ? R.string.setting_login : R.string.setting_logout);
				rlAccountInfo.setVisibility(View.VISIBLE);
				// The change-account row appears only when getSubNo returns true.
				rlChangeAccount.setVisibility(instance.getSubNo() ? View.VISIBLE : View.GONE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// 如果是登入的狀態，就不顯示LBS登入選項
			rlLBSButtonSpace.setVisibility(View.GONE);

			// 手機需要顯示兌換紀錄
			rlExchangeRecord.setVisibility(View.VISIBLE);

		} else {
			//體驗版始用期限
			rlExperienceInfo.setVisibility(View.GONE);
			ivAccountIcon.setVisibility(View.GONE);
			tvAccount.setText(R.string.setting_page_account);//會員帳號
			btnLogin.setText(R.string.setting_login);
			rlAccountInfo.setVisibility(View.GONE);
			rlChangeAccount.setVisibility(View.GONE);

			// 如果是未登入的狀態，就顯示LBS登入選項
			rlLBSButtonSpace.setVisibility(View.VISIBLE);

			// 手機需要隱藏兌換紀錄
			rlExchangeRecord.setVisibility(View.GONE);
		}

		// 推播與同步
		setBtnStatus(btnPushMsg, instance.getPushServer());
		// Toggle backgrounds are redrawn in both branches from stored preferences; setBtnStatus
		// posts them, so they appear after this method returns.
		setBtnStatus(btnSyncNote, instance.getMyDocSyncServer());
		setBtnStatus(btnSyncLastRead, instance.getLastReadSyncServer());
		setBtnStatus(btnSupportVIVEGlasses, instance.getPrefSupportViveGlasses());

		//自動登入顯示
		setBtnStatus(btnAutoLogin, instance.getAuto3GLogin());
	}

	/**
	 * 帳號隱碼<br>
	 * • {7***001} 已隱碼格式(4碼+"***"+3碼)直接返回原始字串
	 * • 含@：@前字串長度大於4時第5-7字元隱碼，否則第2字元隱碼
	 * • 電話號碼：長度大於4時第5-7碼隱碼，否則返回原始字串
	 * • 其他：長度1返回原始字串，長度2、3保留首字元其餘隱碼，否則第2-4字元隱碼
	 * @param account 未加工之字串
	 * @return String 加工後之字串
	 */
	private String maskAccount(final String account) {
		//原始字串預檢
		if (account == null || account.isEmpty()) {
			// Null or empty input gives an empty string, which is what callers display when
			// decoding failed.
			return "";
		}
		final String phonePattern = "^\\d{4}\\*{3}\\d{3}$";
		// Ids that are already masked (four digits, three asterisks, three digits) come back
		// unchanged, so a second pass does not alter them.
		if (account.matches(phonePattern)) {
			return account;
		}
		//For e-mail accounts
		int idxOfMark = account.indexOf("@");
		if (idxOfMark != -1) {
			// contains
			String ll = account.substring(0, account.indexOf("@"));//****@******
			String rr = account.substring(account.indexOf("@") + 1);
			//Convert ***s with particular rule.
			StringBuilder sbConverted = new StringBuilder();
			for (int i = 0; i < ll.length(); i++) {
				char codeNow = ll.charAt(i);
				if(ll.length() > 4) {
					if(i > 3 && i < 7) {
						//Convert valued code in the section to *.
						codeNow = '*';
					}
					sbConverted.append(codeNow);
				}
				else {
					//字串長度不大於4位時第2字元顯示星號(*)
					if(i == 1) {
						codeNow = '*';
					}
					sbConverted.append(codeNow);
				}
			}
			sbConverted.append("@");
			sbConverted.append(rr);
			return sbConverted.toString();
		} else {
			// contains not
			if (Patterns.PHONE.matcher(account).matches()) {
				//For Phone
				final int lenPhoneNumber = account.length();
				if (lenPhoneNumber > 4) {
					StringBuilder sbConverted = new StringBuilder(account);
					for (int i = 4; i < 7; i++) {
						if (i < lenPhoneNumber) {
							sbConverted.setCharAt(i, '*');
						}
					}
					return sbConverted.toString();
				} else {
					return account;//Keep original.
				}
			} else {
				//For other accounts

				//原始字串長度為1返回原始字串
				final int lenLoginName = account.length();
				// Examples: a stays a, ab becomes a*, xyz becomes x**, and abcde becomes a***e.
				if (lenLoginName == 0 ||
					lenLoginName == 1) {
					return account;
				} else if (lenLoginName == 2) {
					String sum = account.substring(0, 1) + "*";
					return sum;
				} else if (lenLoginName == 3) {
					String sum = account.substring(0, 1) + "**";
					return sum;
				} else {
					StringBuilder sbConverted = new StringBuilder(account);
					for (int i = 1; i < 4; i++) {
						if (i < lenLoginName) {
							sbConverted.setCharAt(i, '*');
						}
					}
					return sbConverted.toString();
				}
			}
		}
	}


	// BookUpdate Service.
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Receives only the APP_UPDATE_STATUS action from registerReceiver and stops the update
		// spinner when a final state arrives.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("APP_UPDATE_STATUS")) {
				String appUpdateState = intent.getStringExtra("appUpdateState");

				SystemManager systemManager = SystemManager.getInstance();
				String currentUserId = systemManager.getCurrentUser();
				SharedPreferences sharedPerferences  = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);

				// Only success passes true to setLastUpdateTime. Timeout, failure and session-key
				// failure pass false, and the text is reloaded in every case. UPDATING leaves the
				// screen as it is. Any other value, null included, asks SyncDataLogic to fetch the
				// state again for the current user.
				if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(appUpdateState)) {
					// show the last update time text again when the update is finished.
					tvUpdateBookList.setVisibility(View.VISIBLE);
					// hide the updating icon when the update is finished.
					ivUpdateBookList.setVisibility(View.GONE);
					ivUpdateBookList.clearAnimation();

					//更新成功後設定上次更新日期。若成功才會刷新上次更新日期
					PersonalLogic.getInstance().setLastUpdateTime(true);
					refreshLastUpdateTime();

				} else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(appUpdateState)) {
					// show the last update time text again when the update is finished.
					tvUpdateBookList.setVisibility(View.VISIBLE);
					// hide the updating icon when the update is finished.
					ivUpdateBookList.setVisibility(View.GONE);
					ivUpdateBookList.clearAnimation();

					//更新成功後設定上次更新日期。若成功才會刷新上次更新日期
					PersonalLogic.getInstance().setLastUpdateTime(false);
					refreshLastUpdateTime();
				} else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(appUpdateState)) {
					// Failure and session-key failure also clear the stored pushBookId entry,
					// written at once with commit.
					sharedPerferences.edit().putString("userId,pushBookId", null).commit();
					// show the last update time text again when the update is finished.
					tvUpdateBookList.setVisibility(View.VISIBLE);
					// hide the updating icon when the update is finished.
					ivUpdateBookList.setVisibility(View.GONE);
					ivUpdateBookList.clearAnimation();

					//更新成功後設定上次更新日期。若成功才會刷新上次更新日期
					PersonalLogic.getInstance().setLastUpdateTime(false);
					refreshLastUpdateTime();
				} else if(SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(appUpdateState)) {
					//updating.
				} else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(appUpdateState)) {
					sharedPerferences.edit().putString("userId,pushBookId", null).commit();
					// show the last update time text again when the update is finished.
					tvUpdateBookList.setVisibility(View.VISIBLE);
					// hide the updating icon when the update is finished.
					ivUpdateBookList.setVisibility(View.GONE);
					ivUpdateBookList.clearAnimation();

					//更新成功後設定上次更新日期。若成功才會刷新上次更新日期
					PersonalLogic.getInstance().setLastUpdateTime(false);
					refreshLastUpdateTime();
				} else {
					// trigger pull pushBookId of this user from server side to update local pushBookId.
					SyncDataLogic.getInstance().getAPPUpdateStatus(currentUserId);
				}

				if ((appUpdateState != null)
						&& (!SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(appUpdateState))
						&& (!SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(appUpdateState))
						&& (!SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(appUpdateState)))

				{
				}
				else {
				}
			}
		}
	};

	/**
	 * Uses LocalBroadcastManager, so only broadcasts sent inside this app reach mReceiver.
	 */
	private void registerReceiver() {
		//prepare broadcaster manager.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

		// prepare receiver, register broadcast action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("APP_UPDATE_STATUS");
		mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}


	/**
	 * Same read as refreshBookListLastUpdateTime; onResume and the receiver call this copy.
	 */
	public void refreshLastUpdateTime() {
		SharedPreferences sharedPerferences = HBApplication.getAppContext()
			.getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		String lastUpdateTime = sharedPerferences.getString("lastUpdateTime_from4.0", "");
		tvUpdateBookList.setText(getResources().getString(R.string.setting_lastUpdateTime)+lastUpdateTime);
	}

	/**
	 * 登入狀態改變時更新UI<br>
	 * 1.推播<br>
	 * 2.同步<br>
	 * 3.LBS資訊<br>
	 * 4.自動登入
	 * @param event 登入狀態更新事件
	 */
	public void OnNotifyLoginRefreshUIEvent(NotifyLoginRefreshUIEvent event) {
		// 登入結束，UI 需要做變動
		// 登入登出變色 &顯示帳號
		// 推播&同步顯示按鈕
		refreshLoginStatus();
	}

	/**
	 * Posts the background change to the main handler, so any thread may call it, and the change
	 * lands after the caller returns. Nothing happens while mHandler or btn is null.
	 */
	private void setBtnStatus(final View btn, final boolean isOpen) {
		if (mHandler != null && btn != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					btn.setBackgroundResource(isOpen ? R.drawable.setting_open : R.drawable.setting_close);
				}
			});
		}
	}

	/**
	 * 取得空間使用量
	 */
	private void getDeviceSpace() {
		// Counts downloads on a new thread, then posts the text update to the main handler. A
		// RuntimeException during the count is printed, and the text keeps its previous value.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mDeviceSpace = PersonalLogic.getInstance().getBookDownloadedCount();

					try {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Uses the application context, so building the text does not need
								// the fragment's own context.
								Context mContext = HBApplication.getAppContext();
								tvLastMemory.setText(mContext.getString(R.string.setting_PersonalAreaAvailableSpace)
										+ mDeviceSpace.areaAvailableSpace);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 顯示警告訊息對話窗
	 * @param msg 訊息內容
	 */
	private void showDilogMsg(String msg)
	{
		// Single-button dialog whose two callbacks are both empty, so pressing the button adds no
		// action of its own.
		CustomAlertDialogBuilder mDialog = new CustomAlertDialogBuilder(getActivity(), R.style.ShelfBookInfoDialog,
				msg, getString(R.string.tool_logout_confirm),
				new CustomAlertDialogBuilder.CustomAlertDialogListener() {
					@Override
					public void onLeftBtnOnClick() {}

					@Override
					public void onRightBtnOnClick() {}
				});
		mDialog.show();
	}


	//SSOFragment listeners.
	private SSOFragment.SSOEventListener mSSOEventListener = new SSOFragment.SSOEventListener() {
		// Each callback posts to mHandler, so fragment work happens on the main looper. On tablets
		// it adds a LoginFragment to R.id.main_layout on the back stack and runs it at once;
		// elsewhere it goes through onFragmentAction. Here the tablet test has no device
		// exclusion.
		@Override
		public void showOwnLoginPage(final String url, final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					LoginFragment fragment = LoginFragment.createToOther(url, true);	//強制要求使用非母框架
					fragment.setShowCookieNotified(true);	//強制要求顯示自辦登入的記住登入狀態勾選項
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}
				}
			});
		}

		// Builds the fragment with create(true) and, unlike its neighbours, without the
		// remember-login option.
		@Override
		public void showWeiboLoginPage(final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoginFragment fragment = LoginFragment.create(true);
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}
				}
			});
		}

		// Opens the registration URL as a LoginFragment, using the same path as the other pages.
		@Override
		public void showOwnRegisterPage(String url, LoginFragment.LoginStatusListener listener) {
			// 以登入頁面開啟註冊網址
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					LoginFragment fragment = LoginFragment.createToOther(url);
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}
				}
			});
		}

		// Opens any target URL the same way as the registration page.
		@Override
		public void showWebPage(final String targetUrl, final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoginFragment fragment = LoginFragment.createToOther(targetUrl);
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}
				}
			});
		}

		// Uses the dedicated login factory with false and turns on the remember-login option.
		@Override
		public void showCHTLoginPage(final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoginFragment fragment = LoginFragment.createCHTLogin(false);
					fragment.setShowCookieNotified(true);	//強制要求顯示自辦登入的記住登入狀態勾選項
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}

				}
			});
		}

		// Uses the SMS login factory with true and turns on the remember-login option.
		@Override
		public void showCHTSMSLoginPage(final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoginFragment fragment = LoginFragment.createSMSLogin(true);
					fragment.setShowCookieNotified(true);	//強制要求顯示自辦登入的記住登入狀態勾選項
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}

				}
			});
		}

		// Opens the given URL in the same way as showWebPage.
		@Override
		public void showAppleLoginPage(final String url, final LoginFragment.LoginStatusListener listener) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					LoginFragment fragment = LoginFragment.createToOther(url);
					fragment.setLoginStatusListener(listener);

					if(SystemManager.getInstance().isPad()) {
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out,R.anim.fragment_out, R.anim.right_out);
						transaction.add(R.id.main_layout, fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					}
					else {
						if(onFragmentAction != null) {
							onFragmentAction.addFragment(fragment, R.anim.right_in,
								R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}
				}
			});
		}

	};

	/**
	 * 登入狀態的回調事件：
	 * 1.登入成功回調
	 * 2.登入失敗回調
	 * 3.離開頁面回調
	 */
	private LoginFragment.LoginStatusListener mLoginListener = new LoginFragment.LoginStatusListener() {
		// loginSuccess posts LoginStatusChangeEvent(true) on the bus instead of redrawing here.
		// exitPage redraws directly, and loginFail does nothing.
		@Override
		public void loginSuccess() {
			BusProvider.getInstance().post(new LoginStatusChangeEvent(true));
		}

		@Override
		public void loginFail() {
		}

		@Override
		public void exitPage() {
			refreshLoginStatus();
		}
	};

	/**
	 * Drops every pending runnable on mHandler, including queued button backgrounds, the
	 * free-space text and any SSO page not yet opened.
	 */
	@Override
	public void removeAllCallbacks() {
        super.removeAllCallbacks();
		if (mHandler != null) {
			// remove all messages in the message queue if any.
			mHandler.removeCallbacksAndMessages(null);
		}
	}
}
