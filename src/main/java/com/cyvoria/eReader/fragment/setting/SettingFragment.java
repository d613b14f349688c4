/*
 * Builds and drives the settings screen: it inflates the layout, binds its rows to one click
 * listener, and fills in login state, storage space, download format, last book-list update time
 * and the unread push count. Navigation from a row goes one of two ways: on a pad it adds a
 * fragment into R.id.main_layout of the activity's support fragment manager, and on a phone it
 * hands the fragment to the hosting OnFragmentAction. The screen is kept current by several
 * sources: onResume, a back-stack listener that calls onResume, a local broadcast receiver for
 * book-list sync status, and two cursor loaders. Free-space text is computed on a worker thread
 * and posted back through a main-thread Handler. onCreateView must run findView before anything
 * that touches the view fields.
 */
package com.cyvoria.eReader.fragment.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityEx;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.activity.FakeLoginActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.fragment.ExchangeDialogFragment;
import com.cyvoria.eReader.fragment.NavigationFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.bitmap.BitmapUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;

import net.adways.appdriver.sdk.ADAService;

/**
 * Acts as LoaderCallbacks for two cursor loaders, whose ids are MonitorGetUserPackage and
 * MonitorPushMessageCount; onCreateLoader and onLoadFinished switch on these ids.
 */
