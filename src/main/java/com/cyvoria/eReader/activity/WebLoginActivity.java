/*
 * Hosts the app's login pages in a fragment container (R.id.main_layout), shown as a centred
 * window at 60% of the screen on tablets and full screen elsewhere. onCreate reads the intent
 * extras and takes one of two paths: with the LBS flag it builds a login URL from device data,
 * location and flags and opens a LoginFragment on it; otherwise it opens an SSOFragment. The
 * SSOFragment calls back through mSSOEventListener, which swaps in a LoginFragment variant for the
 * chosen provider. Every LoginFragment created here reports through the listener it is handed, and
 * mLoginListener turns login outcomes into bus events. Location permission results are routed back
 * into LocationUtil.
 */
package com.cyvoria.eReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.fragment.setting.SSOFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.util.LocationUtil;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyLoginRefreshUIEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.LoginStatusChangeEvent;
import com.victor.loading.rotate.RotateLoading;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Also acts as the OnFragmentAction host, so fragments can push pages through addFragment and
 * reach the activity through getActivity.
 */
public class WebLoginActivity extends BaseActivity implements OnFragmentAction {
    public static final String BUNDLE_STRING_EXPERIENCE_BRANCHID = "branchId";
    public static final String BUNDLE_STRING_EXPERIENCE_RUNID = "runId";
    public static final String BUNDLE_STRING_LBS_QRCODE = "lbsqrcode";
    public static final String BUNDLE_STRING_TPU_REDIRECT_URI = "redirectUri";
    public static final String BUNDLE_BOOLEAN_LBS_LOGIN = "lbslogin";
    public static final String BUNDLE_BOOLEAN_EDU_LOGIN = "edulogin";
    public static final String BUNDLE_BOOLEAN_TPU_LOGIN = "tpulogin";
    public static final String BUNDLE_BOOLEAN_TPU_OTP = "tpuOtp";
    public static final String BUNDLE_BOOLEAN_TPU_USERNAME = "tpuUsername";
    /**
     * Bound to the main looper in onCreate before any fragment is created, so the SSO callbacks
     * that post to it always find it set.
     */
    private Handler mHandler;
    /**
     * getStringExtra returns null for a missing extra, so these string fields can hold null after
     * onCreate even though they start as empty strings.
     */
    private String branchId = "";
    private String runId = "";
    private boolean isLBSLogin = false;
    private String lbsQRCode = "";
    private boolean isEduLogin = false;
    private boolean isTpuLogin = false;
    private String tpuOtp = "";
    private String tpuUsername = "";
    private String tpuRedirectUri = "";
    /**
     * Public and reused for two analytics events in onCreate; ga_label is reset to empty after
     * logging.
     */
    public String ga_category = "";
    public String ga_action = "";
    public String ga_label = "";
    private RotateLoading rotateLoading;
    /**
     * Only turns outcomes into bus events and never finishes the activity itself: success posts
     * LoginStatusChangeEvent(true), a failed login is ignored, and leaving the page posts
     * NotifyLoginRefreshUIEvent.
     */
    private LoginFragment.LoginStatusListener mLoginListener = new LoginFragment.LoginStatusListener() {
        @Override
        public void loginSuccess() {
            BusProvider.getInstance().post(new LoginStatusChangeEvent(true));
        }

        @Override
        public void loginFail() {
        }

        @Override
        public void exitPage() {
            BusProvider.getInstance().post(new NotifyLoginRefreshUIEvent());
        }
    };
    /**
     * Each callback builds a LoginFragment for one login route, clears the back stack, adds the
     * page over main_layout and commits it at once. All callbacks except showOwnRegisterPage defer
     * that work to mHandler, so they may be called from any thread.
     */
    private SSOFragment.SSOEventListener mSSOEventListener = new SSOFragment.SSOEventListener() {

        @Override
        public void showOwnRegisterPage(final String URL, final LoginFragment.LoginStatusListener listener) {
            LoginFragment fragment = LoginFragment.createToOther(URL);
            fragment.setLoginStatusListener(listener);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Pops every back-stack entry, such as those pushed by addFragment. The fragment
            // placed by onCreate is not on the stack, so it stays in the container and the new
            // page is added above it rather than replacing it.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.add(R.id.main_layout, fragment);
            transaction.commit();
            // Runs on the caller's thread, unlike the posted callbacks below, so it must be called
            // on the main thread for the fragment to attach immediately.
            getSupportFragmentManager().executePendingTransactions();
        }

        @Override
        public void showOwnLoginPage(final String URL, final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike the Apple and plain web pages, this route uses the two-argument
                    // createToOther and turns on the cookie notice.
                    LoginFragment fragment = LoginFragment.createToOther(URL, true);
                    fragment.setShowCookieNotified(true);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showAppleLoginPage(final String URL, final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment fragment = LoginFragment.createToOther(URL);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });

        }
		
