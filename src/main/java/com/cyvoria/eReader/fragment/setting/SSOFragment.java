/*
 * Shows the login screen's sign-in options and, once the user has agreed to the privacy terms,
 * starts the chosen flow. For Facebook and Google, the flow gets a token, puts it into a URL with
 * the device and service parameters from getCommandUrl, and hands that URL to the host through
 * SSOEventListener. The other options ask the host to open their own pages. Each login button goes
 * through mBtnOnClickListener, which drops clicks while mBtnClickBlocked is set and sends them
 * through showAllowPrivacyDialog until the consent preference is stored. Results come back through
 * onActivityResult (account picker and Facebook), onRequestPermissionsResult (accounts permission)
 * and the location launcher, while progress and tip dialogs are child fragments found by tag and
 * shown or dismissed through mHandler on the main thread.
 */
package com.cyvoria.eReader.fragment.setting;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyRedirectRedemptionEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the back button; every login button uses mBtnOnClickListener
 * instead.
 */
public class SSOFragment extends BaseFragment implements OnClickListener {

	private final String TAG = "SSOFragment";
	
	private final int REQUEST_GET_GOOGLE_AUTH = 10;
	private static final String WEB_CLIENT_ID ="YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
	/**
	 * Shared by the account picker and by the consent screen relaunched on
	 * UserRecoverableAuthException, so both results arrive in the same onActivityResult branch.
	 */
	private static final int REQUEST_CODE_PICK_ACCOUNT = 3333;
	/**
	 * onRequestPermissionsResult goes on to the account picker only when it sees this code and
	 * every requested permission was granted.
	 */
	private static int REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE = 1001;

	private View mRootLayout;
    private LinearLayout mBtnLoginSms;
    private LinearLayout mBtnLoginCHT;
	private LinearLayout mBtnLoginFB ;
	private LinearLayout mBtnLoginGoogle;
	private LinearLayout mBtnOwnLogin, mBtnLoginEdu;
	private Button mBtnOwnRegister;
	private LinearLayout mBtnLoginApple;
	private TextView mAppleIdNoticeTv;
	
	private TextView mPrivacyText1, mPrivacyText2;
	private Button mBtnConfirmPrivacy;
	private RelativeLayout mPrivacyConfirmContainer;
	
	/**
	 * Host navigation; when it is null, the start methods still pop the back stack but open
	 * nothing.
	 */
	private SSOEventListener mListener = null;
	private LoginFragment.LoginStatusListener mLoginStatusListener = null;
	
	private ProgressDialogFragment progressDialogFragment;
	
	private Handler mHandler;
	private String firstTimeLoginMsg = "";

    private BroadcastReceiver mReceiver = null;
    private Fragment autoLoginContainer;

    private boolean mBefore_IsLogin;
    private String mBefore_UserId;
	private long pkgTicket = -1;
	/**
	 * Reset to false on every login-button click; onStop logs the user out when this is set and
	 * mIsOwnLoginSuccess is not.
	 */
	private boolean mIsOwnLogin = false;
	private boolean mIsOwnLoginSuccess = false;