public class SettingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Number of taps on the about image that toggles debug mode; the tap counter resets to zero at
	 * each toggle.
	 */
	private final static int DEBUG_ACTIVATE_COUNT = 10;
	/**
	 * Static, so the toggled value outlives this fragment instance, while debugClickCount starts
	 * again at zero in each new instance.
	 */
	public static boolean DEBUG_MODE_OPEN = false;
	private int debugClickCount;

	/**
	 * Written by the getDeviceSpace worker thread and also passed as the message payload, so the
	 * Handler reads the string from the message, not from this field.
	 */
	private String areaAvailableSpace;
	/**
	 * Loader ids passed to initLoader; they are also the values onCreateLoader and onLoadFinished
	 * branch on.
	 */
	private final static int MonitorGetUserPackage = 1;
	private final static int MonitorPushMessageCount = 2;		

	private Handler mHandler;	
	private View lnVip;
	private Button tvbtnBack;
	private RelativeLayout rlCopyrightNotice; 
	/**
	 * Assigned at the start of every updateLoginStatus call. The login-button branch and the
	 * switch listeners read it, so they depend on updateLoginStatus having run first, which
	 * onCreateView does.
	 */
	private UserPreferencesManager lastlogin;
	
	private RelativeLayout rlVipLayout,rlDownloadFormat,rlContactUs,rlVipDepositLayout,rlPushCenter,rlQA,rlDeadline,rlUpdateBooklist,rlShop
						, rlReplaceAccount;
	private Button btnAccount;
	private Button pushSwitchBtn, myDocSyncBtn;
	private ToggleButton auto3gSwitchBtn, autoSyncSwitchBtn;
	private TextView tvAccountInfo, tvAccount, tvVersions, tvVip, tvMemory,mHeaderTitle, tvLastUpdateTime
						, tvDownloadFormat;
	private Button btnNotifyCount;
	private ImageView ivFBGP,syncImgV;
	private LinearLayout rootLayout; 
	/**
	 * Last unread count read from the push-count loader; it keeps its previous value when a loaded
	 * cursor has no rows.
	 */
	private int pushMessageCount = 0;
	private static final String LOGTAG = SettingFragment.class.getSimpleName(); 
	private RelativeLayout rlCheersPoint;

	/**
	 * Set in registerReceiver. The null check in onDestroyView and onDestroy skips unregistering
	 * when registration never happened.
	 */
	LocalBroadcastManager  mLocalBroadcastManager;
	/**
	 * Host callback that phone-layout navigation uses to push fragments; set in onAttach.
	 */
	OnFragmentAction onFragmentAction;
	
	/**
	 * Fails fast with a descriptive ClassCastException when the host activity cannot accept
	 * fragment pushes, instead of failing later on a phone-layout click.
	 */
	@Override 
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  try {
	      onFragmentAction = (OnFragmentAction) activity;
	  } catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString()
	              + " must implement OnFragmentAction");
	  }
	}
	
	/**
	 * Pairs with the startSync call in onCreateView and stops the WebView cookie sync while the
	 * screen is not in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();		
		CookieSyncManager.getInstance().stopSync();
	}
	
	/**
	 * Refreshes every data-driven part of the screen. The back-stack listener also calls this
	 * method directly, so a return from a child fragment refreshes the screen the same way. On
	 * phones it also turns off the host's sliding menu while settings is showing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(!SystemManager.getInstance().isPad())
			((MainActivityEx) getActivity()).setSlidingEnabled(false);
		updateLastUpdateTime();
		updateLoginStatus();
		getDeviceSpace();
		getDownloadFormat();
		
	}

	/**
	 * Restores the phone host's sliding menu that onResume turned off.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if(!SystemManager.getInstance().isPad())
			((MainActivityEx) getActivity()).setSlidingEnabled(true);
	}

	/**
	 * The receiver and the back-stack listener are added on every onCreateView, so both are
	 * removed here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mBackStackListener != null && getActivity() != null)
			getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
		if(mReceiver!=null && mLocalBroadcastManager != null)
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mReceiver!=null && mLocalBroadcastManager != null)
			mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}
	
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Wiring order matters here: findView fills the fields that setListener, updateLoginStatus and
	 * the loaders use. createHandler must come before getDeviceSpace, because the worker thread
	 * posts to mHandler. The back-stack depth is recorded at the end, after this fragment's own
	 * transaction has been counted.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        // CookieSyncManager.getInstance in onPause and below requires that createInstance has been
        // called first.
        CookieSyncManager.createInstance(getActivity());
		rootLayout =  (LinearLayout) inflater.inflate(
				R.layout.fragment_settingpage_hb4, container, false);
		// Forces the inner layout to fill its parent whatever the XML declares.
		LinearLayout fl = (LinearLayout) rootLayout.findViewById(R.id.layout);
		fl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// swallow touches so they don't reach views underneath
		rootLayout.setOnTouchListener(new View.OnTouchListener() {		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		findView();
		setListener();
		mHandler = createHandler();
		updateLastUpdateTime();
		updateLoginStatus();
		registerReceiver();
		getDeviceSpace();
		getDownloadFormat();
		CookieSyncManager.getInstance().startSync();
		// initLoader reuses an existing loader with the same id, so a recreated view reconnects to
		// the running loaders instead of starting duplicates.
		getLoaderManager().initLoader(MonitorGetUserPackage, null, this);
		getLoaderManager().initLoader(MonitorPushMessageCount, null, this);
		addDebugTrigger();
		// Used by the phone branch of the back-stack listener and by isRestoredFromBackstack. A
		// child fragment raises the count above this value, and popping back returns it to this
		// value.
		mBackStackSize = getFragmentManager().getBackStackEntryCount();
		// Initialises the ADAService SDK with the site id and key held by UserPreferencesManager.
		ADAService.setup(getActivity(),UserPreferencesManager.getInstance().mSiteId,UserPreferencesManager.getInstance().mSiteKey);
		return rootLayout;
	}

	/**
	 * Taps are counted on the about image. With DEBUG_ACTIVATE_COUNT at 10, taps 1 to 9 do
	 * nothing, and the 10th flips DEBUG_MODE_OPEN and SystemManager.DBG_MSG together, resets the
	 * count and shows a toast. Ten more taps flip them back.
	 */
	private void addDebugTrigger () {
		ImageView aboutImg = ((ImageView) rootLayout.findViewById(R.id.about_img));
		aboutImg.setVisibility(View.VISIBLE);
		aboutImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean showTip = false;
				debugClickCount++;
				if (debugClickCount >= DEBUG_ACTIVATE_COUNT) {
					DEBUG_MODE_OPEN = !DEBUG_MODE_OPEN;
					SystemManager.DBG_MSG = DEBUG_MODE_OPEN;
					debugClickCount = 0;
					showTip = true;
				}

				if (showTip)
					Toast.makeText(getActivity(), "debug mode: " + Boolean.toString(DEBUG_MODE_OPEN), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Caches every view the screen uses and sets the fixed header title and version text; every
	 * other method depends on these fields being non-null.
	 */
	private void findView() {
		
		btnAccount = (Button) rootLayout.findViewById(R.id.login_btn);
		tvAccount = (TextView) rootLayout.findViewById(R.id.tvAccount);
		ivFBGP = (ImageView) rootLayout.findViewById(R.id.ivFBGP);
		rlVipLayout = (RelativeLayout) rootLayout.findViewById(R.id.rlviplayout);
		tvVip = (TextView) rootLayout.findViewById(R.id.tvVip);
		lnVip = rootLayout.findViewById(R.id.lnVip);
		rlVipDepositLayout = (RelativeLayout) rootLayout.findViewById(R.id.rlVipDepositlayout);
		tvbtnBack = (Button)  rootLayout.findViewById(R.id.btGoBack);
		rlDeadline = (RelativeLayout) rootLayout.findViewById(R.id.rlDeadline);
		tvAccountInfo = (TextView) rootLayout.findViewById(R.id.tvAccountInfo);
		btnNotifyCount = (Button) rootLayout.findViewById(R.id.setting_notifyCount);
		
		rlContactUs = (RelativeLayout) rootLayout.findViewById(R.id.rlContactUs);
		rlCopyrightNotice = (RelativeLayout) rootLayout.findViewById(R.id.rlCopyrightNotice);
		rlPushCenter = (RelativeLayout) rootLayout.findViewById(R.id.rlPushCenter);
		rlShop = (RelativeLayout) rootLayout.findViewById(R.id.rlShop);
		rlQA = (RelativeLayout) rootLayout.findViewById(R.id.rlQandA);
		rlDownloadFormat = (RelativeLayout) rootLayout.findViewById(R.id.rlDownloadFormat);
		
		pushSwitchBtn = (Button) rootLayout.findViewById(R.id.push_toggleBtn);
		myDocSyncBtn = (Button) rootLayout.findViewById(R.id.myDoc_syncBtn);
		auto3gSwitchBtn = (ToggleButton) rootLayout.findViewById(R.id.auto3g_toggleBtn);
		rlUpdateBooklist = (RelativeLayout) rootLayout.findViewById(R.id.rlUpdateBooklist);
		tvLastUpdateTime = (TextView) rootLayout.findViewById(R.id.tvLastUpdateTimeTv);
		tvDownloadFormat = (TextView) rootLayout.findViewById(R.id.tvDownloadFormat);
		autoSyncSwitchBtn = (ToggleButton) rootLayout.findViewById(R.id.autosync_toggleBtn);
		tvMemory = (TextView) rootLayout.findViewById(R.id.tvMemory);
		mHeaderTitle = (TextView) rootLayout.findViewById(R.id.fragment_header_title);
		// Header title is a fixed literal here and not a string resource.
		mHeaderTitle.setText("設定");
		syncImgV = (ImageView) rootLayout.findViewById(R.id.rlUpdateBooklistSyncimg);
		tvVersions = (TextView) rootLayout.findViewById(R.id.tvVersions_KollectBook);
		// Version line is the app name resource followed by the version text resource, joined with
		// a space.
		tvVersions.setText(getString(R.string.app_name_hami_hb4) + " " + getString(R.string.app_setting_version_txt_hb4));
		rlReplaceAccount = (RelativeLayout) rootLayout.findViewById(R.id.rlReplaceAccount);		
		rlCheersPoint = (RelativeLayout) rootLayout.findViewById(R.id.rlCheersPoint);
	}

	/**
	 * All menu rows share one MyClickListener instance, so its 500 ms click throttle applies
	 * across the whole screen, not per row. The switch buttons are wired separately in
	 * updateLoginStatus.
	 */
	private void setListener() {
		final MyClickListener myListener = new MyClickListener();
		
		btnAccount.setOnClickListener(myListener);
		rlVipLayout.setOnClickListener(myListener);
		rlVipDepositLayout.setOnClickListener(myListener);
		rlUpdateBooklist.setOnClickListener(myListener);
		rlDeadline.setOnClickListener(myListener);
		rlContactUs.setOnClickListener(myListener);
		rlCopyrightNotice.setOnClickListener(myListener);
		tvAccountInfo.setOnClickListener(myListener);
		tvbtnBack.setOnClickListener(myListener);
		rlPushCenter.setOnClickListener(myListener);
		rlShop.setOnClickListener(myListener);
		rlQA.setOnClickListener(myListener);
		rlDownloadFormat.setOnClickListener(myListener);
		btnNotifyCount.setOnClickListener(myListener);
		rlReplaceAccount.setOnClickListener(myListener);
		// The listener is added to the activity's manager on every onCreateView and is removed
		// again in onDestroyView.
		mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
			
			@Override
			public void onBackStackChanged() {
				Fragment fragment = null;				
				// Takes the fragment at index backCount in the manager's fragment list. This is
				// the fragment that the pad branch below tests against this class.
				if(getActivity() != null && getActivity().getSupportFragmentManager() != null)
				{
					int backCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
					fragment = getActivity().getSupportFragmentManager().getFragments().get(backCount);

				}
				// On a pad, the screen refreshes only when that looked-up fragment is this class.
				// On a phone, it refreshes when the stack is back at its depth at creation.
				if(SystemManager.getInstance().isPad()) {
			
					if (fragment instanceof SettingFragment)
						SettingFragment.this.onResume();
				}
				else {

					// Example: created at depth 0, a child fragment raises the depth to 1, and
					// popping it returns the depth to 0, which matches mBackStackSize and
					// refreshes the screen.
					if(getFragmentManager() != null && mBackStackSize == getFragmentManager().getBackStackEntryCount())
						SettingFragment.this.onResume();
				}					
			
			}
		};
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
		rlCheersPoint.setOnClickListener(myListener);
		// This listener does nothing, but it still makes the title clickable.
		mHeaderTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}

	/**
	 * Back-stack entry count captured at the end of onCreateView.
	 */
	private int mBackStackSize = 0;
	private FragmentManager.OnBackStackChangedListener mBackStackListener;
	
	/**
	 * True when the manager's stack is now shallower than it was when this view was created.
	 */
	public boolean isRestoredFromBackstack() {
		return (mBackStackSize > getFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Dispatches on the clicked view id. Most navigation branches repeat the same pattern: on a
	 * pad, an immediate add-to-back-stack transaction into R.id.main_layout with
	 * right-in/right-out animations; on a phone, onFragmentAction.addFragment with the same four
	 * animations.
	 */
	private class MyClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// ignore clicks within 500 ms of the previous one
			if(Math.abs(onClickTime - System.currentTimeMillis()) >= 500) {

				// The timestamp is updated only for clicks that pass the check. Math.abs also lets
				// a click through if the system clock has moved backwards by 500 ms or more.
				onClickTime = System.currentTimeMillis();
				int id = v.getId();
				if (id == R.id.login_btn) {
					boolean isLogin = UserPreferencesManager.getInstance().isSessionExist();
					// The button acts as logout only when a session exists and the plain
					// account-info label is hidden; otherwise it acts as login.
					if (!tvAccountInfo.isShown() && isLogin) {
						String acc = null;
						try {
							String deStr = URLDecoder.decode(lastlogin.getEmail(), "utf-8");
							if (deStr.startsWith("(Facebook)"))
								acc = deStr.substring(10);
							else if (deStr.startsWith("(Google)"))
								acc = deStr.substring(8);
							else
								acc = deStr;

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// The logout confirmation dialog is shown only when a network is
						// available. Confirming with the right button runs
						// performLogoutClickedProcess; the left button just closes the dialog.
						if (SystemManager.checkNetWorkState(getActivity())) {
							Dialog customButton = new CustomAlertDialogBuilder(
									getActivity(),
									R.style.ShelfBookInfoDialog,
									getString(R.string.tool_logout_tip, acc),
									getString(R.string.tool_logout_cancel),
									getString(R.string.tool_logout_confirm),
									new CustomAlertDialogBuilder.CustomAlertDialogListener() {

										@Override
										public void onRightBtnOnClick() {
											performLogoutClickedProcess();
										}

										@Override
										public void onLeftBtnOnClick() {
										}

									}
							);
							customButton.show();
						}
					} else {
						if (SystemManager.checkNetWorkState(getActivity())) {
							BookLogManager.getInstance().savePressLoginBtnLog();

                            // A build flag sends login to FakeLoginActivity ahead of both layout
                            // paths.
                            if (BuildFlag.OEPN_FAKE_LOGIN) {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), FakeLoginActivity.class);
                                startActivity(intent);
                            } else if (SystemManager.getInstance().isPad()) {
								// executePendingTransactions runs the add at once instead of
								// waiting for the next main-loop pass.
								FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
								ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
								ft.add(R.id.main_layout, new LoginFragment(false));
								ft.addToBackStack(null);
								ft.commit();
								getActivity().getSupportFragmentManager().executePendingTransactions();

							} else {

								// LoginFragment(false) here versus LoginFragment(true) in the
								// replace-account branch is the only difference between the two
								// login routes.
								if (onFragmentAction != null)
									onFragmentAction.addFragment(new LoginFragment(false), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							}
						}
					}

				} else if (id == R.id.rlviplayout) {

					if (SystemManager.getInstance().isPad()) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						ft.add(R.id.main_layout, new VipDetailFragment());
						ft.addToBackStack(null);
						ft.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					} else {

						if (onFragmentAction != null)
							onFragmentAction.addFragment(new VipDetailFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					}

				} else if (id == R.id.rlVipDepositlayout) {
					// Needs a network. A logged-in user gets the exchange dialog; anyone else is
					// sent to WebLoginActivity.
					if (SystemManager.checkNetWorkState(getActivity())) {
						BookLogManager.getInstance().savePressVIPFreeExchangeBtnLog();

						if (PersonalLogic.getInstance().isLogin()) {
							showExchangeDialog();
						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity(), WebLoginActivity.class);
							startActivity(intent);
						}
					}

				} else if (id == R.id.rlUpdateBooklist) {
					showUpdateBooklistDialog();
				} else if (id == R.id.rlDeadline) {
					if (SystemManager.getInstance().isPad()) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						ft.add(R.id.main_layout, new PersonalAreaStorageLimitFragment());
						ft.addToBackStack(null);
						ft.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					} else {

						if (onFragmentAction != null)
							onFragmentAction.addFragment(new PersonalAreaStorageLimitFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					}

				} else if (id == R.id.rlContactUs) {
					if (SystemManager.checkNetWorkState(getActivity())) {
						// The subject is built from a fixed prefix. A real account appends "[" +
						// current TPA + decoded email + "]" and a suffix, and a missing, empty or
						// "guest" account appends "[Guest]" and the same suffix.
						String subject = "會員帳號";
						String[] tos = {SystemManager.getInstance().getServiceEMail()};
						Intent it = new Intent(Intent.ACTION_SEND);

						UserPreferencesManager lastlogin = UserPreferencesManager.getInstance();
						if (lastlogin.getAccount() != null && !lastlogin.getAccount().equals("") && !lastlogin.getAccount().equals("guest")) {
							String fbAccount = UserPreferencesManager.getInstance().getEmail();
							try {
								// If decoding fails, fbAccount keeps the raw stored email without
								// the TPA prefix.
								fbAccount = SystemManager.getInstance().getCurrentUserTPA() + URLDecoder.decode(UserPreferencesManager.getInstance().getEmail(), "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							subject += "[" + fbAccount + "]" + "的來信";
						} else {
							subject += "[Guest]" + "的來信";
						}

						it.putExtra(Intent.EXTRA_SUBJECT, subject);
						it.putExtra(Intent.EXTRA_EMAIL, tos);
						it.putExtra(Intent.EXTRA_TEXT, SystemManager.getInstance().getContactUsContext());

						// The message/rfc822 type limits the chooser to apps that handle email
						// messages.
						it.setType("message/rfc822");
						startActivity(Intent.createChooser(it, "選擇Email方式"));
					}

				} else if (id == R.id.rlCopyrightNotice) {

					if (SystemManager.getInstance().isPad()) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						ft.add(R.id.main_layout, new ServiceFragment());
						ft.addToBackStack(null);
						ft.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					} else {
						if (onFragmentAction != null)
							onFragmentAction.addFragment(new ServiceFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					}

				} else if (id == R.id.rlPushCenter || id == R.id.setting_notifyCount) {

					// Push center opens through onFragmentAction on both layouts, and then logs a
					// switch to the Push_Msg shelf type.
					if (onFragmentAction != null)
						onFragmentAction.addFragment(new NotifyMessageFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					BookLogManager.getInstance().saveSwitchBookShelfLog(BookLogic.BookSelfType.Push_Msg);

				} else if (id == R.id.rlDownloadFormat) {

					if (SystemManager.getInstance().isPad()) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						ft.add(R.id.main_layout, new DownloadFormatFragment());
						ft.addToBackStack(null);
						ft.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					} else {

						if (onFragmentAction != null) {
							onFragmentAction.addFragment(new DownloadFormatFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}

				} else if (id == R.id.rlQandA) {


					if (onFragmentAction != null) {
						onFragmentAction.addFragment(new QandAFragment(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
					}


				} else if (id == R.id.rlTip) {

					// The navigation fragment's close callback pops the activity's back stack, and
					// its openLogin callback does nothing.
					NavigationFragment navigationFragment = new NavigationFragment();
					navigationFragment.setNavigationFragmentAction(new NavigationFragment.NavigationFragmentAction() {

						@Override
						public void closeNavigation() {
							getActivity().getSupportFragmentManager().popBackStack();
						}

						@Override
						public void openLogin() {
						}
					});

					if (SystemManager.getInstance().isPad()) {
						FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						ft.add(R.id.main_layout, navigationFragment);
						ft.addToBackStack(null);
						ft.commit();
						getActivity().getSupportFragmentManager().executePendingTransactions();
					} else {

						if (onFragmentAction != null) {
							onFragmentAction.addFragment(navigationFragment, R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					}


				} else if (id == R.id.btGoBack) {

					getActivity().getSupportFragmentManager().popBackStack();
				} else if (id == R.id.rlShop) {
					// Store navigation is attempted only when a network is available.
					if (SystemManager.checkNetWorkState(getActivity())) {
						SystemManager.getInstance().gotoBookStore(getActivity());
					}
				} else if (id == R.id.rlCheersPoint) {
					// Until the clause has been confirmed for the current account, the clause
					// screen is shown instead. That screen gets this fragment so it can call
					// setJsJalnedorPage afterwards.
					if (UserPreferencesManager.getInstance().getIsJSAClauseConfirm(
							UserPreferencesManager.getInstance().getAccount())) {
						if (SystemManager.getInstance().isPad()) {
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							ft.add(R.id.main_layout, new JSJalnedorFragment_hb4());
							ft.addToBackStack(null);
							ft.commit();
							getActivity().getSupportFragmentManager().executePendingTransactions();
						} else {

							if (onFragmentAction != null)
								onFragmentAction.addFragment(new JSJalnedorFragment_hb4(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
						}
					} else {
						if (SystemManager.getInstance().isPad()) {

							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							ft.add(R.id.main_layout, new JsJalnedorClauseFragment_hb4(SettingFragment.this));
							ft.addToBackStack(null);
							ft.commit();
							getActivity().getSupportFragmentManager().executePendingTransactions();
						} else {

							if (onFragmentAction != null) {
								onFragmentAction.addFragment(new JsJalnedorClauseFragment_hb4(SettingFragment.this), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							}

						}
					}

				} else if ( id == R.id.rlReplaceAccount ){
					// Replace-account opens LoginFragment(true), and only when a network is
					// available.
					if (SystemManager.checkNetWorkState(getActivity())) {
						if (SystemManager.getInstance().isPad()) {

							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							ft.add(R.id.main_layout, new LoginFragment(true));
							ft.addToBackStack(null);
							ft.commit();
							getActivity().getSupportFragmentManager().executePendingTransactions();
						} else {

							if (onFragmentAction != null) {
								onFragmentAction.addFragment(new LoginFragment(true), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
							}

						}
					}
				}
			}
		}

	}
	
	/**
	 * The user id is captured and that user's downloads are cancelled before logout runs, because
	 * logout presumably changes the current user. updateLoginStatus runs after logout, so the
	 * screen shows the logged-out state.
	 */
	private void performLogoutClickedProcess(){
	
		String mBefore_UserId = SystemManager.getInstance().getCurrentUser();
		DownloadLogic.getInstance().cancelAllDownloadQueue(mBefore_UserId);		
		PersonalLogic.getInstance().logout();
		updateLoginStatus();
		// After logout, phone hosts also get checkIsLogin so the activity can react to the new
		// login state.
		if(!SystemManager.getInstance().isPad())
			((MainActivityEx) getActivity()).checkIsLogin();
	}

	/**
	 * Shared by every MyClickListener click; starting at 0 lets the first click through.
	 */
	private long onClickTime = 0;

	/**
	 * Handles "APP_UPDATE_STATUS" broadcasts by comparing the "appUpdateState" extra with the
	 * string forms of SyncDataLogic.AppUpdateState. The updating state swaps the time label for a
	 * spinning icon; success, timeout, failure and session-key failure all bring the label back.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("APP_UPDATE_STATUS")) {

				String status = intent.getStringExtra("appUpdateState");
				String currentUser = SystemManager.getInstance().getCurrentUser();
				// Same preferences file that updateLastUpdateTime reads the time from.
				SharedPreferences pref = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
				
				// Only success records the update time with true; timeout, failure and session-key
				// failure pass false.
				if (SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status)) {
					tvLastUpdateTime.setVisibility(View.VISIBLE);
					syncImgV.setVisibility(View.GONE);
					syncImgV.clearAnimation();
					PersonalLogic.getInstance().setLastUpdateTime(true);
					updateLastUpdateTime();
					
				} else if (SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
					tvLastUpdateTime.setVisibility(View.VISIBLE);
					syncImgV.setVisibility(View.GONE);
					syncImgV.clearAnimation();
					PersonalLogic.getInstance().setLastUpdateTime(false);
					updateLastUpdateTime();
				} else if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {

					// Failure and session-key failure both clear the "userId,pushBookId" entry
					// before restoring the label; timeout does not clear it.
					pref.edit().putString("userId,pushBookId", null).commit();

					tvLastUpdateTime.setVisibility(View.VISIBLE);
					syncImgV.setVisibility(View.GONE);
					syncImgV.clearAnimation();
					PersonalLogic.getInstance().setLastUpdateTime(false);
					updateLastUpdateTime();

				} else if (SyncDataLogic.AppUpdateState.APP_UPDATEING.toString().equals(status)) {

					// The label and spinner swap places, so exactly one of them is visible while
					// syncing.
					tvLastUpdateTime.setVisibility(View.GONE);
					syncImgV.setVisibility(View.VISIBLE);
					Animation a = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
					syncImgV.startAnimation(a);
				} else if (SyncDataLogic.AppUpdateState.APP_SESSION_KEY_FAIL.toString().equals(status)) {

					pref.edit().putString("userId,pushBookId", null).commit();

					tvLastUpdateTime.setVisibility(View.VISIBLE);
					syncImgV.setVisibility(View.GONE);
					syncImgV.clearAnimation();
					PersonalLogic.getInstance().setLastUpdateTime(false);
					updateLastUpdateTime();

				} else {
					SyncDataLogic.getInstance().getAPPUpdateStatus(currentUser );
				}

				if (status != null) {
					if (!SyncDataLogic.AppUpdateState.APP_UPDATE_SUCCESS.toString().equals(status) && !SyncDataLogic.AppUpdateState.APP_UPDATE_TIMEOUT.toString().equals(status)) {
						if (SyncDataLogic.AppUpdateState.APP_UPDATE_FAIL.toString().equals(status)) {
						}
					}
				}

			}
		}
	};

	/**
	 * Sets the label to the resource prefix plus the stored "lastUpdateTime_from4.0" value, or the
	 * prefix alone when nothing is stored. It then shows the spinner if the current user's stored
	 * status is still updating.
	 */
	public void updateLastUpdateTime() {

		SharedPreferences pref = HBApplication.getAppContext().getSharedPreferences("update booklist", Context.MODE_PRIVATE);
		String lastUpdateTime = pref.getString("lastUpdateTime_from4.0", "");
		tvLastUpdateTime.setText(getResources().getString(R.string.setting_lastUpdateTime) + lastUpdateTime);

		String userId = SystemManager.getInstance().getCurrentUser();

		SyncDataLogic.AppUpdateState state = SyncDataLogic.getInstance().getAPPUpdateStatus(userId);

		// Only the updating state changes visibility here; in other states the visibility is left
		// as it was.
		if (state == SyncDataLogic.AppUpdateState.APP_UPDATEING) {

			tvLastUpdateTime.setVisibility(View.GONE);
			syncImgV.setVisibility(View.VISIBLE);
			Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_infinite);
			syncImgV.startAnimation(a);
		}

	}

	public void onFinishUpdate() {
	}

	/**
	 * Reads available storage off the main thread and posts the formatted text to mHandler with
	 * what = 0. Values above 1024 are divided into GB units. Example: 1536 gives "1.5 GB", while
	 * 1024 itself stays "1,024 MB" with the default locale format.
	 */
	private void getDeviceSpace() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					NumberFormat nf = NumberFormat.getInstance();
					// With two fraction digits, 1234 / 1024f = 1.205... is printed as "1.21".
					nf.setMaximumFractionDigits(2);// at most two decimal places
					long StorageAvailaleSize = SystemManager.getInstance().getStorageAvailaleSize(1);
					if (StorageAvailaleSize > 1024) {
						float aSize = StorageAvailaleSize / 1024f;
						areaAvailableSpace = String.valueOf(nf.format(aSize)) + " GB";
					} else {
						float aSize = (float) StorageAvailaleSize;
						areaAvailableSpace = String.valueOf(nf.format(aSize)) + " MB";
					}
					// The Handler must already exist, so getDeviceSpace must not run before
					// createHandler.
					sendActivityMessage(0, 0, 0, areaAvailableSpace);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Maps the current user's stored download format to the label at index 0, 1 or 2 of
	 * DownloadFormatFragment.strDownloadFormat; any other value leaves the text unchanged.
	 */
	private void getDownloadFormat(){
		String userid = SystemManager.getInstance().getCurrentUser();

		UserPreferencesManager.DownloadFormat format = BookLogic.getInstance().getBookDownloadFormat(userid);
		switch(format){
		case Runtime_ask:
			tvDownloadFormat.setText(DownloadFormatFragment.strDownloadFormat[0]);
			break;
		case epub:
			tvDownloadFormat.setText(DownloadFormatFragment.strDownloadFormat[1]);
			break;
		case pdf:
			tvDownloadFormat.setText(DownloadFormatFragment.strDownloadFormat[2]);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Packs the four values into a Message from the handler's pool and queues it on the handler's
	 * thread.
	 */
	void sendActivityMessage(int what, int arg1, int arg2, Object obj) {
		Message msg = mHandler.obtainMessage();
		msg.what = what;

		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;

		mHandler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it; it is created in
	 * onCreateView, so it binds to the main thread and may touch views.
	 */
	private Handler createHandler() {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				String deviceSpace = (String) msg.obj;

				switch (msg.what) {
				case 0:
					// getString throws IllegalStateException when the fragment is no longer
					// attached, and the catch swallows that case for messages arriving late from
					// the worker thread.
					try {
						tvMemory.setText(getString(R.string.setting_PersonalAreaAvailableSpace) + deviceSpace);
					} catch (Exception e) {

					}
					break;
				
				default:
					break;

				}

			}

		};
	}

	/**
	 * Uses SimpleName both as the fragment tag and as the back-stack entry name, so the same
	 * string finds the fragment and pops its entry.
	 */
	private void addFragment(Fragment fragment, String SimpleName) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.main_layout, fragment, SimpleName);
		ft.addToBackStack(SimpleName);
		ft.commit();

		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Builds one CursorLoader per monitor id. An unknown id returns null, and the null check skips
	 * setting the throttle in that case.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cursorLoader = null;
		switch (id) {
		case MonitorGetUserPackage:

			// The current user id is captured when the loader is created and is passed as the only
			// selection argument.
			String[] selectionArg = { SystemManager.getInstance().getCurrentUser() };
			cursorLoader = new CursorLoader(getActivity(), BookMutliCmdProvider.URI_GetUserPackage, null, null, selectionArg, null);
			break;
		case MonitorPushMessageCount:

			cursorLoader = DownloadLogic.getInstance().getMonitorPushMessageCountCursorLoader(getActivity());

			break;
		}
		// Change notifications are delivered at most once every 100 ms.
		if(cursorLoader != null)
			cursorLoader.setUpdateThrottle(100);
		return cursorLoader;
	}

	/**
	 * A user-package change re-runs updateLoginStatus, and a push-count change refreshes the
	 * badge; a null cursor is ignored.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if(cursor != null)
		{
			switch (loader.getId()) {
				case MonitorGetUserPackage:
					SystemManager.dbgLog(LOGTAG, "URI_GetUserPackage異動，更新使用者資訊");
					if (cursor != null) {
						if (loader.getId() == MonitorGetUserPackage) {
							updateLoginStatus();
						}
					}
					break;
				case MonitorPushMessageCount:
					// Reads the "count" column of the first row. An empty cursor keeps the
					// previous pushMessageCount.
					if (cursor.moveToFirst())
						pushMessageCount = cursor.getInt(cursor.getColumnIndex("count"));
					refreshPushLayout();

					break;

				default:
					break;
			}
	
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		switch (loader.getId()) {
			case MonitorGetUserPackage:
				break;
			case MonitorPushMessageCount:
				break;
	
			default:
				break;
		}
		
	}

	/**
	 * Example: a count of 5 shows "5", 150 shows "99+", and 0 hides the badge as INVISIBLE so it
	 * keeps its layout space.
	 */
	private void refreshPushLayout() {
		
		 if (pushMessageCount > 0) {
			 btnNotifyCount.setVisibility(View.VISIBLE);
				btnNotifyCount.setText("" + ((pushMessageCount > 99)? "99+" : pushMessageCount));
		 } else {
			 btnNotifyCount.setVisibility(View.INVISIBLE);
		 }
	}
	
	/**
	 * Starts a book-list sync from the update row. The spinner doubles as the in-progress flag, so
	 * a tap while it is visible does nothing.
	 */
	private void showUpdateBooklistDialog() {

		if (syncImgV.getVisibility() != View.VISIBLE) { // not already syncing
			// Saves an empty book-list version for the current user before the sync call.
			UserPreferencesManager.getInstance().saveBookListVersion(SystemManager.getInstance().getCurrentUser(), "");
			boolean isSync = SyncDataLogic.getInstance().syncBookList(getActivity(), false);
			if (isSync) {//if syncBookList success,show animation
				syncImgV.setVisibility(View.VISIBLE);
				Animation a = AnimationUtils.loadAnimation(HBApplication.getAppContext(), R.anim.rotate_infinite);
				syncImgV.startAnimation(a);
				String userId = SystemManager.getInstance().getCurrentUser();
				// Stores the updating state so updateLastUpdateTime shows the spinner again when
				// the screen is rebuilt or resumed.
				SyncDataLogic.getInstance().setAPPUpdateStatus(userId, SyncDataLogic.AppUpdateState.APP_UPDATEING);
			}
		}

	}
	
	/**
	 * A session without usable data is treated as logged out and its stored data is cleared. The
	 * method then fills the account area, VIP rows, replace-account row and cheers row, sets every
	 * switch from stored preferences, and reattaches the switch listeners.
	 */
	private void updateLoginStatus() {

		lastlogin = UserPreferencesManager.getInstance();
		boolean isLogin = lastlogin.isSessionExist();
		boolean isDataAvailible = lastlogin.isDataAvailable();

		if (isLogin) {
			if (!isDataAvailible) {
				lastlogin.clearData();
				isLogin = false;
			}
		}

		if (isLogin) {
			try {
				String acc = URLDecoder.decode(lastlogin.getEmail(), "utf-8");
				int tpaId = lastlogin.getTPAId();
				Log.d("", "getTPAId: " + lastlogin.getTPAId());
				// Each TPA id from 2 to 5 selects its own icon drawable; any other id leaves
				// ivFBGP showing whatever image it had before.
				if (tpaId == 2) {
					ivFBGP.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.icon_fb));
				} else if (tpaId == 3) {
					ivFBGP.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.icon_gplus));
				} else if (tpaId == 4) {
					ivFBGP.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.weibo_logo));
				} else if (tpaId == 5) {
					ivFBGP.setImageBitmap(BitmapUtil.readBitmap(getActivity(), R.drawable.icon_cht));
				}

				tvAccount.setVisibility(View.VISIBLE);
				tvAccountInfo.setVisibility(View.GONE);
				btnAccount.setText(R.string.setting_logout);

				String acc_trim = acc.trim();
				if (acc_trim.startsWith("(")) {
					int idx = acc_trim.indexOf(")");
					Log.d("###", "Trim Account prefix:" + acc_trim.substring(0, idx));
					acc_trim = acc_trim.substring(idx + 1);
				}
				tvAccount.setText(acc_trim);

				rlVipLayout.setVisibility(View.VISIBLE);
				lnVip.setVisibility(View.VISIBLE);

				ivFBGP.setVisibility(View.VISIBLE);

				// The replace-account row and its divider appear only for sub-number accounts.
				boolean subno = UserPreferencesManager.getInstance().getSubNo();
				String sn = UserPreferencesManager.getInstance().getSN();

				if (subno) {
					rlReplaceAccount.setVisibility(View.VISIBLE);
					rootLayout.findViewById(R.id.lnRPAcc).setVisibility(View.VISIBLE);
				} else {
					rlReplaceAccount.setVisibility(View.GONE);
					rootLayout.findViewById(R.id.lnRPAcc).setVisibility(View.GONE);
				}
				// The cheers row needs both the JSA open flag and a non-empty SN.
				if (UserPreferencesManager.getInstance().getJSAOpenFlag()) {
					if (sn.length() != 0) {
						rlCheersPoint.setVisibility(android.view.View.VISIBLE);
					} else {
						rlCheersPoint.setVisibility(View.GONE);
					}
				} else {
					rlCheersPoint.setVisibility(View.GONE);
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		} else {

			tvAccount.setVisibility(View.GONE);
			btnAccount.setText(R.string.setting_login);
			tvAccountInfo.setText("帳號");
			lnVip.setVisibility(View.GONE);
			rlVipLayout.setVisibility(View.GONE);
			ivFBGP.setVisibility(View.GONE);
			rlReplaceAccount.setVisibility(View.GONE);
			rootLayout.findViewById(R.id.lnRPAcc).setVisibility(View.GONE);
			rlCheersPoint.setVisibility(View.GONE);
		}

		// These switch states are set whether or not the user is logged in.
		boolean isPushParam = lastlogin.getPushServer();
		if (isPushParam) {
			pushSwitchBtn
					.setBackgroundResource(R.drawable.setting_open);
		} else {
			pushSwitchBtn
					.setBackgroundResource(R.drawable.setting_close);
		}
		
		boolean isMyDocSyncParam = lastlogin.getMyDocSyncServer();
		if (isMyDocSyncParam) {
			myDocSyncBtn
					.setBackgroundResource(R.drawable.setting_open);
		} else {
			myDocSyncBtn
					.setBackgroundResource(R.drawable.setting_close);
		}

		// setChecked here can fire a listener attached by an earlier call, but those listeners
		// write only when the stored value differs from isChecked, so restoring the stored state
		// writes nothing.
		boolean isAuto3GLogin = lastlogin.getAuto3GLogin();
		auto3gSwitchBtn.setChecked(isAuto3GLogin);

        boolean isAutoSync = lastlogin.getAutoSync();
        autoSyncSwitchBtn.setChecked(isAutoSync);

		// A new listener replaces the previous one on each updateLoginStatus call. Turning push
		// off needs confirmation in a dialog; turning it on saves and restarts push at once.
		pushSwitchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The stored preference, not the button's look, decides which way the switch goes.
				if (lastlogin.getPushServer()) {

					Dialog customButton = new CustomAlertDialogBuilder(getActivity()
							, R.style.ShelfBookInfoDialog
							, "關閉後即無法接收系統與新刊通知，確認關閉?"
							, getString(R.string.tool_logout_cancel)
							, getString(R.string.tool_logout_confirm)
							, new CustomAlertDialogBuilder.CustomAlertDialogListener() {

						@Override
						public void onRightBtnOnClick() {

							lastlogin.savePushServer(false);
							CommunicationsManager.getInstance().stopPushServer();

							pushSwitchBtn
									.setBackgroundResource(R.drawable.setting_close);



						}

						@Override
						public void onLeftBtnOnClick() {
						}
					}
					);
					customButton.show();
				} else {
					lastlogin.savePushServer(true);
					CommunicationsManager.getInstance().sendPushServer();
					pushSwitchBtn
							.setBackgroundResource(R.drawable.setting_open);
				}

			}
		});

		// Turning document sync on also starts a note sync for the current user right away;
		// turning it off only saves the setting.
		myDocSyncBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (lastlogin.getMyDocSyncServer()) {

					lastlogin.saveMyDocSyncServer(false);
					myDocSyncBtn.setBackgroundResource(R.drawable.setting_close);

				} else {
					lastlogin.saveMyDocSyncServer(true);
					myDocSyncBtn.setBackgroundResource(R.drawable.setting_open);

					SyncNotesLogic.getInstance().syncUserNotes(
							SystemManager.getInstance().getCurrentUser(), true);
				}

			}
		});

		// This and the auto-sync listener write the preference only when the new check state
		// differs from the stored one.
		auto3gSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				boolean isAuto3GLogin = lastlogin.getAuto3GLogin();
				if (isAuto3GLogin != isChecked) {
					lastlogin.saveAuto3GLogin(isChecked);

				}
			}
		});

        autoSyncSwitchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean isAutoSync = lastlogin.getAutoSync();
                if (isAutoSync != isChecked) {
                    lastlogin.saveAutoSync(isChecked);
                }
            }
        });
	}

	/**
	 * Registers mReceiver for "APP_UPDATE_STATUS" with the local broadcast manager; onDestroyView
	 * unregisters it.
	 */
	private void registerReceiver() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("APP_UPDATE_STATUS");
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}

	/**
	 * Runs the same navigation as the confirmed branch of the cheers row. This lets the clause
	 * fragment open the page after the user confirms.
	 */
	public void setJsJalnedorPage(){
		if (SystemManager.getInstance().isPad()) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
			ft.add(R.id.main_layout, new JSJalnedorFragment_hb4());
			ft.addToBackStack(null);
			ft.commit();
			getActivity().getSupportFragmentManager().executePendingTransactions();
		} else {

			if (onFragmentAction != null)
				onFragmentAction.addFragment(new JSJalnedorFragment_hb4(), R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	 /**
	  * Shows the exchange dialog only when no fragment tagged "dialog" exists, so repeated taps
	  * cannot stack dialogs. If one exists, the transaction that was begun is never committed.
	  */
	 public synchronized void showExchangeDialog() {
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	        // The tag looked up here must match the tag passed to show below.
	        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	        if (prev == null) {
	            DialogFragment newFragment = ExchangeDialogFragment.newInstance();
                ((ExchangeDialogFragment) newFragment).setCouponListener(new ExchangeDialogFragment.CouponListener() {
                    @Override
                    public void onSuccess() {
                    }
                });
	            newFragment.show(ft, "dialog");
	        }
	    }

	public static boolean closeFromSubFragment = false;
}