        @Override
        public void showWeiboLoginPage(final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The Weibo page is created without a URL; the factory alone decides what it
                    // loads.
                    LoginFragment fragment = LoginFragment.create(true);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showCHTLoginPage(final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Both CHT routes show the cookie notice; the plain CHT login passes false to
                    // its factory and the SMS login passes true to its own.
                    LoginFragment fragment = LoginFragment.createCHTLogin(false);
                    fragment.setShowCookieNotified(true);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }

        @Override
        public void showCHTSMSLoginPage(final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment fragment = LoginFragment.createSMSLogin(true);
                    fragment.setShowCookieNotified(true);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
        @Override
        public void showWebPage(final String URL, final LoginFragment.LoginStatusListener loginStatusListener) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginFragment fragment = LoginFragment.createToOther(URL);
                    fragment.setLoginStatusListener(loginStatusListener);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    transaction.add(R.id.main_layout, fragment);
                    transaction.commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // setTheme is overridden below: on a device that is not a pad, DPTextThemeDark is applied
        // in place of DPTextTheme. Calling it before super.onCreate lets the theme take effect for
        // this window.
        if (SystemManager.getInstance().isASUS_CZ1000()) {
            setTheme(R.style.DPTextTheme);
        }
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // FLAG_SECURE blocks screenshots and screen recording of this window while the
        // screen-capture preference is off.
        if (!UserPreferencesManager.getInstance().getPrefScreenCaptureFunOnOff())  //螢幕截圖功能(關閉)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Excludes the whole view tree from autofill, so the system does not offer to fill or save
        // the login fields.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        Intent intent = getIntent();
        if (null != intent) {
            this.branchId = intent.getStringExtra(BUNDLE_STRING_EXPERIENCE_BRANCHID);
            this.runId = intent.getStringExtra(BUNDLE_STRING_EXPERIENCE_RUNID);
            this.isLBSLogin = intent.getBooleanExtra(BUNDLE_BOOLEAN_LBS_LOGIN, false);
            this.isEduLogin = intent.getBooleanExtra(BUNDLE_BOOLEAN_EDU_LOGIN, false);
            this.lbsQRCode = intent.getStringExtra(BUNDLE_STRING_LBS_QRCODE);
            // The TPU extras are read only when the TPU flag is set, so tpuOtp, tpuUsername and
            // tpuRedirectUri keep their empty defaults otherwise.
            isTpuLogin = intent.getBooleanExtra(BUNDLE_BOOLEAN_TPU_LOGIN, false);
            if (isTpuLogin) {
                tpuOtp = intent.getStringExtra(BUNDLE_BOOLEAN_TPU_OTP);
                tpuUsername = intent.getStringExtra(BUNDLE_BOOLEAN_TPU_USERNAME);
                // A missing or empty username falls back to the device UUID so that the TPU URL
                // always gets a value.
                if (null == tpuUsername || tpuUsername.isEmpty())
                    tpuUsername = LoginFragment.UUID;
                // The username is encoded with the charset name, an overload that exists on
                // every API level.
                try {
                    // Form encoding makes the value fit for a query string, e.g. "a b&c" becomes
                    // "a+b%26c".
                    tpuUsername = URLEncoder.encode(tpuUsername, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the unencoded username is kept and used as is.
                    e.printStackTrace();
                }
                tpuRedirectUri = intent.getStringExtra(BUNDLE_STRING_TPU_REDIRECT_URI);
            }
        }
        // Created before the fragment below is committed, because SSOFragment callbacks post to
        // it.
        mHandler = new Handler(Looper.getMainLooper());
        final LinearLayout.LayoutParams params;
        // On a tablet the login view gets 60% of each screen dimension, truncated to whole pixels,
        // e.g. 1600x2560 gives 960x1536.
        if (SystemManager.getInstance().isPad()) { //平板處理
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width = (int) (dm.widthPixels * 0.6);
            int height = (int) (dm.heightPixels * 0.6);
            params = new LinearLayout.LayoutParams(
                    width, height);
        } else
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setFitsSystemWindows(true);
        final View inflater = View.inflate(this, R.layout.activity_login_dialog, null);
        inflater.setFitsSystemWindows(true);
        rootLayout.addView(inflater, params);
        // On the CZ1000 a dedicated layout is used instead, and the wrapped view built above is
        // not shown.
        if (SystemManager.getInstance().isASUS_CZ1000())
            setContentView(R.layout.activity_login_dialog_cz1000);
        else
            setContentView(rootLayout);
        // Keeps a touch outside the window from closing the login screen when it is drawn as a
        // dialog.
        setFinishOnTouchOutside(false);
        rotateLoading = (RotateLoading) findViewById(R.id.rotateloading);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The transaction is only committed at the end, after the fragment chosen below has been
        // added. It replaces, not adds: after a recreation the fragment manager has restored the
        // page that showed, without its listeners, and that page gives way to the one set up here.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); //有多次new LoginFragment, 就會累積在stack裡面

        // LBS login: the page is a LoginFragment loading a URL built from device data, plus an
        // analytics event.
        if (this.isLBSLogin) {
            //LBS淺層紀錄
            this.ga_category = getString(R.string.category_lbs);
            this.ga_action = getString(R.string.action_lbs_login);
            String coordinate = "";
            Location location = LocationUtil.getInstance().showLocation();
            if (location != null) {
                // The URL gets "latitude,longitude" while the analytics label gets the reverse
                // order, e.g. lat 25.03 and lng 121.56 give "25.03,121.56" and "121.56,25.03".
                // Without a location, both stay empty.
                coordinate = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                this.ga_label = String.valueOf(location.getLongitude()) + "," + String.valueOf(location.getLatitude());
            }
            String manufacturer = SystemManager.getInstance().getBrand();
            String model = SystemManager.getInstance().getModel();
            String osVer = SystemManager.getInstance().getOSVersion();
            String URL = "";
            // The routes are checked in order: a non-empty QR code wins over the edu and TPU
            // flags, and plain web login is the fallback. Each format string receives device,
            // UUID, brand, model, OS version and coordinate, followed by any route-specific
            // values.
            if (null != lbsQRCode && lbsQRCode.length() > 0) {
                URL += String.format(FeedApiURL.GetLBSLoginFromQrcode(), LoginFragment.DEVICE, LoginFragment.UUID, manufacturer, model, osVer, coordinate, lbsQRCode);
            } else if (this.isEduLogin) {
                URL += String.format(FeedApiURL.GetLBSLoginFromEdu(), LoginFragment.DEVICE, LoginFragment.UUID, manufacturer, model, osVer, coordinate);
            } else if (isTpuLogin) {
                // Only the TPU route replaces a missing coordinate with "0,0"; the other routes
                // send an empty coordinate.
                if (coordinate.length() == 0) coordinate = "0,0";
                URL += String.format(FeedApiURL.GetLBSLoginFromTpu(),
                   LoginFragment.DEVICE, LoginFragment.UUID, manufacturer, model, osVer, coordinate, tpuOtp, tpuUsername);
            } else {
                URL += String.format(FeedApiURL.GetLBSLoginFromWeb(), LoginFragment.DEVICE, LoginFragment.UUID, manufacturer, model, osVer, coordinate);
            }
            PackageManager pm = this.getPackageManager();
            // The camera flag is appended only when the device reports a camera feature.
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                URL += "&mobile_cam=1";
            URL += "&App=" + getString(R.string.app_webview_scheme_txt);
            //增加APP版本號
            URL += "&appver=" + getString(R.string.current_app_version_txt).substring(1);
            LoginFragment fragment;
            // Edu and TPU logins use the EDU page with the redirect URI. For an edu-only login
            // that URI is still the empty default, because it is read only on the TPU path.
            if (this.isEduLogin || this.isTpuLogin)
                fragment = LoginFragment.createToEDU(URL, tpuRedirectUri);
            else
                fragment = LoginFragment.createToOther(URL);
            fragment.setLoginStatusListener(mLoginListener);
            transaction.replace(R.id.main_layout, fragment);
            // Logs the LBS login with the coordinate label. A QR login then logs a second event
            // with its own category and the QR code as label.
            HBApplication.setFirebaseLogEvent(this.ga_category, this.ga_action, this.ga_label, "");

            if (null != lbsQRCode && lbsQRCode.length() > 0) {
                this.ga_category = getString(R.string.category_lbs_qrcode);
                this.ga_action = getString(R.string.action_lbs_qrcode_login);
                this.ga_label = this.lbsQRCode;
                HBApplication.setFirebaseLogEvent(this.ga_category, this.ga_action, this.ga_label, "");
            }
            // Clears the label so that later events do not carry the coordinate or QR code.
            this.ga_label = "";
        } else {
            //SSO
            SSOFragment fragment = new SSOFragment();
            fragment.setBranchID(this.branchId);
            fragment.setRunID(this.runId);
            fragment.setListener(mSSOEventListener);
            fragment.setLoginStatusListener(mLoginListener);
            transaction.replace(R.id.main_layout, fragment);
        }
        // Executing at once attaches the chosen fragment before onCreate returns, so it exists
        // when the activity becomes visible.
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Only delegates to super: the fields and page set up in onCreate are not rebuilt from a newly
     * delivered intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Pushes a page over main_layout with a back-stack entry, so Back returns to the previous
     * page. Two animation codes set enter/exit, four also set popEnter/popExit, and any other
     * count, including none, uses no custom animation.
     */
    @Override
    public void addFragment(Fragment fragment, int... animationCode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (animationCode.length) {
            case 2:
                transaction.setCustomAnimations(animationCode[0], animationCode[1]);
                break;
            case 4:
                transaction.setCustomAnimations(animationCode[0], animationCode[1], animationCode[2], animationCode[3]);
                break;
            default:
                break;
        }
        // Entries pushed here are popped in full whenever an SSO callback shows a new login page.
        transaction.replace(R.id.main_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Every theme request on a device that is not a pad, including the framework's own, resolves
     * to DPTextThemeDark; only tablets get the requested theme.
     */
    @Override
    public void setTheme(int resid) {
        if (SystemManager.getInstance().isPad()) { //平板
            super.setTheme(resid);
        } else {
            super.setTheme(R.style.DPTextThemeDark);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        // For the default request, a location fetch happens only when the first permission was
        // granted; otherwise a short toast explains that location permission is needed.
        if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_DEFAULT) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
            } else {
                Toast.makeText(this, "需要定位權限才能提供完整服務", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_LBSBUTTON) {
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else if (requestCode == LocationUtil.REQUESTCODE_ASK_PERMISSION_LOCATION_EDUBUTTON) {
            LocationUtil.getInstance().fetchCurrentLocation(this, "", requestCode);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void login() {

    }
}