    private LinearLayout mBackBtn;
    private TextView mHeaderTitle;
    /**
     * Filled from the current Wi-Fi connection in onCreateView; they stay empty when no
     * WifiManager or WifiInfo is available.
     */
    private String mSSID = "", mBSSID = "";
    private String mBranchID = "";
    private String mRunID = "";
    /**
     * Set for 3000 ms after view creation when the auto 3G login preference is on; while set,
     * every login button except the Apple notice and privacy-confirm views ignores clicks.
     */
    private boolean mBtnClickBlocked = false;
    private KollectDialogFragment MultipleAccountDialog;
    /**
     * Registered in a field initializer so the launcher exists before the fragment is created,
     * which the Activity Result API requires; it is passed to BookShelfLogic so that code can
     * request location permission again later.
     */
    private final ActivityResultLauncher<String[]> locationPermissionLauncher = LocationUtil.getInstance().registerPermissionLauncher(
            this,
            new LocationUtil.PermissionCallback() {
                @Override
                public void onGranted() {
                    Log.d(TAG, "權限允許，啟動「教育局 OPEN ID」登入");
                    // The same launcher is passed on, so a later permission prompt started from
                    // the LBS login reports back to these callbacks.
                    BookShelfLogic.getInstance().performLBSLogin(getActivity(), "", locationPermissionLauncher);
                }

                @Override
                public void onDenied() {
                    Log.w(TAG, "權限被拒絕");
                    // After a denial, a true result means the user can still be asked again, so
                    // only a toast is shown; false means further prompts will not appear, so the
                    // dialog below sends the user to the app's system settings page.
                    boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

                    if (shouldShowRationale) {
                        Toast.makeText(getActivity(), "未取得位置權限，無法啟用定位閱讀", Toast.LENGTH_SHORT).show();
                    } else {
                        // 使用者選「不要再顯示」─ 提示導向設定頁面
                        new AlertDialog.Builder(requireContext())
                                .setTitle("需要位置權限")
                                .setMessage("由於您已關閉定位權限，請至「系統設定」手動開啟，否則無法使用「教育局 OPEN ID」功能。")
                                .setPositiveButton("前往開啟", (dialog, which) -> {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Log.e("MessageFragment", "導航至設定頁面失敗", e);
                                    }
                                })
                                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                                .setCancelable(false)
                                .show();
                    }
                }
            }
    );

    /**
     * Static and weak, so the delayed unblock runnable reaches the newest instance without keeping
     * a destroyed fragment alive; if a newer instance has replaced it, that newer instance's flag
     * is cleared.
     */
    private static WeakReference<SSOFragment> ssoFragmentWeakRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Facebook SDK wrapper is set up here, before any login button can be pressed.
		KBFacebookSDK.getInstance().init(getActivity());
        ssoFragmentWeakRef = new WeakReference<SSOFragment>(this);
	}

	@SuppressLint("HandlerLeak")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Phone layout unless the device is a pad that is not isASUS_CZ1000; initView checks the
		// same condition for the back button, so the two must stay in step.
		if(
			    !SystemManager.getInstance().isPad() ||
                SystemManager.getInstance().isASUS_CZ1000()
        ) {
			mRootLayout = inflater.inflate(R.layout.fragment_login, null);
		} else {
			mRootLayout = inflater.inflate(R.layout.fragment_login_pad, null);
		}

        // Returning true consumes every touch that reaches the root, so touches do not fall
        // through to views beneath this screen.
        mRootLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });

		// Created on the main thread in onCreateView, so it is bound to the main looper; the
		// dialog helpers and the Google token thread post UI work through it.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

	            showDeBugMsg("handleMessage");
				
				super.handleMessage(msg);
			}
		};
		
		// Login state and user are recorded as they were before any login attempt on this screen.
		mBefore_IsLogin = PersonalLogic.getInstance().isLogin();
		mBefore_UserId = SystemManager.getInstance().getCurrentUser();

        // The application context is used for the Wi-Fi service so the system service does not
        // hold on to the activity.
        WifiManager wifiManager =(WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mSSID = wifiInfo.getSSID();
                mBSSID = wifiInfo.getBSSID();
            }
        }

		// The auto-login child added in onViewCreated may be logging in at this moment; blocking
		// buttons for 3000 ms keeps a manual login from starting alongside it.
		if(UserPreferencesManager.getInstance().getAuto3GLogin()){
			mBtnClickBlocked = true;
			// The runnable goes through the static weak reference rather than this, so it does
			// nothing once the fragment has been collected.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ssoFragmentWeakRef != null && ssoFragmentWeakRef.get() != null) {
						ssoFragmentWeakRef.get().mBtnClickBlocked = false;
					}
				}
			}, 3000);
		}
		
		initView();

        // 以字元範圍索引設定連結樣式
        SpannableString ss1= new SpannableString(getString(R.string.login_warning_privacy_text1));
        // The offsets are character indexes into the string resource; if that text changes, each
        // span range must move with it or the link styling lands on the wrong characters.
        ss1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                SystemManager.getInstance().gotoBookStore(getActivity(), "https://books.example/Homes/action/1/1245", "");
            }
        }, 15, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan1 = new UnderlineSpan();
        ss1.setSpan(underlineSpan1, 15, 22, 0);
        ss1.setSpan(new StyleSpan(Typeface.BOLD), 15, 22, 0);
        ss1.setSpan(new ForegroundColorSpan(Color.BLACK), 15, 22, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan objects; without
        // it the styled ranges would not respond.
        mPrivacyText1.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyText1.setText(ss1);

        SpannableString ss2= new SpannableString(getString(R.string.login_warning_privacy_text2));
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                SystemManager.getInstance().gotoBookStore(getActivity(), "https://books.example/Homes/action/1/1241", "");
            }
        }, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        ss2.setSpan(underlineSpan2, 18, 24, 0);
        ss2.setSpan(new StyleSpan(Typeface.BOLD), 18, 24, 0);
        ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 18, 24, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The second privacy text holds three separate links, each with its own range, underline,
        // bold and colour spans.
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                SystemManager.getInstance().gotoBookStore(getActivity(), "https://books.example/Homes/action/1/1245", "");
            }
        }, 25, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan3 = new UnderlineSpan();
        ss2.setSpan(underlineSpan3, 25, 32, 0);
        ss2.setSpan(new StyleSpan(Typeface.BOLD), 25, 32, 0);
        ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 25, 32, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                SystemManager.getInstance().gotoBookStore(getActivity(), "https://books.example/Homes/action/1/1243", "");
            }
        }, 33, 43, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        UnderlineSpan underlineSpan4 = new UnderlineSpan();
        ss2.setSpan(underlineSpan4, 33, 43, 0);
        ss2.setSpan(new StyleSpan(Typeface.BOLD), 33, 43, 0);
        ss2.setSpan(new ForegroundColorSpan(Color.BLACK), 33, 43, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mPrivacyText2.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyText2.setText(ss2);

        UserPreferencesManager mPrefMgn = UserPreferencesManager.getInstance();
        // Session 資料不完整時清除
        boolean sessionExist = mPrefMgn.isSessionExist();
        boolean isDataAvailable = mPrefMgn.isDataAvailable();
        // A session flag without usable data is cleared, and sessionExist is set to false so the
        // Facebook check below treats the user as logged out.
        if (sessionExist && !isDataAvailable) {
            mPrefMgn.clearData();
            sessionExist = false;
        }

        // 目前不是FB登入狀態時，登出殘留的FB token
        int tpaid = mPrefMgn.getTPAId();
        
        // TPA id 2 marks the session type whose Facebook token is kept; in every other case, a
        // live token is logged out.
        if (!sessionExist || tpaid != 2) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                // The SDK wrapper is initialised first if needed, because logout goes through it.
                if (!KBFacebookSDK.getInstance().isInitialized()) {
                    KBFacebookSDK.getInstance().init(getActivity());
                }
                KBFacebookSDK.getInstance().logout();
            }
        }
		
		return mRootLayout;
	}

    /**
     * Appended as part of the return URL in getCommandUrl, so it must be set before a Facebook or
     * Google login starts.
     */
    public void setBranchID(String branchID) {
        this.mBranchID = branchID;
    }

    public void setRunID(String mRunID) {

        this.mRunID = mRunID;
    }

    public void setListener(SSOEventListener listener) {
		mListener =listener;
	}
	
	public void setLoginStatusListener(LoginFragment.LoginStatusListener loginStatusListener) {
		this.mLoginStatusListener =loginStatusListener;
	}
	
	public LoginFragment.LoginStatusListener getLoginStatusListener() {
		return mLoginStatusListener;
	}
	
	private void initView() {
        mBtnLoginSms = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_sms);
        mBtnLoginCHT = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_cht);
		mBtnLoginFB = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_FB);
		mBtnLoginGoogle = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_Google);
		mBtnOwnRegister = (Button) mRootLayout.findViewById(R.id.action_register);
		mBtnOwnLogin = (LinearLayout) mRootLayout.findViewById(R.id.btn_show_own_login);
        mBtnLoginEdu = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_edu);
        mBtnLoginApple = (LinearLayout) mRootLayout.findViewById(R.id.btn_login_apple);
        mAppleIdNoticeTv = (TextView) mRootLayout.findViewById(R.id.tv_apple_id_notice);
		mPrivacyConfirmContainer = (RelativeLayout) mRootLayout.findViewById(R.id.privacyConfirmContainer);
        mPrivacyText1 = (TextView) mRootLayout.findViewById(R.id.privacyText1);
        mPrivacyText2 = (TextView) mRootLayout.findViewById(R.id.privacyText2);
		mBtnConfirmPrivacy = (Button) mRootLayout.findViewById(R.id.btnConfirmPrivacy);
		
        mBackBtn = (LinearLayout) mRootLayout.findViewById(R.id.btGoBack);
        mHeaderTitle = (TextView) mRootLayout.findViewById(R.id.fragment_header_title);
        mHeaderTitle.setText("登入");

        boolean isDebuggable = HBApplication.getAppContext()
				.getSharedPreferences("DEBUG_MODE", Context.MODE_PRIVATE)
				.getBoolean("debug", false);

        if(
			    !SystemManager.getInstance().isPad() ||
                SystemManager.getInstance().isASUS_CZ1000()
        ) {
            mBackBtn.setVisibility(View.VISIBLE);
        } else {
            mBackBtn.setVisibility(View.INVISIBLE);
        }

		if (UserPreferencesManager.getInstance().getPrefAllowPP()) {
			mPrivacyConfirmContainer.setVisibility(View.GONE);
		}

        mBtnConfirmPrivacy.setOnClickListener(mBtnOnClickListener);
        mBtnLoginSms.setOnClickListener(mBtnOnClickListener);
		mBtnLoginCHT.setOnClickListener(mBtnOnClickListener);
		mBtnLoginFB.setOnClickListener(mBtnOnClickListener);
		mBtnLoginGoogle.setOnClickListener(mBtnOnClickListener);
		mBtnOwnRegister.setOnClickListener(mBtnOnClickListener);
		mBtnOwnLogin.setOnClickListener(mBtnOnClickListener);
        mBtnLoginApple.setOnClickListener(mBtnOnClickListener);
        mBtnLoginEdu.setOnClickListener(mBtnOnClickListener);
		mAppleIdNoticeTv.setOnClickListener(mBtnOnClickListener);
		mBackBtn.setOnClickListener(this);

        View.OnTouchListener showScreenOverlaysWarningOnTouchListener = (v, event) -> {
            if (MainActivityV5.showScreenOverlaysWarningFlag) {
                // 判定event動作是否被覆蓋
                if (BookShelfLogic.getInstance().isMotionEventWindowsObscured(event)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // 顯示警告
                        MainActivityV5.screenOverlayWarningNotifyObj.showWarning(1500);
                    }
                }
            }

            return false;
        };

        mBtnLoginSms.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
        mBtnLoginCHT.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
        mBtnOwnRegister.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
        mBtnOwnLogin.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
        mBtnLoginApple.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
        mBtnLoginEdu.setOnTouchListener(showScreenOverlaysWarningOnTouchListener);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The auto-login child is added in onViewCreated because its container
		// R.id.fragment_autologin exists only once the view is inflated. A recreated view keeps
		// the child already held by the child fragment manager, so it is added only once.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_autologin) == null)
			addAutoLogin();
	}

	private void addAutoLogin() {
        // The child receives the status listener as it is now; a later setLoginStatusListener call
        // on this fragment does not reach the child.
        LoginFragment autoLoginFragment =new LoginFragment(true);
        autoLoginFragment.setLoginStatusListener(mLoginStatusListener);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.fragment_autologin, autoLoginFragment);
        ft.commitAllowingStateLoss();
        // Running the transaction at once attaches the child right away, so the findFragmentById
        // check in onViewCreated sees it if the view is created again.
        getChildFragmentManager().executePendingTransactions();
    }
	
	/**
	 * Lets the host lift the click block before the 3000 ms timer does.
	 */
	public void setClickUnblocked() {
		mBtnClickBlocked = false;
	}
	
	private void startLoginCHT() {

		// This screen is popped before the host opens the next page, so back navigation from that
		// page skips the login options.
		requireActivity().getSupportFragmentManager().popBackStack();

        if (mListener != null) {
            mListener.showCHTLoginPage(mLoginStatusListener);
        }
	}

	private void startLoginFB() {

		showDeBugMsg("startLoginFB");

		// The warning does not stop the flow; login continues whether or not the app is found.
		if(!KBFacebookSDK.isFacebookInstalled()){
			Toast.makeText(getActivity(), "Facebook可能尚未安裝，請安裝並且登入帳號。", Toast.LENGTH_LONG).show();
		}

		// The progress dialog is closed by the callback, by a false result from login, or by a
		// non-OK result in onActivityResult.
		showProcessDialog();

		if (KBFacebookSDK.getInstance().isInitialized()) {
			final List<String> permissions = Arrays.asList("public_profile", "email");
			// The Facebook result comes back through this fragment's onActivityResult, whose else
			// branch passes it to the SDK callback manager and so to mFBLoginCallback.
			LoginManager.getInstance().logInWithReadPermissions(SSOFragment.this, permissions);

			boolean result = KBFacebookSDK.getInstance().login(mFBLoginCallback, true);
			if (!result) {
				closeProcessDialog();
			}
		}
	}

	/**
	 * Every path closes the progress dialog; success, and a cancel that still has a current token,
	 * both go on to sendTokenToServer.
	 */
	private FacebookCallback<LoginResult> mFBLoginCallback = new FacebookCallback<LoginResult>() {

		@Override
		public void onSuccess(LoginResult loginResult) {

			showDeBugMsg("onSuccess loginResult = " + loginResult.toString());

			String url = "";
			if(loginResult != null) {
				AccessToken accessToken = loginResult.getAccessToken();
				// The expiry is sent in whole seconds: an expiry of 90,500 ms becomes 90,500 /
				// 1000 = 90 after integer division, then the string "90".
				url = String.format(FeedApiURL.GetSSOFBUrl(), accessToken.getToken(), accessToken.getUserId(), String.valueOf((int)(accessToken.getExpires().getTime() / 1000)));

				closeProcessDialog();
				String commandUrl = getCommandUrl();
				showDeBugMsg("url = " + url + commandUrl);

				sendTokenToServer(url + commandUrl);
			} else {
				closeProcessDialog();
				showTipsDialog(TIPS_ID_GET_USERDATA_FAIL);
			}

		}

		@Override
		public void onCancel() {

			// FB帳號已經有登入回null -> 繼續走下去
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			String url = "";
			if (accessToken != null) {

				url = String.format(FeedApiURL.GetSSOFBUrl(), accessToken.getToken(), accessToken.getUserId(), String.valueOf((int)(accessToken.getExpires().getTime() / 1000)));

				closeProcessDialog();
				String commandUrl = getCommandUrl();
				showDeBugMsg("url = " + url + commandUrl);

				sendTokenToServer(url + commandUrl);
			} else {

				showDeBugMsg("onCancel");
				closeProcessDialog();

			}

		}

		@Override
		public void onError(FacebookException error) {

			showDeBugMsg("onError error = " + error.toString());

			closeProcessDialog();
			
			showTipsDialog(TIPS_ID_LOGIN_FAIL);
		}
	};
	
	
	/**
	 * The result always starts with the service id, key and URL type, picked as the stage or
	 * production set by FeedApiURL.isTest(), and ends with the encoded return URL.
	 */
	private String getCommandUrl() {
		
		boolean IS_TEST = FeedApiURL.isTest();
		String url = "";
		
		String imei = SystemManager.getInstance().getIMEI();
		String deviceClass = SystemManager.getInstance().getDeviceParam();
		String brand = SystemManager.getInstance().getBrand();
		String model = SystemManager.getInstance().getModel();
		String osVersion = SystemManager.getInstance().getOSVersion();

		String serviceSystemId;
		String serviceSystemKey;
		String urlType;
		if (IS_TEST) {
			serviceSystemId = getResources().getString(R.string.sso_stage_serviceSystemId);
			serviceSystemKey = getResources().getString(R.string.sso_stage_serviceSystemKey);
			urlType = getResources().getString(R.string.sso_stage_urlType);
		} else {
			serviceSystemId = getResources().getString(R.string.sso_production_serviceSystemId);
			serviceSystemKey = getResources().getString(R.string.sso_production_serviceSystemKey);
			urlType = getResources().getString(R.string.sso_production_urlType);
		}
		url = String.format(FeedApiURL.getSSOCommonParam(), serviceSystemId, serviceSystemKey, urlType);

		// The return URL carries device class, IMEI, brand, model, OS version, mRunID and
		// mBranchID, in the order the format string expects.
		String returnUrl = String.format(FeedApiURL.getSSOReturnUrl(), deviceClass, imei, brand, model, osVersion, mRunID, mBranchID);
		try {
			// The return URL is nested inside the outer query, so its reserved characters are
			// encoded: "a=1&b=2" becomes "a%3D1%26b%3D2" and does not split the outer parameters.
			// UTF-8 is always supported, so the catch leaves the raw string only in theory.
			returnUrl = URLEncoder.encode(returnUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		url = url + returnUrl;
		
		return url;
	}
	
	private void sendTokenToServer(String url) {
    	
    	// The back stack is popped before the listener opens the web page, the same order the
    	// other start methods use.
    	requireActivity().getSupportFragmentManager().popBackStack();
    	
        if (mListener != null) {
            mListener.showWebPage(url, mLoginStatusListener);
        }

	}

	private void dispatchGoogleLogin() {
		// Devices whose lower-cased manufacturer name contains the checked string use the
		// account-picker flow; all others use Credential Manager.
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		if (manufacturer.contains("samsung")) {
			Log.d("GoogleLoginRouter", "偵測為三星手機，執行舊版 Google 登入");
			_startLoginGoogleOld();
		} else {
			Log.d("GoogleLoginRouter", "偵測為非三星手機，執行新版 Google 登入");
			_startLoginGoogle();
		}
	}

	private void _startLoginGoogleOld() {
		// Only checks that the Play Services package is installed, not its version.
		if (!isGooglePlayServicesAvailable(requireContext())) {
			Toast.makeText(requireContext(), "此裝置未安裝 Google Play 服務", Toast.LENGTH_LONG).show();
			return;
		}

		if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises an explanation, a dialog comes first and the permission
			// request is made only if the user taps OK; declining just closes the dialog.
			boolean mIsExitRationale = shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
			if (mIsExitRationale) {
				KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
				dialogFragment.setTitle(
						"提示：請開啟後續提示權限以提供登入相關服務。");
				dialogFragment.setRightButton(getString(R.string.reader_button_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
						requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
								REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE);
					}
				});
				dialogFragment.setLeftButton(getString(R.string.reader_button_no), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogFragment.dismiss();
					}
				});
				dialogFragment.show(getChildFragmentManager(), "KollectDialogFragment");
			} else {
				requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
						REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE);
			}
		} else {
			// With GET_ACCOUNTS already granted, the flow goes straight to the account picker;
			// otherwise it resumes from onRequestPermissionsResult.
			startLoginGoogle();
		}
	}

    private void _startLoginGoogle() {
		if (!isGooglePlayServicesAvailable(requireContext())) {
			Toast.makeText(requireContext(), "此裝置未安裝 Google Play 服務", Toast.LENGTH_LONG).show();
			return;
		}

		CredentialManager credentialManager = CredentialManager.create(requireContext());

		// With the authorized-accounts filter off, the chooser lists every Google account on the
		// device, not only those that signed in to this app before.
		GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
				.setFilterByAuthorizedAccounts(false)
				.setServerClientId("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
				.build();

		GetCredentialRequest request = new GetCredentialRequest.Builder()
				.addCredentialOption(googleIdOption)
				.build();

		CancellationSignal cancellationSignal = new CancellationSignal();
		cancellationSignal.setOnCancelListener(() -> {
			// 操作被取消時執行
			Log.d("LoginDebug","cancellationSignal");
		});

		// Runnable::run runs the callback on whichever thread the library delivers on. Errors,
		// including the user dismissing the chooser, are only logged, and no tip dialog appears.
		credentialManager.getCredentialAsync(
				requireContext(),
				request,
				cancellationSignal,
				Runnable::run,
				new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
					@Override
					public void onResult(GetCredentialResponse result) {
						handleSignIn(result);

					}
					@Override
					public void onError(GetCredentialException e) {
						Log.d("LoginDebug","CredentialManagerCallback onError");
					}
				}
		);

	}

	public void handleSignIn(GetCredentialResponse result) {
		// Handle the successfully returned credential.
		Credential credential = result.getCredential();

		// Only a custom credential of the Google ID token type is handled; any other credential
		// returns without any visible result.
		if (credential instanceof CustomCredential &&
				GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType()))
		{
			// 取出 idToken 交由伺服器驗證
			GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());

			final String idToken = googleIdTokenCredential.getIdToken(); // 取得 idToken

			// The ID token fills the first slot of the Google SSO format, and the other two slots
			// are empty strings.
			final String url = String.format(FeedApiURL.GetSSOGoogleUrl(), idToken, "", "");
			final String commandUrl = getCommandUrl();
			showDeBugMsg("url = " + url + commandUrl);
			sendTokenToServer(url + commandUrl);
		}
	}
	
	private void startLoginGoogle() {
		showDeBugMsg("startLoginGoogle");

		// A null selected account and a false always-prompt flag let the picker skip the chooser
		// when only one Google account is present.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
		startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	private boolean isGooglePlayServicesAvailable(Context context) {
		try {
			// A missing package throws NameNotFoundException, which is the only case that returns
			// false.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 1);
			return true; // Google Play Services 可用
		} catch (PackageManager.NameNotFoundException e) {
			return false; // Google Play Services 不可用
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		// Both the account picker and the relaunched consent screen use this request code, so both
		// results are handled here.
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			// Receiving a result from the AccountPicker
			if (resultCode == Activity.RESULT_OK) {
				final String name = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// The context and the command URL are taken here, while the fragment is attached;
				// the thread may outlive it.
				final Activity activity = getActivity();
				// getCommandUrl reads resources, so it is called here on the main thread while
				// attached, not inside the worker.
				final String commandUrl = getCommandUrl();
				// With the account name acquired, go get the auth token
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							
							// GoogleAuthUtil.getToken is a blocking network call and cannot run on
							// the main thread, which is why the token is fetched on this worker
							// thread.
							final String token = GoogleAuthUtil.getToken(activity,
									name, "oauth2:https://www.googleapis.com/auth/userinfo.profile "
											+ "https://www.googleapis.com/auth/userinfo.email");
							
							Log.i("###", "Google token received");

							final String url = String.format(FeedApiURL.GetSSOGoogleUrl(), token, "", "");
							
							// closeProcessDialog posts its work to mHandler, so calling it from
							// the worker thread is fine.
							closeProcessDialog();
							showDeBugMsg("url = " + url + commandUrl);

							// The back stack and the listener's page change run on the main thread,
							// and only while the fragment is still attached.
							mHandler.post(() -> { if (isAdded()) sendTokenToServer(url + commandUrl); });
							
							return;
						} catch (IOException transientEx) {
							transientEx.printStackTrace();
						} catch (UserRecoverableAuthException e) {
							// 需使用者授權，授權後回到 onActivityResult 重新取得
							mHandler.post(() -> { if (isAdded()) startActivityForResult(e.getIntent(), REQUEST_CODE_PICK_ACCOUNT); });
							return;
						} catch (GoogleAuthException authEx) {
							authEx.printStackTrace();
						}

						// Network and other auth failures fall through to the login-failed dialog,
						// shown on the main thread; only success and the recoverable case return early.
						mHandler.post(() -> showTipsDialog(TIPS_ID_LOGIN_FAIL));
					}
				}).start();

			} else {
				showTipsDialog(TIPS_ID_LOGIN_FAIL);
			}
		} else {
			// Any other request code is treated as a Facebook login result and passed to the SDK
			// callback manager, which calls mFBLoginCallback.
			if (KBFacebookSDK.getInstance().getCallBackManager() != null) {
				KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, intent);
			}

			// A non-OK result closes the progress dialog, because the Facebook callback may not
			// fire in that case.
			if (resultCode != Activity.RESULT_OK) {

				closeProcessDialog();

			}
		}
	}


	
	/**
	 * Each id is also appended to TAG to form the dialog's fragment tag, so showTipsDialog can
	 * tell whether that tip is already on screen.
	 */
	private final int TIPS_ID_LOGIN_FAIL = 0;
	private final int TIPS_ID_NOT_LOGIN = 1;
    private final int TIPS_ID_GET_USERDATA_FAIL = 2;
    private final int TIPS_ID_OWN_LOGIN_DEVICE_LIMIT = 3;
    private final int TIPS_ID_OWN_LOGIN_SUCCESS = 4;
    private final int TIPS_ID_OWN_LOGIN_FAIL = 5;
    private final int TIPS_ID_APPLE_LOGIN_NOTICE = 6;


    /**
     * On agreement, the consent is stored and the flow named by type starts at once, so the user
     * does not have to press the login button again.
     */
    private void showAllowPrivacyDialog(LOGIN_TYPE type) {
		final KollectDialogFragment fragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME, R.style.KollectDialog);
		fragment.setTitle(getString(R.string.allow_privacy_check));
		fragment.setLeftButton(getString(R.string.allow_privacy_check_no), v -> fragment.dismiss());
		fragment.setRightButton(getString(R.string.allow_privacy_check_yes), v -> {
			fragment.dismiss();

			// Hiding the container here keeps the screen matching the stored preference, the same
			// as pressing the confirm button.
			mPrivacyConfirmContainer.setVisibility(View.GONE);
			UserPreferencesManager.getInstance().setPrefAllowPP(true);

			switch (type) {
				case CHT: {
					startLoginCHT();
					break;
				}
				case FACEBOOK: {
					startLoginFB();
					break;
				}
				case GOOGLE: {
					dispatchGoogleLogin();
					break;
				}
				case EDU: {
					BookShelfLogic.getInstance().performEduLogin(getActivity(), locationPermissionLauncher);
					break;
				}
				case OWN_LOGIN: {
					startOwnLogin();
					break;
				}
				case OWN_REGISTER: {
					startOwnRegister();
					break;
				}
				case APPLE: {
					startLoginApple();
					break;
				}
				case SMS: {
					startSmsLogin();
					break;
				}
				default:break;
			}
		});
		fragment.show(getChildFragmentManager(), "KollectDialogFragment");
	}
	
	/**
	 * Closes any progress dialog first, so a tip never appears on top of a spinner. Any exception
	 * thrown while showing is printed and dropped.
	 */
	private void showTipsDialog(int tipsID) {
		
	    closeProcessDialog();
		try{
			
			// A dialog already shown under the same tag causes this call to be skipped, so
			// repeated failures do not stack identical dialogs.
			if (getChildFragmentManager().findFragmentByTag(TAG + tipsID) != null) {
			//ignore duplicate instances
			} else {
				
				final KollectDialogFragment dialogFragment = KollectDialogFragment.newInstance(KollectDialogFragment.STYLE_NO_FRAME,R.style.KollectDialog);
				
				switch (tipsID) {
				
				case TIPS_ID_LOGIN_FAIL:
					
					dialogFragment.setCancelable(false);
					dialogFragment.setTitle("登入失敗");
					
					dialogFragment.setLeftButton("確定", new OnClickListener() {

			             @Override
			             public void onClick(View v) {
			                 dialogFragment.dismiss();
			             }
			           });
					dialogFragment.show(getChildFragmentManager(), TAG + tipsID);
					
					break;
				case TIPS_ID_NOT_LOGIN:
					
					dialogFragment.setCancelable(false);
					dialogFragment.setTitle("無可選擇的帳號");
					
					dialogFragment.setLeftButton("確定", new OnClickListener() {

			             @Override
			             public void onClick(View v) {
			                 dialogFragment.dismiss();
			             }
			           });
					dialogFragment.show(getChildFragmentManager(), TAG + tipsID);
					
					break;
                    case TIPS_ID_GET_USERDATA_FAIL:

                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle("無法取得使用者資料");

                        dialogFragment.setLeftButton("確定", new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogFragment.dismiss();
                            }
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + tipsID);

                    break;
                    case TIPS_ID_APPLE_LOGIN_NOTICE:
                        dialogFragment.setCancelable(false);
                        dialogFragment.setTitle("若您要使用Apple ID登入，建議您需將iOS設備更新至iOS13以上，方可支援。欲瞭解更多請點「確認」進入Apple官方說明，或點「取消」關閉。");

                        dialogFragment.setLeftButton("取消", v -> { dialogFragment.dismiss(); });

                        dialogFragment.setRightButton("確定", v->{
                            dialogFragment.dismiss();
                            Uri uri = Uri.parse("https://support.apple.com/zh-tw/HT210318");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        });
                        dialogFragment.show(getChildFragmentManager(), TAG + tipsID);
                        break;
				}
	        }
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void showProcessDialog() {
		
		// The tag check stops a second progress dialog while one is already attached.
		if (getChildFragmentManager().findFragmentByTag(TAG + "processing") != null) {
    		//ignore duplicate instances
    		return;
            }
		
	    // The dialog is created through mHandler, so it is shown on the main thread after the
	    // current callback returns.
	    mHandler.post(new Runnable() {

            @Override
            public void run() {

            	try{
            		progressDialogFragment = new ProgressDialogFragment();
                    progressDialogFragment.setCancelable(false);
                    progressDialogFragment.show(getChildFragmentManager(), TAG + "processing");
            	}catch (Exception e) {
        		}
                
            }
	    });
	}
	
	private void closeProcessDialog() {
		
	    // Both show and close are posted to the same handler, so a close requested after a show
	    // runs after that show, and the dialog it looks for already exists.
	    mHandler.post(new Runnable() {

            @Override
            public void run() {
            	
            	try{
            		
            		Fragment prev = getChildFragmentManager().findFragmentByTag(TAG + "processing");
                    if (prev != null && prev instanceof DialogFragment) {
                        DialogFragment df = (DialogFragment) prev;
                        // The Dialog itself is dismissed, not the fragment; failures such as a
                        // missing dialog are ignored.
                        df.getDialog().dismiss();
                    }
            	}catch (Exception e) {
        		}
        
            }
            
	    });
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The receiver reference is cleared after it is unregistered.
		CommunicationsManager.getInstance().unRegisterReceiver(mReceiver);
        mReceiver = null;
		
      // The global flag is cleared whether or not the user is logged in, so the redirect event is
      // posted at most once, and only for a logged-in user.
      if (StaticResource.canRedirectRedemption.get()) {
          StaticResource.canRedirectRedemption.set(false);
          if (PersonalLogic.getInstance().isLogin()) {
              BusProvider.getInstance().post(new NotifyRedirectRedemptionEvent());
          }
      }
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

    }

	@Override
	public void onClick(View v) {
		
		// Only the back button is wired to this listener.
		if (v.getId() == R.id.btGoBack) {
            String lastCategory = BookShelfLogic.getInstance().getLastMenuPrefCategory();
            // On a pad whose last menu category is "-2", back closes the whole activity instead of
            // popping a fragment.
            if(SystemManager.getInstance().isPad() && lastCategory.equals("-2")) {
                getActivity().finish();
            } else {
                // When there are no back-stack entries, back finishes the activity.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    requireActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                    return;
                }
            }
        }
		
	}
	
  private OnClickListener mBtnOnClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {

		// Cleared on every click, so onStop will not log the user out.
		mIsOwnLogin = false;

        if (v == mBtnLoginCHT) {

		    // Each login branch checks the click block first and then the stored consent; without
		    // consent, it opens the privacy dialog with the matching LOGIN_TYPE.
		    if (mBtnClickBlocked)
                return;

            boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
			if (prefAllowPP) {
				startLoginCHT();
			} else {
				showAllowPrivacyDialog(LOGIN_TYPE.CHT);
			}

        } else if (v == mBtnLoginFB) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						startLoginFB();
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.FACEBOOK);
					}

            } else if (v == mBtnLoginGoogle) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						dispatchGoogleLogin();
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.GOOGLE);
					}

            } else if (v == mBtnOwnRegister) {

				if (mBtnClickBlocked)
					return;

				boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
				if (prefAllowPP) {
					startOwnRegister();
				} else {
					showAllowPrivacyDialog(LOGIN_TYPE.OWN_REGISTER);
				}

            } else if (v == mBtnOwnLogin) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						startOwnLogin();
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.OWN_LOGIN);
					}

				} else if (v == mBtnLoginApple) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						startLoginApple();
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.APPLE);
					}

				}else if (v == mAppleIdNoticeTv) {
					// The Apple notice ignores the click block and needs no consent, because it
					// only shows information.
					showTipsDialog(TIPS_ID_APPLE_LOGIN_NOTICE);
				}else if (v == mBtnLoginEdu) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						BookShelfLogic.getInstance().performEduLogin(getActivity(), locationPermissionLauncher);
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.EDU);
					}

				} else if (v == mBtnLoginSms) {

					if (mBtnClickBlocked)
						return;

					boolean prefAllowPP = UserPreferencesManager.getInstance().getPrefAllowPP();
					if (prefAllowPP) {
						startSmsLogin();
					} else {
						showAllowPrivacyDialog(LOGIN_TYPE.SMS);
					}

				} else if (v == mBtnConfirmPrivacy) {

					// Stores consent directly, the same as the agree button in
					// showAllowPrivacyDialog, but starts no login.
					mPrivacyConfirmContainer.setVisibility(View.GONE);
					UserPreferencesManager.getInstance().setPrefAllowPP(true);

        }
    }
  };

	private void startOwnRegister() {
		String url = FeedApiURL.getOwnRegisterUrl();

		requireActivity().getSupportFragmentManager().popBackStack();

		if (mListener != null) {
			mListener.showOwnRegisterPage(url, mLoginStatusListener);
		}
	}

	private void startOwnLogin() {
		String brand = SystemManager.getInstance().getBrand();
		String model = SystemManager.getInstance().getModel();
		String osVersion = SystemManager.getInstance().getOSVersion();
		// The device class is "gpad" when isPad() is true and "gphone" otherwise; it takes the
		// first format slot, followed by IMEI, brand, model and OS version.
		String deviceName = SystemManager.getInstance().isPad() ? "gpad" : "gphone";

		// The last two format slots are filled with empty strings.
		String url = String.format(FeedApiURL.getOwnLoginUrl(), deviceName, SystemManager.getInstance().getIMEI(), brand, model, osVersion, "", "");

		requireActivity().getSupportFragmentManager().popBackStack();

		if (mListener != null) {
			mListener.showOwnLoginPage(url, mLoginStatusListener);
		}
	}

    private void startSmsLogin() {

        requireActivity().getSupportFragmentManager().popBackStack();

        if (mListener != null) {
            mListener.showCHTSMSLoginPage(mLoginStatusListener);
        }
    }

	private void startLoginApple() {
		String brand = SystemManager.getInstance().getBrand();
		String model = SystemManager.getInstance().getModel();
		String osVersion = SystemManager.getInstance().getOSVersion();
		String deviceName = SystemManager.getInstance().isPad() ? "gpad" : "gphone";

		// Built the same way as the own-login URL, but from the Apple login format.
		String url = String.format(FeedApiURL.getAppleLoginUrl(), deviceName, SystemManager.getInstance().getIMEI(), brand, model, osVersion, "", "");

		requireActivity().getSupportFragmentManager().popBackStack();

		if (mListener != null) {
			mListener.showAppleLoginPage(url, mLoginStatusListener);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
		// An own login that was started but never marked successful is undone once the screen
		// stops.
		if (mIsOwnLogin && !mIsOwnLoginSuccess)
			PersonalLogic.getInstance().logout();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only the GET_ACCOUNTS request code leads anywhere when everything is granted; other
		// granted codes do nothing.
		boolean isGrantResultOK = SystemManager.isAllPermissionGranted(grantResults);
		if (isGrantResultOK) {

			if (requestCode == REQUESTCODE_ASK_GET_ACCOUNTS_GOOGLE) {
				startLoginGoogle();
			}
		} else {
			// Any denial shows the same message asking the user to grant the permission, whichever
			// request it came from.
			final TipsDialogFragmentV5 fragment = TipsDialogFragmentV5.newInstance(R.style.KollectDialog);
			fragment.setMsg("請用戶核取此權限\n以利後續登入作業。");
			fragment.show(getChildFragmentManager(), "");
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Implemented by the host, which opens each login page; every method receives the status
	 * listener so the opened page can report the login result.
	 */
	public interface SSOEventListener {
        void showCHTLoginPage(LoginFragment.LoginStatusListener loginStatusListener);
        void showCHTSMSLoginPage(LoginFragment.LoginStatusListener loginStatusListener);
        void showWeiboLoginPage(LoginFragment.LoginStatusListener mLoginStatusListener);
        void showWebPage(String url, LoginFragment.LoginStatusListener loginStatusListener);
		void showOwnLoginPage(String url, LoginFragment.LoginStatusListener loginStatusListener);
        void showOwnRegisterPage(String url, LoginFragment.LoginStatusListener loginStatusListener);
        void showAppleLoginPage(String url, LoginFragment.LoginStatusListener loginStatusListener);
	}
	
	private void showDeBugMsg(String msg) {
	}


	/**
	 * Records which flow showAllowPrivacyDialog should start after the user agrees.
	 */
	enum LOGIN_TYPE {
		CHT, FACEBOOK, GOOGLE, OWN_REGISTER, OWN_LOGIN, SMS, APPLE, EDU
	}

	/**
	 * Returns the "sub" claim from the JWT payload, which is the second dot-separated part, Base64
	 * URL-safe decoded and parsed as JSON.
	 */
	private String parseGoogleId(String idToken) {
		try {
			// 拆解 JWT 的部分 (Payload)
			String[] parts = idToken.split("\\.");
			// A token with fewer than two parts, a bad encoding or no "sub" claim throws, and the
			// method then returns null.
			String payload = parts[1];
			byte[] decodedBytes = Base64.decode(payload, Base64.URL_SAFE);
			String decodedStr = new String(decodedBytes, "UTF-8");
			JSONObject json = new JSONObject(decodedStr);
			return json.getString("sub");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
